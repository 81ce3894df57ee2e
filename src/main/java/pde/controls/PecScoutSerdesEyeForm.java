/*
 * Measures a SerDes lane's receive eye and plots it as error counts over a grid of sampling delay
 * (columns) and comparator offset (rows). The draw button starts a SwingWorker whose thread first
 * calls validateAndReadData to derive the station, quad and lane bank. It then calls drawEye,
 * where determineEyeWidth saves registers, calibrates the delay crossings, finds the eye bounds,
 * sweeps the grid through setX, setY and getErr, and restores the registers. All register access
 * goes through ahbRead and ahbWrite, which use the selection fields set by validateAndReadData, so
 * that method must run first. dumpData and openEyeDiagram share one fixed list order for saved eye
 * files.
 */
package pde.controls;

import static pde.Constants.LOGGER;
import static pde.Constants.PDE_PATH;
import static pde.UIConstants.GRAY;
import static pde.UIConstants.LIGHT_GRAY;
import static pde.UIConstants.WHITE;
import static pde.UIConstants.WHITE_SMOKE;
import static pde.utilities.PdeCommons.EYE_MASK_ENABLED;
import static pde.utilities.PdeLogHandler.LoggerMode.BOTH;
import static pde.utilities.PdeLogHandler.LoggerMode.UI;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import pde.UIConstants;
import pde.controls.DracoChartPanel.PlotType;
import pde.controls.PecNumericTextField.NumberFormat;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.IDeviceAccess;
import pde.device.lib.IDeviceAccess.PdeDeviceAccessStatus;
import pde.device.lib.IDeviceAccess.PdeDeviceAccessType;
import pde.device.lib.PdeCygnusRemDevice;
import pde.device.lib.PdeDevice.PdeDeviceAccessMode;
import pde.device.lib.PdeDevice.PdeDeviceFamily;
import pde.device.lib.PdeDevice.PdeDeviceTypes;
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
 * deviceProxy, deviceMode, accessType and fileName are used here but not declared here, so they
 * come from PecUserFormControl. Drawing runs on a SwingWorker thread, while the controls and
 * status labels belong to the Swing event thread; that is why status updates go through
 * invokeLater helpers.
 */
public class PecScoutSerdesEyeForm extends PecUserFormControl
{
    // STATIC CLASS VARIABLES
    private static final long serialVersionUID = 1L;

    /**
     * ahbRead and ahbWrite pack each constant's ordinal at bit 17 of the AHB command word, so the
     * declaration order is the bank address. validateAndReadData picks values()[lane % 4 + 1],
     * which relies on LANE0 to LANE3 holding ordinals 1 to 4. For example, physical lane 6 gives
     * values()[3], which is LANE2.
     */
    public enum AHB_BANKS { 
        CMU0, LANE0, LANE1, LANE2, LANE3, COMMLANE, CMU1, BROADCAST_ALL, BROADCAST_LN0_LN1, BROADCAST_LN2_LN3
    };
    
    private JSplitPane splitPane            = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

    private JPanel topPanel                 = new JPanel();
    private JPanel bottomPanel              = new JPanel();
    private JScrollPane topScrollPane       = new JScrollPane(); // top panel is scrollable

    private JPanel warningPanel             = new JPanel();
    private JLabel warningMessage           = new JLabel("<html>"
            + "<font color=Red>Warning!</font>"
            + "&nbsp&nbsp&nbsp<font color='#CD5C5C'>Performing this test can sometimes lead to system instability after its completion; "
            + "hence we recommend that you re-boot the system once done.</font>"
            + "</html>");

    private JPanel parametersPanel          = new JPanel();

    private JLabel portLabel                = new JLabel("Select a Port");
    private JComboBox<Integer> portComboBox = new JComboBox<Integer>();
    private JLabel serDesLabel              = new JLabel("SerDes Select");
    private JSpinner serDesSpinner          = new JSpinner();
    /**
     * portComboListener sets the range to 0..lanes-1, or to the single value -1 when the port
     * reports no lanes. openEyeDiagram pins the minimum, maximum and value to the saved lane and
     * sets the step to 0.
     */
    private SpinnerNumberModel serDesSpinnerModel;

    private JCheckBox checkLaneReversedCheckBox     = new JCheckBox("Check if lane is reversed");
    private JLabel delayCyclesLabel                 = new JLabel("Delay (cycles)");
    private JTextField delayCyclesField             = new JTextField();
    private JLabel voltageLabel                     = new JLabel("Voltage Increment");
    private JSpinner voltageSpinner                 = new JSpinner();
    /**
     * Range 1 to 10. Its value becomes yIncrement, the row step of the grid sweep, so a value of 4
     * scans rows 0, 4, ..., 252 (64 rows) instead of 256.
     */
    private SpinnerNumberModel voltageSpinnerModel;
    private JLabel infoLabel                        = new JLabel("<html>Read the <Font Color=Blue>User Manual</Font> for details on the setup.</html>");
    private JCheckBox backplaneCheckBox             = new JCheckBox("Backplane Slave Loopback");
    private JRadioButton commonClockRadioButton     = new JRadioButton("Common Clocking FEP");
    private JRadioButton retransmitRadioButton      = new JRadioButton("Retransmit with CDR Recovered Clock FEP");
    private JCheckBox utpModeCheckBox               = new JCheckBox("Using UTP in Gen3 Mode");
    private JButton selectEepromButton              = new JButton("Select EEPROM");
    
    private JLabel autoCalibrateTipLabel            = new JLabel("NOTE: This will save the file in <Device>_<Port>_<Lane>.eye format at the location");
    private JLabel locationLabel                    = new JLabel("");
    private JCheckBox autoCalibRunAllLanesCheckBox  = new JCheckBox("Check to run test on all active lanes");
    private JCheckBox autoCalibRunAllPortsCheckBox  = new JCheckBox("Check to run test on all ports");
    /**
     * Besides choosing port 24, its selected state moves the AHB window from station base + 0xBFC
     * to station base + 0xD90 in ahbRead and ahbWrite. The worker thread reads this state on every
     * register access.
     */
    private JCheckBox mgmtAhbCheckBox               = new JCheckBox("x1 Mgmt AHB Access");

    private JButton drawButton                      = new JButton("Click to Draw Eye");
    private JButton cancelButon                     = new JButton("Cancel");
    private JPanel buttonPanel = new JPanel();

    private JLabel iterationStatusLabel             = new JLabel("Iteration for ");
    private JLabel iterationStatusValueLabel        = new JLabel("        ");
    private JLabel runTimeLabel                     = new JLabel("    Approx. run time ");
    private JLabel runTimeValueLabel                = new JLabel("           ");
    private JLabel runStatusLabel                   = new JLabel("    Run Status - ");
    private JLabel runStatusValueLabel              = new JLabel("           ");

    private JLabel eyeWidthLabel                    = new JLabel(" Width : ");
    private JLabel eyeWidthValLabel                 = new JLabel("0000ps");
    private JLabel eyeHeightLabel                   = new JLabel(" Height : ");
    private JLabel eyeHeightValLabel                = new JLabel("0000mV");

    /**
     * When false, initStatusPanel hides the panel holding the eye width, eye height and run-time
     * labels. Nothing in this class assigns it afterwards.
     */
    private boolean debugBuild = false;
    
    /**
     * Negative top and bottom insets let the FlowLayout rows reach 5 pixels past the panel edges,
     * which tightens the status strip vertically.
     */
    private JPanel statusPanel = new JPanel() {
        public Insets getInsets()
        {
            return new Insets(-5, 0, -5, 0);
        }
    };
 // Panel where to draw the eye-width graph. This contains the main graph.
    private DracoChartPanel serdesEyePanel = new DracoChartPanel(this);
    // Panel to fill with auto-calibrate options.
    private JPanel autoCalibratePanel = new JPanel();
    
    /** The slave options popup form **/
    private PecScoutSerdesSlaveOptions slaveOptionsPopup = null;
    
    private Font font = UIConstants.SERDES_EYE_FONT_2;

    
    // Eye Mask Changes
    private JPanel maskPanel = new JPanel();
    private JLabel maskWidthLabel = new JLabel("Width (in ps)");
    private JLabel maskHeightLabel = new JLabel("Height (in mV)");
    private PecNumericTextField maskWidthField = new PecNumericTextField();
    private PecNumericTextField maskHeightField = new PecNumericTextField();    
    
    /**
     * Builds the widgets and listeners without touching a device. The keyed constructor chains
     * here first, so every listener exists before initializeForm fills the port list and triggers
     * the first selection.
     */
    public PecScoutSerdesEyeForm()
    {
        setAccessType(IDeviceAccess.PdeDeviceAccessType.EYE_DIAGRAM);
        initComponents();
        addActionListeners();
    }

    /**
     * Online modes load the port table and lane status from the device manager. OFFLINE mode skips
     * all device access, which leaves portInfoMap null and the port list empty until
     * openEyeDiagram fills them from the saved data list.
     */
    public PecScoutSerdesEyeForm(PdeDeviceKey Key, PdeDeviceAccessMode devMode, ArrayList<Object> data) throws DeviceProxyException, PdeUnsupportedException, PdeUnknownPortConfigException, PdeUnknownDeviceException, RemoteException, PdeRegisterAccessException
    {
        this();
        this.deviceMode = devMode;
        this.deviceKey = Key;
        if (devMode != PdeDeviceAccessMode.OFFLINE)//not offline
        {
            setDevice(PdeMgrFactory.getInstance().getDeviceManager().getDevice(Key, devMode));
            // Ports are listed only when the active management port is enabled or the device runs
            // in base mode; otherwise portInfoMap stays empty and initializeForm disables the
            // controls. The port table is fetched in REMOTE mode whatever devMode is.
            if (((PdeCygnusRemDevice)deviceProxy).isActiveMgmtPortEnabled() || ((PdeCygnusRemDevice)deviceProxy).isBaseMode()) {
                portInfoMap = new TreeMap<Integer, PdePortInfo>(PdeMgrFactory.getInstance().getDeviceManager().getDevice(deviceKey, PdeDeviceAccessMode.REMOTE).getPortInfoMap());
                if (((PdeCygnusRemDevice)deviceProxy).isActiveMgmtPortEnabled()) {
                    // Adds the non-VS ports that the remote table lacks. When a port appears in
                    // both, the remote entry is kept.
                    HashMap<Integer, PdePortInfo> nonMgmtPorts = ((PdeCygnusRemDevice)deviceProxy).getNonVSPortConfigMap();
                    for (int port : nonMgmtPorts.keySet()) {
                        if (!portInfoMap.containsKey(port))
                            portInfoMap.put(port, nonMgmtPorts.get(port));
                    }
                }
            }
            else
                portInfoMap = new TreeMap<Integer, PdePortInfo>();

            initializeForm();
            // Maps each port number to lanes up plus unused lanes; for example, 2 up and 2 unused
            // gives 4. determineActualSerdes only checks that this map exists, and returns -1 when
            // it is null.
            stPortsLinkWidthMap = new HashMap<Integer, Integer>();
            factory = new PecGenericLaneStatusFactory();
            PdeDeviceProxy deviceProxy = PdeMgrFactory.getInstance().getDeviceManager().getDevice(Key, devMode);
            ArrayList<PdeLaneStatusObj> list = factory.getLaneStatusObjects(deviceProxy);
            for (int i = 0; i < list.size(); i++)
            {
                PdeLaneStatusObj field = list.get(i);				
                stPortsLinkWidthMap.put(field.getPortNum(), field.getNumLanesUp() + field.getNumUnused());
            }
        }

        this.data = data;

        // Offline forms show a saved eye, so drawing, cancelling and saving are disabled here.
        if (devMode == PdeDeviceAccessMode.OFFLINE)
        {
            if (data != null)
                LOGGER.info("Offline data size= " + data.size() + " offlineData[0]" + data.get(0).toString());

            drawButton.setEnabled(false);
            cancelButon.setEnabled(false);
            serdesEyePanel.saveButtonEnabled(false);
        }
        // Shows DEFAULT_SLEEP_INTERVAL (0x40) as the decimal text 64. validateAndReadData parses
        // the text back as decimal.
        delayCyclesField.setText("" + DEFAULT_SLEEP_INTERVAL);
       
        // Capella-family devices with EYE_MASK_ENABLED get a visible mask box preset to 60 ps by
        // 100 mV and a taller top pane (divider at 260). Other devices get a hidden box with zero
        // mask values and the divider at 210.
        if(showMask()) {
            maskWidthField.setLongValue(60);
            maskHeightField.setLongValue(100);
            splitPane.setDividerLocation(260);
        } else {
            maskWidthField.setLongValue(0);
            maskHeightField.setLongValue(0);
            splitPane.setDividerLocation(210);
            maskPanel.setVisible(false);
        }
    }

