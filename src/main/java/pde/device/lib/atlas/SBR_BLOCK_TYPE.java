package pde.device.lib.atlas;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;

import pde.UIConstants;
import pde.device.lib.PdeDevice;

/**
 * Each constant's argument is its maximum size in bytes. getDefaultOffset adds these up in
 * declaration order, so reordering or inserting constants moves every later default offset.
 */
public enum SBR_BLOCK_TYPE {
	//ATLAS 
	HW_SIGNATURE(4),
	/**
	 * 22 four-byte words. Atlas lists this as its index block; Atlas2 uses ATLAS2_SBR_INDEX
	 * instead.
	 */
	SBR_INDEX(22*4),	
	//ATLAS2
	ATLAS2_SBR_INDEX(30*4),	

	//ATLAS
	SOC_HW(104*4),	
	//ATLAS2
	ATLAS2_SOC_HW(97*4),	

	PSB_HW(8*1024),	
	PSW0_HW(16),	
	PSW1_HW(16),	
	PSW2_HW(16),	
	PSW3_HW(16),	
	PSW4_HW(16),	
	PSW5_HW(16),	
	//ATLAS2
	PSW6_HW(16),	
	PSW7_HW(16),	
	PSW8_HW(16),

	PSWX2_HW(4),	
	PSB_SERDES(16*1024),
	//ATLAS2
	ATLAS2_M0_IMG(32*1024),

	HW_CHECKSUM(4),
	RSVD0(1),
	RSVD2(1),
	RSVD3(1),	
	/**
	 * A size of zero means the default offset of anything placed after it is unchanged by this
	 * block.
	 */
	RSVD1(0);
	
	private int blockSize;
	
	/**
	 * These lists come from Arrays.asList, so they are fixed-size and shared. A set() call would
	 * change them for every caller.
	 */
	static public final List<SBR_BLOCK_TYPE> atlasSbrBlocks = Arrays.asList(
			HW_SIGNATURE, SBR_INDEX, SOC_HW, PSB_HW, 
			PSW0_HW, PSW1_HW, PSW2_HW, PSW3_HW, PSW4_HW, PSW5_HW, 
			PSWX2_HW, PSB_SERDES, HW_CHECKSUM);
	static public final List<SBR_BLOCK_TYPE> atlasPswTypes = Arrays.asList(
			PSW0_HW, PSW1_HW, PSW2_HW, PSW3_HW, PSW4_HW, PSW5_HW, PSWX2_HW);
	/**
	 * Each element owns two consecutive words in the index: an offset, then a size. The position
	 * of a type here therefore decides where its words sit, and this order matches
	 * SBR_INDEX_ENTRY_ATLAS.
	 */
	static public final List<SBR_BLOCK_TYPE> atlasSbrIndexEntries = Arrays.asList(PSB_HW, 
			PSW0_HW, PSW1_HW, PSW2_HW, PSW3_HW, PSW4_HW, PSW5_HW, 
			RSVD0, PSWX2_HW, PSB_SERDES, RSVD1 );

	static public final List<SBR_BLOCK_TYPE> atlas2SbrBlocks = Arrays.asList(
			HW_SIGNATURE, ATLAS2_SBR_INDEX, ATLAS2_SOC_HW, PSB_HW, 
			PSW0_HW, PSW1_HW, PSW2_HW, PSW3_HW, PSW4_HW, PSW5_HW, PSW6_HW, PSW7_HW, PSW8_HW, 
			PSB_SERDES, ATLAS2_M0_IMG, HW_CHECKSUM);
	static public final List<SBR_BLOCK_TYPE> atlas2PswTypes = Arrays.asList(
			PSW0_HW, PSW1_HW, PSW2_HW, PSW3_HW, PSW4_HW, PSW5_HW, PSW6_HW, PSW7_HW, PSW8_HW);
	/**
	 * Position here gives the index slot pair for Atlas2 and Atlas2 LLC. For example, PSW0_HW is
	 * at position 1, so its words are at 2 and 3.
	 */
	static public final List<SBR_BLOCK_TYPE> atlas2SbrIndexEntries = Arrays.asList(PSB_HW, 
			PSW0_HW, PSW1_HW, PSW2_HW, PSW3_HW, PSW4_HW, PSW5_HW, PSW6_HW, PSW7_HW, PSW8_HW, 
			RSVD0, RSVD2, RSVD3, PSB_SERDES, ATLAS2_M0_IMG );

