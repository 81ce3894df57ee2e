/*
 * Swing form that measures the eye width of a SerDes lane by driving memory-mapped device
 * registers: it steps a per-lane phase-shift field forward and backward until an error counter
 * turns non-zero, then converts the step counts into picoseconds. Construction builds the widgets,
 * loads the port map and per-port lane widths from the device manager, and selects the first port,
 * which reads that lane's current drive, emphasis and equalization values into the spinners. Each
 * of the three run buttons sets serdesOperation and calls validateAndReadData, which turns the
 * inputs into register addresses and bit positions held in shared fields; it then calls drawEye,
 * which writes the run parameters and hands the measurement loop to a SwingWorker. When the worker
 * reaches DONE, a property listener restores the registers and fills the result tables from
 * runOutList. dumpData and openEyeDiagram write and read a saved run as one positional list, so
 * their orders must stay in step.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.rmi.RemoteException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.TableModel;

import org.jfree.data.xy.XYSeries;

import pde.Constants;
import pde.UIConstants;
import pde.controls.model.LaneResultTableModel;
import pde.controls.model.RunParamsTableModel;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.IDeviceAccess;
import pde.device.lib.PdeCygnusRemDevice;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeDeviceProxy;
import pde.device.lib.PdeEyeDiagramWriter;
import pde.device.lib.PdeLaneStatusObj;
import pde.device.lib.PdePortInfo;
import pde.device.lib.PecGenericLaneStatusFactory;
import pde.manager.PdeMgrFactory;
import pde.manager.PdePortConfigObj;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeRegisterAccessException;
import pde.utilities.PdeUnknownDeviceException;
import pde.utilities.PdeUnknownPortConfigException;
import pde.utilities.PdeUnsupportedException;

public class PecSerDesEyePatternControl extends PecUserFormControl {

	/**
	 * Selects which loop the background worker in drawEye runs. dumpData stores the chosen value
	 * at index 1 of the saved list and openEyeDiagram casts it back; displayRunResults and
	 * openEyeDiagram both switch on it to set the result-table headers.
	 */
	public static enum SERDES_EYE_OPERATION {
		SIMPLE_DRAW_EYE, MIN_EYE_TEST, AUTO_CALIBRATE
	};

	private JSplitPane splitPane;
	private JPanel topPanel, bottomPanel;
	private JScrollPane topScrollPane;
	private JPanel warningPanel;
	private JLabel warningMessage;
	private JPanel modePanel;
	private JRadioButton nonLoopbackButton;
	private JRadioButton loopbackButton;
	private ButtonGroup modeButtonGroup;
	private JPanel parametersPanel;
	private JLabel portLabel;
	private JComboBox<Integer> portComboBox;
	private JLabel serDesLabel;
	private JSpinner serDesSpinner;
	private SpinnerNumberModel serDesSpinnerModel;
	private JCheckBox checkLaneReversedCheckBox;
	private JLabel userTestPatternLabel;
	private JTextField userTestPatternField;
	private JLabel sleepIntervalLabel;
	private JFormattedTextField sleepIntervalField;
	private JPanel minWidthParamPanel;
	private JLabel minWidthLabel;
	private JFormattedTextField minWidthField;
	private JCheckBox minEyeRunAllCheckBox;
	private JPanel cursorEmphasisPanel;
	private JLabel cursorEmphasisLabel;
	private JSpinner cursorEmphasisSpinner;
	private SpinnerNumberModel cursorEmphasisSpinnerModel;
	private JRadioButton cursorEmphasisLevel1Button;
	private JRadioButton cursorEmphasisLevel2Button;
	private ButtonGroup emphasisButtonGroup;
	private JPanel serdesDriveLevelPanel;
	private JLabel serdesDriveLevelLabel;
	private JSpinner serdesDriveLevelSpinner;
	private SpinnerNumberModel serDesDriveLevelSpinnerModel;
	private JRadioButton serdesDriveLevel1Button;
	private JRadioButton serdesDriveLevel2Button;
	private ButtonGroup driveLevelButtonGroup;
	private JLabel receiverEqualizationLabel;
	private JSpinner receiverEqualizationSpinner;
	private SpinnerNumberModel receiverEqualizationSpinnerModel;
	private JPanel autoCalibratePanel;
	private JLabel equilizationRangeStartLabel;
	private JSpinner equalizationRangeStartSpinner;
	private SpinnerNumberModel equalizationRangeStartSpinnerModel;
	private JLabel equilizationRangeEndLabel;
	private JSpinner equalizationRangeEndSpinner;
	private SpinnerNumberModel equalizationRangeEndSpinnerModel;
	private JCheckBox autoCalibRunAllCheckBox;
	private JButton drawButton;
	private JButton autoCalibrateButton;
	private JButton minEyeButton;
	private JButton cancelButon;
	private JPanel buttonPanel;
	private JLabel iterationStatusLabel;
	private JLabel iterationStatusValueLabel;
	private JLabel runTimeLabel;
	private JLabel runTimeValueLabel;
	private JLabel runStatusLabel;
	private JLabel runStatusValueLabel;
	private JPanel statusPanel;
	private SerdesEyeResultsPanel serdesEyePanel;

	/**
	 * One result per measured lane. It is cleared at the start of drawEye, appended to by the
	 * worker thread, and read on the event thread by displayRunResults once the worker reaches
	 * DONE.
	 */
	ArrayList<RunOutObject> runOutList;
	PecGenericLaneStatusFactory factory;
	/**
	 * Port number to lane width (lanes up plus unused), built in the device constructor after
	 * initializeForm has already run. It stays null offline; with it null, determineActualSerdes
	 * returns the lane unchanged and determineActualSerdes_Cyg returns -1.
	 */
	HashMap<Integer, Integer> stPortsLinkWidthMap;
	/**
	 * Set by the cancel button and by formClosingAction, and reset at the start of drawEye. The
	 * worker loops stop when it is true, and the DONE listener then skips displayRunResults.
	 */
	boolean operationCancelled;
	/**
	 * True from drawEye until cleanup; the cancel button's mouse-exit handler reads it to put the
	 * wait cursor back while a run is in progress.
	 */
	boolean draweyeClicked;
	boolean laneReversed;
	boolean loopbackEnabled;
	boolean autoCalibRunAll;
	boolean minTestRunAll;

	/**
	 * Register addresses derived from the selected port. stationBaseAddr is the station's block
	 * base; utpEnableReg and phaseShiftReg are absolute addresses inside that block, computed in
	 * validateAndReadData and determinePhaseShiftValues.
	 */
	long stationBaseAddr;
	long utpEnableReg;
	long phaseShiftReg;
	/**
	 * Threshold in picoseconds for the minimum-eye test; displayRunResults marks a lane Fail when
	 * its eye width is below it.
	 */
	long minTestPicoSecs;
	long autoCalibRERange1;
	long autoCalibRERange2;
	long utpInt;
	long driveStrength;
	/**
	 * The prev* values cache what was last read or written for drive strength, emphasis and
	 * receiver equalization. writeRunParameters skips a register write when the requested value
	 * equals the cached one.
	 */
	long prevDriveShiftValue;
	long emphasisLevel;
	long prevEmphasisLevelValue;
	long rcvrEqlztn;
	long prevEqualizationValue;

	int sleepInterval;
	/**
	 * Bit positions inside the phase-shift register for the current lane, set by
	 * determinePhaseShiftValues. cdrShift is the base of the lane's 4-bit group, forwardshiftValue
	 * is base + 1, backwardshiftValue is the base itself, and cdrReset uses base + 2.
	 */
	int cdrShift;
	int portSel;
	/**
	 * Number of passes the auto-calibrate and min-eye loops make: 1 for a single lane, or the
	 * serdes spinner maximum + 1 (the lanes up on the port) when run-all is checked.
	 */
	int maxNumLanes;
	int stationSel;
	int serdesSel;
	/**
	 * Group of four lanes that the actual lane falls in. It indexes SerdesSelRegisters and
	 * serdesDriveLevelRegs, and it picks the UTP source bit 28 + quadSel.
	 */
	int quadSel;
	/**
	 * Device-wide lane index, mapped from the port-relative spinner lane by determineActualSerdes
	 * or by its Cygnus variant.
	 */
	int actualSerdesSel;
	/**
	 * Loopback enable bit for the port's nibble in ENABLE_LOOP_BACK_REG, chosen from portSel % 4
	 * in validateAndReadData.
	 */
	int loopbackmask;
	int forwardshiftValue;
	int backwardshiftValue;

	/**
	 * Set by the button handler before validateAndReadData. writeRunParameters reads it so that
	 * receiver equalization is left to the auto-calibrate loop.
	 */
	SERDES_EYE_OPERATION serdesOperation;
	String ERROR_TITLE = "Draw Serdes Eye-width Error";
	{
		operationCancelled = draweyeClicked = laneReversed = false;
		sleepInterval = 0;
		stationSel = serdesSel = quadSel = loopbackmask = 0;
		stationBaseAddr = utpEnableReg = phaseShiftReg = autoCalibRERange1 = autoCalibRERange2 = 0;
		cdrShift = portSel = 0;
		forwardshiftValue = backwardshiftValue = 0;

		prevDriveShiftValue = prevEmphasisLevelValue = prevEqualizationValue = 0;
	}

	PdeDeviceKey deviceKey;
	/**
	 * Saved-run list exchanged with the file writer. Index 0 is the device key, 1 the operation, 2
	 * the loopback flag, 3 the port, 4 the lane, 5 the sleep, 6 the pattern, 7 the emphasis, 8 the
	 * equalization or start-end range, and 9 the drive level. Then come the min width
	 * (MIN_EYE_TEST only), the lane, the eye width, the equalization or pass/fail text, and the XY
	 * series.
	 */
	ArrayList<Object> data = new ArrayList<Object>();
	/**
	 * Waveform series carried in the saved list. isWaveDrawn and saveWaveForm test its item count,
	 * and openEyeDiagram replaces it with the series read from a file.
	 */
	org.jfree.data.xy.XYSeries dataList = new XYSeries("data list", false);

	TreeMap<Integer, PdePortInfo> portInfoMap;
	int linkSpeed;

	/**
	 * Chooses the Cygnus register layout throughout: lanes are mapped through port-config tables,
	 * drive and emphasis registers are picked by link speed and radio buttons, and lane numbers
	 * are taken modulo 16.
	 */
	boolean isCygnus = false;

	/**
	 * The sleep interval is in seconds; it is multiplied by 1000 before each Thread.sleep in the
	 * phase-step loops.
	 */
	int DEFAULT_SLEEP_INTERVAL = 3;
	int DEFAULT_ROW_HEIGHT = 18;
	String DEFAULT_UTP = "BCBC";
	/**
	 * Cap on phase steps per direction. findFirstErrorLocation returns exactly this many points
	 * when no error appears, and determineEyeWidth treats that length as no error, adding nothing
	 * for that direction.
	 */
	int MAX_ITERATIONS = 50;

	/**
	 * The register offsets below are relative to a station base taken from stationBaseAddresses.
	 */
	long PORT_RCVR_ERROR_COUNT_REGISTER = 0x248;
	final long UTP_ENABLE_REG = 0x228;
	final long PHY_UTP_REGISTER = 0x210;
	final long UTP_ENABLE_MASK = 0x8000000;
	final long ENABLE_LOOP_BACK_REG = 0x230;
	/**
	 * One loopback enable bit per port, each in its own nibble; port 6 gives 6 % 4 = 2 and so the
	 * mask 0x100.
	 */
	final long PORT0_ENABLE_LOOP_BACK_MASK = 0x1;
	final long PORT1_ENABLE_LOOP_BACK_MASK = 0x10;
	final long PORT2_ENABLE_LOOP_BACK_MASK = 0x100;
	final long PORT3_ENABLE_LOOP_BACK_MASK = 0x1000;
	final long CYGNUS_PORT_CONFIG_REGISTER_ADDR = 0x300;
	long PHASE_SHIFT_REGISTER0 = 0xBBC;
	long PHASE_SHIFT_REGISTER1 = 0xBC0;
	/**
	 * Station block bases, 0x4000 apart and indexed by port / 4; port 9 falls in station 2 at
	 * 0x8000. Six entries cover ports 0 to 23.
	 */
	long stationBaseAddresses[] = { 0x0, 0x4000, 0x8000, 0xC000, 0x10000,
			0x14000 };
	/**
	 * Serdes select registers, one per quad. Bits 24 and 25 hold the lane within the quad (written
	 * by setSerdesSelect), and bits 16 to 23 are read as the loopback error count.
	 */
	long SerdesSelRegisters[] = { 0x238, 0x23C, 0x240, 0x244 };
	/**
	 * Non-Cygnus drive level registers, one per quad. Each lane in the quad owns one byte, with a
	 * 5-bit field at the byte's base.
	 */
	long serdesDriveLevelRegs[] = { 0xB84, 0xB88, 0xB8C, 0xB90 };
	// for Cygnus store corresponding serdes ID to drive level and emphasis
	// registers

	long SerdesDriveLevelRegs_Cyg[] = { 0xB8C, 0xB90, 0xB94 };
	/**
	 * Post-cursor emphasis registers, one per quad on non-Cygnus and one per level index on
	 * Cygnus, laid out like the drive level registers.
	 */
	long XmitPostCursorEmphLevelRegs[] = { 0xB94, 0xB98, 0xB9C, 0xBA0 };
	long XmitPostCursorEmphLevelRegs_Cyg[] = { 0xB98, 0xB9C, 0xBA0 };
	/**
	 * Two receiver equalization registers of eight 4-bit fields each. lane / 8 picks the register
	 * and (lane % 8) * 4 the shift, so lane 11 uses 0xBA8 bits 12 to 15.
	 */
	long RcvrEqualizationRegs[] = { 0xBA4, 0xBA8 };

	/**
	 * The last started worker. The cancel button and formClosingAction cancel it with
	 * interruption, and findFirstErrorLocation polls isCancelled between steps.
	 */
	private SwingWorker<Void, Void> backgroundWorker;

	/**
	 * Returns a fixed title until a device key is set. After that it returns a line built from the
	 * access mode, the device location, the bus mode in brackets, the device and vendor ids, and
	 * the bus/slot/function string.
	 */
	@Override
	public String getStatus() {
		String status = "Serdes Eye Width";
		if (deviceKey != null) {
			String busType = "[" + deviceKey.getApiMode() + "]";

			status = deviceMode.toString() + ": " + deviceKey.getDeviceLocation()
					+ ", " + busType + deviceKey.getDeviceAndVendorIdString()
					+ " " + deviceKey.getBSFString();
		}
		return status;
	}

	/**
	 * Result of one lane measurement. determineEyeWidth fills portNum, eyeWidth in picoseconds and
	 * the receiver equalization in effect; the caller then overwrites laneNum with the lane it
	 * measured.
	 */
	public class RunOutObject {
		public int portNum, laneNum;
		public double eyeWidth;
		public long receiverEqu;

		public RunOutObject(int port, int lane, double eyeWidth, long equ) {
			this.portNum = port;
			this.laneNum = lane;
			this.eyeWidth = eyeWidth;
			this.receiverEqu = equ;
		}
	}

	/**
	 * Builds the UI without a device. Selecting nonLoopbackButton fires its change listener, which
	 * disables the user test pattern field until loopback mode is chosen.
	 */
	public PecSerDesEyePatternControl() {

		setAccessType(IDeviceAccess.PdeDeviceAccessType.EYE_DIAGRAM);
		runOutList = new ArrayList<RunOutObject>();
		initComponents();
		addActionListeners();

		nonLoopbackButton.setSelected(true);
		cursorEmphasisLevel1Button.setSelected(true);
		serdesDriveLevel1Button.setSelected(true);
	}

	/**
	 * this() must run first so every widget exists before initializeForm and the enable calls
	 * below touch them. Online, the proxy is set and the port map is read; offline, no proxy or
	 * port map is loaded and the form only shows a placeholder graph. The data list is stored for
	 * openEyeDiagram in both modes.
	 */
	public PecSerDesEyePatternControl(PdeDeviceKey Key, PdeDevice.PdeDeviceAccessMode devMode, ArrayList<Object> data)
			throws DeviceProxyException, PdeUnsupportedException,
			PdeUnknownPortConfigException, PdeUnknownDeviceException,
			RemoteException, PdeRegisterAccessException {
		this();

		this.deviceMode = devMode;
		this.deviceKey = Key;

		isCygnus = deviceKey.getDeviceFamily().equals(
				PdeDevice.PdeDeviceFamily.CygnusDeviceFamily);

		if (devMode != PdeDevice.PdeDeviceAccessMode.OFFLINE) {
			setDevice(PdeMgrFactory.getInstance().getDeviceManager()
					.getDevice(Key, devMode));

			if (isCygnus) {
				if (!(((PdeCygnusRemDevice) this.deviceProxy)
						.isActiveMgmtPortEnabled())
						&& !(((PdeCygnusRemDevice) this.deviceProxy)
								.isBaseMode())) {

					// management port disabled and not in base mode: no ports
					// to offer
					portInfoMap = new TreeMap<Integer, PdePortInfo>();
				} else {

					// Copies the remote device's port map into a TreeMap so the combo box lists
					// ports in ascending order. On Cygnus the non-VS ports are then added,
					// replacing any entry with the same port number.
					portInfoMap = new TreeMap<Integer, PdePortInfo>(
							PdeMgrFactory
									.getInstance()
									.getDeviceManager()
									.getDevice(deviceKey,
											PdeDevice.PdeDeviceAccessMode.REMOTE)
									.getPortInfoMap());
					HashMap<Integer, PdePortInfo> nonMgmtPorts = ((PdeCygnusRemDevice) this.deviceProxy)
							.getNonVSPortConfigMap();
					for (int port : nonMgmtPorts.keySet()) {
						portInfoMap.put(port, nonMgmtPorts.get(port));
					}
				}
			} else {
				portInfoMap = new TreeMap<Integer, PdePortInfo>(PdeMgrFactory
						.getInstance().getDeviceManager()
						.getDevice(deviceKey, PdeDevice.PdeDeviceAccessMode.REMOTE)
						.getPortInfoMap());
			}
			// initializeForm selects the first port and so runs portComboListener before
			// stPortsLinkWidthMap below is built; that first pass maps lanes while the width map
			// is still null.
			initializeForm();

			// map each port to its number of lanes (link-up plus unused)
			stPortsLinkWidthMap = new HashMap<Integer, Integer>();
			// The width stored here is what determineActualSerdes adds for each earlier port of
			// the same station. A fresh factory reads the lane status from the proxy, which is
			// fetched again by key and mode.
			factory = new PecGenericLaneStatusFactory();
			PdeDeviceProxy deviceProxy = PdeMgrFactory.getInstance()
					.getDeviceManager().getDevice(Key, devMode);
			ArrayList<PdeLaneStatusObj> list = factory
					.getLaneStatusObjects(deviceProxy);
			for (int i = 0; i < list.size(); i++) {
				PdeLaneStatusObj field = list.get(i);
				stPortsLinkWidthMap.put(field.getPortNum(),
						field.getNumLanesUp() + field.getNumUnused());

			}
		}
		this.data = data;

		// Offline there is no device, so all run buttons and saving are disabled and a placeholder
		// diamond is drawn. Its points are (-6,0), (0,1), (6,0), (0,-1) and back to (-6,0), and
		// the horizontal span of 12 matches the label.
		if (devMode == PdeDevice.PdeDeviceAccessMode.OFFLINE) {
			drawButton.setEnabled(false);
			cancelButon.setEnabled(false);
			autoCalibrateButton.setEnabled(false);
			minEyeButton.setEnabled(false);
			serdesEyePanel.saveButtonEnabled(false);

			XYSeries series = new XYSeries("list", false);
			series.add(-6, 0);
			series.add(0, 1);
			series.add(6, 0);
			series.add(0, -1);
			series.add(-6, 0);
			serdesEyePanel.drawGraph(series, "Eye width(picosecs)= 12");
		}

		// Default inputs: a 3 second sleep, the default hex test pattern, and an empty minimum
		// width that the min-eye button rejects until the user enters one.
		sleepIntervalField.setText(DEFAULT_SLEEP_INTERVAL + "");
		userTestPatternField.setText(DEFAULT_UTP);
		minWidthField.setText("");

		// For non-Cygnus devices, both branches end with the level radio buttons disabled. For
		// Cygnus they are enabled only when linkSpeed is not 1, matching the register helpers,
		// which ignore the buttons at speed 1 and use index 0.
		if (!isCygnus && linkSpeed != 1) {
			serdesDriveLevel1Button.setEnabled(false);
			serdesDriveLevel2Button.setEnabled(false);
			cursorEmphasisLevel1Button.setEnabled(false);
			cursorEmphasisLevel2Button.setEnabled(false);
		} else {
			serdesDriveLevel1Button.setEnabled(linkSpeed != 1);
			serdesDriveLevel2Button.setEnabled(linkSpeed != 1);
			cursorEmphasisLevel1Button.setEnabled(linkSpeed != 1);
			cursorEmphasisLevel2Button.setEnabled(linkSpeed != 1);
		}

	}

	/**
	 * Does nothing without a proxy, and disables the whole top panel when there are no ports. The
	 * combo listener is attached before setSelectedIndex(0), so the first port is processed once.
	 * The spinner listener is attached afterwards, so the spinner changes made during that pass do
	 * not reload the run parameters a second time.
	 */
	private void initializeForm() {
		if (deviceProxy == null)
			return;
		if (portInfoMap.size() == 0) {
			enableTopPanel(false);
			return;
		}

		for (int i : portInfoMap.keySet()) {
			portComboBox.addItem(i);
		}
		portComboBox.addActionListener(portComboListener);
		portComboBox.setSelectedIndex(0);
		serDesSpinner.addChangeListener(serdesSpinnerListener);
	}

	/**
	 * Creates and styles all widgets and lets the init* helpers build each sub-panel. It then
	 * stacks the warning, mode, parameters and buttons in one grid column, with a filler panel at
	 * gridx 2 spanning four rows and taking all extra width. The top section scrolls above a split
	 * divider placed 320 pixels down, with status and results below it.
	 */
	private void initComponents() {

		splitPane = new JSplitPane();
		splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);

		topPanel = new JPanel();
		bottomPanel = new JPanel();
		topScrollPane = new JScrollPane();

		Font font = UIConstants.SERDES_EYE_FONT_2;

		warningPanel = new JPanel();
		warningMessage = new JLabel(
				"<html><font color=Red>Warning!</font>&nbsp&nbsp&nbsp"
						+ "<font color='#CD5C5C'>Performing this test can sometimes lead to system "
						+ "instability after its completion; hence we recommend that you re-boot the system "
						+ "once done.</font></html>");

		modePanel = new JPanel();
		nonLoopbackButton = new JRadioButton("Non-Loopback Mode");
		loopbackButton = new JRadioButton("Enable Loopback Mode");
		modeButtonGroup = new ButtonGroup();

		parametersPanel = new JPanel();
		portLabel = new JLabel("Select a Port");
		portComboBox = new JComboBox<Integer>();
		serDesLabel = new JLabel("SerDes Select");
		serDesSpinner = new JSpinner();
		checkLaneReversedCheckBox = new JCheckBox("Check if lane is reversed");

		userTestPatternLabel = new JLabel("Phy User Test Pattern");
		userTestPatternField = new JTextField();
		sleepIntervalLabel = new JLabel("Sleep Interval (secs)");
		sleepIntervalField = new JFormattedTextField(NumberFormat.getInstance());

		minWidthParamPanel = new JPanel();
		minWidthLabel = new JLabel("Min Expected Eye Width (picoseconds)");
		minWidthField = new JFormattedTextField(NumberFormat.getInstance());
		minEyeRunAllCheckBox = new JCheckBox("Check to run test for all active lanes");

		cursorEmphasisPanel = new JPanel();
		cursorEmphasisLabel = new JLabel("Post Cursor Emphasis Level");
		cursorEmphasisSpinner = new JSpinner();
		cursorEmphasisLevel1Button = new JRadioButton("-6 dB");
		cursorEmphasisLevel2Button = new JRadioButton("-3.5 dB");
		emphasisButtonGroup = new ButtonGroup();

		serdesDriveLevelPanel = new JPanel();
		serdesDriveLevelLabel = new JLabel("Serdes Drive Level         ");
		serdesDriveLevelSpinner = new JSpinner();
		serdesDriveLevel1Button = new JRadioButton("-6 dB");
		serdesDriveLevel2Button = new JRadioButton("-3.5 dB");
		driveLevelButtonGroup = new ButtonGroup();

		receiverEqualizationLabel = new JLabel("Receiver Equalization");
		receiverEqualizationSpinner = new JSpinner();

		autoCalibratePanel = new JPanel();
		equilizationRangeStartLabel = new JLabel("Range for Receiver Equ.");
		equalizationRangeStartSpinner = new JSpinner();
		equilizationRangeEndLabel = new JLabel(" to ");
		equalizationRangeEndSpinner = new JSpinner();
		autoCalibRunAllCheckBox = new JCheckBox("Check to run test for all active lanes");

		buttonPanel = new JPanel();
		drawButton = new JButton("Click to Draw Eye");
		autoCalibrateButton = new JButton("Auto Calibrate");
		minEyeButton = new JButton("Min Eye Width Test");
		cancelButon = new JButton("Cancel");

		// Negative top and bottom insets pull the status rows 5 pixels closer at each edge.
		statusPanel = new JPanel() {
			@Override
			public Insets getInsets() {
				return new Insets(-5, 0, -5, 0);
			}
		};
		iterationStatusLabel = new JLabel("Iteration for ");
		iterationStatusValueLabel = new JLabel("        ");
		runTimeLabel = new JLabel("    Approx. run time ");
		runTimeValueLabel = new JLabel("           ");
		runStatusLabel = new JLabel("    Run Status - ");
		runStatusValueLabel = new JLabel("           ");

		serdesEyePanel = new SerdesEyeResultsPanel(this);

		portLabel.setFont(font);
		portComboBox.setFont(font);
		serDesLabel.setFont(font);
		serDesSpinner.setFont(font);
		checkLaneReversedCheckBox.setFont(font);
		userTestPatternLabel.setFont(font);
		userTestPatternField.setFont(font);
		sleepIntervalLabel.setFont(font);
		sleepIntervalField.setFont(font);
		minWidthLabel.setFont(font);
		minWidthField.setFont(font);
		minEyeRunAllCheckBox.setFont(font);
		cursorEmphasisLabel.setFont(font);
		cursorEmphasisSpinner.setFont(font);
		cursorEmphasisLevel1Button.setFont(font);
		cursorEmphasisLevel2Button.setFont(font);
		serdesDriveLevelLabel.setFont(font);
		serdesDriveLevelSpinner.setFont(font);
		serdesDriveLevel1Button.setFont(font);
		serdesDriveLevel2Button.setFont(font);
		receiverEqualizationLabel.setFont(font);
		receiverEqualizationSpinner.setFont(font);
		equilizationRangeStartLabel.setFont(font);
		equalizationRangeStartSpinner.setFont(font);
		equilizationRangeEndLabel.setFont(font);
		equalizationRangeEndSpinner.setFont(font);
		autoCalibRunAllCheckBox.setFont(font);

		portLabel.setForeground(UIConstants.DIM_GRAY);
		serDesLabel.setForeground(UIConstants.DIM_GRAY);
		checkLaneReversedCheckBox.setForeground(UIConstants.DIM_GRAY);
		userTestPatternLabel.setForeground(UIConstants.DIM_GRAY);
		sleepIntervalLabel.setForeground(UIConstants.DIM_GRAY);
		minWidthLabel.setForeground(UIConstants.DIM_GRAY);
		minEyeRunAllCheckBox.setForeground(UIConstants.DIM_GRAY);
		cursorEmphasisLabel.setForeground(UIConstants.DIM_GRAY);
		cursorEmphasisSpinner.setForeground(UIConstants.DIM_GRAY);
		cursorEmphasisLevel1Button.setForeground(UIConstants.DIM_GRAY);
		cursorEmphasisLevel2Button.setForeground(UIConstants.DIM_GRAY);
		serdesDriveLevelLabel.setForeground(UIConstants.DIM_GRAY);
		serdesDriveLevelSpinner.setForeground(UIConstants.DIM_GRAY);
		serdesDriveLevel1Button.setForeground(UIConstants.DIM_GRAY);
		serdesDriveLevel2Button.setForeground(UIConstants.DIM_GRAY);
		receiverEqualizationLabel.setForeground(UIConstants.DIM_GRAY);
		receiverEqualizationSpinner.setForeground(UIConstants.DIM_GRAY);
		equilizationRangeStartLabel.setForeground(UIConstants.DIM_GRAY);
		equalizationRangeStartSpinner.setForeground(UIConstants.DIM_GRAY);
		equilizationRangeEndLabel.setForeground(UIConstants.DIM_GRAY);
		equalizationRangeEndSpinner.setForeground(UIConstants.DIM_GRAY);
		autoCalibRunAllCheckBox.setForeground(UIConstants.DIM_GRAY);

		// initialize
		initTopPanel();
		initParametersPanel();
		initButtonPanel();
		initStatusPanel();
		initBottomPanel();

		((JSpinner.NumberEditor) serDesSpinner.getEditor())
				.getTextField().setHorizontalAlignment(JTextField.LEFT);
		((JSpinner.NumberEditor) cursorEmphasisSpinner.getEditor())
				.getTextField().setHorizontalAlignment(JTextField.LEFT);
		((JSpinner.NumberEditor) serdesDriveLevelSpinner.getEditor())
				.getTextField().setHorizontalAlignment(JTextField.LEFT);
		((JSpinner.NumberEditor) receiverEqualizationSpinner.getEditor())
				.getTextField().setHorizontalAlignment(JTextField.LEFT);
		((JSpinner.NumberEditor) equalizationRangeStartSpinner.getEditor())
				.getTextField().setHorizontalAlignment(JTextField.LEFT);
		((JSpinner.NumberEditor) equalizationRangeEndSpinner.getEditor())
				.getTextField().setHorizontalAlignment(JTextField.LEFT);

		topPanel.setBackground(UIConstants.WHITE);
		GridBagLayout gridbag1 = new GridBagLayout();
		GridBagConstraints gbc1 = new GridBagConstraints();

		topPanel.setLayout(gridbag1);
		gbc1.fill = GridBagConstraints.BOTH;
		gbc1.insets = new Insets(2, 4, 2, 4);
		gbc1.weightx = 0.0;
		gbc1.gridwidth = 1;

		// gridy 1 to 4 stack the four sections in column 0 with no horizontal weight, so they keep
		// their preferred width while the filler panel takes the rest.
		gbc1.gridy = 1;
		gridbag1.setConstraints(warningPanel, gbc1);
		topPanel.add(warningPanel);

		gbc1.gridy = 2;
		gridbag1.setConstraints(modePanel, gbc1);
		topPanel.add(modePanel);

		gbc1.gridy = 3;
		gridbag1.setConstraints(parametersPanel, gbc1);
		topPanel.add(parametersPanel);

		gbc1.gridy = 4;
		gridbag1.setConstraints(buttonPanel, gbc1);
		topPanel.add(buttonPanel);

		gbc1.gridy = 1;
		gbc1.gridx = 2;
		gbc1.gridheight = 4;
		gbc1.weightx = 1.0;
		gbc1.fill = GridBagConstraints.BOTH;
		JPanel panel = new JPanel();
		panel.setBackground(UIConstants.WHITE);
		gridbag1.setConstraints(panel, gbc1);
		topPanel.add(panel);

		topScrollPane.setViewportView(topPanel);

		splitPane.setTopComponent(topScrollPane);
		splitPane.setBottomComponent(bottomPanel);
		splitPane.setDividerLocation(320);

		setLayout(new BorderLayout());
		add(splitPane, BorderLayout.CENTER);

	}

	/**
	 * The trailing rigid area widens the mode panel to roughly the warning width: the warning
	 * width minus both button widths, minus the 50-pixel gap already inserted between the buttons.
	 */
	private void initTopPanel() {
		Font font = UIConstants.SERDES_EYE_FONT_2;

		warningPanel.setBackground(UIConstants.WHITE);
		warningMessage.setForeground(UIConstants.INDIAN_RED);
		warningMessage.setBackground(UIConstants.WHITE);
		BoxLayout warningLayout = new BoxLayout(warningPanel,
				BoxLayout.LINE_AXIS);
		warningPanel.setLayout(warningLayout);
		warningPanel.add(Box.createRigidArea(new Dimension(5, 0)));
		warningPanel.add(warningMessage);

		Border roundedBorder = BorderFactory.createLineBorder(UIConstants.GRAY);
		modePanel.setBorder(BorderFactory.createTitledBorder(roundedBorder,
				"Mode", TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, font));
		modePanel.setBackground(UIConstants.WHITE);
		nonLoopbackButton.setForeground(UIConstants.ROYAL_BLUE);
		nonLoopbackButton.setBackground(UIConstants.WHITE);
		loopbackButton.setForeground(UIConstants.ROYAL_BLUE);
		loopbackButton.setBackground(UIConstants.WHITE);
		modeButtonGroup.add(nonLoopbackButton);
		modeButtonGroup.add(loopbackButton);

		BoxLayout modeLayout = new BoxLayout(modePanel, BoxLayout.LINE_AXIS);
		modePanel.setLayout(modeLayout);

		modePanel.add(nonLoopbackButton);
		modePanel.add(Box.createRigidArea(new Dimension(50, 0)));
		modePanel.add(loopbackButton);
		modePanel.add(Box.createRigidArea(new Dimension(warningPanel
				.getPreferredSize().width
				- nonLoopbackButton.getPreferredSize().width
				- loopbackButton.getPreferredSize().width - 50, 0)));

	}

	/**
	 * The serdes spinner starts at 0 to 15, and portComboListener later narrows it to the lanes up
	 * on the port; receiver equalization is 0 to 15 to fit its 4-bit register field. The panel has
	 * two columns: port, lane, pattern, sleep and min-width options on the left; emphasis, drive,
	 * equalization and auto-calibrate options on the right.
	 */
	private void initParametersPanel() {

		serDesSpinnerModel = new SpinnerNumberModel(0, 0, 15, 1);
		serDesSpinner.setModel(serDesSpinnerModel);
		receiverEqualizationSpinnerModel = new SpinnerNumberModel(0, 0, 15, 1);
		receiverEqualizationSpinner.setModel(receiverEqualizationSpinnerModel);

		Font font = UIConstants.SERDES_EYE_FONT_2;

		Border roundedBorder = BorderFactory.createLineBorder(UIConstants.GRAY);
		parametersPanel
				.setBorder(BorderFactory.createTitledBorder(roundedBorder,
						"Serdes Eye Default Run Parameters",
						TitledBorder.DEFAULT_JUSTIFICATION,
						TitledBorder.DEFAULT_POSITION, font));
		parametersPanel.setBackground(UIConstants.WHITE_SMOKE);
		checkLaneReversedCheckBox.setBackground(UIConstants.WHITE_SMOKE);

		JPanel panel1 = new JPanel();
		JPanel panel2 = new JPanel();
		panel1.setBackground(UIConstants.WHITE_SMOKE);
		panel2.setBackground(UIConstants.WHITE_SMOKE);

		GridBagLayout gridbag1 = new GridBagLayout();
		GridBagConstraints gbc1 = new GridBagConstraints();

		panel1.setLayout(gridbag1);
		gbc1.fill = GridBagConstraints.BOTH;
		gbc1.insets = new Insets(2, 4, 2, 4);
		gbc1.weightx = 1.0;
		gbc1.gridwidth = 1;
		gridbag1.setConstraints(portLabel, gbc1);

		panel1.add(portLabel);

		// Each label takes RELATIVE or a single cell and its field takes REMAINDER, so every label
		// and field pair forms one row.
		gbc1.gridwidth = GridBagConstraints.REMAINDER;
		gridbag1.setConstraints(portComboBox, gbc1);
		panel1.add(portComboBox);

		gbc1.gridwidth = 1;
		gbc1.gridwidth = GridBagConstraints.RELATIVE;
		gridbag1.setConstraints(serDesLabel, gbc1);
		panel1.add(serDesLabel);

		gbc1.gridwidth = GridBagConstraints.REMAINDER;
		gridbag1.setConstraints(serDesSpinner, gbc1);
		panel1.add(serDesSpinner);

		gridbag1.setConstraints(checkLaneReversedCheckBox, gbc1);
		panel1.add(checkLaneReversedCheckBox);

		gbc1.gridwidth = 1;
		gbc1.gridwidth = GridBagConstraints.RELATIVE;
		gridbag1.setConstraints(userTestPatternLabel, gbc1);
		panel1.add(userTestPatternLabel);

		gbc1.gridwidth = GridBagConstraints.REMAINDER;
		gridbag1.setConstraints(userTestPatternField, gbc1);
		panel1.add(userTestPatternField);

		gbc1.gridwidth = 1;
		gbc1.gridwidth = GridBagConstraints.RELATIVE;
		gridbag1.setConstraints(sleepIntervalLabel, gbc1);
		panel1.add(sleepIntervalLabel);

		gbc1.gridwidth = GridBagConstraints.REMAINDER;
		gridbag1.setConstraints(sleepIntervalField, gbc1);
		panel1.add(sleepIntervalField);

		JPanel dummy1 = new JPanel();
		dummy1.setBackground(UIConstants.WHITE_SMOKE);
		gridbag1.setConstraints(dummy1, gbc1);
		panel1.add(dummy1);

		initMinEyeWidthTestParamsPanel();
		gridbag1.setConstraints(minWidthParamPanel, gbc1);
		panel1.add(minWidthParamPanel);

		GridBagLayout gridbag2 = new GridBagLayout();
		GridBagConstraints gbc2 = new GridBagConstraints();

		panel2.setLayout(gridbag2);
		gbc2.fill = GridBagConstraints.BOTH;
		gbc2.insets = new Insets(2, 4, 2, 4);
		gbc2.weightx = 1.0;

		initCursorEmphasisPanel();
		gbc2.gridwidth = GridBagConstraints.REMAINDER;
		gridbag2.setConstraints(cursorEmphasisPanel, gbc2);
		panel2.add(cursorEmphasisPanel);

		initDriveLevelPanel();
		gridbag2.setConstraints(serdesDriveLevelPanel, gbc2);
		panel2.add(serdesDriveLevelPanel);

		gbc2.gridwidth = GridBagConstraints.RELATIVE;
		gridbag2.setConstraints(receiverEqualizationLabel, gbc2);
		panel2.add(receiverEqualizationLabel);

		gbc2.gridwidth = GridBagConstraints.REMAINDER;
		gridbag2.setConstraints(receiverEqualizationSpinner, gbc2);
		panel2.add(receiverEqualizationSpinner);

		initAutoCalibrationPanel();
		gridbag2.setConstraints(autoCalibratePanel, gbc2);
		panel2.add(autoCalibratePanel);

		parametersPanel.setLayout(new GridLayout(0, 2));
		parametersPanel.add(panel1);
		parametersPanel.add(panel2);

	}

	/**
	 * The label spans two cells and the field ends the row, so the run-all checkbox sits alone on
	 * the next row.
	 */
	private void initMinEyeWidthTestParamsPanel() {
		minEyeRunAllCheckBox.setBackground(UIConstants.WHITE_SMOKE);
		Font font = UIConstants.SERDES_EYE_FONT_2;
		Border roundedBorder = BorderFactory.createLineBorder(UIConstants.GRAY);
		minWidthParamPanel
				.setBorder(BorderFactory
						.createTitledBorder(roundedBorder,
								"Minimum Eye Width Compliance Test Options",
								TitledBorder.DEFAULT_JUSTIFICATION,
								TitledBorder.DEFAULT_POSITION, font));
		minWidthParamPanel.setBackground(UIConstants.WHITE_SMOKE);

		minWidthField.setColumns(10);

		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();

		minWidthParamPanel.setLayout(gridbag);
		constraints.fill = GridBagConstraints.BOTH;
		constraints.insets = new Insets(2, 4, 2, 4);
		constraints.weightx = 1.0;

		constraints.gridwidth = 2;
		gridbag.setConstraints(minWidthLabel, constraints);
		minWidthParamPanel.add(minWidthLabel);

		constraints.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(minWidthField, constraints);
		minWidthParamPanel.add(minWidthField);

		constraints.gridwidth = 1;
		gridbag.setConstraints(minEyeRunAllCheckBox, constraints);
		minWidthParamPanel.add(minEyeRunAllCheckBox);
	}

	private void initCursorEmphasisPanel() {

		// 0 to 31 matches the 5-bit emphasis field, which getDefaultRunParams masks with 0x1F and
		// writeRunParameters clears with 31.
		cursorEmphasisSpinnerModel = new SpinnerNumberModel(0, 0, 31, 1);
		cursorEmphasisSpinner.setModel(cursorEmphasisSpinnerModel);
		cursorEmphasisLevel1Button.setBackground(UIConstants.WHITE_SMOKE);
		cursorEmphasisLevel2Button.setBackground(UIConstants.WHITE_SMOKE);
		emphasisButtonGroup.add(cursorEmphasisLevel1Button);
		emphasisButtonGroup.add(cursorEmphasisLevel2Button);

		Border roundedBorder = BorderFactory.createLineBorder(UIConstants.GRAY);
		cursorEmphasisPanel.setBorder(roundedBorder);
		cursorEmphasisPanel.setBackground(UIConstants.WHITE_SMOKE);

		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();

		cursorEmphasisPanel.setLayout(gridbag);
		constraints.fill = GridBagConstraints.BOTH;
		constraints.insets = new Insets(2, 4, 2, 4);
		constraints.weightx = 1.0;

		gridbag.setConstraints(cursorEmphasisLabel, constraints);
		cursorEmphasisPanel.add(cursorEmphasisLabel);

		constraints.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(cursorEmphasisSpinner, constraints);
		cursorEmphasisPanel.add(cursorEmphasisSpinner);

		constraints.gridwidth = GridBagConstraints.RELATIVE;
		gridbag.setConstraints(cursorEmphasisLevel1Button, constraints);
		cursorEmphasisPanel.add(cursorEmphasisLevel1Button);

		constraints.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(cursorEmphasisLevel2Button, constraints);
		cursorEmphasisPanel.add(cursorEmphasisLevel2Button);

	}

	private void initDriveLevelPanel() {

		// 0 to 31 matches the 5-bit drive strength field, read with mask 0x1F and cleared with 31
		// before writing.
		serDesDriveLevelSpinnerModel = new SpinnerNumberModel(0, 0, 31, 1);
		serdesDriveLevelSpinner.setModel(serDesDriveLevelSpinnerModel);
		serdesDriveLevel1Button.setBackground(UIConstants.WHITE_SMOKE);
		serdesDriveLevel2Button.setBackground(UIConstants.WHITE_SMOKE);
		driveLevelButtonGroup.add(serdesDriveLevel1Button);
		driveLevelButtonGroup.add(serdesDriveLevel2Button);

		Border roundedBorder = BorderFactory.createLineBorder(UIConstants.GRAY);
		serdesDriveLevelPanel.setBorder(roundedBorder);
		serdesDriveLevelPanel.setBackground(UIConstants.WHITE_SMOKE);

		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();

		serdesDriveLevelPanel.setLayout(gridbag);
		constraints.fill = GridBagConstraints.BOTH;
		constraints.insets = new Insets(2, 4, 2, 4);
		constraints.weightx = 1.0;

		gridbag.setConstraints(serdesDriveLevelLabel, constraints);
		serdesDriveLevelPanel.add(serdesDriveLevelLabel);

		constraints.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(serdesDriveLevelSpinner, constraints);
		serdesDriveLevelPanel.add(serdesDriveLevelSpinner);

		constraints.gridwidth = GridBagConstraints.RELATIVE;
		gridbag.setConstraints(serdesDriveLevel1Button, constraints);
		serdesDriveLevelPanel.add(serdesDriveLevel1Button);

		constraints.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(serdesDriveLevel2Button, constraints);
		serdesDriveLevelPanel.add(serdesDriveLevel2Button);

	}

	private void initAutoCalibrationPanel() {

		// The range spinners share the 0 to 15 span of the 4-bit equalization field; the
		// auto-calibrate handler refuses a range whose end is below its start.
		equalizationRangeStartSpinnerModel = new SpinnerNumberModel(0, 0, 15, 1);
		equalizationRangeStartSpinner.setModel(equalizationRangeStartSpinnerModel);
		equalizationRangeEndSpinnerModel = new SpinnerNumberModel(0, 0, 15, 1);
		equalizationRangeEndSpinner.setModel(equalizationRangeEndSpinnerModel);

		Font font = UIConstants.SERDES_EYE_FONT_2;

		autoCalibratePanel.setFont(font);
		equilizationRangeStartLabel.setFont(font);
		equalizationRangeStartSpinner.setFont(font);

		autoCalibratePanel.setForeground(UIConstants.DIM_GRAY);
		equilizationRangeStartLabel.setForeground(UIConstants.DIM_GRAY);
		equalizationRangeStartSpinner.setForeground(UIConstants.DIM_GRAY);

		autoCalibRunAllCheckBox.setBackground(UIConstants.WHITE_SMOKE);

		Border roundedBorder = BorderFactory.createLineBorder(UIConstants.GRAY);
		autoCalibratePanel.setBorder(BorderFactory.createTitledBorder(
				roundedBorder, "Auto-Calibrate Options",
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, font));
		autoCalibratePanel.setBackground(UIConstants.WHITE_SMOKE);
		equilizationRangeEndLabel.setHorizontalAlignment(JLabel.CENTER);

		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();

		autoCalibratePanel.setLayout(gridbag);
		constraints.fill = GridBagConstraints.BOTH;
		constraints.insets = new Insets(2, 4, 2, 4);
		constraints.weightx = 1.0;

		gridbag.setConstraints(equilizationRangeStartLabel, constraints);
		autoCalibratePanel.add(equilizationRangeStartLabel);

		gridbag.setConstraints(equalizationRangeStartSpinner, constraints);
		autoCalibratePanel.add(equalizationRangeStartSpinner);

		gridbag.setConstraints(equilizationRangeEndLabel, constraints);
		autoCalibratePanel.add(equilizationRangeEndLabel);

		gridbag.setConstraints(equalizationRangeEndSpinner, constraints);
		autoCalibratePanel.add(equalizationRangeEndSpinner);

		// A REMAINDER filler ends the first row, so the run-all checkbox starts a row of its own.
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.weightx = 1.0;
		JPanel dummyPanel = new JPanel();
		dummyPanel.setBackground(UIConstants.WHITE_SMOKE);
		gridbag.setConstraints(dummyPanel, constraints);
		autoCalibratePanel.add(dummyPanel);

		gridbag.setConstraints(autoCalibRunAllCheckBox, constraints);
		autoCalibratePanel.add(autoCalibRunAllCheckBox);

	}

	private void initButtonPanel() {

		Font font = UIConstants.SERDES_EYE_FONT_2;

		drawButton.setFont(font);
		autoCalibrateButton.setFont(font);
		minEyeButton.setFont(font);
		cancelButon.setFont(font);

		buttonPanel.setBackground(UIConstants.WHITE);
		drawButton.setBackground(UIConstants.AZURE);
		autoCalibrateButton.setBackground(UIConstants.AZURE);
		minEyeButton.setBackground(UIConstants.AZURE);
		cancelButon.setBackground(UIConstants.AZURE);

		buttonPanel.add(drawButton);
		buttonPanel.add(autoCalibrateButton);
		buttonPanel.add(minEyeButton);
		buttonPanel.add(cancelButon);

	}

	/**
	 * Three label pairs. The value labels are updated through the invokeLater setters, so the
	 * worker thread can report the iteration, the estimated run time and the status.
	 */
	private void initStatusPanel() {
		Font font = UIConstants.SERDES_EYE_FONT_1;

		iterationStatusLabel.setForeground(UIConstants.ROYAL_BLUE);
		iterationStatusValueLabel.setForeground(UIConstants.RED);

		runTimeLabel.setForeground(UIConstants.ROYAL_BLUE);
		runTimeValueLabel.setForeground(UIConstants.RED);

		runStatusLabel.setForeground(UIConstants.ROYAL_BLUE);
		runStatusValueLabel.setForeground(UIConstants.RED);

		iterationStatusLabel.setFont(font);
		iterationStatusValueLabel.setFont(font);

		runTimeLabel.setFont(font);
		runTimeValueLabel.setFont(font);

		runStatusLabel.setFont(font);
		runStatusValueLabel.setFont(font);

		JPanel panel1 = new JPanel();
		panel1.setBackground(UIConstants.LIGHT_GRAY);
		panel1.add(iterationStatusLabel);
		panel1.add(iterationStatusValueLabel);

		JPanel panel2 = new JPanel();
		panel2.setBackground(UIConstants.LIGHT_GRAY);
		panel2.add(runTimeLabel);
		panel2.add(runTimeValueLabel);

		JPanel panel3 = new JPanel();
		panel3.setBackground(UIConstants.LIGHT_GRAY);
		panel3.add(runStatusLabel);
		panel3.add(runStatusValueLabel);

		statusPanel.setBackground(UIConstants.LIGHT_GRAY);
		statusPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		statusPanel.add(panel1);
		statusPanel.add(panel2);
		statusPanel.add(panel3);

	}

	private void initBottomPanel() {

		bottomPanel.setLayout(new BorderLayout());
		bottomPanel.add(statusPanel, BorderLayout.NORTH);
		bottomPanel.add(serdesEyePanel, BorderLayout.CENTER);

	}

	private void addActionListeners() {

		// laneReversed feeds determineActualSerdes_Cyg, which counts lanes down from the end of
		// the port's lane range when it is set.
		checkLaneReversedCheckBox.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent event) {
				if (checkLaneReversedCheckBox.isSelected())
					laneReversed = true;
				else
					laneReversed = false;
			}
		});

		// Mouse handlers rather than an action listener: entering the button shows the normal
		// cursor during a run, and leaving it restores the wait cursor while draweyeClicked is
		// set.
		cancelButon.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
			}

			public void mousePressed(MouseEvent e) {
			}

			public void mouseExited(MouseEvent e) {
				if (draweyeClicked)
					setCursor(Cursor
							.getPredefinedCursor(Cursor.WAIT_CURSOR));
			}

			public void mouseEntered(MouseEvent e) {
				setCursor(Cursor.getDefaultCursor());
			}

			// Sets the flag the worker loops test and interrupts the worker. The property listener
			// then clears the registers and, seeing the flag, skips drawing results.
			public void mouseClicked(MouseEvent e) {
				operationCancelled = true;
				if(backgroundWorker != null)
					backgroundWorker.cancel(true);
			}
		});

		// The test pattern is written only by setRegisters in loopback mode, so its field is
		// editable only while loopback is selected.
		nonLoopbackButton.addChangeListener(new ChangeListener() {

			public void stateChanged(ChangeEvent e) {
				if (nonLoopbackButton.isSelected())
					userTestPatternField.setEnabled(false);
			}
		});

		loopbackButton.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (loopbackButton.isSelected())
					userTestPatternField.setEnabled(true);
			}
		});

		// Simple draw measures the spinner's lane once, so maxNumLanes is not set here. Register
		// and connection errors from validation or setup are logged.
		drawButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE,
						"Start draw........");
				serdesOperation = SERDES_EYE_OPERATION.SIMPLE_DRAW_EYE;

				try {
					PdeLogHandler.log(Level.INFO,
							PdeLogHandler.LoggerMode.FILE,
							"Try validating and reading data.....");
					if (validateAndReadData()) {
						PdeLogHandler
								.log(Level.INFO,
										PdeLogHandler.LoggerMode.FILE,
										"Data validated... prepare to draw.....");
						drawEye();
					}
				} catch (PdeRegisterAccessException prae) {
					PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, prae);
				} catch (RemoteException re) {
					PdeLogHandler
							.logError(PdeLogHandler.LoggerMode.BOTH,
									"PDE : Remote Exception",
									"Unable to connect to server.", re);
				} catch (DeviceProxyException dpe) {
					PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, dpe);
				} catch (InterruptedException ie) {
					PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, ie);
				}

			}
		});

		autoCalibrateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				serdesOperation = SERDES_EYE_OPERATION.AUTO_CALIBRATE;

				// The spinners hold Integer values, which are unboxed and widened into the long
				// range fields.
				autoCalibRERange1 = (Integer) equalizationRangeStartSpinner
						.getValue();
				autoCalibRERange2 = (Integer) equalizationRangeEndSpinner
						.getValue();

				autoCalibRunAll = autoCalibRunAllCheckBox.isSelected();
				if (autoCalibRERange2 < autoCalibRERange1) {
					PdeLogHandler
							.logError(PdeLogHandler.LoggerMode.BOTH,
									"PDE : Serdes Eye Error",
									"Auto calibrate range2 cannot be less than range1.");
					return;
				}

				// Only an explicit No aborts. Otherwise, run-all covers the serdes spinner maximum
				// + 1 lanes, which portComboListener set from the lanes up; 4 lanes up gives a
				// maximum of 3 and 4 passes.
				if (autoCalibRunAll) {
					int _result = JOptionPane
							.showConfirmDialog(
									PecFormManager.getMgr()
											.getMainApplicationForm(),
									"Autocalibrating for all lanes is a long running operation "
											+ "and may take a while to complete."
											+ Constants.NEWLINE
											+ "You also may have to reboot your system after the run completes."
											+ "Are you sure want to continue?",
									"Confirm", JOptionPane.YES_NO_OPTION);

					if (_result == JOptionPane.NO_OPTION)
						return;

					maxNumLanes = (Integer) serDesSpinnerModel.getMaximum() + 1;
				} else {
					maxNumLanes = 1;
				}
				try {
					if (validateAndReadData()) {
						drawEye();
					}
				} catch (PdeRegisterAccessException e) {
					PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, e);
				} catch (RemoteException e) {
					PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, e);
				} catch (DeviceProxyException e) {
					PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, e);
				} catch (InterruptedException e) {
					PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, e);
				}
			}

		});

		minEyeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				serdesOperation = SERDES_EYE_OPERATION.MIN_EYE_TEST;
				// An empty entry is rejected before parsing; the trimmed text is parsed as a whole
				// number of picoseconds.
				String strTemp = minWidthField.getText().trim();
				if (strTemp.equals("")) {
					PdeLogHandler
							.logError(PdeLogHandler.LoggerMode.BOTH,
									"PDE : Serdes Eye Error",
									"Please enter a valid value for min expected eye width.");
					return;
				}
				minTestPicoSecs = Long.parseLong(strTemp);

				minTestRunAll = minEyeRunAllCheckBox.isSelected();
				if (minTestRunAll) {
					int _result = JOptionPane
							.showConfirmDialog(
									PecFormManager.getMgr()
											.getMainApplicationForm(),
									"Min eye width test for all lanes is a long running operation "
											+ "and may take a while to complete."
											+ Constants.NEWLINE
											+ "You also may have to reboot your system after the run completes."
											+ "Are you sure want to continue?",
									"Confirm", JOptionPane.YES_NO_OPTION);

					if (_result == JOptionPane.NO_OPTION)
						return;

					maxNumLanes = (Integer) serDesSpinnerModel.getMaximum() + 1;
				} else {
					maxNumLanes = 1;
				}
				try {
					if (validateAndReadData()) {
						drawEye();
					}
				} catch (PdeRegisterAccessException e) {
					PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, e);
				} catch (RemoteException e) {
					PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, e);
				} catch (DeviceProxyException e) {
					PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, e);
				} catch (InterruptedException e) {
					PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, e);
				}

			}
		});

	}

	/**
	 * Reloads lane data for the newly selected port. The spinner is first forced to 0..0, so
	 * narrowing the maximum to numUp - 1 cannot leave an old lane selected. With no lanes up the
	 * range becomes -1..-1, the sentinel that disables the run buttons and that
	 * validateAndReadData rejects. Lane status comes from a fresh factory each time, and a failure
	 * leaves numUp at 0.
	 */
	private ActionListener portComboListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			serDesSpinnerModel.setMaximum(0);
			serDesSpinnerModel.setValue(0);
			int port = (Integer) portComboBox.getSelectedItem();

			ArrayList<PdeLaneStatusObj> list = null;
			try {
				PecGenericLaneStatusFactory f = new PecGenericLaneStatusFactory();
				list = f.getLaneStatusObjects(deviceProxy);

			} catch (Exception ex) {
				PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, ex);
			}
			int numUp = 0; // number of lanes up on the selected port
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					PdeLaneStatusObj field = list.get(i);

					if (field.getPortNum() == port) {
						numUp = field.getNumLanesUp();
						break;
					}
				}
			}

			// Use the max link speed if no lanes are up, otherwise the
			// current link speed would not be meaningful.
			if (numUp == 0) {
				linkSpeed = portInfoMap.get(port).getMaxLinkSpeed();
			} else {
				linkSpeed = portInfoMap.get(port).getLinkSpeed();
			}
			// Worked cases: 4 lanes up gives a maximum of 3 and a minimum of 0. 0 lanes up gives a
			// maximum of -1, and the else branch then sets the minimum and the value to -1.
			serDesSpinnerModel.setMaximum(numUp - 1);

			if (numUp > 0) { // specified port has lanes link-up
				serDesSpinnerModel.setMinimum(0);
				drawButton.setEnabled(true);
				cancelButon.setEnabled(true);
				autoCalibrateButton.setEnabled(true);
				minEyeButton.setEnabled(true);
				serdesEyePanel.saveButtonEnabled(true);

			} else { // specified port doesn't have any lanes link-up
				serDesSpinnerModel.setMinimum(-1);
				serDesSpinnerModel.setValue(-1);

				drawButton.setEnabled(false);
				cancelButon.setEnabled(false);
				autoCalibrateButton.setEnabled(false);
				minEyeButton.setEnabled(false);
				serdesEyePanel.saveButtonEnabled(false);

			}

			// With a real lane selected, Cygnus refreshes the level buttons for the new link
			// speed. The lane's current register values are then loaded into the spinners, and
			// read errors are only logged.
			if ((Integer) serDesSpinner.getValue() == -1) {
				serDesDriveLevelSpinnerModel.setValue(0);
				cursorEmphasisSpinnerModel.setValue(0);
				receiverEqualizationSpinnerModel.setValue(0);

			} else {
				if (isCygnus) {
					serdesDriveLevel1Button.setEnabled(linkSpeed != 1);
					serdesDriveLevel2Button.setEnabled(linkSpeed != 1);
					cursorEmphasisLevel1Button.setEnabled(linkSpeed != 1);
					cursorEmphasisLevel2Button.setEnabled(linkSpeed != 1);
				}

				try {
					getDefaultRunParams((Integer) serDesSpinnerModel.getValue());
				} catch (PdeRegisterAccessException e1) {
					PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, e1);
				} catch (RemoteException e1) {
					PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, e1);
				} catch (DeviceProxyException e1) {
					PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, e1);
				}
			}
		}
	};

	/**
	 * Each lane change reloads that lane's drive, emphasis and equalization into the spinners, or
	 * zeroes them for the -1 no-lane sentinel.
	 */
	private ChangeListener serdesSpinnerListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			if ((Integer) serDesSpinnerModel.getValue() == -1) {
				serDesDriveLevelSpinnerModel.setValue(0);
				cursorEmphasisSpinnerModel.setValue(0);
				receiverEqualizationSpinnerModel.setValue(0);

			} else {
				try {
					getDefaultRunParams((Integer) serDesSpinner.getValue());
				} catch (PdeRegisterAccessException e1) {
					PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, e1);
				} catch (RemoteException e1) {
					PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, e1);
				} catch (DeviceProxyException e1) {
					PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, e1);
				}
			}
		}
	};

	/**
	 * Reads the current drive strength, emphasis and receiver equalization of one lane and shows
	 * them in the spinners. It sets portSel and stationSel before mapping the lane, because
	 * determineActualSerdes reads those fields. Each read failure is reported and ends the method,
	 * so later fields and the spinners are left unchanged.
	 */
	private void getDefaultRunParams(int serdes)
			throws PdeRegisterAccessException, RemoteException,
			DeviceProxyException {

		long regAddr = 0;
		long value = 0;
		long baseAddr = 0;
		long mask = 0;
		int shift = 0;
		int tmpPortSel = (Integer) portComboBox.getSelectedItem();
		// Four ports per station: port 6 is station 1, with base 0x4000.
		int tmpStationSel = tmpPortSel / 4;
		portSel = tmpPortSel;
		stationSel = tmpStationSel;
		int tmpActualSerdesSel = (isCygnus ? determineActualSerdes_Cyg(serdes,
				tmpStationSel, tmpPortSel) : determineActualSerdes(serdes));
		// Non-Cygnus worked case: actual lane 6 gives quad 1 and position 2 in the quad, so drive
		// level is read from 0xB88 plus the base, bits 16 to 20. Cygnus takes the quad from lane %
		// 16.
		int tmpQuadSel = tmpActualSerdesSel / 4;
		int serdesinQuad = (isCygnus ? ((tmpActualSerdesSel % 16) / 4)
				: tmpActualSerdesSel - 4 * tmpQuadSel);

		long driveStrengthMask = 0x1F; // 5bits
		long emphasisLevelMask = 0x1F;
		long rcrvrEqlztnMask = 0xF; // 4bits

		baseAddr = stationBaseAddresses[tmpStationSel];

		try {
			regAddr = (isCygnus ? determineSerdesDriveLevel()
					: serdesDriveLevelRegs[tmpQuadSel]);

			regAddr += baseAddr;
			value = deviceProxy.readMmapRegisterDirect(regAddr);

			// On Cygnus this subtraction changes tmpPortSel itself to the port's position in its
			// station (port 6 becomes 2). The emphasis read below reuses that value as its byte
			// index.
			mask = (isCygnus ? (tmpPortSel -= tmpStationSel * 4) : serdesinQuad);
			shift = 8;
			value &= (driveStrengthMask << mask * shift);
			prevDriveShiftValue = (value >> (mask * shift));

		} catch (Exception e) {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH,
					"PDE : Register Read Error",
					"There is a problem reading Drive Strength register 0x"
							+ Long.toHexString(regAddr)
							+ ". Please make sure that the device is okay.");
			return;
		}

		try {
			regAddr = isCygnus ? determineEmphasisLevel()
					: XmitPostCursorEmphLevelRegs[tmpQuadSel];

			regAddr += baseAddr;
			value = deviceProxy.readMmapRegisterDirect(regAddr);
			mask = (isCygnus ? tmpPortSel : serdesinQuad);
			shift = 8;
			value &= (emphasisLevelMask << mask * shift);
			prevEmphasisLevelValue = (value >> (mask * shift));
		} catch (Exception e) {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH,
					"PDE : Register Reaad Error",
					"There is a problem reading Emphasis Level register 0x"
							+ Long.toHexString(regAddr)
							+ ". Please make sure that the device is okay.");
			return;
		}

		try {
			// Equalization is a 4-bit field: lane 11 selects the second register (11 / 8 = 1) with
			// a shift of 11 % 8 * 4 = 12.
			regAddr = isCygnus ? RcvrEqualizationRegs[tmpActualSerdesSel % 16 / 8]
					: RcvrEqualizationRegs[tmpActualSerdesSel / 8];
			regAddr += baseAddr;
			value = deviceProxy.readMmapRegisterDirect(regAddr);
			shift = 4;
			value &= (rcrvrEqlztnMask << (tmpActualSerdesSel % 8 * shift));
			prevEqualizationValue = (value >> (tmpActualSerdesSel % 8 * shift));
		} catch (Exception e) {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH,
					"PDE : Register Read Error",
					"There is a problem reading Receiver Equalization register "
							+ Long.toHexString(regAddr)
							+ ". Please make sure that the device is okay.");
			return;
		}

		// Values are applied only when they fit the spinner's maximum, so a register field above
		// 31 or 15 leaves the spinner as it was.
		long maximum = (Integer) ((SpinnerNumberModel) serdesDriveLevelSpinner
				.getModel()).getMaximum();

		if (prevDriveShiftValue <= maximum)
			serdesDriveLevelSpinner.setValue((int) prevDriveShiftValue);

		maximum = (Integer) ((SpinnerNumberModel) cursorEmphasisSpinner
				.getModel()).getMaximum();
		if (prevEmphasisLevelValue <= maximum)
			cursorEmphasisSpinner.setValue((int) prevEmphasisLevelValue);

		// Both branches apply the same bound; they differ only in whether the spinner currently
		// holds an Integer or a Long.
		if (receiverEqualizationSpinner.getValue() instanceof Integer) {
			int rcvValue = (Integer) ((SpinnerNumberModel) receiverEqualizationSpinner
					.getModel()).getMaximum();
			if (prevEqualizationValue <= rcvValue)
				receiverEqualizationSpinner.setValue((int) prevEqualizationValue);
		}

		if (receiverEqualizationSpinner.getValue() instanceof Long) {
			long rcvValue = (Integer) ((SpinnerNumberModel) receiverEqualizationSpinner
					.getModel()).getMaximum();
			if (prevEqualizationValue <= rcvValue)
				receiverEqualizationSpinner.setValue((int) prevEqualizationValue);

		}
	}

	/**
	 * Copies the form into the fields the run uses and derives the addresses. It returns false
	 * after reporting when no device list or proxy exists, no port is chosen, or the lane is the
	 * -1 sentinel. It ends with determinePhaseShiftValues, so drawEye can rely on phaseShiftReg
	 * and the shift bits for the first lane.
	 */
	private boolean validateAndReadData() throws PdeRegisterAccessException,
			RemoteException, DeviceProxyException {

		if (PecFormManager.getMgr().getDeviceExplorer().getRemoteDeviceList() == null) {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH,
					"PDE : Error Drawing Eye",
					"There are no BRCM devices available on the system.");
			return false;
		}

		if (deviceProxy == null) {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH,
					"Please select a device first.");
			return false;
		}
		String strTemp = portComboBox.getSelectedItem().toString();
		if (strTemp == null || strTemp.equals("")) {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH,
					"Please select a station.");
			cleanup();
			return false;
		}
		serdesSel = (Integer) serDesSpinner.getValue();
		if (serdesSel == -1) {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH,
					"Invalid Serdes!");
			return false;
		}

		// An empty sleep field falls back to 3 seconds.
		if (sleepIntervalField.getText().equals(""))
			sleepInterval = DEFAULT_SLEEP_INTERVAL;
		else
			sleepInterval = Integer.parseInt(sleepIntervalField.getText()
					.toString());
		if (nonLoopbackButton.isSelected())
			loopbackEnabled = false;
		else
			loopbackEnabled = true;
		// Port 9 gives station 2, base 0x8000 and a UTP enable register at 0x8228.
		portSel = Integer.parseInt(strTemp);
		stationSel = portSel / 4;
		stationBaseAddr = stationBaseAddresses[stationSel];
		utpEnableReg = stationBaseAddr + UTP_ENABLE_REG;

		if (isCygnus) {
			actualSerdesSel = determineActualSerdes_Cyg(serdesSel, stationSel,
					portSel);

			// Cygnus quads repeat every 16 lanes: actual lane 21 gives 21 % 16 = 5, which is quad
			// 1.
			quadSel = ((actualSerdesSel % 16) / 4);
		} else {
			actualSerdesSel = determineActualSerdes(serdesSel);
			quadSel = actualSerdesSel / 4;
		}

		updateStatusMsg("Reading parameters...");
		// The pattern is parsed as hex, and an empty field uses DEFAULT_UTP.
		String utpString = userTestPatternField.getText().trim();
		if (!utpString.matches("\\p{XDigit}*"))
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.UI,
					"Enter a valid hex value in the User Test Pattern field.");
		if (utpString.equals(""))
			utpInt = Long.parseLong(DEFAULT_UTP, 16);
		else
			utpInt = Long.parseLong(utpString, 16);
		// Spinner values may arrive as Long or as Integer; each instanceof branch copies the
		// matching type into the long field.
		Object hexVal = serdesDriveLevelSpinner.getValue();
		if (hexVal instanceof Long)
			driveStrength = (Long) hexVal;
		if (hexVal instanceof Integer)
			driveStrength = (Integer) hexVal;

		hexVal = cursorEmphasisSpinner.getValue();
		if (hexVal instanceof Long)
			emphasisLevel = (long) (Long) hexVal;
		if (hexVal instanceof Integer)
			emphasisLevel = (Integer) hexVal;

		hexVal = receiverEqualizationSpinner.getValue();
		if (hexVal instanceof Long)
			rcvrEqlztn = (long) (Long) hexVal;
		if (hexVal instanceof Integer)
			rcvrEqlztn = (Integer) hexVal;
		// The port's position in its station picks the loopback bit: port 6 gives case 2 and the
		// mask 0x100.
		switch (portSel % 4) {
		case 0:
			loopbackmask = (int) PORT0_ENABLE_LOOP_BACK_MASK;
			break;
		case 1:
			loopbackmask = (int) PORT1_ENABLE_LOOP_BACK_MASK;
			break;
		case 2:
			loopbackmask = (int) PORT2_ENABLE_LOOP_BACK_MASK;
			break;
		case 3:
			loopbackmask = (int) PORT3_ENABLE_LOOP_BACK_MASK;
			break;
		}
		updateStatusMsg("Reading parameters... DONE");
		determinePhaseShiftValues(actualSerdesSel);
		return true;
	}

	/**
	 * Maps a port-relative lane to a device lane on Cygnus through the port configuration table.
	 * The station's 2-bit configuration code is read from register 0x300 at bit station * 2; if
	 * the read returns -1, the code stays 0. The lookup key joins the hex device id, the hex code
	 * and the station with colons, and the entry matching the port supplies its lane range.
	 */
	private int determineActualSerdes_Cyg(int tmpSerdesSel, int tmpStationSel,
			int tmpPortSel) throws PdeRegisterAccessException,
			RemoteException, DeviceProxyException {
		long portConfigInt = 0;
		int actual = tmpSerdesSel;
		if (stPortsLinkWidthMap == null)
			return -1;

		long mask, shift, value;

		mask = 0x3;
		value = deviceProxy.readMmapRegisterDirect(0x300);

		if (value != -1) {
			shift = (byte) (((byte) tmpStationSel) * 2);
			portConfigInt = (value & (mask << shift));
			portConfigInt >>= shift;
		}

		String key = Integer.toHexString(deviceKey.getPdeDevType()
				.getDeviceId())
				+ ":"
				+ Long.toHexString(portConfigInt)
				+ ":"
				+ Integer.toString(tmpStationSel);

		PdePortConfigObj[] portConfigArr = (PdePortConfigObj[]) PdeMgrFactory
				.getInstance().getPortCfgMgr().getObjectByKey(key);
		PdePortConfigObj obj = null;
		for (int i = 0; i < portConfigArr.length; i++) {
			if (portConfigArr[i].getPortNum() == tmpPortSel) {
				obj = portConfigArr[i];
				break;
			}
		}

		// A range such as 8-11 maps lane 2 to 10, or to 11 - 2 = 9 when the lane is marked
		// reversed. A single number maps every lane to that number.
		String[] lanes = (obj.getLanes()).split("-");
		if (lanes.length == 2) {
			if (laneReversed) {
				actual = Integer.parseInt(lanes[1]) - tmpSerdesSel;
			} else {
				actual = tmpSerdesSel + Integer.parseInt(lanes[0]);
			}
		} else {
			actual = Integer.parseInt(lanes[0]);
		}
		return actual;
	}

	/**
	 * Maps a port-relative lane to a device lane by adding the widths of those ports in the same
	 * station that the key iteration visits before it reaches portSel. Without the width map, the
	 * lane is returned unchanged.
	 */
	private int determineActualSerdes(int tmpSerdesSel) {
		boolean is12portmode = false;
		int count = 0, actual = tmpSerdesSel;
		if (stPortsLinkWidthMap != null) {
			count = 0;

			// on these chips the lanes of station 1 start after 8 lanes
			if ((deviceKey.getChipDeviceId() == 34340
					|| deviceKey.getChipDeviceId() == 34326
					|| deviceKey.getChipDeviceId() == 34322)
					&& stationSel == 1) {
				count = 8;
			}

			if (deviceKey.getChipDeviceId() == 34354) {
				int laneCount = 0;

				int noOfPorts = stPortsLinkWidthMap.size();

				// sum the lane widths when four ports are present
				if (noOfPorts == 4) {
					laneCount = 0;

					for (int p : stPortsLinkWidthMap.keySet())
						laneCount += stPortsLinkWidthMap.get(p);
				}

				// four ports spanning 12 lanes means 12 port mode
				if (laneCount == 12)
					is12portmode = true;
			}

			// Worked case with widths 4, 4 and 2 for ports 0, 1 and 2: port 2 lane 1 adds 8 when
			// ports 0 and 1 are visited first, giving 9. In 12-port mode each 2-lane port visited
			// adds 2 more, so widths 4, 4, 2, 2 and port 3 lane 0 give 4 + 4 + 2 + 2 = 12.
			if (stPortsLinkWidthMap.size() > 0) {
				for (int p : stPortsLinkWidthMap.keySet()) {
					if (p / 4 == stationSel) {
						if (p == portSel)
							break;
						count += stPortsLinkWidthMap.get(p);

						if (is12portmode)
							if (stPortsLinkWidthMap.get(p) == 2) {
								count = count + 2;
							}
					}
				}
			}

			actual = count + tmpSerdesSel;
		}
		return actual;
	}

	/**
	 * Each lane owns a 4-bit group in one of two phase-shift registers: lanes 0 to 7 in the first,
	 * and lanes 8 to 15 in the second at (lane - 8) * 4. Lane 10 gives cdrShift 8, forward bit 9,
	 * backward bit 8, and register 0xBC0 plus the station base. Cygnus lanes are taken modulo 16
	 * first.
	 */
	private void determinePhaseShiftValues(int actualSerdesSel) {
		int tmpActualSerdes = isCygnus ? actualSerdesSel % 16
				: actualSerdesSel;

		if (tmpActualSerdes <= 7) {
			cdrShift = 4 * tmpActualSerdes;
			forwardshiftValue = (4 * tmpActualSerdes + 1);
			backwardshiftValue = (4 * tmpActualSerdes);
			phaseShiftReg = PHASE_SHIFT_REGISTER0;
		} else {
			cdrShift = 4 * tmpActualSerdes - 32;
			forwardshiftValue = (4 * tmpActualSerdes - 32 + 1);
			backwardshiftValue = (4 * tmpActualSerdes - 32);
			phaseShiftReg = PHASE_SHIFT_REGISTER1;
		}
		phaseShiftReg = phaseShiftReg + stationBaseAddr;

	}

	/**
	 * Runs on the event thread: it prepares the UI and the registers, starts the worker, and
	 * attaches the listener that finishes the run. The listener is added after execute, but the
	 * worker's DONE state change is posted to the event thread, which is busy in this call, so it
	 * cannot be delivered before the listener exists.
	 */
	private void drawEye() throws RemoteException,
			PdeRegisterAccessException, DeviceProxyException,
			InterruptedException {

		PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE,
				"init flags....");
		// The flags are reset before the controls are disabled, so a cancel from an earlier run
		// does not stop this one.
		operationCancelled = false;
		draweyeClicked = true;
		enableDisableControls(false);

		runOutList.clear();
		serdesEyePanel.getRunParamsTableModel().clearRows();
		serdesEyePanel.getLaneResultTableModel().clearRows();
		serdesEyePanel.resetGraph();

		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		PecFormManager.getMgr().setStateMessage("Determining Eye width...");
		PecFormManager.getMgr().setProgressVisible(true);

		updateStatusMsg("Writing registers to start test...");

		// In loopback mode the port loopback and test pattern are set up first. A -1 result has
		// already been reported and cleaned up, so the run stops here. The serdes select then
		// points the quad at the first lane.
		if (loopbackEnabled) {
			int rc = setRegisters(loopbackmask, utpInt);
			if (rc == -1)
				return;

			setSerdesSelect();
		}
		// Drive, emphasis and equalization are written here once, for the first lane; the per-lane
		// loops in the worker do not write drive or emphasis again.
		writeRunParameters(driveStrength, emphasisLevel, rcvrEqlztn);
		updateStatusMsg("Determining eye width");

		PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE,
				"Preparing to execute background task.....");
		backgroundWorker = new SwingWorker<Void, Void>() {

			@Override
			protected Void doInBackground() throws Exception {
				PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE,
						"Starting background run.......");

				int incrementIndex;
				PecFormManager.getMgr().setProgressPercent(5);
				try {
					switch (serdesOperation) {
					case SIMPLE_DRAW_EYE:
						PdeLogHandler.log(Level.INFO,
								PdeLogHandler.LoggerMode.FILE, "SIMPLE DRAW");
						updateIterationStatus("Lane " + serdesSel);
						updateStatusMsg("Determining eye width for lane "
								+ serdesSel);

						// Estimated time for one lane: with a 3 second sleep, (25 * 3 + 3) * 2 =
						// 156 seconds.
						int avgTime = (int) computeAvgTimeToComplete();
						updateAvgCompletionTime(avgTime);

						// Progress increment per step in a single-lane run.
						incrementIndex = 20;
						RunOutObject obj = determineEyeWidth(incrementIndex);
						obj.laneNum = serdesSel;
						runOutList.add(obj);

						break;
					case AUTO_CALIBRATE:
						PdeLogHandler.log(Level.INFO,
								PdeLogHandler.LoggerMode.FILE, "AUTO CALIB");
						// Progress is spread over lanes plus equalization values. 4 lanes and a
						// range of 0 to 3 give 90 / 8 = 11, and each determineEyeWidth step then
						// gets 11 / 4 = 2.
						incrementIndex = 90
								/ (int) (maxNumLanes
										+ (autoCalibRERange2 - autoCalibRERange1) + 1);
						int shiftVal = 0;
						HashMap<Integer, RunOutObject> tmpMap = new HashMap<Integer, RunOutObject>();
						long origREqu = 0;

						avgTime = (int) computeAvgTimeToComplete();
						avgTime *= maxNumLanes + 1;
						updateAvgCompletionTime(avgTime);

						// Each pass remaps the lane and retargets the serdes select and the
						// phase-shift bits. It then sweeps the equalization range for that lane
						// and keeps the best result.
						for (int j = 0; j < maxNumLanes
								&& !operationCancelled; j++) {
							int serdes = 0;

							if (autoCalibRunAll) {
								serdes = j;

							} else {
								serdes = serdesSel;
							}
							if (isCygnus)
								actualSerdesSel = determineActualSerdes_Cyg(
										serdes, stationSel, portSel);
							else
								actualSerdesSel = determineActualSerdes(serdes);

							quadSel = (isCygnus ? ((actualSerdesSel % 16) / 4)
									: actualSerdesSel / 4);

							if (loopbackEnabled)
								setSerdesSelect();
							determinePhaseShiftValues(actualSerdesSel);

							long rcvrEquBaseAddr = (isCygnus ? RcvrEqualizationRegs[actualSerdesSel % 16 / 8]
									: RcvrEqualizationRegs[actualSerdesSel / 8]);
							rcvrEquBaseAddr += stationBaseAddr;
							// 4 bits of receiver equalization per serdes
							shiftVal = actualSerdesSel % 8 * 4;

							origREqu = deviceProxy
									.readMmapRegisterDirect(rcvrEquBaseAddr);
							long regVal = origREqu;
							// mask holds the field's current bits so they can be cleared before
							// the new value is ORed in; regVal is restored from the original word
							// after each measurement.
							long mask = regVal & (15 << shiftVal);
							for (long i = autoCalibRERange1; i <= autoCalibRERange2
									&& !operationCancelled; i++) {
								// rcvrEqlztn is set before measuring because determineEyeWidth
								// copies it into the result's receiverEqu.
								rcvrEqlztn = i;
								long tmpRcrvrEqlztn = rcvrEqlztn << shiftVal;

								regVal = regVal & ~mask;
								tmpRcrvrEqlztn = (regVal | tmpRcrvrEqlztn);
								deviceProxy.writeMmapRegister(rcvrEquBaseAddr,
										tmpRcrvrEqlztn);
								prevEqualizationValue = rcvrEqlztn;

								updateIterationStatus("Lane " + serdes
										+ ", Rcvr Equ " + rcvrEqlztn);
								updateStatusMsg("Determining eye width for lane "
										+ serdes);

								obj = determineEyeWidth(incrementIndex / 4);
								obj.laneNum = serdes;
								tmpMap.put((int) i, obj);

								regVal = origREqu;

							}
							// Picks the equalization value with the widest eye, with ties keeping
							// the first key visited, and appends that result to runOutList.
							int maxRE = -1;
							double maxPS = 0;
							for (int equ : tmpMap.keySet()) {
								if (maxRE == -1) {
									maxRE = equ;
									maxPS = tmpMap.get(equ).eyeWidth;
								}

								if (maxPS < tmpMap.get(equ).eyeWidth) {
									maxPS = tmpMap.get(equ).eyeWidth;
									maxRE = equ;
								}
							}
							runOutList.add(tmpMap.get(maxRE));
							tmpMap.clear();
						}
						break;
					case MIN_EYE_TEST:
						PdeLogHandler.log(Level.INFO,
								PdeLogHandler.LoggerMode.FILE, "MIN EYE ");
						// 4 lanes give 90 / 4 = 22, so each determineEyeWidth step advances
						// progress by 22 / 4 = 5.
						incrementIndex = 90 / maxNumLanes;
						avgTime = (int) computeAvgTimeToComplete();
						avgTime *= maxNumLanes + 1;
						updateAvgCompletionTime(avgTime);

						for (int j = 0; j < maxNumLanes
								&& !operationCancelled; j++) {
							int serdes;

							if (minTestRunAll)
								serdes = j;
							else
								serdes = serdesSel;
							actualSerdesSel = (isCygnus ? determineActualSerdes_Cyg(
									serdes, stationSel, portSel)
									: determineActualSerdes(serdes));

							quadSel = (isCygnus ? ((actualSerdesSel % 16) / 4)
									: actualSerdesSel / 4);

							if (loopbackEnabled)
								setSerdesSelect();
							determinePhaseShiftValues(actualSerdesSel);
							updateIterationStatus("Lane " + serdes);
							updateStatusMsg("Determining eye width for lane "
									+ serdes);

							obj = determineEyeWidth(incrementIndex / 4);
							obj.laneNum = serdes;
							runOutList.add(obj);
						}
						break;
					}
				} catch (Exception ex) {
					// Any exception in a pass ends the whole operation after logging, leaving
					// runOutList with the lanes finished so far.
					PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, ex);
				}
				PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE,
						"background task complete????");

				return null;
			}

			// Runs on the event thread after the worker finishes or is cancelled. Only the
			// cancelled case shows a message box, and cleanup restores the cursor and the
			// controls.
			@Override
			protected void done() {
				PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE,
						"Background task done...");

				if (isCancelled()) {
					PdeLogHandler.log(Level.INFO,
							PdeLogHandler.LoggerMode.FILE,
							"Background task cancelled....");

					PecFormManager.getMgr().setStatusMessageBoxMessage(
							"Operation stopped by the user!");

					PecFormManager.getMgr().showStatusMessageBox(true, 1000);
				}
				cleanup();
			}

			@Override
			protected void process(List<Void> chunks) {
				super.process(chunks);

			}

		};

		backgroundWorker.execute();
		backgroundWorker.addPropertyChangeListener(new PropertyChangeListener() {

			// Finishes the run when the worker reaches DONE. It restores the registers for the
			// mode used, shows results unless the run was cancelled, resets progress and controls,
			// and reports the final status. Register errors here are only logged, so a register
			// failure does not stop the UI from being restored.
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getPropertyName().equalsIgnoreCase("state")) {
					if (evt.getNewValue() == javax.swing.SwingWorker.StateValue.DONE) {
						updateStatusMsg("Clearing registers...");

						try {
							if (loopbackEnabled)
								clearRegisters();
							else
								clearRegisters_NonLB();
						} catch (PdeRegisterAccessException prae) {
							PdeLogHandler.log(Level.WARNING,
									PdeLogHandler.LoggerMode.FILE, prae);
						} catch (RemoteException re) {
							PdeLogHandler.log(Level.WARNING,
									PdeLogHandler.LoggerMode.FILE, re);
						} catch (DeviceProxyException dpe) {
							PdeLogHandler.log(Level.WARNING,
									PdeLogHandler.LoggerMode.FILE, dpe);
						}

						PdeLogHandler.log(Level.INFO,
								PdeLogHandler.LoggerMode.FILE,
								"?? OP CANCELLED ?? " + operationCancelled);

						if (!operationCancelled)
							displayRunResults();

						PecFormManager.getMgr().resetProgress();
						cleanup(); // this will reset the cursor, and re-enable
									// all the controls.

						if (operationCancelled) {
							PdeLogHandler
									.log(Level.INFO,
											PdeLogHandler.LoggerMode.FILE,
											"## CANCELLED ## -- in bgWorker prop change listener... update status msg....");
							updateStatusMsg("Operation cancelled by user.");
						} else
							updateStatusMsg("Serdes test complete.");

					}

				}

			}
		});
	}

	/**
	 * Puts the port into loopback and selects the test pattern source. The loopback register is
	 * cleared, written with the port's mask, read back and shifted right by (port % 4) * 4. After
	 * a 2 second wait the shifted value must equal 9, or the method reports, cleans up and returns
	 * -1. The pattern is then written, and bit 28 + quadSel is set after clearing the top four
	 * bits, so quad 2 sets bit 30.
	 */
	private int setRegisters(int loopbackmask, long utpInt)
			throws RemoteException, DeviceProxyException,
			PdeRegisterAccessException, InterruptedException {

		deviceProxy.writeMmapRegister(stationBaseAddr + ENABLE_LOOP_BACK_REG,
				0);

		long value = loopbackmask;
		deviceProxy.writeMmapRegister(stationBaseAddr + ENABLE_LOOP_BACK_REG,
				value);

		long reg = deviceProxy
				.readMmapRegisterDirect(stationBaseAddr + ENABLE_LOOP_BACK_REG);

		reg = reg >> ((portSel % 4) * 4);
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
		}

		if (reg != 9) {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH,
					"Failed to set port in loop back mode.");
			cleanup();
			return -1;
		}

		// Pick the UTP
		deviceProxy.writeMmapRegister(stationBaseAddr + PHY_UTP_REGISTER,
				utpInt);

		// Set selected quad as UTP source.
		reg = deviceProxy.readMmapRegisterDirect(utpEnableReg);
		reg &= 0x0FFFFFFF;
		reg |= (1 << (28 + quadSel));

		deviceProxy.writeMmapRegister(utpEnableReg, reg);
		return 0;
	}

	/**
	 * Ends a non-loopback run: zeroes the whole phase-shift register and clears this port's error
	 * count byte.
	 */
	private void clearRegisters_NonLB() throws RemoteException,
			DeviceProxyException, PdeRegisterAccessException {
		deviceProxy.writeMmapRegister(phaseShiftReg, 0);
		resetErrorCount_NonLB();
	}

	/**
	 * Ends a loopback run in a fixed order. First a CDR reset; then the error counter is restarted
	 * by clearing and setting the quad's source bit; a warning is raised if bits 16 to 23 of the
	 * serdes select register still count errors. Finally the phase shift is zeroed, the source
	 * bits are cleared, loopback is turned off and the pattern is zeroed.
	 */
	private void clearRegisters() throws RemoteException,
			DeviceProxyException, PdeRegisterAccessException {

		cdrReset();

		// Set selected Quad as no utp source.
		// Clear UTP_SRC_SEL
		long reg = deviceProxy.readMmapRegisterDirect(utpEnableReg);
		reg &= 0x0FFFFFFF;

		deviceProxy.writeMmapRegister(utpEnableReg, reg);

		// Reset error Count
		reg = deviceProxy.readMmapRegisterDirect(utpEnableReg);
		reg &= 0x0FFFFFFF;
		reg |= (1 << (28 + quadSel));
		deviceProxy.writeMmapRegister(utpEnableReg, reg);

		long errorRegVal = deviceProxy
				.readMmapRegisterDirect(stationBaseAddr + SerdesSelRegisters[quadSel]);
		long error = errorRegVal & 0xff0000;
		error >>= 16;
		if (error > 0) {
			PdeLogHandler
					.logError(
							PdeLogHandler.LoggerMode.BOTH,
							"The device still shows some errors due to which you may get a bad eye. Rebooting your system might help.");
		}

		deviceProxy.writeMmapRegister(phaseShiftReg, 0);

		// Clear the UTP source bits.
		reg = deviceProxy.readMmapRegisterDirect(utpEnableReg);
		reg &= 0x0FFFFFFF;
		deviceProxy.writeMmapRegister(utpEnableReg, reg);

		deviceProxy.writeMmapRegister(stationBaseAddr + ENABLE_LOOP_BACK_REG,
				0);
		deviceProxy.writeMmapRegister(stationBaseAddr + PHY_UTP_REGISTER, 0);

	}

	/**
	 * Zeroes the phase-shift register, then leaves only bit cdrShift + 2 set; lane 3 gives
	 * cdrShift 12 and the value 0x4000. Callers read this word back and OR in their shift bit.
	 */
	private void cdrReset() throws RemoteException,
			DeviceProxyException {
		deviceProxy.writeMmapRegister(phaseShiftReg, 0);
		long val = 1 << (cdrShift + 2);
		deviceProxy.writeMmapRegister(phaseShiftReg, val);
	}

	/**
	 * Restarts the loopback error counter by clearing all four source bits and then setting bit 28
	 * + quadSel again.
	 */
	private void resetErrorCount() throws RemoteException,
			DeviceProxyException, PdeRegisterAccessException {

		// Reset Error count.
		long reg = deviceProxy.readMmapRegisterDirect(utpEnableReg);
		reg &= 0x0FFFFFFF;
		deviceProxy.writeMmapRegister(utpEnableReg, reg);

		reg = deviceProxy.readMmapRegisterDirect(utpEnableReg);
		reg &= 0x0FFFFFFF;
		reg |= (1 << (28 + quadSel));
		deviceProxy.writeMmapRegister(utpEnableReg, reg);
	}

	private void resetErrorCount_NonLB() throws RemoteException,
			DeviceProxyException, PdeRegisterAccessException {
		long addr = stationBaseAddr + PORT_RCVR_ERROR_COUNT_REGISTER;

		// each port has an 8-bit error count, located relative to its station
		long reg = deviceProxy.readMmapRegisterDirect(addr);
		int basePort = stationSel * 4;
		if (basePort == 0)
			basePort = 4;
		// Each port has an 8-bit error count. For station 0 basePort becomes 4 so the modulo does
		// not divide by zero. For station 1, port 6 gives 6 % 4 = 2, which is bits 16..23.
		long mask = reg & (0xFF << (portSel % basePort) * 8);
		// mask holds the port's current count bits, so the AND with its complement zeroes only
		// that byte before the write back.
		reg &= ~mask;
		deviceProxy.writeMmapRegister(addr, reg);
	}

	/**
	 * Writes the lane's position within its quad into bits 24 and 25 of the quad's select
	 * register. Non-Cygnus lane 6 is quad 1, position 2, so 0x2000000 goes into 0x23C plus the
	 * station base.
	 */
	private void setSerdesSelect() throws PdeRegisterAccessException,
			RemoteException, DeviceProxyException {
		int serdesinQuad = (isCygnus ? ((actualSerdesSel % 16) % 4)
				: actualSerdesSel - 4 * quadSel);

		long reg = deviceProxy.readMmapRegisterDirect(stationBaseAddr
				+ SerdesSelRegisters[quadSel]);
		reg &= ~0x3000000L;

		reg |= ((long) serdesinQuad << 24);
		deviceProxy.writeMmapRegister(stationBaseAddr
				+ SerdesSelRegisters[quadSel], reg);
	}

	/**
	 * Writes drive strength and emphasis into their 5-bit fields and, except during
	 * auto-calibrate, receiver equalization into its 4-bit field, each by read, clear field, OR
	 * and write. A field is written only when the requested value differs from its cached prev*
	 * value. Non-Cygnus fields sit at the byte for the lane's position in its quad; Cygnus fields
	 * sit at the byte for the port's position in its station, in the register chosen by link speed
	 * and radio button.
	 */
	private void writeRunParameters(long driveStrength, long emphasisLevel,
			long rcrvrEqlztn) throws PdeRegisterAccessException,
			RemoteException, DeviceProxyException {
		int serdesinQuad = (isCygnus ? ((actualSerdesSel % 16) % 4)
				: actualSerdesSel - 4 * quadSel);
		long regAddr = 0;
		int shiftVal = 0;
		long mask = 0;
		long regVal = 0;

		if (driveStrength != prevDriveShiftValue) {
			shiftVal = (isCygnus ? (portSel - stationSel * 4) * 8
					: serdesinQuad * 8);

			regAddr = (isCygnus ? determineSerdesDriveLevel()
					: serdesDriveLevelRegs[quadSel]);

			regAddr += stationBaseAddr;
			// Worked case, non-Cygnus lane 5: quad 1, position 1, shift 8, register 0xB88 plus the
			// base. A drive value of 12 becomes 0xC00, ORed in after bits 8 to 12 are cleared.
			driveStrength = driveStrength << shiftVal;
			regVal = deviceProxy.readMmapRegisterDirect(regAddr);

			mask = regVal & (31 << shiftVal);
			regVal = regVal & (~mask);
			driveStrength = (isCygnus ? (regVal | driveStrength)
					: regVal | driveStrength);
			deviceProxy.writeMmapRegister(regAddr, driveStrength);
			prevDriveShiftValue = driveStrength;
		}

		if (emphasisLevel != prevEmphasisLevelValue) {

			shiftVal = (isCygnus ? (portSel - stationSel * 4) * 8
					: serdesinQuad * 8);

			emphasisLevel = emphasisLevel << shiftVal;
			regAddr = (isCygnus ? determineEmphasisLevel()
					: XmitPostCursorEmphLevelRegs[quadSel]);

			regAddr += stationBaseAddr;
			regVal = deviceProxy.readMmapRegisterDirect(regAddr);

			mask = regVal & (31 << shiftVal);
			regVal = regVal & (~mask);
			emphasisLevel = (isCygnus ? (regVal | emphasisLevel)
					: regVal | emphasisLevel);
			deviceProxy.writeMmapRegister(regAddr, emphasisLevel);
			prevEmphasisLevelValue = emphasisLevel;
		}

		if (serdesOperation != SERDES_EYE_OPERATION.AUTO_CALIBRATE) { // auto
																		// calibration
																		// writes
																		// receiver
																		// equ
																		// itself
			if (rcrvrEqlztn != prevEqualizationValue) {
				// Lane 11 shifts by 12 into the second equalization register.
				shiftVal = (actualSerdesSel % 8 * 4);
				rcrvrEqlztn = rcrvrEqlztn << shiftVal;

				regAddr = (isCygnus ? RcvrEqualizationRegs[actualSerdesSel % 16 / 8]
						: RcvrEqualizationRegs[actualSerdesSel / 8]);
				regAddr += stationBaseAddr;

				regVal = deviceProxy.readMmapRegisterDirect(regAddr);
				mask = regVal & (15 << shiftVal);

				regVal = regVal & (~mask);
				rcrvrEqlztn = (regVal | rcrvrEqlztn);
				deviceProxy.writeMmapRegister(regAddr, rcrvrEqlztn);
				prevEqualizationValue = rcrvrEqlztn;
			}
		}
	}

	/**
	 * Cygnus drive register by link speed and level button: speed 1 uses 0xB8C; otherwise the -6
	 * dB button picks 0xB90 and the -3.5 dB button picks 0xB94.
	 */
	private long determineSerdesDriveLevel() {
		long reg = 0l;

		int index = 0;
		if (linkSpeed == 1)
			index = 0;
		else
			index = serdesDriveLevel1Button.isSelected() ? 1 : 2;

		reg = SerdesDriveLevelRegs_Cyg[index];
		return reg;
	}

	/**
	 * Cygnus emphasis register by link speed and level button: speed 1 uses 0xB98; otherwise the
	 * -6 dB button picks 0xB9C and the -3.5 dB button picks 0xBA0.
	 */
	private long determineEmphasisLevel() {
		long reg = 0l;

		int index = 0;
		if (linkSpeed == 1)
			index = 0;
		else
			index = cursorEmphasisLevel1Button.isSelected() ? 1 : 2;
		reg = XmitPostCursorEmphLevelRegs_Cyg[index];

		return reg;
	}

	/**
	 * Restores the idle state after a run or an early failure. It is called from the validation
	 * and setRegisters failures, from the worker's done and from the DONE listener, so it can run
	 * more than once per run.
	 */
	private void cleanup() {
		PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE,
				"Performing cleanup operations......");
		setCursor(Cursor.getDefaultCursor());
		enableDisableControls(true);
		draweyeClicked = false;
		PecFormManager.getMgr().showStatusMessageBox(false);
	}

	/**
	 * Keeps the cancel button in whatever state it had, because enableTopPanel sets it along with
	 * everything else; disabling the form for a run therefore leaves an enabled cancel button
	 * usable.
	 */
	private void enableDisableControls(boolean isEnabled) {
		boolean cancelState = cancelButon.isEnabled();
		enableTopPanel(isEnabled);
		cancelButon.setEnabled(cancelState);
		serdesEyePanel.saveButtonEnabled(isEnabled);
		serdesEyePanel.graphPanelDisabled(isEnabled);
	}

	/**
	 * The pattern field is touched only in loopback mode, so after a non-loopback run it keeps the
	 * disabled state its mode listener gave it.
	 */
	private void enableTopPanel(boolean isEnabled) {
		drawButton.setEnabled(isEnabled);
		autoCalibrateButton.setEnabled(isEnabled);
		minEyeButton.setEnabled(isEnabled);
		cancelButon.setEnabled(isEnabled);

		portComboBox.setEnabled(isEnabled);
		serDesSpinner.setEnabled(isEnabled);

		checkLaneReversedCheckBox.setEnabled(isEnabled);

		if (loopbackEnabled)
			userTestPatternField.setEnabled(isEnabled);
		sleepIntervalField.setEnabled(isEnabled);

		minWidthField.setEnabled(isEnabled);
		minEyeRunAllCheckBox.setEnabled(isEnabled);

		cursorEmphasisSpinner.setEnabled(isEnabled);
		serdesDriveLevelSpinner.setEnabled(isEnabled);

		if (isCygnus && linkSpeed > 1) { // if NOT cygnus, then these
											// should be disabled all the
											// time. If cygnus and link
											// speed is >1, then they
											// should be enabled
			cursorEmphasisLevel1Button.setEnabled(isEnabled);
			cursorEmphasisLevel2Button.setEnabled(isEnabled);
			serdesDriveLevel1Button.setEnabled(isEnabled);
			serdesDriveLevel2Button.setEnabled(isEnabled);
		}

		receiverEqualizationSpinner.setEnabled(isEnabled);

		equalizationRangeStartSpinner.setEnabled(isEnabled);
		equalizationRangeEndSpinner.setEnabled(isEnabled);
		autoCalibRunAllCheckBox.setEnabled(isEnabled);
	}

	/**
	 * Restores a saved run from data in the order dumpData wrote it; index 0 is the device key, so
	 * reading starts at 1. Each restored spinner is pinned by setting its minimum, maximum and
	 * value to the saved number with step 0, so the user sees it but cannot change it. Each value
	 * is also added as a row to the run-parameter table, and any exception stops the restore and
	 * is shown in the UI.
	 */
	public void openEyeDiagram() {

		serdesEyePanel.getRunParamsTableModel().clearRows();
		serdesEyePanel.getLaneResultTableModel().clearRows();

		PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE,
				"READING EYE FILE DATA......" + data.size() + " items....");
		PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE,
				"Serdes op  -  " + data.get(1));
		PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE,
				"loopback  -  " + data.get(2));
		PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE,
				"Port  -  " + data.get(3));
		PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE,
				"Serdes  -  " + data.get(4));
		PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE,
				"Sleep  -  " + data.get(5));
		PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE,
				"UTP  -  " + data.get(6));
		PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE,
				"cursor  -  " + data.get(7));
		PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE,
				"eq range  -  " + data.get(8));
		PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE,
				"drive level  -  " + data.get(9));
		PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE,
				"min eye width -  " + data.get(10));
		PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE,
				"Serdes op  -  " + data.get(11));
		if (data != null && data.size() > 0) {
			try {
				int i = 1;
				SERDES_EYE_OPERATION op = (SERDES_EYE_OPERATION) data.get(i++);

				boolean lbEnabled = Boolean.parseBoolean(data.get(i++)
						.toString());

				PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE,
						"loopback Enabled = " + lbEnabled);
				if (lbEnabled)
					loopbackButton.setSelected(true);
				else
					nonLoopbackButton.setSelected(true);

				// i stays at 3 for the port, and each later read pre-increments: lane is index 4,
				// sleep 5, pattern 6, emphasis 7, equalization 8 and drive 9.
				int value = Integer.parseInt(data.get(i).toString());
				portComboBox.removeAllItems();
				portComboBox.addItem(value);
				portComboBox.setSelectedIndex(0);
				PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE,
						"Port = " + portComboBox.getSelectedItem());

				RunParamsTableModel runParamsModel = serdesEyePanel
						.getRunParamsTableModel();
				String[] rowData = new String[runParamsModel.getColumnCount()];
				rowData[0] = "Port";
				rowData[1] = value + "";
				runParamsModel.addData(rowData);

				value = Integer.parseInt(data.get(++i).toString());
				serDesSpinnerModel.setValue(value);
				serDesSpinnerModel.setMaximum(value);
				serDesSpinnerModel.setMinimum(value);
				serDesSpinnerModel.setStepSize(0);

				rowData = new String[runParamsModel.getColumnCount()];
				rowData[0] = "Lane#";
				rowData[1] = value + "";
				runParamsModel.addData(rowData);

				sleepIntervalField.setText(data.get(++i).toString());

				userTestPatternField.setText(data.get(++i).toString());

				rowData = new String[runParamsModel.getColumnCount()];
				rowData[0] = "User Test Pattern";
				rowData[1] = userTestPatternField.getText();
				runParamsModel.addData(rowData);

				value = Integer.parseInt(data.get(++i).toString());
				cursorEmphasisSpinnerModel.setValue(value);
				cursorEmphasisSpinnerModel.setMaximum(value);
				cursorEmphasisSpinnerModel.setMinimum(value);
				cursorEmphasisSpinnerModel.setStepSize(0);

				rowData = new String[runParamsModel.getColumnCount()];
				rowData[0] = "Emphasis Level";
				rowData[1] = value + "";
				runParamsModel.addData(rowData);

				// Auto-calibrate runs saved a start-end range string such as 2-5; other runs saved
				// a single equalization number.
				String strTemp = data.get(++i).toString();
				rowData = new String[runParamsModel.getColumnCount()];
				if (op == SERDES_EYE_OPERATION.AUTO_CALIBRATE) {
					String[] arr = strTemp.split("-");

					value = Integer.parseInt(arr[0]);
					equalizationRangeStartSpinnerModel.setMaximum(value);
					equalizationRangeStartSpinnerModel.setMinimum(value);
					equalizationRangeStartSpinnerModel.setValue(value);

					value = Integer.parseInt(arr[1]);
					equalizationRangeEndSpinnerModel.setMaximum(value);
					equalizationRangeEndSpinnerModel.setMinimum(value);
					equalizationRangeEndSpinnerModel.setValue(value);

					rowData[0] = "Receiver Equ. Range";
					rowData[1] = arr[0] + " to " + arr[1];
				} else {
					value = Integer.parseInt(strTemp);
					equalizationRangeEndSpinnerModel.setMaximum(value);
					equalizationRangeEndSpinnerModel.setMinimum(value);
					equalizationRangeEndSpinnerModel.setValue(value);

					rowData[0] = "Receiver Equ.";
					rowData[1] = value + "";
				}
				runParamsModel.addData(rowData);

				value = Integer.parseInt(data.get(++i).toString());
				serDesDriveLevelSpinnerModel.setValue(value);
				serDesDriveLevelSpinnerModel.setMaximum(value);
				serDesDriveLevelSpinnerModel.setMinimum(value);
				serDesDriveLevelSpinnerModel.setStepSize(0);

				rowData = new String[runParamsModel.getColumnCount()];
				rowData[0] = "Drive Strength";
				rowData[1] = value + "";
				runParamsModel.addData(rowData);

				// The min width is present only for MIN_EYE_TEST, matching dumpData, so it shifts
				// the indexes of the lane result fields that follow.
				if (op == SERDES_EYE_OPERATION.MIN_EYE_TEST) {
					minWidthField.setText(data.get(++i).toString());

					rowData = new String[runParamsModel.getColumnCount()];
					rowData[0] = "Min. Expected Eye Width";
					rowData[1] = minWidthField.getText();
					runParamsModel.addData(rowData);
				}
				runParamsModel.fireTableDataChanged();

				LaneResultTableModel laneResultModel = serdesEyePanel
						.getLaneResultTableModel();
				laneResultModel.clearRows();

				switch (op) {
				case SIMPLE_DRAW_EYE:
					serdesEyePanel.setLaneResultsHeaderString(1, "Eye Width");
					serdesEyePanel.setLaneResultColumnVisible(2, false);
					break;
				case AUTO_CALIBRATE:
					serdesEyePanel.setLaneResultsHeaderString(1,
							"Best Eye Width");
					serdesEyePanel.setLaneResultsHeaderString(2,
							"Receiver Equ. Value");
					serdesEyePanel.setLaneResultColumnVisible(2, true);
					break;
				case MIN_EYE_TEST:
					serdesEyePanel.setLaneResultsHeaderString(1, "Eye Width");
					serdesEyePanel.setLaneResultsHeaderString(2, "Pass/Fail");
					serdesEyePanel.setLaneResultColumnVisible(2, true);
					break;
				}

				// The last four items are the lane, the eye width, the equalization or pass/fail
				// text, and the XY series.
				rowData = new String[laneResultModel.getColumnCount()];
				rowData[0] = data.get(++i).toString();
				rowData[1] = data.get(++i).toString();
				rowData[2] = data.get(++i).toString();

				dataList = (XYSeries) data.get(++i);

				laneResultModel.addData(rowData);
				laneResultModel.fireTableDataChanged();
				serdesEyePanel.setSelectedRow(0);
			} catch (Exception e) {
				PdeLogHandler.logError(PdeLogHandler.LoggerMode.UI, e);
			}
		}
	}

	/**
	 * Measures one lane, with the shift bits and registers already prepared. It steps the forward
	 * bit until errors appear, refines the error point with bit cdrShift, resets the CDR and the
	 * error count, then does the same with the backward bit and bit cdrShift + 1. The width is
	 * (forward + backward) * 6 picoseconds, so 5 and 4 refined steps give 54; on an exception the
	 * result keeps port 0 and width 0.
	 */
	private RunOutObject determineEyeWidth(int progressIncrementFactor) {

		XYSeries forwardShiftErrorCount = new XYSeries(
				"Forward Shift Error Count", false);
		XYSeries backwardShiftErrorCount = new XYSeries(
				"Backward Shift Error Count", false);
		RunOutObject obj = new RunOutObject(0, 0, 0, 0);

		double maxBackShift = 0;
		double maxForwShift = 0;
		try {
			cdrReset();
			long reg = deviceProxy
					.readMmapRegisterDirect(phaseShiftReg);
			// The OR keeps the reset bit that cdrReset left set while adding the forward step bit.
			long value = 1 << forwardshiftValue;
			reg |= value;

			updateStatusMsg("About to begin forward phase shift");
			forwardShiftErrorCount = findFirstErrorLocation(reg,
					progressIncrementFactor, "Forward phase shift ");
			PecFormManager.getMgr().setProgressIncrement(
					progressIncrementFactor);
			updateStatusMsg("Forward phase shift done...");
			updateStatusMsg("Determining actual error location..");
			// locate the actual error position only if an error was found
			// within MAX_ITERATIONS
			if (forwardShiftErrorCount.getItemCount() != MAX_ITERATIONS) {
				reg = deviceProxy
						.readMmapRegisterDirect(phaseShiftReg);
				value = 1 << cdrShift;
				reg |= value;

				// this returns the *number* of positions that should be shifted
				// to reach the actual error position during shifting
				// to the right
				maxForwShift = determineActualErrorLocation(reg, sleepInterval,
						forwardShiftErrorCount);
			}
			PecFormManager.getMgr().setProgressIncrement(
					progressIncrementFactor);

			updateStatusMsg("Resetting error count");

			// The error count is cleared between directions, so the backward search starts from
			// zero.
			cdrReset();
			if (loopbackEnabled)
				resetErrorCount();
			else
				resetErrorCount_NonLB();
			reg = deviceProxy
					.readMmapRegisterDirect(phaseShiftReg);
			value = 1 << backwardshiftValue;
			reg |= value;

			updateStatusMsg("About to begin backward phase shift...");
			backwardShiftErrorCount = findFirstErrorLocation(reg,
					progressIncrementFactor, "Backward phase shift ");
			PecFormManager.getMgr().setProgressIncrement(
					progressIncrementFactor);

			updateStatusMsg("Backward phase shift... done");

			// locate the actual error position only if an error was found
			// within MAX_ITERATIONS
			if (backwardShiftErrorCount.getItemCount() != MAX_ITERATIONS) {
				reg = deviceProxy
						.readMmapRegisterDirect(phaseShiftReg);
				value = 1 << (cdrShift + 1);
				reg |= value;

				updateStatusMsg("Determining actual error location..");
				maxBackShift = determineActualErrorLocation(reg, sleepInterval,
						backwardShiftErrorCount);
			}

			obj = new RunOutObject(portSel, 0,
					((maxForwShift + maxBackShift) * 6), rcvrEqlztn);

			PecFormManager.getMgr().setProgressIncrement(
					progressIncrementFactor);
		} catch (Exception ex) {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, ex);
		}
		return obj;
	}

	/**
	 * Each iteration writes stepVal to the phase-shift register, waits sleepInterval seconds and
	 * appends (step, error count). It stops on the first non-zero count, on cancellation (after a
	 * CDR reset), or after MAX_ITERATIONS writes. An error on the 8th write therefore returns 8
	 * points, the last one non-zero.
	 */
	private XYSeries findFirstErrorLocation(long stepVal,
			int progressIncrementFactor, String baseMsg) {
		XYSeries list = new XYSeries("", false);
		long error = 0;
		int step = 0, i = 0;
		try {
			while (error == 0 && i < MAX_ITERATIONS) {

				if (backgroundWorker.isCancelled()) {
					PdeLogHandler
							.log(Level.INFO,
									PdeLogHandler.LoggerMode.FILE,
									"## CANCELLED ## -- in findFirstErrorLocation... do cdrReset() and update status msg....");
					cdrReset();
					updateStatusMsg(baseMsg + "Operation cancelled by user!"
							+ i);
					break;
				}

				deviceProxy.writeMmapRegister(phaseShiftReg,
						stepVal);
				updateStatusMsg(baseMsg + "iteration #" + i);

				try {
					Thread.sleep(sleepInterval * 1000);
				} catch (InterruptedException e) {
					// do nothing
				}

				if (loopbackEnabled) {
					long errorRegVal = deviceProxy
							.readMmapRegisterDirect(stationBaseAddr
									+ SerdesSelRegisters[quadSel]);
					error = errorRegVal & 0xff0000;
					error >>= 16;
				} else {
					long errorRegVal = deviceProxy
							.readMmapRegisterDirect(stationBaseAddr
									+ PORT_RCVR_ERROR_COUNT_REGISTER);
					int shiftval = 0;
					// Non-loopback count byte: station 0 uses port * 8, and other stations use
					// (port % (4 * station)) * 8, so port 9 in station 2 reads bits 8 to 15.
					if (stationSel == 0) {
						shiftval = portSel * 8;
					} else {
						shiftval = (portSel % (4 * stationSel)) * 8;
					}
					error = errorRegVal & (0xFF << shiftval);
					error >>= shiftval;
				}

				list.add(step++, error);
				i++;
				PecFormManager.getMgr().setProgressIncrement(
						progressIncrementFactor);
			}
		} catch (Exception ex) {
			PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, ex);
		}

		if (i == MAX_ITERATIONS) {
			updateStatusMsg(baseMsg + "No error detected.");
		} else
			updateStatusMsg(baseMsg + "Error detected!");
		return list;
	}

	/**
	 * Walks back from the last step. Each pass writes stepVal, clears the error count, waits and
	 * reads it again; it stops at the first zero count and otherwise drops one trailing point.
	 * From 8 points: index 7 errors (nothing removed), index 6 errors (point 7 removed), index 5
	 * reads zero, and 7 is returned. Exceptions are logged and the walk continues.
	 */
	private int determineActualErrorLocation(long stepVal, int sleepInterval,
			XYSeries list) {
		long error = 0;

		for (int i = list.getItemCount() - 1; i >= 0; i--) {
			try {
				deviceProxy.writeMmapRegister(phaseShiftReg,
						stepVal);
				if (loopbackEnabled) {
					resetErrorCount();
				} else {
					resetErrorCount_NonLB();
				}

				try {
					Thread.sleep(sleepInterval * 1000);
				} catch (InterruptedException e) {
				}

				if (loopbackEnabled) {
					long errorRegVal = deviceProxy
							.readMmapRegisterDirect(stationBaseAddr
									+ SerdesSelRegisters[quadSel]);
					error = errorRegVal & 0xff0000;
					error >>= 16;
				} else {
					long errorRegVal = deviceProxy
							.readMmapRegisterDirect(stationBaseAddr
									+ PORT_RCVR_ERROR_COUNT_REGISTER);
					int basePort = stationSel * 4;
					if (basePort == 0)
						basePort = 4;
					int shiftval = (portSel % basePort) * 8;
					error = errorRegVal & (0xFF << shiftval);
					error >>= shiftval;
				}

				if (error == 0) // first zero value found, so quit the loop
					break;

				if (i + 1 < list.getItemCount()) // remove just one item
					list.remove(i + 1);

			} catch (Exception ex) {
				Constants.LOGGER.info("message - " + ex.getMessage());
			}
		}
		return list.getItemCount();
	}

	/**
	 * Collects the run parameters and the selected lane result for saving.
	 */
	@Override
	public ArrayList<Object> dumpData() {
		// The logged values mirror what is stored in the list below.
		PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE,
				"DUMPING EYE DATA TO FILE......");
		PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE,
				"Proxy  -  " + deviceProxy.getKey().getFullName());
		PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE,
				"Serdes op  -  " + serdesOperation);
		PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE,
				"loopback  -  " + loopbackButton.isSelected());
		PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE,
				"Port  -  " + portComboBox.getSelectedItem().toString());
		PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE,
				"Serdes  -  " + serDesSpinner.getValue().toString());
		PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE,
				"Sleep  -  " + sleepIntervalField.getText());
		PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE,
				"UTP  -  " + userTestPatternField.getText());
		PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE,
				"cursor  -  " + cursorEmphasisSpinner.getValue().toString());
		PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE,
				"drive level  -  "
						+ serdesDriveLevelSpinner.getValue().toString());
		PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE,
				"min eye width -  " + minWidthField.getText());

		data = new ArrayList<Object>();
		data.add(deviceProxy.getKey());
		data.add(serdesOperation);
		data.add(loopbackButton.isSelected() + "");
		data.add(portComboBox.getSelectedItem().toString());
		data.add(serDesSpinner.getValue().toString());
		data.add(sleepIntervalField.getText());
		data.add(userTestPatternField.getText());
		data.add(cursorEmphasisSpinner.getValue().toString());
		// Item 8 is the start-end range for auto-calibrate and the single equalization value
		// otherwise. Item 10 exists only for MIN_EYE_TEST, which is where openEyeDiagram expects
		// it.
		if (serdesOperation == SERDES_EYE_OPERATION.AUTO_CALIBRATE)
			data.add(equalizationRangeStartSpinner.getValue().toString() + "-"
					+ equalizationRangeEndSpinner.getValue().toString());
		else
			data.add(receiverEqualizationSpinner.getValue().toString());
		data.add(serdesDriveLevelSpinner.getValue().toString());
		if (serdesOperation == SERDES_EYE_OPERATION.MIN_EYE_TEST)
			data.add(minTestPicoSecs);

		TableModel laneResultModel = serdesEyePanel.getLaneResultTableModel();
		// Saves the first selected result row, so a row must be selected; getSelectedRows()[0]
		// fails on an empty selection.
		int selectedRowIdx = serdesEyePanel.getLaneResultTable()
				.getSelectedRows()[0];
		data.add(laneResultModel.getValueAt(selectedRowIdx, 0)); // lane
		data.add(laneResultModel.getValueAt(selectedRowIdx, 1)); // eye width
		data.add(laneResultModel.getValueAt(selectedRowIdx, 2)); // equ/state
		data.add(dataList);

		return data;
	}

	/**
	 * True once dataList holds at least one point.
	 */
	public boolean isWaveDrawn() {
		if (dataList.getItemCount() > 0)
			return true;
		else
			return false;
	}

	// ----------------------------------------------------------------------

	private void updateIterationStatus(String message) {

		setIterationStatusText(message);
	}

	private void updateStatusMsg(String message) {

		setStatusLabelText(message);
	}

	/**
	 * Shows minutes when the estimate reaches 60 seconds. The division is done in integers before
	 * Math.ceil, so 156 seconds shows 2 mins and 59 seconds shows 59 secs.
	 */
	private void updateAvgCompletionTime(int avgTime) {
		String message = "";

		if ((avgTime / 60) > 0) {
			double d = (avgTime / 60);
			avgTime = (int) Math.ceil(d);
			message = avgTime + " mins";
		} else
			message = avgTime + " secs";

		setAvgCompletionTime(message);
	}

	/**
	 * Label updates are queued with invokeLater because the worker thread calls the status
	 * setters.
	 */
	private void setAvgCompletionTime(final String time) {
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				runTimeValueLabel.setText(time);
			}
		});
	}

	private void setStatusLabelText(final String msg) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				runStatusValueLabel.setText(msg);
			}
		});
	}

	private void setIterationStatusText(final String percentDone) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				iterationStatusValueLabel.setText(percentDone);
			}
		});
	}

	/**
	 * With the default 3 second sleep: 25 * 3 + 3 = 78 seconds per direction, times 2 gives 156
	 * seconds.
	 */
	private long computeAvgTimeToComplete() {
		long secs = MAX_ITERATIONS / 2; // avg. of # iterations

		// time taken per iteration
		secs = secs * sleepInterval
		// +3 --> to cover operations of resetting error counter, setting phase
		// shift values etc
				+ 3;

		// additional *2 --> forward and backward shift attempts
		secs *= 2;

		return secs;
	}

	/**
	 * Fills the tables from the finished run: parameters first, then one row per runOutList entry,
	 * with the eye width truncated to a whole number. Auto-calibrate rows show the best
	 * equalization value. Min-eye rows show Fail when the width is below minTestPicoSecs, so 54
	 * against 60 fails and 60 against 60 passes.
	 */
	private void displayRunResults() {

		PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE,
				"### DISP RUN RESULTS...");

		updateStatusMsg("Drawing Graph...");
		if (runOutList.size() == 0) {
			updateStatusMsg("No data available to draw graph.");
			return;
		}

		if (operationCancelled) {
			updateStatusMsg("No data available to draw graph.");
			PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE,
					"END OF disp run results");
			return;
		}

		updateStatusMsg("Draw Graph - DONE");

		RunParamsTableModel runParamsTableModel = serdesEyePanel
				.getRunParamsTableModel();
		runParamsTableModel.clearRows();

		String[] row = new String[] { "Port", portSel + "" };
		runParamsTableModel.addData(row);
		row = new String[] { "Lane#", serdesSel + "" };
		runParamsTableModel.addData(row);

		row = new String[] { "Emphasis Level", emphasisLevel + "" };
		runParamsTableModel.addData(row);

		row = new String[] { "Drive Strength", driveStrength + "" };
		runParamsTableModel.addData(row);

		if (serdesOperation == SERDES_EYE_OPERATION.AUTO_CALIBRATE)
			row = new String[] { "Receiver Equ. Range",
					autoCalibRERange1 + " to " + autoCalibRERange2 };
		else
			row = new String[] { "Receiver Equ.", rcvrEqlztn + "" };

		runParamsTableModel.addData(row);
		row = new String[] { "User Test Pattern",
				Long.toHexString(utpInt).toUpperCase() };
		runParamsTableModel.addData(row);

		if (serdesOperation == SERDES_EYE_OPERATION.MIN_EYE_TEST) {
			row = new String[] { "Min. Expected Eye Width", minTestPicoSecs
					+ "" };
			runParamsTableModel.addData(row);
		}
		runParamsTableModel.fireTableDataChanged();

		LaneResultTableModel laneResultTableModel = serdesEyePanel
				.getLaneResultTableModel();

		switch (serdesOperation) {
		case SIMPLE_DRAW_EYE:
			serdesEyePanel.setLaneResultsHeaderString(1, "Eye Width");
			serdesEyePanel.setLaneResultColumnVisible(2, false);
			break;
		case AUTO_CALIBRATE:
			serdesEyePanel.setLaneResultColumnVisible(2, false);
			serdesEyePanel.setLaneResultsHeaderString(1, "Best Eye Width");
			serdesEyePanel.setLaneResultsHeaderString(2, "Receiver Equ. Value");
			serdesEyePanel.setLaneResultColumnVisible(2, true);
			break;
		case MIN_EYE_TEST:
			serdesEyePanel.setLaneResultColumnVisible(2, false);
			serdesEyePanel.setLaneResultsHeaderString(1, "Eye Width");
			serdesEyePanel.setLaneResultsHeaderString(2, "Pass/Fail");
			serdesEyePanel.setLaneResultColumnVisible(2, true);
			break;
		}

		for (int i = 0; i < runOutList.size(); i++) {
			RunOutObject obj = runOutList.get(i);

			row = new String[] { obj.laneNum + "", (long) obj.eyeWidth + "", "" };

			if (serdesOperation == SERDES_EYE_OPERATION.AUTO_CALIBRATE) {
				row[2] = obj.receiverEqu + "";
			} else if (serdesOperation == SERDES_EYE_OPERATION.MIN_EYE_TEST) {
				if (obj.eyeWidth < minTestPicoSecs)
					row[2] = "Fail";
				else
					row[2] = "Pass";
			} else
				row[2] = "";

			laneResultTableModel.addData(row);
		}
		laneResultTableModel.fireTableDataChanged();

		updateStatusMsg("Done writing result");

		serdesEyePanel.setSelectedRow(0);
		PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE,
				"END OF disp run results");
	}

	// save wave form
	public void saveWaveForm() {
		// Saving needs points in dataList and a device-backed form. After the user picks a file,
		// dumpData rebuilds data and the writer stores it; the writer is closed only when opening
		// reports success.
		if (dataList == null || (dataList.getItemCount() == 0)) {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH,
					"PDE : Error saving waveform",
					"There is no data to be saved.");
			return;
		}
		if (deviceMode == PdeDevice.PdeDeviceAccessMode.OFFLINE) {
			PdeLogHandler
					.logError(PdeLogHandler.LoggerMode.BOTH,
							"PDE : Cannot save file",
							"Please make sure this file is not in offline mode.");

			return;
		}

		if (dataList.getItemCount() == 0) {
			PdeLogHandler
					.logError(PdeLogHandler.LoggerMode.BOTH,
							"PDE : Save Error",
							"There is no waveform available to save.");

			return;
		}

		if (saveFileDialog()) {
			dumpData();

			PdeEyeDiagramWriter writer = new PdeEyeDiagramWriter(fileName);
			if (writer.openDevice(getDeviceProxy().getDevice(), data) == IDeviceAccess.PdeDeviceAccessStatus.SUCESS)
				writer.closeDevice();
		}
	}

	/*
	 * Select an destination to save the Eye Diagram
	 */
	boolean saveFileDialog() {

		// Lets the user choose an .eye file. A name that does not end with the filter extension
		// has it appended, so run1 becomes run1.eye, and an existing file needs a Yes to be
		// overwritten. On success, fileName and accessType are set for saveWaveForm.
		PdeFileChooser dlg = new PdeFileChooser();
		dlg.setAcceptAllFileFilterUsed(false);
		dlg.setFileFilter(new FileNameExtensionFilter("Eye Diagram (*.eye)",
				"eye"));
		dlg.setDialogTitle("Save Waveform");

		if (dlg.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) {
			return false;
		}

		File file = dlg.getSelectedFile();

		FileNameExtensionFilter filter = (FileNameExtensionFilter) dlg
				.getFileFilter();
		String[] filterExtensions = filter.getExtensions();

		fileName = file.getPath();
		if (!fileName.endsWith(filterExtensions[0])) {
			fileName += "." + filterExtensions[0];
		}
		file = new File(fileName);

		if (file.exists()) {
			int overwrite = JOptionPane.showConfirmDialog(
					PecFormManager.getMgr().getMainApplicationForm(), "File "
							+ file.getAbsolutePath()
							+ " already exists.\n"
							+ "Do you wish to replace it?",
					"Save As",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE);

			if (overwrite != JOptionPane.YES_OPTION) {
				return false;
			}
		}

		accessType = IDeviceAccess.PdeDeviceAccessType.EYE_DIAGRAM;
		return true;
	}

	/**
	 * Stops a running measurement when the form closes: it sets the cancel flag, interrupts the
	 * worker, resets the progress bar, and lets the close proceed.
	 */
	@Override
	public boolean formClosingAction() {
		if (backgroundWorker != null) {
			operationCancelled = true;
			backgroundWorker.cancel(true);
			PecFormManager.getMgr().resetProgress();
		}
		return true;
	}
}
