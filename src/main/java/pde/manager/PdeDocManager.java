package pde.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.logging.Level;

import pde.Constants;
import pde.utilities.PdeDatabookEncryptor;

/**
 * The Class PdeDocManager.
 */
public class PdeDocManager extends PdeDbMgrBase implements Serializable {

	/** The Document Map */
	private HashMap<String, PdeGenericDocObj> DocMap;

	/**
	 * Construct a new set of Device files
	 * 
	 * @param setupFileName
	 *            Database file name (.ser file)
	 */
	public PdeDocManager(String setupFileName) {

		// The base constructor runs first, so dataBaseFileName is set before load() reads it.
		super(setupFileName);
		// The databooks are installed only after the doc map is loaded, using the device manager's
		// list of valid devices.
		this.load();

		// Install databooks onto the System
		PdeDatabookEncryptor.installDatabooks(PdeMgrFactory.getInstance()
				.getDeviceManager().getValidDevicesList());
	}

	/**
	 * Load the doc database from file - Implements the Base Class
	 * Abstract Method
	 */
	@Override
	public void load() {
		// Any read failure is only logged, and DocMap then falls back to an empty map.
		PdeMgrFactory.getInstance().setStatusMessage("loading device info...");

		ObjectInputStream ois = null;
		try {

			ois = new ObjectInputStream(new FileInputStream(dataBaseFileName));

			// Deserialize the doc collection
			DocMap = (HashMap<String, PdeGenericDocObj>) ois.readObject();
			// The stream is closed only on success; on an exception it is left open.
			ois.close();

		} catch (FileNotFoundException fnfe) {
			Constants.LOGGER.log(Level.SEVERE,
					"The doc setup file could not be found.", fnfe);

		} catch (IOException ioe) {
			Constants.LOGGER.log(Level.SEVERE,
					"The doc setup file could not be read.", ioe);
		} catch (ClassNotFoundException e) {

			Constants.LOGGER.log(Level.SEVERE,
					"The doc setup file could not be read.", e);

		}

		if (DocMap == null) {
			DocMap = new HashMap<String, PdeGenericDocObj>();
		}

		// Set the StatusMessage
		PdeMgrFactory.getInstance().setStatusMessage("[Done.]\n");

	}

	/**
	 * Check whether the documentation is enabled for the given key
	 * 
	 * @param key
	 * @return always false
	 */
	public boolean isDocEnabled(String key) {
		return false;
	}

	/**
	 * Construct the URL based on the Rev name, absolute address and NT port number
	 * 
	 * @param revname
	 * @param absoluteAddr
	 * @param ntport
	 * @param isDma
	 * @return
	 */
	public String constructURL(String revname, long absoluteAddr, int ntport,
			boolean isDma) {
		String url = null;
		String key = revname;
		boolean keyfound = false;

		String[] arr = revname.split("-");
		// A family-wide key of the first revname segment plus "ALL" takes priority over the first
		// two segments joined. For example, "A-B-C" tries "AALL", then "AB". A revname with no "-"
		// reaches arr[1] and throws if "AALL" is absent.
		if (DocMap.containsKey(arr[0] + "ALL")) {
			keyfound = true;
			key = arr[0] + "ALL";
		} else if (DocMap.containsKey(arr[0] + arr[1])) {
			keyfound = true;
			key = arr[0] + arr[1];
		}

		if (keyfound) {
			String docurl = "";
			PdeGenericDocObj obj = DocMap.get(key);

			// Check the unzipped folder exists
			File docDir = new File(obj.getDocPath());
			// The doc folder is unpacked from a sibling "<docPath>.zip" only when the folder is
			// missing, so an existing folder is never refreshed.
			if (!docDir.exists()) {
				File zipfile = new File(obj.getDocPath() + ".zip");
				// Extract the zip file into the doc folder
				PdeDatabookEncryptor.extractFile(zipfile, docDir);
			}

			// Each case casts to the subclass that family is expected to be stored as; a
			// mismatched stored object throws ClassCastException.
			switch (obj.getFamily()) {

			case PBRIDGE:
				docurl = obj.constructURL(absoluteAddr, ntport);
				break;

			case SIRIUS:
				PdeSiriusDocObj sObj = (PdeSiriusDocObj) obj;
				docurl = sObj.constructURL(absoluteAddr, ntport, isDma);
				break;

			case CYGNUS:
			case DRACO:

			case MIRA:
			case MIRALEGACY:
				PdeCygnusDocObj cObj = (PdeCygnusDocObj) obj;
				docurl = cObj.constructURL(absoluteAddr, ntport);
				break;

			case DRACO2:
			case CAPELLA:
				PdeDracoDocObj dObj = (PdeDracoDocObj) obj;
				docurl = dObj.constructURL(absoluteAddr, isDma);
				break;

			case CAPELLA2:
				PdeCapella2DocObj c2Obj = (PdeCapella2DocObj) obj;
				docurl = c2Obj.constructURL(absoluteAddr);
				break;
			case ATLAS:
			case ATLAS2:
			case ATLAS2LLC:
				PdeAtlasDocObj atlasObj = (PdeAtlasDocObj) obj;
				docurl = atlasObj.constructURL(absoluteAddr);
				break;
			// Any other family is treated as a Vega doc object.
			default:
				PdeVegaDocObj vObj = (PdeVegaDocObj) obj;
				docurl = vObj.constructURL(absoluteAddr, ntport);
			}

			// The family part is appended directly to docPath, with no separator added here.
			url = obj.getDocPath() + docurl;
		}
		// Returns null when neither key form is present in the map.
		Constants.LOGGER.info("URL = " + url);
		return url;
	}

	/**
	 * Get the Pde DOC Object for a given indexing key value ;
	 * 
	 * @param Key
	 *            the key value for a desired doc object
	 * @return always null
	 */
	@Override
	public Object getObjectByKey(String Key) {
		return null;
	}

}
