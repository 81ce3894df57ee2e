/*
 * Shows and edits probe output routing held in memory-mapped device registers: two enable check
 * boxes, plus two parallel paths, A and B, each choosing a station, module, port and signal.
 * initializeForm must run first, storing the name-keyed setup map and device proxy that every
 * other method reads, then loading widgets and both read-only tables from registers when online.
 * Selection listeners cascade down each path, a station rebuilding or disabling the module list
 * and a module setting spinner ranges and values. applySettings writes widgets back to registers;
 * saveSettings and fillForm round-trip them through a string map keyed by component names.
 */
package pde.controls;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableModel;

import pde.Constants;
import pde.UIConstants;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceProxy;
import pde.manager.PdeProbeBaseObj;
import pde.manager.PdeProbeModuleObj;
import pde.manager.PdeProbeOutputObj;
import pde.manager.PdeProbeStationObj;
import pde.manager.PdeProbeValueObj;
import pde.utilities.PdeNameValuePair;
import pde.utilities.PdeRegisterAccessException;

/**
 * All widgets are created in field initializers, so they exist before the constructor lays them
 * out; register-backed state stays empty until initializeForm supplies a setup map and device.
 */
public class PecMiraGlobalSettingsControl extends PecUserControlBase {

    /**
     * Holds only the probe mode and external pin check boxes; the update register box is added
     * directly to this control in layoutComponents.
     */
    private JPanel checkBoxPanel = new JPanel();
    private JCheckBox enableProbeModeCheckBox = new JCheckBox("Enable Software Selects");
    /**
     * Checked means the register field is anything but 1: setDefaults checks it when the field is
     * not 1, and applySettings writes 0 when it is checked and 1 when it is not.
     */
    private JCheckBox outputDisableCheckBox = new JCheckBox("Enable external probe output pins");
    /**
     * Its listener sets isUpdateRegisters and re-reads both paths from the chosen register set;
     * initializeForm disables it offline.
     */
    private JCheckBox updateRegCheckBox = new JCheckBox("Check to view and edit Update Registers");

    private JPanel outputSelectsPanel = new JPanel();

    private JPanel outputSelectsAPanel = new JPanel();
    private JLabel stationALabel = new JLabel("Station / VCORE");
    /**
     * Items come from the values of the OUT_SELECT_A setup entry; each item's value carries a hex
     * code matched against the register field, and its text is used as a key into baseSetupMap.
     */
    private JComboBox<PdeNameValuePair> outSelAComboBox = new JComboBox<PdeNameValuePair>();

    private JLabel moduleALabel = new JLabel("Module Select A");
    /**
     * Given a new model from the selected station's values each time a station entry is chosen,
     * and disabled when the station maps straight to a module.
     */
    private JComboBox<PdeNameValuePair> modSelAComboBox = new JComboBox<PdeNameValuePair>();

    private JLabel portALabel = new JLabel("Port Select A");
    /**
     * The 0 to 100 range is only a starting value; setSigPortSelectA replaces the maximum with the
     * largest value the module's port field holds, but only when the module has a port select
     * address.
     */
    private SpinnerNumberModel portSelASpinnerModel = new SpinnerNumberModel(0, 0, 100, 1);
    private JSpinner portSelASpinner = new JSpinner(portSelASpinnerModel);

    private JLabel signalALabel = new JLabel("Signal Select A");
    /**
     * The maximum is reset from the module's signal bit field each time a module reaches
     * setSigPortSelectA.
     */
    private SpinnerNumberModel signalSelASpinnerModel = new SpinnerNumberModel(0, 0, 100, 1);
    private JSpinner signalSelASpinner = new JSpinner(signalSelASpinnerModel);

    private JPanel outputSelectsBPanel = new JPanel();
    private JLabel stationBLabel = new JLabel("Station / VCORE");
    private JComboBox<PdeNameValuePair> outSelBComboBox = new JComboBox<PdeNameValuePair>();

    private JLabel moduleBLabel = new JLabel("Module Select B");
    private JComboBox<PdeNameValuePair> modSelBComboBox = new JComboBox<PdeNameValuePair>();

    private JLabel portBLabel = new JLabel("Port Select B");
    /**
     * B spinners follow the same rules as A, except that the B signal spinner is also enabled only
     * for a non-zero signal select address.
     */
    private SpinnerNumberModel portSelBSpinnerModel = new SpinnerNumberModel(0, 0, 100, 1);
    private JSpinner portSelBSpinner = new JSpinner(portSelBSpinnerModel);

    private JLabel signalBLabel = new JLabel("Signal Select B");
    private SpinnerNumberModel signalSelBSpinnerModel = new SpinnerNumberModel(0, 0, 100, 1);
    private JSpinner signalSelBSpinner = new JSpinner(signalSelBSpinnerModel);

    private JPanel currentOutputSelectsPanel = new JPanel();
    private JLabel aTableLabel = new JLabel("Output A Selects");
    /**
     * Four rows by two columns: column 0 holds the outLabels names and column 1 the values
     * getDefaults reads back from the registers, row for row.
     */
    private JTable outputASelectsTable = new JTable(4, 2);
    private JScrollPane outputASelectsScrollPane = new JScrollPane();

    private JLabel bTableLabel = new JLabel("Output B Selects");
    private JTable outputBSelectsTable = new JTable(4, 2);
    private JScrollPane outputBSelectsScrollPane = new JScrollPane();

    // Convenience references to Output A & B Selects tables.
    private TableModel modelA = outputASelectsTable.getModel();
    /**
     * Fetched once at field initialization, so these stay valid only while the tables keep their
     * original models.
     */
    private TableModel modelB = outputBSelectsTable.getModel();

    /**
     * font1 is used for the check boxes and titled borders, font2 for every combo box and spinner.
     */
    private Font font1 = UIConstants.TABLE_HEADER_FONT;
    private Font font2 = UIConstants.PROBE_COMBOBOX_FONT_1;

    /**
     * Maps each setup name to its probe object; output entries are found by the fixed key strings
     * below, station and module entries by the text of combo box items, and handlers branch on
     * whether an entry is a station or a module object.
     */
    HashMap<String, PdeProbeBaseObj> baseSetupMap;
    /**
     * Left null until initializeForm; refreshTab and applySettings return early while it is null.
     */
    PdeDeviceProxy device;
    /**
     * Only compared against OFFLINE in initializeForm to set isOffline.
     */
    PdeDevice.PdeDeviceAccessMode accessMode;

    /**
     * Keys of the setup entries for the two enable fields and the two station select fields.
     */
    private String ENABLE_PROBE_MODE = "Enable Probe Mode";
    private String ENABLE_EXTERNAL_PROBE = "Enable External Probe";
    private String OUT_SELECT_A = "VCORE Output A Select";
    private String OUT_SELECT_B = "VCORE Output B Select";

    long PORT_WIDTH = 4096;
    /**
     * When true, station, module, port and signal reads and writes use the update register
     * addresses, and port and signal fields also use the update masks and bit ranges; the enable
     * fields always use their normal addresses.
     */
    boolean isUpdateRegisters = false;
    /**
     * Row labels for both tables, in the same order getDefaults(String) builds its list: station,
     * module, port, signal.
     */
    String[] outLabels = {
        "VCORE", "PCIe", "Port", "Signal"
    };
    /**
     * Set in initializeForm when the access mode is OFFLINE; while true, handlers skip register
     * reads and set spinner values to 0.
     */
    boolean isOffline = false;

