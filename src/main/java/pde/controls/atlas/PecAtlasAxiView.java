package pde.controls.atlas;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import pde.Constants;
import pde.UIConstants;
import pde.controls.PecBrowserForm;
import pde.controls.PecEepromEditorForm;
import pde.controls.PecEepromEditorRow;
import pde.controls.PecFindException;
import pde.controls.PecNumericTextField;
import pde.controls.PecUserFormControl;
import pde.controls.model.atlas.AXI_BCAST_TYPE;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.IDeviceAccess;
import pde.device.lib.PdeDevRegister;
import pde.device.lib.PdeDevRegisterWalker;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.manager.DeviceOperations;
import pde.utilities.PdeLogHandler;

/***************************************************************************************************************************
 * The <code>PecAtlasAxiView</code> class extends PecUserFormControl to provide 
 * the data grid user interface for the SBR Editor mode of operation.
 * <p>
 * Used for Atlas SBR, where registers are added by AXI offset, data and broadcast type.
 * <p>
 *
 * 
 **************************************************************************************************************************/
public class PecAtlasAxiView extends PecUserFormControl {

	/**
	 * The serial version UID.
	 * <p>
	 * @see Serialized Form
	 */
	private static final long serialVersionUID = 8184558758020580275L;
	
	
	// private member variables
	private JLabel axiAddrLabel = new JLabel("AXI Offset : ");
	private JLabel axiDataLabel = new JLabel ("AXI Data : ");
	private JLabel bcastLabel = new JLabel("Bcast Type : ");
	private PecNumericTextField axiAddrField = new PecNumericTextField();
	private PecNumericTextField axiDataField = new PecNumericTextField();

