/*
 * Builds a PcieFabric model by reading registers on each discovered device whose PCI device id
 * matches, then links fabric ports to their peers. buildFabric runs in three passes. The first
 * pass reads each chip's domain and switch ids and creates switches with per-station port
 * configurations, port types and link speeds and widths. The second pass walks every active fabric
 * port, briefly sets a write-credit bit, reads the captured peer identity and connects the port to
 * a real or newly created peer switch. The third pass adds the peers found in the second pass to
 * the fabric.
 */
package pde.controls.fabric;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

import pde.controls.fabric.model.PcieDomain;
import pde.controls.fabric.model.PcieFabric;
import pde.controls.fabric.model.PciePort;
import pde.controls.fabric.model.PciePortConfig;
import pde.controls.fabric.model.PciePortType;
import pde.controls.fabric.model.PcieStation;
import pde.controls.fabric.model.PcieSwitch;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeDeviceProxy;
import pde.manager.PdeMgrFactory;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeRegisterAccessException;

/*
 * Builds the PcieFabric model from the GEP devices discovered by the PDE framework.
 */
public class PdeFabricBuilder {

    /**
     * Byte stride between per-port register blocks: port index n in the switch starts at n * 4096,
     * so port 5's capability register is at 5 * 4096 + 0x74 = 0x5074.
     */
    private final static int PORT_WIDTH = 4096;
    //
    // GEP chip properties
    //
    private final static long CHIP_ID_REGISTER = 0xF0000L;
    /**
     * The domain id sits in bits 0-7 of the chip id register; the switch id mask below selects
     * bits 16-23, and buildFabric shifts that field right by 16.
     */
    private final static int DOMAIN_ID_MASK = 0x000000FF;
    private final static int SWITCH_ID_MASK = 0x00FF0000;
    private final static long PORT_CFG_REGISTER = 0x300L;
    /**
     * One base address per station, indexed by station number 0-5; the same base is used for port
     * types and for the per-station write-credit and piggyback registers.
     */
    private final static long[] PORT_TYPE_REGISTER = {0x80000L, 0x90000L, 0xA0000L, 0xB0000L, 0xC0000L, 0xD0000L};
    private final static long LINK_CAPABILITY_REGISTER = 0x74L;
    private final static long LINK_CONTROL_REGISTER = 0x78L;
    /**
     * Capability layout: bits 0-3 hold the maximum speed and bits 4-9 the maximum width. Control
     * layout below: bits 16-19 hold the negotiated speed and bits 20-25 the negotiated width.
     */
    private final static int MAX_SPEED_MASK = 0x0000000F;
    private final static int MAX_WIDTH_MASK = 0x000003F0;
    private final static int MAX_WIDTH_SHIFT = 4;
    private final static int LINK_SPEED_MASK = 0x000F0000;
    private final static int LINK_SPEED_SHIFT = 16;
    private final static int LINK_WIDTH_MASK = 0x03F00000;
    private final static int LINK_WIDTH_SHIFT = 20;
    /**
     * Offsets from a station base; each port of the station adds 4 bytes, e.g. station 1 port 2
     * gives 0x90000 + 0x20 + 8 = 0x90028.
     */
    private final static int STN_WR_CREDIT_PORT_0_OFFSET = 0x20;
    private final static int STN_WR_PIGGYBACK_INFO_PORT_0_OFFSET = 0x34;
    /*
     * PcieFabric is just a data structure representing the fabric.
     */
    private PcieFabric fabric = null;
    /*
     * Singleton
     */
    private static PdeFabricBuilder builder = null;

    /**
     * Lazily creates the single shared builder; the fabric it holds stays between calls until
     * buildFabric or setFabric replaces it.
     */
    public static PdeFabricBuilder getInstance() {
        if (builder == null) {
            builder = new PdeFabricBuilder();
        }

        return builder;
    }

    /**
     * Returns null until buildFabric or setFabric has run.
     */
    public PcieFabric getFabric() {
        return fabric;
    }

    public void setFabric(PcieFabric fabric) {
        this.fabric = fabric;
    }

