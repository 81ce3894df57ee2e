package pde.device.lib.atlas;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;

import javax.swing.JOptionPane;

import pde.Constants;
import pde.device.lib.IDeviceAccess;
import pde.device.lib.PdeCsrEepromAddrPair;
import pde.device.lib.PdeDevRegister;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.utilities.PdeCommons;
import pde.utilities.PdeDevAddressException;
import pde.utilities.PdeIllegalDeviceStructureException;

/**
 * This class reads a given Atlas binary image file and builds a <code>PdeDevice</code> object for offline viewing of the binary image.
 *
 * 
 * @see PdeAtlasRemDevice
 *
 */
public class PdeAtlasSbrBinImageReader implements IDeviceAccess.IDeviceReader{

	/**
	 * Buffer size for an SBR image; bytes beyond 128 KB in a file are never read.
	 */
	private static final int MAX_SBR_SIZE = 128*1024;
	/** The device signature for the ATLAS image */
	private PdeDeviceKey key;

	/** The bin file to build the ATLAS bin image from */
	private String binFile;

	/** A reader for the ATLAS bin image file */
	private InputStream binReader;

	/** Size of the SBR bin image file - Hard-Coded as 128kB by default */
	private int binFileByteSize = MAX_SBR_SIZE;

	/** The list of registers read from the bin image file */
	private ArrayList<PdeDevRegister> registerList;

	/** Byte array of the bin image file  contents */
	private byte[] memImage;

	/** The eeprom header from the bin image file */
	private int[] eepromHeader;

	public PdeAtlasSbrBinImageReader(String binFileName){
		// As of now, set to null and expect user to open it;
		binFile = binFileName;
		binReader = null;
		eepromHeader = null;
		memImage = null;
		// The key is fixed, so every image opened by this reader is treated as the same device
		// type.
		key = new PdeDeviceKey(0xC010, 0xAA);
	}

	@Override
	public ArrayList<PdeDevRegister> getPdeDevRegisterList() {
		return registerList;
	}

	@Override
	@Deprecated
	public int[] getEepromHeader() {
		return eepromHeader;
	}

	/** Bin image CRC value */
	long crcValue = 0;

	@Deprecated
	public long getCrcValue(){
		return crcValue;
	}

	@Override
	@Deprecated
	public ArrayList<PdeCsrEepromAddrPair> getCrsToEepromAddrMap() {
		return null;
	}

	@Override
	public String getDeviceFileName() {
		return binFile;
	}

	@Override
	public PdeDeviceKey getDeviceKey() {
		return key;
	}

	/**
	 * Sets the byte array of the contents of the bin image file
	 *
	 * @param image the byte array to load
	 */
	public void setMemImage(byte[] image) {
		memImage = image;
	}

	/**
	 * Determine the parameters of the bin image - validate that the array is at least as big as the bin file
	 * and read the 4-byte header
	 * @return success/failure
	 */
	private int determineBinParamaters() {

		int success = 0;
		int error = -1;

		// Rejects images shorter than the expected size. This is the only error path, and it
		// returns -1, never -2.
		if(memImage.length < binFileByteSize){
			//invalid content length
			return error/*InvalidFileContent*/;
		}

		int index = 0;
		eepromHeader =new int[0x4];
		// Read the EepromHeader - 4 bytes
		for(index = 0 ; index < 4; index++){
			// Bytes are sign-extended, so header values of 0x80 or above come out negative.
			eepromHeader[index] = memImage[index];
		}

		return success;
	}