    /**
     * Creates new form PecMiraGlobalSettingsControl
     */
    public PecMiraGlobalSettingsControl() {
        // Components are built and placed before listeners are attached, and the combo boxes stay
        // empty until initializeForm fills them, so no selection handler runs during construction.
        initComponents();
        layoutComponents();
        addListeners();
        // Seeds column 0 with tab-prefixed labels and blanks column 1, so the tables show their
        // row names before any register is read.
        for (int i = 0; i < outLabels.length; i++) {
            modelA.setValueAt("\t" + outLabels[i], i, 0);
            modelA.setValueAt("", i, 1);
            modelB.setValueAt("\t" + outLabels[i], i, 0);
            modelB.setValueAt("", i, 1);
        }
        outputASelectsTable.clearSelection();
        outputBSelectsTable.clearSelection();
    }

    private void initComponents() {
        // Set component names.
        enableProbeModeCheckBox.setName("enableProbeModeCheckBox");
        outputDisableCheckBox.setName("outputDisableCheckBox");
        updateRegCheckBox.setName("updateRegCheckBox");

        outSelAComboBox.setName("outSelAComboBox");
        outSelBComboBox.setName("outSelBComboBox");
        modSelAComboBox.setName("modSelAComboBox");
        modSelBComboBox.setName("modSelBComboBox");
        signalSelASpinner.setName("signalSelASpinner");
        signalSelBSpinner.setName("signalSelBSpinner");
        portSelASpinner.setName("portSelASpinner");
        portSelBSpinner.setName("portSelBSpinner");

        // Set backgrounds and fonts.
        this.setBackground(UIConstants.WHITE);
        ((JSpinner.NumberEditor) portSelASpinner.getEditor()).getTextField().setHorizontalAlignment(SwingConstants.LEFT);
        ((JSpinner.NumberEditor) portSelBSpinner.getEditor()).getTextField().setHorizontalAlignment(SwingConstants.LEFT);
        ((JSpinner.NumberEditor) signalSelASpinner.getEditor()).getTextField().setHorizontalAlignment(SwingConstants.LEFT);
        ((JSpinner.NumberEditor) signalSelBSpinner.getEditor()).getTextField().setHorizontalAlignment(SwingConstants.LEFT);

        enableProbeModeCheckBox.setFont(font1);
        outputDisableCheckBox.setFont(font1);
        updateRegCheckBox.setFont(font1);

        outSelAComboBox.setFont(font2);
        outSelBComboBox.setFont(font2);
        modSelAComboBox.setFont(font2);
        modSelBComboBox.setFont(font2);
        portSelASpinner.setFont(font2);
        portSelBSpinner.setFont(font2);
        signalSelASpinner.setFont(font2);
        signalSelBSpinner.setFont(font2);

        enableProbeModeCheckBox.setForeground(UIConstants.DIM_GRAY);
        outputDisableCheckBox.setForeground(UIConstants.DIM_GRAY);
        updateRegCheckBox.setForeground(UIConstants.DIM_GRAY);

        checkBoxPanel.setBackground(UIConstants.WHITE);
        enableProbeModeCheckBox.setBackground(UIConstants.WHITE);
        outputDisableCheckBox.setBackground(UIConstants.WHITE);
        updateRegCheckBox.setBackground(UIConstants.WHITE);

        outputSelectsPanel.setBackground(UIConstants.WHITE);
        outputSelectsAPanel.setBackground(UIConstants.WHITE);
        outputSelectsBPanel.setBackground(UIConstants.WHITE);
        currentOutputSelectsPanel.setBackground(UIConstants.WHITE);

        // An outer white 4-pixel line acts as padding around a 1-pixel light gray frame.
        checkBoxPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(UIConstants.WHITE, 4),
                BorderFactory.createLineBorder(UIConstants.LIGHT_GRAY)));

        // The matte border draws a 9-pixel left and 10-pixel bottom light gray band inside 4
        // pixels of white padding.
        updateRegCheckBox.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(UIConstants.WHITE, 4),
                BorderFactory.createMatteBorder(0, 9, 10, 0, UIConstants.LIGHT_GRAY)));

        // This rounded 1-pixel line is also reused as the frame of all three titled borders below.
        LineBorder lineBorder = new LineBorder(UIConstants.LIGHT_GRAY, 1, true);
        LineBorder lineBorderWhite = new LineBorder(UIConstants.WHITE, 10, true);
        CompoundBorder compoundBorder = new CompoundBorder(lineBorder, lineBorderWhite);
        outputSelectsPanel.setBorder(compoundBorder);

        outputSelectsAPanel.setBorder(BorderFactory.createTitledBorder(lineBorder, "Output A Selects",
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, font1, UIConstants.ROYAL_BLUE));
        outputSelectsBPanel.setBorder(BorderFactory.createTitledBorder(lineBorder, "Output B Selects",
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, font1, UIConstants.ROYAL_BLUE));
        currentOutputSelectsPanel.setBorder(BorderFactory.createTitledBorder(lineBorder, "Current Output Selects",
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, font1, UIConstants.ROYAL_BLUE));

        // Each table is set as its scroll pane's view here, but layoutCurrentOutputSelects later
        // adds the table itself to another panel.
        outputASelectsScrollPane.setViewportView(outputASelectsTable);
        outputBSelectsScrollPane.setViewportView(outputBSelectsTable);

        checkBoxPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
        checkBoxPanel.add(enableProbeModeCheckBox);
        checkBoxPanel.add(outputDisableCheckBox);

        aTableLabel.setBackground(UIConstants.DIM_GRAY);
        bTableLabel.setBackground(UIConstants.DIM_GRAY);

        // Paths A and B sit side by side in one row of equal-width cells.
        outputSelectsPanel.setLayout(new GridLayout(1, 2));
        layoutOutputASelectsPanel();
        layoutOutputBSelectsPanel();
        outputSelectsPanel.add(outputSelectsAPanel);
        outputSelectsPanel.add(outputSelectsBPanel);

        outputASelectsTable.getTableHeader().setSize(new Dimension((int) outputASelectsTable.getTableHeader().getSize().getWidth(), 25));
        outputBSelectsTable.getTableHeader().setSize(new Dimension((int) outputASelectsTable.getTableHeader().getSize().getWidth(), 25));

        // Same side-by-side split for the two read-only tables, with a 5-pixel horizontal gap.
        currentOutputSelectsPanel.setLayout(new GridLayout(1, 2, 5, 0));
        currentOutputSelectsPanel.setBackground(UIConstants.WHITE);
        currentOutputSelectsPanel.add(layoutCurrentOutputSelects(aTableLabel, outputASelectsTable, outputASelectsScrollPane));
        currentOutputSelectsPanel.add(layoutCurrentOutputSelects(bTableLabel, outputBSelectsTable, outputBSelectsScrollPane));
    }

    /**
     * Builds a two-column GridBag form in which each label starts a row and its control ends it.
     * One constraints object is reused, so the fill and anchor set first apply to every component,
     * and each later block changes only insets, weight and width.
     */
    private void layoutOutputASelectsPanel() {

        GridBagLayout gridbagA = new GridBagLayout();
        GridBagConstraints gbcA = new GridBagConstraints();
        outputSelectsAPanel.setLayout(gridbagA);

        gbcA.fill = GridBagConstraints.BOTH;
        gbcA.anchor = GridBagConstraints.LINE_START;
        gbcA.insets = new Insets(0, 10, 5, 0);
        gbcA.weightx = 0.0;
        gridbagA.setConstraints(stationALabel, gbcA);
        outputSelectsAPanel.add(stationALabel);

        gbcA.weightx = 0.9;
        gbcA.insets = new Insets(0, 25, 5, 50);
        // REMAINDER makes the combo the last cell of its row, so the next label starts a new row.
        gbcA.gridwidth = GridBagConstraints.REMAINDER;
        gridbagA.setConstraints(outSelAComboBox, gbcA);
        outputSelectsAPanel.add(outSelAComboBox);

        gbcA.weightx = 0.0;
        gbcA.insets = new Insets(0, 5, 5, 0);
        // RELATIVE makes the label the next-to-last cell, leaving the rest of the row for its
        // control.
        gbcA.gridwidth = GridBagConstraints.RELATIVE;
        gridbagA.setConstraints(moduleALabel, gbcA);
        outputSelectsAPanel.add(moduleALabel);

        gbcA.weightx = 0.9;
        gbcA.insets = new Insets(0, 25, 5, 50);
        gbcA.gridwidth = GridBagConstraints.REMAINDER;
        gridbagA.setConstraints(modSelAComboBox, gbcA);
        outputSelectsAPanel.add(modSelAComboBox);

        gbcA.insets = new Insets(0, 5, 5, 0);
        gbcA.weightx = 0.0;
        gbcA.gridwidth = GridBagConstraints.RELATIVE;
        gridbagA.setConstraints(portALabel, gbcA);
        outputSelectsAPanel.add(portALabel);

        // The 150-pixel right inset and lower weight keep the spinners narrower than the combo
        // boxes above them.
        gbcA.weightx = 0.5;
        gbcA.insets = new Insets(0, 25, 5, 150);
        gbcA.gridwidth = GridBagConstraints.REMAINDER;
        gridbagA.setConstraints(portSelASpinner, gbcA);
        outputSelectsAPanel.add(portSelASpinner);

        gbcA.weightx = 0.0;
        gbcA.insets = new Insets(0, 5, 5, 0);
        gbcA.gridwidth = GridBagConstraints.RELATIVE;
        gridbagA.setConstraints(signalALabel, gbcA);
        outputSelectsAPanel.add(signalALabel);

        gbcA.weightx = 0.5;
        gbcA.insets = new Insets(0, 25, 5, 150);
        gbcA.gridwidth = GridBagConstraints.REMAINDER;
        gridbagA.setConstraints(signalSelASpinner, gbcA);
        outputSelectsAPanel.add(signalSelASpinner);

    }

    /**
     * Same grid as the A panel, built over the B widgets; a layout change to one panel usually
     * needs the same change in the other.
     */
    private void layoutOutputBSelectsPanel() {

        GridBagLayout gridbagB = new GridBagLayout();
        GridBagConstraints gbcB = new GridBagConstraints();
        outputSelectsBPanel.setLayout(gridbagB);

        gbcB.fill = GridBagConstraints.BOTH;
        gbcB.anchor = GridBagConstraints.LINE_START;
        gbcB.insets = new Insets(0, 10, 5, 0);
        gbcB.weightx = 0.0;
        gridbagB.setConstraints(stationBLabel, gbcB);
        outputSelectsBPanel.add(stationBLabel);

        gbcB.weightx = 0.9;
        gbcB.insets = new Insets(0, 25, 5, 50);
        gbcB.gridwidth = GridBagConstraints.REMAINDER;
        gridbagB.setConstraints(outSelBComboBox, gbcB);
        outputSelectsBPanel.add(outSelBComboBox);

        gbcB.weightx = 0.0;
        gbcB.insets = new Insets(0, 5, 5, 0);
        gbcB.gridwidth = GridBagConstraints.RELATIVE;
        gridbagB.setConstraints(moduleBLabel, gbcB);
        outputSelectsBPanel.add(moduleBLabel);

        gbcB.weightx = 0.9;
        gbcB.insets = new Insets(0, 25, 5, 50);
        gbcB.gridwidth = GridBagConstraints.REMAINDER;
        gridbagB.setConstraints(modSelBComboBox, gbcB);
        outputSelectsBPanel.add(modSelBComboBox);

        gbcB.insets = new Insets(0, 5, 5, 0);
        gbcB.weightx = 0.0;
        gbcB.gridwidth = GridBagConstraints.RELATIVE;
        gridbagB.setConstraints(portBLabel, gbcB);
        outputSelectsBPanel.add(portBLabel);

        gbcB.weightx = 0.5;
        gbcB.insets = new Insets(0, 25, 5, 150);
        gbcB.gridwidth = GridBagConstraints.REMAINDER;
        gridbagB.setConstraints(portSelBSpinner, gbcB);
        outputSelectsBPanel.add(portSelBSpinner);

        gbcB.weightx = 0.0;
        gbcB.insets = new Insets(0, 5, 5, 0);
        gbcB.gridwidth = GridBagConstraints.RELATIVE;
        gridbagB.setConstraints(signalBLabel, gbcB);
        outputSelectsBPanel.add(signalBLabel);

        gbcB.weightx = 0.5;
        gbcB.insets = new Insets(0, 25, 5, 150);
        gbcB.gridwidth = GridBagConstraints.REMAINDER;
        gridbagB.setConstraints(signalSelBSpinner, gbcB);
        outputSelectsBPanel.add(signalSelBSpinner);

    }

    /**
     * Returns a panel with a title label above a table, each on its own full-width row that
     * stretches horizontally; the table's border, light blue grid and 22-pixel rows are set here
     * too.
     */
    private JPanel layoutCurrentOutputSelects(JLabel label, JTable table, JScrollPane scrollPane) {

        JPanel panel = new JPanel();
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        panel.setLayout(gridbag);

        table.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, UIConstants.LIGHT_SKY_BLUE));
        table.setGridColor(UIConstants.LIGHT_SKY_BLUE);
        table.setRowHeight(22);

        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.anchor = GridBagConstraints.NORTHWEST;

        constraints.gridwidth = GridBagConstraints.REMAINDER;
        gridbag.setConstraints(label, constraints);
        panel.add(label);

        gridbag.setConstraints(table, constraints);
        // Adding the table directly moves it out of the scroll pane viewport set in
        // initComponents, because a Swing component has only one parent.
        panel.add(table);

        return panel;
    }

    /**
     * Stacks the sections vertically, each on its own row: check boxes, update check box, both
     * select paths, then the current value tables.
     */
    private void layoutComponents() {

        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        this.setLayout(gridbag);

        constraints.fill = GridBagConstraints.BOTH;

        constraints.insets = new Insets(10, 10, 5, 0);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        gridbag.setConstraints(checkBoxPanel, constraints);
        this.add(checkBoxPanel);

        constraints.insets = new Insets(0, 10, 10, 0);
        gridbag.setConstraints(updateRegCheckBox, constraints);
        this.add(updateRegCheckBox);

        gridbag.setConstraints(outputSelectsPanel, constraints);
        this.add(outputSelectsPanel);

        constraints.insets = new Insets(20, 10, 10, 0);
        gridbag.setConstraints(currentOutputSelectsPanel, constraints);
        this.add(currentOutputSelectsPanel);

        // This filler takes all spare space through its weights, so the sections above stay packed
        // at the top instead of floating toward the center.
        JPanel dummyPanel = new JPanel();
        dummyPanel.setBackground(UIConstants.WHITE);
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.fill = GridBagConstraints.BOTH;
        gridbag.setConstraints(dummyPanel, constraints);
        this.add(dummyPanel);

    }

    /**
     * Entry point after construction: it stores the setup map, proxy and access mode that the rest
     * of the class reads, so other methods assume it has already run.
     */
    public void initializeForm(HashMap<String, PdeProbeBaseObj> setupMap, PdeDeviceProxy device,
            PdeDevice.PdeDeviceAccessMode accessMode) throws PdeRegisterAccessException, RemoteException, DeviceProxyException {

        this.baseSetupMap = setupMap;
        this.device = device;
        this.accessMode = accessMode;
        // Any other mode leaves isOffline as it was.
        if (accessMode == PdeDevice.PdeDeviceAccessMode.OFFLINE) {
            isOffline = true;
        }
        // The station lists are filled before refreshTab because setDefaults selects station items
        // by matching register codes against these models.
        populateOutSelects();
        refreshTab();
        // Offline there are no registers to switch between, so the update register box is
        // disabled.
        updateRegCheckBox.setEnabled(!isOffline);
    }

    /**
     * Re-reads all register-backed state into widgets and tables; offline or without a device it
     * changes nothing.
     */
    public void refreshTab() throws PdeRegisterAccessException, RemoteException, DeviceProxyException {

        if ((device == null) || isOffline) {
            return;
        }
        // setDefaults picks the station items first, and their listeners load modules and
        // spinners; getDefaults(true) then reads the registers again to fill the tables.
        setDefaults();
        getDefaults(true);
    }

    /**
     * Builds both station lists from the values of the two output select entries; a
     * DefaultComboBoxModel built from a non-empty array starts with its first item selected.
     */
    private void populateOutSelects() {

        PdeProbeOutputObj obj = (PdeProbeOutputObj) baseSetupMap.get(OUT_SELECT_A);
        DefaultComboBoxModel< PdeNameValuePair> outSelAComboModel
                = new DefaultComboBoxModel< PdeNameValuePair>(obj.getValues());
        outSelAComboBox.setModel(outSelAComboModel);

        obj = (PdeProbeOutputObj) baseSetupMap.get(OUT_SELECT_B);
        DefaultComboBoxModel< PdeNameValuePair> outSelBComboModel
                = new DefaultComboBoxModel< PdeNameValuePair>(obj.getValues());
        outSelBComboBox.setModel(outSelBComboModel);

    }

    /**
     * Wires the update register box and all four combo boxes to their handlers; each listener
     * catches any exception and logs it as SEVERE, so register errors do not propagate out of the
     * event handler.
     */
    private void addListeners() {

        updateRegCheckBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent itemEvent) {
                try {

                    int state = itemEvent.getStateChange();
                    // The flag is taken from the event itself, so both SELECTED and DESELECTED
                    // events leave it matching the box.
                    isUpdateRegisters = (state == ItemEvent.SELECTED);

                    // Re-selects the station from the newly chosen register set. setSelectedItem
                    // on the item already selected fires no item event, so when the index is
                    // unchanged the handler is called directly to reload the module list and
                    // spinners from the new registers.
                    int prevSelectedIndex = outSelAComboBox.getSelectedIndex();
                    long reg = readStationDefaults(OUT_SELECT_A, "VCORE A");
                    setSelectedIndex(((DefaultComboBoxModel<PdeNameValuePair>) outSelAComboBox.getModel()), reg);
                    int newSelectedIndex = outSelAComboBox.getSelectedIndex();
                    if (prevSelectedIndex == newSelectedIndex) {
                        outSelAComboBox_SelectedIndexChanged();
                    }

                    prevSelectedIndex = outSelBComboBox.getSelectedIndex();
                    reg = readStationDefaults(OUT_SELECT_B, "VCORE B");
                    setSelectedIndex(((DefaultComboBoxModel<PdeNameValuePair>) outSelBComboBox.getModel()), reg);
                    newSelectedIndex = outSelBComboBox.getSelectedIndex();
                    if (prevSelectedIndex == newSelectedIndex) {
                        outSelBComboBox_SelectedIndexChanged();
                    }

                    // Refreshes both tables from the newly chosen register set.
                    getDefaults(true);

                } catch (Exception e) {
                    Constants.LOGGER.log(java.util.logging.Level.SEVERE, "Error", e);
                }
            }
        });

        // The combo listeners ignore the event's state and read the combo's current selection, so
        // one change between two items can run a handler for both the deselect and the select
        // event.
        outSelAComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent event) {
                try {
                    outSelAComboBox_SelectedIndexChanged();
                } catch (Exception e) {
                    Constants.LOGGER.log(java.util.logging.Level.SEVERE, "Error", e);
                }
            }
        });

        outSelBComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent event) {
                try {
                    outSelBComboBox_SelectedIndexChanged();
                } catch (Exception e) {
                    Constants.LOGGER.log(java.util.logging.Level.SEVERE, "Error", e);
                }
            }
        });

        modSelAComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent event) {
                try {
                    modSelAComboBox_SelectedIndexChanged();
                } catch (Exception e) {
                    Constants.LOGGER.log(java.util.logging.Level.SEVERE, "Error", e);
                }
            }
        });

        modSelBComboBox.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent event) {
                try {
                    modSelBComboBox_SelectedIndexChanged();
                } catch (Exception e) {
                    Constants.LOGGER.log(java.util.logging.Level.SEVERE, "Error", e);
                }
            }
        });

    }

    /**
     * Handles a new station on path A. Text that is not a setup key disables the module combo and
     * both spinners. A station object rebuilds the module list and picks the module matching the
     * PCIE A register code; a module object disables the module list and goes straight to the
     * spinners.
     */
    private void outSelAComboBox_SelectedIndexChanged() throws PdeRegisterAccessException, RemoteException, DeviceProxyException {

        JComboBox<PdeNameValuePair> combobox = outSelAComboBox;
        // Index -1 occurs when the selection is cleared, as setDefaults does before reselecting;
        // nothing is changed then.
        if (combobox.getSelectedIndex() == -1) {
            return;
        }

        // Items are matched to setup keys through their string form, so item text and map keys
        // must agree exactly.
        boolean enable = (baseSetupMap.containsKey(combobox.getSelectedItem() + ""));
        modSelAComboBox.setEnabled(enable);
        signalSelASpinner.setEnabled(enable);
        portSelASpinner.setEnabled(enable);
        if (!enable) {
            return;
        }

        String stationselect = combobox.getSelectedItem() + "";
        long reg = 0;
        if (baseSetupMap.get(stationselect) instanceof PdeProbeStationObj) {

            modSelAComboBox.removeAllItems();
            PdeProbeStationObj obj = (PdeProbeStationObj) baseSetupMap.get(stationselect);
            DefaultComboBoxModel< PdeNameValuePair> modSelAComboModel
                    = new DefaultComboBoxModel< PdeNameValuePair>(obj.getValues());
            modSelAComboBox.setModel(modSelAComboModel);
            // Clears the new model's default first-item selection so that, if no module matches
            // the register, the list is left with nothing chosen.
            modSelAComboBox.setSelectedIndex(-1);

            // Offline, no module is picked and the list stays without a selection.
            if (!isOffline) {
                reg = readStationDefaults(stationselect, "PCIE A");
                // The station entry's own address and mask hold its module code; the PCIE A tag
                // adds bit 4 from register bit 29.
                setSelectedIndex(((DefaultComboBoxModel<PdeNameValuePair>) modSelAComboBox.getModel()), reg);
            }
            modSelAComboBox.setEnabled(true);

        } else if (baseSetupMap.get(stationselect) instanceof PdeProbeModuleObj) {

            // A station that maps straight to a module has no module list; its spinners are set
            // from that module.
            modSelAComboBox.setEnabled(false);
            modSelAComboBox.setSelectedIndex(-1);
            setSigPortSelectA(stationselect);
        } else {
            // Any other entry type disables the module combo and port spinner, while the signal
            // spinner stays enabled from the step above.
            modSelAComboBox.setEnabled(false);
            modSelAComboBox.setSelectedIndex(-1);
            portSelASpinner.setEnabled(false);
        }

    }

    /**
     * Mirror of the path A handler using the B widgets and the PCIE B tag; a change to one usually
     * belongs in both.
     */
    private void outSelBComboBox_SelectedIndexChanged() throws PdeRegisterAccessException, RemoteException, DeviceProxyException {

        JComboBox<PdeNameValuePair> combobox = outSelBComboBox;
        if (combobox.getSelectedIndex() == -1) {
            return;
        }

        boolean enable = (baseSetupMap.containsKey(combobox.getSelectedItem() + ""));
        modSelBComboBox.setEnabled(enable);
        signalSelBSpinner.setEnabled(enable);
        portSelBSpinner.setEnabled(enable);
        if (!enable) {
            return;
        }

        String stationselect = combobox.getSelectedItem().toString();
        long reg = 0;
        if (baseSetupMap.get(stationselect) instanceof PdeProbeStationObj) {

            modSelBComboBox.removeAllItems();
            PdeProbeStationObj obj = (PdeProbeStationObj) baseSetupMap.get(stationselect);
            DefaultComboBoxModel< PdeNameValuePair> modSelBComboModel
                    = new DefaultComboBoxModel< PdeNameValuePair>(obj.getValues());
            modSelBComboBox.setModel(modSelBComboModel);
            modSelBComboBox.setSelectedIndex(-1);

            if (!isOffline) {
                reg = readStationDefaults(stationselect, "PCIE B");
                setSelectedIndex(((DefaultComboBoxModel<PdeNameValuePair>) modSelBComboBox.getModel()), reg);
            }
            modSelBComboBox.setEnabled(true);

        } else if (baseSetupMap.get(stationselect) instanceof PdeProbeModuleObj) {
            modSelBComboBox.setEnabled(false);
            modSelBComboBox.setSelectedIndex(-1);
            setSigPortSelectB(stationselect);
        } else {
            modSelBComboBox.setEnabled(false);
            modSelBComboBox.setSelectedIndex(-1);
            portSelBSpinner.setEnabled(false);
        }

    }

    /**
     * With no module chosen, it falls back to the station name, which reaches the spinners when
     * the station entry is itself a module; a station entry returns early in setSigPortSelectA and
     * leaves the spinners as they are.
     */
    private void modSelAComboBox_SelectedIndexChanged() throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
        JComboBox<PdeNameValuePair> c = modSelAComboBox;
        String selectedText = "";

        if (c.getSelectedIndex() == -1) {
            selectedText = outSelAComboBox.getSelectedItem().toString();
        } else {
            selectedText = c.getSelectedItem().toString();
        }

        setSigPortSelectA(selectedText);

    }

    private void modSelBComboBox_SelectedIndexChanged() throws PdeRegisterAccessException, RemoteException, DeviceProxyException {

        JComboBox<PdeNameValuePair> c = modSelBComboBox;
        String selectedText = "";

        if (c.getSelectedIndex() == -1) {
            selectedText = outSelBComboBox.getSelectedItem().toString();
        } else {
            selectedText = c.getSelectedItem().toString();
        }

        setSigPortSelectB(selectedText);
    }

    /**
     * Sets path A's spinners for a named module entry: enables them, sizes the signal range from
     * the module's bit field and loads both values from the registers. A name not in the map
     * disables both spinners; a name mapped to a non-module entry changes nothing.
     */
    private void setSigPortSelectA(String selectedText) throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
        if (baseSetupMap.containsKey(selectedText)) {

            if (!(baseSetupMap.get(selectedText) instanceof PdeProbeModuleObj)) {
                return;
            }

            PdeProbeModuleObj obj = (PdeProbeModuleObj) baseSetupMap.get(selectedText);
            signalSelASpinner.setEnabled(true);
            portSelASpinner.setEnabled(true);

            // The range is 2 to the field width: a signal field from bit 2 to bit 5 gives
            // 2^(5-2+1) = 16 values, so the maximum becomes 15.
            long numvalues = (long) Math.pow(2, obj.getSignalSelBitRange().High - obj.getSignalSelBitRange().Low + 1);
            signalSelASpinnerModel.setMaximum((int) numvalues - 1);
            signalSelASpinnerModel.setMinimum(0);
            long reg = 0;
            if (!isOffline) {
                // true reads the signal select field, false the port select field.
                reg = readSigPortDefaults(obj.getName(), true);
            }
            // Offline the value is set to 0 rather than read.
            signalSelASpinner.setValue((int) reg);
            // A zero port select address leaves the spinner disabled, skipping the block below, so
            // it keeps its previous range and value.
            portSelASpinner.setEnabled((obj.getPortSelAddress() != 0) ? true : false);

            if (portSelASpinner.isEnabled()) {
                numvalues = (long) Math.pow(2, obj.getPortSelBitRange().High - obj.getPortSelBitRange().Low + 1);
                portSelASpinnerModel.setMaximum((int) numvalues - 1);
                portSelASpinnerModel.setMinimum(0);
                reg = 0;
                if (!isOffline) {
                    reg = readSigPortDefaults(obj.getName(), false);
                }
                portSelASpinner.setValue((int) reg);
            }

        } else {
            signalSelASpinner.setEnabled(false);
            portSelASpinner.setEnabled(false);
        }

    }

    /**
     * Path B version of setSigPortSelectA, using the B spinners and models.
     */
    private void setSigPortSelectB(String selectedText) throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
        if (baseSetupMap.containsKey(selectedText)) {

            if (!(baseSetupMap.get(selectedText) instanceof PdeProbeModuleObj)) {
                return;
            }

            PdeProbeModuleObj obj = (PdeProbeModuleObj) baseSetupMap.get(selectedText);
            signalSelBSpinner.setEnabled(true);
            portSelBSpinner.setEnabled(true);

            // The signal spinner is enabled only when the module has a non-zero signal select
            // address.
            signalSelBSpinner.setEnabled((obj.getSignalSelAddress() != 0) ? true : false);

            long numvalues = (long) Math.pow(2, obj.getSignalSelBitRange().High - obj.getSignalSelBitRange().Low + 1);
            signalSelBSpinnerModel.setMaximum((int) numvalues - 1);
            signalSelBSpinnerModel.setMinimum(0);
            long reg = 0;
            if (!isOffline) {
                reg = readSigPortDefaults(obj.getName(), true);
            }
            signalSelBSpinner.setValue((int) reg);
            portSelBSpinner.setEnabled((obj.getPortSelAddress() != 0) ? true : false);

            if (portSelBSpinner.isEnabled()) {
                numvalues = (long) Math.pow(2, obj.getPortSelBitRange().High - obj.getPortSelBitRange().Low + 1);
                portSelBSpinnerModel.setMaximum((int) numvalues - 1);
                portSelBSpinnerModel.setMinimum(0);
                reg = 0;
                if (!isOffline) {
                    reg = readSigPortDefaults(obj.getName(), false);
                }
                portSelBSpinner.setValue((int) reg);
            }

        } else {
            signalSelBSpinner.setEnabled(false);
            portSelBSpinner.setEnabled(false);
        }

    }

    /**
     * Reads both paths and, when doWrite is true, writes each entry into column 1 of its table
     * starting at row 0. Returns A's entries followed by B's, built by extending A's list.
     */
    public List<String> getDefaults(boolean doWrite) throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
        List<String> list1 = getDefaults(OUT_SELECT_A);
        List<String> list2 = getDefaults(OUT_SELECT_B);
        if (doWrite) {
            for (int i = 0; i < list1.size(); i++) {
                modelA.setValueAt(list1.get(i), i, 1);
            }
            for (int i = 0; i < list2.size(); i++) {
                modelB.setValueAt(list2.get(i), i, 1);
            }
        }
        // B's entries are appended only after the tables are written, so table A never shows them.
        for (int i = 0; i < list2.size(); i++) {
            list1.add(list2.get(i));
        }
        return list1;
    }

    /**
     * Builds one path's display values in table row order: station name, module name or -, then
     * port and signal as lower-case hex or -. Any key other than OUT_SELECT_A is treated as path
     * B. A station or module code that matches no item adds no entry, giving a shorter list.
     */
    public List<String> getDefaults(String outselect) throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
        List<String> defaultValue = new ArrayList<>();
        String outString1 = "";
        String outString2 = "";
        if (outselect.equals(OUT_SELECT_A)) {
            outString1 = "VCORE A";
            outString2 = "PCIE A";
        } else {
            outString1 = "VCORE B";
            outString2 = "PCIE B";

        }
        // Station code, with bit 4 restored from the VCORE tag bit.
        long ret = readStationDefaults(outselect, outString1);

        PdeProbeOutputObj obj = (PdeProbeOutputObj) baseSetupMap.get(outselect);

        String stationselect = "";
        // The first item whose hex value equals the register code is taken.
        for (int i = 0; i < obj.getValues().length; i++) {
            PdeNameValuePair pair = obj.getValues()[i];
            if (((PdeProbeValueObj) pair.getValue()).getHexVal() == ret) {
                stationselect = obj.getValues()[i].getName();
                defaultValue.add(stationselect);
                break;
            }
        }

        PdeProbeModuleObj modobj = null;
        String moduleselect = "";
        // A station entry needs a second register read for its module code; a station that is
        // itself a module entry is its own module, so the module row gets -.
        if (baseSetupMap.containsKey(stationselect)) {
            if (baseSetupMap.get(stationselect) instanceof PdeProbeStationObj) {
                obj = (PdeProbeStationObj) baseSetupMap.get(stationselect);
                ret = readStationDefaults(stationselect, outString2);
                for (int i = 0; i < obj.getValues().length; i++) {
                    PdeNameValuePair pair = obj.getValues()[i];
                    if (((PdeProbeValueObj) pair.getValue()).getHexVal() == ret) {
                        moduleselect = obj.getValues()[i].getName();
                        defaultValue.add(moduleselect);
                        break;
                    }
                }
                // A module name not found in the map leaves modobj null, so port and signal both
                // show -.
                modobj = baseSetupMap.containsKey(moduleselect) ? (PdeProbeModuleObj) baseSetupMap.get(moduleselect) : null;
            } else {
                modobj = (PdeProbeModuleObj) baseSetupMap.get(stationselect);
                defaultValue.add("-");
            }
        }

        // Port is shown only for a module with a non-zero port select address, and signal likewise
        // below.
        if (modobj != null && (modobj.getPortSelAddress() != 0)) {
            ret = readSigPortDefaults(modobj.getName(), false);
            defaultValue.add(Long.toHexString(ret));
        } else {
            defaultValue.add("-");
        }
        if (modobj != null && (modobj.getSignalSelAddress() != 0)) {
            ret = readSigPortDefaults(modobj.getName(), true);
            defaultValue.add(Long.toHexString(ret));
        } else {
            defaultValue.add("-");
        }
        return defaultValue;
    }

    /**
     * Loads both enable check boxes and both station selections from the registers; the enable
     * fields are read at their normal addresses even when update registers are selected.
     */
    private void setDefaults() throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
        PdeProbeOutputObj obj = (PdeProbeOutputObj) baseSetupMap.get(ENABLE_PROBE_MODE);
        long ret = device.readMmapRegisterDirect(obj.getAddress());
        // Keeps the field's bits and shifts them down to bit 0: with mask 0x30 and low bit 4, a
        // register of 0x25 gives (0x25 & 0x30) >>> 4 = 2, which checks the box.
        ret = (ret & obj.getBaseMask()) >>> obj.getBitRange().Low;
        enableProbeModeCheckBox.setSelected(ret != 0);

        obj = (PdeProbeOutputObj) baseSetupMap.get(ENABLE_EXTERNAL_PROBE);
        ret = device.readMmapRegisterDirect(obj.getAddress());
        ret = (ret & obj.getBaseMask()) >>> obj.getBitRange().Low;
        // Inverted sense: a field of 1 unchecks the box and any other value checks it.
        outputDisableCheckBox.setSelected(ret != 1);

        // Clearing first makes the reselection a real change, so the station listeners fire and
        // reload modules and spinners even when the code names the same item; if no item matches,
        // the combo stays empty.
        outSelAComboBox.setSelectedIndex(-1);
        outSelBComboBox.setSelectedIndex(-1);
        ret = readStationDefaults(OUT_SELECT_A, "VCORE A");
        setSelectedIndex(((DefaultComboBoxModel<PdeNameValuePair>) outSelAComboBox.getModel()), ret);
        ret = readStationDefaults(OUT_SELECT_B, "VCORE B");
        setSelectedIndex(((DefaultComboBoxModel<PdeNameValuePair>) outSelBComboBox.getModel()), ret);
    }

    /**
     * Stores each widget's state as a string under its component name; a missing selection is
     * stored as the text null by string concatenation.
     */
    public void saveSettings(HashMap<String, Object> saveSettingsMap) {
        saveSettingsMap.put(enableProbeModeCheckBox.getName(), enableProbeModeCheckBox.isSelected() + "");
        saveSettingsMap.put(outputDisableCheckBox.getName(), outputDisableCheckBox.isSelected() + "");
        saveSettingsMap.put(outSelAComboBox.getName(), outSelAComboBox.getSelectedItem() + "");
        saveSettingsMap.put(modSelAComboBox.getName(), modSelAComboBox.getSelectedItem() + "");
        saveSettingsMap.put(signalSelASpinner.getName(), signalSelASpinner.getValue() + "");
        saveSettingsMap.put(portSelASpinner.getName(), portSelASpinner.getValue() + "");

        saveSettingsMap.put(outSelBComboBox.getName(), outSelBComboBox.getSelectedItem() + "");
        saveSettingsMap.put(modSelBComboBox.getName(), modSelBComboBox.getSelectedItem() + "");
        saveSettingsMap.put(signalSelBSpinner.getName(), signalSelBSpinner.getValue() + "");
        saveSettingsMap.put(portSelBSpinner.getName(), portSelBSpinner.getValue() + "");
    }

    /**
     * Each line is the label left-padded to 90 columns, then " = ", then the value right-aligned
     * in 20 columns. It assumes every station combo has a selection, since toString is called on
     * the selected station.
     */
    public void saveSettingsAsTxt(List<Object> saveTxtSettingsMap) {
        saveTxtSettingsMap.add(String.format("%1$-90s", "Enable software selects") + " = "
                + String.format("%1$20s", enableProbeModeCheckBox.isSelected()));
        saveTxtSettingsMap.add(String.format("%1$-90s", "Enable external probe output pins") + " = "
                + String.format("%1$20s", outputDisableCheckBox.isSelected()));
        saveTxtSettingsMap.add(String.format("%1$-90s", "VCORE Output Select A") + " = "
                + String.format("%1$20s", outSelAComboBox.getSelectedItem().toString()));
        // The module item is passed as an object, so an empty module selection formats as null.
        saveTxtSettingsMap.add(String.format("%1$-90s", "PCIe Select A") + " = "
                + String.format("%1$20s", modSelAComboBox.getSelectedItem()));
        saveTxtSettingsMap.add(String.format("%1$-90s", "Signal Select A") + " = "
                + String.format("%1$20s", signalSelASpinner.getValue().toString()));
        saveTxtSettingsMap.add(String.format("%1$-90s", "Port Select A") + " = "
                + String.format("%1$20s", portSelASpinner.getValue().toString()));

        saveTxtSettingsMap.add(String.format("%1$-90s", "VCORE Output Select B") + " = "
                + String.format("%1$20s", outSelBComboBox.getSelectedItem().toString()));
        saveTxtSettingsMap.add(String.format("%1$-90s", "PCIe Select B") + " = "
                + String.format("%1$20s", modSelBComboBox.getSelectedItem()));
        saveTxtSettingsMap.add(String.format("%1$-90s", "Signal Select B") + " = "
                + String.format("%1$20s", signalSelBSpinner.getValue().toString()));
        saveTxtSettingsMap.add(String.format("%1$-90s", "Port Select B") + " = "
                + String.format("%1$20s", portSelBSpinner.getValue().toString()));
    }

    /**
     * Restores state written by saveSettings, by component name. A missing check box key parses as
     * false, and a missing spinner key makes Integer.parseInt throw NumberFormatException.
     */
    public void fillForm(HashMap<String, Object> setupMap) {
        enableProbeModeCheckBox.setSelected(Boolean.parseBoolean((String) setupMap.get(enableProbeModeCheckBox.getName())));
        outputDisableCheckBox.setSelected(Boolean.parseBoolean((String) setupMap.get(outputDisableCheckBox.getName())));

        // When the station selection changes, its listener has rebuilt the module model before the
        // next line searches it by name; the spinner values set afterwards override whatever the
        // listeners loaded.
        setSelectedIndex(((DefaultComboBoxModel<PdeNameValuePair>) outSelAComboBox.getModel()), (String) setupMap.get(outSelAComboBox.getName()));
        setSelectedIndex(((DefaultComboBoxModel<PdeNameValuePair>) modSelAComboBox.getModel()), (String) setupMap.get(modSelAComboBox.getName()));
        signalSelASpinner.setValue(Integer.parseInt((String) setupMap.get(signalSelASpinner.getName())));
        portSelASpinner.setValue(Integer.parseInt((String) setupMap.get(portSelASpinner.getName())));

        setSelectedIndex(((DefaultComboBoxModel<PdeNameValuePair>) outSelBComboBox.getModel()), (String) setupMap.get(outSelBComboBox.getName()));
        setSelectedIndex(((DefaultComboBoxModel<PdeNameValuePair>) modSelBComboBox.getModel()), (String) setupMap.get(modSelBComboBox.getName()));
        signalSelBSpinner.setValue(Integer.parseInt((String) setupMap.get(signalSelBSpinner.getName())));
        portSelBSpinner.setValue(Integer.parseInt((String) setupMap.get(portSelBSpinner.getName())));
    }

    /**
     * Writes the form back to the device in a fixed order: both enable fields, then path A's
     * station, module, signal and port, then the same for path B. Each field is changed by
     * read-modify-write so other bits in its register keep their values.
     */
    public void applySettings() throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
        if (device == null) {
            return;
        }

        PdeProbeOutputObj outobj = (PdeProbeOutputObj) baseSetupMap.get(ENABLE_PROBE_MODE);
        long reg = device.readMmapRegisterDirect(outobj.getAddress());
        // The field is cleared, then set only when the box is checked.
        reg &= ~outobj.getBaseMask();
        if (enableProbeModeCheckBox.isSelected()) {
            // Only the field's lowest bit is set, so a checked box writes 1 into the field.
            reg |= ((long) 1 << outobj.getBitRange().Low);
        }
        device.writeMmapRegister(outobj.getAddress(), reg);
        device.writeMmapRegister(outobj.getAddress(), reg);

        outobj = (PdeProbeOutputObj) baseSetupMap.get(ENABLE_EXTERNAL_PROBE);
        reg = device.readMmapRegisterDirect(outobj.getAddress());
        // Inverse of the check box: checked writes 0, unchecked writes 1.
        int temp = outputDisableCheckBox.isSelected() ? 0 : 1;
        reg &= ~outobj.getBaseMask();
        reg |= ((long) temp << outobj.getBitRange().Low);
        device.writeMmapRegister(outobj.getAddress(), reg);

        PdeNameValuePair pair;
        outobj = (PdeProbeOutputObj) baseSetupMap.get(OUT_SELECT_A);
        // The selected station item's hex value goes to the station field, at the update address
        // when update registers are chosen; the VCORE A tag also stores its bit 4 in register bit
        // 28.
        pair = outSelAComboBox.getItemAt(outSelAComboBox.getSelectedIndex());
        long addr = isUpdateRegisters ? outobj.getUpdateRegAddress() : outobj.getAddress();
        writeValue(addr, outobj.getBitRange().Low, outobj.getBaseMask(),
                ((PdeProbeValueObj) pair.getValue()).getHexVal(), "VCORE A");
        PdeProbeStationObj stationobj = null;
        PdeProbeModuleObj modObj = null;
        // Module and spinner writes apply only when the station's text is a setup key.
        if (baseSetupMap.containsKey(outSelAComboBox.getSelectedItem().toString())) {

            // The handler's enable state decides the case: enabled means a station entry with a
            // module list, disabled means the station name is cast straight to a module entry.
            if (modSelAComboBox.isEnabled()) {
                stationobj = (PdeProbeStationObj) baseSetupMap.get(outSelAComboBox.getSelectedItem().toString());
                pair = modSelAComboBox.getItemAt(modSelAComboBox.getSelectedIndex());
                // With no module chosen, neither the module field nor the path A spinners are
                // written.
                if (pair != null) {
                    addr = isUpdateRegisters ? stationobj.getUpdateRegAddress() : stationobj.getAddress();
                    writeValue(addr, stationobj.getBitRange().Low, stationobj.getBaseMask(),
                            ((PdeProbeValueObj) pair.getValue()).getHexVal(), "PCIE A");
                    String moduleSelect = modSelAComboBox.getSelectedItem().toString();
                    modObj = baseSetupMap.containsKey(moduleSelect)
                            ? (PdeProbeModuleObj) baseSetupMap.get(modSelAComboBox.getSelectedItem().toString()) : null;
                }
            } else {
                modObj = (PdeProbeModuleObj) baseSetupMap.get(outSelAComboBox.getSelectedItem().toString());
            }
        }

        // The signal field is written whenever a module is known; the port field only while its
        // spinner is enabled, which follows a non-zero port select address.
        if (modObj != null) {
            writeSigPort(modObj, ((Number) signalSelASpinner.getValue()).longValue(), true);
            if (portSelASpinner.isEnabled()) {
                writeSigPort(modObj, ((Number) portSelASpinner.getValue()).longValue(), false);
            }
        }

        // Path B repeats the same steps, with the VCORE B and PCIE B tags placing bit 4 in
        // register bits 30 and 31.
        outobj = (PdeProbeOutputObj) baseSetupMap.get(OUT_SELECT_B);
        pair = outSelBComboBox.getItemAt(outSelBComboBox.getSelectedIndex());
        addr = isUpdateRegisters ? outobj.getUpdateRegAddress() : outobj.getAddress();

        writeValue(addr, outobj.getBitRange().Low, outobj.getBaseMask(),
                ((PdeProbeValueObj) pair.getValue()).getHexVal(), "VCORE B");
        if (baseSetupMap.containsKey(outSelBComboBox.getSelectedItem().toString())) {

            if (modSelBComboBox.isEnabled()) {
                stationobj = (PdeProbeStationObj) baseSetupMap.get(outSelBComboBox.getSelectedItem().toString());
                pair = modSelBComboBox.getItemAt(modSelBComboBox.getSelectedIndex());
                // Cleared so that, in this branch, an unchosen B module skips the spinner writes
                // instead of reusing path A's module.
                modObj = null;
                if (pair != null) {
                    addr = isUpdateRegisters ? stationobj.getUpdateRegAddress() : stationobj.getAddress();
                    writeValue(addr, stationobj.getBitRange().Low, stationobj.getBaseMask(),
                            ((PdeProbeValueObj) pair.getValue()).getHexVal(), "PCIE B");
                    String moduleSelect = modSelBComboBox.getSelectedItem().toString();
                    modObj = baseSetupMap.containsKey(moduleSelect)
                            ? (PdeProbeModuleObj) baseSetupMap.get(modSelBComboBox.getSelectedItem().toString()) : null;
                }
            } else {
                modObj = (PdeProbeModuleObj) baseSetupMap.get(outSelBComboBox.getSelectedItem().toString());
            }
        }

        if (modObj != null) {
            writeSigPort(modObj, ((Number) signalSelBSpinner.getValue()).longValue(), true);
            if (portSelBSpinner.isEnabled()) {
                writeSigPort(modObj, ((Number) portSelBSpinner.getValue()).longValue(), false);
            }
        }
    }

    /**
     * Writes one spinner value into a module's signal or port field, picking address, mask and low
     * bit from the normal or update set.
     */
    private void writeSigPort(PdeProbeModuleObj obj, long value, boolean isSignalSelect) throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
        long addr = 0;
        long basemask = 0;
        byte shift = 0;
        if (isSignalSelect) {
            addr = isUpdateRegisters ? obj.getUpdateSignalSelAddress() : obj.getSignalSelAddress();
            basemask = isUpdateRegisters ? obj.getUpdateSignalSelBaseMask() : obj.getSignalSelBaseMask();
            shift = isUpdateRegisters ? obj.getUpdateSignalSelBitRange().Low : obj.getSignalSelBitRange().Low;
        } else {
            addr = isUpdateRegisters ? obj.getUpdatePortSelAddress() : obj.getPortSelAddress();
            basemask = isUpdateRegisters ? obj.getUpdatePortSelBaseMask() : obj.getPortSelBaseMask();
            shift = isUpdateRegisters ? obj.getUpdatePortSelBitRange().Low : obj.getPortSelBitRange().Low;
        }

        // The empty tag means no bit is moved to bits 28 to 31; only what fits the mask is
        // written.
        writeValue(addr, shift, basemask, value, "");
    }

    /**
     * Read-modify-write of one field: the value is shifted to the field's low bit, trimmed to the
     * mask and merged into the current register, leaving bits outside the mask as read. For the
     * four station and module tags, bit 4 of the value also goes to its own high bit, matching
     * readStationDefaults. Returns the register value written.
     */
    private long writeValue(long addr, byte shift, long basemask, long value, String outString) throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
        // Bit 4 of the value is kept in one of bits 28-31, depending on the output select.
        long msb = (value & 0x10) >> 4;
        // Example: value 0x13, shift 8 and mask 0xF00 give msb 1 and field bits 0x300; for VCORE A
        // the register gets 0x300 in the field and bit 28 set.
        value = (value << shift) & basemask;
        long reg = device.readMmapRegisterDirect(addr);
        // Clearing only the set bits inside the mask has the same effect as clearing the whole
        // field.
        long mask = reg & basemask;
        reg &= ~mask;
        reg |= value;
        if (outString.equals("VCORE A")) {
            reg = (reg & ~(1L << 28)) | (msb << 28);
        } else if (outString.equals("PCIE A")) {
            reg = (reg & ~(1L << 29)) | (msb << 29);
        } else if (outString.equals("VCORE B")) {
            reg = (reg & ~(1L << 30)) | (msb << 30);
        } else if (outString.equals("PCIE B")) {
            reg = (reg & ~(1L << 31)) | (msb << 31);
        }
        device.writeMmapRegister(addr, reg);
        return reg;
    }

    /**
     * Selects the first item whose hex code equals reg; if none matches, the selection is left
     * unchanged, so callers that need an empty result clear it first.
     */
    private void setSelectedIndex(DefaultComboBoxModel<PdeNameValuePair> c, long reg) {
        for (int i = 0; i < c.getSize(); i++) {
            PdeNameValuePair p = c.getElementAt(i);
            PdeProbeValueObj value = (PdeProbeValueObj) p.getValue();
            if (value.getHexVal() == reg) {
                c.setSelectedItem(p);
                break;
            }
        }
    }

    /**
     * Name-based counterpart used by fillForm; a null name matches nothing, since equals(null)
     * returns false.
     */
    private void setSelectedIndex(DefaultComboBoxModel<PdeNameValuePair> c, String name) {
        for (int i = 0; i < c.getSize(); i++) {
            PdeNameValuePair p = c.getElementAt(i);
            if (p.getName().equals(name)) {
                c.setSelectedItem(p);
                break;
            }
        }
    }

    /**
     * Reads a module's signal or port field from the normal or update registers and returns it
     * shifted down to bit 0; a name that is missing or is not a module entry returns 0 without any
     * read.
     */
    private long readSigPortDefaults(String select, boolean isSignalSelect) throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
        long addr = 0;
        long basemask = 0;
        byte shift = 0;
        if (!(baseSetupMap.get(select) instanceof PdeProbeModuleObj)) {
            return 0;
        }
        PdeProbeModuleObj obj = (PdeProbeModuleObj) baseSetupMap.get(select);
        if (isSignalSelect) {
            addr = isUpdateRegisters ? obj.getUpdateSignalSelAddress() : obj.getSignalSelAddress();
            basemask = isUpdateRegisters ? obj.getUpdateSignalSelBaseMask() : obj.getSignalSelBaseMask();
            shift = isUpdateRegisters ? obj.getUpdateSignalSelBitRange().Low : obj.getSignalSelBitRange().Low;
        } else {
            addr = isUpdateRegisters ? obj.getUpdatePortSelAddress() : obj.getPortSelAddress();
            basemask = isUpdateRegisters ? obj.getUpdatePortSelBaseMask() : obj.getPortSelBaseMask();
            shift = isUpdateRegisters ? obj.getUpdatePortSelBitRange().Low : obj.getPortSelBitRange().Low;
        }
        long reg = device.readMmapRegisterDirect(addr);
        reg = ((reg & basemask) >>> shift);
        return reg;
    }

    /**
     * Reads a station field's code from the normal or update address, using the entry's one mask
     * and bit range for both, and for the four tags adds back bit 4 from its high bit. Example for
     * VCORE A: register 0x10000300, mask 0xF00, low bit 8 gives 0x3 | (1 << 4) = 0x13.
     */
    private long readStationDefaults(String select, String outString) throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
        PdeProbeOutputObj obj = (PdeProbeOutputObj) baseSetupMap.get(select);
        long addr = isUpdateRegisters ? obj.getUpdateRegAddress() : obj.getAddress();
        long reg = device.readMmapRegisterDirect(addr);
        long value = (reg & obj.getBaseMask()) >>> obj.getBitRange().Low;
        // Restore bit 4 of the value from its separate high bit.
        if (outString.equals("VCORE A")) {
            value |= (((reg & 0x10000000) >>> 28) << 4);
        } else if (outString.equals("PCIE A")) {
            value |= (((reg & 0x20000000) >>> 29) << 4);
        } else if (outString.equals("VCORE B")) {
            value |= (((reg & 0x40000000) >>> 30) << 4);
        } else if (outString.equals("PCIE B")) {
            value |= (((reg & 0x80000000) >>> 31) << 4);
        }
        return value;
    }

    /**
     * Returns true as soon as an item equals thisItem; an empty combo or no match gives false.
     * Each item is cast to String, so a non-String item throws ClassCastException.
     */
    public boolean isInComboBox(String thisItem, JComboBox<?> comboBox) {
        for (int i = 0; i < comboBox.getItemCount(); i++) {
            String currentItem = (String) comboBox.getItemAt(i);
            if (currentItem.equals(thisItem)) {
                return true;
            }
        }

        return false;
    }
}
