/*
 * Builds a Swing panel for setting up probe triggers on a device and moves its values between the
 * controls, the device registers and saved settings. The constructor creates the controls, lays
 * them out and indexes them by component name, and those names are also the keys into the register
 * configuration map given to initializeForm. initializeForm stores that map and the device proxy,
 * decides whether the not-equal and storage mask controls apply, reads the current registers into
 * the controls through refreshTab, and then sets which controls are enabled. applySettings writes
 * the controls back to registers at the parent form's station base address plus each configured
 * offset. saveSettings, saveSettingsAsTxt and fillForm convert the same controls to and from a
 * name-keyed map or text lines.
 */
package pde.controls;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeListener;

import pde.UIConstants;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceProxy;
import pde.manager.PdeProbeModeCfgControlObj;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeRegisterAccessException;

/**
 * All register access goes through device and baseSetupMap. Until initializeForm has stored a
 * device, refreshTab and applySettings return without doing anything.
 */
public class PecTriggerSetup extends PecUserControlBase {

    private JLabel hintLabel = new JLabel("Usage Hint: Check the box to enable a feature");

    /**
     * Mode switch. Its register field is written as 1 when selected and 0 otherwise, and a change
     * listener enables the seven transition radio buttons only while it is selected.
     */
    private JCheckBox stateChangeCheckBox = new JCheckBox("Trigger on multiple transitions (leave it unchecked to trigger on state 0 only)");

    private JPanel stateTransitionPanel = new JPanel();
    /**
     * Keeps at most one of the seven transition buttons selected. applySettings checks its
     * selection for null before using the chosen button's configuration.
     */
    private ButtonGroup stateTransitionGroup = new ButtonGroup();
    /**
     * The digit at the end of each button's name, set in initStateTransitonPanel, is the field
     * value setDefaults matches to select that button.
     */
    private JRadioButton stateRadioButton0 = new JRadioButton("Trigger on state0 to state1");
    private JRadioButton stateRadioButton1 = new JRadioButton("Trigger on state0 to state1 to state2");
    private JRadioButton stateRadioButton2 = new JRadioButton("Trigger on state0 to state1 to state2 to state3");
    private JRadioButton stateRadioButton3 = new JRadioButton("Continuous trigger (probe data written to output register every cycle)");
    private JRadioButton stateRadioButton4 = new JRadioButton("Trigger on state0 or state1");
    private JRadioButton stateRadioButton5 = new JRadioButton("Trigger on state0 or state1 or state2");
    private JRadioButton stateRadioButton6 = new JRadioButton("Trigger on state 0 or state1 or state2 or state3");

    // Compare Register Panel
    private JPanel cmpRegPanel = new JPanel();

    // State 0
    private JPanel st0Panel = new JPanel();

    /**
     * Not-equal flags for state 0's compare values. applySettings puts each one into bit 31 of the
     * matching compare register, and enableControls enables them only when isSiriusBA is true.
     */
    private JCheckBox st0CmpACheckBox = new JCheckBox("Compare A not equal");
    private JCheckBox st0CmpBCheckBox = new JCheckBox("Compare B not equal");

    private JLabel st0CmpALabel = new JLabel("Compare A");
    /**
     * Compare and mask values are entered as hexadecimal without a prefix. Their names start with
     * st, so cacheControls files them in stateTextFieldMap rather than componentsMap.
     */
    private JTextField st0CmpATextField = new JTextField(12);
    private JLabel st0CmpBLabel = new JLabel("Compare B");
    private JTextField st0CmpBTextField = new JTextField(12);
    private JLabel st0MaskALabel = new JLabel("Mask A");
    private JTextField st0MaskATextField = new JTextField(12);
    private JLabel st0MaskBLabel = new JLabel("Mask B");
    private JTextField st0MaskBTextField = new JTextField(12);

    // State 1
    private JPanel st1Panel = new JPanel();

    private JCheckBox st1CmpACheckBox = new JCheckBox("Compare A not equal");
    private JCheckBox st1CmpBCheckBox = new JCheckBox("Compare B not equal");

    private JLabel st1CmpALabel = new JLabel("Compare A");
    private JTextField st1CmpATextField = new JTextField(12);
    private JLabel st1CmpBLabel = new JLabel("Compare B");
    private JTextField st1CmpBTextField = new JTextField(12);
    private JLabel st1MaskALabel = new JLabel("Mask A");
    private JTextField st1MaskATextField = new JTextField(12);
    private JLabel st1MaskBLabel = new JLabel("Mask B");
    private JTextField st1MaskBTextField = new JTextField(12);

    // State 2
    private JPanel st2Panel = new JPanel();

    private JCheckBox st2CmpACheckBox = new JCheckBox("Compare A not equal");
    private JCheckBox st2CmpBCheckBox = new JCheckBox("Compare B not equal");

    private JLabel st2CmpALabel = new JLabel("Compare A");
    private JTextField st2CmpATextField = new JTextField(12);
    private JLabel st2CmpBLabel = new JLabel("Compare B");
    private JTextField st2CmpBTextField = new JTextField(12);
    private JLabel st2MaskALabel = new JLabel("Mask A");
    private JTextField st2MaskATextField = new JTextField(12);
    private JLabel st2MaskBLabel = new JLabel("Mask B");
    private JTextField st2MaskBTextField = new JTextField(12);

    // State 3
    private JPanel st3Panel = new JPanel();

    private JCheckBox st3CmpACheckBox = new JCheckBox("Compare A not equal");
    private JCheckBox st3CmpBCheckBox = new JCheckBox("Compare B not equal");

    private JLabel st3CmpALabel = new JLabel("Compare A");
    private JTextField st3CmpATextField = new JTextField(12);
    private JLabel st3CmpBLabel = new JLabel("Compare B");
    private JTextField st3CmpBTextField = new JTextField(12);
    private JLabel st3MaskALabel = new JLabel("Mask A");
    private JTextField st3MaskATextField = new JTextField(12);
    private JLabel st3MaskBLabel = new JLabel("Mask B");
    private JTextField st3MaskBTextField = new JTextField(12);

    // Storage mask panel
    private JPanel smPanel = new JPanel();

    /**
     * A single bit field, read and written with the same read-modify-write as the mode box, and
     * only when isSiriusBA holds.
     */
    private JCheckBox storageMaskCheckBox = new JCheckBox("Enable Storage Mask");
    private JLabel outASMLabel = new JLabel("Output A Probe Storage Mask");
    /**
     * Built with no column count, so its preferred width follows its text. applySettings writes
     * its hexadecimal content as a whole register value.
     */
    private JTextField outASMTextField = new JTextField();

    private JLabel outBSMLabel = new JLabel("Output B Probe Storage Mask");
    private JTextField outBSMTextField = new JTextField();

