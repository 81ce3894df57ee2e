/*
 * Reads a probe-mode configuration from a file of Java serialized data instead of from a device.
 * openDevice deserializes one object, accepting only classes whose names pass isConfigDataClass,
 * and keeps that object in data when it is a HashMap; getData hands the map out. closeDevice
 * closes the stream that openDevice opened. The key, register-list and EEPROM getters return null.
 */
package pde.device.lib;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

import pde.Constants;
import pde.utilities.PdeIllegalDeviceStructureException;

public class PdeProbeModeConfigReader implements IDeviceAccess.IDeviceReader {

	private ObjectInputStream fs;
	private String fileName;
	
	public PdeProbeModeConfigReader(String fileName)
	{
		this.fileName = fileName;
		fs = null;
	}

	/**
	 * Starts as an empty map and is replaced only when the file holds a HashMap.
	 */
	HashMap<String, Object> data = new HashMap<String, Object>();
	
	public HashMap<String, Object> getData()
	{
		return data;
	}
	
	public IDeviceAccess.PdeDeviceAccessStatus openDevice(PdeDevice dev)
			throws PdeIllegalDeviceStructureException, IOException {
		IDeviceAccess.PdeDeviceAccessStatus status = IDeviceAccess.PdeDeviceAccessStatus.INVALID;
		Object o = null;
		
		try {
			fs = new ObjectInputStream(new FileInputStream(fileName)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					// Every class named in the stream is checked before it is loaded; a rejected
					// class aborts the read with InvalidClassException, which the IOException
					// handler below logs.
					if (!isConfigDataClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in probe mode config file");
					}
					return super.resolveClass(desc);
				}
			};
			
			o = fs.readObject();
			if (o instanceof HashMap) {
				data = (HashMap)o;
			}
			
		} catch (FileNotFoundException e) {
			Constants.LOGGER.log(Level.SEVERE,"Error",e);//$NON-NLS-1$
		} catch (IOException e) {
			Constants.LOGGER.log(Level.SEVERE,"Error",e);//$NON-NLS-1$
		} catch (ClassNotFoundException e) {
			Constants.LOGGER.log(Level.SEVERE,"Error",e);//$NON-NLS-1$
		}
		
		// Set even after a logged failure, so the status alone does not show whether data was
		// loaded.
		status = IDeviceAccess.PdeDeviceAccessStatus.SUCESS;
		
		return status;
	}

	/**
	 * Array names are unwrapped first: "[[I" leaves "I", a primitive element, which passes;
	 * "[Ljava.lang.String;" becomes "java.lang.String", which passes on its prefix.
	 */
	private static boolean isConfigDataClass(String name) {
		String n = name;
		boolean isArray = false;
		while (n.startsWith("[")) {
			n = n.substring(1);
			isArray = true;
		}
		if (isArray) {
			if (n.length() == 1) {
				return true;
			}
			if (n.startsWith("L") && n.endsWith(";")) {
				n = n.substring(1, n.length() - 1);
			}
		}
		return n.startsWith("java.") || n.startsWith("pde.");
	}

	public IDeviceAccess.PdeDeviceAccessStatus closeDevice() {
		try {
			// fs stays null if the file could not be opened, so there is nothing to close then.
			if (fs != null) {
				fs.close();
			}
		} catch (IOException e) {
			Constants.LOGGER.log(Level.SEVERE,"Error",e);//$NON-NLS-1$
		}
		return IDeviceAccess.PdeDeviceAccessStatus.SUCESS;
	}

	public PdeDeviceKey getDeviceKey() {
		return null;
	}

	public String getDeviceFileName() {
		return fileName;
	}

	public ArrayList<PdeDevRegister> getPdeDevRegisterList() {
		return null;
	}

	public int[] getEepromHeader() {
		return null;
	}

	public ArrayList<PdeCsrEepromAddrPair> getCrsToEepromAddrMap() {
		return null;
	}

}
