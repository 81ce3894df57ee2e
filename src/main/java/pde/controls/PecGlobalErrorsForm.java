/*
 * Builds a Swing panel that shows the results of a register error scan for each device and lets
 * the user poll, select, expand and clear those errors. The shared GlobalErrorMonitorThread
 * instance does the scanning: refreshForm asks it to scan, and showData copies its latest plx and
 * non-plx result maps into this form and rebuilds the table with one row per device. showErrorRows
 * inserts child error rows under a device row. handleAddRemoveRows opens a register form whose
 * edits come back through handleUserSpecifiedErrors and removeUserSpecifiedRegister, which change
 * the thread's per-device offset lists. Run and Stop switch the thread's polling on and off and
 * disable or enable the manual table buttons to match.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.TableColumn;

import pde.Constants;
import pde.UIConstants;
import pde.controls.GlobalErrorMonitorThread.GlobalErrorData;
import pde.controls.editor.AddButtonTableCellEditor;
import pde.controls.editor.ExpandButtonTableCellEditor;
import pde.controls.model.ErrorMonitorTableModel;
import pde.controls.renderer.ErrorMonitorTableCellRenderer;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeDeviceProxy;
import pde.manager.DeviceOperations;
import pde.manager.PdeApplicationSettingMgr;
import pde.manager.PdeMgrFactory;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeRegisterAccessException;

/**
 * Panel whose table rows are PecGlobalErrorRow objects held in ErrorMonitorTableModel; device rows
 * and their inserted error rows share one flat row list.
 */
public class PecGlobalErrorsForm extends PecUserFormControl
{
    private JPanel topPanel = new JPanel();

    // Options panel
    private JPanel optionsPanel = new JPanel();
    private JLabel devicesLabel = new JLabel("Devices:");
    /**
     * The listener treats index 0 as "plx devices only" and any other index, including -1 for no
     * selection, as "show all".
     */
    private JComboBox<String> devicesCombo = new JComboBox<String>(new String[] {"BRCM Only  ", "All"});
    private JLabel pollIntervalLabel = new JLabel("Poll Interval (secs):");
    /**
     * Default 10 seconds, allowed range 1 to 3600, step 1; initOptionsPanel swaps in an identical
     * model before any listener is attached.
     */
    private SpinnerNumberModel pollIntervalSpinnerModel = new SpinnerNumberModel(10, 1, 3600, 1);
    private JSpinner pollIntervalSpinner = new JSpinner(pollIntervalSpinnerModel);
    private JCheckBox disablePopupCheckBox = new JCheckBox("Check to disable error popups");

    // Error status panel
    private JPanel statusPanel = new JPanel();
    private JLabel lastRunLabel = new JLabel("Error Check Run@    ");
    /**
     * Overwritten by showData with the thread's latest run time, which the constructor's
     * refreshForm call reaches before the panel is shown.
     */
    private JLabel timeLabel = new JLabel("HELLO WORLD");
    private JLabel criticalLegendLabel = new JLabel("Critical errors");
    /**
     * The legend colours for both labels are set in initStatusPanel.
     */
    private JLabel newErrorsLegendLabel = new JLabel("New Critical Errors");

    // Button panel
    private JPanel buttonPanel = new JPanel();
    private JButton selectAllButton = new JButton("Select All");
    private JButton selectNoneButton = new JButton("Select None");
    private JButton clearErrorsButton = new JButton("Clear Error(s)");
    private JButton refreshButton = new JButton("Refresh Table");
    private JLabel errorMonLabel = new JLabel("Error Monitor:");
    private JButton runButton = new JButton("Run");
    private JButton stopButton = new JButton("Stop");

