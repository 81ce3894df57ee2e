package pde.manager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.logging.Level;

import pde.Constants;
import pde.device.lib.PdeCommonDataMgr;
import pde.device.lib.PdeDevice.PdeDeviceFamily;
import pde.editor.PexDeviceEditor;
import pde.editor.PexShutdownHook;
import pde.manager.PdeApplicationSettingMgr.ApplicationSettingType;

/**
 * Builds and holds the editor's managers. The single instance exists before create() runs,
 * because the managers call back into it while they are built.
 */
public class PdeMgrFactory {

	/**
	 * The one instance, created lazily by getInstance under the class lock, so every caller gets
	 * the same factory.
	 */
	private static PdeMgrFactory instance;

	// Database files, relative to the working directory bin/
	private static final String DB_PATH = "../db/";
	private static final String DEVICE_INFO_DB = DB_PATH + "pex_device_info.db";
	private static final String APP_SETTINGS_DB = DB_PATH + "pde_app_settings.db";
	private static final String DOC_DB = DB_PATH + "pde_doc.db";
	private static final String PORT_CONFIG_DB = DB_PATH + "pde_port_config.db";

	/**
	 * A new random id for each run of the program; exitApplication passes it to the server's
	 * shutdown, so the server can tell this editor from other clients.
	 */
	private final String clientId = "PDE-" + UUID.randomUUID();

	private BufferedWriter statusWriter;
	private PdeApplicationSettingMgr appSettingManager;
	private ServerMonitor serverMonitor;
	private PdeDeviceManager deviceManager;
	private PdeDocManager docManager;
	private PdePortConfigMgr portCfgMgr;
	private PdeProbeModeCfgMgr probeModeCfgManager;

	private PdeMgrFactory() {
	}

	public static synchronized PdeMgrFactory getInstance() {
		if (instance == null)
			instance = new PdeMgrFactory();
		return instance;
	}

	/**
	 * Builds the managers in the order their constructors need each other.
	 */
	public void create(BufferedWriter statusWriter) throws RemoteException, MalformedURLException, NotBoundException {
		this.statusWriter = statusWriter;

		PdeConfigSettingMgr.create(Constants.PDE_PATH);

		// The license device list stored by the license wizard goes back into Constants before
		// the device manager determines the valid devices from it.
		appSettingManager = new PdeApplicationSettingMgr(APP_SETTINGS_DB);
		Object license = appSettingManager.getObjectByKey(ApplicationSettingType.PDELicense.toString());
		// A missing value or one that is not a String leaves the licence in Constants as it was.
		if (license instanceof String)
			Constants.setPdeLicense((String) license);

		serverMonitor = new ServerMonitor();
		deviceManager = new PdeDeviceManager(DEVICE_INFO_DB, null);
		docManager = new PdeDocManager(DOC_DB);

		HashMap<String, String> capabilityFiles = new HashMap<String, String>();
		capabilityFiles.put("PdePciCapabilitiesMgr", "db/pci_capabilities.db");
		capabilityFiles.put("PdePciCapabilitiesMgr2", "db/pci_capabilities2.db");
		// A failure loading the PCI capability data is only logged, and start-up goes on without
		// that data.
		try {
			PdeCommonDataMgr.create("../", capabilityFiles);
		} catch (Exception e) {
			Constants.LOGGER.log(Level.SEVERE, "Error while loading the PCI capability data", e);
		}

		portCfgMgr = new PdePortConfigMgr(PORT_CONFIG_DB);

		// Registered only after every manager above exists.
		Runtime.getRuntime().addShutdownHook(new PexShutdownHook());

		// The first stored address is the server's, else the local server is started.
		InetAddress address = InetAddress.getLoopbackAddress();
		// Whatever is stored under this key must be an ArrayList, or create() ends here with a
		// ClassCastException; the element type is not checked until an element is read.
		@SuppressWarnings("unchecked")
		ArrayList<InetAddress> addresses = (ArrayList<InetAddress>) appSettingManager
				.getObjectByKey(ApplicationSettingType.IPAddressList.toString());
		// A null or empty list keeps the loopback address, so a first run starts the local server.
		if (addresses != null && !addresses.isEmpty())
			address = addresses.get(0);
		// Only a loopback address starts a server from here; for any other address the server has
		// to be running already.
		if (address.isLoopbackAddress()) {
			try {
				startLocalServer();
			} catch (InterruptedException e) {
				Constants.LOGGER.log(Level.WARNING, "Local server start interrupted", e);
			}
		}
		// Set whether or not the start succeeded, because startLocalServer does not wait for the
		// server to come up.
		serverMonitor.setRemoteLibAddress(address);
	}

