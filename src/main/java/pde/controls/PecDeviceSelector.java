/*
 * Builds a two-part Swing panel for working with device files offline: the upper half picks a
 * device ID, revision, mode and file, and the lower half shows gradient buttons for the operations
 * the chosen device supports. Device IDs come from the device manager as hex strings, and picking
 * one sets off a chain of item listeners that refill the revision, mode and file combo boxes.
 * fileToDeviceMap ties each entry of the file path combo to the PdeDeviceKey that the operation
 * buttons later hand to PecFormManager. The file name and file path combos stay index-aligned, and
 * the name combo carries one extra trailing "Browse..." entry for loading a user bin file.
 * Separate entry points open bin, txt, eye-width and probe-mode files and pass the parsed data to
 * PecFormManager as offline documents. The constructor must create, lay out and wire the
 * components before it loads the device list, because that load drives the whole first cascade.
 */
package pde.controls;

import static pde.Constants.LOGGER;
import static pde.Constants.NEWLINE;
import static pde.UIConstants.BLACK;
import static pde.UIConstants.GAINSBORO;
import static pde.UIConstants.LIGHT_GOLDENROD_YELLOW;
import static pde.UIConstants.LIGHT_STEEL_BLUE;
import static pde.UIConstants.PEC_DEVICE_SELECTOR_BUTTON_FONT;
import static pde.UIConstants.PEC_DEVICE_SELECTOR_COMBO_BACKGROUND;
import static pde.UIConstants.PEC_DEVICE_SELECTOR_COMBO_FONT;
import static pde.UIConstants.PEC_DEVICE_SELECTOR_LABEL_BACKGROUND;
import static pde.UIConstants.PEC_DEVICE_SELECTOR_LABEL_FONT;
import static pde.UIConstants.SILVER;
import static pde.UIConstants.TOOL_WINDOW_HEADER_LABEL_BACKGROUND;
import static pde.UIConstants.TOOL_WINDOW_HEADER_LABEL_FONT;
import static pde.UIConstants.TOOL_WINDOW_HEADER_LABEL_FOREGROUND;
import static pde.UIConstants.WHITE;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jdesktop.swingx.autocomplete.AutoCompleteDecorator;

import pde.device.lib.IDeviceAccess;
import pde.device.lib.IDeviceAccess.IDeviceReader;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDevice.DeviceDirection;
import pde.device.lib.PdeDevice.PdeDeviceAccessMode;
import pde.device.lib.PdeDevice.PdeDeviceFamily;
import pde.device.lib.PdeDevice.PdeDeviceTypes;
import pde.device.lib.PdeDevice.PdeRegisterAccessMode;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeDeviceUtil;
import pde.device.lib.PdeEyeDiagramReader;
import pde.device.lib.PdeProbeModeConfigReader;
import pde.device.lib.PdeTxtImageReader;
import pde.editor.PexDeviceEditor;
import pde.editor.PexDeviceEditorMainFrame;
import pde.manager.DeviceOperations;
import pde.manager.PdeDeviceInfo;
import pde.manager.PdeDeviceManager;
import pde.manager.PdeMgrFactory;
import pde.utilities.PdeIllegalDeviceStructureException;
import pde.utilities.PdeLogHandler;

/**
 * Panel showing the offline Device Selector in the PDE.
 * The top section holds the Device, Revision, Mode, File Name and Location
 * combo boxes; selecting a device or revision selects its "Default" file.
 * The file name combo box also offers "Browse..." to load a user bin file.
 * The bottom section holds the offline device specific operations.
 */

public class PecDeviceSelector extends JPanel {

	private static final long serialVersionUID = -5939459939846083758L;
	private Logger logger = LOGGER;

	/**
	 * Vertical split: the top component is the selector grid from addDeviceSelectorComponents, and
	 * the bottom is the operations panel from addOperationsButtons.
	 */
	private JSplitPane splitPane;
	
	private JLabel deviceSelectorLabel;
	private JLabel deviceLabel;
	private JLabel revisionLabel;
	private JLabel modeLabel;
	private JLabel fileNameLabel;
	private JLabel filePathLabel;
	/**
	 * The five combos are chained through item listeners: the device drives revision and mode,
	 * those pick the "Default" file, and file name and file path are moved to the same index.
	 */
	private JComboBox<String> deviceCombo;
	private JComboBox<String> revisionCombo;
	private JComboBox<String> modeCombo;
	/**
	 * Holds display names plus a final "Browse..." entry; item i names the file whose full path is
	 * item i of filePathCombo.
	 */
	private JComboBox<String> fileNameCombo;
	/**
	 * Holds full paths or the literal "Default"; each item is a key into fileToDeviceMap.
	 */
	private JComboBox<String> filePathCombo;
	
	private JLabel eepromOperationsLabel;

	/**
	 * updateDeviceOperationsNodes switches the visibility of each of these buttons according to
	 * the operations the device supports.
	 */
	private JButton eepromEditorButton;
	private JButton sbrEditorButton;
	private JButton sbrHexEditorButton;
	private JButton eepromConfigButton;
	private JButton configProbeModeButton;
	private JButton serdesEyeButton;
	private JButton performanceCounterButton;
	

	/**
	 * The operation button pressed last, painted with the goldenrod gradient; null means none, and
	 * each combo listener sets it back to null when it handles a new selection.
	 */
	private JButton selectedOperationButton = null;

	/** Constructor - PecDeviceSelector
	 * Creates both Sections of the Device selector - Device Section and Eeprom Operations Section.
	 *  
	 */
	public PecDeviceSelector(PexDeviceEditorMainFrame parent) {
		// Created first because addDeviceSelectorComponents and addOperationsButtons install their
		// panels into it.
		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

		setName("deviceSelectorOffline");
		
		// Initialize components
		initComponents();

		// Add created components to the panel
		addDeviceSelectorComponents();
		addOperationsButtons();

		// Add action listeners to the components
		addActionListeners();

		// Runs after addActionListeners, so filling deviceCombo fires deviceComboListener and
		// populates the revision, mode and file combos for the first device.
		initControlPropertiesFromDb();

		// Set location of split pane divider
		splitPane.setDividerLocation(200);
		// The divider sits 200 pixels from the top, which sets the selector grid's initial height;
		// 5 is the divider thickness in pixels.
		splitPane.setDividerSize(5);

		// A plain add under BorderLayout places the split pane in CENTER, so it fills the whole
		// panel.
		setLayout(new BorderLayout());
		add(splitPane);
	}

	/** initControlPropertiesFromDb
	 * Set device selector properties as read from the Device Database.
	 *  
	 */
	public void initControlPropertiesFromDb() {

		// set default devices names
		PdeDeviceManager deviceManager = PdeMgrFactory.getInstance().getDeviceManager();
		// Copying into a new ArrayList keeps the removals below off the manager's own list;
		// remove(Object) does nothing for an ID that is not present.
		ArrayList<String> activeDeviceList = new ArrayList<String>(deviceManager.getValidDevicesList());
		
		// Hardcoded list of devices not supporting
		// Offline operations
		activeDeviceList.remove("87D0");
		activeDeviceList.remove("87A0");
		activeDeviceList.remove("87A1");
		
		activeDeviceList.remove("87B0");
		activeDeviceList.remove("87B1");
		
		activeDeviceList.remove("1006");
		activeDeviceList.remove("1007");
		activeDeviceList.remove("1008");
		activeDeviceList.remove("1009");
		activeDeviceList.remove("100A");

		activeDeviceList.remove("A024");
		activeDeviceList.remove("A032");
		activeDeviceList.remove("A048");
		activeDeviceList.remove("A084");
		activeDeviceList.remove("A080");
		activeDeviceList.remove("A096");

		// setActiveDeviceList sorts the array and selects its first entry, which starts the
		// listener cascade, so at least one device must remain after the removals.
		setActiveDeviceList(activeDeviceList.toArray(new String[]{}));
	}
	