    // Error Table.
    private JScrollPane scrollPane = new JScrollPane();
    private ErrorMonitorTableModel tableModel = new ErrorMonitorTableModel();
    /**
     * Table subclass that draws a translucent hover box over the column 7 cell of the row under
     * the mouse, erasing the previous box when the mouse reaches another row.
     */
    private JTable errorTable = new JTable(tableModel)
    {
        private static final long serialVersionUID = -2964067882989745047L;
        // Row index of the last hovered column 7 cell; -1 means none yet.
        private int highLightedRow = -1;
        // Cell rectangle last painted over; stays null until the first box is drawn.
        private Rectangle dirtyRegion = null;

        @Override
        protected void processMouseMotionEvent(MouseEvent e)
        {
            int row = this.rowAtPoint(e.getPoint());
            int col = this.columnAtPoint(e.getPoint());
            // Paints straight onto the table's current Graphics, outside the normal paint cycle,
            // so the box lasts only until that area is next repainted.
            Graphics g = this.getGraphics();
            if (highLightedRow != row)
            {
                // Repainting the old rectangle at once removes the earlier translucent box before
                // a new one is drawn.
                if (null != dirtyRegion)
                {
                    this.paintImmediately(dirtyRegion);
                }
                // Only the pass where j equals the hovered row can draw, so at most one box is
                // drawn per mouse move.
                for(int j=0; j < this.getRowCount(); j++)
                {
                    // Uses the hovered row, not j, so the same row object is fetched on every
                    // pass.
                    PecGlobalErrorRow errRowObj = ((ErrorMonitorTableModel)this.getModel()).getRow(row);
                    if( row == j && col == 7) // FIXME hardcoded
                    {
                        // Example: a cell rectangle at x=500, y=44, 60 by 22 pixels is filled at
                        // 502, 46 with size 56 by 18, leaving a 2-pixel margin inside the cell.
                        dirtyRegion = this.getCellRect(row, col, false);
                        // Alpha 100 out of 255 lets the cell's own content show through the grey.
                        g.setColor(new Color(211, 211, 211, 100));
                        // The box appears only on device rows of plx devices, not on error rows or
                        // on non-plx devices.
                        if(errRowObj.isPlxDevice() && !errRowObj.isErrorRow()) {
                            g.fillRect((int) dirtyRegion.getX()+2, (int) dirtyRegion.getY()+2, (int) dirtyRegion.getWidth()-4, (int) dirtyRegion.getHeight()-4);
                        }
                        // highLightedRow changes only while column 7 is hovered, so moving through
                        // other columns of a new row keeps repainting the old rectangle.
                        highLightedRow = row;
                    }
                }
            }
        }
    };


    /**
     * Initializes the form
     */
    public PecGlobalErrorsForm()
    {
        // Listeners are attached after the components are built but before the combo selection is
        // changed below, so that change reaches the combo listener.
        initComponents();
        addActionListeners();
        // deviceOp is inherited from PecUserFormControl.
        deviceOp = DeviceOperations.GlobalErrorMon;

        // getInstance returns a single shared monitor, so polling state set from an earlier form
        // is still in effect here.
        thread = GlobalErrorMonitorThread.getInstance();
        // Going through -1 before 0 forces a real selection change, which fires the combo listener
        // and runs showData; showAll is then pinned to false.
        devicesCombo.setSelectedIndex(-1);
        if(devicesCombo.getItemCount()>0) {
            devicesCombo.setSelectedIndex(0); //only BRCM devices are displayed by default.
        }
        showAll = false;
        // .. Do refresh init.
        refreshForm();

        // The manual buttons work only while the monitor is not auto-polling, and Stop only while
        // it is, matching what the Run and Stop handlers set.
        PecProgressForm progressBar = PecFormManager.getMgr().getStatusBar();
        progressBar.hideStatusIndicator(true);
        boolean enableOperations = false;
        if (!thread.isAutoPoll()) {
            enableOperations = true;
        }
        selectAllButton.setEnabled(enableOperations);
        selectNoneButton.setEnabled(enableOperations);
        clearErrorsButton.setEnabled(enableOperations);
        refreshButton.setEnabled(enableOperations);
        stopButton.setEnabled(!enableOperations);

        // Nine fixed register offsets; Arrays.asList gives a fixed-size list backed by this array.
        Long [] offsetArray = {0x004L, 0x01CL, 0x070L, 0xFB8L, 0xFC4L, 0x010L, 0x8L, 0x1E8L, 0x1ECL};
        DEFAULT_ERROR_OFFSETS_LIST = Arrays.asList(offsetArray);
    }

