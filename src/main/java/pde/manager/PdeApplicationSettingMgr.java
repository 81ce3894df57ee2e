/*
 * Keeps application settings in a Hashtable keyed by setting type and persists the whole table to
 * the base class database file with Java object serialization. The constructor loads at once,
 * insertObjectAtKey changes only memory, and nothing reaches disk until store runs. Because enum
 * keys are serialized by name, renaming or removing a constant can make an older file unreadable,
 * in which case load logs it and keeps the empty table.
 */
package pde.manager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import pde.Constants;

public class PdeApplicationSettingMgr extends PdeDbMgrBase
{
	private static Logger logger = Constants.LOGGER;
	
	private Hashtable<ApplicationSettingType, Object> settingObjectMap = new Hashtable<ApplicationSettingType, Object>();
	
	public static enum ApplicationSettingType
	{
		IPAddressList,
		UserSpecifiedErrors,
		ProbeTraceFile,
		PDELicense,
		Invalid,
		FileChooserPath,
	}
	
	public PdeApplicationSettingMgr(String settingsFile)
	{
		super(settingsFile);
		load();		
	}

	@Override
	public Object getObjectByKey(String key) 
	{
		// Enum.valueOf throws IllegalArgumentException for a name that matches no constant, and
		// NullPointerException for null, instead of returning null.
		ApplicationSettingType type = Enum.valueOf(ApplicationSettingType.class, key);
		if (settingObjectMap.containsKey(type))
		{
			return settingObjectMap.get(type);	
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void load() 
	{
		if (getDataBaseFile().exists())
		{
			ObjectInputStream ois = null;
			try
			{
				ois = new ObjectInputStream(new FileInputStream(getDataBaseFile()));
				// The table read from disk replaces the current one wholesale; on any error the
				// previous, normally empty, table stays.
				this.settingObjectMap = (Hashtable<ApplicationSettingType, Object>) ois.readObject();
				ois.close();
			}
			catch (FileNotFoundException e)
			{
				logger.info("Could not find database file - " + getDataBaseFile().getAbsolutePath());
			}
			catch (IOException e)
			{
				logger.info("Error occured while attempting to read database file - " + getDataBaseFile().getAbsolutePath());
			}
			catch (ClassNotFoundException e)
			{
				logger.info(e.getLocalizedMessage());
			}
		}
	}

	@Override
	public void store() 
	{
		// An empty table writes nothing, so any existing file keeps its older contents.
		if (settingObjectMap.size() <= 0)
			return;

		Set<ApplicationSettingType> keys = settingObjectMap.keySet();
	
		for (ApplicationSettingType type : keys)
		{
			logger.config(type + " = " + settingObjectMap.get(type));
		}
		
		ObjectOutputStream oos = null;
		try
		{
			// The stream is closed in the finally block.
			oos = new ObjectOutputStream(new FileOutputStream(getDataBaseFile()));
			// Every stored value must be serializable; otherwise writeObject throws an IOException
			// that is only logged.
			oos.writeObject(settingObjectMap);
		}
		catch (FileNotFoundException e)
		{
			logger.log(Level.SEVERE, "Error in saving application settings", e);
		}
		catch (IOException e)
		{
			logger.log(Level.SEVERE, "Error in saving application settings", e);
		}
		finally
		{
			if (oos != null)
			{
				try
				{
					oos.close();
				}
				catch (IOException e)
				{
					logger.log(Level.SEVERE, "Error in saving application settings", e);
				}
			}
		}
	}

	/**
	 * Add a setting object to the data-base with the type as key.
	 */
	public void insertObjectAtKey(ApplicationSettingType key, Object obj)
	{
		if (key == ApplicationSettingType.Invalid)
			throw new IllegalArgumentException("Invalid setting type provided as key.");
		
		// Hashtable rejects null, so a null obj throws NullPointerException.
		settingObjectMap.put(key, obj);
	}
}
