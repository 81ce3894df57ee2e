package pde.manager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.logging.Logger;

import pde.Constants;
import pde.device.lib.IPdeObjectCollection;

/**
 * This class represents the distinct information items about the application.
 * They are stored as a collection in a map.
 * The items can be obtained on the basis of their information type values.
 * 
 */
public class PdeInfoMgr implements IPdeObjectCollection, Serializable {

	/**
	 * The lazy singleton is not synchronized, and create() overwrites it with a deserialized
	 * instance.
	 */
	private static PdeInfoMgr infoManager = null;
	private Dictionary<PdeInfoType, Object> infoObjectMap = new Hashtable<PdeInfoType, Object>();
	private static Logger logger = Constants.LOGGER;

	/**
	 * @return the PdeInfoManager instance; creates it if it does not exist yet.
	 * @uml.property  name="infoManager"
	 */
	public static PdeInfoMgr getPdeInfoManager() {
		if (infoManager == null)
			infoManager = new PdeInfoMgr();
		return infoManager;
	}
	
	/**
	 * Create an InfoManager Collection
	 * @param path
	 * @param dbFile
	 */
	public static void create(String path, String dbFile) {

		ObjectInputStream ois = null;

		try {

			// path and dbFile are concatenated directly, so path must end with a separator.
			ois = new ObjectInputStream(new FileInputStream(path + dbFile));

			// Read the InfoManager Object
			infoManager = (PdeInfoMgr) ois.readObject();
			// If reading fails, the existing singleton is left as it was and the error is only
			// logged.
			ois.close();

		} catch (FileNotFoundException fnfe) {
			logger.info("Missing properties file : " + path + dbFile + "\n"
					+ fnfe.getMessage());

		} catch (IOException ioe) {
			logger.info("Error while reading properties file : " + path
					+ dbFile + "\n" + ioe.getMessage());

		} catch (ClassNotFoundException cnfe) {
			logger.info(cnfe.getMessage());
		}
	}

	/**
	 * Add an information object to the map, keyed by its information type.
	 */
	@Override
	public void addObject(Object o) {
		PdeInfoBase infoObject = (PdeInfoBase) o;
		// Objects with the same info type replace each other. A null info type makes Hashtable
		// throw.
		infoObjectMap.put(infoObject.getInfoType(), o);	
	}

	/** 
	 * @uml.property  name="getOject"
	 */
	@Override
	public Object getOject(Object key) {
		PdeInfoBase infoObject = null;
		// Keys that are not a PdeInfoType return null rather than throwing.
		if (key instanceof PdeInfoMgr.PdeInfoType) {
			infoObject = (PdeInfoBase) infoObjectMap.get(key);
		}
		return infoObject;
	}

	/**
	 * @param key the information type value to use to pull the PdeInfo object from the map.
	 * @return either the requested PdeInfo object, or null if it is not found.
	 */
	public PdeInfoBase getObject(Object key) {
		PdeInfoBase infoObject = null;
		if (key instanceof PdeInfoMgr.PdeInfoType) {
			infoObject = (PdeInfoBase) infoObjectMap.get(key);
		}
		return infoObject;
	}

	/**
	 * @return The application information as stored in the map.
	 */
	public PdeInfo getApplicationInfo() {
		// Returns null if no PdeInfo-typed object was added or deserialized.
		return (PdeInfo) infoObjectMap.get(PdeInfoType.PdeInfo);
	}

	/**
	 * This represents the type values for the the distinct fields within the application information.
	 */
	public enum PdeInfoType {
		PdeInfo, PdeInfoInvalid
	}
}
