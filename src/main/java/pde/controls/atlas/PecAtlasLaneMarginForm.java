/*
 * Drives lane margining on a link between an upstream and a downstream margin control device and
 * shows the measured eye. initializeForm must run first: it builds both devices, trims the
 * receiver list by retimer count, fills the lane list from the wider link width and enables the
 * form. Start launches a SwingWorker that appends a header to the output text file, then sweeps
 * the chosen lanes and receivers. For each pair, marginLane steps timing and voltage, then appends
 * a table row on the event thread and a text line to the file. Selecting a table row plots that
 * row's eye against the margin capability limits.
 */
package pde.controls.atlas;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.rmi.RemoteException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import pde.Constants;
import pde.UIConstants;
import pde.controls.PdeFileChooser;
import pde.controls.PecFormManager;
import pde.controls.PecNumericTextField;
import pde.controls.PecUserFormControl;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeDeviceProxy;
import pde.device.lib.atlas.Gen4MarginCapability;
import pde.device.lib.atlas.Gen4MarginControlDevice;
import pde.editor.PexDeviceEditor;
import pde.manager.PdeMgrFactory;
import pde.utilities.PdeException;
import pde.utilities.PdeIllegalDeviceKeySettingException;
import pde.utilities.PdeLogHandler;

/**
 * Form for lane margining of a link and showing the measured eye.
 * 
 */
public class PecAtlasLaneMarginForm extends PecUserFormControl
{
  private static final long serialVersionUID = 3646041764344347119L;

  private JPanel          setupPanel          = new JPanel();
  private JPanel          inputPanel          = new JPanel();
  private JLabel          laneLabel           = new JLabel("Lane Number: ");
  private JComboBox<Integer> laneComboBox        = new JComboBox<>();
  private JLabel          receiverLabel       = new JLabel("Target Receiver: ");
  /**
   * Starts with every RECEIVER constant. initComponents drops BCAST, initializeForm drops more
   * entries by retimer count, and the sweep walks whatever remains by index.
   */
  private JComboBox<Gen4MarginControlDevice.RECEIVER> receiverComboBox    = new JComboBox<>(Gen4MarginControlDevice.RECEIVER.values());
  private JLabel          timingStepsLabel    = new JLabel("Timing steps to stop: ");
  private PecNumericTextField timingStepsField = new PecNumericTextField();
  private JLabel          voltageStepsLabel   = new JLabel("Voltage steps to stop:");
  private PecNumericTextField voltageStepsField = new PecNumericTextField();
  private JLabel          errorThresholdLabel  = new JLabel("Error threshold: ");
  private PecNumericTextField errorThresholdField = new PecNumericTextField();
  private JLabel          dwellTimeLabel      = new JLabel("Dwell time (seconds): ");
  private PecNumericTextField dwellTimeField      = new PecNumericTextField();
  private JCheckBox       runAllLanesCheckBox   = new JCheckBox("Measure eye on all lanes");
  private JCheckBox       runAllReceiversCheckBox = new JCheckBox("Measure eye on all receivers");
  private JButton         runBtn              = new JButton("Start");
  private JButton         cancelBtn           = new JButton("Cancel");

  // Graph view
  private PecAtlasRetimerView  retimerViewPanel = new PecAtlasRetimerView();

  // Output panel 
  private JPanel           outPanel         = new JPanel();
  private JSplitPane       splitPane        = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
  private JPanel           tablePanel       = new JPanel();
  private JScrollPane      tableScrlPane    = new JScrollPane();
  /**
   * Rows are written only by code. Refusing edits keeps the cells in the form the selection
   * listener parses back into numbers.
   */
  private DefaultTableModel tableModel       = new DefaultTableModel()
  {
    @Override
    public boolean isCellEditable(int row, int column)
    {
      return false;
    }
  };
  private JTable            outputTable     = new JTable(tableModel);
  
  JPanel                    fileInfoPanel   = new JPanel();
  private JLabel            fileNameLabel   = new JLabel("Output file: ");
  private JTextField        fileNameField   = new JTextField();
  private JButton           fileSelectButton   = new JButton("Browse");
  /**
   * Absolute path of the text file every run appends to. It is set by initializeForm and by the
   * Browse button, and read on the worker thread.
   */
  private String            outputFileName  = null;

  private ChartPanel        chartPanel;
  private JFreeChart        serdesChart;
  /**
   * Font of the caption that drawGraph places on the plot.
   */
  private Font              annotationFont = UIConstants.SERDES_EYE_PLOT_ANNOTATION_FONT;
  /**
   * Pixel height given to the output table header.
   */
  private int HEADER_HEIGHT = 40;

  /**
   * Worker of the latest Start. The Cancel button cancels it, and the worker's own loops poll its
   * cancelled flag.
   */
  private SwingWorker<Void, Void> marginWorker = null;
  
  /**
   * Shared by the chart and drawGraph. It holds the eye series and the capability series of the
   * row last selected.
   */
  private XYSeriesCollection dataset = new XYSeriesCollection();
  
  /**
   * Column indexes into tableModel. They follow the addColumn order in initComponents and the
   * element order of the row array built in marginLane.
   */
  private final int           RCVR_COL = 0;       
  private final int           LANE_COL = 1;
  private final int           CAP_LEFT_COL = 2;
  private final int           CAP_RIGHT_COL = 3;       
  private final int           CAP_UP_COL = 4;
  private final int           CAP_DOWN_COL = 5;       
  private final int           EYE_LEFT_COL = 6;
  private final int           EYE_RIGHT_COL = 7;       
  private final int           EYE_WIDTH_COL = 8;
  private final int           EYE_UP_COL = 9;
  private final int           EYE_DOWN_COL = 10;       
  private final int           EYE_HEIGHT_COL = 11;
 
  /**
   * Input bounds of the timing-steps field; the minimum is also its default value.
   */
  private final int MIN_TIMING_STEP = 6;
  private final int MAX_TIMING_STEP = 63;

  /**
   * Input bounds of the voltage-steps field; again the minimum is the default.
   */
  private final int MIN_VOLTAGE_STEP = 32;
  private final int MAX_VOLTAGE_STEP = 127;

  /**
   * Input bounds of the error-threshold field, whose default is 4.
   */
  private final int MIN_ERROR_THRESHOLD = 0;
  private final int MAX_ERROR_THRESHOLD = 63;
  
  /**
   * Built in initializeForm. RxF is margined through downstreamDevice and every other receiver
   * through upstreamDevice. Both must report margin-ready before a lane is measured.
   */
  private Gen4MarginControlDevice upstreamDevice = null;
  private Gen4MarginControlDevice downstreamDevice = null;
  
