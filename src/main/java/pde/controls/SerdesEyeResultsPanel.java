package pde.controls;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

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
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

import pde.Constants;
import pde.UIConstants;
import pde.controls.model.LaneResultTableModel;
import pde.controls.model.RunParamsTableModel;
import pde.controls.model.XTableColumnModel;

/**
 * <P>The SerDes Eye panels handles the results of the SerDes Eye
 * test run, displaying each lane's results in a table, along with
 * rendering a graph representative of the health of the channel.
 * </P>
 * 
 * @see pde.controls.PecSerDesEyePatternControl
 * @see pde.controls.PecSiriusSerDesEyePatternControl
 */
public class SerdesEyeResultsPanel extends JPanel{

    /**
     * The upper bound for the x-axis (horizontal)
     */
    long XUpperBound = 128;
    
    /**
     * The upper bound for the y-axis (vertical)
     */
    long YUpperBound = 256;
    
    /*
     * Interface Variable Declarations
     */
    
    // buttons used to control the user interface
    private JButton saveButton = new JButton("Save waveform");
    
    // panels used to organize the user interface
    private JPanel buttonPanel = new JPanel();
    private JPanel resultsPanel = new JPanel();
    private JPanel graphPanel = new JPanel();
    
    // tables displays user information
    private RunParamsTableModel runParamsTableModel = new RunParamsTableModel();
    private JTable runParamsTable = new JTable(runParamsTableModel);
    private JScrollPane runParamsScrollPane = new JScrollPane();
    
    private LaneResultTableModel laneResultTableModel = new LaneResultTableModel();
    private XTableColumnModel laneResultColumnModel = new XTableColumnModel();
    private JTable laneResultTable = new JTable(laneResultTableModel);
    private JScrollPane laneResultScrollPane = new JScrollPane();
    private ArrayList<TableColumn> laneResultColumns = new ArrayList<TableColumn>();
    
    // chart used to draw the graph
    private ChartPanel serdesPanel;
    private JFreeChart serdesChart;
    
    private JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
    
    // reference to calling form
    private PecUserFormControl parent;
    
    // data set which determines what will be drawn
    private XYSeriesCollection dataset = new XYSeriesCollection();
    
    // constructor
    public SerdesEyeResultsPanel(PecUserFormControl parentControl){
        // The parent must be set before the listeners are added, because both the save button and
        // the row listener dispatch on its concrete type.
        parent = parentControl;
        initComponents();
        addActionListeners();
        buttonPanel.add(saveButton);
        graphPanel.setLayout(new BorderLayout());
        graphPanel.add(serdesPanel, BorderLayout.CENTER);
        graphPanel.add(buttonPanel, BorderLayout.SOUTH);
        this.setLayout(new BorderLayout());
        resultsPanel.setLayout(new GridLayout(0,1));
        resultsPanel.add(runParamsScrollPane);
        resultsPanel.add(laneResultScrollPane);
        // The string constraints "left" and "right" are what JSplitPane uses to choose the side
        // for each component.
        splitPane.add(resultsPanel, "left");
        splitPane.add(graphPanel, "right");
        this.add(splitPane, BorderLayout.CENTER);
    }
    
    
    /**
     * Adds action listeners to the GUI components, activating them.
     */
    private void addActionListeners(){
        // adds listener to button used to output results
        saveButton.addActionListener(new ActionListener(){
            
            @Override
            public void actionPerformed(ActionEvent event) {
                // Only the two eye pattern controls have saveWaveForm; any other parent type makes
                // the button do nothing.
                if (parent instanceof PecSerDesEyePatternControl){
                    ((PecSerDesEyePatternControl)parent).saveWaveForm();
                }
                else if (parent instanceof PecSiriusSerDesEyePatternControl){
                    ((PecSiriusSerDesEyePatternControl)parent).saveWaveForm();
                }
            }
            
        });
        
        // adds listener to the lane result table which draws an eye pattern corresponding to
        // the selected row
        final ListSelectionModel lsm = laneResultTable.getSelectionModel();
        lsm.addListSelectionListener(new ListSelectionListener(){

            @Override
            public void valueChanged(ListSelectionEvent e) {
                // ignores intermediate events while the selection is still changing
                if (e.getValueIsAdjusting()){
                    return;
                }
                
                ListSelectionModel rowSM = (ListSelectionModel) e.getSource();
                
                // determines which row was selected
                int selectedIndex = rowSM.getMinSelectionIndex();
                
                // if no row was selected, exit the method
                if (selectedIndex < 0){
                    return;
                }
                
                // converts the view row index to the model row index
                selectedIndex = laneResultTable.convertRowIndexToModel(selectedIndex);
                
                // extracts the eye width for the corresponding row
                double eyeWidth = Double.parseDouble((String)(laneResultTableModel.getValueAt(selectedIndex, 1)));
                String laneNo = (String)laneResultTableModel.getValueAt(selectedIndex, 0);
                // The series belongs to the parent control, so clearing and refilling it here also
                // changes the data the parent holds. With a parent of any other type it is null
                // and the next line throws.
                XYSeries dataList = getDataList();
                dataList.clear();
                
                // these values are then used to draw the graph, highlighting the eye width
                dataList.add(-(eyeWidth/2), 0.0);
                dataList.add(0, 1);
                dataList.add((eyeWidth/2), 0.0);
                dataList.add(0,-1);
                dataList.add(-(eyeWidth/2), 0.0);
                
                
                // The cast to long drops the fraction in the label only; for example, 99.7 is
                // shown as 99.
                drawGraph(dataList, ("Lane= " + laneNo + ", Eye width(picosecs)= " + (long)eyeWidth));
            }
            
        });
    }
    
