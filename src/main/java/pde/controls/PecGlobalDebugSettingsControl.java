/*
 * Provides a Swing panel that sets up a device's two debug probe outputs, A and B, by reading and
 * writing memory-mapped registers through a PdeDeviceProxy. initializeForm stores the setup map of
 * register descriptors, keyed by display name, and the device; it fills the output combo boxes and
 * then reads the hardware into the checkboxes, combos, spinners and the two "current output
 * selects" tables. Choosing an output station rebuilds the module combo, and choosing a module
 * sets the range and value of the signal and port spinners, each step looking up descriptors in
 * baseSetupMap by the selected item's string. applySettings writes every selection back with
 * read-modify-write register calls. The isUpdateRegisters flag, toggled by a checkbox, switches
 * all reads and writes between main and update register addresses, and every address is offset by
 * the station base address held by the parent form.
 */
package pde.controls;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableModel;

import pde.Constants;
import pde.UIConstants;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceProxy;
import pde.manager.PdeProbeBaseObj;
import pde.manager.PdeProbeModuleObj;
import pde.manager.PdeProbeOutputObj;
import pde.manager.PdeProbeStationObj;
import pde.manager.PdeProbeValueObj;
import pde.utilities.BitAddressRange;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeNameValuePair;
import pde.utilities.PdeRegisterAccessException;

/**
 * Panel that depends on its parent PecProbeModeSettings for the current station base address, and
 * asks that parent to refresh when the station changes.
 */
public class PecGlobalDebugSettingsControl extends PecUserControlBase 
{  
	private JPanel stationSelectPanel = new JPanel();
	private JLabel stationSelectLabel = new JLabel("Select Station : ");
	private JComboBox<Integer> stationSelectComboBox = new JComboBox<Integer>();
	private JPanel checkBoxPanel = new JPanel();
	private JCheckBox enableProbeModeCheckBox = new JCheckBox("Enable Software Selects");
	private JCheckBox outputDisableCheckBox = new JCheckBox("Enable external probe output pins");
	private JCheckBox updateRegCheckBox = new JCheckBox("Check to view and edit Update Registers");
	private JPanel outputSelectsPanel = new JPanel();
	private JPanel outputSelectsAPanel = new JPanel();
	private JLabel stationALabel = new JLabel("Station / VCORE");
	private JComboBox<PdeNameValuePair> outSelAComboBox = new JComboBox<PdeNameValuePair>();
	private JLabel moduleALabel = new JLabel("Module Select A");
	private JComboBox<PdeNameValuePair> modSelAComboBox = new JComboBox<PdeNameValuePair>();
	private JLabel portALabel = new JLabel("Port Select A");
	/**
	 * Starting bounds only; the module handlers replace the maximum with one less than 2 to the
	 * power of the selected module's select field width.
	 */
	private SpinnerNumberModel portSelASpinnerModel = new SpinnerNumberModel(0, 0, 100, 1);
	private JSpinner portSelASpinner = new JSpinner(portSelASpinnerModel);
	private JLabel signalALabel = new JLabel("Signal Select A");		
	private SpinnerNumberModel signalSelASpinnerModel = new SpinnerNumberModel(0, 0, 100, 1);
	private JSpinner signalSelASpinner = new JSpinner(signalSelASpinnerModel);
	
	private JPanel outputSelectsBPanel = new JPanel();
	private JLabel stationBLabel = new JLabel("Station / VCORE");
	private JComboBox<PdeNameValuePair> outSelBComboBox = new JComboBox<PdeNameValuePair>();
	private JLabel moduleBLabel = new JLabel("Module Select B");
	private JComboBox<PdeNameValuePair> modSelBComboBox = new JComboBox<PdeNameValuePair>();
	private JLabel portBLabel = new JLabel("Port Select B");
	private SpinnerNumberModel portSelBSpinnerModel = new SpinnerNumberModel(0, 0, 100, 1);
	private JSpinner portSelBSpinner = new JSpinner(portSelBSpinnerModel);
	private JLabel signalBLabel = new JLabel("Signal Select B");		
	private SpinnerNumberModel signalSelBSpinnerModel = new SpinnerNumberModel(0, 0, 100, 1);
	private JSpinner signalSelBSpinner = new JSpinner(signalSelBSpinnerModel);  

	private JPanel currentOutputSelectsPanel = new JPanel();
	private JLabel aTableLabel = new JLabel("Output A Selects");
	/**
	 * Four rows, one per entry of outLabels, with column 0 holding the row label and column 1 the
	 * value read back from hardware.
	 */
	private JTable outputASelectsTable = new JTable(4, 2);
	private JScrollPane outputASelectsScrollPane = new JScrollPane();
	private JLabel bTableLabel = new JLabel("Output B Selects");
	private JTable outputBSelectsTable = new JTable(4,2);
	private JScrollPane outputBSelectsScrollPane = new JScrollPane();
	/**
	 * Models are fetched once from the tables, so writes through them update what the tables
	 * display.
	 */
	private TableModel modelA = outputASelectsTable.getModel();                                                                                                                                                                                                                                                
	private TableModel modelB = outputBSelectsTable.getModel();
	
	private Font font1 = UIConstants.TABLE_HEADER_FONT;  
	private Font font2 = UIConstants.PROBE_COMBOBOX_FONT_1;
	
	/**
	 * Register descriptors keyed by display name; the values are of several PdeProbeBaseObj
	 * subclasses and are cast at each use according to the key.
	 */
	HashMap<String, PdeProbeBaseObj> baseSetupMap;
	PdeDeviceProxy device;
	PdeDevice.PdeDeviceAccessMode accessMode;
	
	/**
	 * Fixed keys into baseSetupMap for the two enable bits and the two output selects.
	 */
	static String ENABLE_PROBE_MODE = "Enable Probe Mode";
	static String ENABLE_EXTERNAL_PROBE = "Enable External Probe"; 
	
	static String OUT_SELECT_A = "Output A Select"; 
	static String OUT_SELECT_B = "Output B Select";
	/**
	 * Address stride between per-station module register blocks: a station offset index of 3 puts
	 * the module registers 3 * 4096 = 12288 above their base address.
	 */
	static long PORT_WIDTH = 4096;
		
	/**
	 * Replaced in initializeForm by the per-family entry of
	 * PecProbeOutputControl.InternalPrbOutCntReg; it is added to the station base address when
	 * read.
	 */
	private long INTERNAL_PRB_OUT_CNT_REG =  0x5E8; 
	
	/**
	 * When true, every station, module, signal and port read or write uses the descriptor's update
	 * register address, mask and bit range instead of the main ones.
	 */
	boolean isUpdateRegisters = false;
	String[] outLabels = new String[] {"Station/ VCORE", "Module", "Port", "Signal"};
	/**
	 * Indexed by a half-station select value from 0 to 3; each entry is "High:Low", so value 2
	 * gives bits 3 down to 2.
	 */
	String[] halfStnBitRanges = new String[] {"1:0", "5:4", "3:2", "7:6"};
	/**
	 * Set only by initializeForm; while true, hardware reads are skipped and spinners fall back to
	 * 0.
	 */
	boolean isOffline = false;
	private PecProbeModeSettings parentForm = null;		
	private int numStations = 0;
	
	/**
	 * Builds components, adds them to the layout and only then attaches listeners, so setup
	 * happens before any handler can run; the tables are then filled with tab-indented row labels
	 * and empty value cells.
	 */
	public PecGlobalDebugSettingsControl(PecProbeModeSettings parent) 
	{		
		this.parentForm = parent;
		
		initComponents();
		layoutComponents();
		addListeners();
		for (int i = 0; i < outLabels.length; i++) {
			modelA.setValueAt("\t" + outLabels[i], i, 0);
			modelA.setValueAt("", i, 1);
			modelB.setValueAt("\t" + outLabels[i], i, 0);
			modelB.setValueAt("", i, 1);
		}
		
		outputASelectsTable.clearSelection();
		outputBSelectsTable.clearSelection();
	}
 
