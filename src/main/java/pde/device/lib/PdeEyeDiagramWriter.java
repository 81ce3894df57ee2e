/*
 * Saves a list of objects to a named file with Java serialization. Only openDevice(PdeDevice,
 * ArrayList<Object>) works: it creates missing parent directories, opens the object stream and
 * writes the whole list as one object, so the open call itself writes the data. closeDevice then
 * closes the stream. The other openDevice variants return INVALID, and writeDevice does nothing.
 * The list is written as an ArrayList, the type PdeEyeDiagramReader casts a read List to.
 */
package pde.device.lib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.logging.Level;

import pde.Constants;

public class PdeEyeDiagramWriter implements IDeviceAccess.IDeviceWriter {
	private PdeDevice device;
	private String fileName;

	protected ObjectOutputStream outputStream;

	public PdeEyeDiagramWriter(String fileName) {
		this.fileName = fileName;
		this.device = null;
	}

	@Override
	public IDeviceAccess.PdeDeviceAccessStatus openDevice(PdeDevice dev,
			ArrayList<PdeDevRegister> registerList, byte[] header) {
		IDeviceAccess.PdeDeviceAccessStatus status = IDeviceAccess.PdeDeviceAccessStatus.INVALID;

		return status;
	}	
	
	@Override
	public IDeviceAccess.PdeDeviceAccessStatus openDevice(PdeDevice.PdeDeviceFamily deviceFamily,
		ArrayList<PdeDevRegister> registerList, byte[] header, int NTPort) {
		return IDeviceAccess.PdeDeviceAccessStatus.INVALID;
	}

	public IDeviceAccess.PdeDeviceAccessStatus openDevice(
		ArrayList<Object> data, byte[] header) {
	return IDeviceAccess.PdeDeviceAccessStatus.INVALID;
	}

	@Override
	public IDeviceAccess.PdeDeviceAccessStatus openDevice(PdeDevice dev,
			ArrayList<Object> data) {
		IDeviceAccess.PdeDeviceAccessStatus status = IDeviceAccess.PdeDeviceAccessStatus.INVALID;
		device = dev;

		try {
			// Create the correct directories as needed.
			File f = new File(fileName);
			// A bare file name has no parent, so no directories are made in that case.
			File dir = f.getParentFile();
			if (dir != null) {
				if (!dir.getPath().endsWith(File.separator))
					dir = new File(dir.getPath() + File.separator);
				// If the directories can't be made, opening the file below throws and the status
				// becomes OPEN_ERROR.
				if (!dir.exists())
					dir.mkdirs();
			}

			outputStream = new ObjectOutputStream(
					new FileOutputStream(fileName));
			status = IDeviceAccess.PdeDeviceAccessStatus.SUCESS;
		} catch (IOException ex) {
			Constants.LOGGER.log(Level.SEVERE, "Error", ex);
			status = IDeviceAccess.PdeDeviceAccessStatus.OPEN_ERROR;
		}

		// The list is written only if the stream opened; a failed write is also reported as
		// OPEN_ERROR, so the status alone doesn't tell open and write failures apart.
		if (status != IDeviceAccess.PdeDeviceAccessStatus.OPEN_ERROR) {
			try {
				outputStream.writeObject(data);
				status = IDeviceAccess.PdeDeviceAccessStatus.SUCESS;
			} catch (IOException ex) {
				Constants.LOGGER.log(Level.SEVERE, "Error", ex);
				status = IDeviceAccess.PdeDeviceAccessStatus.OPEN_ERROR;
			}
		}

		return status;
	}

	@Override
	public IDeviceAccess.PdeDeviceAccessStatus closeDevice() {
		IDeviceAccess.PdeDeviceAccessStatus status = IDeviceAccess.PdeDeviceAccessStatus.INVALID;

		try {
			// Before a successful open the stream is null; the resulting NullPointerException is
			// caught and returned as OPEN_ERROR.
			outputStream.close();
			status = IDeviceAccess.PdeDeviceAccessStatus.SUCESS;
		} catch (Exception e) {
			status = IDeviceAccess.PdeDeviceAccessStatus.OPEN_ERROR;
		}

		return status;
	}

	@Override
	public void writeDevice() throws Exception {
	}

}