    public void buildFabric() {
        // Each call discards the previous model and starts from an empty fabric, so earlier
        // getFabric results are not updated.
        fabric = new PcieFabric("Fabric");

        //
        // Get the list of GEP devices discovered by the PDE framework.
        //
        PdeDeviceKey[] devKeys = PdeMgrFactory.getInstance().getDeviceManager().getRemoteDeviceKeys();
        ArrayList<PdeDeviceProxy> gepProxies = new ArrayList<PdeDeviceProxy>();
        for (PdeDeviceKey key : devKeys) {
            // Only keys with this PCI device id are opened; a device that fails to open is logged
            // and skipped, leaving the rest of the build to continue.
            if (key.getPciDeviceId() == 0x1009) {
                try {
                    PdeDeviceProxy proxy = PdeMgrFactory.getInstance().getDeviceManager().getDevice(key,
                            PdeDevice.PdeDeviceAccessMode.REMOTE);
                    gepProxies.add(proxy);
                } catch (DeviceProxyException e) {
                    PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, e);
                }
            }
        }
        //
        // For each chip (GEP), find its domain and switch
        //
        long offset = 0;
        long value = 0;
        for (PdeDeviceProxy proxy : gepProxies) {
            // One try block covers a whole chip, so a register failure logs and moves to the next
            // chip. The switch is added before its ports are read, so a failure partway through
            // can leave it in the fabric with only some ports filled in.
            try {
                value = proxy.readMmapRegisterDirect(CHIP_ID_REGISTER);
                //
                // Determine the domain and switch id of the GEP.
                //
                int domId = (int) (value & DOMAIN_ID_MASK);
                // Example: a chip id value of 0x00030002 gives domain 2 and switch 3.
                int switchId = (int) ((value & SWITCH_ID_MASK) >> 16);
                //
                // If the PcieFabric doesn't have this domain object, create and add
                //  
                PcieDomain domain = fabric.getDomain(domId);
                if (domain == null) {
                    domain = new PcieDomain(domId);
                    fabric.addDomain(domain);
                }
                PcieSwitch pcieSwitch = domain.getSwitch(switchId);
                // Only the first chip that reports a given domain and switch pair is probed; any
                // later chip reporting the same ids is skipped.
                if (pcieSwitch == null) {
                    //
                    // Get the configuration of each of the six stations.
                    // Note: PcieSwitch created with correct port configurations.
                    //
                    value = proxy.readMmapRegisterDirect(PORT_CFG_REGISTER);
                    PciePortConfig[] portCfgs = new PciePortConfig[6];
                    for (int stn = 0; stn < 6; stn++) {
                        // Each station has a three-bit field, read by ordinal into PciePortConfig,
                        // so the enum's declaration order must follow the register encoding.
                        // Example: a value of 0b010001 gives station 0 config 1 and station 1
                        // config 2.
                        int cfg = (int) ((value >> (3 * stn)) & 0x07);
                        portCfgs[stn] = PciePortConfig.values()[cfg];
                    }
                    pcieSwitch = new PcieSwitch(switchId, portCfgs);
                    pcieSwitch.setDeviceProxy(proxy);
                    domain.addSwitch(pcieSwitch);

                    //
                    // Get the port type and link status of each configured port.
                    //
                    for (int stn = 0; stn < 6; stn++) {
                        long typeValue = proxy.readMmapRegisterDirect(PORT_TYPE_REGISTER[stn]);
                        int numPorts = portCfgs[stn].getNumPorts();
                        for (int portNum = 0; portNum < numPorts; portNum++) {
                            // Port types sit one per byte, port n at bits 8n and up, and only the
                            // low two bits of each byte are kept. The result is again read by
                            // ordinal into PciePortType.
                            int type = (int) ((typeValue & (3 << (8 * portNum))) >> (8 * portNum));
                            PciePort port = pcieSwitch.getStation(stn).getPort(portNum);
                            port.setPortType(PciePortType.values()[type]);
                            //
                            // Get the max link speed and width
                            //
                            offset = port.getPortInSwitch() * PORT_WIDTH + LINK_CAPABILITY_REGISTER;
                            value = proxy.readMmapRegisterDirect(offset);
                            int maxSpeed = (int) (value & MAX_SPEED_MASK);
                            port.setMaxLinkSpeed(maxSpeed);
                            int maxWidth = (int) ((value & MAX_WIDTH_MASK) >> MAX_WIDTH_SHIFT);
                            port.setMaxLinkWidth(maxWidth);
                            //
                            // Get the negotiated link speed and width
                            //
                            offset = port.getPortInSwitch() * PORT_WIDTH + LINK_CONTROL_REGISTER;
                            value = proxy.readMmapRegisterDirect(offset);
                            int linkSpeed = (int) ((value & LINK_SPEED_MASK) >> LINK_SPEED_SHIFT);
                            port.setLinkSpeed(linkSpeed);
                            int linkWidth = (int) ((value & LINK_WIDTH_MASK) >> LINK_WIDTH_SHIFT);
                            port.setLinkWidth(linkWidth);
                        }
                    }
                }
            } catch (PdeRegisterAccessException e) {
                PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, e);
            } catch (RemoteException e) {
                PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, e);
            } catch (DeviceProxyException e) {
                PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, e);
            }
        }
        //
        // Discover the peers of the fabric ports from the piggyback info register.
        // 
        ArrayList<PcieDomain> newDomains = new ArrayList<PcieDomain>(); // avoid concurrent modification
        HashMap<PcieSwitch, Integer> newSwitchMap = new HashMap<PcieSwitch, Integer>(); // avoid concurrent
        // modification
        for (PcieDomain dom : fabric.getDomains()) {
            for (PcieSwitch sw : dom.getSwtiches()) {
                for (PcieStation stn : sw.getStations()) {
                    // Only active ports of switches found in the first pass are visited; peer
                    // switches created here are attached after the loops, so their ports are not
                    // probed in this pass.
                    for (PciePort port : stn.getActivePorts()) {
                        if (port.getPortType() == PciePortType.FABRIC) {
                            int stnNum = stn.getStationNumber();
                            int portNum = port.getPortInStn();
                            PdeDeviceProxy proxy = sw.getDeviceProxy();
                            //
                            // Enable the Wr_Credit register for this port first.
                            // Then read the special register which captures the
                            // piggyback data from the PIF.
                            // Finally disable the Wr_Credit register for this port.
                            //
                            try {
                                // This is a read-modify-write: setting bit 0x100 leaves the other
                                // bits of the credit register as they were.
                                offset = PORT_TYPE_REGISTER[stnNum] + STN_WR_CREDIT_PORT_0_OFFSET + portNum * 4;
                                value = proxy.readMmapRegisterDirect(offset);
                                value = value | 0x100;
                                proxy.writeMmapRegister(offset, value);
                                try {
                                    // The code waits 100 ms between enabling and reading the
                                    // capture register. An interrupt only logs a warning, and the
                                    // read still happens.
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, e);
                                }

                                offset = PORT_TYPE_REGISTER[stnNum] + STN_WR_PIGGYBACK_INFO_PORT_0_OFFSET + portNum * 4;
                                value = proxy.readMmapRegisterDirect(offset);
                                // The peer fields are used only when bits 0x1000 and 0x10000000
                                // are both set; otherwise the port stays unconnected, but the
                                // credit bit is still cleared below.
                                if (((value & 0x1000L) > 0) && ((value & 0x10000000L) > 0)) {
                                    int peerDomNum = (int) ((value >> 20) & 0xFF);
                                    // The peer switch number is built from two nibbles: bits 16-19
                                    // give the high nibble and bits 8-11 the low one. Example: 0x2
                                    // and 0x5 give switch 0x25 = 37.
                                    int peerSwNum = (int) (((value >> 16) & 0xF) << 4 | ((value >> 8) & 0xF));
                                    int peerPortNum = (int) ((value >> 0) & 0xFF);

                                    // Ports that already have a peer, such as one set earlier in
                                    // this same pass, are not looked up again.
                                    if (port.getConnectedPort() == null) {
                                        // The peer domain is found in three steps: the fabric,
                                        // then the pending new domains, then a new PcieDomain
                                        // added to newDomains.
                                        PcieDomain peerDom = fabric.getDomain(peerDomNum);
                                        if (peerDom == null) {
                                            for (PcieDomain newDom : newDomains) {
                                                if (newDom.getDomainId() == peerDomNum) {
                                                    peerDom = newDom;
                                                    break;
                                                }
                                            }
                                        }
                                        if (peerDom == null) {
                                            peerDom = new PcieDomain(peerDomNum);
                                            newDomains.add(peerDom);
                                        }
                                        PcieSwitch peerSw = peerDom.getSwitch(peerSwNum);
                                        if (peerSw == null) {
                                            //
                                            // Before we create the peer switch for the PeerDom, check if it
                                            // has already been created in the new list
                                            //
                                            for (PcieDomain newDom : newDomains) {
                                                if (newDom.getDomainId() == peerDomNum) {
                                                    peerSw = newDom.getSwitch(peerSwNum);
                                                    break;
                                                }
                                            }
                                            //
                                            // Before we create the peer switch, check if it has already been added
                                            // to the newSwitchMap list.
                                            //
                                            if (peerSw == null) {
                                                // This matches on both switch id and domain id, so
                                                // equal switch ids in different domains stay apart.
                                                for (PcieSwitch newSw : newSwitchMap.keySet()) {
                                                    // The map value is unboxed to int for the
                                                    // comparison, so a switch id repeated in another
                                                    // domain does not match.
                                                    if (newSw.getSwitchId() == peerSwNum && newSwitchMap.get(newSw) == peerDomNum) {
                                                        peerSw = newSw;
                                                        break;
                                                    }
                                                }
                                            }
                                            if (peerSw == null) {
                                                // Switches created here have no device proxy and no
                                                // port configuration. All their ports start as
                                                // INVALID so that only the port this link reaches
                                                // becomes active.
                                                peerSw = new PcieSwitch(peerSwNum);
                                                //
                                                // Mark all ports of the new switch as unused; the fabric
                                                // port is set below.
                                                //
                                                for (PcieStation peerStn : peerSw.getStations()) {
                                                    for (PciePort peerPort : peerStn.getPorts()) {
                                                        peerPort.setPortType(PciePortType.INVALID);
                                                    }
                                                }

                                            }
                                            // getSwitchPort can return null for a port number the
                                            // switch lacks; in that case no type is set and no
                                            // connection is made below.
                                            if (peerSw.getSwitchPort(peerPortNum) != null) {
                                                peerSw.getSwitchPort(peerPortNum).setPortType(PciePortType.FABRIC);
                                            }
                                            // Switches of brand-new domains can be attached at
                                            // once because those domains are not being iterated.
                                            // Switches of existing domains must wait in
                                            // newSwitchMap.
                                            if (newDomains.contains(peerDom)) {
                                                peerDom.addSwitch(peerSw);
                                            } else {
                                                //
                                                // Note down the new switch and add it to its existing
                                                // domain later.
                                                //
                                                newSwitchMap.put(peerSw, peerDomNum);
                                            }
                                        }
                                        PciePort peerPort = peerSw.getSwitchPort(peerPortNum);
                                        if (peerPort != null) {
                                            // Only this side of the link is set here; the peer's
                                            // own connectedPort is left unchanged.
                                            port.setConnectedPort(peerPort);
                                        }
                                    }
                                }
                                // The register is read again before clearing bit 0x100, so any
                                // bits that changed while the capture was read are kept.
                                offset = PORT_TYPE_REGISTER[stnNum] + STN_WR_CREDIT_PORT_0_OFFSET + portNum * 4;
                                value = proxy.readMmapRegisterDirect(offset);
                                value = value & ~(0x100);   // Disable it
                                proxy.writeMmapRegister(offset, value);
                            } catch (PdeRegisterAccessException e) {
                                PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, e);
                            } catch (RemoteException e) {
                                PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, e);
                            } catch (DeviceProxyException e) {
                                PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, e);
                            }
                        }
                    }
                }
            }
        }

        //
        // Add the newly discovered domains to the fabric
        //
        for (PcieDomain dom : newDomains) {
            // Adding the domains only now avoids changing fabric.getDomains() while the discovery
            // loops are still iterating over it.
            fabric.addDomain(dom);
        }
        //
        // Add the newly discovered switches to their domains
        //
        for (PcieSwitch sw : newSwitchMap.keySet()) {
            int domNum = newSwitchMap.get(sw);
            // Every domain id in newSwitchMap came from a domain found in the fabric during
            // discovery, so this lookup finds that domain.
            PcieDomain dom = fabric.getDomain(domNum);
            dom.addSwitch(sw);
        }
    }
    
    
}
