/*
 * Tunes and measures one SerDes lane through the device proxy: it reads and writes drive level,
 * post-cursor emphasis and receiver equalization fields, then sizes the eye by stepping a
 * phase-shift control until a receiver error counter turns nonzero in each direction. Choosing a
 * port or lane loads that lane's current register fields into the spinners. Each run button sets
 * serdesOperation, validateAndReadData copies the form into shared fields and picks registers, and
 * drawEye writes setup registers and starts a SwingWorker that calls determineEyeWidth. On DONE a
 * listener restores registers and displayRunResults fills the tables; dumpData and openEyeDiagram
 * save and reload one result as an ordered list.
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
import javax.swing.JFrame;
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

/**
 * Fields such as deviceProxy, deviceMode, accessType and fileName, and the method setDevice, are
 * not declared here and come from the superclass hierarchy.
 */
public class PecSiriusSerDesEyePatternControl extends PecUserFormControl {

	/**
	 * The three runs the buttons start; the chosen value selects the worker's branch, the
	 * result-table headers, whether equalization is written before the run, and which extra
	 * entries dumpData stores.
	 */
	public enum SERDES_EYE_OPERATION {
		SIMPLE_DRAW_EYE,
		MIN_EYE_TEST,
		AUTO_CALIBRATE
	};
	
	/**
	 * ANDing with this mask clears bits 16 to 23 of a UTP enable register, the byte holding one
	 * enable bit per serdes at bit 16 + (actualSerdesSel % 8); for serdes 10 that is bit 18.
	 */
	final long UTP_ENABLE_MASK = 0xFF00FFFF;
	final long PHY_UTP_REGISTER = 0x210;
	/**
	 * Utp_Enable_Reg and Enable_Loop_Back_Reg use index 0 for even ports and 1 for odd ones;
	 * Port_Rcvr_Error_Count_Register adds 2 to that when portSel / 2 is 4 or more; PhaseShiftReg
	 * holds serdes 0 to 7 at index 0 and 8 to 15 at index 1.
	 */
	long Utp_Enable_Reg[] = {0x258, 0x25C};
	long Port_Rcvr_Error_Count_Register[] = {0xB88, 0xB8C, 0xB90, 0xB94};
	long PhaseShiftReg[] = {0xBD0, 0xBD4};
	long Enable_Loop_Back_Reg[] = {0x220, 0x224};
	/**
	 * Indexed by serdesSelRegIndex from setSerdesSelect; bits 24-25 receive the quad position and
	 * bits 16-23 are read as the loopback error count.
	 */
	long SerdesSelRegisters[] = {0x240, 0x244, 0x248, 0x24C};
	/**
	 * Drive level and emphasis registers pack four serdes each, one byte per serdes with a 5-bit
	 * field, so serdes n sits in entry n / 4 at shift (n % 4) * 8; equalization packs eight serdes
	 * at 4 bits each, entry n / 8, shift (n % 8) * 4.
	 */
	long SerdesDriveLevelRegs[] = {0xB98, 0xB9C, 0xBA0, 0xBA4};
	long XmitPostCursorEmphLevelRegs[] = {0xBA8, 0xBAC, 0xBB0, 0xBB4};
	long rcvrEqualizationRegs[] = {0xBB8, 0xBBC}; 

	/**
	 * Top holds the controls inside a scroll pane, bottom holds the status row and the results
	 * panel.
	 */
	private JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

	private JPanel topPanel = new JPanel();
	private JPanel bottomPanel = new JPanel();
	private JScrollPane topScrollPane = new JScrollPane();

	//Warning Box Controls
	private JPanel warningPanel = new JPanel();
	/**
	 * HTML markup lets one label show two colors.
	 */
	private JLabel warningMessage = new JLabel("<html><font color=Red>Warning!</font>&nbsp&nbsp&nbsp<font color='#CD5C5C'>Performing this test can sometimes lead to system instability after its completion; hence we recommend that you re-boot the system once done.</font></html>");
	
	//Mode Box Controls
	private JRadioButton nonLoopbackButton = new JRadioButton("Non-Loopback Mode");
	private JRadioButton loopbackButton = new JRadioButton("Enable Loopback Mode");
	private ButtonGroup modeButtonGroup = new ButtonGroup();
	private JPanel modePanel = new JPanel();

	//Params Panel
	private JPanel parametersPanel = new JPanel();
	private JLabel portLabel = new JLabel("Port");
	/**
	 * Holds the active port numbers; portComboListener reacts to each selection by bounding the
	 * lane spinner and enabling or disabling the run buttons.
	 */
	private JComboBox<Integer> portComboBox = new JComboBox<Integer>(); 
	private JLabel serDesLabel = new JLabel("SerDes Select");
	/**
	 * Lane index within the selected port, bounded 0 to lanesUp - 1; -1 is a sentinel set when the
	 * port has no lanes up, and listeners then zero the tuning spinners instead of reading
	 * registers.
	 */
	private JSpinner serDesSpinner = new JSpinner();
	private SpinnerNumberModel serDesSpinnerModel;
	/**
	 * When ticked, determineActualSerdes counts lanes down from the port's last serdes instead of
	 * up from its first.
	 */
	private JCheckBox checkLaneReversedCheckBox = new JCheckBox("Check if lane is reversed");
	private JLabel userTestPatternLabel = new JLabel("Phy User Test Pattern");
	/**
	 * Hex user test pattern, editable only in loopback mode; an empty field means DEFAULT_UTP.
	 */
	private JTextField userTestPatternField = new JTextField();
	private JLabel sleepIntervalLabel = new JLabel("Sleep Interval (secs)");
	/**
	 * Seconds to wait after each phase-shift write before reading the error counter; empty falls
	 * back to DEFAULT_SLEEP_INTERVAL. Every step of a measurement pays this wait, so it dominates
	 * run time.
	 */
	private JFormattedTextField sleepIntervalField = new JFormattedTextField(NumberFormat.getInstance());
	private JPanel minWidthParamPanel = new JPanel();
	private JLabel minWidthLabel = new JLabel("Min Expected Eye Width (picoseconds)");
	/**
	 * Read only by the Min Eye Width button, which parses it as a long into minTestPicoSecs.
	 */
	private JFormattedTextField minWidthField = new JFormattedTextField(NumberFormat.getInstance());
	private JCheckBox minEyeRunAllCheckBox = new JCheckBox("Check to run test for all active lanes");
	private JLabel cursorEmphasisLabel = new JLabel("Post Cursor Emphasis Level");
	private JSpinner cursorEmphasisSpinner = new JSpinner();
	private SpinnerNumberModel cursorEmphasisSpinnerModel;
	private JLabel serdesDriveLevelLabel = new JLabel("Serdes Drive Level                ");
	private JSpinner serdesDriveLevelSpinner = new JSpinner();
	private SpinnerNumberModel serDesDriveLevelSpinnerModel;
	private JLabel receiverEqualizationLabel = new JLabel("Receiver Equalization");
	private JSpinner receiverEqualizationSpinner = new JSpinner();
	private SpinnerNumberModel receiverEqualizationSpinnerModel;
	private JPanel autoCalibratePanel = new JPanel();
	private JLabel autoCalibrateTipLabel = new JLabel("<html>TIP: Finds the value of receiver equalization that <p>generates the best eye width</html>");
	private JLabel equilizationRangeStartLabel = new JLabel("Range for Receiver Equ.");
	private JSpinner equalizationRangeStartSpinner = new JSpinner();
	private SpinnerNumberModel equalizationRangeStartSpinnerModel;
	private JLabel equilizationRangeEndLabel = new JLabel(" to ");
	private JSpinner equalizationRangeEndSpinner = new JSpinner();
	private SpinnerNumberModel equalizationRangeEndSpinnerModel;			
	private JCheckBox autoCalibRunAllCheckBox = new JCheckBox("Check to run test for all active lanes");

	//Button Panel
	private JButton drawButton = new JButton("Click to Draw Eye");
	private JButton autoCalibrateButton = new JButton("Auto Calibrate");
	private JButton minEyeButton = new JButton("Min Eye Width Test"); 
	private JButton cancelButton = new JButton("Cancel");
	private JPanel buttonPanel = new JPanel();
	
	//Status Panel
	private JLabel iterationStatusLabel = new JLabel("Iteration for ");
	private JLabel iterationStatusValueLabel = new JLabel("        ");
	private JLabel runTimeLabel = new JLabel("    Approx. run time ");
	private JLabel runTimeValueLabel = new JLabel("           ");
	private JLabel runStatusLabel = new JLabel("    Run Status - ");
	private JLabel runStatusValueLabel = new JLabel("           ");
	/**
	 * Negative top and bottom insets pull the status labels closer to the panel edges.
	 */
	private JPanel statusPanel = new JPanel(){
		public Insets getInsets (){return new Insets(-5,0,-5,0);}
	};

	/**
	 * Results area with the run-parameter table, the lane-result table and the eye graph, all
	 * filled and cleared by this form.
	 */
	private SerdesEyeResultsPanel serdesEyePanel = new SerdesEyeResultsPanel(this);

	private Font font = UIConstants.SERDES_EYE_FONT_2;
	
	/**
	 * Builds the form without a device, as used by main and by the device constructor through
	 * this(). Selecting non-loopback after the listeners are attached fires its change listener,
	 * which leaves the test-pattern field disabled.
	 */
	public PecSiriusSerDesEyePatternControl()
	{
		setAccessType(IDeviceAccess.PdeDeviceAccessType.EYE_DIAGRAM);

		// initialize components
		initComponents();
		
		// add any action listeners
		addActionListeners();
		nonLoopbackButton.setSelected(true);
	}

	/**
	 * Any mode other than OFFLINE opens the device, loads port info, fills the port list and
	 * builds StPortsLinkWidthMap; OFFLINE keeps only the saved data and disables every run
	 * control.
	 */
	public PecSiriusSerDesEyePatternControl(PdeDeviceKey Key, PdeDevice.PdeDeviceAccessMode devMode, ArrayList<Object> data) throws DeviceProxyException, 
	PdeUnsupportedException, PdeUnknownPortConfigException, PdeUnknownDeviceException, RemoteException, PdeRegisterAccessException{
		this();
		this.deviceMode = devMode;
		this.deviceKey = Key;
		if (devMode != PdeDevice.PdeDeviceAccessMode.OFFLINE)
		{
			this.setDevice(PdeMgrFactory.getInstance().getDeviceManager().getDevice(Key, devMode));
			portInfoMap = PdeMgrFactory.getInstance().getDeviceManager().getDevice(deviceKey,PdeDevice.PdeDeviceAccessMode.REMOTE).getPortInfoMap();
			this.initializeForm();

			//Build the Station Ports Link Widths Map
			StPortsLinkWidthMap = new HashMap<Integer, Integer> ();
			// A port's link width is counted as lanes up plus unused lanes; setSerdesSelect sums
			// these widths to find which quad a port's lanes start in. Example: 2 up and 2 unused
			// maps the port to 4.
			f = new PecGenericLaneStatusFactory();
			PdeDeviceProxy deviceProxy = PdeMgrFactory.getInstance().getDeviceManager().getDevice(Key, devMode);
			ArrayList<PdeLaneStatusObj> list = f.getLaneStatusObjects(deviceProxy);
			for (int i=0; i<list.size(); i++) {
				PdeLaneStatusObj field = list.get(i);
				StPortsLinkWidthMap.put(field.getPortNum(), field.getNumLanesUp() + field.getNumUnused());
			}
		}
		this.data = data;
		if (devMode == PdeDevice.PdeDeviceAccessMode.OFFLINE) {
			//OFFLINE Mode --> disable buttons
			drawButton.setEnabled(false);
			cancelButton.setEnabled(false);
			autoCalibrateButton.setEnabled(false);
			minEyeButton.setEnabled(false);
			serdesEyePanel.saveButtonEnabled(false);
			
			// Placeholder diamond that closes back on (-6, 0); its horizontal span 6 - (-6) = 12
			// matches the caption drawn with it. autoSort false keeps insertion order so the
			// outline closes.
			XYSeries series = new XYSeries("list", false);
			series.add(-6, 0);
			series.add(0, 1);
			series.add(6, 0);
			series.add(0, -1);
			series.add(-6, 0);
			
			serdesEyePanel.drawGraph(series, "Eye width(picosecs)= 12");
		}
		
		// Initial field text: sleep interval 3 and test pattern BCBC, applied in every mode.
		sleepIntervalField.setText("" + DEFAULT_SLEEP_INTERVAL);
		userTestPatternField.setText("" +  DEFAULT_UTP);
	}
	
	
	/**
	 * Runs only when deviceProxy is set. The listeners are attached after the items are added, so
	 * filling the combo does not trigger them, and setSelectedIndex(0) then runs the port listener
	 * for the first port.
	 */
	private void initializeForm() {
		if (deviceProxy != null)
		{
			List<Integer> portNumList = deviceProxy.getActivePortNumbersPci();
			for (int i = 0; i < portNumList.size(); i++) {
				portComboBox.addItem(portNumList.get(i));
			}
			portComboBox.addActionListener(portComboListener);
			if (portComboBox.getItemCount() > 0)
				portComboBox.setSelectedIndex(0);
			
			serDesSpinner.addChangeListener(serdesSpinnerListener);
		}
	}

