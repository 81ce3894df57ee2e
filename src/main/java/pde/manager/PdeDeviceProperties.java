package pde.manager;

import java.io.Serializable;
import java.util.HashMap;

/**
 *  This class will hold properties for a particular
 *  device(as specified by its device number).  There
 *  will be many PdeDeviceProperties entries.
 *
 */
public class PdeDeviceProperties implements Serializable
{
	private int deviceNumber;
	private HashMap<String, PdeProperties> propertyMap;

	/**
	 * The map is stored as given, not copied; the caller's changes stay visible.
	 */
	public PdeDeviceProperties( int devNum, HashMap<String, PdeProperties> propMap)
	{
		propertyMap = propMap;		// the map
		deviceNumber = devNum;		// the device number  
	}

	public HashMap<String, PdeProperties> getPropertyMap()
	{
		return propertyMap;
	}
	
	public int getDeviceNumber()
	{
		return deviceNumber;
	}

}
