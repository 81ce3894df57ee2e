package pde.controls.atlas;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.RowFilter;

import pde.Constants;
import pde.UIConstants;
import pde.controls.PecEepromEditorForm;
import pde.controls.PecFindException;
import pde.controls.PecFormManager;
import pde.controls.PecPortRadioButton;
import pde.controls.PecRegSelectorList;
import pde.controls.PecUserFormControl;
import pde.controls.PecVarAddrEepromEditor;
import pde.controls.model.PecRegSelectorTableModel;
import pde.device.lib.IDeviceAccess;
import pde.device.lib.PdeDevPort;
import pde.device.lib.PdeDevRegister;
import pde.device.lib.PdeDevRegisterWalker;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.manager.DeviceOperations;
import pde.utilities.PdeLogHandler;
import pde.utilities.WrapLayout;

/**
 * Form that pairs a register selector list (top of a vertical split) with a BIN-access EEPROM
 * editor table (bottom), plus a port selection toolbar above and row buttons below.
 */
public class PecAtlasPsbEditor extends PecUserFormControl
{   
    private static final long serialVersionUID = 1903579262643804402L;
    
    //Variables used for the Custom Selector Toolbar
    private JToolBar csrSelectToolbar = new JToolBar();
    
	private PecRegSelectorList deviceRegList; 		//Register Selector List

	private PecEepromEditorForm eepromEditorTable; //EEPROM Config File Editor Table

	private JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

	/* Buttons shown in the button panel below the split pane
	 */ 
	private JButton removeRowsButton = new JButton("Remove Rows");
	
	private JButton changeRowButton = new JButton("Change Row Order");
	
	private JPanel buttonPanel = new JPanel();

	//Option Panel used as the toolbar to provide different filters and options
	private JPanel optionsPanel = new JPanel();
	
    public PecAtlasPsbEditor() 
    {
        // initComponents must run first because it creates deviceRegList and eepromEditorTable;
        // adding them to the split pane before that would add null components.
        initComponents();
    	
    	removeRowsButton.addActionListener(removeButtonListener);
        
        changeRowButton.addActionListener(changeButtonListener);
        
        setLayout(new BorderLayout());
		add(optionsPanel, BorderLayout.NORTH);
    	add(splitPane, BorderLayout.CENTER);
    	
    	//Add the register list and the eepromEditorTable to the split pane
    	splitPane.setTopComponent(deviceRegList);
    	splitPane.setBottomComponent(eepromEditorTable);
    	
    	add(buttonPanel, BorderLayout.SOUTH);
	}
    
	//Initialize and configure component defaults.
    private void initComponents() 
    {
    	initOptionsPanel();

    	//Initialize Main Panel Properties
        this.setBackground(UIConstants.WHITE);
        
        //Initialize Split Pane Properties
        splitPane.setBackground(UIConstants.WHITE);
        splitPane.setBorder(BorderFactory.createEmptyBorder());
        // The divider sits 400 pixels from the top, so the register list gets that height and the
        // editor table the rest.
        splitPane.setDividerLocation(400);
        splitPane.setDividerSize(4);
        
        //Initialize the Register Selector List Properties
        deviceRegList = new PecRegSelectorList();
        
        //Initialize the EEPROM Editor Table Properties
        eepromEditorTable = new PecEepromEditorForm();
        
        //Initialize the Button Panel Properties
        removeRowsButton.setFont(UIConstants.BUTTON_FONT);
        changeRowButton.setFont(UIConstants.BUTTON_FONT);
        
    	buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
    	buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
    	
    	//Add some horizontal glue and stuff on the panel
    	buttonPanel.add(Box.createHorizontalGlue());
    	
    	buttonPanel.add(removeRowsButton);
    	buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
    	
    	buttonPanel.add(changeRowButton);
    	// Only this button gets a center X alignment; under BoxLayout.X_AXIS that value does not
    	// move it horizontally.
    	changeRowButton.setAlignmentX(JLabel.CENTER_ALIGNMENT);
    	buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
    	
    	// Glue on both sides centers the two buttons in the panel.
    	buttonPanel.add(Box.createHorizontalGlue());
        
        //Set the access type for the Register Selector and EEPROM Editor Form
        deviceRegList.setAccessType(IDeviceAccess.PdeDeviceAccessType.BIN);
        // Both halves use BIN access so that registers picked in the list match the editor table's
        // register view.
        eepromEditorTable.setAccessType(IDeviceAccess.PdeDeviceAccessType.BIN);
        
        //Set the parent user form for the EEPROM Editor Form
		eepromEditorTable.setParentUserForm(this);
    }
    