	/**
	 * Styles every control, builds the sub-panels, then stacks warning, mode, parameters and
	 * buttons in rows 1-4 of topPanel. Editor alignment is applied last because JSpinner.setModel
	 * in the init methods replaces each spinner's default editor, and alignment set earlier would
	 * be lost with it.
	 */
	private void initComponents()
	{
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
		serdesDriveLevelLabel.setFont(font);
		serdesDriveLevelSpinner.setFont(font);
		receiverEqualizationLabel.setFont(font);
		receiverEqualizationSpinner.setFont(font);
		autoCalibrateTipLabel.setFont(UIConstants.SERDES_EYE_PLOT_ANNOTATION_FONT);
		equilizationRangeStartLabel.setFont(font);
		equalizationRangeStartSpinner.setFont(font);
		equilizationRangeEndLabel.setFont(font);
		equalizationRangeEndSpinner.setFont(font);
		autoCalibRunAllCheckBox.setFont(font);

		portLabel.setForeground(UIConstants.DIM_GRAY);
		portComboBox.setForeground(UIConstants.DIM_GRAY);
		serDesLabel.setForeground(UIConstants.DIM_GRAY);
		serDesSpinner.setForeground(UIConstants.DIM_GRAY);
		checkLaneReversedCheckBox.setForeground(UIConstants.DIM_GRAY);
		userTestPatternLabel.setForeground(UIConstants.DIM_GRAY);
		userTestPatternField.setForeground(UIConstants.DIM_GRAY);
		sleepIntervalLabel.setForeground(UIConstants.DIM_GRAY);
		sleepIntervalField.setForeground(UIConstants.DIM_GRAY);
		minWidthLabel.setForeground(UIConstants.DIM_GRAY);
		minWidthField.setForeground(UIConstants.DIM_GRAY);
		minEyeRunAllCheckBox.setForeground(UIConstants.DIM_GRAY);
		cursorEmphasisLabel.setForeground(UIConstants.DIM_GRAY);
		cursorEmphasisSpinner.setForeground(UIConstants.DIM_GRAY);
		serdesDriveLevelLabel.setForeground(UIConstants.DIM_GRAY);
		serdesDriveLevelSpinner.setForeground(UIConstants.DIM_GRAY);
		receiverEqualizationLabel.setForeground(UIConstants.DIM_GRAY);
		receiverEqualizationSpinner.setForeground(UIConstants.DIM_GRAY);
		autoCalibrateTipLabel.setForeground(UIConstants.ROYAL_BLUE);
		equilizationRangeStartLabel.setForeground(UIConstants.DIM_GRAY);
		equalizationRangeStartSpinner.setForeground(UIConstants.DIM_GRAY);
		equilizationRangeEndLabel.setForeground(UIConstants.DIM_GRAY);
		equalizationRangeEndSpinner.setForeground(UIConstants.DIM_GRAY);
		autoCalibRunAllCheckBox.setForeground(UIConstants.DIM_GRAY);
		
		initTopPanel();
		initParametersPanel();
		initButtonPanel();
		initStatusPanel();
		initBottomPanel();

		topPanel.setBackground(UIConstants.WHITE);
		GridBagLayout gridbag1 = new GridBagLayout();
		GridBagConstraints gbc1 = new GridBagConstraints();
		topPanel.setLayout(gridbag1);

		gbc1.fill = GridBagConstraints.BOTH;
		gbc1.insets = new Insets(2, 4, 2, 4);
		gbc1.weightx = 0.0;
		gbc1.gridwidth = 1;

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

		// Filler in column 2 spanning the four rows with weightx 1 takes all extra width, so the
		// control rows keep their preferred widths on the left.
		gbc1.gridy = 1; 
		gbc1.gridx = 2;
		gbc1.gridheight = 4;
		gbc1.weightx = 1;
		gbc1.fill = GridBagConstraints.BOTH;
		JPanel panel = new JPanel();
		panel.setBackground(UIConstants.WHITE);
		gridbag1.setConstraints(panel, gbc1);
		topPanel.add(panel);
		
		topScrollPane.setViewportView(topPanel);
		splitPane.setTopComponent(topScrollPane);
		splitPane.setBottomComponent(bottomPanel);
		// Gives the control area the first 320 pixels of height.
		splitPane.setDividerLocation(320);
		
		this.setLayout(new java.awt.BorderLayout());
		this.add(splitPane, BorderLayout.CENTER);
		
		
		((JSpinner.NumberEditor) serDesSpinner.getEditor()).getTextField().setHorizontalAlignment(JTextField.LEFT);
		((JSpinner.NumberEditor) cursorEmphasisSpinner.getEditor()).getTextField().setHorizontalAlignment(JTextField.LEFT);
		((JSpinner.NumberEditor) serdesDriveLevelSpinner.getEditor()).getTextField().setHorizontalAlignment(JTextField.LEFT);
		((JSpinner.NumberEditor) receiverEqualizationSpinner.getEditor()).getTextField().setHorizontalAlignment(JTextField.LEFT);
		((JSpinner.NumberEditor) equalizationRangeStartSpinner.getEditor()).getTextField().setHorizontalAlignment(JTextField.LEFT);
		((JSpinner.NumberEditor) equalizationRangeEndSpinner.getEditor()).getTextField().setHorizontalAlignment(JTextField.LEFT);
	}
		
	/**
	 * The trailing rigid area widens the mode row by the warning width minus both radio buttons
	 * and the 50-pixel gap, so the two rows come out about the same width.
	 */
	private void initTopPanel()
	{
		//Warning Panel
		warningPanel.setBackground(UIConstants.WHITE);

		warningMessage.setForeground(UIConstants.INDIAN_RED);
		warningMessage.setBackground(UIConstants.WHITE);
		BoxLayout warningLayout = new BoxLayout(warningPanel, BoxLayout.LINE_AXIS);
		warningPanel.setLayout(warningLayout);
		warningPanel.add(Box.createRigidArea(new Dimension(5,0)));
		warningPanel.add(warningMessage);
		
		//Mode Panel
		Border roundedBorder = BorderFactory.createLineBorder(UIConstants.GRAY);
		modePanel.setBorder(BorderFactory.createTitledBorder(roundedBorder,
				"Mode",TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION, font));
		modePanel.setBackground(UIConstants.WHITE);

		nonLoopbackButton.setForeground(UIConstants.ROYAL_BLUE);
		nonLoopbackButton.setBackground(UIConstants.WHITE);
		loopbackButton.setForeground(UIConstants.ROYAL_BLUE);
		loopbackButton.setBackground(UIConstants.WHITE);

		// The group makes the modes mutually exclusive; validateAndReadData reads only
		// nonLoopbackButton to decide.
		modeButtonGroup.add(nonLoopbackButton);
		modeButtonGroup.add(loopbackButton);

		BoxLayout modeLayout = new BoxLayout(modePanel, BoxLayout.LINE_AXIS);
		modePanel.setLayout(modeLayout);
		modePanel.add(nonLoopbackButton);
		modePanel.add(Box.createRigidArea(new Dimension(50,0)));
		modePanel.add(loopbackButton);
		modePanel.add(Box.createRigidArea(new Dimension(warningPanel.getPreferredSize().width - 
				nonLoopbackButton.getPreferredSize().width - 
				loopbackButton.getPreferredSize().width - 50,0)));
	}
	
	/**
	 * Spinner bounds: lane select and equalization 0-15, emphasis and drive level 0-31 to fit the
	 * 5-bit fields masked with 0x1F. panel1 pairs a RELATIVE label with a REMAINDER control per
	 * row; panel2 stacks the min-width and auto-calibrate boxes; GridLayout(0, 2) sets the two
	 * side by side.
	 */
	private void initParametersPanel()
	{
		serDesSpinnerModel = new SpinnerNumberModel(0, 0, 15, 1);
		serDesSpinner.setModel(serDesSpinnerModel);
		
		receiverEqualizationSpinnerModel = new SpinnerNumberModel(0, 0, 15, 1);
		receiverEqualizationSpinner.setModel(receiverEqualizationSpinnerModel);
		
		cursorEmphasisSpinnerModel = new SpinnerNumberModel(0, 0, 31, 1);
		cursorEmphasisSpinner.setModel(cursorEmphasisSpinnerModel);
		
		serDesDriveLevelSpinnerModel = new SpinnerNumberModel(0, 0, 31, 1);
		serdesDriveLevelSpinner.setModel(serDesDriveLevelSpinnerModel);
		
		parametersPanel.setBackground(UIConstants.WHITE);
		checkLaneReversedCheckBox.setBackground(UIConstants.WHITE_SMOKE);
		
		JPanel panel1 = new JPanel();
		JPanel panel2 = new JPanel();
		
		panel1.setBackground(UIConstants.WHITE_SMOKE);
		panel2.setBackground(UIConstants.WHITE_SMOKE);
		
		Border roundedBorder = BorderFactory.createLineBorder(UIConstants.GRAY);
		panel1.setBorder(BorderFactory.createTitledBorder(roundedBorder,
				"Serdes Eye Default Run Parameters",TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION, font));
		
		GridBagLayout gridbag1 = new GridBagLayout();
		GridBagConstraints gbc1 = new GridBagConstraints();
		panel1.setLayout(gridbag1);

		gbc1.fill = GridBagConstraints.BOTH;
		gbc1.insets = new Insets(2, 4, 2, 4);
		gbc1.weightx = 1.0;
		gbc1.gridwidth = 1;
		gridbag1.setConstraints(portLabel, gbc1);
		panel1.add(portLabel);
		
		gbc1.gridwidth = GridBagConstraints.REMAINDER;
		gridbag1.setConstraints(portComboBox, gbc1);
		panel1.add(portComboBox);
		
		gbc1.gridwidth = GridBagConstraints.RELATIVE;
		gridbag1.setConstraints(serDesLabel, gbc1);
		panel1.add(serDesLabel);
		
		gbc1.gridwidth = GridBagConstraints.REMAINDER;
		gridbag1.setConstraints(serDesSpinner, gbc1);
		panel1.add(serDesSpinner);
		
		// Constraints are still REMAINDER, so the checkbox takes a full row of its own.
		gridbag1.setConstraints(checkLaneReversedCheckBox, gbc1);
		panel1.add(checkLaneReversedCheckBox);
		
		gbc1.gridwidth = GridBagConstraints.RELATIVE;
		gridbag1.setConstraints(sleepIntervalLabel, gbc1);
		panel1.add(sleepIntervalLabel);
		
		gbc1.gridwidth = GridBagConstraints.REMAINDER;
		gridbag1.setConstraints(sleepIntervalField, gbc1);
		panel1.add(sleepIntervalField);
		
		gbc1.gridwidth = GridBagConstraints.RELATIVE;
		gridbag1.setConstraints(cursorEmphasisLabel, gbc1);
		panel1.add(cursorEmphasisLabel);
		
		gbc1.gridwidth = GridBagConstraints.REMAINDER;
		gridbag1.setConstraints(cursorEmphasisSpinner, gbc1);
		panel1.add(cursorEmphasisSpinner);
		
		gbc1.gridwidth = GridBagConstraints.RELATIVE;
		gridbag1.setConstraints(receiverEqualizationLabel, gbc1);
		panel1.add(receiverEqualizationLabel);
		
		gbc1.gridwidth = GridBagConstraints.REMAINDER;
		gridbag1.setConstraints(receiverEqualizationSpinner, gbc1);
		panel1.add(receiverEqualizationSpinner);
		
		gbc1.gridwidth = GridBagConstraints.RELATIVE;
		gridbag1.setConstraints(serdesDriveLevelLabel, gbc1);
		panel1.add(serdesDriveLevelLabel);
		
		gbc1.gridwidth = GridBagConstraints.REMAINDER;
		gridbag1.setConstraints(serdesDriveLevelSpinner, gbc1);
		panel1.add(serdesDriveLevelSpinner);
		
		gbc1.gridwidth = GridBagConstraints.RELATIVE;
		gridbag1.setConstraints(userTestPatternLabel, gbc1);
		panel1.add(userTestPatternLabel);
		
		gbc1.gridwidth = GridBagConstraints.REMAINDER;
		gridbag1.setConstraints(userTestPatternField, gbc1);
		panel1.add(userTestPatternField);
		
		
		GridBagLayout gridbag2 = new GridBagLayout();
		GridBagConstraints gbc2 = new GridBagConstraints();
		panel2.setLayout(gridbag2);

		gbc2.fill = GridBagConstraints.BOTH;
		gbc2.insets = new Insets(2, 4, 2, 4);
		gbc2.weightx = 1.0;
		initMinEyeWidthTestParamsPanel();
		gbc2.gridwidth = GridBagConstraints.REMAINDER;
		gridbag2.setConstraints(minWidthParamPanel, gbc2);
		panel2.add(minWidthParamPanel);
		initAutoCalibrationPanel();
		gridbag2.setConstraints(autoCalibratePanel, gbc2);
		panel2.add(autoCalibratePanel);

		parametersPanel.setLayout(new GridLayout(0, 2));
		parametersPanel.add(panel1);
		parametersPanel.add(panel2);
	}
	