    private Font font = UIConstants.TABLE_HEADER_FONT;
    /**
     * Supplies the station base address that is added to every configured register offset before a
     * read or write.
     */
    private PecProbeModeSettings parentForm = null;
    /**
     * Register configuration keyed by control name, set by initializeForm. Each lookup in
     * setDefaults and applySettings expects an entry under the control's name.
     */
    private HashMap<String, PdeProbeModeCfgControlObj> baseSetupMap = null;
    /**
     * Stays null until initializeForm runs, and that null is what makes refreshTab and
     * applySettings return early.
     */
    private PdeDeviceProxy device = null;

    /**
     * Order matters here. cacheControls finds controls only by walking this panel's children, so
     * layoutComponents has to add them first, and both maps must be created before cacheControls
     * puts entries into them.
     */
    public PecTriggerSetup(PecProbeModeSettings parent) {

        this.parentForm = parent;

        initComponents();
        addActionListeners();
        layoutComponents();
        stateTextFieldMap = new HashMap<String, JTextField>();
        componentsMap = new HashMap<String, Component>();
        cacheControls(this);
    }

    private void initComponents() {
        initStateTransitonPanel();
        initCmpRegPanel();
        initSmPanel();
    }

    /**
     * Names, fonts, colours and grouping for the seven transition buttons, then a grid with three
     * rows that each pair a chained option with the matching either-state option, followed by the
     * continuous option on a row of its own.
     */
    private void initStateTransitonPanel() {

        // set names for all the controls
        stateRadioButton0.setName("stateRadioButton0");
        // These names are keys into baseSetupMap and componentsMap. setDefaults also selects the
        // button whose trailing digit equals the field value it reads, so renaming a button breaks
        // both lookups.
        stateRadioButton1.setName("stateRadioButton1");
        stateRadioButton2.setName("stateRadioButton2");
        stateRadioButton3.setName("stateRadioButton3");
        stateRadioButton4.setName("stateRadioButton4");
        stateRadioButton5.setName("stateRadioButton5");
        stateRadioButton6.setName("stateRadioButton6");

        stateRadioButton0.setFont(font);
        stateRadioButton1.setFont(font);
        stateRadioButton2.setFont(font);
        stateRadioButton3.setFont(font);
        stateRadioButton4.setFont(font);
        stateRadioButton5.setFont(font);
        stateRadioButton6.setFont(font);

        stateRadioButton0.setForeground(UIConstants.DIM_GRAY);
        stateRadioButton1.setForeground(UIConstants.DIM_GRAY);
        stateRadioButton2.setForeground(UIConstants.DIM_GRAY);
        stateRadioButton3.setForeground(UIConstants.DIM_GRAY);
        stateRadioButton4.setForeground(UIConstants.DIM_GRAY);
        stateRadioButton5.setForeground(UIConstants.DIM_GRAY);
        stateRadioButton6.setForeground(UIConstants.DIM_GRAY);

        stateTransitionPanel.setBackground(UIConstants.WHITE);
        stateRadioButton0.setBackground(UIConstants.WHITE);
        stateRadioButton1.setBackground(UIConstants.WHITE);
        stateRadioButton2.setBackground(UIConstants.WHITE);
        stateRadioButton3.setBackground(UIConstants.WHITE);
        stateRadioButton4.setBackground(UIConstants.WHITE);
        stateRadioButton5.setBackground(UIConstants.WHITE);
        stateRadioButton6.setBackground(UIConstants.WHITE);

        // Grouping makes the buttons mutually exclusive, which applySettings relies on when it
        // takes the first selected button in its chain.
        stateTransitionGroup.add(stateRadioButton0);
        stateTransitionGroup.add(stateRadioButton1);
        stateTransitionGroup.add(stateRadioButton2);
        stateTransitionGroup.add(stateRadioButton3);
        stateTransitionGroup.add(stateRadioButton4);
        stateTransitionGroup.add(stateRadioButton5);
        stateTransitionGroup.add(stateRadioButton6);

        javax.swing.border.LineBorder lineBorder =
            new javax.swing.border.LineBorder(UIConstants.LIGHT_GRAY, 1, true);

        stateTransitionPanel.setBorder(BorderFactory.createTitledBorder(lineBorder,
                                                                        "State Transitions",
                                                                        TitledBorder.DEFAULT_JUSTIFICATION,
                                                                        TitledBorder.DEFAULT_POSITION,
                                                                        font, UIConstants.ROYAL_BLUE));

        GridBagLayout stLayout = new GridBagLayout();
        GridBagConstraints stConstraints = new GridBagConstraints();

        stateTransitionPanel.setLayout(stLayout);

        stConstraints.weightx = 1.0;
        stConstraints.insets = new Insets(5, 0, 0, 0);
        stConstraints.fill = GridBagConstraints.BOTH;
        stConstraints.anchor = GridBagConstraints.LINE_START;

        // The first button keeps the default width of one cell, and each REMAINDER entry then ends
        // its row. The buttons therefore pair up as 0 with 4, 1 with 5 and 2 with 6, and button 3
        // stands alone.
        stLayout.setConstraints(stateRadioButton0, stConstraints);
        stateTransitionPanel.add(stateRadioButton0);

        stConstraints.gridwidth = GridBagConstraints.REMAINDER;
        stLayout.setConstraints(stateRadioButton4, stConstraints);
        stateTransitionPanel.add(stateRadioButton4);

        stConstraints.gridwidth = GridBagConstraints.RELATIVE;
        stLayout.setConstraints(stateRadioButton1, stConstraints);
        stateTransitionPanel.add(stateRadioButton1);

        stConstraints.gridwidth = GridBagConstraints.REMAINDER;
        stLayout.setConstraints(stateRadioButton5, stConstraints);
        stateTransitionPanel.add(stateRadioButton5);

        stConstraints.gridwidth = GridBagConstraints.RELATIVE;
        stLayout.setConstraints(stateRadioButton2, stConstraints);
        stateTransitionPanel.add(stateRadioButton2);

        stConstraints.gridwidth = GridBagConstraints.REMAINDER;
        stLayout.setConstraints(stateRadioButton6, stConstraints);
        stateTransitionPanel.add(stateRadioButton6);

        // gridwidth is still REMAINDER here, so the continuous option fills a row by itself.
        stLayout.setConstraints(stateRadioButton3, stConstraints);
        stateTransitionPanel.add(stateRadioButton3);

    }