	private JComboBox<AXI_BCAST_TYPE> bcastComboBox = new JComboBox<>(AXI_BCAST_TYPE.values());
	private JButton addButton = new JButton ("Add");
	private JPanel topPanel = new JPanel();
	private JButton removeRowsButton = new JButton("Remove Rows");
	private JButton changeRowButton  = new JButton("Change Row Order");
	private JPanel buttonPanel = new JPanel();
	private PecEepromEditorForm eepromEditor = new PecEepromEditorForm();
	private JScrollPane scrlPane = new JScrollPane();

	
	/**
	 * Constructor for the PecAtlasAxiView Class. Component initialization and layout function calls are 
	 * performed.
	 */
	public PecAtlasAxiView() {
		// Components are created before layout, and listeners are attached last, after the
		// components exist.
		initComponents();
		layoutComponents();
		addActionListeners();
	}
	
	
	/**
	 * Initialize all the SWING components of the SbrEditor UI. Set the properties of each component
	 */
	private void initComponents() {
        //create borders
		Border outsideBorder = BorderFactory.createEmptyBorder(5,5,5,5);
        Border insideBorder = BorderFactory.createTitledBorder
        	(BorderFactory.createLineBorder(UIConstants.GRAY),
        			"Add AXI CSR",
        	 	 TitledBorder.LEFT,
        	 	 TitledBorder.DEFAULT_POSITION,
        	 	 UIConstants.LABEL_FONT,
        	 	 UIConstants.BLUE);

        topPanel.setBorder(BorderFactory.createCompoundBorder(outsideBorder, insideBorder));
        topPanel.setBackground(UIConstants.WHITE);
        
        
        // Setup default values for text fields
        axiAddrField.setColumns(10);
        axiDataField.setColumns(10);
        axiAddrField.setNumberFormat(PecNumericTextField.NumberFormat.HEXADECIMAL);
        axiDataField.setNumberFormat(PecNumericTextField.NumberFormat.HEXADECIMAL);
		// Eight hex digits limit each field to 32-bit values, up to 0xFFFFFFFF.
		axiAddrField.setMaxStringLength(8);
		axiDataField.setMaxStringLength(8);
		scrlPane.setViewportView(eepromEditor);
		// The editor calls back into this form for row read and description events.
		eepromEditor.setParentUserForm(this);
		
		// Use binary access for the editor
		eepromEditor.setAccessType(IDeviceAccess.PdeDeviceAccessType.BIN);
		
		
		removeRowsButton.setFont(UIConstants.BUTTON_FONT);
		changeRowButton.setFont(UIConstants.BUTTON_FONT);
		
		// Set the layout for the bottom panel and add the buttons
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(removeRowsButton);
		buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
		buttonPanel.add(changeRowButton);
		changeRowButton.setAlignmentX(Component.CENTER_ALIGNMENT);
		buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
		buttonPanel.add(Box.createHorizontalGlue());
	}
	
	
	/**
	 * Layout the components of the SbrEditor UI
	 */
	private void layoutComponents() {
		
		// Layout the top panel
		topPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 10));
		topPanel.add(axiAddrLabel);
		topPanel.add(axiAddrField);
		topPanel.add(Box.createRigidArea(new Dimension (25,0)));
		topPanel.add(bcastLabel);
		topPanel.add(bcastComboBox);
		topPanel.add(Box.createRigidArea(new Dimension (25,0)));
		topPanel.add(axiDataLabel);
		topPanel.add(axiDataField);
		topPanel.add(Box.createRigidArea(new Dimension (25,0)));
		topPanel.add(addButton);
		
	
		// Set the Layout for the entire user form
		setLayout(new BorderLayout());
		add(topPanel, BorderLayout.NORTH);
		add(scrlPane, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);
	}
	
	
	/**
	 * Attach event listeners to all the relavent GUI components
	 */
	private void addActionListeners() {
		addButton.addActionListener(addAxiRegisterAction);
		
		// Only SELECTED events are handled. Each change also fires a DESELECTED event for the old
		// item, and handling that too would check twice.
		bcastComboBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent ie) {
				// The offset is read from the field as it stands, so the check uses whatever
				// offset is currently typed in.
				if((ie.getStateChange() == ItemEvent.SELECTED)) {
					long offset = axiAddrField.getLongValue();
					AXI_BCAST_TYPE selectedBcastType = (AXI_BCAST_TYPE)bcastComboBox.getSelectedItem();
					ArrayList<AXI_BCAST_TYPE> supportedBcastTypes = new ArrayList<AXI_BCAST_TYPE>();
					supportedBcastTypes.add(AXI_BCAST_TYPE.NONE);
					
					// Broadcast types are chosen only for offsets whose bits 28-30 are all set;
					// any other offset allows only NONE. Example: 0x30001234 fails the test, so
					// only NONE is allowed.
					if((offset & 0x70000000L) == 0x70000000L) {
						// Bits 20-27 are cleared so the range checks below compare only the low 20
						// bits under the 0x7 prefix. Example: 0x7A05A000 masks to 0x7005A000,
						// which falls in the first range.
						long maskedOffset = offset & 0x700FFFFFL;
						if( (maskedOffset >= 0x70058000L) && (maskedOffset <= 0x7005FFFFL) )
							supportedBcastTypes.add(AXI_BCAST_TYPE.STATION);
						else if((maskedOffset >= 0x700FC000L) && (maskedOffset <= 0x700FFFFFL))
							supportedBcastTypes.add(AXI_BCAST_TYPE.STATION);
						else {
							// Any other offset in the 0x7 region accepts every broadcast type. The
							// order matters because the fallback below takes the last entry in
							// this list.
							supportedBcastTypes.add(AXI_BCAST_TYPE.LANE);
							supportedBcastTypes.add(AXI_BCAST_TYPE.STATION);
							supportedBcastTypes.add(AXI_BCAST_TYPE.BOTH);
						}
					}
					if(!supportedBcastTypes.contains(selectedBcastType)) {
						PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.UI, 
								"SBR Editor - AXI access", 
								String.format("Broadcast type %s, is not supported for offset 0x%08X.", 
								selectedBcastType.toString(), offset));
						// The fallback is the last supported entry: STATION for the two
						// station-only ranges, BOTH for the open range, NONE outside the 0x7
						// region. Changing the selection fires this listener again, but the new
						// item is in the list, so it stops there.
						bcastComboBox.setSelectedItem(supportedBcastTypes.get(supportedBcastTypes.size()-1));
					}
				}
			}
		});
		
		axiAddrField.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
				// An empty field is skipped so that leaving the field without typing keeps the
				// current broadcast selection.
				if(axiAddrField.getText().length() == 0) return;
				long offset = axiAddrField.getLongValue();
				boolean unsupportedOffset = false;
				// These ranges use the same mask as the combo box listener. The two STATION ranges
				// must match it, or the listener will replace the preset choice.
				if((offset & 0x70000000L) == 0x70000000L) {
					long maskedOffset = offset & 0x700FFFFFL;
					if( (maskedOffset >= 0x70058000L) && (maskedOffset <= 0x7005FFFFL) )
						bcastComboBox.setSelectedItem(AXI_BCAST_TYPE.STATION);
					else if( (maskedOffset >= 0x700FC000L) && (maskedOffset <= 0x700FFFFFL) )
						bcastComboBox.setSelectedItem(AXI_BCAST_TYPE.STATION);
					else if( (maskedOffset >= 0x7006C000L) && (maskedOffset <= 0x7007FFFFL) ) {
						// Offsets 0x7006C000-0x7007FFFF and 0x70080000-0x700FBFFF are reset to
						// NONE and logged as unsupported. The value is still kept in the field and
						// can be added.
						bcastComboBox.setSelectedItem(AXI_BCAST_TYPE.NONE);
						unsupportedOffset = true;
					} else if( (maskedOffset >= 0x70080000L) && (maskedOffset <= 0x700FBFFFL) ) {
						bcastComboBox.setSelectedItem(AXI_BCAST_TYPE.NONE);
						unsupportedOffset = true;
					}
				} else
					bcastComboBox.setSelectedItem(AXI_BCAST_TYPE.NONE);
				
				// Offsets in the 0x7 region outside every listed range keep the user's current
				// selection and log no warning.
				if(unsupportedOffset)
					PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.UI, 
						"SBR Editor - AXI access", 
						String.format("Writes to offset 0x%08X, are not supported.", offset));
			}

			@Override
			public void focusGained(FocusEvent e) {
				// The selection is reset to NONE when the field gains focus. Then focusLost starts
				// from NONE, and any combo change made while editing the offset is checked against
				// the new offset.
				bcastComboBox.setSelectedItem(AXI_BCAST_TYPE.NONE);
			}
		});
		
        removeRowsButton.addActionListener(removeButtonListener);
        changeRowButton.addActionListener(changeButtonListener);
	    
	}
	
	
	
	
	/**
	 * Event handler for the addButton. Adds an AXI register built from the entered offset, data
	 * and broadcast type to the eepromEditor.
	 */
	private ActionListener addAxiRegisterAction = new ActionListener() {
		/* (non-Javadoc)
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			// Any failure, such as a bad field value or a rejected register, is logged and the
			// fields are left as they are so the entry can be corrected.
			try {
				long offset = axiAddrField.getLongValue();
				long value = axiDataField.getLongValue();
				AXI_BCAST_TYPE bcast = (AXI_BCAST_TYPE)bcastComboBox.getSelectedItem();
				eepromEditor.addAxiRegister(offset, value, bcast);
				/* clear fields for the next entry */
				axiAddrField.setText("");
				axiDataField.setText("");
				bcastComboBox.setSelectedItem(AXI_BCAST_TYPE.NONE);
			} catch (Exception ex) {
				PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, ex);
			}
		}
	};
	
	/**
	 * Initializes the form and its EEPROM editor for the given device.
	 */
	public void initializeForm(PdeDeviceKey      devKey, 
   			   	 			   PdeDevice.PdeDeviceAccessMode   devMode, 
   			   	 			   PdeDevice.PdeRegisterAccessMode regMode, 
							   PdeDevRegisterWalker  walker) 
	throws Exception {

		/* set global variables for Form UI */
		deviceOp = DeviceOperations.SbrEditor;
		// The walker is kept on this form as well as being passed to the editor.
		this.regWalker = walker;

		/* initialize the editor component using device information */
		try {
			this.eepromEditor.initializeForm(devKey, devMode, regMode, walker);
			// The device proxy comes from the editor once it is initialized.
			// handleReadButtonClicked reads through this proxy.
			setDevice(this.eepromEditor.getDeviceProxy());
            refreshForm();
            
        } catch (Exception ex) {
        	// On failure, status messaging is turned off and the error is rethrown, with the cause
        	// appended as text only.
        	enableStatusMessaging(false);
			Constants.LOGGER.log(Level.SEVERE, "Error opening Eeprom Editor", ex);
			throw new Exception("Exception occured while trying to initialize PecVarAddrEepromEditor. " + ex);
        }
		
    }
    

	/* (non-Javadoc)
	 * @see pde.controls.PecUserFormControl#refreshForm()
	 */
	@Override
	public void refreshForm() {
	    eepromEditor.refreshForm();
	}

	
	/**
	 * Will process the event for a click on any read button. The specified 
	 * row can either be a regular register row or a bitfield row.
	 */
	public void handleReadButtonClicked(PecEepromEditorRow row) {
		/* check that this a register present in EEPROM */
		if (!row.getRegister().isInEeprom()) {
			// A register that is not in EEPROM cannot be read. Only the modified flag is cleared,
			// and the dirty flag is left as it is.
			String msg = "Cannot read register " + row.getRegister().getName() +
					     ". It is not present in EEPROM.";
			PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.BOTH, msg);
			/* reset the modified flag and return */
			row.setModified(false);
			return;
			
		} 
		
		/* reset the dirty, modified flags for both row and bitfield rows */
		row.setDirty(false);
		row.setModified(false);
		/* read the current value for the register from the DUT EEPROM */
		try {
		    PdeDevRegister reg = deviceProxy.readEeprom(row.getRegister());
		    // The value read is copied into the row's own register object, and the row is redrawn
		    // from it.
		    row.getRegister().setValue(reg.getSharedRegister());
			row.refresh();
		} catch(DeviceProxyException e) {
			Constants.LOGGER.log(Level.INFO, "Error occured while reading from Eeprom\n" + e);
		} catch (RemoteException re) {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "<html>Unable to connect to the remote server. <br>Please try restarting the application to fix the issue.</html>");
		}

		
		/* check if the register row has bitfields associated with it and if 
		 * so reset their dirty, modified flags as well */
		if (row.getBitFieldRowList() != null)
			for (PecEepromEditorRow bfRow : row.getBitFieldRowList()) {
				bfRow.setDirty(false);
				bfRow.setModified(false);
				bfRow.refresh();
			}

	}

	
    /**
     * Handles the actions performed when a user double clicks on a register/bit description. The 
     * browser UI is updated to display the page for the corresponding register.
     * @param currentRow 
     *             the current register row for which to display the URL
     */
    public void handleDescriptionClick(PecEepromEditorRow currentRow) {
        PdeDevRegister register = null;
        /* set register reference to passed in row's register field */
        if (currentRow.isRegisterRow())
        {
            /* User double clicked on a reserved register. No documentation available 
            so instead print out a message to the trace pane.*/
            if(currentRow.getDescription().contains("Reserved")) {
                // Only the low 12 bits of the address are used as the label in the log.
                long relAddr = currentRow.getRegister().getAbsoluteAddress() & 0xFFF; 
                PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.UI, 
                    "PDE : 0x" + Long.toHexString(relAddr), 
                    "Databook information for this register is unavailable.");
                return;
            }
            register = currentRow.getRegister();
        }
        else
            register = currentRow.getParentRegisterRow().getRegister();

        /* Use the doc retriever to find the doc URL for the selected register */
        long relAddr = register.getAbsoluteAddress() & 0xFFF; 
        
        // The documentation lookup uses the full absolute address, while the label shows only the
        // low 12 bits. Example: 0x70012ABC is labelled "Register abch".
        String url = getDocRetriever().getURL(register.getAbsoluteAddress());
        PecBrowserForm.displayDoc("Register " + Long.toHexString(relAddr) + "h", url);
    }
	

	private ActionListener removeButtonListener = new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
	    	eepromEditor.removeSelectedRows();
	    } 
	};
	
    /**
     * ActionListener for the changeButton. Updates the row order of the editor table.
     *
     * @see javax.swing.Action
     * @see java.awt.event.ActionListener 
     * @see java.awt.event.ActionEvent
     */
    private ActionListener changeButtonListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
        	// Clicking the button reorders the rows only through updateTable; this form holds no
        	// row order of its own.
        	eepromEditor.updateTable();
        }
    };

	@Override
    public void selectRegisterInGrid(long address) throws PecFindException {
		eepromEditor.selectRegisterInGrid(address);
    }
    
	@Override
	public void selectRegisterInGrid(long address, long column) throws PecFindException {
		eepromEditor.selectRegisterInGrid(address, column);
	}
	
	@Override
	public void selectRegisterInGrid(String description) throws PecFindException {
		eepromEditor.selectRegisterInGrid(description);
	}
	
	/**
	 * Gives the user a chance to save the current values into a file.
	 * <p>
	 * 
	 */
	public boolean saveSbrData() {
		// Whether the data was saved is passed back as the editor reports it.
		return eepromEditor.saveSbrData();
	}

	/**
	 * Invoked when the user is about to close the tab. 
	 */
	@Override
	public boolean formClosingAction() {
		// The editor decides whether the tab may close, for example after offering to save.
		return eepromEditor.formClosingAction();
	}

	
}
