/*
 * Loads back a list of objects that was saved with Java serialization in a named file. openDevice
 * opens the file, reads a single object and keeps it as the data list when it is a List. getData
 * hands out that list, and closeDevice closes the stream afterwards. The register, header,
 * address-map and key accessors return null, so only the data list carries anything.
 */
package pde.device.lib;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import pde.Constants;

public class PdeEyeDiagramReader implements IDeviceAccess.IDeviceReader {
	/**
	 * Left open by openDevice and closed only by closeDevice.
	 */
	private ObjectInputStream fs;
	private String fileName;

	public PdeEyeDiagramReader(String fileName) {
		this.fileName = fileName;
		fs = null;
	}

	/**
	 * Starts as an empty list, so getData returns an empty list when openDevice was not called or
	 * the object read was not a List.
	 */
	List<Object> data = new ArrayList<Object>();

	public List<Object> getData() {
		return data;
	}

	@Override
	public String getDeviceFileName() {
		return fileName;
	}

	@Override
	public ArrayList<PdeDevRegister> getPdeDevRegisterList() {
		return null;
	}

	@Override
	public int[] getEepromHeader() {
		return null;
	}

	@Override
	public ArrayList<PdeCsrEepromAddrPair> getCrsToEepromAddrMap() {
		return null;
	}

	@Override
	public IDeviceAccess.PdeDeviceAccessStatus openDevice(PdeDevice dev) {
		IDeviceAccess.PdeDeviceAccessStatus status = IDeviceAccess.PdeDeviceAccessStatus.INVALID;

		try {
			fs = new ObjectInputStream(new FileInputStream(fileName));
			// Deserialization accepts only classes under the java and pde packages and rejects
			// every other class, which ends the read with an exception that is logged below.
			fs.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.**;pde.**;!*"));
			Object o = fs.readObject();
			if(o instanceof List) {
				Constants.LOGGER.info("In list read");
					data = (ArrayList)o;
			}
			status = IDeviceAccess.PdeDeviceAccessStatus.SUCESS;
		} catch (FileNotFoundException e) {
			Constants.LOGGER.log(Level.SEVERE, "Error", e);
		} catch (IOException e) {
			Constants.LOGGER.log(Level.SEVERE, "Error", e);
		} catch (ClassNotFoundException e) {
			Constants.LOGGER.log(Level.SEVERE, "Error", e);
		}

		// Returns SUCESS only when the file was opened and read; otherwise INVALID.
		return status;
	}

	@Override
	public IDeviceAccess.PdeDeviceAccessStatus closeDevice() {
		try {
			// If the stream was never opened, fs is null and there is nothing to close.
			if (fs != null) {
				fs.close();
			}
		} catch (IOException e) {
			Constants.LOGGER.log(Level.SEVERE, "Error", e);
		}

		// Reports SUCESS even when closing failed or nothing was open.
		return IDeviceAccess.PdeDeviceAccessStatus.SUCESS;
	}

	@Override
	public PdeDeviceKey getDeviceKey() {
		return null;
	}

}