	/** initComponents
	 * Creates and styles the JComponents for the Device Section and Operations Section.
	 *  
	 */
	private void initComponents() {
		deviceSelectorLabel = new JLabel(" DEVICE SELECTOR");
		
		deviceLabel = new JLabel(" Device ");
		revisionLabel = new JLabel(" Revision ");
		modeLabel = new JLabel(" Mode ");
		fileNameLabel = new JLabel(" File Name ");
		filePathLabel = new JLabel(" Location ");
		
		deviceCombo = new JComboBox<String>();
		revisionCombo = new JComboBox<String>();
		modeCombo = new JComboBox<String>();
		fileNameCombo = new JComboBox<String>();
		filePathCombo = new JComboBox<String>();

		eepromOperationsLabel = new JLabel(" EEPROM OPERATIONS");
		
		// The autocomplete decorator makes deviceCombo editable, which is why its editor component
		// also gets the background colour below.
		AutoCompleteDecorator.decorate(deviceCombo);
		
		deviceCombo.setFont(PEC_DEVICE_SELECTOR_COMBO_FONT);
		deviceLabel.setFont(PEC_DEVICE_SELECTOR_LABEL_FONT);
		
		fileNameCombo.setFont(PEC_DEVICE_SELECTOR_COMBO_FONT);
		fileNameLabel.setFont(PEC_DEVICE_SELECTOR_LABEL_FONT);

		filePathCombo.setFont(PEC_DEVICE_SELECTOR_COMBO_FONT);
		filePathLabel.setFont(PEC_DEVICE_SELECTOR_LABEL_FONT);

		modeCombo.setFont(PEC_DEVICE_SELECTOR_COMBO_FONT);
		modeLabel.setFont(PEC_DEVICE_SELECTOR_LABEL_FONT);

		revisionCombo.setFont(PEC_DEVICE_SELECTOR_COMBO_FONT);
		revisionLabel.setFont(PEC_DEVICE_SELECTOR_LABEL_FONT);

		deviceCombo.setBackground(PEC_DEVICE_SELECTOR_COMBO_BACKGROUND);
		deviceCombo.getEditor().getEditorComponent().setBackground(PEC_DEVICE_SELECTOR_COMBO_BACKGROUND);
		revisionCombo.setBackground(PEC_DEVICE_SELECTOR_COMBO_BACKGROUND);
		fileNameCombo.setBackground(PEC_DEVICE_SELECTOR_COMBO_BACKGROUND);
		filePathCombo.setBackground(PEC_DEVICE_SELECTOR_COMBO_BACKGROUND);
		modeCombo.setBackground(PEC_DEVICE_SELECTOR_COMBO_BACKGROUND);

		// JLabel is transparent by default, so setBackground has no visible effect until the label
		// is made opaque.
		deviceLabel.setOpaque(true);
		revisionLabel.setOpaque(true);
		modeLabel.setOpaque(true);
		fileNameLabel.setOpaque(true);
		filePathLabel.setOpaque(true);
		
		deviceLabel.setBackground(PEC_DEVICE_SELECTOR_LABEL_BACKGROUND);
		revisionLabel.setBackground(PEC_DEVICE_SELECTOR_LABEL_BACKGROUND);
		modeLabel.setBackground(PEC_DEVICE_SELECTOR_LABEL_BACKGROUND);
		fileNameLabel.setBackground(PEC_DEVICE_SELECTOR_LABEL_BACKGROUND);
		filePathLabel.setBackground(PEC_DEVICE_SELECTOR_LABEL_BACKGROUND);

		deviceLabel.setHorizontalAlignment(JLabel.RIGHT);
		revisionLabel.setHorizontalAlignment(JLabel.RIGHT);
		modeLabel.setHorizontalAlignment(JLabel.RIGHT);
		fileNameLabel.setHorizontalAlignment(JLabel.RIGHT);
		filePathLabel.setHorizontalAlignment(JLabel.RIGHT);

		deviceLabel.setBorder(BorderFactory.createLineBorder(BLACK));
		revisionLabel.setBorder(BorderFactory.createLineBorder(BLACK));
		modeLabel.setBorder(BorderFactory.createLineBorder(BLACK));
		fileNameLabel.setBorder(BorderFactory.createLineBorder(BLACK));
		filePathLabel.setBorder(BorderFactory.createLineBorder(BLACK));
		
		
		deviceSelectorLabel.setFont(TOOL_WINDOW_HEADER_LABEL_FONT);
		deviceSelectorLabel.setBackground(TOOL_WINDOW_HEADER_LABEL_BACKGROUND);
		deviceSelectorLabel.setForeground(TOOL_WINDOW_HEADER_LABEL_FOREGROUND);
		deviceSelectorLabel.setOpaque(true);
		
		eepromOperationsLabel.setFont(TOOL_WINDOW_HEADER_LABEL_FONT);
		eepromOperationsLabel.setBackground(TOOL_WINDOW_HEADER_LABEL_BACKGROUND);
		eepromOperationsLabel.setForeground(TOOL_WINDOW_HEADER_LABEL_FOREGROUND);
		eepromOperationsLabel.setOpaque(true);
		
		// The three editor buttons share one icon loaded from the classpath by the system class
		// loader; eepromConfigButton and performanceCounterButton show text only.
		eepromEditorButton = getOperationButton("EEPROM Editor", new ImageIcon(ClassLoader.getSystemResource("IconList/DeviceExplorer/PdeEepromEdit.png")));
		sbrEditorButton = getOperationButton("SBR Editor", new ImageIcon(ClassLoader.getSystemResource("IconList/DeviceExplorer/PdeEepromEdit.png")));
		sbrHexEditorButton = getOperationButton("SBR HexEditor", new ImageIcon(ClassLoader.getSystemResource("IconList/DeviceExplorer/PdeEepromEdit.png")));
		eepromConfigButton = getOperationButton("EEPROM Configuration", null);
		configProbeModeButton = getOperationButton("Configure Probe Mode", new ImageIcon(ClassLoader.getSystemResource("IconList/DeviceExplorer/PdeProbeMode.png")));
		serdesEyeButton = getOperationButton("Serdes Eye Width", new ImageIcon(ClassLoader.getSystemResource("IconList/DeviceExplorer/PdeSerdesEyeWidth.png")));
		performanceCounterButton = getOperationButton("Performance Counters", null);
		
		

	}// private void initComponents()

	
	/**
	 * Returns a button whose whole surface is filled with a vertical gradient and whose text and
	 * icon sit in a child JLabel painted on top. The colour is chosen at every repaint: silver to
	 * white normally, light goldenrod to white when it is selectedOperationButton, and light steel
	 * blue to gainsboro while hovered.
	 */
	private JButton getOperationButton(String label, ImageIcon icon) 
	{
		final Color gradientStartColor = SILVER;
		final Color gradientEndColor = WHITE;
		
		final Color hoverGradientStartColor = LIGHT_STEEL_BLUE;
		final Color hoverGradientEndColor = GAINSBORO;

		final Color selectedGradientStartColor = LIGHT_GOLDENROD_YELLOW;
		final Color selectedGradientEndColor = WHITE;
		
		// Gradient background: selected, normal, or hover colours
		JButton button = new JButton() 
		{
			protected void paintComponent(Graphics g) 
			{
				// super paints the look-and-feel background first; the fillRect below then covers
				// the full bounds, and the child label is painted afterwards, so the text stays
				// visible.
				super.paintComponent(g);
				int labelHeight = this.getHeight();
				int labelWidth = this.getWidth();
				
				// A gradient needs Graphics2D; with any other Graphics only the default look is
				// painted.
				if (g instanceof Graphics2D)
				{
					Graphics2D graphics2D = ((Graphics2D) g);
					
					// This compares against the shared field at paint time, so a button changes
					// colour only when it is repainted after the field changes, which is why the
					// mouse listeners repaint the previously selected button.
					if(this.equals(selectedOperationButton))
					{
						// The gradient runs from y 0 to y = height at x 0, so colour varies only
						// vertically: on a 30-pixel-high button the start colour is at row 0 and
						// the end colour at row 30.
						GradientPaint gradientPaint = new GradientPaint(
								0.0f, 0.0f,
								selectedGradientStartColor,
								0.0f, labelHeight,
								selectedGradientEndColor);
						graphics2D.setPaint(gradientPaint);
					}
					else
					{
						GradientPaint gradientPaint = new GradientPaint(
								0.0f, 0.0f,
								gradientStartColor,
								0.0f, labelHeight,
								gradientEndColor);
						graphics2D.setPaint(gradientPaint);
					}

					// Checked after the selected-or-normal choice so that hover wins: a selected
					// button under the mouse shows the hover gradient.
					if (this.getModel().isRollover())
					{
						GradientPaint gradientPaint = new GradientPaint(
								0.0f, 0.0f,
								hoverGradientStartColor,
								0.0f, labelHeight,
								hoverGradientEndColor);
						graphics2D.setPaint(gradientPaint);
					}
					
					graphics2D.fillRect(0, 0, labelWidth, labelHeight);
				}
				
			}//protected void paintComponent(Graphics g)
		};
		
		// The text lives in a child label rather than in the button itself, so it draws above the
		// gradient fill.
		JLabel textLabel = new JLabel(label);
		textLabel.setIcon(icon);
		textLabel.setFont(PEC_DEVICE_SELECTOR_BUTTON_FONT);
		button.add(textLabel);
		return button;
		
	}//private JButton getOperationButton()

