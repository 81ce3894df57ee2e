/*
 * Models one port of a PCIe switch station: its number in the station, link width and speed with
 * their maxima, its type, bus number and the port it is linked to. The port's number within the
 * switch is derived from its station number. Equality, hashing and ordering all use a node id
 * packed from domain, switch and port number, so they depend on the parent chain up to the domain.
 * PcieFabric.getPortByNodeId decodes that same id.
 */
package pde.controls.fabric.model;

import java.io.Serializable;

public class PciePort implements Serializable, Comparable<PciePort> {
    
	private static final long serialVersionUID = 534220397365614924L;
	private PcieStation parent;
	private int portInStation = 0;
	private int linkWidth = 0;
	private int maxLinkWidth = 0;
	private int linkSpeed = 1;
	private int maxLinkSpeed = 1;
	
	private PciePortType portType = PciePortType.HOST;
	private PciePort connectedPort; 
	/**
	 * Stays -1 until setBus assigns a bus number.
	 */
	private int bus = -1;

    public PciePort(PcieStation stn, int pNum, int lanes) {
        this.parent = stn;
        this.portInStation = pNum;
        this.linkWidth = lanes;
    }

    public int getPortInStn() {
        return portInStation;
    }

    public int getLinkWidth() {
        return linkWidth;
    }
    
    public void setLinkWidth(int  width) {
    	this.linkWidth = width;
    }

    public int getMaxLinkWidth() {
        return maxLinkWidth;
    }
    
    public void setMaxLinkWidth(int width) {
        maxLinkWidth = width;
    }

    public int getLinkSpeed() {
        return linkSpeed;
    }
    
    public void setLinkSpeed(int speed) {
        linkSpeed = speed;
    }
    
    public int getMaxLinkSpeed() {
        return maxLinkSpeed;
    }

    public void setMaxLinkSpeed(int speed) {
        maxLinkSpeed = speed;
    }
    
    public PciePortType getPortType() {
    	return portType;
    }
    
    public void setPortType(PciePortType pType) {
    	portType = pType;
    }
    
    public int getPortInSwitch() {
    	// Each station holds four ports: port 1 of station 2 is port 2 * 4 + 1 = 9 in the switch.
    	return parent.getStationNumber() * 4 + portInStation;
    }
    
    public PcieStation getParentStation() {    
    	return parent;       
    }
    
    public PciePort getConnectedPort() {
    	return connectedPort;
    }
    
    public void setConnectedPort(PciePort connectedPort) {
        this.connectedPort = connectedPort;
    }

	public int getBus() {
		return bus;
	}

	public void setBus(int bus) {
		this.bus = bus;
	}
	
	public String getConnectedPortString() {
		// Unlinked ports give an empty string, which tooltips and toString show as is.
		if (connectedPort != null) {
			return connectedPort.getShortDesc();
		}
		
		return "";
	}
	
    public String getShortDesc() {
    	PcieSwitch sw = getParentStation().getParentSwitch();
    	PcieDomain dom = sw.getParentDomain();
		// Example: domain 3, switch 5, port 12 gives D03_S05_P12.
		return String.format("D%02d_S%02d_P%02d", dom.getDomainId(), sw.getSwitchId(), getPortInSwitch());
    }
    
    public int getGraphNodeId() {
     	int nodeId = 0;

    	// Each field keeps only its low 8 bits, so values above 255 wrap. Example: domain 3,
    	// switch 5, port 12 packs to 0x0003050C. Any exception while walking the parent chain,
    	// such as a missing parent, yields the fixed id 0x00FFFFFF.
    	try {
    		// Get Domain ID
    		int dom = 0xFF & getParentStation().getParentSwitch().getParentDomain().getDomainId();

    		// Get Switch ID
    		int sw = 0xFF & getParentStation().getParentSwitch().getSwitchId();

    		// Get Port ID
    		int port = 0xFF & getPortInSwitch();

    		// Save Domain ID
    		nodeId |= dom << 16;

    		// Save Switch ID
    		nodeId |= sw << 8;

    		// Save Port ID
    		nodeId |= port;

    	} catch (Exception e) {
    		return 0x00FFFFFF;
    	}

    	return nodeId;
    }
    
    @Override
    public int hashCode() {
    	// Consistent with equals, which also compares node ids, so ports with the same domain,
    	// switch and port number hash alike.
    	return getGraphNodeId();
    }
    
	@Override
	public int compareTo(PciePort o)
	{
		// Orders by descending node id; both ids lie in 0 to 0x00FFFFFF, so the subtraction cannot
		// overflow.
		return o.getGraphNodeId() - this.getGraphNodeId();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof PciePort) {
			if (((PciePort)obj).getGraphNodeId() == this.getGraphNodeId()) {
				return true;
			}
			return false;
		}
		return false;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer("");
		// Example: port 9 of width 4 and type FABRIC, linked to D00_S01_P03, prints Port 09 x4 -
		// FABRIC : D00_S01_P03.
		buf.append(String.format("Port %02d x%01d - %s", getPortInSwitch(), linkWidth, portType.toString()));
		buf.append(" : " + getConnectedPortString());
		return buf.toString();
	}
}