  /**
   * Set at each Start when either sweep box is ticked. Readiness failures and completion notices
   * then go only to the progress message instead of the log.
   */
  private boolean supressPopupMessages = false;
  
  /**
   * Builds, lays out and wires the widgets, then disables every input and button. The form stays
   * inert until initializeForm enables it.
   */
  public PecAtlasLaneMarginForm()
  {
    initComponents();
    layoutComponents();
    addActionListeners();
    setEnabled(false);
  }
  
  /**
   * Prepares the form for one link. offlineData must be a list whose first two entries are the
   * upstream and downstream device keys; key itself opens the upstream proxy. Both proxies are
   * opened in REMOTE mode whatever devMode holds. If neither side reports an active lane, an error
   * is logged, Start and Cancel are disabled, and the method returns before the output path is set
   * and before the form is enabled.
   */
  public void initializeForm(PdeDeviceKey key, PdeDevice.PdeDeviceAccessMode devMode, Object offlineData)
    throws DeviceProxyException, PdeIllegalDeviceKeySettingException
  {
    deviceMode = devMode;
    
    // A list with fewer than two entries throws on the get calls below.
    ArrayList<PdeDeviceKey> formData = (ArrayList<PdeDeviceKey>)offlineData;
    PdeDeviceKey upstreamDevKey = formData.get(0);
    PdeDeviceKey downstreamDevKey = formData.get(1);
    deviceProxy = PdeMgrFactory.getInstance().getDeviceManager().getDevice(key,
                                                                       PdeDevice.PdeDeviceAccessMode.REMOTE);
    PdeDeviceProxy downstreamProxy = PdeMgrFactory.getInstance().getDeviceManager().getDevice(downstreamDevKey,
        PdeDevice.PdeDeviceAccessMode.REMOTE);
    // On a bad key setting the stack trace is printed, and a device that failed to build keeps its
    // previous value, null on first use.
    try 
    {
      upstreamDevice = new Gen4MarginControlDevice(deviceProxy, upstreamDevKey);
      downstreamDevice = new Gen4MarginControlDevice(downstreamProxy, downstreamDevKey);
    } 
    catch (PdeIllegalDeviceKeySettingException e) 
    {
      e.printStackTrace();
    }
    retimerViewPanel.initGraph(upstreamDevice, downstreamDevice);
    
    int linkWidth = 0;
    int linkWidthUp = 0;
    int linkWidthDown = 0;
    
    // setup lane margin component.
    if (deviceProxy != null)
    {
      // With one retimer, RxD and RxE are removed; with none, RxB through RxE are removed.
      // removeItem on an item already gone does nothing.
      int numRetimers = upstreamDevice.getNumRetimers();
      if(numRetimers == 1) 
      {
        receiverComboBox.removeItem(Gen4MarginControlDevice.RECEIVER.RxE);
        receiverComboBox.removeItem(Gen4MarginControlDevice.RECEIVER.RxD);
      }
      
      if(numRetimers == 0) 
      {
        receiverComboBox.removeItem(Gen4MarginControlDevice.RECEIVER.RxE);
        receiverComboBox.removeItem(Gen4MarginControlDevice.RECEIVER.RxD);
        receiverComboBox.removeItem(Gen4MarginControlDevice.RECEIVER.RxC);
        receiverComboBox.removeItem(Gen4MarginControlDevice.RECEIVER.RxB);
      }
      
      // Clears lanes left from an earlier initialization so the list is rebuilt from the current
      // link width.
      int itemCount = laneComboBox.getItemCount();
      if(itemCount > 0)
        laneComboBox.removeAllItems();
      
      // Populate the lanes present on link which are active.
      linkWidthUp = upstreamDevice.getLinkWidth();
      linkWidthDown = downstreamDevice.getLinkWidth();
      // The wider side wins: an upstream width of 4 and a downstream width of 8 give lanes 0
      // through 7.
      linkWidth = (linkWidthUp > linkWidthDown) ? linkWidthUp : linkWidthDown;
      if(linkWidth <= 0)
      {
        PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH,
                                "Link has no active lanes.");
        runBtn.setEnabled(false);
        cancelBtn.setEnabled(false);
        return;
      }
      PdeLogHandler.log(Level.INFO,
          PdeLogHandler.LoggerMode.FILE,
          "Link width is " + linkWidth);
      
      for(int link = 0; link < linkWidth; link++)
        laneComboBox.addItem(link);
    }
    // A path already in the field is kept across re-initialization. Otherwise the default name is
    // resolved against the working directory, so a working directory D gives
    // D/lane_margin_data.txt.
    String txtFileName = "lane_margin_data.txt";
    if(fileNameField.getText().trim().length() > 0) 
      txtFileName = fileNameField.getText().trim();
    File outFile = new File(txtFileName);
    outputFileName = outFile.getAbsolutePath();
    fileNameField.setText(outputFileName);

