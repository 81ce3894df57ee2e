/*
 * Displays a device's registers in a Swing table whose rows come either from a live register walk
 * or from offline tabular data. Construction builds the table, gives each model column its
 * renderer and editor, and adds a popup for showing and hiding columns; one of the two
 * initializeForm overloads then records the device key and modes and starts a SwingWorker that
 * fills the table model. Online, a register walker chosen by access mode and device family is
 * shared by the grid loader, refresh, register export and the per-row read and write handlers.
 * Port filtering, text dump and search work on rows already in the model, and search keeps its
 * last key and hit between calls.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import pde.Constants;
import pde.UIConstants;
import pde.controls.editor.ExpandButtonTableCellEditor;
import pde.controls.editor.ReadButtonTableCellEditor;
import pde.controls.editor.RegisterValueTableCellEditor;
import pde.controls.editor.URLTableCellEditor;
import pde.controls.editor.WriteButtonTableCellEditor;
import pde.controls.model.PecVarAddrMmapEditorTableModel;
import pde.controls.model.XTableColumnModel;
import pde.controls.renderer.ExpandButtonTableCellRenderer;
import pde.controls.renderer.MMapAddressTableCellRenderer;
import pde.controls.renderer.PortAddressTableCellRenderer;
import pde.controls.renderer.PortNumberTableCellRenderer;
import pde.controls.renderer.RangeValueTableCellRenderer;
import pde.controls.renderer.ReadWriteButtonTableCellRenderer;
import pde.controls.renderer.RegisterValueTableCellRenderer;
import pde.controls.renderer.URLTableCellRenderer;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeCygMMappedRegisterWalker;
import pde.device.lib.PdeCygnusRemDevice;
import pde.device.lib.PdeDevBitField;
import pde.device.lib.PdeDevObject.PdeDevObjectType;
import pde.device.lib.PdeDevRegister;
import pde.device.lib.PdeDevRegisterWalker;
import pde.device.lib.PdeDevice.PdeDeviceAccessMode;
import pde.device.lib.PdeDevice.PdeDeviceFamily;
import pde.device.lib.PdeDevice.PdeRegisterAccessMode;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeDeviceProxy;
import pde.device.lib.PdeEepromRegisterWalker;
import pde.device.lib.PdeMMappedRegisterWalker;
import pde.device.lib.PdeMiraMMappedRegisterWalker;
import pde.device.lib.PdeNonPlxPciConfigRegisterWalker;
import pde.device.lib.PdePciConfigRegisterWalker;
import pde.manager.DeviceOperations;
import pde.manager.PdeExceptionUnsupportedDeviceOperation;
import pde.manager.PdeMgrFactory;
import pde.remote.lib.PdeRemDefines.PDE_API_TYPE;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeLogHandler.LoggerMode;
import pde.utilities.WrapLayout;

public class PecVarAddrMmapEditorForm extends PecUserFormControl {
	private static final long serialVersionUID = 2240578908854656868L;
	
	/**
	 * Filled by the form manager with port buttons after an online load; the WrapLayout in the
	 * constructor lets the buttons flow onto more lines when the form is narrow.
	 */
	private JToolBar portSelectToolbar = new JToolBar();
	/**
	 * Holds every row, register and bit field alike; model column 9 carries the port string used
	 * only by the port filter and is never shown.
	 */
	private PecVarAddrMmapEditorTableModel tableModel = new PecVarAddrMmapEditorTableModel();
	/**
	 * Custom column model that can hide a column and add it back later, which the column popup
	 * relies on; it is installed before the default columns are built so those columns land in it.
	 */
	private XTableColumnModel columnModel = new XTableColumnModel();
	private JTable editorTable = new JTable(tableModel) { };
	private JScrollPane scrollPane = new JScrollPane();
	private JPopupMenu columnSelectionPopUp = new JPopupMenu();
	/**
	 * The load currently filling the table; it is replaced on each createTableGrid call and
	 * cancelled by refreshForm and formClosingAction so that two loads do not keep adding rows to
	 * the same model.
	 */
	private SwingWorker<Void, Void> tableWorker = null;
	/**
	 * Both flags stay false until the online initializeForm sets them to true; while true, power
	 * management and shadow registers are left out of the grid, the export list and addRegister.
	 */
	private boolean disablePmRegisters;
    private boolean disableShadowRegisters;

	/**
	 * Builds only the user interface: components, listeners, then a BorderLayout with the port
	 * toolbar at the top and the scrolled table filling the rest. Both public constructors call
	 * this first and then load data through initializeForm.
	 */
	private PecVarAddrMmapEditorForm() 
	{    		
		initComponents();
		addListeners();
		
		JPanel toolbarPanel = new JPanel();
		toolbarPanel.setLayout(new BorderLayout());
    	portSelectToolbar.setLayout(new WrapLayout(0, 0, 5));
    	portSelectToolbar.setFloatable(false);
    	toolbarPanel.add(portSelectToolbar);
    	setLayout(new BorderLayout());
    	add(toolbarPanel, BorderLayout.NORTH);       	    	
       	add(scrollPane, BorderLayout.CENTER);
    }
	
	/** 
     * @param key - Device key corresponding to the device.
	* @param devMode - Mode in which this displays registers like offline, online etc.
	* @param regMode - Mode in which registers are accessed.(MMap,PCI,EEPROM)
	* @param continueWalkOnTimeout - To halt or continue the walk when timeout occurs.
	*
	*/
	public PecVarAddrMmapEditorForm(PdeDeviceKey key, PdeDeviceAccessMode devMode, PdeRegisterAccessMode regMode, boolean continueWalkOnTimeout ) throws Exception
	{
		// Components must exist before initializeForm runs, since the load adds rows to tableModel
		// and the toolbar update fills portSelectToolbar.
		this();
		initializeForm(key, devMode, regMode, continueWalkOnTimeout);		
	}
	
    
	/** 
     * @param key - Device key corresponding to the device.
	* @param devMode - Mode in which this displays registers like offline, online etc.
	* @param regMode - Mode in which registers are accessed.(MMap,PCI,EEPROM)
	* @param data - Offline table data to display.
	* @param cols - Column names of the offline table data.
	*/
	public PecVarAddrMmapEditorForm(PdeDeviceKey key, PdeDeviceAccessMode devMode, PdeRegisterAccessMode regMode, Object[][] data, String[] cols ) throws Exception
	{    	
		this();
		// Set before initializeForm because the offline loader maps each data column to a model
		// column by looking up these names.
		offlineTableColumns = cols;
		initializeForm(key, devMode, regMode, data);		
	}	    
	
	
    private void initComponents() 
    {    	
    	editorTable.setSelectionBackground(UIConstants.EEPROM_EDITOR_TABLE_SELECTION_BACKGROUND);
    	scrollPane.getViewport().setBackground(UIConstants.WHITE);

    	scrollPane.setViewportView(editorTable);
    	tableModel.setUserControl(this);
    	// The order matters: createDefaultColumnsFromModel adds one TableColumn per model column
    	// to whatever column model the table holds, so setting the custom model first keeps all
    	// columns, including those hidden later, under its control.
    	editorTable.setColumnModel(columnModel);
    	editorTable.createDefaultColumnsFromModel();

    	editorTable.setRowHeight(20);
        TableColumn column = null;
        // Walks model indexes rather than view positions, so each renderer and editor is tied to a
        // model column even when the user has moved or hidden columns.
        for(int col = 0; col < tableModel.getColumnCount(); col++ ) { 
      		column = columnModel.getColumnByModelIndex(col);
       		column.setPreferredWidth(tableModel.getPreferredWidth(col));
       		switch (col)
       		{
       		// Column 0 holds the expand button that opens a register's bit-field rows; columns 6
       		// and 7 below are the write and read buttons whose editors drive
       		// handleWriteButtonClicked and handleReadButtonClicked.
       		case 0:
       			column.setCellRenderer(new ExpandButtonTableCellRenderer());
       			column.setCellEditor(new ExpandButtonTableCellEditor());
       			break;
       		case 1:
       			column.setCellRenderer(new MMapAddressTableCellRenderer());
       			break;
       	
       		case 2:
       			column.setCellRenderer(new PortNumberTableCellRenderer());
				break;
			
       		case 3:
       			column.setCellRenderer(new PortAddressTableCellRenderer()); 
				break;
				
       		case 4:
       			column.setCellRenderer(new RangeValueTableCellRenderer());
				break;
				
       		case 5:
				column.setCellEditor(new RegisterValueTableCellEditor(new PecNumericTextField()));
				column.setCellRenderer(new RegisterValueTableCellRenderer());
				break;
				
       		case 6:
       			column.setCellRenderer(new ReadWriteButtonTableCellRenderer());
       			column.setCellEditor(new WriteButtonTableCellEditor());
				break;
			
       		case 7:
       			column.setCellRenderer(new ReadWriteButtonTableCellRenderer());
       			column.setCellEditor(new ReadButtonTableCellEditor());
				break;

       		case 8:
       			column.setCellRenderer(new URLTableCellRenderer());
       			column.setCellEditor(new URLTableCellEditor());
       			break;
       		
       		case 9:
       			// port number string column is only used for filtering
       			columnModel.removeColumn(column);
       			break;
				
			default:				
			}			
        }
        
    	editorTable.setRowSelectionAllowed(true);

    	// Standard Swing client property: when the table loses focus an open cell edit is
    	// committed or cancelled instead of staying open, so a typed register value is not left
    	// half edited.
    	editorTable.putClientProperty("terminateEditOnFocusLost",Boolean.TRUE);

    	editorTable.getTableHeader().setFont(UIConstants.TABLE_HEADER_FONT);
    	editorTable.setFont(UIConstants.TABLE_CLEAN_FONT);
    	editorTable.setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);
		editorTable.setGridColor(UIConstants.MMAP_EDITOR_TABLE_GRID_COLOR);
    	// Several rows may be selected at once; the search methods use the last selected row as
    	// their starting point when no earlier hit is stored.
    	editorTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

    	createPopUpMenu();    
    }
    
	public void addListeners()
	{
		// Checking the popup trigger on both press and release is needed because Swing reports the
		// trigger on press on some platforms and on release on others.
		editorTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				showPopup(e);
			}
			@Override
			public void mouseReleased(MouseEvent e) {
				showPopup(e);
			}
			 
			private void showPopup(MouseEvent e) {
	            if (e.isPopupTrigger()) {
	            	columnSelectionPopUp.show(e.getComponent(), e.getX(), e.getY());
	            }
	        }
		});
	}
	
    private void createPopUpMenu()
    {
    	// Loops over model columns 1 through 8 only, so the expand column 0 and the hidden filter
    	// column 9 never get a menu entry. Each pass captures its own modelIndex and menuItem in
    	// final locals so the listeners refer to the right column.
    	for (int i=1; i<9; i++) {
    		final int modelIndex = i;
    		final JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(tableModel.getColumnName(modelIndex));
        	menuItem.setSelected(true);
        	menuItem.addItemListener(new ItemListener() {
        		
    			@Override
    			public void itemStateChanged(ItemEvent e) {
    				TableColumn column = columnModel.getColumnByModelIndex(modelIndex);
    				boolean visible = menuItem.isSelected();
    				// Unticking an item hides the column through the custom column model; ticking
    				// it adds the column back.
    				columnModel.setColumnVisible(column, visible);
    			}
    		});
    		// One listener is registered per menu item, eight in all. When any column is added,
    		// for example by Show All Columns, each listener resets its checkbox from the column's
    		// visibility so the menu matches the table again.
    		columnModel.addColumnModelListener(new TableColumnModelListener() {
				
				@Override
				public void columnSelectionChanged(ListSelectionEvent e) {}
				
				@Override
				public void columnRemoved(TableColumnModelEvent e) {}
				
				@Override
				public void columnMoved(TableColumnModelEvent e) {}
				
				@Override
				public void columnMarginChanged(ChangeEvent e) {}
				
				@Override
				public void columnAdded(TableColumnModelEvent e) 
				{
					TableColumn column = columnModel.getColumnByModelIndex(modelIndex);
					boolean visible = columnModel.isColumnVisible(column);
					menuItem.setSelected(visible);
				}
			});
    		columnSelectionPopUp.add(menuItem);
    	}

    	columnSelectionPopUp.addSeparator();
    	JMenuItem allColumnsItem = new JMenuItem("Show All Columns");
    	allColumnsItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
		        // Makes every hidden column visible; the columnAdded listeners above then tick the
		        // matching checkboxes.
		        columnModel.setAllColumnsVisible();
			}
		});
    	columnSelectionPopUp.add(allColumnsItem);
    }

	/**
	 * Sentinel "All Ports" means no filter; any other value is the port string that filterByPort
	 * matched and that dumpData uses to skip rows of other ports.
	 */
	private String currentPort = "All Ports";
	
	/** 
	 * This method is used to return the value of all the ports combined into a 32 bit mask
	 * 
	 * @return 32 bit mask value
	 */
	@Override
	public int getPortMask()
	{
		// With a walker the mask comes from it; without one, as in offline mode, all 32 bits are
		// reported set (0xffffffff, which is -1 as an int).
		if(regWalker != null){
			return regWalker.getPortMask();
		}
		else{
			return 0xffffffff;
		}
		
	}
	
	/** 
	 * This method is used to set the value of all the ports combined into a 32 bit mask
	 * 
	 * @param value 32 bit mask value
	 */
	@Override
	public void setPortMask(int value)
	{
		// Has no effect before a walker exists. Otherwise the new mask is passed to the walker and
		// the whole grid is rebuilt, because the rows already shown were produced under the old
		// mask.
		if(regWalker != null){
			regWalker.setPortMask(value);
			refreshForm();
		}
	}
	    
	/**
	 * Last row selected by a search; together with previousSearchKey it lets a repeated search go
	 * on after this row instead of starting again at the top.
	 */
	PecVarAddrMmapEditorRow previousSearchRow = null;
	/**
	 * Stays false in offline mode, so offline rows are built without documentation links; the
	 * online initializeForm reads it from the doc retriever before the first load.
	 */
	private boolean isDocEnabled = false;
	private PdeDeviceFamily deviceFamily = PdeDeviceFamily.InvalidDeviceFamily;
	private String[] offlineTableColumns = {};
	private PdeDeviceKey deviceKey;
	
	
	public PdeDeviceKey getControlDeviceKey(){
		return deviceKey;
	}
	
	/**
	 * Offline entry point: records key, modes and the operation, then fills the grid from data. No
	 * device is loaded and no register walker is created, so getPortMask answers with all bits set
	 * and setPortMask does nothing.
	 */
	public void initializeForm(PdeDeviceKey Key,PdeDeviceAccessMode devMode, PdeRegisterAccessMode regMode, Object[][] data) throws Exception {    		                             
        enableStatusMessaging(true);
        enableProgressMessaging(true);  
        
        regAccessMode = regMode;
        deviceMode = devMode;
        deviceKey = Key;
        // Configuration access maps to the PCI configuration operation; memory-mapped, EEPROM and
        // any other mode map to the memory-mapped operation.
        deviceOp = (regMode == PdeRegisterAccessMode.CONFIGURATION ? DeviceOperations.RegistersPciConfiguration : 
                                                                     DeviceOperations.RegistersMemoryMapped);     

        createTableGrid(data, isDocEnabled);
	}
	
    /**
     * Online entry point. The order is required: the device proxy must be loaded before
     * getRegisterWalker, since the Mira walker reads the proxy's key and special device, and the
     * walker needs the proxy before the load starts. On any failure the status messages are turned
     * off, the error is logged and rethrown, and the port toolbar is not updated.
     */
    public void initializeForm(PdeDeviceKey key, PdeDeviceAccessMode devMode, PdeRegisterAccessMode regMode, boolean continueWalkOnTimeout ) throws Exception 
    {       
        enableStatusMessaging(true);
        enableProgressMessaging(true);                
       
        deviceOp = (regMode == PdeRegisterAccessMode.CONFIGURATION ? DeviceOperations.RegistersPciConfiguration : 
                                                                     DeviceOperations.RegistersMemoryMapped);
        try {
        	
        	boolean isSyncNeeded = false;
        	// Asks the form manager whether the device must be synchronised for this operation
        	// before the device manager loads it.
        	isSyncNeeded = PecFormManager.getMgr().checkIfSyncNeeded(deviceOp);
            setDevice(PdeMgrFactory.getInstance().getDeviceManager().loadDeviceObject(key,devMode,isSyncNeeded));            
            regWalker = getRegisterWalker(regMode,key.getDeviceFamily());
            regWalker.setContinueWalkOnTimeOut(continueWalkOnTimeout );
            regWalker_StatusChanged("Loading device information");                
            regWalker.setDevice(deviceProxy);   
            deviceKey = key;
            regAccessMode = regMode;
            deviceMode = devMode;
           
            // A DMA-capable device with a PCI function above 0 also gets a DMA proxy on the
            // walker, sharing the same device object, so the walk can reach registers served
            // through that proxy.
            if (deviceProxy.getDevice().isDmaDevice() && (deviceProxy.getKey().getPciFunction() > 0)) {
 
            	regWalker.setDMAProxy(PdeMgrFactory.getInstance().getDeviceManager().getDmaDevice(deviceKey));
            	if(regWalker.getDMAProxy()!=null){
            		regWalker.getDMAProxy().setDevice(deviceProxy.getDevice());	
            	}

            }

            disablePmRegisters = true;
            disableShadowRegisters = true;
            isDocEnabled  = getDocRetriever().isDocEnabled();
            deviceFamily = deviceProxy.getKey().getDeviceFamily();
            // Starts the background load and returns at once; the toolbar update that follows may
            // run while rows are still being added.
            createTableGrid(isDocEnabled);
        } catch (Exception ex) {
            enableStatusMessaging(false);
            PdeLogHandler.logError(LoggerMode.BOTH, "PDE Error", "Error in displaying MMap info.", ex);
            throw ex;
        }        	
        PecFormManager.getMgr().updatePortSelectToolBar(this, portSelectToolbar, deviceOp);
	}
    

    /**
     * Chooses the walker class from the access mode and, for memory-mapped and configuration
     * access, from the device family. For example MEMORY_MAP with DracoDeviceFamily gives
     * PdeCygMMappedRegisterWalker, while CONFIGURATION with PbridgeDeviceFamily gives
     * PdeNonPlxPciConfigRegisterWalker. EEPROM ignores the family, and any other mode throws.
     */
    public PdeDevRegisterWalker getRegisterWalker(PdeRegisterAccessMode devOperation, PdeDeviceFamily family) throws Exception {
        PdeDevRegisterWalker walker;

        switch (devOperation) {
            case MEMORY_MAP:
                switch (family) {
                    case CygnusDeviceFamily:
                    case DracoDeviceFamily:
                    case Draco2DeviceFamily:
                	case CapellaDeviceFamily:
                	case Capella2DeviceFamily:    
                        walker = new PdeCygMMappedRegisterWalker();
                        break;
                        
                    case MiraDeviceFamily:
                    	// Reads deviceProxy, so this branch requires setDevice to have run first,
                    	// as the online initializeForm does.
                    	walker = new PdeMiraMMappedRegisterWalker(deviceProxy.getKey().isI2cDevice());
                    	((PdeMiraMMappedRegisterWalker)walker).setMiraSpecialDevice(deviceProxy.getSpecialDevice());
                    	break;
                    default:
                        walker = new PdeMMappedRegisterWalker();
                }
                break;

            case CONFIGURATION:
                switch (family) {
                    case GenericDeviceFamily:
                    case PbridgeDeviceFamily:
                    case PciType1DeviceFamily:
                    case InvalidDeviceFamily:
                        walker = new PdeNonPlxPciConfigRegisterWalker();
                        break;
                    default:
                        walker = new PdePciConfigRegisterWalker();
                }
                break;

            case EEPROM:
                walker = new PdeEepromRegisterWalker();
                break;

            default:
                throw new Exception("Device register walker for operation not supported.");
        }

        return walker;
    }
	
	@Override
	public void refreshForm() {
		// Nothing is reloaded while no device proxy is set.
		if( deviceProxy==null) return;
		
		// cancel(true) interrupts the running load, whose loop stops at its next isCancelled
		// check; resetting the walk and clearing rows then lets the new load start from the first
		// register on an empty table.
		if(tableWorker != null && !tableWorker.isDone()) {
			tableWorker.cancel(true);
		}
		regWalker.resetWalk();		
		tableModel.clearRows();
				
		invalidate();		
		try {
			createTableGrid(isDocEnabled);
		} catch (Exception e) 
		{
			PdeLogHandler.logError(LoggerMode.BOTH, "PDE Error", "Error in displaying MMap info.", e);
		}					
	}
	
    /**
     * This method runs through the entire walk of mmap registers and displays them in the table.
	 * @param enableDoc whether documentation links are enabled for the rows
     */
    protected void createTableGrid(boolean enableDoc) {
        // Reads the registers on a SwingWorker background thread so the user interface stays
        // responsive. The walk fills the table model row by row, counts illegal registers, and in
        // the finally block always turns status and progress messaging off and reports Ready with
        // the form status, whether the walk ended, failed or was cancelled.
        tableWorker = new SwingWorker<Void,Void>() {
            protected Void doInBackground() throws Exception { 
            	int rIndex = 0;
            	int illegalRegisterDetected = 0;
            	
            	PecFormManager.getMgr().setStatusMessageBoxTitle("PDE Processing. ");		
            	PecFormManager.getMgr().setStateMessage("Processing");
            	
            	String displayText = "Reading registers.";
            	regWalker_StatusChanged(displayText);                	
            	try {
            		// Refreshes the walker's register values from the device before the walk
            		// starts, so each row shows a value read in this load.
            		regWalker.refreshRegisters();
            		while( !isCancelled() && regWalker.moveNext() ) {
            			PdeDevRegister reg = regWalker.getCurrent();
            			if(reg == null)
            				continue;

            			// rIndex counts rows added, not registers walked, so the percent update
            			// fires at rows 0, 256, 512 and so on, and a dot is appended to the status
            			// text at rows 0, 4096, 8192 and so on.
            			if (rIndex % 256 == 0)
            				regWalker_PercentChanged(regWalker.getPercentDone());

            			if (rIndex % 4096 == 0) {
            				displayText = displayText + ".";
            				regWalker_StatusChanged(displayText);                           
            			}

            			// Only new the registers that need to be appeared in the grid
            			boolean showRegister = 
            					(!reg.isPowerManagementRegister() || !disablePmRegisters) &&
            					(!reg.isHidden()) && 
            					(!reg.isShadowRegister() || !disableShadowRegisters);

            			// Hidden registers are always left out; power management and shadow
            			// registers are left out while their disable flags are true. rIndex only
            			// advances for rows actually added, so row numbers have no gaps.
            			if (showRegister)
            			{
            				PecVarAddrMmapEditorRow row = new PecVarAddrMmapEditorRow(reg , rIndex++, enableDoc);
            				// Families outside the eight listed here get a plain register row; the
            				// listed families get a row that also carries a
            				// disable-on-non-management-port flag.
            				if(deviceFamily != PdeDeviceFamily.CygnusDeviceFamily 
            						&& deviceFamily != PdeDeviceFamily.DracoDeviceFamily 
            						&& deviceFamily != PdeDeviceFamily.Draco2DeviceFamily
            						&& deviceFamily != PdeDeviceFamily.CapellaDeviceFamily
            						&& deviceFamily != PdeDeviceFamily.Capella2DeviceFamily
            						&& deviceFamily != PdeDeviceFamily.AtlasDeviceFamily
            						&& deviceFamily != PdeDeviceFamily.Atlas2DeviceFamily
            						&& deviceFamily != PdeDeviceFamily.Atlas2LLCDeviceFamily)
            				{
            					row.createRegisterRow(regWalker.getCurrentAddress(), regWalker.getCurrentPort().getName(), (int)regWalker.getCurrentValue());
            				}
            				else 
            				{
            					// Without PCI API access the register is never disabled on non-management ports.
            					if(deviceProxy.getKey().getApiMode() != PDE_API_TYPE.PCI)
            					{
            						row.createRegisterRow(regWalker.getCurrentAddress(), regWalker.getCurrentPort().getName(), (int)regWalker.getCurrentValue(),false);
            					}
            					else
            					{
            						// Management specific registers are disabled unless in base mode
            						// or the active management port is enabled.
            						boolean disableOnNonMgmtPort = ((PdeCygnusRemDevice)deviceProxy).isBaseMode() ? false : (!((PdeCygnusRemDevice)deviceProxy).isActiveMgmtPortEnabled() & reg.isDisableOnNonMgmtPort());                              	                               
            						String portName = null;
            						ArrayList<String> listPortNames = deviceProxy.getActivePortNamesPci();
            						if((deviceFamily == PdeDeviceFamily.AtlasDeviceFamily) 
            								|| (deviceFamily == PdeDeviceFamily.Atlas2DeviceFamily) 
            								|| (deviceFamily == PdeDeviceFamily.Atlas2LLCDeviceFamily))
            						{
            							// For the Atlas families, when the key's NT port type name
            							// contains PORT_MPT and exactly one active PCI port name
            							// is reported, the port column shows a name derived from
            							// that entry instead of the walker's port name.
            							if((deviceProxy.getKey().getNTPortType().name().contains("PORT_MPT")) && (listPortNames.size() == 1))
            							{
            								String p = listPortNames.get(0);
            								// The entry is split on colons and the part after the
            								// first colon is trimmed and matched as text. For
            								// example a part of "241" gives MPT1 in the Atlas2
            								// table, while in the last table, used for other Atlas
            								// families, "248" gives MPT1 and "241" matches
            								// nothing.
            								String portVals[] = p.split(":");
            								if(portVals.length > 1)
            								{
            									String regval = portVals[1].trim();
            									if(deviceFamily == PdeDeviceFamily.Atlas2DeviceFamily)
            									{
            										switch(regval)
            										{
            										case "240":
            											portName = "MPT0";
            											break;
            										case "241":
            											portName = "MPT1";
            											break;
            										case "242":
            											portName = "MPT2";
            											break;
            										case "243":
            											portName = "MPT3";
            											break;
            										case "244":
            											portName = "MPT4";
            											break;
            										case "245":
            											portName = "MPT5";
            											break;
            										case "246":
            											portName = "MPT6";
            											break;
            										case "247":
            											portName = "MPT7";
            											break;
            										default:
            											break;

            										}
            									}
            									else if(deviceFamily == PdeDeviceFamily.Atlas2LLCDeviceFamily)
            									{
            										switch(regval)
            										{
            										case "240":
            											portName = "MPT0";
            											break;
            										case "241":
            											portName = "MPT1";
            											break;
            										case "242":
            											portName = "MPT2";
            											break;
            										case "243":
            											portName = "MPT3";
            											break;
            										default:
            											break;

            										}
            									}		

            									else
            									{
            										switch(regval)
            										{
            										case "247":
            											portName = "MPT0";
            											break;
            										case "248":
            											portName = "MPT1";
            											break;
            										case "249":
            											portName = "MPT2";
            											break;
            										case "250":
            											portName = "MPT3";
            											break;	
            										default:
            											break;
            										}
            									}
            								}

            								// portName stays null when the entry has no colon or
            								// its value matches no case, and the row is built with
            								// that null name.
            								row.createRegisterRow(regWalker.getCurrentAddress(), portName, (int)regWalker.getCurrentValue(),disableOnNonMgmtPort);
            							}
            							else
            							{
            								row.createRegisterRow(regWalker.getCurrentAddress(), regWalker.getCurrentPort().getName(), (int)regWalker.getCurrentValue(),disableOnNonMgmtPort);
            							}
            						}
            						else
            						{
            							row.createRegisterRow(regWalker.getCurrentAddress(), regWalker.getCurrentPort().getName(), (int)regWalker.getCurrentValue(),disableOnNonMgmtPort);
            						}     
            					}
            				}

            				tableModel.addRow(row);
            				// Illegal registers still get a row; they are only counted so one
            				// warning can be given after the walk.
            				if(reg.getDevType() == PdeDevObjectType.IllegalRegister){
            					illegalRegisterDetected++;
            				}
            			}
            		}            		

					// showIllegalMessage is a form field set to false after the first warning, so
					// later refreshes of this form never warn again. The status box is hidden
					// first so the warning is not covered by it.
					if(illegalRegisterDetected > 0 && showIllegalMessage){
						if(PecFormManager.getMgr().isStatusMessageBoxVisible()){
							PecFormManager.getMgr().showStatusMessageBox(false);
						}
						String message = String.format("One or more registers were found to be illegal.  Please ensure illegal registers"+
								Constants.NEWLINE + "are removed.");	
						PdeLogHandler.log(Level.WARNING, LoggerMode.UI, 
								"PDE : Illegal Register Detected" , message);
							showIllegalMessage = false;
					}
				
            	}
            	catch(DeviceProxyException dpe)
				{
					// A device proxy error is logged and rethrown unchanged, while a
					// RemoteException below is logged through the UI handler and rethrown wrapped
					// in a plain Exception with its message.
					Constants.LOGGER.log(Level.SEVERE, "Error displaying mmap info", dpe);
					throw dpe;
				}
            	catch( RemoteException re ) {
                    PdeLogHandler.logError(LoggerMode.BOTH, "PDE Error", "Error in displaying MMap info.", re);
                    throw new Exception("Operation failed due to an unexpected error- " + re.getMessage());
            	}
            	finally{            		
            		enableProgressMessaging(false);        		
            		enableStatusMessaging(false);     
            		PecFormManager.getMgr().setProgressMessage("Ready ", getStatus());
            	}
            	return null;
            }
        };
        tableWorker.execute();            
    }
    
    /**
     * Fills the table from offline data.
     * @param data offline table data, rows before index 13 are skipped
     * @param enableDoc whether documentation links are enabled for the rows
     * @throws Exception 
     */
    protected void createTableGrid(Object[][] data, boolean enableDoc) throws Exception {
        // Offline load on a SwingWorker: the model is made read-only, then each data row from
        // index 13 on becomes one display row. Any exception is rethrown wrapped with its message,
        // and the finally block resets messaging as the online load does.
        tableWorker = new SwingWorker<Void,Void>() {
            protected Void doInBackground() throws Exception { 
            	int rIndex = 0;
            	
            	tableModel.setTableReadOnly(true);
            	PecFormManager.getMgr().setStatusMessageBoxTitle("PDE Processing.");		
		PecFormManager.getMgr().setStateMessage("Processing");
            	regWalker_StatusChanged("Loading data for Device, operation requires a few seconds!");  
            	try {
            		for (int i = 13; i < data.length; i++) {
            			// A row is kept when its first cell is null or holds non-blank text; rows
            			// whose first cell is blank or only spaces are skipped.
            			if(data[i][0] == null || !data[i][0].toString().trim().equals("")) {
            				PecVarAddrMmapEditorRow row = new PecVarAddrMmapEditorRow(rIndex++);
            				// The column count is taken from data[1], so every kept row is read as
            				// if it had that many cells and offlineTableColumns is indexed in
            				// parallel with those cells.
            				for (int j = 0; j < data[1].length; j++)
            				{
            					// The column name from the file decides which row field receives
            					// the cell, so the file's column order does not matter. Names
            					// mapping to 0, 6, 7 or any other number not listed below are read
            					// but ignored.
            					int colType = PecVarAddrMmapEditorTableModel.getColumnNumber(offlineTableColumns[j]);
            					// Each case sets only the field that belongs to its own column.
            					switch(colType)
            					{
            					case 1:
            						row.setmMapAddressString(((String)data[i][j]));
            						break;
            					case 2:
            						row.setPortNumber(((String)data[i][j]));
            						break;
            					case 3:
            						row.setPortAddress(((String)data[i][j]));
            						break;
            					case 4:
            						row.setAddrRange(((String)data[i][j]));
            						break;
            					case 5:
            						row.setValue(((String)data[i][j]));
            						break;
            					case 8:
            						row.setDescription(((String)data[i][j]));
            						break;
            					}
            				}

            				// Offline rows are not backed by a live device, so their read and
            				// write buttons are hidden.
            				row.setShowReadButton(false);
            				row.setShowWriteButton(false);

            				tableModel.addRow(row);
            			}
            		}
            	}
            	catch( Exception se ) {
            		throw new Exception("Operation failed due to an unexpected error- " + se.getMessage());
            	}
            	finally{            		
            		enableProgressMessaging(false);        		
            		enableStatusMessaging(false);     
            		PecFormManager.getMgr().setProgressMessage("Ready ", getStatus());
            	}
            	return null;
            }
        };
        tableWorker.execute();
    }
    
	public void initializeTableInForm(DeviceOperations operation) throws PdeExceptionUnsupportedDeviceOperation {
		setSortGlyphDirection(operation);
	}

	private void setSortGlyphDirection(DeviceOperations operation) throws PdeExceptionUnsupportedDeviceOperation {
		// Memory-mapped registers map to column 1 and PCI configuration registers to column 2; any
		// other operation raises PdeExceptionUnsupportedDeviceOperation.
		switch (operation) {
		case RegistersMemoryMapped:
			initializeTable(1);
			break;
		case RegistersPciConfiguration:
			initializeTable(2);
			break;
		default:
			throw new PdeExceptionUnsupportedDeviceOperation(operation);
		}
	}

	private void initializeTable(int column) {
	}	

    @Override
    public ArrayList<Object> dumpData() {
		ArrayList<Object> screenData = new ArrayList<>();

		screenData.add("DeviceId-" +  Integer.toHexString(deviceProxy.getKey().getPciDeviceId()).toUpperCase());		
		screenData.add("RevisionId-" + Integer.toHexString(deviceProxy.getKey().getPciRevision()).toUpperCase());
		screenData.add("VendorId-" + Integer.toHexString(deviceProxy.getKey().getChipVendorId()).toUpperCase());
		screenData.add("DeviceType-"  + deviceProxy.getKey().getPdeDevType().toString());
		screenData.add("DeviceNumber-" + Integer.toHexString(deviceProxy.getKey().getPciDeviceNumber()));
		screenData.add("Bus-" + deviceProxy.getKey().getPciBus());
		screenData.add("Function-" + deviceProxy.getKey().getPciFunction());
		screenData.add("Slot-" + deviceProxy.getKey().getPciSlot());
		screenData.add("DeviceLocation-" + deviceProxy.getKey().getDeviceLocation().toString());
		screenData.add("Direction-" + deviceProxy.getKey().getDirection().toString());
		screenData.add("ApiMode-" + deviceProxy.getKey().getApiMode());
		screenData.add("Register Access Mode-" + regAccessMode.toString());

		// Only columns present in the table's column model are dumped, in their on-screen order;
		// model columns 0, 6 and 7, the expand and button columns, are left out.
		Enumeration <TableColumn> cols = editorTable.getColumnModel().getColumns();	
		Vector<TableColumn> columnVector = new Vector<TableColumn>();
		String text = "";

		while(cols.hasMoreElements()) {
			TableColumn nextCol = cols.nextElement();
			int i = nextCol.getModelIndex();
			if(i != 0 && i != 6 && i != 7)
			{
				text+= PecVarAddrMmapEditorTableModel.getTextDumpColumnHeader(i) + "\t";
				columnVector.add(nextCol);
			}
		}

		screenData.add("--------------------------------------------------------------------------------------------");
		screenData.add(text);
		screenData.add("--------------------------------------------------------------------------------------------");

		TableColumn nextCol;
		for(int i = 0; i < tableModel.getRowCount(); i++) { 				

			// With a port selected, rows whose port number differs from currentPort are skipped
			// and only logged at fine level.
			if (!currentPort.equals("All Ports") && !tableModel.getRow(i).getPortNumber().equals(currentPort)) {    				 				
				Constants.LOGGER.fine("Skipping port num...." + currentPort);
			} else {
				// only considering enabled columns and removing the HTML tags
				text = "";
				Iterator<TableColumn> it = columnVector.iterator();
				while(it.hasNext())
				{
					nextCol = it.next();
					int j = nextCol.getModelIndex();
					if(j != 0 && j != 6 && j != 7)
					{
						String value = tableModel.getValueAt(i, j).toString();

						// strip off HTML tags
						value = value.replaceAll("\\<.*?>","");					

						// Blank cells are written as "-" so every line keeps one field per dumped
						// column when split on tabs.
						if(value.trim().equals("")) {
							text = text + "-" + "\t";
						} else {
							text = text + value + "\t";
						}
					}

				}				
				screenData.add(text);
			}
		}


		return screenData;
	}


	/**
	 * Walks the registers again from the start and returns those passing the same visibility rules
	 * as the grid, without touching the table. The walker is reset but its values are not
	 * refreshed, and the walk position is left at the end afterwards.
	 */
	public ArrayList<PdeDevRegister> SaveRegisterList() throws Exception {		

		ArrayList<PdeDevRegister> registerList = new ArrayList<>();
		regWalker.resetWalk();
		while(regWalker.moveNext()) 
		{
			PdeDevRegister reg = regWalker.getCurrent();
			if(reg == null)
				continue;
			
			boolean showRegister = 
					(!reg.isPowerManagementRegister() || !disablePmRegisters) &&
					(!reg.isHidden()) &&
					(!reg.isShadowRegister() || !disableShadowRegisters);
			
			if (showRegister) {
				registerList.add(reg);
			}
		}
		return registerList;
	}
	
	public boolean saveRegisterList() {

		// Warns only online, and only when the walker's register list length differs from the
		// table's row count; with bit-field rows expanded the two counts differ.
		if(deviceMode != PdeDeviceAccessMode.OFFLINE && (regWalker.getPdeDevRegisterList() != null) && (regWalker.getPdeDevRegisterList().size() != tableModel.getRowCount()))
		{
			
			// Option type 0 is YES_NO_OPTION; a result of 1 is NO_OPTION and aborts the save.
			// Closing the dialog returns CLOSED_OPTION (-1), which is treated like Yes.
			int option = JOptionPane.showInternalConfirmDialog(this,"There is unsaved data in the editor. Only the contents of the EEPROM will be written to the file.\nDo you wish to proceed?","WARNING!",0);
			
			if(option == 1)
			{
				return false;
			}
		}
		
		// Every register row in display order has its register marked as not in EEPROM and
		// appended to the walker's register list; bit-field rows are skipped. Entries already in
		// the list are kept, so registers shown in the table are appended after them.
		for(int i = 0; i < tableModel.getRowCount(); i++) 
		{			
			PecVarAddrMmapEditorRow row = tableModel.getDisplayRows().get(i);

			if(row.isRegisterRow())
			{
				PdeDevRegister register = row.getRegister();
				register.setIsInEeprom(false);
				regWalker.getPdeDevRegisterList().add(register);							
			}
		}		
		
		return true;
	}
    
	/**
	 * Adds one register row outside a walk, applying the grid's visibility rules. Its row number
	 * is one past the model's register count, and unlike the walk, each illegal register added
	 * here produces its own warning.
	 */
	public void addRegister(PdeDevRegister reg) throws Exception 
	{
		boolean isIllegalRegister = false;
		boolean showRegister = 
					(!reg.isPowerManagementRegister() || !disablePmRegisters) &&
					(!reg.isHidden()) && 
					(!reg.isShadowRegister() || !disableShadowRegisters);

		if (showRegister)
		{
			PecVarAddrMmapEditorRow row = new PecVarAddrMmapEditorRow(reg , tableModel.getNumRegisters()+1, getDocRetriever().isDocEnabled());						
			tableModel.addRow(row);
			if(reg.getDevType() == PdeDevObjectType.IllegalRegister){
				isIllegalRegister = true;
			}
			if(isIllegalRegister){
				if(PecFormManager.getMgr().isStatusMessageBoxVisible()){
					PecFormManager.getMgr().showStatusMessageBox(false);
				}
				String message = String.format("One or more registers were found to be illegal.  Please ensure illegal registers"+
						Constants.NEWLINE + "are removed.");	
				PdeLogHandler.log(Level.WARNING, LoggerMode.UI, 
						"PDE : Illegal Register Detected" , message);
			}

		}
	}


	public void setRowFilter(final RowFilter<PecVarAddrMmapEditorTableModel, Integer> filter) {

		// Queued to run on the event thread after the filter below has been applied, so it selects
		// and scrolls to the first row of the filtered view. The rectangle spans the full table
		// width inside the insets.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run() 
			{
				Rectangle topRowRectangle = editorTable.getCellRect(0, -1, true);
				Insets i = editorTable.getInsets();
				topRowRectangle.x = i.left;
				topRowRectangle.width = editorTable.getWidth() - i.left - i.right;			
				editorTable.setRowSelectionInterval(0, 0);
				editorTable.scrollRectToVisible(topRowRectangle);
			}
		});

		// When the table has no row sorter yet, the model's own sorter is installed on first use,
		// the same one a column sort installs, so a later sort keeps the filter.
		if(editorTable.getRowSorter() == null) {
			tableModel.sortColumns(null, null, editorTable);
		}
		// The cast relies on the sorter being the TableRowSorter installed by the model, which is
		// the sorter created just above when none existed.
		TableRowSorter<PecVarAddrMmapEditorTableModel> sorter = (TableRowSorter<PecVarAddrMmapEditorTableModel>) editorTable.getRowSorter();
		sorter.setRowFilter(filter);
		// Firing a data change makes the sorter re-run the filter over all rows and the table
		// repaint.
		tableModel.fireTableDataChanged();
	}

	@Override
	public void filterByPort(String port) 
	{
		currentPort = port;
    	// Choosing All Ports first restores a full port mask, which through setPortMask rebuilds
    	// the grid from the walker, and then removes the row filter.
    	if (port.equals("All Ports")) {
    		setPortMask(0xFFFFFFFF);
    		setRowFilter(null);
    	} else {    		
    		// The pattern is anchored at both ends and applied to hidden model column 9, so only
    		// rows whose port string matches the whole pattern stay; for example port "3" keeps
    		// "3" but not "13".
    		RowFilter<PecVarAddrMmapEditorTableModel, Integer> filter = RowFilter.regexFilter("^"+port+"$", 9);
    		setRowFilter(filter);
    		tableModel.fireTableDataChanged();
    	}
	}
	
	
	
	@Override
	public String getStatus() 
	{		
		// The superclass status is extended with the device mode, device and vendor id string and
		// bus/slot/function string once a device key is set.
		String formStatus = super.getStatus();
		
		if (deviceKey != null) 
		{
			formStatus = formStatus + deviceMode.toString() + deviceKey.getDeviceAndVendorIdString() + " " + deviceKey.getBSFString() ;		
		}
		
		return formStatus;
	}

	private int searchBitFieldForRegister(PecVarAddrMmapEditorRow row,String description){
		int deviceId = -1;
		boolean rowFound = false;
		int findIndex = -1;

		// Looks for the first bit field of the row's register whose upper-cased trimmed name
		// contains the search text, which the caller has already upper-cased; on a match the
		// register row is expanded so its bit-field rows become table rows.
		for(PdeDevBitField bf:row.getRegister().getBitFieldList()){
			String name = bf.getName().trim().toUpperCase();
			if(name.contains(description)){
				rowFound = true;
				deviceId = bf.getId();
				break;
			}
		}
		if(rowFound){
			tableModel.expandRow(row);
			for(PecVarAddrMmapEditorRow br : row.getBitFieldRowList()){
				if(deviceId == br.getBitFeild().getId()){
				}
			}
		}
		return findIndex;	

	}
	
	/**
	 * Cleared after the first illegal-register warning of a load, so a form warns at most once
	 * through createTableGrid.
	 */
	boolean showIllegalMessage = true;

	    /**
	     * Reads one register directly from the device and updates its row. On success the row and
	     * its bit-field rows are marked neither dirty nor modified and the table is repainted; on
	     * any failure the error is logged and the row is left as it was.
	     */
	    public void handleReadButtonClicked(final PecVarAddrMmapEditorRow row)
	    {
	        boolean invalidateTable = false;
	        try {
	            switch (regAccessMode) {
	                case MEMORY_MAP:
	                    long value = 0;
	                    // Dividing the absolute address by 4096 gives its 4 KB page. Page 65 is
	                    // read through the DMA device with only the offset inside the page:
	                    // absolute address 0x41010 gives page 65 and offset 0x010. Other pages are
	                    // read at the row's memory-mapped address through the main proxy.
	                    if ((row.getRegister().getAbsoluteAddress()/4096L)==65) {
	                    	PdeDeviceProxy dmaProxy  = PdeMgrFactory.getInstance().getDeviceManager().getDmaDevice(deviceKey);
	                        value = dmaProxy.readMmapRegisterDirect(row.getRegister().getAbsoluteAddress() & 0xFFF);
	                    }
	                    else {
	                        value = deviceProxy.readMmapRegisterDirect(row.getmMapAddress().getAddress());
	                    }
	                    row.getRegister().setValue(value);
	                    row.refresh();
	                    break;

	                case CONFIGURATION:
	                    // The page number of the row's memory-mapped address picks the port; its
	                    // entry in the port map supplies the device handle, and the register's
	                    // port-relative address is read through it.
	                    long port = row.getmMapAddress().getAddress()/4096L;
	                    long regValue = deviceProxy.readPortCfgRegisterDirect(
	                              deviceProxy.getPortInfoMap().get((int)port).getPortDeviceHandle(),
	                              row.getRegister().getPortAddress(),
	                              (int) port);
	  
	                    row.getRegister().setValue(regValue);	 
	                    row.refresh();	                   
	                    break;
	                default:
	                    throw new Exception("Register access mode not supported.");
	            }
	        }
	        catch(DeviceProxyException dpe)
	        {
    			Constants.LOGGER.log(Level.FINE, dpe.getMessage());
               	        // Device proxy errors are only logged at fine level and the method returns
               	        // without touching the row.
               	        return;
	        }
	        catch(Exception de)
	        {
        		Constants.LOGGER.log(Level.FINER, de.getMessage());
		        @SuppressWarnings("unchecked")
                Class<? extends Exception> deType = (Class<? extends Exception>) de.getClass();

            	if(!deType.getClass().getName().equals("pde.device.lib.DeviceProxyException")) {	    
    	               PdeLogHandler.logError(LoggerMode.BOTH, "PDE Error", "Read operation failed. Unable to connect to the remote server.", de);
	        	}

        	    return;
	        }

	        // Reached only after a successful read, since every exception path above returns; the
	        // register now holds the device value, so pending edits are dropped.
	        row.setDirty(false);
	        row.setModified(false);
	        invalidateTable = true;

	        if (row.getBitFieldRowList() != null) {
	            for (PecVarAddrMmapEditorRow bfRow : row.getBitFieldRowList()) {
	                bfRow.setDirty(false);
	                bfRow.setModified(false);
	                bfRow.refresh();
	            }                
	        }

	        if (invalidateTable) {
	            tableModel.fireTableDataChanged();
	        }
	    }

	    /**
	     * Writes the register's shared value to the device. For configuration access the page
	     * number of the memory-mapped address is the port and the register's port-relative address
	     * is the target. Otherwise pages 64 and 65 go through the DMA device with the offset
	     * inside the page, and other pages go through the main proxy at the full address.
	     */
	    public void handleWriteButtonClicked(final PecVarAddrMmapEditorRow row) 
	    {
	        try {
	            long port = row.getmMapAddress().getAddress()/4096L;
	            if (regAccessMode == PdeRegisterAccessMode.CONFIGURATION) {
	                deviceProxy.writeCfgDirect((int)port,
	                        row.getRegister().getPortAddress(),
	                        row.getRegister().getSharedRegister());           
	            } 
	            else {
	                if ((port==65)||(port==64)) {
	                	PdeDeviceProxy dmaProxy  = PdeMgrFactory.getInstance().getDeviceManager().getDmaDevice(deviceKey);
	                	dmaProxy.writeMmapRegister(row.getmMapAddress().getAddress()&0xFFF, row.getRegister().getSharedRegister());            
	                    }
	                	else {
	                		deviceProxy.writeMmapRegister(row.getmMapAddress().getAddress(), row.getRegister().getSharedRegister());            
	                    }
	            }  
	        }
	        catch(DeviceProxyException dpe)
	        {
        		Constants.LOGGER.log(Level.FINER, dpe.getMessage());
        	    return;
	        }
	        catch(Exception de){
	            // A device proxy error or any other failure ends the method after logging; only a
	            // failed class lookup here falls through to the row update below.
	            try {
	                if(de.getClass().equals(Class.forName("pde.device.lib.DeviceProxyException"))){
	                    return;
	                }
	                PdeLogHandler.logError(LoggerMode.BOTH, "PDE Error", "Write operation failed. Unable to connect to the remote server.", de);
	                return;
	            } catch (ClassNotFoundException e) {
    			Constants.LOGGER.log(Level.WARNING, "Write operation failed." + e.getMessage());
	            }
	        }        
	        // After a write, dirty rows become modified: the value now on the device differs from
	        // the one first loaded. Bit-field rows follow the same rule one by one, and a clean
	        // register row leaves its bit-field rows unchanged.
	        if(row.isDirty()) {

	            row.setDirty(false);
	            row.setModified(true);
	            row.refresh();

	            if(row.getBitFieldRowList() != null) {
	                for(PecVarAddrMmapEditorRow bfRow : row.getBitFieldRowList()) {
	                    if(bfRow.isDirty()){
	                        bfRow.setDirty(false);
	                        bfRow.setModified(true);
	                        bfRow.refresh();
	                    }                    
	                }
	            }        
	        }    
	    }
	    
	public void handleDescriptionClick(PecVarAddrMmapEditorRow row) {

		PdeDevRegister  register = null;

		if(row.isRegisterRow()) {

			// Register rows whose description contains "Reserved" have no documentation; only
			// their offset within the 4 KB page is logged.
			if(row.getDescription().contains("Reserved")) // for reserved regs
			{
				long relAddr = row.getRegister().getAbsoluteAddress() & 0xFFF;
				PdeLogHandler.log(Level.INFO, LoggerMode.UI, "PDE : 0x" + Long.toHexString(relAddr), 
						"Databook information for this register is unavailable.");
				return;
			}			
			register = row.getRegister();
		}
		else {

			// A bit-field row opens the documentation of the register it belongs to.
			register = row.getParentRegisterRow().getRegister();	

		}

		long relAddr = register.getAbsoluteAddress() & 0xFFF;

		String url = getDocRetriever().getURL(register.getAbsoluteAddress());
		
		// The title shows the offset inside the 4 KB page in lower-case hex; absolute address
		// 0x3F07C gives "Register 7ch".
		PecBrowserForm.displayDoc("Register " + Long.toHexString(relAddr) + "h", url);
		
	}
	
    /**
     * Takes a view index, selects that single row and scrolls it into view across the full table
     * width, then converts the index to the model so the returned row is the right one even when
     * the view is sorted or filtered.
     */
    public PecVarAddrMmapEditorRow selectRow(int index) {

		Rectangle selectionRectangle = null;
		Insets insets = null;

		if ((index - 10) <= 0) {

			selectionRectangle = editorTable.getCellRect(index, -1, true);
			insets = editorTable.getInsets();
			selectionRectangle.x = insets.left;
			selectionRectangle.width = editorTable.getWidth() - insets.left
					- insets.right;

			editorTable.setRowSelectionInterval(index, index);
			editorTable.scrollRectToVisible(selectionRectangle);

		} else {
			
			selectionRectangle = editorTable.getCellRect(index, -1, true);
			insets = editorTable.getInsets();
			selectionRectangle.x = insets.left;
			selectionRectangle.width = editorTable.getWidth() - insets.left
					- insets.right;

			editorTable.setRowSelectionInterval(index, index);
			editorTable.scrollRectToVisible(selectionRectangle);

		}

		index = editorTable.convertRowIndexToModel(index);
		
		return tableModel.getRow(index);
		
    }

	@Override
	public void selectRegisterInGrid(String description) throws PecFindException {

		// Finds the next row whose register description or bit-field name contains the text,
		// ignoring case. A new search text starts at the top, checking row 0 first; repeating the
		// same text continues after the previous hit, or after the last selected row when there is
		// none.
		boolean rowFound = false;
		int findIndex = -1;		
		boolean findNext = false;
		description = description.toUpperCase();

		if(tableModel.getRowCount() > 0){

			PecVarAddrMmapEditorRow referenceRow = tableModel.getRow(0);
			
			if(previousSearchKey.equals(description))
			{				
		            				
				int[] selectedRowIndices = editorTable.getSelectedRows();
				
				if(previousSearchRow != null)
					referenceRow = previousSearchRow;
				else if(selectedRowIndices.length > 0)
					referenceRow = tableModel.getRow(selectedRowIndices[selectedRowIndices.length -1]);
				
				findNext = true;
			}
			else
			{
				editorTable.clearSelection();
								
				String registerDesc = referenceRow.getDescription().toUpperCase();
				if(registerDesc.contains(description)) {
					findIndex =  tableModel.getRowIndex(referenceRow);
					rowFound = true;
				}
				
				findNext = false;
			}
			
			previousSearchKey = description;
			
			if(!rowFound)
			{
				// When the reference row is a bit-field row, its sibling bit fields further down
				// are searched first, so a repeated search steps through one register's fields
				// before moving on.
				if(!referenceRow.isRegisterRow()){
					PecVarAddrMmapEditorRow parentRegister = referenceRow.getParentRegisterRow();
					for(PecVarAddrMmapEditorRow bfRow : parentRegister.getBitFieldRowList()){
						if(tableModel.getRowIndex(bfRow) > tableModel.getRowIndex(referenceRow)){
							PdeDevBitField  Bf =  bfRow.getBitFeild();
							String  name = Bf.getName().trim().toUpperCase();
							if(name.contains(description)){
								rowFound = true;
								findIndex = tableModel.getRowIndex(bfRow);
								break;
							}
						}
					}
				}
				else if(referenceRow.getBitFieldRowList() != null)
				{
					if((findIndex = searchBitFieldForRegister(referenceRow, description))!= -1) 
						rowFound = true;
				}
				int i;
				// Scans rows after the reference row in model order. Register rows match on
				// description, or on a bit field when the register has more than one; bit-field
				// rows match on their name.
				for(i = 0 ; !rowFound && i < tableModel.getRowCount() ; i++){						
					PecVarAddrMmapEditorRow row =  tableModel.getRow(i);
					if(i > tableModel.getRowIndex(referenceRow)) {
						if(row.isRegisterRow()) {
							String desc =  row.getDescription().trim().toUpperCase();
							if(desc != null)
							{
								if(desc.contains(description)) {
									findIndex =  tableModel.getRowIndex(row);
									rowFound = true;
								}
								else if(row.getRegister()!=null && row.getRegister().getBitFieldList().size() > 1 ){
									findIndex = searchBitFieldForRegister(row, description);
									if(findIndex != -1)
										rowFound = true;
								}
							}

						}
						else {
							String name = row.getBitFeild().getName().trim().toUpperCase();
	
							if(name.contains(description)){
								rowFound = true ;
								findIndex = tableModel.getRowIndex(row);

							}
						}
					}
				}
				
			}	
			
			if(rowFound)
			{
				editorTable.clearSelection();				
				// findIndex is a model index, so it is converted to a view index for selectRow,
				// which converts back to return the row.
				previousSearchRow = selectRow(editorTable.convertRowIndexToView(findIndex));
				
			}					
			else
			{
				// Failing a repeated search clears the stored key, so the next call with the same
				// text starts over from the top; a new search that finds nothing reports the text
				// as not found.
				if(findNext)
				{
					previousSearchKey = "";	
					throw new PecFindException("Reached end of find.");
				}
				else
					throw new PecFindException("Cannot find the string you are searching for.");	
			}
		}	
		else
			throw new PecFindException("Cannot find the string you are searching for.");			
	}
        
        @Override
        public void selectRegisterInGrid(long address, long column) throws PecFindException 
        {
		// The address is formatted as eight upper-case hex digits, so 0x1F4 becomes "000001F4",
		// and is compared for exact equality with each register row's absolute address string.
		String searchString = String.format("%08X", address);
                
                boolean rowFound = false;
		int findIndex = -1;		
		boolean findNext = false;

		if(tableModel.getRowCount() > 0){

			PecVarAddrMmapEditorRow referenceRow = tableModel.getRow(0);
			
			// Repeating the same address continues after the previous hit or last selected row, as
			// in the text search, so duplicate addresses are visited one after another.
			if(previousSearchKey.equals(searchString))
			{				
		            				
				int[] selectedRowIndices = editorTable.getSelectedRows();
				
				if(previousSearchRow != null)
					referenceRow = previousSearchRow;
				else if(selectedRowIndices.length > 0)
					referenceRow = tableModel.getRow(selectedRowIndices[selectedRowIndices.length -1]);
				
				findNext = true;
			}
			else
			{
				editorTable.clearSelection();
                                                    
                                if(referenceRow.getAbsoluteAddress().equals(searchString)) {
					findIndex = tableModel.getRowIndex(referenceRow);
					rowFound = true;
				}				
				
				findNext = false;
			}
			
			previousSearchKey = searchString;
			
			if(!rowFound)
			{				
                            int i;
                            
                            for(i = 0 ; !rowFound && i < tableModel.getRowCount() ; i++){						
                                PecVarAddrMmapEditorRow row =  tableModel.getRow(i);
                                
                                // Only register rows after the reference row in model order are
                                // tested; bit-field rows never match an address.
                                if(i > tableModel.getRowIndex(referenceRow)) {
                                    if(row.isRegisterRow()) {
                                        if(row.getAbsoluteAddress().equals(searchString))
                                        {
                                            findIndex = tableModel.getRowIndex(row);
                                            rowFound = true;
                                        }
                                    }
                                }                                
                            }				
			}	
			
			if(rowFound)
			{
				editorTable.clearSelection();				
				previousSearchRow = selectRow(editorTable.convertRowIndexToView(findIndex));
				
			}					
			else
			{
				// The error code tells the caller apart the end of a repeated search from an
				// address that is not in the table at all; the stored key is cleared in the first
				// case so the next search restarts.
				if(findNext)
				{
					previousSearchKey = "";	
					throw new PecFindException("Reached end of find.",PecFindException.ErrorCode.END_OF_FIND);
				}
				else
					throw new PecFindException("Cannot find the address you are searching for.",PecFindException.ErrorCode.ADDRESS_NOT_FOUND);	
			}
		}	
		else
			throw new PecFindException("Cannot find the address you are searching for.",PecFindException.ErrorCode.ADDRESS_NOT_FOUND);			
	}		
	
	@Override
	public boolean formClosingAction() {		
		// A load still running is interrupted before the superclass handles the close, so it stops
		// adding rows to a form being closed.
		if(!tableWorker.isDone()) {		
			tableWorker.cancel(true); 				
		}	
		return super.formClosingAction();
	}        
	
}