	/** addActionListeners
	 * Adds Action and Event listeners for the combo boxes and operation buttons.
	 *  
	 */
	private void addActionListeners() {


		// The listeners are attached before any items exist, so the first setActiveDeviceList call
		// already triggers them.
		deviceCombo.addItemListener(deviceComboListener);

		revisionCombo.addItemListener(revisionComboListener);

		modeCombo.addItemListener(modeComboListener);

		fileNameCombo.addItemListener(fileNameComboListener);
		
		filePathCombo.addItemListener(filePathComboListener);
		
		// The operations start from mousePressed rather than an ActionListener, so they run on
		// press, not on release.
		eepromEditorButton.addMouseListener(eepromEditorButtonListener);
		sbrEditorButton.addMouseListener(sbrEditorButtonListener);
		sbrHexEditorButton.addMouseListener(sbrHexEditorButtonListener);
		serdesEyeButton.addMouseListener(serdesEyeButtonListener);
		

		// Popup menu listener for filePathCombo and fileNameCombo
		filePathCombo.addPopupMenuListener(new ComboBoxPopupMenuListener());
		fileNameCombo.addPopupMenuListener(new ComboBoxPopupMenuListener());

	}// private void addActionListeners()

	/** addDeviceSelectorComponents
	 * Adds components to the Device Selector Panel 
	 * one row each, JLabel on the left and JComboBox on the right.
	 */
	private void addDeviceSelectorComponents() {
		// setConstraints stores a copy of gbc, so the same constraints object is changed and
		// reused row by row, and every field set for one row carries into the next until it is
		// changed.
		JPanel panel = new JPanel();
		panel.setBackground(WHITE);
		
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();

		panel.setLayout(gridbag);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		// ipady 5 adds 5 pixels to the header's height; it is reset to 0 for the rows below.
		gbc.ipady = 5;	
		gridbag.setConstraints(deviceSelectorLabel, gbc);
		panel.add(deviceSelectorLabel);
		
		gbc.ipady = 0;
		gbc.insets = new Insets(3, 3, 3, 3);
		gbc.weightx = 0.0;
		gbc.ipadx = 3;
		gbc.fill = GridBagConstraints.BOTH;
		
		// RELATIVE makes the label the next-to-last cell of its row and REMAINDER makes the combo
		// the last, so each pair forms one row without explicit gridx or gridy.
		gbc.gridwidth = GridBagConstraints.RELATIVE;	
		gridbag.setConstraints(deviceLabel, gbc);
		panel.add(deviceLabel);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(deviceCombo, gbc);
		panel.add(deviceCombo);
		

		gbc.gridwidth = GridBagConstraints.RELATIVE;
		gridbag.setConstraints(revisionLabel, gbc);
		panel.add(revisionLabel);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(revisionCombo, gbc);
		panel.add(revisionCombo);
		
		
		gbc.gridwidth = GridBagConstraints.RELATIVE;	
		gridbag.setConstraints(modeLabel, gbc);
		panel.add(modeLabel);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(modeCombo, gbc);
		panel.add(modeCombo);
		
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		gridbag.setConstraints(fileNameLabel, gbc);
		panel.add(fileNameLabel);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(fileNameCombo, gbc);
		panel.add(fileNameCombo);
		
		gbc.gridwidth = GridBagConstraints.RELATIVE;
		gridbag.setConstraints(filePathLabel, gbc);
		panel.add(filePathLabel);
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(filePathCombo, gbc);
		panel.add(filePathCombo);
		
		// A blank panel with weighty 1 takes all extra vertical space, keeping the rows packed at
		// the top of the pane.
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weighty = 1.0;
		JPanel blankPanel = new JPanel();
		blankPanel.setBackground(WHITE);
		gridbag.setConstraints(blankPanel, gbc);
		panel.add(blankPanel);
		splitPane.setTopComponent(panel);

	}// private void addDeviceSelectorComponents()

	/** addOperationsButtons
	 * Adds Jbuttons to the Device Operations Panel 
	 * in vertical layout.  JLabel on top and then Buttons below.
	 */
	private void addOperationsButtons() {
		
		// Every component keeps REMAINDER width, so each one sits on its own row in the order it
		// is added: header, then the buttons from configuration to performance counters.
		JPanel panel = new JPanel();
		panel.setBackground(WHITE);

		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();

		panel.setLayout(gridbag);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.ipady = 5;	
		gridbag.setConstraints(eepromOperationsLabel, gbc);
		panel.add(eepromOperationsLabel);
		
		gbc.ipady = 0;
		
		
		
		gridbag.setConstraints(eepromConfigButton, gbc);
		panel.add(eepromConfigButton);
		
		gridbag.setConstraints(eepromEditorButton, gbc);
		panel.add(eepromEditorButton);
		
		gridbag.setConstraints(sbrEditorButton, gbc);
		panel.add(sbrEditorButton);
		
		gridbag.setConstraints(sbrHexEditorButton, gbc);
		panel.add(sbrHexEditorButton);
		
		gridbag.setConstraints(serdesEyeButton, gbc);
		panel.add(serdesEyeButton);

		gridbag.setConstraints(performanceCounterButton, gbc);
		panel.add(performanceCounterButton);
		
		
		// The same filler as in the selector grid pushes the buttons to the top.
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weighty = 1.0;
		JPanel blankPanel = new JPanel();
		blankPanel.setBackground(WHITE);
		gridbag.setConstraints(blankPanel, gbc);
		panel.add(blankPanel);
		
		splitPane.setBottomComponent(panel);


	}// private void addOperationsButtons()
	
	// Action listener for deviceCombo
	transient ItemListener deviceComboListener = new ItemListener()
	{
		public void itemStateChanged(ItemEvent ie) 
		{
			// Only SELECTED events are handled; each change also sends a DESELECTED event for the
			// old item, which is ignored.
			if (ie.getStateChange() == ItemEvent.SELECTED) 
			{
				PdeDeviceManager deviceManager = PdeMgrFactory.getInstance().getDeviceManager();
				String deviceName = (String) deviceCombo.getSelectedItem();
				// The combo holds hex strings, so "1A" parses to 26; a null selection leaves -1,
				// and that value is passed to the manager unchanged.
				int deviceNumber = -1;
				if(deviceName != null)
				{
					deviceNumber = Integer.parseInt(deviceName, 16);
				}
				// Refilling revisionCombo can fire revisionComboListener before the modes are
				// replaced, which is why that listener has a fallback for an empty mode. A failure
				// in any of the three manager calls is logged, and the steps below still run on
				// whatever the combos then hold.
				try 
				{
					setActiveRevisionList(deviceManager.getDeviceRevisionStrings(deviceNumber));
					deviceManager.loadProperties(deviceNumber, PecDeviceSelector.this);
					updatedDeviceModes(deviceManager.deviceModes(deviceNumber));

				} catch (Exception e1)
				{
					LOGGER.log(Level.WARNING,"Error",e1);
				}

				// Index 0 is selected explicitly before updateFileLocations, which parses the
				// selected revision and mode; each combo must hold at least one item here.
				revisionCombo.setSelectedIndex(0);
				modeCombo.setSelectedIndex(0);

				updateFileLocations();

				// The operations are only logged here, at FINEST.
				for (DeviceOperations ops : getCurrentOperations()) 
				{
					logger.finest("Supported op for " + deviceName + " : " + ops.toString());
				}//for(DeviceOperations ops : getCurrentOperations())
				
				selectedOperationButton = null;
				
			}//if (ie.getStateChange() == ItemEvent.SELECTED)
			
			
		}//public void itemStateChanged(ItemEvent ie) {

	};//transient ItemListener deviceComboListener = new ItemListener() {
	
