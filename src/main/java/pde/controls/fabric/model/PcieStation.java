/*
 * Models one station of a PCIe switch: a numbered list of ports built from a port configuration,
 * plus the routing state kept for that station. The constructor creates one port per entry of the
 * configuration, and setPortConfig later reshapes that list in place. addRoute fills two lookup
 * tables keyed by destination port, each giving the fabric port to leave through, and clearRoutes
 * empties both. Stations sort by their parent switch first, then by station number, and toString
 * draws them as one level of the switch tree.
 */
package pde.controls.fabric.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pde.utilities.PdeLogHandler;

public class PcieStation implements Serializable, Comparable<PcieStation> {

	private static final long serialVersionUID = 90026852703126346L;

	private PcieSwitch		parent;

	private int				stnNum;

	private PciePortConfig	portConfig	= PciePortConfig.x4x4x4x4;

	private ArrayList<PciePort>	ports;

	/**
	 * Holds at most 12 entries, the same number as SwitchConstants.MAX_ROUTE_CHOICES, because
	 * setChoiceTable cuts longer lists.
	 */
	private List<PciePort>	choiceTable = new ArrayList<PciePort>();

	/**
	 * Destination port to outgoing fabric port, filled only for destinations in another domain.
	 */
	private HashMap<PciePort, PciePort>	domainDlut	= new HashMap<PciePort, PciePort>();
	/**
	 * Destination port to outgoing fabric port, filled for every route whatever its domain.
	 */
	private HashMap<PciePort, PciePort>	busDlut		= new HashMap<PciePort, PciePort>();

	public PcieStation(PcieSwitch sw, int num, PciePortConfig portConfig) {
		parent = sw;
		stnNum = num;
		this.portConfig = portConfig;
		int numPorts = this.portConfig.getNumPorts();
		ports = new ArrayList<PciePort>(numPorts);
		for (int i = 0; i < numPorts; i++) {
			// Port i takes its lane count from entry i of the configuration, so the port index and
			// the configuration index always match.
			int numLanes = portConfig.getNumLanes(i);
			ports.add(i, new PciePort(this, i, numLanes));
		}
	}


	public int getStationNumber() {
		return stnNum;
	}


	public PciePortConfig getPortConfig() {
		return portConfig;
	}


	/**
	 * Reshapes the ports in place and never removes one, so a smaller configuration leaves extra
	 * ports in the list but marks them INVALID. For example, with 4 ports and a 2-port
	 * configuration, ports 0 and 1 keep their type (or become HOST if they were INVALID), and
	 * ports 2 and 3 become INVALID. Every port then gets its lane count from the new
	 * configuration.
	 */
	public void setPortConfig(PciePortConfig cfg) {
		portConfig = cfg;
		// Walks every existing port and every port of the new config, creating any port the
		// station does not have yet.
		for (int portIndex = 0; portIndex < Math.max(ports.size(), cfg.getNumPorts()); portIndex++) {
			// Indices are visited in order, so a missing port is reached just when its index
			// equals the list size, and appending puts it at that index.
			if (portIndex == ports.size())
				ports.add(new PciePort(this, portIndex, cfg.getNumLanes(portIndex)));
			PciePort port = ports.get(portIndex);
			if (portIndex < cfg.getNumPorts()) {
				// A port that was already active keeps its current type, such as FABRIC. Only a
				// port that was disabled becomes HOST again.
				if (port.getPortType() == PciePortType.INVALID)
					port.setPortType(PciePortType.HOST);
			}
			else {
				port.setPortType(PciePortType.INVALID);
			}
			port.setLinkWidth(cfg.getNumLanes(portIndex));
		}
	}


	public ArrayList<PciePort> getPorts() {
		return ports;
	}


	public PciePort getPort(int port) {
		// An index out of range is logged and gives null instead of throwing, so callers must
		// check for null.
		if ((port >= 0) && (port < ports.size())) {
			return ports.get(port);
		}
		else {
			String msg = port + " is invalid. Port num should be between 0 & " + ports.size();
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.FILE, msg);
			return null;
		}
	}


	public PcieSwitch getParentSwitch() {
		return parent;
	}


	public ArrayList<PciePort> getActivePorts() {
		ArrayList<PciePort> activePorts = new ArrayList<PciePort>();
		for (PciePort port : getPorts()) {
			// Active means any type except INVALID, which includes both HOST and FABRIC ports.
			if (port.getPortType() != PciePortType.INVALID) {
				activePorts.add(port);
			}
		}
		return activePorts;
	}


	public ArrayList<PciePort> getFabricPorts() {
		ArrayList<PciePort> fabricPorts = new ArrayList<PciePort>();
		for (PciePort port : getPorts()) {
			if (port.getPortType() == PciePortType.FABRIC) {
				fabricPorts.add(port);
			}
		}
		return fabricPorts;
	}


	public List<PciePort> getChoiceTable() {
		return choiceTable;
	}


	public void setChoiceTable(ArrayList<PciePort> choice) {
		// subList returns a view backed by the caller's list, and a shorter list is stored as it
		// is, so later changes to the caller's list show up in the choice table.
		if (choice.size() > 12)
			choiceTable = choice.subList(0, 12);
		else
			choiceTable = choice;
	}


	public boolean containsFabricPort() {
		return getFabricPorts().size() > 0;
	}


	public HashMap<PciePort, PciePort> getDomainDlut() {
		return domainDlut;
	}


	public HashMap<PciePort, PciePort> getBusDlut() {
		return busDlut;
	}


	/**
	 * Needs the parent domain set on both this switch and the destination's switch. A second route
	 * to the same destination port replaces the earlier fabric port in each table it goes into.
	 */
	public void addRoute(PciePort destPort, PciePort fabricPort) {
		int srcDomain = getParentSwitch().getParentDomain().getDomainId();
		int destDomain = destPort.getParentStation().getParentSwitch().getParentDomain().getDomainId();
		// For example, a source in domain 1 and a destination in domain 2 write to both tables,
		// while two stations in domain 1 write only to busDlut.
		if (srcDomain == destDomain) {
			// If they are in the same domain, use only bus-dlut
			busDlut.put(destPort, fabricPort);
		}
		else {
			// If they are in different domains, use both dlut-s
			busDlut.put(destPort, fabricPort);
			domainDlut.put(destPort, fabricPort);
		}
	}


	public void clearRoutes() {
		domainDlut.clear();
		busDlut.clear();
	}


	@Override
	public int compareTo(PcieStation o) {
		// Compares the parent switches first, so stations of different switches never tie, and
		// only then subtracts the station numbers.
		int comparison = parent.compareTo(o.parent);
		return (comparison == 0) ? stnNum - o.stnNum : comparison;
	}


	@Override
	public String toString() {
		// The bars indent each port line one level deeper than the station line, matching the
		// nesting used by PcieSwitch.toString.
		StringBuffer buf = new StringBuffer("Station " + getStationNumber() + "\n");
		buf.append("  |    |    |    |  \n");
		for (PciePort p : getPorts()) {
			buf.append("  |    |    |    |- ");
			buf.append(p.toString());
			buf.append("\n");
		}
		return buf.toString();
	}
}
