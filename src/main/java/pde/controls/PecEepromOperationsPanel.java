/*
 * Builds a vertical column with a header label and operation buttons, which sit above a filler
 * that keeps them packed at the top. setSupportedOperations first hides every button, then shows
 * those whose operations appear in the given array. It throws for an operation it has no case for.
 * Each button's caption and icon come from a JLabel placed inside it.
 */
package pde.controls;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import pde.UIConstants;
import pde.editor.PexDeviceEditorMainFrame;
import pde.manager.DeviceOperations;

public class PecEepromOperationsPanel extends JPanel {

	private static final long serialVersionUID = 6713407030016324254L;
	
	private JLabel eepromOperationsLabel = new JLabel("EEPROM OPERATIONS");

	private JButton eepromEditorButton;
	private JButton eepromConfigButton;
	private JButton configProbeModeButton;
	private JButton serdesEyeButton;
	private JButton performanceCounterButton;

	private GridBagLayout gridbag;
	private GridBagConstraints gbc;

	/**
	 * Null until setSupportedOperations; the getter returns the array exactly as it was passed in.
	 */
	private DeviceOperations[] supportedOperations;

	/*
	 * Constructor
	 */
	public PecEepromOperationsPanel(PexDeviceEditorMainFrame parent) {
		
		initComponents();
		// Must follow initComponents because the buttons are created there; before that the button
		// fields are null.
		addListeners();

		gridbag = new GridBagLayout();
		gbc = new GridBagConstraints();
		setLayout(gridbag);

		//Default component layout
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;

		// REMAINDER ends the row after each component, so components stack top to bottom in the
		// order addComponent is called, each stretched to full width.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.NORTH;

		addComponent(eepromOperationsLabel);

		addComponent(eepromConfigButton);
		addComponent(eepromEditorButton);
		addComponent(serdesEyeButton);
		addComponent(performanceCounterButton);

		// The filler takes all spare height through weighty 1, so the rows above stay at the top;
		// BOTH lets its white background cover that space.
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weighty = 1;
		JPanel panel = new JPanel();
		panel.setBackground(UIConstants.WHITE);
		addComponent(panel);

	}

	private void addListeners() {
		eepromEditorButton.addActionListener(new ActionListener(){

			@Override
			public void actionPerformed(ActionEvent arg0) {
				
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
						}
				
					});
			
			}

		});

	}

	/*
	 * This method inializes the components
	 */
	private void initComponents(){

		eepromOperationsLabel.setFont(UIConstants.TOOL_WINDOW_HEADER_LABEL_FONT);
		eepromOperationsLabel.setBackground(UIConstants.TOOL_WINDOW_HEADER_LABEL_BACKGROUND);
		eepromOperationsLabel.setOpaque(true);

		eepromEditorButton = getOperationButton("EEPROM Editor",
				new ImageIcon(ClassLoader.getSystemResource("IconList/DeviceExplorer/PdeEepromEdit.png")));
		eepromConfigButton = getOperationButton("EEPROM Configuration", null);
		configProbeModeButton = getOperationButton("Configure Probe Mode",
				new ImageIcon(ClassLoader.getSystemResource("IconList/DeviceExplorer/PdeProbeMode.png")));
		
		
		serdesEyeButton = getOperationButton("Serdes Eye Width",
				new ImageIcon(ClassLoader.getSystemResource("IconList/DeviceExplorer/PdeSerdesEyeWidth.png")));      
		
		performanceCounterButton = getOperationButton("Performance Counters", null);
	}

	/**
	 * Add a component to the panel.
	 * @param c component to be added
	 */
	private void addComponent(Component c) {
		// GridBagLayout keeps its own copy of the constraints, so later changes to the shared gbc
		// affect only components added afterwards.
		gridbag.setConstraints(c, gbc);
		add(c);
	}

	/**
	 * Create a button for the components window
	 * @param text text label for button
	 * @param icon icon for the button
	 * @return button has name and icon
	 */
	private JButton getOperationButton(String text, ImageIcon icon){

		// The text and icon sit on a child JLabel, not on the button itself; a null icon leaves
		// the label with text only.
		JButton button = new JButton();

		JLabel buttonLabel = new JLabel(text);
		buttonLabel.setIcon(icon);
		buttonLabel.setFont(UIConstants.BUTTON_FONT);

		button.add(buttonLabel);

		return button;
	}

	/**
	 * @return the supportedOperations
	 */
	public DeviceOperations[] getSupportedOperations() {
		return supportedOperations;
	}

	/**
	 * @param value the supportedOperations to set
	 */
	public void setSupportedOperations(DeviceOperations[] value) throws Exception{
		supportedOperations = value;

		// Hiding everything first keeps buttons shown by an earlier call from staying visible.
		eepromConfigButton.setVisible(false);
		eepromEditorButton.setVisible(false);
		serdesEyeButton.setVisible(false);
		configProbeModeButton.setVisible(false);
		performanceCounterButton.setVisible(false);
		
		/*
		 * Show the buttons of the device operations that are supported.
		 */
		for(DeviceOperations op : supportedOperations){
			switch(op){
			case EepromEditor :
				eepromEditorButton.setVisible(true);
				break;
			case EepromConfiguration : 
				eepromConfigButton.setVisible(true);
				break;
			case ConfigureProbeMode : 
				configProbeModeButton.setVisible(true);
				break;
			case SerdesEyeWidth :
				serdesEyeButton.setVisible(true);
				break;
			// Buttons shown for earlier elements stay visible, and supportedOperations already
			// holds the new array when this throws.
			default:
				throw new Exception("Device operation is not implemented.");
			}
		}		
	}

}