	SBR_BLOCK_TYPE(int size) {
		this.blockSize = size;
	}

	/**
	 * @param family device
	 * @param name the name string
	 * @return the SBR block type with the given name
	 */
	public static SBR_BLOCK_TYPE getBlockType(PdeDevice.PdeDeviceFamily family, String name) {
		// Throws NullPointerException for a null name, or for a family whose block list is null.
		// Only blocks used by the family can match. The match ignores case and is made against the
		// constant name, not against getDescription.
		for (SBR_BLOCK_TYPE block : getSbrBlockTypes(family)) {
			if(name.equalsIgnoreCase(block.toString())) return block;
		}
		// Also returned when the name is a real constant that the family does not use.
		return null;
	}

	/**
	 * @return max possible space for this block;<br>
	 * some blocks may not occupy the maximum 
	 */
	public int getMaxSize() {
		return blockSize;
	}
	
	/**
	 * @param blockType block type
	 * @return max possible space for this block;<br>
	 * some blocks may not occupy the maximum 
	 */
	public int getMaxBlockSize(SBR_BLOCK_TYPE blockType) {
		// Reads the argument's size; the receiver is not used.
		return blockType.blockSize;
	}

	/**
	 * @return the default position of the block, summing the maximum sizes
	 * of the preceding blocks used by the given family
	 */
	public long getDefaultOffset(PdeDevice.PdeDeviceFamily family) {
		long offset = 0;
		// Reserved entries always get offset 0, whatever the family.
		if (this != SBR_BLOCK_TYPE.RSVD0 && this != SBR_BLOCK_TYPE.RSVD1  && this != SBR_BLOCK_TYPE.RSVD2 && this != SBR_BLOCK_TYPE.RSVD3) {
			getSbrBlockTypes(family);
			// Only constants declared before this one are counted, so the result follows enum
			// order, not the family list order. For Atlas, PSB_HW gets 4 + 88 + 416 = 508. For
			// Atlas2, PSB_HW gets 4 + 120 + 388 = 512.
			for (int i = 0; i < this.ordinal(); i++) {
				if (family == PdeDevice.PdeDeviceFamily.Atlas2DeviceFamily) {
					if (values()[i] != SBR_INDEX && values()[i] != SOC_HW  && values()[i] != PSWX2_HW)
						offset = offset + getMaxBlockSize(values()[i]);
				} else if (family == PdeDevice.PdeDeviceFamily.Atlas2LLCDeviceFamily) {
						// LLC also skips PSW3 to PSW8. Their space is left out even though
						// atlas2SbrBlocks still lists them.
						if (values()[i] != SBR_INDEX && values()[i] != SOC_HW  && values()[i] != PSWX2_HW
								&& values()[i] != PSW3_HW && values()[i] != PSW4_HW && values()[i] != PSW5_HW
								&& values()[i] != PSW6_HW && values()[i] != PSW7_HW && values()[i] != PSW8_HW)
							offset = offset + getMaxBlockSize(values()[i]);
				} else if (family == PdeDevice.PdeDeviceFamily.AtlasDeviceFamily) {
					if (values()[i] != SBR_BLOCK_TYPE.ATLAS2_SBR_INDEX && values()[i] != SBR_BLOCK_TYPE.ATLAS2_SOC_HW
							&& values()[i] != SBR_BLOCK_TYPE.PSW6_HW && values()[i] != SBR_BLOCK_TYPE.PSW7_HW
							&& values()[i] != SBR_BLOCK_TYPE.PSW8_HW && values()[i] != SBR_BLOCK_TYPE.ATLAS2_M0_IMG)
						offset = offset + getMaxBlockSize(values()[i]);
				} else {
					// An unrecognised family counts every earlier constant, including those of
					// both layouts.
					offset = offset + getMaxBlockSize(values()[i]);
				}
			}
		}
		return offset;
	}

