package pde.device.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.logging.Level;

import pde.Constants;
import pde.utilities.PdeCommons;
import pde.utilities.PdeDevAddressException;
import pde.utilities.PdeIllegalDeviceStructureException;

/**
 * Reads an eeprom bin image into memImage and maps each six-byte entry (two byte eeprom address,
 * four byte value) to a cloned device register. The file constructors set binFile and the key; the
 * device constructors leave binFile null, so openDevice can only open a file after construction
 * with a name.
 */
public class PdeAltairEepromBinImageReader implements IDeviceAccess.IDeviceReader {

	/**
	 * Constructor with just a bin file name
	 * 
	 * @param binFileName
	 */
	public PdeAltairEepromBinImageReader(String binFileName) {
		binFile = binFileName;
		binReader = null;
		eepromHeader = null;
		cstToEepromAddrMap = null;
		memImage = null;
		// Fixed device key reported for every image read by this class.
		key = new PdeDeviceKey(0x8548, 0xAA);
	}

	public PdeAltairEepromBinImageReader(String binFileName, int ntPort) {
		this(binFileName);
		this.ntPort = ntPort;
	}

	// Constructor with info for openDevice(...) to populate register list
	public PdeAltairEepromBinImageReader(PdeDevice device) {
		// binFile stays null here, so openDevice fails to open a file; openDeviceFromMemImage with
		// setMemImage can be used instead.
		this.device = device;
	}
	
	public PdeAltairEepromBinImageReader(PdeDevice device, int ntPort) {
		this(device);
		this.ntPort = ntPort;
	}

	///////////////////////////////////////
	// Private class memebrs
	///////////////////////////////////////

	/**
	 * Device used to look up Mira special registers.
	 */
	private PdeDevice specialDevice;

	/**
	 * Target device whose register definitions are used to build the
	 * register list.
	 */
	private PdeDevice device;

	/**
	 * Device key reported for this image.
	 */
	private PdeDeviceKey key;

	/**
	 * Path of the eeprom bin file.
	 */
	private String binFile;

	/**
	 * The eeprom bin file is read from binReader.
	 * 
	 */
	private InputStream binReader;

	/**
	 * binFileByteSize Raw byte count equal to the file size
	 */
	private int binFileByteSize;

	/**
	 * The first two bytes of the image, kept as the <b>eeprom header</b>.
	 * On Capella2, header[1] selects the eeprom mode.
	 */
	private int[] eepromHeader;

	/**
	 * CSR address to eeprom offset pairs for the registers read from the
	 * image.
	 */
	private ArrayList<PdeCsrEepromAddrPair> cstToEepromAddrMap;

	/**
	 * csrStart	Start offset of register data
	 */
	private int csrStart;

	/**
	 * csrCnt	Byte count of register data, rounded down to a multiple of six
	 */
	private int csrCnt;

	/**
	 * NT port used when mapping eeprom addresses to CSR addresses.
	 */
	private int ntPort = -1;

	/**
	 * Set for device families whose image ends with a four byte CRC.
	 */
	boolean isCrcEnabled;

	/**
	 * memImage	Image bytes as unsigned values
	 */
	private int[] memImage;

	/**
	 * registerList	Registers read from the image
	 */
	private ArrayList<PdeDevRegister> registerList;

	/**
	 * @param specialDevice
	 *            the specialDevice to set
	 */
	public void setSpecialDevice(PdeDevice specialDevice) {
		this.specialDevice = specialDevice;
	}

	/**
	 * @return the memImage
	 */
	public int[] getMemImage() {
		return memImage;
	}

	/**
	 * @param memImage
	 *            the memImage to set
	 */
	public void setMemImage(int[] memImage) {
		this.memImage = memImage;
	}

	/** return representing the register list read in from the binary file */
	@Override
	public ArrayList<PdeDevRegister> getPdeDevRegisterList() {
		return registerList;
	}

	/** return representing the binary image's header data, if it exists */
	@Override
	public int[] getEepromHeader() {
		return eepromHeader;
	}