	/**
	 * The label spans two cells and the field ends the row; the checkbox and a blank label each
	 * take a full row beneath as padding.
	 */
	private void initMinEyeWidthTestParamsPanel()
	{
		minEyeRunAllCheckBox.setBackground(UIConstants.WHITE_SMOKE);
		
		Border roundedBorder = BorderFactory.createLineBorder(UIConstants.GRAY);
		minWidthParamPanel.setBorder(BorderFactory.createTitledBorder(roundedBorder,
				"Minimum Eye Width Compliance Test Options",TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION, font));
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
		
		gridbag.setConstraints(minEyeRunAllCheckBox, constraints);
		minWidthParamPanel.add(minEyeRunAllCheckBox);
		
		JLabel dummy1 = new JLabel("     ");
		dummy1.setBackground(UIConstants.WHITE_SMOKE);
		gridbag.setConstraints(dummy1, constraints);
		minWidthParamPanel.add(dummy1);
	}

	/**
	 * The range spinners share the equalization bounds 0-15, and auto-calibrate sweeps every value
	 * between them inclusive. Layout: tip row, then label, start, "to" and end on one row, an
	 * empty spacer row, then the run-all checkbox.
	 */
	private void initAutoCalibrationPanel()
	{
		receiverEqualizationSpinner.setModel(receiverEqualizationSpinnerModel);
		equalizationRangeStartSpinnerModel = new SpinnerNumberModel(0, 0, 15, 1);
		equalizationRangeStartSpinner.setModel(equalizationRangeStartSpinnerModel);
		equalizationRangeEndSpinnerModel = new SpinnerNumberModel(0, 0, 15, 1);
		equalizationRangeEndSpinner.setModel(equalizationRangeEndSpinnerModel);
		
		autoCalibRunAllCheckBox.setBackground(UIConstants.WHITE_SMOKE);
		
		Border roundedBorder = BorderFactory.createLineBorder(UIConstants.GRAY);
		autoCalibratePanel.setBorder(BorderFactory.createTitledBorder(roundedBorder,
				"Auto-Calibrate Options",TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION, font));
		autoCalibratePanel.setBackground(UIConstants.WHITE_SMOKE);
		equilizationRangeEndLabel.setHorizontalAlignment(JLabel.CENTER);

		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		autoCalibratePanel.setLayout(gridbag);

		constraints.fill = GridBagConstraints.BOTH;
		constraints.insets = new Insets(2, 4, 2, 4);
		constraints.weightx = 1.0;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		
		gridbag.setConstraints(autoCalibrateTipLabel, constraints);
		autoCalibratePanel.add(autoCalibrateTipLabel);
		
		constraints.gridwidth = 1;
		gridbag.setConstraints(equilizationRangeStartLabel, constraints);
		autoCalibratePanel.add(equilizationRangeStartLabel);
		
		gridbag.setConstraints(equalizationRangeStartSpinner, constraints);
		autoCalibratePanel.add(equalizationRangeStartSpinner);
		gridbag.setConstraints(equilizationRangeEndLabel, constraints);
		autoCalibratePanel.add(equilizationRangeEndLabel);
		
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(equalizationRangeEndSpinner, constraints);
		autoCalibratePanel.add(equalizationRangeEndSpinner);
		
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.weightx = 1.0;
		JPanel dummyPanel = new JPanel();
		dummyPanel.setBackground(UIConstants.WHITE_SMOKE);
		gridbag.setConstraints(dummyPanel, constraints);
		autoCalibratePanel.add(dummyPanel);
		
		constraints.gridwidth = 4;
		gridbag.setConstraints(autoCalibRunAllCheckBox, constraints);
		autoCalibratePanel.add(autoCalibRunAllCheckBox);
		
		JLabel dummy1 = new JLabel("      ");
		dummy1.setBackground(UIConstants.WHITE_SMOKE);
		gridbag.setConstraints(dummy1, constraints);
		autoCalibratePanel.add(dummy1);
	}

	/**
	 * Buttons are placed left to right in the panel's default flow layout.
	 */
	private void initButtonPanel()
	{
		drawButton.setFont(font);
		autoCalibrateButton.setFont(font);
		minEyeButton.setFont(font);
		cancelButton.setFont(font);
		
		buttonPanel.setBackground(UIConstants.WHITE);
		drawButton.setBackground(UIConstants.AZURE);
		autoCalibrateButton.setBackground(UIConstants.AZURE);
		minEyeButton.setBackground(UIConstants.AZURE);
		cancelButton.setBackground(UIConstants.AZURE);
		
		buttonPanel.add(drawButton);
		buttonPanel.add(autoCalibrateButton);
		buttonPanel.add(minEyeButton);
		buttonPanel.add(cancelButton);
	}

	/**
	 * The local font shadows the field, so the status labels use SERDES_EYE_FONT_1; each label and
	 * value pair sits in its own panel on a left-aligned row.
	 */
	private void initStatusPanel()
	{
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
		
		JPanel panel3 = new JPanel();
		panel3.setBackground(UIConstants.LIGHT_GRAY);
		panel3.add(runStatusLabel);
		panel3.add(runStatusValueLabel);
		
		statusPanel.setBackground(UIConstants.LIGHT_GRAY);
		statusPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

		statusPanel.add(panel1);
		statusPanel.add(panel3);
	}

	/**
	 * Status row on top, results panel filling the rest.
	 */
	private void initBottomPanel()
	{
		bottomPanel.setLayout(new BorderLayout());
		bottomPanel.add(statusPanel, BorderLayout.NORTH);
		bottomPanel.add(serdesEyePanel, BorderLayout.CENTER);
	}
	
