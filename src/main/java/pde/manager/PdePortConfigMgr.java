package pde.manager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.logging.Level;

import pde.Constants;

/**
 * Port configuration database: for each device, port configuration and station, the ports of
 * that configuration. The database file is a Java-serialized HashMap&lt;String,
 * PdePortConfigObj[]&gt;. Keys are built by the callers as "deviceId hex:config:station", e.g.
 * "8724:2:0", or "deviceId hex:config" for families without stations.
 *
 * Written for this build: the original class was not part of the source.
 */
public class PdePortConfigMgr extends PdeDbMgrBase
{
    private static final long serialVersionUID = -3275871042893313718L;

    private HashMap<String, PdePortConfigObj[]> portConfigMap = new HashMap<String, PdePortConfigObj[]>();

    public PdePortConfigMgr (String dbFileName)
    {
        super(dbFileName);
        // Loads in the constructor, so lookups work as soon as the manager is built.
        load();
    }

    /**
     * Reads the database file. A missing or unreadable file is logged and leaves the map empty.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void load()
    {
        // The map is reset first, so a missing or unreadable file leaves it empty rather than
        // holding the old contents.
        this.portConfigMap = new HashMap<String, PdePortConfigObj[]>();
        if (!getDataBaseFile().exists())
        {
            Constants.LOGGER.info("Could not find port config database file - " + getDataBaseFile().getAbsolutePath());
            return;
        }
        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(getDataBaseFile())))
        {
            // Only the outer HashMap type is checked here. A wrong key or value type is not caught
            // here and shows up later, when a caller reads an entry.
            this.portConfigMap = (HashMap<String, PdePortConfigObj[]>) ois.readObject();
        }
        catch (IOException | ClassNotFoundException | ClassCastException e)
        {
            Constants.LOGGER.log(Level.SEVERE, "Error reading port config database file - " + getDataBaseFile().getAbsolutePath(), e);
        }
    }

    /**
     * @return the PdePortConfigObj[] stored under the key, or null when there is none
     */
    @Override
    public Object getObjectByKey (String key)
    {
        // Returns the stored array itself, so changes made by a caller change the map's contents.
        return this.portConfigMap.get(key);
    }
}
