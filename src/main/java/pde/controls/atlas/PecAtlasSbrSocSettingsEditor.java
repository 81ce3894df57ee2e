/*
 * Shows the SOC registers of an SBR register block in a six-column Swing table and lets the user
 * read single registers from the device, open register documentation, search rows by name or by
 * address, and hand the registers back to the register walker. initializeForm must run first,
 * because it supplies the walker and device proxy that every other operation uses. refreshForm
 * rewinds the walker, empties the table model and walks the block again, adding one row per
 * register. Both search methods share previousSearchKey and previousSearchRow, so repeating the
 * same key continues from the last hit. saveSbrData passes the register rows to the walker and
 * clears the model's dirty flag, which is what formClosingAction checks.
 */
package pde.controls.atlas;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableColumn;

import pde.Constants;
import pde.UIConstants;
import pde.controls.PecBrowserForm;
import pde.controls.PecFindException;
import pde.controls.PecFormManager;
import pde.controls.PecNumericTextField;
import pde.controls.PecSocEditorRow;
import pde.controls.PecUserFormControl;
import pde.controls.editor.ExpandButtonTableCellEditor;
import pde.controls.editor.ReadButtonTableCellEditor;
import pde.controls.editor.RegisterValueTableCellEditor;
import pde.controls.editor.URLTableCellEditor;
import pde.controls.model.atlas.PecAtlasSbrSocTableModel;
import pde.controls.renderer.ExpandButtonTableCellRenderer;
import pde.controls.renderer.MMapAddressTableCellRenderer;
import pde.controls.renderer.RangeValueTableCellRenderer;
import pde.controls.renderer.ReadButtonTableCellRenderer;
import pde.controls.renderer.RegisterValueTableCellRenderer;
import pde.controls.renderer.URLTableCellRenderer;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeDevBitField;
import pde.device.lib.PdeDevRegister;
import pde.device.lib.PdeDevRegisterWalker;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.atlas.PdeSbrRegisterWalker;
import pde.device.lib.atlas.SBR_BLOCK_TYPE;
import pde.utilities.PdeLogHandler;

public class PecAtlasSbrSocSettingsEditor extends PecUserFormControl {

    private static final long serialVersionUID = -5111920120353779993L;
    /**
     * Holds the register and bit-field rows; the table, the scroll pane and every search read rows
     * through this model.
     */
    private PecAtlasSbrSocTableModel tableModel = new PecAtlasSbrSocTableModel();
    private JTable editorTable = new JTable(tableModel);
    private JScrollPane scrollPane = new JScrollPane(editorTable);
    /**
     * Row chosen by the last successful search, used as the starting point when the same key is
     * searched again; it is only overwritten on a new hit.
     */
    private PecSocEditorRow previousSearchRow = null;