    /**
     * Styles and names the eight check boxes and sixteen text fields for the four states, then
     * builds one titled sub-panel per state and places the sub-panels in a two by two grid.
     */
    private void initCmpRegPanel() {

        // Set the control names
        st0CmpACheckBox.setFont(font);
        st0CmpBCheckBox.setFont(font);
        // Text field names also decide which map cacheControls files a field in. Through the split
        // on T in setDefaults and applySettings, they also decide which check box pairs with a
        // compare field: st0CmpATextField yields st0CmpA and so st0CmpACheckBox.
        st0CmpACheckBox.setName("st0CmpACheckBox");
        st0CmpBCheckBox.setName("st0CmpBCheckBox");
        st0CmpALabel.setFont(font);
        st0CmpATextField.setFont(font);
        st0CmpATextField.setName("st0CmpATextField");
        st0CmpBLabel.setFont(font);
        st0CmpBTextField.setFont(font);
        st0CmpBTextField.setName("st0CmpBTextField");
        st0MaskALabel.setFont(font);
        st0MaskATextField.setFont(font);
        st0MaskATextField.setName("st0MaskATextField");
        st0MaskBLabel.setFont(font);
        st0MaskBTextField.setFont(font);
        st0MaskBTextField.setName("st0MaskBTextField");

        st1CmpACheckBox.setFont(font);
        st1CmpBCheckBox.setFont(font);
        st1CmpACheckBox.setName("st1CmpACheckBox");
        st1CmpBCheckBox.setName("st1CmpBCheckBox");
        st1CmpALabel.setFont(font);
        st1CmpATextField.setFont(font);
        st1CmpATextField.setName("st1CmpATextField");
        st1CmpBLabel.setFont(font);
        st1CmpBTextField.setFont(font);
        st1CmpBTextField.setName("st1CmpBTextField");
        st1MaskALabel.setFont(font);
        st1MaskATextField.setFont(font);
        st1MaskATextField.setName("st1MaskATextField");
        st1MaskBLabel.setFont(font);
        st1MaskBTextField.setFont(font);
        st1MaskBTextField.setName("st1MaskBTextField");

        st2CmpACheckBox.setFont(font);
        st2CmpBCheckBox.setFont(font);
        st2CmpACheckBox.setName("st2CmpACheckBox");
        st2CmpBCheckBox.setName("st2CmpBCheckBox");
        st2CmpALabel.setFont(font);
        st2CmpATextField.setFont(font);
        st2CmpATextField.setName("st2CmpATextField");
        st2CmpBLabel.setFont(font);
        st2CmpBTextField.setFont(font);
        st2CmpBTextField.setName("st2CmpBTextField");
        st2MaskALabel.setFont(font);
        st2MaskATextField.setFont(font);
        st2MaskATextField.setName("st2MaskATextField");
        st2MaskBLabel.setFont(font);
        st2MaskBTextField.setFont(font);
        st2MaskBTextField.setName("st2MaskBTextField");

        st3CmpACheckBox.setFont(font);
        st3CmpBCheckBox.setFont(font);
        st3CmpACheckBox.setName("st3CmpACheckBox");
        st3CmpBCheckBox.setName("st3CmpBCheckBox");
        st3CmpALabel.setFont(font);
        st3CmpATextField.setFont(font);
        st3CmpATextField.setName("st3CmpATextField");
        st3CmpBLabel.setFont(font);
        st3CmpBTextField.setFont(font);
        st3CmpBTextField.setName("st3CmpBTextField");
        st3MaskALabel.setFont(font);
        st3MaskATextField.setFont(font);
        st3MaskATextField.setName("st3MaskATextField");
        st3MaskBLabel.setFont(font);
        st3MaskBTextField.setFont(font);
        st3MaskBTextField.setName("st3MaskBTextField");

        st0CmpACheckBox.setForeground(UIConstants.DIM_GRAY);
        st0CmpBCheckBox.setForeground(UIConstants.DIM_GRAY);
        st0CmpALabel.setForeground(UIConstants.DIM_GRAY);
        st0CmpBLabel.setForeground(UIConstants.DIM_GRAY);
        st0MaskALabel.setForeground(UIConstants.DIM_GRAY);
        st0MaskBLabel.setForeground(UIConstants.DIM_GRAY);

        st1CmpACheckBox.setForeground(UIConstants.DIM_GRAY);
        st1CmpBCheckBox.setForeground(UIConstants.DIM_GRAY);
        st1CmpALabel.setForeground(UIConstants.DIM_GRAY);
        st1CmpBLabel.setForeground(UIConstants.DIM_GRAY);
        st1MaskALabel.setForeground(UIConstants.DIM_GRAY);
        st1MaskBLabel.setForeground(UIConstants.DIM_GRAY);

        st2CmpACheckBox.setForeground(UIConstants.DIM_GRAY);
        st2CmpBCheckBox.setForeground(UIConstants.DIM_GRAY);
        st2CmpALabel.setForeground(UIConstants.DIM_GRAY);
        st2CmpBLabel.setForeground(UIConstants.DIM_GRAY);
        st2MaskALabel.setForeground(UIConstants.DIM_GRAY);
        st2MaskBLabel.setForeground(UIConstants.DIM_GRAY);

        st3CmpACheckBox.setForeground(UIConstants.DIM_GRAY);
        st3CmpBCheckBox.setForeground(UIConstants.DIM_GRAY);
        st3CmpALabel.setForeground(UIConstants.DIM_GRAY);
        st3CmpBLabel.setForeground(UIConstants.DIM_GRAY);
        st3MaskALabel.setForeground(UIConstants.DIM_GRAY);
        st3MaskBLabel.setForeground(UIConstants.DIM_GRAY);

        // Set appropriate Borders and fonts and background colors
        javax.swing.border.LineBorder lineBorder =
            new javax.swing.border.LineBorder(UIConstants.LIGHT_GRAY, 1, true);
        cmpRegPanel.setBorder(BorderFactory.createTitledBorder(lineBorder,
                                                               "Set Compare and Mask Registers",
                                                               TitledBorder.DEFAULT_JUSTIFICATION,
                                                               TitledBorder.DEFAULT_POSITION,
                                                               font, UIConstants.ROYAL_BLUE));
        cmpRegPanel.setBackground(UIConstants.WHITE);

        // GridLayout fills cells in add order, so states 0 and 1 form the top row and states 2 and
        // 3 the bottom row.
        cmpRegPanel.setLayout(new GridLayout(2, 2));


        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(10, 20, 10, 20);


        // State 0 panel
        st0Panel.setBorder(BorderFactory.createTitledBorder(lineBorder, "State 0",
                                                            TitledBorder.DEFAULT_JUSTIFICATION,
                                                            TitledBorder.DEFAULT_POSITION,
                                                            font, UIConstants.ROYAL_BLUE));
        st0Panel.setBackground(UIConstants.WHITE_SMOKE);

        // Every state uses the same arrangement, so each state panel shows its compare and mask
        // fields in matching positions.
        layoutCmpRegPanels(st0Panel, st0CmpACheckBox, st0CmpBCheckBox, st0CmpALabel, st0CmpATextField,
                           st0CmpBLabel, st0CmpBTextField, st0MaskALabel, st0MaskATextField, st0MaskBLabel,
                           st0MaskBTextField);

        cmpRegPanel.add(st0Panel, constraints);


        // State 1 panel
        st1Panel.setBorder(BorderFactory.createTitledBorder(lineBorder, "State 1",
                                                            TitledBorder.DEFAULT_JUSTIFICATION,
                                                            TitledBorder.DEFAULT_POSITION,
                                                            font, UIConstants.ROYAL_BLUE));

        st1Panel.setBackground(UIConstants.WHITE_SMOKE);

        layoutCmpRegPanels(st1Panel, st1CmpACheckBox, st1CmpBCheckBox, st1CmpALabel, st1CmpATextField,
                           st1CmpBLabel, st1CmpBTextField, st1MaskALabel, st1MaskATextField, st1MaskBLabel,
                           st1MaskBTextField);

        cmpRegPanel.add(st1Panel, constraints);


        // State 2 panel
        st2Panel.setBorder(BorderFactory.createTitledBorder(lineBorder, "State 2",
                                                            TitledBorder.DEFAULT_JUSTIFICATION,
                                                            TitledBorder.DEFAULT_POSITION,
                                                            font, UIConstants.ROYAL_BLUE));
        st2Panel.setBackground(UIConstants.WHITE_SMOKE);

        layoutCmpRegPanels(st2Panel, st2CmpACheckBox, st2CmpBCheckBox, st2CmpALabel, st2CmpATextField,
                           st2CmpBLabel, st2CmpBTextField, st2MaskALabel, st2MaskATextField, st2MaskBLabel,
                           st2MaskBTextField);

        cmpRegPanel.add(st2Panel, constraints);

        // State 3 panel
        st3Panel.setBorder(BorderFactory.createTitledBorder(lineBorder, "State 3",
                                                            TitledBorder.DEFAULT_JUSTIFICATION,
                                                            TitledBorder.DEFAULT_POSITION,
                                                            font, UIConstants.ROYAL_BLUE));
        st3Panel.setBackground(UIConstants.WHITE_SMOKE);

        layoutCmpRegPanels(st3Panel, st3CmpACheckBox, st3CmpBCheckBox, st3CmpALabel, st3CmpATextField,
                           st3CmpBLabel, st3CmpBTextField, st3MaskALabel, st3MaskATextField, st3MaskBLabel,
                           st3MaskBTextField);

        cmpRegPanel.add(st3Panel, constraints);
    }