    /**
     * Initializes (and places) all of the GUI components
     */
    private void initComponents(){

        saveButton.setBackground(UIConstants.AZURE);
        buttonPanel.setBackground(UIConstants.WHITE);
        buttonPanel.setBorder(BorderFactory.createLineBorder(UIConstants.BLACK));
        initializeRunParamsTable();
        initializeLaneResultTable();
        initializeGraph();
        // The chart panel can only be built after initializeGraph has created serdesChart; the
        // constructor then places serdesPanel in graphPanel, so this order must hold.
        serdesPanel = new ChartPanel(serdesChart);
        splitPane.setDividerSize(2);
        // The divider sits 350 pixels from the left, which gives the two tables that much width.
        splitPane.setDividerLocation(350);
        Border border = BorderFactory.createLineBorder(UIConstants.GRAY);
        splitPane.setBorder(BorderFactory.createTitledBorder(border, "Run Result", TitledBorder.LEFT, TitledBorder.DEFAULT_POSITION, UIConstants.TABLE_HEADER_FONT));
    }
    
    /**
     * Sets up the table which displays the parameters used in the test run
     */
    private void initializeRunParamsTable(){
        runParamsScrollPane.getViewport().setBackground(UIConstants.WHITE);
        runParamsScrollPane.setViewportView(runParamsTable);
        TableColumn column;
        runParamsTable.setRowHeight(20);
        
        
        runParamsTable.getTableHeader().setBackground(UIConstants.IVORY);
        runParamsTable.getTableHeader().setFont(UIConstants.TABLE_HEADER_FONT);
        runParamsTable.setRowSelectionAllowed(false);
        
        // formats the column used to contain the property in the table
        column = null;
        for (int col = 0; col < runParamsTableModel.getColumnCount(); col++){
            column = runParamsTable.getColumnModel().getColumn(col);
            column.setCellRenderer(
                    new TableCellRenderer(){
                        @Override
                        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                            // Each cell is shown with one leading space for padding. A null value
                            // throws here.
                            JLabel label = new JLabel(" " + value.toString());
                            label.setBackground(UIConstants.IVORY);
                            label.setOpaque(true);
                            
                            return label;
                        }
            
                    }
            );
        }
        runParamsTable.setGridColor(UIConstants.LIGHT_BLUE);
    }
    
    /**
     * Sets up the table which displays the test results for each lane
     */
    private void initializeLaneResultTable(){
        laneResultScrollPane.getViewport().setBackground(UIConstants.WHITE);
        laneResultScrollPane.setViewportView(laneResultTable);
        // The XTableColumnModel must be installed before the columns are created so that it owns
        // them; setLaneResultColumnVisible casts the table's column model back to this type.
        laneResultTable.setColumnModel(laneResultColumnModel);
        laneResultTable.createDefaultColumnsFromModel();
        
        laneResultTable.setRowHeight(20);
        
        laneResultTable.getTableHeader().setBackground(UIConstants.DIM_GRAY);
        laneResultTable.getTableHeader().setFont(UIConstants.TABLE_HEADER_FONT);
        laneResultTable.getTableHeader().setForeground(UIConstants.WHITE);
        
        // formats the columns in the table correctly
        TableColumn column = null;
        for (int col = 0; col < laneResultTableModel.getColumnCount(); col++){
            column = laneResultTable.getColumnModel().getColumn(col);
            // The columns are kept in model order so that they can still be found by index after
            // being hidden, since hidden columns drop out of the column model.
            laneResultColumns.add(column);
            switch(col){
                case 0:
                    column.setPreferredWidth(50);
                    break;
                case 1:
                    column.setPreferredWidth(100);
                    break;
                case 2:
                    column.setPreferredWidth(150);
                    break;
                default:
                    column.setPreferredWidth(50);
                    break;
            }
            
        }
        laneResultTable.setSelectionBackground(new Color(255,160,122));
        laneResultTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }
    
    /**
     * Initializes the graph and prepares it's baseline appearance.
     */
    public void initializeGraph(){
        
        serdesChart = ChartFactory.createXYLineChart(
            "SerDes Eye Width",
            "Picoseconds",
            "",
            dataset,
            PlotOrientation.VERTICAL,
            true,
            false,
            false
        );
        
        TextTitle plotTitle = new TextTitle("SerDes Eye Width", UIConstants.GRAPH_TITLE_FONT);
        plotTitle.setPaint(UIConstants.BLUE);
        
        
        
        
        serdesChart.setTitle(plotTitle);
        
        // modifies the fonts used on the x and y labels on the graph
        final Font axisLabelFont = UIConstants.SERDES_EYE_PLOT_AXIS_LABEL_FONT;
        ValueAxis rangeAxis = serdesChart.getXYPlot().getRangeAxis();
        rangeAxis.setLabelFont(axisLabelFont);
        rangeAxis.setLabelPaint(UIConstants.RED);
        ValueAxis domainAxis = serdesChart.getXYPlot().getDomainAxis();
        domainAxis.setLabelFont(axisLabelFont);
        domainAxis.setLabelPaint(UIConstants.RED);
        
        
        final XYPlot plot = serdesChart.getXYPlot();
        plot.setDomainZeroBaselinePaint(UIConstants.BLACK);
        plot.setDomainZeroBaselineVisible(true);
        plot.setRangeZeroBaselinePaint(UIConstants.BLACK);
        plot.setRangeZeroBaselineVisible(true);
        plot.setDomainGridlinePaint(UIConstants.DIM_GRAY);
        plot.setRangeGridlinePaint(UIConstants.DIM_GRAY);
        plot.setBackgroundPaint(UIConstants.WHITE);
        
    }
    
    /**
     * Returns a reference to the model of the table used to display the running test parameters
     * @return model of the table used to display the test parameters
     */
    public RunParamsTableModel getRunParamsTableModel(){
        return runParamsTableModel;
    }
    
    /**
     * Returns a reference to the model of the table used to display the results
     * @return model of the table used to display results
     */
    public LaneResultTableModel getLaneResultTableModel(){
        return laneResultTableModel;
    }
    
    /**
     * Returns a reference to the table used to display the results
     * @return table used to display results
     */
    public JTable getLaneResultTable(){
        return laneResultTable;
    }
    
    // enables or disables the button used to allow the user to save the results
    public void saveButtonEnabled(boolean enabled){
        saveButton.setEnabled(enabled);
    }
    
    // sets the enabled state of the graph panel
    public void graphPanelDisabled(boolean enabled){
        graphPanel.setEnabled(enabled);
    }
    
    /**
     * Plots the given series. Item 2 must be the right tip of the diamond, so the series needs at
     * least three items, and its x value is half the eye width.
     */
    public void drawGraph(XYSeries data, String displayMsg){
        
        dataset.removeAllSeries();
        // A zero here means a zero eye width; only the message is drawn then, placed lower and
        // further left.
        double eyewidth = data.getDataItem(2).getXValue();
 
        // Add a text annotation to the plot showing the given message
        XYPlot plot = serdesChart.getXYPlot();
        plot.clearAnnotations();
        XYTextAnnotation text;
        if (eyewidth != 0) {
            // The annotation is placed in data coordinates: (0.5, 0.6) sits inside the diamond
            // near its centre.
            text = new XYTextAnnotation(displayMsg, 0.5, 0.6);
        }
        else {
            text = new XYTextAnnotation(displayMsg, 0.25, 0.4);
        }
        text.setFont(annotationFont);
        text.setPaint(UIConstants.BLUE);

        // The background matches the plot, which keeps the text readable over the grid lines.
        text.setBackgroundPaint(serdesChart.getXYPlot().getBackgroundPaint());
        plot.addAnnotation(text);
        
        // Draw graph with eye width
        if (eyewidth != 0) {
            dataset.addSeries(data);

            // Add GEN1 marker
            if (getLinkSpeed() == 1) {
                XYSeries gen1Marker = new XYSeries("GEN1 eye mask");
                gen1Marker.add(80.0, 1.0);
                gen1Marker.add(80.0, -1.0);
                // a null y value breaks the line between the two marker bars
                gen1Marker.add(new XYDataItem(Integer.valueOf(0), null));
                gen1Marker.add(-80.0, 1.0);
                gen1Marker.add(-80.0, -1.0);
                dataset.addSeries(gen1Marker);
            }
        }
        Constants.LOGGER.fine("--> drawing graph....");
        XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer)serdesChart.getXYPlot().getRenderer();
        // Series 0 is always the eye diamond whenever any series is present.
        renderer.setSeriesPaint( 0, UIConstants.RED );
        // check if GEN1 marker is rendered
        if (serdesChart.getXYPlot().getSeriesCount() > 1 ) {
            renderer.setSeriesPaint( 1, UIConstants.DARK_KHAKI );
        }

        // The loop uses the pass count as a series index, which only covers series 0 when the
        // renderer has one pass.
        for (int i=0; i < renderer.getPassCount(); i++ ) {
            renderer.setSeriesShapesFilled(i, false);
            renderer.setSeriesShapesVisible(i, true);
        }

        // only the legend item of the GEN1 marker is shown
        serdesChart.getXYPlot().setFixedLegendItems(null);
        LegendItemCollection lic = serdesChart.getXYPlot().getLegendItems();
        LegendItemCollection flic = new LegendItemCollection();
        if (lic.getItemCount() > 1) {
           flic.add(lic.get(1));
        }
        serdesChart.getXYPlot().setFixedLegendItems(flic);
        // Changing the dataset already notifies the chart; this explicit event also covers the
        // renderer and legend changes made above.
        serdesChart.fireChartChanged();
        Constants.LOGGER.fine("--> drawing graph done....");
    }
    
    public void resetGraph () {
        // The null checks make this a no-op if it is called before the chart exists.
        if ((serdesChart == null) || (serdesChart.getXYPlot() == null) || (serdesChart.getXYPlot().getAnnotations() == null)) {
            return;
        }
        serdesChart.getXYPlot().clearAnnotations();
        if (dataset != null) {
            dataset.removeAllSeries();
        }
        serdesChart.fireChartChanged();
    }
    
    // The font used to display annotations in the graph
    private Font annotationFont = UIConstants.SERDES_EYE_PLOT_ANNOTATION_FONT;
    
    private int getLinkSpeed(){
        if (parent instanceof PecSerDesEyePatternControl) {
            return ((PecSerDesEyePatternControl)parent).linkSpeed;
        }
        else if (parent instanceof PecSiriusSerDesEyePatternControl) {
            return ((PecSiriusSerDesEyePatternControl)parent).linkSpeed;
        }
        else {
            return -1;
        }
    }
    
    private XYSeries getDataList(){
        if (parent instanceof PecSerDesEyePatternControl) {
            return ((PecSerDesEyePatternControl)parent).dataList;
        }
        else if (parent instanceof PecSiriusSerDesEyePatternControl) {
            return ((PecSiriusSerDesEyePatternControl)parent).dataList;
        }
        else {
            return null;
        }
    }

    /**
     * The row is selected in view coordinates. The selection listener then redraws the graph for
     * that lane, provided the index is inside the table.
     */
    public void setSelectedRow(int selectedRow){
        if (selectedRow >= 0 && laneResultTableModel.getRowCount() > 0){
            this.laneResultTable.changeSelection(selectedRow, 0, false, false);
            this.laneResultTable.addRowSelectionInterval(selectedRow, selectedRow);
        }
        
    }
    
    /**
     * colNum is the model column index; an index outside the created columns throws.
     */
    public void setLaneResultsHeaderString(int colNum, String colName){
        TableColumn column = laneResultColumns.get(colNum);
        column.setHeaderValue(colName);
    }
    
    /**
     * Hiding a column with XTableColumnModel keeps the TableColumn, so it can be shown again
     * through the same index.
     */
    public void setLaneResultColumnVisible(int colNum, boolean visible){
        XTableColumnModel colModel = (XTableColumnModel) laneResultTable.getColumnModel();
        TableColumn column = laneResultColumns.get(colNum);
        colModel.setColumnVisible(column, visible);
        
    }
}
