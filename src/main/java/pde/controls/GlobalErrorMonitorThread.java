/*
 * Polls every remote device on a timer, reads its error-status registers, and keeps a snapshot of
 * what it found. Each scan builds a per-device map of register offset to GlobalErrorData. The scan
 * compares each value against the previous scan's value for that register, so that only fatal
 * conditions that have newly appeared raise an alert. Results go into lastRunMap for the next
 * comparison and into two snapshot maps for viewers. They are also appended to a report file, and
 * the status bar colour is set from them. Devices whose PCI type is one of the two NON_PLX types
 * are read through configuration space after a capability-list walk. All others are read port by
 * port through memory-mapped registers.
 */
package pde.controls;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

import pde.Constants;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeCommonDataMgr;
import pde.device.lib.PdeDevice.PdeDeviceAccessMode;
import pde.device.lib.PdeDevice.PdeDeviceFamily;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeDeviceProxy;
import pde.device.lib.PdeDeviceUtil;
import pde.device.lib.PdePciCapability;
import pde.device.lib.PdePciCapability.ConfigHeaderType;
import pde.device.lib.PdePciCapability.PciCapabilityType;
import pde.device.lib.PdePciCapability2;
import pde.manager.PdeApplicationSettingMgr.ApplicationSettingType;
import pde.manager.PdeMgrFactory;
import pde.remote.lib.PdeRemDefines.PCI_DEVICE_TYPE;
import pde.remote.lib.PdeRemDefines.PORT_TYPE;
import pde.utilities.PdeCommons;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeLogHandler.LoggerMode;
import pde.utilities.PdePciCabalityException;
import pde.utilities.PdeRegisterAccessException;

/**
 * One shared instance is handed out by getInstance. The capability pointers, the fatal-error flags
 * and lastRunMap are instance fields that persist across timer runs, so scans depend on the
 * results of earlier scans.
 */
public class GlobalErrorMonitorThread {
	/**
	 * The offsets below are register offsets. On the memory-mapped path they are added to a port's
	 * block base, and on the configuration-space path they are used as they are.
	 */
	private long PCI_COMMAND_STATUS_REGISTER = 0x04;
	private long PCI_SEC_STATUS_REGISTER = 0x1C;
	private long DEV_STATUS_CONTROL_REG = 0x70;
	private long UNCORRECTABLE_ERROR_STATUS = 0xFB8;
	private long CORRECTABLE_ERROR_STATUS = 0xFC4;
	/**
	 * Stride between the register blocks of consecutive ports. For example, the command/status
	 * register of port 3 is at 0x04 + 3 * 0x1000 = 0x3004.
	 */
	private long PORT_WIDTH = 0x1000;
	/**
	 * Used only when start() schedules the timer, so a change takes effect at the next start.
	 */
	private int POLL_INTERVAL = 10;// Seconds
	private long PCI_EXPRESS_CAP_ID = 0x10;
	private long ADV_ERROR_REP_CAP_ID = 0x1;
	/**
	 * Offsets relative to the capability found by the extended-capability walk. The first is
	 * reported as the uncorrectable error register and the second as the correctable one.
	 */
	private long ADV_ERROR_OFFSET1 = 0x04;
	private long ADV_ERROR_OFFSET2 = 0x10;
	/**
	 * Added to the PCI Express capability address to reach the register read as Device Status. For
	 * example, a capability at 0x70 gives 0x78.
	 */
	private long PCI_EXPRESS_ERROR_OFFSET = 0x08;

	// TLP/DLLP
	public static long getTlpErrReg(PdeDeviceFamily family) {
		// Returns the per-port offset of the bad-TLP counter for a device family, or -1 if the
		// family has none. The caller adds the port base: for CapellaDeviceFamily on port 2 this
		// gives 0xFAC + 0x2000 = 0x2FAC.
		long tlpRegAddr = -1;
		switch (family) {

		case DenebDeviceFamily:
		case SiriusDeviceFamily:
		case MiraDeviceFamily:
			tlpRegAddr = 0x1E8;
			break;

		case CygnusDeviceFamily:
		case DracoDeviceFamily:
		case Draco2DeviceFamily:
		case CapellaDeviceFamily:
		case Capella2DeviceFamily:
		case AtlasDeviceFamily:
		case Atlas2DeviceFamily:
		case Atlas2LLCDeviceFamily:
			tlpRegAddr = 0xFAC;
			break;

		default:
			break;

		}
		return tlpRegAddr;
	}

	/**
	 * Companion of getTlpErrReg for the bad-DLLP counter, using the same family groups, with -1
	 * for unlisted families.
	 */
	public static long getDllpErrReg(PdeDeviceFamily family) {
		long dllpRegAddr = -1;
		switch (family) {

		case DenebDeviceFamily:
		case SiriusDeviceFamily:
		case MiraDeviceFamily:
			dllpRegAddr = 0x1EC;
			break;

		case CygnusDeviceFamily:
		case DracoDeviceFamily:
		case Draco2DeviceFamily:
		case CapellaDeviceFamily:
		case Capella2DeviceFamily:
		case AtlasDeviceFamily:
		case Atlas2DeviceFamily:
		case Atlas2LLCDeviceFamily:
			dllpRegAddr = 0xFB0;

			break;

		default:
			break;

		}

		return dllpRegAddr;
	}

	/**
	 * Results of checkCapabilities, which reports through these fields rather than a return value.
	 * The scan zeroes them before each walk, and 0 means "not found".
	 */
	private long pciExpCapPtr = 0x00;
	private long pciExtCapPtr = 0x00;

	private static GlobalErrorMonitorThread globalMonitorThread;

	/**
	 * True while the scan builds the report file and refreshes the snapshot maps.
	 */
	public boolean writingData = false;
	private boolean errorNotified = false;
	private boolean errorViewed = false;
	private boolean hasNewFatalErrors = false;
	private boolean hasFatalErrors = false;
	

	public boolean hasNewFatalErrors() {
		return this.hasNewFatalErrors;
	}

	/**
	 * Setting true also clears errorNotified and errorViewed, so the new alert counts as unseen.
	 * Setting false leaves both flags untouched.
	 */
	public void setHasNewFatalErrors(boolean value) {
		this.hasNewFatalErrors = value;
		if (this.hasNewFatalErrors) {
			this.errorNotified = !this.hasNewFatalErrors;
			this.errorViewed = !this.hasNewFatalErrors;
		}
	}

	public boolean isErrorViewed() {
		return errorViewed;
	}