    /**
     * Lays out one state's controls on a four-column grid. The two check boxes sit on row 0, each
     * two columns wide; the compare label and field pairs are on row 1 and the mask pairs on row
     * 2, with A in columns 0 and 1 and B in columns 2 and 3. A single constraints object is
     * reused, so any setting changed for one control carries over to the controls added after it.
     */
    private void layoutCmpRegPanels(JPanel panel, JCheckBox aCheckBox, JCheckBox bCheckBox, JLabel cmpALabel,
                                    JTextField cmpAField, JLabel cmpBLabel, JTextField cmpBField,
                                    JLabel mskALabel, JTextField mskAField, JLabel mskBLabel,
                                    JTextField mskBField) {

        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.insets = new Insets(10, 20, 10, 20);
        gridbag.setConstraints(panel, constraints);
        panel.setLayout(gridbag);

        constraints.insets = new Insets(3, 10, 3, 10);
        constraints.anchor = GridBagConstraints.LINE_START;
        constraints.weightx = 1.0;

        // The A box starts at the default relative column, which is column 0 on an empty panel.
        // The B box starts at column 2, so the two boxes together span all four columns.
        constraints.gridwidth = 2;
        gridbag.setConstraints(aCheckBox, constraints);
        panel.add(aCheckBox);

        constraints.gridx = 2;
        gridbag.setConstraints(bCheckBox, constraints);
        panel.add(bCheckBox);

        // Width returns to one cell for the label and field rows.
        constraints.gridwidth = 1;
        constraints.gridy = 1;
        constraints.gridx = 0;
        gridbag.setConstraints(cmpALabel, constraints);
        panel.add(cmpALabel);

        constraints.gridx = 1;
        gridbag.setConstraints(cmpAField, constraints);
        panel.add(cmpAField);

        constraints.gridx = 2;
        gridbag.setConstraints(cmpBLabel, constraints);
        panel.add(cmpBLabel);

        constraints.gridx = 3;
        gridbag.setConstraints(cmpBField, constraints);
        panel.add(cmpBField);

        constraints.gridy = 2;
        constraints.gridx = 0;
        gridbag.setConstraints(mskALabel, constraints);
        panel.add(mskALabel);

        constraints.gridx = 1;
        gridbag.setConstraints(mskAField, constraints);
        panel.add(mskAField);

        constraints.gridx = 2;
        gridbag.setConstraints(mskBLabel, constraints);
        panel.add(mskBLabel);

        constraints.gridx = 3;
        gridbag.setConstraints(mskBField, constraints);
        panel.add(mskBField);
    }

    /**
     * Storage mask section: the enable box across the top row, then the output A and B labels,
     * each followed by its text field, on the second row.
     */
    private void initSmPanel() {

        // set names for all the controls
        storageMaskCheckBox.setFont(font);
        storageMaskCheckBox.setName("storageMaskCheckBox");

        outASMLabel.setFont(font);
        outASMTextField.setFont(font);
        outASMTextField.setName("outASMTextField");
        outBSMLabel.setFont(font);
        outBSMTextField.setFont(font);
        outBSMTextField.setName("outBSMTextField");

        storageMaskCheckBox.setForeground(UIConstants.DIM_GRAY);
        outASMLabel.setForeground(UIConstants.DIM_GRAY);
        outBSMLabel.setForeground(UIConstants.DIM_GRAY);

        smPanel.setBackground(UIConstants.WHITE);
        storageMaskCheckBox.setBackground(UIConstants.WHITE);
        outASMLabel.setBackground(UIConstants.WHITE);
        outASMTextField.setBackground(UIConstants.WHITE);
        outBSMLabel.setBackground(UIConstants.WHITE);
        outBSMTextField.setBackground(UIConstants.WHITE);

        javax.swing.border.LineBorder lineBorder =
            new javax.swing.border.LineBorder(UIConstants.LIGHT_GRAY, 1, true);

        smPanel.setBorder(BorderFactory.createTitledBorder(lineBorder,
                                                           "Storage Mask",
                                                           TitledBorder.DEFAULT_JUSTIFICATION,
                                                           TitledBorder.DEFAULT_POSITION,
                                                           font, UIConstants.ROYAL_BLUE));

        GridBagLayout smLayout = new GridBagLayout();
        GridBagConstraints smConstraints = new GridBagConstraints();

        smPanel.setLayout(smLayout);

        smConstraints.weightx = 1.0;
        // Spans five columns so it sits above both label and field pairs, and is anchored to the
        // top-left corner of its cell.
        smConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        smConstraints.gridx = 0;
        smConstraints.gridy = 0;
        smConstraints.gridwidth = 5;

        smConstraints.insets = new Insets(5, 20, 5, 20);
        smLayout.setConstraints(storageMaskCheckBox, smConstraints);
        smPanel.add(storageMaskCheckBox);

        smConstraints.anchor = GridBagConstraints.LINE_START;

        smConstraints.insets = new Insets(5, 20, 5, 20);
        smConstraints.weightx = 0;
        smConstraints.gridwidth = 1;
        smConstraints.gridx = 0;
        smConstraints.gridy = 1;
        smLayout.setConstraints(outASMLabel, smConstraints);
        smPanel.add(outASMLabel);

        // Labels carry 20 pixels of inset on both sides and fields carry none, so each field sits
        // 20 pixels after its label.
        smConstraints.insets = new Insets(5, 0, 5, 0);
        smConstraints.gridx = 1;
        smConstraints.gridy = 1;
        smLayout.setConstraints(outASMTextField, smConstraints);
        smPanel.add(outASMTextField);

        smConstraints.insets = new Insets(5, 20, 5, 20);
        smConstraints.gridx = 2;
        smConstraints.gridy = 1;
        smLayout.setConstraints(outBSMLabel, smConstraints);
        smPanel.add(outBSMLabel);

        smConstraints.insets = new Insets(5, 0, 5, 0);
        smConstraints.gridx = 3;
        smConstraints.gridy = 1;
        smLayout.setConstraints(outBSMTextField, smConstraints);
        smPanel.add(outBSMTextField);

        JLabel dummy = new JLabel("");

        smConstraints.weightx = 1.0;
        smConstraints.fill = GridBagConstraints.HORIZONTAL;

        smPanel.add(dummy);

    }