	private void initComponents() 
	{ 
		
		// These component names double as keys in saveSettings and fillForm and as selectors in
		// the setSelectedIndex overloads, so renaming one changes the saved-settings keys and
		// breaks the lookups.
		stationSelectComboBox.setName("stationSelectComboBox");
		enableProbeModeCheckBox.setName("enableProbeModeCheckBox");
		outputDisableCheckBox.setName("outputDisableCheckBox");
		updateRegCheckBox.setName("updateRegCheckBox");
		outSelAComboBox.setName("outSelAComboBox");
		modSelAComboBox.setName("modSelAComboBox");
		signalSelASpinner.setName("signalSelASpinner");
		portSelASpinner.setName("portSelASpinner");		 
		outSelBComboBox.setName("outSelBComboBox");
		modSelBComboBox.setName("modSelBComboBox");
		signalSelBSpinner.setName("signalSelBSpinner");
		portSelBSpinner.setName("portSelBSpinner");  
 		setBackground(UIConstants.WHITE); 		
		((JSpinner.NumberEditor)portSelASpinner.getEditor()).getTextField().setHorizontalAlignment(SwingConstants.LEFT); 		
		((JSpinner.NumberEditor)portSelBSpinner.getEditor()).getTextField().setHorizontalAlignment(SwingConstants.LEFT); 	
		((JSpinner.NumberEditor)signalSelASpinner.getEditor()).getTextField().setHorizontalAlignment(SwingConstants.LEFT); 		
		((JSpinner.NumberEditor)signalSelBSpinner.getEditor()).getTextField().setHorizontalAlignment(SwingConstants.LEFT); 		
		
		stationSelectLabel.setFont(font1);
		stationSelectComboBox.setFont(font2);
		enableProbeModeCheckBox.setFont(font1);
		outputDisableCheckBox.setFont(font1);
		updateRegCheckBox.setFont(font1);
		outSelAComboBox.setFont(font2);
		outSelBComboBox.setFont(font2);
		modSelAComboBox.setFont(font2);
		modSelBComboBox.setFont(font2);
		portSelASpinner.setFont(font2);
		portSelBSpinner.setFont(font2);
		signalSelASpinner.setFont(font2);
		signalSelBSpinner.setFont(font2); 
		
		enableProbeModeCheckBox.setForeground(UIConstants.DIM_GRAY);
		outputDisableCheckBox.setForeground(UIConstants.DIM_GRAY);
		updateRegCheckBox.setForeground(UIConstants.DIM_GRAY);
		
		stationSelectPanel.setBackground(UIConstants.WHITE);
		checkBoxPanel.setBackground(UIConstants.WHITE);
		enableProbeModeCheckBox.setBackground(UIConstants.WHITE);
		outputDisableCheckBox.setBackground(UIConstants.WHITE);
		updateRegCheckBox.setBackground(UIConstants.WHITE);
		outputSelectsPanel.setBackground(UIConstants.WHITE);
		outputSelectsAPanel.setBackground(UIConstants.WHITE);
		outputSelectsBPanel.setBackground(UIConstants.WHITE);
		currentOutputSelectsPanel.setBackground(UIConstants.WHITE); 
		
		checkBoxPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(UIConstants.WHITE,4),
				BorderFactory.createLineBorder(UIConstants.LIGHT_GRAY)));
		
		updateRegCheckBox.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(UIConstants.WHITE,4),
		BorderFactory.createMatteBorder(0, 9, 10, 0, UIConstants.LIGHT_GRAY)));
		
		// A thin rounded grey line outside a thick white line gives the select panel a framed
		// border with 10 pixels of padding inside.
		LineBorder lineBorder = new LineBorder(UIConstants.LIGHT_GRAY, 1, true);
		LineBorder lineBorderWhite = new LineBorder(UIConstants.WHITE, 10, true);
		CompoundBorder compoundBorder = new CompoundBorder(lineBorder, lineBorderWhite); 
		outputSelectsPanel.setBorder(compoundBorder); 
		outputSelectsAPanel.setBorder(BorderFactory.createTitledBorder(lineBorder, "Output A Selects",
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, font1, UIConstants.ROYAL_BLUE)); 
		outputSelectsBPanel.setBorder(BorderFactory.createTitledBorder(lineBorder, "Output B Selects", 
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, font1, UIConstants.ROYAL_BLUE));
		currentOutputSelectsPanel.setBorder(BorderFactory.createTitledBorder(lineBorder, "Current Output Selects",
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, font1, UIConstants.ROYAL_BLUE));
		
		outputASelectsScrollPane.setViewportView(outputASelectsTable);
		outputBSelectsScrollPane.setViewportView(outputBSelectsTable);
		
		stationSelectPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
		stationSelectPanel.add(stationSelectLabel);
		stationSelectPanel.add(stationSelectComboBox);
		checkBoxPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
		checkBoxPanel.add(enableProbeModeCheckBox);
		checkBoxPanel.add(outputDisableCheckBox); 
		aTableLabel.setBackground(UIConstants.DIM_GRAY);
		bTableLabel.setBackground(UIConstants.DIM_GRAY);		
		
		// Places the A and B select panels side by side in two equal columns.
		outputSelectsPanel.setLayout(new GridLayout(1,2));
		
		layoutOutputASelectsPanel();			
		layoutOutputBSelectsPanel();
		
		outputSelectsPanel.add(outputSelectsAPanel);
		outputSelectsPanel.add(outputSelectsBPanel);
		
		// Sets the header height to 25 pixels for both tables, taking the width from table A's
		// header in both cases.
		outputASelectsTable.getTableHeader().setSize(new Dimension( (int) outputASelectsTable.getTableHeader().getSize().getWidth(), 25));
		outputBSelectsTable.getTableHeader().setSize(new Dimension( (int) outputASelectsTable.getTableHeader().getSize().getWidth(), 25));
		
		currentOutputSelectsPanel.setLayout(new GridLayout(1, 2, 5, 0));
		currentOutputSelectsPanel.setBackground(UIConstants.WHITE);
		
		// Each half of the "current output selects" area is a label stacked above its table.
		currentOutputSelectsPanel.add(layoutCurrentOutputSelects(aTableLabel, outputASelectsTable, outputASelectsScrollPane));
		currentOutputSelectsPanel.add(layoutCurrentOutputSelects(bTableLabel, outputBSelectsTable, outputBSelectsScrollPane));
		
	}

	/**
	 * Lays out label and control pairs, one pair per row: a label placed with gridwidth RELATIVE
	 * is next-to-last in its row, and a control placed with REMAINDER ends the row. One
	 * constraints object is changed between calls; setConstraints stores a copy, so later edits do
	 * not change components already placed.
	 */
	private void layoutOutputASelectsPanel() {
		GridBagLayout gridbagA = new GridBagLayout();
		GridBagConstraints gbcA = new GridBagConstraints();
		outputSelectsAPanel.setLayout(gridbagA);
		
		// The first label keeps the default gridwidth, and the combo that follows it with
		// REMAINDER closes the first row.
		gbcA.fill = GridBagConstraints.BOTH;
		gbcA.anchor = GridBagConstraints.LINE_START;		
		gbcA.insets = new Insets(0, 10, 5, 0);		
		gbcA.weightx = 0;
		gridbagA.setConstraints(stationALabel, gbcA);
		outputSelectsAPanel.add(stationALabel);
		
		gbcA.weightx = 0.9;
		gbcA.insets = new Insets(0, 25, 5, 50);
		gbcA.gridwidth = GridBagConstraints.REMAINDER;	
		gridbagA.setConstraints(outSelAComboBox, gbcA);
		outputSelectsAPanel.add(outSelAComboBox);
		
		gbcA.weightx = 0;
		gbcA.insets = new Insets(0, 5, 5, 0);
		gbcA.gridwidth = GridBagConstraints.RELATIVE;	                     
		gridbagA.setConstraints(moduleALabel, gbcA);
		outputSelectsAPanel.add(moduleALabel);
		
		gbcA.weightx = 0.9;
		gbcA.insets = new Insets(0, 25, 5, 50);
		gbcA.gridwidth = GridBagConstraints.REMAINDER;	
		gridbagA.setConstraints(modSelAComboBox, gbcA);
		outputSelectsAPanel.add(modSelAComboBox);
		
		gbcA.insets = new Insets(0, 5, 5, 0);
		gbcA.weightx = 0;
		gbcA.gridwidth = GridBagConstraints.RELATIVE;	
		gridbagA.setConstraints(portALabel, gbcA); 
		outputSelectsAPanel.add(portALabel);
		
		// Spinners get a smaller weight and a 150-pixel right inset, so they stay narrower than
		// the combo boxes above them.
		gbcA.weightx = 0.5;
		gbcA.insets = new Insets(0, 25, 5, 150);
		gbcA.gridwidth = GridBagConstraints.REMAINDER;	
		gridbagA.setConstraints(portSelASpinner, gbcA);
		outputSelectsAPanel.add(portSelASpinner);
		
		gbcA.weightx = 0;
		gbcA.insets = new Insets(0, 5, 5, 0);
		gbcA.gridwidth = GridBagConstraints.RELATIVE;	
		gridbagA.setConstraints(signalALabel, gbcA);
		outputSelectsAPanel.add(signalALabel);
		
		gbcA.weightx = 0.5;
		gbcA.insets = new Insets(0, 25, 5, 150);
		gbcA.gridwidth = GridBagConstraints.REMAINDER;	
		gridbagA.setConstraints(signalSelASpinner, gbcA);
		outputSelectsAPanel.add(signalSelASpinner);
	}

	/**
	 * Same row layout as the A panel, applied to the B components with their own GridBagLayout.
	 */
	private void layoutOutputBSelectsPanel() {
		GridBagLayout gridbagB = new GridBagLayout();
		GridBagConstraints gbcB = new GridBagConstraints();
		outputSelectsBPanel.setLayout(gridbagB);
		
		gbcB.fill = GridBagConstraints.BOTH;
		gbcB.anchor = GridBagConstraints.LINE_START;
		gbcB.insets = new Insets(0, 10, 5, 0);	
		gbcB.weightx = 0;		
		gridbagB.setConstraints(stationBLabel, gbcB);
		outputSelectsBPanel.add(stationBLabel);
		
		gbcB.weightx = 0.9;
		gbcB.insets = new Insets(0, 25, 5, 50);
		gbcB.gridwidth = GridBagConstraints.REMAINDER;	
		gridbagB.setConstraints(outSelBComboBox, gbcB);
		outputSelectsBPanel.add(outSelBComboBox);
		
		gbcB.weightx = 0;
		gbcB.insets = new Insets(0, 5, 5, 0);
		gbcB.gridwidth = GridBagConstraints.RELATIVE;	                     
		gridbagB.setConstraints(moduleBLabel, gbcB);
		outputSelectsBPanel.add(moduleBLabel);
		
		gbcB.weightx = 0.9;
		gbcB.insets = new Insets(0, 25, 5, 50);
		gbcB.gridwidth = GridBagConstraints.REMAINDER;	
		gridbagB.setConstraints(modSelBComboBox, gbcB);
		outputSelectsBPanel.add(modSelBComboBox);
		
		gbcB.insets = new Insets(0, 5, 5, 0);
		gbcB.weightx = 0;
		gbcB.gridwidth = GridBagConstraints.RELATIVE;	
		gridbagB.setConstraints(portBLabel, gbcB);
		outputSelectsBPanel.add(portBLabel); 
		
		gbcB.weightx = 0.5;
		gbcB.insets = new Insets(0, 25, 5, 150);
		gbcB.gridwidth = GridBagConstraints.REMAINDER;	
		gridbagB.setConstraints(portSelBSpinner, gbcB);
		outputSelectsBPanel.add(portSelBSpinner);
		
		gbcB.weightx = 0;
		gbcB.insets = new Insets(0, 5, 5, 0);
		gbcB.gridwidth = GridBagConstraints.RELATIVE;	
		gridbagB.setConstraints(signalBLabel, gbcB);
		outputSelectsBPanel.add(signalBLabel);
		
		gbcB.weightx = 0.5;
		gbcB.insets = new Insets(0, 25, 5, 150);
		gbcB.gridwidth = GridBagConstraints.REMAINDER;	
		gridbagB.setConstraints(signalSelBSpinner, gbcB);
		outputSelectsBPanel.add(signalSelBSpinner);
	}

	/**
	 * Builds a one-column grid in which the label and the table each take a full row, because
	 * gridwidth is REMAINDER for both; the table's row height and sky-blue grid and border are
	 * also set here.
	 */
	private JPanel layoutCurrentOutputSelects(JLabel label, JTable table, JScrollPane scrollPane) {
		JPanel panel = new JPanel();
		GridBagLayout gridbag =  new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		panel.setLayout(gridbag);
		table.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, UIConstants.LIGHT_SKY_BLUE));
		table.setGridColor(UIConstants.LIGHT_SKY_BLUE);
		table.setRowHeight(22);  
		constraints.fill = GridBagConstraints.BOTH;
		constraints.weightx = 1;
		constraints.anchor = GridBagConstraints.NORTHWEST;		
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(label, constraints);
		panel.add(label);
		gridbag.setConstraints(table, constraints);
		panel.add(table);
		return panel;
	}	

	/**
	 * Stacks the sections vertically, each on its own row through REMAINDER, changing only the
	 * insets between groups.
	 */
	private void layoutComponents() 
	{ 
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		setLayout(gridbag);		
		
		constraints.fill = GridBagConstraints.BOTH;	
		
		constraints.insets = new Insets(10, 10, 5, 0);
		constraints.gridwidth = GridBagConstraints.REMAINDER;;
		gridbag.setConstraints(stationSelectPanel, constraints);
		add(stationSelectPanel);
		
		gridbag.setConstraints(checkBoxPanel, constraints);
		add(checkBoxPanel);		
		constraints.insets = new Insets(0, 10, 10, 0); 
		gridbag.setConstraints(updateRegCheckBox, constraints);
		add(updateRegCheckBox);
		
		gridbag.setConstraints(outputSelectsPanel, constraints);
		add(outputSelectsPanel);		
		constraints.insets = new Insets(20, 10, 10, 0); 
		gridbag.setConstraints(currentOutputSelectsPanel, constraints);
		add(currentOutputSelectsPanel);	
		
		// An empty panel placed last with both weights set to 1 takes all spare space, keeping the
		// real sections packed at the top.
		JPanel dummyPanel = new JPanel();
		dummyPanel.setBackground(UIConstants.WHITE);
		
		constraints.weightx = 1;
		constraints.weighty = 1;
		constraints.fill = GridBagConstraints.BOTH;
		gridbag.setConstraints(dummyPanel, constraints);
		add(dummyPanel);
	} 	
	
	/**
	 * Must run before refreshTab, applySettings or any handler that reads hardware, because it
	 * sets the device, the setup map, the access mode and the family-specific register offset.
	 */
	public void initializeForm(HashMap<String, PdeProbeBaseObj> setupMap, PdeDeviceProxy device, 
			PdeDevice.PdeDeviceAccessMode accessMode) throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
		this.baseSetupMap = setupMap;  
		this.device = device; 
		// Family index relative to Deneb in enum order: a Deneb device gives 0 and the next family
		// gives 1, so the device family must be at or after Deneb and within the table's length.
		int index = device.getKey().getDeviceFamily().ordinal() - PdeDevice.PdeDeviceFamily.DenebDeviceFamily.ordinal();
		this.INTERNAL_PRB_OUT_CNT_REG = PecProbeOutputControl.InternalPrbOutCntReg[index];
		this.accessMode = accessMode;
					
		// Offline mode turns hardware reads off for the rest of the control's life; nothing here
		// turns it back on.
		if (accessMode == PdeDevice.PdeDeviceAccessMode.OFFLINE) {
			isOffline = true;
		}
		
		// The station selection comes first so the base address exists, the combo models are built
		// next because refreshTab selects items in them, and the hardware is read last.
		showStationSelection(); 
		populateOutSelects();
		refreshTab();		
		// In offline mode the update-register checkbox is disabled.
		updateRegCheckBox.setEnabled(!isOffline);
			
	}	
	
	/**
	 * Reloads all controls and both tables from the hardware, or does nothing while offline or
	 * before a device is set.
	 */
	public void refreshTab() throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
				
		if (device == null || isOffline)
		{
			return;
		}		 
 			
		// setDefaults sets the combos, which through their listeners also set the module combos
		// and spinners; getDefaults(true) then fills the two tables.
		setDefaults();
		getDefaults(true);		
	}
	
	/**
	 * Reads the current A and B selections from hardware and returns them as one list, A's entries
	 * first; with doWrite set, row i of each table gets entry i of its list.
	 */
	public List<String> getDefaults(boolean doWrite)	throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
		
		List<String> list1 = getDefaults(OUT_SELECT_A);
		List<String> list2 = getDefaults(OUT_SELECT_B);
		if (doWrite) {
			for (int i = 0; i < list1.size(); i++) {
				modelA.setValueAt(list1.get(i), i , 1);				
			}	 
			
			for (int i = 0; i < list2.size(); i++) {
				modelB.setValueAt(list2.get(i), i , 1);				
			}
		}
		
		// B's entries are appended to A's list in place, so a typical result has eight entries:
		// A's station, module, port and signal followed by B's.
		for (int i = 0; i < list2.size(); i++) {
			list1.add(list2.get(i));				
		}
		
		return list1;
	} 	
	
	/**
	 * Decodes one output's hardware state into display strings: the station name, the module name
	 * or "-", then the port and signal numbers or "-" where the module has no such register.
	 */
	public List<String> getDefaults(String outselect)
			throws PdeRegisterAccessException, RemoteException,
			DeviceProxyException {
		boolean doSiriusCheck;
		List<String> defaultValue = new ArrayList<String>();
		PdeProbeModuleObj modobj;
		long addroffset = 0;
		// Raw value of the output-select field, compared below with each option's hex value to
		// find its display name.
		long ret = readStationDefaults(outselect);		 
		PdeProbeOutputObj obj = (PdeProbeOutputObj) baseSetupMap.get(outselect);
		String stationselect = "";
		// Takes the first option whose hex value equals the field; names in getValues may repeat,
		// but the first match is enough for display.
		for (int i = 0; i < obj.getValues().length; i++) {
			PdeNameValuePair pair = obj.getValues()[i];
			if (((PdeProbeValueObj) pair.getValue()).getHexVal() == ret) {
				stationselect = obj.getValues()[i].getName();
				defaultValue.add(stationselect);
				break;
			}
		}

		String moduleselect = "";
		// A station entry has its own module-select register that must be decoded; any other entry
		// is looked up directly as the module.
		if (baseSetupMap.get(stationselect) instanceof PdeProbeStationObj) {
			obj = (PdeProbeStationObj) baseSetupMap.get(stationselect);
			// The offset index is kept unscaled here, because readSigPortDefaults multiplies it by
			// PORT_WIDTH itself.
			addroffset = ((PdeProbeStationObj) obj).getOffsetIndex(); 
			doSiriusCheck = false;
			long module = 0;
			// Sirius half stations carry a second field, so a match needs both the station value
			// and the module value: a station field of 2 with half-station bits 3:2 reading 1
			// matches the option with hex 2 and optional hex 1.
			if (device.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.SiriusDeviceFamily) {
				long[] regs = readStationDefaults_Sirius(stationselect);
				if (regs[0] <= 3) {
					doSiriusCheck = true;
				}
				ret = regs[0];
				module = regs[1];
			} else {
				ret = readStationDefaults(stationselect);
			}
			
			// For other stations, and for Sirius fields above 3, only the hex value is compared.
			for (int i = 0; i < obj.getValues().length; i++) {
				boolean found = false;
				PdeNameValuePair pair = obj.getValues()[i];
				if (((PdeProbeValueObj) pair.getValue()).getHexVal() == ret) {
					
					if (doSiriusCheck) {
						if( ((PdeProbeValueObj) pair.getValue()).getOptionalHexVal() == module) {
							found = true; 						
						}
					} else {
						found = true; 
					}
					
					if (found) { 
						moduleselect = obj.getValues()[i].getName();
						defaultValue.add(moduleselect);
						break;
					} 					
				}
			}
			
			// If the decoded module name has no descriptor, modobj stays null and the port and
			// signal rows both show "-".
			modobj = baseSetupMap.containsKey(moduleselect) ? 
					 (PdeProbeModuleObj)baseSetupMap.get(moduleselect) : null;
		} else {
			modobj = (PdeProbeModuleObj) baseSetupMap.get(stationselect);
			defaultValue.add("-");
		}

		// A zero port-select address marks a module without a port select, shown as "-" rather
		// than read.
		if (modobj == null || modobj.getPortSelAddress() == 0) {
			defaultValue.add("-");
		} else {
			ret = readSigPortDefaults(modobj.getName(), addroffset, false);
			defaultValue.add(Long.toString(ret));
		}

		if (modobj == null || modobj.getSignalSelAddress() == 0) {
			defaultValue.add("-");
		} else {
			ret = readSigPortDefaults(modobj.getName(), addroffset, true);
			defaultValue.add(Long.toString(ret));
		}
		return defaultValue;
	}	
	
	/**
	 * Loads the two enable checkboxes and the two output combos from hardware; selecting the
	 * combos triggers their item listeners, which fill the module combos and spinners.
	 */
	private void setDefaults() throws PdeRegisterAccessException, 
		RemoteException, DeviceProxyException {
		
		PdeProbeOutputObj obj = (PdeProbeOutputObj) baseSetupMap.get(ENABLE_PROBE_MODE);
		long ret = device.readMmapRegisterDirect(obj.getAddress());
		// Isolates the field: with base mask 0x30, low bit 4 and a register reading 0x25, (0x25 &
		// 0x30) >> 4 gives 2, and any nonzero result checks the box.
		ret = (ret & obj.getBaseMask()) >> obj.getBitRange().Low;
		enableProbeModeCheckBox.setSelected(ret != 0);
		
		obj = (PdeProbeOutputObj) baseSetupMap.get(ENABLE_EXTERNAL_PROBE);
		ret = device.readMmapRegisterDirect(obj.getAddress());
		ret = (ret & obj.getBaseMask()) >> obj.getBitRange().Low;
		// The external-probe field is stored inverted: a field of 1 leaves the box unchecked, and
		// any other value checks it; applySettings writes the same inverted form.
		outputDisableCheckBox.setSelected(ret != 1);
		
		// Whether the update-register checkbox may be used depends on the hardware, so it is
		// refreshed on each reload.
		enableUpdateRegisters();
		
		// Clearing the selection first ensures that selecting the same item again still fires item
		// events, so the module combos are rebuilt from fresh hardware values.
		outSelAComboBox.setSelectedIndex(-1);
		outSelBComboBox.setSelectedIndex(-1);
		
		ret = readStationDefaults(OUT_SELECT_A);
		setSelectedIndex(outSelAComboBox.getName(), ret);
		ret = readStationDefaults(OUT_SELECT_B);
		setSelectedIndex(outSelBComboBox.getName(), ret);
		
	} 
	
	/**
	 * Wires the station combo and the update-register checkbox, which reload hardware state, and
	 * the four select combos, which cascade into the module combo and spinners; exceptions from
	 * register access are logged rather than passed back to Swing.
	 */
	private void addListeners()	{
		
		stationSelectComboBox.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Sends the newly selected station's base address to the parent and has it
				// refresh, since every register address here is relative to that base.
				parentForm.setStationBaseAddress(getStationBaseAddress()); 
				parentForm.refreshForm();					
					
				
			}
		});
		
		// Switching between main and update registers means every control must be read again from
		// the other register set.
		updateRegCheckBox.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent itemEvent) {	
				try {
					int state = itemEvent.getStateChange();
					isUpdateRegisters = (state==ItemEvent.SELECTED); 				
					// If the re-read value selects the same item, no item event fires, so the
					// handler is called directly to refresh the module combo and spinners from the
					// newly chosen registers.
					int prevSelectedIndex = outSelAComboBox.getSelectedIndex();
					long reg = readStationDefaults(OUT_SELECT_A);
					setSelectedIndex(outSelAComboBox.getName(), reg);
					
					int newSelectedIndex = outSelAComboBox.getSelectedIndex();
					if (prevSelectedIndex == newSelectedIndex ) {
						outSelAComboBox_SelectedIndexChanged();
					}				        			         
					
					prevSelectedIndex = outSelBComboBox.getSelectedIndex();
					reg = readStationDefaults(OUT_SELECT_B);
					 setSelectedIndex(outSelBComboBox.getName(), reg);			         
					
					newSelectedIndex = outSelBComboBox.getSelectedIndex();
					if (prevSelectedIndex == newSelectedIndex ) {
						outSelBComboBox_SelectedIndexChanged();
					}				        			         
					
			        // Refresh the current output tables to show the register values
			        getDefaults(true);	
					
				} catch (Exception e) {					
					Constants.LOGGER.log( Level.SEVERE, "Error", e );
				} 
			}
		}); 
		
		
		// The item listener is not filtered by state change, so the handler runs for each item
		// event, deselections included, and each run acts on the current selection.
		outSelAComboBox.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent arg0) {
				try {
					outSelAComboBox_SelectedIndexChanged();
				} catch (Exception e) {					
					Constants.LOGGER.log( Level.SEVERE, "Error", e );
				} 
				
			}
		});
		
		outSelBComboBox.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent arg0) {
				try {
					outSelBComboBox_SelectedIndexChanged();
				} catch (Exception e) {					
					Constants.LOGGER.log( Level.SEVERE, "Error", e );
				} 				
			}
		});		
		
		modSelAComboBox.addItemListener(new ItemListener() {			
			@Override
			public void itemStateChanged(ItemEvent arg0) {
				try {
					modSelAComboBox_SelectedIndexChanged();
				} catch (Exception e) {					
					Constants.LOGGER.log( Level.SEVERE, "Error", e );
				} 				
			}
		});	
		
		modSelBComboBox.addItemListener(new ItemListener() {			
			@Override
			public void itemStateChanged(ItemEvent arg0) {
				try {
					modSelBComboBox_SelectedIndexChanged();
				} catch (Exception e) {					
					Constants.LOGGER.log( Level.SEVERE, "Error", e );
				} 					
			}
		});						
		
	}
	
	/**
	 * Cascades a change of output A: it enables or disables the dependent controls, rebuilds the
	 * module list for a station entry, and selects the module currently in hardware when online.
	 */
	@SuppressWarnings("unchecked")
	private void outSelAComboBox_SelectedIndexChanged() throws PdeRegisterAccessException, RemoteException, DeviceProxyException	{
		
		JComboBox<PdeNameValuePair> combobox = outSelAComboBox;		
		// With no selection, for example during setDefaults' reset, nothing is changed.
		if (combobox.getSelectedIndex() == -1)
			return;
		// The item's string form is the map key; if no descriptor exists under it, the module
		// combo and both spinners are disabled and the cascade stops.
		boolean enable = baseSetupMap.containsKey(combobox.getSelectedItem()+ "");	
		modSelAComboBox.setEnabled(enable);
		signalSelASpinner.setEnabled(enable);
		portSelASpinner.setEnabled(enable);
		
		if (!enable) {
			return;
		}
		
		
		DefaultComboBoxModel<PdeNameValuePair> modSelAComboModel;
		PdeProbeStationObj obj;		
		String stationselect = combobox.getSelectedItem() + "";		
		long reg = 0;
		
		if (baseSetupMap.get(stationselect) instanceof PdeProbeStationObj) {
			// The old model is emptied and replaced by one built from unique names, so options
			// that share a name appear only once.
			modSelAComboBox.removeAllItems();
			obj = (PdeProbeStationObj) baseSetupMap.get(stationselect);
			modSelAComboModel = new DefaultComboBoxModel<PdeNameValuePair>(obj.getValuesWithUniqueNames());
			modSelAComboBox.setModel(modSelAComboModel);
			// Starts with no module selected; when offline it stays that way, since no hardware
			// value is read.
			modSelAComboBox.setSelectedIndex(-1);
			
			if (!isOffline) {
				// Sirius entries whose names start with "Half" need both the station and the
				// module field to pick the matching option.
				if (device.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.SiriusDeviceFamily 
						&& stationselect.startsWith("Half")) {
					long regs[] = readStationDefaults_Sirius(stationselect);
					setSelectedIndex(modSelAComboBox.getName(), regs[0], regs[1]);					
				} else {
					reg = readStationDefaults(stationselect);
					setSelectedIndex(modSelAComboBox.getName(), reg);	
				}			
			}
			// Re-enabled here because the line above may have run setSelectedIndex, which fires
			// the module listener.
			modSelAComboBox.setEnabled(true);
		} else {
			modSelAComboBox.setEnabled(false);	
			modSelAComboBox.setSelectedIndex(-1);
			modSelAComboBox_SelectedIndexChanged();
		}
	}
	
	/**
	 * Same cascade as the A handler, applied to output B's combos and spinners.
	 */
	@SuppressWarnings("unchecked")
	private void outSelBComboBox_SelectedIndexChanged() throws PdeRegisterAccessException, 
		RemoteException, DeviceProxyException {			

		JComboBox<PdeNameValuePair> combobox =  outSelBComboBox;
		if (combobox.getSelectedIndex() == -1)
			return;
		boolean enable = baseSetupMap.containsKey(combobox.getSelectedItem()+"");		
		modSelBComboBox.setEnabled(enable);
		signalSelBSpinner.setEnabled(enable);
		portSelBSpinner.setEnabled(enable);
		
		if (!enable) {
			return;
		}
		
		DefaultComboBoxModel<PdeNameValuePair> modSelBComboModel;
		PdeProbeStationObj obj;		
		String stationselect = combobox.getSelectedItem().toString();		
		long reg = 0;
		if (baseSetupMap.get(stationselect) instanceof PdeProbeStationObj) {
			modSelBComboBox.removeAllItems();
			obj = (PdeProbeStationObj) baseSetupMap.get(stationselect);
			obj.print(); 
			modSelBComboModel = new DefaultComboBoxModel<PdeNameValuePair>(obj.getValuesWithUniqueNames());
			modSelBComboBox.setModel(modSelBComboModel);
			modSelBComboBox.setSelectedIndex(-1);
			
			if (!isOffline) {
				if (device.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.SiriusDeviceFamily 
						&& stationselect.startsWith("Half")) {
					long regs[] = readStationDefaults_Sirius(stationselect);
					setSelectedIndex(modSelBComboBox.getName(), regs[0], regs[1]);					
				} else {
					reg = readStationDefaults(stationselect);
					setSelectedIndex(modSelBComboBox.getName(), reg);	
				}			
			}
			modSelBComboBox.setEnabled(true);
		} else {
			modSelBComboBox.setEnabled(false);	
			modSelBComboBox.setSelectedIndex(-1);
			modSelBComboBox_SelectedIndexChanged();
		}
	}	

	/**
	 * Loads the A spinners for the chosen module: it sets each spinner's maximum from the width of
	 * its bit range and, when online, its value from hardware.
	 */
	private void modSelAComboBox_SelectedIndexChanged() throws PdeRegisterAccessException, RemoteException, DeviceProxyException
	{
		JComboBox<PdeNameValuePair> c = modSelAComboBox;
		long addroffset = 0;
		String selectedText = "";
		// With no module selected, the output combo's string is used as the module name and the
		// station offset stays 0.
		if (c.getSelectedIndex() == -1) {
			selectedText = outSelAComboBox.getSelectedItem().toString();
		} else {
			selectedText = c.getSelectedItem().toString();
			// A module chosen under a station uses that station's offset index to find its
			// register block.
			PdeProbeBaseObj probeObj = baseSetupMap.get(outSelAComboBox.getSelectedItem().toString());
			if (probeObj instanceof PdeProbeStationObj) {
				addroffset = ((PdeProbeStationObj) probeObj).getOffsetIndex();
			}			
		}				
		
		if (baseSetupMap.containsKey(selectedText) &&  
				baseSetupMap.get(selectedText) instanceof PdeProbeModuleObj) {
			PdeProbeModuleObj obj = (PdeProbeModuleObj) baseSetupMap.get(selectedText);
			signalSelASpinner.setEnabled(true);
			portSelASpinner.setEnabled(true);
			// Field width sets the range: a signal select at bits 5 down to 2 is 4 bits wide,
			// giving 16 values and a maximum of 15.
			long numvalues = (long) Math.pow(2, obj.getSignalSelBitRange().High - obj.getSignalSelBitRange().Low + 1);
			signalSelASpinnerModel.setMaximum((int) numvalues - 1);
			signalSelASpinnerModel.setMinimum(0);
			long reg = 0;
			if (!isOffline) {
				reg = readSigPortDefaults(obj.getName(), addroffset, true); 
			}
			signalSelASpinner.setValue((int) reg);
			// The port spinner stays disabled, with its old range and value, when the module's
			// port-select address is zero.
			portSelASpinner.setEnabled(obj.getPortSelAddress() != 0);
			if (portSelASpinner.isEnabled()) {
				numvalues = (long) Math.pow(2, obj.getPortSelBitRange().High - obj.getPortSelBitRange().Low + 1);
				portSelASpinnerModel.setMaximum((int) numvalues - 1);
				portSelASpinnerModel.setMinimum(0);
				
				reg = 0;
				if (!isOffline) {
					reg = readSigPortDefaults(obj.getName(), addroffset, false); 
				}
				portSelASpinner.setValue((int) reg);
			}				
		} else {
			signalSelASpinner.setEnabled(false);
			portSelASpinner.setEnabled(false);
		}
	} 	

	/**
	 * Mirrors the A module handler for output B.
	 */
	private void modSelBComboBox_SelectedIndexChanged() throws PdeRegisterAccessException, 
		RemoteException, DeviceProxyException	{
		JComboBox<PdeNameValuePair> c = modSelBComboBox;
		long addroffset = 0;
		String selectedText = "";
		if (c.getSelectedIndex() == -1) {
			selectedText = outSelBComboBox.getSelectedItem().toString();
		} else {
			selectedText = c.getSelectedItem().toString();
			PdeProbeBaseObj probeObj = baseSetupMap.get(outSelBComboBox.getSelectedItem().toString());
			if (probeObj instanceof PdeProbeStationObj) {
				addroffset = ((PdeProbeStationObj) probeObj).getOffsetIndex();
			}			
		}
		if (baseSetupMap.containsKey(selectedText) &&  
				baseSetupMap.get(selectedText) instanceof PdeProbeModuleObj) {
			PdeProbeModuleObj obj = (PdeProbeModuleObj) baseSetupMap.get(selectedText);
			signalSelBSpinner.setEnabled(true);
			portSelBSpinner.setEnabled(true);
			
			// Here the signal spinner is enabled only when the module has a nonzero signal-select
			// address.
			signalSelBSpinner.setEnabled(obj.getSignalSelAddress() != 0);
			long numvalues = (long) Math.pow(2, obj.getSignalSelBitRange().High - obj.getSignalSelBitRange().Low + 1);
			signalSelBSpinnerModel.setMaximum((int) numvalues - 1);
			signalSelBSpinnerModel.setMinimum(0);
			long reg = 0;
			if (!isOffline) {
				reg = readSigPortDefaults(obj.getName(), addroffset,true);
			}
			signalSelBSpinner.setValue((int) reg); 
			portSelBSpinner.setEnabled(obj.getPortSelAddress() != 0);
			if (portSelBSpinner.isEnabled()) {
				numvalues = (long) Math.pow(2, obj.getPortSelBitRange().High - obj.getPortSelBitRange().Low + 1);
				portSelBSpinnerModel.setMaximum((int) numvalues - 1);
				portSelBSpinnerModel.setMinimum(0);
				
				reg = 0;
				if (!isOffline) {
					reg = readSigPortDefaults(obj.getName(), addroffset,false);
				}
				portSelBSpinner.setValue((int) reg);
			}				
		} else {
			signalSelBSpinner.setEnabled(false);
			portSelBSpinner.setEnabled(false);
		}
	} 	
	
	
	
	/**
	 * Builds both output combo models from the unique-name option lists; it must run before any
	 * setSelectedIndex call on the output combos, which looks through these models.
	 */
	@SuppressWarnings("unchecked")
	private void populateOutSelects()
	{
		if (baseSetupMap == null) PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.BOTH, "Base setup map is null.");
		PdeProbeOutputObj obj = (PdeProbeOutputObj) baseSetupMap.get(OUT_SELECT_A);
		DefaultComboBoxModel<PdeNameValuePair> outSelAComboModel = new DefaultComboBoxModel<PdeNameValuePair>(obj.getValuesWithUniqueNames());
		this.outSelAComboBox.setModel(outSelAComboModel);
		
		obj = (PdeProbeOutputObj) baseSetupMap.get(OUT_SELECT_B);
		DefaultComboBoxModel<PdeNameValuePair> outSelBComboModel = new DefaultComboBoxModel<PdeNameValuePair>(obj.getValuesWithUniqueNames());
		this.outSelBComboBox.setModel(outSelBComboModel);
	}
	
	
	/**
	 * Stores each control's state as a string under its component name; a null selection becomes
	 * the text "null" through string concatenation, and fillForm reads the same keys back.
	 */
	@SuppressWarnings("unchecked")
	public void saveSettings(HashMap<String, Object> saveSettingsMap)
	{
		saveSettingsMap.put(enableProbeModeCheckBox.getName(), enableProbeModeCheckBox.isSelected() + ""); 
		saveSettingsMap.put(outputDisableCheckBox.getName(), outputDisableCheckBox.isSelected() + "");
		saveSettingsMap.put(updateRegCheckBox.getName(), updateRegCheckBox.isSelected() + "");
		
		saveSettingsMap.put(outSelAComboBox.getName(), outSelAComboBox.getSelectedItem() + "");
		saveSettingsMap.put(modSelAComboBox.getName(), modSelAComboBox.getSelectedItem() + "");
		saveSettingsMap.put(signalSelASpinner.getName(), signalSelASpinner.getValue() + "");
		saveSettingsMap.put(portSelASpinner.getName(), portSelASpinner.getValue() + "");
		
		saveSettingsMap.put(outSelBComboBox.getName(), outSelBComboBox.getSelectedItem() + "");
		saveSettingsMap.put(modSelBComboBox.getName(), modSelBComboBox.getSelectedItem() + "");
		saveSettingsMap.put(signalSelBSpinner.getName(), signalSelBSpinner.getValue() + "");
		saveSettingsMap.put(portSelBSpinner.getName(), portSelBSpinner.getValue() + "");
		saveSettingsMap.put(stationSelectComboBox.getName(), stationSelectComboBox.getSelectedItem() + "");
	}
	
	/**
	 * Adds one fixed-width line per setting: the label is left-justified in 90 columns, followed
	 * by " = ", and the value is right-justified in 20 columns.
	 */
	public void saveSettingsAsTxt(List<Object> saveTxtSettingsMap)
	{
		saveTxtSettingsMap.add(String.format("%1$-90s", "Station selection")	+ " = " + String.format("%1$20s",stationSelectComboBox.getSelectedItem() + ""));
		saveTxtSettingsMap.add(String.format("%1$-90s", "Enable software selects") + " = " + String.format("%1$20s",enableProbeModeCheckBox.isSelected()));
		saveTxtSettingsMap.add(String.format("%1$-90s", "Enable external probe output pins") + " = " + String.format("%1$20s",outputDisableCheckBox.isSelected()));
		saveTxtSettingsMap.add(String.format("%1$-90s", "Update registers?") + " = " + String.format("%1$20s",updateRegCheckBox.isSelected()));
		saveTxtSettingsMap.add(String.format("%1$-90s", "Output Select A") + " = " + String.format("%1$20s",outSelAComboBox.getSelectedItem().toString()));
		saveTxtSettingsMap.add(String.format("%1$-90s", "Module Select A") + " = " + String.format("%1$20s",modSelAComboBox.getSelectedItem() + ""));
		saveTxtSettingsMap.add(String.format("%1$-90s", "Signal Select A") + " = " + String.format("%1$20s",signalSelASpinner.getValue().toString()));
		saveTxtSettingsMap.add(String.format("%1$-90s", "Port Select A") + " = " + String.format("%1$20s",portSelASpinner.getValue().toString()));
		saveTxtSettingsMap.add(String.format("%1$-90s", "Output Select B") + " = " + String.format("%1$20s",outSelBComboBox.getSelectedItem().toString()));
		saveTxtSettingsMap.add(String.format("%1$-90s", "Module Select B") + " = " + String.format("%1$20s",modSelBComboBox.getSelectedItem() + ""));
		saveTxtSettingsMap.add(String.format("%1$-90s", "Signal Select B") + " = " + String.format("%1$20s",signalSelBSpinner.getValue().toString()));
		saveTxtSettingsMap.add(String.format("%1$-90s", "Port Select B") + " = " + String.format("%1$20s",portSelBSpinner.getValue().toString()));
	}
	
	// Sets all components to their saved values
	public void fillForm(HashMap<String, Object> setupMap)	{
		// If the saved station is not an integer, station 0 is used.
		Integer stationNum = 0;
		try {
			stationNum = Integer.parseInt(setupMap.get(stationSelectComboBox.getName()).toString());
		} catch (NumberFormatException e) {
			
		}
		// The saved station is added to the combo before it is selected, so the selection works
		// even when showStationSelection added no items.
		stationSelectComboBox.addItem(stationNum);
		stationSelectComboBox.setSelectedItem(stationNum);
		enableProbeModeCheckBox.setSelected(Boolean.parseBoolean((String)setupMap.get(enableProbeModeCheckBox.getName())));
		outputDisableCheckBox.setSelected(Boolean.parseBoolean((String)setupMap.get(outputDisableCheckBox.getName())));
		updateRegCheckBox.setSelected(Boolean.parseBoolean((String)setupMap.get(updateRegCheckBox.getName())));
		
		// Clearing first forces an item event even when the same output is restored, so the module
		// combo is rebuilt for that station before its saved name is selected on the next lines.
		outSelAComboBox.setSelectedIndex(-1);
		setSelectedIndex(outSelAComboBox.getName(), (String)setupMap.get(outSelAComboBox.getName()));
		// Restoring the module fires its handler, which reloads the spinners from hardware; the
		// saved spinner values are set afterwards, so they win.
		setSelectedIndex(modSelAComboBox.getName(), (String)setupMap.get(modSelAComboBox.getName()));
		signalSelASpinner.setValue(Integer.parseInt((String)setupMap.get(signalSelASpinner.getName())));
		portSelASpinner.setValue(Integer.parseInt((String)setupMap.get(portSelASpinner.getName())));
		
		outSelBComboBox.setSelectedIndex(-1);
		setSelectedIndex(outSelBComboBox.getName(), (String)setupMap.get(outSelBComboBox.getName()));
		setSelectedIndex(modSelBComboBox.getName(), (String)setupMap.get(modSelBComboBox.getName()));
		signalSelBSpinner.setValue(Integer.parseInt((String)setupMap.get(signalSelBSpinner.getName())));
		portSelBSpinner.setValue(Integer.parseInt((String)setupMap.get(portSelBSpinner.getName())));		
	}
	
	/**
	 * Writes the form to hardware in order: enable bits, output A's station, module, signal and
	 * port, then the same for B. Addresses come from the main or update registers according to
	 * isUpdateRegisters, each offset by the parent's station base address.
	 */
	public void applySettings() throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
		if (device == null) return;
		// A and B with the same name are refused with a UI message, and nothing is written.
		if (outSelAComboBox.getSelectedItem().toString().equals(outSelBComboBox.getSelectedItem().toString()) ) {
			PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.UI, 
					"Output Select A & Output SelectB cannot have the same value. Please change your selection.");
			return;
		}
	 
		PdeProbeOutputObj outobj = (PdeProbeOutputObj) baseSetupMap.get(ENABLE_PROBE_MODE);
		long reg = device.readMmapRegisterDirect(outobj.getAddress());
		int temp = enableProbeModeCheckBox.isSelected() ? 1 : 0;
		// Clears the whole field and then sets its lowest bit from the checkbox: with base mask
		// 0x6, low bit 1 and the box checked, a register of 0xF becomes 0x9, then 0xB.
		reg = reg & (~outobj.getBaseMask());
		
		reg |= ((long) temp << outobj.getBitRange().Low);
		device.writeMmapRegister(outobj.getAddress(), reg); 
		device.writeMmapRegister(outobj.getAddress(), reg);		
		
		outobj = (PdeProbeOutputObj) baseSetupMap.get(ENABLE_EXTERNAL_PROBE);
		reg = device.readMmapRegisterDirect(outobj.getAddress());
		// Inverted encoding: a checked box writes 0 and an unchecked box writes 1, matching how
		// setDefaults reads it.
		temp = outputDisableCheckBox.isSelected() ? 0 : 1; 
		reg = reg & (~outobj.getBaseMask());
		
		reg |= ((long) temp << outobj.getBitRange().Low);
		device.writeMmapRegister(outobj.getAddress(), reg);		
		
		
		outobj = (PdeProbeOutputObj) baseSetupMap.get(OUT_SELECT_A);		
		PdeNameValuePair pair = outSelAComboBox.getItemAt(outSelAComboBox.getSelectedIndex());
		
		// The output field is written into the update register when that mode is on, otherwise
		// into the main register.
		long addr = isUpdateRegisters ? 
				outobj.getUpdateRegAddress() : outobj.getAddress();
		addr = parentForm.getStationBaseAddress() + addr;
		
		
		writeValue(addr, outobj.getBitRange().Low, outobj.getBaseMask(), ((PdeProbeValueObj)pair.getValue()).getHexVal());
		
		long addroffset = 0;		
		PdeProbeModuleObj modObj;
		// An enabled module combo means output A names a station, whose own register holds the
		// module select.
		if (modSelAComboBox.isEnabled()) {
			PdeProbeStationObj stationobj = 
					(PdeProbeStationObj) baseSetupMap.get(outSelAComboBox.getSelectedItem().toString());
			// Unlike the read path, the offset is scaled here, because writeSigPort adds it as an
			// address: an offset index of 2 gives 8192.
			addroffset = stationobj.getOffsetIndex() * PORT_WIDTH;
			
			pair = modSelAComboBox.getItemAt(modSelAComboBox.getSelectedIndex());
			addr = isUpdateRegisters ? 
					stationobj.getUpdateRegAddress() : stationobj.getAddress();
			addr = parentForm.getStationBaseAddress() + addr;
			
			writeValue(addr, stationobj.getBitRange().Low, 
					stationobj.getBaseMask(),((PdeProbeValueObj)pair.getValue()).getHexVal());
			
			// Sirius half stations also carry a module select in their own bit range
			if (device.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.SiriusDeviceFamily
					&& ((PdeProbeValueObj)pair.getValue()).getHexVal() <= 3) {
				// Module value 1 picks "5:4", so the optional value is written at bit 4 under the
				// mask that getBaseMask builds for bits 5 to 4, in the same station register.
				String[] bits = halfStnBitRanges[((PdeProbeValueObj)pair.getValue()).getHexVal()].split(":");
				BitAddressRange tmpbitrange = new BitAddressRange();
				tmpbitrange.High = Byte.parseByte(bits[0]);
				tmpbitrange.Low = Byte.parseByte(bits[1]);
				writeValue(addr, tmpbitrange.Low, 
											stationobj.getBaseMask(tmpbitrange), 
											((PdeProbeValueObj)pair.getValue()).getOptionalHexVal());	
			}
			
			// If the module name has no descriptor, modObj is null and no signal or port write is
			// made.
			String moduleSelect = modSelAComboBox.getSelectedItem().toString();			
			modObj = baseSetupMap.containsKey(moduleSelect) ? 
					 (PdeProbeModuleObj)baseSetupMap.get(modSelAComboBox.getSelectedItem().toString()): null;
			
		} else {
			// The output selection is a module itself, so its registers are used without a station
			// offset.
			addroffset = 0;
			modObj = (PdeProbeModuleObj) baseSetupMap.get(outSelAComboBox.getSelectedItem().toString());
		}
		
		// Signal select is always written for a module, and port select only while its spinner is
		// enabled, which needs a nonzero port-select address.
		if (modObj!=null) {
			writeSigPort(modObj, addroffset, ((Number)signalSelASpinner.getValue()).longValue(), true);
			if (portSelASpinner.isEnabled()) {
				writeSigPort(modObj, addroffset, ((Number)portSelASpinner.getValue()).longValue(), false);
			}
		}
			
			
		// Output B follows the same sequence as A: the output field, then the station's module
		// field with its Sirius half-station field, then signal and port.
		outobj = (PdeProbeOutputObj) baseSetupMap.get(OUT_SELECT_B);		
		pair = outSelBComboBox.getItemAt(outSelBComboBox.getSelectedIndex());
		addr = isUpdateRegisters ? 
				outobj.getUpdateRegAddress() : outobj.getAddress();
		addr = parentForm.getStationBaseAddress() + addr;
		writeValue(addr, outobj.getBitRange().Low, outobj.getBaseMask(),((PdeProbeValueObj)pair.getValue()).getHexVal());
			
		if (modSelBComboBox.isEnabled()) {
			PdeProbeStationObj stationobj = 
					(PdeProbeStationObj) baseSetupMap.get(outSelBComboBox.getSelectedItem().toString());
			addroffset = stationobj.getOffsetIndex() * PORT_WIDTH;
			
			pair = modSelBComboBox.getItemAt(modSelBComboBox.getSelectedIndex());
			addr = isUpdateRegisters ? 
					stationobj.getUpdateRegAddress() : stationobj.getAddress();
			addr = parentForm.getStationBaseAddress() + addr;
			
			writeValue(addr, stationobj.getBitRange().Low, 
					stationobj.getBaseMask(), 
					((PdeProbeValueObj)pair.getValue()).getHexVal());
			
			
			// Sirius half stations also carry a module select in their own bit range
			if (device.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.SiriusDeviceFamily
					&& ((PdeProbeValueObj)pair.getValue()).getHexVal() <= 3) {
				String[] bits = halfStnBitRanges[((PdeProbeValueObj)pair.getValue()).getHexVal()].split(":");
				BitAddressRange tmpbitrange = new BitAddressRange();
				tmpbitrange.High = Byte.parseByte(bits[0]);
				tmpbitrange.Low = Byte.parseByte(bits[1]);
				writeValue(addr, tmpbitrange.Low, 
											stationobj.getBaseMask(tmpbitrange), 
											((PdeProbeValueObj)pair.getValue()).getOptionalHexVal());				
			}		
			
			String moduleSelect = modSelBComboBox.getSelectedItem().toString();			
			modObj = baseSetupMap.containsKey(moduleSelect) ? 
					 (PdeProbeModuleObj)baseSetupMap.get(modSelBComboBox.getSelectedItem().toString()): null;
		} else {
			addroffset = 0;
			modObj = (PdeProbeModuleObj) baseSetupMap.get(outSelBComboBox.getSelectedItem().toString());
		}
		
		if (modObj!=null) {
			writeSigPort(modObj, addroffset, ((Number)signalSelBSpinner.getValue()).longValue(), true);
			if (portSelBSpinner.isEnabled()) {
				writeSigPort(modObj, addroffset, ((Number)portSelBSpinner.getValue()).longValue(), false);
			}
		}			
	}	
	
	
	/**
	 * Reads the register at INTERNAL_PRB_OUT_CNT_REG above the station base and enables the
	 * update-register checkbox only when bit 0x20 of it is set; offline it leaves the checkbox
	 * unchanged.
	 */
	public void enableUpdateRegisters() throws PdeRegisterAccessException, 
		RemoteException, DeviceProxyException {
		if (isOffline) {
			return;
		}
		
		long reg = device.readMmapRegisterDirect(parentForm.getStationBaseAddress() + INTERNAL_PRB_OUT_CNT_REG);
		updateRegCheckBox.setEnabled((reg & 0x20) == 0x20);
	}	
	
	/**
	 * Writes one signal or port select field for a module; addroffset must already be scaled by
	 * PORT_WIDTH, unlike in readSigPortDefaults.
	 */
	private void writeSigPort(PdeProbeModuleObj obj, long addroffset, long value, boolean isSignalSelect) 
			throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
		long addr = 0, basemask = 0;
		byte shift = 0;
		// Address, mask and shift all come from the same register set, update or main, so the
		// field lands where readSigPortDefaults will look for it.
		if (isSignalSelect) {
			addr = isUpdateRegisters ?
					obj.getUpdateSignalSelAddress() : obj.getSignalSelAddress();
			basemask = isUpdateRegisters ?  
					obj.getUpdateSignalSelBaseMask() : obj.getSignalSelBaseMask();
			shift = isUpdateRegisters ?
					obj.getUpdateSignalSelBitRange().Low : obj.getSignalSelBitRange().Low;			
		} else {
			addr = isUpdateRegisters ?
					obj.getUpdatePortSelAddress() : obj.getPortSelAddress();
			basemask = isUpdateRegisters ?
					obj.getUpdatePortSelBaseMask() : obj.getPortSelBaseMask();
			shift = isUpdateRegisters ?
					obj.getUpdatePortSelBitRange().Low :  obj.getPortSelBitRange().Low;
		}	
		addr = parentForm.getStationBaseAddress() + addr;
		// The station offset selects the module register block
		writeValue(addr + addroffset, shift, basemask, value);		
	}
	
	
	/**
	 * Read-modify-write of one field: the bits of basemask are cleared and value << shift is ORed
	 * in, so value must fit the field's width or it spills into neighbouring bits. With basemask
	 * 0x30, shift 4, value 2 and a register of 0xFF, the register is cleared to 0xCF and ORed with
	 * 0x20 to give 0xEF. Returns the value written.
	 */
	private long writeValue(long addr, byte shift, long basemask, long value) 
			throws PdeRegisterAccessException, RemoteException, DeviceProxyException	{
		value <<= shift;
		long reg = device.readMmapRegisterDirect(addr);
		long mask = reg & basemask; 
		reg = reg & (~mask);
		reg |= value; 		
		device.writeMmapRegister(addr, reg);	
		return reg;
	} 	
 	
	/**
	 * Selects, in the named combo, the option whose hex value equals reg. The name is found in the
	 * full value list and then matched by name in the unique-name model, because the combo holds
	 * only one entry per name.
	 */
	@SuppressWarnings("unchecked")
	private void setSelectedIndex(String comboName, long reg) {

		DefaultComboBoxModel<PdeNameValuePair> c = null;
		PdeNameValuePair[] nameValuePairs = null;
		String selectedName = "";		
		if (comboName.equals(outSelAComboBox.getName())) {
			c = (DefaultComboBoxModel<PdeNameValuePair>) outSelAComboBox.getModel();
			PdeProbeOutputObj obj = (PdeProbeOutputObj) baseSetupMap.get(OUT_SELECT_A);		
			nameValuePairs = obj.getValues();
		} else if ( comboName.equals(outSelBComboBox.getName())) {
			c = (DefaultComboBoxModel<PdeNameValuePair>) outSelBComboBox.getModel();
			PdeProbeOutputObj obj = (PdeProbeOutputObj) baseSetupMap.get(OUT_SELECT_B);		
			nameValuePairs = obj.getValues(); 
		} else if ( comboName.equals(modSelAComboBox.getName())) {
			c = (DefaultComboBoxModel<PdeNameValuePair>) modSelAComboBox.getModel();
			// For module combos, the options come from the station currently selected in the
			// matching output combo.
			PdeProbeStationObj obj = (PdeProbeStationObj) baseSetupMap.get(outSelAComboBox.getSelectedItem() + "");		
			nameValuePairs = obj.getValues();	 			
			
		} else if ( comboName.equals(modSelBComboBox.getName())) {
			c = (DefaultComboBoxModel<PdeNameValuePair>) modSelBComboBox.getModel();
			PdeProbeStationObj obj = (PdeProbeStationObj) baseSetupMap.get(outSelBComboBox.getSelectedItem() + "");		
			nameValuePairs = obj.getValues();
		} 
		
		// The first option with a matching hex value wins.
		for (PdeNameValuePair nvp :  nameValuePairs) {
			PdeProbeValueObj value = (PdeProbeValueObj) nvp.getValue();
			if (value.getHexVal() == reg) {
				selectedName = nvp.getName();
				break;
			}
		}
		
		for (int i = 0; i < c.getSize(); i++) {	 
			PdeNameValuePair p = c.getElementAt(i);
			if(p.getName().equals(selectedName)) {
				c.setSelectedItem(p);
				break;
			}			
		} 
	}
	
	/**
	 * Sirius overload that matches both the station field and the half-station module field;
	 * station values above 3 have no module field and fall back to the single-value overload.
	 */
	@SuppressWarnings("unchecked")
	private void setSelectedIndex(String comboName, long station, long module) {
		if (station > 3) {
			//Pass only station to the function
			setSelectedIndex(comboName, station);
			return;
		}
		DefaultComboBoxModel<PdeNameValuePair> c = null;
		PdeNameValuePair[] nameValuePairs = null;
		String selectedName = "";		
		if (comboName.equals(outSelAComboBox.getName())) {
			c = (DefaultComboBoxModel<PdeNameValuePair>) outSelAComboBox.getModel();
			PdeProbeOutputObj obj = (PdeProbeOutputObj) baseSetupMap.get(OUT_SELECT_A);		
			nameValuePairs = obj.getValues();
		} else if ( comboName.equals(outSelBComboBox.getName())) {
			c = (DefaultComboBoxModel<PdeNameValuePair>) outSelBComboBox.getModel();
			PdeProbeOutputObj obj = (PdeProbeOutputObj) baseSetupMap.get(OUT_SELECT_B);		
			nameValuePairs = obj.getValues(); 
		} else if ( comboName.equals(modSelAComboBox.getName())) {
			c = (DefaultComboBoxModel<PdeNameValuePair>) modSelAComboBox.getModel();
			PdeProbeStationObj obj = (PdeProbeStationObj) baseSetupMap.get(outSelAComboBox.getSelectedItem() + "");		
			nameValuePairs = obj.getValues();	 			
			
		} else if ( comboName.equals(modSelBComboBox.getName())) {
			c = (DefaultComboBoxModel<PdeNameValuePair>) modSelBComboBox.getModel();
			PdeProbeStationObj obj = (PdeProbeStationObj) baseSetupMap.get(outSelBComboBox.getSelectedItem() + "");		
			nameValuePairs = obj.getValues();
		} 
		
		for (PdeNameValuePair nvp :  nameValuePairs) {
			PdeProbeValueObj value = (PdeProbeValueObj) nvp.getValue();
			// Both values must match: station 3 with module 2 selects only the option with hex 3
			// and optional hex 2.
			if (value.getHexVal() == station && value.getOptionalHexVal() == module) {
				selectedName = nvp.getName();
				break;
			}
		}
		
		for (int i = 0; i < c.getSize(); i++) {	 
			PdeNameValuePair p = c.getElementAt(i);
			if(p.getName().equals(selectedName)) {
				c.setSelectedItem(p);
				break;
			}			
		} 
	}	

	/**
	 * Selects an item in the named combo by exact name, as fillForm does with saved names; a name
	 * not in the model leaves the selection as it was.
	 */
	@SuppressWarnings("unchecked")
	private void setSelectedIndex(String comboName, String name) {
		DefaultComboBoxModel<PdeNameValuePair> c = null;
		if (comboName.equals(outSelAComboBox.getName())) {
			c = (DefaultComboBoxModel<PdeNameValuePair>) outSelAComboBox.getModel();
		} else if ( comboName.equals(outSelBComboBox.getName())) {
			c = (DefaultComboBoxModel<PdeNameValuePair>) outSelBComboBox.getModel();
		} else if ( comboName.equals(modSelAComboBox.getName())) {
			c = (DefaultComboBoxModel<PdeNameValuePair>) modSelAComboBox.getModel();
		} else if ( comboName.equals(modSelBComboBox.getName())) {
			c = (DefaultComboBoxModel<PdeNameValuePair>) modSelBComboBox.getModel();
		}
		for (int i = 0; i < c.getSize(); i++) {	 
			PdeNameValuePair p = c.getElementAt(i);
			if(p.getName().equals(name)) {
				c.setSelectedItem(p);
				break;
			}			
		} 
	}
	
	/**
	 * Reads one signal or port select field of a module and returns it right-aligned; addroffset
	 * is the station's unscaled offset index, multiplied by PORT_WIDTH here.
	 */
	private long readSigPortDefaults(String select, long addroffset, 
			boolean isSignalSelect)	throws PdeRegisterAccessException, RemoteException,
				DeviceProxyException{
		long addr = 0, basemask = 0;
		byte shift = 0;
		PdeProbeModuleObj obj = (PdeProbeModuleObj) baseSetupMap.get(select); 
		if (isSignalSelect) {
			addr = isUpdateRegisters ?
					obj.getUpdateSignalSelAddress() : obj.getSignalSelAddress();
			basemask = isUpdateRegisters ?  
					obj.getUpdateSignalSelBaseMask() : obj.getSignalSelBaseMask();
			shift = isUpdateRegisters ?
					obj.getUpdateSignalSelBitRange().Low : obj.getSignalSelBitRange().Low;			
		} else {
			addr = isUpdateRegisters ?
					obj.getUpdatePortSelAddress() : obj.getPortSelAddress();
			basemask = isUpdateRegisters ?
					obj.getUpdatePortSelBaseMask() : obj.getPortSelBaseMask();
			shift = isUpdateRegisters ?
					obj.getUpdatePortSelBitRange().Low : obj.getPortSelBitRange().Low;
		}
		addr = parentForm.getStationBaseAddress() + addr;
		// With a station base of B, a signal address of 0x10 and an offset index of 1, the read is
		// at B + 0x10 + 4096.
		long reg = device.readMmapRegisterDirect(addr + (addroffset * PORT_WIDTH));
		reg = (reg & basemask) >> shift;
		return reg;
	}

	/**
	 * Reads an output or station select field from the main or update register, relative to the
	 * station base, and returns it shifted down to bit 0.
	 */
	private long readStationDefaults(String select)
			throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
		
		PdeProbeOutputObj obj = (PdeProbeOutputObj) baseSetupMap.get(select);
		long addr = isUpdateRegisters ? obj.getUpdateRegAddress() : obj.getAddress();
		long reg = device.readMmapRegisterDirect(this.parentForm.getStationBaseAddress() +addr);	

		reg = (reg & obj.getBaseMask()) >> obj.getBitRange().Low;
		return reg;
	}	

	/**
	 * Returns the station field in slot 0 and, for station values 0 to 3, the half-station module
	 * field from the bits in halfStnBitRanges in slot 1; otherwise slot 1 stays 0.
	 */
	private long[] readStationDefaults_Sirius(String select)
			throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
		long regs[] = new long[2];		
		PdeProbeOutputObj obj = (PdeProbeOutputObj) baseSetupMap.get(select);
		long addr = isUpdateRegisters ? obj.getUpdateRegAddress() : obj.getAddress();
		long reg = device.readMmapRegisterDirect(this.parentForm.getStationBaseAddress() +addr);
		
		long tmpReg = (reg & obj.getBaseMask()) >> obj.getBitRange().Low;
		regs[0] = tmpReg;
		if (regs[0] <= 3) {
			String[] bits = halfStnBitRanges[(int) regs[0]].split(":");
			BitAddressRange range = new BitAddressRange();
			range.High = Byte.parseByte(bits[0]);
			range.Low = Byte.parseByte(bits[1]);
			// Both fields come from the same register read: for a station value of 1 the module is
			// (reg & mask of bits 5 to 4) >> 4.
			tmpReg = (reg & obj.getBaseMask(range)) >> range.Low;
			regs[1] = tmpReg;			
		}		
		return regs;
	}	
	
	/**
	 * Returns true as soon as an item equals thisItem, comparing each item cast to String.
	 */
	public boolean isInComboBox(String thisItem, JComboBox<?> comboBox) {
		  for (int i=0; i < comboBox.getItemCount(); i++) {
		    String currentItem = (String)comboBox.getItemAt( i );
		    if ( currentItem.equals( thisItem ) ) {
		      return true;
		    }
		  }
		  return false;
	}	

	/**
	 * Capella and Capella2 devices get a station combo with one entry per station, from 0 to one
	 * less than the count; other families hide the station row. Offline Capella devices get an
	 * empty combo.
	 */
	public void showStationSelection() {  
		if (device.getKey().getDeviceFamily().
				equals( PdeDevice.PdeDeviceFamily.CapellaDeviceFamily) || 
				device.getKey().getDeviceFamily().
				equals(PdeDevice.PdeDeviceFamily.Capella2DeviceFamily)) {
			if (isOffline) {
				return;
			}
			
			numStations = device.getNumStations();
			// A station count of zero is logged as a configuration error and leaves the combo
			// empty.
			if (numStations == 0) {
				PdeLogHandler.logError( PdeLogHandler.LoggerMode.BOTH, "Unable to retrieve configuration info for this device. \n" +
						"Please make sure the device has a valid device id." );
			} else {
				for (int i = 0; i < numStations; i++) {
					stationSelectComboBox.addItem((Integer) i);
				}
				stationSelectComboBox.setSelectedIndex(0);
			}
		}else {
			stationSelectComboBox.setVisible( false );
			stationSelectLabel.setVisible( false );
			stationSelectPanel.setVisible( false );
		}		
	}
	
	/**
	 * Maps the selected station number to the device family's base address table, so station 2
	 * returns the family's third base address.
	 */
	public long getStationBaseAddress() { 				
		long[] stationBaseAddresses = device.getKey().getDeviceFamily().getStationBaseAddresses();
		return stationBaseAddresses[(Integer) stationSelectComboBox.getSelectedItem()];			
	 
	}
	
}