	public void setErrorViewed(boolean value) {
		errorViewed = value;
	}

	private BufferedWriter writer = null;
	private int iteration = 1;
	private String filename = "";

	private boolean disablePopup = false;
	/**
	 * Replaced at the end of each full scan. Devices with no recorded registers are absent, and
	 * the inner maps are keyed by register offset.
	 */
	private TreeMap<PdeDeviceKey, TreeMap<Long, GlobalErrorData>> latestPlxErrors;
	private TreeMap<PdeDeviceKey, TreeMap<Long, GlobalErrorData>> latestNonPlxErrors;

	public boolean isDisablePopup() {
		return disablePopup;
	}

	public void setDisablePopup(boolean value) {
		disablePopup = value;
	}

	public TreeMap<PdeDeviceKey, TreeMap<Long, GlobalErrorData>> getLatestPlxErrors() {
		return this.latestPlxErrors;
	}

	public TreeMap<PdeDeviceKey, TreeMap<Long, GlobalErrorData>> getLatestNonPlxErrors() {
		return this.latestNonPlxErrors;
	}

	public String getLatestRunTime() {
		return this.latestRunTime;
	}

	private String latestRunTime = "";
	/**
	 * Keyed by device full user name. The constructor loads these from application settings; the
	 * array may hold null entries, which are skipped.
	 */
	private TreeMap<String, Long[]> userSpecifiedOffsets;
	/**
	 * Register values from the previous scan, keyed by device full user name and then by register
	 * offset. A device that reported nothing last time has no entry, so any fatal bit it shows now
	 * is treated as new.
	 */
	private TreeMap<String, TreeMap<Long, Long>> lastRunMap;

	public TreeMap<String, Long[]> getUserSpecifiedOffsets() {
		return userSpecifiedOffsets;
	}

	public void setUserSpecifiedOffsets(TreeMap<String, Long[]> value) {
		userSpecifiedOffsets = value;
	}

	/**
	 * Does not reschedule a timer that is already running.
	 */
	public void setPollInterval(int value) {
		this.POLL_INTERVAL = value;
	}

	private boolean autoPoll = false;

	public boolean isAutoPoll() {
		return autoPoll;
	}

	/**
	 * Starts with empty result maps and loads the user-specified offsets from the settings
	 * manager, falling back to an empty map when the setting is absent.
	 */
	public GlobalErrorMonitorThread() {
		this.filename = "pde_global_err_mon.txt";
		hasNewFatalErrors = false;
		hasFatalErrors = false;
		errorNotified = false;
		lastRunMap = new TreeMap<String, TreeMap<Long, Long>>();
		latestPlxErrors = new TreeMap<PdeDeviceKey, TreeMap<Long, GlobalErrorData>>();
		latestNonPlxErrors = new TreeMap<PdeDeviceKey, TreeMap<Long, GlobalErrorData>>();

		// Read user specified error offsets
		userSpecifiedOffsets = (TreeMap<String, Long[]>) PdeMgrFactory.getInstance().getAppSettingManager()
				.getObjectByKey(ApplicationSettingType.UserSpecifiedErrors.toString());
		if (userSpecifiedOffsets == null) {
			userSpecifiedOffsets = new TreeMap<String, Long[]>();
		}
	}

	/**
	 * Creates the shared instance on the first call and returns that same object afterwards.
	 */
	public static GlobalErrorMonitorThread getInstance() {
		if (globalMonitorThread == null) {
			globalMonitorThread = new GlobalErrorMonitorThread();
		}
		return globalMonitorThread;
	}

	private TimerTask errorScanTask = null;
	private java.util.Timer errorScanTimer;