	// Action listener for revisionCombo
		transient ItemListener revisionComboListener = new ItemListener()
		{
			public void itemStateChanged(ItemEvent ie) 
			{
				
				if (ie.getStateChange() == ItemEvent.SELECTED) 
				{
					// Both combos hold hex strings, so revision "B" becomes 11; a missing
					// selection leaves -1.
					String deviceComboValue = (String) deviceCombo.getSelectedItem();
					String revisionComboValue = (String) revisionCombo.getSelectedItem();

					int number = -1;
					int rev  = -1;
					if(deviceComboValue != null)
					{
						number = Integer.parseInt(
								(String) deviceCombo.getSelectedItem(), 16);
					}

					if(revisionComboValue != null)
					{
						rev = Integer.parseInt(
								(String) revisionCombo.getSelectedItem(), 16);
					}

					// Invalid is a placeholder that one of the branches below always replaces.
					PdeDevice.DeviceDirection dir = PdeDevice.DeviceDirection.Invalid;

					if(modeCombo.getSelectedItem() != null)
					{
						// Mode items are the enum constant names written by updatedDeviceModes, so
						// valueOf maps them back; any other text throws IllegalArgumentException.
						dir = Enum.valueOf(PdeDevice.DeviceDirection.class, (String) modeCombo.getSelectedItem());
					}
					else
					{
						// No mode selected: these devices default to Forward, all others to Regular
						if(number != 0x8114 && number != 0x8111 && number != 0x8112)
						{
							dir = PdeDevice.DeviceDirection.Regular;
						}
						else
						{
							dir = PdeDevice.DeviceDirection.Forward;
						}
					}

					PdeDeviceManager deviceManager = PdeMgrFactory.getInstance().getDeviceManager();

					// The first default key whose direction, ID and revision all match becomes the
					// "Default" entry; if none matches, "Default" keeps its earlier key. Example:
					// device "1A", revision "B" and mode Forward match a key with ID 26, revision
					// 11 and direction Forward.
					ArrayList<PdeDeviceKey> offlineKeys = deviceManager.getDefaultDeviceKeyList();

					for(PdeDeviceKey key : offlineKeys)
					{
						if( key.getDirection().equals(dir) && 
								key.getPciDeviceId() == number &&
								key.getPciRevision() == rev)
						{
							fileToDeviceMap.put("Default", key);
							break;
						}
					}
					
					// The file listeners run only if this actually changes the selection;
					// re-selecting the item that is already chosen sends no item event.
					fileNameCombo.setSelectedItem("Default");
					filePathCombo.setSelectedItem("Default");
					
					
					selectedOperationButton = null;

				}

			}

		};
		
		transient ItemListener fileNameComboListener = new ItemListener()
		{
			public void itemStateChanged(ItemEvent ie) 
			{
				if (ie.getStateChange() == ItemEvent.SELECTED) 
				{
					// Index and text are read before anything else changes, because the cascades
					// below reset both file combos to "Default".
					int selectedIndex = fileNameCombo.getSelectedIndex();
					String selectedItem = (String) fileNameCombo.getSelectedItem();
					// "Browse..." is the last name item and has no path counterpart, so it opens
					// the chooser and skips the syncing below.
					if(selectedItem == "Browse...")
					{
						browseBinFile();
						return;
					}
					
					// Moving filePathCombo to the same index keeps the pair aligned; the selected
					// path is then the map key for this file's device key.
					filePathCombo.setSelectedIndex(selectedIndex);
					PdeDeviceKey key = fileToDeviceMap.get((String) filePathCombo.getSelectedItem());
					
					boolean found = false;
					int deviceIndex = -1;
					int revIndex = -1;
					// Searches deviceList for the key's ID and then that device's revision strings
					// for its revision. Integer.toHexString gives lower case without leading
					// zeros, so 26 becomes "1a" and matches "1A" through equalsIgnoreCase, but it
					// would not match "01A".
					for(int d = 0;d < deviceList.length && found == false;d++)
					{
						String dev = deviceList[d];
						if(dev.equalsIgnoreCase(Integer.toHexString(key.getPciDeviceId())))
						{
							
							try {
								String[] revisions = PdeMgrFactory.getInstance().getDeviceManager().getDeviceRevisionStrings(key.getPciDeviceId());
								for(int r = 0;r < revisions.length && found == false;r++)
								{
									if(revisions[r].equalsIgnoreCase(Integer.toHexString(key.getPciRevision())))
									{
										found = true;
										deviceIndex = d;
										revIndex = r;
									}
								}
							} 
							catch (Exception ex) 
							{
								LOGGER.log(Level.WARNING,"Error",ex);
							}
							
							
							// A device that matches with no matching revision is logged as a
							// warning carrying the key's full name; both indices then stay -1.
							if(found == false)
							{
								String msg = String.format("Unable to find device file for key: {%s}", key.getFullName());
								try {
									throw new Exception(msg);
								} 
								catch (Exception ex) 
								{
									LOGGER.log(Level.WARNING,"Error",ex);
								}
								
							}
							
						}
						
						
						
					}
					// Selecting the device and revision fires their listeners, which reset the
					// file combos to "Default"; an index of -1 makes JComboBox clear the selection
					// instead.
					deviceCombo.setSelectedIndex(deviceIndex);
					revisionCombo.setSelectedIndex(revIndex);
					// Selecting the key's direction in modeCombo can fire modeComboListener, which
					// again selects "Default".
					updateModeForKey(key);
					// Restores the user's file at the saved index, undoing the reset to "Default"
					// made by the listeners fired above.
					fileNameCombo.setSelectedIndex(selectedIndex);
					filePathCombo.setSelectedIndex(selectedIndex);

					selectedOperationButton = null;
					
				}
				
				
			}
			
		};
		
		// Action listener for filePathCombo
		transient ItemListener filePathComboListener = new ItemListener()
		{
			// Mirrors fileNameComboListener from the path side: the selected path is the map key
			// directly, and this combo has no "Browse..." entry.
			public void itemStateChanged(ItemEvent ie) 
			{
				if (ie.getStateChange() == ItemEvent.SELECTED) 
				{
					int selectedIndex = filePathCombo.getSelectedIndex();
					String selectedItem = (String) filePathCombo.getSelectedItem();
					
					PdeDeviceKey key = fileToDeviceMap.get(selectedItem);
					
					boolean found = false;
					int deviceIndex = -1;
					int revIndex = -1;
					PdeDeviceManager devMgr = PdeMgrFactory.getInstance().getDeviceManager();
					for(int d = 0;d < deviceList.length && found == false;d++)
					{
						String dev = deviceList[d];
						int devNumber = key.getPciDeviceId();
						if(dev.equalsIgnoreCase(Integer.toHexString(devNumber)))
						{
							
							
							try {
								String[] revisions = devMgr.getDeviceRevisionStrings(devNumber);
								for(int r = 0;r < revisions.length && found == false;r++)
								{
									if(revisions[r].equalsIgnoreCase(Integer.toHexString(key.getPciRevision())))
									{
										found = true;
										deviceIndex = d;
										revIndex = r;
									}
								}
							} 
							catch (Exception ex) 
							{
								LOGGER.log(Level.WARNING,"Error",ex);
							}
							
							
							if(found == false)
							{
								String msg = String.format("Unable to find device file for key: {%s}", key.getFullName());
								try {
									throw new Exception(msg);
								} 
								catch (Exception ex) 
								{
									LOGGER.log(Level.WARNING,"Error",ex);
								}
								
							}
							
						}
						
						
						
					}
					deviceCombo.setSelectedIndex(deviceIndex);
					revisionCombo.setSelectedIndex(revIndex);
					updateModeForKey(key);
					
					// Both combos go back to the saved index after the device, revision and mode
					// cascades have reset them.
					fileNameCombo.setSelectedIndex(selectedIndex);
					filePathCombo.setSelectedIndex(selectedIndex);
					
					selectedOperationButton = null;
					
				}
				
				
			}
			
		};