    /**
     * Stacks the hint, the mode box and the three sections in one column. Each item gets its own
     * row because gridwidth is REMAINDER, and the sections are indented 25 pixels, against 10 for
     * the first two rows.
     */
    private void layoutComponents() {

        hintLabel.setFont(UIConstants.PROBE_USAGE_HINT_FONT);
        hintLabel.setForeground(UIConstants.CRIMSON);

        stateChangeCheckBox.setFont(UIConstants.PROBE_TRIGGER_CHANGE_FONT);
        stateChangeCheckBox.setForeground(UIConstants.BLACK);

        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        setLayout(gridbag);

        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.insets = new Insets(10, 10, 0, 0);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        gridbag.setConstraints(hintLabel, constraints);
        add(hintLabel);

        // Named before caching so that cacheControls and the baseSetupMap lookups in setDefaults
        // and applySettings can find it under this name.
        stateChangeCheckBox.setName("stateChangeCheckBox");
        gridbag.setConstraints(stateChangeCheckBox, constraints);
        add(stateChangeCheckBox);

        constraints.insets = new Insets(10, 25, 0, 0);
        gridbag.setConstraints(stateTransitionPanel, constraints);
        add(stateTransitionPanel);

        gridbag.setConstraints(cmpRegPanel, constraints);
        add(cmpRegPanel);

        gridbag.setConstraints(smPanel, constraints);
        add(smPanel);

        // An empty trailing panel with weighty 1 takes up all the leftover height, which keeps the
        // sections packed at the top.
        JPanel dummyPanel = new JPanel();
        dummyPanel.setBackground(UIConstants.WHITE);
        constraints.weighty = 1.0;
        gridbag.setConstraints(dummyPanel, constraints);
        add(dummyPanel);
    }

    /**
     * A ChangeListener runs on every change to the box's model, including rollover and press as
     * well as selection. Each call just reapplies the enabled state from isSelected, so repeated
     * calls change nothing further.
     */
    private void addActionListeners() {
        stateChangeCheckBox.addChangeListener(new ChangeListener() {
                public void stateChanged(javax.swing.event.ChangeEvent e) {
                    enableStateTransitionsGroup(stateChangeCheckBox.isSelected());
                }
            });
    }

    /**
     * Check boxes, radio buttons and the two output mask fields, keyed by component name and
     * filled by cacheControls.
     */
    private HashMap<String, Component> componentsMap = null;
    /**
     * The sixteen per-state compare and mask fields, keyed by name. setDefaults, applySettings and
     * saveSettings iterate it in HashMap order, so the code sets no fixed order for the register
     * reads and writes across these fields.
     */
    private HashMap<String, JTextField> stateTextFieldMap = null;
    /**
     * Set by initializeForm from the device family and chip revision. It controls the not-equal
     * boxes, the storage mask controls and the extra register traffic for them.
     */
    private boolean isSiriusBA = false;

    /**
     * Names of the eight not-equal check boxes, which enableControls looks up in componentsMap.
     */
    private String[] siriusBACheckboxesArr = {"st0CmpACheckBox",
                                              "st0CmpBCheckBox",
                                              "st1CmpACheckBox",
                                              "st1CmpBCheckBox",
                                              "st2CmpACheckBox",
                                              "st2CmpBCheckBox",
                                              "st3CmpACheckBox",
                                              "st3CmpBCheckBox"};

    /**
     * Must run before refreshTab or applySettings can do anything. If a register read in
     * refreshTab throws, the exception propagates and enableControls does not run.
     */
    public void initializeForm(HashMap<String, PdeProbeModeCfgControlObj> setupMap, PdeDeviceProxy device) throws
            PdeRegisterAccessException, java.rmi.RemoteException, DeviceProxyException {

        baseSetupMap = setupMap;
        this.device = device;
        // Sirius rev BA and the Cygnus family onwards support the not equal compare and storage mask fields
        if ((device.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.SiriusDeviceFamily &&
             device.getKey().getChipRevisionId() == 0xBA) ||
            device.getKey().getDeviceFamily().ordinal() >= PdeDevice.PdeDeviceFamily.CygnusDeviceFamily.ordinal())
            isSiriusBA = true;
        // Registers are read before enabling so that enableControls sees the mode box state just
        // loaded from the device.
        refreshTab();
        enableControls();
    }

    /**
     * Needs cacheControls to have run first. A name in siriusBACheckboxesArr with no cached box
     * would give a null box and throw on setEnabled.
     */
    public void enableControls() {
        // The transition buttons follow the mode box whether or not the device supports the extra
        // fields.
        enableStateTransitionsGroup(stateChangeCheckBox.isSelected());

        for (int i = 0; i < siriusBACheckboxesArr.length; i++) {
            JCheckBox box = (JCheckBox)componentsMap.get(siriusBACheckboxesArr[i]);
            box.setEnabled(isSiriusBA);
        }
        storageMaskCheckBox.setEnabled(isSiriusBA);
        outASMTextField.setEnabled(isSiriusBA);
        outBSMTextField.setEnabled(isSiriusBA);
    }

    /**
     * Enables or disables all seven buttons together. Disabling them leaves their selection
     * unchanged.
     */
    public void enableStateTransitionsGroup(boolean enabled) {
        stateRadioButton0.setEnabled(enabled);
        stateRadioButton1.setEnabled(enabled);
        stateRadioButton2.setEnabled(enabled);
        stateRadioButton3.setEnabled(enabled);
        stateRadioButton4.setEnabled(enabled);
        stateRadioButton5.setEnabled(enabled);
        stateRadioButton6.setEnabled(enabled);
    }