	/** CRC value read from the end of the image, if it exists */
	long crcValue=0;

	/** return representing the crc value, if it exists */
	public long getCrcValue() {
		return crcValue;
	}

	/**
	 * return representing the eeprom address to csr address mapping for registers
	 * read from the eeprom.
	 */
	@Override
	public ArrayList<PdeCsrEepromAddrPair> getCrsToEepromAddrMap() {
		return cstToEepromAddrMap;
	}

	/*********************************
	 * Accessors
	 *********************************/

	@Override
	public String getDeviceFileName() {
		return binFile;
	}

	@Override
	public PdeDeviceKey getDeviceKey() {
		return key;
	}

	/**
	 * Reads the header and the bounds of the register data from memImage.
	 * 
	 * @return 0 on success, -1 on error, -2 on an invalid register byte count
	 */
	private int determineBinParamaters() {
		int success = 0;
		int error = -1;
		int invalidLength = -2;

		int index = 0;
		// Get header info
		if (memImage.length < 2)
			return error;
		eepromHeader = new int[2];
		eepromHeader[0] = memImage[0];
		eepromHeader[1] = memImage[1];
		index += 2;

		// Unique csr register count and size data
		if (memImage.length < index + 2)
			return success; // could have 0 registers for this style of eeprom
		// Register data byte count, little endian: bytes 0x30, 0x00 at offsets 2 and 3 give 48,
		// which is eight six-byte entries.
		csrCnt = (memImage[index + 1] << 8) | memImage[index];
		// Handle error if count is invalid
		if (csrCnt >= 65280) {
			csrCnt = 0;
			return invalidLength;
		}
		// Position index to point at start of csr register data
		index += 2;
		csrStart = index;
		// Round csr data length down to nearest multiple of six
		csrCnt -= csrCnt % 6;

		index += csrCnt;

		// Handle error on unavailable bytes
		if (memImage.length < index)
			return error;

		return success;
	}

	@Override
	public IDeviceAccess.PdeDeviceAccessStatus openDevice(PdeDevice dev) throws PdeIllegalDeviceStructureException, IOException {
		// Instantiate return variable
		IDeviceAccess.PdeDeviceAccessStatus status = IDeviceAccess.PdeDeviceAccessStatus.INVALID;
		device = dev;

		File f = null;

		/*** Open the image file for reading ***/
		try {
			f = new File(binFile);
			binReader = new FileInputStream(f);
		} catch (IOException e) {
			Constants.LOGGER.log(Level.SEVERE, "Error opening file", e);
			status = IDeviceAccess.PdeDeviceAccessStatus.DEVICE_NOT_FOUND;
			return status;
		} catch (Exception e) {
			Constants.LOGGER.log(Level.SEVERE, "Exception", e);
			status = IDeviceAccess.PdeDeviceAccessStatus.DEVICE_NOT_FOUND;
			return status;
		}
		
		/*** These families end their eeprom images with a CRC ***/
		if (device.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.Draco2DeviceFamily
				|| device.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.CapellaDeviceFamily
				|| device.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.Capella2DeviceFamily)
		{
			isCrcEnabled = true;
		}
		
		
		/*** Read in the image ***/
		binFileByteSize = (int) f.length();
		// Raw bytes read from the file
		byte[] tmpMemImage = new byte[binFileByteSize];
		// Create an integer version of this array, once again because that's
		// more
		// convenient for use within this class
		memImage = new int[binFileByteSize];
		int offset = 0, numRead = 0;
		try {
			// read may return fewer bytes than asked, so the loop repeats until the buffer is full
			// or end of stream returns -1.
			while (offset < tmpMemImage.length && (numRead = binReader.read(tmpMemImage, offset, tmpMemImage.length - offset)) >= 0) {
				offset += numRead;
			}
			// Convert the signed byte values to unsigned integer values
			for (int i = 0; i < tmpMemImage.length; i++) {
				// Masking turns signed bytes into 0..255, so a 0xFF byte becomes 255 rather than
				// -1.
				memImage[i] = (int) tmpMemImage[i] & 0x000000FF;
			}
		} catch (IOException e) {
			status = IDeviceAccess.PdeDeviceAccessStatus.OPEN_ERROR;
			Constants.LOGGER.log(Level.SEVERE, "Exception", e);
			return status;
		}
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < memImage.length; i++) {
			buf.append(String.format("%02X", memImage[i]));
		}
		Constants.LOGGER.info("EEPROM data read :: " + buf.toString());
		// A short read is reported only after the partial data has been logged; bytes never read
		// stay zero in memImage.
		if (offset < memImage.length) {
			throw new IOException("Could not completely read file; file may be corrupted " + f.getName());
		}

