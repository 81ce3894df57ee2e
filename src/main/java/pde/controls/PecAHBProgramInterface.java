/*
 * Builds a Swing panel that composes AHB register access-control words and then either writes them
 * to memory-mapped registers through a device proxy or hands them to a popup to save. The
 * constructor styles, places and wires the widgets. initializeForm must run before any button is
 * used, because it sets the parent container, the operation mode, the proxy, the station base
 * addresses and the pending list. Read, Add and Write call validateData first, which copies the
 * station, quad, bank and offset choices into fields. addData then parses the data byte and packs
 * everything with getAHBWriteData into a name/value pair named by the hex register address.
 * offsetDataList and the list box model stay index-aligned, and Save, Write, Clear and Cancel
 * consume or reset them according to the mode.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import pde.Constants;
import pde.UIConstants;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceProxy;
import pde.manager.DeviceOperations;
import pde.utilities.PdeCommons;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeNameValuePair;
import pde.utilities.PdeRegisterAccessException;

/**
 * Form used to display the interface to program the AHB module values of scout.
 */
public class PecAHBProgramInterface extends JPanel
{

    private JPanel topPanel = new JPanel();
    private JLabel titleLabel = new JLabel("Setup AHB Registers");
    /**
     * Shows the outcome of the last write; initializeForm replaces the placeholder text with an
     * empty string.
     */
    private JLabel statusLabel = new JLabel("status");
    private JPanel fieldsPanel = new JPanel();
    /**
     * Hidden unless the device family is Capella2. When it is selected, reads and new pairs target
     * the x1 management AHB access register instead of the standard access control register.
     */
    private JCheckBox mgmtAhbCheckBox = new JCheckBox("x1 Mgmt AHB Access");
    private JLabel stationLabel = new JLabel("Station");
    /**
     * Holds the strings "0" to n-1, so its selected index doubles as the index into
     * StationBaseAddresses.
     */
    private JComboBox<String> stationComboBox = new JComboBox<String>();
    private JLabel quadLabel = new JLabel("Quad");
    /**
     * Range 0 to 3 in steps of 1 keeps the quad within the two bits (21 and 22) it occupies in
     * getAHBWriteData.
     */
    private SpinnerNumberModel quadSpinnerModel = new SpinnerNumberModel(0, 0, 3, 1);
    private JSpinner quadSpinner = new JSpinner(quadSpinnerModel);
    private JLabel ahbBankLabel = new JLabel("AHB Bank");
    /**
     * The selected index is also the enum ordinal, which getAHBWriteData shifts into bit 17 and
     * up.
     */
    private JComboBox<PecScoutSerdesEyeForm.AHB_BANKS> ahbBankComboBox = new JComboBox<PecScoutSerdesEyeForm.AHB_BANKS>();
    private JLabel ahbRegOffsetLabel = new JLabel("AHB Reg Offset");
    /**
     * Parsed as hex or decimal depending on the radio buttons; the hex listener also switches the
     * field's own number format.
     */
    private PecNumericTextField offsetField = new PecNumericTextField();
    private JButton readButton = new JButton("Read");
    private JLabel offsetLabel = new JLabel("Offset format");
    private JRadioButton decimalRadioButton = new JRadioButton("Decimal");
    private JRadioButton hexRadioButton = new JRadioButton("Hex");
    private JLabel ahbDataLabel = new JLabel("AHB Data(hex)");
    /**
     * Always parsed as hex by addData, whatever offset format is chosen.
     */
    private PecNumericTextField regDataField = new PecNumericTextField();
    private JButton writeButton = new JButton("Write");
    private JPanel addRemovePanel = new JPanel();
    private JButton addButton = new JButton("Add >>");
    private JButton removeButton = new JButton("Remove");
    private JPanel offsetListPanel = new JPanel();
    private JScrollPane offsetListScrollPane = new JScrollPane();
    /**
     * Mirrors offsetDataList entry for entry; every add, remove or clear touches both so the list
     * box index matches the pair index.
     */
    private DefaultListModel<String> offsetListModel = new DefaultListModel<String>();
    private JList<String> offsetListBox = new JList<String>(offsetListModel);
    private JPanel centerPanel = new JPanel();
    private JPanel bottomPanel = new JPanel();
    private JButton saveButton = new JButton("Save");
    private JButton cancelButton = new JButton("Cancel");

