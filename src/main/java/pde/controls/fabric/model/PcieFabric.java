/*
 * Root of the PCIe model: a named fabric holding a sorted list of domains plus a set of centre
 * domains. Domains join through addDomain, which keeps domain ids unique and sets the
 * back-reference that ports use to reach the fabric. connect and disconnect record or clear a link
 * on both ports. getPortByNodeId walks domain, switch and port to turn a packed node id back into
 * a port.
 */
package pde.controls.fabric.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import pde.utilities.PdeLogHandler;

public class PcieFabric implements Serializable, Comparable<PcieFabric> {
    
	private static final long serialVersionUID = -4216130993179210645L;
    private String name;
    private ArrayList<PcieDomain> domains = new ArrayList<PcieDomain>();
    
    private HashSet<PcieDomain> centralDomains = new HashSet<PcieDomain>();

    /**
     * Leaves the name null; compareTo needs a name before fabrics are compared.
     */
    public PcieFabric() {
    }
    
    /** 
     * Creates an empty fabric with the given name.
     * @param name
     */
    public PcieFabric(String name) {
        this.name = name;
    }

    /**
     * Returns name of this fabric.
     * @return fabric name
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<PcieDomain> getDomains() {
        return domains;
    }

    public void setDomains(ArrayList<PcieDomain> domains) {
        this.domains = domains;
    }

    public void addDomain(PcieDomain domain) {
        
    	// A domain with the same id is detached first. The parent is then set before sorting,
    	// because PcieDomain.compareTo reads the parent fabric.
    	removeDomain(domain.getDomainId());
        domain.setParentFabric(this);
        domains.add(domain);
        Collections.sort(domains);
    }
    
    public PcieDomain getDomain(int domainNum) {
    	
        for (PcieDomain dom : domains) {
            if (dom.getDomainId() == domainNum)
                return dom;
        }
        
        return null;
    }
    
    public void removeDomain(int domainNum) {
    	PcieDomain domain = getDomain(domainNum);
    	if (domain != null) {
    		domain.setParentFabric(null);
        	domains.remove(domain);
    	}
    }
        
    public boolean connect(PciePort port1, PciePort port2) {
    	
        // Both ports are updated so each side points at the other; if either port is null, nothing
        // changes.
        if ((port1 != null) & (port2 != null)) {    
        	port1.setConnectedPort(port2);
            port2.setConnectedPort(port1);
        }
         
        return false;
    }

    public boolean disconnect(PciePort port1, PciePort port2) {
    	// Clears the link on both sides, so both ports must be non-null.
    	port1.setConnectedPort(null);
        port2.setConnectedPort(null);
         
        return false;
    }
    
	@Override
	public int compareTo(PcieFabric o) {
		return name.compareTo(o.name);
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer("FABRIC\n");
		buf.append("  |  \n");
		for (PcieDomain dom : getDomains()) {
			buf.append("  |- ");
			buf.append(dom);
			buf.append("\n");
		}
		return buf.toString();
	}
   
	/**
	 * Node ids pack the domain in bits 16 to 23, the switch in bits 8 to 15 and the port in bits 0
	 * to 7, the same layout PciePort.getGraphNodeId builds. Example: 0x0003050C decodes to domain
	 * 3, switch 5, port 12.
	 */
	public PciePort getPortByNodeId(int nodeId) {
		// Get Domain ID
		int dom = (nodeId & 0x00FF0000) >> 16;

		// Get Switch ID
		int sw  = (nodeId & 0x0000FF00) >> 8;

		// Get Port ID
		int pt =  (nodeId & 0x000000FF);

		// Each missing level is logged to file with the id in hex and yields null.
		if (getDomain(dom) == null) {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.FILE, "Domain is null for Node id = "+Long.toHexString(nodeId));
			return null;
		}

		if (getDomain(dom).getSwitch(sw) == null) {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.FILE, "Switch is null for Node id = "+Long.toHexString(nodeId));
			return null;
		}

		if (getDomain(dom).getSwitch(sw).getSwitchPort(pt) != null) {
			return getDomain(dom).getSwitch(sw).getSwitchPort(pt);
		} 

		PdeLogHandler.logError(PdeLogHandler.LoggerMode.FILE, "Port is null for Node id = "+Long.toHexString(nodeId));
		return null;
	}
	
	public void setCenterDomain(PcieDomain dom, boolean isCenterDomain) {
		if (isCenterDomain)
			centralDomains.add(dom);
		else
			centralDomains.remove(dom);
	}
	
	public HashSet<PcieDomain> getCenterDomains() {
		return centralDomains;
	}

}