		// Map the image to registers of the device
		IDeviceAccess.PdeDeviceAccessStatus accessStatus = openDeviceFromMemImage(true);
		dev.setEeppromPdeDevRegisterList(registerList);
		return accessStatus;
	}

	/** Method to perform mapping from the memImage to PdeDevRegister Objects **/
	public IDeviceAccess.PdeDeviceAccessStatus openDeviceFromMemImage(boolean fillDevice) throws PdeIllegalDeviceStructureException {
		// Create and set up the return array
		registerList = new ArrayList<>();
		cstToEepromAddrMap = new ArrayList<PdeCsrEepromAddrPair>();

		int errorStatus = determineBinParamaters();
		if (errorStatus == 0) {
			try {
				// Only Capella2 images whose header mode byte selects FABRIC mode use page
				// register handling; all other families use the plain six-byte layout.
				if (device.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.Capella2DeviceFamily && IDeviceAccess.PdeEepromMode.getEepromMode(eepromHeader[1]) == IDeviceAccess.PdeEepromMode.FABRIC_MODE)
					readCapella2RegisterList(csrStart, csrCnt, 6, true, fillDevice);
				else
					readRegisterList(csrStart, csrCnt, 6, true, fillDevice);
			} catch (PdeDevAddressException e) {
				throw new PdeIllegalDeviceStructureException(e.getMessage());
			}
			return IDeviceAccess.PdeDeviceAccessStatus.SUCESS;
		} else if (errorStatus == -2)
			return IDeviceAccess.PdeDeviceAccessStatus.INVALID_LENGTH;
		else
			return IDeviceAccess.PdeDeviceAccessStatus.OPEN_ERROR;
	}

	/**
	 * Reads the register entries of the image, creates a PdeDevRegister for
	 * each of them and adds it to the register list.
	 * 
	 * @param startAddr
	 *            Start address
	 * @param byteCnt
	 *            Byte count that determines length
	 * @param entryWidth
	 *            Width of each entry in the eeprom array
	 * @param csrList
	 *            Whether each entry starts with a two byte eeprom address
	 */
	private void readRegisterList(int startAddr, int byteCnt, int entryWidth, boolean csrList, boolean fillDevice)
			throws PdeIllegalDeviceStructureException, PdeDevAddressException {

		// Entries without a leading address (csrList false) take consecutive addresses from 0x8000
		// in four-byte steps.
		long registerAddr = 0x00008000;
		int byteIndex = 0;

		// The last four bytes hold the CRC when it is enabled
		int arrLength = startAddr + byteCnt;
		// The CRC is treated as the last four bytes of the counted register data, so these bytes
		// are not read as an entry.
		if (isCrcEnabled) {
			arrLength = arrLength - 4;
		}
		for (int registerOffset = startAddr; registerOffset < arrLength; registerOffset += entryWidth) {
			long value = 0;
			boolean isStationRegister = false;
			boolean isSpecialRegister = false;

			if (csrList) {
				// Get this item's eeprom register offset (little endian)
				int eepromAddr = (memImage[registerOffset + 1] << 8) | memImage[registerOffset];
				// ... and use it to get the current register address
				switch (device.getKey().getDeviceFamily()) {
				case AltairDeviceFamily:
				case AltairXLDeviceFamily:
					registerAddr = PdeDeviceUtil.PdeAltairUtil.GetCsrAddressForEeprom(eepromAddr, false);
					break;
				case DenebDeviceFamily:
					registerAddr = PdeDeviceUtil.PdeDenebUtil.GetCsrAddressForEeprom(eepromAddr, ntPort, false);
					break;
				case SiriusDeviceFamily:
					registerAddr = PdeDeviceUtil.PdeSiriusUtil.GetCsrAddressForEeprom(eepromAddr, ntPort, false);
					break;
				case CygnusDeviceFamily:
					registerAddr = PdeDeviceUtil.PdeCygnusUtil.GetCsrAddressForEeprom(eepromAddr, false);
					isStationRegister = PdeDeviceUtil.PdeCygnusUtil.isStationRegister(eepromAddr);
					break;
				case DracoDeviceFamily:
					registerAddr = PdeDeviceUtil.PdeDracoUtil.GetCsrAddressForEeprom(eepromAddr, false);
					isStationRegister = PdeDeviceUtil.PdeDracoUtil.isStationRegister(eepromAddr);
					break;
				case Draco2DeviceFamily:
					registerAddr = PdeDeviceUtil.PdeDraco2Util.GetCsrAddressForEeprom(eepromAddr, false);
					isStationRegister = PdeDeviceUtil.PdeDraco2Util.isStationRegister(eepromAddr);
					break;
				case CapellaDeviceFamily:
				case Capella2DeviceFamily:
					registerAddr = PdeDeviceUtil.PdeCapella1Util.GetCsrAddressForEeprom(eepromAddr, false);
					isStationRegister = PdeDeviceUtil.PdeCapella1Util.isStationRegister(eepromAddr);
					break;
				case MiraDeviceFamily:
					// Device id 0x8605 never treats an address as special, so its registers always
					// come from the main device.
					isSpecialRegister = (device.getKey().getPciDeviceId() == 0x8605) ? false : PdeDeviceUtil.PdeMiraUtil.isSpecialRegister(eepromAddr);
					registerAddr = PdeDeviceUtil.PdeMiraUtil.GetCsrAddressForEeprom(eepromAddr, isSpecialRegister, false);
					break;
				default:
					break;
				}

				// Skip the two eeprom address bytes
				byteIndex = registerOffset + 2;
			} else
				byteIndex = registerOffset;

			// Read in the next 32-bit little endian word from the image
			value |= (memImage[byteIndex]) & 0x000000FF;
			value |= (((long) memImage[byteIndex + 1] << 8) & 0x0000FF00);
			value |= (((long) memImage[byteIndex + 2] << 16) & 0x00FF0000);
			// The long cast and the L mask keep bit 31 from sign extending, so bytes 78 56 34 12
			// give 0x12345678 and FF FF FF FF gives 0xFFFFFFFF.
			value |= (((long) memImage[byteIndex + 3] << 24) & 0xFF000000L);

			PdeCsrEepromAddrPair addrPair = new PdeCsrEepromAddrPair();
			addrPair.csrAddr = registerAddr;
			// Records the offset of the value bytes, two past the entry start, not the entry start
			// itself.
			addrPair.eepromAddr = byteIndex;
			cstToEepromAddrMap.add(addrPair);

			PdeDevRegister reg = null;
			if (isSpecialRegister)
				reg = specialDevice.getRegister_Legacy(registerAddr);
			else
				reg = device.getRegister(registerAddr);
			if (null == reg) {
				reg = new PdeDevIllegalRegister(registerAddr);
				String msg = String.format("Register Not found at Address %08X.", registerAddr);
				throw new PdeDevAddressException(msg);
			}
			// The flag is set on the shared device register before cloning, so the device
			// definition is changed as well as the copy.
			reg.setStationRegister(isStationRegister);
			PdeDevRegister clone_reg = (PdeDevRegister) reg.clone();
			clone_reg.setAbsoluteAddress(registerAddr);
			// Each 0x1000 bytes of CSR space is one port; address 0x3D010 gives port 61, shown as
			// NT-Link.
			clone_reg.setPort((int) (registerAddr / 0x1000));
			clone_reg.setPortName("Port:");

			String portName = "";
			if (clone_reg.getDevType() == PdeDevObject.PdeDevObjectType.MiraSpecialRegister)
				portName = clone_reg.getAbsoluteAddress() < 0x1000 ? "3" : "4";
			else {
				int port = clone_reg.getPort();
				if (port == device.getNTLinkPort() || port == 61)
					portName = "NT-Link";
				else if (port == device.getNTVirtualPort() || port == 60)
					portName = "NT-Virtual";
				else if (port == 64)
					portName = "NTP2P";
				else if (port == 65 || port == 33 || port == 34 || port == 35 || port == 36)
					portName = "DMA";
				else
					portName = Integer.toString(clone_reg.getPort());
			}
			clone_reg.setPortName(clone_reg.getPortName() + portName);
			clone_reg.setValue(value);
			// Indicate that the register value was read in
			clone_reg.setIsInEeprom(true);
			clone_reg.setEepromAddress(byteIndex);

			// increment registerAddr to read the next 32 bit register
			registerAddr += 4;
			registerList.add(clone_reg);
		}
		if (isCrcEnabled) {
			// read last four bytes
			byteIndex += 4;
			if (byteIndex < memImage.length) {
				crcValue |= (memImage[byteIndex]) & 0x000000FF;
				crcValue |= (((long) memImage[byteIndex + 1] << 8) & 0x0000FF00);
				crcValue |= (((long) memImage[byteIndex + 2] << 16) & 0x00FF0000);
				crcValue |= (((long) memImage[byteIndex + 3] << 24) & 0xFF000000L);
			}
		}
	}

	/**
	 * Reads the register entries of a Capella2 FABRIC mode image. Page
	 * register entries set the page used for the following registers.
	 *
	 * @param startAddr
	 *            - Start address
	 * @param byteCnt
	 *            - Byte count that determines length
	 * @param entryWidth
	 *            - Width of each entry in the eeprom array
	 * @param csrList
	 *            - Whether each entry starts with a two byte eeprom address
	 */
	private void readCapella2RegisterList(int startAddr, int byteCnt, int entryWidth, boolean csrList, boolean fillDevice) throws PdeIllegalDeviceStructureException, PdeDevAddressException {

		long registerAddr = 0x00008000;
		int byteIndex = 0, eepromAddr = 0;
		// -1 stands for no page seen yet. ORing it into an address sets every bit, so a register
		// before any page entry is not found and throws.
		long lastPage = -1;

		if (byteCnt > 0) {
			// Read in the eeprom address of the first register.
			eepromAddr = (memImage[startAddr + 1] << 8) | memImage[startAddr];
			// The first entry of a FABRIC mode image must be the page register, which sets the
			// page of the entries after it.
			if (eepromAddr != PdeCommons.CAPELLA_THIRD_ADDR_BYTE_EEPROM_ADDR)
				throw new PdeIllegalDeviceStructureException("Found '0x" + Long.toHexString(eepromAddr).toUpperCase() + "', "
						+ "instead of '0x9B' as the first eeprom address in the C2 FABRIC mode eeprom.");
		}

		// The last four bytes hold the CRC when it is enabled
		int arrLength = startAddr + byteCnt;
		if (isCrcEnabled) {
			arrLength -= 4;
		}
		for (int registerOffset = startAddr; registerOffset < arrLength; registerOffset += entryWidth) {
			long regValue = 0;
			boolean isStationRegister = false;
			boolean isSpecialRegister = false;

			if (csrList) {
				// Get this item's eeprom register offset (little endian)
				eepromAddr = (memImage[registerOffset + 1] << 8) | memImage[registerOffset];

				// ... and use it to get the current register address
				registerAddr = PdeDeviceUtil.PdeCapella2Util.GetCsrAddressForEeprom(eepromAddr, false, true);
				isStationRegister = PdeDeviceUtil.PdeCapella2Util.isStationRegister(eepromAddr);

				// Skip the two eeprom address bytes
				byteIndex = registerOffset + 2;
			} else {
				byteIndex = registerOffset;
			}

			// Read in the next 32-bit little endian word from the image
			regValue |= (memImage[byteIndex]) & 0x000000FF;
			regValue |= (((long) memImage[byteIndex + 1] << 8) & 0x0000FF00);
			regValue |= (((long) memImage[byteIndex + 2] << 16) & 0x00FF0000);
			regValue |= (((long) memImage[byteIndex + 3] << 24) & 0xFF000000L);

			PdeCsrEepromAddrPair addrPair = new PdeCsrEepromAddrPair();
			addrPair.csrAddr = registerAddr;
			addrPair.eepromAddr = byteIndex;
			cstToEepromAddrMap.add(addrPair);

			// Check if we are reading a page register.
			if (registerAddr == PdeCommons.EEPROM_THIRD_ADDRESS_BYTE_REG) {
				// The low byte of the page register selects the page of the
				// following registers.
				lastPage = (regValue & 0xFFL) << 17;
			} else {
				// Set this register address' variable page bits to be whatever
				// the current page that we are at is.
				registerAddr |= lastPage;

				Constants.LOGGER.info(String.format("ADDR %8X : %8X", registerAddr, regValue));
				// Get the PdeDevRegister for this address to update to the 
				// appropriate value.
				PdeDevRegister reg;
				// isSpecialRegister is never set in this method, so lookups always go to device.
				if (isSpecialRegister) {
					reg = specialDevice.getRegister_Legacy(registerAddr);
				} else {
					reg = device.getRegister(registerAddr);
				}
				if (null == reg) {
					reg = new PdeDevIllegalRegister(registerAddr);
					String msg = String.format("Register Not found at Address %8X.", registerAddr);
					throw new PdeDevAddressException(msg);
				}

				reg.setStationRegister(isStationRegister);
				PdeDevRegister clone_reg = (PdeDevRegister) reg.clone();
				clone_reg.setAbsoluteAddress(registerAddr);
				clone_reg.setPort((int) (registerAddr / 0x1000));
				clone_reg.setPortName("Port:");

				String portName = "";
				if (clone_reg.getDevType() == PdeDevObject.PdeDevObjectType.MiraSpecialRegister)
					portName = clone_reg.getAbsoluteAddress() < 0x1000 ? "3" : "4";
				else {
					int port = clone_reg.getPort();
					if (port == device.getNTLinkPort() || port == 61)
						portName = "NT-Link";
					else if (port == device.getNTVirtualPort() || port == 60)
						portName = "NT-Virtual";
					else if (port == 64)
						portName = "NTP2P";
					else if (port == 65 || port == 33 || port == 34 || port == 35 || port == 36)
						portName = "DMA";
					else
						portName = Integer.toString(clone_reg.getPort());
				}
				clone_reg.setPortName(clone_reg.getPortName() + portName);
				clone_reg.setValue(regValue); // Set this register's value
				clone_reg.setIsInEeprom(true); // Indicate that the register value was read in
				clone_reg.setEepromAddress(byteIndex);

				// Increment registerAddr to read the next 32-bit register
				registerAddr += 4;
				registerList.add(clone_reg);
			}
		}
		if (isCrcEnabled) {
			// read last four bytes
			byteIndex += 4;
			if (byteIndex < memImage.length) {
				crcValue |= (memImage[byteIndex]) & 0x000000FF;
				crcValue |= (((long) memImage[byteIndex + 1] << 8) & 0x0000FF00);
				crcValue |= (((long) memImage[byteIndex + 2] << 16) & 0x00FF0000);
				crcValue |= (((long) memImage[byteIndex + 3] << 24) & 0xFF000000L);
			}
		}
	}

	@Override
	public IDeviceAccess.PdeDeviceAccessStatus closeDevice() {
		// Close the image file
		if (binReader != null) {
			try {binReader.close();}
			catch (IOException e) {Constants.LOGGER.log(Level.SEVERE, "Failed to close", e);}
		}
		return IDeviceAccess.PdeDeviceAccessStatus.SUCESS;
	}

}
