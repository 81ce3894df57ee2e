/*
 * Writes a list of text lines to a named file through the device writer interface. Only
 * openDevice(dev, data) does work: it creates or overwrites the file, writes the lines and
 * flushes, then leaves the writer open until closeDevice closes it. The other openDevice overloads
 * return INVALID, and writeDevice does nothing.
 */
package pde.device.lib;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;

import pde.Constants;
import pde.device.lib.IDeviceAccess.IDeviceWriter;
import pde.device.lib.IDeviceAccess.PdeDeviceAccessStatus;
import pde.device.lib.PdeDevice.PdeDeviceFamily;

public class PdeTextImageWriter implements IDeviceWriter
{

	private PdeDevice device;
	private String txtFileName;
	protected BufferedWriter writer;

	public PdeTextImageWriter(String fileName)
	{
		this.txtFileName = fileName;
		setDevice(null);

	}
	@Override
	public PdeDeviceAccessStatus openDevice(PdeDevice dev,
			ArrayList<PdeDevRegister> registerList, byte[]header)
	{
		PdeDeviceAccessStatus status = PdeDeviceAccessStatus.INVALID;

		return status;
	}
	
	@Override
	public PdeDeviceAccessStatus openDevice(PdeDeviceFamily deviceFamily,
			ArrayList<PdeDevRegister> registerList, byte[]header, int NTPort)
	{
		return PdeDeviceAccessStatus.INVALID;
	}

	public PdeDeviceAccessStatus openDevice(ArrayList<Object> data, byte []header)
	{
		return PdeDeviceAccessStatus.INVALID;
	}
	
	@Override
	public PdeDeviceAccessStatus openDevice(PdeDevice dev, ArrayList<Object> data)
	{
		PdeDeviceAccessStatus status = PdeDeviceAccessStatus.INVALID;
		setDevice(dev);
		//open the file
		try
		{
			// FileWriter replaces any existing file of this name.
			writer = new BufferedWriter(new FileWriter(this.txtFileName));
			status = PdeDeviceAccessStatus.SUCESS;
		}
		catch (IOException ie)
		{
			Constants.LOGGER.log(Level.SEVERE, "Exception", ie);
			status = PdeDeviceAccessStatus.OPEN_ERROR;
			return status;
		}
		//write all traces into the file
		if(status != PdeDeviceAccessStatus.OPEN_ERROR)
		{
			try
			{
				// Each element must be a String. Entries are joined with newlines and the last one
				// is written after the loop, so the file has no trailing newline; the lines a, b,
				// c give a\nb\nc.
				for (int i = 0; i < data.size()-1; i++)
				{		
					writer.write((String)data.get(i));
					writer.write("\n");

				}		
				writer.write((String)data.get(data.size()-1));
				writer.flush();
			}
			catch (IOException e)
			{
				Constants.LOGGER.log(Level.SEVERE, "Exception", e);
				// A write failure leaves the file open, holding whatever was written before the
				// failure.
				status = PdeDeviceAccessStatus.INVALID;
			}
		}
		return status;
	}
	
	


	@Override
	public void writeDevice() throws Exception
	{

	}

	@Override
	public PdeDeviceAccessStatus closeDevice()
	{
		PdeDeviceAccessStatus status = PdeDeviceAccessStatus.INVALID;

		//close the writer object
		try
		{
			// Relies on openDevice(dev, data) having created the writer.
			writer.close();
			status = PdeDeviceAccessStatus.SUCESS;
		}
		catch (IOException e)
		{

			status = PdeDeviceAccessStatus.OPEN_ERROR;
		}
		return status;
	}

	public PdeDevice getDevice()
	{
		return device;
	}

	public void setDevice(PdeDevice device)
	{
		this.device = device;
	}


}
