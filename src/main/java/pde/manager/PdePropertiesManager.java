/*
 * Loads serialized device property sets from one or more files and serves property lookups for
 * whichever device is currently selected. The constructor reads each file in turn into a map keyed
 * by the device number stored in the file. setCurrentDevice chooses the device, and getObjectByKey
 * and getCurrentProperties look it up by its PCI device id, so the two numbers must match for a
 * lookup to succeed.
 */
package pde.manager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.logging.Level;

import pde.Constants;
import pde.device.lib.PdeDeviceKey;

/**
 * This class manages properties data
 *
 */
public class PdePropertiesManager extends PdeDbMgrBase
{
    private PdeDeviceKey currentDevice;
    
    /**
     * An empty file list skips reading, leaving the device map empty so lookups find nothing.
     */
    public PdePropertiesManager(String path, String fileList) throws IllegalArgumentException
    {
        super(fileList);
        devicePropertyMap = new HashMap<Integer, PdeDeviceProperties>();
        if (fileList.length() == 0)
            return;
        
        // read all properties files
        propertyfileList = fileList.split("\\|");

        // Files are separated by '|', and each name is appended directly to path, so path needs
        // its own trailing separator.
        for (String file : propertyfileList)
        {
            // load reads dataBaseFileName, so it must be set before each call; a later file with
            // the same device number replaces the earlier one in the map.
            dataBaseFileName = path + file;
            load();
        }
    }
  
    @Override
    public Object getObjectByKey (String key)
    {
        PdeProperties prop = null;
        // Returns null when no device is selected, its properties were not loaded, or the key is
        // absent.
        if (currentDevice != null && devicePropertyMap.containsKey(currentDevice.getPciDeviceId()))
        {
            PdeDeviceProperties devProp = devicePropertyMap.get (currentDevice.getPciDeviceId());
            
            HashMap<String, PdeProperties> propertyMap = devProp.getPropertyMap ();
            
            if (propertyMap.containsKey (key))
            {
                prop = propertyMap.get (key);
            }
        }
        return prop;
    }

    /**
     * Loads the properties database from the file.
     * An error is logged in case the file specified
     * is not found or there is a read problem.
     */
    @Override
    public void load ()
    {
        try
        {
            // Each file is expected to hold exactly one PdeDeviceProperties object; a failed read
            // leaves the map unchanged, so that device simply has no properties.
            try (ObjectInputStream ois = new ObjectInputStream (new FileInputStream(dataBaseFileName)))
            {
                PdeDeviceProperties devProperties = (PdeDeviceProperties) ois.readObject();
                this.devicePropertyMap.put(devProperties.getDeviceNumber(), devProperties);
            }
        } catch (FileNotFoundException e)
        {
            Constants.LOGGER.log(Level.SEVERE, "Error in loading properties from " + dataBaseFileName, e);
        } catch (IOException e)
        {
            Constants.LOGGER.log(Level.SEVERE, "Error in loading properties from " + dataBaseFileName, e);
        } catch (ClassNotFoundException e)
        {
            Constants.LOGGER.log(Level.SEVERE, "Error in loading properties from " + dataBaseFileName, e);
        }
    }
  
    public PdeDeviceProperties getCurrentProperties()
    {
        // Unlike getObjectByKey, there is no null check here, so setCurrentDevice must have been
        // called first.
        if (devicePropertyMap.containsKey(currentDevice.getPciDeviceId()))
        {
            return devicePropertyMap.get(currentDevice.getPciDeviceId());
        }
        
        return null;
    }

    public PdeDeviceKey getCurrentDevice() {
        return currentDevice;
    }

    public void setCurrentDevice(PdeDeviceKey key) {
        this.currentDevice = key;
    }

    private HashMap<Integer, PdeDeviceProperties> devicePropertyMap;
    private String[] propertyfileList;
}
