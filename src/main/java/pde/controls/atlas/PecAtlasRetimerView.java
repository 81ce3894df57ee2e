/*
 * Draws a display-only vertical link diagram with JGraphX: an upstream component box at the top,
 * up to two retimer boxes, and a downstream component box at the bottom, with small Tx and Rx
 * boxes on their edges joined by edges for each signal direction. The constructor draws a default
 * two-retimer picture with placeholder labels and wraps the graph in a scroll pane. Calling
 * initGraph again with the upstream and downstream devices clears the old vertices and redraws
 * using their retimer count and PCI identity.
 */
package pde.controls.atlas;

import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.view.mxGraph;
import com.mxgraph.view.mxStylesheet;

import java.awt.BorderLayout;
import java.util.logging.Level;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import pde.UIConstants;
import pde.device.lib.atlas.Gen4MarginControlDevice;
import pde.utilities.PdeLogHandler;

public class PecAtlasRetimerView extends JPanel
{
	private static final long serialVersionUID = -2828547264055217157L;
	
	/**
	 * Layout in pixels: component boxes are PORT_WIDTH by PORT_HEIGHT and are stacked VSPREAD
	 * apart starting at PORT_Y, so their tops fall at 10, 100, 190 and 280. Tx/Rx boxes sit
	 * INNER_PAD in from each side.
	 */
	private static final int PORT_WIDTH			= 200;    
	private static final int PORT_HEIGHT		= 50;
	private static final int TxRx_WIDTH			= 30;
	private static final int TxRx_HEIGHT		= 15;
	private static final int PORT_X				= 30;
	private static final int PORT_Y				= 10;
	private static final int INNER_PAD			= 20;
	private static final int HSPREAD			= 100;
	private static final int VSPREAD			= 40;

	/**
	 * JGraphX style strings, passed as the last argument of insertVertex, that set each box's fill
	 * colour.
	 */
	private static final String portStyle		= "fillColor=#F2D398;";
	private static final String retimerStyle	= "fillColor=#FFFACD;";
	private static final String txStyle			= "fillColor=#F7FFF6;";
	private static final String rxStyle			= "fillColor=#BED8D4;";

	private mxGraph graph = null;
	private mxGraphComponent graphComponent = null;

	public PecAtlasRetimerView() 
	{		
		graph = new mxGraph();

		graphComponent = new mxGraphComponent(graph);

		// Disabling the component keeps users from moving or editing cells.
		graphComponent.setEnabled(false);
		graph.alignCells("center");

		//Log the names of the available styles
		mxStylesheet styleSheet = graph.getStylesheet();

		// Writes each style name in the graph's stylesheet to the log file, one entry per style.
		for( String key : styleSheet.getStyles().keySet())
		{
			PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE,  key);
		}

		// Null devices give the default drawing.
		initGraph(null, null);

		//Initialize the properties of the panel
		JScrollPane scrollPane = new JScrollPane(graphComponent);
		scrollPane.setAutoscrolls(true);

		this.setBackground(UIConstants.WHITE);
		graphComponent.getViewport().setBackground(UIConstants.WHITE);

