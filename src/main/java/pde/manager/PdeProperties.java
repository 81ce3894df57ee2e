/*
 * Describes one control by name, class name, namespace and assembly, plus a map from property
 * names to arbitrary setting objects. Settings are added or replaced with associateSetting and
 * read with getSetting; dump prints the description and every setting to standard output.
 */
package pde.manager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Set;

/**
 * A Properties class that stores properties
 * and their associated settings
 */
public class PdeProperties implements Serializable
{
    private String controlName;
    private String controlClassName;
    private String controlNameSpace;
    private String controlAssembly;

    /**
     * Keys are property names; values may be any object, but dump only renders String arrays and
     * DeviceOperations arrays.
     */
    private HashMap<String,Object> propertySettingMap;
    
    public PdeProperties()
    {
        this.propertySettingMap = new HashMap<String, Object>();
    }
    
    public String getName()
    {
        return this.controlName;
    }
    
    public void setName (String value)
    {
        this.controlName = value;
    }
    
    public String getClassName()
    {
        return this.controlClassName;
    }
    
    public void setClassName (String value)
    {
        this.controlClassName = value;
    }

    public String getNameSpace()
    {
        return this.controlNameSpace;
    }
    
    public void setNameSpace (String value)
    {
        this.controlNameSpace = value;
    }

    public String getAssembly()
    {
        return this.controlAssembly;
    }
    
    public void setAssembly (String value)
    {
        this.controlAssembly = value;
    }
    
    /**
     * Returns the live map, not a copy, so changes made through it show up in this object.
     */
    public HashMap<String,Object> getPropertyMap()
    {
        return this.propertySettingMap;
    }
    
    /**
     * Uses HashMap put semantics: a second call with the same key replaces the earlier setting.
     */
    public void associateSetting (String Prop, Object Setting)
    {
        propertySettingMap.put (Prop, Setting);
    }
    
    /**
     * Returns null both for a missing key and for a key stored with a null setting; use hasSetting
     * to tell them apart.
     */
    public Object getSetting (String Key)
    {
        return propertySettingMap.get (Key);
    }
    
    public boolean hasSetting (String Key)
    {
        return propertySettingMap.containsKey (Key);
    }

    public void dump()
    {
        System.out.println ("----------------------------------------------------------------------");
        System.out.println ("[Name] :\t" + controlName + "\n" +
                "[Class] :\t" + getClassName() + "\n" +
                "[NameSpace] :\t" + getNameSpace() + "\n" +
                "[Assembly] :\t" + getAssembly())
            ;
        System.out.println ("[Properties] :");

        // Keys come out in HashMap iteration order, not insertion order, so the numbering from 1
        // does not follow the order settings were added.
        Set<String> MapKeys = propertySettingMap.keySet();

        int i = 1;
        for (String s : MapKeys)
        {
            System.out.println (i++ + ".\t[Key] : " + s + ",\t[Value] : " + settingValuesAsString(propertySettingMap.get (s)));
        }
        System.out.println ("----------------------------------------------------------------------");
    }

    /**
     * Any other type, including a single String or null, yields an empty string; each array
     * element is followed by two spaces, so {"a","b"} gives "a  b  ".
     */
    private String settingValuesAsString (Object o)
    {
        String ret = "";
        if (o instanceof String [])
        {
            for (String s : (String [])o)
            {
                ret += (s + "  ");
            }
        }
        if (o instanceof DeviceOperations [])
        {
            for (DeviceOperations op : (DeviceOperations [])o)
            {
                ret += (op + "  ");
            }
        }
        return ret;
    }
}
