/*
 * Models one PCIe domain, numbered 0 to 255, holding its switches in a sorted list plus a separate
 * set of centre switches. addSwitch and removeSwitch keep switch ids unique and maintain each
 * switch's back-reference to the domain. The domain's own parent is set by PcieFabric. Domains
 * sort by owning fabric name, then by domain id.
 */
package pde.controls.fabric.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import pde.utilities.PdeLogHandler;

public class PcieDomain implements Serializable, Comparable<PcieDomain> {
    
	private static final long serialVersionUID = -1383405443941843762L;
	
    private PcieFabric parent;
	private int domainId;
    private ArrayList<PcieSwitch> switches;
    /**
     * Switches marked as centre switches; SwitchCell reads this set to choose its colour.
     */
    private HashSet<PcieSwitch> centralSwitches = new HashSet<PcieSwitch>();
    
    /**
     * Creates an object for a PCIE Domain with the given number.
     * @param domainNum number of the domain, must be between 0 and 255.
     * @exception IllegalArgumentException if domainNum is not with the specified range.
     */
    public PcieDomain(int domainNum) {

    	// Out-of-range numbers are logged to file before the exception is thrown.
    	if (domainNum < 0 || domainNum > 255) {
       		String msg = domainNum+" is an invalid domain. Domain number has to be between 0 to 255";
       		PdeLogHandler.logError(PdeLogHandler.LoggerMode.FILE, msg);
			throw new IllegalArgumentException(msg);
    	}

    	this.domainId = domainNum;
    	this.switches = new ArrayList<PcieSwitch>();
    }

    /**
     * Returns the number of this domain.
     * @return the domain number
     */
    public int getDomainId() {
        return domainId;
    }

    public ArrayList<PcieSwitch> getSwtiches() {
        return switches;
    }

    public void setSwitches(ArrayList<PcieSwitch> switches) {
        this.switches = switches;
    }
    
    public void addSwitch(PcieSwitch sw) {
    	
    	// Any switch with the same id is detached first, so the list never holds two switches with
    	// one id and the new switch replaces the old one.
    	removeSwitch(sw.getSwitchId());
    	sw.setParent(this);
    	switches.add(sw);
    	// Sorting after each add keeps the list in PcieSwitch order for toString and later reads.
    	Collections.sort(switches);
    }
    
    public PcieFabric getParentFabric() {
        return parent;
    }
    
    /**
     * Called from PcieFabric object
     * @param fabric
     */
    protected void setParentFabric(PcieFabric fabric) {
    	this.parent = fabric;
    }

    public PcieSwitch getSwitch(int switchId) {
            
        // Linear scan that returns the first match, or null when no switch has the id.
        for (PcieSwitch sw : switches) {
            if (sw.getSwitchId() == switchId)
                return sw;
        }
        
        return null;
    }
    
    public void removeSwitch(int switchId) {
    	PcieSwitch sw = getSwitch(switchId);
    	if (sw != null) {
        	// The back-reference is cleared so the removed switch no longer points at this domain.
        	sw.setParent(null);
        	switches.remove(sw);
    	}
    }
    
    public void setCenterSwitch(PcieSwitch sw, boolean isCenterSwitch) {
    	if (isCenterSwitch) {
    		centralSwitches.add(sw);
    	} else {
    		centralSwitches.remove(sw);
    	}
    }
    
    public HashSet<PcieSwitch> getCenterSwitches() {
    	return centralSwitches;
    }

	@Override
	public int compareTo(PcieDomain o) {
		// Both domains need a parent fabric set. Example: two domains of one fabric with ids 2 and
		// 5 compare as 2 - 5 = -3, so domain 2 sorts first.
		int comparison = parent.compareTo(o.parent);
		if (comparison == 0) {
			return this.domainId - o.domainId;
		}
		
		return comparison;
	}
    
	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer("Domain "+getDomainId()+"\n");
		buf.append("  |    |  \n");
		
		for (PcieSwitch sw : getSwtiches()) {			
			buf.append("  |    |- ");
			buf.append(sw.toString());
			buf.append("\n");
		}
		
		return buf.toString();
	}

}