    //Initializes the components in options panel.
    private void initOptionsPanel()
    {
    	JPanel toolbarPanel = new JPanel();
    	toolbarPanel.setLayout(new BorderLayout()); //The layout for this panel
    	
		//Set the CSR Selector Properties
		csrSelectToolbar.setLayout(new WrapLayout(FlowLayout.LEFT, 0, 5));
		csrSelectToolbar.setFloatable(false);
		
		//Add the CSR Selector to the CSR Selector Panel
    	toolbarPanel.add(csrSelectToolbar);
    	
		//Initialize the Options Panel
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		
		//Set values for the Custom Selet Toolbar Panel
		optionsPanel.setLayout(gridbag);
		
		//Configure the Custom Select Toolbar Panel
		constraints.anchor = GridBagConstraints.WEST;
	    // REMAINDER with BOTH fill and full weights makes the toolbar panel take the whole options
	    // panel row.
	    constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.weightx = 1.0d;
		constraints.weighty = 1.0d;
		constraints.fill = GridBagConstraints.BOTH;
		
		gridbag.setConstraints(toolbarPanel, constraints);
		
		optionsPanel.add(toolbarPanel);
    }
    
	/**
	 * Initialize the form with device information
	 * @param devKey devkey information of device
	 * @param devMode device access mode: DI/DS/BIN
	 * @param regMode register access mode: BIN
	 * @param walker register walker
	 * @throws Exception 
	 */
	public void initializeForm(
			 PdeDeviceKey devKey, PdeDevice.PdeDeviceAccessMode devMode,
			 PdeDevice.PdeRegisterAccessMode regMode, PdeDevRegisterWalker walker) throws Exception{
		
		// The operation and walker are set before the try block, so they stay set even if
		// initialization fails.
		this.deviceOp = DeviceOperations.SbrEditor;
		this.regWalker = walker;
		
		try{
			// Initialize EEPROM Config File Editor Table
			eepromEditorTable.initializeForm(devKey, devMode, regMode, walker);
			// The device proxy comes from the editor table, so the editor must be initialized
			// before the register list or the status and toolbar code can use it.
			this.setDevice(eepromEditorTable.getDeviceProxy());
			deviceRegList.initializeForm(deviceProxy);
			
	    	//Set up PecRegSelectorList and MainPanel
			//to send each other information
	    	if (deviceProxy != null)
	    	{
	    		// The list only gets a link to the editor when a proxy exists; with a null proxy
	    		// the refresh is skipped too.
	    		deviceRegList.setEditorForm(eepromEditorTable);
		
	    		//Refresh the form
				refreshForm();
	    	}
	    	
	    	//Update the control to contain the right data
	    	updateControl();
		}
		catch (Exception ex)
		{
			// On any failure, status messaging is turned off, the cause is logged, and a new
			// Exception is thrown whose message holds only ex's text, not its stack trace.
			enableStatusMessaging(false);
			Constants.LOGGER.log(Level.SEVERE, "Error opening Eeprom Editor", ex);
			throw new Exception("Exception occured while trying to initialize PecVarAddrEepromEditor. " + ex);
		}
	}