    /**
     * This method initializes the form.
     */
    private void initializeForm()
    {
        // Skips all setup when deviceProxy is null, which leaves the port list empty and the combo
        // and spinner listeners unregistered.
        if (deviceProxy != null)
        {
            /**
             * Get the device's Base address from the table
             */
            StationBaseAddresses = deviceKey.getDeviceFamily()
                                            .getStationBaseAddresses();

            if(portInfoMap.size() == 0) { // disable all controls when no ports are available
                enableDisableControls(false);
                return;
            }

            for (Integer i : portInfoMap.keySet())
            {
                // On Capella2, port 25 is kept out of the list, while port 24 stays selectable
                // both through the list and through mgmtAhbCheckBox.
                if(deviceProxy.getKey().getDeviceFamily() == PdeDeviceFamily.Capella2DeviceFamily && i == 25) continue;
                portComboBox.addItem(i);
            }

            portComboBox.addItemListener(portComboListener);
            // addItem on an empty combo model already selects the first port before the listener
            // is attached. Clearing the selection to -1 and reselecting index 0 fires selection
            // events, so portComboListener runs for the first port and fills in the lane spinner
            // and link speed.
            portComboBox.setSelectedIndex(-1);
            if (portComboBox.getItemCount() > 0)
                portComboBox.setSelectedIndex(0);

            serDesSpinner.addChangeListener(serdesSpinnerListener);
            // Selecting the box jumps to port 24, and clearing it returns to the first port.
            // portComboListener sets the box back through setSelected, which fires no action
            // event, so the two listeners do not trigger each other in a loop.
            mgmtAhbCheckBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent arg0) {
                    if(mgmtAhbCheckBox.isSelected()) {
                        portComboBox.setSelectedItem(24);
                    } else {
                        portComboBox.setSelectedIndex(0);
                    }
                    
                }
            });
            mgmtAhbCheckBox.setVisible(deviceProxy.getKey().getDeviceFamily() == PdeDeviceFamily.Capella2DeviceFamily);
        }
    }

    /**
     * This method initializes all visual components used in this UI control.
     * 
     */
    private void initComponents()
    {
        portLabel.setFont(font);
        portComboBox.setFont(font);
        serDesLabel.setFont(font);
        serDesSpinner.setFont(font);
        checkLaneReversedCheckBox.setFont(font);
        delayCyclesLabel.setFont(font);
        delayCyclesField.setFont(font);
        voltageLabel.setFont(font);
        voltageSpinner.setFont(font);
        infoLabel.setFont(font);
        backplaneCheckBox.setFont(font);
        commonClockRadioButton.setFont(font);
        retransmitRadioButton.setFont(font);
        utpModeCheckBox.setFont(font);
        locationLabel.setFont(UIConstants.SERDES_EYE_PLOT_ANNOTATION_FONT);
        autoCalibrateTipLabel.setFont(UIConstants.SERDES_EYE_PLOT_ANNOTATION_FONT);
        autoCalibRunAllLanesCheckBox.setFont(UIConstants.SERDES_EYE_PLOT_ANNOTATION_FONT);
        autoCalibRunAllPortsCheckBox.setFont(UIConstants.SERDES_EYE_PLOT_ANNOTATION_FONT);
        mgmtAhbCheckBox.setFont(UIConstants.SERDES_EYE_PLOT_ANNOTATION_FONT);
        // Set foreground colors.
        portLabel.setForeground(UIConstants.DIM_GRAY);
        locationLabel.setForeground(UIConstants.DIM_GRAY);

        serDesLabel.setForeground(UIConstants.DIM_GRAY);
        checkLaneReversedCheckBox.setForeground(UIConstants.DIM_GRAY);
        delayCyclesLabel.setForeground(UIConstants.DIM_GRAY);
        voltageLabel.setForeground(UIConstants.DIM_GRAY);
        voltageSpinner.setForeground(UIConstants.DIM_GRAY);
        infoLabel.setForeground(UIConstants.DIM_GRAY);
        backplaneCheckBox.setForeground(UIConstants.DIM_GRAY);
        commonClockRadioButton.setForeground(UIConstants.DIM_GRAY);
        retransmitRadioButton.setForeground(UIConstants.DIM_GRAY);
        utpModeCheckBox.setForeground(UIConstants.DIM_GRAY);
        autoCalibrateTipLabel.setForeground(UIConstants.ROYAL_BLUE);
        mgmtAhbCheckBox.setForeground(UIConstants.ROYAL_BLUE);
        voltageSpinnerModel = new SpinnerNumberModel(1, // initial value
                                                     1, // min
                                                     10, // max
                                                     1); // step
        voltageSpinner.setModel(voltageSpinnerModel);

        ((JSpinner.DefaultEditor) voltageSpinner.getEditor()).getTextField()
                                                    .setColumns(6);

        initTopPanel();
        initMaskPanel();
        initParametersPanel();
        initButtonPanel();
        initStatusPanel();

        initBottomPanel();

        // topPanel is a GridBag holding the warning in row 1, the parameters in row 3 and the
        // buttons in row 4, all in column 0 with no horizontal weight. An empty white panel in
        // column 2 spanning those rows takes weight 1.0, absorbing extra width so the content
        // stays left-aligned.
        topPanel.setBackground(UIConstants.WHITE); // incase any panel uses default
        GridBagLayout gridbag1 = new GridBagLayout();
        GridBagConstraints gbc1 = new GridBagConstraints();
        topPanel.setLayout(gridbag1);
        // add all panels to main panels
        gbc1.fill = GridBagConstraints.BOTH;
        gbc1.insets = new Insets(2, 4, 2, 4);
        gbc1.weightx = 0.0;
        gbc1.gridwidth = 1;
        gbc1.gridy = 1;
        gridbag1.setConstraints(warningPanel, gbc1);
        topPanel.add(warningPanel);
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

        // top scroll pane is scrollable.
        topScrollPane.setViewportView(topPanel);
        splitPane.setTopComponent(topScrollPane);
        splitPane.setBottomComponent(bottomPanel);
        // 210 is only the starting divider position; the keyed constructor then moves it to 260 or
        // 210 depending on showMask.
        splitPane.setDividerLocation(210);
        setLayout(new BorderLayout());
        add(splitPane, BorderLayout.CENTER);

        // Set the alignment of the text in JSpinner control as 'left' 
        ((JSpinner.NumberEditor) serDesSpinner.getEditor()).getTextField()
                                                           .setHorizontalAlignment(SwingConstants.LEFT);
    }

    /**
     * Initializes the top panel.
     */
    private void initTopPanel()
    {
        // initialize warning panel
        warningPanel.setBackground(UIConstants.WHITE);
        warningMessage.setForeground(UIConstants.INDIAN_RED);
        warningMessage.setBackground(WHITE);

        BoxLayout warningLayout = new BoxLayout(warningPanel, BoxLayout.LINE_AXIS);
        warningPanel.setLayout(warningLayout);
        warningPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        warningPanel.add(warningMessage);
    }
    /**
     * Initializes the Mask panel.
     */
    private void initMaskPanel()
    {
        // initialize mask options panel
        maskWidthField.setLongValue(maskWidth);
        // Both fields start from maskWidth and maskHeight, which already hold 60 and 100 because
        // this runs from the constructor body after every field initializer.
        maskHeightField.setLongValue(maskHeight);
        
        maskWidthLabel.setFont(font);
        maskWidthField.setFont(font);
        maskHeightLabel.setFont(font);
        maskHeightField.setFont(font);
        
        // Input is decimal and capped at 8 characters. Setting the maximum size to the preferred
        // size stops the LINE_AXIS BoxLayout from stretching the fields across the panel.
        maskWidthField.setNumberFormat(NumberFormat.DECIMAL);
        maskWidthField.setMaxStringLength(8);
        maskWidthField.setColumns(8);
        maskWidthField.setMaximumSize(maskWidthField.getPreferredSize());
        maskHeightField.setNumberFormat(NumberFormat.DECIMAL);
        maskHeightField.setMaxStringLength(8);
        maskHeightField.setColumns(8);
        maskHeightField.setMaximumSize(maskHeightField.getPreferredSize());
        
        Border roundedBorder = BorderFactory.createLineBorder(GRAY);
        maskPanel.setBorder(BorderFactory.createTitledBorder(roundedBorder,
                                                                    "Mask Settings",
                                                                    TitledBorder.DEFAULT_JUSTIFICATION,
                                                                    TitledBorder.DEFAULT_POSITION,
                                                                    font));
        maskPanel.setBackground(WHITE_SMOKE);
        maskPanel.setLayout(new BoxLayout(maskPanel, BoxLayout.LINE_AXIS));
        maskPanel.add(maskWidthLabel);
        maskPanel.add(Box.createHorizontalStrut(5));
        maskPanel.add(maskWidthField);
        maskPanel.add(Box.createHorizontalStrut(15));
        maskPanel.add(maskHeightLabel);
        maskPanel.add(Box.createHorizontalStrut(5));
        maskPanel.add(maskHeightField);
        maskPanel.add(Box.createHorizontalGlue());
    }

    /**
     * Initializes the parameters panel.
     */
    private void initParametersPanel()
    {
        // setting serdes spinner model before initializing other components
        serDesSpinnerModel = new SpinnerNumberModel(0, // initial value
                                                    0, // min
                                                    15, // max
                                                    1); // step
        // The 0..15 range is only a placeholder until portComboListener rewrites it from the
        // chosen port's lane count.
        serDesSpinner.setModel(serDesSpinnerModel);

        // initialize parameters options panel
        Border roundedBorder = BorderFactory.createLineBorder(GRAY);
        parametersPanel.setBorder(BorderFactory.createTitledBorder(roundedBorder,
                                                                   "Serdes Eye Default Run Parameters",
                                                                   TitledBorder.DEFAULT_JUSTIFICATION,
                                                                   TitledBorder.DEFAULT_POSITION,
                                                                   font));
       
        parametersPanel.setBackground(WHITE_SMOKE);
        checkLaneReversedCheckBox.setBackground(WHITE_SMOKE);
        mgmtAhbCheckBox.setBackground(WHITE_SMOKE);

        // The inner grid places the port label and combo in row 0 and the lane label and spinner
        // in row 1. The lane-reverse check box and voltage controls go in columns 3 and 4, and the
        // management check box in column 5. The 80-pixel left insets separate these column groups.
        JPanel panel = new JPanel();
        panel.setBackground(WHITE_SMOKE);
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        panel.setLayout(gridbag);
        constraints.insets = new Insets(4, 4, 2, 4);
        constraints.anchor = GridBagConstraints.LINE_START;
        constraints.fill = GridBagConstraints.BOTH;
        gridbag.setConstraints(portLabel, constraints);
        panel.add(portLabel);

        gridbag.setConstraints(portComboBox, constraints);
        panel.add(portComboBox);

        constraints.insets = new Insets(4, 4, 2, 4);
        constraints.gridwidth = 1;
        constraints.gridheight = 1;
        constraints.gridx = 0;
        constraints.gridy = 1;
        gridbag.setConstraints(serDesLabel, constraints);
        panel.add(serDesLabel);

        constraints.gridx = 1;
        gridbag.setConstraints(serDesSpinner, constraints);
        panel.add(serDesSpinner);

        constraints.gridwidth = 2;
        constraints.gridx = 3;
        constraints.gridy = 0;
        constraints.insets = new Insets(0, 80, 0, 0);
        gridbag.setConstraints(checkLaneReversedCheckBox, constraints);
        panel.add(checkLaneReversedCheckBox);

        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.gridx = 3;
        constraints.gridy = 1;
        gridbag.setConstraints(voltageLabel, constraints);
        panel.add(voltageLabel);

        constraints.gridx = 4;
        constraints.insets = new Insets(0, 10, 0, 0);
        gridbag.setConstraints(voltageSpinner, constraints);
        panel.add(voltageSpinner);
        
        constraints.gridx = 5;
        constraints.gridy = 0;
        constraints.insets = new Insets(0, 80, 0, 0);
        gridbag.setConstraints(mgmtAhbCheckBox, constraints);
        panel.add(mgmtAhbCheckBox);
      
        // initialise autocalibrate options panel
        roundedBorder = BorderFactory.createLineBorder(GRAY);
        autoCalibratePanel.setBorder(BorderFactory.createTitledBorder(roundedBorder,
                                                                 "Auto-Calibrate Options",
                                                                 TitledBorder.DEFAULT_JUSTIFICATION,
                                                                 TitledBorder.DEFAULT_POSITION,
                                                                 font));
        autoCalibratePanel.setBackground(WHITE_SMOKE);

        gridbag = new GridBagLayout();
        constraints = new GridBagConstraints();
        autoCalibratePanel.setLayout(gridbag);

        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1.0;
        constraints.anchor = GridBagConstraints.LINE_START;
        gridbag.setConstraints(autoCalibrateTipLabel, constraints);
        autoCalibratePanel.add(autoCalibrateTipLabel);
        constraints.gridy = 1;
        locationLabel.setText("  ");
        gridbag.setConstraints(locationLabel, constraints);
        autoCalibratePanel.add(locationLabel);

        JPanel checkBoxPanel = new JPanel();
        checkBoxPanel.setBackground(WHITE_SMOKE);
        checkBoxPanel.setLayout(new BoxLayout(checkBoxPanel, BoxLayout.LINE_AXIS));
        autoCalibRunAllLanesCheckBox.setBackground(WHITE_SMOKE);
        autoCalibRunAllPortsCheckBox.setBackground(WHITE_SMOKE);
        checkBoxPanel.add(autoCalibRunAllLanesCheckBox);
        checkBoxPanel.add(Box.createRigidArea(new Dimension(15, 0)));
        checkBoxPanel.add(autoCalibRunAllPortsCheckBox);
        constraints.gridy = 2;
        gridbag.setConstraints(checkBoxPanel, constraints);
        autoCalibratePanel.add(checkBoxPanel);

        // now add all panel to parameters panel
        gridbag = new GridBagLayout();
        constraints = new GridBagConstraints();
        // parametersPanel stacks the control grid in row 0, the auto-calibrate options in row 1
        // and the mask box in row 2. The last two span two columns with weightx 1.0, so they fill
        // the width.
        parametersPanel.setLayout(gridbag);
        constraints.insets = new Insets(4, 4, 2, 4);
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = -1;
        gridbag.setConstraints(panel, constraints);
        parametersPanel.add(panel);

        constraints.weightx = 1.0;
        constraints.gridx = 0;
        constraints.gridy = 1;
        constraints.gridwidth = 2;
        constraints.fill = GridBagConstraints.BOTH;
        gridbag.setConstraints(autoCalibratePanel, constraints);
        parametersPanel.add(autoCalibratePanel);
        
        constraints.gridx = 0;
        constraints.gridy = 2;
        gridbag.setConstraints(maskPanel, constraints);
        parametersPanel.add(maskPanel);
    }

    /**
     * Initializes the button panel.
     */
    private void initButtonPanel()
    {       
        drawButton.setFont(font);
        cancelButon.setFont(font);
        buttonPanel.setBackground(UIConstants.WHITE);
        drawButton.setBackground(UIConstants.AZURE);
        cancelButon.setBackground(UIConstants.AZURE);
        
        buttonPanel.add(drawButton);
        buttonPanel.add(cancelButon);
    }

    /**
     * Initializes the statusPanel.
     */
    private void initStatusPanel()
    {
    	// The status strip uses SERDES_EYE_FONT_1; this local shadows the form's font field for
    	// the labels below.
    	Font font = UIConstants.SERDES_EYE_FONT_1;
    	iterationStatusLabel.setForeground(UIConstants.ROYAL_BLUE);
        iterationStatusValueLabel.setForeground(UIConstants.RED);
        runTimeLabel.setForeground(UIConstants.ROYAL_BLUE);
        runTimeValueLabel.setForeground(UIConstants.RED);
        eyeWidthLabel.setForeground(UIConstants.ROYAL_BLUE);
        eyeWidthValLabel.setForeground(UIConstants.RED);
        eyeHeightLabel.setForeground(UIConstants.ROYAL_BLUE);
        eyeHeightValLabel.setForeground(UIConstants.RED);
        runStatusLabel.setForeground(UIConstants.ROYAL_BLUE);
        runStatusValueLabel.setForeground(UIConstants.RED);
        iterationStatusLabel.setFont(font);
        iterationStatusValueLabel.setFont(font);
        runTimeLabel.setFont(font);
        runTimeValueLabel.setFont(font);
        eyeWidthLabel.setFont(font);
        eyeWidthValLabel.setFont(font);
        eyeHeightLabel.setFont(font);
        eyeHeightValLabel.setFont(font);
        runStatusLabel.setFont(font);
        runStatusValueLabel.setFont(font);
	
		JPanel panel1 = new JPanel();
		panel1.setBackground(LIGHT_GRAY);
		panel1.add(iterationStatusLabel);
		panel1.add(iterationStatusValueLabel);
		
		JPanel panel2 = new JPanel();
		panel2.setBackground(LIGHT_GRAY);
		panel2.add(eyeWidthLabel);
		panel2.add(eyeWidthValLabel);
		panel2.add(eyeHeightLabel);
		panel2.add(eyeHeightValLabel);
		panel2.add(runTimeLabel);
		panel2.add(runTimeValueLabel);
		
        JPanel panel3 = new JPanel();
        panel3.setBackground(LIGHT_GRAY);
		panel3.add(runStatusLabel);
		panel3.add(runStatusValueLabel);
		
		statusPanel.setBackground(LIGHT_GRAY);
		statusPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		statusPanel.add(panel1);
		statusPanel.add(panel2);
		statusPanel.add(panel3);
        
        // Outside debug builds the eye width, eye height and run-time labels stay hidden, although
        // setEyeInfo still updates their text.
        if (debugBuild == false)
        {
        	panel2.setVisible(false);
        }
    }
    
    /**
     * Initializes the bottom panel. Adds the statusPanel & serdesEyePanel into this panel.
     */
    private void initBottomPanel()
    {
        // statusPanel sits above the chart. The chart takes the CENTER slot, so it receives the
        // space that is left when the split divider moves.
        bottomPanel.setLayout(new BorderLayout());
        
        bottomPanel.add(statusPanel, BorderLayout.NORTH);
        
        bottomPanel.add(serdesEyePanel, BorderLayout.CENTER);
    }

    /**
     * Adds all action listeners.
     */
    private void addActionListeners()
    {
    	// Running on all ports implies running on all lanes, so selecting the ports box also
    	// selects the lanes box.
    	autoCalibRunAllPortsCheckBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent itemEvent) {
                try
                {
                    int state = itemEvent.getStateChange();
                    if(state == ItemEvent.SELECTED) {
                        autoCalibRunAllLanesCheckBox.setSelected(true);
                    }
                }
                catch(Exception e)
                {
                    LOGGER.log(Level.SEVERE, "Error", e);
                }
            }
        });
    	
        // Deselecting all lanes clears all ports. Together with the listener above, this keeps the
        // ports box from staying selected without the lanes box.
        autoCalibRunAllLanesCheckBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent itemEvent) {
                try
                {
                    int state = itemEvent.getStateChange();
                    if(state != ItemEvent.SELECTED) {
                        autoCalibRunAllPortsCheckBox.setSelected(false);
                    }
                }
                catch(Exception e)
                {
                    LOGGER.log(Level.SEVERE, "Error", e);
                }
            }
        });

        // determineActualSerdes reads islaneReversed, where it takes priority over the
        // port-reversal bit read from hardware.
        checkLaneReversedCheckBox.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent event)
            {
                islaneReversed = checkLaneReversedCheckBox.isSelected();
            }
        });

        backplaneCheckBox.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent event)
            {
                utpModeCheckBox.setSelected(!backplaneCheckBox.isSelected());
                utpModeCheckBox.setEnabled(!backplaneCheckBox.isSelected());                
            }
        });
        
        utpModeCheckBox.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                backplaneCheckBox.setSelected(!utpModeCheckBox.isSelected());
                backplaneCheckBox.setEnabled(!utpModeCheckBox.isSelected());
                commonClockRadioButton.setSelected(!utpModeCheckBox.isSelected());
                commonClockRadioButton.setEnabled(!utpModeCheckBox.isSelected());
                retransmitRadioButton.setSelected(!utpModeCheckBox.isSelected());
                retransmitRadioButton.setEnabled(!utpModeCheckBox.isSelected());
            }
        });
        
        // yIncrement is the row step of determineEyeWidth's sweep, and the divisor in its logged
        // row count of 256 / yIncrement.
        voltageSpinner.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent event)
            {
                yIncrement = ((Integer)voltageSpinner.getValue()).intValue();
            }
        });

        // enableDisableControls leaves the cancel button enabled, so it stays clickable during a
        // run. While a draw is active, the form shows a wait cursor except while the pointer is
        // over this button.
        cancelButon.addMouseListener(new MouseAdapter()
        {
            public void mouseExited(MouseEvent event)
            {
                if (draweyeClicked)
                {
                    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                }
            }

            public void mouseEntered(MouseEvent event)
            {
                setCursor(Cursor.getDefaultCursor());
            }

            public void mouseClicked(MouseEvent event)
            {
                // operationCancelled stops the auto-calibrate port and lane loops and selects the
                // cancelled status text. cancel(true) makes isCancelled true, which the sweep
                // loops in determineEyeWidth poll, and also interrupts the worker thread. Before
                // any run, backgroundWorker is null and only the flag is set.
                operationCancelled = true;
                if (backgroundWorker != null)
                {
                    backgroundWorker.cancel(true);
                }
            }
        });

        drawButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            	// The mask size is read from the fields when drawing starts. Either auto-calibrate
            	// box routes to the multi-lane path after a confirmation dialog, and declining the
            	// dialog starts nothing.
            	boolean autoCalibRunAllLanes = autoCalibRunAllLanesCheckBox.isSelected();
            	boolean autoCalibRunAllPorts = autoCalibRunAllPortsCheckBox.isSelected();
            	maskWidth = maskWidthField.getLongValue();
            	maskHeight = maskHeightField.getLongValue();
            	if(autoCalibRunAllLanes || autoCalibRunAllPorts)
                {
            	    String warnText = "<html>You are about to auto-calibrate eye for all lanes. This may take a while to complete.<br>"
                        + "Do you wish to proceed?</html>";

                    int result = JOptionPane.showConfirmDialog(PecFormManager.getMgr().getMainApplicationForm(), warnText, "Confirm to proceed",
                                                               JOptionPane.YES_NO_OPTION);

                    if (result == JOptionPane.YES_OPTION)
                    {
                        autoCalibrateEye(autoCalibRunAllLanes, autoCalibRunAllPorts);
                    }
                }
                else
                {
                    simpleEyeCalibrate();
                }                
            }
        });

        selectEepromButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent event)
            {
                boolean backPlaneChecked = false;
                boolean commonClockChecked = false;
                
                if(backplaneCheckBox.isSelected() || utpModeCheckBox.isSelected())
                {
                    if(backplaneCheckBox.isSelected())
                    {
                        if(commonClockRadioButton.isSelected() ||  retransmitRadioButton.isSelected())
                        {
                            backPlaneChecked = true;
                            if(commonClockRadioButton.isSelected())
                            {
                                commonClockChecked = true;
                            }
                            else if(retransmitRadioButton.isSelected())
                            {
                                commonClockChecked = false;
                            }
                        }
                        else
                        {
                            PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.UI, "Please select one of the options available in backplane slave loopback mode");
                            return;
                        }
                    }
                    else { backPlaneChecked = false; }
                }
                else
                {
                    PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.UI, "Please select one loopback mode.");
                    return;
                }
                
                if (slaveOptionsPopup == null) slaveOptionsPopup = new PecScoutSerdesSlaveOptions(parametersPanel, deviceProxy, linkSpeed, backPlaneChecked, commonClockChecked);
                
                slaveOptionsPopup.setVisible(true);
            }
        });
        
        // lastValue keeps the value the field held when it gained focus. If the user leaves the
        // field empty, it is restored to that value, and maskWidth is updated from the field
        // either way.
        maskWidthField.addFocusListener(new FocusListener() {
            
            long lastValue = 0;
            @Override
            public void focusLost(FocusEvent e) {
                
                // check if user has not set any value
                if(maskWidthField.getText().equals("")) {
                    // set back to last value
                    maskWidthField.setLongValue(lastValue);
                }
                maskWidth = maskWidthField.getLongValue();
            }
            
            @Override
            public void focusGained(FocusEvent e) {
                lastValue = maskWidthField.getLongValue();
            }
        });
        
        // The mask height follows the same restore-on-empty rule, keeping maskHeight in step with
        // its field.
        maskHeightField.addFocusListener(new FocusListener() {
            
            long lastValue = 0;
            @Override
            public void focusLost(FocusEvent e) {
                
                // check if user has not set any value
                if(maskHeightField.getText().equals("")) {
                    // set back to last value
                    maskHeightField.setLongValue(lastValue);
                }
                maskHeight = maskHeightField.getLongValue();
            }
            
            @Override
            public void focusGained(FocusEvent e) {
                lastValue = maskHeightField.getLongValue();
            }
        });        
    }

    /**
     * Runs on both the deselect and the select event of a change, and refetches lane status from
     * the device each time. It resizes the lane spinner, sets linkSpeed for the chosen port, and
     * enables drawing only when the port has lanes.
     */
    private ItemListener portComboListener = new ItemListener()
    {
        public void itemStateChanged(ItemEvent e)
        {

            // The range is collapsed first, so a stale maximum from the previous port cannot
            // survive if the lookup below fails or the selection is empty.
            serDesSpinnerModel.setMaximum(0);
            serDesSpinnerModel.setValue(0);

            // A null selection, such as the deselect event from setSelectedIndex(-1), leaves the
            // spinner at 0 with a maximum of 0.
            if (portComboBox.getSelectedItem() == null) return;

            int port = (Integer)portComboBox.getSelectedItem();

            ArrayList<?> list = null;
            try
            {
                PecGenericLaneStatusFactory f = new PecGenericLaneStatusFactory();
                list = f.getLaneStatusObjects(deviceProxy);
            }
            catch (Exception ex)
            {
                LOGGER.log(Level.SEVERE, "Exception!", ex);
            }

            // If the lane query throws or the port is not in the list, both counts stay 0 and the
            // port is treated as having no lanes.
            int numUp = 0, numDown = 0;
            if (list != null)
            {
                for (int i = 0; i < list.size(); i++)
                {
                    PdeLaneStatusObj field = (PdeLaneStatusObj)list.get(i);
                    if (field.getPortNum() == port)
                    {
                        numUp = field.getNumLanesUp();
                        numDown = field.getNumUnused();
                        break;
                    }
                }
            }
			
			//when all the lanes are down on the port, use the port's maximum link speed
			if(numUp == 0)
			{
				linkSpeed = portInfoMap.get(port).getMaxLinkSpeed();
			}
			//otherwise use the port's current link speed
			else
			{
				linkSpeed = portInfoMap.get(port).getLinkSpeed();
			}
			
			//if no lanes are available, disable the run button
			serDesSpinnerModel.setMaximum(numUp + numDown - 1);

            if (numUp + numDown > 0)
            {
				serDesSpinnerModel.setMinimum(0);
                drawButton.setEnabled(true);
                cancelButon.setEnabled(true);
                serdesEyePanel.saveButtonEnabled(true);
            }
            else
            {
                // With no lanes, the minimum and value become -1, which validateAndReadData
                // rejects as an invalid serdes. serdesSpinnerListener reacts to that value by
                // setting it back to 0.
                serDesSpinnerModel.setMinimum(-1);
                serDesSpinnerModel.setValue(-1);
                drawButton.setEnabled(false);
                cancelButon.setEnabled(false);
                serdesEyePanel.saveButtonEnabled(false);
            }

            // Keeps the management check box in step with port 24, but only when the spinner holds
            // a usable lane.
            if ((Integer)serDesSpinnerModel.getValue() == -1) return;
            
            if(port == 24) {
                mgmtAhbCheckBox.setSelected(true);
            } else {
                mgmtAhbCheckBox.setSelected(false);
            }

        }
    };

    /**
     * Replaces a -1 lane value with 0 as soon as it appears in the model.
     */
    private ChangeListener serdesSpinnerListener = new ChangeListener()
    {
        public void stateChanged(ChangeEvent e)
        {
            if ((Integer)serDesSpinnerModel.getValue() == -1)
            {
                serDesSpinnerModel.setValue(0);
                return;
            }
        }
    };

    /**
     * enable or disable the form's controls
     * 
     * @param isEnabled
     *            true - controls are enabled false - disable all controls
     */
    private void enableDisableControls(boolean isEnabled)
    {
        // Enables or disables the top-panel inputs, the draw button and the chart panel's buttons
        // together. The cancel button is left out, so a run can still be stopped while the other
        // controls are disabled.
        enableTopPanel(isEnabled);
        drawButton.setEnabled(isEnabled);
        serdesEyePanel.saveButtonEnabled(isEnabled);
        serdesEyePanel.graphPanelDisabled(isEnabled);
        serdesEyePanel.plotTypeButtonEnabled(isEnabled);
    }

    /**
     * Without a device key the status is the plain title. Otherwise it reads like "MODE: location,
     * [api]ids BSF", built from the key.
     */
    @Override
    public String getStatus()
    {
        String status = "Serdes Eye Width";
        if (deviceKey != null)
        {
            String busType = "[" + deviceKey.getApiMode() + "]";
            status = deviceMode.toString() + ": " + deviceKey.getDeviceLocation() + ", " + busType + deviceKey.getDeviceAndVendorIdString() + " "
                            + deviceKey.getBSFString();
        }
        return status;
    }

	/**
     * This method reads the values for various fields from the user form.
     * 
     * @param isAutoCalibrate
     * @param port
     * @param serdes
     */
    private boolean validateAndReadData(boolean isAutoCalibrate, String port, int serdes) throws PdeRegisterAccessException, RemoteException, DeviceProxyException
    {
        // Sets portSel, serdesSel, stationSel, stationBaseAddr, actualSerdesSel, quadSel,
        // laneInQuad and laneReversed, which every later ahbRead and ahbWrite depends on, plus
        // sleepInterval. It returns false when no device list or proxy exists, when the port text
        // is empty, or when the lane is -1. Error texts go through invokeLater because this runs
        // on the worker thread.
        String strTemp;
        // get the device file opened first
        if (PecFormManager.getMgr().getDeviceExplorer().getRemoteDeviceList() == null)
        {
            showErrorMessage("Error Drawing Eye", "There are no BRCM devices available on the system");
            LOGGER.log(Level.WARNING, "There are no BRCM devices available on the system");
            return false;
        }
        if (deviceProxy == null)
        {
            showErrorMessage("Error Opening Device File", "Please select a device first.");
            LOGGER.log(Level.WARNING, "Please select a device first.");
            return false;
        }

        // Auto-calibration passes the port and lane as arguments, while a single-lane run reads
        // them from the combo box and spinner.
        strTemp = (isAutoCalibrate ? port : portComboBox.getSelectedItem()
                                                        .toString());
        serdesSel = (isAutoCalibrate ? serdes : (Integer)serDesSpinner.getValue());

        if ((strTemp == null) || strTemp.equals(""))
        {
            showErrorMessage("Error", "Please select a station.");
            LOGGER.log(Level.WARNING, "Please select a station.");
            cleanup();
            return false;
        }

        // -1 is the lane value that portComboListener sets for a port with no lanes.
        if (serdesSel == -1)
        {
            showErrorMessage("Error", "Invalid serdes!");
            LOGGER.log(Level.WARNING, "Invalid serdes!");
            return false;
        }

        // An empty delay field falls back to 0x40. Any other text is parsed as a decimal int, and
        // non-numeric text throws NumberFormatException out of this method.
        if (delayCyclesField.getText()
                            .equals(""))
        {
            sleepInterval = DEFAULT_SLEEP_INTERVAL;
        }
        else
        {
            sleepInterval = Integer.parseInt(delayCyclesField.getText());
        }

        // Default stations hold 8 ports each, so port 9 is in station 1.
        portSel = Integer.parseInt(strTemp);
        stationSel = portSel / 8;

        // Capella families use 5 ports per station for the listed device types and 4 otherwise. So
        // port 9 is station 1 on a Pex8718 and station 2 on other types, while port 24 is forced
        // to station 0.
        if(deviceKey.getDeviceFamily().equals(PdeDeviceFamily.CapellaDeviceFamily) || deviceKey.getDeviceFamily().equals(PdeDeviceFamily.Capella2DeviceFamily)) {
            PdeDeviceTypes devType = PdeDeviceTypes.getDeviceType(deviceKey.getChipDeviceId());
            switch(devType) {
                case Pex8718:
                case Pex8715:
                case Pex8714:
                case Pex8711:
                case Pex9717:
                case Pex9716:
                case Pex9712:
                    stationSel = portSel / 5;
                    break;
                default:
                    stationSel = portSel / 4;
                    break;
            }
            // as Active mgmt. port is like a special station with 1 port, set station = 0
            if(portSel == 24) stationSel = 0;
        }

        // stationSel must be a valid index into the station table; a port beyond the table raises
        // ArrayIndexOutOfBoundsException.
        stationBaseAddr = StationBaseAddresses[stationSel];

        actualSerdesSel = determineActualSerdes(serdesSel, stationSel, portSel);

        // For physical lane 6: quadSel = (6 % 16) / 4 = 1, laneInQuad = values()[6 % 4 + 1] =
        // LANE2 (ordinal 3), and laneReversed = reverseBits(3, 3) = 6. quadSel lands at bit 21 of
        // every AHB command word.
        quadSel = (actualSerdesSel % 16) / 4;

        laneInQuad = AHB_BANKS.values()[(actualSerdesSel % 4) + 1];
        laneReversed = (int)reverseBits(laneInQuad.ordinal(), 3);

        updateStatusMsg("Reading parameters... DONE");
        
        return true;
    }

    /**
     * Scans the active lanes of the selected port, or of every port in portInfoMap, on a
     * SwingWorker thread. Each lane is drawn and then saved straight to an .eye file without
     * asking for a name.
     */
    private void autoCalibrateEye(final boolean autoCalibAllLanes, final boolean autoCalibAllPorts)
    {
        isAutoCalibrating = true;
        backgroundWorker = new SwingWorker<Void, Void>()
        {
            @Override
            protected Void doInBackground() throws Exception
            {
                Set<Integer> ports;
                // portInfoMap is a TreeMap, so its key set is iterated in ascending port order. In
                // the single-port case, the run aborts if the selected item does not parse as an
                // integer.
                if(autoCalibAllPorts) {
                    ports = portInfoMap.keySet();
                } else {
                    ports = new HashSet<Integer>(1);
                    String port = portComboBox.getSelectedItem().toString();
                    try {
                        ports.add(Integer.parseInt(port));
                    } catch (Exception e) {
                        LOGGER.log(Level.SEVERE, "Error", e);
                        return null;
                    }
                }
                // Cleared before the loops so that a cancel from an earlier run does not stop this
                // one at once.
                operationCancelled = false;
                loopLanes:
                for(Integer port : ports) {
                    if(operationCancelled) break;

                    // Lane status is refetched for each port. If the query fails, list stays null
                    // and the port is skipped.
                    ArrayList<?> list = null;
                    try
                    {
                        PecGenericLaneStatusFactory f = new PecGenericLaneStatusFactory();
                        list = f.getLaneStatusObjects(deviceProxy);
                    }
                    catch (Exception e)
                    {
                        LOGGER.log(Level.SEVERE, "Exception!", e);
                    }
                    int numUp = 0;
                    if (list != null)
                    {
                        for (int i = 0; i < list.size(); i++)
                        {
                            PdeLaneStatusObj field = (PdeLaneStatusObj)list.get(i);
                            if (field.getPortNum() == port.intValue())
                            {
                                numUp = field.getNumLanesUp();
                                break;
                            }
                        }

                        // Only lanes that are up are scanned, numbered 0 to numUp - 1; this
                        // differs from the spinner, which also counts unused lanes.
                        if(numUp > 0) {
                            for (int j = 0; j < numUp; j++)
                            {
                                // set the spinners again
                                portComboBox.setSelectedItem(port);
                                // The combo and spinner are set only to show progress, since
                                // validateAndReadData(true, ...) takes the port and lane from its
                                // arguments. Changing the combo still runs portComboListener on
                                // this thread, which sets mgmtAhbCheckBox and with it the AHB
                                // window for port 24.
                                serDesSpinner.setValue(j);
                                try
                                {
                                    if (validateAndReadData(true, port.toString(), j))
                                    {
                                        serdesEyePanel.recreateChart();
                                        drawEye();
                                        // A cancel seen after drawEye leaves both loops through
                                        // the label, skipping this lane's file.
                                        if(operationCancelled) break loopLanes;                                        
                                    }
                                }
                                catch (PdeRegisterAccessException prae)
                                {
                                    PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, prae);
                                }
                                catch (RemoteException re)
                                {
                                    PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE Error", "Unable to connect to server.", re);
                                }
                                catch (DeviceProxyException dpe)
                                {
                                    PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, dpe);
                                }
                                
                                // directly dump the data as the location needs to be saved in a desired location
                                try
                                {
                                    // The file is written after each lane whether or not
                                    // validation succeeded. With PCI device id 0x1234, port 3 and
                                    // lane 2, the path is PDE_PATH + "1234_Serdes" + separator +
                                    // "1234_3_2.eye".
                                    String fileName = PDE_PATH + Integer.toHexString(deviceProxy.getKey().getPciDeviceId()) + "_Serdes" + File.separator + Integer.toHexString(deviceProxy.getKey().getPciDeviceId()) + "_" + port + "_" + j + ".eye";
                                    updateLocationTxt("\t" + fileName);
                                    // dumpData rebuilds data from the current lists, and the
                                    // writer stores them before the next lane's determineEyeWidth
                                    // clears them.
                                    dumpData();
                                    PdeEyeDiagramWriter eyewriter = new PdeEyeDiagramWriter(fileName);
                                    if (eyewriter.openDevice(deviceProxy.getDevice(), data) == PdeDeviceAccessStatus.SUCESS)
                                    {
                                        eyewriter.closeDevice();
                                    }
                                }
                                catch(Exception e) {
                                    LOGGER.log(Level.SEVERE, "Exception", e);
                                }
                            } // lane ends
                        }
                    }
                } // port ends

                return null;
            }

            @Override
            protected void done()
            {
                // done runs on the event thread. After a cancel it shows a stopped message box;
                // then cleanup restores the cursor, flags and controls.
                if(isCancelled()) {
                    PecFormManager.getMgr().setStatusMessageBoxMessage("Operation stopped by the user!");
                    PecFormManager.getMgr().showStatusMessageBox(true);
                    PecFormManager.getMgr().showStatusMessageBox(true, 1000);
                }
                cleanup();
            }

            @Override
            protected void process(List<Void> chunks)
            {
                super.process(chunks);
            }

        };
        // start the worker
        backgroundWorker.execute();
        // add property change to UI
        backgroundWorker.addPropertyChangeListener(new PropertyChangeListener()
        {
            // When the worker reaches DONE, this listener posts status text, resets progress and
            // runs cleanup again. Results are reported only when the run was not cancelled.
            public void propertyChange(PropertyChangeEvent evt)
            {
                if ("state".equalsIgnoreCase(evt.getPropertyName()) && evt.getNewValue() == SwingWorker.StateValue.DONE)
                {
                    updateStatusMsg("Clearing registers...");

                    if (!operationCancelled)
                    {
                        displayRunResults();
                    }

                    PecFormManager.getMgr().resetProgress();

                    cleanup();

                    if (operationCancelled)
                    {
                        updateStatusMsg("Operation cancelled by user.");
                    }
                    else
                    {
                        updateStatusMsg("Serdes test complete.");
                    }

                }
            }
        });
    }

    /**
     * Get a serdes eye display
     * 
     */
    private void simpleEyeCalibrate()
    {
        // Single-lane run that uses the combo box and spinner. Its structure mirrors
        // autoCalibrateEye, but it covers one lane and writes no file.
        backgroundWorker = new SwingWorker<Void, Void>()
        {
            @Override
            protected Void doInBackground() throws Exception
            {
                try
                {
                    // With isAutoCalibrate false, the port and lane arguments are ignored, and
                    // operationCancelled is reset only when validation passes.
                    if (validateAndReadData(false, "0", 0))
                    {
                        // call draw eye
                        operationCancelled = false;
                        drawEye();
                    }
                }
                catch (PdeRegisterAccessException prae)
                {
                    PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, prae);
                }
                catch (RemoteException re)
                {
                    PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE Error", "Unable to connect to server.", re);
                }
                catch (DeviceProxyException dpe)
                {
                    PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, dpe);
                }
                catch (Exception e)
                {
                    PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, e);
                }

                return null;
            }

            @Override
            protected void done()
            {
                if(isCancelled()) {
                    PecFormManager.getMgr().setStatusMessageBoxMessage("Operation stopped by the user!");
                    PecFormManager.getMgr().showStatusMessageBox(true);
                    PecFormManager.getMgr().showStatusMessageBox(true, 1000);
                }
                cleanup();
            }

            @Override
            protected void process(List<Void> chunks)
            {
                super.process(chunks);
            }
        };
        // start the worker
        backgroundWorker.execute();
        // add property change to UI
        backgroundWorker.addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent evt)
            {
                if ("state".equalsIgnoreCase(evt.getPropertyName()) && evt.getNewValue() == SwingWorker.StateValue.DONE)
                {
                    updateStatusMsg("Clearing registers...");

                    if (!operationCancelled)
                    {
                        displayRunResults();
                    }

                    PecFormManager.getMgr().resetProgress();

                    cleanup();

                    if (operationCancelled)
                    {
                        updateStatusMsg("Operation cancelled by user.");
                    }
                    else
                    {
                        updateStatusMsg("Serdes test complete.");
                    }

                }
            }
        });
    }

    private void drawEye()
    {
        // Runs on the worker thread. It marks a draw as active for the cursor logic, clears the
        // previous result and graph, disables the controls and shows progress before the long
        // sweep.
        draweyeClicked = true;

        runOutList.clear();
        serdesEyePanel.resetGraph();

        enableDisableControls(false);

        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        PecFormManager.getMgr().setProgressVisible(true);
        updateStatusMsg("Determining eye width");
        PecFormManager.getMgr().setProgressPercent(5);
        try
        {
        	updateIterationStatus("Port " + portSel + ", Lane " + serdesSel);
            updateStatusMsg("Determining eye width for lane " + serdesSel);
            // determineEyeWidth fills dataList and gradientDataList. The object it returns carries
            // zeros apart from the lane number set below.
            RunOutObject obj = determineEyeWidth(0);

            // A cancelled sweep is neither plotted nor added to runOutList, so displayRunResults
            // reports no data.
            if (!operationCancelled)
            {
            	serdesEyePanel.setPlotType(PlotType.NORMAL);
                serdesEyePanel.drawScoutGraph(dataList, "");
                obj.laneNum = serdesSel;
                runOutList.add(obj);
            }
        }
        catch (Exception ex)
        {
        	PdeLogHandler.logError(BOTH, "PDE : " + ERROR_TITLE, ex);
        }
    }

    /**
     * cleanup and enable all controls
     */
    private void cleanup()
    {
        // Undoes drawEye's UI state. It is called from the worker's done and DONE callbacks, and
        // from validateAndReadData when the port is empty.
        setCursor(Cursor.getDefaultCursor());
        isAutoCalibrating = false;
        draweyeClicked = false;
        enableDisableControls(true);
        PecFormManager.getMgr().showStatusMessageBox(false);
    }

 // given the link width and the speed for a particular port - 
    // map the software lane index with the physical lane index and return it
    private int determineActualSerdes(int tmpSerdesSel, int tmpStationSel, int tmpPortSel) throws PdeRegisterAccessException, RemoteException,
                    DeviceProxyException
    {
        // Maps a logical lane of a port to its physical lane index, using the port configuration
        // table, the port's lane-range string and the lane or port reversal setting. Capella2 port
        // 24 maps to lane 0.
        int actual = tmpSerdesSel;
        long addr, value;
        long portConfigInt = 0;
        boolean isPortReversed = false;

        if(deviceProxy.getKey().getDeviceFamily() == PdeDeviceFamily.Capella2DeviceFamily && tmpPortSel == 24) {
            return 0;
        }
        
        if (stPortsLinkWidthMap == null)
        {
            return -1;
        }

        // check if port configuration is non default
        addr = CYGNUS_PORT_CONFIG_REGISTER_ADDR;
        // The station's 3-bit field is taken from the port configuration register; if the read
        // returns -1, configuration 0 is used.
        value = deviceProxy.readMmapRegisterDirect(addr);

        if (value != -1)
        {
            int mask = 7;
            byte shift = 0;

            // Each station has a 3-bit field at bit 3 × station; stations above 5 use shift 0.
            switch (tmpStationSel)
            {
                case 0:
                    shift = 0;
                    break;
                case 1:
                    shift = 3;
                    break;
                case 2:
                    shift = 6;
                    break;
                case 3:
                    shift = 9;
                    break;
                case 4:
                    shift = 12;
                    break;
                case 5:
                    shift = 15;
                    break;
            }

            // Example: value 0x1C0 for station 2 gives (0x1C0 & (7 << 6)) >>> 6 = 7.
            portConfigInt = (int)(value & (mask << shift));
            portConfigInt = portConfigInt >>> shift;
        }

        // The key is the device id in hex, the configuration in hex and the station in decimal,
        // joined by colons, for example "1234:7:2".
        String key = Integer.toHexString(deviceKey.getPdeDevType().getDeviceId()) + ":" + Long.toHexString(portConfigInt) + ":" + Integer.toString(tmpStationSel);
        PdePortConfigObj[] portConfigArr = (PdePortConfigObj[]) PdeMgrFactory.getInstance().getPortCfgMgr().getObjectByKey(key);
        PdePortConfigObj obj = null;
        // If no entry matches tmpPortSel, obj stays null and obj.getLanes() below throws
        // NullPointerException to the caller. A null array from the manager fails earlier, at
        // portConfigArr.length.
        for (int i = 0; i < portConfigArr.length; i++)
        {
            if (portConfigArr[i].getPortNum() == tmpPortSel)
            {
                obj = portConfigArr[i];
                break;
            }
        }

        value = deviceProxy.readMmapRegisterDirect(stationBaseAddr + 0x220);
        LOGGER.log(Level.FINEST, "Checking for port reversal in Addr = " + Long.toHexString(stationBaseAddr + 0x220) + ", value= "
                        + Long.toHexString(value));
        // Bit 30 of the station register at base + 0x220 gives the port-reversal flag, so
        // 0x40000000 yields true.
        long portReversedInt = (value & 0x40000000) >>> 30;
        isPortReversed = (portReversedInt == 1);
        LOGGER.log(Level.FINEST, "isPortReversed = " + isPortReversed);
        String[] lanes = obj.getLanes()
                            .split("-");
        // For a range "a-b", the result is a + lane, or b - lane when the user box or the hardware
        // bit marks the lane reversed. The hardware case swaps the ends first, which gives the
        // same b - lane, and the user box wins over the bit. With "4-7" and lane 1, the result is
        // 5, or 6 when reversed.
        if (lanes.length == 2)
        {
            if (islaneReversed)
            {
                actual = Integer.parseInt(lanes[1]) - tmpSerdesSel;
            }
            else if (isPortReversed)
            {
                String tmpStr = lanes[0];
                lanes[0] = lanes[1];
                lanes[1] = tmpStr;
                actual = Integer.parseInt(lanes[0]) - tmpSerdesSel;
            }
            else
            {
                actual = tmpSerdesSel + Integer.parseInt(lanes[0]);
            }
        }
        else
        {
            // A single-lane entry such as "12" maps every logical lane to 12.
            actual = Integer.parseInt(lanes[0]);
        }

        LOGGER.log(Level.FINEST, "tmpSerdesSel = " + tmpSerdesSel + ", actual serdes = " + actual);
        return actual;
    }

    private void enableTopPanel(boolean b)
    {    	
    	autoCalibRunAllLanesCheckBox.setEnabled(b);
    	autoCalibRunAllPortsCheckBox.setEnabled(b);
        backplaneCheckBox.setEnabled(b);
        checkLaneReversedCheckBox.setEnabled(b);
        commonClockRadioButton.setEnabled(true);
        portComboBox.setEnabled(b);
        serDesSpinner.setEnabled(b);
        voltageSpinner.setEnabled(b);
        mgmtAhbCheckBox.setEnabled(b);
    }

    public void openEyeDiagram()
    {
    	// ym defaults to 128 for files that do not carry it.
    	ym = 128;
        if (data != null && data.size() > 0)
        {
            try
            {
            	// Reads data in dumpData's order starting at index 1, which skips the device key.
            	// The fields are: port, lane, delay text, voltage step, gradient flag, link speed,
            	// the 90 and 270 delays, the point list and the gradient map.
            	int i = 1;
                portComboBox.removeAllItems();
                portComboBox.addItem(Integer.parseInt(data.get(i).toString()));
                portComboBox.setSelectedIndex(0);
                
                int value = Integer.parseInt(data.get(++i).toString());
                // Setting the minimum, maximum and value to the saved number with step 0 pins the
                // spinner, so the saved lane and voltage step cannot be changed.
                serDesSpinnerModel.setValue(value);
                serDesSpinnerModel.setMaximum(value);

                serDesSpinnerModel.setMinimum(value);
                serDesSpinnerModel.setStepSize(0);//forbid modification                

                delayCyclesField.setText(data.get(++i).toString());

                value = Integer.parseInt(data.get(++i).toString());
                voltageSpinnerModel.setValue(value);
                voltageSpinnerModel.setMaximum(value);
                voltageSpinnerModel.setMinimum(value);
                voltageSpinnerModel.setStepSize(0);//forbid modification
                
                // The casts match the boxed types dumpData stores (Boolean, Integer, Long,
                // Double). A list with another layout raises ClassCastException, which is caught
                // below and logged.
                isGradientPlot = (Boolean)data.get(++i);
                linkSpeed = (Integer)data.get(++i);
                eye_delay_90 = (Long) data.get(++i);
                eye_delay_270 = (Long) data.get(++i);
                dataList = (List<SerdesPointPair>) data.get(++i);
                LOGGER.info("DATA SIZE ="  + dataList.size());
                
                gradientDataList = (SortedMap<Integer, SortedMap<Integer, Integer>>) data.get(++i);
                LOGGER.info("GRADIENT DATA SIZE ="  + gradientDataList.size());
                
                // Older files stop after the gradient map at 11 entries. 14 entries add ym, eye
                // width and eye height, and 16 entries also add the mask size.
                if(data.size() > i+1) {
                    ym = (Long) data.get(++i);
                    eye_width = (Double) data.get(++i);
                    eye_height = (Long) data.get(++i);
                    setEyeInfo(eye_width, eye_height);
                }
                
                if(data.size() > i+1) {
                   maskWidth = (Long) data.get(++i);
                   maskHeight = (Long) data.get(++i);
                   maskWidthField.setLongValue(maskWidth);
                   maskHeightField.setLongValue(maskHeight);
                }
                
                // gen3 = linkSpeed - 2, so speed 2 gives 0 and speed 3 gives 1; determineEyeWidth
                // uses the same derivation.
                gen3 = linkSpeed - 2;

                serdesEyePanel.saveButtonEnabled(false);//it's from existing source, so don't enable this button
                // The saved gradient flag picks the plot type, and both plots draw from dataList.
                if (isGradientPlot)
                {
                	serdesEyePanel.setPlotType(PlotType.GRADIENT);
                    serdesEyePanel.drawScoutGraph(dataList, "");
                }
                else
                {
                	serdesEyePanel.setPlotType(PlotType.NORMAL);
                    serdesEyePanel.drawScoutGraph(dataList, "");
                }
            }
            catch (Exception e)
            {
            	PdeLogHandler.logError(BOTH, "PDE Error", "Error opening eye diagram.", e);
            }
        }
    }

    /**
     * Determines eye width for the lane selected.
     * 
     * @return
     * @throws RemoteException
     * @throws PdeRegisterAccessException
     * @throws DeviceProxyException
     */
    private RunOutObject determineEyeWidth(int progressIncrementFactor) throws RemoteException, PdeRegisterAccessException, DeviceProxyException
    {
        // Holds the Draco per-station register values at base + 0x220, so they can be written back
        // after the sweep.
        long[] regValues = new long[StationBaseAddresses.length];

        RunOutObject obj = new RunOutObject(0, 0, 0.0, 0);
        
        // Both result collections are cleared in place. Because dumpData stores these same
        // objects, data lists dumped earlier see the clear too.
        gradientDataList.clear();
        dataList.clear();
        
        // rightEye selects the scan mask and, throughout calibration, which phase bits are read.
        // It is false unless changed, which gives mask 0x5ffff.
        if (rightEye)
        {
            EYE_SCAN_MASK = 0x3ffff;
        }
        else
        {
            EYE_SCAN_MASK = 0x5ffff;
        }

        try
        {
            // Saves the lane and common-lane bytes that resetRegisters and restoreRegisterData
            // write back at the end.
            saveRegisterData();

            ahbWrite(AHB_BANKS.CMU0, 0xb, (0x80 | laneReversed));

            // The rate comes from the port table, not from the linkSpeed chosen by
            // portComboListener. gen3 = rate - 2 widens the column range and picks the width scale
            // in getEyeBounds.
            int rate = portInfoMap.get(portSel).getLinkSpeed();

            gen3 = rate - 2;
            PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE, "Detected rate gen"+rate+" on lane "+laneInQuad);

            // Rates 0 and 3 are only logged; the scan continues.
            if ((rate == 0) | (rate == 3))
            {
                PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE, "Cannot render eye for rate"+rate+", exiting\n\n");
            }

            long reg;

            // Change serdes out to retime out
            reg = deviceProxy.readMmapRegisterDirect(stationBaseAddr + 0x350);
            reg |= 0x100;
            deviceProxy.writeMmapRegister(stationBaseAddr + 0x350, reg);

            long orig_rxeq_ovr_latch = ahbRead(laneInQuad, RXEQ_OVR_LATCH);

            // Assign serdesnum accordingly for talking to the lane
            if (rightEye)
            {
                updateComLane(0x8e, 0x21, 0xff);
            }
            else
            {
                updateComLane(0x8e, 0x41, 0xff);
            }

            // Select the lane before reading the ROV offset.
            if (deviceKey.getDeviceFamily().equals(PdeDeviceFamily.CapellaDeviceFamily) || deviceKey.getDeviceFamily().equals(PdeDeviceFamily.Capella2DeviceFamily))
            {
            	ahbWrite(AHB_BANKS.CMU0, 0xb, 0xd8);
            }
            else
            {
                ahbWrite(AHB_BANKS.CMU0, 0xb, (0xd8 | laneReversed));
            }

            if (deviceKey.getDeviceFamily().equals(PdeDeviceFamily.CapellaDeviceFamily) || deviceKey.getDeviceFamily().equals(PdeDeviceFamily.Capella2DeviceFamily))
            {
                ahbWrite(AHB_BANKS.CMU0, 0x100, laneReversed);
            }

            // rovOffset joins two bits from 0xff with six bits from 0xf0 and centres the result
            // around 0. Reading 2 and 0x40 gives (2 << 6) | (0x40 >>> 2) = 144, and 144 - 128 =
            // 16, so getEyeBounds later uses ym = 144.
            rovOffset = 0x3L & ahbRead(AHB_BANKS.CMU0, 0xff);
            rovOffset = rovOffset << 6;
            rovOffset |= (0xfcL & ahbRead(AHB_BANKS.CMU0, 0xf0L)) >>> 2;
            rovOffset -= 128;

            // Writes the bytes saved by saveRegisterData back to the lane and the common lane. It
            // also sets the comparator to the current ym and clears RXEQ override bit 2 before
            // calibration starts.
            resetRegisters();

            updateStatusMsg("Initializing calibration parameters..");

            // Draco Only: Reset SerDes lanes
            if (deviceKey.getDeviceFamily().equals(PdeDeviceFamily.DracoDeviceFamily))
            {
                // On Draco devices, the register at base + 0x220 of every station is saved and
                // zeroed. A station whose read fails is skipped, and is later written back with 0
                // from the array.
                for (int i = 0; i < StationBaseAddresses.length; i++)
                {
                    try
                    {
                        regValues[i] = deviceProxy.readMmapRegisterDirect(StationBaseAddresses[i] + 0x220);
                    }
                    catch (Exception e)
                    {
                        LOGGER.log(Level.SEVERE, "Exception!", e);
                        continue;
                    }

                    deviceProxy.writeMmapRegister(StationBaseAddresses[i] + 0x220, 0);
                }
            }

            // The order matters: the X setup and calibrateX find eye_delay_90, 180 and 270; the Y
            // setup programs the scan counter; then getEyeBounds uses the 180 delay and rovOffset
            // to measure the inner eye before the full sweep.
            initializeXCalibrationParams();

            updateStatusMsg("Calibrating eye delay for phases..");

            calibrateX(1);

            initializeYCalibrationParams();

            getEyeBounds();

            updateStatusMsg("Beginning serdes eye test");

            progressIncrementFactor = 1;

            LOGGER.info("eye delay 90 = " + eye_delay_90 + ", eye delay 270 =" + eye_delay_270);

            // pixelWidth is only logged; it counts the columns of the sweep below.
            long pixelWidth = eye_delay_270 - eye_delay_90 + (20 * gen3);
            String msg;
            msg = "cols = " + pixelWidth + "     rows =" + (256 / yIncrement) +" \n" + 
                  "col : " + (eye_delay_90 - (10 * gen3)) + " -> " + (eye_delay_270 + (10 * gen3)) + "\n" +
                  "row : " + (0) + " -> " + (YUpperBound) + "\n";

            PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE, msg);

            // The sweep widens the calibrated window by 10 × gen3 on each side. With delays 50 and
            // 130 and gen3 = 1, the columns run from 40 to 139.
            long LowerEyeDelayBound = eye_delay_90 - (10 * gen3);
            long UpperEyeDelayBound = eye_delay_270 + (10 * gen3);

            for (long col = LowerEyeDelayBound; col < UpperEyeDelayBound; ++col)
            {
            	updateStatusMsg("Iterating for eye delay " + col + " (" + LowerEyeDelayBound + "->" + UpperEyeDelayBound + ")");
            	
                // Cancellation is polled per column and per row through isCancelled, which
                // cancel(true) sets. A cancelled run still reaches the register restore below,
                // because the try catches every exception.
                if (backgroundWorker.isCancelled())
                {
                	updateStatusMsg("Serdes Eye: Operation cancelled by user!");
                    break;
                }

                // Progress advances by 2 on even columns.
                if ((col % 2) == 0)
                {
                    PecFormManager.getMgr().setProgressIncrement(2);
                }

                setX(col);

                SortedMap<Integer, Integer> yMap = new TreeMap<Integer, Integer>();
                // Rows run from 0 up to YUpperBound (256) in steps of yIncrement. Each point
                // becomes a SerdesPointPair for the normal plot and an entry in this column's row
                // map for the gradient plot.
                for (long row = 0; row < YUpperBound; row += yIncrement)
                {
                    if (backgroundWorker.isCancelled())
                    {
                    	updateStatusMsg("Serdes Eye: Operation cancelled by user!");
                        break;
                    }

                    setY(row);
                    long error = getErr();
                    
                    SerdesPointPair p = new SerdesPointPair(col, row, error);
                    dataList.add(p);
                    yMap.put((int)row, (int)error);
                }
                
                // Gradient keys are offset by a fixed 10, not by 10 × gen3. With eye_delay_90 =
                // 50, gen3 = 1 gives keys from 0 upward, and gen3 = 0 gives keys from 10.
                gradientDataList.put((int)(col-(eye_delay_90-10)), yMap);

                // After each column, the latch, the scan-shift byte and the counter-enable byte
                // return to their saved values, undoing setX, setY and getErr before the next
                // column.
                ahbWrite(laneInQuad, RXEQ_OVR_LATCH, orig_rxeq_ovr_latch);
                ahbWrite(AHB_BANKS.COMMLANE, 0xba, orig_eyescanshift);
                ahbWrite(AHB_BANKS.COMMLANE, QAHB_LN_EYE_SCAN_CTR_EN, orig_eye_scan_ctr_en);

            } // for col
            
            PecFormManager.getMgr().setProgressPercent(100);

        }
        catch (Exception ex)
        {
        	PdeLogHandler.logError(BOTH, ex);
        }

        // Reset registers to previous state

        resetRegisters();
        // REG RESET
        if (deviceKey.getDeviceFamily().equals(PdeDeviceFamily.DracoDeviceFamily))
        {
            // Writes the saved Draco station values back, including after a sweep that threw.
            for (int i = 0; i < StationBaseAddresses.length; i++)
            {
                try
                {
                    deviceProxy.writeMmapRegister(StationBaseAddresses[i] + 0x220, regValues[i]);
                }
                catch (Exception e)
                {
                    LOGGER.log(Level.SEVERE, "Exception!", e);
                }
            }
        }

        // restoreRegisterData repeats most of resetRegisters. Progress is then set from
        // progressIncrementFactor, which this method forces to 1.
        restoreRegisterData();
        PecFormManager.getMgr().setProgressPercent(progressIncrementFactor);

        return obj;
    }

    /**
     * With mask 0xff, updateRegisterValue clears the byte and ORs in the saved value, so each byte
     * is set back to what saveRegisterData read. The comparator returns to ym, and bit 2 of
     * AHB_LN_RXEQ_OVR_EN is cleared.
     */
    private void resetRegisters() throws RemoteException, PdeRegisterAccessException, DeviceProxyException
    {
        // Reset registers
        updateLane(RXEQ_OVR_LATCH, orig_rxeq_ovr_latch, 0xff);
        updateComLane(0xb9, res_com_b9, 0xff);
        updateComLane(0xcf, res_com_cf, 0xff);
        updateComLane(0xba, res_com_ba, 0xff);
        updateComLane(0x8e, res_com_8e, 0xff);

        setY(ym);
        updateLane(AHB_LN_EYE_EN, res_lane_30, 0xff);
        updateLane(AHB_LN_PHD_EN, res_lane_2e, 0xff);
        updateLane(AHB_LN_RXEQ_OVR_EN, 0, 0x4);
    }

    /**
     * Selects the lane and forces the crossing phase for the delay scan. Capella families write
     * the lane code to 0x100 separately, while other families OR it into the select byte 0xd8.
     */
    public void initializeXCalibrationParams() throws RemoteException, DeviceProxyException, PdeRegisterAccessException
    {
        // Program the bank and lane select and bank select
        // push select
        long laneReversed = reverseBits(laneInQuad.ordinal(), 3);

        if (deviceKey.getDeviceFamily().equals(PdeDeviceFamily.CapellaDeviceFamily) || deviceKey.getDeviceFamily().equals(PdeDeviceFamily.Capella2DeviceFamily))
        {
        	ahbWrite(AHB_BANKS.CMU0, 0xb, 0xd8);
        	ahbWrite(AHB_BANKS.CMU0, 0x100, laneReversed);
        }
        else
        {
            ahbWrite(AHB_BANKS.CMU0, 0xb, (0xd8 | laneReversed));
        }

        // Force the eye delay through serdesnum on the laneInQuad selected.

        // Force phase controls
        if (rightEye)
        {
            updateLane(AHB_LN_PHD_EN, 0x40, 0xc0); // right crossing
            // phase control
            updateLane(AHB_LN_EYE_EN, 0x8, 0x18);
        }
        else
        {
            updateLane(AHB_LN_PHD_EN, 0x80, 0xc0); // left crossing
            // phase control
            updateLane(AHB_LN_EYE_EN, 0x10, 0x18);
        }

        // Setup RX Eyeheight register.
        updateLane(AHB_LN_EYE_EN, 0x4, 0x4);
        // Setting and then clearing bit 2 of AHB_LN_EYE_EN pulses it; calibrateX and precisionXCal
        // use the same pulse after each delay change.
        updateLane(AHB_LN_EYE_EN, 0, 0x4);
    }

    /**
     * Programs the common lane for error counting: comparator override, eye phase, RX override,
     * counter enable, wait length and scan mask. The returned bytes orig_eye_scan_ctr_en and
     * orig_eyescanshift are the bases that getErr and setX modify, so this must run before them.
     */
    public void initializeYCalibrationParams() throws RemoteException, DeviceProxyException, PdeRegisterAccessException
    {

        updateComLane(QAHB_LN_CMP_OFFSET_OVR_EN, 0x80, 0x80);

        if (rightEye)
        {
            // CMP90 = 2 shifted by 4 gives 0x20, and shifted by 5 gives 0x40; both fall inside
            // mask 0xe0.
            updateLane(AHB_LN_EYE_EN, (CMP90 << 4), 0xe0);
        }
        else
        {
            updateLane(AHB_LN_EYE_EN, (CMP90 << 5), 0xe0);
        }

        // Y axis
        // Setup RX Eyeheight register.
        updateLane(AHB_LN_RXEQ_OVR_EN, 0x4, 0x4);

        // QAHB_LN_EYE_SCAN_CTR_EN
        orig_eye_scan_ctr_en = updateComLane(QAHB_LN_EYE_SCAN_CTR_EN, 0x40, sleepInterval);

        // 0xf00 reversed over 16 bits is 0x00f0. So the upper nibble of 0xbc gets (0xf0 << 4) &
        // 0xff = 0, and register 0xbd gets 0x0f.
        long reversedWaitLen = reverseBits(EYE_SCAN_WAIT_LEN, 16);

        updateComLane(QAHB_LN_EYE_SCAN_WAIT_LEN0, (reversedWaitLen << 4) & 0xff, 0xf0);
        updateComLane(QAHB_LN_EYE_SCAN_WAIT_LEN1, (reversedWaitLen >>> 4) & 0xff, 0xff);

        // eye scan mask
        updateComLane(0xbc, (EYE_SCAN_MASK & 0x78000) >>> 15, 0xf);
        // The 19-bit scan mask is split across three registers. Bits 18–15 go into the low nibble
        // of 0xbc (0x5ffff gives 0xb), bits 14–7 into 0xbb (0xff), and bits 6–0 into bits 7–1 of
        // 0xba (0xfe). The upper nibble of 0xbc holds the wait length, which the masked update
        // keeps.
        updateComLane(0xbb, (EYE_SCAN_MASK & 0x7f80) >>> 7, 0xff);
        orig_eyescanshift = updateComLane(0xba, ((EYE_SCAN_MASK & 0x7f)) << 1, 0xfe);

        // end eye height alignment

    }

    /**
     * Scans delays 0 to 510, setting each delay on the lane and reading the 90, 180 and 270 phase
     * bits. A crossing is a 1 that follows four stored 0s. The scan looks for 90, then 180, then
     * 270, stores each result in the eye_delay fields, and restarts every 128 delays.
     */
    public void calibrateX(int progressIncrementFactor) throws DeviceProxyException, PdeRegisterAccessException,
                    InterruptedException, RemoteException
    {

        // last holds the four most recent samples of the phase being sought, indexed by delay & 3.
        // Starting them at 1 means four zeros must be seen before a crossing counts.
        long[] last =
        {
            1, 1, 1, 1
        };
        long pcm90 = 0, pcm180 = 0, pcm270 = 0;
        long delay;

        eye_delay_90 = 0;
        eye_delay_180 = 0;
        eye_delay_270 = 0;

        for (delay = 0; delay < 511; ++delay)
        {
            // At delays 0, 128, 256 and 384 the found delays and the history are cleared, so each
            // 128-step block is searched on its own.
            if ((delay % 128) == 0)
            {
                eye_delay_90 = 0;
                eye_delay_180 = 0;
                eye_delay_270 = 0;
                Arrays.fill(last, 1);
            }

            // Running in Gen3 so dont dither the top 9 or bottom.
            if (gen3 == 1)
            {
                // At gen3 = 1, positions below 9 and above 118 of each block are skipped, so the
                // first delay tried is 9.
                if ((delay % 128) < 9 || (delay % 128) > 118)
                {
                    continue;
                }
            }

            updateStatusMsg("Calibrating eye delay for phases... delay = " + delay);
            // The 10-bit reversed delay is split as in setX. Delay 5 reverses to 0x280, giving
            // 0x80 for AHB_LN_EYE_DLY0 and 2 for the low bits of AHB_LN_EYE_DLY1.
            int eye_delay_val = (int)reverseBits(delay, 10);
            updateLane(AHB_LN_EYE_DLY0, eye_delay_val & 0xff, 0xff);
            updateLane(AHB_LN_EYE_DLY1, (eye_delay_val & 0x300) >>> 8, 0x3);
            updateLane(AHB_LN_EYE_EN, 0x4, 0x4);
            updateLane(AHB_LN_EYE_EN, 0, 0x4);

            // Read back TBUS value Lane 0!!.
            long tbus = 0xffL & ahbRead(AHB_BANKS.CMU0, 0xef);
            // rightEye swaps which bit of CMU0 register 0xef is the 90 phase and which is the 270
            // phase. It also swaps which bit of 0xf0 is the 180 phase.
            if (rightEye)
            {
                pcm90 = (tbus & 0x80) >>> 7;
                pcm270 = (tbus & 0x40) >>> 6;
            }
            else
            {
                pcm270 = (tbus & 0x80) >>> 7;
                pcm90 = (tbus & 0x40) >>> 6;
            }

            tbus = 0xffl & ahbRead(AHB_BANKS.CMU0, 0xf0);
            if (rightEye)
            {
                pcm180 = (tbus & 0x2) >> 1;
            }
            else
            {
                pcm180 = (tbus & 0x1);
            }

            // last4 is 0 only when all four stored samples are 0.
            int last4 = 0;
            for (int z = 0; z < 4; z++)
            {
                last4 += last[z];
            }

            // Seek for Eye Delay 90
            if (eye_delay_90 == 0)
            {

                // Example: if pcm90 reads 0 at delays 10 to 13 and 1 at 14, eye_delay_90 becomes
                // 14 when xcal is 0; otherwise precisionXCal refines the result around 14.
                if (last4 == 0 && pcm90 == 1)
                {
                    if (xcal == 0)
                    {
                        eye_delay_90 = delay;
                        // Setting last4 = 1 after a hit stops the same pass from also accepting
                        // the next phase. The history array is not cleared, so the next phase's
                        // search starts with the zeros already stored.
                        last4 = 1;
                    }
                    else
                    {
                        // Do xcal from last 3 delays till now.
                        if (rightEye)
                        {
                            eye_delay_90 = precisionXCal(delay, 270);
                            last4 = 1;
                        }
                        else
                        {
                            eye_delay_90 = precisionXCal(delay, 90);
                            last4 = 1;
                        }
                    }
                }
                else
                {
                    // A miss stores the sample at delay & 3, replacing the value from four delays
                    // back.
                    last[(int)(delay & 0x3)] = pcm90;
                }
            }
            else if (eye_delay_180 == 0)
            {
                if (last4 == 0 && pcm180 == 1)
                {
                    if (xcal == 0)
                    {
                        eye_delay_180 = delay;
                        last4 = 1;
                    }
                    else
                    {
                        if (rightEye)
                        {
                            eye_delay_180 = precisionXCal(delay, 0);
                            last4 = 1;
                        }
                        else
                        {
                            eye_delay_180 = precisionXCal(delay, 180);
                            last4 = 1;
                        }
                    }
                }
                else
                {
                    last[(int)(delay & 0x3)] = pcm180;
                }
            }

            // Once 180 is found, the 270 search also runs within each pass. On the pass where 180
            // is first found, the last4 = 1 set by that hit keeps the 270 search from matching.
            if (eye_delay_180 != 0)
            {
                if (last4 == 0 && pcm270 == 1)
                {
                    if (xcal == 0)
                    {
                        eye_delay_270 = delay;
                        // With xcal at 0, the scan ends at the 270 crossing.
                        break;
                    }
                    else
                    {
                        // Do xcal from last 3 delays till now.
                        if (rightEye)
                        {
                            eye_delay_270 = precisionXCal(delay, 90);
                        }
                        else
                        {
                            eye_delay_270 = precisionXCal(delay, 270);
                        }
                    }
                }
                else
                {
                    last[(int)(delay & 0x3)] = pcm270;
                }
            }

            // This message is logged after each sampled delay at which 180 or 270 is still 0, so
            // it repeats until both are found.
            if (eye_delay_270 == 0 | eye_delay_180 == 0)
            {
            	PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE, "Failed to fit the eye into the delay chain range, make sure the lane is linked.");
            	PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE, "eye_delay_90 = " + eye_delay_90 + ",  eye_delay_180 = " + eye_delay_180 + ",  eye_delay_270 = " + eye_delay_270);
            }

        } // delay
    }

    private void getEyeBounds() throws RemoteException, PdeRegisterAccessException, DeviceProxyException
    {
        // Measures the inner eye at the calibrated sample point. It first walks the comparator up
        // and down from ym at the 180 delay, then walks the delay left and right at row ym,
        // stopping each side at the first nonzero error count.
        long top = 0, bottom = 0, left = 0, right = 0;

        eye_width = 0;
        eye_height = 0;

        // Setup ROV and Eye delay just to be sure.
        setX(eye_delay_180); // Eye Delay
        // ym is the mid-scale value 128 corrected by rovOffset, for example 144 for an offset of
        // 16. It is also the row that resetRegisters returns to.
        ym = 128 + rovOffset; // 0 @ rov for voffset

        // Top of the eye
        long y;
        // Starts one row above ym and climbs while the error count is 0. The first error sets top
        // = y - 1 and restarts one row below ym, then descends until an error sets bottom = y + 1.
        // Reaching 255 counts as the top, and reaching 0 counts as the bottom. For example, errors
        // first seen at 161 and 99 give top 160 and bottom 100.
        y = ym + 1;
        while (true)
        {
            setY(y);
            long err = getErr();

            if (err != 0)
            {
                if (y > ym)
                {
                    top = y - 1;
                    y = ym - 1;
                }
                else if (y < ym)
                {
                    bottom = y + 1;
                    break;
                }
            }
            else
            {
                if (y >= ym)
                {
                    y += 1;
                }
                else if (y < ym)
                {
                    y -= 1;
                }

            }

            if (y == 255)
            {
                top = 255;
                y = ym - 1;
            }
            else if (y == 0)
            {
                bottom = 0;
                break;
            }
        }

        // Find y center (should be same)
        long row, xm;
        // The horizontal search works the same way, starting from eye_delay_180 at row ym. It is
        // bounded on the right by eye_delay_270 and on the left by eye_delay_90.
        row = ym;
        xm = eye_delay_180;

        long x;
        x = xm + 1;
        while (true)
        {
            setX(x);
            setY(row);
            long err = getErr();

            if (err != 0)
            {
                if (x > xm)
                {
                    right = x - 1;
                    x = xm - 1;
                }
                else if (x < xm)
                {
                    left = x + 1;
                    break;
                }
            }
            else
            {
                if (x >= xm)
                {
                    x += 1;
                }
                else if (x < xm)
                {
                    x -= 1;
                }
            }

            if (x == eye_delay_270)
            {
                right = eye_delay_270;
                x = xm - 1;
            }
            else if (x == eye_delay_90)
            {
                left = eye_delay_90;
                break;
            }

        }

        // Height is (top - bottom) × 2, so (160 - 100) × 2 = 120 mV. Width scales the inner span
        // against the crossing span, to 125 ps when gen3 is nonzero and 200 ps otherwise. For
        // example, right - left = 40 and 270 - 90 = 80 give 40 / 80 × 125 = 62.5 ps.
        eye_height = (top - bottom) * 2;
        if (gen3 != 0)
        {
            eye_width = (float)(right - left) / (float)(eye_delay_270 - eye_delay_90) * 125.0;
        }
        else
        {
            eye_width = (float)(right - left) / (float)(eye_delay_270 - eye_delay_90) * 200.0;
        }

        // The logged speed is gen3 × 3 + 5 GT/s, which gives 5 for gen3 = 0 and 8 for gen3 = 1.
        long pixelWidth = eye_delay_270 - eye_delay_90 + (20 * gen3);
        String msg = "Preliminary Eye Scan - Dimensions (pixels):\n" + "Left Crossing = " + eye_delay_90 + ", Right Crossing = " + eye_delay_270
                + ", Sample Pt = " + eye_delay_180 + "/" + ym + "\n" + "Inner Eye: top = " + top + ", bottom = " + bottom + ", left = " + left + ", right = "
                + right + "\n\n" + "Scaled Inner Eye Measurements:\n" + "Eye Height = " + eye_height + "mV, Eye Width = " + eye_width + "ps, speed "
                + ((gen3 * 3) + 5) + " GT/s\n\n" + "pixel width = " + pixelWidth + "      ym = " + ym + "   xm = " + xm;
        PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE, msg);
        
        setEyeInfo(eye_width, eye_height);
    }

    /**
     * Sets the sampling delay. col is bit-reversed over 10 bits; the low 8 bits are written
     * straight to AHB_LN_EYE_DLY0, and bits 9–8 are merged into AHB_LN_EYE_DLY1. Column 5 reverses
     * to 0x280, giving 0x80 and 2. The final write sets bit 0 over orig_eyescanshift, so
     * initializeYCalibrationParams must have run first.
     */
    private void setX(long col) throws RemoteException, DeviceProxyException, PdeRegisterAccessException
    {
        // Set the x
        long eye_delay_val = reverseBits(col, 10);
        ahbWrite(laneInQuad, AHB_LN_EYE_DLY0, eye_delay_val & 0xff);
        updateLane(AHB_LN_EYE_DLY1, (eye_delay_val & 0x300) >>> 8, 0x3);
        // Flush the eyedelay out to the eye diagram block
        // eye_scan_mux_sel = 1
        // eye_scan_shift_en = 1
        ahbWrite(AHB_BANKS.COMMLANE, 0xba, (orig_eyescanshift | 0x1));
    }

    /**
     * Sets the comparator row. row is bit-reversed over 8 bits into common-lane register 0xd0,
     * then bit 2 of the lane latch is pulsed over the saved latch value. Row 1 becomes 0x80, row
     * 128 becomes 0x01, and row 144 becomes 0x09.
     */
    private void setY(long row) throws RemoteException, DeviceProxyException
    {
        // Set the y
        long cmp_offset = reverseBits(row, 8) & 0xff;
        ahbWrite(AHB_BANKS.COMMLANE, 0xd0, cmp_offset);
        ahbWrite(laneInQuad, RXEQ_OVR_LATCH, (orig_rxeq_ovr_latch | 0x4));
        ahbWrite(laneInQuad, RXEQ_OVR_LATCH, orig_rxeq_ovr_latch);
     }

    /**
     * Refines a crossing near delay d. For each candidate from d - 3 to d + 3, it sets the delay,
     * takes samples of the phase bit chosen by clk (90, 180, 270 or 0), and returns the first
     * candidate whose count of 1s reaches half the sample count. If no candidate qualifies, d + 3
     * is returned with a warning.
     */
    private long precisionXCal(long d, long clk) throws PdeRegisterAccessException, RemoteException, DeviceProxyException
    {
        long xcal = 0;

        long x = 0;
        long xrev = 0;
        long tbus = 0;
        long pcm = 0;

        // clear samples
        for (int i = 0; i < 7; i++)
        {
            // For d = 20 the candidates are 17 to 23, tried in that order.
            x = d + i - 3;
            xrev = reverseBits(x, 10);

            updateLane(AHB_LN_EYE_DLY0, xrev & 0xff, 0xff);
            updateLane(AHB_LN_EYE_DLY1, (xrev & 0x300) >> 8, 0x3);
            updateLane(AHB_LN_EYE_EN, 0x4, 0x4);
            updateLane(AHB_LN_EYE_EN, 0, 0x4);

            long hyst = 0;

            for (int smpls = 0; smpls < xcal; smpls++)
            {

                updateLane(AHB_LN_EYE_EN, 0x4, 0x4);
                updateLane(AHB_LN_EYE_EN, 0, 0x4);

                if (clk == 90)
                {
                    tbus = 0xffL & ahbRead(laneInQuad, 0xef);
                    pcm = (tbus & 0x40) >> 6;
                }
                else if (clk == 180)
                {
                    tbus = ahbRead(laneInQuad, 0xf0);
                    pcm = (tbus & 0x1);
                }
                else if (clk == 270)
                {
                    tbus = ahbRead(laneInQuad, 0xef);
                    pcm = (tbus & 0x80) >> 7;
                }
                else if (clk == 0)
                {
                    tbus = ahbRead(laneInQuad, 0xf0);
                    pcm = (tbus & 0x2) >> 1;
                }
                else
                {
                    PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, "Error passed to xcal subroutine. Quitting...");
                    return -1;
                }
                hyst = hyst + pcm;
            }
            if (hyst >= (xcal / 2))
            { // Found it
                return x;
            }
        }

        PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, "xcal hystogram failed to find precise rising edge");

        return x; // tolerable

    }

    /**
     * Reads the 16-bit error count after enabling counting with bit 7 of the counter-enable byte.
     * Three lane-select settings each expose a slice, assembled as bits 5–4 and 3–0, then bits
     * 11–10 and 9–6, then bits 15–12. Reads of 1, 0x30, 0, 0x10 and 0x20 give 0x13, then 0x53,
     * then 0x2053. Counting is disabled again before the method returns.
     */
    private long getErr() throws RemoteException, DeviceProxyException, PdeRegisterAccessException
    {
        // Enable the counter to allow error sampling
        ahbWrite(AHB_BANKS.COMMLANE, QAHB_LN_EYE_SCAN_CTR_EN, (orig_eye_scan_ctr_en | 0x80));

        // Read error count lane 0
    	if (deviceKey.getDeviceFamily().equals(PdeDeviceFamily.CapellaDeviceFamily) || deviceKey.getDeviceFamily().equals(PdeDeviceFamily.Capella2DeviceFamily))
        {
        	ahbWrite(AHB_BANKS.CMU0, 0xb, 0x80); // lanesel change
        	ahbWrite(AHB_BANKS.CMU0, 0x100, laneReversed);
        }
        else
        {
            ahbWrite(AHB_BANKS.CMU0, 0xb, (0x80 | laneReversed)); // lanesel change
        }

        long tmperror = 0;
        long error = 0;

        tmperror = ahbRead(AHB_BANKS.CMU0, 0xff);
        tmperror = tmperror & 3;
        error = tmperror << 4;
        tmperror = ahbRead(AHB_BANKS.CMU0, 0xf0);
        tmperror = (tmperror & 0xf0) >>> 4;
        error = error | tmperror;

        tmperror = 0;
        // Read error count lane 1
        if (deviceKey.getDeviceFamily().equals(PdeDeviceFamily.CapellaDeviceFamily) || deviceKey.getDeviceFamily().equals(PdeDeviceFamily.Capella2DeviceFamily))
        {
        	ahbWrite(AHB_BANKS.CMU0, 0xb, 0x0); // lanesel change
        	ahbWrite(AHB_BANKS.CMU0, 0x100, laneReversed);
        }
        else
        {
            ahbWrite(AHB_BANKS.CMU0, 0xb, (0x0 | laneReversed)); // lanesel change
        }

        tmperror = ahbRead(AHB_BANKS.CMU0, 0xff);
        tmperror = tmperror & 3;
        error = error | (tmperror << 10);
        tmperror = ahbRead(AHB_BANKS.CMU0, 0xf0);
        tmperror = tmperror & 0xf0;
        error = error | (tmperror << 2);

        // Read error count lane 2
        if (deviceKey.getDeviceFamily().equals(PdeDeviceFamily.CapellaDeviceFamily) || deviceKey.getDeviceFamily().equals(PdeDeviceFamily.Capella2DeviceFamily))
        {
        	ahbWrite(AHB_BANKS.CMU0, 0xb, 0x40); // lanesel change
        	ahbWrite(AHB_BANKS.CMU0, 0x100, laneReversed);
        }
        else
        {
            ahbWrite(AHB_BANKS.CMU0, 0xb, (0x40 | laneReversed)); // lanesel change
        }

        tmperror = 0;
        tmperror = ahbRead(AHB_BANKS.CMU0, 0xf0);
        tmperror = tmperror & 0xf0;
        error = error | (tmperror << 8);

        ahbWrite(AHB_BANKS.COMMLANE, QAHB_LN_EYE_SCAN_CTR_EN, orig_eye_scan_ctr_en & 0x7f);

        return error;
    }

    /**
     * With mask 0 and value 0, updateRegisterValue leaves the byte unchanged. Each call therefore
     * reads a register, writes the same byte back and returns it, which is how the current lane
     * and common-lane values are captured.
     */
    private void saveRegisterData() throws PdeRegisterAccessException, RemoteException, DeviceProxyException
    {
        orig_rxeq_ovr_latch = updateLane(RXEQ_OVR_LATCH, 0, 0);
        res_lane_2e = updateLane(AHB_LN_PHD_EN, 0, 0);
        res_lane_30 = updateLane(AHB_LN_EYE_EN, 0, 0);
        res_com_8e = updateComLane(0x8e, 0, 0);
        res_com_b9 = updateComLane(0xb9, 0, 0);
        res_com_ba = updateComLane(0xba, 0, 0);
        res_com_cf = updateComLane(0xcf, 0, 0);
    }

    /**
     * Unlike resetRegisters, the latch is written with mask 0, which clears nothing and ORs the
     * saved byte into the current one. The other bytes use mask 0xff and are set exactly.
     */
    private void restoreRegisterData() throws RemoteException, DeviceProxyException, PdeRegisterAccessException
    {
        updateLane(RXEQ_OVR_LATCH, orig_rxeq_ovr_latch, 0);
        updateComLane(0xb9, res_com_b9, 0xff);
        updateComLane(0xcf, res_com_cf, 0xff);
        updateComLane(0xba, res_com_ba, 0xff);
        updateComLane(0x8e, res_com_8e, 0xff);

        setY(ym);
        updateLane(AHB_LN_EYE_EN, res_lane_30, 0xff);
        updateLane(AHB_LN_PHD_EN, res_lane_2e, 0xff);
        updateLane(AHB_LN_RXEQ_OVR_EN, 0, 0x4);
    }

    /**
     * Reverses bits
     */
    private long reverseBits(long value, int numBits)
    {
        // Mirrors the low numBits bits: bit i moves to bit numBits - 1 - i, and higher bits are
        // dropped. So reverseBits(1, 3) = 4, reverseBits(3, 3) = 6 and reverseBits(5, 10) = 0x280.
        long reversedBits = 0;
        long tmpBit;
        int i, j;

        for (i = 0, j = numBits - 1; i < numBits; i++, j--)
        {
            tmpBit = ((value & (1 << i)));
            tmpBit = tmpBit >>> i;
            reversedBits |= (tmpBit << j);
        }

        return reversedBits;
    }

    /**
     * Read-modify-write of a COMMLANE register through the AHB window. It returns the byte it
     * wrote, which callers keep as the value to restore later.
     */
    private long updateComLane(long ahbOffset, long di, long mask) throws PdeRegisterAccessException, RemoteException, DeviceProxyException
    {
        long bfc_window = ahbRead(AHB_BANKS.COMMLANE, ahbOffset);
        bfc_window = updateRegisterValue(di, mask, bfc_window);
        ahbWrite(AHB_BANKS.COMMLANE, ahbOffset, bfc_window);
        return (bfc_window & 0xff);
    }

    /**
     * Same read-modify-write, but on the current lane's bank, laneInQuad, so validateAndReadData
     * must have set that bank first.
     */
    private long updateLane(long ahbOffset, long di, long mask) throws PdeRegisterAccessException, RemoteException, DeviceProxyException
    {
        long bfc_window = ahbRead(laneInQuad, ahbOffset);
        bfc_window = updateRegisterValue(di, mask, bfc_window);
        ahbWrite(laneInQuad, ahbOffset, bfc_window);
        return (bfc_window & 0xff);
    }

    /**
     * Indirect read: writes a command word with quadSel at bit 21, the bank ordinal at bit 17 and
     * the register at bit 8 to the window register, then reads the same address back. For quad 1,
     * LANE2 and register 0x2d, the word is 0x262D00.
     */
    public long ahbRead(AHB_BANKS mod, long register) throws DeviceProxyException, PdeRegisterAccessException, RemoteException
    {

        long ahbValue = 0;
        ahbValue |= ((long)quadSel) << 21;
        ahbValue |= register << 8;
        ahbValue |= ((long)mod.ordinal()) << 17;
        
        long ahbOffset = 0x0BFC;
        if(mgmtAhbCheckBox.isSelected()) {
            ahbOffset = 0x0D90;
        }
        long absoluteOffset = (stationBaseAddr + ahbOffset);
        
        deviceProxy.writeMmapRegister(absoluteOffset, ahbValue);
        long readReturn = deviceProxy.readMmapRegisterDirect(absoluteOffset);

        readReturn &= 0xff; // to handle the case when bit 8 is 1 for
                            // odd registers.
        return readReturn;
    }

    /**
     * Indirect write: builds the same word as ahbRead, plus bit 23 (0x00800000) and the data byte
     * in bits 7–0. The register is cut to 9 bits and the value to 8 bits. Quad 1, LANE2, register
     * 0x2d and value 0x84 give 0xA62D84.
     */
    public void ahbWrite(AHB_BANKS mod, long register, long value) throws DeviceProxyException, RemoteException
    {

        long ahbValue = 0;

        // Assemble the ahbValue
        ahbValue |= 0x00800000;
        ahbValue |= ((long)quadSel) << 21;
        register &= 0x1ff; // extend register window to examine high
                           // sample counters
        ahbValue |= register << 8;
        ahbValue |= ((long)mod.ordinal()) << 17;
        value &= 0xff;
        ahbValue |= value;
        
        long ahbOffset = 0x0BFC;
        if(mgmtAhbCheckBox.isSelected()) {
            ahbOffset = 0x0D90;
        }
        long absoluteOffset = (stationBaseAddr + ahbOffset);
        
        deviceProxy.writeMmapRegister(absoluteOffset, ahbValue);
    }

    /**
     * Clears the bits of reg that are set inside basemask, then ORs in value, which is not masked.
     * For example, reg 0xF3 with basemask 0xc0 and value 0x40 gives 0x73, and basemask 0 with
     * value 0 returns reg unchanged.
     */
    private long updateRegisterValue(long value, long basemask, long reg)
    {
        long mask = reg & basemask;
        reg &= ~mask;
        reg |= value;

        return reg;
    }

    /**
     * View/Draw current waveform/error count.
     */
    private void displayRunResults()
    {
        // Only reports status text; the plot was already drawn in drawEye.
        updateStatusMsg("Drawing Graph...");
        if (!(runOutList.size() == 0))
        {
            if (!operationCancelled)
            {
            	updateStatusMsg("Draw Graph - DONE");
            }
            else
            {
            	updateStatusMsg("No data available to draw graph.");
            }
        }
        else
        {
        	updateStatusMsg("No data available to draw graph.");
        }
    }

    
    /**
     * A per-lane result entry in runOutList. drawEye fills in laneNum, and the other fields keep
     * the zeros that determineEyeWidth passes.
     */
    public class RunOutObject
    {
        public int portNum;
        public int laneNum;
        public double eyeWidth;
        public long receiverEqu;

        public RunOutObject(int portNum, int laneNum, double eyeWidth, long receiverEqu)
        {
            this.portNum = portNum;
            this.laneNum = laneNum;
            this.eyeWidth = eyeWidth;
            this.receiverEqu = receiverEqu;
        }
    }
    
    /**
     * Posts the message to the UI log on the event thread, because callers run on the worker
     * thread.
     */
    private void showErrorMessage(String title, final String errorMessage)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
            	PdeLogHandler.logError(UI, errorMessage);
            }
        });
    }
    
    /**
     * Formats the width to one decimal place and the height as an integer, so 62.5 and 120 become
     * "62.5ps " and "120mV ".
     */
    private void setEyeInfo(final double width, final long height)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
            	String widthString = String.format("%.1fps ", width, height);
            	String heightString = String.format("%dmV ", height);
            	
            	eyeWidthValLabel.setText(widthString);
            	eyeHeightValLabel.setText(heightString);
            }
        });
    }    
    
    private void updateLocationTxt(final String msg)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                locationLabel.setText(msg);
            }
        });
    }        
    
    /**
     * These status helpers post through invokeLater because determineEyeWidth and its helpers call
     * them from the worker thread.
     */
    private void updateStatusMsg(final String msg)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
            	runStatusValueLabel.setText(msg);
            }
        });
    }        
    
    private void updateIterationStatus(final String percentDone)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
            	iterationStatusValueLabel.setText(percentDone);
            }
        });
    }        

    
    /**
     * Returns true if a wave form is currently available for saving to file.
     */
    public boolean isWaveDrawn()
    {
        // Returns true when either the point list or the gradient map holds data.
        if (dataList.size() <= 0 && gradientDataList.size() <= 0)
        {
            return false;
        }
        return true;
    }

    /**
     * This method saves data to a file.
     */
    public void saveWaveForm()
    {
        if((dataList == null && dataList.size() == 0) && (gradientDataList == null || gradientDataList.size() == 0))
        {
            PdeLogHandler.logError(BOTH, "PDE : Error saving waveform", "There is no data to be saved.");
            return;
        }
        
        // Saving needs an online device and a nonempty point list. Offline forms show saved files,
        // so saving is refused here.
        if (deviceMode == PdeDeviceAccessMode.OFFLINE)
        {
            PdeLogHandler.logError(BOTH, "PDE : Cannot save file", "Please make sure this file is not in offline mode.");

            return;
        }

        if (dataList.size() == 0)
        {
            PdeLogHandler.logError(BOTH, "PDE : Save Error", "There is no waveform available to save.");

            return;
        }

        // Select location and file name
        if (saveFileDialog())
        {
            // gets current data
            dumpData();

            // save the current panel in a file
            PdeEyeDiagramWriter writer = new PdeEyeDiagramWriter(fileName);
            // dumpData refreshes data just before writing, so the file holds the current selection
            // and results.
            if (writer.openDevice(getDeviceProxy().getDevice(), data) == PdeDeviceAccessStatus.SUCESS)
            {
                writer.closeDevice();
            }
        }
    }

    /**
     * This method opens a common file dialog for selecting file to save.
     * 
     * @return
     */
    boolean saveFileDialog()
    {
    	// Shows a save dialog restricted to .eye files and stores the chosen path in fileName. It
    	// returns false when the dialog is dismissed or the user declines to overwrite an existing
    	// file.
    	PdeFileChooser dlg = new PdeFileChooser();
    	
        dlg.setAcceptAllFileFilterUsed(false);
        
        dlg.setFileFilter(new FileNameExtensionFilter("Eye Diagram (*.eye)", "eye"));
        dlg.setDialogTitle("Save Waveform");

        int returnVal = dlg.showSaveDialog(null);
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            File file = dlg.getSelectedFile();
            String[] filterExtensions = ((FileNameExtensionFilter) dlg.getFileFilter()).getExtensions();
            fileName = file.getPath();
            // The extension is added when the name does not already end with it, before the
            // overwrite check below.
            if (!fileName.endsWith(filterExtensions[0]))
            {                
                // "run1" becomes "run1.eye", while a name already ending in "eye", even without a
                // dot, is kept as typed.
                fileName = fileName + "." +  filterExtensions[0];
            }
            file = new File(fileName);
            if (file.exists())
            {
                int overwrite = JOptionPane.showConfirmDialog(PecFormManager.getMgr().getMainApplicationForm(), "File " + file.getAbsolutePath() + " already exists.\nDo you wish to replace it?",
                                                              "Save As", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (overwrite != JOptionPane.YES_OPTION)
                {
                    return false;
                }
            }

            accessType = PdeDeviceAccessType.EYE_DIAGRAM;
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public ArrayList<Object> dumpData()
    {
        // Builds a new list in the order openEyeDiagram reads: 0 device key, 1 port, 2 lane, 3
        // delay text, 4 voltage step, 5 gradient flag, 6 link speed, 7 and 8 the 90 and 270
        // delays, 9 point list, 10 gradient map, 11 ym, 12 eye width, 13 eye height, 14 and 15 the
        // mask size. The two collections are stored by reference, not copied.
        data = new ArrayList<Object>();

        data.add(deviceProxy.getKey());
        data.add(portComboBox.getSelectedItem().toString());
        data.add(serDesSpinner.getValue().toString());
        data.add(delayCyclesField.getText());
        data.add(voltageSpinner.getValue().toString());
        data.add(isGradientPlot);
        data.add(linkSpeed);
        data.add(eye_delay_90);
        data.add(eye_delay_270);
        data.add(dataList);
        data.add(gradientDataList);
        data.add(ym);
        data.add(eye_width);
        data.add(eye_height);
        data.add(maskWidth);
        data.add(maskHeight);
        
        return data;
    }

    @Override
    public boolean formClosingAction()
    {
        // Cancels a running draw with interruption and resets progress. It returns true whether or
        // not a worker existed.
        if (backgroundWorker != null)
        {
            // interrupt running thread
            operationCancelled = true;
            backgroundWorker.cancel(true);
            PecFormManager.getMgr().resetProgress();
        }
        return true;
    }
    
    /**
     * Returns true only for Capella and Capella2 families with EYE_MASK_ENABLED set; the
     * constructor uses it to show or hide the mask box.
     */
    boolean showMask() {
        return ((deviceKey.getDeviceFamily() == PdeDeviceFamily.Capella2DeviceFamily || deviceKey.getDeviceFamily() == PdeDeviceFamily.CapellaDeviceFamily) && EYE_MASK_ENABLED);
    }

    /************************************************************************************** Fields *****************************************************************************
     ****************************************************************************************************************************************************************************/

    boolean isGradientPlot = false;
    /**
     * Results of completed draws. drawEye clears the list at the start and appends only when not
     * cancelled, and displayRunResults checks whether it is empty.
     */
    List<RunOutObject> runOutList = new ArrayList<RunOutObject>();
    PecGenericLaneStatusFactory factory;
    HashMap<Integer, Integer> stPortsLinkWidthMap;
    /**
     * Set by the cancel button and formClosingAction, and cleared at the start of each run. It is
     * read by the auto-calibrate loops and the DONE listeners.
     */
    boolean operationCancelled = false;
    /**
     * True while drawEye's work is active; it makes the cancel button's mouseExited show the wait
     * cursor. cleanup clears it.
     */
    boolean draweyeClicked = false;
    boolean islaneReversed = false;
    /**
     * The station base chosen by validateAndReadData. Every AHB command is written to this base
     * plus the window offset.
     */
    long stationBaseAddr = 0;
    /**
     * Delay cycles taken from the form. initializeYCalibrationParams passes this value as the mask
     * for the counter-enable update.
     */
    long sleepInterval = 40;
    int portSel = 0;
    int stationSel = 0;
    int serdesSel = 0;
    int quadSel = 0;
    int actualSerdesSel;
    /**
     * Crossing delays found by calibrateX. The 90 and 270 values bound the sweep and the width
     * scale, and 180 is the sample point for getEyeBounds. The 90 and 270 values are also saved in
     * eye files.
     */
    long eye_delay_90 = 0;
    long eye_delay_180 = 0;
    long eye_delay_270 = 0;
    long orig_anb_ln_phd_en = 0;
    long orig_ahb_eye_en = 0;
    /**
     * The common-lane 0xba byte after the scan mask is written. setX sets bit 0 over it, and each
     * column restores it.
     */
    long orig_eyescanshift = 0;
    /**
     * The counter-enable byte after setup. getErr sets bit 7 over it to count, and afterwards
     * writes it back with bit 7 cleared.
     */
    long orig_eye_scan_ctr_en = 0;
    /**
     * The most recently started worker. The cancel button and formClosingAction act on it, and
     * determineEyeWidth polls its isCancelled.
     */
    SwingWorker<Void, Void> backgroundWorker;
    String ERROR_TITLE = "Draw Serdes Eye-width Error";
    PdeDeviceKey deviceKey;
    ArrayList<Object> data = new ArrayList<Object>();
    /**
     * Every sampled point of the last sweep or opened file, drawn by the chart panel. The same
     * object is kept across runs and cleared in place.
     */
    List<SerdesPointPair> dataList = new ArrayList<SerdesPointPair>();
    /**
     * Error counts per column and row for the gradient plot; the outer key is the column offset
     * and the inner key is the row.
     */
    SortedMap<Integer, SortedMap<Integer, Integer>> gradientDataList = new TreeMap<Integer, SortedMap<Integer, Integer>>();
    /**
     * The selectable ports with their link data, in ascending order; null in offline mode.
     */
    TreeMap<Integer, PdePortInfo> portInfoMap;
    /**
     * Link speed picked by portComboListener (the maximum speed when no lane is up) and saved in
     * files. determineEyeWidth reads the rate from portInfoMap instead.
     */
    int linkSpeed;
    /**
     * 64 delay cycles, used when the delay field is empty.
     */
    long DEFAULT_SLEEP_INTERVAL = 0x40;
    final long CYGNUS_PORT_CONFIG_REGISTER_ADDR = 0x300;
    /**
     * Default station bases, replaced by the device family's table in initializeForm; stationSel
     * indexes into this array.
     */
    long[] StationBaseAddresses =
    {
        0x0, 0x8000, 0x10000
    };
    long[] RcvrEqualizationRegs =
    {
        0xBA4, 0xBA8
    };
    List<Long> eyeDelay90List = new ArrayList<Long>();
    long CMP90 = 0x2;
    long AHB_LN_PHD_EN = 0x2e;
    long AHB_LN_EYE_EN = 0x30;
    long AHB_LN_RXEQ_OVR_EN = 0x2c;
    long AHB_LN_EYE_DLY0 = 0x2f;
    /**
     * AHB_LN_EYE_DLY1 and AHB_LN_EYE_EN share register 0x30, so the delay's top two bits and the
     * eye-enable bits live in one byte. Partial updates use masks so the other field survives; the
     * full-byte restores use mask 0xff.
     */
    long AHB_LN_EYE_DLY1 = 0x30;
    long RXEQ_OVR_LATCH = 0x2D;
    long QAHB_LN_CMP_OFFSET_OVR_EN = 0xcf;
    long QAHB_LN_EYE_SCAN_CTR_EN = 0xb9;
    long QAHB_LN_EYE_SCAN_WAIT_LEN0 = 0xbc;
    long QAHB_LN_EYE_SCAN_WAIT_LEN1 = QAHB_LN_EYE_SCAN_WAIT_LEN0 + 1;
    long QAHB_LN_EYE_SCAN_WAIT_LEN2 = QAHB_LN_EYE_SCAN_WAIT_LEN0 + 2;
    double maxError = 0;
    long XUpperBound = 128;
    /**
     * Rows run from 0 to 255.
     */
    long YUpperBound = 256;
    long yIncrement = 1;
    /**
     * The scan mask is 0x5ffff normally and 0x3ffff when rightEye is set;
     * initializeYCalibrationParams splits it across three registers.
     */
    private long EYE_SCAN_MASK = 0x5ffff;
    /**
     * Bank of the selected lane (LANE0 to LANE3), used by updateLane and by direct lane reads and
     * writes.
     */
    AHB_BANKS laneInQuad;
    /**
     * The 3-bit bit-reversed code of laneInQuad's ordinal, ORed into lane-select writes or written
     * beside them.
     */
    int laneReversed = 0;
    private long orig_rxeq_ovr_latch;
    private long res_lane_2e;
    private long res_lane_30;
    private long res_com_8e;
    private long res_com_b9;
    private long res_com_ba;
    private long res_com_cf;
    /**
     * Port rate or linkSpeed minus 2. A nonzero value widens the sweep by 10 × gen3 per side and
     * uses 125 ps for width; zero uses 200 ps.
     */
    int gen3;
    boolean isAutoCalibrating = false;
    /**
     * Signed comparator offset computed by determineEyeWidth, in the range -128 to 127.
     */
    long rovOffset;
    /**
     * Comparator midpoint row: 128 + rovOffset after getEyeBounds, or 128 after opening a file
     * that does not carry it.
     */
    long ym = 0;
    double eye_width = 0;
    long eye_height = 0;
    
    /**
     * False unless changed. It selects the left or right crossing, the phase bits and the scan
     * mask.
     */
    boolean rightEye = false;
    /**
     * At 0, calibrateX takes each crossing delay directly; a nonzero value sends the delay through
     * precisionXCal.
     */
    int xcal = 0;
    /**
     * Scan wait length, bit-reversed over 16 bits before being written.
     */
    long EYE_SCAN_WAIT_LEN = 0xf00;
    /**
     * Mask size in ps and mV, read from the fields at draw time and saved as the last two file
     * entries.
     */
    long maskWidth = 60;
    long maskHeight = 100;
    
}