    /**
     * Columns are configured before the scroll pane is added, and BorderLayout.CENTER makes the
     * table fill the whole form.
     */
    public PecAtlasSbrSocSettingsEditor() {
        initComponents();
        setLayout(new BorderLayout());
        add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * Column indexes are fixed: 0 expand button, 1 memory-map address, 2 range, 3 editable value
     * with a numeric text field, 4 read button, 5 documentation link; any further column only gets
     * its preferred width.
     */
    private void initComponents() {
        editorTable.setSelectionBackground(UIConstants.EEPROM_EDITOR_TABLE_SELECTION_BACKGROUND);
        scrollPane.getViewport().setBackground(UIConstants.WHITE);
        scrollPane.setViewportView(editorTable);
        editorTable.setRowHeight(22);
        TableColumn column = null;
        for (int col = 0; col < tableModel.getColumnCount(); col++) {
            column = editorTable.getColumnModel().getColumn(col);
            column.setPreferredWidth(tableModel.getPreferredWidth(col));
            switch (col) {
                case 0:
                    column.setCellRenderer(new ExpandButtonTableCellRenderer());
                    column.setCellEditor(new ExpandButtonTableCellEditor());
                    break;
                case 1:
                    column.setCellRenderer(new MMapAddressTableCellRenderer());
                    break;
                case 2:
                    column.setCellRenderer(new RangeValueTableCellRenderer());
                    break;
                case 3:
                    column.setCellEditor(new RegisterValueTableCellEditor(new PecNumericTextField()));
                    column.setCellRenderer(new RegisterValueTableCellRenderer());
                    break;
                case 4:
                    column.setCellRenderer(new ReadButtonTableCellRenderer());
                    column.setCellEditor(new ReadButtonTableCellEditor());
                    break;
                case 5:
                    column.setCellRenderer(new URLTableCellRenderer());
                    column.setCellEditor(new URLTableCellEditor());
                    break;
            }
        }
        // Standard JTable client property that ends an active cell edit when focus leaves the
        // table, so a typed value is not left open in column 3.
        editorTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        // Column reordering is turned off so view column indexes stay equal to the model indexes
        // that the renderer switch above depends on.
        editorTable.getTableHeader().setReorderingAllowed(false);
        editorTable.getTableHeader().setFont(UIConstants.TABLE_HEADER_FONT);
        editorTable.setFont(UIConstants.TABLE_CLEAN_FONT);
        editorTable.setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);
        editorTable.setRowSelectionAllowed(true);
        // The header is repainted after every model change, including the full refresh fired after
        // a register read.
        tableModel.addTableModelListener(new TableModelListener() {

            @Override
            public void tableChanged(TableModelEvent e) {
                // Keep the header in sync with model changes.
                editorTable.getTableHeader().repaint();
            }
        });
    }

    /**
     * Only the walker is kept; devKey, devMode and regMode are not used here. The walker must be a
     * PdeSbrRegisterWalker or the cast throws ClassCastException, and the device proxy comes from
     * that walker.
     */
    public void initializeForm(PdeDeviceKey devKey,
            PdeDevice.PdeDeviceAccessMode devMode,
            PdeDevice.PdeRegisterAccessMode regMode,
            PdeDevRegisterWalker walker) throws Exception {
        regWalker = (PdeSbrRegisterWalker) walker;
        deviceProxy = regWalker.getDevice();
    }

    /**
     * Expects a rewound walker and an empty model, which refreshForm provides, and fills the table
     * in walk order.
     */
    private void createTableGrid() throws Exception {
        int rIndex = 1;
        // Opens the status box before the walk begins, so the user sees processing while the
        // registers load.
        PecFormManager.getMgr().setStatusMessageBoxTitle("PDE Processing.");
        PecFormManager.getMgr().setStateMessage("Processing");

        try {
            // Populate the table grid with SOC registers.
            PdeDevice.PdeDeviceFamily devFamily = deviceProxy.getDevice().getKey().getDeviceFamily();
            // Atlas2 and Atlas2 LLC families walk the ATLAS2_SOC_HW block and every other family
            // walks SOC_HW; saveSbrData makes the same choice so both work on the same block.
            if (devFamily == PdeDevice.PdeDeviceFamily.Atlas2DeviceFamily || devFamily == PdeDevice.PdeDeviceFamily.Atlas2LLCDeviceFamily) {
                ((PdeSbrRegisterWalker) regWalker).setCurrentBlock(SBR_BLOCK_TYPE.ATLAS2_SOC_HW);
            } else {
                ((PdeSbrRegisterWalker) regWalker).setCurrentBlock(SBR_BLOCK_TYPE.SOC_HW);
            }

            String displayText = "Reading SOC registers.";

            regWalker_StatusChanged(displayText);
            // Null entries from the walker are skipped, so only real registers become table rows.
            while (regWalker.moveNext()) {
                PdeDevRegister reg = regWalker.getCurrent();
                if (reg == null) {
                    continue;
                }
                if (rIndex % 256 == 0) {
                    regWalker_PercentChanged(regWalker.getPercentDone());
                }
                if (rIndex % 4096 == 0) {
                    displayText += ".";
                    regWalker_StatusChanged(displayText);
                }
                tableModel.addRegister(reg);
            }
        } catch (DeviceProxyException dpe) {
            throw dpe;
        } catch (Exception se) {
            se.printStackTrace();
            throw new Exception("Operation failed due to an unexpected error: " + se.getMessage());
        } finally {
            enableProgressMessaging(false);
            enableStatusMessaging(false);
            PecFormManager.getMgr().setProgressMessage("Ready ", getStatus());
        }
    }