	/**
	 * Returns the form status with the device mode, device/vendor ids
	 * and BSF of the device appended.
	 */
	@Override
	public String getStatus()
    {
		String formStatus = super.getStatus();
		
		// The device mode, IDs and BSF are only appended when the proxy has a key;
		// getDeviceProxy() itself must not be null here.
		if (this.getDeviceProxy().getKey() != null)
		{
			PdeDeviceKey deviceKey = this.getDeviceProxy().getKey();
			
			// No separator is put between the base status, the mode and the IDs; only the IDs and
			// the BSF are separated by a space.
			formStatus += deviceMode.toString() + deviceKey.getDeviceAndVendorIdString() + " " + deviceKey.getBSFString();
		}
		
    	return formStatus;
    }
	
	public PecRegSelectorList getRegSelectorList()
	{
		return deviceRegList;
	}
	
	@Override
	public int getPortMask() 
	{
		return deviceRegList.getPortMask();
	}

	@Override
	public void setPortMask(int value) 
	{
		deviceRegList.setPortMask(value);

	}

	@Override
	public void refreshForm() 
	{
		eepromEditorTable.refreshForm();
	}

	public void refreshForm(boolean reloadDevice)
	{
		eepromEditorTable.refreshForm(reloadDevice);
	}
	
	/* The function to filter the list of registers based on the 
	 * port instance selection in the select toolbar
	 */
	@Override
	public void filterByPort(String port)
	{
		//Check if the string contains All Ports
		if (port.equals("All Ports"))
		{
			/* Sets the port mask on the Device Register List,
			 * so the device register list knows all ports are
			 * being selected
			 */
			setPortMask(-1);
			
			//Set the filter on the Device Reg List to null (no filter)
			deviceRegList.setRowFilter(null);
		}
		
		//Check if we are in special ports view
		else if (port.equals("Special Ports"))
		{
			/* Sets the port mask on the Device Register List,
			 * so the device register list knows special ports
			 * view is being selected
			 */
			setPortMask(255);
			
			//Set the filter on the Device Reg List to null (no filter)
			deviceRegList.setRowFilter(null);
		}
		
		//Filtering by a specific port
		else
		{
			//Set the port view mask to -1
			setPortMask(-1);
			
			//Create the filter being applied on the port column
			RowFilter<PecRegSelectorTableModel, Integer> filter = RowFilter.regexFilter("^" + port + "$", 6);
			
			//Set the Row Filter
			deviceRegList.setRowFilter(filter);
		}
	}
	
	/** 
	 * Selects appropriate register based on parameters and makes it visible to user 
	 * @param address - Address of the register that needs to be searched
	 * @param column - Column that needs to be selected in the editor table
	 * @throws PecFindException 
	 */
	@Override
	public void selectRegisterInGrid(long address, long column) throws PecFindException
	{
		// Each exception is caught on its own, so a failure in the list still lets the editor
		// table try its own selection.
		PecFindException deviceRegListException = null;
		PecFindException eepromEditorException = null;
		
		try
		{
			deviceRegList.selectRegisterInGrid(address);
		}
		
		catch(PecFindException fex)
		{
			deviceRegListException = fex; 
		}
		
		try
		{
			eepromEditorTable.selectRegisterInGrid(address, column);
		}
		catch(PecFindException fex)
		{
			eepromEditorException = fex; 
		}
		
		//If both didn't throw an exception, we can continue
		if (deviceRegListException == null && eepromEditorException == null)
		{
			return;
		}
		
		//If only the eepromEditor threw an exception
		else if (deviceRegListException == null && eepromEditorException != null)
		{
			return;
		}
		
		//If only the deviceRegList threw an exception
		else if (deviceRegListException != null && eepromEditorException == null)
		{
			return;
		}
		
		else
		{
			//Reset the reference row so we remove the previously chosen register
			deviceRegList.resetReferenceRow();
			
			//Throw the deviceRegListException
			throw deviceRegListException;
		}
	}
	
