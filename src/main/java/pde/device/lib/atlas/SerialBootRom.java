package pde.device.lib.atlas;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.bind.DatatypeConverter;

import pde.Constants;
import pde.device.lib.PdeDevBitField;
import pde.device.lib.PdeDevRegister;
import pde.device.lib.PdeDevice;
import pde.utilities.Endianness;
import pde.utilities.PdeException;
import pde.utilities.PdeFrozenDeviceAccessException;
import pde.utilities.PdeLogHandler;
import pde.utilities.WordSize;

public class SerialBootRom implements Serializable, Cloneable{
	private static final long serialVersionUID = -5485879809496996915L;

	/** Max SBR size */
	public static final int MAX_SBR_SIZE_BYTES = 0x20000; 

	private ArrayList<SbrImageInfo> imageInfo = new ArrayList<>();

	/** All the virtual blocks in the {@link SerialBootRom} */
	private HashMap<SBR_BLOCK_TYPE, SbrBlock> sbrBlocks;

	private PdeDevice.PdeDeviceFamily deviceFamily = PdeDevice.PdeDeviceFamily.AtlasDeviceFamily;

	/**
	 * Constructor
	 * @param family {code PdeDeviceFamily} type
	 */
	public SerialBootRom(PdeDevice.PdeDeviceFamily family){
		deviceFamily =  family;
		sbrBlocks = new HashMap<>();
		// Create blocks based on device family
		List<SBR_BLOCK_TYPE> sbrBlockTypes = SBR_BLOCK_TYPE.getSbrBlockTypes(family);
		for (SBR_BLOCK_TYPE type : sbrBlockTypes) {
			SbrBlock block = new SbrBlock(type);
			
			if (type == null){
				System.out.println("BREAK HERE>>>");
			}
			sbrBlocks.put(type, block);
		}
	
		for (Map.Entry<SBR_BLOCK_TYPE, SbrBlock> e : sbrBlocks.entrySet()) {
			System.out.println("SerialBootRom verbose Key: "+e.getKey()+" \nValue: "+e.getValue());
		}

	}


	public int calculateHwChecksum() {

		// The sum starts from 0xA5 and not 0. After adding every byte, the stored checksum is the
		// two's complement of that sum.
		byte checksum = (byte)0xA5;

		StringBuilder buf = new StringBuilder();
		List<SBR_BLOCK_TYPE> sbrBlockTypes = SBR_BLOCK_TYPE.getSbrBlockTypes(deviceFamily);
		for (SBR_BLOCK_TYPE type : sbrBlockTypes) {

			// The checksum block is left out of its own sum. Otherwise the previous stored value
			// would change the result.
			if (type == SBR_BLOCK_TYPE.HW_CHECKSUM ){
				continue;
			}
			SBR_BLOCK_STATE state = getSbrBlockState(type);
			if (state == SBR_BLOCK_STATE.IGNORED ){
				continue;
			}
			// END_OF_SBR stops the sum, so later blocks in the family list are never counted.
			// getMemImage only skips such a block and goes on, so the two loops can disagree about
			// later blocks.
			if (state ==SBR_BLOCK_STATE.END_OF_SBR ){
				break;
			}

			for (PdeDevRegister reg : getBlock(type).getRegList()) {


				for (int i = 0; i < 4; i++) {
					// Byte i of the 32-bit register value is added into the 8-bit running sum, so
					// the high 32 bits of the long value are never counted. The byte overflows
					// silently, which gives a modulo-256 sum.
					int value = (int) ((reg.getValue()>>(i*8))&0xFF) ;
					checksum += value;
				}

			} // for(Register...
		}


		// This writes the new checksum back into register 0 of the checksum block, so calling this
		// method changes the ROM state as well as returning the value.
		PdeDevRegister checksumReg = getBlock(SBR_BLOCK_TYPE.HW_CHECKSUM).getRegisterAt(0);
		Constants.LOGGER.info(checksumReg.hashCode() + " : HASHCODE ");
		Constants.LOGGER.info(" Old HW CHECKSUM = " + Long.toHexString(checksumReg.getValue()).toUpperCase());
		Constants.LOGGER.info("SBR :: " + buf.toString());
		Constants.LOGGER.info(" Calculated HW CHECKSUM = " + Long.toHexString((0 - checksum)).toUpperCase());
		// The checksum is negated so that the 0xA5 seed, every summed byte and the stored byte add
		// up to 0 modulo 256. For example, a sum of 0x37 stores 0xC9.
		checksum = (byte) (0 - checksum);
		checksumReg.setValue(checksum & 0xFF);

		return checksum;
	}