	/**
	 * @return the SBR block descriptions in a string representation
	 */
	public String getDescription() {
		// ATLAS2_SBR_INDEX shares the SBR_INDEX text, so a description does not identify the
		// constant.
		switch (this) {
		case HW_SIGNATURE:
			return "HW Signature";
		case SBR_INDEX:
			return "SBR Index";
		case ATLAS2_SBR_INDEX:
			return "SBR Index";
		case SOC_HW:
		case ATLAS2_SOC_HW:
			return "SoC HW Settings";
		case PSB_HW:
			return "PSB HW Settings";
		case PSW0_HW:
			return "PSW0 HW Settings";
		case PSW1_HW:
			return "PSW1 HW Settings";
		case PSW2_HW:
			return "PSW2 HW Settings";
		case PSW3_HW:
			return "PSW3 HW Settings";
		case PSW4_HW:
			return "PSW4 HW Settings";
		case PSW5_HW:
			return "PSW5 HW Settings";
		case PSW6_HW:
			return "PSW6 HW Settings";
		case PSW7_HW:
			return "PSW7 HW Settings";
		case PSW8_HW:
			return "PSW8 HW Settings";
		case PSWX2_HW:
			return "PSWx2 HW Settings";
		case HW_CHECKSUM:
			return "HW Checksum";
		case PSB_SERDES:
			return "Serdes Settings";
		case ATLAS2_M0_IMG:
			return "M0 Processor Image";
		case RSVD0:
			return "Reserved_0";
		case RSVD1:
			return "Reserved_1";
		case RSVD2:
			return "Reserved_2";			
		case RSVD3:
			return "Reserved_3";			
		default:
			return "Unknown";
		}
	}

	/**
	 * color for graphical representation of the block
	 */
	public Color getColor() {
		switch (this) {
		case HW_SIGNATURE:
			return UIConstants.PALE_GREEN;
		case SBR_INDEX:
		case ATLAS2_SBR_INDEX:
			return UIConstants.MEDIUM_AQUAMARINE;
		case SOC_HW:
		case ATLAS2_SOC_HW:
			return UIConstants.CORNFLOWER_BLUE;
		case PSB_HW:
			return UIConstants.NAVAJO_WHITE;
		case PSW0_HW:
			return UIConstants.BURLYWOOD;
		case PSW1_HW:
			return UIConstants.SANDY_BROWN;
		case PSW2_HW:
			return UIConstants.GOLDENROD;
		case PSW3_HW:
			return UIConstants.PERU;
		case PSW4_HW:
			return UIConstants.CHOCOLATE;
		case PSW5_HW:
			return UIConstants.SIENNA;
		case PSW6_HW:
			return UIConstants.BEIGE;
		case PSW7_HW:
			return UIConstants.BISQUE;
		case PSW8_HW:
			return UIConstants.BLUE_VIOLET;
		case PSWX2_HW:
			return UIConstants.BROWN;
		case HW_CHECKSUM:
			return UIConstants.FOREST_GREEN;
		case PSB_SERDES:
			return UIConstants.CADET_BLUE;
		case ATLAS2_M0_IMG:
			return UIConstants.AQUA;
		// All reserved blocks, and any constant without a case, are drawn grey.
		default:
			return UIConstants.GRAY;
		}
	}
	