	@Override
	public IDeviceAccess.PdeDeviceAccessStatus openDevice(PdeDevice dev) throws PdeIllegalDeviceStructureException, IOException {
		File f = null;
		IDeviceAccess.PdeDeviceAccessStatus status = IDeviceAccess.PdeDeviceAccessStatus.INVALID;
		try {
			f = new File(binFile);
			binReader = new FileInputStream(f);
		} catch (IOException e) {
			Constants.LOGGER.log(Level.SEVERE, "Error opening file", e);
			status = IDeviceAccess.PdeDeviceAccessStatus.DEVICE_NOT_FOUND;
			return status;
		}catch (Exception e) {
			Constants.LOGGER.log(Level.SEVERE, "Exception", e);
			status = IDeviceAccess.PdeDeviceAccessStatus.DEVICE_NOT_FOUND;
			return status;
		}

		// Files shorter than 128 KB are zero-padded in the buffer. Larger files are truncated, but
		// then binFileByteSize exceeds the buffer length and determineBinParamaters rejects them.
		binFileByteSize = (int)f.length();

		memImage = new byte[MAX_SBR_SIZE];
		
		int offset = 0, numRead = 0;
		try {
			// read may return fewer bytes than requested, so the loop repeats until the buffer is
			// full or end of file (-1) is reached.
			while (offset < memImage.length && (numRead=binReader.read(memImage, offset, memImage.length-offset))>=0) {
				offset += numRead;
			}
		} catch (IOException e) {
			status = IDeviceAccess.PdeDeviceAccessStatus.OPEN_ERROR;
			Constants.LOGGER.log(Level.SEVERE, "Exception", e);
			return status;
		}

		// Verify that the whole file has been read into the byte buffer.
		if (offset < binFileByteSize) {
			throw new IOException("Could not completely read file; file may be corrupted "+f.getName());
		}

		return openDeviceFromMemImage();

	}

	/**
	 * Reads the register list from the Memory Image.
	 *
	 * @return PdeDeviceAccessStatus the status of the read
	 * @throws PdeIllegalDeviceStructureException to indicate that atleast one invalid address was found in the image
	 */
	public IDeviceAccess.PdeDeviceAccessStatus openDeviceFromMemImage() throws PdeIllegalDeviceStructureException{
		registerList = new ArrayList<PdeDevRegister>();
		int errorStatus = determineBinParamaters();

		if (errorStatus == 0 /*FILE_GOOD*/ ) {
			try {
				/** The start offset of the image read, parsed as hex */
				int start = 0;
				if (PdeCommons.ENABLE_ATLAS_HACKS) {
					// The hex text is parsed directly; cancelling the dialog or typing a non-hex
					// value throws an unchecked exception.
					String startVal = JOptionPane.showInputDialog("Start offset in hex : ", 400);
					start = Integer.parseInt(startVal, 16);
				}
				// This drops the first start bytes, so register addresses are counted from the
				// chosen offset. With start 0 the copy is unchanged.
				memImage = Arrays.copyOfRange(memImage, start, memImage.length);

				readRegisterList();
			} catch (PdeDevAddressException e) {
				throw new PdeIllegalDeviceStructureException(e.getMessage());
			}
			return IDeviceAccess.PdeDeviceAccessStatus.SUCESS;
		}
		else if (errorStatus == -2 /*FILE_LENGTH_NOT_VALID*/)	{
			return IDeviceAccess.PdeDeviceAccessStatus.INVALID_LENGTH;
		}
		else {
			return IDeviceAccess.PdeDeviceAccessStatus.OPEN_ERROR;
		}
	}

	/**
	 * Loads the elements of the register list with the required data ie register addr and register value.
	 * We read the contents of mem image.
	 *
	 * @throws PdeIllegalDeviceStructureException to indicate that atleast one invalid address was found in the image
	 * @throws PdeDevAddressException on an error when initializing the address of a <code>PdeBlockModel</code> object
	 */
	private void readRegisterList() throws PdeIllegalDeviceStructureException, PdeDevAddressException {
		PdeDevRegister reg = null;
		// Assumes the image length is a multiple of 4; the full 128 KB buffer always is, but a
		// trimmed start offset may not be.
		for(int byteIndex = 0; byteIndex < memImage.length; ){

			reg = new PdeDevRegister("",byteIndex,byteIndex);
			reg.setAbsoluteAddress(byteIndex);
			long regValue = 0;

			regValue |= (long)(memImage[byteIndex++] & 0xff);
			regValue |= ((long)(memImage[byteIndex++] & 0xff) << 8);
			regValue |= ((long)(memImage[byteIndex++] & 0xff) << 16);
			regValue |= ((long)(memImage[byteIndex++] & 0xff) << 24);

			reg.setValue(regValue);
			registerList.add(reg);
		}
	}

	@Override
	public IDeviceAccess.PdeDeviceAccessStatus closeDevice() {
		if(binReader != null) {
			try {
				binReader.close();
			} catch (IOException e) {
				Constants.LOGGER.log(Level.SEVERE, "Failed to close", e);
			}
		}
		return IDeviceAccess.PdeDeviceAccessStatus.SUCESS;
	}

}
