package pde.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;
import java.util.logging.Level;

import pde.Constants;
import pde.device.lib.PdeDevice.PdeDeviceFamily;

/**
 * Holds the probe-mode setup of one device family: the trigger and internal-probe controls
 * (keyed by Swing component name) and the output, station and module select objects (keyed by
 * name, e.g. "Output A Select").
 *
 * Written for this build: the original class was not part of the source, and neither the data
 * file nor its format can be recovered. Here the setup is read from "../db/probe_<family>.db",
 * a Java-serialized HashMap&lt;String,PdeProbeModeCfgControlObj&gt; followed by a
 * HashMap&lt;String,PdeProbeBaseObj&gt;. Without that file both maps stay empty.
 */
public class PdeProbeModeCfgMgr
{
    /**
     * Relative to the working directory, like the database paths in PdeMgrFactory.
     */
    private static final String DB_DIR = "../db/";

    private PdeDeviceFamily family;
    private HashMap<String, PdeProbeModeCfgControlObj> setupMap = new HashMap<String, PdeProbeModeCfgControlObj>();
    private HashMap<String, PdeProbeBaseObj> outSetupMap = new HashMap<String, PdeProbeBaseObj>();

    public PdeProbeModeCfgMgr (PdeDeviceFamily family)
    {
        // Nothing is read until load is called, so until then both maps are empty.
        this.family = family;
    }

    private File getDataBaseFile()
    {
        // The name comes from the enum constant's name(), so renaming a PdeDeviceFamily constant
        // changes which file is read.
        return new File(DB_DIR + "probe_" + this.family.name() + ".db");
    }

    /**
     * Loads the family's probe setup, replacing what was loaded before. The file holds one setup
     * per family, so the chip id is only logged. Read errors are logged and leave both maps empty.
     */
    @SuppressWarnings("unchecked")
    public void load (int chipId)
    {
        // Both maps are reset first, so a missing file or a failed read never leaves the previous
        // family's setup in place.
        this.setupMap = new HashMap<String, PdeProbeModeCfgControlObj>();
        this.outSetupMap = new HashMap<String, PdeProbeBaseObj>();

        File dbFile = getDataBaseFile();
        if (!dbFile.exists())
        {
            Constants.LOGGER.info("No probe mode setup for " + this.family + " (chip "
                                  + Integer.toHexString(chipId) + "): " + dbFile.getPath() + " not found");
            return;
        }

        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(dbFile)))
        {
            HashMap<String, PdeProbeModeCfgControlObj> setup = (HashMap<String, PdeProbeModeCfgControlObj>) ois.readObject();
            // Must come after the first read: the file holds the two maps in this order.
            HashMap<String, PdeProbeBaseObj> outSetup = (HashMap<String, PdeProbeBaseObj>) ois.readObject();
            // Assigned only after both reads succeed, so a file that fails on the second map
            // leaves both maps empty, never just one filled.
            this.setupMap = setup;
            this.outSetupMap = outSetup;
        }
        catch (IOException | ClassNotFoundException | ClassCastException e)
        {
            Constants.LOGGER.log(Level.SEVERE, "Could not read probe mode setup " + dbFile.getPath(), e);
        }
    }

    public HashMap<String, PdeProbeModeCfgControlObj> getSetupMap()
    {
        // The live map. The next load replaces it rather than clearing it, so a reference kept by
        // a caller still holds the old setup.
        return this.setupMap;
    }

    public HashMap<String, PdeProbeBaseObj> getOutSetupMap()
    {
        return this.outSetupMap;
    }
}
