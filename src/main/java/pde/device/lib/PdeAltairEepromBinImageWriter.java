package pde.device.lib;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;

import pde.Constants;
import pde.utilities.PdeIllegalDeviceStructureException;
import pde.utilities.PdeUnknownDeviceException;

/**
 * IDeviceWriter implementation for writing a register list as a PDE device
 * eeprom bin image. Multi-byte values are written little endian.
 */
public class PdeAltairEepromBinImageWriter implements IDeviceAccess.IDeviceWriter
{    
	/**
	 * Constructor with just a bin file name
	 * 
	 * @param binFileName
	 */
    public PdeAltairEepromBinImageWriter(String binFileName) 
    {
		binFile 		= binFileName;
		binWriter 		= null;
		binFileByteSize = 0;
		memImage 		= null;
    } // end of constructor
    
    ////////////////////////////////////////
    // Private class memebrs
    ////////////////////////////////////////
    /**
     * Path of the eeprom bin file to write
     * 
     */
	private String binFile;

	/**
	 * Size of the image in bytes
	 * 
	 */
	private int binFileByteSize;
    
    /**
     * Image bytes, written to the file on close
     * 
     */
    private byte[] memImage;
    
    /**
     * Stream the image is written to
     * 
     */
	private FileOutputStream binWriter;
	
	/**
	 * Port passed to the address mapping when each register's eeprom address is worked out.
	 */
	private int NTPort;
	private PdeDevice.PdeDeviceFamily deviceFamily;

	@Override
	public IDeviceAccess.PdeDeviceAccessStatus openDevice(PdeDevice.PdeDeviceFamily deviceFamily, ArrayList<PdeDevRegister> registerList, 
			byte[] header, int NTPort) throws PdeUnknownDeviceException, PdeIllegalDeviceStructureException
	{
		// Instantiate return variable
		IDeviceAccess.PdeDeviceAccessStatus status = IDeviceAccess.PdeDeviceAccessStatus.INVALID;
		this.deviceFamily = deviceFamily;
		this.NTPort = NTPort;
		/*** Open the image file for writing ***/
		try
		{
			binWriter = new FileOutputStream(binFile);
		} 			
		catch (IOException e) 
		{
			Constants.LOGGER.log(Level.SEVERE, "Error opening file", e);
			status = IDeviceAccess.PdeDeviceAccessStatus.DEVICE_NOT_FOUND;
			return status;
		} 
		catch (Exception e) 
		{
			Constants.LOGGER.log(Level.SEVERE, "Exception", e);
			status = IDeviceAccess.PdeDeviceAccessStatus.DEVICE_NOT_FOUND;
			return status;
		}

		// Copy of the registers to be saved
		ArrayList<PdeDevRegister> csrList = new ArrayList<PdeDevRegister>();
		// A null or empty list yields an image of only the header and a zero count.
		if ((registerList != null) && (registerList.size() != 0))
		{
			for (PdeDevRegister reg : registerList)
			{
				csrList.add(reg);
			}
		}

		// Two header bytes plus the two byte register data count
		binFileByteSize = 4;

		// ...plus six bytes per register
		if (csrList.size() > 0) 
		{
			// Sized from every register, but only plain registers are written, so other types
			// leave zero bytes at the end of the image.
			binFileByteSize += (csrList.size() * 6);
		}
		memImage = new byte[binFileByteSize];

		// Header: the first byte is 0x5A, the second stays zero
		int byteIndex = 0;
		// With 0x5A at byte 0 and 0x00 at byte 1, the header argument of this method is never
		// used.
		memImage[byteIndex++] = 0x5a;
		byteIndex++;

		// Continues at offset 2, straight after the two header bytes.
		writeRegisterList(memImage, byteIndex, csrList);

		return IDeviceAccess.PdeDeviceAccessStatus.SUCESS;
	} // end of openDevice(...)


	@Override
	public IDeviceAccess.PdeDeviceAccessStatus openDevice(PdeDevice dev, ArrayList<PdeDevRegister> registerList,
		byte[] header)
	{
		return IDeviceAccess.PdeDeviceAccessStatus.INVALID;
	}