    /**
     * Walks the component tree depth-first from the given container. Text fields whose names start
     * with st go to stateTextFieldMap and other text fields go to componentsMap. Radio buttons and
     * check boxes go to componentsMap whatever their names, so stateChangeCheckBox lands there
     * despite its prefix. Anything else, such as labels and panels, is searched recursively, and a
     * later entry with the same name replaces an earlier one.
     */
    void cacheControls(Component control) {
        if (control instanceof Container) {
            for (Component c : ((Container)control).getComponents()) {
                if (c == null)
                    return;
                if (c instanceof JTextField) {
                    // getName must be non-null here, and each text field in this class is given a
                    // name in the init methods.
                    if (c.getName().startsWith("st"))
                        stateTextFieldMap.put(c.getName(), (JTextField)c);
                    else
                        componentsMap.put(c.getName(),c);
                } else if (c instanceof JRadioButton || c instanceof JCheckBox) {
                    componentsMap.put(c.getName(),c);
                } else
                    cacheControls(c);
            }
        }
    }

    /**
     * Does nothing when there is no device or the device is offline, leaving the controls as they
     * are. Otherwise it reloads every control from the registers.
     */
    public void refreshTab() throws PdeRegisterAccessException, java.rmi.RemoteException, DeviceProxyException {

        if (this.device == null ||
            this.device.getAccessMode() == PdeDevice.PdeDeviceAccessMode.OFFLINE) {
            return;
        }

        setDefaults();
    }

    /**
     * Reloads the controls from live registers. Each address is the station base address plus the
     * configured offset, and the mode box and the seven transition buttons all decode their fields
     * from the single word read at the mode box's address.
     */
    private void setDefaults() throws PdeRegisterAccessException, java.rmi.RemoteException,
                                      DeviceProxyException {

        PdeProbeModeCfgControlObj obj = baseSetupMap.get(stateChangeCheckBox.getName());
        // Offsets are stored as hexadecimal strings, so an offset of 1C parses to 28, and with a
        // base of 0x4000 the read goes to 0x401C.
        long addr = Long.parseLong(obj.getRegisterAddress(), 16);
        addr = parentForm.getStationBaseAddress() + addr;
        // The whole register word is read once; individual fields are extracted from it
        // afterwards.
        long reg = device.readMmapRegisterDirect(addr);
        long value = getRegisterValue(obj, reg);
        // Only a field value of exactly 1 selects the box.
        stateChangeCheckBox.setSelected(value == 1);

        // Radio buttons read no register of their own; each one's field comes from reg, the word
        // already read for the mode box. A failure for one entry, such as a missing configuration,
        // is logged and the loop moves on to the next entry.
        for (String key: componentsMap.keySet()) {
            try {
                Component c = componentsMap.get(key);
                if (c instanceof JRadioButton) {
                    obj = baseSetupMap.get(c.getName());
                    value = getRegisterValue(obj, reg);
                    JRadioButton radioButton = (JRadioButton)c;
                    // A button is selected when its field value equals the digit in its name: if
                    // stateRadioButton5's field reads 5 it is selected, and the group deselects
                    // any other button. No button is cleared when none matches.
                    if (c.getName().startsWith("stateRadioButton") &&
                        c.getName().equals("stateRadioButton" + value)) {
                        radioButton.setSelected(true);
                    }
                }
            } catch (Exception ex) {
                PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, ex);
            }
        }

        // Each field gets its own register read and shows the whole field value in lowercase
        // hexadecimal without a prefix, so 255 shows as ff. Unlike the radio loop, an exception
        // here ends setDefaults.
        for (String key : stateTextFieldMap.keySet()) {
            obj = baseSetupMap.get(key);
            addr = Long.parseLong(obj.getRegisterAddress(), 16);
            addr = parentForm.getStationBaseAddress() + addr;
            reg = device.readMmapRegisterDirect(addr);
            value = getRegisterValue(obj, reg);
            JTextField tb = stateTextFieldMap.get(key);
            tb.setText(Long.toHexString(value));

            // For a compare field, the paired not-equal box is found by cutting the name at its
            // first T. st2CmpBTextField gives st2CmpB and therefore the box st2CmpBCheckBox, whose
            // field is decoded from the same register word.
            if (this.isSiriusBA && key.contains("Cmp")) {
                String[] parts = key.split("T");
                String cboxname = parts[0] + "CheckBox";
                obj = baseSetupMap.get(cboxname);
                JCheckBox c = (JCheckBox)componentsMap.get(cboxname);
                value = getRegisterValue(obj, reg);
                c.setSelected(value == 1);
            }
        }

