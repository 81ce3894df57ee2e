/*
 * Drives a device's probe trace RAM, shows what it captured in a table and saves the same data to
 * a text file. initializeForm must run first: it picks the register offsets, RAM depth and
 * state-name maps for the device family and sets the trace file path. refreshTab fills the two
 * output-select tables and decides which probe's samples get decoded. Run or Read RAM opens the
 * file and starts a SwingWorker; its loop can reset the RAM and poll until it is full, then
 * readRam fills three arrays. updateTable decodes the arrays on the event thread into rows and
 * file lines, and cleanup closes the file and re-enables the controls.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.TableModel;

import pde.Constants;
import pde.UIConstants;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeDevice.PdeDeviceAccessMode;
import pde.device.lib.PdeDevice.PdeDeviceFamily;
import pde.device.lib.PdeDeviceProxy;
import pde.manager.PdeApplicationSettingMgr;
import pde.manager.PdeMgrFactory;
import pde.manager.PdeProbeBaseObj;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeRegisterAccessException;

public class PecProbeOutputControl extends PecUserControlBase {

    /**
     * Lists twelve column kinds in the same order as the twelve cells updateTable builds per row
     * (sample, data, three state names for probe A, the same five for probe B, then count and
     * unit), plus Invalid as an extra thirteenth value.
     */
    enum ProbeOutputColumnType {

        PrbARamAddr,
        PrbAOut,
        PrbALTSSMState,
        PrbARxState,
        PrbASerdesPwrState,
        PrbBRamAddr,
        PrbBOut,
        PrbBLTSSMState,
        PrbBRxState,
        PrbBSerdesPwrState,
        CycleCount,
        IncrementUnit,
        Invalid
    };
    /**
     * These defaults match index 0 of the per-family arrays below, and initializeForm overwrites
     * all six from those arrays; each offset is added to the station base address from parentForm
     * before every register access.
     */
    int RAM_DEPTH = 168;
    long PRB_RAM_CTL_REG = 0x618;
    long PRB_A_BUF_RAM_REG = 0x61c;
    long PRB_B_BUF_RAM_REG = 0x620;
    long PRB_BUF_CNT_REG = 0x624;
    long INTERNAL_PRB_OUT_CNT_REG = 0x5e8;
    /**
     * Four spaces placed between the fields of each trace file line written in updateTable.
     */
    String SPACER = "    ";
    // Screen UI components
    private JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    private JScrollPane topScrollPane = new JScrollPane();
    private JPanel topPanel = new JPanel();
    private JPanel outputPanel = new JPanel();
    private JLabel aTableLabel = new JLabel("Output A Selects");
    /**
     * Each select table has 4 rows and 2 columns: column 0 gets the labels from outLabels in the
     * constructor, column 1 gets the values passed to refreshTab.
     */
    private JTable outputTableA = new JTable(4, 2);
    private JScrollPane outputASelectsScrollPane = new JScrollPane();
    private JLabel bTableLabel = new JLabel("Output B Selects");
    private JTable outputTableB = new JTable(4, 2);
    private JScrollPane outputBSelectsScrollPane = new JScrollPane();
    /**
     * The models are taken once at construction, and setDefaults reads and writes table A's cells
     * through them.
     */
    private TableModel outputTableAModel = outputTableA.getModel();
    private TableModel outputTableBModel = outputTableB.getModel();
    private JPanel runPanel = new JPanel();
    /**
     * Run count starts at 1 and ranges from 1 to 100 in steps of 1; the handlers cast its value to
     * Integer.
     */
    private SpinnerNumberModel numRunsSpinnerModel = new SpinnerNumberModel(1, 1, 100, 1);
    private JSpinner numRunsSpinner = new JSpinner(numRunsSpinnerModel);
    private JLabel timesLabel = new JLabel("(times)");
    private JCheckBox loopCheckBox = new JCheckBox("Loop forever");
    private JButton runButton = new JButton(" Run ");
    private JButton cancelButton = new JButton("Cancel");
    private JButton resetButton = new JButton("Reset RAM");
    private JButton readButton = new JButton("Read RAM");
    //Panel for displaying information on where to save the txt file
    private JPanel saveInfoPanel = new JPanel();
    private JLabel noteLabel = new JLabel("NOTE:This trace file can be opened using PDE. " + "The file is saved at the following location: ");
    private JLabel fileNameLabel = new JLabel("filename");
    private JButton changeFileButton = new JButton("Change file name");
    private JPanel bottomPanel = new JPanel();
    private JPanel statusPanel = new JPanel();
    private JLabel iterationLabel = new JLabel("Iteration Count : ");
    private JLabel iterationCountValueLabel = new JLabel("        ");
    private JLabel statusLabel = new JLabel("    Status Msg : ");
    private JLabel statusValueLabel = new JLabel("           ");
    /**
     * The bottom result view; DoRead and updateTable clear and refill its tableModel, and
     * updateTable clears its table selection.
     */
    private PecProbeRamOutput ramOutput = new PecProbeRamOutput(this);
    private Font font1 = UIConstants.TABLE_HEADER_FONT;
    /**
     * A new worker is created on every DoRead; Cancel acts on whichever worker was created last.
     */
    private SwingWorker<Void, Void> backgroundWorker;
    // Internal State 
    private PdeDeviceProxy device;
    /**
     * Maps from a numeric state code to its display name, built by initializeForm from the string
     * tables at the end of the class; they stay null until the first enabled initializeForm call.
     */
    private HashMap<Long, String> StateEncodingMap;
    private HashMap<Long, String> RxStateMap;
    private HashMap<Long, String> SerdesPwrStateMap;
    /**
     * The six per-family arrays are parallel: entry k of each belongs to the same family, where k
     * is the family's ordinal minus the Deneb family's ordinal, so each holds exactly eight
     * entries.
     */
    long PrbRamCtlRegs[] = {
        0x618,
        0x618,
        0x3f0,
        0x3f0,
        0x3f0,
        0x618,
        0x3f0,
        0x3f0,
    };
    long PrbABufRamReg[] = {
        0x61c,
        0x61c,
        0x3f4,
        0x3f4,
        0x3f4,
        0x61c,
        0x3f4,
        0x3f4,
    };
    long PrbBBufRamReg[] = {
        0x620,
        0x620,
        0x3f8,
        0x3f8,
        0x3f8,
        0x620,
        0x3f8,
        0x3f8,
    };
    long PrbBufCntReg[] = {
        0x624,
        0x624,
        0x3fc,
        0x3fc,
        0x3fc,
        0x624,
        0x3fc,
        0x3fc,
    };
    /**
     * Unlike its sibling arrays this one is static, so all instances share it.
     */
    static long InternalPrbOutCntReg[] = {
        0x5e8,
        0x5e8,
        0x5a0,
        0x5a0,
        0x5a0,
        0x5e8,
        0x5a0,
        0x5a0,
    };
    /**
     * Number of words read per probe per RAM read, which is also the number of table rows and file
     * lines per iteration; for index 0 that is 168 reads from each buffer register.
     */
    int RamDepth[] = {
        168,
        352,
        512,
        1024,
        1024,
        512,
        1024,
        1024,
    };
    /**
     * Raw sample words for probe A and probe B and the matching count words, reallocated on each
     * readRam call with RAM_DEPTH entries.
     */
    long PrbA[];
    long PrbB[];
    long usCnt[];
    /**
     * Taken from bit 0x100 of the control register on each read; it fills the last column of every
     * row.
     */
    String cycleCountUnit;
    String txtFileName;
    /**
     * Opened in DoRead, written by the worker loop and by updateTable, closed in cleanup; it stays
     * null if opening fails.
     */
    PrintWriter txtwriter = null;
    /**
     * True from execute until cleanup; the Cancel button's mouse listener reads it to decide
     * whether to restore the wait cursor.
     */
    boolean running = false;
    /**
     * Set by the Run and Read RAM handlers just before DoRead; runButtonClicked picks between
     * reset-and-wait and an immediate read in the worker loop.
     */
    int numIterations = 1;
    boolean loopForever = false;
    boolean runButtonClicked = false;
    /**
     * Set by setDefaults; when false, that probe's three state-name cells show "-".
     */
    boolean prbAPhyAEnabled = false;
    boolean prbBPhyAEnabled = false;
    /**
     * Set by Cancel, cleared at the start of each worker run, and read by the worker's state
     * listener to choose its final status text.
     */
    boolean operationCancelled;
    /**
     * Supplies the station base address that every register offset here is added to.
     */
    private PecProbeModeSettings parentForm = null;

    /**
     * The order of these calls matters: initComponents builds and nests the panels,
     * layoutComponents places them inside topPanel, and addListeners wires the buttons only once
     * every component exists.
     */
    public PecProbeOutputControl(PecProbeModeSettings parent) {
        super();
        parentForm = parent;
        initComponents();
        layoutComponents();
        addListeners();
        // The tables have exactly four rows, so the four labels fill column 0 of each one.
        for (int i = 0; i < outLabels.length; i++) {
            outputTableAModel.setValueAt(outLabels[i], i, 0);
            outputTableBModel.setValueAt(outLabels[i], i, 0);
        }
    }

    public void initializeForm(HashMap<String, PdeProbeBaseObj> setupMap, PdeDeviceProxy device, boolean enabled) {
        // When disabled, only the controls are turned off; device and the maps keep their previous
        // values, which are null on a first call, so refreshTab later returns early.
        if (!enabled) {
            this.setEnabled(enabled);
            return;
        }
        // Pick the state name tables for the device family
        this.device = device;
        String[][] tmp_phya_encoding, tmp_rx_state_name;
        // These four families use the draco tables; every other family falls back to the generic
        // tables.
        if ((device.getKey().getDeviceFamily() == PdeDeviceFamily.DracoDeviceFamily)
                || (device.getKey().getDeviceFamily() == PdeDeviceFamily.Draco2DeviceFamily)
                || (device.getKey().getDeviceFamily() == PdeDeviceFamily.CapellaDeviceFamily)
                || (device.getKey().getDeviceFamily() == PdeDeviceFamily.Capella2DeviceFamily)) {
            tmp_phya_encoding = draco_phya_encoding;
            tmp_rx_state_name = draco_rx_state_name;
        } else {
            tmp_phya_encoding = phya_encoding;
            tmp_rx_state_name = rx_state_name;
        }
        // Keys are hex strings parsed to numbers, so "30B" becomes key 779, which is how a 12-bit
        // field taken from a sample word is later looked up.
        StateEncodingMap = new HashMap<Long, String>();
        for (int i = 0; i < tmp_phya_encoding.length; i++) {
            StateEncodingMap.put(Long.parseLong(tmp_phya_encoding[i][0], 16), tmp_phya_encoding[i][1]);
        }
        RxStateMap = new HashMap<Long, String>();
        for (int i = 0; i < tmp_rx_state_name.length; i++) {
            RxStateMap.put(Long.parseLong(tmp_rx_state_name[i][0], 16), tmp_rx_state_name[i][1]);
        }
        SerdesPwrStateMap = new HashMap<Long, String>();
        for (int i = 0; i < serdes_pwr_state_name.length; i++) {
            SerdesPwrStateMap.put(Long.parseLong(serdes_pwr_state_name[i][0], 16), serdes_pwr_state_name[i][1]);
        }
        // The per-family register tables are indexed relative to the Deneb family
        int index = device.getKey().getDeviceFamily().ordinal() - PdeDeviceFamily.DenebDeviceFamily.ordinal();
        // The family ordinal must lie between Deneb's and Deneb's plus seven, otherwise these
        // array reads throw ArrayIndexOutOfBoundsException; the Deneb family itself gets index 0,
        // a depth of 168 and control offset 0x618.
        RAM_DEPTH = RamDepth[index];
        PRB_RAM_CTL_REG = PrbRamCtlRegs[index];
        PRB_A_BUF_RAM_REG = PrbABufRamReg[index];
        PRB_B_BUF_RAM_REG = PrbBBufRamReg[index];
        PRB_BUF_CNT_REG = PrbBufCntReg[index];
        INTERNAL_PRB_OUT_CNT_REG = InternalPrbOutCntReg[index];

        // Reads the trace path saved under the ProbeTraceFile setting, the same setting the Change
        // file name handler writes, so a chosen path carries over to later calls.
        Object savedFileName = PdeMgrFactory.getInstance().getAppSettingManager().
                getObjectByKey(PdeApplicationSettingMgr.ApplicationSettingType.ProbeTraceFile.toString());
        if (savedFileName == null) {
            //No trace file name saved yet: build a default one for this device.
            txtFileName = "probe_ram_data_" + Integer.toHexString(device.getKey().getChipDeviceId())
                    + "_" + device.getKey().getPciBus() + "_" + device.getKey().getPciSlot() + ".txt";
            // For a chip id of 0x8a on PCI bus 3, slot 0, the name is probe_ram_data_8a_3_0.txt,
            // which is then turned into an absolute path based on the working directory.
            File f = new File(txtFileName);
            txtFileName = f.getAbsolutePath();
        } else {
            // The cast requires that the saved setting be stored as a String.
            txtFileName = (String) savedFileName;
        }

        fileNameLabel.setText(txtFileName);
    }

    /** Initialize the components of the tab. */
    private void initComponents() {
        //set fonts
        noteLabel.setFont(UIConstants.MESSAGEBOX_STATUS_FONT);
        fileNameLabel.setFont(UIConstants.TABLE_DIRTY_FONT);
        //set foreground colors
        loopCheckBox.setForeground(UIConstants.DIM_GRAY);
        noteLabel.setForeground(UIConstants.INDIAN_RED);
        fileNameLabel.setForeground(UIConstants.DIM_GRAY);
        iterationLabel.setForeground(UIConstants.ROYAL_BLUE);
        iterationCountValueLabel.setForeground(UIConstants.RED);
        statusLabel.setForeground(UIConstants.ROYAL_BLUE);
        statusValueLabel.setForeground(UIConstants.RED);
        //set panel colors
        outputPanel.setBackground(UIConstants.WHITE);
        runPanel.setBackground(UIConstants.WHITE);
        loopCheckBox.setBackground(UIConstants.WHITE);
        saveInfoPanel.setBackground(UIConstants.WHITE);
        statusPanel.setBackground(UIConstants.WHITE);

        //set borders for panels
        Border insideBorder = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(UIConstants.LIGHT_GRAY),
                BorderFactory.createMatteBorder(5, 2, 20, 20, UIConstants.WHITE));
        // A 5-pixel white outer border surrounds a gray line and an inner white matte of 5 top, 2
        // left, 20 bottom and 20 right pixels.
        outputPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(UIConstants.WHITE, 5), insideBorder));
        runPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(UIConstants.LIGHT_GRAY), "Run", TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_JUSTIFICATION, font1, UIConstants.ROYAL_BLUE));
        saveInfoPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(UIConstants.LIGHT_GRAY),
                "Save RAM Output As", TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_JUSTIFICATION, font1, UIConstants.ROYAL_BLUE));

        // set the tables as the viewports for each scroll pane
        outputASelectsScrollPane.setViewportView(outputTableA);
        outputBSelectsScrollPane.setViewportView(outputTableB);

        // Layout Output Panel
        outputPanel.setLayout(new GridLayout(1, 2, 5, 0));
        // A 1 by 2 grid with a 5-pixel horizontal gap sets the A and B select panels side by side
        // at equal width.
        outputPanel.add(layoutCurrentOutputSelects(aTableLabel, outputTableA, outputASelectsScrollPane));
        outputPanel.add(layoutCurrentOutputSelects(bTableLabel, outputTableB, outputBSelectsScrollPane));

        // Layout Run Panel
        layoutRunPanel();

        //Set label alignment
        fileNameLabel.setHorizontalAlignment(SwingConstants.LEADING);

        // layout the save information panel for the txt file
        layoutSaveInfoPanel();

        // layout 2 components in the bottom section
        layoutBottomComponents();

        //Layout the form
        topScrollPane.setViewportView(topPanel);
        // The divider starts 270 pixels from the top, leaving the rest of the height to the status
        // row and the RAM output view.
        splitPane.setTopComponent(topScrollPane);
        splitPane.setBottomComponent(bottomPanel);
        splitPane.setDividerLocation(270);

        this.setLayout(new BorderLayout());
        this.add(splitPane, BorderLayout.CENTER);
    }

    /** Layout the current output select table(s).
     *   @param label    Label to use for the table.
     *   @param table    Table to layout.
     *   @param scrollPane   Scroll pane for the table.
     *   @return         Panel containing the properly laid out table */
    private JPanel layoutCurrentOutputSelects(JLabel label, JTable table, JScrollPane scrollPane) {
        // The panel is fixed at 300 by 90 pixels for both minimum and preferred size; with weightx
        // 1.0 and fill BOTH, its label row and table row stretch only across that width.
        JPanel panel = new JPanel();
        panel.setMinimumSize(new Dimension(300, 90));
        panel.setPreferredSize(new Dimension(300, 90));
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        panel.setLayout(gridbag);
        panel.setBackground(UIConstants.WHITE);
        table.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, UIConstants.LIGHT_SKY_BLUE));
        table.setGridColor(UIConstants.LIGHT_SKY_BLUE);
        table.setRowHeight(22);
        table.setFont(UIConstants.TABLE_HEADER_FONT);
        table.setForeground(UIConstants.DIM_GRAY);
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.anchor = GridBagConstraints.NORTHWEST;

        // create the panel for the table label
        JPanel labelPanel = new JPanel();
        labelPanel.setBackground(UIConstants.LIGHT_GRAY);
        label.setForeground(UIConstants.BLACK);
        label.setFont(UIConstants.TABLE_HEADER_FONT);
        label.setHorizontalTextPosition(JLabel.LEFT);
        labelPanel.add(label);
        // GridBagLayout copies the constraints when setConstraints is called, so reusing one
        // object and changing only gridy places the label in row 0 and the table in row 1 without
        // changing the earlier placement.
        constraints.fill = GridBagConstraints.BOTH;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.gridy = 0;
        gridbag.setConstraints(labelPanel, constraints);
        panel.add(labelPanel);
        constraints.gridy = 1;
        gridbag.setConstraints(table, constraints);
        panel.add(table);
        return panel;
    }

    /** Set the layout of the run panel. */
    private void layoutRunPanel() {
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        runPanel.setLayout(gridbag);
        // Row 1 holds the spinner and the times label, row 2 only the loop check box, and row 3
        // the Run and Cancel buttons.
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.insets = new Insets(0, 5, 2, 5);
        gridbag.setConstraints(numRunsSpinner, constraints);
        runPanel.add(numRunsSpinner);
        constraints.insets = new Insets(0, 0, 2, 5);
        constraints.gridwidth = GridBagConstraints.REMAINDER; //end row
        gridbag.setConstraints(timesLabel, constraints);
        runPanel.add(timesLabel);
        // The check box inherits gridwidth REMAINDER from the label, so it fills a row of its own.
        gridbag.setConstraints(loopCheckBox, constraints);
        runPanel.add(loopCheckBox);
        constraints.fill = GridBagConstraints.NONE;
        // RELATIVE makes Run the next-to-last cell so Cancel, with wider side insets, closes the
        // third row.
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        gridbag.setConstraints(runButton, constraints);
        runPanel.add(runButton);
        constraints.insets = new Insets(0, 15, 0, 25);
        constraints.gridwidth = GridBagConstraints.REMAINDER; //end row
        gridbag.setConstraints(cancelButton, constraints);
        runPanel.add(cancelButton);
    }

    /**
     * layout the save information panel.
     */
    private void layoutSaveInfoPanel() {
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        saveInfoPanel.setLayout(gridbag);
        // The three components stack in rows 0, 1 and 2, each anchored top-left with a 5-pixel gap
        // below.
        constraints.insets = new Insets(1, 1, 5, 1);
        constraints.anchor = GridBagConstraints.NORTHWEST;

        // noteLabel
        constraints.gridy = 0;
        constraints.weightx = 1.0;
        gridbag.setConstraints(noteLabel, constraints);
        saveInfoPanel.add(noteLabel);

        //fileNameLabel
        constraints.gridy = 1;
        constraints.weightx = 1.0;
        gridbag.setConstraints(fileNameLabel, constraints);
        saveInfoPanel.add(fileNameLabel);

        constraints.gridy = 2;
        gridbag.setConstraints(changeFileButton, constraints);
        saveInfoPanel.add(changeFileButton);
    }

    private void layoutBottomComponents() {

        // The status row runs left to right; the label of spaces only separates the iteration
        // count from the status message.
        statusPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
        statusPanel.add(iterationLabel);
        statusPanel.add(iterationCountValueLabel);
        statusPanel.add(new JLabel("                  "));
        statusPanel.add(statusLabel);
        statusPanel.add(statusValueLabel);

//Layout the bottom panel        
        bottomPanel.setLayout(new BorderLayout());
        bottomPanel.add(statusPanel, BorderLayout.NORTH);
        // The RAM output view takes all the bottom panel's space that the status row leaves.
        bottomPanel.add(ramOutput, BorderLayout.CENTER);
    }

    /** Set the layout of all components */
    private void layoutComponents() {
        // The output panel spans rows 0 to 3 in column 0 and the run panel spans rows 0 to 2 in
        // column 1; a white filler takes the rest of the row and the spare weight.
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        topPanel.setLayout(gridbag);

        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridheight = 4;
        constraints.weightx = 0.25;
        constraints.weighty = 0.25;
        gridbag.setConstraints(outputPanel, constraints);
        topPanel.add(outputPanel);

        constraints.gridheight = 3;
        gridbag.setConstraints(runPanel, constraints);
        topPanel.add(runPanel);

        JPanel dummyPanel = new JPanel();
        dummyPanel.setBackground(UIConstants.WHITE);
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.gridheight = 5;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridwidth = GridBagConstraints.REMAINDER; //end row
        gridbag.setConstraints(dummyPanel, constraints);
        topPanel.add(dummyPanel);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setBackground(UIConstants.WHITE);
        buttonPanel.add(resetButton);
        buttonPanel.add(readButton);
        // Placed explicitly at column 1, row 3, just below the run panel's three rows.
        constraints.gridx = 1;
        constraints.gridy = 3;
        constraints.gridheight = 1;
        constraints.weightx = 0.0;
        constraints.gridwidth = GridBagConstraints.RELATIVE; //next-to-last in row
        gridbag.setConstraints(buttonPanel, constraints);
        topPanel.add(buttonPanel);

        // Column 0, row 4 is the first free cell under the output panel's four rows.
        constraints.gridx = 0;
        constraints.gridy = 4;
        gridbag.setConstraints(saveInfoPanel, constraints);
        topPanel.add(saveInfoPanel);
    }

    /** Add listeners to all components */
    private void addListeners() {
        // Run copies the loop flag and run count, then sets runButtonClicked so each iteration
        // resets the RAM and waits for it to fill before reading.
        runButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                loopForever = loopCheckBox.isSelected();
                numIterations = (Integer) numRunsSpinner.getValue();
                runButtonClicked = true;
                DoRead();
            }
        });

        // Read RAM forces a single pass with runButtonClicked false, so the worker reads whatever
        // the RAM holds now without resetting it or waiting.
        readButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                loopForever = false;
                numIterations = 1;
                runButtonClicked = false;
                DoRead();
            }
        });

        // Runs on the event thread; a failure is only written to the log file, and the status
        // label is left unchanged.
        resetButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    resetRam();
                } catch (PdeRegisterAccessException e1) {
                    PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, e1);

                } catch (RemoteException e1) {
                    PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, e1);
                } catch (DeviceProxyException e1) {
                    PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, e1);
                }

            }
        });

        // The flag is set before cancel so the worker's state listener reports a user cancel;
        // cancel(true) interrupts the worker thread, which ends any Thread.sleep early, and the
        // loop stops at its next isCancelled check.
        cancelButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                operationCancelled = true;
                if (backgroundWorker != null) {
                    backgroundWorker.cancel(true);
                }
            }
        });

        // Show the default pointer over the cancel button while a run is busy
        cancelButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                PecProbeOutputControl.this.setCursor(Cursor.getDefaultCursor());
            }

            @Override
            public void mouseExited(MouseEvent e) {
                // The wait cursor comes back only while a run is active, since running is false
                // once cleanup has run.
                if (running) {
                    PecProbeOutputControl.this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                }
            }
        });


        // The run count means nothing in loop mode, so the spinner is disabled while the box is
        // checked.
        loopCheckBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                numRunsSpinner.setEnabled(!loopCheckBox.isSelected());
            }
        });

        changeFileButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                //Create a file chooser
                PdeFileChooser dlg = new PdeFileChooser();
                dlg.setAcceptAllFileFilterUsed(false);
                dlg.setDialogTitle("Save Trace");
                dlg.setFileFilter(new FileNameExtensionFilter("Trace file name (*.txt)", "txt"));

                // The dialog opens with no parent component; cancelling it leaves the current file
                // name unchanged.
                if (dlg.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
                    File file = dlg.getSelectedFile();
                    String fileName = file.getPath();
                    // The extension check is case-sensitive: "trace" becomes "trace.txt", and
                    // "trace.TXT" becomes "trace.TXT.txt".
                    if (!fileName.endsWith(".txt")) {
                        fileName += ".txt";
                    }
                    try {
                        txtFileName = fileName;
                        // The absolute path is both shown on the label and saved to the
                        // application settings, so the next initializeForm call picks it up.
                        txtFileName = new File(fileName).getAbsolutePath();
                        fileNameLabel.setText(txtFileName);
                        PdeMgrFactory.getInstance().getAppSettingManager().
                                insertObjectAtKey(PdeApplicationSettingMgr.ApplicationSettingType.ProbeTraceFile, txtFileName);
                    } catch (Exception ne) {
                        PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "Unable to save file.", ne);
                    }
                }
            }
        });
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Controls go off for the length of a run and come back on in cleanup; Cancel is the
        // reverse, usable only while the rest are off.
        super.setEnabled(enabled);
        this.cancelButton.setEnabled(!enabled);
        this.changeFileButton.setEnabled(enabled);
        this.loopCheckBox.setEnabled(enabled);
        // The spinner stays disabled while loop mode is checked, even when the panel is enabled.
        this.numRunsSpinner.setEnabled(enabled && (!this.loopCheckBox.isSelected()));
        this.readButton.setEnabled(enabled);
        this.resetButton.setEnabled(enabled);
        this.runButton.setEnabled(enabled);
    }

    /** Read and save the contents of the RAM to a text file */
    private void DoRead() {
        // A null, empty or whitespace-only name stops here with a warning, before any file is
        // opened or worker created.
        if ((txtFileName == null) || txtFileName.trim().equals("")) {
            PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.BOTH, "Please set a filename for your .txt file");
            return;
        }
        File txtFile = new File(txtFileName);
        int overwriteFile = JOptionPane.NO_OPTION;
        // Any answer other than Yes, including closing the dialog, returns before the existing
        // file is touched.
        if (txtFile.exists()) {
            overwriteFile = JOptionPane.showConfirmDialog(PecFormManager.getMgr().getMainApplicationForm(),
                    "The file " + txtFileName + " already exists. Would you like to overwrite the file?", "PDE", JOptionPane.YES_NO_OPTION);
            if (overwriteFile != JOptionPane.YES_OPTION) {
                return;
            }
        }
        try {
            // Passing false to FileWriter truncates the file, so each run starts the trace fresh.
            txtwriter = new PrintWriter(new FileWriter(txtFileName, false));
        } catch (IOException ex) {
            txtwriter = null;
            // With the writer left null, cleanup skips closing it, and no worker starts for this
            // attempt.
            PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.BOTH, "Unable to open " + txtFileName + ". Please ensure that the file is not in use by some other application.", ex);
            return;
        }

        // These fixed header lines come before any sample data; the header itself asks that the
        // file format stay unchanged.
        txtwriter.write("***Probe Mode Trace***");
        txtwriter.println();
        // PCI device id and revision are written as uppercase hex, so id 0x8a with revision 2
        // gives "Device:8A-2".
        txtwriter.write("Device:" + Integer.toHexString(device.getKey().getPciDeviceId()).toUpperCase()
                + "-" + Integer.toHexString(device.getKey().getPciRevision()).toUpperCase());
        txtwriter.println();
        txtwriter.write("+++++++++++++++++++++++++++++++++++WARNING!!!++++++++++++++++++++++++++++++++++");
        txtwriter.println();
        txtwriter.write("++++++++++++++++++++++DO NOT MODIFY THE FORMAT OF THIS FILE++++++++++++++++++++");
        txtwriter.println();
        txtwriter.write("------------------------------------------------------------------------------------------------------");
        txtwriter.println();
        // The column line ends in "\n" and println then adds a line separator, so an empty line
        // comes before the dashed line below it.
        txtwriter.write("Sample# PrbA_RAM_Reg_Values PrbA_Data PrbA_LTSSM_State PrbA_Rx_State_Name PrbA_Serdes_Pwr_State_Name "
                + "Sample# PrbB_RAM_Reg_Values PrbB_Data PrbB_LTSSM_State PrbB_Rx_State_Name PrbB_Serdes_Pwr_State_Name Cycle_Count Increment_Unit\n");
        txtwriter.println();
        txtwriter.write("------------------------------------------------------------------------------------------------------");
        txtwriter.println();

        // doInBackground runs the whole loop off the event thread; done runs on the event thread
        // after a normal finish, an exception or a cancel, and chooses its message only from
        // isCancelled.
        backgroundWorker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                backgroundWorkerDoWork();
                return null;
            }

            @Override
            protected void done() {
                String message = "";
                if (this.isCancelled()) {
                    message = "Operation stopped by the user!";
                } else {
                    message = "Run Complete!";
                }

                PecFormManager.getMgr().setStatusMessageBoxMessage(message);
                PecFormManager.getMgr().showStatusMessageBox(true, 1000);
                cleanup();
            }
        };

        // This listener fires on the event thread when the state becomes DONE, and it calls
        // cleanup as done does; the text it shows at the end comes from operationCancelled, not
        // from isCancelled.
        backgroundWorker.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getPropertyName().equalsIgnoreCase("state") && evt.getNewValue() == SwingWorker.StateValue.DONE) {
                    setStatus("Clearing registers...");
                    PecFormManager.getMgr().resetProgress();
                    cleanup();
                    if (operationCancelled) {
                        setStatus("Operation cancelled by user.");
                    } else {
                        setStatus("Run Complete!");
                    }
                }
            }
        });

        //clear all the rows of the table
        PecProbeOutputControl.this.ramOutput.tableModel.clearRows();

        // running is set before execute so the cursor logic already sees a busy state while the
        // worker starts.
        running = true;
        backgroundWorker.execute();
    }

    /** cleanup all */
    private void cleanup() {
        // Clears the run flags, closes the trace file and re-enables the controls; it is reached
        // from both done and the state listener, and closing an already closed writer has no
        // effect.
        running = false;
        runButtonClicked = false;
        if (txtwriter != null) {
            txtwriter.close();
        }
        setEnabled(true); // enable probe mode tab
    }

    public void refreshTab(List<String> values) {
        // Nothing changes before a device is set by initializeForm or while it is offline.
        if (device == null || device.getAccessMode() == PdeDeviceAccessMode.OFFLINE) {
            return;
        }
        setDefaults(values);
    }

    private void setDefaults(List<String> values) {
        // Only a list of exactly eight values is used: four for table A then four for table B; any
        // other size leaves both tables unchanged.
        if (values.size() != 8) {
            return;
        }

//Output A and Output B  
        int i = 0;
        // The first loop leaves i at 4, so the second loop places values 4 to 7 into rows 0 to 3
        // of table B.
        for (i = 0; ((i < 4) && (i < values.size())); i++) {
            outputTableAModel.setValueAt(values.get(i), i, 1);
        }
        for (int j = 0; ((j < 4) && (i < values.size())); j++) {
            outputTableB.setValueAt(values.get(i++), j, 1);
        }

//Probe A Phy Enabled?
        if (outputTableAModel.getValueAt(1, 1).toString().contains("PHY A")
                && outputTableAModel.getValueAt(3, 1).toString().startsWith("0")) {
            // Decoding for a probe is on only when its Module row (row 1) contains "PHY A" and its
            // Signal row (row 3) starts with "0"; a module value such as "HS0 PHY A Select" meets
            // the first test.
            prbAPhyAEnabled = true;
        } else {
            prbAPhyAEnabled = false;
        }

//Probe B Phy Enabled?
        if (outputTableBModel.getValueAt(1, 1).toString().contains("PHY A")
                && outputTableBModel.getValueAt(3, 1).toString().startsWith("0")) {
            prbBPhyAEnabled = true;
        } else {
            prbBPhyAEnabled = false;
        }

        ramOutput.setDefaultTableView();
    }

    private void backgroundWorkerDoWork() {
        // The flag is cleared on each new run, so a cancel from an earlier run does not carry
        // over.
        operationCancelled = false;
        // With no device the worker ends at once, and done and the state listener still run
        // cleanup.
        if (device == null) {
            return;
        }
        // Controls are turned off from the worker thread and turned back on by cleanup once the
        // run ends.
        this.setEnabled(false); // turn off probe mode tab's buttons

        try {
            int iteration = 1;
            int i = 1;
            if (!loopForever && runButtonClicked) {
                // Re-read from the spinner model so a fixed-count Run uses the spinner's current
                // value.
                numIterations = (Integer) numRunsSpinnerModel.getValue();
            }
            // In loop-forever mode i is never advanced, so the loop runs until cancelled
            while (i <= numIterations) {
                // Cancellation is checked once per iteration, before anything is written for it.
                if (backgroundWorker.isCancelled()) {
                    this.setStatus("Operation cancelled by user!");
                    break;
                }
                boolean ramFull = false;
                // Each iteration gets a numbered banner in the file, so the file keeps every
                // iteration while the table shows only the latest.
                txtwriter.println("\n-----------------------------------------------------------------------------------");
                txtwriter.println("Iteration - " + iteration);
                txtwriter.println("-----------------------------------------------------------------------------------\n");
                setIterationLabel(Integer.toString(iteration));

                if (runButtonClicked) {
                    // In Run mode the RAM is reset first, then the control register is polled
                    // until it reports full.
                    resetRam();
                    setStatus("Waiting for trigger...");
                    while (true) {
                        // This break leaves only the polling loop; ramFull is still false, so the
                        // pass reports no data and the outer loop then stops on its own cancel
                        // check.
                        if (backgroundWorker.isCancelled()) {
                            this.setStatus("Operation cancelled by user!");
                            break;
                        }

                        long reg = 0;
                        try {
                            // A failed read counts as 0, so polling goes on rather than ending the
                            // run.
                            reg = device.readMmapRegisterDirect(parentForm.getStationBaseAddress() + PRB_RAM_CTL_REG);
                        } catch (Exception e) {
                            reg = 0;
                        }
                        // 0xcccccccc has bit 31 set, so without this mapping that read value would
                        // be taken as RAM full.
                        if (reg == 0xcccccccc) {
                            reg = 0;
                        }
                        // Bit 31 is the full flag: a read of 0x80000102 ends polling, while
                        // 0x00000102 keeps it going.
                        if (((reg & 0x80000000L) >> 31) == 1) {
                            ramFull = true;
                        }
                        if (ramFull) {
                            this.setStatus("RAM full");
                            break;
                        }
                        try {
                            // Polls every 100 ms; an interrupt from cancel(true) wakes the sleep
                            // early and is swallowed, and the next check of isCancelled then ends
                            // the loop.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                    }
                } else {
                    // Read RAM mode skips the reset and the wait and reads whatever the RAM
                    // currently holds.
                    ramFull = true;
                }

                if (ramFull) {
                    this.setStatus("Reading RAM...");
                    readRam();
                    setIterationLabel(Integer.toString(iteration));
                } else {
                    this.setStatus("No Data in RAM...");
                    // The one-second pause after an empty pass happens only in fixed-count mode.
                    if (!loopForever) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                    }

                }
                
                // i limits the number of passes and moves only in fixed-count mode, while
                // iteration numbers the banners and label on every pass.
                if (!loopForever) {
                    i++;
                }
                iteration++;
            }

            // Reached both after the last pass and after a cancel break; the state listener
            // replaces this text once the worker finishes.
            this.setStatus("Run Complete");
        } catch (Exception ex) {
            // Any exception, including one from resetRam, ends the run; it is logged, and done
            // reports the run as complete because the worker was not cancelled.
            PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, ex);
        }

    }

    private void readRam() throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
        // Reads the control register once for the count unit, then makes three sweeps: probe A
        // buffer, probe B buffer and the count register, each read RAM_DEPTH times from the same
        // offset after the read pointer is set back to zero.
        int ptr = 0;
        long reg = 0;
        long value;
        // RAM data for probe A
        PrbA = new long[RAM_DEPTH];
        // RAM data for probe B
        PrbB = new long[RAM_DEPTH];
        // Cycle counts for probe A/B
        usCnt = new long[RAM_DEPTH];

        try {
            // Read RAM control register
            reg = device.readMmapRegisterDirect(parentForm.getStationBaseAddress() + PRB_RAM_CTL_REG);
            // Bit 8 picks the count unit: a control value of 0x104 gives "64ns" and 0x004 gives
            // "1us".
            value = reg & 0x100;
            if (value == 0x100) {
                cycleCountUnit = "64ns";
            } else {
                cycleCountUnit = "1us";
            }
            // Set RAM read pointers back to zeroes, and read RAM
            setStatus("Resetting read pointer");
            // The control value is written back with 0x04 added, keeping every other bit as it was
            // read.
            device.writeMmapRegister(parentForm.getStationBaseAddress() + PRB_RAM_CTL_REG, (reg | 0x04));

            // Read probe A 
            reg = 0;
            setStatus("Reading RAM for Probe OutA");
            for (ptr = 0; ptr < RAM_DEPTH; ptr++) {
                reg = device.readMmapRegisterDirect(parentForm.getStationBaseAddress() + PRB_A_BUF_RAM_REG);
                if (device.getKey().getDeviceFamily() == PdeDeviceFamily.DenebDeviceFamily) {
                    // For Deneb the two 16-bit halves are swapped: 0x12345678 becomes
                    // 0x123456781234 here, and its low 32 bits, 0x56781234, are what updateTable
                    // prints and decodes.
                    PrbA[ptr] = (reg << 16) | (reg >> 16);
                } else {
                    PrbA[ptr] = reg;
                }
            }
            // Reset read pointer to read probe B
            reg = device.readMmapRegisterDirect(parentForm.getStationBaseAddress() + PRB_RAM_CTL_REG);
            device.writeMmapRegister(parentForm.getStationBaseAddress() + PRB_RAM_CTL_REG, (reg | 0x04));

            // Read probe B 
            reg = 0;
            setStatus("Reading RAM for Probe OutB");
            for (ptr = 0; ptr < RAM_DEPTH; ptr++) {
                reg = device.readMmapRegisterDirect(parentForm.getStationBaseAddress() + PRB_B_BUF_RAM_REG);
                if (device.getKey().getDeviceFamily() == PdeDeviceFamily.DenebDeviceFamily) {
                    PrbB[ptr] = (reg << 16) | (reg >> 16);
                } else {
                    PrbB[ptr] = reg;
                }
            }
            setStatus("RAM Read ...Done");
            // Reset read pointer
            reg = device.readMmapRegisterDirect(parentForm.getStationBaseAddress() + PRB_RAM_CTL_REG);
            device.writeMmapRegister(parentForm.getStationBaseAddress() + PRB_RAM_CTL_REG, (reg | 0x04));

            //Read the Count Register
            reg = 0;
            setStatus("Reading RAM Count Register ");
            for (ptr = 0; ptr < RAM_DEPTH; ptr++) {
                    // Only the low 10 bits of each count word are shown later.
                    reg =device.readMmapRegisterDirect(parentForm.getStationBaseAddress() + PRB_BUF_CNT_REG);
                    if (device.getKey().getDeviceFamily() == PdeDeviceFamily.DenebDeviceFamily) {
                        usCnt[ptr] = (reg << 16) | (reg >> 16);
                    } else {
                        usCnt[ptr] = reg;
                    }
            }
            setStatus("Reading RAM Count Register... Done");
            // The table and file are updated only after all three arrays are full.
            updateTable();
        } catch (Exception ex) {
            // A failed read is logged and swallowed, so that pass adds no rows or file lines and
            // the worker moves on to its next iteration.
            Constants.LOGGER.log(Level.SEVERE, "Error", ex);
        }
    }

    private void setStatus(final String msg) {
        // invokeLater lets the worker thread post status text safely to the event thread, and the
        // updates show in the order they were posted.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                statusValueLabel.setText(msg);
            }
        });
    }

    private void setIterationLabel(final String msg) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                iterationCountValueLabel.setText(msg);
            }
        });

    }

    private void updateTable() {

        try {
        // invokeAndWait blocks the worker until every row is added and every file line written, so
        // the next readRam cannot replace the arrays midway.
        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                try {
                    int j;
                    int i;
                    j = 0;
                    //clear all the rows of the table
                    PecProbeOutputControl.this.ramOutput.tableModel.clearRows();
                    for (i = 0; i < PecProbeOutputControl.this.RAM_DEPTH; i++) {
                         j = 0;
                        // Twelve cells per row, in the same order as the column line written in
                        // DoRead.
                        String[] cells = new String[12];
                        cells[j++] = Integer.toString(i);
                        // The low 18 bits are printed as 5 hex digits, so a sample word of 0x1A301
                        // shows as "1A301".
                        cells[j++] = String.format("%05X", (PecProbeOutputControl.this.PrbA[i] & 0x3FFFF));
                        String encodingNameA = "-";
                        String rxNameA = "-";
                        String serdesPwrNameA = "-";
                        // Decoding splits the word into three fields: for 0x1A301, bits 0 to 11
                        // give 0x301 ("L0_Active"), bits 12 to 15 give 0xA ("N/A") and bits 16 to
                        // 17 give 1 ("P0s"); a code missing from its map leaves "-".
                        if (prbAPhyAEnabled) {
    //----Fill probe - A - PHY State Data                
                            long value = (PecProbeOutputControl.this.PrbA[i] & 0xFFF);
                            if (PecProbeOutputControl.this.StateEncodingMap.containsKey(value)) {
                                encodingNameA = PecProbeOutputControl.this.StateEncodingMap.get(value);
                            }
                            value = (PecProbeOutputControl.this.PrbA[i] & 0xF000) >> 12;
    //----Fill probe - A - RXSTATE Data                
                            if (PecProbeOutputControl.this.RxStateMap.containsKey(value)) {
                                rxNameA = PecProbeOutputControl.this.RxStateMap.get(value);
                            }
                            value = (PecProbeOutputControl.this.PrbA[i] & 0x30000) >> 16;
    //----Fill probe - A - PWRSTATE Data                
                            if (PecProbeOutputControl.this.SerdesPwrStateMap.containsKey(value)) {
                                serdesPwrNameA = PecProbeOutputControl.this.SerdesPwrStateMap.get(value);
                            }
                        }
                        cells[j++] = encodingNameA;
                        cells[j++] = rxNameA;
                        cells[j++] = serdesPwrNameA;
                        //----Fill probe - B - Sample#
                        cells[j++] = Integer.toString(i);
                        //----Fill probe - B - Data
                        cells[j++] = String.format("%05X", (PecProbeOutputControl.this.PrbB[i] & 0x3FFFF));
                        
                        //----Fill probe - B - PHY State Data
                        String encodingNameB = "-";
                        String rxNameB = "-";
                        String serdesPwrNameB = "-";
                        // Probe B uses the same three fields and maps, gated by its own flag from
                        // setDefaults.
                        if (prbBPhyAEnabled) {
                            long value = (PecProbeOutputControl.this.PrbB[i] & 0xFFF);
                            if (PecProbeOutputControl.this.StateEncodingMap.containsKey(value)) {
                                encodingNameB = PecProbeOutputControl.this.StateEncodingMap.get(value);
                            }
                            value = (PecProbeOutputControl.this.PrbB[i] & 0xF000) >> 12;

                            //----Fill probe - B - RXSTATE Data                
                            if (PecProbeOutputControl.this.RxStateMap.containsKey(value)) {
                                rxNameB = PecProbeOutputControl.this.RxStateMap.get(value);
                            }
                            //----Fill probe - B - PWRSTATE Data                
                            value = (PecProbeOutputControl.this.PrbB[i] & 0x30000) >> 16;
                            if (PecProbeOutputControl.this.SerdesPwrStateMap.containsKey(value)) {
                                serdesPwrNameB = PecProbeOutputControl.this.SerdesPwrStateMap.get(value);
                            }
                        }
                        cells[j++] = encodingNameB;
                        cells[j++] = rxNameB;
                        cells[j++] = serdesPwrNameB;    
                        //----Fill probe - B - Cycle count
                        cells[j++] = Long.toString((PecProbeOutputControl.this.usCnt[i] & 0x3FF));
                        //----Fill probe - B - Cycle count Unit
                        cells[j++] = PecProbeOutputControl.this.cycleCountUnit;

                        // Rows go to the on-screen table and lines go to the file in the same
                        // pass, so both hold the same samples.
                        PecProbeOutputControl.this.ramOutput.tableModel.addRow(cells);
                        // Each file line is the sample right-aligned to width 4, the full 32-bit
                        // word in 8 hex digits, the 18-bit data in 5, the state names padded to
                        // widths 20, 15 and 5, then the same for probe B, then the 10-bit count
                        // and its unit; sample 7 begins "   7".
                        PecProbeOutputControl.this.txtwriter.println(String.format("%1$4s", Integer.toString(i)) + PecProbeOutputControl.this.SPACER
                                + String.format("%08X", (PecProbeOutputControl.this.PrbA[i] & 0xFFFFFFFFL)) + PecProbeOutputControl.this.SPACER
                                + String.format("%05X", (PecProbeOutputControl.this.PrbA[i] & 0x3FFFF)) + PecProbeOutputControl.this.SPACER
                                + String.format("%1$20s", encodingNameA) + String.format("%1$15s", rxNameA) + PecProbeOutputControl.this.SPACER
                                + String.format("%1$5s", serdesPwrNameA) + PecProbeOutputControl.this.SPACER + String.format("%1$4s", Integer.toString(i))
                                + PecProbeOutputControl.this.SPACER + String.format("%08X", (PecProbeOutputControl.this.PrbB[i] & 0xFFFFFFFFL))
                                + PecProbeOutputControl.this.SPACER + String.format("%05X", (PecProbeOutputControl.this.PrbB[i] & 0x3FFFF))
                                + PecProbeOutputControl.this.SPACER + String.format("%1$20s", encodingNameB) + String.format("%1$15s", rxNameB)
                                + PecProbeOutputControl.this.SPACER +String.format("%1$5s",serdesPwrNameB) + PecProbeOutputControl.this.SPACER 
                                + Long.toString((PecProbeOutputControl.this.usCnt[i] & 0x3FF))
                                + PecProbeOutputControl.this.SPACER + PecProbeOutputControl.this.cycleCountUnit
                                );
                    }
                    // Clears any selection so no row stays highlighted after the refill.
                    PecProbeOutputControl.this.ramOutput.table.clearSelection();
                } catch (Exception ex) {
                    Constants.LOGGER.log(Level.SEVERE, "Error", ex);
                }
            }
        });
        } catch (InterruptedException ie) {
            // Restores the interrupt flag that invokeAndWait cleared so the worker thread can
            // still see it.
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException ite) {
            // The runnable catches its own exceptions, so this reports only errors thrown outside
            // it.
            Constants.LOGGER.log(Level.SEVERE, "Error", ite);
        }
    }

    private void resetRam() throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
        // Read-modify-write on two registers: bit 0x02 is added to the control register and bit
        // 0x0200 to the internal probe-out register, keeping all other bits; used by the Reset RAM
        // button and before each Run iteration.
        long reg = device.readMmapRegisterDirect(parentForm.getStationBaseAddress() + PRB_RAM_CTL_REG); // Read probe RAM control register
        reg |= 0x02;
        device.writeMmapRegister(parentForm.getStationBaseAddress() + PRB_RAM_CTL_REG, (reg));

        // Enable Internal Probe Out mode
        reg = device.readMmapRegisterDirect(parentForm.getStationBaseAddress() + INTERNAL_PRB_OUT_CNT_REG);
        reg |= 0x0200;
        device.writeMmapRegister(parentForm.getStationBaseAddress() + INTERNAL_PRB_OUT_CNT_REG, (reg));
    }

    /**
     * Row labels for both select tables; setDefaults tests rows 1 ("Module") and 3 ("Signal").
     */
    String outLabels[] = {// Output Select Table
        "Station/ VCORE", "Module", "Port", "Signal"
    };
    /**
     * Each entry pairs a display label with a control name.
     */
    private String sirius_signal_port_sels[][] = {
        // Output Selects Mapping Table Structures/Arrays		
        {"HS0 PHY A Select", "hs0phySelANumericUpDown"},
        {"HS0 PHY B Select", "hs0phySelBNumericUpDown"},
        {"HS0 DLL A Select", "hs0dllSelANumericUpDown"},
        {"HS0 ACCM A Select", "hs0accmSelANumericUpDown"},
        {"HS1 PHY A Select", "hs1phySelANumericUpDown"},
        {"HS1 PHY B Select", "hs1phySelBNumericUpDown"},
        {"HS1 DLL B Select", "hs1dllSelANumericUpDown"},
        {"HS1 ACCM A Select", "hs1accmSelANumericUpDown"},
        {"SOPS A Select", "sopsSelANumericUpDown"},
        {"SOPS B Select", "sopsSelBNumericUpDown"},
        {"TIC A Select", "ticSelANumericUpDown"},
        {"TIC B Select", "ticSelBNumericUpDown"},
        {"TEC SCH A Select", "tecSchSelANumericUpDown"},
        {"TEC SCH B Select", "tecSchSelBNumericUpDown"},
        {"TEC RDR A Select", "tecRdrSelANumericUpDown"},
        {"TEC RDR B Select", "tecRdrSelBNumericUpDown"},
        {"INCH A Select", "inchSelANumericUpDown"},
        {"INCH B Select", "inchSelBNumericUpDown"},
        {"RCLK 0 Output A Select", "rclk0SelANumericUpDown"},
        {"RCLK 1 Output A Select", "rclk1SelANumericUpDown"},
        {"RCLK 2 Output A Select", "rclk2SelANumericUpDown"},
        {"RCLK 3 Output A Select", "rclk3SelANumericUpDown"},
        {"TEC SQM A Select", "tecSqmSelANumericUpDown"},
        {"TEC SQM B Select", "tecSqmSelBNumericUpDown"},
        {"TIC DMA A Select", "ticdmaSelANumericUpDown"},
        {"TIC DMA B Select", "ticdmaSelBNumericUpDown"},
        {"HS0 PHY A Port Select", "hs0phyPortSelANumericUpDown"},
        {"HS0 PHY B Port Select", "hs0phyPortSelBNumericUpDown"},
        {"HS0 DLL A Port Select", "hs0dllPortSelANumericUpDown"},
        {"HS0 ACCM A Port Select", "hs0accmPortSelANumericUpDown"},
        {"HS1 PHY A Port Select", "hs1phyPortSelANumericUpDown"},
        {"HS1 PHY B Port Select", "hs1phyPortSelBNumericUpDown"},
        {"HS1 DLL A Port Select", "hs1dllPortSelANumericUpDown"},
        {"HS1 ACCM A Port Select", "hs0accmPortSelANumericUpDown"},
        {"SOPS A Port Select", "sopsPortSelANumericUpDown"},
        {"SOPS B Port Select", "sopsPortSelBNumericUpDown"},
        {"TIC A Port Select", "ticPortSelANumericUpDown"},
        {"TIC B Port Select", "ticPortSelBNumericUpDown"},
        {"TEC SCH A Port Select", "tecSchPortSelANumericUpDown"},
        {"TEC SCH B Port Select", "tecSchPortSelANumericUpDown"},
        {"TEC RDR A Port Select", "tecRdrPortSelANumericUpDown"},
        {"TEC RDR B Port Select", "tecRdrPortSelBNumericUpDown"},
        {"INCH A Port Select", "inchPortSelANumericUpDown"},
        {"INCH B Port Select", "inchPortSelBNumericUpDown"},
        {"TEC SQM A Port Select", "tecSqmPortSelANumericUpDown"},
        {"TEC SQM B Port Select", "tecSqmPortSelBNumericUpDown"},
        {"CHIME Output A", "chimeSelANumericUpDown"},
        {"CHIME Output B", "chimeSelBNumericUpDown"},
        {"RESET Output A", "resetSelANumericUpDown"},
        {"RESET Output B", "resetSelBNumericUpDown"},
        {"EEPROM Output A", "eepSelANumericUpDown"},
        {"I2C Output A", "i2cSelANumericUpDown"},
        {"SHPC Output A", "shpcSelANumericUpDown"},
        {"SHPC Output B", "shpcSelBNumericUpDown"}
    };
    /**
     * Keys are three hex digits matched against bits 0 to 11 of a sample word; not every 12-bit
     * code is listed, and any code missing here shows as "-".
     */
    private String phya_encoding[][] = {
        {"000", "DET_Quiet"},
        {"001", "DET_Active"},
        {"002", "DET_Rate"},
        {"003", "DET_Wait12"},
        {"004", "DET_P1_Req"},
        {"005", "DET_Donest"},
        {"006", "DET_P0_Req"},
        {"007", "DET_RateOK"},
        {"100", "POL_Idle"},
        {"101", "POL_P0_Req"},
        {"103", "POL_Active"},
        {"106", "POL_Done"},
        {"107", "POL_Cfg"},
        {"10A", "POL_TxEIOS"},
        {"10B", "POL_Compl"},
        {"10E", "POL_Eidle"},
        {"10F", "POL_Speed"},
        {"200", "CFG_Idle"},
        {"201", "CFG_LW_Start_dn"},
        {"202", "CFG_LN_Wait_dn"},
        {"203", "CFG_LW_Accpt_dn"},
        {"204", "CFG_Tx_idle"},
        {"206", "CFG_LN_Accpt_dn"},
        {"207", "CFG_Complete_dn"},
        {"208", "CFG_LN_Wait_up"},
        {"20C", "CFG_LN_Accpt_up"},
        {"20E", "CFG_Done_st"},
        {"210", "CFG_LW_Start_up"},
        {"211", "CFG_XlnkArb_won_"},
        {"212", "CFG_TxEIEOS"},
        {"218", "CFG_LW_Accpt_up"},
        {"21C", "CFG_Complete_up"},
        {"300", "L0_Idle"},
        {"301", "L0_Active"},
        {"302", "L0_L0s"},
        {"303", "L0_TxEIOS"},
        {"307", "L0_L1"},
        {"309", "L0_Recovery"},
        {"30B", "L0_L2"},
        {"30D", "L0_ActRec"},
        {"400", "REC_Idle"},
        {"401", "REC_RcvrLock"},
        {"402", "REC_TxEIOS"},
        {"403", "REC_RcvrCfg"},
        {"407", "REC_Speed"},
        {"408", "REC_TxEIEOS"},
        {"409", "REC_Reset"},
        {"40A", "REC_Disable"},
        {"40B", "REC_TxIdle"},
        {"40C", "REC_ErrCfg"},
        {"40E", "REC_ErrDet"},
        {"500", "LB_Idle"},
        {"501", "LB_Entry"},
        {"502", "LB_SlvEntry"},
        {"504", "LB_MstEntry"},
        {"506", "LB_TxEIOS"},
        {"509", "LB_ActMst"},
        {"50A", "LB_ActSlv"},
        {"50B", "LB_Exit"},
        {"50C", "LB_Speed"},
        {"50F", "LB_Eidle"},
        {"600", "HR_Idle"},
        {"601", "HR_Dir"},
        {"602", "HR_Rcv"},
        {"603", "HR_Tx"},
        {"606", "HR_RcvWait"},
        {"700", "DIS_Idle"},
        {"701", "DIS_TxTS1"},
        {"703", "DIS_TxEIOS"},
        {"704", "DIS_Done"},
        {"706", "DIS_P1_Req"},
        {"707", "DIS_WaitEIOS"},
        {"800", "LP_Idle"},
        {"801", "LP_L0sEntry"},
        {"802", "LP_L0sIdle"},
        {"803", "LP_L0sTxFTS"},
        {"804", "LP_L0sTxSKP"},
        {"80A", "LP_L0sTxEIE"},
        {"905", "LP_L1RxEIOS"},
        {"906", "LP_L1Idle"},
        {"A07", "LP_L2RxEIOS"},
        {"A08", "LP_L2Idle"},};
    /**
     * All sixteen values of the 4-bit field from bits 12 to 15 are listed, so every sample gets a
     * name whenever decoding is on.
     */
    private String rx_state_name[][] = {
        {"0", "RX_Idle"},
        {"1", "RX_L0_ST"},
        {"2", "RX_L0s_fts"},
        {"3", "RX_L0s_idle"},
        {"4", "RX_L1_rec"},
        {"5", "RX_L1"},
        {"6", "N/A"},
        {"7", "N/A"},
        {"8", "RX_Poll_act"},
        {"9", "N/A"},
        {"A", "N/A"},
        {"B", "N/A"},
        {"C", "RX_Poll_Cfg"},
        {"D", "N/A"},
        {"E", "RX_Config"},
        {"F", "RX_Cfg_Cmpl"},};
    /**
     * All four values of the 2-bit field from bits 16 to 17 are listed.
     */
    private String serdes_pwr_state_name[][] = {
        {"0", "P0"},
        {"1", "P0s"},
        {"2", "P1"},
        {"3", "P2"},};
    /**
     * Used instead of phya_encoding for the four families named in initializeForm; entries are
     * looked up by value, so their order does not matter, and a repeated key would keep only its
     * last name.
     */
    private String draco_phya_encoding[][] = {
        {"000", "DET_Quiet"},
        {"001", "DET_Active"},
        {"002", "DET_Rate"},
        {"003", "DET_Wait12"},
        {"004", "DET_P1_Req"},
        {"005", "DET_Donest"},
        {"006", "DET_P0_Req"},
        {"007", "DET_RateOK"},
        {"009", "DET_SpcOp"},
        {"100", "POL_Idle"},
        {"101", "POL_P0_Req"},
        {"103", "POL_Active"},
        {"106", "POL_Done"},
        {"107", "POL_Cfg"},
        {"10A", "POL_TxEIOS"},
        {"10B", "POL_Compl"},
        {"10E", "POL_EIdle"},
        {"10F", "POL_Speed"},
        {"200", "CFG_Idle"},
        {"201", "CFG_LW_Start_dn"},
        {"202", "CFG_LN_Wait_dn"},
        {"203", "CFG_LW_Accpt_dn"},
        {"204", "CFG_TxIdle"},
        {"206", "CFG_LN_Accpt_dn"},
        {"207", "CFG_Complete_dn"},
        {"208", "CFG_LN_Wait_up"},
        {"20C", "CFG_LN_Accpt_up"},
        {"20E", "CFG_Done_st"},
        {"210", "CFG_LW_Start_up"},
        {"211", "CFG_XlnkArb_won"},
        {"218", "CFG_LW_Accpt_up"},
        {"21C", "CFG_Complete_up"},
        {"214", "CFG_TxSDSM"},
        {"300", "L0_Idle"},
        {"301", "L0_Active"},
        {"302", "L0_L0s"},
        {"303", "L0_TxEIOS"},
        {"307", "L0_L1"},
        {"309", "L0_Recovery"},
        {"30B", "L0_L2"},
        {"30D", "L0_ActRec"},
        {"305", "L0_LDWait"},
        {"304", "L0_LinkDown"},
        {"400", "REC_Idle"},
        {"401", "REC_RcvrLock"},
        {"402", "REC_TxEIOS"},
        {"403", "REC_RcvrCfg"},
        {"407", "REC_Speed"},
        {"408", "REC_TxEIEOS"},
        {"409", "REC_Reset"},
        {"40A", "REC_Disable"},
        {"40B", "REC_TxIdle"},
        {"40C", "REC_ErrCfg"},
        {"40E", "REC_ErrDet"},
        {"40D", "REC_TxSDSM"},
        {"40F", "REC_Lpback"},
        {"411", "REC_EqUpPh0"},
        {"418", "REC_EqUpPh2"},
        {"419", "REC_EqUpPh1"},
        {"410", "REC_EqUpPh3"},
        {"405", "REC_EqDnPh1"},
        {"415", "REC_EqDnPh2"},
        {"417", "REC_EqDnPh3"},
        {"41F", "REC_MyEqPh"},
        {"500", "LB_Idle"},
        {"501", "LB_Entry"},
        {"502", "LB_SlvEntry"},
        {"504", "LB_MstEntry"},
        {"506", "LB_TxEIOS"},
        {"509", "LB_ActMst"},
        {"50A", "LB_ActSlv"},
        {"50B", "LB_ExitSt"},
        {"50C", "LB_Speed"},
        {"50F", "LB_Eidle"},
        {"600", "HR_Idle"},
        {"601", "HR_Dir"},
        {"602", "HR_Rcv"},
        {"603", "HR_Tx"},
        {"605", "HR_TxEIEOS"},
        {"606", "HR_RcvWait"},
        {"700", "DIS_Idle"},
        {"701", "DIS_TxTS1"},
        {"703", "DIS_TxEIOS"},
        {"704", "DIS_Done"},
        {"706", "DIS_P1_Req"},
        {"707", "DIS_WaitEIOS"},
        {"709", "DIS_TxEIEOS"},
        {"70E", "DIS_RateOk"},
        {"70F", "DIS_Rate"},
        {"800", "LP_Idle"},
        {"801", "LP_L0sEntry"},
        {"802", "LP_L0sIdle"},
        {"803", "LP_L0sTxFTS"},
        {"804", "LP_L0sTxSKP"},
        {"80A", "LP_L0sTxEIE"},
        {"80C", "LP_L0sTxSDSM"},
        {"805", "LP_L1RxEIOS"},
        {"806", "LP_L1Idle"},
        {"808", "LP_L2RxEIOS"},
        {"809", "LP_L2Rate"},
        {"80D", "LP_L2RateOk"},
        {"80F", "LP_L2Idle"}
    };
    /**
     * Same sixteen codes as rx_state_name, with names for 6 and 7; used for the same four families
     * as draco_phya_encoding.
     */
    String draco_rx_state_name[][] = {
        {"0", "RX_Idle"},
        {"1", "RX_L0_ST"},
        {"2", "RX_L0s_fts"},
        {"3", "RX_L0s_idle"},
        {"4", "RX_L1_rec"},
        {"5", "RX_L1"},
        {"6", "RX_RecSpd"},
        {"7", "RX_WaitEidl"},
        {"8", "RX_Poll_act"},
        {"9", "N/A"},
        {"A", "N/A"},
        {"B", "N/A"},
        {"C", "RX_Poll_Cfg"},
        {"D", "N/A"},
        {"E", "RX_Config"},
        {"F", "RX_Cfg_Cmpl"},};
}