		// Action listener for modeCombo
		transient ItemListener modeComboListener = new ItemListener()
		{
			public void itemStateChanged(ItemEvent ie) 
			{

				if (ie.getStateChange() == ItemEvent.SELECTED) 
				{
					// The map stays empty until updateFileLocations first fills it, and
					// deviceComboListener refills the modes before making that call, so on the
					// very first device selection this returns early.
					if (fileToDeviceMap.size() == 0) {
						return;
					}

					// Unlike the revision listener, this parses without null checks, so a device
					// and a revision must already be selected.
					int number = Integer.parseInt(
							(String) deviceCombo.getSelectedItem(), 16);
					int rev = Integer.parseInt(
							(String) revisionCombo.getSelectedItem(), 16);

					PdeDevice.DeviceDirection dir = PdeDevice.DeviceDirection.Invalid;

					// Replaces the Invalid placeholder with the enum constant named by the
					// selected mode.
					dir = Enum.valueOf(PdeDevice.DeviceDirection.class, (String) modeCombo.getSelectedItem());
					
					PdeDeviceManager deviceManager = PdeMgrFactory.getInstance().getDeviceManager();
					ArrayList<PdeDeviceKey> offlinKeys = deviceManager.getDefaultDeviceKeyList();

					for(PdeDeviceKey key : offlinKeys)
					{
						// The revision listener compares directions with equals and this one with
						// ==; for enum constants both test identity.
						if( key.getDirection() == dir && 
								key.getPciDeviceId() == number &&
								key.getPciRevision() == rev)
						{
							fileToDeviceMap.put("Default", key);
							break;
						}
					}
					fileNameCombo.setSelectedItem("Default");
					filePathCombo.setSelectedItem("Default");
					
					selectedOperationButton = null;
					
					
					
				}
			}
		};

	/**
	 * Each operation listener opens its operation first, then moves the highlight to its own
	 * button and repaints the previously highlighted one so that it drops the goldenrod gradient.
	 */
	transient MouseListener eepromEditorButtonListener = new MouseAdapter() {
		public void mousePressed(MouseEvent event) 
		{
			// openEepromEditor works from the current combo selections, not from anything stored
			// with this button.
			openEepromEditor(DeviceOperations.EepromEditor);
			JButton lastSelectedButton = selectedOperationButton;
			selectedOperationButton = eepromEditorButton;

			if (lastSelectedButton != null) 
			{
				lastSelectedButton.repaint();
			}
			
		}// public void mousePressed(MouseEvent event)
	}; 
	/**
	 * Same pattern as the EEPROM editor listener, for the SBR editor.
	 */
	transient MouseListener sbrEditorButtonListener = new MouseAdapter()
	{
		
		public void mousePressed(MouseEvent event) 
		{
			openEepromEditor(DeviceOperations.SbrEditor);

			JButton lastSelectedButton = selectedOperationButton;
			selectedOperationButton = sbrEditorButton;

			if (lastSelectedButton != null) 
			{
				lastSelectedButton.repaint();
			}
			
		}// public void mousePressed(MouseEvent event)


	}; 
	
	/**
	 * Same pattern, for the SBR hex editor.
	 */
	transient MouseListener sbrHexEditorButtonListener = new MouseAdapter()
	{
		public void mousePressed(MouseEvent event) 
		{
			openEepromEditor(DeviceOperations.SbrHexEditor);
			
			JButton lastSelectedButton = selectedOperationButton;
			selectedOperationButton = sbrHexEditorButton;
			

			if (lastSelectedButton != null) 
			{
				lastSelectedButton.repaint();
			}
			
		}// public void mousePressed(MouseEvent event)
	}; 
	
	/**
	 * Same pattern, for the serdes eye width operation.
	 */
	transient MouseListener serdesEyeButtonListener = new MouseAdapter()
	{
		
		public void mousePressed(MouseEvent event) 
		{
			openEepromEditor(DeviceOperations.SerdesEyeWidth);

			JButton lastSelectedButton = selectedOperationButton;
			selectedOperationButton = serdesEyeButton;

			if (lastSelectedButton != null) 
			{
				lastSelectedButton.repaint();
			}
			
		}// public void mousePressed(MouseEvent event)


	}; 

	// ======= All Getters and Setters ======//

	private String[] deviceList;

	public String[] getActiveDeviceList() {
		return deviceList;
	}

	/**
	 * Sorts the caller's array in place, so getActiveDeviceList returns the same sorted array and
	 * deviceList indexes match deviceCombo indexes, which the file listeners rely on. For example
	 * {"A0","1B"} becomes {"1B","A0"}. A null value is stored but leaves the combo untouched.
	 */
	public void setActiveDeviceList(String[] value) {
		deviceList = value;
		if (deviceList != null) 
		{
			Arrays.sort(deviceList);
			deviceCombo.removeAllItems();
			for (String s : deviceList) 
			{
				deviceCombo.addItem(s);
			}
			// Makes the first device the selection; an empty array makes this throw
			// IllegalArgumentException.
			deviceCombo.setSelectedIndex(0);
		}
	}// public void setActiveDeviceList(String[] value)

	private String[] revisionList;

	public String[] getActiveRevisionList() {
		return revisionList;
	}

	/**
	 * Replaces every revision without sorting, so the combo order follows the manager's array,
	 * matching the indexes the file listeners compute from getDeviceRevisionStrings; null leaves
	 * the combo as it was.
	 */
	public void setActiveRevisionList(String[] value) 
	{
		revisionList = value;
		if (revisionList != null) 
		{
			revisionCombo.removeAllItems();
			for (String s : revisionList) 
			{
				revisionCombo.addItem(s);
			}
		}
	}// public void setActiveRevisionList(String[] value)

	/**
	 * The table from the last txt file opened by openTxtFile; an empty 0x0 array until then.
	 */
	private Object[][] txtOfflineData = new Object[0][0];

	public Object[][] getOfflineData() 
	{
		return txtOfflineData;
	}

	/**
	 * Map that maps the list of files and the device the files belong to.
	 */
	private HashMap<String, PdeDeviceKey> fileToDeviceMap = new HashMap<String, PdeDeviceKey>();

	/**
	 * Map that has the key of the user loaded bin files and their corresponding device keys
	 */
	private HashMap<String, PdeDeviceKey> userBinFilesMap = new HashMap<String, PdeDeviceKey>();
	
	/**
	 * Set through setCurrentOperations; decides which operation buttons are visible.
	 */
	private DeviceOperations[] operationsSupported;

	/**
	 * Fills modeCombo with enum names and disables it when the only mode is Regular, since there
	 * is then nothing to choose: [Regular] disables it, [Regular, Forward] enables it.
	 */
	protected void updatedDeviceModes(PdeDevice.DeviceDirection[] modes) 
	{
		
		modeCombo.removeAllItems();
		for (PdeDevice.DeviceDirection dir : modes) 
		{
			modeCombo.addItem(dir.toString());
		
		}
		
		if((modes.length == 1) && (modes[0] == PdeDevice.DeviceDirection.Regular) )
		{
			modeCombo.setEnabled(false);
		}
		else
		{
			modeCombo.setEnabled(true);
		}
	}//protected void updatedDeviceModes(PdeDevice.DeviceDirection[] modes)

	/**
	 * Rebuilds both file combos for the selected device, revision and mode. The map is refreshed
	 * from the manager's default keys, then the combos get "Default", each user bin file
	 * registered by addNewBin, and finally "Browse...". A device, revision and mode must be
	 * selected.
	 */
	public void updateFileLocations() {
		// Remove previous items from the filename and filePath combo boxes
		fileNameCombo.removeAllItems();
		filePathCombo.removeAllItems();


		if (deviceList != null) {
			int deviceNumber = Integer.parseInt(
					(String) deviceCombo.getSelectedItem(), 16);
			int deviceRevision = Integer.parseInt(
					(String) revisionCombo.getSelectedItem(), 16);
			PdeDevice.DeviceDirection dir = PdeDevice.DeviceDirection.Regular;

			// A blank mode item keeps Regular; any other item must be an enum constant name.
			if (!((String) modeCombo.getSelectedItem()).trim().equals("")) {
				dir = Enum.valueOf(PdeDevice.DeviceDirection.class,
						(String) modeCombo.getSelectedItem());
			}

			String fileName = (String) fileNameCombo.getSelectedItem();
			PdeDeviceManager deviceManager = PdeMgrFactory.getInstance()
					.getDeviceManager();
			ArrayList<PdeDeviceKey> devKeyList = deviceManager
					.getDefaultDeviceKeyList();

			// Choose the default file depending upon device keys
			// and add all the list of files to perform operations on.
			for (PdeDeviceKey key : devKeyList) {
				if (key.getDirection().equals(dir)
						&& key.getPciDeviceId() == deviceNumber
						&& key.getPciRevision() == deviceRevision
						&& fileName == "Default") {
					fileToDeviceMap.put("Default", key);
				} else {
					fileToDeviceMap.put(key.getDeviceLocation(), key);
				}//else

			}// for (PdeDeviceKey key : devKeyList)

			// Both combos start with "Default", so index 0 is the default file in each.
			addFileInfoToList("Default", "Default");
			
			// User bin files survive a device change because they are kept in userBinFilesMap and
			// re-added here, in HashMap order, which is unspecified.
			Iterator<String> offlineKeysIter = userBinFilesMap.keySet().iterator();
			while(offlineKeysIter.hasNext() )
			{
				PdeDeviceKey key = userBinFilesMap.get(offlineKeysIter.next()) ;
				fileToDeviceMap.put(key.getDeviceLocation(), key);
				File deviceFile = new File(key.getDeviceLocation());
				addFileInfoToList(deviceFile.getName(),key.getDeviceLocation());
			}

			// Add the Browse option to load any bin file
			fileNameCombo.addItem("Browse...");
			
		}//if (deviceList != null) 
		
		// Make the default File as the selected file on {device-rev} selection
		fileNameCombo.setSelectedIndex(0);
		// Index 0 is the "Default" entry added above.
		filePathCombo.setSelectedIndex(0);
	}//public void updateFileLocations() 
	
