/*
 * Shows a device's memory-mapped registers in a table and lets the user copy chosen registers into
 * an EEPROM editor form, which receives each one through addRegister. Attaching an editor form
 * passes its register walker to setRegWalker, which picks a memory-mapped walker by device type.
 * createRegisterListTable then walks that walker on a SwingWorker thread, sorts the rows by port
 * and address, and hands them to the table model on the event thread. Rows reach
 * handleAddButtonClick from the right-click menu; handleAddButtonClick checks family-specific port
 * rules, clones the register and hands the clone to the editor. The two selectRegisterInGrid
 * overloads share previousSearchKey and previousSearchRow, so repeating the same key continues the
 * search after the last hit. setRegWalker reads deviceProxy, so a proxy must be in place
 * (initializeForm calls setDevice) before an editor form is attached.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import pde.Constants;
import pde.UIConstants;
import pde.controls.editor.AddButtonTableCellEditor;
import pde.controls.editor.ExpandButtonTableCellEditor;
import pde.controls.editor.URLTableCellEditor;
import pde.controls.model.PecRegSelectorTableModel;
import pde.controls.renderer.AddButtonTableCellRenderer;
import pde.controls.renderer.ExpandButtonTableCellRenderer;
import pde.controls.renderer.MMapAddressTableCellRenderer;
import pde.controls.renderer.RangeValueTableCellRenderer;
import pde.controls.renderer.TableHeaderRenderer;
import pde.controls.renderer.URLTableCellRenderer;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeCygnusRemDevice;
import pde.device.lib.PdeDenebMMapRegisterWalkerUnFiltered;
import pde.device.lib.PdeDevObject;
import pde.device.lib.PdeDevRegister;
import pde.device.lib.PdeDevRegisterWalker;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceProxy;
import pde.device.lib.PdeMMapRegisterWalkerUnFiltered;
import pde.device.lib.PdeMiraMMapRegisterWalkerUnFiltered;
import pde.manager.PdeMgrFactory;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeLogHandler.LoggerMode;
import pde.utilities.PdeNameValuePair;
import pde.utilities.PdeRegisterAccessException;

/**
 * A form control that combines an options strip (station-register toggle and AHB programming
 * button) with a register table backed by PecRegSelectorTableModel.
 */
public class PecRegSelectorList extends PecUserFormControl {

    // Option panel components
    private JCheckBox enableStationRegistersCheckBox = new JCheckBox("Add registers in Virtual Switch Mode");
    /**
     * Opens the AHB programming popup, which is built on the first click and reused afterwards.
     */
    private JButton programAHBRegistersButton = new JButton("Program AHB Registers");
    /**
     * Stays null until the AHB button is first pressed; from then on the same popup instance is
     * shown each time.
     */
    private PecProgramAHBInterfacePopup programAhbPopup = null;
    /**
     * Hidden entirely by initializeForm for device families that have no case of their own there.
     */
    private JPanel optionsPanel = new JPanel(); 
      

    private JScrollPane deviceRegisterScrollPane = new JScrollPane(); 
    /**
     * Holds the display rows; view row indexes are converted to model indexes before they are
     * looked up in it, because a row sorter may be installed.
     */
    private PecRegSelectorTableModel tableModel = new PecRegSelectorTableModel();
    private JTable registerTable = new JTable(tableModel) {
     };
    /**
     * Captured once, so adding and removing the station column through it changes only the visible
     * columns, never the model's columns.
     */
    private TableColumnModel deviceRegistersColumnModel = registerTable.getColumnModel();
    /**
     * Keeps the Station Register column after it is removed from the view, so the checkbox can put
     * the same column object back later.
     */
    private TableColumn stationRegisterColumn = null;
    
    // Normal constructor
    public PecRegSelectorList() {        
        // Initialize Form Components
        initComponents();
        // Listeners are attached here and the options panel is laid out afterwards; all the
        // components they use are field initialisers, which Java runs before this constructor
        // body.
        addActionListeners();
        initOptionsPanel();  
        
        // Layout form
        setLayout(new BorderLayout());
        add(optionsPanel, BorderLayout.NORTH); 
        add(deviceRegisterScrollPane, BorderLayout.CENTER);
    }