	@Override
	protected Object clone() throws CloneNotSupportedException {

		// A new ROM for the same family is built with fresh blocks, then each block is replaced by
		// a clone. The image info list itself is shared, not copied.
		SerialBootRom rom = new SerialBootRom(deviceFamily);
		ArrayList<SbrImageInfo> images = getImageInfo();
		rom.setImageInfo(images);

		for (SBR_BLOCK_TYPE type : sbrBlocks.keySet()) {
			rom.setBlock((SbrBlock)sbrBlocks.get(type).clone());
		}

		return rom;
	}

	/** 
	 * Dumps the .bin image to a text file
	 * @param fileName Name of the file (.bin or .txt)
	 * @param bytes Bytes to write
	 */
	@SuppressWarnings("unused")
	private void dumpBinImageAsTxt(String fileName, byte[] bytes) {

		File file = new File("../logs/" + fileName);
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			String hexString = DatatypeConverter.printHexBinary(bytes);
			StringBuilder str = new StringBuilder(hexString);

			// Add a space after every 4 hex characters (32-bit words) 
			int idx = str.length() - 4;
			while (idx > 0) {
				str.insert(idx, " ");
				idx -= 4;
			}

			// Add a line break every 5 32-bit words
			idx = str.length() - 20;
			while (idx > 0) {
				str.insert(idx, "\n");
				idx -= 20;
			}

			writer.write(str.toString());
			writer.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/** 
	 * Returns the Bit mask for the given high and low bits
	 * @param high The high bit number
	 * @param low The low bit number
	 * @return Bit mask for the given high low range
	 */
	public int getBitMask(int high, int low) {

		int diff = 0;
		int mask = 0;

		// Special case where the range covers the full 32 bits
		if(high == 31 && low == 0)
			return -1;

		diff = (high - low) + 1;
		// For example, high 7 and low 4 give diff 4, so the mask is 0xF << 4 = 0xF0.
		mask = (1 << diff) - 1;
		mask = mask << low;
		mask &= ~0;

		return mask;
	}

	/**
	 * Returns the {@link SbrBlock} object for the given {@link SBR_BLOCK_TYPE}
	 * @param type
	 * @return
	 */
	public SbrBlock getBlock(SBR_BLOCK_TYPE type){
		return sbrBlocks.get(type);
	}

	/**
	 * @return the blocks
	 */
	public Collection<SbrBlock> getBlocks() {
		return sbrBlocks.values();
	}

	public	ArrayList<SbrImageInfo> getImageInfo() {
		return imageInfo;
	}

	/**
	 * Returns the memory image for this {@link SerialBootRom}
	 * @param endianness
	 * 	{@link Endianness}
	 * @return
	 */
	public byte[] getMemImage(Endianness endianness) {
		
		byte[] memImage = new byte[MAX_SBR_SIZE_BYTES];

		// A null endianness falls back to little-endian. It does not throw.
		if (endianness == null){
			endianness = Endianness.LITTLE_ENDIAN; // default
		}
		
		List<SBR_BLOCK_TYPE> sbrBlockTypes = SBR_BLOCK_TYPE.getSbrBlockTypes(deviceFamily);
		for (SBR_BLOCK_TYPE type : sbrBlockTypes) {

			SBR_BLOCK_STATE state = getSbrBlockState(type);
			if (state == SBR_BLOCK_STATE.IGNORED ){
				continue;
			}
			if (state ==SBR_BLOCK_STATE.END_OF_SBR ){
				continue;
			}

			SbrBlock block = getBlock(type);
			if (block == null) {
				continue;
			}

			// Get image with specified endianness
			

			byte[] blockImg = block.getMemImage(endianness);
			long blockOffset = getSbrBlockOffset(type);
			for (int idx = 0; idx < blockImg.length; idx++) {
				// An offset plus a block length above MAX_SBR_SIZE_BYTES throws
				// ArrayIndexOutOfBoundsException. Offsets come from index register values.
				int offset = (int) (blockOffset + idx);
				memImage[offset] = blockImg[idx];	
			}
		}

		// subtract check sum from 0 and store
		int checksum = calculateHwChecksum() & 0xFF;
		int startOffset = (int) getSbrBlockOffset(SBR_BLOCK_TYPE.HW_CHECKSUM);
		for (int idx = 0; idx < WordSize.DWORD.numBytes(); idx++)  {
			memImage[startOffset + idx] = (byte) ((checksum >> (idx * 8)) & 0xFF);
		}

		PdeDevRegister checksumReg = getBlock(SBR_BLOCK_TYPE.HW_CHECKSUM).getRegisterAt(0);
		// The image ends right after the 4-byte checksum word, and the checksum's offset follows
		// the last used block. Anything placed beyond that point in memImage is cut off.
		int sbrSize = (int) (getSbrBlockOffset(SBR_BLOCK_TYPE.HW_CHECKSUM)+4);

		// Usable image stripped off of the unused components 
		byte[] sbrImage = Arrays.copyOf(memImage, sbrSize);

		Constants.LOGGER.info(checksumReg.hashCode() + " : HASHCODE ");
		Constants.LOGGER.info("HW CHECKSUM = " + Long.toHexString(checksumReg.getValue()).toUpperCase());

		return sbrImage;
	}

	/**
	 * Returns the memory image for this {@link SerialBootRom}. 
	 * Default is <code>Endianness.LITTLE_ENDIAN</code>
	 * @return
	 */
	public byte[] getMemImage() {
		return getMemImage(Endianness.LITTLE_ENDIAN);
	}

	/**
	 * Returns the offset for the given {@link SBR_BLOCK_TYPE}
	 * @param blockType
	 * 	{@link SBR_BLOCK_TYPE}
	 * @return
	 */
	public long getSbrBlockOffset(SBR_BLOCK_TYPE blockType) {

		SBR_BLOCK_TYPE indexBlockType = SBR_BLOCK_TYPE.getIndexBlockType(deviceFamily);
		SbrBlock indexBlock = getBlock(indexBlockType);
		ArrayList<PdeDevRegister> regList = indexBlock.getRegList();
		long offset = 0;
		int indexPosition = 0;
		switch(blockType) {

		// Offsets with fixed location address space
		case HW_SIGNATURE:
		case SBR_INDEX:
		case ATLAS2_SBR_INDEX:
		case SOC_HW:
		case ATLAS2_SOC_HW:		
			offset = blockType.getDefaultOffset(deviceFamily);
			break;
		
		// The checksum follows the last used block
		case HW_CHECKSUM:
			// Figure out the last block and its end point
			List<SBR_BLOCK_TYPE> indexEntries = SBR_BLOCK_TYPE.getSbrIndexEntries(deviceFamily);
			// This is the default when the index marks no usable entry, so the checksum then
			// follows the fixed SoC HW block.
			SBR_BLOCK_TYPE lastBlock;
			if (deviceFamily == PdeDevice.PdeDeviceFamily.Atlas2DeviceFamily || 
					deviceFamily == PdeDevice.PdeDeviceFamily.Atlas2LLCDeviceFamily 
					) {
				lastBlock = SBR_BLOCK_TYPE.ATLAS2_SOC_HW;
			} else {
				lastBlock = SBR_BLOCK_TYPE.SOC_HW;
			}

			Iterator<SBR_BLOCK_TYPE> iter = indexEntries.iterator();
			while(iter.hasNext()) {
				SBR_BLOCK_TYPE block = iter.next();
				// Entries are scanned in index order up to the first END_OF_SBR. The last
				// non-ignored entry before it decides where the checksum sits.
				if (getSbrBlockState(block) == SBR_BLOCK_STATE.END_OF_SBR) {
					break;
				}
				if (getSbrBlockState(block) != SBR_BLOCK_STATE.IGNORED) {
					lastBlock = block;
				}
			}
			// Offset after the last block
			offset = getSbrBlockOffset(lastBlock) + getSbrBlockSizeActual(lastBlock);
			break;

			// Offsets within the registers in the SBR index
		case PSB_HW:
		case PSW0_HW:
		case PSW1_HW:
		case PSW2_HW:
		case PSW3_HW:
		case PSW4_HW:
		case PSW5_HW:
		case PSW6_HW:
		case PSW7_HW:
		case PSW8_HW:
		case PSWX2_HW:
		case PSB_SERDES:
		case ATLAS2_M0_IMG:
		case RSVD0:
		case RSVD1:
		case RSVD2:
		case RSVD3:
			try {
				indexPosition = SBR_BLOCK_TYPE.getSbrIndexOffsetPosition(deviceFamily, blockType);
				// The index register value is taken directly as a byte offset. If the position
				// lookup or the list access fails, the offset stays 0, which getSbrBlockState
				// reads as ignored or end-of-SBR.
				offset = regList.get(indexPosition).getValue();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}

		return offset;
	}

	/**
	 * Returns the size for the given {@link SBR_BLOCK_TYPE}
	 * @param blockType 
	 * 	{@link SBR_BLOCK_TYPE}
	 * @return
	 */
	public long getSbrBlockSizeActual(SBR_BLOCK_TYPE blockType) {

		SBR_BLOCK_TYPE indexBlockType = SBR_BLOCK_TYPE.getIndexBlockType(deviceFamily);
		SbrBlock indexBlock = getBlock(indexBlockType);

		ArrayList<PdeDevRegister> regList = indexBlock.getRegList();
		long size = 0;
		int indexPosition = 0;

		switch(blockType) {
		// Handling of sizes with fixed size blocks is handled in the default. Below are sizes within the registers of the SBR index
		case PSB_HW:
		case PSW0_HW:
		case PSW1_HW:
		case PSW2_HW:
		case PSW3_HW:
		case PSW4_HW:
		case PSW5_HW:
		case PSW6_HW:
		case PSW7_HW:
		case PSW8_HW:
		case PSWX2_HW:
		case PSB_SERDES:
		case ATLAS2_M0_IMG:
		case RSVD0:
		case RSVD1:
		case RSVD2:
		case RSVD3:
			try {
				indexPosition = SBR_BLOCK_TYPE.getSbrIndexSizePosition(deviceFamily, blockType);
				// If the lookup fails, the size stays 0. Together with an offset of 0, this marks
				// the block as END_OF_SBR.
				size = regList.get(indexPosition).getValue();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

			// Anything default and not mentioned above has fixed size
		default:
			// Blocks outside the index use their fixed maximum size.
			size = blockType.getMaxSize();
			break;

		}
		return size;
	}

	/**
	 * @param blockType
	 * 	{@link SBR_BLOCK_TYPE}
	 * @return
	 */
	public SBR_BLOCK_STATE getSbrBlockState(SBR_BLOCK_TYPE blockType) {
		// getSbrBlockState calls getSbrBlockOffset, which for HW_CHECKSUM calls getSbrBlockState
		// again for each index entry. HW_CHECKSUM itself must never be an index entry.
		SBR_BLOCK_STATE state = SBR_BLOCK_STATE.ENABLED;
		final long offset = getSbrBlockOffset(blockType);
		final long size = getSbrBlockSizeActual(blockType);

		// Hack, HW signature is always enabled even though the offset/size are 0
		if(blockType == SBR_BLOCK_TYPE.HW_SIGNATURE)  
			return SBR_BLOCK_STATE.ENABLED;

		// If offset is "0" then it the block is either unused or it is the end of data
		if(offset == 0) {
			// If the size is also "0" then it is the end of data for the blocks
			if(size == 0)
				state = SBR_BLOCK_STATE.END_OF_SBR;
			else
				state = SBR_BLOCK_STATE.IGNORED;
		}

		return state;
	}

	public void setBlock(SbrBlock block){
		sbrBlocks.put(block.getBlockType(), block);
	}

	public void setImageInfo(ArrayList<SbrImageInfo> imageInfo) {
		this.imageInfo = imageInfo;
	}

	/** 
	 * Sets the value for the given SBR index block entry
	 * @param blockType
	 * 	{@link SBR_BLOCK_TYPE}
	 * @param isOffset
	 * @param value
	 */
	public void setSbrIndexEntry(SBR_BLOCK_TYPE blockType, boolean isOffset, long value) {

		SBR_BLOCK_TYPE indexBlockType = SBR_BLOCK_TYPE.getIndexBlockType(deviceFamily);
		SbrBlock indexBlock = getBlock(indexBlockType);
		ArrayList<PdeDevRegister> regList = indexBlock.getRegList();

		//get the enum and based on offset add to the register and set value
		int indexPosition = -1;

		if(isOffset)
			indexPosition = SBR_BLOCK_TYPE.getSbrIndexOffsetPosition(deviceFamily, blockType);
		else
			indexPosition = SBR_BLOCK_TYPE.getSbrIndexSizePosition(deviceFamily, blockType);
		regList.get(indexPosition).setValue(value);    	
	}

	@Override
	public String toString(){
		StringBuffer msg = new StringBuffer();
		for (SbrBlock block : getBlocks()){
			msg.append(block.toString());
			msg.append("\n");
		}
		return msg.toString();
	}
	/**
	 * Given the long offset, find the register in the {@link SerialBootRom}
	 * based on the given offset. If the register is found, then the updating
	 * the register by checking all of its bit fields
	 * @param offset
	 * 	Long offset
	 * @param value
	 *  Long value
	 */
	public void updateRegister(long offset, long value) throws PdeException {

		long startOffset = 0;
		long endOffset = 0;
		SbrBlock block = null;
		PdeDevRegister reg;

		List<SBR_BLOCK_TYPE> sbrBlockTypes = SBR_BLOCK_TYPE.getSbrBlockTypes(deviceFamily);
		for (SBR_BLOCK_TYPE type : sbrBlockTypes) {
			startOffset = getSbrBlockOffset(type);
			endOffset = startOffset + getSbrBlockSizeActual(type);

			// The first block whose range [offset, offset+size) contains the value wins. Blocks
			// with size 0 never match.
			if (offset >= startOffset && offset < endOffset){
				block = getBlock(type);
				break;
			}
		}

		// Update the register only if its not null
		if (block != null){
			// The byte offset within the block is passed to getRegisterAt.
			reg = block.getRegisterAt((int) (offset-startOffset));
			updateRegister(reg, value);
		} else {
			throw new PdeException( String.format("Offset %08X, does not belong to a valid SBR block.", offset));
		}
	}

	/**
	 * Update the register value
	 * @param reg
	 * 	{@link PdeDevRegister} object
	 * @param value
	 * 	Long value
	 * @throws PdeException
	 */
	private void updateRegister(PdeDevRegister reg, long value) throws PdeException {

		// Fetch Bitfield list
		ArrayList<PdeDevBitField> bfList = reg.getBitFieldList();
		for (PdeDevBitField bf : bfList) {
			int high = bf.getAddressRange().High;
			int low = bf.getAddressRange().Low;
			int mask = getBitMask(high, low);

			// mask is an int, so a mask with bit 31 set is sign-extended to the upper 32 bits of
			// the long. The right shift is arithmetic.
			long bitValue = value & mask;
			bitValue = bitValue >> low;
			try {
				bf.setValue(bitValue);
			} catch (PdeFrozenDeviceAccessException e) {
				PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, e);
			}
		}
		// This check has been done on order to verify the above procedure has been executed correct. 
		if (reg.getValue() != value){
			throw new PdeException(String.format("Error while attempting to set reg value " +
					"to register at offset %08X. Attempting to set %08X, value set " +
					"to register %08X", reg.getAbsoluteAddress(), value,reg.getValue()));		
		}
	}

	/** 
	 * Updates the entire sbr by taking each register from regList and storing
	 * them in the corresponding blocks
	 * 
	 * @param regList
	 */
	public void updateSbr(ArrayList<PdeDevRegister> regList) throws PdeException {

		if (regList == null || regList.size() == 0)
			return;

		int start, end;
		long blockStartOffset = 0, blockEndOffset = 0;
		PdeDevRegister reg = null;
		start = end = 0;

		List<SBR_BLOCK_TYPE> sbrBlockTypes = SBR_BLOCK_TYPE.getSbrBlockTypes(deviceFamily);
		for (SBR_BLOCK_TYPE blockType : sbrBlockTypes) {

			ArrayList<PdeDevRegister> registers = new ArrayList<PdeDevRegister>();
			SbrBlock block = getBlock(blockType);

			blockStartOffset = getSbrBlockOffset(blockType);
			blockEndOffset = blockStartOffset + getSbrBlockSizeActual(blockType);

			// Set start and end
			start = (int) (blockStartOffset / 4);
			end = (int) (blockEndOffset / 4);

			switch(blockType) {
			// SBR index array
			// Copy values from regList based on start and end
			// Update values to old sized register
			case PSW0_HW:
			case PSW1_HW:
			case PSW2_HW:
			case PSW3_HW:
			case PSW4_HW:
			case PSW5_HW:
			case PSW6_HW:
			case PSW7_HW:
			case PSW8_HW:
			case PSWX2_HW:
			case ATLAS2_M0_IMG:
			case SOC_HW:
			case ATLAS2_SOC_HW:
			case SBR_INDEX:
			case ATLAS2_SBR_INDEX:
				int i = 0;
				if (getSbrBlockState(blockType) == SBR_BLOCK_STATE.ENABLED) {
					for(int idx = start; idx < end; idx++, i++) {

						// Registers are addressed by byte offset, hence i * 4.
						reg = block.getRegisterAt(i * 4);
						if (reg != null) {
							updateRegister(reg, regList.get(idx).getValue());
						}
					}
				} else {
					// A disabled or ignored block has all of its registers cleared to 0.
					for (PdeDevRegister register : block.getRegList()) {
						updateRegister(register, 0);
					}
				}
				break;

				// Copy the registers as a whole into the block
			case PSB_HW:
			case PSB_SERDES:
				i = 0;
				for (int idx = start; idx < end; idx++, i++) {
					// The register count of these blocks follows the index size, and the input
					// registers are cloned into the block rather than shared with regList.
					registers.add((PdeDevRegister) regList.get(idx).clone());
				}
				block.setRegList(registers);
				break;

			case HW_SIGNATURE:
			case HW_CHECKSUM:
				// start is always at least 0 for non-negative offsets. The word is read at the
				// block's start.
				if (start >= 0) {
					reg = block.getRegisterAt(0);
					updateRegister(reg, regList.get(start).getValue());
				}
				break;

			case RSVD0:
			case RSVD1:
			case RSVD2:
			case RSVD3:
			default:
				break;
			}

		}
	}

	/**
	 * Returns the map of color to offset-size sbr range. 
	 * @return
	 * Map of color to offset-size
	 */
	public HashMap<Color, Integer[]> getColorMap() {
		int blockIgnoreFlag = 0;
		HashMap<Color, Integer[]> colorMap = new HashMap<>();
		// Create color map based on device type
		List<SBR_BLOCK_TYPE> sbrBlockTypes = SBR_BLOCK_TYPE.getSbrBlockTypes(deviceFamily);
		for (SBR_BLOCK_TYPE type : sbrBlockTypes) {

			// Add as a range to the color
			Integer[] range = new Integer[2];
			range[0] = (int) (getSbrBlockOffset(type) & 0xFFFFFFFFfL);
			// A block with offset 0 maps to the range [0, size).
			range[1] = range[0] + (int) (getSbrBlockSizeActual(type) & 0xFFFFFFFFfL);

			// Only the first family block is added at offset 0. Later blocks at offset 0 are
			// ignored or end-of-SBR and get no color. A later block with the same color replaces
			// the earlier range.
			if (blockIgnoreFlag != 1){
				// The first block is always added
				colorMap.put(type.getColor(), range);
				blockIgnoreFlag = 1;
			} else {
				// Don't add to color map if offset is equal to 0
				if (range[0]!= 0){ 
					colorMap.put(type.getColor(), range);
				}
			}

		}

		return colorMap;
	}
}