	/** 
	 * Selects appropriate register based on parameters and makes it visible to user 
	 * @param description - Description of the register that needs to be searched
	 * @throws PecFindException 
	 */
	@Override
	public void selectRegisterInGrid(String description) throws PecFindException
	{		
		PecFindException deviceRegListException = null;
		PecFindException eepromEditorException = null;
		
		
		try
		{
			deviceRegList.selectRegisterInGrid(description);
		}
		
		catch(PecFindException fex)
		{
			deviceRegListException = fex; 
		}
		
		try
		{
			eepromEditorTable.selectRegisterInGrid(description);
		}
		catch(PecFindException fex)
		{
			eepromEditorException = fex; 
		}
		
		//If both didn't throw an exception, we can continue
		if (deviceRegListException == null && eepromEditorException == null)
		{
			return;
		}
		
		//If only the eepromEditor threw an exception
		else if (deviceRegListException == null && eepromEditorException != null)
		{
			return;
		}
		
		//If only the deviceRegList threw an exception
		else if (deviceRegListException != null && eepromEditorException == null)
		{
			return;
		}
		
		else if (deviceRegListException != null && eepromEditorException != null)
		{
			//Reset the reference row so we remove the previously chosen register
			deviceRegList.resetReferenceRow();
			
			//Throw the deviceRegListException
			throw deviceRegListException;
		}
	}
	
	public ArrayList<PdeDevRegister> getEepromRegisterList()
	{
		// The editor's proxy is used, which is the same proxy initializeForm gave to this form.
		return eepromEditorTable.getDeviceProxy().getDevice().getEeppromPdeDevRegisterList();
	}
	
	/**
	 * Updates the control contents
	 */
	private void updateControl()
	{
		updateCsrSelectToolbar();
	}
	
