/*
 * Lays out one white row with the configuration/CRC check box, the shared-memory check box and the
 * EEPROM mode radio buttons, and converts their state to and from a two-byte EEPROM header.
 * setDeviceFamily changes the row's captions and visibility. The stored family then decides which
 * bits getEepromFormat sets and how setEepromFormat reads them back. The family, the eepromMode
 * field kept in step by the radio-button listeners, and the formatByteEnabled flag together decide
 * what getHeaderData and setHeaderData produce or accept.
 */
package pde.controls;

import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import pde.UIConstants;
import pde.device.lib.IDeviceAccess;
import pde.device.lib.PdeDevice;

/**
 * The EEPROM header panel. It holds the check boxes for the configuration register
 * (or EEPROM CRC checking) and the shared memory load, and the EEPROM mode selection
 * (switch or fabric) shown for Capella2 devices.
 */
public class PecEepromHeader extends JPanel {

	private static final long serialVersionUID = 8971170210274282752L;

	//check box to enable or disable the EEPROM CRC
	private JCheckBox configurationCheckBox = new JCheckBox("Enable Configuration Register");
	private JCheckBox sharedMemoryCheckBox = new JCheckBox("Enable Shared Memory Load");
	private JLabel eepromModeLabel = new JLabel("EEPROM Mode :");
	private JRadioButton btnSwitchMode = new JRadioButton("Switch");
	private JRadioButton btnFabricMode = new JRadioButton("Fabric");
	private ButtonGroup grpModeButton = new ButtonGroup();
	
	private JPanel fieldsPanel = new JPanel();
	
	/**
	 * Null until setDeviceFamily runs; with null, every family test fails, so the config box maps
	 * to bit 0x1 and no mode bit is written.
	 */
	PdeDevice.PdeDeviceFamily family;

	/**
	 * Constructor
	 */
	public PecEepromHeader() {
		initComponents();

		// One horizontal row; the struts are fixed pixel gaps between the controls.
		fieldsPanel.setLayout(new BoxLayout(fieldsPanel, BoxLayout.X_AXIS));
		fieldsPanel.setBackground(UIConstants.WHITE);

		// add the check boxes to the panel 
		fieldsPanel.add(Box.createHorizontalStrut(10));
		fieldsPanel.add(configurationCheckBox);
		fieldsPanel.add(Box.createHorizontalStrut(25));
		fieldsPanel.add(sharedMemoryCheckBox);
		fieldsPanel.add(Box.createHorizontalStrut(25));
		fieldsPanel.add(eepromModeLabel);
		fieldsPanel.add(Box.createHorizontalStrut(5));
		fieldsPanel.add(btnSwitchMode);
		fieldsPanel.add(Box.createHorizontalStrut(5));
		fieldsPanel.add(btnFabricMode);

		// One column with any number of rows; since fieldsPanel is the only child, it fills the
		// whole header.
		setLayout(new GridLayout(0,1));

		setBackground(UIConstants.WHITE);

		add(fieldsPanel);
	}
	