	/**
	 * Inserts the name just before a trailing "Browse..." entry, or at the end when there is none,
	 * and appends the path, so name i and path i stay paired. On an empty combo, getElementAt(-1)
	 * returns null from the default model and the name goes in at 0. Example: names [Default,
	 * Browse...] and paths [Default] become [Default, a.bin, Browse...] and [Default, /x/a.bin].
	 */
	public void addFileInfoToList(String fileName, String filePath)
	{
		int i = fileNameCombo.getItemCount();
		Object o = fileNameCombo.getModel().getElementAt(i - 1);
		if (o != null && o.equals("Browse..."))		
		{
			fileNameCombo.insertItemAt(fileName, fileNameCombo.getItemCount()-1);
		}
		else 
		{
			fileNameCombo.insertItemAt(fileName, i);
		}
				
		filePathCombo.addItem(filePath);
		
	}//public void addFileInfoToList(String fileName, String filePath)
	

	/**
	 * Selects the first mode entry whose text equals the key's direction name; if that mode is not
	 * listed, the selection is left unchanged.
	 */
	protected void updateModeForKey(PdeDeviceKey key) 
	{
		boolean found = false;
		for(int i = 0;i < modeCombo.getItemCount() && found == false;i++)
		{
			if(key.getDirection().toString().equals(modeCombo.getItemAt(i)))
			{
				found = true;
				modeCombo.setSelectedIndex(i);
			}
		}
		
	}//protected void updateModeForKey(PdeDeviceKey key) 

	/**
	 * Asks for an existing .bin file, then for its target device through PecEepromBrowseDialog,
	 * and opens it under a key built from that device's key with the file's name and path.
	 * Cancelling either dialog only logs, and an exception while opening is logged at INFO.
	 */
	void browseBinFile() 
	{
		PdeFileChooser dlg = new PdeFileChooser();
		FileNameExtensionFilter filter = new FileNameExtensionFilter(
			    "Bin Files (*.bin)|*.bin", "bin");
		dlg.setFileFilter(filter);
		dlg.setDialogTitle("Open bin file");
		// With the accept-all filter turned off, only .bin files are offered.
		dlg.setAcceptAllFileFilterUsed(false); 

		int returnVal = dlg.showOpenDialog(
				PexDeviceEditor.mainFrame);
		if (returnVal == JFileChooser.APPROVE_OPTION)
		{
			// A typed name that does not exist is reported in the UI, and nothing else happens.
			if (!dlg.getSelectedFile().exists()) 
			{
				PdeLogHandler.log(
						Level.INFO,
						PdeLogHandler.LoggerMode.UI,
						"The file specified is invalid, please select the right file.");
				return;
			}//if (!dlg.getSelectedFile().exists())

			// The path becomes the key's location and map key; the name becomes its DDB file name
			// and part of the dialog title.
			String filePath = dlg.getSelectedFile().getPath();
			String fileName = dlg.getSelectedFile().getName();
			logger.finest("Opening: " + filePath + ".");
			
			PecEepromBrowseDialog browseDialog = new PecEepromBrowseDialog();
			browseDialog.setTitle("Select Target Device for File : " + fileName);
			browseDialog.setShowOfflineDevices(true);
			try 
			{	
				// Any result other than OK leaves everything unchanged.
				PecEepromBrowseDialog.DialogResult res = browseDialog.showEepromDailog();
				if (res == PecEepromBrowseDialog.DialogResult.OK) 
				{
					PdeDeviceKey deviceKey = browseDialog.getSelectedDevice();

					PdeDeviceKey newKey = new PdeDeviceKey(deviceKey);
					newKey.setDdbFileName(fileName);
					newKey.setDeviceLocation(filePath);
					
					openBinFile(newKey,filePath);
					
				}//if (res == PecEepromBrowseDialog.DialogResult.OK)
			}//try 
			catch(Exception ne)
			{
				// Hides a status box that openBinFile may have left open before logging the
				// failure.
				if(PecFormManager.getMgr().isStatusMessageBoxVisible())
				{
					PecFormManager.getMgr().showStatusMessageBox(false);
				}

				logger.log(Level.INFO, "Error opening device file - " + filePath,ne);
			}

		}//if (returnVal == JFileChooser.APPROVE_OPTION) 
		else
		{
			logger.finest("File open command cancelled by user.");
		}

	}//void browseBinFile()

	/**
	 * Opens an operation document for the file in filePathCombo, whose map entry supplies the key;
	 * the device number comes from the manager's info object and the revision from revisionCombo.
	 * A device, a revision and a mapped file path must all be selected.
	 */
	private void openEepromEditor(DeviceOperations op) 
	{
		int deviceNumber = Integer.parseInt((String) deviceCombo.getSelectedItem(), 16);
		int deviceRevision = Integer.parseInt((String) revisionCombo.getSelectedItem(), 16);
		
		PdeDeviceKey deviceKey = fileToDeviceMap.get((String) filePathCombo.getSelectedItem());
		PdeDeviceInfo devInfo = (PdeDeviceInfo) (PdeMgrFactory.getInstance().getDeviceManager().getObjectByKey(Integer.toHexString(deviceNumber)));
		String direction = "";

		// Regular adds no suffix; any other direction is appended as "-Name".
		if(deviceKey.getDirection() != PdeDevice.DeviceDirection.Regular)
		{
			direction = "-" + deviceKey.getDirection().toString();
		}
		// Only the last path element goes into the title; for "Default" that is the text Default
		// itself.
		File selectedFile = new File((String) filePathCombo.getSelectedItem());
		// Example title: file a.bin, device number 26, revision 11 and direction Forward give
		// "<description> a.bin {1A-B-Forward}", with upper-case hex.
		String deviceOperationText = op.getOperationDescription()
										+ " " + selectedFile.getName()
										+" {"
										+ Integer.toHexString(devInfo.getNumber()).toUpperCase()
										+ "-"
										+ Integer.toHexString(deviceRevision).toUpperCase()
										+ direction
										+ "}";
		try
		{
			LOGGER.fine("OPEN EEPROM EDITOR FOR... " + deviceKey.getFullUserName() );
			// Failures are reported to both the log and the UI, and the caller continues normally.
			PecFormManager.getMgr().deviceOperationSelected(deviceKey, op, deviceOperationText, PdeDeviceAccessMode.OFFLINE, null);
		} 
		catch (Exception oe) 
		{
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE Error", "Error opening " + op.toString(), oe);
		}
	}//private void openEepromEditor()

	/**
	 * Opens a binary file in offline mode
	 * @param deviceKey
	 * @param fileName
	 * @throws Exception
	 */
	public void openBinFile(PdeDeviceKey deviceKey, String fileName) throws Exception 
	{
		LOGGER.fine("Opening bin file: " + deviceKey.getDdbFileName() );
		
		PecFormManager.getMgr().setStatusMessageBoxTitle("Opening Bin File...");
		PecFormManager.getMgr().setStatusMessageBoxMessage("Opening   : " + fileName + NEWLINE + " As Device : " + deviceKey.getFullName());
		// The status box stays up while openDevice runs and is hidden right after; an exception
		// from openDevice skips the hide and reaches the caller, which browseBinFile handles.
		PecFormManager.getMgr().showStatusMessageBox(true,100);
		
		PecFormManager.getMgr().openDevice(deviceKey);
		
		
		PecFormManager.getMgr().showStatusMessageBox(false);
		
		// The three Atlas families get the SBR editor and every other family the EEPROM editor;
		// openEepromEditor reads the combos, so they must already select this file.
		if(deviceKey.getDeviceFamily() == PdeDeviceFamily.AtlasDeviceFamily ||
				deviceKey.getDeviceFamily() == PdeDeviceFamily.Atlas2DeviceFamily ||
				deviceKey.getDeviceFamily() == PdeDeviceFamily.Atlas2LLCDeviceFamily)
		{
			openEepromEditor(DeviceOperations.SbrEditor);
		}
		else
		{
			openEepromEditor(DeviceOperations.EepromEditor);
		}
	}

