/*
 * Turns a list of eye-scan points (x, y, error count) into a colored block heatmap on a JFreeChart
 * panel, with buttons to save the waveform and to cycle through three plot types. Points go
 * through calculateBounds, which sorts them, writes them to a log, spreads them into a grid and
 * crops it to the occupied range. The grid may then go through calculateGradient or drawMask
 * before being flattened into an XYZ dataset that createChart hangs on the single serdesChart,
 * together with a paint scale, fixed-tick axes and subtitles. The static min/max fields are shared
 * by every instance; calculateBounds resets them, and every later stage reads them, so it must run
 * first in each draw.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.AxisLocation;
import org.jfree.chart.axis.AxisState;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.NumberTick;
import org.jfree.chart.axis.Tick;
import org.jfree.chart.axis.TickType;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.LookupPaintScale;
import org.jfree.chart.renderer.xy.XYBlockRenderer;
import org.jfree.chart.title.LegendTitle;
import org.jfree.chart.title.PaintScaleLegend;
import org.jfree.chart.title.TextTitle;
import org.jfree.data.xy.DefaultXYZDataset;
import org.jfree.data.xy.XYZDataset;
import org.jfree.ui.RectangleEdge;
import org.jfree.ui.TextAnchor;

import pde.Constants;
import pde.UIConstants;
import pde.utilities.PdeLogHandler;

public class DracoChartPanel extends JPanel {

	public static enum PlotType {
		NORMAL,
		LOW_RES,
		GRADIENT;
		
		/**
		 * Filled by the static block after the constants exist; for three constants, GRADIENT
		 * (ordinal 2) gives (2+1)%3 = 0, so getNextType wraps back to NORMAL.
		 */
		private static int numTypes = 0;
		static {
			numTypes = PlotType.values().length;
		}
		
		public PlotType getNextType() {
			int current = this.ordinal();			
			int next = (current + 1) % numTypes;
			return PlotType.values()[next];
		}
	}
	
	long XUpperBound = 128;
	long YUpperBound = 256;

	private JButton saveButton = new JButton("Save waveform");
	private JButton plotTypeButton = new JButton("Toggle Plot Type");

	private JPanel buttonPanel  = new JPanel();
	private JPanel resultsPanel = new JPanel();
	private JPanel graphPanel   = new JPanel();

	// SerDes Eye Scan related
	private ChartPanel serdesPanel;
	private JFreeChart serdesChart ;
	
	private JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
	
	/**
	 * Source of the data list, eye delays, gen3, ym, yIncrement and mask settings that nearly
	 * every stage below reads.
	 */
	private PecScoutSerdesEyeForm parent;
	
	public DracoChartPanel(PecUserFormControl parentControl) {
		// The argument must be a PecScoutSerdesEyeForm or a ClassCastException is thrown before
		// any component is built; with a null argument, the instanceof test below is false and the
		// plot-type button is left out.
		this.parent = (PecScoutSerdesEyeForm)parentControl;
		
		initComponents();
		addActionListeners();
		
		buttonPanel.add(saveButton);
		if (parent instanceof PecScoutSerdesEyeForm) {
			buttonPanel.add(plotTypeButton);
		}
		
		graphPanel.setLayout(new BorderLayout());
		graphPanel.add(serdesPanel, BorderLayout.CENTER);
		graphPanel.add(buttonPanel, BorderLayout.SOUTH);
		
		this.setLayout(new BorderLayout());
		resultsPanel.setLayout(new GridLayout(0, 1));
		this.add(graphPanel, BorderLayout.CENTER);
	}
	
	private void addActionListeners() {
		
		saveButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				parent.saveWaveForm();
			}
		});
		
		// Clears the previous renderer, dataset, annotations and subtitles, advances plotType,
		// then redraws parent.dataList. The three branches differ only in the message string; the
		// plotType just advanced decides how drawScoutGraph renders.
		plotTypeButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent arg0) {
				serdesChart.getXYPlot().setBackgroundPaint(UIConstants.WHITE);
				serdesChart.getXYPlot().clearAnnotations();
				serdesChart.getXYPlot().setRenderer(null);
				serdesChart.getXYPlot().setDataset(null);
				// Removes the paint-scale legend and mask status titles of the previous draw,
				// since createChart adds new ones each time.
				serdesChart.clearSubtitles();
				plotType = plotType.getNextType();		
				switch (plotType) {
					case LOW_RES:
						drawScoutGraph(parent.dataList, "LOW RES PLOT");
						break;
					case NORMAL:
						drawScoutGraph(parent.dataList, "NORMAL PLOT");
						break;
					case GRADIENT:
						drawScoutGraph(parent.dataList, "GRADIENT PLOT");
						break;
				}				
			}
			
		});
		
	}

	private void initComponents() {
	
		saveButton.setBackground(UIConstants.AZURE);
		plotTypeButton.setBackground(UIConstants.AZURE);
		buttonPanel.setBackground(UIConstants.WHITE);
		buttonPanel.setBorder(BorderFactory.createLineBorder(UIConstants.BLACK));

		// Must come before the ChartPanel below, because it creates the serdesChart that the panel
		// wraps.
		initializeGraph();
		
		serdesPanel = new ChartPanel(serdesChart);
		splitPane.setDividerSize(2);
		splitPane.setDividerLocation(300);
	
		Border border = BorderFactory.createLineBorder(UIConstants.GRAY);
		splitPane.setBorder(BorderFactory.createTitledBorder(border, "Run Result", TitledBorder.LEFT, TitledBorder.DEFAULT_POSITION, UIConstants.TABLE_HEADER_FONT));

	}
	
	private LegendTitle legenedTitle = null;
	
	public void initializeGraph() {

		// The empty line chart only serves as a host; createChart later replaces its renderer,
		// dataset and both axes.
		serdesChart = ChartFactory.createXYLineChart( 
				"SerDes Eye Width" ,                 // chart title 
				"Picoseconds",                       // domain axis label 
				"Voltage(mv)" ,                      // range axis label 
				null,                                // data 
				PlotOrientation.VERTICAL,            // orientation 
				true,                                // include legend 
				false,                               // tooltips 
				false                                // urls 
			);
		
		TextTitle plotTitle = new TextTitle("SerDes Eye Width", UIConstants.GRAPH_TITLE_FONT);
		plotTitle.setPaint(UIConstants.BLUE);
		serdesChart.setTitle(plotTitle);

		Font axisLabelFont = UIConstants.SERDES_EYE_PLOT_AXIS_LABEL_FONT;

		ValueAxis rangeAxis = serdesChart.getXYPlot().getRangeAxis();
		rangeAxis.setLabelFont(axisLabelFont);
		rangeAxis.setLabelPaint(UIConstants.BLUE);
		
		rangeAxis.setRange(-255.0, 255.0);
			
		ValueAxis domainAxis = serdesChart.getXYPlot().getDomainAxis();
		domainAxis.setLabelFont(axisLabelFont);	
		domainAxis.setLabelPaint(UIConstants.GREEN);	
		
		domainAxis.setRange(-100.0, 100.0);

		XYPlot plot = serdesChart.getXYPlot();

		plot.setDomainZeroBaselinePaint(UIConstants.BLACK);
		plot.setDomainZeroBaselineVisible(true);
		plot.setRangeZeroBaselinePaint(UIConstants.BLACK);
		plot.setRangeZeroBaselineVisible(true);
		plot.setDomainGridlinePaint(UIConstants.DIM_GRAY);
		plot.setRangeGridlinePaint (UIConstants.DIM_GRAY);
		plot.setBackgroundPaint(UIConstants.WHITE);
		
		// The six bands match the LOW_RES paint-scale steps in createChart at 0, 0.001, 0.1, 0.25,
		// 0.5 and 0.75 of the normalized range.
		fixedLegend = new LegendItemCollection();
		fixedLegend.add(new LegendItem("No Errors", UIConstants.BLUE));
		fixedLegend.add(new LegendItem("Upto 10% errors", UIConstants.SKY_BLUE));
		fixedLegend.add(new LegendItem("10%-25% of errors", UIConstants.LIME_GREEN));
		fixedLegend.add(new LegendItem("25%-50% errors", UIConstants.GOLD));
		fixedLegend.add(new LegendItem("50%-75% errors", UIConstants.DARK_ORANGE));
		fixedLegend.add(new LegendItem("Over 75% errors", UIConstants.RED));

		// The reference is kept before removal so that createChart can put the legend back for
		// LOW_RES plots.
		legenedTitle = serdesChart.getLegend();
		serdesChart.removeLegend();
	}

	public void saveButtonEnabled(boolean enabled) {
		saveButton.setEnabled(enabled);
	}
	
	public void plotTypeButtonEnabled(boolean enabled) {
		plotTypeButton.setEnabled(enabled);
	}
	
	/**
	 * Takes effect only on the next draw; nothing is redrawn here.
	 */
	public void setPlotType(PlotType type) {
		this.plotType = type;
	}
	
	public void graphPanelDisabled(boolean enabled) {
		graphPanel.setEnabled(enabled);
	}
	
	/**
	 * Builds the grid, flattens it row-major into x, y and z arrays, and hands them to
	 * createChart. LOW_RES scales z into 0..mColor so the fixed legend thresholds apply: with maxZ
	 * 200, a cell of 50 becomes 0.25 and falls in the GOLD band. NORMAL keeps raw counts. GRADIENT
	 * scales by maxGrad. An IOException from the data log aborts the draw and leaves the chart as
	 * it was cleared.
	 */
	public void drawScoutGraph(List<SerdesPointPair> data, String msg) {
		normEyeData = data;
		parent.isGradientPlot = false;
		try {
			double[][] ndata = calculateBounds(data);
			
			if (plotType == PlotType.GRADIENT) {
				double[][] gData = calculateGradient(ndata);
				ndata = gData;
			}
			
			DefaultXYZDataset xyzdataset = new DefaultXYZDataset();

			int numRows = ndata.length;
			// Every row has the same length, so i below equals y*numCols + x; with 2 columns, cell
			// (y=1, x=0) lands at i=2.
			int numCols = ndata[0].length;
			double[] xValues = new double[numRows * numCols];
			double[] yValues = new double[numRows * numCols];
			double[] zValues = new double[numRows * numCols];

			int i = 0;
			for (int y = 0; y < ndata.length; y++) { 
				for (int x = 0; x < ndata[y].length; x++) { 
					xValues[i] = x;
					yValues[i] = y;
					
					switch (this.plotType) {					
						case LOW_RES:
							zValues[i] = (ndata[y][x] / maxZ) * mColor;
							break;
						case NORMAL:
							zValues[i] = ndata[y][x];
							break;
						case GRADIENT:
							zValues[i] = (ndata[y][x] / maxGrad) * mColor;
							break;
					}
					i++;
				}
			}
			
			double [][] plotData= new double[3][];
			plotData[0] = xValues;
			plotData[1] = yValues;
			plotData[2] = zValues;
		
			xyzdataset.addSeries("serdes",plotData);
			// Gradient draws also pass maxZ, but createChart builds its own 0..mColor scale for
			// GRADIENT, so Zmax only matters for LOW_RES and NORMAL.
			createChart(xyzdataset, maxZ);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Always builds gradient values, but calculateBounds and createChart still branch on the
	 * plotType field, so the mask step and the paint scale follow that field. Unlike
	 * drawScoutGraph, it does not set normEyeData.
	 */
	public void drawScoutGradientGraph(List<SerdesPointPair> data, String msg) {
		parent.isGradientPlot = true;
		try {
			double[][] nData = calculateBounds(data);
			double[][] gData = calculateGradient(nData);
			
			DefaultXYZDataset xyzDataset = new DefaultXYZDataset();

			int numRows = gData.length;
			int numCols = gData[0].length;
			double[] xValues = new double[numRows * numCols];
			double[] yValues = new double[numRows * numCols];
			double[] zValues = new double[numRows * numCols];

			int i = 0;
			for (int y = 0; y < gData.length; y++) { 
				for (int x = 0; x < gData[y].length; x++) { 
					xValues[i] = x;
					yValues[i] = y;

					zValues[i] = (gData[y][x] / maxGrad) * mColor;
					i++;
				}
			}
			
			double [][] plotData= new double[3][];
			plotData[0] = xValues;
			plotData[1] = yValues;
			plotData[2] = zValues;
		
			xyzDataset.addSeries("serdes",plotData);
			createChart(xyzDataset, maxZ);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * invokeAndWait blocks the caller until the event thread has rebuilt the chart and swapped it
	 * into the existing panel; it throws an Error if called from the event thread itself. Custom
	 * axes and subtitles from earlier draws are dropped with the old chart.
	 */
	public void recreateChart() {
		try {
			 SwingUtilities.invokeAndWait( new Runnable() {
				 public void run() {
					 initializeGraph();
					 serdesPanel.setChart(serdesChart);
				 }
			 });
		 } catch (InterruptedException e) {
			 PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, e);
		 } catch (InvocationTargetException e) {
			 PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, e);
		 }
	}
	
	/**
	 * Runs on the event thread and blocks the caller like recreateChart; fireChartChanged makes
	 * the panel repaint the emptied plot.
	 */
	public void resetGraph() {
		try {
			 SwingUtilities.invokeAndWait( new Runnable() {
				 public void run() {
						if (null != serdesChart && null != serdesChart.getXYPlot() && null != serdesChart.getXYPlot().getAnnotations() ) {
			    			serdesChart.getXYPlot().clearAnnotations();
			    			serdesChart.getXYPlot().setRenderer(null);
			    			serdesChart.getXYPlot().setDataset(null);
			    			serdesChart.clearSubtitles();
			    			serdesChart.fireChartChanged();
						}
				 }
			});
		} catch (InterruptedException ex) {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, ex);
		} catch (InvocationTargetException ex) {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, ex);
		}
	}
 
	/**
	 * The list from the last drawScoutGraph call; drawScoutGradientGraph leaves it unchanged.
	 */
	List<SerdesPointPair> normEyeData = null;
	/**
	 * Sorts the caller's list in place, overwrites serdes_data.log, builds a grid indexed by raw x
	 * and y, crops it to the occupied extent and, for NORMAL plots, may overlay the mask. An empty
	 * list makes get(0) throw IndexOutOfBoundsException, which is not caught here.
	 */
	private double[][] calculateBounds(List<SerdesPointPair> sppData) throws IOException {	
                
		// Maxima start at 0, so if every coordinate is negative the maxima stay 0. minZ starts at
		// +infinity.
		maxX = 0; minX = Double.POSITIVE_INFINITY;
		maxY = 0; minY = Double.POSITIVE_INFINITY;
		maxZ = 0; minZ = Double.POSITIVE_INFINITY;
		maxGrad = 0;
		// Orders by y, then by x. Differences are truncated to int, so two y values less than 1
		// apart, such as 3.2 and 3.7, compare as equal.
		Comparator<SerdesPointPair> sppComparator = new Comparator<SerdesPointPair>(){
			public int compare(SerdesPointPair spp1, SerdesPointPair spp2){
				if (spp1.y == spp2.y) {
					return (int)(spp1.x - spp2.x);
				}
				return (int)(spp1.y - spp2.y);
			}
		};
		Collections.sort(sppData , sppComparator);
		
		// After the sort, the last element has the largest y, and the largest x within that row
		// only. The row count comes from it.
		SerdesPointPair spp = sppData.get(0);
		System.out.println(spp.x + ", " + spp.y);
		spp = sppData.get(sppData.size() - 1);
		System.out.println(spp.x + ", " + spp.y);
		
		// FileWriter without append, so each draw replaces the previous log.
		BufferedWriter bw = new BufferedWriter( new FileWriter( new File( Constants.LOGS_DIR_PATH+"/serdes_data.log")));
		bw.write("gen3=" + parent.gen3 + System.lineSeparator());
		bw.write("edr=" + parent.eye_delay_270 + System.lineSeparator());
		bw.write("edl=" + parent.eye_delay_90 + System.lineSeparator());
		bw.write("-------------------------------" + System.lineSeparator());
		
		// Points (5,0) and (2,3) sort to last (2,3), which gives 4 rows and 3 columns; the scan
		// below raises columns to 6.
		int rows = (int)spp.y + 1;
		int columns  = (int)spp.x + 1;
		for (SerdesPointPair p : sppData) {
			if ((int)p.x + 1 > columns) columns = (int)p.x + 1;
		}
		double[][] normData = new double[rows][columns];
		
		for (int i = 0; i < sppData.size(); i++) {
			try {
				int x = (int)sppData.get(i).x;
				int y = (int)sppData.get(i).y;
				// The error is truncated to int, so fractional counts lose their fraction in both
				// the grid and the extents.
				int val = (int) sppData.get(i).error;
				
				if(x > maxX) 	   maxX = x;
				if(x < minX) 	   minX = x;
				if(y > maxY) 	   maxY = y;
				if(y < minY) 	   minY = y;
				if(val > maxZ)     maxZ = val;
				if(val < minZ)     minZ = val;
				
				// Each point fills yIncrement rows from y downward, clipped to the grid. With
				// yIncrement 4 and y 8, rows 8 to 11 get the value. Points later in the sorted
				// order overwrite any rows they share with earlier ones.
				for (int j = 0; j < parent.yIncrement; j++) {
					if ((y+j < rows) && (x < columns)) {
						normData[y+j][x] = val;
					}
				}
				
				bw.write(x + ", " + y + ", " + val  + System.lineSeparator());
				
			} catch (NumberFormatException nfe) {
				System.out.println("NumberFormatException : " + nfe.getMessage());
			} catch(ArrayIndexOutOfBoundsException aiobe){
				System.out.println("ArrayIndexOutOfBoundsException : " + aiobe.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		bw.write("-------------------------------" + System.lineSeparator());
		bw.write("X => " + minX + " : " + maxX + System.lineSeparator());
		bw.write("Y => " + minY + " : " + maxY + System.lineSeparator());
		bw.flush();
		bw.close();
		
		System.out.println("X => " + minX + " : " + maxX);
		System.out.println("Y => " + minY + " : " + maxY);
		
		// Cropping shifts indices by the minima: with x from 10 to 50 there are 41 columns, and
		// column 0 holds original x 10.
		double[][] serdes = new double[(int)(maxY - minY) + 1][(int)(maxX - minX) + 1];	
		for (int y = (int)minY; y <= (int)maxY; y++) { 				
			for (int x = (int)minX; x <= (int)maxX; x++) {				
				serdes[y-(int)minY][x-(int)minX] = normData[y][x];
			}
		}
		
		normData = serdes;
		// The mask applies only to NORMAL plots, with showMask true and a positive maskWidth; the
		// result replaces the cropped grid.
		if (parent.showMask() && (parent.maskWidth > 0) && (plotType == PlotType.NORMAL)) {
			normData = drawMask(serdes);
		}
		
		return normData;
	}

	/**
	 * Each interior cell gets the sum of absolute differences to its two neighbors in the same row
	 * and its two in the same column; border cells stay 0. A center of 5 with neighbors 3, 5, 8
	 * and 5 gives 2+0+3+0 = 5. The += on a long drops fractions at each step. maxGrad only grows
	 * here and relies on calculateBounds to reset it. With fewer than three rows or columns, all
	 * values stay 0.
	 */
	private double[][] calculateGradient(double[][] normData) throws IOException {	
		int rows = normData.length;
		int cols = normData[0].length;
		double[][] gradData = new double[rows][cols];
 
		for (int row = 1; row < rows-1; row++) {
			for (int col = 1; col < cols-1; col++) {
				 long grad = 0;
				 Double top = null, bottom  = null, left = null, center = null, right = null;
				 
				 top 	 = normData[row][col-1];
				 bottom  = normData[row][col+1];
				 left    = normData[row-1][col];
				 center  = normData[row][col];
				 right   = normData[row+1][col];
				 
				 grad = 0;
		            grad += Math.abs( center.doubleValue() - left.doubleValue() );
		            grad += Math.abs( center.doubleValue() - right.doubleValue() );
		            grad += Math.abs( center.doubleValue() - top.doubleValue() );
		            grad += Math.abs( center.doubleValue() - bottom.doubleValue() );
				 maxGrad = maxGrad < grad ? grad : maxGrad;
				 gradData[row][col] = grad;
			}
		}

		return gradData;
	}
	
	// EYE MASK DRAWING
 	private int deltaX = 0;
	/**
	 * Set by drawMask and read by check: deltaX is the mask width in grid columns, deltaY is half
	 * its height in rows, maskSlope is deltaY/deltaX, and ys is the center row.
	 */
	private int deltaY = 0;
	private double maskSlope    = 0.0;
	private int    ys           = 0;
	/**
	 * Outcome of the last drawMask run, read by createChart to choose the status subtitle.
	 */
	private boolean maskFit      = true;
	private int     railViolation = 0;
	private TextTitle railViolationTitle = new TextTitle("Outer Eye Violation");
	private TextTitle maskViolationTitle = new TextTitle("Mask Violation");
	private TextTitle maskFitTitle = new TextTitle("Eye Mask Fits");
	
	/**
	 * Tests whether the mask, with its left tip at column tryx, covers only zero pixels. The left
	 * half widens by maskSlope per column from row ys, and the right half narrows back. For deltaX
	 * 10 and slope 0.4, the middle column x = tryx+5 spans rows ys-2 to ys+2. Returns false at the
	 * first positive pixel; indices outside the grid throw.
	 */
	private boolean check(double [][] pixels, int tryx) {
		
		for (int x = tryx; x < tryx + (deltaX/2)+1; x++) {
			final int ymin = ys-(int)Math.rint(maskSlope*(x-tryx));
			final int ymax = ys+(int)Math.rint(maskSlope*(x-tryx))+1;
			for (int y = ymin; y < ymax; y++) {
				if (pixels[y][x] > 0)
					return false;
			}
		}
		for (int x = tryx+(deltaX/2); x < tryx+(deltaX); x++) {
			final int ymin = ys+(int)Math.rint(maskSlope*(x-(tryx+deltaX)));
			final int ymax = ys-(int)Math.rint(maskSlope*(x-(tryx+deltaX)))+1;
			for (int y = ymin; y < ymax; y++) {
				if (pixels[y][x] > 0)
					return false;
			}
		}
		return true;
	}

	/**
	 * Converts maskWidth to columns with the ratio of the picosecond span (125 when gen3 is set,
	 * else 200) to the eye-delay span. With gen3 0, delays 100 apart and maskWidth 40: 200/100 =
	 * 2, so deltaX = rint(40/2) = 20.
	 */
	private double[][] drawMask(double[][] pixels) {
				
		if (parent.gen3 !=0 ) {
			deltaX = (int)Math.rint(parent.maskWidth / (125.0/(parent.eye_delay_270-parent.eye_delay_90)));
		} else {
			deltaX = (int)Math.rint(parent.maskWidth / (200.0/(parent.eye_delay_270-parent.eye_delay_90)));
		}
		deltaY = (int)Math.rint(parent.maskHeight/2.0);
		maskSlope = (double)deltaY/deltaX;
		maskFit = false;
		
		ys = (int)parent.ym;
		
		int firstx = 0, lastx = 0;
		long pixel_width = parent.eye_delay_270 - parent.eye_delay_90 + 20*parent.gen3 - 1;
		// The first passing tryx becomes firstx, and the first failure after it sets lastx and
		// ends the scan. If every position up to the end passes, lastx keeps 0.
		for (int tryx = 0; tryx<(pixel_width)-(deltaX); tryx++) {
			if (check(pixels, tryx)) {
				if (!maskFit) firstx = tryx;
				maskFit = true;
			} else {
				if (maskFit) {lastx = tryx-1; break;}
			}
		}
		
		int xmax, xmin, ymax, ymin;
		
		int rows = pixels.length;
		int cols = pixels[0].length;
		
		double [][] mask = new double[rows][cols];

		// High contrast compresses counts with log10(10p+1): 0 stays 0, 0.9 becomes 1 and 9.9
		// becomes 2.
		for (int x = 0; x<cols; x++)
			for (int y = 0; y<rows; y++)
				if (useHighContrast)
					mask[y][x] =  Math.log10(pixels[y][x]*10.0+1.0);
				else
					mask[y][x] = pixels[y][x];
		
		// With a fit, the mask starts at the middle of the run of passing positions: firstx 30 and
		// lastx 50 give 40. Without a fit, it is centered on pixel_width.
		long xorigin= 0;
		if (maskFit)
			xorigin = firstx + (lastx-firstx)/2;
		else
			xorigin = pixel_width/2 - deltaX/2;
			
		// Finally, !draw! it!
		xmin = (int)xorigin;
		xmax = (int)(xorigin+(deltaX/2)+1);
		// Cells inside the mask outline are raised by 0.9 (or 0.09*maxZ) rather than replaced, so
		// the data under the mask stays visible.
		for (int x = xmin; x < xmax; x++) {
			ymin = ys-(int)Math.rint(maskSlope*(x-xorigin));
			ymax = ys+(int)Math.rint(maskSlope*(x-xorigin))+1;
			for (int y = ymin; y < ymax; y++) {
				if (useHighContrast)
					mask[y][x] = mask[y][x]+0.9;
				else
					mask[y][x] = mask[y][x]+0.09*maxZ;
			}
		}
		xmin = (int)xorigin+(deltaX/2)+1;
		xmax = (int)(xorigin+(deltaX)+1);
		for (int x = xmin; x < xmax; x++) {
			ymin = ys+(int)Math.rint(maskSlope*(x-(xorigin+deltaX)));
			ymax = ys-(int)Math.rint(maskSlope*(x-(xorigin+deltaX)))+1;
			for (int y = ymin; y < ymax; y++) {
				if (useHighContrast)
					mask[y][x] = mask[y][x]+0.9;
				else
					mask[y][x] = mask[y][x]+0.09*maxZ;
			}
		}

		// EYE SCAN RAIL VIOLATION 
		int y = 0;
		// Chooses a rail row by ym: below 128, row 256 - yIncrement, otherwise row 0. Counts the
		// cells in that row of the unmasked pixels that fall under the threshold, then paints the
		// whole row with the marker value. A positive count shows the Outer Eye Violation
		// subtitle.
		int railThreshold = (int)(7.6 * parent.EYE_SCAN_WAIT_LEN);
		railViolation = 0;
		if (parent.ym < 128L) {
			y = (int)(256L - parent.yIncrement);
		} else {
			y = 0;
		}
		for (int i = 0; i < pixel_width ;i++) {
			if (pixels[y][i] < railThreshold)
				railViolation++;
		}  
		for (int i = 0; i < pixel_width; i++) {
			if (useHighContrast)
				mask[y][i] = 0.9;
			else
				mask[y][i] = 0.09*maxZ;
		}
		// maxZ is recomputed as the maximum of the masked grid, so the NORMAL paint scale spans
		// the overlay values too. The outer loop index, named x, runs over rows, and each row is
		// written as one CRLF-terminated line.
		maxZ = 0;
		// Dump the data and mask out to file
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(new File(Constants.LOGS_DIR_PATH+"/mask_data.log")));
			for (int x = 0; x < mask.length; x++) {
				for (y = 0; y < mask[x].length; y++) {
					double val = mask[x][y];
					bw.write(mask[x][y]+", ");
					if(val > maxZ) {
						maxZ = val;
					}
				}
				bw.write("\r\n");
			}
			bw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mask;
	}
	
	private void createChart(XYZDataset dataset, double Zmax) {
		
		NumberAxis xAxis = new NumberAxis("picoseconds");
		NumberAxis yAxis = new NumberAxis("Vdiff(mv)");

		System.out.println("Min Value = " + minZ);
		System.out.println("Max Value = " + Zmax);
		
		XYBlockRenderer renderer = new XYBlockRenderer();

		// The block height matches the yIncrement rows that each point fills in calculateBounds,
		// and one block covers one column.
		renderer.setBlockHeight(1 * parent.yIncrement);
		renderer.setBlockWidth(1 * 1.0);
		// The fallback to mColor keeps the upper bound above the lower bound 0 when Zmax is 0.
		LookupPaintScale paintScale = new LookupPaintScale(0, Zmax > 0 ? Zmax : mColor, UIConstants.DARK_BLUE);

		// A lookup paint scale uses the color of the largest step not above z, so in LOW_RES z 0.3
		// is GOLD and z 0 is BLUE. NORMAL spreads 100 hues j/150 from red at Zmax down toward blue
		// at 0.01*Zmax; with Zmax 200, j=50 puts green at 100. GRADIENT steps hue by 0.01, and
		// values below the first step get the default DIM_GRAY.
		switch (this.plotType) {
		case LOW_RES:
			paintScale.add(0, UIConstants.BLUE);
			paintScale.add(0.001, UIConstants.SKY_BLUE);
			paintScale.add(0.1, UIConstants.LIME_GREEN);
			paintScale.add(0.25, UIConstants.GOLD);
			paintScale.add(0.5, UIConstants.DARK_ORANGE);
			paintScale.add(0.75, UIConstants.RED);
			break;
			
		case NORMAL:
			for(int j =0 ; j < 100; j++) {
				int rgb = java.awt.Color.HSBtoRGB((float) j/150, 0.95f, 1f);
				double val = (Zmax * (0.01 * (100-j)));
				Color color = new Color(rgb);
				paintScale.add(val, color);
			}
			paintScale.add(0, UIConstants.BLUE.darker());
			break;
		
		case GRADIENT:
			 paintScale = new LookupPaintScale(0, mColor, UIConstants.DIM_GRAY);
			for (float i=cGradient; i < mColor; i += cGradient) { 
				paintScale.add(i, Color.getHSBColor(i, 0.90f, 1.0f));
			 }
			break;
		}
		 
		renderer.setPaintScale(paintScale);   
		XYPlot plot = new XYPlot(dataset, yAxis, xAxis, renderer);

		plot.setOrientation(PlotOrientation.HORIZONTAL);
		plot.setBackgroundPaint(UIConstants.LIGHT_GRAY);
		plot.setDomainGridlinesVisible(false);
		plot.setRangeGridlinePaint(UIConstants.WHITE);

		serdesChart.getXYPlot().setRenderer(0, renderer);
		serdesChart.getXYPlot().setDataset(dataset);
		
		NumberAxis zAxis = new NumberAxis("Error Range");
		zAxis.setStandardTickUnits(NumberAxis.createStandardTickUnits());

		PaintScaleLegend psl = new PaintScaleLegend(paintScale, zAxis);
		psl.setPosition(RectangleEdge.RIGHT);
		psl.setMargin(4.00, 4.00, 40.00, 4.00);

		psl.setAxisLocation(AxisLocation.BOTTOM_OR_RIGHT);
		// LOW_RES shows the six-band fixed legend through the stored legend title; the other types
		// show the continuous scale on the right.
		serdesChart.removeLegend();
		serdesChart.removeSubtitle(psl);
		if (this.plotType == PlotType.LOW_RES) {
			serdesChart.getXYPlot().setFixedLegendItems(fixedLegend);
			serdesChart.addLegend(legenedTitle);
		} else {
			serdesChart.addSubtitle(psl);
		}
		TextTitle plotTitle = new TextTitle("Plot type - " + this.plotType);
		serdesChart.setTitle(plotTitle);
		
		// maskFit and railViolation come from the last drawMask run; when maskWidth is 0, drawMask
		// is skipped and these subtitles reflect earlier values.
		if( parent.showMask() && (this.plotType == PlotType.NORMAL)) {
			if (railViolation>0)
				serdesChart.addSubtitle(railViolationTitle);
			if (!maskFit) serdesChart.addSubtitle(maskViolationTitle);
			if (maskFit & (railViolation==0)) serdesChart.addSubtitle(maskFitTitle);
		}
		
		// Ticks labeled -75 to 75 picoseconds are placed in grid columns. Recomputed on each
		// repaint, this also writes CHARTR = maxX - minX. Tick p sits at CHARTR*(p/xps + 0.5), and
		// each negative label mirrors its positive one. With gen3 0 (xps 200) and CHARTR 100, the
		// 25 tick falls at 62.5 and the -25 tick at 37.5.
		NumberAxis domainAxis = new NumberAxis( "picoseconds") {
			public List<Tick> refreshTicks(Graphics2D g2, AxisState state,Rectangle2D dataArea,RectangleEdge edge) {

				ArrayList<Tick> list = new ArrayList<Tick>();
				Tick tick = null;

				long upper_limit=0, lower_limit=0;
				upper_limit = parent.eye_delay_270;
				lower_limit = parent.eye_delay_90;
				
				long pixel_width = ((upper_limit - lower_limit) + 20*parent.gen3);
				double xps = 0;
				if (parent.gen3 !=0 ) {
					xps = 125.0/(parent.eye_delay_270-parent.eye_delay_90)*pixel_width;
				} else {
					xps = 200;
				}
				
				CHARTR = maxX - minX;
				double xtick_25  = CHARTR * (25/xps + 0.5);
				double xtick_50  = CHARTR * (50/xps + 0.5);
				double xtick_75  = CHARTR * (75/xps + 0.5);
				double xtick_0   = CHARTR / 2;
				double xtick_m25 = CHARTR - xtick_25;
				double xtick_m50 = CHARTR - xtick_50;
				double xtick_m75 = CHARTR - xtick_75;
				
				list.add(new NumberTick(TickType.MAJOR, xtick_75,  "75", TextAnchor.TOP_CENTER, TextAnchor.CENTER, 0.0));
				list.add(new NumberTick(TickType.MAJOR, xtick_50,  "50", TextAnchor.TOP_CENTER, TextAnchor.CENTER, 0.0));
				list.add(new NumberTick(TickType.MAJOR, xtick_25,  "25", TextAnchor.TOP_CENTER, TextAnchor.CENTER, 0.0));
				list.add(new NumberTick(TickType.MAJOR, xtick_0,    "0",  TextAnchor.TOP_CENTER, TextAnchor.CENTER, 0.0));
				list.add(new NumberTick(TickType.MAJOR, xtick_m25, "-25", TextAnchor.TOP_CENTER, TextAnchor.CENTER, 0.0));
				list.add(new NumberTick(TickType.MAJOR, xtick_m50, "-50", TextAnchor.TOP_CENTER, TextAnchor.CENTER, 0.0));
				list.add(new NumberTick(TickType.MAJOR, xtick_m75, "-75", TextAnchor.TOP_CENTER, TextAnchor.CENTER, 0.0));

				return list;
			}
		};
		domainAxis.setLabelFont(UIConstants.SERDES_EYE_PLOT_AXIS_LABEL_FONT);	
		domainAxis.setLabelPaint(UIConstants.GREEN);	
		serdesChart.getXYPlot().setDomainAxis(domainAxis);

		// Labels are centered on row parent.ym at two label units per row: with ym 128, the 100
		// tick sits at row 178 and the -200 tick at row 28.
		NumberAxis rangeAxis = new NumberAxis( "Vdiff(mv)") {
			public List<Tick> refreshTicks(Graphics2D g2, AxisState state,Rectangle2D dataArea,RectangleEdge edge) {

				ArrayList<Tick> list = new ArrayList<Tick>();
				Tick tick = null;

				long ytick_m200, ytick_m100, ytick_m50, ytick_0, ytick_50, ytick_100, ytick_200;
				ytick_m200 = parent.ym-100;
				ytick_m100 = parent.ym-50;
				ytick_m50  = parent.ym-25;
				ytick_0    = parent.ym;
				ytick_50   = parent.ym+25;
				ytick_100  = parent.ym+50;
				ytick_200  = parent.ym+100;
				
				list.add(new NumberTick(TickType.MAJOR, ytick_m200, "-200", TextAnchor.TOP_RIGHT, TextAnchor.CENTER, 0.0));
				list.add(new NumberTick(TickType.MAJOR, ytick_m100, "-100", TextAnchor.TOP_RIGHT, TextAnchor.CENTER, 0.0));
				list.add(new NumberTick(TickType.MAJOR, ytick_m50,   "-50", TextAnchor.TOP_RIGHT, TextAnchor.CENTER, 0.0));
				list.add(new NumberTick(TickType.MAJOR, ytick_0,        "0", TextAnchor.TOP_RIGHT, TextAnchor.CENTER, 0.0));
				list.add(new NumberTick(TickType.MAJOR, ytick_50,    "50",  TextAnchor.TOP_RIGHT, TextAnchor.CENTER, 0.0));
				list.add(new NumberTick(TickType.MAJOR, ytick_100,  "100",  TextAnchor.TOP_RIGHT, TextAnchor.CENTER, 0.0));
				list.add(new NumberTick(TickType.MAJOR, ytick_200,  "200",  TextAnchor.TOP_RIGHT, TextAnchor.CENTER, 0.0));

				return list;
			}
		};
		       // Ten minor ticks between majors; their gridlines are turned on below.
		       rangeAxis.setMinorTickCount(10);
		       rangeAxis.setMinorTickMarksVisible(true);

		rangeAxis.setLabelFont(UIConstants.SERDES_EYE_PLOT_AXIS_LABEL_FONT);	
		rangeAxis.setLabelPaint(UIConstants.BLUE);	
		serdesChart.getXYPlot().setRangeAxis(rangeAxis);

		serdesChart.getXYPlot().clearRangeMarkers();
		serdesChart.getXYPlot().clearDomainMarkers();
		  
		serdesChart.getXYPlot().setRangeGridlinesVisible(true);
		serdesChart.getXYPlot().setRangeMinorGridlinesVisible(true);
		
		serdesChart.getXYPlot().setDomainZeroBaselineVisible(false);
		serdesChart.getXYPlot().setRangeZeroBaselineVisible(false);
		
		serdesChart.fireChartChanged();
	}
	
	/**
	 * Static, so every instance shares them. They are set by calculateBounds, maxZ is then
	 * overwritten by drawMask, and they are read by the draw methods, createChart and the domain
	 * tick code.
	 */
	private static double maxX = 0, minX = Double.POSITIVE_INFINITY;
	private static double maxY = 0, minY = Double.POSITIVE_INFINITY;
	private static double maxZ = 0, minZ = Double.POSITIVE_INFINITY;
	private static double maxGrad = 0;
	/**
	 * mColor is the top of the normalized z range for LOW_RES and GRADIENT, and cGradient is the
	 * hue step for GRADIENT.
	 */
	private static float cGradient = 0.01f;
	private static float mColor = 1f;
	/**
	 * Starts at 380 and is overwritten by every domain-axis tick refresh.
	 */
	private double CHARTR = 380;
	
	/**
	 * Starts at LOW_RES, so the first press of the toggle button moves to GRADIENT.
	 */
	private PlotType plotType = PlotType.LOW_RES;
	
	private LegendItemCollection fixedLegend = new LegendItemCollection();
	
	/**
	 * When true, drawMask log-scales the data and marks the mask with 0.9 instead of 0.09*maxZ.
	 */
	private boolean useHighContrast = true;
}