    /**
     * Initializes the various components
     */
    private void initComponents()
    {
        initOptionsPanel();
        initStatusPanel();
        initButtonPanel();
        initErrorTable();
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();

        // Add all columns to top panel
        topPanel.setLayout(gridbag);
        // Every REMAINDER width ends the grid row, so the three panels stack vertically and each
        // is stretched across the full width.
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gridbag.setConstraints(optionsPanel, gbc);
        topPanel.add(optionsPanel);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gridbag.setConstraints(statusPanel, gbc);
        topPanel.add(statusPanel);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gridbag.setConstraints(buttonPanel, gbc);
        topPanel.add(buttonPanel);

        // Add top and bottom panels
        setLayout(new BorderLayout());
        // The control panels keep their preferred height at the top, and the table's scroll pane
        // takes all the remaining space.
        add(topPanel, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * Initializes the options panel
     */
    private void initOptionsPanel()
    {
        Font font = UIConstants.GLOBAL_ERRORS_FONT;

        devicesLabel.setFont(font);
        devicesCombo.setFont(font);
        pollIntervalLabel.setFont(font);
        pollIntervalSpinner.setFont(font);
        disablePopupCheckBox.setFont(font);
        disablePopupCheckBox.setForeground(UIConstants.BLUE);
        disablePopupCheckBox.setBackground(UIConstants.WHITE);

        optionsPanel.setBackground(UIConstants.WHITE);
        // Replaces the model created with the field; pollIntervalSpinnerModel is reassigned to
        // match, and the spinner's listener is added later on the spinner itself.
        pollIntervalSpinnerModel = new SpinnerNumberModel(10, 1, 3600, 1);
        pollIntervalSpinner.setModel(pollIntervalSpinnerModel);
        // The "####" pattern has no grouping separator, so 3600 is shown as 3600 rather than
        // 3,600.
        pollIntervalSpinner.setEditor(new JSpinner.NumberEditor(pollIntervalSpinner, "####"));
        ((JSpinner.NumberEditor)pollIntervalSpinner.getEditor()).getTextField().setColumns(5);

        optionsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(UIConstants.GRAY),
                "Options", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, font,
                UIConstants.BLUE));

        // Zero rows means any number of rows with three equal columns; the three components added
        // below fill exactly one row.
        optionsPanel.setLayout(new GridLayout(0, 3));

        JPanel panel1 = new JPanel();
        ((FlowLayout)panel1.getLayout()).setAlignment(FlowLayout.LEADING);
        panel1.add(devicesLabel);
        panel1.add(devicesCombo);
        panel1.setBackground(UIConstants.WHITE);

        JPanel panel2 = new JPanel();
        ((FlowLayout)panel2.getLayout()).setAlignment(FlowLayout.LEADING);
        panel2.add(pollIntervalLabel);
        panel2.add(pollIntervalSpinner);
        panel2.setBackground(UIConstants.WHITE);

        optionsPanel.add(panel1);
        optionsPanel.add(panel2);
        optionsPanel.add(disablePopupCheckBox);
    }

    /**
     * Initialize the devices status panel.
     */
    private void initStatusPanel()
    {
        lastRunLabel.setFont(UIConstants.TABLE_HEADER_FONT);
        timeLabel.setFont(UIConstants.TABLE_HEADER_FONT);
        criticalLegendLabel.setFont(UIConstants.TABLE_HEADER_FONT);
        newErrorsLegendLabel.setFont(UIConstants.TABLE_HEADER_FONT);
        lastRunLabel.setForeground(UIConstants.BLUE);

        criticalLegendLabel.setBackground(UIConstants.PEACH_PUFF);
        newErrorsLegendLabel.setBackground(UIConstants.SALMON);
        // A JLabel paints its background only when opaque, so without this the legend colours
        // would not appear.
        criticalLegendLabel.setOpaque(true);
        newErrorsLegendLabel.setOpaque(true);

        statusPanel.setBackground(UIConstants.RED);
        statusPanel.setLayout(new BorderLayout());

        JPanel panel1 = new JPanel();
        ((FlowLayout)panel1.getLayout()).setAlignment(FlowLayout.LEADING);
        panel1.add(lastRunLabel);
        panel1.add(timeLabel);
        panel1.setBackground(UIConstants.WHITE);

        JPanel panel2 = new JPanel();
        ((FlowLayout)panel2.getLayout()).setAlignment(FlowLayout.TRAILING);
        panel2.add(criticalLegendLabel);
        panel2.add(newErrorsLegendLabel);
        panel2.setBackground(UIConstants.WHITE);

        // The run time sits on the left, and the legend is right-aligned in the east area.
        statusPanel.add(panel1, BorderLayout.CENTER);
        statusPanel.add(panel2, BorderLayout.EAST);
    }