	@Override
	public IDeviceAccess.PdeDeviceAccessStatus openDevice(PdeDevice dev, ArrayList<Object> data)
	{
		return IDeviceAccess.PdeDeviceAccessStatus.INVALID;
	}

	public IDeviceAccess.PdeDeviceAccessStatus openDevice(ArrayList<Object> data, byte[] header)
	{
		return IDeviceAccess.PdeDeviceAccessStatus.INVALID;
	}

	///////////////////////////////////////////////////////////
	// Private methods
	///////////////////////////////////////////////////////////
	/**
	 * Writes the register data byte count followed by one entry per plain
	 * register: the two byte eeprom address and the four byte value.
	 * 
	 * @param memImage
	 * @param byteIndex
	 * @param regList
	 */
	private void writeRegisterList(byte[] memImage, int byteIndex,
			ArrayList<PdeDevRegister> regList) throws PdeUnknownDeviceException, PdeIllegalDeviceStructureException
	{
		// Two address bytes and four value bytes per entry
		int entrySize = 6;

		// Only plain registers are written
		int validRegisterCount = 0;
		// The count written must cover only the entries actually written, so other register types
		// are left out here.
		for (PdeDevRegister validReg : regList) 
		{
			if (validReg.getDevType() == PdeDevObject.PdeDevObjectType.Register)
			{
				validRegisterCount++;
			}
		}
		int count = validRegisterCount * entrySize;

		
		// Write the 16-bit byte count of the register data
		memImage[byteIndex++] = (byte) (count & 0xFF);
		// The count is a 16-bit field: 100 registers give 600 bytes, written as 0x58, 0x02. Over
		// 10922 registers the count no longer fits.
		memImage[byteIndex++] = (byte) (count >>> 8);

		// Write CSRs one by one
		if (regList.size() > 0) 
		{
			for (PdeDevRegister reg : regList) 
			{
			
				if (reg.getDevType() == PdeDevObject.PdeDevObjectType.Register)
				{
					// The mapped eeprom address is written as two bytes; higher bits are dropped.
					long crsOffset = PdeDeviceUtil.GetEepromAddressForCsrAddr(deviceFamily, reg.getAbsoluteAddress(), NTPort);
					memImage[byteIndex++] = (byte) (crsOffset & 0xFF);
					memImage[byteIndex++] = (byte) (crsOffset >>> 8);
					long value = reg.getValue();
					memImage[byteIndex    ] = (byte) (value & 0x000000FF);
					memImage[byteIndex + 1] = (byte) ((value & 0x0000FF00) >>> 8);
					memImage[byteIndex + 2] = (byte) ((value & 0x00FF0000) >>> 16);
					// The value goes out as four little endian bytes, the same order in which the
					// reader puts them back together.
					memImage[byteIndex + 3] = (byte) ((value & 0xFF000000) >>> 24);
					byteIndex +=4;
				}
			}
		}
	}



    /** 
     * Writes the image to the file and closes it.
     *     
     * @return
     */
	@Override
	public IDeviceAccess.PdeDeviceAccessStatus closeDevice()
	{
		IDeviceAccess.PdeDeviceAccessStatus status = IDeviceAccess.PdeDeviceAccessStatus.INVALID;
		// Write out the file
    	try 
    	{
    		// Nothing reaches the file until here; if openDevice failed, binWriter is null and the
    		// exception is logged as DEVICE_ERROR.
    		binWriter.write(memImage);
		    binWriter.flush();
	    	binWriter.close();
    	} 
    	catch(Exception e) 
    	{
    		Constants.LOGGER.log(Level.SEVERE, "Exception", e);
    		status = IDeviceAccess.PdeDeviceAccessStatus.DEVICE_ERROR;
    		return status; // return immediately - do not complete execution
    	}
		// A successful write returns success.
		status = IDeviceAccess.PdeDeviceAccessStatus.SUCESS;
		return status;
	}

	/** Nothing to do; the image is written on close. */
	@Override
	public void writeDevice() throws Exception
	{
	}

} // end of class