	/**
	 *  Setter for crc checkbox 
	 * @param isSelected enables the checkbox if true otherwise disables  
	 */
	public void setCrcCheckBox(boolean isSelected){
		// Sets only the check state; whether it means CRC checking or the configuration register
		// depends on the family set later.
		configurationCheckBox.setSelected(isSelected);
	}
	/**
	 * this method initializes the components 
	 */
	private void initComponents(){
		//set the check box of Configuration Register/EEPROM CRC
		configurationCheckBox.setFont(UIConstants.PEC_DEVICE_SELECTOR_LABEL_FONT);
		configurationCheckBox.setBackground(UIConstants.WHITE);
		configurationCheckBox.setForeground(UIConstants.DIM_GRAY);
		
		sharedMemoryCheckBox.setFont(UIConstants.PEC_DEVICE_SELECTOR_LABEL_FONT);
		sharedMemoryCheckBox.setBackground(UIConstants.WHITE);
		sharedMemoryCheckBox.setForeground(UIConstants.DIM_GRAY);
		
		//set the EEPROM mode label
		eepromModeLabel.setFont(UIConstants.PEC_DEVICE_SELECTOR_LABEL_FONT);
		eepromModeLabel.setBackground(UIConstants.WHITE);
		eepromModeLabel.setForeground(UIConstants.DIM_GRAY);
		
		//set the switch mode radio button
		btnSwitchMode.setFont(UIConstants.PEC_DEVICE_SELECTOR_LABEL_FONT);
		btnSwitchMode.setBackground(UIConstants.WHITE);
		btnSwitchMode.setForeground(UIConstants.DIM_GRAY);
		
		//set the fabric mode radio button
		btnFabricMode.setFont(UIConstants.PEC_DEVICE_SELECTOR_LABEL_FONT);
		btnFabricMode.setBackground(UIConstants.WHITE);
		btnFabricMode.setForeground(UIConstants.DIM_GRAY);

		// The group makes the buttons mutually exclusive, so selecting one fires DESELECTED on the
		// other and both listeners run.
		grpModeButton.add(btnSwitchMode);
		grpModeButton.add(btnFabricMode);
		
		btnSwitchMode.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e){
				// Each listener reads its own button's current state, so both reach the same mode:
				// selecting Fabric gives the switch listener DESELECTED, hence FABRIC_MODE, and
				// the fabric listener SELECTED, also FABRIC_MODE.
				if( e.getStateChange() == ItemEvent.DESELECTED || 
		            e.getStateChange() == ItemEvent.SELECTED){
					eepromMode = btnSwitchMode.isSelected() ? IDeviceAccess.PdeEepromMode.SWITCH_MODE : IDeviceAccess.PdeEepromMode.FABRIC_MODE;
				}
			}
		});
		
		btnFabricMode.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e){
				if( e.getStateChange() == ItemEvent.DESELECTED || 
		            e.getStateChange() == ItemEvent.SELECTED){
					eepromMode = btnFabricMode.isSelected() ? IDeviceAccess.PdeEepromMode.FABRIC_MODE : IDeviceAccess.PdeEepromMode.SWITCH_MODE;			
				}
			}
		});

	}
	
	
	
	/**
	 * Setter for the PEX device family; adapts the shown fields to it
	 * 
	 * @param value device family
	 */
	public void setDeviceFamily(PdeDevice.PdeDeviceFamily value){

		family = value;
	
		// Hiding first makes every call start from a hidden mode selection; only the Capella2
		// check below shows it again.
		showEepromModeSelection(false);
		if(family == PdeDevice.PdeDeviceFamily.Draco2DeviceFamily ||
			family == PdeDevice.PdeDeviceFamily.CapellaDeviceFamily ||
			family == PdeDevice.PdeDeviceFamily.Capella2DeviceFamily){
			
			// For these three families the first box is encoded as bit 0x80 in getEepromFormat,
			// and the shared-memory box is hidden and disabled.
			configurationCheckBox.setText("Check to enable EEPROM CRC checking");
			sharedMemoryCheckBox.setVisible(false);
			sharedMemoryCheckBox.setEnabled(false);
		} else {
			configurationCheckBox.setText("Enable Configuration Register");
			sharedMemoryCheckBox.setVisible(true);
			sharedMemoryCheckBox.setEnabled(true);
		}   
		
		if(family == PdeDevice.PdeDeviceFamily.Capella2DeviceFamily){
			showEepromModeSelection(true);
		}

	}
	
	private void showEepromModeSelection(boolean visible){
		eepromModeLabel.setVisible(visible);
		btnSwitchMode.setVisible(visible);
		btnFabricMode.setVisible(visible);
		// Re-applies the stored mode so the radio buttons match eepromMode whenever their
		// visibility changes.
		setEepromMode(getEepromMode());
	}
        
        /**
         * False by default; while false, the header carries a zero format byte and setHeaderData
         * ignores its input.
         */
        private boolean formatByteEnabled;
        
        public boolean isFormatByteEnabled() {
            return formatByteEnabled;
        }
        
        public void setFormatByteEnabled(boolean value) {
            formatByteEnabled = value;
        }
        
        /**
         * Always two bytes, the fixed 0x5A then the format byte. For example, with the flag on, a
         * family outside the CRC group and both boxes checked, the result is {0x5A, 0x03}.
         */
        public byte[] getHeaderData() {
            byte[] headerData = null;
            if (formatByteEnabled) {
                headerData =  new byte[]{(byte)0x5A, getEepromFormat()};
            } else {
                headerData =  new byte[]{(byte) 0x5A, (byte) 0x00};
            }
            return headerData;
        }
        
        public void setHeaderData(int[] data) {
            // Only an array of exactly two values is used, and only its second element; the first
            // is not checked.
            if (formatByteEnabled && data != null && data.length == 2) {
                setEepromFormat(data[1]);
            }
        }
	
	public byte getEepromFormat(){
		
		byte formatValue = 0;
		// The compound |= narrows the int back to byte. For example, Capella2 with the box checked
		// and fabric mode gives 0x80 | 0x08 = 0x88, which is -120 as a signed byte.
		if (configurationCheckBox.isSelected()) formatValue |= (family == PdeDevice.PdeDeviceFamily.Draco2DeviceFamily ||
				family == PdeDevice.PdeDeviceFamily.CapellaDeviceFamily ||
				family == PdeDevice.PdeDeviceFamily.Capella2DeviceFamily) ? 0x80 : 0x1;

		// For the CRC families this box is hidden and disabled, but a selected state, for example
		// one set by setEepromFormat, still adds 0x2.
		if (sharedMemoryCheckBox.isSelected()) formatValue |= 0x2;
		
		if (family == PdeDevice.PdeDeviceFamily.Capella2DeviceFamily && 
		    eepromMode == IDeviceAccess.PdeEepromMode.FABRIC_MODE) {
			        formatValue |= (0x8);
		}

		return formatValue;
	}
	

	
	public void setEepromFormat(int format){
		// For Capella2, this branch only derives the EEPROM mode from the format value.
		if(family == PdeDevice.PdeDeviceFamily.Capella2DeviceFamily){
			setEepromMode(IDeviceAccess.PdeEepromMode.getEepromMode(format));
		}else if (family == PdeDevice.PdeDeviceFamily.Draco2DeviceFamily ||
				family == PdeDevice.PdeDeviceFamily.CapellaDeviceFamily){
			// Draco2 and Capella read bit 0x80 and other families read bit 0x01. For example,
			// format 0x81 checks the box for both groups.
			configurationCheckBox.setSelected((format & 0x80) != 0);
		}else{
			// Value of 1 indicates that the config register CRC checking is present
			if ( (format & 0x01) != 0)
				configurationCheckBox.setSelected(true);
			else
				configurationCheckBox.setSelected(false);
		}
		
		// Value of 0x2 indicates that Shared Memory Load is enabled  
	    if ( (format & 0x02) != 0)
	    	sharedMemoryCheckBox.setSelected(true);
	    else
	    	sharedMemoryCheckBox.setSelected(false);
	}
	
	/**
	 * Starts as FABRIC_MODE and is written by both listeners and setEepromMode. getEepromFormat
	 * reads it to add bit 0x8 for Capella2.
	 */
	private IDeviceAccess.PdeEepromMode eepromMode = IDeviceAccess.PdeEepromMode.FABRIC_MODE;
	public IDeviceAccess.PdeEepromMode getEepromMode(){
		return eepromMode;
	}
	
	public void setEepromMode(IDeviceAccess.PdeEepromMode mode){
		eepromMode = mode;

		// A null mode makes this switch throw NullPointerException, and a mode with no case leaves
		// the buttons as they were. Selecting a button fires the listeners, which write back the
		// same mode.
		switch(eepromMode){
		case FABRIC_MODE:
			btnFabricMode.setSelected(true);
			break;
		case SWITCH_MODE:
			btnSwitchMode.setSelected(true);
			break;
		}
	}
}
