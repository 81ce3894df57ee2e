/*
 * Models a switch as an ordered list of stations inside a domain, and builds one station for each
 * port configuration it receives. By default a switch has six stations, each configured x4x4x4x4.
 * Ports can be reached through a station or by an absolute number, where station = n / 4 and port
 * = n % 4. getPortTowardBroadcastCenter follows fabric links to find the first one that leads to a
 * central switch or domain. The switch also holds the device proxy for the hardware it stands for.
 */
package pde.controls.fabric.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

import pde.device.lib.PdeDeviceProxy;
import pde.utilities.PdeLogHandler;

public class PcieSwitch implements Serializable, Comparable<PcieSwitch> {

	private static final long serialVersionUID = 3148647299427443026L;

	private PdeDeviceProxy	deviceProxy;

	private PcieDomain		parent;
	private int				switchId;

	private ArrayList<PcieStation>	stations		= null;

	public PcieSwitch(int id) {
		// The six default stations built here are replaced at once when the second constructor
		// goes on to call setPortConfigs.
		this.setSwitchId(id);
		final PciePortConfig[] configs = { PciePortConfig.x4x4x4x4, PciePortConfig.x4x4x4x4,
				PciePortConfig.x4x4x4x4, PciePortConfig.x4x4x4x4, PciePortConfig.x4x4x4x4,
				PciePortConfig.x4x4x4x4 };
		this.setPortConfigs(configs);
	}


	public PcieSwitch(int id, PciePortConfig[] configs) {
		this(id);
		this.setPortConfigs(configs);
	}


	/**
	 * Throws away the whole station list, including every station's ports and route tables, and
	 * builds new stations numbered 0 to configs.length - 1.
	 */
	public void setPortConfigs(PciePortConfig[] configs) {
		stations = new ArrayList<PcieStation>(configs.length);
		for (int i = 0; i < configs.length; i++) {
			stations.add(new PcieStation(this, i, configs[i]));
		}
	}


	public int getSwitchId() {
		return switchId;
	}


	public void setSwitchId(int switchId) {
		this.switchId = switchId;
	}


	public ArrayList<PcieStation> getStations() {
		return stations;
	}


	public PcieStation getStation(int stn) {
		// Works like PcieStation.getPort: an out-of-range index is logged and gives null.
		if (stn >= 0 && stn < stations.size()) {
			return stations.get(stn);
		}
		else {
			String msg = stn + " is invalid. Port num should be between 0 & " + stations.size();
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.FILE, msg);
			return null;
		}
	}


	/**
	 * 
	 * @param portNum
	 *            : Absolute port number from 0 to n in the format of [Sn, Pn]
	 * @return the port, or null if the station does not exist
	 */
	public PciePort getSwitchPort(int portNum) {
		// For example, 13 gives station 3, port 1, and -1 gives station 0, port -1, which getPort
		// logs and answers with null. A station with fewer than four ports also gives null for the
		// higher port numbers.
		int stnNum = portNum / 4;
		int portInStn = portNum % 4;
		if (stnNum < stations.size()) {
			return stations.get(stnNum).getPort(portInStn);
		}
		else {
			return null;
		}
	}


	public PcieDomain getParentDomain() {
		return parent;
	}


	/**
	 * @param domain
	 *            the domain to set
	 */
	protected void setParent(PcieDomain domain) {
		this.parent = domain;
	}


	public String getIdentifier() {
		// For example, domain 10 and switch 3 give "D0A-SW03". This needs the parent domain to be
		// set first.
		return String.format("D%02X-SW%02X", parent.getDomainId(), this.getSwitchId());
	}


	public ArrayList<PciePort> getFabricPorts() {
		ArrayList<PciePort> fabricPorts = new ArrayList<PciePort>();
		for (PcieStation stn : this.getStations()) {
			fabricPorts.addAll(stn.getFabricPorts());
		}
		return fabricPorts;
	}


	public PciePort getPortTowardBroadcastCenter() {
		// The center switches of every center domain are added into the set that this domain
		// returns.
		HashSet<PcieSwitch> centralSwitches = this.getParentDomain().getCenterSwitches();
		HashSet<PcieDomain> centralDomains = this.getParentDomain().getParentFabric().getCenterDomains();

		for (PcieDomain dom : centralDomains) {
			centralSwitches.addAll(dom.getCenterSwitches());
		}

		// Fabric ports are checked in station order and then port order, and the first one whose
		// far end is on a central switch or in a central domain wins. Unconnected ports are
		// skipped, and the result is null if no port qualifies.
		for (PciePort fabPort : this.getFabricPorts()) {
			PciePort farEndFabPort = fabPort.getConnectedPort();
			if (farEndFabPort != null) {
				PcieSwitch connectedSwitch = farEndFabPort.getParentStation().getParentSwitch();
				if (centralSwitches.contains(connectedSwitch)
						|| centralDomains.contains(connectedSwitch.getParentDomain())) {
					return fabPort;
				}
			}
		}
		return null;
	}


	@Override
	public int compareTo(PcieSwitch o) {
		// Orders by parent domain first, then by switch id, and both switches need a parent domain
		// set.
		int comparison = parent.compareTo(o.parent);
		return (comparison == 0) ? switchId - o.switchId : comparison;
	}


	@Override
	public String toString() {

		StringBuffer buf = new StringBuffer("Switch " + this.getSwitchId() + "\n");
		buf.append("  |    |    |  \n");
		for (PcieStation stn : this.getStations()) {
			buf.append("  |    |    |- ");
			buf.append(stn.toString());
			buf.append("\n");
		}
		return buf.toString();

	}

	public DeviceId getDevice() {
		// The device kind is chosen from the number of stations alone.
		return DeviceId.getSwitch(getStations().size());
	}


	public void setDeviceProxy(final PdeDeviceProxy proxy) {
		this.deviceProxy = proxy;

	}

	public PdeDeviceProxy getDeviceProxy() {
		return this.deviceProxy;
	}
}
