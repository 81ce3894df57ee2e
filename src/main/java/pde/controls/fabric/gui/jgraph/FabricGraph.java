/*
 * Configures a JGraphX graph for drawing a PCIe fabric, in which SwitchCell vertices carry
 * PortCell children and edges join ports. Switch and port cells cannot be edited or resized, and
 * ports cannot be moved or deleted. createEdge refuses a new edge when either end already has one,
 * and an optional edge template replaces normal edge creation. A port-to-cell map, filled by
 * addPortToCellMapping, lets callers find the cell drawn for a model port.
 */
package pde.controls.fabric.gui.jgraph;

import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxGeometry;
import com.mxgraph.view.mxGraph;

import java.text.NumberFormat;
import java.util.TreeMap;

import pde.controls.fabric.model.PcieFabric;
import pde.controls.fabric.model.PciePort;
import pde.controls.fabric.model.PciePortType;
import pde.controls.fabric.model.PcieSwitch;

public class FabricGraph extends mxGraph {


	private PcieFabric fabric = null;
	public static final NumberFormat numberFormat = NumberFormat.getInstance();

	
	/**
	 * When non-null, createEdge returns a clone of this cell instead of building a fresh edge.
	 */
	protected transient Object edgeTemplate;

	/**
	 * Constructs a new graph instance.
	 */
	public FabricGraph(PcieFabric fabric) {
		this.fabric = fabric;
		// Dangling edges are disallowed, so every edge needs both terminals; cloning is off, so
		// model-backed cells are not copied.
		setAlternateEdgeStyle("edgeStyle=mxEdgeStyle.TopToBottom;elbow=vertical");
		setAllowDanglingEdges(false);
		setCellsCloneable(false);
		setCellsBendable(true);
	}

	/**
	 * Sets the edgeTemplate to be used to inserted edges.
	 * 
	 * @param template
	 *            New edge to be used as the template.
	 */
	public void setEdgeTemplate(Object template) {
		edgeTemplate = template;
	}

	public String getToolTipForCell(Object cell) {
		// Builds an HTML tooltip. Switches show their domain and switch ids padded to two digits.
		// Ports show their number and type, and fabric ports also show the linked port. Any other
		// cell, such as an edge, reads "Link". Example: fabric port 9 linked to D00_S01_P03 shows
		// Port : 09, Type : FABRIC, Links to : D00_S01_P03.
		String tip = "<html>";

		if (cell instanceof SwitchCell) {			
			PcieSwitch sw = ((SwitchCell) cell).getPcieSwitch();
			tip += "<b>Domain : </b>";
			tip += String.format("%02d", sw.getParentDomain().getDomainId());
			tip += "<p><b>Switch : </b>";
			tip += String.format("%02d",sw.getSwitchId());

		} else if (cell instanceof PortCell) {
			PciePort port = ((PortCell) cell).getPciePort();
			tip += "<b>Port : </b>";
			tip += String.format("%02d",port.getPortInSwitch());
			tip += "<p><b>Type : </b>";
			tip +=  String.format("%s",port.getPortType().toString());
			if (port.getPortType() == PciePortType.FABRIC) {
				tip += "<p><p><b>Links to : </b>";
				tip +=  String.format("%s",port.getConnectedPortString());
			}

		} else {
			tip += "Link";
		}
		tip += "</html>";
		return tip;
	}

	/**
	 * Creates a new edge. If an edge template is set, a clone of the template
	 * is returned instead.
	 * 
	 * @param id
	 *            ID to assign to the new edge.
	 * @return Returns the new edge, or null if the source or target already
	 *         has an edge.
	 * @see #cloneCells
	 */
	@Override
	public Object createEdge(Object parent, String id, Object value, Object source, Object target, String style) {
		if (edgeTemplate != null) {
			// Only the id is set on the clone; the value, terminals and style passed in are not
			// applied on this path.
			mxCell edge = (mxCell) cloneCells(new Object[]{edgeTemplate})[0];
			edge.setId(id);
			return edge;

		}

		mxCell edge = (mxCell) super.createEdge(parent, id, value, source, target, style);

		mxCell sCell = (mxCell) source;
		mxCell tCell = (mxCell) target;
		// Each port holds at most one link: if the source or target already has an edge, the new
		// edge is discarded and null is returned.
		if ( (sCell != null && sCell.getEdgeCount() > 0) || (tCell != null && tCell.getEdgeCount() > 0)) {
			return null;			
		}
		return edge;
	}
	
	@Override
	public Object insertEdge(Object parent, String id, Object value, Object source, Object target) {

		return super.insertEdge(parent, id, value, source, target);
	}
	
	public Object insertEdge(Object parent, String id, Object value, Object source, Object target, String style) {
		// Creation goes through createEdge, so the one-edge-per-port rule and the edge template
		// apply to inserted edges too.
		Object edge = createEdge(parent, id, value, source, target,style);
		edge = addEdge(edge, parent, source, target, null);

		return edge;
	}
	
	public boolean isPort(Object cell) {
		mxGeometry geo = getCellGeometry(cell);

		// A cell with relative geometry is positioned inside its parent, which is how a port sits
		// on its switch.
		return (geo != null) ? geo.isRelative() : false;
	}

	public boolean isCellFoldable(Object cell, boolean collapse) {
		return false;
	}
	
	@Override
	public boolean isCellMovable(Object cell) {
		// Ports stay fixed on their switch; every other cell follows the base rule.
		if (cell instanceof PortCell) {
			return false;
		}
		return super.isCellMovable(cell);
	}
	
	/**
	 * Keys are ordered by PciePort.compareTo, which compares graph node ids. Two ports with the
	 * same domain, switch and port number therefore share one entry, and the later mapping wins.
	 */
	private transient TreeMap<PciePort, PortCell> portToCellMap = new TreeMap<PciePort, PortCell>();
	
	public void addPortToCellMapping(PortCell cell) {
		portToCellMap.put(cell.getPciePort(), cell);
	}
	
	public PortCell getPortCell(PciePort port) {
		return portToCellMap.get(port);
	}
	
	@Override
	public boolean isCellEditable(Object cell) {
		// Switch and port labels come from the model and are not edited in place.
		if (cell instanceof SwitchCell || cell instanceof PortCell) {
			return false;		
		}
		return super.isCellEditable(cell);
	}
	
	@Override
	public boolean isCellDeletable(Object cell) {
		// Ports belong to their switch and cannot be deleted on their own.
		if (cell instanceof PortCell)
			return false;
		return super.isCellDeletable(cell);
	}
	
	@Override
	public boolean isCellResizable(Object cell) {
		if (cell instanceof SwitchCell || cell instanceof PortCell) {
			return false;		
		}	
		return super.isCellResizable(cell);
	}
	
	@Override
	public void cellsRemoved(Object[] cells) {
		super.cellsRemoved(cells);
	}

}