	public PdeDeviceManager getDeviceManager() {
		return deviceManager;
	}

	public ServerMonitor getServerMonitor() {
		return serverMonitor;
	}

	public PdeApplicationSettingMgr getAppSettingManager() {
		return appSettingManager;
	}

	/**
	 * Loads only the settings, for the licence wizard run on its own (LicenseWizardMain.main).
	 */
	public void loadAppSettings() {
		// Replaces any settings manager that create() built before.
		appSettingManager = new PdeApplicationSettingMgr(APP_SETTINGS_DB);
	}

	public PdeDocManager getDocManager() {
		return docManager;
	}

	public PdeDbMgrBase getPortCfgMgr() {
		return portCfgMgr;
	}

	public void createProbeModeCfgManager(PdeDeviceFamily family) {
		// Reads nothing; the caller runs load(chipId). getProbeModeCfgManager returns null until
		// this has been called.
		probeModeCfgManager = new PdeProbeModeCfgMgr(family);
	}

	public PdeProbeModeCfgMgr getProbeModeCfgManager() {
		return probeModeCfgManager;
	}

	public String getClientId() {
		return clientId;
	}

	/**
	 * Writes a start-up status message; the writer handed to create() may not be connected.
	 */
	public void setStatusMessage(String msg) {
		// Messages are dropped while create() has not run or was given no writer.
		if (statusWriter == null)
			return;
		try {
			statusWriter.write(msg);
			statusWriter.flush();
		} catch (IOException e) {
			// A failed write goes only to the FINEST log, so a status message never stops
			// start-up.
			Constants.LOGGER.finest(msg);
		}
	}

	/**
	 * Starts the device server in its own JVM with this JVM's class and library paths, and
	 * returns without waiting for it.
	 */
	public void startLocalServer() throws InterruptedException {
		// Uses the same java executable, native library path and class path as this JVM, so the
		// server finds the same classes and native libraries.
		ProcessBuilder builder = new ProcessBuilder(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-Djava.library.path=" + System.getProperty("java.library.path"),
				"-cp", System.getProperty("java.class.path"),
				"pde.remote.server.PdeRemServer");
		// Both streams are discarded, so the child never blocks on a full pipe that nobody reads.
		builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
		builder.redirectError(ProcessBuilder.Redirect.DISCARD);
		try {
			// The Process handle is not kept; a failure to start is only logged.
			builder.start();
		} catch (IOException e) {
			Constants.LOGGER.log(Level.SEVERE, "Could not start the local PdeRemServer", e);
		}
	}

	/**
	 * Stores the settings and the workspace, leaves the server and ends the program.
	 */
	public void exitApplication() {
		// The settings are stored first, so they are saved even if a later step fails.
		if (appSettingManager != null)
			appSettingManager.store();
		if (PexDeviceEditor.mainFrame != null)
			PexDeviceEditor.mainFrame.saveWorkspace();
		try {
			// Any failure to reach the server is only logged, so System.exit still runs.
			serverMonitor.getRemoteLibAt(serverMonitor.getRemoteLibAddress()).shutdown(getClientId());
		} catch (Exception e) {
			Constants.LOGGER.info("PdeRemServer not reached at exit: " + e.getMessage());
		}
		// System.exit also runs the registered shutdown hooks.
		System.exit(0);
	}

	/**
	 * Called by the shutdown hook: stores the settings.
	 */
	public void destroyMangers() {
		// Null when neither create() nor loadAppSettings() has run.
		if (appSettingManager != null)
			appSettingManager.store();
	}
}
