/*
 * Builds a Swing tab that shows and edits the bit fields of one memory-mapped probe-mode control
 * register, and lets the user read and write a separate trigger-count register. The constructor
 * builds the controls, lays them out, wires listeners, and then caches every check box, radio
 * button and text field by name. initializeForm supplies the per-name field descriptions and the
 * device. Reading decodes each control's field from the register. applySettings encodes every
 * control into one register value and writes it back once. saveSettings, saveSettingsAsTxt and
 * fillForm move control state to and from maps and text lines without touching the device.
 */
package pde.controls;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import pde.Constants;
import pde.UIConstants;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceProxy;
import pde.manager.PdeProbeModeCfgControlObj;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeRegisterAccessException;

/**
 * This class implements tab for configuring the Internal probe configuration screen
 */
public class PecInternalProbeConfigScreen  extends PecUserControlBase
{
	/**
	 * Field descriptions keyed by component name, giving register address, base mask and bit
	 * range; null until initializeForm is called.
	 */
	HashMap<String,PdeProbeModeCfgControlObj> baseSetupMap;
	/**
	 * Device used for register access; while null, refreshTab and applySettings return without
	 * doing anything.
	 */
	PdeDeviceProxy device;
	/**
	 * Cache of the editable controls keyed by their component names, filled once by cacheControls
	 * and used by setDefaults, saveSettings and fillForm.
	 */
	HashMap<String,Component> controlsMap = null;

	private JLabel hintLabel = new JLabel("Usage Hint: Check the box to enable a feature");
	private JPanel interruptPanel = new JPanel();
	private JCheckBox interrupEnableCheckBox = new JCheckBox("Interrupt on trigger");
	private JCheckBox internalOutputProbeModeCheckBox = new JCheckBox("Internal output probe mode");

	private JPanel latchDataPanel = new JPanel();
	private JRadioButton latchWaitRadioButton0 = new JRadioButton("Latch data into output data probe register immediately on trigger");
	private JRadioButton latchWaitRadioButton1 = new JRadioButton("Wait following number of cycles before latching data after trigger is detected");
	private ButtonGroup latchButtonGroup = new ButtonGroup();
	private JLabel waitCycleLabel = new JLabel("Specify wait cycle count    ");
	private JTextField waitCycleTextField = new JTextField();
	private JLabel nanoSecLabel = new JLabel("  (nanoseconds)");
	private JLabel divisibleLabel = new JLabel("    (value to be divisble by 4)");
	private JCheckBox stationRegUpdateCheckBox = new JCheckBox("Use data from Update Registers to latch data from a different source than the trigger");
	private JLabel messageLabel = new JLabel("  Goto the Output Select Tab and enable the update registers JCheckBox to set the registers");
	private JCheckBox latchDataCheckBox = new JCheckBox("Latch data on every trigger occurence    ");
	private JLabel uncheckLatchLabel = new JLabel("    (uncheck it to latch data on first trigger occurence only)");
	private JCheckBox triggerLatchResetCheckBox = new JCheckBox("Check to clear the trigger latch defined above");

	private JPanel triggerPanel = new JPanel();
	private JPanel triggerCheckboxPanel = new JPanel();
	private JCheckBox countTriggerscheckBox = new JCheckBox("Count trigger events");
	private JCheckBox externalProbeTriggerInCheckBox = new JCheckBox("External probe trigger in enable");
	private JPanel triggerTypePanel = new JPanel(); 
	private JRadioButton countTypeRadioButton0 = new JRadioButton("Count number of cycles that satisfy the trigger condition");
	private JRadioButton countTypeRadioButton1 = new JRadioButton("Count number of transitions to the trigger condition");
	private ButtonGroup triggerTypeButtonGroup = new ButtonGroup();
	private JPanel triggerCountPanel = new JPanel();
	private JTextField triggerCountTextField = new JTextField();
	private JButton rdTriggerButton = new JButton("Read");
	private JButton wrTriggerButton = new JButton("Write");

	private Font font1 = UIConstants.TABLE_HEADER_FONT;
	private Font font2 = UIConstants.SERDES_EYE_FONT_2;
	/**
	 * Owning settings form; it supplies the station base address that is added to every register
	 * offset.
	 */
	private PecProbeModeSettings parentForm = null;

	/**
	 * Constructor
	 */
	public PecInternalProbeConfigScreen( PecProbeModeSettings parent )
	{
		parentForm = parent;
		// Components must be named and built before layout, and the whole tree must exist before
		// cacheControls walks it below.
		initComponents();
		layoutComponents();
		addListeners();
		// The map is created only after layout because cacheControls walks the finished component
		// tree of this panel.
		controlsMap = new HashMap<String,Component>();
		cacheControls(this);
		// Runs last so the initial enabled state matches the default (unselected) buttons and
		// boxes.
		enableDisableControls();
	}

