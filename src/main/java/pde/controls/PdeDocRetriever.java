package pde.controls;

import java.io.Serializable;

import pde.manager.PdeDocManager;
import pde.manager.PdeMgrFactory;
import pde.utilities.PdeDatabookEncryptor;

/**
 * Wrapper for the singleton instance of the PdeDocManager
 * used to determine if databooks are available and opening
 * URLs to pages in the device data books
 *
 */
public class PdeDocRetriever  implements Serializable {

	private String device = "";

	private String revision = "";

	int ntport = -1;

	boolean isDma = false;

	/**
	 * The manager is looked up once, when the object is created, and then kept.
	 */
	PdeDocManager mgr = PdeMgrFactory.getInstance().getDocManager();

	public PdeDocRetriever(String deviceName, String deviceRev, int ntPort,
			boolean dma) {
		// Upper-casing the name means the databook check and extraction, and the "DEVICE-rev"
		// keys, always use the upper-case form. A null deviceName throws here.
		device = deviceName.toUpperCase();
		revision = deviceRev;
		ntport = ntPort;
		isDma = dma;
		// The databook is extracted on first use, so creating a retriever can write files to disk.
		if (!PdeDatabookEncryptor.databookFilesExist(device)) {
			PdeDatabookEncryptor.extractDatabook(device);
		}
	}

	public boolean isDocEnabled() {
		return mgr.isDocEnabled(device + "-" + revision);
	}

	public String getURL(long absoluteAddr) {
		return mgr.constructURL(device + "-" + revision, absoluteAddr, ntport,
				isDma);
	}

}
