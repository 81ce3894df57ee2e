/*
 * Graph vertex for a PCIe switch, labelled and identified by the switch's identifier; centre
 * switches of their domain get a distinct fill colour.
 */
package pde.controls.fabric.gui.jgraph;

import com.mxgraph.model.mxCell;
import com.mxgraph.util.mxConstants;

import pde.controls.fabric.model.PcieSwitch;

public class SwitchCell extends mxCell {
	final int PORT_DIAMETER = 20;
	final int PORT_RADIUS = PORT_DIAMETER / 2;

	private PcieSwitch plxSwitch = null;
	
    public SwitchCell(PcieSwitch sw) {
    	this.plxSwitch = sw;
    	setId(plxSwitch.getIdentifier());
    	setValue(plxSwitch.getIdentifier());
        setVertex(true);
        // Links attach to the port child cells, not to the switch vertex itself.
        setConnectable(false);
        
        // Membership in the domain's centre-switch set picks the highlighted style; both styles
        // put the label at the top.
        if (sw.getParentDomain().getCenterSwitches().contains(sw)) {
            setStyle(mxConstants.STYLE_FILLCOLOR + "=0xC3BBFF;" +
        		 "verticalAlign=top;");

        } else {
        	setStyle("verticalAlign=top");
        }

    }
    
    public PcieSwitch getPcieSwitch() {
    	return plxSwitch;
    }
     
}