	private void addActionListeners()
	{
		// Loads the selected lane's current register fields into the tuning spinners whenever the
		// lane changes. The -1 sentinel has no lane to read, so the spinners are zeroed instead.
		// Register errors are only logged to file, so a spinner change never raises.
		serDesSpinner.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int value = (Integer)serDesSpinner.getValue();
				if (value == -1) { 
					serdesDriveLevelSpinner.setValue(0);
					cursorEmphasisSpinner.setValue(0);
					receiverEqualizationSpinner.setValue(0);
					return;
				}

				try {
					getDefaultRunParams(value);
				} catch (PdeRegisterAccessException prae) {
					PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, prae);
				} catch (RemoteException re) {
					PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, re);
				} catch (DeviceProxyException dpe) {
					PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, dpe);
				}
			}
		});

		// A click sets operationCancelled and interrupts the worker through cancel(true); the
		// worker's loops poll isCancelled or operationCancelled to stop. During a run the pointer
		// shows the default cursor over this button and the wait cursor again on leaving it.
		cancelButton.addMouseListener(new MouseAdapter(){
			public void mouseReleased(MouseEvent event) {}
			public void mousePressed(MouseEvent event) {};
			public void mouseExited(MouseEvent event) {
				if (draweyeClicked)
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			};
			public void mouseEntered(MouseEvent event) {
				setCursor(Cursor.getDefaultCursor());
			}
			public void mouseClicked(MouseEvent event) {
				operationCancelled = true;
				if (backgroundWorker != null)
					backgroundWorker.cancel(true);
			}
		});

		// Only loopback runs write the test pattern, so the field is disabled in non-loopback mode
		// and re-enabled when loopback is chosen.
		nonLoopbackButton.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent event) {
				if (nonLoopbackButton.isSelected()) {
					userTestPatternField.setEnabled(false);
				}
			}
		});

		loopbackButton.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent event) {
				if (loopbackButton.isSelected()) {
					userTestPatternField.setEnabled(true);
				}
			}
		});

		// The operation is set before drawEye because writeRunParameters and the worker both
		// branch on it. drawEye runs only after validateAndReadData returns true; its exceptions,
		// including InterruptedException, are logged to file and UI.
		drawButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE, "Start draw........");
				serdesOperation = SERDES_EYE_OPERATION.SIMPLE_DRAW_EYE;
				try {
					PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE, "Try validating and reading data.....");
					if (validateAndReadData()) {
						PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE, "Data validated... preparet to draw.....");
						drawEye();
					}
				} catch (PdeRegisterAccessException prae) {
					PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, prae);
				} catch (RemoteException re) {
					PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE Error", "Unable to connect to server.", re);
				} catch (DeviceProxyException dpe) {
					PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, dpe);
				} catch (InterruptedException ie) {
					PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, ie);
				}
			}
		});

		autoCalibrateButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				serdesOperation = SERDES_EYE_OPERATION.AUTO_CALIBRATE;
				
				//Initializing values
				autoCalibRERange1 = ((Integer)equalizationRangeStartSpinner.getValue()).intValue();
				// The range must not decrease; equal ends test a single value. For run-all,
				// maxNumLanes is the lane spinner maximum plus one, e.g. a port with 4 lanes up
				// has maximum 3 and runs 4 lanes; otherwise it is 1.
				autoCalibRERange2 = ((Integer)equalizationRangeEndSpinner.getValue()).intValue();
				autoCalibRunAll = autoCalibRunAllCheckBox.isSelected();
				if (autoCalibRERange2 < autoCalibRERange1) {
					PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Serdes Eye Error", "Auto calibrate range2 cannot be less than range1. Please enter valid values.");
					return;
				}
			
				if (autoCalibRunAll) {
					int result = JOptionPane.showConfirmDialog(PecFormManager.getMgr().getMainApplicationForm(),
							"Autocalibrating for all lanes is a long running operation and may take a while to complete." + Constants.NEWLINE + 
							"You also may have to reboot your system after the run completes." +
							"Are you sure want to continue?",
							"Confirm", JOptionPane.YES_NO_OPTION);
					// Answering No returns before any register is touched.
					if (result == JOptionPane.NO_OPTION)
						return;
					else
						maxNumLanes = ((Integer)serDesSpinnerModel.getMaximum()).intValue() + 1;
				}
				else maxNumLanes = 1;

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
			@Override
			public void actionPerformed(ActionEvent event) {
				// The field must be nonempty; its value becomes minTestPicoSecs, against which
				// each lane's eye width is compared in displayRunResults. Lane count follows the
				// same run-all rule as auto-calibrate.
				serdesOperation = SERDES_EYE_OPERATION.MIN_EYE_TEST;
				String strTemp = minWidthField.getText().trim();
				if (strTemp.equals("")) {
					PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Serdes Eye Error", "Please enter a valid value for min expected eye width.");
					return;
				}
				minTestPicoSecs = Long.parseLong(strTemp);
				minTestRunAll = minEyeRunAllCheckBox.isSelected();
				
				if (minTestRunAll) {
					int result = JOptionPane.showConfirmDialog(PecFormManager.getMgr().getMainApplicationForm(),
							"Min eye width test for all lanes is a long running operation and may take a while to complete." + Constants.NEWLINE + 
							"You also may have to reboot your system after the run completes." +
							"Are you sure want to continue?",
							"Confirm", JOptionPane.YES_NO_OPTION);
					if (result == JOptionPane.NO_OPTION)
						return;
					else
						maxNumLanes = ((Integer)serDesSpinnerModel.getMaximum()).intValue() + 1;
				}
				else maxNumLanes = 1;

				try {
					if (validateAndReadData()) {
						PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE, "..............draw for min eye width test.............");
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
	 * The spinner is first set to maximum 0 and value 0 so the value stays inside whatever bounds
	 * follow. Lanes up come from a fresh lane-status query: 4 lanes up gives range 0..3 with run
	 * controls enabled, while 0 lanes gives range -1..-1, the -1 sentinel and disabled controls.
	 * Link speed is the maximum speed when no lane is up, else the current speed.
	 */
	private ActionListener portComboListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			serDesSpinnerModel.setMaximum(0);
			serDesSpinnerModel.setValue(0);
			
			int port = (Integer)portComboBox.getSelectedItem();
			ArrayList<PdeLaneStatusObj> list = null;
			try {
				PecGenericLaneStatusFactory f = new PecGenericLaneStatusFactory();
				list = f.getLaneStatusObjects(deviceProxy);
			} catch (Exception ex) {
				PdeLogHandler.logError(PdeLogHandler.LoggerMode.FILE, ex);
			}
			int numUp = 0;
			if (list != null){
				for (int i=0; i<list.size(); i++) {
					PdeLaneStatusObj field = list.get(i);
					if (field.getPortNum() == port) {
						numUp = field.getNumLanesUp();
						break;
					}
				}
			}
			if (numUp == 0)
				linkSpeed = portInfoMap.get(port).getMaxLinkSpeed();
			else
				linkSpeed = portInfoMap.get(port).getLinkSpeed();
			
			// numUp - 1 is -1 for an idle port; the minimum is lowered to -1 just below to match.
			serDesSpinnerModel.setMaximum(numUp - 1);

			if (numUp > 0) {
				serDesSpinnerModel.setMinimum(0);
				drawButton.setEnabled(true);
				cancelButton.setEnabled(true);
				autoCalibrateButton.setEnabled(true);
				minEyeButton.setEnabled(true);
				serdesEyePanel.saveButtonEnabled(true);
			}
			else {
				serDesSpinnerModel.setMinimum(-1);
				serDesSpinnerModel.setValue(-1);
				drawButton.setEnabled(false);
				cancelButton.setEnabled(false);
				autoCalibrateButton.setEnabled(false);
				minEyeButton.setEnabled(false);
				serdesEyePanel.saveButtonEnabled(false);
			}

			// Same sentinel rule as the lane listeners: no register read for -1. Changes to the
			// model above also notify the spinner's change listeners.
			if ((Integer)serDesSpinner.getValue() == -1) { 
				serDesDriveLevelSpinnerModel.setValue(0);
				cursorEmphasisSpinnerModel.setValue(0);
				receiverEqualizationSpinnerModel.setValue(0);
				return;
			}

			try {
				getDefaultRunParams((Integer)serDesSpinnerModel.getValue());
			} catch (PdeRegisterAccessException e1) {
				PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, e1);
			} catch (RemoteException e1) {
				PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, e1);
			} catch (DeviceProxyException e1) {
				PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, e1);
			}
		}
	}; 
	
	/**
	 * Lane listener attached in initializeForm only when a device is present; it reads the model
	 * value and follows the same sentinel rule and file logging.
	 */
	private ChangeListener serdesSpinnerListener = new ChangeListener() {
		@Override
		public void stateChanged(ChangeEvent e) {
			if ((Integer)serDesSpinnerModel.getValue() == -1) { 
				serDesDriveLevelSpinnerModel.setValue(0);
				cursorEmphasisSpinnerModel.setValue(0);
				receiverEqualizationSpinnerModel.setValue(0);
				return;
			}

			try {
				getDefaultRunParams((Integer)serDesSpinner.getValue());
			} catch (PdeRegisterAccessException e1) {
				PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, e1);
			} catch (RemoteException e1) {
				PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, e1);
			} catch (DeviceProxyException e1) {
				PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, e1);
			}
		}	
	}; 
	
	int prevRowIndex = 0;

	/*
	 * arraylist to store the outputs
	 * */
	ArrayList<RunOutObject> runOutList = new ArrayList<RunOutObject>();

	/**
	 * Lane-status factory kept from the constructor; portComboListener builds its own instance.
	 */
	PecGenericLaneStatusFactory f;
	/**
	 * Appended in decimal after the hex device id and a colon to form the port-config lookup key.
	 */
	long portConfigInt = 0x00;
	/**
	 * Filled only in online mode; while null, determineActualSerdes returns 0 for every lane.
	 */
	HashMap<Integer, Integer> StPortsLinkWidthMap; // Key=Station Port number; Value=Link Width
	/**
	 * Set by Cancel and formClosingAction, cleared at the start of drawEye; the worker's lane and
	 * equalization loops stop on it and the DONE listener skips the results when it is set.
	 */
	boolean operationCancelled = false;
	/**
	 * True from drawEye until cleanup; it restores the wait cursor after leaving Cancel and keeps
	 * displayRunResults from selecting the first row.
	 */
	boolean draweyeClicked = false;
	boolean laneReversed = false;
	boolean loopbackEnabled;
	boolean autoCalibRunAll;
	boolean minTestRunAll;

	/**
	 * Address of the phase-shift register for the current serdes, set by
	 * determinePhaseShiftValues.
	 */
	long phaseShiftReg = 0;

	long minTestPicoSecs = 0; //for min eye width test

	long autoCalibRERange1 = 0;
	long autoCalibRERange2 = 0;
	long utpInt = 0;
	long driveStrength;
	/**
	 * The prev* values hold what getDefaultRunParams last read or writeRunParameters last wrote;
	 * writeRunParameters compares against them to skip unchanged writes.
	 */
	long prevDriveShiftValue=0;
	long emphasisLevel=0;
	long prevEmphasisLevelValue=0;
	long rcvrEqlztn;
	long prevEqualizationValue=0;

	/**
	 * cdrShift is the lowest bit of the current serdes' 4-bit group in the phase-shift register.
	 */
	int sleepInterval = 0;
	int cdrShift = 0; 
	int portSel = 0;
	/**
	 * Lanes the worker loops over: 1 for a single lane, lane maximum plus one for run-all.
	 */
	int maxNumLanes;
	/**
	 * serdesSel is the lane within the port as shown in the spinner; actualSerdesSel is the
	 * device-wide number from determineActualSerdes and is what indexes the register tables.
	 */
	int serdesSel = 0;
	int actualSerdesSel;
	/**
	 * One bit per port pair at (portSel / 2) * 4, e.g. port 5 gives 1 << 8.
	 */
	int loopbackmask = 0;
	/**
	 * Bit positions inside the phase-shift register written for forward and backward stepping,
	 * cdrShift + 1 and cdrShift.
	 */
	int forwardshiftValue = 0;
	int backwardshiftValue = 0;

	SERDES_EYE_OPERATION serdesOperation; 

	/**
	 * Used when the form fields are empty and as the form's initial text.
	 */
	int DEFAULT_SLEEP_INTERVAL = 3;
	int DEFAULT_ROW_HEIGHT = 18;
	String DEFAULT_UTP = "BCBC";
	
	String ERROR_TITLE = "Draw Serdes Eye-width Error";
	PdeDeviceKey deviceKey;
	ArrayList<Object> data = new ArrayList<Object>();
	/**
	 * Eye series restored by openEyeDiagram and stored by dumpData; isWaveDrawn and saveWaveForm
	 * require it to be nonempty.
	 */
	XYSeries dataList = new XYSeries("data list", false);
	/**
	 * Cap on phase-shift steps per direction. A direction that takes all 50 steps without an error
	 * adds nothing to the eye width.
	 */
	int MAX_ITERATIONS = 50;
	/**
	 * Port parity chooses index 0 or 1 in the paired register tables; odd ports also get each UTP
	 * enable value written to 0x230.
	 */
	boolean isEvenPort = false;
	long loopbackReg = 0;
	long utpEnableReg = 0;
	long portRecvrErrorCountReg = 0;
	/**
	 * Index into SerdesSelRegisters chosen by setSerdesSelect and reused when reading loopback
	 * error counts; serdesinQuad is the 2-bit position written to bits 24-25.
	 */
	int serdesSelRegIndex = 0;
	int serdesinQuad = 0;
	
	/**
	 * Port number to port info, read for the link speed.
	 */
	TreeMap<Integer, PdePortInfo> portInfoMap;
	int linkSpeed;

	/**
	 * Returns "Serdes Eye Width" until a device key is set, otherwise mode, location, bus type in
	 * brackets, the id string and getBSFString text.
	 */
	@Override
	public String getStatus()
	{
		String status = "Serdes Eye Width";
		if (deviceKey != null)
		{
			String busType = "[" + deviceKey.getApiMode() + "]";
			status = deviceMode.toString() + ": " + deviceKey.getDeviceLocation() + ", " + busType + deviceKey.getDeviceAndVendorIdString() + " " + deviceKey.getBSFString();
		}

		return status;
	}

	/**
	 * Example for actual serdes 6: drive level and emphasis come from entry 1 of their tables at
	 * shift (6 % 4) * 8 = 16 with mask 0x1F, equalization from entry 0 at shift (6 % 8) * 4 = 24
	 * with mask 0xF. A failed read shows an error and returns, leaving all spinners unchanged.
	 */
	private void getDefaultRunParams(int serdes) throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
		// portSel must be set before determineActualSerdes, which looks the port up in the port
		// config.
		portSel = (Integer)portComboBox.getSelectedItem();
		int tmpActualSerdesSel = determineActualSerdes(serdes);
		long driveStrengthMask = 0x1F;
		long emphasisLevelMask = 0x1F;
		long rcrvrEqlztnMask = 0xF;
		long regAddr = 0;
		long value = 0;

		//To get Drive strength
		int tmpSerdesinQuad = tmpActualSerdesSel%4;
		try {
			regAddr = SerdesDriveLevelRegs[tmpActualSerdesSel/4];
			value = deviceProxy.readMmapRegisterDirect(regAddr);
			value = value & (driveStrengthMask << tmpSerdesinQuad * 8);
			prevDriveShiftValue = value >>> (tmpSerdesinQuad * 8);
		} catch (Exception e) {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Register read error", "There is a problem reading Drive Strength register 0x"
					+ Long.toHexString(regAddr) + ". Please make sure that the device is okay.");
			return;
		}

		//To get Post Cursor Emphasis Level
		try {
			regAddr = XmitPostCursorEmphLevelRegs[tmpActualSerdesSel/4];
			value = deviceProxy.readMmapRegisterDirect(regAddr);
			value = value & (emphasisLevelMask << tmpSerdesinQuad * 8);
			prevEmphasisLevelValue = value >>> (tmpSerdesinQuad * 8);
		} catch (Exception e) {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Register Read Error", "There is a problem reading Emphasis Level register "
					+ Long.toHexString(regAddr) + ". Please make sure that the device is okay.", e);
			return;
		}

		//To get Receiver Equalization
		tmpSerdesinQuad = tmpActualSerdesSel%8;
		try {
			regAddr = rcvrEqualizationRegs[tmpActualSerdesSel/8];
			value = deviceProxy.readMmapRegisterDirect(regAddr);
			value = value & (rcrvrEqlztnMask << tmpSerdesinQuad * 4);
			prevEqualizationValue = value >>> (tmpSerdesinQuad * 4);		
		} catch (Exception e) {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Register Read Error", "There is a problem reading Receiver Equalization register "
					+ Long.toHexString(regAddr) + ". Please make sure that the device is okay.", e);
			return;
		}
		
		// Each value is shown only if it fits the spinner maximum. The boxed Long set here
		// replaces the spinner's Integer value, which is why readers of these spinners accept both
		// types.
		long maximum = Long.MAX_VALUE;
		Object spinnerVal = ((SpinnerNumberModel)serdesDriveLevelSpinner.getModel()).getMaximum();
		if (spinnerVal instanceof Long) {
			maximum = (Long)spinnerVal;
		}
		if (spinnerVal instanceof Integer) {
			maximum = (Integer) spinnerVal;
		} 
		
		if (prevDriveShiftValue <= maximum)
			serdesDriveLevelSpinner.setValue(prevDriveShiftValue);
		
		spinnerVal = ((SpinnerNumberModel)serdesDriveLevelSpinner.getModel()).getMaximum();
		if (spinnerVal instanceof Long) {
			maximum = (Long)spinnerVal;
		}
		if (spinnerVal instanceof Integer) {
			maximum = (Integer) spinnerVal;
		} 
		
		if (prevEmphasisLevelValue <= maximum)
			cursorEmphasisSpinner.setValue(prevEmphasisLevelValue);
		
		long rcvValue = Long.MAX_VALUE;
		spinnerVal = ((SpinnerNumberModel)receiverEqualizationSpinner.getModel()).getMaximum();
		if (spinnerVal instanceof Long) {
			rcvValue = (Long)spinnerVal;
		}
		if (spinnerVal instanceof Integer) {
			rcvValue = (Integer)spinnerVal;
		}
		if (prevEqualizationValue <= rcvValue)
			receiverEqualizationSpinner.setValue(prevEqualizationValue);
		
		return;
	}

	/**
	 * Copies the form into the fields drawEye and the worker use, returning false with a message
	 * on the first bad input. Checks run in order: device list present, device open, port chosen,
	 * lane not -1, test pattern hex.
	 */
	private boolean validateAndReadData() throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
		if (PecFormManager.getMgr().getDeviceExplorer().getRemoteDeviceList() == null) {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Error Drawing Eye", "There are no ACME devices available on the system.");
			return false;
		}

		if (deviceProxy == null) {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Error Opening Device File", "Please select a device first.");
			return false;
		}

		String strTemp = portComboBox.getSelectedItem().toString();
		if (strTemp == null || strTemp.equals("")) {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE Error", "Please select a station.");
			cleanup();
			return false;
		}

		// Lane -1 means the port has no active lanes.
		serdesSel = (Integer) serDesSpinner.getValue();
		if (serdesSel == -1) {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE Error", "Invalid Serdes!");
			return false;
		}
		
		if (sleepIntervalField.getText().equals("")) {
			sleepInterval = DEFAULT_SLEEP_INTERVAL;
		}
		else
			sleepInterval = Integer.parseInt(sleepIntervalField.getText());

		if (nonLoopbackButton.isSelected()) {
			loopbackEnabled = false;
		}
		else {
			loopbackEnabled = true;
		}

		// portSel and laneReversed must be set before determineActualSerdes, which reads both.
		portSel = Integer.parseInt(strTemp);
		laneReversed = checkLaneReversedCheckBox.isSelected();

		actualSerdesSel = determineActualSerdes(serdesSel);

		updateStatusMsg("Reading parameters...");

		// read UTP (user test pattern)
		String utpString = userTestPatternField.getText().trim();
		// The pattern admits only hex digits and also the empty string, which selects DEFAULT_UTP;
		// either is parsed in base 16.
		if (!utpString.matches("\\p{XDigit}*")) {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.UI, "Enter a valid hex value in the User Test Pattern field.");
			return false;
		}
		if (utpString.equals("")) 
			utpInt = Long.parseLong(DEFAULT_UTP,16);
		else
			utpInt = Long.parseLong(utpString, 16);

		Object hexVal;
		
		// Spinner values may be Integer from the model or Long after getDefaultRunParams, so both
		// are unboxed.
		hexVal = serdesDriveLevelSpinner.getValue();
		if (hexVal instanceof Long) {
			driveStrength = (Long)hexVal;
		}
		if (hexVal instanceof Integer) {
			driveStrength = (Integer) hexVal;
		} 

		// read Post Cursor Emphasis Level
		hexVal = cursorEmphasisSpinner.getValue();
		if (hexVal instanceof Long) {
			emphasisLevel = (Long)hexVal;
		}
		if (hexVal instanceof Integer) {
			emphasisLevel = (Integer) hexVal;
		} 

		// read Receiver Equalization
		hexVal = receiverEqualizationSpinner.getValue();
		if (hexVal instanceof Long) {
			rcvrEqlztn = (Long)hexVal;
		}
		if (hexVal instanceof Integer) {
			rcvrEqlztn = (Integer) hexVal;
		} 
		
		// Example: port 10 is even and 10 / 2 = 5 is not below 4, so it uses loopback and UTP
		// index 0, error-count entry 2 and loopbackmask 1 << 20. Port 5 is odd with 5 / 2 = 2,
		// giving index 1, entry 1 and mask 1 << 8.
		if (portSel % 2 == 0) {
			isEvenPort = true;
		}
		else {
			isEvenPort = false;
		}

		loopbackmask = 1 << ((portSel / 2)*4);

		if (isEvenPort) {
			loopbackReg = Enable_Loop_Back_Reg[0];
			utpEnableReg = Utp_Enable_Reg[0];
			if ((portSel/2) < 4) {
				portRecvrErrorCountReg = Port_Rcvr_Error_Count_Register[0];
			}
			else {
				portRecvrErrorCountReg = Port_Rcvr_Error_Count_Register[2];
			}
		}
		else {
			loopbackReg = Enable_Loop_Back_Reg[1];
			utpEnableReg = Utp_Enable_Reg[1];
			if ((portSel/2) < 4) {
				portRecvrErrorCountReg = Port_Rcvr_Error_Count_Register[1];
			}
			else {
				portRecvrErrorCountReg = Port_Rcvr_Error_Count_Register[3];
			}
		}

		updateStatusMsg("Reading parameters... DONE");

		// The phase-shift register and bit positions follow from the resolved serdes.
		determinePhaseShiftValues(actualSerdesSel);
		return true;
	} //end validateAndReadData()

	/**
	 * Maps a lane within portSel to a device-wide serdes number from the port config's lane
	 * string. For "4-7", lane 2 maps to 4 + 2 = 6, or to 7 - 2 = 5 when laneReversed; a single
	 * number such as "3" maps every lane to 3. Returns 0 while StPortsLinkWidthMap is null.
	 */
	private int determineActualSerdes( int tmpSerdesSel) {
		int actual = tmpSerdesSel;

		if (StPortsLinkWidthMap == null)
			return 0;

		// Key is the upper-case hex device id, a colon, and portConfigInt in decimal.
		String key = Long.toHexString(deviceKey.getPdeDevType().getDeviceId()).toUpperCase() + ":" + portConfigInt;
		PdePortConfigObj[] portConfigArr = (PdePortConfigObj[]) PdeMgrFactory.getInstance().getPortCfgMgr().getObjectByKey(key);

		PdePortConfigObj obj = null;
		for (int i=0; i<portConfigArr.length; i++) {
			if (portConfigArr[i].getPortNum() == portSel) {
				obj = portConfigArr[i];
				break;
			}
		}

		String[] lanes = obj.getLanes().split("-");
		if (lanes.length == 2) {
			if (laneReversed) {
				actual = Integer.parseInt(lanes[1]) - tmpSerdesSel;
			}
			else
				actual = tmpSerdesSel + Integer.parseInt(lanes[0]);
		}
		else {
			actual = Integer.parseInt(lanes[0]);
		}

		return actual;
	}

	/**
	 * Each serdes owns a 4-bit group at bit 4 * (n % 8) of one of two phase-shift registers; group
	 * bit +0 is written for backward runs, +1 for forward runs and +2 by cdrReset. Example: serdes
	 * 10 uses PhaseShiftReg[1] with cdrShift 8, forward bit 9 and backward bit 8.
	 */
	private void determinePhaseShiftValues( int actualSerdesSel) {
		if (actualSerdesSel < 8) {
			cdrShift = 4 * actualSerdesSel;
			forwardshiftValue = 4 * actualSerdesSel + 1;
			backwardshiftValue = cdrShift;
			phaseShiftReg = PhaseShiftReg[0];
		}
		else {
			cdrShift = 4 * (actualSerdesSel % 8);
			forwardshiftValue = 4 * (actualSerdesSel % 8) + 1;
			backwardshiftValue = cdrShift;
			phaseShiftReg = PhaseShiftReg[1];
		}
	}


	/**
	 * Runs on the EDT. Disables the form, clears runOutList, tables and graph, writes setup
	 * registers synchronously, then hands the measurement to a SwingWorker. Needs a successful
	 * validateAndReadData first so register addresses, lane and tuning fields are current.
	 */
	private void drawEye() throws RemoteException, PdeRegisterAccessException, DeviceProxyException, InterruptedException {

		operationCancelled = false;
		draweyeClicked = true;
		enableDisableControls(false);

		//clear the previously run data
		runOutList.clear();

		//clear results panel
		serdesEyePanel.getRunParamsTableModel().clearRows();
		serdesEyePanel.getLaneResultTableModel().clearRows();
		serdesEyePanel.resetGraph();
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

		// clear progress bar and display it
		PecFormManager.getMgr().setProgressVisible(true);


		updateStatusMsg("Writing registers to start test...");

		// If setRegisters returns -1 it has already called cleanup, so drawEye just returns.
		if (loopbackEnabled) {
			if (setRegisters(loopbackmask, utpInt) == -1)
				return;
			setSerdesSelect(serdesSel);
		}

		// Tuning values are written for the actualSerdesSel from validateAndReadData, before any
		// lane loop.
		writeRunParameters(driveStrength, emphasisLevel, rcvrEqlztn);

		updateStatusMsg("Determining eye width");

		backgroundWorker = new SwingWorker<Void, Void>() {
			protected Void doInBackground() throws Exception {
				PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE, "Starting background run.......");
				// Progress starts at 5; a single-lane run passes 20, which determineEyeWidth adds
				// four times for 5 + 4 × 20 = 85, and its per-step share 20 / 50 is 0.
				PecFormManager.getMgr().setProgressPercent(5);
				try {
					switch (serdesOperation) {
					case SIMPLE_DRAW_EYE:
						updateIterationStatus("Lane " + serdesSel);
						updateStatusMsg("Determining eye width for lane " + serdesSel);
						RunOutObject obj = determineEyeWidth(20);
						obj.laneNum = serdesSel;
						runOutList.add(obj);
						break;

					case AUTO_CALIBRATE:
						// Progress share is 90 over lanes plus range length plus one; one lane
						// sweeping 2..5 gives 90 / (1 + 3 + 1) = 18, so each measurement gets 18 /
						// 4 = 4.
						int incrementIndex = 90/(int)(maxNumLanes + (autoCalibRERange2 - autoCalibRERange1) + 1);
						HashMap<Integer,RunOutObject> tmpMap = new HashMap<Integer, PecSiriusSerDesEyePatternControl.RunOutObject>();
						int shiftVal = 0;
						long REReg = 0;
						long origREqu = 0;
						long tmpRcrvrEqlztn = 0;
						for (int j=0; j< maxNumLanes && !operationCancelled; j++) {
							int serdes = 0;
							if (autoCalibRunAll)
								serdes = j;
							else serdes = serdesSel;

							// Serdes number, loopback routing and phase-shift bits are resolved
							// again for each lane because run-all changes the lane.
							actualSerdesSel = determineActualSerdes(serdes);
							if (loopbackEnabled) {
								setUtpEnable();
								setSerdesSelect(serdes);
							}
							determinePhaseShiftValues(actualSerdesSel);
							
							REReg = rcvrEqualizationRegs[actualSerdesSel/8];
							shiftVal = (actualSerdesSel%8) * 4;
							// The original register is read once per lane; mask holds the bits now
							// set in this lane's 4-bit field, so clearing them and ORing in value
							// << shift changes only this lane. Example: shift 8, value 3 and
							// register 0x0A00 give 0x0300.
							origREqu = deviceProxy.readMmapRegisterDirect(REReg);
							long regVal = origREqu;
							long mask = regVal & (0xF << shiftVal);
							for (long i= autoCalibRERange1; i<= autoCalibRERange2 && !operationCancelled; i++) {

								rcvrEqlztn = i;
								tmpRcrvrEqlztn = (rcvrEqlztn << shiftVal);
								// clear receiver equilization mask and 'write' new value 
								regVal = regVal & ~mask;		
								tmpRcrvrEqlztn = regVal | tmpRcrvrEqlztn;
								
								deviceProxy.writeMmapRegister(REReg, tmpRcrvrEqlztn);
								prevEqualizationValue = rcvrEqlztn;
								updateIterationStatus("Lane " + serdes + ", Rcvr Equ " + rcvrEqlztn);
								updateStatusMsg("Determining eye width for lane " + serdes);

								obj = determineEyeWidth(incrementIndex/4);
								obj.laneNum = serdes;
								tmpMap.put((int)i, obj);

								// regVal returns to the original so each swept value starts from
								// the same register contents.
								regVal = origREqu;
							}
							
							int maxRE = -1;
							double maxPS = 0;
							// Keeps the equalization value with the largest eye width; the
							// comparison is strict, so a tie keeps the value met first in the
							// map's iteration. tmpMap is cleared so the next lane starts empty.
							for (int equ : tmpMap.keySet()) {
								if (maxRE == -1) {
									maxRE = equ;
									maxPS = tmpMap.get(equ).eyeWidth;
								}
								if(maxPS < tmpMap.get(equ).eyeWidth) {
									maxPS = tmpMap.get(equ).eyeWidth;
									maxRE = equ;
								}
							}
							runOutList.add(tmpMap.get(maxRE));
							tmpMap.clear();
						}//end for each lane
						break;		

					case MIN_EYE_TEST:
						PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE, "MIN EYE ");
						// Example: 4 lanes give 90 / 4 = 22, so each measurement gets 22 / 4 = 5.
						int increment = 90/maxNumLanes;
						for (int j=0; j< maxNumLanes && !operationCancelled; j++) {
							int serdes = 0;
							if (minTestRunAll)
								serdes = j;
							else serdes = serdesSel;
							
							actualSerdesSel = determineActualSerdes(serdes);
							if (loopbackEnabled) {
								setUtpEnable();
								setSerdesSelect(serdes);
							}
							determinePhaseShiftValues(actualSerdesSel);

							updateIterationStatus("Lane " + serdes);
							updateStatusMsg("Determining eye width for lane " + serdes);

							obj = determineEyeWidth(increment/4);
							obj.laneNum = serdes;
							runOutList.add(obj);
						}
						break;
					}
				} catch (Exception ex) {
					// Exceptions are logged here so doInBackground returns normally and done still
					// runs.
					PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, ex);
				}

				PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE, "background task complete????");
				return null;
			}

			// Runs on the EDT after the task finishes or is cancelled; reports a cancel and
			// re-enables the form.
			protected void done() {
				PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE, "Background task done...");
				if (isCancelled()) {
					PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE, "Background task cancelled....");
					PecFormManager.getMgr().setStatusMessageBoxMessage("Operation stopped by the user!");
					PecFormManager.getMgr().showStatusMessageBox(true, 1000);
				}
				cleanup();
			}
		};

		backgroundWorker.execute();
		backgroundWorker.addPropertyChangeListener(new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent evt) {

				// Acts only on the DONE state: restores registers with the routine for the current
				// mode, fills results unless cancelled, and resets progress. Register errors here
				// go to the file log only.
				if (evt.getPropertyName().equalsIgnoreCase("state") && evt.getNewValue() == SwingWorker.StateValue.DONE) {

					updateStatusMsg("Clearing registers...");

					try {
						if (loopbackEnabled)
							clearRegisters();
						else clearRegisters_NonLB();
					} catch (PdeRegisterAccessException prae) {
						PdeLogHandler.log(Level.WARNING,PdeLogHandler.LoggerMode.FILE, prae);
					} catch (RemoteException re) {
						PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, re);
					} catch (DeviceProxyException dpe) {
						PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, dpe);
					}

					PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE, "?? OP CANCELLED ?? " + operationCancelled);
					if (!operationCancelled) {
						displayRunResults();							
					}

					PecFormManager.getMgr().resetProgress();
					cleanup();

					if (operationCancelled) {
						PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE, "## CANCELLED ## -- in bgWorker prop change listener... update status msg....");
						updateStatusMsg("Operation cancelled by user.");
					}
					else {
						updateStatusMsg("Serdes test complete.");
					}
				}
			}
		});
	}

	/**
	 * Clears every UTP enable bit and sets the one for the current serdes, e.g. actual serdes 3
	 * sets bit 19; odd ports write the same value to 0x230 first.
	 */
	private void setUtpEnable() throws RemoteException, DeviceProxyException, PdeRegisterAccessException {
		long reg = deviceProxy.readMmapRegisterDirect(utpEnableReg);
		reg = reg & UTP_ENABLE_MASK;
		reg = reg | (1 << (16 + (actualSerdesSel%8)));
		if (!isEvenPort) {
			deviceProxy.writeMmapRegister(0x230, reg);
		}
		deviceProxy.writeMmapRegister(utpEnableReg, reg);
	}

	/**
	 * Zeroes the loopback register, writes the port's mask, reads it back shifted right by
	 * (portSel / 2) * 4 and, after a two-second pause, requires exactly 9; anything else logs,
	 * runs cleanup and returns -1. Then writes the pattern and enables UTP for the lane, returning
	 * 0.
	 */
	private int setRegisters(int loopbackmask, long utpInt) throws RemoteException, DeviceProxyException, PdeRegisterAccessException, InterruptedException {

		//writing to loopback register
		deviceProxy.writeMmapRegister(loopbackReg, 0);
		long value = loopbackmask;
		deviceProxy.writeMmapRegister(loopbackReg, value);
		long reg = deviceProxy.readMmapRegisterDirect(loopbackReg);
		reg = reg >>> (((portSel)/2)*4);
		try{
			Thread.currentThread().sleep(2000);
		}catch (InterruptedException e) {}

		if (reg != 9) {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "Failed to set port in loop back mode.");
			cleanup();
			return -1;
		}

		//Write the user test pattern, then enable UTP for the selected serdes
		deviceProxy.writeMmapRegister(PHY_UTP_REGISTER, utpInt);

		reg = deviceProxy.readMmapRegisterDirect(utpEnableReg);
		reg = reg & UTP_ENABLE_MASK;
		reg = reg | (1 << (16 + (actualSerdesSel%8)));
		if (!isEvenPort) {
			deviceProxy.writeMmapRegister(0x230, reg);
		}
		deviceProxy.writeMmapRegister(utpEnableReg, reg);

		return 0;
	}

	/**
	 * Non-loopback restore: clears the phase-shift register and zeroes the port's error-count
	 * byte.
	 */
	private void clearRegisters_NonLB() throws RemoteException, DeviceProxyException, PdeRegisterAccessException{
		deviceProxy.writeMmapRegister(phaseShiftReg, 0);
		resetErrorCount_NonLB();
	}

	/**
	 * Resets the CDR, turns UTP enable off and on for the lane, warns if bits 16-23 of the serdes
	 * select register are still nonzero, then zeroes the phase-shift, UTP enable, loopback and
	 * pattern registers.
	 */
	private void clearRegisters() throws RemoteException, DeviceProxyException, PdeRegisterAccessException{
		cdrReset();
		long reg = deviceProxy.readMmapRegisterDirect(utpEnableReg);
		reg = reg & UTP_ENABLE_MASK; 
		if (!isEvenPort) {
			deviceProxy.writeMmapRegister(0x230, reg);
		}
		deviceProxy.writeMmapRegister(utpEnableReg, reg);
		reg = deviceProxy.readMmapRegisterDirect(utpEnableReg);
		reg = reg & UTP_ENABLE_MASK;
		if (actualSerdesSel < 8)
			reg = reg | (1 << (16 + actualSerdesSel));
		else
			reg = reg | (1 << (16 + (actualSerdesSel - 8)));
		if (!isEvenPort) {
			deviceProxy.writeMmapRegister(0x230, reg);
		}
		deviceProxy.writeMmapRegister(utpEnableReg, reg);

		//Check whether the device still reports errors
		long errorRegVal;
		long error;
		errorRegVal = deviceProxy.readMmapRegisterDirect(SerdesSelRegisters[serdesSelRegIndex]);
		error = errorRegVal & 0x00FF0000;
		error >>>= 16;
		if (error > 0) {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "The device still shows some errors due to which you may get a bad eye." + 
					" Rebooting your system might help.");
		}

		deviceProxy.writeMmapRegister(phaseShiftReg, 0);//Clear the CDRshift bit
		reg = deviceProxy.readMmapRegisterDirect(utpEnableReg);
		reg = reg & UTP_ENABLE_MASK; 
		if (!isEvenPort) {
			deviceProxy.writeMmapRegister(0x230, reg);
		}
		deviceProxy.writeMmapRegister(utpEnableReg, reg); //Clear UTP Enable bits

		deviceProxy.writeMmapRegister(loopbackReg, 0); //Clear Loopback enable bits

		deviceProxy.writeMmapRegister(PHY_UTP_REGISTER, 0); // Clear User test pattern
	}

	/**
	 * reset the CDR
	 * @throws DeviceProxyException
	 * @throws RemoteException
	 */
	private void cdrReset() throws RemoteException, DeviceProxyException {	
		// Writes zero, then only the reset bit cdrShift + 2, e.g. cdrShift 8 writes 0x400. Both
		// writes replace the whole register, so other serdes' bits in it are cleared too.
		deviceProxy.writeMmapRegister(phaseShiftReg, 0); 
		long val = (1 << (cdrShift + 2));
		deviceProxy.writeMmapRegister(phaseShiftReg, val);
	}

	/**
	 * clear the UTP enable bits, then set the bit for the selected serdes
	 * @throws PdeRegisterAccessException
	 * @throws DeviceProxyException
	 * @throws RemoteException
	 */
	private void resetErrorCount() throws RemoteException, DeviceProxyException, PdeRegisterAccessException {
		// Called before each loopback error read in determineActualErrorLocation and between the
		// two directions in determineEyeWidth.
		long addr = utpEnableReg;
		long reg = deviceProxy.readMmapRegisterDirect(addr);
		reg = reg & UTP_ENABLE_MASK;
		if (!isEvenPort) {
			deviceProxy.writeMmapRegister(0x230, reg);
		}
		deviceProxy.writeMmapRegister(addr, reg);
		reg = deviceProxy.readMmapRegisterDirect(addr);
		reg = reg & UTP_ENABLE_MASK;
		reg = reg | (1 << (16 + (actualSerdesSel%8)));
		if (!isEvenPort) {
			deviceProxy.writeMmapRegister(0x230, reg);
		}
		deviceProxy.writeMmapRegister(addr, reg);
	}

	/**
	 * Byte shift is (portSel / 2) * 8 below port 8, else ((portSel - 8) / 2) * 8; e.g. port 5
	 * gives 16 and port 11 gives 8. Only that byte is zeroed.
	 */
	private void resetErrorCount_NonLB() throws RemoteException, DeviceProxyException, PdeRegisterAccessException {
		long addr = portRecvrErrorCountReg;
		long reg = deviceProxy.readMmapRegisterDirect(addr);
		int shiftval = 0 ;
		if (portSel < 8)
			shiftval = (portSel/2)*8;
		else
			shiftval = ((portSel-8)/2)*8;
		
		long mask = reg & (0xFF << shiftval);
		reg &= ~(mask);
		deviceProxy.writeMmapRegister(addr, reg);
	}

	
	/**
	 * Widths of same-parity ports visited before portSel in the map are summed; under 4 picks
	 * entry 0 or 1 by parity, otherwise 2 or 3. A width-1 port uses that sum, less 4 when over 3,
	 * as its quad position; wider ports use serdes % 4. Example: preceding even widths 2 and 4
	 * give 6, entry 2, position 2.
	 */
	private void setSerdesSelect(int serdes) throws PdeRegisterAccessException, RemoteException, DeviceProxyException{
	
		int serdesCount = 0;
		int linkWidth=0;
		for (int port : StPortsLinkWidthMap.keySet())
			if (port == portSel) {
				linkWidth = StPortsLinkWidthMap.get(port);
				break;
			}
			else if(isEvenPort) {
				if (port % 2 == 0)
					serdesCount += StPortsLinkWidthMap.get(port);
			} else {
				if (port % 2 == 1)
					serdesCount += StPortsLinkWidthMap.get(port);
			}

		if (serdesCount < 4) {
			if (isEvenPort) {
				serdesSelRegIndex = 0; 
			}else {
				serdesSelRegIndex = 1; 
			}
		} else {
			if (isEvenPort) {
				serdesSelRegIndex = 2; 
			}else {
				serdesSelRegIndex = 3; 
			}
		}
		
		if (linkWidth == 1) {
			if (serdesCount > 3)
				serdesinQuad = serdesCount -4;
			else
				serdesinQuad = serdesCount;
		} else {
			serdesinQuad = serdes % 4;
		}
		
		long reg = deviceProxy.readMmapRegisterDirect(SerdesSelRegisters[serdesSelRegIndex]);
		// 0xFCFFFFFF clears bits 24 and 25 before the 2-bit position is ORed in.
		reg = reg & 0xFCFFFFFF;//Clear Serdes select mask bits
		reg |= (long)serdesinQuad << 24;
		deviceProxy.writeMmapRegister(SerdesSelRegisters[serdesSelRegIndex], reg);
	}


	/**
	 * Each field is read, masked and rewritten only when its value differs from the matching prev*
	 * field. Drive level and emphasis use the byte at (actualSerdesSel % 4) * 8 with 5-bit mask
	 * 31; equalization uses the nibble at (actualSerdesSel % 8) * 4 and is skipped for
	 * auto-calibrate, whose worker writes each swept value.
	 */
	private void writeRunParameters(long driveStrength, long emphasisLevel, long rcrvrEqlztn) throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
		long regAddr = 0;
		int shiftVal = 0;
		long mask = 0;
		long regVal = 0;
		int tmpSerdesinQuad = actualSerdesSel%4;

		if (driveStrength != prevDriveShiftValue) {
			//To write Drive strength
			shiftVal = tmpSerdesinQuad * 8;
			regAddr = SerdesDriveLevelRegs[actualSerdesSel/4];
			driveStrength <<= shiftVal;
			regVal = deviceProxy.readMmapRegisterDirect(regAddr);
			mask = regVal & (31 << shiftVal);
			// clear drive strength mask first
			regVal = regVal & ~mask;
			// basically we just modify the byte and write out the entire register
			driveStrength = regVal | driveStrength;
			deviceProxy.writeMmapRegister(regAddr, driveStrength);
			prevDriveShiftValue = driveStrength;
		}

		if (emphasisLevel != prevEmphasisLevelValue) {
			//To write Emphasis level
			shiftVal = tmpSerdesinQuad * 8;
			emphasisLevel <<= shiftVal;
			regAddr = XmitPostCursorEmphLevelRegs[actualSerdesSel/4];
			regVal = deviceProxy.readMmapRegisterDirect(regAddr);
			mask = regVal & (31 << shiftVal);
			// clear emphasis level mask first
			regVal = regVal & ~mask;		
			emphasisLevel = regVal | emphasisLevel;
			deviceProxy.writeMmapRegister(regAddr, emphasisLevel);
			prevEmphasisLevelValue = emphasisLevel;
		}

		//To write Receiver Equalization value
		if (serdesOperation != SERDES_EYE_OPERATION.AUTO_CALIBRATE) {
			if(rcrvrEqlztn != prevEqualizationValue) {
				shiftVal = (actualSerdesSel%8) * 4;
				rcrvrEqlztn <<= shiftVal;
				regAddr = rcvrEqualizationRegs[actualSerdesSel/8];
				regVal = deviceProxy.readMmapRegisterDirect(regAddr);
				mask = regVal & (0xF << shiftVal);
				// clear receiver equilization mask and 'write' new value 
				regVal = regVal & ~mask;		
				rcrvrEqlztn = regVal | rcrvrEqlztn;
				deviceProxy.writeMmapRegister(regAddr, rcrvrEqlztn);
				prevEqualizationValue = rcrvrEqlztn;
			}
		}
	}

	/**
	 * Returns the form to idle: default cursor, controls enabled, draweyeClicked cleared, status
	 * box hidden. Reached from done, the DONE listener and early failures.
	 */
	private void cleanup()
	{
		PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE, "Performing cleanup operations......");

		setCursor(Cursor.getDefaultCursor());

		// enable ui
		enableDisableControls(true);
		draweyeClicked = false;

		PecFormManager.getMgr().showStatusMessageBox(false);
	}

	/**
	 * Cancel is not in this set, so it stays usable during a run.
	 */
	private void enableDisableControls(boolean isEnabled) {

		// run parameters
		enableTopPanel(isEnabled);
		drawButton.setEnabled(isEnabled);
		autoCalibrateButton.setEnabled(isEnabled);
		minEyeButton.setEnabled(isEnabled);
		serdesEyePanel.saveButtonEnabled(isEnabled);
		// results
		serdesEyePanel.graphPanelDisabled(isEnabled);
	}

	/**
	 * The test-pattern field is touched only in loopback mode, so non-loopback keeps it disabled.
	 */
	private void enableTopPanel(boolean isEnabled)
	{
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
		receiverEqualizationSpinner.setEnabled(isEnabled);
		equalizationRangeStartSpinner.setEnabled(isEnabled);
		equalizationRangeEndSpinner.setEnabled(isEnabled);
		autoCalibRunAllCheckBox.setEnabled(isEnabled);
	}
	

	/**
	 * Reloads a result in dumpData's order: entry 0, the device key, is skipped; then operation,
	 * loopback flag, port, lane, sleep, pattern, emphasis, equalization or "start-end" range,
	 * drive level, min width for MIN_EYE_TEST only, lane, eye width, third column and series.
	 * Restored spinners get min = max = value and step 0, pinning them. Any failure is logged,
	 * leaving tables partly filled.
	 */
	public void openEyeDiagram()
	{
		// need to clear out the tables before placing data in them
		serdesEyePanel.getRunParamsTableModel().clearRows();
		serdesEyePanel.getLaneResultTableModel().clearRows();

	    //retrieve data
	    if (data != null && data.size() > 0)
	    {
		    try
	        {
	            int i = 1;
	            SERDES_EYE_OPERATION op = (SERDES_EYE_OPERATION) data.get(i++);
	            boolean lbEnabled = Boolean.parseBoolean(data.get(i++).toString());
	            if (lbEnabled)
	                loopbackButton.setSelected(true);
	            else 
	                nonLoopbackButton.setSelected(true);
		    	// i is 3 here and each later read uses ++i, so the lane comes from index 4.
		    	int value = Integer.parseInt(data.get(i).toString());  
		    	portComboBox.removeAllItems();
		    	portComboBox.addItem(value);
		    	portComboBox.setSelectedIndex(0);
		        
		        RunParamsTableModel runParamsModel = serdesEyePanel.getRunParamsTableModel();
				String[] rowData = new String[runParamsModel.getColumnCount()];
				rowData[0] = "Port";
				rowData[1] = "" + value;
				runParamsModel.addData(rowData);
				
	            value = Integer.parseInt(data.get(++i).toString());
	            serDesSpinnerModel = new SpinnerNumberModel(value, value, value, 0);
	            serDesSpinner.setModel(serDesSpinnerModel); 
				rowData = new String[runParamsModel.getColumnCount()];
				rowData[0] = "Lane#";
				rowData[1] = "" + value;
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
				rowData[1] = "" + value;
				runParamsModel.addData(rowData);

		        String strTemp = data.get(++i).toString();
				rowData = new String[runParamsModel.getColumnCount()];
		        // Auto-calibrate stores "start-end", e.g. "2-5" pins the start spinner to 2 and
		        // the end to 5; other operations store one number.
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
		        }
		        else {
		        		value = Integer.parseInt(strTemp);
		        		equalizationRangeEndSpinnerModel.setMaximum(value);
		        		equalizationRangeEndSpinnerModel.setMinimum(value);
		        		equalizationRangeEndSpinnerModel.setValue(value);
						rowData[0] = "Receiver Equ.";
						rowData[1] = "" + value;
	        		}		        
	            runParamsModel.addData(rowData);
				
		        value = Integer.parseInt(data.get(++i).toString());
		        serDesDriveLevelSpinnerModel.setValue(value);
		        serDesDriveLevelSpinnerModel.setMaximum(value);
		        serDesDriveLevelSpinnerModel.setMinimum(value);
		        serDesDriveLevelSpinnerModel.setStepSize(0);
				rowData = new String[runParamsModel.getColumnCount()];
				rowData[0] = "Drive Strength";
				rowData[1] = "" + value;
				runParamsModel.addData(rowData);
		        
	            // The min width is present only for MIN_EYE_TEST, shifting the later indices by
	            // one for that operation.
	            if (op == SERDES_EYE_OPERATION.MIN_EYE_TEST) {
	            	minWidthField.setText(data.get(++i).toString());
					rowData = new String[runParamsModel.getColumnCount()];
					rowData[0] = "Min. Expected Eye Width";
					rowData[1] = minWidthField.getText();
					runParamsModel.addData(rowData);				
	            }
				
				runParamsModel.fireTableDataChanged();

				// Now do the results
				LaneResultTableModel laneResultModel = serdesEyePanel.getLaneResultTableModel();
				
				// Change the table headers based on operation
				switch (op) {
				case SIMPLE_DRAW_EYE:
					serdesEyePanel.setLaneResultsHeaderString(1, "Eye Width");
					serdesEyePanel.setLaneResultColumnVisible(2, false);
					break;
					
				case AUTO_CALIBRATE:
					serdesEyePanel.setLaneResultsHeaderString(1, "Best Eye Width");
					serdesEyePanel.setLaneResultsHeaderString(2, "Receiver Equ. Value");
					serdesEyePanel.setLaneResultColumnVisible(2, true);
					break;

				case MIN_EYE_TEST:
					serdesEyePanel.setLaneResultsHeaderString(1, "Eye Width");
					serdesEyePanel.setLaneResultsHeaderString(2, "Pass/Fail");
					serdesEyePanel.setLaneResultColumnVisible(2, true);
					break;
				}

				// add the data				
				rowData = new String[laneResultModel.getColumnCount()];
				rowData[0] = data.get(++i).toString();
				rowData[1] = data.get(++i).toString();
				rowData[2] = data.get(++i).toString();
				dataList = (XYSeries) data.get(++i);

				laneResultModel.addData(rowData);
				laneResultModel.fireTableDataChanged();
				
				serdesEyePanel.setSelectedRow(0);
	        }
		    catch (Exception e)
		    {
		    	PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, e);
		    }
	    }
	}
	
	/**
	 * Forward: reset the CDR, write the forward bit repeatedly until an error shows, and if one
	 * showed before 50 steps refine the count with determineActualErrorLocation. Backward repeats
	 * after another CDR and counter reset. Eye width is (forward + backward) * 6, e.g. refined
	 * counts 3 and 2 give 30. Any exception is logged and the zero object returned.
	 */
	private RunOutObject determineEyeWidth(int progressIncrementFactor) {	

		XYSeries forwardShiftErrorCount = new XYSeries("Forward Shift Error Count", false);
		XYSeries backwardShiftErrorCount = new XYSeries("Backward Shift Error Count", false);

		RunOutObject obj = new RunOutObject(0,0,0,0);
		double maxBackShift = 0.0;
		double maxForwShift = 0.0;

		try {

			//resets the CDR
			cdrReset();
			long reg = deviceProxy.readMmapRegisterDirect(phaseShiftReg);
			// The forward bit is ORed onto the value read after the reset, so the reset bit stays
			// set while stepping.
			long value = 1 << forwardshiftValue;
			reg = reg | value;

			updateStatusMsg("About to begin forward phase shift");

			//findFirstErrorLocation() runs the actual test
			forwardShiftErrorCount = findFirstErrorLocation(reg, progressIncrementFactor, "Forward phase shift ");
			PecFormManager.getMgr().setProgressIncrement(progressIncrementFactor);
			updateStatusMsg("Forward phase shift done...");
			
			updateStatusMsg("Forward phase shift - determining actual error location..");
			
			// All 50 steps without an error leave maxForwShift at 0.
			if (forwardShiftErrorCount.getItemCount() != MAX_ITERATIONS) {
				//This part runs only if an error was found before MAX_ITERATIONS
				reg = deviceProxy.readMmapRegisterDirect(phaseShiftReg);
				value = 1 << cdrShift;
				reg = reg | value;
				maxForwShift = determineActualErrorLocation(reg, sleepInterval, forwardShiftErrorCount);
			}

			PecFormManager.getMgr().setProgressIncrement(progressIncrementFactor);

			// A cancel after the forward direction returns the all-zero result.
			if (backgroundWorker.isCancelled())
				return obj;

			updateStatusMsg("Resetting error count");
			
			cdrReset();
			if (loopbackEnabled) {
				resetErrorCount();
			}
			else {
				resetErrorCount_NonLB();
			}

			reg = deviceProxy.readMmapRegisterDirect(phaseShiftReg);
			value = 1 << backwardshiftValue;
			reg = reg | value;
			
			updateStatusMsg("About to begin backward phase shift...");
			
			backwardShiftErrorCount = findFirstErrorLocation(reg, progressIncrementFactor, "Backward phase shift ");
			PecFormManager.getMgr().setProgressIncrement(progressIncrementFactor);

			updateStatusMsg("Backward phase shift... done");
			if ( backwardShiftErrorCount.getItemCount() != MAX_ITERATIONS) {	
				reg = deviceProxy.readMmapRegisterDirect(phaseShiftReg);
				value = 1 << (cdrShift + 1) ;
				reg = reg | value;

				updateStatusMsg("Determining actual error location..");
				
				maxBackShift = determineActualErrorLocation(reg, sleepInterval, backwardShiftErrorCount);
			}

			// portSel is stored as the port number and rcvrEqlztn as the equalization in effect;
			// callers set the lane.
			obj = new RunOutObject(portSel, 0, (maxForwShift + maxBackShift) * 6, rcvrEqlztn);
			PecFormManager.getMgr().setProgressIncrement(progressIncrementFactor);
		} catch (Exception ex) {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, ex);
		}

		return obj;
	}

	/**
	 * Writes stepVal, waits sleepInterval seconds, reads the error count and records (step,
	 * count), until a nonzero count or 50 steps. The item count equals the writes made, e.g. an
	 * error on the 7th write gives 7 items with the last nonzero. Per-step progress is
	 * progressIncrementFactor / 50, which is 0 for factors below 50.
	 */
	private XYSeries findFirstErrorLocation(long stepVal, int progressIncrementFactor, String baseMsg) {

		XYSeries list = new XYSeries("", false);
		long error = 0;
		int step = 0;
		int i = 0;
		int localIncrementFactor = progressIncrementFactor/MAX_ITERATIONS;

		try {
			while (error == 0 && i < MAX_ITERATIONS) {

				if (backgroundWorker.isCancelled())
				{
					PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE, "## CANCELLED ## -- in findFirstErrorLocation... do cdrReset() and update status msg....");
					cdrReset();
					updateStatusMsg(baseMsg + "Operation cancelled by user!" + i);
					break;
				}
				
				deviceProxy.writeMmapRegister(phaseShiftReg, stepVal);
				updateStatusMsg(baseMsg + "iteration #" + i);
				try {
					Thread.currentThread().sleep(sleepInterval * 1000);
				} catch (InterruptedException ie) {}


				// Loopback reads bits 16-23 of the selected serdes select register; otherwise the
				// port's byte in the error-count register, shifted as in resetErrorCount_NonLB.
				if (loopbackEnabled) {
					long errorRegVal; 
					errorRegVal = deviceProxy.readMmapRegisterDirect(SerdesSelRegisters[serdesSelRegIndex]);
					error = errorRegVal & 0x00FF0000;
					error >>>= 16;
				}
				else {
					long errorRegVal;
					errorRegVal = deviceProxy.readMmapRegisterDirect(portRecvrErrorCountReg);
					int shiftval = 0 ;
					if (portSel < 8)
						shiftval = (portSel/2)*8;
					else
						shiftval = ((portSel-8)/2)*8;
					error = errorRegVal & (0xFF << shiftval);
					error >>>= shiftval;
				}

				list.add(step++, error);
				i++;

				PecFormManager.getMgr().setProgressIncrement(localIncrementFactor);

			}
		} catch (Exception e) {
			PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, e);
		}

		// i equals 50 only when every step ran without an error.
		if (i == MAX_ITERATIONS)
			updateStatusMsg(baseMsg + "No error detected.");
		else
			updateStatusMsg(baseMsg + "Error detected!");

		return list;
	}

	/**
	 * Walks back from the last recorded step; each pass writes stepVal, restarts the counter,
	 * waits and reads. The first zero read ends the walk, and each nonzero read after the first
	 * removes the final item. Example with 7 items: nonzero at i = 6, nonzero at i = 5 removes
	 * one, zero at i = 4 stops, returning 6. A failing pass is logged and the walk goes on.
	 */
	private int determineActualErrorLocation(long stepVal, int sleepInterval, XYSeries list) {
		long error = 0;
		for (int i=(list.getItemCount()-1); i>=0; i--) {
			if (backgroundWorker.isCancelled())
				break;
			try {
				deviceProxy.writeMmapRegister(phaseShiftReg, stepVal);
				if (loopbackEnabled)
				    resetErrorCount();
				else resetErrorCount_NonLB();
				try {
					Thread.currentThread().sleep(sleepInterval * 1000);
				} catch (InterruptedException ie) {}

				if (loopbackEnabled) {
					long errorRegVal;
					errorRegVal = deviceProxy.readMmapRegisterDirect(SerdesSelRegisters[serdesSelRegIndex]);
					error = errorRegVal & 0x00FF0000;
					error >>>= 16;
				}
				else {
					long errorRegVal;
					errorRegVal = deviceProxy.readMmapRegisterDirect(portRecvrErrorCountReg);
					int shiftval = 0 ;
					if (portSel < 8)
						shiftval = (portSel/2)*8;
					else
						shiftval = ((portSel-8)/2)*8;
					error = errorRegVal & (0xFF << shiftval);
					error >>>= shiftval;
				}

				if (error == 0) {
					break; //exit the for loop
				}
				if ((i+1) < list.getItemCount())
					list.remove(i + 1);

			} catch (Exception ex) {
				Constants.LOGGER.info("message - " + ex.getMessage());
			}
		}

		return list.getItemCount();
	}

	/**
	 * Device key, operation, loopback flag, form values as strings, the equalization or
	 * "start-end" range for auto-calibrate, the min width only for MIN_EYE_TEST, the selected
	 * lane-result row's three cells, then dataList; openEyeDiagram reads this order back. Expects
	 * a selected row in the lane result table.
	 */
	@Override
	public ArrayList<Object> dumpData() {
		data = new ArrayList<Object>();
		data.add(deviceProxy.getKey());
		data.add(serdesOperation);
		data.add("" + loopbackButton.isSelected());
		data.add(portComboBox.getSelectedItem().toString());
		data.add(serDesSpinner.getValue().toString());
		data.add(sleepIntervalField.getText());
		data.add(userTestPatternField.getText());
		data.add(cursorEmphasisSpinner.getValue().toString());

		if (serdesOperation == SERDES_EYE_OPERATION.AUTO_CALIBRATE) {
			data.add(equalizationRangeStartSpinner.getValue().toString() + "-" 
					+ equalizationRangeEndSpinner.getValue().toString());
		}
		else
			data.add(receiverEqualizationSpinner.getValue().toString());

		data.add(serdesDriveLevelSpinner.getValue().toString());

		if (serdesOperation == SERDES_EYE_OPERATION.MIN_EYE_TEST) {
			data.add(minTestPicoSecs);
		}

		//add the columns from lane results
		TableModel laneResultModel = serdesEyePanel.getLaneResultTableModel();
		int selectedRowIdx = serdesEyePanel.getLaneResultTable().getSelectedRows()[0];
		data.add(laneResultModel.getValueAt(selectedRowIdx, 0));//laneNum
		data.add(laneResultModel.getValueAt(selectedRowIdx, 1));//eye width
		data.add(laneResultModel.getValueAt(selectedRowIdx, 2));//best RE / pass-fail

		data.add(dataList);

		return data;
	}

	/**
	 * True once dataList holds at least one point.
	 */
	public boolean isWaveDrawn() {
		if (dataList.getItemCount() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * One lane result: port from portSel, lane set by the worker, eye width as (forward + backward
	 * steps) * 6, and the equalization used.
	 */
	public class RunOutObject {
		public int portNum;
		public int laneNum;
		public double eyeWidth;
		public long receiverEqu;
		
		public RunOutObject(int portNum, int laneNum, double eyeWidth, long receiverEqu) {
			this.portNum = portNum;
			this.laneNum = laneNum;
			this.eyeWidth = eyeWidth;
			this.receiverEqu = receiverEqu;
		}
	}
	
	/**
	 * Null until the first run; the cancel paths check for null before cancelling.
	 */
	private SwingWorker<Void, Void> backgroundWorker;

	private void updateIterationStatus(String message)
	{
		setIterationStatusText(message);
	}

	/**
	 * Both update helpers can be called from the worker, since the setters post the label change
	 * to the EDT.
	 */
	private void updateStatusMsg(String message)
	{
		setStatusLabelText(message);
	}

	/**
	 * invokeLater keeps label updates on the EDT in the order they were posted.
	 */
	private void setStatusLabelText(final String msg)
	{
		// invoke this on the AWT EDT
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				runStatusValueLabel.setText(msg);
			}
		});
	}

	private void setIterationStatusText(final String percentDone)
	{
		// invoke this on the AWT EDT
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				iterationStatusValueLabel.setText(percentDone);
			}
		});
	}
	
	/**
	 * Builds the parameter table afresh from the last run's fields and adds one lane row per
	 * runOutList entry. An empty list only sets a status message.
	 */
	private void displayRunResults() {

		PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE, "### DISP RUN RESULTS...");
		updateStatusMsg("Drawing Graph...");

		if (runOutList.size() == 0) {
			updateStatusMsg("No data available to draw graph.");
			return;
		}
		
		if (!operationCancelled) {

			updateStatusMsg("Draw Graph - DONE");

			// Now do the run params table
			RunParamsTableModel runParamsTableModel = serdesEyePanel.getRunParamsTableModel();
			runParamsTableModel.clearRows();

			String row[] = {"Port", portSel+""};
			runParamsTableModel.addData(row);
			row = new String[] { "Lane#", "" + serdesSel };
			runParamsTableModel.addData(row);
			row = new String[] { "Emphasis Level", "" + emphasisLevel };
			runParamsTableModel.addData(row);
			row = new String[] { "Drive Strength", "" + driveStrength };
			runParamsTableModel.addData(row);
			if (serdesOperation == SERDES_EYE_OPERATION.AUTO_CALIBRATE)
				row = new String[] { "Receiver Equ. Range", autoCalibRERange1 + " to " + autoCalibRERange2 };
			else
				row = new String[] { "Receiver Equ.", rcvrEqlztn + "" };
			runParamsTableModel.addData(row);
			row = new String[] { "User Test Pattern", Long.toHexString(utpInt).toUpperCase() };
			runParamsTableModel.addData(row);
			if (serdesOperation == SERDES_EYE_OPERATION.MIN_EYE_TEST) {
				row = new String[] { "Min. Expected Eye Width", minTestPicoSecs + "" };
				runParamsTableModel.addData(row);
			}
			runParamsTableModel.fireTableDataChanged();
			
			// Now do the results
			LaneResultTableModel laneResultTableModel = serdesEyePanel.getLaneResultTableModel();

			// Change the table headers based on operation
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

			// add the data				
			for (int i=0; i<runOutList.size(); i++) {
				RunOutObject obj = runOutList.get(i);
				// Eye width is cast to long for display; the min test passes when width is at
				// least minTestPicoSecs, e.g. 30 against 30 passes and 24 fails.
				row = new String[] { "" + obj.laneNum, "" + (long) obj.eyeWidth, "" };
				if (serdesOperation == SERDES_EYE_OPERATION.AUTO_CALIBRATE) {
					row[2] = "" + obj.receiverEqu;
				}
				else if (serdesOperation == SERDES_EYE_OPERATION.MIN_EYE_TEST) {
					if (obj.eyeWidth < minTestPicoSecs)
						row[2] = "Fail";
					else 
						row[2] = "Pass";
				}
				else {
					row[2] = "";
				}
				laneResultTableModel.addData(row);
			}

			laneResultTableModel.fireTableDataChanged();

			updateStatusMsg("Done writing result");

			// No row is selected while draweyeClicked is still true or the table is empty.
			if (draweyeClicked || laneResultTableModel.getRowCount() == 0)	{
				PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE, "RETURNING :: draweyeClicked=" + draweyeClicked + "  rowcount="+laneResultTableModel.getRowCount());
				return;
			}


			serdesEyePanel.setSelectedRow(0);
		} else {
			updateStatusMsg("No data available to draw graph.");
		}

		PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE, "END OF disp run results");
	}

	/**
	 * Saves only online with a nonempty dataList; once the dialog confirms, dumpData rebuilds data
	 * and the eye diagram writer opens and closes with it.
	 */
	public void saveWaveForm() {
		final String ERROR_TITLE = "PDE : Error saving waveform";

		if (dataList == null || dataList.getItemCount() == 0) {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, ERROR_TITLE, "There is no data to be saved.");
			return;
		}
		if (deviceMode == PdeDevice.PdeDeviceAccessMode.OFFLINE) {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Cannot save file", "Please make sure this file is not in offline mode.");
			return;
		}
		if (dataList.getItemCount() == 0) {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Error saving waveform.", "There is no waveform available to save.");
			return;
		}
		if (saveFileDialog()) {
			// write out the file info
			dumpData();
			PdeEyeDiagramWriter writer = new PdeEyeDiagramWriter(fileName);
			if (writer.openDevice(getDeviceProxy().getDevice(), data) == IDeviceAccess.PdeDeviceAccessStatus.SUCESS) {
				writer.closeDevice();
			}
		}
	}

	/**
	 * show file dialog here....
	 */
	boolean saveFileDialog()
	{
		// Only *.eye is offered; the name gets ".eye" appended unless it already ends with "eye",
		// e.g. "run1" becomes "run1.eye". An existing file needs confirmation; true means fileName
		// is set and accessType is EYE_DIAGRAM.
		PdeFileChooser dlg = new PdeFileChooser();
		dlg.setAcceptAllFileFilterUsed(false);
		dlg.setFileFilter(new FileNameExtensionFilter("Eye Diagram (*.eye)", "eye"));
		dlg.setDialogTitle("Save Waveform");
		if (dlg.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) 
		{
			File file = dlg.getSelectedFile();

			// DEAL WITH EXTENSIONS HERE
			String[] filterExtensions = ((FileNameExtensionFilter) dlg.getFileFilter()).getExtensions();

			fileName = file.getPath();

			if (!fileName.endsWith(filterExtensions[0]))
			{
				fileName += "." + filterExtensions[0];
			}
			file = new File(fileName);

			// see if this file exists, if so, prompt user if it is okay
			if (file.exists())
			{
				int overwrite = JOptionPane.showConfirmDialog(PecFormManager.getMgr().getMainApplicationForm(), "File " + file.getAbsolutePath() + " already exists.\nDo you wish to replace it?", "Save As", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				if (overwrite != JOptionPane.YES_OPTION)
				{
					return false;
				}
			}
			accessType = IDeviceAccess.PdeDeviceAccessType.EYE_DIAGRAM;
			return true;
		}
		return false;
	}
	
	/**
	 * Stops a running worker and resets progress when the form closes; always returns true so
	 * closing proceeds.
	 */
	@Override
	public boolean formClosingAction() {
		PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE, "CLOSE FORM?????????????????????????????????");
		if (backgroundWorker != null)
		{
			operationCancelled = true;
			backgroundWorker.cancel(true);
			PecFormManager.getMgr().resetProgress();
		}
		return true;
	}
	
	/**
	 * Shows the form in a standalone frame with no device; deviceKey stays null, so getStatus
	 * returns the default title.
	 */
	public static void main(String[] args) {
		JFrame frame = new JFrame();
        frame.add(new PecSiriusSerDesEyePatternControl());
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
	}
}