	/**
	 * The first scan runs after 10 ms and then repeats every POLL_INTERVAL seconds at a fixed
	 * rate, for example every 10000 ms with the default. An IOException from a scan is printed and
	 * does not cancel the timer.
	 */
	public void start() {
		errorScanTimer = new Timer();
		errorScanTask = new TimerTask() {
			@Override
			public void run() {
				try {
					scanSystemForErrors();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};
		errorScanTimer.scheduleAtFixedRate(errorScanTask, 10, POLL_INTERVAL * 1000);

	}

	/**
	 * Cancellation is deferred to the Swing event thread together with the status message, so
	 * scans may still fire until that runnable executes.
	 */
	public void stop() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				PecFormManager.getMgr().setStatusMessageBoxMessage("Operation stopped by user");
				PecFormManager.getMgr().showStatusMessageBox(true, 200);
				if (errorScanTimer != null)
					errorScanTimer.cancel();
				errorScanTimer = null;
				errorScanTask = null;
			}
		});
	}

	public void scanSystemForErrors() throws IOException {
		// hasFatalErrors is cleared here and set by the register readers when they see any fatal
		// bit, new or repeated. It therefore reflects only this scan by the time the colour is
		// chosen.
		hasFatalErrors = false;
		PdeDeviceKey[] devices = PdeMgrFactory.getInstance().getDeviceManager().getRemoteDeviceKeys();
		TreeMap<PdeDeviceKey, TreeMap<Long, GlobalErrorData>> deviceErrorMap = new TreeMap<PdeDeviceKey, TreeMap<Long, GlobalErrorData>>();
		hasNewFatalErrors = false;

		Constants.LOGGER.info("Device Length: " + devices.length);

		for (int i = 0; i < devices.length; i++) {
			boolean tmpCriticalErrorDetected = false;
			try {
				TreeMap<Long, GlobalErrorData> errorRegisterList = new TreeMap<Long, GlobalErrorData>();

				// Defaults to an empty map so that a device without earlier results treats every
				// fatal bit as new.
				TreeMap<Long, Long> prevErrorMap = new TreeMap<Long, Long>();
				if (this.lastRunMap.containsKey(devices[i].getFullUserName()))
					prevErrorMap = this.lastRunMap.get(devices[i].getFullUserName());

				PdeDeviceProxy proxy = PdeMgrFactory.getInstance().getDeviceManager()
						.getDevice(devices[i], PdeDeviceAccessMode.REMOTE);
				boolean tmpBool;

				// Configuration-space path: read the standard status registers, then locate the
				// PCI Express capability and the extended capability and read the error registers
				// found there.
				if ((proxy.getPciType() == PCI_DEVICE_TYPE.NON_PLX_PCI_DEVICE)
						|| (proxy.getPciType() == PCI_DEVICE_TYPE.NON_PLX_PEX_DEVICE)) {
					// These fields are shared across devices, so they are reset before each walk
					// to stop one device's pointers being used for the next.
					this.pciExtCapPtr = 0;
					this.pciExpCapPtr = 0;

					ConfigHeaderType headerType = ConfigHeaderType.Invalid;
					// Only devices of PciType0DeviceFamily are treated as Type 0 headers, and the
					// secondary status register is read only for Type 1.
					if (proxy.getKey().getDeviceFamily() == PdeDeviceFamily.PciType0DeviceFamily)
						headerType = ConfigHeaderType.Type0;
					else
						headerType = ConfigHeaderType.Type1;

					tmpBool = readCommandAndStatusReg(proxy, true, PCI_COMMAND_STATUS_REGISTER, prevErrorMap,
							errorRegisterList);
					tmpCriticalErrorDetected = tmpBool;

					if (headerType == ConfigHeaderType.Type1) {
						tmpBool = readSecondaryStatusRegister(proxy, true, PCI_SEC_STATUS_REGISTER, prevErrorMap,
								errorRegisterList);
						tmpCriticalErrorDetected |= tmpBool;
					}

					// The low byte of the 32-bit read at 0x34 is the start of the capability list.
					// A value of 0 or 0xFF means there is no list to walk.
					long ptr = proxy.readCfgRegisterDirect(0x34);
					// capabilities pointer
					ptr &= 0xff;

					// A failed walk clears only the pointer that this walk is meant to set, so the
					// other walk's result survives.
					try {
						if (ptr != 0 && ptr != 0xFF)
							this.checkCapabilities(proxy, ptr, headerType);
					} catch (Exception e) {
						this.pciExpCapPtr = 0;
					}

					// The extended capability list always starts at 0x100, so it is walked whether
					// or not the standard list exists.
					try {
						this.checkCapabilities(proxy, 0x100, headerType);
					} catch (Exception e) {
						this.pciExtCapPtr = 0;
					}

					if (pciExpCapPtr != 0 && pciExpCapPtr != 0xFF) {
						tmpBool = readDeviceStatusRegister(proxy, true, pciExpCapPtr + PCI_EXPRESS_ERROR_OFFSET,
								prevErrorMap, errorRegisterList);
						tmpCriticalErrorDetected |= tmpBool;
					}

					// 0xFFF is excluded as well as 0, because that value cannot be a valid
					// extended-capability address.
					if (pciExtCapPtr != 0 && pciExtCapPtr != 0xFFF) {
						tmpBool = readAdvancedErrorRepRegister_NonPlx(proxy, pciExtCapPtr, prevErrorMap,
								errorRegisterList);
						tmpCriticalErrorDetected |= tmpBool;
					}
					// Latches true: once any device has reported a new fatal error in this scan,
					// later devices cannot clear the flag.
					if (!hasNewFatalErrors)
						hasNewFatalErrors = tmpCriticalErrorDetected;

				} else {
					// Memory-mapped path: each active port has its own register block at port *
					// PORT_WIDTH, and the same set of registers is read in each block.
					ArrayList<Integer> activePortNums = proxy.getActivePortNumbers();
					for (int j = 0; j < activePortNums.size(); j++) {
						// The port returned by getNTPort is never scanned.
						if (activePortNums.get(j) == proxy.getNTPort()) {
							continue;
						}

						// On DMA devices port 65 is only scanned for the DMA function, as port 0
						if (PdeDeviceUtil.IsSupportedDmaDevice(proxy.getKey().getPdeDevType())
								&& !(proxy.getKey().getPciFunction() == PdeCommons.PLX_FUNCTIONS.DMA.ordinal())
								&& activePortNums.get(j) == 65) {
							continue;
						} else if (PdeDeviceUtil.IsSupportedDmaDevice(proxy.getKey().getPdeDevType())
								&& (proxy.getKey().getPciFunction() == PdeCommons.PLX_FUNCTIONS.DMA.ordinal())
								&& activePortNums.get(j) == 65) {
							activePortNums.set(j, 0);
						}
						PORT_TYPE currentPortType = proxy.getPortInfo(false).getPortType();

						// If port 65 was replaced by 0 just above, the block of port 0 is read
						// here.
						long actualoffset = PCI_COMMAND_STATUS_REGISTER + activePortNums.get(j) * PORT_WIDTH;
						tmpBool = readCommandAndStatusReg(proxy, false, actualoffset, prevErrorMap, errorRegisterList);
						tmpCriticalErrorDetected |= tmpBool;

						// The secondary status register is skipped on ports whose type is
						// PLX_NON_TRANS.
						if (currentPortType != PORT_TYPE.PLX_NON_TRANS) {
							actualoffset = PCI_SEC_STATUS_REGISTER + activePortNums.get(j) * PORT_WIDTH;
							tmpBool = readSecondaryStatusRegister(proxy, false, actualoffset, prevErrorMap,
									errorRegisterList);
							tmpCriticalErrorDetected |= tmpBool;
						}

						// 8111/8112 have their PCI Express capability at 0x60 (0x70 is their Link
						// Status, see Pde8111LaneStatusFactory), so their Device Status is at 0x68
						actualoffset = ((proxy.getKey().getDeviceFamily() == PdeDeviceFamily.SlcBridgeDeviceFamily) ? 0x68
								: DEV_STATUS_CONTROL_REG) + activePortNums.get(j) * PORT_WIDTH;
						tmpBool = readDeviceStatusRegister(proxy, false, actualoffset, prevErrorMap, errorRegisterList);
						tmpCriticalErrorDetected |= tmpBool;

						// Advanced error registers are read at fixed offsets within each port
						// block, with no capability walk on this path.
						tmpBool = readAdvancedErrorRepRegister_Plx(proxy, activePortNums.get(j) * PORT_WIDTH,
								prevErrorMap, errorRegisterList);
						tmpCriticalErrorDetected |= tmpBool;

						// The result is kept in tmpBool and merged only after
						// readOtherErrorRegisters, which does not change tmpBool.
						tmpBool = readTLP_DLLP_Register(proxy, activePortNums.get(j) * PORT_WIDTH, prevErrorMap,
								errorRegisterList);

						// Only these four families read the extra register list. That list is
						// cached per family in errorListMap.
						if (proxy.getKey().getDeviceFamily() == PdeDeviceFamily.Capella2DeviceFamily
								|| proxy.getKey().getDeviceFamily() == PdeDeviceFamily.AtlasDeviceFamily
								|| proxy.getKey().getDeviceFamily() == PdeDeviceFamily.Atlas2DeviceFamily
								|| proxy.getKey().getDeviceFamily() == PdeDeviceFamily.Atlas2LLCDeviceFamily) {
							readOtherErrorRegisters(proxy, activePortNums.get(j) * PORT_WIDTH, prevErrorMap,
									errorRegisterList);
						}

						tmpCriticalErrorDetected |= tmpBool;
						if (!hasNewFatalErrors)
							hasNewFatalErrors = tmpCriticalErrorDetected;
					}
					// read user specified error offsets
					this.readUserSpecifiedErrors(proxy, errorRegisterList);
				}

				// Devices with nothing recorded stay out of deviceErrorMap, so they get no
				// lastRunMap entry and no report section.
				if (errorRegisterList.size() > 0) {
					deviceErrorMap.put(devices[i], errorRegisterList);
				}
			} catch (Exception ex) {
				// A failure anywhere while scanning one device drops that device's results, logs
				// the message, and moves on to the next device.
				PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, ex.getMessage());
			}
		}

		writingData = true;
		File file = new File(filename);
		try {
			// Appends while the file is below 1 MiB and otherwise truncates it. For a 1.5 MiB file
			// the integer division gives 1, so a fresh file is started.
			if (file.length() / (1024 * 1024) < 1)
				writer = new BufferedWriter(new FileWriter(file, true));
			else
				writer = new BufferedWriter(new FileWriter(file, false));
		} catch (Exception e) {
			writer = null;
		}

		// Logs for date
		StringBuilder sepratorStr = new StringBuilder(100);
		for (int i = 0; i < 100; i++) {
			sepratorStr.append("-");
		}
		if (writer != null) {
			writer.write(sepratorStr.toString());
			writer.newLine();
			// The iteration counter increases only when the file opened, so a failed open does not
			// consume a number.
			writer.write("Iteration-" + (iteration++) + " @ " + Constants.errorMonitorDateFormat.format(new Date()));
			writer.newLine();
			writer.write(sepratorStr.toString());
			writer.newLine();
		}

		// The three maps are cleared together and rebuilt only from devices that reported
		// something. Clearing lastRunMap here is what makes the next scan compare only against
		// this scan.
		this.latestPlxErrors.clear();
		this.latestNonPlxErrors.clear();
		this.lastRunMap.clear();

		// to view the error logs
		for (PdeDeviceKey errDevKey : deviceErrorMap.keySet()) {
			TreeMap<Long, GlobalErrorData> list = deviceErrorMap.get(errDevKey);
			// Each device goes into exactly one snapshot map, chosen by the same PCI-type test as
			// the scan.
			if ((errDevKey.getPciType() == PCI_DEVICE_TYPE.NON_PLX_PCI_DEVICE)
					|| (errDevKey.getPciType() == PCI_DEVICE_TYPE.NON_PLX_PEX_DEVICE))
				this.latestNonPlxErrors.put(errDevKey, list);
			else
				this.latestPlxErrors.put(errDevKey, list);

			// update the last run logs for the error monitor
			TreeMap<Long, Long> errorMap = new TreeMap<Long, Long>();
			// Stores the raw values under getErrorRegister(), the offset masked to 32 bits, which
			// is the key the readers look up next time.
			for (Long errKey : list.keySet()) {
				errorMap.put(list.get(errKey).getErrorRegister(), list.get(errKey).getErrorData());
			}
			this.lastRunMap.put(errDevKey.getFullUserName(), errorMap);
			// Refreshed only when at least one device has errors, so after a clean scan it still
			// shows the earlier time.
			this.latestRunTime = Constants.errorMonitorDateFormat.format(new Date());

			Constants.LOGGER.fine("<<<<<<<<<<<<<<<<<<<<<<<<<<<< ErrorMonitor runtime = " + this.latestRunTime
					+ "  >>>>>>>>>>>>>>>>>>>>>>>>>>>>>");

			if (writer != null) {
				String line = String.format("%1$10s\t%2$10s\t%3$10s\t%4$10s\t%5$10s", "Bus", "Slot", "Function",
						"DeviceId", "Revision");
				writer.write(line);
				writer.newLine();
				PdeDeviceKey key = errDevKey;
				// Bus, slot, function and IDs are written in hex, and the revision is masked to
				// its low byte.
				line = String.format("%1$10s\t%2$10s\t%3$10s\t%4$10s\t%5$10s",
						Integer.toHexString(key.getPciBus()), Integer.toHexString(key.getPciSlot()),
						Integer.toHexString(key.getPciFunction()), Integer.toHexString(key.getChipDeviceId()),
						Integer.toHexString(key.getChipRevisionId() & 0xff));

				writer.write(line);
				writer.newLine();
				line = String.format("%1$10s\t%2$10s\t\t%3$10s", "Error Register", "Value", "Description");
				writer.write(line);
				writer.newLine();

				TreeMap<Long, GlobalErrorData> errData = deviceErrorMap.get(errDevKey);
				for (Long errKey : errData.keySet()) {
					line = String.format("%1$10s\t\t%2$10s\t\t%3$10s", Long.toHexString(errData.get(errKey).getErrorRegister()),
							Long.toHexString(errData.get(errKey).getErrorData()), errData.get(errKey).getErrorString());

					writer.write(line);
					writer.newLine();
				}

				writer.write(sepratorStr.toString());
				writer.newLine();

				writer.flush();
			}
		}

		// Closed after every scan, so the next scan reopens the file with the append-or-truncate
		// rule above.
		if (writer != null)
			writer.close();

		writingData = false;

		PecProgressForm.PDE_GLOBAL_ERR_STATUS_COLOR statusColor;

		// Red means there is a new fatal error, or a fatal error that has not been marked as
		// viewed. Orange means a fatal error that has been viewed, or any non-fatal entry in
		// either snapshot map. Green means nothing was recorded.
		if (hasNewFatalErrors || (hasFatalErrors && !errorViewed)) {
			statusColor = PecProgressForm.PDE_GLOBAL_ERR_STATUS_COLOR.Red;
		} else if (hasFatalErrors || (latestPlxErrors.size() > 0 || latestNonPlxErrors.size() > 0)) {
			statusColor = PecProgressForm.PDE_GLOBAL_ERR_STATUS_COLOR.Orange;
		} else {
			statusColor = PecProgressForm.PDE_GLOBAL_ERR_STATUS_COLOR.Green;
		}

		updateProgress(statusColor);
		// The popup is raised only for new fatal errors, not repeated ones, and
		// setDisablePopup(true) suppresses it.
		if (!this.disablePopup && hasNewFatalErrors) {

			PdeLogHandler.logError(LoggerMode.BOTH, "PDE : Error Detected", Constants.errorMonitorDateFormat.format(new Date()) + "\n"
					+ "errors have been detected on the system.\n" + "For detailed error logs refer pde_global_err_mon.txt.\n");
			errorNotified = true;
		}
	}

	/**
	 * Runs the per-port memory-mapped checks on one device on demand. It stores the result under
	 * that device in latestPlxErrors and lastRunMap without touching the other devices, the report
	 * file or the status colour. Register access errors propagate to the caller.
	 */
	public void scanDevice(PdeDeviceProxy proxy)
			throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
		TreeMap<Long, GlobalErrorData> errorRegisterList = new TreeMap<Long, GlobalErrorData>();
		boolean tmpCriticalErrorDetected = false;
		boolean tmpBool;
		TreeMap<Long, Long> prevErrorMap = new TreeMap<Long, Long>();
		if (this.lastRunMap.containsKey(proxy.getKey().getFullUserName()))
			prevErrorMap = this.lastRunMap.get(proxy.getKey().getFullUserName());

		ArrayList<Integer> activePortNums = proxy.getActivePortNumbers();
		for (int j = 0; j < activePortNums.size(); j++) {
			if (activePortNums.get(j) == proxy.getNTPort()) {
				continue;
			}

			// On DMA devices port 65 is only scanned for the DMA function, as port 0
			if (PdeDeviceUtil.IsSupportedDmaDevice(proxy.getKey().getPdeDevType())
					&& !(proxy.getKey().getPciFunction() == PdeCommons.PLX_FUNCTIONS.DMA.ordinal())
					&& activePortNums.get(j) == 65) {
				continue;
			} else if (PdeDeviceUtil.IsSupportedDmaDevice(proxy.getKey().getPdeDevType())
					&& (long) proxy.getKey().getPciFunction() == PdeCommons.PLX_FUNCTIONS.DMA.ordinal()
					&& activePortNums.get(j) == 65) {
				activePortNums.set(j, 0);
			}

			long actualoffset = PCI_COMMAND_STATUS_REGISTER + activePortNums.get(j) * PORT_WIDTH;
			tmpBool = readCommandAndStatusReg(proxy, false, actualoffset, prevErrorMap, errorRegisterList);
			tmpCriticalErrorDetected |= tmpBool;

			// Here the secondary status register is read on every port, with no port-type test.
			actualoffset = PCI_SEC_STATUS_REGISTER + activePortNums.get(j) * PORT_WIDTH;
			tmpBool = readSecondaryStatusRegister(proxy, false, actualoffset, prevErrorMap, errorRegisterList);
			tmpCriticalErrorDetected |= tmpBool;

			// Device Status is always read at 0x70 in this method, whatever the device family.
			actualoffset = DEV_STATUS_CONTROL_REG + activePortNums.get(j) * PORT_WIDTH;
			tmpBool = readDeviceStatusRegister(proxy, false, actualoffset, prevErrorMap, errorRegisterList);
			tmpCriticalErrorDetected |= tmpBool;

			tmpBool = readAdvancedErrorRepRegister_Plx(proxy, activePortNums.get(j) * PORT_WIDTH, prevErrorMap,
					errorRegisterList);
			tmpCriticalErrorDetected |= tmpBool;

			tmpBool = readTLP_DLLP_Register(proxy, activePortNums.get(j) * PORT_WIDTH, prevErrorMap, errorRegisterList);

			if (proxy.getKey().getDeviceFamily() == PdeDeviceFamily.Capella2DeviceFamily
					|| proxy.getKey().getDeviceFamily() == PdeDeviceFamily.AtlasDeviceFamily
					|| proxy.getKey().getDeviceFamily() == PdeDeviceFamily.Atlas2DeviceFamily
					|| proxy.getKey().getDeviceFamily() == PdeDeviceFamily.Atlas2LLCDeviceFamily) {
				readOtherErrorRegisters(proxy, activePortNums.get(j) * PORT_WIDTH, prevErrorMap, errorRegisterList);
			}
			tmpCriticalErrorDetected |= tmpBool;
			if (!hasNewFatalErrors)
				hasNewFatalErrors = tmpCriticalErrorDetected;
		}

		// read user specified error offsets
		this.readUserSpecifiedErrors(proxy, errorRegisterList);

		// Now update the last run error map
		TreeMap<Long, Long> errorMap = new TreeMap<Long, Long>();
		for (Long key : errorRegisterList.keySet()) {
			GlobalErrorData errorData = errorRegisterList.get(key);
			errorMap.put(errorData.getErrorRegister(), errorData.getErrorData());
		}

		// Stored even when the map is empty, so the device then shows an empty entry in
		// latestPlxErrors.
		this.latestPlxErrors.put(proxy.getKey(), errorRegisterList);
		// Now update the last run error map
		this.lastRunMap.put(proxy.getKey().getFullUserName(), errorMap);
	}

	/**
	 * Reads each user-specified offset configured for this device and records its value as an
	 * entry, whatever the value. A read failure skips that offset. Entries are never marked fatal,
	 * so the return value is always false.
	 */
	private boolean readUserSpecifiedErrors(PdeDeviceProxy proxy, TreeMap<Long, GlobalErrorData> errorRegisterList) {
		if (this.userSpecifiedOffsets == null || this.userSpecifiedOffsets.size() == 0)
			return false;

		if (!this.userSpecifiedOffsets.containsKey(proxy.getKey().getFullUserName()))
			return false;

		Long[] errorOffsets = this.userSpecifiedOffsets.get(proxy.getKey().getFullUserName());
		for (int i = 0; i < errorOffsets.length; i++) {
			// Null entries in the settings array are skipped rather than read.
			if (errorOffsets[i] == null)
				continue;

			Constants.LOGGER.fine("USER ERROR OFFSET :: " + Long.toHexString(errorOffsets[i]));
			long value = 0xFFFFFF;
			try {
				value = proxy.readMmapRegisterDirect(errorOffsets[i]);
			} catch (Exception e) {
				continue;
			}

			// An existing entry at the same offset, for example one written by the standard
			// readers, is replaced.
			GlobalErrorData tmpErrData = new GlobalErrorData(errorOffsets[i], value, "User specified error", false,
					false);
			if (errorRegisterList.containsKey(errorOffsets[i]))
				errorRegisterList.put(errorOffsets[i], tmpErrData);
			else
				errorRegisterList.put(errorOffsets[i], tmpErrData);
		}
		return false;
	}

	/**
	 * Checks bits 24, 30 and 31 of the command/status register and records one entry listing the
	 * flagged errors. Only bit 30 counts as fatal. isNonPlx selects a configuration-space read,
	 * otherwise a memory-mapped read. Returns true only when bit 30 is set now and was clear, or
	 * not recorded, in the previous scan.
	 */
	private boolean readCommandAndStatusReg(PdeDeviceProxy proxy, boolean isNonPlx, long actualoffset,
			TreeMap<Long, Long> prevErrorMap, TreeMap<Long, GlobalErrorData> errorRegisterList)
			throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
		long value = 0;
		boolean isErrorDetected = false;
		String errorString = "";
		boolean isFatalError = false;
		boolean isNewFatalError = false;
		if (isNonPlx)
			value = proxy.readCfgRegisterDirect(actualoffset);
		else
			value = proxy.readMmapRegisterDirect(actualoffset);
		// Master Data Parity Error--bit24
		long tmp = value;
		// Masking before shifting yields exactly 0 or 1. For example, 0x41000000 gives 1 here and
		// 1 again for bit 30.
		tmp = ((tmp & 0x1000000) >> 24);
		if (tmp == 1) {
			isErrorDetected = true;
			errorString += "Master data parity error";
		}
		// Signalled system error --bit30

		tmp = value;
		tmp = ((tmp & 0x40000000) >> 30);
		if (tmp == 1) {
			isErrorDetected = true;
			this.hasFatalErrors = true;
			isFatalError = true;
			if (errorString.length() > 0)
				errorString += ", ";

			errorString += "Signalled system error";

			// The previous raw value at this offset is checked for the same bit. Previous
			// 0x00000000 and current 0x40000000 gives new. Previous 0x40000000 gives a repeat,
			// which stays fatal but does not trigger the alert.
			if (prevErrorMap.containsKey(actualoffset)) {
				// Means this is a repetition
				tmp = prevErrorMap.get(actualoffset);
				tmp = ((tmp & 0x40000000) >> 30);
				if (tmp == 0)
					isNewFatalError = true;
			} else
				isNewFatalError = true;
		}

		// Detected Parity Error --bit31
		tmp = value;
		tmp = (tmp & 0x80000000) >> 31;
		if (tmp == 1) {
			isErrorDetected = true;
			if (errorString.length() > 0)
				errorString += ", ";
			errorString += "Detected parity error ";
		}

		// Nothing is recorded when none of the three bits is set. The stored value is the full
		// 32-bit read.
		if (isErrorDetected)
			errorRegisterList.put(actualoffset,
					new GlobalErrorData(actualoffset, value, errorString, isFatalError, isNewFatalError));
		return isFatalError & isNewFatalError;
	}

	/**
	 * Same bit tests and new-versus-repeat rule as readCommandAndStatusReg, on the secondary
	 * status register. Bit 30 is reported as a received system error and is the only fatal bit.
	 */
	private boolean readSecondaryStatusRegister(PdeDeviceProxy proxy, boolean isNonPlx, long actualoffset,
			TreeMap<Long, Long> prevErrorMap, TreeMap<Long, GlobalErrorData> errorRegisterList)
			throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
		boolean isErrorDetected = false;
		String errorString = "";
		boolean isFatalError = false;
		boolean isNewFatalError = false;
		long value = 0;
		if (isNonPlx)
			value = proxy.readCfgRegisterDirect(actualoffset);
		else
			value = proxy.readMmapRegisterDirect(actualoffset);
		// Master Data Parity Error--bit24
		long tmp = value;
		tmp = (tmp & 0x1000000) >> 24;
		if (tmp == 1) {
			isErrorDetected = true;
			errorString += "Master data parity error";
		}
		// Received System Error --bit30
		tmp = value;
		tmp = (tmp & 0x40000000) >> 30;
		if (tmp == 1) {
			isErrorDetected = true;
			this.hasFatalErrors = true;
			isFatalError = true;
			if (errorString.length() > 0)
				errorString += ", ";
			errorString += "Received system error";
			if (prevErrorMap.containsKey(actualoffset)) {
				// Means this is a repetition
				tmp = prevErrorMap.get(actualoffset);
				tmp = ((tmp & 0x40000000) >> 30);
				if (tmp == 0)
					isNewFatalError = true;
			} else
				isNewFatalError = true;
		}
		// Detected Parity Error--bit31
		tmp = (value & 0x80000000) >> 31;
		if (tmp == 1) {
			isErrorDetected = true;
			if (errorString.length() > 0)
				errorString += ", ";
			errorString += "Detected parity error";
		}

		if (isErrorDetected)
			errorRegisterList.put(actualoffset,
					new GlobalErrorData(actualoffset, value, errorString, isFatalError, isNewFatalError));
		return isFatalError & isNewFatalError;

	}

	/**
	 * Tests bits 16, 17 and 18 of the 32-bit read and labels them correctable, non-fatal and
	 * fatal. Only bit 18 is fatal, and it counts as new when that bit was clear, or not recorded,
	 * in the previous scan's value.
	 */
	private boolean readDeviceStatusRegister(PdeDeviceProxy proxy, boolean isNonPlx, long actualoffset,
			TreeMap<Long, Long> prevErrorMap, TreeMap<Long, GlobalErrorData> errorRegisterList)
			throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
		long value = 0;
		boolean isErrorDetected = false;
		boolean isFatalError = false;
		boolean isNewFatalError = false;
		String errorString = "";
		if (isNonPlx)
			value = proxy.readCfgRegisterDirect(actualoffset);
		else
			value = proxy.readMmapRegisterDirect(actualoffset);

		long tmp = value;
		// For example, a read of 0x00050000 sets bits 16 and 18 and records "Correctable error,
		// Fatal error".
		tmp = ((tmp & 0x10000) >> 16);
		if (tmp == 1) {
			isErrorDetected = true;
			errorString = "Correctable error";
		}
		tmp = value;
		tmp = ((tmp & 0x20000) >> 17);
		if (tmp == 1) {
			isErrorDetected = true;
			if (errorString.length() > 0)
				errorString += ", ";
			errorString += "Non-fatal error";
		}
		tmp = value;
		tmp = ((tmp & 0x40000) >> 18);
		if (tmp == 1) {
			isErrorDetected = true;
			this.hasFatalErrors = true;
			isFatalError = true;
			if (errorString.length() > 0)
				errorString += ", ";
			errorString += "Fatal error";

			// A repeat is a fatal entry that is not new, which keeps the status red only until it
			// is viewed.
			if (prevErrorMap.containsKey(actualoffset)) {
				// Means this is a repetition
				tmp = prevErrorMap.get(actualoffset);
				tmp = ((tmp & 0x40000) >> 18);
				if (tmp == 0)
					isNewFatalError = true;
			} else
				isNewFatalError = true;

		}

		if (isErrorDetected)
			errorRegisterList.put(actualoffset,
					new GlobalErrorData(actualoffset, value, errorString, isFatalError, isNewFatalError));
		return isFatalError & isNewFatalError;
	}

	/**
	 * Reads the two registers after the capability found by the walk. Any nonzero uncorrectable
	 * value is fatal. Any nonzero correctable value is recorded but never fatal. Returns true only
	 * for a new uncorrectable value.
	 */
	private boolean readAdvancedErrorRepRegister_NonPlx(PdeDeviceProxy proxy, long baseoffset,
			TreeMap<Long, Long> prevErrorMap, TreeMap<Long, GlobalErrorData> errorRegisterList)
			throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
		long value = 0;
		String errorString = "";
		boolean isFatalError = false;
		boolean isNewFatalError = false;
		// Get Uncorrectable error register offset
		long actualoffset = baseoffset + ADV_ERROR_OFFSET1;
		value = proxy.readCfgRegisterDirect(actualoffset);
		// A zero value leaves no entry, so the next scan has no previous value to compare against
		// and treats a reappearing error as new.
		if (value != 0) {
			errorString = "Uncorrectable error";
			isFatalError = true;
			this.hasFatalErrors = true;
			// Here "new" means numerically larger than last time. Previous 0x10 and current 0x30
			// gives new. Current 0x10 again, or 0x08, gives a repeat.
			if (prevErrorMap.containsKey(actualoffset)) {
				// Means this is a repetition
				if (value > prevErrorMap.get(actualoffset))
					isNewFatalError = true;
			} else
				isNewFatalError = true;
			errorRegisterList.put(actualoffset,
					new GlobalErrorData(actualoffset, value, errorString, isFatalError, isNewFatalError));
		}
		actualoffset = baseoffset + ADV_ERROR_OFFSET2;
		value = proxy.readCfgRegisterDirect(actualoffset);
		if (value != 0) {
			errorString = "Correctable error";
			errorRegisterList.put(actualoffset, new GlobalErrorData(actualoffset, value, errorString, false, false));
		}

		return isFatalError & isNewFatalError;
	}

	/**
	 * Same rule as readAdvancedErrorRepRegister_NonPlx, but with memory-mapped reads at fixed
	 * offsets inside the port block given by baseoffset.
	 */
	private boolean readAdvancedErrorRepRegister_Plx(PdeDeviceProxy proxy, long baseoffset,
			TreeMap<Long, Long> prevErrorMap, TreeMap<Long, GlobalErrorData> errorRegisterList)
			throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
		long value = 0;
		String errorString = "";
		boolean isFatalError = false;
		boolean isNewFatalError = false;
		// Get Uncorrectable error register offset
		long actualoffset = UNCORRECTABLE_ERROR_STATUS + baseoffset;
		value = proxy.readMmapRegisterDirect(actualoffset);
		if (value != 0) {
			errorString = "Uncorrectable error";
			this.hasFatalErrors = true;
			isFatalError = true;
			if (prevErrorMap.containsKey(actualoffset)) {
				// Means this is a repetition
				if (value > prevErrorMap.get(actualoffset))
					isNewFatalError = true;
			} else
				isNewFatalError = true;
			errorRegisterList.put(actualoffset,
					new GlobalErrorData(actualoffset, value, errorString, isFatalError, isNewFatalError));
		}
		actualoffset = CORRECTABLE_ERROR_STATUS + baseoffset;
		value = proxy.readMmapRegisterDirect(actualoffset);
		if (value != 0) {
			errorString = "Correctable error";
			errorRegisterList.put(actualoffset, new GlobalErrorData(actualoffset, value, errorString, false, false));
		}
		return isFatalError & isNewFatalError;
	}

	/**
	 * Reads the bad-TLP and bad-DLLP counters of one port. Each counter is fatal once it reaches
	 * 10, and it is new when it is larger than in the previous scan or has no earlier entry.
	 */
	private boolean readTLP_DLLP_Register(PdeDeviceProxy proxy, long baseoffset, TreeMap<Long, Long> prevErrorMap,
			TreeMap<Long, GlobalErrorData> errorRegisterList)
			throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
		long value = 0;
		String errorString = "";
		boolean isFatalError = false;
		boolean isNewFatalError = false;
		// Get Bad TLP register
		long tlpErrorReg = getTlpErrReg(proxy.getKey().getDeviceFamily());
		// Families without these counters (-1, DLLP likewise) have nothing to read here
		if (tlpErrorReg < 0)
			return false;
		long actualoffset = baseoffset + tlpErrorReg;
		value = proxy.readMmapRegisterDirect(actualoffset);
		// Counts below 10 leave no entry at all. A count of 9 is ignored, while a count of 10 seen
		// for the first time is a new fatal error.
		if (value >= 10) {
			errorString = "Bad TLP";
			this.hasFatalErrors = true;
			isFatalError = true;
			if (prevErrorMap.containsKey(actualoffset)) {
				// Means this is a repetition
				if (value > prevErrorMap.get(actualoffset))
					isNewFatalError = true;
			} else
				isNewFatalError = true;
			errorRegisterList.put(actualoffset,
					new GlobalErrorData(actualoffset, value, errorString, isFatalError, isNewFatalError));
		}
		// Get Bad DLLP register
		long dllpErrorReg = getDllpErrReg(proxy.getKey().getDeviceFamily());
		// Uses the same port base as the TLP counter. getDllpErrReg returns -1 for exactly the
		// families for which getTlpErrReg does, and those have already returned above.
		actualoffset = baseoffset + dllpErrorReg;
		value = proxy.readMmapRegisterDirect(actualoffset);
		if (value >= 10) {
			errorString = "Bad DLLP";
			this.hasFatalErrors = true;
			isFatalError = true;
			if (prevErrorMap.containsKey(actualoffset)) {
				// Means this is a repetition
				if (value > prevErrorMap.get(actualoffset))
					isNewFatalError = true;
			} else
				isNewFatalError = true;
			errorRegisterList.put(actualoffset,
					new GlobalErrorData(actualoffset, value, errorString, isFatalError, isNewFatalError));
		}
		return isFatalError & isNewFatalError;
	}

	// ####### other error registers ######
	private HashMap<PdeDeviceFamily, GlobalErrorRegisterList> errorListMap = new HashMap<PdeDeviceFamily, GlobalErrorRegisterList>();

	/**
	 * Reads every register in the family's list at the absolute offset stored there. Each
	 * successful read adds a non-fatal entry described from the list, whatever its value, so it
	 * always returns false.
	 */
	private boolean readOtherErrorRegisters(PdeDeviceProxy proxy, long baseoffset, TreeMap<Long, Long> prevErrorMap,
			TreeMap<Long, GlobalErrorData> errorRegisterList)
			throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
		long value = 0;
		// The register list is built once per family and reused on every later scan.
		GlobalErrorRegisterList errorRegList = this.errorListMap.get(proxy.getKey().getDeviceFamily());
		if (errorRegList == null) {
			errorRegList = new GlobalErrorRegisterList(proxy.getKey().getDeviceFamily());
			this.errorListMap.put(proxy.getKey().getDeviceFamily(), errorRegList);
		}

		TreeMap<Long, Integer> regData = errorRegList.getErrorRegisters();
		TreeMap<Long, String> regDesc = errorRegList.getErrorRegDesc();
		for (Long errorReg : regData.keySet()) {
			Constants.LOGGER.fine(String.format("Error at 0x%08X", errorReg));
			value = 0xFFFFFF;
			try {
				value = proxy.readMmapRegisterDirect(errorReg);
			} catch (Exception e) {
				continue;
			}
			// An entry already recorded at the same offset is replaced by this non-fatal one.
			GlobalErrorData tmpErrData = new GlobalErrorData(errorReg, value, regDesc.get(errorReg), false, false);
			if (errorRegisterList.containsKey(errorReg))
				errorRegisterList.put(errorReg, tmpErrData);
			else
				errorRegisterList.put(errorReg, tmpErrData);
		}
		return false;
	}

	/**
	 * Sets the status bar indicator to the colour chosen at the end of the scan.
	 */
	private void updateProgress(PecProgressForm.PDE_GLOBAL_ERR_STATUS_COLOR statusColor) {
		PecFormManager.getMgr().getStatusBar().changeStatusIndicator(statusColor);
	}

	/**
	 * Walks a capability list recursively from addr. It sets pciExpCapPtr on reaching a standard
	 * capability whose ID is PCI_EXPRESS_CAP_ID, and pciExtCapPtr on reaching an extended
	 * capability whose ID is ADV_ERROR_REP_CAP_ID. It stops at a next pointer of 0, a failed read,
	 * an unknown extended capability, or a standard address of 256 or more.
	 */
	private void checkCapabilities(PdeDeviceProxy device, long addr, ConfigHeaderType headerType)
			throws PdePciCabalityException {
		long nextCapPtr = 0x00;
		long value = 0x00;
		try {
			// A read failure ends the walk quietly, leaving both pointers as they were.
			value = device.readCfgRegisterDirect(addr);
		} catch (Exception e) {
			return;
		}
		long capId = 0x00;

		// The capability manager decides from the address whether this entry is read as a standard
		// or an extended capability, and that choice selects the field layout used below.
		PciCapabilityType capType = PdeCommonDataMgr.Mgr.getPciCapabilitiesMgr2().getCapType(addr);
		// check whether it is PCIe extended or PCI
		if (capType == PciCapabilityType.Pci) {
			// The walk stops once a standard-list pointer leaves the first 256 bytes of
			// configuration space.
			if (addr >= 256)// max address for pci
				return;

			// check for next pointer (bit 8-15)
			nextCapPtr = value & 0xFF00;
			nextCapPtr >>= 8;
			capId = PdeCommonDataMgr.Mgr.getPciCapabilitiesMgr2().getCapabilityId((int) value, capType);

			if (capId == PCI_EXPRESS_CAP_ID) {
				pciExpCapPtr = addr;
				return;
			}
		} else if (capType == PciCapabilityType.PcieExtended) {
			// next pointer is in bits 20-31
			nextCapPtr = value & 0xFFF00000L;
			nextCapPtr >>= 20;

			capId = PdeCommonDataMgr.Mgr.getPciCapabilitiesMgr2().getCapabilityId((int) value, capType);
			PdePciCapability2 capability = PdeCommonDataMgr.Mgr.getPciCapabilitiesMgr2()
					.getCapability((int) capId, PdePciCapability.PciCapabilityType.PcieExtended, headerType);
			// Stops when the manager has no definition for this ID in the given header type, or
			// its ID is 0xFF.
			if (capability == null || capability.getId() == 0xFF)
				return;

			if (capId == ADV_ERROR_REP_CAP_ID) {
				this.pciExtCapPtr = addr;
				return;
			}
		}

		// A zero next pointer ends the list without setting either field.
		if (nextCapPtr == 0)
			return;

		// Each step recurses once, so the recursion depth equals the number of list entries
		// visited.
		checkCapabilities(device, nextCapPtr, headerType);
	}

	/**
	 * One recorded register: its offset, the raw value read, a description, and whether it is
	 * fatal and newly fatal.
	 */
	public class GlobalErrorData {
		private long errReg;
		private long errData;
		private String errString;
		private boolean isCriticalError;
		private boolean isNewCriticalError;

		public GlobalErrorData(long errReg, long errData, String errString, boolean isCriticalError,
				boolean isNewCriticalError) {
			this.errReg = errReg;
			this.errData = errData;
			this.errString = errString;
			this.isCriticalError = isCriticalError;
			this.isNewCriticalError = isNewCriticalError;
		}

		/**
		 * Only the low 32 bits of the offset are returned. The scan uses this value as the
		 * lastRunMap key.
		 */
		public long getErrorRegister() {
			return this.errReg & 0xFFFFFFFFL;
		}

		public long getErrorData() {
			return this.errData;
		}

		public void setErrorData(long value) {
			this.errData = value;
		}

		public String getErrorString() {
			return this.errString;
		}

		public boolean isCriticalError() {
			return this.isCriticalError;
		}

		public boolean isNewCriticalError() {
			return this.isNewCriticalError;
		}
	}
}