    /**
     * Lays out the options strip left to right: a 10-pixel gap, the checkbox, a 40-pixel gap, the
     * AHB button, then a zero-width vertical strut that gives the strip a height of at least 30
     * pixels.
     */
    private void initOptionsPanel() {
        enableStationRegistersCheckBox.setBorder(BorderFactory.createEmptyBorder(8,2,8,0));
        
        optionsPanel.setBackground(UIConstants.WHITE);
        optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.LINE_AXIS));
        optionsPanel.add(Box.createHorizontalStrut(10));
        optionsPanel.add(enableStationRegistersCheckBox);
        optionsPanel.add(Box.createHorizontalStrut(40));
        optionsPanel.add(programAHBRegistersButton);
        // A vertical strut in a LINE_AXIS box adds height but no width, so it sets the strip's
        // minimum height without moving the button.
        optionsPanel.add(Box.createVerticalStrut(30));
    }
    
    /**
     * Configures the table's renderers, editors and fonts, hides the station column and builds the
     * right-click menu.
     */
    private void initComponents() {
        registerTable.setSelectionBackground(UIConstants.EEPROM_EDITOR_TABLE_SELECTION_BACKGROUND);
        
        deviceRegisterScrollPane.getViewport().setBackground(UIConstants.WHITE);
        programAHBRegistersButton.setFont(UIConstants.BUTTON_FONT);
        
        enableStationRegistersCheckBox.setFont(UIConstants.PEC_DEVICE_SELECTOR_LABEL_FONT);
        enableStationRegistersCheckBox.setForeground(UIConstants.DIM_GRAY);
        enableStationRegistersCheckBox.setBackground(UIConstants.WHITE);
        
        // Gives the model a reference back to this control.
        tableModel.setUserControl(this);
        deviceRegisterScrollPane.setViewportView(registerTable);
        registerTable.setRowSelectionAllowed(true);
        registerTable.setRowHeight(22);
        TableColumn column = null;

        // Columns are matched by model position here, which equals view position because nothing
        // has been removed or moved yet; the station column is removed only after this loop.
        for (int col = 0; col < tableModel.getColumnCount(); col++) {
            column = registerTable.getColumnModel().getColumn(col);
            column.setPreferredWidth(tableModel.getPreferredWidth(col));

            // Columns numbered above 5 keep the JTable default renderer and editor.
            switch (col) {
                case 0:
                    column.setCellRenderer(new ExpandButtonTableCellRenderer());
                    column.setCellEditor(new ExpandButtonTableCellEditor());
                    column.setHeaderRenderer(new TableHeaderRenderer());
                    break;
                    
                case 1:
                    column.setHeaderRenderer(new TableHeaderRenderer());
                    // Capping the maximum width at the preferred width stops this column from
                    // being widened.
                    column.setMaxWidth(tableModel.getPreferredWidth(col));                    
                    break;
                    
                case 2: 
                    column.setCellRenderer(new AddButtonTableCellRenderer());
                    column.setCellEditor(new AddButtonTableCellEditor());
                    break;
                    
                case 3: 
                    column.setCellRenderer(new MMapAddressTableCellRenderer());
                    break;

                case 4: 
                    column.setCellRenderer(new RangeValueTableCellRenderer());
                    break;

                case 5: 
                    column.setCellRenderer(new URLTableCellRenderer());
                    column.setCellEditor(new URLTableCellEditor());
                    break;            
            }
        }   
        
        // Looks the column up by its identifier, which defaults to its header text; the Swing
        // column model throws IllegalArgumentException if no column carries that name.
        int stationColIndex = deviceRegistersColumnModel.getColumnIndex("Station Register");
        stationRegisterColumn = deviceRegistersColumnModel.getColumn(stationColIndex);
        // Removes the column from view only; the model keeps supplying its values, ready for when
        // the checkbox re-adds it.
        deviceRegistersColumnModel.removeColumn(stationRegisterColumn);
        
        // Set Header font 
        registerTable.getTableHeader().setFont(UIConstants.TABLE_HEADER_FONT);
        registerTable.setFont(UIConstants.TABLE_CLEAN_FONT);
        registerTable.setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);
        // Sets a minimum size for the header; only the 30-pixel height has a visible effect, since
        // the header spans the table's full width.
        registerTable.getTableHeader().setMinimumSize(new Dimension(5, 30));
        // Makes the table stop an active cell edit when focus leaves it, instead of leaving the
        // editor open.
        registerTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE); 
        // Column reordering is switched off, which keeps the fixed positions that the checkbox
        // handler relies on when it moves the station column to index 1.
        registerTable.getTableHeader().setReorderingAllowed(false);
        
        createPopUpMenu();
    }

    /**
     * Declared below the constructor but still initialised before it runs, because Java executes
     * every field initialiser ahead of the constructor body; createPopUpMenu therefore sees a
     * non-null menu.
     */
    private JPopupMenu regSelectorPopUp = new JPopupMenu();
        
    /**
     * Builds the two-item right-click menu; both items copy the selected rows into the editor, one
     * once and one a user-chosen number of times.
     */
    private void createPopUpMenu() {
        JMenuItem addSelectedItem = new JMenuItem("Add Selected Rows");
        JMenuItem addMultipleitem = new JMenuItem("Add multiple copies");
        regSelectorPopUp.add(addSelectedItem);
        regSelectorPopUp.add(addMultipleitem);
        
        addSelectedItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {                                                
                // A single copy of each selected register row.
                addSelectedRowsToEditor(1);
            }
        });  
        
        addMultipleitem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {                
                // Returns null when the dialog is cancelled; Integer.parseInt(null) then throws
                // NumberFormatException, so cancelling logs the same warning as non-numeric input.
                String input = JOptionPane.showInputDialog(PecRegSelectorList.this, "How many copies do you want to add?");
                
                try {
                    int count = Integer.parseInt(input);
                    // Zero or a negative number parses without error, and the copy loop then runs
                    // no times, adding nothing.
                    addSelectedRowsToEditor(count);
                } catch (NumberFormatException nfe) {
                    PdeLogHandler.log(Level.WARNING, LoggerMode.BOTH, "Number of copies should be a valid integer greater than zero.");
                }
            }
        });  
        
        // The popup check runs on both press and release because Swing platforms differ in which
        // of the two events reports isPopupTrigger.
        registerTable.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                showPopup(e);
            }
            public void mouseReleased(MouseEvent e) {
                showPopup(e);
            }
            private void showPopup(MouseEvent e) {
                // The menu only appears when at least one row is already selected; a right-click
                // does not itself change the selection.
                if (e.isPopupTrigger() && registerTable.getSelectedRowCount() > 0) {
                    regSelectorPopUp.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        });              
    }
    
    /**
     * Adds every selected register row numCopiesToAdd times, one full pass over the selection per
     * copy.
     */
    private void addSelectedRowsToEditor(int numCopiesToAdd) {
        int[] selectedRowNums = registerTable.getSelectedRows();
        PecRegSelectorRow regSelectorRow = null;
        
        // Example: with rows A and B selected and 3 copies, handleAddButtonClick is called in the
        // order A, B, A, B, A, B.
        for (int count = 0; count < numCopiesToAdd; count++) {
            for (int rowNum : selectedRowNums) {
                // Selected indexes are view indexes, so each is converted to a model index before
                // the display-row list is read; with sorting or filtering active they can differ.
                regSelectorRow = tableModel.getDisplayRows().get(registerTable.convertRowIndexToModel(rowNum));
                // Rows that are not register rows are skipped and never reach the editor.
                if (regSelectorRow.isRegisterRow())
                    handleAddButtonClick(regSelectorRow);
            } 
        }
    }
    
    /**
     * Adds event handlers for the action listeners for the buttons and checkboxes in the form
     */
    private void addActionListeners() {
        // Ticking the box shows the Station Register column as the second visible column;
        // unticking hides it again.
        enableStationRegistersCheckBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (enableStationRegistersCheckBox.isSelected()) {
                    // addColumn appends at the right-hand end, so the column is then moved to view
                    // index 1, just after the first column.
                    deviceRegistersColumnModel.addColumn(stationRegisterColumn);
                    int currentIndex = deviceRegistersColumnModel.getColumnIndex("Station Register");
                    deviceRegistersColumnModel.moveColumn(currentIndex, 1);
                    registerTable.invalidate();
                } else {
                    // The same column object is removed, so its width and renderers are kept for
                    // the next time it is shown.
                    deviceRegistersColumnModel.removeColumn(stationRegisterColumn);
                }
            }        
        });
        
        programAHBRegistersButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (programAhbPopup == null) {
                    // Built with the deviceProxy current at the first click; later clicks reuse
                    // this popup without passing a proxy again.
                    programAhbPopup = new PecProgramAHBInterfacePopup(PecRegSelectorList.this, deviceProxy);
                }
                programAhbPopup.setVisible(true);
            }        
        });
    }
    
    /**
     * The row of the most recent search hit, used as the starting point when the same search key
     * is repeated.
     */
    PecRegSelectorRow previousSearchRow = null;
    /**
     * Set from the register walker in setRegWalker and null until then; handleAddButtonClick,
     * selectRegisterInGrid(long) and saveAhBRegisters all dereference it.
     */
    private PdeDevice deviceHandle;
    
    // Embedded Register Walker and Registers List
    protected PdeDevRegisterWalker mmapRegWalker = new PdeMMapRegisterWalkerUnFiltered();
    /**
     * Taken from the editor's walker in setRegWalker; when it is null the table is not rebuilt.
     */
    private ArrayList<PdeDevRegister> registerList;
    private PecEepromEditorForm editorForm;
    
    /**
     * Gets the mmapRegWalker value
     * 
     * @return returns the current mmapRegWalker in use.
     */
    public PdeDevRegisterWalker getMmapRegWalker() {
        return this.mmapRegWalker;
    }
    
    /**
     * Gets the port mask of the memory-mapped register walker.
     *
     * @return The port mask, or -1 if there is no walker
     */
    @Override
    public int getPortMask() {
        // With no walker the caller gets -1 instead of an exception.
        if (this.mmapRegWalker != null) {
            return mmapRegWalker.getPortMask();
        }

        return -1;
    }

    /**
     * Sets the port mask of the memory-mapped register walker and refreshes the form.
     *
     * @param value The port mask
     */
    @Override
    public void setPortMask(int value) {
        if (this.mmapRegWalker != null) {
            this.mmapRegWalker.setPortMask(value);
            // The refresh rebuilds the table, so the new mask takes effect on the rows shown.
            this.refreshForm();
        }
    }    
    
    /**
     * Gets the regWalker value
     *
     * @return returns the current regWalker in use.
     */
    @Override
    public PdeDevRegisterWalker getRegWalker() {
        return this.regWalker;
    }

    /**
     * Sets the regWalker value.
     *
     * @param value Current setting
     */    
    @Override
    public void setRegWalker(PdeDevRegisterWalker value) {
        // A null walker is ignored and the previous walker, device handle and table stay in place.
        if (value == null) {
            return;
        }
                
        this.regWalker = value;
        // The raw device is kept for later family checks and address lookups in this class.
        this.deviceHandle = this.regWalker.getDevice().getDevice();
        
        // DMA devices get a walker built around the DMA proxy that the device manager finds under
        // this device's key; the device-family switch below is skipped for them.
        if (deviceProxy.getDevice().isDmaDevice()) {
            PdeDeviceProxy dmaProxy = PdeMgrFactory.getInstance().getDeviceManager().getDmaDevice(deviceHandle.getKey());
            this.mmapRegWalker = new PdeDenebMMapRegisterWalkerUnFiltered(dmaProxy);
        } else {
            // Mira devices get their own walker type, which is also given the walker device's
            // special device; every other family gets the default unfiltered walker with no proxy.
            switch(deviceProxy.getKey().getDeviceFamily()) {
                case MiraDeviceFamily:
                    this.mmapRegWalker = new PdeMiraMMapRegisterWalkerUnFiltered();
                    ((PdeMiraMMapRegisterWalkerUnFiltered)this.mmapRegWalker).setMiraSpecialDevice(this.regWalker.getDevice().getSpecialDevice());
                    break;
                default:
                    this.mmapRegWalker = new PdeDenebMMapRegisterWalkerUnFiltered();
                    break;
    
            }
        }
                
        // A failure to attach the device is logged and the method goes on, so the table is still
        // rebuilt below.
        try {
            this.mmapRegWalker.setDevice(this.regWalker.getDevice());
        } catch (PdeRegisterAccessException e) {
            // Log and continue.
            PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, e);
        } catch (DeviceProxyException e) {
            // Log and continue.
            PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, e);
        } catch (RemoteException re) {
            // Only a remote connection failure is reported to the user as well; the other two
            // failures go only to the log file.
            PdeLogHandler.logError(LoggerMode.BOTH, "PDE Error", "<html>" + "Unable to connect to the remote server. <br>" + "Please try restarting the application to fix the issue." + "</html>", re);
        }
        // Mark all registers as being in the EEPROM.
        this.registerList = this.regWalker.getPdeDevRegisterList();
        // Every register in the walker's list is flagged as being in the EEPROM before the table
        // is rebuilt.
        if (this.registerList != null){
            for (PdeDevRegister reg : this.registerList){
                reg.setIsInEeprom(true);
            }
                    
            try {
                // This only schedules the background fill, so errors raised during the walk are
                // not caught here; they are logged in the worker's done().
                createRegisterListTable();
            } catch (Exception e) {
                // Log and continue.
                PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, e);
            }
        }
    }

    
    public PecEepromEditorForm getEditorForm() {
        return editorForm;
    }

    /**
     * Attaching a non-null form immediately adopts its register walker, which rebuilds the table;
     * passing null keeps the current walker and rows.
     */
    public void setEditorForm(PecEepromEditorForm value) {
        this.editorForm = value;
         if(editorForm != null) {            
            setRegWalker(this.editorForm.getRegWalker());            
        }
    }
    
    /**
     * Sets the device, then adjusts the options strip by device family.
     */
    public void initializeForm(PdeDeviceProxy proxy) {
        setDevice(proxy);        
        
        switch (proxy.getKey().getDeviceFamily()) {
            case CygnusDeviceFamily:
                // Cygnus: the checkbox is enabled for local access, and for remote access only
                // when the management port is active; the AHB button is disabled.
                boolean enableCheckBox = true;
                if(proxy.getAccessMode() == PdeDevice.PdeDeviceAccessMode.REMOTE) {
                    // A remote Cygnus proxy is cast to PdeCygnusRemDevice here, so any other proxy
                    // type in this state would throw ClassCastException.
                    enableCheckBox = ((PdeCygnusRemDevice)proxy).isActiveMgmtPortEnabled();
                }
                        
                enableStationRegistersCheckBox.setEnabled(enableCheckBox);                
                programAHBRegistersButton.setEnabled(false);
            break;
            
            case Draco2DeviceFamily:
            case DracoDeviceFamily:
            case CapellaDeviceFamily:
            case Capella2DeviceFamily:
                            
                // The four Draco and Capella families enable the AHB button; only Capella2 has the
                // checkbox disabled and hidden.
                enableStationRegistersCheckBox.setEnabled(deviceProxy.getKey().getDeviceFamily() != PdeDevice.PdeDeviceFamily.Capella2DeviceFamily);
                enableStationRegistersCheckBox.setVisible(deviceProxy.getKey().getDeviceFamily() != PdeDevice.PdeDeviceFamily.Capella2DeviceFamily);
                programAHBRegistersButton.setEnabled(true);
            break;
            
            default:
                // Any other family hides the whole options strip; none of the other branches makes
                // it visible again.
                optionsPanel.setVisible(false);
            break;
        }            
    }
    
    /**
     * Fills the register table in the background from the memory-mapped register walker.
     *
     * @throws Exception
     */
    public void createRegisterListTable() throws Exception {
        (new SwingWorker<ArrayList<PecRegSelectorRow>, Void>() {
            // The walk runs off the event thread and builds the complete row list first; the table
            // model is changed only afterwards, in done().
            @Override
            protected ArrayList<PecRegSelectorRow> doInBackground() throws Exception {
                // Restarts the walker so each rebuild covers all registers from the beginning.
                PecRegSelectorList.this.mmapRegWalker.resetWalk();
                PecRegSelectorRow registerRow;
                PdeDevRegister reg;
                ArrayList<PecRegSelectorRow> data = new ArrayList<PecRegSelectorRow>();                
                
                while (PecRegSelectorList.this.mmapRegWalker.moveNext() == true) {
                    reg = PecRegSelectorList.this.mmapRegWalker.getCurrent();
                    // Null registers returned by the walker are skipped and produce no row.
                    if (reg != null) {
                        registerRow = new PecRegSelectorRow(reg, PecRegSelectorList.this.getDocRetriever().isDocEnabled());
                        // Each row is built with the device family and the walker's current
                        // address, which is read while the walker is still positioned on this
                        // register.
                        registerRow.createRegisterRow(deviceProxy.getDevice().getKey().getDeviceFamily(), PecRegSelectorList.this.mmapRegWalker.getCurrentAddress());
                        String portName = Integer.toString(registerRow.getPort());
                        int portNum = registerRow.getPort();
                            
                        // The displayed port label comes from the device proxy's name for the
                        // row's port number.
                        portName = deviceProxy.getPortName(portNum);

                        registerRow.setPortName(portName);
                        data.add(registerRow);
                    }
                }
                
                // Orders rows by port number first, then by memory-mapped address within a port;
                // for example a port 1 row at 0x10 sorts before a port 2 row at 0x00.
                Collections.sort(data, new Comparator<PecRegSelectorRow>() {
                    @Override
                    public int compare(PecRegSelectorRow o1, PecRegSelectorRow o2) {
                        if (o1.getPort() != o2.getPort()) {
                            return o1.getPort() - o2.getPort();
                        } else {
                            return o1.getMMapAddress().compareTo(o2.getMMapAddress()); 
                        }
                    }                       
                });             
                // The rows are handed to the table model on the Swing event thread in done().
                return data;
            }

            @Override
            protected void done() {
                try {
                    // get() rethrows any exception from doInBackground wrapped in an
                    // ExecutionException, so a failed walk ends up in the log and leaves the old
                    // rows in place.
                    tableModel.setDataRows(get());
                } catch (Exception e) {
                    PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, e);
                }
            }
        }).execute();
        
        // Stop function if device handle is null
        if (this.deviceHandle == null) {
            return;
        }
    }
    
    @Override
    public void refreshForm() {
        // Without a device proxy there is nothing to walk, so the user gets an error and the table
        // is left as it is.
        if(deviceProxy == null) {
            PdeLogHandler.logError(LoggerMode.BOTH, "PDE Error", "Refresh operation is not permitted in this mode!");
            return;
        }
        
        try {            
           createRegisterListTable();               
        } catch (Exception e) {
           PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, e);
        }
    }
    
    
    /**
     * Copies one register row into the editor form; editorForm must already be set, and the device
     * must pass the editor's validation.
     */
    public void handleAddButtonClick(PecRegSelectorRow regRow) {
        // Sanity check. Make sure we have a valid device handle.
        boolean validDevice = false;
        try {
            validDevice = editorForm.validateDeviceHandle();
        } catch (RemoteException re) {
            PdeLogHandler.logError(LoggerMode.BOTH, re);
            return;
        }
        
        if (!validDevice) {
            return;
        }

        // For the Cygnus, Draco, Draco2, Capella and Capella2 families, station registers may only
        // come from ports 0, 4, 8, 12, 16 or 20; for example port 8 passes and port 9 is rejected
        // with an error.
        if (((this.deviceHandle.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.CygnusDeviceFamily)
                    || (this.deviceHandle.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.DracoDeviceFamily)
                    || (this.deviceHandle.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.Draco2DeviceFamily)
                    || (this.deviceHandle.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.CapellaDeviceFamily)
                    || (this.deviceHandle.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.Capella2DeviceFamily)) 
                    && regRow.isStationRegister()) {
            
            int regPort = regRow.getRowRegister().getPort();

            switch (regPort) {
                case 0:
                case 4:
                case 8:
                case 12:
                case 16:
                case 20:
                    break;
                default:
                    PdeLogHandler.logError(LoggerMode.BOTH, "PDE Error", "Register Add Error :: You cannot add this register in virtual switch mode.\nPort no : " + regPort);
                    return;
            }
        }

        // Asks for the NT virtual port when all four conditions hold: the family is not SlcBridge,
        // the register sits on the device's NT virtual port, no NT port has been set yet (-1), and
        // the family is declared before Cygnus in the enum.
        if ((this.deviceHandle.getKey().getDeviceFamily() != PdeDevice.PdeDeviceFamily.SlcBridgeDeviceFamily) 
                && (regRow.getRowRegister().getPort() == this.deviceHandle.getNTVirtualPort()) 
                && (regWalker.getDevice().getNTPort() == -1) && (regWalker.getDevice().getKey().getDeviceFamily().ordinal() < PdeDevice.PdeDeviceFamily.CygnusDeviceFamily.ordinal())) {
            
            String result = JOptionPane.showInputDialog(this, "Enter the port you are setting as the NT Virtual port");

            // Cancelling the dialog (null) skips setting the port and still adds the register;
            // blank or non-numeric input aborts the add.
            if (result != null) {
                String port = result.trim();

                if (port.equals("")) {
                    PdeLogHandler.log(Level.WARNING, LoggerMode.BOTH, "PDE Error", "Invalid port number! Your NT port has not been set properly.");
                    return;
                } else {
                    try {
                        regWalker.getDevice().setNTPort(Integer.parseInt(port));
                    } catch (NumberFormatException nfe) {
                        PdeLogHandler.log(Level.WARNING, LoggerMode.BOTH, "PDE Error", "Invalid port number! Your NT port has not been set properly.");
                        return;
                    }
                }                   
            }
        }
        
        // The address, port and name below are set on the clone returned here rather than on the
        // row's own register.
        PdeDevRegister register = (PdeDevRegister) regRow.getRowRegister().clone();
        String portName = "Port:";
        
        // Ordinary registers take the row's absolute address and port, and their label from the
        // proxy's port name.
        if (register.getDevType() != PdeDevObject.PdeDevObjectType.MiraSpecialRegister) {
            register.setAbsoluteAddress(regRow.getAbsoluteAddress());
            register.setPort(regRow.getPort());
            portName += deviceProxy.getPortName(regRow.getPort());
        } else {
            // Mira special registers keep their own address and are labelled from it; for example
            // 0x2000 (8192 / 4096 = 2) gives "Port:4", while 0x3010 (quotient 3) and 0x0800 (below
            // 4096) both give "Port:3".
            if ((register.getAbsoluteAddress() >= 4096) && ((register.getAbsoluteAddress() / 4096) != 3)) {
                portName += "4";
            } else {
                portName += "3";
            }    
        } 
        
        register.setPortName(portName);
        register.setStationRegister(regRow.isStationRegister());
        
        try {            
            // Failures from the editor are logged as severe and are not shown in a dialog.
            editorForm.addRegister(register);
            
        } catch (Exception e) {
            Constants.LOGGER.log(Level.SEVERE, "Exception adding register", e);
        }
    }
    
    /**
     * Opens the databook page for the clicked row's register, or for its parent register when the
     * row is not a register row.
     */
    public void handleDescriptionClick(PecRegSelectorRow row) {
        PdeDevRegister register = null;
        
        if (row.isRegisterRow()) {  
            // Do not perform click action for reserved field index rows 
            if (row.getDescription().contains("Reserved")) {
                // Reserved registers have no page, so only the low 12 bits of the address are
                // reported; for example 0x1A34 is shown as "0xa34".
                long relAddr =  row.getRowRegister().getAbsoluteAddress() & 0x0000000000000FFFL;
                PdeLogHandler.log(Level.INFO, LoggerMode.UI, "PDE : 0x" + Long.toHexString(relAddr), "Databook information for this register is unavailable.");
                return;
            }
            
            register = row.getRowRegister();
        } else {
            PecRegSelectorRow parentRow = row.getParentRegisterRow();
            register = parentRow.getRowRegister();
        }

        // The low 12 bits label the page title, e.g. an address of 0x1A34 gives "Register a34h",
        // while the URL is looked up with the full address.
        long relAddr =  register.getAbsoluteAddress() & 0x0000000000000FFFL; 
        String url = getDocRetriever().getURL(register.getAbsoluteAddress());
        PecBrowserForm.displayDoc("Register "+Long.toHexString(relAddr)+"h", url);
    }    
    
    /**
     * Applies a row filter, then selects the first row and scrolls back to the top.
     */
    public void setRowFilter(RowFilter<PecRegSelectorTableModel, Integer> filter) {
        // The selection and scroll are posted to the event queue, so when this is called on the
        // event thread they run after the filter below is in place.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                Rectangle topRowRectangle = registerTable.getCellRect(0, -1, true);
                Insets i = registerTable.getInsets();
                topRowRectangle.x = i.left;
                // The rectangle is widened to the table's full width inside its insets, so
                // scrolling moves vertically and does not jump sideways to a single cell.
                topRowRectangle.width = registerTable.getWidth() - i.left - i.right;
                registerTable.setRowSelectionInterval(0, 0);
                registerTable.scrollRectToVisible(topRowRectangle);
            }
        });
        
        // The model's own sorter is installed on first use if the table does not have one yet.
        TableRowSorter sorter = (TableRowSorter)registerTable.getRowSorter();        
        if (sorter == null) {
            // sortColumns is asked to install the sorter, and the table is read again for it; the
            // cast assumes the installed sorter is a TableRowSorter.
            tableModel.sortColumns(null, null, registerTable);
            sorter = (TableRowSorter)registerTable.getRowSorter();
        }
        sorter.setRowFilter(filter);
        // Fires a full data change so the table redraws with the new filter.
        tableModel.fireTableDataChanged();
    }
    
    /**
     * Clearing the key makes the next search of either kind a new search that starts from the
     * first row; previousSearchRow is left as it is.
     */
    public void resetReferenceRow() {
        previousSearchKey = "";
    }
        
    /**
     * Finds the next register row whose absolute address equals the given address; repeating the
     * same address continues from the last hit, and reaching the end raises END_OF_FIND.
     */
    @Override
    public void selectRegisterInGrid(long address) throws PecFindException {
        boolean rowFound = false;
        int findIndex = -1;
        boolean findNext = false;                    
        
        // The key is the address as 8 upper-case hex digits, e.g. 0x1A2B becomes "00001A2B", and
        // it is compared with the previous key to tell a new search from find-next.
        String searchString = String.format("%08X", address).toUpperCase();        
        PdeDevRegister devReg = deviceHandle.getRegister(address);
        
        // Addresses the device cannot resolve to a register are reported as not found without
        // scanning the table.
        if (devReg != null) {
            PecRegSelectorRow referenceRow = tableModel.getRow(0);
            
                if (previousSearchKey.equals(searchString)) {
                    int[] selectedRowIndices = registerTable.getSelectedRows();
                    PecRegSelectorRow[] selectedRows = new PecRegSelectorRow[selectedRowIndices.length];
                    
                    for (int i = 0; i < selectedRowIndices.length; i++) {
                        selectedRows[i] = tableModel.getRow(selectedRowIndices[i]);
                    }
                    
                    // Obtain reference row
                    if (previousSearchRow != null) { // previous search hit
                        // Find-next starts after the previous hit when there is one, otherwise
                        // after the last selected row, otherwise after model row 0.
                        referenceRow = previousSearchRow;
                    } else if (selectedRows.length > 0) { // appears on 1st run of find
                        referenceRow = selectedRows[selectedRows.length-1];
                    }
                    
                    // Indicate find next
                    findNext = true;
                } else {                
                    // A new search clears the selection and starts from model row 0, which is
                    // tested on its own here because the scan below only looks at rows after the
                    // reference row.
                    registerTable.clearSelection();                    

                    // Obtain reference row                    
                    if (referenceRow.getAbsoluteAddress() == address) {
                        findIndex = tableModel.getRowIndex(referenceRow);
                        rowFound = true;
                    } 
                    
                    findNext = false;
                }

                // The key is stored on every call, whether or not the search then succeeds.
                previousSearchKey = searchString;

                // Do Find
                if (!rowFound) {
                    PecRegSelectorRow row;
                    PecRegSelectorRow[] rows = tableModel.getRows();

                    // Stops at the first register row that lies after the reference row in the
                    // model and has the exact address.
                    for (int i = 0; !rowFound && i < rows.length; i++) {
                        row = rows[i];
                        
                        if (row.isRegisterRow()
                                && (tableModel.getRowIndex(row) > tableModel.getRowIndex(referenceRow))
                                && (row.getAbsoluteAddress() == address)) {
                            findIndex = tableModel.getRowIndex(row);
                            rowFound = true;
                        }
                    }
                }

                // Select and scroll to selected row
                if (rowFound) {
                    registerTable.clearSelection();                    
                    // The model index is converted to a view index for selection, and the selected
                    // row is remembered as the starting point for the next find.
                    previousSearchRow = selectRow(registerTable.convertRowIndexToView(findIndex));
                } else {
                    if (findNext) {
                        // A find-next that runs off the end raises END_OF_FIND, so the caller can
                        // tell it apart from an address that is absent altogether.
                        throw new PecFindException("Reached end of find.", PecFindException.ErrorCode.END_OF_FIND);
                    }
                    
                    throw new PecFindException("Cannot find the address you are searching for.", PecFindException.ErrorCode.ADDRESS_NOT_FOUND);
                }            
        } else {
            throw new PecFindException("Cannot find the address you are searching for.", PecFindException.ErrorCode.ADDRESS_NOT_FOUND);
        }
    }   
    
     /**
      * Selects the specified row in the table and scrolls it into view
      * @param index
      * @return 
      */
    public PecRegSelectorRow selectRow (int index) {
         // Takes a view index, selects only that row, scrolls it fully into view and returns the
         // row from the model at the converted index.
         Rectangle selectionRectangle = null;
         Insets insets = null;
         
        if (index - 10 <= 0) {
            selectionRectangle = registerTable.getCellRect(index, -1, true);
            insets = registerTable.getInsets();
            selectionRectangle.x = insets.left;
            // The rectangle spans the whole table width inside its insets, so scrolling only moves
            // vertically.
            selectionRectangle.width = registerTable.getWidth() - insets.left - insets.right;
            registerTable.setRowSelectionInterval(index, index);
            registerTable.scrollRectToVisible(selectionRectangle);
        } else {             
            selectionRectangle = registerTable.getCellRect(index, -1, true);
            insets = registerTable.getInsets();
            selectionRectangle.x = insets.left;
            selectionRectangle.width = registerTable.getWidth() - insets.left - insets.right;
            registerTable.setRowSelectionInterval(index, index);
            registerTable.scrollRectToVisible(selectionRectangle);
         }
        
        // The view index is converted back because the model's rows are stored in model order.
        index = registerTable.convertRowIndexToModel(index);
        return tableModel.getRow(index);
    }
    /**
     * Finds the next register row whose trimmed description contains the given text, ignoring
     * case; repeating the same text continues after the last hit.
     */
    @Override
    public void selectRegisterInGrid(String description) throws PecFindException {
        boolean rowFound = false;
        int findIndex = -1;
        boolean findNext = false;                    

        // Both the search text and each description are upper-cased, so "link" matches "Link
        // Status".
        description = description.toUpperCase();
        PecRegSelectorRow referenceRow = tableModel.getRow(0);
                
        if (previousSearchKey.equalsIgnoreCase(description)) {
            int[] selectedRowIndices = registerTable.getSelectedRows();
            PecRegSelectorRow[] selectedRows = new PecRegSelectorRow[selectedRowIndices.length];
    
            for(int i = 0; i < selectedRowIndices.length; i++)
                selectedRows[i] = tableModel.getRow(selectedRowIndices[i]);
                    
            // Obtain reference row
            if(previousSearchRow != null) { // previous search hit
                // As with the address search, find-next starts after the previous hit, else after
                // the last selected row, else after model row 0.
                referenceRow = previousSearchRow;
                previousSearchRow = referenceRow;
            } else if(selectedRows.length > 0) { // appears on 1st run of find
                referenceRow = selectedRows[selectedRows.length-1];
                previousSearchRow = referenceRow;
            }
            // Indicate find next
            findNext = true;
        } else {                
            registerTable.clearSelection();                    

            // Obtain reference row                    
            String desc = referenceRow.getDescription().trim().toUpperCase();
                   
            // Model row 0 is checked separately on a new search because the scan below only
            // considers rows after the reference row.
            if(desc.contains(description))  {
                findIndex = tableModel.getRowIndex(referenceRow);
                rowFound = true;
            } 
            // Unlike the address search, the key is stored only on a new search; a repeated key is
            // left unchanged.
            previousSearchKey = description;                    
            findNext = false;
        }
        // Do Find
        if (!rowFound) {
            PecRegSelectorRow row;
            PecRegSelectorRow [] rows = tableModel.getRows();
            
            for (int i = 0; !rowFound && i < rows.length; i++) {
                row = rows[i];
                        
                // Only register rows after the reference row are searched, so parent or field rows
                // never become hits.
                if (row.isRegisterRow() && (tableModel.getRowIndex(row) > tableModel.getRowIndex (referenceRow))) {
                    String desc  = row.getDescription().trim().toUpperCase();
                    
                    if (desc != null && desc.contains(description)) {
                        findIndex = tableModel.getRowIndex(row);
                        rowFound = true;
                    }       
                }
            }
        }

        // Select and scroll to selected row
        if (rowFound) {
            registerTable.clearSelection();

            // Remembers the selected row so the next repeat of this key continues after it.
            previousSearchRow = selectRow(registerTable.convertRowIndexToView(findIndex));            
        } else {
            if (findNext) {
                // These exceptions carry no error code, unlike the address search, so callers tell
                // the two cases apart only by their messages.
                throw new PecFindException("Reached end of find.");
            } else {
                throw new PecFindException("Cannot find the string you are searching for.");
            }
        }            
    }
    
    /**
     * This function adds to the editor a set of registers 
     * 
     * @param offsetsList This list has a list of name-value pairs of offset-data.
     * 
     */
    public void saveAhBRegisters(List<PdeNameValuePair> offsetsList) throws Exception {
        
        // Each pair becomes one register cloned from the one the device returns for address 3068L,
        // then given the pair's address, value and port, and added to the editor in list order.
        for (int i = 0 ; i < offsetsList.size(); i++) {
            PdeDevRegister register = (PdeDevRegister) deviceHandle.getRegister(3068L).clone();
            PdeNameValuePair pair = offsetsList.get(i);
            // The name is parsed as hexadecimal, so "2010" gives 0x2010 (8208); a name that is not
            // hex throws NumberFormatException and stops the loop, leaving earlier registers
            // already added.
            register.setAbsoluteAddress(Long.parseLong(pair.getName(), 16));
            // The pair's value must be a Long, or this cast throws ClassCastException.
            register.setValue((Long) pair.getValue());
            // The port is the address shifted right by 12 bits, i.e. address / 4096; for 0x2010
            // that is port 2, which is also used to look up the port name.
            register.setPort((int) (register.getAbsoluteAddress() >> 12));
            register.setPortName(deviceProxy.getPortName(register.getPort()));
            editorForm.addRegister(register);
        }
    }    
}