    // Cancel stays off until a run starts; setTestOver switches it on.
    setEnabled(true);
    cancelBtn.setEnabled(false);    
  }

  /**
   * Sets borders, colours, input formats, ranges and defaults, the table columns and renderer, and
   * the chart panel. layoutComponents places chartPanel, so this must run before it.
   */
  private void initComponents()
  {
    Border outsideBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
    Border insideBorderTopPanel = BorderFactory
        .createTitledBorder(BorderFactory
            .createLineBorder(UIConstants.GRAY),"Setup Test", TitledBorder.LEFT,
            TitledBorder.DEFAULT_POSITION, UIConstants.AHB_TITLE_FONT, UIConstants.BLUE);
    setupPanel.setBorder(BorderFactory.createCompoundBorder(outsideBorder,
                                                             insideBorderTopPanel));
    Border insideBorderOutPanel = BorderFactory
        .createTitledBorder(BorderFactory
            .createLineBorder(UIConstants.GRAY),"Lane Margin Measurements", TitledBorder.LEFT,TitledBorder.DEFAULT_POSITION, UIConstants.AHB_TITLE_FONT,
            UIConstants.BLUE);
    outPanel.setBorder(BorderFactory.createCompoundBorder(outsideBorder,
        insideBorderOutPanel));

    // Fill the background.
    setupPanel.setBackground(UIConstants.WHITE);
    outPanel.setBackground(UIConstants.WHITE);
    fileInfoPanel.setBackground(UIConstants.WHITE);
    fileNameField.setBackground(UIConstants.WHITE);
    runAllLanesCheckBox.setBackground(UIConstants.WHITE);
    runAllReceiversCheckBox.setBackground(UIConstants.WHITE);

    // Skip the "BCAST" option for receiver combobox
    receiverComboBox.removeItem(Gen4MarginControlDevice.RECEIVER.BCAST);
    
    timingStepsField.setColumns(6);
    voltageStepsField.setColumns(6);
    errorThresholdField.setColumns(6);
    dwellTimeField.setColumns(6);
 
    // The file name can be chosen only through Browse, not typed.
    fileNameField.setEditable(false);
    
    // Names, number formats, ranges and defaults of the input fields.
    timingStepsField.setFieldName("Timing steps");
    voltageStepsField.setFieldName("Voltage steps");
    errorThresholdField.setFieldName("Error threshold");
    dwellTimeField.setFieldName("Dwell time");
    timingStepsField.setNumberFormat(PecNumericTextField.NumberFormat.DECIMAL);
    voltageStepsField.setNumberFormat(PecNumericTextField.NumberFormat.DECIMAL);
    errorThresholdField.setNumberFormat(PecNumericTextField.NumberFormat.DECIMAL);
    dwellTimeField.setNumberFormat(PecNumericTextField.NumberFormat.DECIMAL);
    // Dwell time gets no input range, only the decimal format.
    timingStepsField.setInputRange(MIN_TIMING_STEP, MAX_TIMING_STEP);
    voltageStepsField.setInputRange(MIN_VOLTAGE_STEP, MAX_VOLTAGE_STEP);
    errorThresholdField.setInputRange(MIN_ERROR_THRESHOLD, MAX_ERROR_THRESHOLD);
    // Defaults: 6 timing steps, 32 voltage steps, threshold 4, dwell 1 second.
    timingStepsField.setLongValue(MIN_TIMING_STEP);
    voltageStepsField.setLongValue(MIN_VOLTAGE_STEP);
    errorThresholdField.setLongValue(4);
    dwellTimeField.setLongValue(1);

    // chart and output table
    tableModel.addColumn("Receiver");
    tableModel.addColumn("Lane");
    tableModel.addColumn("Cap Left (ps)");
    tableModel.addColumn("Cap Right (ps)");
    tableModel.addColumn("Cap Up (mV)");
    tableModel.addColumn("Cap Down (mV)");
    tableModel.addColumn("Eye Left (ps)");
    tableModel.addColumn("Eye Right (ps)");
    tableModel.addColumn("Eye Width (ps)");
    tableModel.addColumn("Eye Up (mV)");
    tableModel.addColumn("Eye Down (mV)");
    tableModel.addColumn("Eye Height (mV)");
    
    // One centering renderer serves every column, since all cells are registered under Object.
    DefaultTableCellRenderer centerRenderer = new DefaultTableCellRenderer();
    centerRenderer.setHorizontalAlignment( JLabel.CENTER );
    centerRenderer.setFont(UIConstants.TABLE_CLEAN_FONT);
    outputTable.setDefaultRenderer(Object.class, centerRenderer);
    outputTable.getTableHeader().setFont(UIConstants.TABLE_HEADER_FONT);
    outputTable.getTableHeader().setPreferredSize(new Dimension(0, HEADER_HEIGHT));
    outputTable.setBackground(UIConstants.WHITE);
    tableScrlPane.setBackground(UIConstants.WHITE);
    tableScrlPane.getViewport().setBackground(UIConstants.WHITE);
    tableScrlPane.setViewportView(outputTable);
    
    // initializeGraph must run before the ChartPanel is built, because the panel wraps
    // serdesChart.
    initializeGraph();
    chartPanel = new ChartPanel(serdesChart);
    splitPane.setDividerSize(2);
    // The table gets the first 200 pixels of the split and the chart below takes the rest.
    splitPane.setDividerLocation(200);
    splitPane.setBackground(UIConstants.WHITE);

    Border border = BorderFactory.createLineBorder(UIConstants.GRAY);
    splitPane.setBorder(BorderFactory.createTitledBorder(border,
        "Run Result", TitledBorder.LEFT, TitledBorder.DEFAULT_POSITION,
        UIConstants.TABLE_HEADER_FONT));
  }

  /**
   * Creates the XY line chart over the shared dataset, with a legend and no tooltips or URLs.
   * Series added to dataset later appear without rebuilding the chart. The zero baselines draw the
   * axes through the origin, where the eye and capability shapes are centred.
   */
  public void initializeGraph()
  {
    serdesChart = ChartFactory
        .createXYLineChart("Lane Margin",
                           " % of UI ",
                           "mV",
                           dataset,
                           PlotOrientation.VERTICAL,
                           true,false,false);
    TextTitle plotTitle = new TextTitle("Lane Margin", UIConstants.GRAPH_TITLE_FONT);
    plotTitle.setPaint(UIConstants.BLUE);
    serdesChart.setTitle(plotTitle);
    Font axisLabelFont = UIConstants.GRAPH_TITLE_FONT;

    ValueAxis rangeAxis = serdesChart.getXYPlot().getRangeAxis();
    rangeAxis.setLabelFont(axisLabelFont);
    rangeAxis.setLabelPaint(UIConstants.RED);

    ValueAxis domainAxis = serdesChart.getXYPlot().getDomainAxis();
    domainAxis.setLabelFont(axisLabelFont);
    domainAxis.setLabelPaint(UIConstants.RED);
 
    XYPlot plot = serdesChart.getXYPlot();
    plot.setDomainZeroBaselinePaint(UIConstants.BLACK);
    plot.setDomainZeroBaselineVisible(true);
    plot.setRangeZeroBaselinePaint(UIConstants.BLACK);
    plot.setRangeZeroBaselineVisible(true);
    plot.setDomainGridlinePaint(UIConstants.DIM_GRAY);
    plot.setRangeGridlinePaint(UIConstants.DIM_GRAY);
    plot.setBackgroundPaint(UIConstants.WHITE);
  }

  /**
   * Puts the setup controls in a two-column grid, labels in column 0 and controls in column 1.
   * Rows 0 to 8 run from the all-lanes box down to Start and Cancel. The setup panel sits above
   * the retimer view on the left; the file row and table sit above the chart in the split pane.
   */
  private void layoutComponents()
  {
    GridBagLayout       gridbag = new GridBagLayout();
    GridBagConstraints  gbc     = new GridBagConstraints();
    setupPanel.setLayout(gridbag);

    // One constraints object is reused. GridBagLayout copies it at each setConstraints call, so
    // only gridx and gridy change between widgets.
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.gridwidth = 1;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 0.0;
    gbc.weighty = 1.0;
    gbc.insets = new Insets(2, 10, 5, 5);

    gbc.gridy = 0;
    gbc.gridx = 0;
    gridbag.setConstraints(runAllLanesCheckBox, gbc);
    setupPanel.add(runAllLanesCheckBox);

    gbc.gridy = 1;
    gbc.gridx = 0;
    gridbag.setConstraints(laneLabel, gbc);
    setupPanel.add(laneLabel);
    gbc.gridx = 1;
    gridbag.setConstraints(laneComboBox, gbc);
    setupPanel.add(laneComboBox);

    gbc.gridy = 2;
    gbc.gridx = 0;
    gridbag.setConstraints(runAllReceiversCheckBox, gbc);
    setupPanel.add(runAllReceiversCheckBox);

    gbc.gridy = 3;
    gbc.gridx = 0;
    gridbag.setConstraints(receiverLabel, gbc);
    setupPanel.add(receiverLabel);
    gbc.gridx = 1;
    gridbag.setConstraints(receiverComboBox, gbc);
    setupPanel.add(receiverComboBox);

    gbc.gridy = 4;
    gbc.gridx = 0;
    gridbag.setConstraints(timingStepsLabel, gbc);
    setupPanel.add(timingStepsLabel);
    gbc.gridx = 1;
    gridbag.setConstraints(timingStepsField, gbc);
    setupPanel.add(timingStepsField);

    gbc.gridy = 5;
    gbc.gridx = 0;
    gridbag.setConstraints(voltageStepsLabel, gbc);
    setupPanel.add(voltageStepsLabel);
    gbc.gridx = 1;
    gridbag.setConstraints(voltageStepsField, gbc);
    setupPanel.add(voltageStepsField);

    gbc.gridy = 6;
    gbc.gridx = 0;
    gridbag.setConstraints(errorThresholdLabel, gbc);
    setupPanel.add(errorThresholdLabel);
    gbc.gridx = 1;
    gridbag.setConstraints(errorThresholdField, gbc);
    setupPanel.add(errorThresholdField);

    gbc.gridy = 7;
    gbc.gridx = 0;
    gridbag.setConstraints(dwellTimeLabel, gbc);
    setupPanel.add(dwellTimeLabel);
    gbc.gridx = 1;
    gridbag.setConstraints(dwellTimeField , gbc);
    setupPanel.add(dwellTimeField);
    
    gbc.gridy = 8;
    gbc.gridx = 0;
    gridbag.setConstraints(runBtn, gbc);
    setupPanel.add(runBtn);
    gbc.gridx = 1;
    gridbag.setConstraints(cancelBtn , gbc);
    setupPanel.add(cancelBtn);

    // Form.
    inputPanel.setLayout(new BorderLayout());
    inputPanel.add(setupPanel,BorderLayout.NORTH);
    inputPanel.add(retimerViewPanel,BorderLayout.CENTER);

    fileInfoPanel.setLayout(new BorderLayout());
    fileInfoPanel.add(fileNameLabel,BorderLayout.WEST);
    fileInfoPanel.add(fileNameField,BorderLayout.CENTER);
    fileInfoPanel.add(fileSelectButton,BorderLayout.EAST);

    tablePanel.setLayout(new BorderLayout(50, 4));
    tablePanel.add(fileInfoPanel, BorderLayout.NORTH);
    tablePanel.add(tableScrlPane, BorderLayout.CENTER);
    
    outPanel.setLayout(new BorderLayout());
    outPanel.add(splitPane);
    splitPane.setTopComponent(tablePanel);
    splitPane.setBottomComponent(chartPanel);

    setLayout(new BorderLayout());
    add(inputPanel,BorderLayout.WEST);
    add(outPanel,BorderLayout.CENTER);
  }

  /**
   * Wires the two sweep boxes, the Start, Cancel and Browse buttons, and the table selection.
   */
  private void addActionListeners()
  {
    runAllLanesCheckBox.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        // Ticking the all-lanes box greys out the lane list, since the sweep overrides its
        // selection.
        laneComboBox.setEnabled(!runAllLanesCheckBox.isSelected());
      }
    });

    runAllReceiversCheckBox.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        receiverComboBox.setEnabled(!runAllReceiversCheckBox.isSelected());
      }
    });

    runBtn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        startMargining();
      }
    });
    
    cancelBtn.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent event)
      {
        // cancel(true) sets the flag the sweep polls between lanes and receivers, and interrupts
        // the worker thread. A device step that reacts to the interrupt ends in the
        // InterruptedException branch of marginLane.
        marginWorker.cancel(true);
        PecFormManager.getMgr().setProgressMessage("Margining cancelled...", "");
        PecFormManager.getMgr().resetProgress();
      }
    });
    
    fileSelectButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        PdeFileChooser dlg = new PdeFileChooser();
        // The filter only narrows what the dialog lists; the extension is enforced below.
        dlg.setFileFilter(new FileNameExtensionFilter("Text files (*." + "txt" +
          ")","txt"));
          
        dlg.setDialogTitle("Select Lane Margin Output File");
        if (dlg.showOpenDialog(PexDeviceEditor.mainFrame) == JFileChooser.APPROVE_OPTION)
        {
          File outputFile = dlg.getSelectedFile();
          outputFileName = outputFile.getAbsolutePath();
          // A name without .txt gets it appended: results becomes results.txt, and results.csv
          // becomes results.csv.txt.
          if(!outputFileName.endsWith(".txt"))
            outputFileName += ".txt";
          fileNameField.setText(outputFileName);
        }
      }
    });
    // Selecting a row redraws the chart from that row's cells, so the table is the only store of
    // past measurements.
    ListSelectionModel lsm = outputTable.getSelectionModel();
    lsm.addListSelectionListener(new ListSelectionListener() 
    {
        @Override
        public void valueChanged(ListSelectionEvent e) 
        {
            //Ignore extra messages.
            if (e.getValueIsAdjusting()) return;
            // When several rows are selected, only the first is drawn.
            ListSelectionModel rowSM = (ListSelectionModel) e.getSource();
            int selectedIndex = rowSM.getMinSelectionIndex();
            if(selectedIndex >= 0)
            {
              // Maps the view row to the model row the cells are read from; with no sorter the two
              // are equal.
              selectedIndex = outputTable.convertRowIndexToModel(selectedIndex);
              setSelectedRow(selectedIndex);
              String receiver = tableModel.getValueAt(selectedIndex, RCVR_COL).toString();
              String lane = tableModel.getValueAt(selectedIndex, LANE_COL).toString();
              // Capability cells hold signed values: minus the maximum for left and down, plus the
              // maximum for right and up. The capability series therefore plots them as stored.
              double leftCap = Double.parseDouble(tableModel.getValueAt(selectedIndex, CAP_LEFT_COL).toString());
              double rightCap = Double.parseDouble(tableModel.getValueAt(selectedIndex, CAP_RIGHT_COL).toString());
              double upperCap = Double.parseDouble(tableModel.getValueAt(selectedIndex, CAP_UP_COL).toString());
              double lowerCap = Double.parseDouble(tableModel.getValueAt(selectedIndex, CAP_DOWN_COL).toString());

              // Eye cells hold positive magnitudes, so the series below negates left and down to
              // put them on the negative side.
              double rightEye = Double.parseDouble(tableModel.getValueAt(selectedIndex, EYE_RIGHT_COL).toString());
              double upperEye = Double.parseDouble(tableModel.getValueAt(selectedIndex, EYE_UP_COL).toString());
              // A left or down cell that does not parse as a number falls back to its right or up
              // counterpart, giving a symmetric eye.
              double leftEye = 0;
              double lowerEye = 0;
              try 
              {
                leftEye = Double.parseDouble(tableModel.getValueAt(selectedIndex, EYE_LEFT_COL).toString());
              } 
              catch (NumberFormatException nfe) 
              {
                leftEye = rightEye;
              }
              try 
              {
                lowerEye = Double.parseDouble(tableModel.getValueAt(selectedIndex, EYE_DOWN_COL).toString());
              } 
              catch (NumberFormatException nfe) 
              {
                lowerEye = upperEye;
              }

              // With left 9.375 ps and right 12.5 ps, the caption shows an eye width of 21.875.
              double eyeWidth = rightEye + leftEye;
              double eyeHeight = upperEye + lowerEye;

              // Both series use autoSort false, so points stay in insertion order and the line
              // traces a closed diamond: left, top, right, bottom, back to left.
              XYSeries marginDataList = new XYSeries("Eye Data", false);
              marginDataList.add(-leftEye, 0);
              marginDataList.add(0, upperEye);
              marginDataList.add(rightEye, 0);
              marginDataList.add(0, -lowerEye);
              marginDataList.add(-leftEye, 0);

              XYSeries capDataList = new XYSeries("Margin Capability", false);
              capDataList.add(leftCap, 0);
              capDataList.add(0, upperCap);
              capDataList.add(rightCap, 0);
              capDataList.add(0, lowerCap);
              capDataList.add(leftCap, 0);
              
              drawGraph(marginDataList, capDataList, String.format("Receiver %s, Lane %s, eye width = %.3f, eye height = %.3f", receiver, lane, eyeWidth, eyeHeight));
            }
        }
    });
  }

  /**
   * Replaces the dataset's contents with the eye series and the capability series, captions the
   * plot and repaints. eyeData's third point must be the eye's right edge, which the selection
   * listener provides.
   */
  public void drawGraph(XYSeries eyeData, XYSeries capData, String displayMsg)
  {
    dataset.removeAllSeries();

    // Insertion order makes item 2 the right edge of the eye.
    double eyewidth = eyeData.getDataItem(2).getXValue();

    //Clear annotation
    serdesChart.getXYPlot().clearAnnotations();

    XYTextAnnotation text;
    // A non-zero right edge puts the caption at x 0.5 and half the highest y; an eye up of 60 mV
    // gives y 30. Otherwise it goes at the fixed point 0.25, 0.4.
    if (eyewidth != 0)
      text = new XYTextAnnotation(displayMsg, 0.5, eyeData.getMaxY() / 2);
    else
      text = new XYTextAnnotation(displayMsg, 0.25, 0.4);
    text.setFont(annotationFont);
    text.setPaint(UIConstants.BLUE);
    text.setBackgroundPaint(serdesChart.getXYPlot().getBackgroundPaint());
    serdesChart.getXYPlot().addAnnotation(text);

    // The eye is series 0 and the capability series 1, matching the colours set next.
    dataset.addSeries(eyeData);
    dataset.addSeries(capData);
 
    Constants.LOGGER.fine("--> drawing graph....");
    XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer)(serdesChart.getXYPlot().getRenderer());

    renderer.setSeriesPaint(0, UIConstants.BLUE);
    
    if(serdesChart.getXYPlot().getSeriesCount() > 1)
      renderer.setSeriesPaint(1, UIConstants.CRIMSON);
    for(int i = 0; i < renderer.getPassCount(); i++)
    {
      renderer.setSeriesShapesFilled(i, false);
      renderer.setSeriesShapesVisible(i, true);
    }
  
    // The legend is frozen to the items current once the new series are in.
    LegendItemCollection lic = serdesChart.getXYPlot().getLegendItems();
    serdesChart.getXYPlot().setFixedLegendItems(lic);

    // Forces a repaint with the new caption and series.
    serdesChart.fireChartChanged();
    Constants.LOGGER.fine("--> drawing graph done....");
  }

  /**
   * Clears the caption and both series. The guard skips everything if the chart or its plot isn't
   * built.
   */
  public void resetGraph()
  {
    if (serdesChart == null || serdesChart.getXYPlot() == null || serdesChart.getXYPlot().getAnnotations() == null)
      return;
    serdesChart.getXYPlot().clearAnnotations();
    if (dataset != null)
      dataset.removeAllSeries();
    serdesChart.fireChartChanged();
  }

  /**
   * Switches the controls between running and idle. While running, Start and Browse are off,
   * Cancel is on, progress is shown and the cursor waits; idle reverses each of these. Lane,
   * receiver and step inputs are left as they are.
   */
  private void setTestOver(boolean testOver)
  {
    runBtn.setEnabled(testOver);
    cancelBtn.setEnabled(!testOver);
    fileSelectButton.setEnabled(testOver);
    
    PecFormManager.getMgr().setProgressVisible(!testOver);
    if(testOver)
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    else
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
  }
  
  /**
   * Selects one row in the view; with an empty table or a negative index it does nothing. Moving
   * the selection to a new row fires the selection listener and so redraws the chart.
   */
  public void setSelectedRow(int selectedRow) 
  {
    if(selectedRow >= 0 && tableModel.getRowCount() > 0)
    {
      outputTable.changeSelection(selectedRow, 0, false, false);
      outputTable.addRowSelectionInterval(selectedRow, selectedRow);
    }
  }

  /**
   * Posts the percentage to the event thread, since the worker calls it. A sweep reports 10 per
   * receiver and lane, 25 after each readiness check, then 50, 70, 90 and 100 inside marginLane.
   */
  private void showProgress(final int percent)
  { 
    SwingUtilities.invokeLater( new Runnable()
    {
      public void run()
      {
        PecFormManager.getMgr().setProgressPercent(percent);
      }
    });
  }
  
  /**
   * Switches only the inputs and buttons. The constructor uses it to keep the form disabled until
   * initializeForm runs.
   */
  @Override
  public void setEnabled(boolean enabled)
  {
    runAllLanesCheckBox.setEnabled(enabled);
    runAllReceiversCheckBox.setEnabled(enabled);
    laneComboBox.setEnabled(enabled);
    receiverComboBox.setEnabled(enabled);
    timingStepsField.setEnabled(enabled);
    voltageStepsField.setEnabled(enabled);
    errorThresholdField.setEnabled(enabled);
    dwellTimeField.setEnabled(enabled);
    runBtn.setEnabled(enabled);
    cancelBtn.setEnabled(enabled);
    fileSelectButton.setEnabled(enabled);
  }

  /**
   * Returns true without checking whether a worker is running.
   */
  @Override
  public boolean formClosingAction()
  {
    return true;
  }

  /**
   * Returns whether dev reports margin-ready. On success it logs to the file and shows 25 percent.
   * On failure the message goes to the progress display during a sweep, and otherwise to an error
   * log in both modes.
   */
  private boolean isMarginableLink(Gen4MarginControlDevice dev) 
  {
    String msg = "";
    if(dev.isMarginReady())
    {
      PdeLogHandler.log(Level.INFO,
                        PdeLogHandler.LoggerMode.FILE,
                        dev+"Port ready to start margining");
      showProgress(25);
      return true;
    }
    msg = dev+"Port not ready for margining.";
    if(supressPopupMessages)
    {  
      PecFormManager.getMgr().setProgressMessage("Check margining support...", msg);
    }
    else
    {  
      PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, msg);
    }
    return false;
  }
  
  /**
   * Measures one receiver on one lane and reports the eye in the table, the chart and the output
   * file. The device is cleaned up and its capabilities are read, and the step limits come from
   * the form. Timing is stepped right then left, voltage up then down, and the device is cleaned
   * up again. Interruptions and device errors are logged and end the measurement; progress reaches
   * 100 either way.
   */
  private boolean marginLane(Gen4MarginControlDevice.RECEIVER receiver, int lane) 
  {
    boolean status = false;
    long startTime = System.currentTimeMillis();
    // Only RxF is margined through the downstream device.
    Gen4MarginControlDevice controlDevice = upstreamDevice;
    if(receiver == Gen4MarginControlDevice.RECEIVER.RxF)
      controlDevice = downstreamDevice;
    Gen4MarginCapability marginCap = null;
    try 
    {
      // Cleanup runs before the capability read and again after the last step.
      controlDevice.cleanup(receiver, lane);

      // get governing parameters 
      String msg = "Get margin capabilitites...";
      PecFormManager.getMgr().setProgressMessage("Lane margining... " + receiver + 
          ", lane " + lane, msg);
      marginCap = controlDevice.getMarginCapabilities(receiver, lane);
      // Converts steps to picoseconds: maxTimingOffset 50 over 10 timing steps gives 5 per step
      // and a factor of 62.5 × 0.05 = 3.125, so 4 steps read as 12.5 ps.
      double timingUnitInterval = marginCap.maxTimingOffset/(double)marginCap.numTimingSteps;
      double timingUnitScaleFactor = 62.5 * (timingUnitInterval / 100);
      // Converts steps to millivolts: maxVoltageOffset 50 over 25 voltage steps gives 2 per step
      // and a factor of 20, so 3 steps read as 60 mV.
      double voltageUnitInterval = marginCap.maxVoltageOffset/(double)marginCap.numVoltageSteps;
      double voltageUnitScaleFactor = voltageUnitInterval * 10;

      // read input from input form
      int timeStepsInput = (int)timingStepsField.getLongValue();
      int voltStepsInput = (int)voltageStepsField.getLongValue();
      int dwellTime = (int)dwellTimeField.getLongValue();
      int errorThreshold = (int)errorThresholdField.getLongValue();
      
      // set timing steps to stop and voltage steps to stop.
      int numTimeSteps = marginCap.numTimingSteps;
      // The form value can only lower the device's step count. With 20 timing steps, an input of 6
      // stops at 6, while an input of 40 keeps 20.
      if (timeStepsInput > 0 && timeStepsInput < numTimeSteps)
        numTimeSteps = timeStepsInput;

      // The same rule holds for voltage: with 100 steps an input of 32 is used, and with 64 steps
      // an input of 127 keeps 64.
      int numVoltSteps = marginCap.numVoltageSteps;
      if (voltStepsInput > 0 && voltStepsInput < numVoltSteps)
        numVoltSteps = voltStepsInput;
      
      // margin in timing (left/right) first
      showProgress(50);
      // A count stays 0 for any direction that is not stepped, such as both voltage counts when
      // voltage margining is unsupported.
      int eyeLeft = 0;
      int eyeRight = 0;
      int eyeUp = 0;
      int eyeDown = 0;

      if (marginCap != null) 
      {
        // When the threshold field holds 0, the value setErrorCountLimit returns becomes the
        // threshold. It is logged as a warning and written back to the field, so the next run
        // starts from it.
        if (errorThresholdField.getLongValue() == 0)
        {
          errorThreshold = controlDevice.setErrorCountLimit(receiver,lane,(byte)errorThresholdField.getLongValue());
          PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.BOTH,
                      "Unable to set errorThreshold correctly. Setting error threshold to " + errorThreshold );
          errorThresholdField.setLongValue(errorThreshold);
        }
        msg = "Get timing margin...";
        PecFormManager.getMgr().setProgressMessage("Lane margining... " + receiver + 
             ", lane " + lane, msg);
        // With independent left/right timing, each side is stepped on its own, right first.
        // Otherwise one combined count is taken and used for both sides.
        if (marginCap.indLeftRightTiming) 
        {
          eyeRight = controlDevice.stepMarginOperation(receiver, lane, 
              Gen4MarginControlDevice.MARGIN_TYPE.STEP_MARGIN_TIMING,
              Gen4MarginControlDevice.STEP_MARGIN_DIRECTION.RIGHT, marginCap,numTimeSteps, dwellTime,errorThreshold);
          eyeLeft = controlDevice.stepMarginOperation(receiver, lane, 
              Gen4MarginControlDevice.MARGIN_TYPE.STEP_MARGIN_TIMING,
              Gen4MarginControlDevice.STEP_MARGIN_DIRECTION.LEFT, marginCap, numTimeSteps, dwellTime, errorThreshold);
        } 
        else 
        {
          eyeRight = controlDevice.stepMarginOperation(receiver, lane, 
              Gen4MarginControlDevice.MARGIN_TYPE.STEP_MARGIN_TIMING,
              Gen4MarginControlDevice.STEP_MARGIN_DIRECTION.DEFAULT_LEFT_RIGHT, marginCap, numTimeSteps, dwellTime,errorThreshold);
          eyeLeft = eyeRight; // same for left direction
        }
      }
      
      // then margin in voltage (up/down)
      showProgress(70);
      msg = "Get voltage margin...";
      PecFormManager.getMgr().setProgressMessage("Lane margining... " + receiver + 
          ", lane " + lane, msg);
      // Voltage is stepped only when the capability marks it supported, either up and down
      // separately or as one combined count.
      if (marginCap.voltageSupported) 
      {
        if (marginCap.indUpDownVoltage) 
        {
          eyeUp = controlDevice.stepMarginOperation(receiver, lane, 
              Gen4MarginControlDevice.MARGIN_TYPE.STEP_MARGIN_VOLTAGE,
              Gen4MarginControlDevice.STEP_MARGIN_DIRECTION.UP, marginCap, numVoltSteps, dwellTime,errorThreshold);
          eyeDown = controlDevice.stepMarginOperation(receiver, lane, 
              Gen4MarginControlDevice.MARGIN_TYPE.STEP_MARGIN_VOLTAGE,
              Gen4MarginControlDevice.STEP_MARGIN_DIRECTION.DOWN, marginCap, numVoltSteps, dwellTime, errorThreshold);
        } 
        else 
        {
          eyeUp = controlDevice.stepMarginOperation(receiver, lane, 
              Gen4MarginControlDevice.MARGIN_TYPE.STEP_MARGIN_VOLTAGE,
              Gen4MarginControlDevice.STEP_MARGIN_DIRECTION.DEFAULT_UP_DOWN, marginCap, numVoltSteps, dwellTime,errorThreshold);
          eyeDown = eyeUp; // same for down direction
        }
      } 
      showProgress(90);
      // cleanup
      controlDevice.cleanup(receiver, lane);
      long endTime = System.currentTimeMillis();
      PdeLogHandler.log(Level.FINE,PdeLogHandler.LoggerMode.FILE,
                        "Margining completed in " +(endTime-startTime)+ " millisec");
      
      // Capability limits are the full step counts scaled: 10 timing steps at 3.125 give ±31.25
      // ps, and 25 voltage steps at 20 give ±500 mV. Left and down are stored negative.
      double maxTiming =  marginCap.numTimingSteps * timingUnitScaleFactor;
      double maxVoltage = marginCap.numVoltageSteps * voltageUnitScaleFactor;
      // Element order follows the *_COL indexes, and the width and height cells are sums of the
      // two sides.
      Object data[] = new Object[] {receiver,
                                    lane,
                                    -maxTiming,
                                    maxTiming,
                                    -maxVoltage,
                                    maxVoltage,
                                    eyeLeft * timingUnitScaleFactor, 
                                    eyeRight * timingUnitScaleFactor,
                                    (eyeLeft+eyeRight) * timingUnitScaleFactor,
                                    eyeUp * voltageUnitScaleFactor,
                                    eyeDown * voltageUnitScaleFactor,
                                    (eyeUp+eyeDown) * voltageUnitScaleFactor,
                                    "--" 
                                   };
      // The row is added and selected on the event thread. Selecting the new row fires the
      // selection listener, which redraws the chart for this measurement.
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          tableModel.addRow(data);
          tableModel.fireTableDataChanged();
          setSelectedRow(outputTable.getRowCount()-1);
        }
      });
      
      // Save everything in a comma separated text file.
      PdeDeviceKey dsKey = downstreamDevice.getDeviceKey();
      try (BufferedWriter outputWriter = new BufferedWriter(new FileWriter(outputFileName, true))) 
      {
        String stringValue = "";
        // Each line starts with the downstream device's bus, slot and function in hex: bus 3, slot
        // 0, function 1 gives 03:00.1. The vendor and device IDs, receiver and lane follow.
        outputWriter.write(String.format("%02X:%02X.%X, ", dsKey.getPciBus(), dsKey.getPciSlot(), 
            dsKey.getPciFunction()));
        outputWriter.write(String.format("%8X, %8X, ", dsKey.getPciVendorId(), dsKey.getPciDeviceId()));        
        outputWriter.write(String.format("%8s, %4d, ", receiver, lane));

        // Left and down counts are written as -NA- when that direction isn't measured on its own;
        // the table shows the mirrored value instead.
        stringValue = (marginCap.indLeftRightTiming)?String.format("%9d, ", eyeLeft):"  -NA-   ,"; 
        outputWriter.write(stringValue);
        outputWriter.write(String.format("%9d, %9d, ", eyeRight, eyeUp));
        stringValue = (marginCap.indUpDownVoltage)?String.format("%9d, ", eyeDown):"  -NA-   ,";
        outputWriter.write(stringValue);
        stringValue = (marginCap.indLeftRightTiming)?String.format("%15.4f, ", eyeLeft * timingUnitScaleFactor):"     -NA-      ,";
        outputWriter.write(stringValue);
        outputWriter.write(String.format("%15.4f, %15.4f, ", eyeRight * timingUnitScaleFactor, eyeUp * voltageUnitScaleFactor));
        stringValue = (marginCap.indUpDownVoltage)?String.format("%15.4f, ", eyeDown * voltageUnitScaleFactor):"     -NA-      ,";
        outputWriter.write(stringValue);
        // Width and height double the single side when not independent: 4 right steps at 3.125
        // write 25.0000 ps.
        int width = (marginCap.indLeftRightTiming)?(eyeLeft + eyeRight):(2 * eyeRight);
        int height = (marginCap.indUpDownVoltage)?(eyeUp + eyeDown):(2 * eyeUp);
        outputWriter.write(String.format("%15.4f, %15.4f, ", width * timingUnitScaleFactor, height * voltageUnitScaleFactor));

        // The raw form inputs follow, not the clamped step counts actually used, then the
        // capability flags and counts, in the order of the header written in startMargining.
        outputWriter.write(String.format("%21d, %21d, %16d, %16d, ", timeStepsInput, 
            voltStepsInput, errorThreshold, dwellTime));

        outputWriter.write(String.format("%16s, ", (marginCap.indLeftRightTiming)?"Yes":"No"));
        outputWriter.write(String.format("%16s, ", (marginCap.indUpDownVoltage)?"Yes":"No"));
        outputWriter.write(String.format("%16s, ", (marginCap.indErrorSampler)?"Yes":"No"));
        
        outputWriter.write(String.format("%23s, ", (marginCap.sampleReportingMethod)?"Sampling Rate":"Sample Count"));
        outputWriter.write(String.format("%19d, %19d, ", marginCap.numTimingSteps, marginCap.numVoltageSteps));
        outputWriter.write(String.format("%19d, %19d, ", marginCap.samplingRateTiming, marginCap.samplingRateVoltage));
        outputWriter.write(String.format("%12d, %12d, ", marginCap.sampleCount, marginCap.maxLanes));
        outputWriter.newLine();
      } 
      catch (IOException e) 
      {
        // A write failure is only logged; the table row is already queued, so the measurement
        // still counts as shown.
        PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "Error occured while writing to output file.");
      }
      msg = "Margining completed... " + receiver + 
          ", lane " + lane;
      PecFormManager.getMgr().setProgressMessage("Lane margining... " + receiver + 
          ", lane " + lane,msg);
      // During a sweep, the completion notice appears only in the progress message.
      if(!supressPopupMessages)
      {
        PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.BOTH, msg);
      }
    } 
    catch (InterruptedException e) 
    {
      // Reached when a device step is interrupted, for example by Cancel; the rest of this
      // measurement is skipped.
      PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "Margining operation interrupted by user...");
    } 
    catch (PdeException|RemoteException|DeviceProxyException e) 
    {
      PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, e);
    }
    showProgress(100);
    return status;
  }
  
  /**
   * Starts a background run. Each Start appends a timestamped header to the output file, then
   * measures lanes in order and, within each lane, receivers by combo index. A pair is skipped
   * unless both devices are margin-ready. After the loops both devices' states are restored,
   * whether or not the run was cancelled.
   */
  private void startMargining()
  {
      marginWorker = new SwingWorker<Void, Void>() 
      {
        @Override
        protected Void doInBackground() 
        {
          // Called on the worker thread; the form is cleared on the event thread, before any row
          // this run adds there.
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              setTestOver(false);
              tableModel.setRowCount(0);
              outputTable.revalidate();
              resetGraph();
            }
          });
          // Without the sweep boxes, one lane and one receiver come from the current selections; a
          // lane must be selected, since the item is unboxed to int.
          int startLane = (Integer)laneComboBox.getSelectedItem();
          int endLane = startLane;
          int startReceiverIndex = receiverComboBox.getSelectedIndex();
          int endReceiverIndex = startReceiverIndex;
          timingStepsField.setDirty(false);
          voltageStepsField.setDirty(false);
          errorThresholdField.setDirty(false);
 
          boolean testAllLanes = runAllLanesCheckBox.isSelected();
          boolean testAllReceivers = runAllReceiversCheckBox.isSelected();
          supressPopupMessages = testAllLanes | testAllReceivers;
          // The sweep covers lanes from the first to the last list entry, for example 0 through 7
          // for a width of 8.
          if(testAllLanes)
          {
            startLane = laneComboBox.getItemAt(0);
            endLane = laneComboBox.getItemAt(laneComboBox.getItemCount()-1);
          }
          // All receivers means every index left in the combo after the trims, so a link with no
          // retimers sweeps fewer receivers.
          if(testAllReceivers)
          {
            startReceiverIndex = 0;
            endReceiverIndex = receiverComboBox.getItemCount()-1;
          }
          
          //Write headers for the output file.
       
          try (BufferedWriter outputWriter = new BufferedWriter(new FileWriter(outputFileName, true))) 
          {
            // The file is opened in append mode, so each run adds a block set off by blank lines
            // under its own date and time heading.
            LocalDate currentDate = LocalDate.now();
            LocalTime currentTime = LocalTime.now();
            outputWriter.newLine();
            outputWriter.newLine();
            outputWriter.write("Lane Margining Results - " + currentDate + " " + currentTime);
            outputWriter.newLine();
            outputWriter.write("-------------------------------------------------");
            outputWriter.newLine();
            outputWriter.newLine();
            // One header per field that marginLane writes on each line, in the same order: 29 in
            // all.
            String header = String.format(
                "%7s, %8s, %8s, %8s, %4s, %9s, %9s, %9s, %9s, %15s, %15s, %15s, %15s, %15s, %15s, %21s, %21s, %16s, %16s, %16s, %16s, %16s, %23s, %19s, %19s, %19s, %19s, %12s, %12s,",
                "BDF",
                "VendorID",
                "DeviceID",
                "Receiver",
                "Lane",
                "Eye Left",
                "Eye Right",
                "Eye Up",
                "Eye Down",
                "Eye Left (ps)",
                "Eye Right (ps)",
                "Eye Up (mV)",
                "Eye Down (mV)",
                "Eye Width (ps)",
                "Eye Height (mV)",
                "Timing Steps to Stop",
                "Voltage Steps to Stop",
                "Error Threshold",
                "Dwell Time (sec)",
                "Ind Left/Right",
                "Ind Up/Down",
                "Ind Err Sampler",
                "Sample Reporting Method",
                "Num Timing Steps",
                "Num Voltage Steps",
                "Sample Rate Timing",
                "Sample Rate Voltage",
                "Sample Count",
                "Max Lanes"
                );
            outputWriter.write(header);
            outputWriter.newLine();
            outputWriter.flush();
          }
          catch (IOException e) 
          {
            PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "Error occured while writing to output file.");
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
          // Cancellation is checked before every lane and every receiver, so a pair already
          // started either finishes or ends by interruption.
          for(int lane = startLane; lane <= endLane; lane++)
          {
            if(marginWorker.isCancelled())
              break;
            for(int receiverIndex = startReceiverIndex; receiverIndex <= endReceiverIndex; receiverIndex++)
            {
              if(marginWorker.isCancelled())
                break;
              // Receivers are taken by combo index, so the sweep follows the list's order.
              Gen4MarginControlDevice.RECEIVER receiver = receiverComboBox.getItemAt(receiverIndex);
              
              showProgress(10);
              PecFormManager.getMgr().setProgressMessage("Lane margining... " + receiver + 
                   ", lane " + lane,"");
              // The upstream device is checked first, and a failure there skips the downstream
              // check and the pair. Readiness is checked again for every pair.
              if(isMarginableLink(upstreamDevice) && isMarginableLink(downstreamDevice))
              {
                marginLane(receiver, lane);
              }
            }
          }
          // Restore the state of controller to its previous state for 
          // both  up and down controllers
          upstreamDevice.restoreState();
          downstreamDevice.restoreState();
          // A cancelled run gets done() at once, so it re-enables Start only here, once it has
          // stopped driving the devices.
          if(marginWorker.isCancelled())
          {
            SwingUtilities.invokeLater(new Runnable()
            {
              public void run()
              {
                setTestOver(true);
              }
            });
          }
          return null;
        }

        @Override
        protected void done() 
        {
          // setTestOver runs on the event thread here when the worker finished or failed; a
          // cancelled worker calls it itself when it returns.
          super.done();
          if(!isCancelled())
            setTestOver(true);
        }
      };
      // execute runs doInBackground on a worker thread; done later runs on the event thread.
      marginWorker.execute();
  }
}