        // Storage mask controls are read only when isSiriusBA holds; otherwise they keep whatever
        // they already show.
        if (this.isSiriusBA) {
            obj = baseSetupMap.get(storageMaskCheckBox.getName());
            addr = Long.parseLong(obj.getRegisterAddress(), 16);
            addr = parentForm.getStationBaseAddress() + addr;
            reg = device.readMmapRegisterDirect(addr);
            value = getRegisterValue(obj, reg);
            storageMaskCheckBox.setSelected(value == 1);

            obj = baseSetupMap.get(outASMTextField.getName());
            addr = Long.parseLong(obj.getRegisterAddress(), 16);
            addr = parentForm.getStationBaseAddress() + addr;
            reg = device.readMmapRegisterDirect(addr);
            value = getRegisterValue(obj, reg);
            JTextField tb = (JTextField)componentsMap.get(outASMTextField.getName());
            tb.setText(Long.toHexString(value));

            obj = baseSetupMap.get(outBSMTextField.getName());
            addr = Long.parseLong(obj.getRegisterAddress(), 16);
            addr = parentForm.getStationBaseAddress() + addr;
            reg = device.readMmapRegisterDirect(addr);
            value = getRegisterValue(obj, reg);
            tb = (JTextField)componentsMap.get(outBSMTextField.getName());
            tb.setText(Long.toHexString(value));
        }
    }

    /**
     * Writes the form to the device, returning at once when there is no device. The mode register
     * is read, modified and written, so bits outside the mode and transition fields keep their
     * device values, while each compare, mask and output mask register is overwritten whole with
     * the typed value. Empty or non-hexadecimal text makes Long.parseLong throw
     * NumberFormatException, which stops the method before the remaining writes.
     */
    public void applySettings() throws PdeRegisterAccessException, java.rmi.RemoteException,
                                       DeviceProxyException {

        if (this.device == null)
            return;

        PdeProbeModeCfgControlObj obj = baseSetupMap.get(stateChangeCheckBox.getName());
        long addr = Long.parseLong(obj.getRegisterAddress(), 16);
        addr = parentForm.getStationBaseAddress() + addr;

        // Read first so that updateRegisterValues can keep the bits outside the fields it changes.
        long reg = device.readMmapRegisterDirect(addr);


        // Sets the mode field to 1 or 0 within the word just read.
        reg = updateRegisterValues(obj, (stateChangeCheckBox.isSelected()?1:0), reg);

        // With the mode box clear, only the mode field changes, and the transition field keeps the
        // value the device had.
        if (!stateChangeCheckBox.isSelected()) {
            device.writeMmapRegister(addr, reg);
        } else if (stateChangeCheckBox.isSelected()) {
            // The group holds at most one selection, so the first selected button in this chain is
            // the chosen one, and obj becomes its configuration entry.
            if (stateRadioButton0.isSelected())
                obj = baseSetupMap.get(stateRadioButton0.getName());
            else if (stateRadioButton1.isSelected())
                obj = baseSetupMap.get(stateRadioButton1.getName());
            else if (stateRadioButton2.isSelected())
                obj = baseSetupMap.get(stateRadioButton2.getName());
            else if (stateRadioButton3.isSelected())
                obj = baseSetupMap.get(stateRadioButton3.getName());
            else if (stateRadioButton4.isSelected())
                obj = baseSetupMap.get(stateRadioButton4.getName());
            else if (stateRadioButton5.isSelected())
                obj = baseSetupMap.get(stateRadioButton5.getName());
            else if (stateRadioButton6.isSelected())
                obj = baseSetupMap.get(stateRadioButton6.getName());

            // With nothing selected, obj still points at the mode box entry, and this guard leaves
            // the transition field untouched. Otherwise the field is first set to zero and then to
            // the button's first configured value, parsed as hexadecimal.
            if (stateTransitionGroup.getSelection() != null) {
                reg = updateRegisterValues(obj, 0, reg);
                reg = updateRegisterValues(obj, Long.parseLong(obj.getValues()[0], 16), reg);
            }

            // One write covers both the mode field and the transition field.
            device.writeMmapRegister(addr, reg);
        }


        // Each per-state register is written from its text alone, without being read first.
        for (String key : stateTextFieldMap.keySet()) {
            obj = baseSetupMap.get(key);
            addr = Long.parseLong(obj.getRegisterAddress(), 16);
            addr = parentForm.getStationBaseAddress() + addr;
            JTextField box = stateTextFieldMap.get(key);
            // trim allows surrounding spaces, and because the text is parsed as hexadecimal, 1A
            // and 1a give the same value.
            reg = Long.parseLong(box.getText().trim(), 16);

            // Cutting at the first T leaves st1CmpA for st1CmpATextField, so both the compare test
            // and the check box name come from the same prefix. Mask fields give st1MaskA and skip
            // this step.
            String[] parts = key.split("T");
            if (this.isSiriusBA && parts[0].contains("Cmp")){
                JCheckBox c = (JCheckBox)componentsMap.get(parts[0] + "CheckBox");
                long value = 0;
                if (c.isSelected())
                    value = 1;
                // A selected box becomes bit 31 of the written value: text 1a with the box
                // selected writes 0x8000001A, and with the box clear nothing is added.
                value = value << 31;
                value |= value;
                reg |= value;
            }

            device.writeMmapRegister(addr, reg);
        }

        // Storage mask registers are touched only when isSiriusBA holds. The enable bit is read,
        // modified and written, while the two output mask registers are written whole from their
        // text.
        if (this.isSiriusBA) {
            obj = baseSetupMap.get(storageMaskCheckBox.getName());
            addr = Long.parseLong(obj.getRegisterAddress(), 16);
            addr = parentForm.getStationBaseAddress() + addr;
            reg = device.readMmapRegisterDirect(addr);
            // Only the enable field changes; the other bits of that register keep their device
            // values.
            reg = updateRegisterValues(obj, (storageMaskCheckBox.isSelected()?1:0), reg);
            device.writeMmapRegister(addr, reg);

            obj = baseSetupMap.get(outASMTextField.getName());
            addr = Long.parseLong(obj.getRegisterAddress(), 16);
            addr = parentForm.getStationBaseAddress() + addr;
            // No read first, so this register becomes exactly the hexadecimal value typed in.
            reg = Long.parseLong(outASMTextField.getText().trim(), 16);
            device.writeMmapRegister(addr, reg);

            obj = baseSetupMap.get(outBSMTextField.getName());
            addr = Long.parseLong(obj.getRegisterAddress(), 16);
            addr = parentForm.getStationBaseAddress() + addr;
            reg = Long.parseLong(outBSMTextField.getText().trim(), 16);
            device.writeMmapRegister(addr, reg);
        }
    }

    /**
     * Stores each cached control under its name: booleans for boxes and buttons, and raw untrimmed
     * text for text fields. The extra isSiriusBA entry lets fillForm decide later which controls
     * to enable, without a device.
     */
    public void saveSettings(HashMap<String, Object> saveSettingsMap) {

        for (String name : componentsMap.keySet()) {
            Component c = componentsMap.get(name);

            // JRadioButton and JCheckBox are sibling classes, so the order of these tests does not
            // change which branch a control takes.
            if (c instanceof JCheckBox)
                saveSettingsMap.put(name, ((JCheckBox)c).isSelected());
            else if (c instanceof JRadioButton)
                saveSettingsMap.put(name, ((JRadioButton)c).isSelected());
            else if (c instanceof JTextField)
                saveSettingsMap.put(name, ((JTextField)c).getText());
        }

        for (String name : stateTextFieldMap.keySet()) {
            JTextField c = stateTextFieldMap.get(name);
            saveSettingsMap.put(name,c.getText());
        }

        // fillForm reads this key unconditionally, so any map passed to it needs this entry.
        saveSettingsMap.put("Enable compare not equal", isSiriusBA);
    }

    /**
     * Appends one padded line per setting in a fixed order: the mode box, the seven transition
     * buttons, then for each state the A compare and mask registers followed by the B pair, as
     * trimmed text. Not-equal and storage mask lines appear only when isSiriusBA holds, so the
     * output has 24 lines without support and 35 with it.
     */
    public void saveSettingsAsTxt(List<Object> saveTxtSettingsMap) {

        saveTxtSettingsMap.add(formatString("Enable Trigger on multiple transitions(false if trigger on state0 only)", stateChangeCheckBox.isSelected() + ""));
        saveTxtSettingsMap.add(formatString("--->Trigger on state 0 to state 1", stateRadioButton0.isSelected() + ""));
        saveTxtSettingsMap.add(formatString("--->Trigger on state 0 to state 1 to state2", stateRadioButton1.isSelected() + ""));
        saveTxtSettingsMap.add(formatString("--->Trigger on state 0 to state 1 to state2 to state3", stateRadioButton2.isSelected() + ""));
        saveTxtSettingsMap.add(formatString("--->Continuous trigger", stateRadioButton3.isSelected() + ""));
        saveTxtSettingsMap.add(formatString("--->Trigger on state 0 OR state 1", stateRadioButton4.isSelected() + ""));
        saveTxtSettingsMap.add(formatString("--->Trigger on state 0 OR state 1 OR state 2", stateRadioButton5.isSelected() + ""));
        saveTxtSettingsMap.add(formatString("--->Trigger on state 0 OR state 1 OR state 2 OR state 3", stateRadioButton6.isSelected() + ""));
        saveTxtSettingsMap.add(formatString("State0 Compare A Register", st0CmpATextField.getText().trim()));
        saveTxtSettingsMap.add(formatString("State0 Mask A Register", st0MaskATextField.getText().trim()));
        if (this.isSiriusBA)
            saveTxtSettingsMap.add(formatString("State0 Compare A Not Equal", st0CmpACheckBox.isSelected() + ""));
        saveTxtSettingsMap.add(formatString("State0 Compare B Register", st0CmpBTextField.getText().trim()));
        saveTxtSettingsMap.add(formatString("State0 Mask B Register", st0MaskBTextField.getText().trim()));
        if (this.isSiriusBA)
            saveTxtSettingsMap.add(formatString("State0 Compare B Not Equal", st0CmpBCheckBox.isSelected() + ""));
        saveTxtSettingsMap.add(formatString("State1 Compare A Register", st1CmpATextField.getText().trim()));
        saveTxtSettingsMap.add(formatString("State1 Mask A Register", st1MaskATextField.getText().trim()));
        if (this.isSiriusBA)
            saveTxtSettingsMap.add(formatString("State1 Compare A not equal", st1CmpACheckBox.isSelected() + ""));
        saveTxtSettingsMap.add(formatString("State1 Compare B Register", st1CmpBTextField.getText().trim()));
        saveTxtSettingsMap.add(formatString("State1 Mask B Register", st1MaskBTextField.getText().trim()));
        if (this.isSiriusBA)
            saveTxtSettingsMap.add(formatString("State1 Compare B not equal", st1CmpBCheckBox.isSelected() + ""));
        saveTxtSettingsMap.add(formatString("State2 Compare A Register", st2CmpATextField.getText().trim()));
        saveTxtSettingsMap.add(formatString("State2 Mask A Register", st2MaskATextField.getText().trim()));
        if (this.isSiriusBA)
            saveTxtSettingsMap.add(formatString("State2 Compare A not equal", st2CmpACheckBox.isSelected() + ""));
        saveTxtSettingsMap.add(formatString("State2 Compare B Register", st2CmpBTextField.getText().trim()));
        saveTxtSettingsMap.add(formatString("State2 Mask B Register", st2MaskBTextField.getText().trim()));
        if (this.isSiriusBA)
            saveTxtSettingsMap.add(formatString("State2 Compare B not equal", st2CmpBCheckBox.isSelected() + ""));
        saveTxtSettingsMap.add(formatString("State3 Compare A Register", st3CmpATextField.getText().trim()));
        saveTxtSettingsMap.add(formatString("State3 Mask A Register", st3MaskATextField.getText().trim()));
        if (this.isSiriusBA)
            saveTxtSettingsMap.add(formatString("State3 Compare A not equal", st3CmpACheckBox.isSelected() + ""));
        saveTxtSettingsMap.add(formatString("State3 Compare B Register", st3CmpBTextField.getText().trim()));
        saveTxtSettingsMap.add(formatString("State3 Mask B Register", st3MaskBTextField.getText().trim()));
        if (this.isSiriusBA) {
            saveTxtSettingsMap.add(formatString("State3 Compare B not equal", st3CmpBCheckBox.isSelected() + ""));
            saveTxtSettingsMap.add(formatString("Storage Mask Enabled", this.storageMaskCheckBox.isSelected() + ""));
            saveTxtSettingsMap.add(formatString("OutputA Probe Storage Mask", this.outASMTextField.getText().trim()));
            saveTxtSettingsMap.add(formatString("OutputB Probe Storage Mask", this.outBSMTextField.getText().trim()));
        }
    }

    /**
     * Left-justifies the label in 90 characters and right-justifies the value in 20, joined by an
     * equals sign with a space on each side, so a value of true becomes sixteen spaces followed by
     * true. Longer strings are not cut; they just push past those columns.
     */
    private String formatString(String label, String value) {
        String formattedString = "";

        formattedString = String.format("%1$-90s", label) + " = " + String.format("%1$20s", value);

        return formattedString;
    }

    /**
     * Restores the controls from a map shaped like the output of saveSettings, without touching
     * the device. A missing key for any cached check box or radio button, or for the support flag,
     * makes toString throw NullPointerException.
     */
    public void fillForm(HashMap<String, Object> setupMap) {

        boolean enable = Boolean.parseBoolean(setupMap.get("Enable compare not equal").toString());

        // Radio buttons are set in HashMap order. Within a group, setting one button true moves
        // the selection to it, while setting a button false does not clear one that is already
        // selected, so the saved true button ends up selected in any order.
        for (String name : componentsMap.keySet()) {
            Component c = componentsMap.get(name);

            // Every cached check box except the mode box follows the saved support flag,
            // including the storage mask box, not just the not-equal ones.
            if (c instanceof JCheckBox) {
                ((JCheckBox)c).setSelected(Boolean.parseBoolean(setupMap.get(name).toString()));
                ((JCheckBox)c).setEnabled(enable || c == stateChangeCheckBox);
            } else if (c instanceof JRadioButton) {
                ((JRadioButton)c).setSelected(Boolean.parseBoolean(setupMap.get(name).toString()));
            } else if (c instanceof JTextField) {
                ((JTextField)c).setText((String)setupMap.get(name));
                ((JTextField)c).setEnabled(enable);
            }
        }

        // The per-state fields are filled, but their enabled state is left unchanged.
        for (String name : stateTextFieldMap.keySet()) {
            JTextField c = stateTextFieldMap.get(name);
            c.setText((String)setupMap.get(name));
        }
    }

    /**
     * Extracts a bit field by masking regval with the base mask moved up to the field's low bit,
     * then shifting the result down. With base mask 0x3, low bit 4 and regval 0xE5, 0xE5 AND 0x30
     * gives 0x20, which shifts down to 2. The mask is widened to long before the shift so fields
     * at bit 32 or above are reachable, and the unsigned shift keeps a field that includes bit 63
     * non-negative.
     */
    private long getRegisterValue(PdeProbeModeCfgControlObj obj, long regval) {
        regval &= (((long)obj.getBaseMask())<< obj.getBitRange().Low);
        regval >>>= obj.getBitRange().Low;
        return regval;
    }

    /**
     * Replaces a bit field by clearing the bits the field covers, then ORing in value shifted to
     * the field's low bit. With base mask 0x3, low bit 4, regval 0xF5 and value 2, clearing bits 4
     * and 5 gives 0xC5, and ORing 0x20 gives 0xE5. Bits of value beyond the field's width are not
     * masked off, so they land in the bits above the field.
     */
    private long updateRegisterValues(PdeProbeModeCfgControlObj obj, long value, long regval) {

        // Only the field bits that are currently set survive this AND, and clearing them has the
        // same effect as clearing the whole field.
        long mask = regval & (((long)obj.getBaseMask())<< obj.getBitRange().Low);
        regval &= ~mask;
        value = value << obj.getBitRange().Low;
        regval |= value;

        return regval;
    }
}
