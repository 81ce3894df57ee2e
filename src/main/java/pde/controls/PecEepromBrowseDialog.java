/*
 * Shows a modal dialog in which the user picks a device key from a PecRemoteDeviceList, narrowed
 * by the device ID typed into a numeric field. A caller first sets options with
 * setShowOfflineDevices, setHideEepromsWithVariableAddressing and setDevAccessType, then calls
 * showEepromDailog. That call loads the key list and blocks in setVisible(true) until a listener
 * stores a DialogResult and hides the dialog. The caller then reads the chosen key through
 * getSelectedDevice.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import pde.Constants;
import pde.UIConstants;
import pde.controls.action.DeviceKeySelectionEvent;
import pde.device.lib.IDeviceAccess;
import pde.device.lib.PdeDeviceKey;
import pde.editor.PexDeviceEditor;
import pde.manager.PdeMgrFactory;
import pde.utilities.PdeLogHandler;

/**
 * EEPROM table selection dialog box.
 */
public class PecEepromBrowseDialog extends JDialog {
	private static final long serialVersionUID = -6346471283619871085L;

	/**
	 * This code only ever assigns OK or Cancel; the other constants are never set here.
	 */
	public enum DialogResult {
		None,
		OK,
		Cancel,
		Abort,
		Retry,
		Ignore,
		Yes,
		No;
	}

	// UI Variable declarations
	private JLabel headerLabel = new JLabel ("Please specify EEPROM!"); //$NON-NLS-1$ // $codepro.audit.disable directEqualityOrIdentityUse
	private JLabel deviceLabel = new JLabel ("Filter by Device ID : "); //$NON-NLS-1$ // $codepro.audit.disable directEqualityOrIdentityUse
	private PecNumericTextField deviceField = new PecNumericTextField();

	private JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	private PecRemoteDeviceList remoteDeviceList = new PecRemoteDeviceList();
	private JButton selectButton = new JButton("Select Device");			 //$NON-NLS-1$
	private JButton cancelButton = new JButton("   Cancel   ");				 //$NON-NLS-1$

	/**
	 * The owner frame is PexDeviceEditor.mainFrame. initComponents runs before addActionListeners,
	 * so styling and list setup are done before any listener can fire.
	 */
	public PecEepromBrowseDialog() {
		super(PexDeviceEditor.mainFrame);
		setTitle("Select Target EEPROM"); //$NON-NLS-1$

		initComponents(); // $codepro.audit.disable constructorCallsOverridableMethod
		addActionListeners(); // $codepro.audit.disable constructorCallsOverridableMethod

		// Because the dialog is modal, setVisible(true) in showEepromDailog does not return until
		// the dialog is hidden.
		setModal(true); // $codepro.audit.disable constructorCallsOverridableMethod
		  
		buttonPanel.add(selectButton);
		buttonPanel.add(cancelButton);
		
		JPanel northPanel = new JPanel(new BorderLayout());
		northPanel.add(headerLabel, BorderLayout.CENTER);
		
		JPanel filterPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		filterPanel.add(deviceLabel);
		filterPanel.add(deviceField);
		northPanel.add(filterPanel, BorderLayout.SOUTH);

		setLayout(new BorderLayout()); // $codepro.audit.disable constructorCallsOverridableMethod
		add(northPanel, BorderLayout.NORTH);
		
		add(remoteDeviceList, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);

		// pack sizes the dialog from its children, and the width read next depends on that.
		pack(); // $codepro.audit.disable constructorCallsOverridableMethod
		
		int width = this.getWidth();
		// Only the centring treats the dialog as a square of side width; its packed size is left
		// as it is. For example, with a 1920x1080 screen and a width of 400, the location is (760,
		// 340).
		int height = width;
		this.setLocation((UIConstants.SCREEN_WIDTH-width)/2, (UIConstants.SCREEN_HEIGHT-height)/2);
	} 
	
