package pde.device.lib;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.logging.Level;

import pde.Constants;

/**
 * Saves a device to a database file
 * 
 * @see pde.device.lib.IDeviceAccess.IDeviceWriter
 * @see pde.device.lib.PdeDeviceProxy
 * @see pde.device.lib.PdeDevice
 */
public class PdeDbImageWriter implements IDeviceAccess.IDeviceWriter
{
	/**
	 * Held from openDevice until closeDevice serializes it.
	 */
	private PdeDevice device;
	
	private String dbFileName;
	
	protected ObjectOutputStream outputFormatter;
	protected FileOutputStream outputStream;
	
	/**
	 * Constructor.
	 * @param fileName file to store the data
	 */
	public PdeDbImageWriter(String fileName)
	{
		dbFileName = fileName;
		device = null;
	}
	
	/**
	 * This method prepares the writing process for the database file
	 * @param dev the device to be written
	 * @param registerList register list
	 * @param header EEPROM header
	 * @return error status
	 */
	@Override
	public IDeviceAccess.PdeDeviceAccessStatus openDevice(PdeDevice dev, ArrayList<PdeDevRegister> registerList, byte[] header)
	{
		IDeviceAccess.PdeDeviceAccessStatus status = IDeviceAccess.PdeDeviceAccessStatus.INVALID;
		
		device = dev; //store device 
		
		try {
			//open file stream
			outputStream = new FileOutputStream(dbFileName);
			outputFormatter = new ObjectOutputStream(outputStream);
			status = IDeviceAccess.PdeDeviceAccessStatus.SUCESS;
			
		} catch (IOException e) {
			Constants.LOGGER.log(Level.SEVERE, "File open error", e);
			status = IDeviceAccess.PdeDeviceAccessStatus.OPEN_ERROR;
		}
			
		return status;
	}

	/**
	 * Not supported by this writer.
	 * @param dev device
	 * @param data data to be written
	 * @return error status
	 */
	@Override
	public IDeviceAccess.PdeDeviceAccessStatus openDevice(PdeDevice dev, ArrayList<Object> data)
	{
		
		return IDeviceAccess.PdeDeviceAccessStatus.INVALID;
	}
	
	
	@Override
	public IDeviceAccess.PdeDeviceAccessStatus openDevice(PdeDevice.PdeDeviceFamily deviceFamily, ArrayList<PdeDevRegister> registerList, byte[] header, int NTPort)    
	{
		// This overload always returns INVALID.
		IDeviceAccess.PdeDeviceAccessStatus status = IDeviceAccess.PdeDeviceAccessStatus.INVALID;
		
		
		return status;
	}
	
	
	/**
	 * Not supported by this writer.
	 * @param data the object list
	 * @param header EEPROM header
	 * @return error status
	 */
	public IDeviceAccess.PdeDeviceAccessStatus openDevice(ArrayList<Object> data, byte[] header)
	{
		return IDeviceAccess.PdeDeviceAccessStatus.INVALID;
	}
	
	
	/**
	 * This method finalized the save process
	 * @return error status
	 */
	@Override
	public IDeviceAccess.PdeDeviceAccessStatus closeDevice()
	{
		IDeviceAccess.PdeDeviceAccessStatus status = IDeviceAccess.PdeDeviceAccessStatus.INVALID;

		// Requires a successful openDevice. A serialization failure is reported as OPEN_ERROR. The
		// stream is closed either way, and a close error does not change the status.
		try {
			//write object to file
			outputFormatter.writeObject(device);
			status = IDeviceAccess.PdeDeviceAccessStatus.SUCESS;
		
		} catch (IOException e) {
			Constants.LOGGER.log(Level.SEVERE, "Device serialize error", e);
			status = IDeviceAccess.PdeDeviceAccessStatus.OPEN_ERROR;
		}

		try {
			//close file stream
			outputFormatter.close();
		} catch (IOException e) {
			Constants.LOGGER.log(Level.SEVERE, "Stream close error", e);
		}
		
		return status;
	}
	
	/**
	 * Does nothing; the device is written in closeDevice.
	 * @throws Exception
	 */
	@Override
	public void writeDevice() throws Exception
	{

	}


}