	/**
	 * @param family device
	 * @return the SBR Block Types for this device; null if no
	 * supported
	 */
	public static List<SBR_BLOCK_TYPE> getSbrBlockTypes(PdeDevice.PdeDeviceFamily family) {
		// A null family throws NullPointerException from the switch. Other families give null, and
		// callers that take the list without checking then fail.
		switch (family) {
		case AtlasDeviceFamily:
			return atlasSbrBlocks;
		case Atlas2DeviceFamily:
		case Atlas2LLCDeviceFamily:
			return atlas2SbrBlocks;
		default:
			break;
		}
		return null;
	}
	
	/**
	 * @param family device
	 * @return the SBR PSW Types for this device; null if no
	 * supported
	 */
	public static List<SBR_BLOCK_TYPE> getPswTypes(PdeDevice.PdeDeviceFamily family) {
		switch (family) {
		case AtlasDeviceFamily:
			return atlasPswTypes;
		case Atlas2DeviceFamily:
		case Atlas2LLCDeviceFamily:
			return atlas2PswTypes;
		default:
			break;
		}
		return null;
	}

	/**
	 * @param family device
	 * @return the SBR index entries for this device; null if no
	 * supported
	 */
	public static List<SBR_BLOCK_TYPE> getSbrIndexEntries(PdeDevice.PdeDeviceFamily family) {
		switch (family) {
		case AtlasDeviceFamily:
			return atlasSbrIndexEntries;
		case Atlas2DeviceFamily:
		case Atlas2LLCDeviceFamily:
			return atlas2SbrIndexEntries;
		default:
			break;
		}
		return null;
	}
	
	/**
	 * @param family device
	 * @return the SBR index block type for this device; null if no
	 * supported
	 */
	public static SBR_BLOCK_TYPE getIndexBlockType(PdeDevice.PdeDeviceFamily family) {
		switch (family) {
		case AtlasDeviceFamily:
			return SBR_INDEX;
		case Atlas2DeviceFamily:
		case Atlas2LLCDeviceFamily:
			return ATLAS2_SBR_INDEX;
		default:
			break;
		}
		return null;
	}

	/**
	 * @param family device
	 * @return the SBR PSB Types for this device; null if no
	 * supported
	 */
	public static SBR_BLOCK_TYPE getPsbBlockType(PdeDevice.PdeDeviceFamily family) {
		switch (family) {
		case AtlasDeviceFamily:
			return PSB_HW;
		case Atlas2DeviceFamily:
		case Atlas2LLCDeviceFamily:
			return PSB_HW;
		default:
			break;
		}
		return null;
	}
	
	/**
	 * @param family device
	 * @param type SBR block type
	 * @return the position in the index at which the offset of the block is located  
	 */
	public static int getSbrIndexOffsetPosition (PdeDevice.PdeDeviceFamily family, SBR_BLOCK_TYPE type) {
		// indexOf gives -1 for a type not in the family's entries, which makes the result -2
		// instead of an error. An unsupported family throws NullPointerException.
		return 2*getSbrIndexEntries(family).indexOf(type);
	}

	/**
	 * @param family device
	 * @param type SBR block type
	 * @return the position in the index at which the size of the block is located  
	 */
	public static int getSbrIndexSizePosition (PdeDevice.PdeDeviceFamily family, SBR_BLOCK_TYPE type) {
		// Always the word right after the offset position. An absent type gives -1.
		return 2*getSbrIndexEntries(family).indexOf(type) + 1;
	}
	
	/**
	 * @param family device
	 * @param index position in the index entries
	 * @return the SBR block type at the given position of the index entries  
	 */
	public static SBR_BLOCK_TYPE getSbrBlockTypeAtIndex (PdeDevice.PdeDeviceFamily family, int index) {
		// Throws IndexOutOfBoundsException outside 0 to size-1. Here index counts entry pairs, not
		// words.
		return getSbrIndexEntries(family).get(index);
	}

}