    @Override
    public void refreshForm() {
        // A null proxy means initializeForm has not supplied a device, so an error is shown and
        // the table is left unchanged.
        if (deviceProxy == null) {
            PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE Error", "Refresh operation is not permitted in this mode!");
            return;
        }

        // The walk is rewound before the rows are cleared so createTableGrid starts from the first
        // register. A failure is only logged to file, and any rows added before it stay in the
        // table.
        regWalker.resetWalk();
        tableModel.clearRows();
        try {
            createTableGrid();
        } catch (Exception e) {
            PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, e);
        }
    }

    /**
     * This overload ignores reloadDevice and does nothing.
     */
    public void refreshForm(boolean reloadDevice) {
    }

    /**
     * Reads one register straight from the device according to regAccessMode. In CONFIGURATION
     * mode the port is the memory-map address divided by 0x1000, so address 0x3040 gives port 3,
     * whose device handle is looked up in the port info map. In MEMORY_MAP mode the memory-map
     * address is read directly. Any other mode throws and is handled by the generic catch.
     */
    public void handleReadButtonClicked(PecSocEditorRow row) {
        boolean invalidateTable = false;
        try {
            switch (regAccessMode) {
                case CONFIGURATION:
                    long port = (row.getmMapAddress().getAddress() / 0x1000L);
                    long regValue = deviceProxy.readPortCfgRegisterDirect(deviceProxy.getPortInfoMap().get((int) port).getPortDeviceHandle(), row.getRegister().getPortAddress(), (int) port);
                    row.getRegister().setValue(regValue);
                    row.refresh();
                    break;
                case MEMORY_MAP:
                    long value = deviceProxy.readMmapRegisterDirect(row.getmMapAddress().getAddress());
                    row.getRegister().setValue(value);
                    row.refresh();
                    break;
                default:
                    throw new Exception("Register access mode not supported.");
            }
        } catch (DeviceProxyException dpe) {
            Constants.LOGGER.log(Level.FINE, dpe.getMessage());
            return;
        } catch (Exception de) {
            Constants.LOGGER.log(Level.FINER, de.getMessage());
            Class<? extends Exception> deType = de.getClass();
            if (!deType.getClass().getName().equals("pde.device.lib.DeviceProxyException")) {
                PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE Error", "Read operation failed. Unable to connect to the remote server.", de);
            }
            return; //Done since there is no actual change to be displayed on the table
        }

        // After a successful read the row matches the device, so its flags are cleared, and each
        // bit-field child row is cleared and refreshed so it shows the new register value.
        row.setDirty(false);
        row.setModified(false);
        invalidateTable = true;

        if (row.getBitFieldRowList() != null) {
            for (PecSocEditorRow bfRow : row.getBitFieldRowList()) {
                bfRow.setDirty(false);
                bfRow.setModified(false);
                bfRow.refresh();
            }
        }
        if (invalidateTable) {
            // Redraws every row, and through the model listener the header as well.
            tableModel.fireTableDataChanged();
        }
    }

    /**
     * For a bit-field row the documentation of its parent register is opened. A register row whose
     * description contains "Reserved" (case-sensitive) only gets an information message.
     */
    public void handleDescriptionClick(PecSocEditorRow row) {
        PdeDevRegister register = null;
        if (row.isRegisterRow()) {
            if (row.getDescription().contains("Reserved")) {
                long relAddr = row.getRegister().getAbsoluteAddress() & 0x0FFF;
                PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.UI, "PDE : 0x" + Long.toHexString(relAddr), "Databook information for this register is unavailable.");
                return;
            }
            register = row.getRegister();
        } else {
            register = row.getParentRegisterRow().getRegister();
        }
        // The displayed address is the low 12 bits, so 0x12345678 shows as "Register 678h", while
        // the URL lookup uses the full absolute address.
        long relAddr = register.getAbsoluteAddress() & 0x0FFF;
        String url = getDocRetriever().getURL(register.getAbsoluteAddress());
        PecBrowserForm.displayDoc("Register " + Long.toHexString(relAddr) + "h", url);
    }
    
    /**
     * index is a view row index. Only the y position and height of the cell rectangle are used; x
     * and width are reset to span the table inside its insets, so scrolling brings the row into
     * view vertically. The returned row comes from the model after the index is converted.
     */
    public PecSocEditorRow selectRow(int index) {
        Rectangle selectionRectangle = null;
        Insets insets = null;
        if((index - 10) <= 0)
        {            
            selectionRectangle = editorTable.getCellRect(index, -1, true);
            insets = editorTable.getInsets();
            selectionRectangle.x = insets.left;
            selectionRectangle.width = editorTable.getWidth() - insets.left - insets.right;
            editorTable.setRowSelectionInterval(index, index);
            editorTable.scrollRectToVisible(selectionRectangle);            
        }
        else
        {
            selectionRectangle = editorTable.getCellRect(index, -1, true);
            insets = editorTable.getInsets();            
            selectionRectangle.x = insets.left;
            selectionRectangle.width = editorTable.getWidth() - insets.left - insets.right;
            editorTable.setRowSelectionInterval(index, index);
            editorTable.scrollRectToVisible(selectionRectangle);
        }
        index = editorTable.convertRowIndexToModel(index);
        return tableModel.getRow(index);
    }

    /**
     * Looks for the first bit field whose trimmed, upper-cased name contains description, which
     * callers pass already upper-cased; on a match the register row is expanded in the model.
     */
    private int searchBitFieldForRegister(PecSocEditorRow row, String description) {
        int deviceId = -1;
        boolean rowFound = false;
        int findIndex = -1;
        for (PdeDevBitField bf : row.getRegister().getBitFieldList()) {
            String name = bf.getName().trim().toUpperCase();
            if (name.contains(description)) {
                rowFound = true;
                deviceId = bf.getId();
                break;                
            }
        }      
        if(rowFound)
        {
            tableModel.expandRow(row);
            for (PecSocEditorRow br : row.getBitFieldRowList()) {
                if (deviceId == br.getBitFeild().getId()) {                    
                }                
            }
        }
        return findIndex;
    }

    /**
     * Case-insensitive find and find-next by row text. When the key equals the previous key, the
     * search continues after previousSearchRow, or else after the last selected row, or else after
     * row 0. A new key clears the selection and first tests row 0 itself. previousSearchKey must
     * not be null because equals is called on it.
     */
    @Override
    public void selectRegisterInGrid(String description) throws PecFindException {
        boolean rowFound = false;
        int findIndex = -1;
        boolean findNext = false;
        description = description.toUpperCase();

        if (tableModel.getRowCount() > 0) {
            PecSocEditorRow referenceRow = tableModel.getRow(0);

            // For example, searching "CTRL" twice makes the second call start below the row that
            // the first call selected.
            if (previousSearchKey.equals(description)) {
                int[] selectedRowIndices = editorTable.getSelectedRows();

                if (previousSearchRow != null) {
                    referenceRow = previousSearchRow;
                } else if (selectedRowIndices.length > 0) {

                    referenceRow = tableModel.getRow(selectedRowIndices[selectedRowIndices.length - 1]);
                }
                findNext = true;
            } else {
                editorTable.clearSelection();
                String registerDesc = referenceRow.getDescription().toUpperCase();
                if (registerDesc.contains(description)) {
                    findIndex = tableModel.getRowIndex(referenceRow);
                    rowFound = true;
                }
                findNext = false;
            }

            previousSearchKey = description;
            if (!rowFound) {

                // When the reference row is a bit field, its later siblings under the same parent
                // register are checked first, so find-next steps through a register's fields
                // before moving on to later registers.
                if (!referenceRow.isRegisterRow()) {
                    PecSocEditorRow parentRegister = referenceRow.getParentRegisterRow();
                    for (PecSocEditorRow bfRow : parentRegister.getBitFieldRowList()) {
                        if (tableModel.getRowIndex(bfRow) > tableModel.getRowIndex(referenceRow)) {
                            PdeDevBitField Bf = bfRow.getBitFeild();
                            String name = Bf.getName().trim().toUpperCase();
                            if (name.contains(description)) {
                                rowFound = true;
                                findIndex = tableModel.getRowIndex(bfRow);
                                break;
                            }
                        }
                    }

                } else if (referenceRow.getBitFieldRowList() != null) {                        
                    if((findIndex = searchBitFieldForRegister(referenceRow, description)) != -1)
                    {
                        rowFound = true;
                    }
                }

                // Scans from the top but only considers rows with a higher index than the
                // reference row, and stops at the first hit. Register rows are matched on their
                // description, or through the helper when they have more than one bit field;
                // bit-field rows are matched on their field name.
                for (int i = 0; !rowFound && (i < tableModel.getRowCount()); i++) {
                    PecSocEditorRow row = tableModel.getRow(i);
                    if (i > tableModel.getRowIndex(referenceRow)) {
                        if (row.isRegisterRow()) {
                            String desc = row.getDescription().trim().toUpperCase();
                            if (desc != null) {
                                if (desc.contains(description)) {
                                    findIndex = tableModel.getRowIndex(row);
                                    rowFound = true;
                                } else {
                                    if ((row.getRegister() != null) && row.getRegister().getBitFieldList().size() > 1) {
                                        if ((findIndex = searchBitFieldForRegister(row, description)) != -1) {
                                            rowFound = true;
                                        }                                        
                                    }
                                }
                            }
                            
                        } else {
                            //Get the bit field and verify with key
                            String name = row.getBitFeild().getName().trim().toUpperCase();
                            if (name.contains(description)) {
                                rowFound = true;                                
                                findIndex = tableModel.getRowIndex(row);  
                            }
                        }
                    }
                }
            }

            // The hit is a model index, so it is converted to a view index before it is selected,
            // and the selected row is remembered for the next find.
            if (rowFound) {
                editorTable.clearSelection();
                previousSearchRow = selectRow(editorTable.convertRowIndexToView(findIndex));
            } else {
                // When find-next finds nothing more, the key is reset to "", so the next call
                // starts a fresh search that tests row 0 itself.
                if (findNext) {
                    previousSearchKey = "";
                    throw new PecFindException("Reached end of find.");
                } else {
                    throw new PecFindException("Cannot find the string you are searching for.");
                }
            }
        } else {
            // An empty table always reports not found.
            throw new PecFindException("Cannot find the string you are searching for.");
        }
    }

    /**
     * Address find and find-next. The address is formatted as eight upper-case hex digits, so
     * 0x1A2B becomes "00001A2B", and it must equal a row's absolute-address string exactly. Only
     * register rows are compared, and the error codes let callers tell end-of-find apart from an
     * address that was not found.
     */
    @Override
    public void selectRegisterInGrid(long address, long column) throws PecFindException {
        String searchString = String.format("%08X", address);
        boolean rowFound = false;
        int findIndex = -1;
        boolean findNext = false;
        if (tableModel.getRowCount() > 0) {
            PecSocEditorRow referenceRow = tableModel.getRow(0);

            if (previousSearchKey.equals(searchString)) {
                int[] selectedRowIndices = editorTable.getSelectedRows();

                if (previousSearchRow != null) {
                    referenceRow = previousSearchRow;
                } else if (selectedRowIndices.length > 0) {

                    referenceRow = tableModel.getRow(selectedRowIndices[selectedRowIndices.length - 1]);
                }
                findNext = true;
            } else {
                editorTable.clearSelection();
                if (referenceRow.getAbsoluteAddress().equals(searchString)) {
                    findIndex = tableModel.getRowIndex(referenceRow);
                    rowFound = true;
                }
                findNext = false;
            }

            previousSearchKey = searchString;
            if (!rowFound) {
                for (int i = 0; !rowFound && (i < tableModel.getRowCount()); i++) {
                    PecSocEditorRow row = tableModel.getRow(i);
                    if (i > tableModel.getRowIndex(referenceRow)) {
                        if (row.isRegisterRow()) {                            
                            if (row.getAbsoluteAddress().equals(searchString)) {
                                findIndex = tableModel.getRowIndex(row);                                    
                                rowFound = true;
                            }                                                        
                        }
                    }
                }
            }

            if (rowFound) {
                editorTable.clearSelection();
                previousSearchRow = selectRow(editorTable.convertRowIndexToView(findIndex));
            } else {
                if (findNext) {
                    previousSearchKey = "";
                    throw new PecFindException("Reached end of find.", PecFindException.ErrorCode.END_OF_FIND);
                } else {
                    throw new PecFindException("Cannot find the address you are searching for.", PecFindException.ErrorCode.ADDRESS_NOT_FOUND);
                }
            }
        } else {
            throw new PecFindException("Cannot find the address you are searching for.", PecFindException.ErrorCode.ADDRESS_NOT_FOUND);
        }
    }

    /**
     * Selects the same SOC block as createTableGrid and collects only register rows in display
     * order, marking each one as not in EEPROM. It hands the list to the walker and clears the
     * model's dirty flag. get() waits for the worker, so the result is ready when the method
     * returns; an interruption or an exception in doInBackground is logged and gives false, and an
     * exception leaves the model dirty.
     */
    public boolean saveSbrData() {
        SwingWorker<Boolean, Void> saveWorker = new SwingWorker<Boolean, Void>() {
            @Override
            protected Boolean doInBackground() throws Exception {
                ArrayList<PdeDevRegister> registerList = new ArrayList<>();
                PdeDevice.PdeDeviceFamily devFamily = deviceProxy.getDevice().getKey().getDeviceFamily();
                if (devFamily == PdeDevice.PdeDeviceFamily.Atlas2DeviceFamily || devFamily == PdeDevice.PdeDeviceFamily.Atlas2LLCDeviceFamily) {
                    ((PdeSbrRegisterWalker) regWalker).setCurrentBlock(SBR_BLOCK_TYPE.ATLAS2_SOC_HW);
                } else {
                    ((PdeSbrRegisterWalker) regWalker).setCurrentBlock(SBR_BLOCK_TYPE.SOC_HW);
                }
                // Row positions from the model's count are used to index its display-row list.
                for (int i = 0; i < tableModel.getRowCount(); i++) {
                    PecSocEditorRow row = tableModel.getDisplayRows().get(i);
                    if (row.isRegisterRow()) {
                        PdeDevRegister register = row.getRegister();                        
                        register.setIsInEeprom(false);
                        registerList.add(register);
                    }
                }
                Constants.LOGGER.info("SOC regList size = " + registerList.size());
                ((PdeSbrRegisterWalker) regWalker).setSocRegisters(registerList);
                tableModel.setDirty(false);
                return true;
            }
        };
        saveWorker.execute();
        try {
            return saveWorker.get();
        } catch (InterruptedException e) {
            PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, e);
            return false;
        } catch (ExecutionException e) {
            PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, e);
            return false;
        }
    }

    @Override
    public void applyPendingOperations() {
        // Only delegates to the parent class, adding nothing of its own.
        super.applyPendingOperations();
    }

    @Override
    public boolean formClosingAction() {
        // Closing is allowed only while the model has no unsaved changes, which saveSbrData
        // clears.
        return !tableModel.isDirty();
    }
}