	/**
	 * Updates the content of the port selection toolbar at the top of the form
	 */
	private void updateCsrSelectToolbar()
	{
		//Clear all components in the CSR Selector Toolbar
		csrSelectToolbar.removeAll();
		
		//Setup the Button Group for the Buttons we will be adding
		ButtonGroup portBtnGroup = new ButtonGroup();
		
		//Get a reference to this form
		final PecUserFormControl control = this;
		
		//Make a list of our ports, and sort them
		Collection<PdeDevPort> ports = this.getDeviceProxy().getPorts();
		PdeDevPort[] portsArr = ports.toArray(new PdeDevPort[0]);
		
		//Sort the array of devports
		Arrays.sort(portsArr, new Comparator<PdeDevPort>()
		{
			@Override
			public int compare(PdeDevPort o1, PdeDevPort o2) 
			{
				// Only the low 12 bits of each port number are used for sorting. Subtraction
				// cannot overflow because both values are between 0 and 4095.
				int number1 = o1.getNumber() & 0xFFF;
				int number2 = o2.getNumber() & 0xFFF;
				
				//Subtract the two int-valued portnumbers and return the result
				return number1 - number2;
			}
			
		});
		
		PecPortRadioButton selectedButton = null;
		
		//Cycle through each of the physical ports
		for (PdeDevPort currentPort : portsArr)
        {
			//As long as the port is not hidden, add a button
			if (currentPort.isHidden() == false)
			{
				String buttonName = " ";
				int port = currentPort.getNumber();
				
				// With NT P2P enabled every visible port is listed by its own name. Otherwise the
				// NT virtual port is skipped, and the NT port's button takes the virtual port
				// number instead.
				if (control.getDeviceProxy().isNTP2PEnabled())
				{
		            //Construct a string to represent this port
					buttonName = " " + currentPort.getName() + " ";
				}
				else
				{
					if (control.getDeviceProxy().isNTEnabled() && (port == control.getDeviceProxy().getDevice().getNTVirtualPort()))
					{
						continue;
					}
					else
					{
						if(currentPort.getNumber() == control.getDeviceProxy().getNTPort())
						{
							buttonName = " " + currentPort.getName() + "(NT-Virtual)";
							port = control.getDeviceProxy().getDevice().getNTVirtualPort();
						}
						else
						{
							//Construct a string to represent this port
							buttonName = " " + currentPort.getName() + " ";
						}
					}
				}
				
				//Create the radio button for this port
                PecPortRadioButton portButton = new PecPortRadioButton(port, buttonName);
                portBtnGroup.add(portButton);
                // The button name holds the port number as text; the click handler parses it back
                // to test for the NT virtual port.
                portButton.setName("" + port);
                portButton.setBorder(BorderFactory.createRaisedBevelBorder());
                portButton.setFont(UIConstants.SMALL_BUTTON_FONT);
                
				//The first visible port button is the one selected initially
                if (selectedButton == null)
                {
                	selectedButton = portButton;
                }
                
                portButton.addActionListener(new ActionListener()
                {
					@Override
					public void actionPerformed(ActionEvent e) 
					{
						PecPortRadioButton portButton = (PecPortRadioButton)e.getSource();
						
						// If the NT virtual port is clicked while no NT port is set (-1) on a
						// family before Cygnus, the user is asked which port to use.
						if (Integer.parseInt(portButton.getName()) == control.getDeviceProxy().getDevice().getNTVirtualPort() &&
								control.getDeviceProxy().getNTPort() == -1  && 
								control.getDeviceProxy().getKey().getDeviceFamily().ordinal() < PdeDevice.PdeDeviceFamily.CygnusDeviceFamily.ordinal())
						{
							String port = JOptionPane.showInputDialog(PecFormManager.getMgr().getMainApplicationForm(), "Enter the port want to set as the NT Virtual port" , "", JOptionPane.QUESTION_MESSAGE);
							// A cancelled dialog (null) skips the prompt; the mask is still set
							// below.
							if (port != null)
							{
								port = port.trim();
								
								if (port.equals("")) 
								{
									PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "Invalid port number! Your NT port has not been set properly.");
									return;
								}
								else
								{
									int intPort;
									try
									{
										intPort = Integer.parseInt(port);
									}
									catch (NumberFormatException nfe)
									{
										PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "Invalid port number! Your NT port has not been set properly.");
										return;
									}
									
									//Only the first 4 ports can be set as the NT port on Deneb devices
									if(control.getDeviceProxy().getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.DenebDeviceFamily && 
											intPort > 3)
									{
										PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "Only ports numbers 0,1,2 & 3 can be set " +
												"as the NT port for this device.Please enter a valid port number.");
										return;
									}
									
									control.getDeviceProxy().setNTPort(intPort);
									((PecAtlasPsbEditor)control).refreshForm(true);
								}
							}
						}
						control.setPortMask(portButton.getNumber());
					}
                });
                
                //Add the radio buttons to the button panel
                csrSelectToolbar.add(portButton);
			}
        }
		
        //Make sure the button has been selected
        selectedButton.setSelected(true);
        
        //Set the port mask used
        control.setPortMask(selectedButton.getNumber());
	}

	//Event Action Listener for the Remove Rows Button
	private ActionListener removeButtonListener = new ActionListener()
	{
		
		@Override
		public void actionPerformed(ActionEvent e) 
		{
			//Remove the rows from the Editor Table
			eepromEditorTable.removeSelectedRows();
			
		}
		
	};
	
	//Event Action Listener for the change row order button
	private ActionListener changeButtonListener = new ActionListener()
	{

		@Override
		public void actionPerformed(ActionEvent e) 
		{			
			eepromEditorTable.updateTable();
		}
		
	};
	
	/**
	* Save the Changes made to the file back to the Data File
	* @return boolean 
	*/
	public boolean saveSbrData()
	{
		return eepromEditorTable.saveSbrData();
	}

	/**
	 * Overridden method Used for the cleaning up work necessary prior to tab closure
	 * @return boolean
	 */
	@Override
	public boolean formClosingAction()
	{
		 return eepromEditorTable.formClosingAction();
	}
}