    /**
     * Font for the titled border of the list panel.
     */
    private Font font1 = UIConstants.TABLE_HEADER_FONT;

    /**
     * Creates the form and its components.
     * 
     */
    public PecAHBProgramInterface()
    {
        // None of these steps touch the proxy or parent, so the form stays inert until
        // initializeForm supplies them.
        initComponents();
        layoutComponents();
        addActionListeners();
    }

    /**
     * Initializes the components of the form.
     * 
     */
    private void initComponents()
    {
        mgmtAhbCheckBox.setBackground(UIConstants.WHITE);
        // Setting the border for the PecAHBProgramInterface.
        Border insideBorder = BorderFactory
            .createCompoundBorder(BorderFactory.createLineBorder(UIConstants.LIGHT_GRAY),
                BorderFactory.createMatteBorder(5, 2, 20, 20, UIConstants.WHITE));
        // The white matte border leaves 5, 2, 20 and 20 pixels of margin inside the gray line.
        this.setBorder(insideBorder);

        // Setting the border for the Fields Panel.
        fieldsPanel.setBorder(BorderFactory.createLineBorder(UIConstants.BLACK));
        fieldsPanel.setBackground(UIConstants.WHITE);

        // Setting the border for the addRemovePanel.
        addRemovePanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(UIConstants.BLACK), BorderFactory.createEmptyBorder(2,
                4, 2, 4)));

        offsetListPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory
            .createLineBorder(UIConstants.LIGHT_GRAY), "AHB Access Control Data", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, font1,
            UIConstants.ROYAL_BLUE));
        offsetListScrollPane.setViewportView(offsetListBox);
        // Preferred, minimum and maximum are all 200 by 200, so the list keeps a fixed size
        // however many entries it holds.
        offsetListScrollPane.setPreferredSize(new Dimension(200, 200));
        offsetListScrollPane.setMinimumSize(new Dimension(200, 200));
        offsetListScrollPane.setMaximumSize(new Dimension(200, 200));
        offsetListPanel.add(offsetListScrollPane);
        addRemovePanel.setBackground(UIConstants.WHITE);
        offsetListPanel.setBackground(UIConstants.WHITE);
        // Hex is the default, which matches isDecimal starting as false.
        hexRadioButton.setSelected(true);
    }

    /**
     * Positions the components on the form.
     * 
     */
    private void layoutComponents()
    {
        // The sub-panels get their internal layouts before they are placed in the center panel.
        layoutFieldsPanel();
        layoutAddRemovePanel();

        // Adding the components to the top Panel.
        topPanel.setLayout(new BorderLayout());
        topPanel.setBackground(UIConstants.IVORY);
        topPanel.add(titleLabel, BorderLayout.LINE_START);
        topPanel.add(statusLabel, BorderLayout.LINE_END);
        titleLabel.setSize(new Dimension(200, 25));
        titleLabel.setFont(UIConstants.AHB_TITLE_FONT);
        titleLabel.setForeground(UIConstants.ROYAL_BLUE);

        statusLabel.setFont(UIConstants.AHB_TITLE_FONT);
        statusLabel.setForeground(UIConstants.ROYAL_BLUE);

        // Adding the components to the center Panel.
        GridBagLayout gridbag = new GridBagLayout();
        // GridBagLayout copies the constraints on each setConstraints call, so one object can be
        // reused and later changes affect only components set afterwards; with the default
        // relative gridx and gridy, the three panels line up left to right in a single row.
        GridBagConstraints constraints = new GridBagConstraints();
        centerPanel.setLayout(gridbag);
        centerPanel.setBackground(UIConstants.WHITE);

        // Adding the fields panel.
        constraints.insets = new Insets(20, 2, 2, 2);
        // Only the fields panel stretches both ways to take spare room.
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        gridbag.setConstraints(fieldsPanel, constraints);
        centerPanel.add(fieldsPanel);

        // Adding the add remove panel.
        constraints.fill = GridBagConstraints.VERTICAL;
        gridbag.setConstraints(addRemovePanel, constraints);
        centerPanel.add(addRemovePanel);

        // Adding the offset list panel.
        gridbag.setConstraints(offsetListPanel, constraints);
        centerPanel.add(offsetListPanel);

        // Adding the buttons to the Bottom Panel.
        bottomPanel.add(saveButton);
        bottomPanel.add(cancelButton);
        bottomPanel.setBackground(UIConstants.WHITE);

        // Adding the panels to the form.
        this.setLayout(new BorderLayout());
        this.add(topPanel, BorderLayout.NORTH);
        this.add(centerPanel, BorderLayout.CENTER);
        this.add(bottomPanel, BorderLayout.SOUTH);
    }

    /**
     * Positions the components in the fields panel.
     * 
     */
    private void layoutFieldsPanel()
    {
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        fieldsPanel.setLayout(gridbag);

        // Every row below places its components in the next relative column, so a label and its
        // control sit side by side.
        constraints.anchor = GridBagConstraints.LINE_START;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = new Insets(5, 10, 2, 2);

        // Adding mgmt. AHB checkbox.
        gridbag.setConstraints(mgmtAhbCheckBox, constraints);
        fieldsPanel.add(mgmtAhbCheckBox);

        // Adding Station label and combobox.
        constraints.gridy = 1;
        gridbag.setConstraints(stationLabel, constraints);
        fieldsPanel.add(stationLabel);
        gridbag.setConstraints(stationComboBox, constraints);
        fieldsPanel.add(stationComboBox);

        // Adding quad label and spinner.
        constraints.gridy = 2;
        gridbag.setConstraints(quadLabel, constraints);
        fieldsPanel.add(quadLabel);

        gridbag.setConstraints(quadSpinner, constraints);
        fieldsPanel.add(quadSpinner);

        // Adding AHB BANK label and combobox.
        constraints.gridy = 3;
        gridbag.setConstraints(ahbBankLabel, constraints);
        fieldsPanel.add(ahbBankLabel);

        // The bank combo spans two columns so it lines up with the wider rows below.
        constraints.gridwidth = 2;
        gridbag.setConstraints(ahbBankComboBox, constraints);
        fieldsPanel.add(ahbBankComboBox);

        // Adding AHB register offset label.
        constraints.gridy = 4;
        // The width goes back to 1 so the offset row has a label, a field and the Read button in
        // three cells.
        constraints.gridwidth = 1;
        gridbag.setConstraints(ahbRegOffsetLabel, constraints);
        fieldsPanel.add(ahbRegOffsetLabel);

        // Adding AHB offset.
        gridbag.setConstraints(offsetField, constraints);
        fieldsPanel.add(offsetField);

        // Add read button.
        gridbag.setConstraints(readButton, constraints);
        fieldsPanel.add(readButton);

        constraints.gridy = 5;
        gridbag.setConstraints(offsetLabel, constraints);
        fieldsPanel.add(offsetLabel);

        gridbag.setConstraints(decimalRadioButton, constraints);
        decimalRadioButton.setBackground(UIConstants.WHITE);
        fieldsPanel.add(decimalRadioButton);

        gridbag.setConstraints(hexRadioButton, constraints);
        hexRadioButton.setBackground(UIConstants.WHITE);
        fieldsPanel.add(hexRadioButton);

        // Grouping makes the two buttons exclusive, which the hex listener relies on to see every
        // format switch.
        ButtonGroup group = new ButtonGroup();
        group.add(decimalRadioButton);
        group.add(hexRadioButton);

        constraints.gridy = 6;
        // From this row on, components hug the top-left of their cells.
        constraints.anchor = GridBagConstraints.NORTHWEST;
        gridbag.setConstraints(ahbDataLabel, constraints);
        fieldsPanel.add(ahbDataLabel);

        gridbag.setConstraints(regDataField, constraints);
        fieldsPanel.add(regDataField);

        gridbag.setConstraints(writeButton, constraints);
        fieldsPanel.add(writeButton);

        // Adding padding JPanel to maintain aligment of the filed.
        JPanel panel = new JPanel();
        // The empty-bordered panel fills the cell after the Write button, and its border adds
        // padding at the bottom-right of the grid.
        panel.setBorder(BorderFactory.createEmptyBorder(0, 20, 20, 30));
        panel.setBackground(UIConstants.WHITE);
        gridbag.setConstraints(panel, constraints);
        fieldsPanel.add(panel);

    }

    /**
     * Positions the components on Add Remove Panel.
     * 
     */
    private void layoutAddRemovePanel()
    {
        // BoxLayout on the page axis uses each child's X alignment, so both buttons center
        // horizontally.
        addButton.setAlignmentX(CENTER_ALIGNMENT);
        removeButton.setAlignmentX(CENTER_ALIGNMENT);
        addRemovePanel.setLayout(new BoxLayout(addRemovePanel, BoxLayout.PAGE_AXIS));
        // Blank panels before and after the buttons absorb extra vertical space, which keeps the
        // buttons near the middle.
        JPanel p1 = new JPanel();
        p1.setBackground(UIConstants.WHITE);
        addRemovePanel.add(p1);

        addRemovePanel.setBackground(UIConstants.WHITE);
        addRemovePanel.add(addButton);
        addRemovePanel.add(Box.createRigidArea(new Dimension(0, 5)));
        addRemovePanel.add(removeButton);

        JPanel p2 = new JPanel();
        p2.setBackground(UIConstants.WHITE);
        addRemovePanel.add(p2);
    }

    /**
     * Adds action listeners to the buttons.
     * 
     */
    private void addActionListeners()
    {
        addButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // addData has already shown an error when it returns null, so a bad input adds
                // nothing.
                PdeNameValuePair nvp = addData();
                if(nvp == null)
                    return;
                
                offsetDataList.add(nvp);
                // For example, name "1040" and value 0xA410AB appear as "0x1040= 0x00A410AB".
                offsetListModel.addElement("0x"+nvp.getName()+"= 0x"+String.format("%08X",nvp.getValue()));
                offsetField.setText("");
                regDataField.setText("");
                // Save becomes available once at least one pair is pending.
                saveButton.setEnabled(true);
            }
        });

        removeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                int selectedIndex = offsetListBox.getSelectedIndex();
                // The empty case is checked first so the user gets that message rather than the
                // selection one.
                if(offsetListModel.getSize() == 0)
                {
                    PdeLogHandler.logError(PdeLogHandler.LoggerMode.UI, "PDE : AHB Error",
                        "There are no entries in the list");
                    return;
                }
                if(selectedIndex == -1)
                {
                    PdeLogHandler.logError(PdeLogHandler.LoggerMode.UI, "PDE : AHB Error",
                        "Please select the entry you wish to remove, from the list.");
                    return;
                }

                // The same index is removed from both collections, which keeps them aligned.
                offsetDataList.remove(selectedIndex);
                offsetListModel.remove(selectedIndex);
                // Keeps a selection after removal; for example, removing index 2 of 3 entries
                // selects the new last entry, index 1.
                offsetListBox.setSelectedIndex(selectedIndex < offsetListModel.getSize() ? selectedIndex : offsetListModel.getSize() - 1);
                // Save is disabled again once nothing is pending.
                if(offsetListModel.getSize() == 0)
                {
                    saveButton.setEnabled(false);
                }
            }
        });

        decimalRadioButton.addChangeListener(new ChangeListener()
        {

            public void stateChanged(ChangeEvent e)
            {
                // validateData reads isDecimal to choose the radix.
                isDecimal = decimalRadioButton.isSelected();
            }
        });

        hexRadioButton.addChangeListener(new ChangeListener()
        {

            public void stateChanged(ChangeEvent e)
            {
                // Because the buttons are grouped, the hex button's state changes whenever either
                // one is chosen, so this listener alone keeps the offset field's format in step.
                isDecimal = !hexRadioButton.isSelected();
                offsetField.setNumberFormat(isDecimal ? PecNumericTextField.NumberFormat.DECIMAL
                    : PecNumericTextField.NumberFormat.HEXADECIMAL);
            }
        });

        readButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if(!validateData())
                    return;

                // Reads are handled only in memory-mapped mode; the Read button is hidden
                // otherwise.
                if(ahbOperation == DeviceOperations.RegistersMemoryMapped)
                {
                    try
                    {
                        int ahbOffset = mgmtAhbCheckBox.isSelected() ? PdeCommons.C2_x1_MGMT_AHB_ACCESS_REG : PdeCommons.AHB_ACCESS_CONTROL_REG;
                        // Uses the quad, bank index, offset and station that validateData just
                        // stored.
                        long data = proxy.ahbReadMmapRegister(quad, ahbindex, regOffset,
                            StationBaseAddresses[station], ahbOffset);
                        // Shows the result in hex with at least two digits, e.g. 5 becomes "05".
                        regDataField.setText(String.format("%02X", data));
                    }
                    catch(PdeRegisterAccessException e1)
                    {
                        // Each failure is logged as a warning, and the data field keeps its
                        // previous text.
                        PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.BOTH, "PDE Error", e1);
                    }
                    catch(RemoteException e1)
                    {
                        PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.BOTH, "PDE Error", e1);
                    }
                    catch(DeviceProxyException e1)
                    {
                        PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.BOTH, "PDE Error", e1);
                    }
                }
            }
        });

        writeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {

                // addData runs the same validation and parsing as Add.
                PdeNameValuePair nvp = addData();
                if(nvp == null)
                    return;

                // The new pair is added to the same list that Add fills, so entries added earlier
                // but not yet saved are written too. After a successful write the list and the
                // list box are cleared.
                offsetDataList.add(nvp);
                try
                {
                    ((PecAHBMmapWriteForm) parent).writeMmapRegisters(offsetDataList);
                }
                catch(Exception e1)
                {
                    PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : AHB Write Error", e1);
                    // Takes back the just-appended pair, so the list again matches the list box,
                    // which never showed it.
                    offsetDataList.remove(offsetDataList.size() - 1);
                    statusLabel.setText("Write Failed");
                    return;
                }

                // On success the data field is cleared but the offset is kept, so further data can
                // go to the same register.
                statusLabel.setText("Write Successful");
                regDataField.setText("");
                offsetDataList.clear();
                offsetListModel.clear();
                saveButton.setEnabled(false);
            }
        });

        saveButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // In memory-mapped mode Save is labeled "Write All" and writes every pending pair
                // at once.
                if(ahbOperation == DeviceOperations.RegistersMemoryMapped)
                {
                    try
                    {
                        ((PecAHBMmapWriteForm) parent).writeMmapRegisters(offsetDataList);
                    }
                    catch(RemoteException e1)
                    {
                        Constants.LOGGER.log(Level.WARNING, "Error", e1);
                        statusLabel.setText("Write Failed");
                        return;
                    }
                    catch(DeviceProxyException e1)
                    {
                        Constants.LOGGER.log(Level.WARNING, "Error", e1);
                        statusLabel.setText("Write Failed");
                        return;
                    }
                    // Resets the form and the pending list after a successful write, so the next
                    // batch starts empty.
                    statusLabel.setText("Write Successful");
                    offsetListModel.clear();
                    offsetField.setText("");
                    regDataField.setText("");
                    offsetDataList.clear();
                    saveButton.setEnabled(false);
                }
                else
                {
                    // In any other mode the parent is expected to be the popup that owns this
                    // form.
                    PecProgramAHBInterfacePopup popup = (PecProgramAHBInterfacePopup) parent;
                    try
                    {
                        popup.saveAHBRegisters(offsetDataList);
                    }
                    catch(Exception e1)
                    {
                        Constants.LOGGER.log(Level.WARNING, "Error", e1);
                    }

                    // The popup is closed whether or not saveAHBRegisters threw.
                    popup.cancelForm();
                }
            }
        });

        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if(ahbOperation == DeviceOperations.RegistersMemoryMapped)
                {
                    // Resets the list, selections and format, then disables Save because nothing
                    // is pending.
                    clear();
                    saveButton.setEnabled(false);
                }
                else
                {
                    PecProgramAHBInterfacePopup popup = (PecProgramAHBInterfacePopup) parent;
                    popup.cancelForm();
                }
            }
        });
    }

    /**
     * Initializes the form.
     * 
     * @param parent
     * @param ahbOperation
     * @param proxy
     */
    public void initializeForm(Container parent, DeviceOperations ahbOperation,
        PdeDeviceProxy proxy)
    {
        // These fields are stored first because the listeners and the steps below depend on them.
        this.ahbOperation = ahbOperation;
        this.parent = parent;
        this.proxy = proxy;

        
        if(this.proxy.getKey().getDeviceFamily() != PdeDevice.PdeDeviceFamily.Capella2DeviceFamily)
        {
            // Only Capella2 devices offer the management register path.
            mgmtAhbCheckBox.setVisible(false);
        }
        
        numStations = proxy.getNumStations();
        StationBaseAddresses = proxy.getKey().getDeviceFamily().getStationBaseAddresses();

        // When the proxy reports no stations, one is offered per base address; for example, 4
        // addresses give stations 0 to 3.
        if(numStations == 0)
        {
            numStations = StationBaseAddresses.length;
        }

        for(int i = 0; i < numStations; i++)
        {
            // The item text is the station number, matching its index.
            stationComboBox.addItem("" + i);
        }

        for(PecScoutSerdesEyeForm.AHB_BANKS value : PecScoutSerdesEyeForm.AHB_BANKS.values())
        {
            ahbBankComboBox.addItem(value);
        }

        // Selects the first entries so validateData gets real indexes on first use.
        stationComboBox.setSelectedIndex(0);
        ahbBankComboBox.setSelectedIndex(0);

        saveButton.setEnabled(false);

        statusLabel.setText("");
        // A new list is created on every call, discarding anything pending from before.
        offsetDataList = new ArrayList<PdeNameValuePair>();

        // The mode decides the labels and which buttons appear: memory-mapped mode gets direct
        // Read/Write plus "Write All" and "Clear".
        if(ahbOperation == DeviceOperations.RegistersMemoryMapped)
        {
            saveButton.setText("Write All");
            cancelButton.setText("Clear");
            readButton.setVisible(true);
            writeButton.setVisible(true);
        }
        else
        {
            writeButton.setVisible(false);
            readButton.setVisible(false);
        }

    }

    /**
     * Replaced in initializeForm by the proxy's count or by the number of base addresses.
     */
    private long numStations = 1;
    /**
     * One base address per station index; addData adds the access register offset to form the
     * target address.
     */
    private long[] StationBaseAddresses;
    /**
     * True when the offset is typed in decimal; kept in step by the radio button listeners.
     */
    private boolean isDecimal = false;
    private DeviceOperations ahbOperation;
    /**
     * Cast to PecAHBMmapWriteForm or PecProgramAHBInterfacePopup depending on ahbOperation.
     */
    private Container parent;
    private PdeDeviceProxy proxy;
    /**
     * station, quad, ahbindex and regOffset are refreshed by validateData, then read by the Read
     * handler and addData.
     */
    private int station = 0;
    private int quad = 0;
    private int ahbindex = 0;
    private long regOffset = 0;
    private long regData = 0;
    /**
     * Pending address/value pairs, index-aligned with offsetListModel.
     */
    private ArrayList<PdeNameValuePair> offsetDataList;

    /**
     * Returns the formatted AHB data value.
     * 
     * @param mod
     * @param quad
     * @param regOffset
     * @param regData
     * @return the AHB access control value
     */
    public long getAHBWriteData(PecScoutSerdesEyeForm.AHB_BANKS mod, long quad, long regOffset, long regData)
    {

        // Packs the word as: bit 23 set, quad in bits 21 and 22, bank ordinal from bit 17, offset
        // in bits 8 to 16, data in bits 0 to 7. For example, bank ordinal 2, quad 1, offset 0x10
        // and data 0xAB give 0x800000 | 0x200000 | 0x40000 | 0x1000 | 0xAB = 0xA410AB.
        long accessControlValue = 0x0L;

        // Adding standard access code.
        accessControlValue |= 1 << 23;

        // Adding quad value.
        accessControlValue |= quad << 21;

        // Adding ahb bank value.
        accessControlValue |= (long) mod.ordinal() << 17;

        // Adding register offset.
        regOffset &= 0x1FF;
        accessControlValue |= regOffset << 8;

        // Adding register data.
        regData &= 0xFF;
        accessControlValue |= regData;

        return accessControlValue;
    }

    /**
     * Returns null after showing an error on any invalid input; otherwise it returns a pair named
     * by the target address in hex and valued with the packed access word.
     */
    private PdeNameValuePair addData()
    {
        if(!validateData())
            return null;
            
        String regDataStr = regDataField.getText().trim();                
        // Blank input is rejected before parsing.
        if(regDataStr.equals(""))
        {
            PdeLogHandler.logError(PdeLogHandler.LoggerMode.UI, "PDE : AHB Error",
                "Enter valid AHB register data.");
            return null;
        }
        else
        {
            try
            {
                // Always base 16, e.g. "AB" gives 171.
                regData = Long.parseLong(regDataStr, 16);
            }
            catch(Exception ex)
            {
                // Reset so a failed parse does not leave a stale value in the field.
                regData = 0;
                PdeLogHandler.logError(PdeLogHandler.LoggerMode.UI, "PDE : AHB Error",
                    "Enter valid AHB register data.");
                return null;
            }

            // Checking for valid value of register data.
            if(regData > 255)
            {
                regData = 0;
                PdeLogHandler.logError(PdeLogHandler.LoggerMode.UI, "PDE : AHB Error",
                    "Enter valid AHB register data, between 0x00 to 0xFF.");
                return null;
            }
        }
        // values() is indexed by the combo index, which follows the same enum order the combo was
        // filled with.
        long ahbWriteData = getAHBWriteData(PecScoutSerdesEyeForm.AHB_BANKS.values()[ahbindex], quad, regOffset, regData);

        PdeNameValuePair nvp = new PdeNameValuePair();
        
        int ahbOffset = mgmtAhbCheckBox.isSelected() ? PdeCommons.C2_x1_MGMT_AHB_ACCESS_REG : PdeCommons.AHB_ACCESS_CONTROL_REG;
        // For example, a base of 0x1000 plus an access register offset of 0x40 gives the name
        // "1040": lowercase, with no prefix or padding.
        long address = StationBaseAddresses[station] + ahbOffset;
        nvp.setName(Long.toHexString(address));
        nvp.setValue(ahbWriteData);
        return nvp;
    }

    /**
     * Copies the current UI selections into the shared fields as a side effect, even when it
     * returns false, and checks that the offset parses and lies in 0 to 511.
     */
    private boolean validateData()
    {
        station = stationComboBox.getSelectedIndex();
        // The spinner model holds Integer values, so the cast matches its contents.
        quad = (Integer) quadSpinner.getValue();
        ahbindex = ahbBankComboBox.getSelectedIndex();
        String regOffsetStr = offsetField.getText().trim();
        if(regOffsetStr.equals(""))
        {
            PdeLogHandler.logError(PdeLogHandler.LoggerMode.UI, "PDE : AHB Error",
                "Enter a valid AHB register offset.");
            return false;
            
        }
        else
        {
            try
            {
                // The same text can mean different offsets: "20" is 20 in decimal but 32 in hex.
                if(isDecimal)
                {
                    regOffset = Long.parseLong(regOffsetStr);
                }
                else
                {
                    regOffset = Long.parseLong(regOffsetStr, 16);
                }
            }
            catch(Exception ex)
            {
                regOffset = 0;
                PdeLogHandler.logError(PdeLogHandler.LoggerMode.UI, "PDE : AHB Error",
                    "Enter a valid AHB register offset.");
                return false;
            }

            // Checking for valid value of register offset.
            if(regOffset > 511)
            {
                // Reset so a rejected offset does not remain in the field.
                regOffset=0;
                String offsetRange = isDecimal ? "0 to 255." : "0x0 to 0xFF";
                PdeLogHandler.logError(PdeLogHandler.LoggerMode.UI, "PDE : AHB Error",
                    "Enter a valid AHB register offset, between " + offsetRange);
                return false;
            }
        }
        
        return true;

    }

    /**
     * Clears the entries from the interface.
     * 
     */
    private void clear()
    {
        // Clears the pending list and the visible list together. The quad spinner and management
        // checkbox keep their values. Selecting hex fires the hex listener, which resets isDecimal
        // and the offset field format.
        offsetListModel.clear();
        stationComboBox.setSelectedIndex(0);
        ahbBankComboBox.setSelectedIndex(0);
        offsetField.setText("");
        regDataField.setText("");
        hexRadioButton.setSelected(true);
        offsetDataList.clear();
    }

}