    /**
     * Initialize the button panel
     */
    private void initButtonPanel()
    {
        selectAllButton.setFont(UIConstants.TABLE_HEADER_FONT);
        selectNoneButton.setFont(UIConstants.TABLE_HEADER_FONT);
        clearErrorsButton.setFont(UIConstants.TABLE_HEADER_FONT);
        refreshButton.setFont(UIConstants.TABLE_HEADER_FONT);

        errorMonLabel.setFont(UIConstants.TABLE_HEADER_FONT);
        runButton.setFont(UIConstants.TABLE_HEADER_FONT);
        stopButton.setFont(UIConstants.TABLE_HEADER_FONT);
        // White text so the label is readable on the dim grey button rows.
        errorMonLabel.setForeground(UIConstants.WHITE);

        buttonPanel.setLayout(new BorderLayout());
        buttonPanel.setSize(200,300);

        JPanel panel1 = new JPanel();
        ((FlowLayout)panel1.getLayout()).setAlignment(FlowLayout.LEADING);
        panel1.setBackground(UIConstants.DIM_GRAY);
        panel1.add(selectAllButton);
        panel1.add(selectNoneButton);
        panel1.add(clearErrorsButton);
        panel1.add(refreshButton);
        JPanel panel2 = new JPanel();
        ((FlowLayout)panel2.getLayout()).setAlignment(FlowLayout.LEADING);
        panel2.setBackground(UIConstants.DIM_GRAY);
        panel2.add(errorMonLabel);
        panel2.add(runButton);
        panel2.add(stopButton);
        // Selection and clearing buttons fill the left; the monitor's Run and Stop controls sit at
        // the right edge.
        buttonPanel.add(panel1, BorderLayout.CENTER);
        buttonPanel.add(panel2, BorderLayout.EAST);
    }