	/**
	 * initialize components
	 */
	private void initComponents()
	{
		// Name to be set for checkbox, radio buttons and text field
		internalOutputProbeModeCheckBox.setName("internalOutputProbeModeCheckBox");
		// These names are the keys into controlsMap and baseSetupMap, so each must match a name in
		// the setup map; an unnamed control would be cached under a null key.
		interrupEnableCheckBox.setName("interrupEnableCheckBox"); 
		latchWaitRadioButton0.setName("latchWaitRadioButton0");
		latchWaitRadioButton1.setName("latchWaitRadioButton1");
		waitCycleTextField.setName("waitCycleTextField");
		stationRegUpdateCheckBox.setName("stationRegUpdateCheckBox");
		latchDataCheckBox.setName("latchDataCheckBox");
		triggerLatchResetCheckBox.setName("triggerLatchResetCheckBox"); 
		countTriggerscheckBox.setName("countTriggerscheckBox");
		externalProbeTriggerInCheckBox.setName("externalProbeTriggerInCheckBox");
		countTypeRadioButton0.setName("countTypeRadioButton0");
		countTypeRadioButton1.setName("countTypeRadioButton1");
		triggerCountTextField.setName("triggerCountTextField");

		hintLabel.setFont(UIConstants.PROBE_USAGE_HINT_FONT); 
		internalOutputProbeModeCheckBox.setFont(font2);
		interrupEnableCheckBox.setFont(font2);
		countTriggerscheckBox.setFont(font2);
		externalProbeTriggerInCheckBox.setFont(font2);

		hintLabel.setForeground(UIConstants.CRIMSON);
		waitCycleLabel.setForeground(UIConstants.DIM_GRAY);
		divisibleLabel.setForeground(UIConstants.DIM_GRAY);
		stationRegUpdateCheckBox.setForeground(UIConstants.DIM_GRAY);
		messageLabel.setForeground(UIConstants.ROYAL_BLUE);
		latchDataCheckBox.setForeground(UIConstants.DIM_GRAY);
		uncheckLatchLabel.setForeground(UIConstants.DIM_GRAY);
		triggerLatchResetCheckBox.setForeground(UIConstants.DIM_GRAY);
		countTypeRadioButton0.setForeground(UIConstants.DIM_GRAY);
		countTypeRadioButton1.setForeground(UIConstants.DIM_GRAY); 

		interruptPanel.setBackground(UIConstants.WHITE);
		hintLabel.setBackground(UIConstants.WHITE);
		interrupEnableCheckBox.setBackground(UIConstants.WHITE);
		internalOutputProbeModeCheckBox.setBackground(UIConstants.WHITE);
		latchDataPanel.setBackground(UIConstants.WHITE_SMOKE);
		latchWaitRadioButton0.setBackground(UIConstants.WHITE_SMOKE);
		latchWaitRadioButton1.setBackground(UIConstants.WHITE_SMOKE);
		waitCycleLabel.setBackground(UIConstants.WHITE_SMOKE);
		nanoSecLabel.setBackground(UIConstants.WHITE_SMOKE);

		divisibleLabel.setBackground(UIConstants.WHITE_SMOKE);
		stationRegUpdateCheckBox.setBackground(UIConstants.WHITE_SMOKE);
		messageLabel.setBackground(UIConstants.WHITE_SMOKE);
		latchDataCheckBox.setBackground(UIConstants.WHITE_SMOKE);
		uncheckLatchLabel.setBackground(UIConstants.WHITE_SMOKE);
		triggerLatchResetCheckBox.setBackground(UIConstants.WHITE_SMOKE);
		countTriggerscheckBox.setBackground(UIConstants.WHITE);
		externalProbeTriggerInCheckBox.setBackground(UIConstants.WHITE);
		countTypeRadioButton0.setBackground(UIConstants.WHITE);
		countTypeRadioButton1.setBackground(UIConstants.WHITE);
		triggerCheckboxPanel.setBackground(UIConstants.WHITE);
		triggerTypePanel.setBackground(UIConstants.WHITE);
		triggerCountPanel.setBackground(UIConstants.WHITE);
		triggerPanel.setBackground(UIConstants.WHITE);


		// Titled, colored borders group the latch settings and the two trigger sub-panels.
		latchDataPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(UIConstants.LIGHT_GRAY),
				"Data Latch Settings", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, font1, UIConstants.ROYAL_BLUE));   
		interruptPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(UIConstants.WHITE,4), 
				BorderFactory.createLineBorder(UIConstants.LIGHT_GRAY)));
		triggerCountPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(UIConstants.LIGHT_GRAY),
				"Trigger Count Type", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, font1, UIConstants.ROYAL_BLUE));  
		triggerTypePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(UIConstants.LIGHT_GRAY),
				"Trigger Count", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, font1, UIConstants.ROYAL_BLUE)); 
		// A rounded gray outer line with a 10-pixel white inner line gives the trigger panel a
		// padded frame.
		LineBorder lineBorder = new LineBorder(UIConstants.LIGHT_GRAY, 1, true);
		LineBorder lineBorderWhite = new LineBorder(UIConstants.WHITE, 10, true);
		CompoundBorder compoundBorder = new CompoundBorder(lineBorder, lineBorderWhite);
		triggerPanel.setBorder(compoundBorder);   

		// Layout interruptPanel
		interruptPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
		interruptPanel.add(interrupEnableCheckBox);
		interruptPanel.add(internalOutputProbeModeCheckBox);

		// Create radio buttons for latching date with wait cycle or on edge
		latchButtonGroup.add(latchWaitRadioButton0);
		// The group keeps the two latch choices exclusive, so applySettings encodes at most one of
		// them.
		latchButtonGroup.add(latchWaitRadioButton1);
		waitCycleTextField.setColumns(12);

		// Layout latchDataPanel
		layoutLatchDataPanel( );

		triggerTypeButtonGroup.add(countTypeRadioButton0);
		triggerTypeButtonGroup.add(countTypeRadioButton1);
		layoutTriggerPanel( );

	}

	/**
	 * Layout  latchDataPanel components
	 */
	private void layoutLatchDataPanel( )
	{
		// One column of rows 1 to 7; the gridy of 0 set below is replaced by 1 before any
		// component is placed.
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		latchDataPanel.setLayout(gridbag); 

		constraints.anchor = GridBagConstraints.LINE_START;
		constraints.gridwidth = 1;
		constraints.gridx = 0;  
		constraints.gridy = 0;
		constraints.fill = GridBagConstraints.BOTH; 
		constraints.weightx = 1.0; 
		// Only the first row gets a 10-pixel top inset and only the last row (row 7) a 10-pixel
		// bottom inset, which pads the panel inside its border.
		constraints.insets = new Insets( 10,10,3,5);
		constraints.gridy = 1;
		gridbag.setConstraints(latchWaitRadioButton0,constraints);
		latchDataPanel.add(latchWaitRadioButton0);

		constraints.insets = new Insets( 3,10,3,5);
		constraints.gridy = 2;
		gridbag.setConstraints(latchWaitRadioButton1,constraints);
		latchDataPanel.add(latchWaitRadioButton1);

		// The wait count field shares one row with its unit and divisibility labels by using a
		// nested left-aligned flow panel.
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		panel.setBackground(UIConstants.WHITE_SMOKE);
		panel.add(waitCycleLabel);
		panel.add(waitCycleTextField);
		panel.add(nanoSecLabel);
		panel.add(divisibleLabel); 

		constraints.gridy = 3;
		gridbag.setConstraints(panel,constraints);
		latchDataPanel.add(panel);

		constraints.gridy = 4;
		gridbag.setConstraints(stationRegUpdateCheckBox,constraints);
		latchDataPanel.add(stationRegUpdateCheckBox);

		constraints.gridy = 5;
		gridbag.setConstraints(messageLabel,constraints);
		latchDataPanel.add(messageLabel); 

		// The negative left inset offsets the flow layout's default horizontal gap, so this check
		// box lines up with the rows above.
		panel = new JPanel(new FlowLayout(FlowLayout.LEADING)) 
		{ @Override public Insets getInsets() { return new Insets(0,-5,0,0); } };
		panel.setBackground(UIConstants.WHITE_SMOKE);
		panel.add(latchDataCheckBox);
		panel.add(uncheckLatchLabel);
		constraints.gridy = 6;
		gridbag.setConstraints(panel,constraints);
		latchDataPanel.add(panel);

		constraints.insets = new Insets( 3,10,10,5);
		constraints.gridy = 7;
		gridbag.setConstraints(triggerLatchResetCheckBox,constraints);
		latchDataPanel.add(triggerLatchResetCheckBox);
	}

	/**
	 * Layout components for trigger Panel
	 */
	private void layoutTriggerPanel( )
	{
		triggerCheckboxPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
		triggerCheckboxPanel.add(countTriggerscheckBox);
		triggerCheckboxPanel.add(externalProbeTriggerInCheckBox);

		// One GridBagLayout instance serves both trigger sub-panels; it keeps constraints per
		// component, and each child belongs to only one of them.
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();

		gridbag.setConstraints(triggerCountPanel,constraints);
		triggerCountPanel.setLayout(gridbag);
		gridbag.setConstraints(triggerTypePanel,constraints);
		triggerTypePanel.setLayout(gridbag);

		// Define triggerCountPanel (radio buttons)
		constraints.anchor = GridBagConstraints.LINE_START;
		constraints.gridx = 0;  
		constraints.gridy = 0;
		// Radio buttons go in rows 0 and 1 of triggerCountPanel, with 30 pixels of right padding
		// before the neighboring panel.
		constraints.insets = new Insets( 3,10,3,30);
		gridbag.setConstraints(countTypeRadioButton0,constraints);
		triggerCountPanel.add(countTypeRadioButton0);

		constraints.gridy = 1;
		gridbag.setConstraints(countTypeRadioButton1,constraints);
		triggerCountPanel.add(countTypeRadioButton1); 

		// Define triggerTypePanel(triggerCountTextfield + Buttons)
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.gridwidth = 1 ;
		// The count field spans two rows so it sits beside both the Read button (row 0) and the
		// Write button (row 1).
		constraints.gridheight = 2;
		constraints.gridx = 0;  
		constraints.gridy = 0;
		constraints.fill = GridBagConstraints.HORIZONTAL; 
		constraints.weightx = 1.0;         
		triggerCountTextField.setPreferredSize(new Dimension(100,25));
		gridbag.setConstraints(triggerCountTextField,constraints);
		triggerTypePanel.add(triggerCountTextField); 

		constraints.anchor = GridBagConstraints.FIRST_LINE_START;
		constraints.gridheight = 1;
		constraints.gridx = 1;  
		constraints.gridy = 0; 
		rdTriggerButton.setPreferredSize(new Dimension(100,25));
		gridbag.setConstraints(rdTriggerButton,constraints); 
		triggerTypePanel.add(rdTriggerButton);   

		constraints.anchor = GridBagConstraints.LAST_LINE_START;
		constraints.gridy = 1;
		wrTriggerButton.setPreferredSize(new Dimension(100,25));
		gridbag.setConstraints(wrTriggerButton,constraints);
		triggerTypePanel.add(wrTriggerButton);

		// Define triggerPanel
		gridbag = new GridBagLayout();
		constraints = new GridBagConstraints(); 
		triggerPanel.setLayout(gridbag);      

		constraints.anchor = GridBagConstraints.FIRST_LINE_START;
		// The check box row spans all three columns above the two sub-panels and the filler.
		constraints.gridwidth = 3;
		constraints.fill = GridBagConstraints.BOTH;    
		gridbag.setConstraints(triggerCheckboxPanel,constraints);
		triggerPanel.add(triggerCheckboxPanel);

		constraints.gridx = 0; 
		constraints.gridy = 1;
		constraints.gridwidth = 1;
		gridbag.setConstraints(triggerCountPanel,constraints);
		triggerPanel.add(triggerCountPanel);

		constraints.gridx = 1;
		gridbag.setConstraints(triggerTypePanel,constraints);
		triggerPanel.add(triggerTypePanel); 

		// The filler column takes all spare width and height, so the two sub-panels keep their
		// preferred size at the left.
		JPanel dummyPanel = new JPanel();
		dummyPanel.setBackground(UIConstants.WHITE);
		constraints.gridx = 2;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		gridbag.setConstraints(dummyPanel,constraints);
		triggerPanel.add(dummyPanel);
	}

	/**
	 * layout components using grid bag layout
	 */
	private void layoutComponents()
	{        
		// Stacks the hint, interrupt, latch and trigger sections in rows 0 to 3 of one stretched
		// column.
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		setLayout(gridbag);        

		constraints.fill = GridBagConstraints.BOTH; 
		constraints.weightx = 1.0;
		constraints.insets = new Insets( 10,10, 0,0);
		// REMAINDER lets the hint label end its row; the later sections are placed with explicit
		// grid positions.
		constraints.gridwidth = GridBagConstraints.REMAINDER; 
		gridbag.setConstraints(hintLabel, constraints); 
		add(hintLabel);

		constraints.gridwidth = 1;
		constraints.insets = new Insets( 10,10, 5,0); 
		constraints.gridx = 0;  
		constraints.gridy = 1;    
		gridbag.setConstraints(interruptPanel, constraints); 
		add(interruptPanel);  

		constraints.gridx = 0;  
		constraints.gridy = 2;    
		gridbag.setConstraints(latchDataPanel, constraints); 
		add(latchDataPanel); 

		constraints.gridx = 0;  
		constraints.gridy = 3;    
		gridbag.setConstraints(triggerPanel, constraints); 
		add(triggerPanel);

		// The filler row takes all vertical slack, so the sections stay at the top of the tab.
		JPanel dummyPanel = new JPanel();
		dummyPanel.setBackground(UIConstants.WHITE);
		constraints.gridx = 0;
		constraints.gridy = 4;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.fill = GridBagConstraints.BOTH;    
		gridbag.setConstraints(dummyPanel,constraints);
		add(dummyPanel); 
	}

	/**
	 * Add listerners for controls
	 */
	private void addListeners() 
	{
		// ChangeListener fires on any button-model change, such as rollover or press, not only on
		// selection; the handlers only set state, so repeated calls give the same result.
		stationRegUpdateCheckBox.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) { stationRegUpdateCheckBox_CheckedChanged(stationRegUpdateCheckBox.isSelected()); }});
		latchWaitRadioButton1.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) { latchWaitRadioButton1_CheckedChanged(latchWaitRadioButton1.isSelected()); }});
		latchDataCheckBox.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) { latchDataCheckBox_CheckedChanged(latchDataCheckBox.isSelected()); }});
		rdTriggerButton.addActionListener(new ActionListener() {
			// Any exception from reading, including a bad register address, is logged through
			// PdeLogHandler instead of escaping the event thread.
			public void actionPerformed(ActionEvent e) { try {rdTriggerButton_Click(); } catch(Exception ex) { PdeLogHandler.logError( PdeLogHandler.LoggerMode.BOTH, ex ); }}});
		wrTriggerButton.addActionListener(new ActionListener() {
			// A trigger count that is not valid hexadecimal throws from parsing and ends up logged
			// here.
			public void actionPerformed(ActionEvent e) { try {wrTriggerButton_Click();} catch(Exception ex) { PdeLogHandler.logError( PdeLogHandler.LoggerMode.BOTH, ex ); }}});  
	}


	/**
	 * Set enabled or disabled state of controls depending on the state of other controls
	 */
	private void enableDisableControls()
	{
		// The wait count can only be edited while the wait-before-latch choice is selected.
		waitCycleTextField.setEnabled(latchWaitRadioButton1.isSelected());
		// The two latch-source check boxes exclude each other; this mirrors the rule the two
		// change handlers enforce.
		latchDataCheckBox.setEnabled(!stationRegUpdateCheckBox.isSelected());
		// Nothing in this class enables the trigger latch reset check box again.
		triggerLatchResetCheckBox.setEnabled(false);
	}

	/**
	 * Cache control
	 */
	void cacheControls(Component control) 
	{
		// Walks the container tree depth first. Text fields, radio buttons and check boxes are
		// cached, and any other component is searched for children. The check on the next line
		// ends this container's walk early.
		for (Component c : ((Container)control).getComponents()) 
		{
			if( c == null) return;
			if( c instanceof JTextField || c instanceof JRadioButton || c instanceof JCheckBox) 
			{
				// A later control with the same name replaces the earlier one in the map.
				controlsMap.put(c.getName(),c);
			} 
			else 
			{
				cacheControls(c);
			}
		}
	}

	/**
	 * initialize form
	 */
	public void initializeForm(HashMap<String,PdeProbeModeCfgControlObj> setupMap, PdeDeviceProxy device)
	{
		// Stores the field descriptions and device before the refresh, because setDefaults needs
		// both.
		baseSetupMap = setupMap;
		this.device = device;

		refreshTab();
	}

	/**
	 * refresh tab , read current user settings and update controls
	 */
	public void refreshTab()
	{
		// With no device or an offline device the controls keep their current state and nothing is
		// read.
		if (device == null || device.getAccessMode() == PdeDevice.PdeDeviceAccessMode.OFFLINE)           
		{
			return;
		}

		setDefaults();       
	}

	/**
	 * set default settings on form
	 */
	private void setDefaults()
	{
		// Check the settings stored in device and update controls accordingly
		// Read the value from device and set the checkbox accordingly
		PdeProbeModeCfgControlObj obj = baseSetupMap.get(internalOutputProbeModeCheckBox.getName());
		// Every cached control is decoded from this one register. Its address is a hex offset from
		// the setup map plus the station base, so an offset of "1C" adds 28 to the base.
		long addr = Long.parseLong(obj.getRegisterAddress(),16);
		addr = parentForm.getStationBaseAddress()+addr;            
		long reg = 0;

		// Get register value for controls based on base address in configuration file
		try {
			// If this read fails, the error is logged and reg stays 0, so every control below is
			// set as if its field were zero.
			reg = device.readMmapRegisterDirect(addr);
		} catch (PdeRegisterAccessException e1) {
			Constants.LOGGER.log(Level.SEVERE, "Error!", e1);
		} catch (RemoteException e1) {
			Constants.LOGGER.log(Level.SEVERE, "Error!", e1);
		} catch (DeviceProxyException e1) {
			Constants.LOGGER.log(Level.SEVERE, "Error!", e1);
		}

		// Each control is decoded independently from the same register value, so the unspecified
		// HashMap order does not change the result.
		for(String key : controlsMap.keySet())
		{
			try
			{
				Component c = controlsMap.get(key);

				// A name missing from the setup map gives a null description; the resulting
				// exception is caught and logged below, and the other controls are still set.
				obj = baseSetupMap.get(c.getName());
				long value = getRegisterValue(obj, reg);    

				if(c instanceof JRadioButton)
				{   
					JRadioButton b = (JRadioButton)c;

					if ( c.getName().startsWith("latchWaitRadioButton"))
					{
						// The field value picks the button by name suffix: 0 selects
						// latchWaitRadioButton0, and 1 selects latchWaitRadioButton1. Any other
						// value selects neither.
						if (c.getName().equals( "latchWaitRadioButton" + Long.toString(value)))
						{
							b.setSelected(true);  
						}
					}

					else if ( c.getName().startsWith("countTypeRadioButton"))
					{
						if (c.getName().equals( "countTypeRadioButton" + Long.toString(value)))
						{
							b.setSelected(true);  
						}
					}
				}
				else if(c instanceof JCheckBox)
				{
					JCheckBox cb = (JCheckBox)c;
					// Only a field value of exactly 1 checks the box; 0, or any larger value from
					// a multi-bit field, leaves it unchecked.
					cb.setSelected(value == 1); 
				}
				else if(c instanceof JTextField)
				{
					JTextField tb = (JTextField)c;
					// Text fields show the decoded field in decimal. The trigger count field is
					// also decoded here, but it is overwritten from its own register below.
					tb.setText(Long.toString(value)); 
				}
			}
			catch(Exception ex)
			{
				Constants.LOGGER.log(Level.SEVERE, "Error:", ex);
			}
		}
		// external trigger count
		obj = baseSetupMap.get(triggerCountTextField.getName());
		addr = Long.parseLong(obj.getRegisterAddress(),16);
		addr = parentForm.getStationBaseAddress()+addr;            

		try {
			reg = device.readMmapRegisterDirect(addr);
		} catch (PdeRegisterAccessException e) {
			Constants.LOGGER.log(Level.SEVERE, "Error!", e);
		} catch (RemoteException e) {
			Constants.LOGGER.log(Level.SEVERE, "Error!", e);
		} catch (DeviceProxyException e) {
			Constants.LOGGER.log(Level.SEVERE, "Error!", e);
		}
		// Shown in hexadecimal because the Write button parses this field as hexadecimal.
		triggerCountTextField.setText( Long.toHexString(reg) ); 
	}

	/**
	 * save user settings
	 */
	public void saveSettings(HashMap<String,Object> saveSettingsMap)
	{            
		// Keys are component names. Check boxes and radio buttons are stored as "true" or "false"
		// strings and text fields as raw text, which is the format fillForm reads back.
		for ( String name : controlsMap.keySet() )
		{
			Component c = controlsMap.get(name);
			if( c instanceof JCheckBox)
			{
				saveSettingsMap.put( name, Boolean.toString(((JCheckBox) c).isSelected()) );
			}
			else if(c instanceof JRadioButton)
			{
				saveSettingsMap.put( name, Boolean.toString(((JRadioButton) c).isSelected()) );
			}
			else if(c instanceof JTextField)
			{
				saveSettingsMap.put( name, ((JTextField) c).getText() );                
			}   
		}
	}

	/**
	 * save settings into txt file
	 */
	public void saveSettingsAsTxt(List<Object> saveTxtSettingsMap)
	{
		// Lines are added in this fixed order, with readable labels written independently of the
		// component names.
		saveTxtSettingsMap.add(formatString("Internal output probe mode enabled", Boolean.toString(internalOutputProbeModeCheckBox.isSelected()) ));
		saveTxtSettingsMap.add(formatString("Enable interrupt on trigger", Boolean.toString(interrupEnableCheckBox.isSelected()).toString() ) );
		saveTxtSettingsMap.add(formatString("Enable latch data into output data probe register immediately on trigger", Boolean.toString(latchWaitRadioButton0.isSelected()) ));
		saveTxtSettingsMap.add(formatString("Enable wait number of cycles before latching data after trigger is detected", Boolean.toString(latchWaitRadioButton1.isSelected()) )); 
		saveTxtSettingsMap.add(formatString("--->Wait Cycle Count(nanoseconds)", waitCycleTextField.getText() ));               
		saveTxtSettingsMap.add(formatString("Use data from Update Registers to latch data from a different source than the trigger", Boolean.toString(stationRegUpdateCheckBox.isSelected() )));
		saveTxtSettingsMap.add(formatString("Latch data on every trigger occurence", Boolean.toString(latchDataCheckBox.isSelected()) ));
		saveTxtSettingsMap.add(formatString("Count trigger events", Boolean.toString(countTriggerscheckBox.isSelected()) ));
		saveTxtSettingsMap.add(formatString("External probe trigger in enable", Boolean.toString(externalProbeTriggerInCheckBox.isSelected()) ));         
		saveTxtSettingsMap.add(formatString("Count number of cycles that satisfy the trigger condition", Boolean.toString(countTypeRadioButton0.isSelected()) ));
		saveTxtSettingsMap.add(formatString("Count number of transitions to the trigger condition", Boolean.toString(countTypeRadioButton1.isSelected()) ));         
	}

	/**
	 * Format a label and value pair as a line of text
	 */
	private String formatString(String label, String value)
	{
		String formattedString="";

		// The label is left-justified and padded to 90 characters, and the value is
		// right-justified in 20 characters, so the values line up in a column.
		formattedString = String.format("%1$-90s", label ) + " = " + String.format("%1$20s}", value);

		return formattedString;
	}

	/**
	 * Fill form with the given settings
	 */
	public void fillForm(HashMap<String,Object> setupMap)
	{       
		// A name missing from setupMap gives null. Boolean.parseBoolean(null) is false, so the
		// control is unselected, and a text field is emptied.
		for ( String name : controlsMap.keySet() )
		{
			Component c = controlsMap.get(name);
			if( c instanceof JCheckBox) { ((JCheckBox) c).setSelected(Boolean.parseBoolean((String) setupMap.get(name) )); }
			else if( c instanceof JRadioButton) {((JRadioButton) c).setSelected(Boolean.parseBoolean((String) setupMap.get(name) )); }
			else if( c instanceof JTextField) {((JTextField) c).setText((String) setupMap.get(name) ); }
		}
		// for internal trigger , disable read and write buttons
		rdTriggerButton.setEnabled(false);
		wrTriggerButton.setEnabled(false);
	}

	/**
	 * Apply settings
	 */
	public void applySettings()
	{            
		// Encoding needs the device because the current register value is read first and only some
		// fields are changed.
		if (device == null) return;

		PdeProbeModeCfgControlObj obj;

		// check if wait value is divisble by 4 or not and if not then make it divisible by 4
		String text = waitCycleTextField.getText().trim();
		// The wait count is clamped to 262500 and then rounded toward zero to a multiple of 4. For
		// example, 1003 gives remainder 3 and becomes 1000. Non-numeric text throws
		// NumberFormatException out of this method before any register access.
		if (!text.equals(""))
		{
			int value = Integer.parseInt(text);
			if (value > 262500) value = 262500;
			int remainder = value % 4;
			if ( remainder != 0)
			{
				value = value - remainder;
			}
			waitCycleTextField.setText(Integer.valueOf(value).toString());
		}

		obj = baseSetupMap.get(internalOutputProbeModeCheckBox.getName() );
		// This is a read-modify-write: the control register is read once, every field is merged
		// into reg, and the result is written back in a single call.
		long addr = Long.parseLong(obj.getRegisterAddress(),16);
		addr = parentForm.getStationBaseAddress()+addr;
		long reg = 0;
		try {
			reg = device.readMmapRegisterDirect(addr);
		} catch (PdeRegisterAccessException e1) {
			Constants.LOGGER.log(Level.SEVERE, "Error", e1);
			// If the read fails the method stops, so a partly known register value is never
			// written.
			return;
		} catch (RemoteException e1) {
			Constants.LOGGER.log(Level.SEVERE, "Error", e1);
			return;
		} catch (DeviceProxyException e1) {
			Constants.LOGGER.log(Level.SEVERE, "Error", e1);
			return;
		} 
		int checkState = 0;
		if (internalOutputProbeModeCheckBox.isSelected()) checkState = 1;
		// Each check box is encoded as 1 when checked and 0 otherwise into its own bit range; bits
		// outside the field keep their read-back value.
		reg = updateRegisterValues(obj, checkState, reg);

		obj = baseSetupMap.get(interrupEnableCheckBox.getName() );
		checkState = 0;
		if (interrupEnableCheckBox.isSelected()) checkState = 1;
		reg = updateRegisterValues(obj, checkState, reg);

		// The latch choice is encoded as 0 or 1, matching the name-suffix decoding in setDefaults;
		// if neither button is selected, the field keeps its current value.
		if (latchWaitRadioButton0.isSelected())
		{
			obj = baseSetupMap.get(latchWaitRadioButton0.getName() );
			reg = updateRegisterValues(obj, 0, reg);
		}
		else if (latchWaitRadioButton1.isSelected()) 
		{
			obj = baseSetupMap.get(latchWaitRadioButton1.getName() );
			reg = updateRegisterValues(obj, 1, reg);
		}

		// The wait count is encoded only when waiting is selected and a count is entered; otherwise
		// its field keeps the value it already had in the register.
		if (latchWaitRadioButton1.isSelected() && !text.equals(""))
		{
			obj = baseSetupMap.get(waitCycleTextField.getName() );
			reg = updateRegisterValues(obj, Integer.parseInt(waitCycleTextField.getText().trim() ), reg);
		}

		checkState = 0;
		if (stationRegUpdateCheckBox.isSelected()) checkState = 1;
		obj = baseSetupMap.get(stationRegUpdateCheckBox.getName() );
		reg = updateRegisterValues(obj, checkState, reg);

		obj = baseSetupMap.get(latchDataCheckBox.getName() );
		checkState = 0;
		if (latchDataCheckBox.isSelected()) checkState = 1;
		reg = updateRegisterValues(obj, checkState, reg);

		obj = baseSetupMap.get(countTriggerscheckBox.getName() );
		checkState = 0;
		if (countTriggerscheckBox.isSelected()) checkState = 1;
		reg = updateRegisterValues(obj, checkState, reg);

		obj = baseSetupMap.get(externalProbeTriggerInCheckBox.getName() );
		checkState = 0;
		if (externalProbeTriggerInCheckBox.isSelected()) checkState = 1;
		reg = updateRegisterValues(obj, checkState, reg);

		// The count type is encoded the same way as the latch choice: button 0 writes 0 and button
		// 1 writes 1.
		if (countTypeRadioButton0.isSelected())
		{
			obj = baseSetupMap.get(countTypeRadioButton0.getName() );
			reg = updateRegisterValues(obj, 0, reg);
		}
		else if (countTypeRadioButton1.isSelected())
		{
			obj = baseSetupMap.get(countTypeRadioButton1.getName() );
			reg = updateRegisterValues(obj, 1, reg);
		}

		// Write to register after encoding the values for individual controls
		try {
			// The trigger count register is not part of this write; it changes only through the
			// Write button.
			device.writeMmapRegister(addr, reg);
		} catch (RemoteException e) {
			Constants.LOGGER.log(Level.SEVERE, "Error", e);
		} catch (DeviceProxyException e) {
			Constants.LOGGER.log(Level.SEVERE, "Error", e);
		} 
	}

	/**
	 * get the value for the given base address and check register value for the given control
	 */
	private long getRegisterValue(PdeProbeModeCfgControlObj obj, long regval)
	{     
		// mask register and shift to get the actual bits            
		regval &= (long) ((obj.getBaseMask()<< obj.getBitRange().Low));    
		// The mask is the base mask shifted to the field's low bit. For example, with base mask
		// 0x3, low bit 4 and register 0xB5, masking with 0x30 gives 0x30, and shifting right by 4
		// returns 3.
		regval  >>= obj.getBitRange().Low; 
		return regval;        
	}

	/**
	 * Update register value for the control based on its configuration
	 */
	private long updateRegisterValues(PdeProbeModeCfgControlObj obj, long value , long regval)
	{       
		// clear out the old value for this range            
		long mask = regval & obj.getBaseMask() <<obj.getBitRange().Low ;
		regval  &= ~(mask );   

		//get bit range and mask and shift to set the bits 
		value <<= obj.getBitRange().Low;                        
		regval |= value;                   

		return regval;
	}

	/**
	 * Event Handler for enable all update reg checkbox
	 */

	private void stationRegUpdateCheckBox_CheckedChanged(boolean checked)
	{
		// Checking this box unchecks and disables the latch-every-trigger box, so only one latch
		// source can be selected.
		latchDataCheckBox.setEnabled(!checked);
		if (checked)
		{
			latchDataCheckBox.setSelected(false);
		}
	}

	/**
	 * For selection of radio buttons
	 */
	private void latchWaitRadioButton1_CheckedChanged( boolean checked )
	{
		// Keeps the wait count editable only while the wait choice is selected, matching the
		// condition applySettings uses to encode it.
		waitCycleTextField.setEnabled(checked);
	}

	/**
	 * Event handler for the latch data checkbox
	 */
	private void latchDataCheckBox_CheckedChanged(boolean checked)
	{ 
		if (checked)
		{
			// The reverse side of the exclusion: checking latch-every-trigger clears and locks the
			// update-register box, and unchecking unlocks it.
			stationRegUpdateCheckBox.setSelected(false);
			stationRegUpdateCheckBox.setEnabled(false);
		}
		else
		stationRegUpdateCheckBox.setEnabled(true);
	}

	/**
	 * For external trigger reading
	 */
	private void rdTriggerButton_Click() throws  PdeRegisterAccessException,RemoteException, DeviceProxyException
	{
		// Reads the trigger count register directly, at its hex offset plus the station base, and
		// shows the value in hexadecimal; failures propagate to the listener, which logs them.
		PdeProbeModeCfgControlObj obj = baseSetupMap.get(triggerCountTextField.getName() );
		long addr = Long.parseLong(obj.getRegisterAddress(),16);
		addr = parentForm.getStationBaseAddress()+addr; 
		long reg = device.readMmapRegisterDirect(addr);
		triggerCountTextField.setText( Long.toHexString(reg) );
	}

	/**
	 *  For external trigger writing
	 */
	private void wrTriggerButton_Click() throws RemoteException, DeviceProxyException
	{
		// Blank or whitespace-only input is reported to the user in the UI, and nothing is
		// written.
		if (triggerCountTextField.getText().trim().equals(""))
		{
			PdeLogHandler.logError( PdeLogHandler.LoggerMode.UI, "PDE : Invalid Input Error", "Please enter a valid value for trigger count.");
			return;
		}

		PdeProbeModeCfgControlObj obj = baseSetupMap.get(triggerCountTextField.getName() );
		long addr = Long.parseLong(obj.getRegisterAddress(),16);
		addr = parentForm.getStationBaseAddress()+addr; 
		// The text is parsed as hexadecimal, so "1F" writes 31. A "0x" prefix or other non-hex
		// text throws, and the listener logs the error.
		long value = Long.parseLong(triggerCountTextField.getText().trim(),16);
		device.writeMmapRegister(addr, value);
	}
}