	private void addActionListeners() {
		remoteDeviceList.getDeviceKeyTable().addDeviceKeySelectionListener(new PecDeviceKeyTable.DeviceKeySelectionListener() {			
			@Override
			public void deviceKeySelected(DeviceKeySelectionEvent event) {
				// Accepts a row on a double-click only, which requires a cause event with click
				// count 2. A single click, or a selection with no cause event, just changes the
				// selection. The cast assumes any cause event is a MouseEvent.
				if (event.getCauseEvent() != null && event.getCauseEvent() != null && ((MouseEvent) event.getCauseEvent()).getClickCount() == 2) {
					PecEepromBrowseDialog.this.result = DialogResult.OK;
					PecEepromBrowseDialog.this.setVisible(false);
				}
			}
		});
			    
	    cancelButton.addActionListener(new ActionListener() {
	    @Override
		public void actionPerformed(ActionEvent e) {
			// Hiding the dialog makes the blocked showEepromDailog call return Cancel.
			PecEepromBrowseDialog.this.result = DialogResult.Cancel;
			PecEepromBrowseDialog.this.setVisible(false);
	      }
	    });

	    // The table is filtered again on every insert and every removal, so typing and deleting
	    // both update the rows. changedUpdate only reports attribute changes, so it has nothing to
	    // do here.
	    deviceField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				PecEepromBrowseDialog.this.remoteDeviceList.getDeviceKeyTable().filterRowsByDeviceId(PecEepromBrowseDialog.this.deviceField.getText());
			}
			@Override
			public void removeUpdate(DocumentEvent e) {
				PecEepromBrowseDialog.this.remoteDeviceList.getDeviceKeyTable().filterRowsByDeviceId(PecEepromBrowseDialog.this.deviceField.getText());
			}
			@Override
			public void changedUpdate(DocumentEvent e) {
			}
		});
	    
	    // The same action backs both the Select button and the Enter key.
	    selectButton.addActionListener(deviceSelectedAction);
	    
	    // With WHEN_IN_FOCUSED_WINDOW, Enter runs the action while any component in the dialog has
	    // focus, not only the device field.
	    InputMap inputMap = deviceField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);   
	    ActionMap actionMap = deviceField.getActionMap();
	    
	    inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "select eeprom device"); //$NON-NLS-1$
	    actionMap.put("select eeprom device", deviceSelectedAction); //$NON-NLS-1$
	}	
	
	/**
	 * Field initializers run before the constructor body, so this action already exists when
	 * addActionListeners registers it. If no key is selected, it logs a warning and leaves the
	 * dialog open. Otherwise it stores OK and hides the dialog.
	 */
	private Action deviceSelectedAction = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (PecEepromBrowseDialog.this.getSelectedDevice() == null) {
				PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.UI, "Please select a valid device first."); //$NON-NLS-1$ // $codepro.audit.disable nonStaticLogger
			}
			else {
				PecEepromBrowseDialog.this.result = DialogResult.OK;
				PecEepromBrowseDialog.this.setVisible(false);
			}
		}
	};
	
	/**
	 * Initialize all the data members.
	 */
	private void initComponents() { // $codepro.audit.disable constructorCallsOverridableMethod
		headerLabel.setFont(UIConstants.PEC_EEPROM_BROWSER_HEADER_FONT); // $codepro.audit.disable constructorCallsOverridableMethod
		cancelButton.setFont(UIConstants.PEC_EEPROM_BROWSER_BUTTON_FONT); // $codepro.audit.disable constructorCallsOverridableMethod
		selectButton.setFont(UIConstants.PEC_EEPROM_BROWSER_BUTTON_FONT); // $codepro.audit.disable constructorCallsOverridableMethod
		
	    headerLabel.setBackground(UIConstants.BLACK); // $codepro.audit.disable constructorCallsOverridableMethod
	    headerLabel.setOpaque(true); // $codepro.audit.disable constructorCallsOverridableMethod
	    headerLabel.setForeground(UIConstants.WHITE); // $codepro.audit.disable constructorCallsOverridableMethod

		buttonPanel.setBackground(UIConstants.WHITE); // $codepro.audit.disable constructorCallsOverridableMethod
		
		selectButton.setBackground(UIConstants.WHITE); // $codepro.audit.disable constructorCallsOverridableMethod
		selectButton.setForeground(UIConstants.PEC_EEPROM_BROWSER_SELECT_BUTTON_COLOR);
		// The outer line draws the coloured frame, and the inner 10-pixel white line acts as
		// padding inside it.
		selectButton.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(UIConstants.PEC_EEPROM_BROWSER_SELECT_BUTTON_COLOR), 
			BorderFactory.createLineBorder(UIConstants.WHITE, 10))); // $codepro.audit.disable constructorCallsOverridableMethod
		
		cancelButton.setBackground(UIConstants.WHITE); // $codepro.audit.disable constructorCallsOverridableMethod
		cancelButton.setForeground(UIConstants.PEC_EEPROM_BROWSER_CANCEL_BUTTON_COLOR);
		cancelButton.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(UIConstants.PEC_EEPROM_BROWSER_CANCEL_BUTTON_COLOR), 
			BorderFactory.createLineBorder(UIConstants.WHITE, 10))); // $codepro.audit.disable constructorCallsOverridableMethod

		selectButton.setMargin(new Insets(1,20,1,20)); // $codepro.audit.disable constructorCallsOverridableMethod
		cancelButton.setMargin(new Insets(1,20,1,20)); // $codepro.audit.disable constructorCallsOverridableMethod

		// Sets a width hint of 8 columns for the filter field; it does not limit how many
		// characters can be typed.
		deviceField.setColumns(8);
	    
		remoteDeviceList.setAutoscrolls(true); // $codepro.audit.disable constructorCallsOverridableMethod
		// This is only the starting value. showEepromDailog sets the EEPROM check again on every
		// call.
		remoteDeviceList.setCheckForEeprom(true); // $codepro.audit.disable constructorCallsOverridableMethod
		remoteDeviceList.setDisableForVariableAddressing(false); // $codepro.audit.disable constructorCallsOverridableMethod
		remoteDeviceList.setEnableDevSelector(false); // $codepro.audit.disable constructorCallsOverridableMethod
		remoteDeviceList.setName("remoteDeviceList"); // $codepro.audit.disable constructorCallsOverridableMethod
		try {
			// The list starts empty and the real keys are loaded in showEepromDailog. Any
			// exception here is logged at INFO level and construction continues.
			remoteDeviceList.setDeviceKeyList(null);
			remoteDeviceList.setSelectedDeviceType(PecRemoteDeviceList.SelectedPciDeviceType.AllPlxDevices);
		} catch (Exception e) {
			Constants.LOGGER.log(Level.INFO, e.getMessage(), e);
		}
	}
	
	/**
	 * This flag is read only by showEepromDailog, so a change takes effect on the next show.
	 */
	protected boolean showOfflineDevices = false; 
	/**
	 * @return the showOfflineDevices
	 */
	public boolean isShowOfflineDevices() {
		return showOfflineDevices;
	}

	/**
	 * @param showOfflineDevices the showOfflineDevices to set
	 */
	public void setShowOfflineDevices(boolean showOfflineDevices) {
		this.showOfflineDevices = showOfflineDevices;
	}
	
	/**
	 * This flag has no field of its own; it is read from and written to the device list.
	 */
	public boolean getHideEepromsWithVariableAddressing() {
		return this.remoteDeviceList.isDisableForVariableAddressing();
	}

	/**
	 * @param hideEepromsWithVariableAddressing the hideEepromsWithVariableAddressing to set
	 */
	public void setHideEepromsWithVariableAddressing(boolean hideEepromsWithVariableAddressing) {
		this.remoteDeviceList.setDisableForVariableAddressing(hideEepromsWithVariableAddressing);
	}

	/**
	 * Stays null until setDevAccessType is called.
	 */
	protected IDeviceAccess.PdeDeviceAccessType devAccessType;
	
	/**
	 * @return the devAccessType
	 */
	public IDeviceAccess.PdeDeviceAccessType getDevAccessType() {
		return devAccessType;
	}
	
	/**
	 * @param accessType the devAccessType to set
	 * @throws Exception on invalid access mode
	 */
	public void setDevAccessType(IDeviceAccess.PdeDeviceAccessType accessType) throws Exception {
		this.devAccessType = accessType;
		// The field is assigned before this switch, so a rejected mode stays stored even though an
		// exception is thrown. A null value fails in the switch itself.
		switch(accessType)  {
		case BIN:
			this.headerLabel.setText("Please specify device for Bin File!"); // $codepro.audit.disable directEqualityOrIdentityUse
			break;
		case EEPROM:
			this.headerLabel.setText("Please specify EEPROM!"); // $codepro.audit.disable directEqualityOrIdentityUse
			break;
		default:
			throw new Exception("Invalid Access Mode!"); //$NON-NLS-1$
		}
	}

	/**
	 * Listeners write this value before hiding the dialog, and showEepromDailog reads it after
	 * setVisible returns.
	 */
	private DialogResult result;
	
	/**
	 * Create and show the EEPROM selection dialog.
	 * @return user's selection
	 * @throws Exception 
	 */
	public DialogResult showEepromDailog() throws Exception {
		// Starting from Cancel means that closing the window from its title bar returns Cancel,
		// because a JDialog hides on close by default.
		this.result = DialogResult.Cancel;
		// Offline mode lists the manager's default keys with the EEPROM check off. Otherwise it
		// lists the remote keys with the check on. The keys are fetched again on each call.
		if (this.showOfflineDevices) {
			remoteDeviceList.setCheckForEeprom(false);
			remoteDeviceList.setDeviceKeyList(PdeMgrFactory.getInstance().getDeviceManager().getDefaultDeviceKeys());
		}
		else { // show remote eeprom
			remoteDeviceList.setCheckForEeprom(true);
			remoteDeviceList.setDeviceKeyList(PdeMgrFactory.getInstance().getDeviceManager().getRemoteDeviceKeys());
		}
		// Blocks here until one of the listeners hides the dialog.
		this.setVisible(true);
		return this.result;
	}
	
	/**
	 * Reads the list's current selection, so the result is meaningful after the dialog returns OK.
	 */
	public PdeDeviceKey getSelectedDevice() {
		return this.remoteDeviceList.getSelectedDeviceKey();
	}
}