    /**
     * Initialize the error table
     */
    private void initErrorTable()
    {
        scrollPane.getViewport().setBackground(UIConstants.WHITE);
        scrollPane.setViewportView(errorTable);

        // Gives the model a reference back to this form.
        tableModel.setUserControl(this);
        errorTable.setRowHeight(22);
        TableColumn column = null;
        // Column 0 gets the expand editor and column 7 the add editor, which is the same column
        // the hover box in errorTable targets.
        for (int col = 0; col < tableModel.getColumnCount(); col++)
        {
            column = errorTable.getColumnModel().getColumn(col);
            column.setPreferredWidth(tableModel.getPreferredWidth(col));

            switch(col)
            {
                case 0:
                    column.setCellEditor(new ExpandButtonTableCellEditor());
                    break;

                case 7:
                    column.setCellEditor(new AddButtonTableCellEditor());
                    break;
            }

            // A separate renderer instance is created for each column.
            column.setCellRenderer(new ErrorMonitorTableCellRenderer());
        }

        // Selection is kept in each row object's selected flag, which the buttons and the clear
        // logic read, not in JTable's own selection.
        errorTable.setCellSelectionEnabled(false);
        // This Swing client property makes the table stop editing when it loses focus, so the
        // button editors in columns 0 and 7 are not left active.
        errorTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        errorTable.getTableHeader().setReorderingAllowed(false);
        errorTable.setGridColor(UIConstants.PALE_TURQUOISE);
        errorTable.setIntercellSpacing(new Dimension(1,1));
        errorTable.setShowGrid(false);
        errorTable.getTableHeader().setFont(UIConstants.TABLE_HEADER_FONT);
        errorTable.getTableHeader().setBackground(UIConstants.DIM_GRAY);
        errorTable.getTableHeader().setForeground(UIConstants.WHITE);
        errorTable.setFont(UIConstants.TABLE_CLEAN_FONT);
        errorTable.setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);
    }

    /**
     * Adds the various action listeners
     */
    private void addActionListeners()
    {
        devicesCombo.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Any index other than 0 shows non-plx devices too; showData then rebuilds the
                // table from the stored maps without a new scan.
                showAll = devicesCombo.getSelectedIndex() != 0;
                showData(showAll);
            }
        });

        pollIntervalSpinner.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                // The model was built from int values, so getValue returns an Integer and the cast
                // holds.
                int value = (Integer)pollIntervalSpinner.getValue();
                // The new interval goes straight to the shared thread while it may be polling.
                thread.setPollInterval(value);
            }
        });

        disablePopupCheckBox.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                // A ChangeListener fires on every button model change, such as rollover or press,
                // so this resends the current state each time; repeated calls carry the same
                // value.
                thread.setDisablePopup(disablePopupCheckBox.isSelected());
            }
        });

        refreshButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                refreshForm();
            }
        });
        runButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The manual buttons are disabled even when the monitor is found already running,
                // because polling and manual edits are not allowed together.
                selectAllButton.setEnabled(false);
                selectNoneButton.setEnabled(false);
                clearErrorsButton.setEnabled(false);
                refreshButton.setEnabled(false);
                stopButton.setEnabled(true);

                if(thread.isAutoPoll()) {
                    PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.UI, "Error monitor is already running!");
                }
                else {
                    PecProgressForm progressBar = PecFormManager.getMgr().getStatusBar();
                    progressBar.hideStatusIndicator(true);
                    thread.start();
                    // Shows the start time until the next showData replaces it with the thread's
                    // own last run time.
                    timeLabel.setText(Constants.errorMonitorDateFormat.format(new Date()));
                    runButton.setEnabled(false);
                }
            }
        });

        stopButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                selectAllButton.setEnabled(true);
                selectNoneButton.setEnabled(true);
                clearErrorsButton.setEnabled(true);
                refreshButton.setEnabled(true);
                PecProgressForm progressBar = PecFormManager.getMgr().getStatusBar();
                // Passing false shows the status bar indicator again, which Run and the
                // constructor hid.
                progressBar.hideStatusIndicator(false);
                thread.stop();
                runButton.setEnabled(true);
                stopButton.setEnabled(false);
            }
        });

        selectNoneButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                selectNone();
                // The data-changed event makes the table repaint the rows' cleared flags.
                tableModel.fireTableDataChanged();
            }
        });

        selectAllButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                for(int i = 0; i < tableModel.getRowCount(); i++)
                {
                    PecGlobalErrorRow row = tableModel.getRow(i);
                    // Error rows inherit isPlxDevice from their device row, so child rows of plx
                    // devices are selected as well; non-plx rows keep their state.
                    if(row.isPlxDevice()) {
                        row.setRowSelected(true);
                    }
                }
                tableModel.fireTableDataChanged();
            }
        });

        clearErrorsButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                ArrayList<Long> clearByZeroRegisters = new ArrayList<Long> ();
                // Iterate through all devices.
                for(int i = 0; i < tableModel.getRowCount(); i++)
                {

                    PecGlobalErrorRow row = tableModel.getRow(i);
                    //get device proxy by using device key
                    PdeDeviceProxy proxy = PdeMgrFactory.getInstance().getDeviceManager().getRemoteDevice(row.getRowDevKey().getFullUserName());

                    //For specific register offsets, clear the register by writing value zero.
                    clearByZeroRegisters.clear();
                    // The dllp and tlp offsets depend on the device family, so the list is rebuilt
                    // for each row; clearErrors writes zero to these registers instead of the
                    // stored data.
                    long dllpRegOffset = GlobalErrorMonitorThread.getDllpErrReg(proxy.getKey().getDeviceFamily());
                    long tlpRegOffset = GlobalErrorMonitorThread.getTlpErrReg(proxy.getKey().getDeviceFamily());
                    clearByZeroRegisters.add(dllpRegOffset);
                    clearByZeroRegisters.add(tlpRegOffset);

                    // A row whose selected flag is null is treated as selected.
                    if(row.isRowSelected() == null || row.isRowSelected()) {
                        if (row.isPlxDevice()) {
                            if (row.isErrorRow() == false) // clear the errors per device.
                            {
                                // Get the error list for specific device.
                                if(row.getRowExpansionState() == RowExpansionState.EXPANDED) {
                                    //if rows are expanded, no need to iterate through each of the rows and clear errors.
                                    //rely on the selected error rows and clear errors per row.
                                    continue;
                                }
                                TreeMap<Long, GlobalErrorData> errors = (row.isPlxDevice()) ? plxErrors.get(row.getRowDevKey()) : nonPlxErrors.get(row.getRowDevKey());
                                if (errors != null) {
                                    for (Long key : errors.keySet()) {
                                        GlobalErrorData errData = errors.get(key);
                                        // clear the specific error.
                                        clearErrors(proxy, errData, clearByZeroRegisters);
                                    }
                                }
                            } else //Clear specific error row.
                            {
                                TreeMap<Long, GlobalErrorData> errors = (row.isPlxDevice()) ? plxErrors.get(row.getRowDevKey()) : nonPlxErrors.get(row.getRowDevKey());
                                if (errors != null) {
                                    // An error row clears just the entry at its own offset, looked
                                    // up in its device's map.
                                    GlobalErrorData errData = errors.get(row.getErrorOffset());
                                    // clear the specific error.
                                    clearErrors(proxy, errData, clearByZeroRegisters);
                                }
                            }
                        } // is plx device.
                    }
                }
                // After clearing, the selection is dropped and the system is rescanned with popups
                // forced off; the user's popup setting is saved first and restored afterwards.
                selectNone();
                // Refresh without showing error popups.
                boolean disablePopupStatus = thread.isDisablePopup();
                thread.setDisablePopup(true);
                refreshForm();
                thread.setDisablePopup(disablePopupStatus); // reset the flag back.
            }
        });
    }

    @Override
    public void refreshForm()
    {
        /* Scans the system for errors and shows the latest results in the table. */
        PecFormManager.getMgr().getStatusBar().markAsViewed();

        try {
            Constants.LOGGER.info("STARTING SCAN FOR ERRORS.....................");
            thread.scanSystemForErrors();
        } catch(IOException ioe) {
            // If the scan fails, the error is logged and showData still runs, showing whatever
            // results the thread last holds.
            PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE Error", "Scan for errors failed...", ioe);
        }       
        showData(showAll);
    }

    public void showErrorRows(PecGlobalErrorRow row)
    {
        // Devices absent from both result maps get no child rows.
        if(!(plxErrors.containsKey(row.getRowDevKey())) && !(nonPlxErrors.containsKey(row.getRowDevKey()))) {
			return;
		}		

        TreeMap<Long, GlobalErrorData> errors = (row.isPlxDevice()) ? plxErrors.get(row.getRowDevKey()) : nonPlxErrors.get(row.getRowDevKey());

        if(errors == null) {
			return;
		}		

        // The count is recorded so handleUserSpecifiedErrors can later walk exactly these child
        // rows.
        row.setNumSubRows(errors.size());

        // Children start one position below the device row. For example, a device at index 4 with
        // two errors gets child rows at 5 and 6, in ascending offset order from the TreeMap.
        int index = 1;  // Skip the row.
        int insertionIndex = tableModel.getRowIndex(row);

        for (Long key : errors.keySet())
        {
            GlobalErrorData errData = errors.get(key);

            PecGlobalErrorRow insertRow = new PecGlobalErrorRow(true, row.isPlxDevice());
            insertRow.setRowDevKey(row.getRowDevKey());

            // Child rows copy the device row's selection, and a null flag counts as unselected
            // here.
            boolean select = (row.isRowSelected() != null ? row.isRowSelected() : false);
            insertRow.createErrorCells(errData, select);
            tableModel.addRow(insertionIndex + index++, insertRow);
        }
    }

    /**
     * Show all PLX devices in the table. If asked, also show the non-PLX devices.
     */
    public void showData(boolean showAll)
    {
       if(this.thread == null) {
			return;
		}		

       // The loop spins with no sleep until the monitor's writingData flag is false, so the maps
       // are not read while the thread is writing them.
       while(thread.writingData) // Wait for execution to be completed on the other thread.
       {
       }

       this.nonPlxErrors = this.thread.getLatestNonPlxErrors();
       this.plxErrors = this.thread.getLatestPlxErrors();
       this.timeLabel.setText(this.thread.getLatestRunTime());

       // Viewing the table clears the thread's new fatal error and unviewed error flags.
       thread.setHasNewFatalErrors(false);
       thread.setErrorViewed(true); // Clear the new error indication flag.

       // All rows, including inserted error rows, are dropped, so the table is rebuilt with device
       // rows only.
       tableModel.clearRows();

       boolean isErrorRow = false;
       boolean isPlxDevice = true;

       // Add a row for each PLX device.
       for(PdeDeviceKey pairKey  : this.plxErrors.keySet())
       {
          PdeDeviceKey key = pairKey;

          PecGlobalErrorRow row = new PecGlobalErrorRow(isErrorRow, isPlxDevice);
          row.setRowDevKey(key);        //Set the device key.
          row.createDeviceCells();
          tableModel.addRow(row);
       }

       if(showAll)
       {
          isPlxDevice = false;

          for(PdeDeviceKey pairKey : this.nonPlxErrors.keySet())
          {
             PdeDeviceKey key = pairKey;
             PecGlobalErrorRow row = new PecGlobalErrorRow(isErrorRow, isPlxDevice);
             row.setRowDevKey(key);        //Set the device key.
             row.createDeviceCells();
             tableModel.addRow(row);
          }
       }
    }

    /**
     * Mirrors the devices combo: false shows plx devices only.
     */
    boolean showAll = false;
    /**
     * Table index of the device row whose register form is open; handleUserSpecifiedErrors reads
     * it back to find that row.
     */
    int addRegisterRowIndex = 0;
    /**
     * Created on first use and reused for later devices.
     */
    PecErrorMonAddRegisterForm addRegisterForm;


    /*
     * Add + Remove register handling.
     */
    public void handleAddRemoveRows(PecGlobalErrorRow row)
    {
        addRegisterRowIndex = tableModel.getRowIndex(row);
        String fullusername = row.getRowDevKey().getFullUserName();
        // A device with no user offsets opens the form with an empty list.
        Long [] errorOffsets = new Long[0];
        if(thread.getUserSpecifiedOffsets().containsKey(fullusername))
        {
            errorOffsets=thread.getUserSpecifiedOffsets().get(fullusername);
        }
        if(addRegisterForm == null) {
            addRegisterForm = new PecErrorMonAddRegisterForm(this);
        }
        addRegisterForm.setDeviceProperties(fullusername, errorOffsets);
        addRegisterForm.setVisible(true);
        // Runs once setVisible returns, rescanning and rebuilding the table.
        refreshForm();
    }

    /**
     * Filled in the constructor with the fixed offsets listed there.
     */
    public List<Long> DEFAULT_ERROR_OFFSETS_LIST;
    /*
     * Receives the list of user specified map.
     */
    public void handleUserSpecifiedErrors(String fullusername, Object[] array) throws PdeRegisterAccessException, RemoteException, DeviceProxyException
    {
        PdeDeviceProxy proxy = PdeMgrFactory.getInstance().getDeviceManager().getRemoteDevice(fullusername);
        //Parse the hex register offsets.
        ArrayList<Long> tmpOffsetsList = new ArrayList<Long> ();
        for(int i = 0; i < array.length; i++)
        {
            // Each entry is parsed as hexadecimal, so "1E8" becomes 488; a non-hex string throws
            // NumberFormatException, which is not caught here.
            long actualoffset = Long.parseLong((String)array[i], 16);
            tmpOffsetsList.add(actualoffset);
        }

        // Convert the updated list to a array.
        Long[] updatedOffsetsList = tmpOffsetsList.toArray(new Long[tmpOffsetsList.size()]);

        // The parsed list replaces the device's whole user offset list held by the thread.
        thread.getUserSpecifiedOffsets().put(fullusername, updatedOffsetsList);  //replace the existing list with the updated list.

        //after adding the rows, call errors for a specific device and refresh the data
        thread.scanDevice(proxy);

        //refresh the data.
        plxErrors = thread.getLatestPlxErrors();
        nonPlxErrors = thread.getLatestNonPlxErrors();
        PecGlobalErrorRow row = tableModel.getRow(addRegisterRowIndex);
        // Only the plx map is consulted, so a device missing from it returns here with nothing
        // updated or saved.
        TreeMap<Long, GlobalErrorData> errors = plxErrors.get(row.getRowDevKey());
        if(errors == null) {
            return;
        }

        // Collapsed rows need no row edits; only their child count is updated below.
        if(row.getRowExpansionState() == RowExpansionState.EXPANDED)
        {
            //Found existing error value and caching the row index.
            TreeMap<Long, Integer> rowIndexOffsetMap = new TreeMap<Long, Integer> ();
            //Only update the values. Keep the scan erros and delete the erros that are missing now.
            for(int i = addRegisterRowIndex + 1; i < (addRegisterRowIndex + 1 + row.getNumSubRows());)
            {
                PecGlobalErrorRow tmpRow = tableModel.getRow(i);
                if(!errors.containsKey(tmpRow.getErrorOffset())) {
                    tableModel.removeRow(i);
                    row.setNumSubRows(row.getNumSubRows()-1);
                } else {
                    rowIndexOffsetMap.put(tmpRow.getErrorOffset(), i);
                    i++;
                }
            }
            tableModel.fireTableDataChanged();

            // Points just past the kept children. For example, a device at 4 with two kept rows
            // gives 7, where new error rows are appended in offset order.
            int lastIndex = addRegisterRowIndex + row.getNumSubRows() + 1;
            for (Long key : errors.keySet()) {
                GlobalErrorData errData = errors.get(key);
                //if the list already contains the error, do not add the rows.
                if(rowIndexOffsetMap.containsKey(errData.getErrorRegister())){
                    int rIndex = rowIndexOffsetMap.get(errData.getErrorRegister());
                    PecGlobalErrorRow tmpRow = tableModel.getRow(rIndex);
                    // Masking with -1L leaves the value unchanged, and "%08x" pads to at least
                    // eight lowercase hex digits, so 0x1F is shown as "0000001f".
                    tmpRow.setErrorRegValue(String.format("%08x", -1L & errData.getErrorData()));

                } else {
                    PecGlobalErrorRow insertRow = new PecGlobalErrorRow(true, row.isPlxDevice());
                    insertRow.setRowDevKey(row.getRowDevKey());
                    insertRow.createErrorCells(errData, (row.isRowSelected()));
                    tableModel.addRow(lastIndex++, insertRow);
                    Constants.LOGGER.info("--------------------> ADDING ROW " + row + "  at " + lastIndex);
                }
            }
            tableModel.fireTableDataChanged();
        }
        // The count is updated even for collapsed rows, so a later expansion uses the new error
        // total.
        row.setNumSubRows(errors.size());
        // The thread's whole user offset map is saved to application settings, not just this
        // device's entry.
        PdeMgrFactory.getInstance().getAppSettingManager().insertObjectAtKey(PdeApplicationSettingMgr.ApplicationSettingType.UserSpecifiedErrors, (Object)thread.getUserSpecifiedOffsets());
    }

    public void removeUserSpecifiedRegister(String fullusername, long offset)
    {
        // Arrays.asList gives a fixed-size view of the stored array, so it is copied into an
        // ArrayList below before removing anything.
        List<Long> offsetList = Arrays.asList(thread.getUserSpecifiedOffsets().get(fullusername));
        //Remove the register and update the hashmap.
        List<Long> newOffsetList = new ArrayList<Long>();
        newOffsetList.addAll(offsetList);
        if(newOffsetList.contains(offset)) {
            // A long cannot narrow to int, so this resolves to remove(Object) and removes the
            // first equal Long, not an entry by index.
            newOffsetList.remove(offset);
        }
        // The shortened array replaces the device's stored offsets.
        thread.getUserSpecifiedOffsets().put(fullusername, newOffsetList.toArray(new Long[]{}));
        offsetList = Arrays.asList(thread.getUserSpecifiedOffsets().get(fullusername));
        // The rescan picks up the reduced register list.
        refreshForm();
    }

    /**
     * Clears every row, including error rows and non-plx rows, unlike Select All, which only
     * touches plx rows.
     */
    private void selectNone()
    {
        for(int i = 0; i < tableModel.getRowCount(); i++)
        {
            PecGlobalErrorRow row = tableModel.getRow(i);
            row.setRowSelected(false);
        }
    }
    
    /**
     * Snapshot of the thread's results, keyed by device and then by error register; it is replaced
     * in showData and handleUserSpecifiedErrors.
     */
    TreeMap<PdeDeviceKey, TreeMap<Long, GlobalErrorData>> nonPlxErrors;
    TreeMap<PdeDeviceKey, TreeMap<Long, GlobalErrorData>> plxErrors;
    GlobalErrorMonitorThread thread;

    private void clearErrors(PdeDeviceProxy proxy, GlobalErrorData errData, ArrayList<Long> clearByZeroRegisters)
    {
        // The int mask widens to long and keeps the low 12 bits. For example, register 0x12345FB8
        // gives 0xFB8. The result is boxed to Long, so contains compares Long to Long against the
        // dllp and tlp offsets.
        Long regOffset = 0x00000FFF & errData.getErrorRegister();

        try {
            if (clearByZeroRegisters.contains(regOffset)) {
                // The dllp and tlp registers are cleared by writing zero; any other register gets
                // errData's recorded data value written back to it.
                proxy.writeMmapRegister(errData.getErrorRegister(),0x0L);
            } else {
                proxy.writeMmapRegister(errData.getErrorRegister(),errData.getErrorData());
            }
        }
        catch (RemoteException re) { PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, re); }
        catch (DeviceProxyException dpe) { PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, dpe); }
    }
}