		this.setLayout(new BorderLayout());
		this.add(scrollPane, java.awt.BorderLayout.CENTER);
	}

	/**
	 * Rebuilds the whole diagram. Device data is used only when both devices are non-null;
	 * otherwise two retimers and the placeholder labels are drawn. Removing the child vertices
	 * first keeps a repeated call from stacking new cells over old ones.
	 */
	public void initGraph(Gen4MarginControlDevice usp, Gen4MarginControlDevice dsp)
	{
		//Get a handle to the parent
		Object parent = graph.getDefaultParent();

		//Clear the cells on the graphs
		graph.removeCells(graph.getChildVertices(graph.getDefaultParent()));

		//Set the default number of retimers (ie. 2)
		int numRetimers = 2;
		
		//Set default port strings
		String strPort0 = "Upstream component";
		String strPort1 = "Donwstream Component";
		
		//Make sure we don't have a null pointer
		if (usp != null & dsp != null)
		{
			// The retimer count comes only from the upstream device. A count of 0 or 1 draws fewer
			// retimer boxes and lanes.
			numRetimers = usp.getNumRetimers();
			
			//Construct the port strings
			strPort0 = String.format("[B:S:F] = [%02X:%02X:%X] \r\n %04X-%04X", usp.getDeviceKey().getPciBus(), usp.getDeviceKey().getPciSlot(), usp.getDeviceKey().getPciFunction(), usp.getDeviceKey().getPciDeviceId(), usp.getDeviceKey().getPciVendorId());
			strPort1 = String.format("[B:S:F] = [%02X:%02X:%X] \r\n %04X-%04X", dsp.getDeviceKey().getPciBus(), dsp.getDeviceKey().getPciSlot(), dsp.getDeviceKey().getPciFunction(), dsp.getDeviceKey().getPciDeviceId(), dsp.getDeviceKey().getPciVendorId());
		}
		
		//Declare the objects used by the graph
		Object txA = null;
		Object txB = null;
		Object txC = null;
		Object txD = null;
		Object txE = null;
		Object txF = null;
		
		Object rxA = null;
		Object rxB = null;
		Object rxC = null;
		Object rxD = null;
		Object rxE = null;
		Object rxF = null;
		
		//Start the graph modification
		graph.getModel().beginUpdate();
		
		// endUpdate sits in finally, so the batched model update is closed even if an insert
		// throws.
		try
		{
			int portX = PORT_X;
			int portY = PORT_Y;
			
			/*
			 * We need to create the PCIe components
			 * in the order from top,bottom
			 */
			graph.insertVertex(parent, null, strPort0, portX, portY, PORT_WIDTH, PORT_HEIGHT, portStyle);	
			// This step runs even when a retimer box is skipped, so the downstream box always sits
			// at y 280.
			portY += PORT_HEIGHT + VSPREAD;
			
			if (numRetimers > 0)
			{
				graph.insertVertex(parent, null, "Retimer X", portX, portY, PORT_WIDTH, PORT_HEIGHT, retimerStyle);
			}
			portY += PORT_HEIGHT + VSPREAD;
			
			if (numRetimers > 1)
			{
				graph.insertVertex(parent, null, "Retimer Y", portX, portY, PORT_WIDTH, PORT_HEIGHT, retimerStyle);
			}
			portY += PORT_HEIGHT + VSPREAD;
			
			graph.insertVertex(parent, null, strPort1, portX, portY, PORT_WIDTH, PORT_HEIGHT, portStyle);
			
			//Create the vertices representing the Lanes in each component			
			int serdesX0 = portX + INNER_PAD;
			// The left column is at 50 and the right column is at 180 (30 + 200 - 20 - 30).
			int serdesX1 = portX + PORT_WIDTH - INNER_PAD - TxRx_WIDTH;
			int serdesY = PORT_Y;
			
			//TxA, RxA at the bottom edge of the upstream component
			serdesY = PORT_Y + PORT_HEIGHT - TxRx_HEIGHT;
			// A y of 45 puts this pair on the bottom edge of the upstream box (10 + 50 - 15).
			// Adding 15 + 40 then reaches 100, the top of Retimer X.
			txA = graph.insertVertex(parent, null, "TxA", serdesX0, serdesY, TxRx_WIDTH, TxRx_HEIGHT, txStyle);
			rxA = graph.insertVertex(parent, null, "RxA", serdesX1, serdesY, TxRx_WIDTH, TxRx_HEIGHT,rxStyle);
						
			if (numRetimers > 0)
			{
				//RxB, TxB
				serdesY += TxRx_HEIGHT + VSPREAD;
				rxB = graph.insertVertex(parent, null, "RxB", serdesX0, serdesY, TxRx_WIDTH, TxRx_HEIGHT, rxStyle);
				txB = graph.insertVertex(parent, null, "TxB", serdesX1, serdesY, TxRx_WIDTH, TxRx_HEIGHT,txStyle);
			
				//TxC, RxC
				serdesY += PORT_HEIGHT - TxRx_HEIGHT;
				txC = graph.insertVertex(parent, null, "TxC", serdesX0, serdesY, TxRx_WIDTH, TxRx_HEIGHT, txStyle);
				rxC = graph.insertVertex(parent, null, "RxC", serdesX1, serdesY, TxRx_WIDTH, TxRx_HEIGHT,rxStyle);
			}
			else
			{
				// Adds the same 90 pixels the retimer branch would have added, so the lanes below
				// stay on their boxes.
				serdesY += TxRx_HEIGHT + VSPREAD + PORT_HEIGHT - TxRx_HEIGHT;
			}
			
			if (numRetimers > 1)
			{
				//RxD, TxD
				serdesY += TxRx_HEIGHT + VSPREAD;
				rxD = graph.insertVertex(parent, null, "RxD", serdesX0, serdesY, TxRx_WIDTH, TxRx_HEIGHT, rxStyle);
				txD = graph.insertVertex(parent, null, "TxD", serdesX1, serdesY, TxRx_WIDTH, TxRx_HEIGHT,txStyle);
			
				//TxE, RxE 
				serdesY += PORT_HEIGHT - TxRx_HEIGHT;
				txE = graph.insertVertex(parent, null, "TxE", serdesX0, serdesY, TxRx_WIDTH, TxRx_HEIGHT, txStyle);
				rxE = graph.insertVertex(parent, null, "RxE", serdesX1, serdesY, TxRx_WIDTH, TxRx_HEIGHT,rxStyle);
			}
			else
			{
				serdesY += TxRx_HEIGHT + VSPREAD + PORT_HEIGHT - TxRx_HEIGHT;
			}
			
			//RxF, TxF
			serdesY += TxRx_HEIGHT + VSPREAD;
			rxF = graph.insertVertex(parent, null, "RxF", serdesX0, serdesY, TxRx_WIDTH, TxRx_HEIGHT, rxStyle);
			txF = graph.insertVertex(parent, null, "TxF", serdesX1, serdesY, TxRx_WIDTH, TxRx_HEIGHT,txStyle);

			//Hook the vertices together
			if (numRetimers == 0)
			{
				// With no retimers, the upstream lanes link straight to the downstream lanes, one
				// edge each way.
				graph.insertEdge(parent, null, "", txA, rxF);
				graph.insertEdge(parent, null, "", txF, rxA);	
			}
			else if (numRetimers == 1)
			{
				// Each Tx links down to the facing Rx of the next box, and the lower box's Tx
				// links back up to the Rx above.
				graph.insertEdge(parent, null, "", txA, rxB);

				graph.insertEdge(parent, null, "", txC, rxF);

				graph.insertEdge(parent, null, "", txB, rxA);

				graph.insertEdge(parent, null, "", txF, rxC);
			}
			else
			{
				graph.insertEdge(parent, null, "", txA, rxB);

				graph.insertEdge(parent, null, "", txC, rxD);
			
				graph.insertEdge(parent, null, "", txE, rxF);

				graph.insertEdge(parent, null, "", txB, rxA);

				graph.insertEdge(parent, null, "", txD, rxC);

				graph.insertEdge(parent, null, "", txF, rxE);
			}	
		}
		finally
		{
			//End the graph modification
			graph.getModel().endUpdate();
		}
	}
}
