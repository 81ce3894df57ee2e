/*
 * A graph cell for one PCIe port that keeps the model in step with drawn links. Its label is the
 * port's number within the switch, its fill colour follows the port type, and only fabric ports
 * accept links. Inserting an edge at this cell connects the ports through the owning fabric and
 * restyles the edge; removing an edge disconnects them.
 */
package pde.controls.fabric.gui.jgraph;

import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxICell;
import com.mxgraph.util.mxConstants;
import com.mxgraph.util.mxUtils;

import pde.controls.fabric.model.PciePort;
import pde.controls.fabric.model.PciePortType;

public class PortCell extends mxCell {
	
	private static final long serialVersionUID = 4522516515592472519L;
	private PciePort pciePort;
	
	public PortCell(PciePort port) {
		this.pciePort = port;
		setValue(port.getPortInSwitch());
		setStyle(mxConstants.STYLE_FILLCOLOR + "=" + mxUtils.getHexColorString(pciePort.getPortType().getPortColor()));
		
		// Down, management, host and invalid ports never take links.
		if (pciePort.getPortType() != PciePortType.FABRIC) {
			setConnectable(false);
		} 
	}
	
	public PciePort getPciePort() {
		return pciePort;
	}
    
	@Override
	public mxICell insertEdge(mxICell edge, boolean isOutgoing) {
		
		// The count is read before super.insertEdge adds this edge, so a port that already holds
		// one edge stops being connectable.
		if (getEdgeCount() > 0) {
			setConnectable(false);
		}
		
		// Terminals must be PortCells. The fabric is reached through station, switch and domain so
		// the link is recorded in the model.
		PortCell source = (PortCell) edge.getTerminal(true);
		
		if ( source != null ) {
			pciePort.getParentStation().getParentSwitch().getParentDomain().getParentFabric().connect(source.getPciePort(), getPciePort());
		}
		edge.setStyle("edgeStyle=straight;startArrow=emptyDiamond;endArrow=filledTriangle");
		
		return super.insertEdge(edge, isOutgoing);
	}
	
    @Override
    public mxICell removeEdge(mxICell edge, boolean includeAll) {
		PortCell source = (PortCell) edge.getTerminal(true);
		PortCell target = (PortCell) edge.getTerminal(false);
		
		// Both terminals must be set before the link is cleared on the two ports.
		if ( source != null & target != null ) {
			pciePort.getParentStation().getParentSwitch().getParentDomain().getParentFabric().disconnect(source.getPciePort(), target.getPciePort());
		}
		
		return super.removeEdge(edge, includeAll);
	}

}