	// ======== Sets the data of the form using the data from the txt file
	public void openTxtFile(PdeDeviceKey deviceKey, final String filePath) 
	{
		// Reads a txt image whose first column holds, by row: 0 ID, 1 revision and 2 vendor in
		// hex; 3 device type name; 4 device number, 5 bus, 6 function and 7 slot in decimal; 8
		// location; 9 direction name; and in single mode 11 the register access mode. A comma in
		// row 0 means two devices to compare, and a row 1 starting with "Sample#" means probe
		// trace data.
		PdeTxtImageReader iReader = new PdeTxtImageReader(filePath);
		PdeDevice dev = null;
		DeviceOperations deviceOperation = DeviceOperations.None;
	
		// dev is null, so openDevice gets no device object; the reader is closed right after a
		// successful open, and its data is read afterwards.
		if (iReader.openDevice(dev) == IDeviceAccess.PdeDeviceAccessStatus.SUCESS)
		{
			iReader.closeDevice();
			
			PecFormManager.getMgr().setStatusMessageBoxTitle("Opening Txt File...");
			PecFormManager.getMgr().setStatusMessageBoxMessage("Opening   : " + filePath + NEWLINE);
			PecFormManager.getMgr().setStatusMessage("Opening   : " + filePath);
			PecFormManager.getMgr().showStatusMessageBox(true,100);
			
			Object[][] data = iReader.getData();
			// Row 0 is split first to tell compare mode from single mode.
			String[] tmpArr = data[0][0].toString().split(",");
			if (tmpArr.length > 1) // device compare mode
			{
				// Example: row 0 "1A,1B" gives key0 ID 26 and key1 ID 27; each later row is split
				// the same way, so every row must hold two comma-separated values.
				PdeDeviceKey key0 = new PdeDeviceKey();
				PdeDeviceKey key1 = new PdeDeviceKey();
				key0.setPciDeviceId(Integer.parseInt(tmpArr[0], 16));
				key1.setPciDeviceId(Integer.parseInt(tmpArr[1], 16));
				tmpArr = data[1][0].toString().split(",");
				key0.setPciRevision(Integer.parseInt(tmpArr[0], 16));
				key1.setPciRevision(Integer.parseInt(tmpArr[1], 16));
				tmpArr = data[2][0].toString().split(",");
				key0.setChipVendorId(Integer.parseInt(tmpArr[0], 16));
				key1.setChipVendorId(Integer.parseInt(tmpArr[1], 16));
				tmpArr = data[3][0].toString().split(",");
				key0.setPdeDevType(Enum.valueOf(PdeDeviceTypes.class, tmpArr[0]));
				key1.setPdeDevType(Enum.valueOf(PdeDeviceTypes.class, tmpArr[1]));
				
				// determineDeviceFamily is called once ID, revision, vendor and type are already
				// in the key.
				key0.setDeviceFamily(PdeDeviceUtil.determineDeviceFamily(key0));
				key1.setDeviceFamily(PdeDeviceUtil.determineDeviceFamily(key1));
				
				tmpArr = data[4][0].toString().split(",");
				key0.setPciDeviceNumber(Integer.parseInt(tmpArr[0]));
				key1.setPciDeviceNumber(Integer.parseInt(tmpArr[1]));
				tmpArr = data[5][0].toString().split(",");
				key0.setPciBus(Integer.parseInt(tmpArr[0]));
				key1.setPciBus(Integer.parseInt(tmpArr[1]));
				tmpArr = data[6][0].toString().split(",");
				key0.setPciFunction(Integer.parseInt(tmpArr[0]));
				key1.setPciFunction(Integer.parseInt(tmpArr[1]));
				tmpArr = data[7][0].toString().split(",");
				key0.setPciSlot(Integer.parseInt(tmpArr[0]));
				key1.setPciSlot(Integer.parseInt(tmpArr[1]));
				tmpArr = data[8][0].toString().split(",");
				key0.setDeviceLocation(tmpArr[0]);
				key1.setDeviceLocation(tmpArr[1]);
				tmpArr = data[9][0].toString().split(",");
				key0.setDirection(Enum.valueOf(DeviceDirection.class, tmpArr[0]));
				key1.setDirection(Enum.valueOf(DeviceDirection.class, tmpArr[1]));
				txtOfflineData = data;
				
				PecFormManager.getMgr().showStatusMessageBox(false);
				try
				{
					// The whole table goes to the diff document together with both keys.
					PecFormManager.getMgr().createDeviceDiffDocument(key0, PdeDeviceAccessMode.OFFLINE, key1, PdeDeviceAccessMode.OFFLINE, "Diff File-To-File", DeviceOperations.EepromDiffOffline, txtOfflineData);
				} 
				catch (Exception oe) 
				{
					PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE Error", "Error opening diff file in offline mode", oe);
				}
				
			} 
			else
			// single device mode
			{
				String deviceOperationText = "";
				// Probe trace data replaces the passed deviceKey with a generic key whose location
				// is the file path.
				if (((String) data[1][0]).startsWith("Sample#")) 
				{
					// probe mode data
					deviceOperation = DeviceOperations.ProbeOutputTrace;
					deviceOperationText = deviceOperation.getOperationDescription() + "(Offline) {" + (String) data[0][0] + "}";
					deviceKey = new PdeDeviceKey();
					
					deviceKey.setPdeDevType(PdeDeviceTypes.PexGeneric);
					
					deviceKey.setDeviceLocation(filePath);
					deviceKey.setDeviceFamily(PdeDeviceFamily.GenericDeviceFamily);
				}//if (((String) data[1][0]).startsWith("Sample#")) 
				else 
				{
					// Otherwise the passed deviceKey is filled in place from the table, so the
					// caller's object changes, and it must not be null here.
					deviceKey.setPciDeviceId(Integer.parseInt((String) data[0][0],16));
					deviceKey.setPciRevision(Integer.parseInt((String) data[1][0],16));
					deviceKey.setChipVendorId(Integer.parseInt((String) data[2][0],16));
					deviceKey.setPdeDevType(Enum.valueOf(PdeDeviceTypes.class,(String) data[3][0]));
					
					deviceKey.setDeviceFamily(PdeDeviceUtil.determineDeviceFamily(deviceKey));
					
					deviceKey.setPciDeviceNumber(Integer.parseInt((String) data[4][0]));
					deviceKey.setPciBus(Integer.parseInt((String) data[5][0]));
					deviceKey.setPciFunction(Integer.parseInt((String) data[6][0]));
					deviceKey.setPciSlot(Integer.parseInt((String) data[7][0]));
					deviceKey.setDeviceLocation((String) data[8][0]);
					deviceKey.setDirection(Enum.valueOf(DeviceDirection.class,(String) data[9][0]));
					// Row 11 names the register access mode: memory-mapped and configuration map
					// to register operations, and anything else maps to None; row 10 is not read.
					PdeRegisterAccessMode operation = Enum.valueOf(PdeRegisterAccessMode.class, (String) data[11][0]);
					switch (operation) 
					{
					case MEMORY_MAP:
						deviceOperation = DeviceOperations.RegistersMemoryMapped;
						break;
					case CONFIGURATION:
						deviceOperation = DeviceOperations.RegistersPciConfiguration;
						break;
					default:
						deviceOperation = DeviceOperations.None;
						break;
					}
					
					// Example title: ID 26 and revision 11 give "<description> {1a-b}", in lower
					// case, unlike the upper-case titles elsewhere.
					deviceOperationText = deviceOperation.getOperationDescription() + " {"
										 + Integer.toHexString(deviceKey.getPciDeviceId())
										 + "-"
										 + Integer.toHexString(deviceKey.getPciRevision())
										 + "}";
				}

				txtOfflineData = data;
				
				PecFormManager.getMgr().showStatusMessageBox(false);
				try
				{
					PecFormManager.getMgr().deviceOperationSelected(deviceKey, deviceOperation, deviceOperationText, PdeDeviceAccessMode.OFFLINE, txtOfflineData);
				}
				catch (Exception oe) 
				{
					PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, oe);
				}
				
			}//else single device mode
			// Hides the status box on every path after a successful open, including the diff
			// branch, then returns so that the error below runs only when opening fails.
			PecFormManager.getMgr().showStatusMessageBox(false);
			return;
		}// if opening file is successful

		PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Cannot open file", "<html>PDE cannot open this file. <br>You may use notepad to read this file.</html>");
	}// public void openTxtFile(...)

	/**
	 * This method processes the file and creates a pde tab
	 * 
	 * @param deviceOperation
	 * @param fileName
	 * @throws PdeIllegalDeviceStructureException
	 * @throws IOException
	 */
	public void openOfflineFile(DeviceOperations deviceOperation, final String fileName) throws PdeIllegalDeviceStructureException, IOException
	{
		// Shows the status box, parses the file with the reader that fits the operation, builds
		// the key and the title from the result, passes everything to deviceOperationSelected and
		// hides the box. Only SerdesEyeWidth and ConfigureProbeMode are parsed; any other
		// operation is passed on with a null key, an empty title and a plain Object as data.
		PecFormManager.getMgr().setStatusMessageBoxTitle("Opening File...");
		PecFormManager.getMgr().setStatusMessageBoxMessage("Opening   : " + fileName + NEWLINE);
		PecFormManager.getMgr().showStatusMessageBox(true,100);

		IDeviceReader iReader;
		IDeviceAccess.PdeDeviceAccessStatus status;
		PdeDevice dev = null;
		PdeDeviceKey key = null;

		String deviceOperationText = "";

		// Data objects
		Object offlineData = new Object();

		switch (deviceOperation) 
		{
		case SerdesEyeWidth:
			iReader = new PdeEyeDiagramReader(fileName);
			status = iReader.openDevice(dev);
			if (status == IDeviceAccess.PdeDeviceAccessStatus.SUCESS) 
			{
				iReader.closeDevice();
			}
			
			// Eye data is a list whose first element is the device key; the key's location is set
			// to this file.
			offlineData = ((PdeEyeDiagramReader) iReader).getData();
			key = (PdeDeviceKey) ((ArrayList<?>) offlineData).get(0);
			key.setDeviceLocation(fileName);
			
			// Example title: ID 26 and revision 11 give "<description> (Offline)  {1A-B}", with
			// two spaces from the concatenation.
			deviceOperationText = deviceOperation.getOperationDescription() + " (Offline) " + " {"
								+ Integer.toHexString(key.getPciDeviceId()).toUpperCase()
								+ "-"
								+ Integer.toHexString(key.getPciRevision()).toUpperCase()
								+ "}";
			break;
			
		case ConfigureProbeMode:
			iReader = new PdeProbeModeConfigReader(fileName);
			status = iReader.openDevice(dev);
			if (status == IDeviceAccess.PdeDeviceAccessStatus.SUCESS)
			{
				iReader.closeDevice();
			}
			
			offlineData = ((PdeProbeModeConfigReader) iReader).getData();
			// Probe config data is a map that holds the key under "devicekey".
			key = (PdeDeviceKey) ((HashMap<?, ?>) offlineData).get("devicekey");
			key.setDeviceLocation(fileName);
			
			deviceOperationText = deviceOperation.getOperationDescription() + " (Offline) "+ " {"
								+ Integer.toHexString(key.getPciDeviceId()).toUpperCase()
								+ "-"+Integer.toHexString(key.getPciRevision()).toUpperCase()
								+ "}";
			break;
			
		default:
			break;
		}

		try 
		{
			PecFormManager.getMgr().deviceOperationSelected(key, deviceOperation, deviceOperationText,	PdeDeviceAccessMode.OFFLINE, offlineData);
		} 
		catch (Exception oe) 
		{
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, oe);
		}

		// A failure in deviceOperationSelected is caught above, so the box is hidden either way;
		// an exception from a reader propagates and skips this.
		PecFormManager.getMgr().showStatusMessageBox(false);


	}// public void openOfflineFile(...)

	public DeviceOperations[] getCurrentOperations() {
		return operationsSupported;
	}// public DeviceOperations[] getCurrentOperations()

	/**
	 * A null value stores null but keeps the current button visibility.
	 */
	public void setCurrentOperations(DeviceOperations[] value) {
		operationsSupported = value;
		if (operationsSupported != null) {
			updateDeviceOperationsNodes();
		}

	}// public void setCurrentOperations(DeviceOperations[] value)

	/**
	 * Hides every button, then shows one per supported operation, so a duplicate has no extra
	 * effect and an empty array leaves all of them hidden; any exception is logged at INFO with
	 * the selected device.
	 */
	private void updateDeviceOperationsNodes() 
	{
		
		try 
		{
			eepromConfigButton.setVisible(false);
			eepromEditorButton.setVisible(false);
			sbrEditorButton.setVisible(false);
			sbrHexEditorButton.setVisible(false);
			serdesEyeButton.setVisible(false);
			configProbeModeButton.setVisible(false);
			performanceCounterButton.setVisible(false);
		
			for (DeviceOperations op : operationsSupported) 
			{
				switch(op)
				{
					case SerdesEyeWidth:
						serdesEyeButton.setVisible(true);
						break;
					case ConfigureProbeMode:
						configProbeModeButton.setVisible(true);
						break;
					case EepromEditor:
						eepromEditorButton.setVisible(true);
						break;
					case SbrEditor:
						sbrEditorButton.setVisible(true);
						break;
					case SbrHexEditor:
						sbrHexEditorButton.setVisible(true);
						break;	
					case EepromConfiguration:
						eepromConfigButton.setVisible(true);
						break;
					default:
						// An operation with no button is skipped so later buttons in the list are
						// still shown; configProbeModeButton and performanceCounterButton have
						// no listener registered.
						logger.finest("Device operation is not implemented: " + op);
						break;
				}

			}//for (DeviceOperations op : operationsSupported)
		
		} 
		catch (Exception e) 
		{
			logger.info("Unable to set current Operations for device " + deviceCombo.getSelectedItem());
		}

	}//private void updateDeviceOperationsNodes() 

	/**
	 * Always returns None without reading any state.
	 */
	public DeviceOperations getCurrentOperation() 
	{
		DeviceOperations Op = DeviceOperations.None;
		
		return Op;
	}//getCurrentOperation()

	

	/**
	 * Registers a user bin file and adds it to the file combo boxes.
	 * 
	 * @param key
	 */
	public void addNewBin(PdeDeviceKey key) 
	{
		// Registers the file in both maps first, so updateFileLocations re-adds it after any later
		// device change, then adds it to the combos unless its name and its path are each already
		// listed. The two are checked separately: an x.bin in another folder has a new path and is
		// added.
		fileToDeviceMap.put(key.getDeviceLocation(), key);
		userBinFilesMap.put(key.getDeviceLocation(), key);
		File file = new File(key.getDeviceLocation());
		String fileName = file.getName();

		
		// The items are copied into vectors only so that contains can be used on them.
		Vector<String> fileNameComboItems = new Vector<String>(); 
		Vector<String> filePathComboItems = new Vector<String>(); 
		for (int i = 0; i < fileNameCombo.getItemCount(); i++)
		{
			fileNameComboItems.add(fileNameCombo.getModel().getElementAt(i));
		}
		for (int i = 0; i < filePathCombo.getItemCount(); i++)
		{
			filePathComboItems.add(filePathCombo.getModel().getElementAt(i));
		}
		if(fileNameComboItems.contains(fileName) &&
				filePathComboItems.contains(key.getDeviceLocation()) )
		{
			return;
		}
		
		addFileInfoToList(fileName,key.getDeviceLocation());

	}//public void addNewBin(PdeDeviceKey key) 

	/**
	 * Selects the file whose full path equals value and sets the same index in both combos to keep
	 * them aligned; an unknown path changes nothing.
	 */
	public void setSelectedFileName(String value) 
	{
		
		String fileName = value;
		for(int i = 0;i < filePathCombo.getItemCount();i++)
		{
			if(filePathCombo.getModel().getElementAt(i).equals(fileName))
			{
				filePathCombo.setSelectedIndex(i);
				fileNameCombo.setSelectedIndex(i);
				break;
			}
		}
	}	

}// END public class PecDeviceSelector extends JPanel
