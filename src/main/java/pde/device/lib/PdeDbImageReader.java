package pde.device.lib;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.logging.Level;

import pde.Constants;

public class PdeDbImageReader implements IDeviceAccess.IDeviceReader
{
	private FileInputStream fs;
	private ObjectInputStream binFormatter;
	
	private String binFile;
	
	/** The device read by openDevice */
	private PdeDevice device;
	
	/**
	 * Constructor with device to be loaded.
	 * @param fileName file to read the device from
	 */
	public PdeDbImageReader(String fileName)
	{
		binFile = fileName;
		fs = null;
		binFormatter = null;
	}

	/**
	 * Get the name of the device configuration file
	 * @return file name
	 */
	@Override
	public String getDeviceFileName() {
		return binFile;
	}

	/**
	 * Returns the PdeDevRegister list
	 * @return the register list
	 */
	@Override
	public ArrayList<PdeDevRegister> getPdeDevRegisterList() {
		return null;
	}
	
	/**
	 * Returns the EEPROM header
	 * @return EEPROM header
	 */
	@Override
	public int[] getEepromHeader() {
		return null;
	}

	/**
	 * Returns the register to address mapping
	 * @return array with the mapping
	 */
	@Override
	public ArrayList<PdeCsrEepromAddrPair> getCrsToEepromAddrMap() {
		return null;
	}
	
	/**
	 * This method prepares the reading process for the database file
	 * @param dev device
	 * @return error status
	 */
	@Override
	public IDeviceAccess.PdeDeviceAccessStatus openDevice(PdeDevice dev) throws IOException
	{
		IDeviceAccess.PdeDeviceAccessStatus status = IDeviceAccess.PdeDeviceAccessStatus.INVALID;
		
		//open file read stream
		fs = new FileInputStream(binFile);
		binFormatter = new ObjectInputStream(fs);
	
        try {
        	//read object
			dev = (PdeDevice)binFormatter.readObject();
			device = dev;
			
		} catch (ClassNotFoundException e) {
			Constants.LOGGER.log(Level.SEVERE, "Object deserialize error", e);
			status = IDeviceAccess.PdeDeviceAccessStatus.OPEN_ERROR;
			return status;
		}
        
		if (dev != null)
			status = IDeviceAccess.PdeDeviceAccessStatus.SUCESS;
		
		return status;
	}
	
	
	/**
	 * This method finalizes the read process 
	 * @return error status
	 */
	@Override
	public IDeviceAccess.PdeDeviceAccessStatus closeDevice()
	{
		try {
			//close object stream
			binFormatter.close();
		} catch (IOException e) {
			Constants.LOGGER.log(Level.SEVERE, "File close exception", e);
		}
		
		return IDeviceAccess.PdeDeviceAccessStatus.SUCESS;
	}

	/**
	 * Gets the key for the device in the specified file.
	 * @return key for the current device
	 */
	@Override
	public PdeDeviceKey getDeviceKey()
	{
		return device == null ? null : device.getKey();
	}
	
	
}
