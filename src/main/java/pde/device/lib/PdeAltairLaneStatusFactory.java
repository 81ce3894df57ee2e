/*
 * Derives per-port PCIe lane counts for an Altair-family device by pairing a configured port width
 * with the negotiated width read from each port's link status register. constructPortWidthMap
 * fills devPortWidthMap from device type, station and port configuration, and must run before
 * getLaneStatusFields, which walks that map, reads the registers over a remote device proxy and
 * fills statusList. The map is only added to, never cleared, so repeated construction calls
 * accumulate ports, while statusList is emptied and rebuilt on each query.
 */
package pde.device.lib;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import pde.manager.PdeDeviceManager;
import pde.manager.PdeMgrFactory;
import pde.utilities.PdeRegisterAccessException;
import pde.utilities.PdeUnknownPortConfigException;
import pde.utilities.PdeUnsupportedException;

/**
 * Encapsulates Altair specific information and behavior required to create the
 * list of PdeLaneStatusObj instances.
 */
@SuppressWarnings("serial")
public class PdeAltairLaneStatusFactory extends PecQueryLaneStatusFactory {

    /**
     * The same list instance is returned by every query, so a caller holding an earlier result
     * sees it cleared and refilled by the next call.
     */
    protected ArrayList<PdeLaneStatusObj> statusList = new ArrayList<PdeLaneStatusObj>();

    /**
     * The map is keyed by the portNum.
     */
    protected HashMap<Integer,Integer> devPortWidthMap = new HashMap<Integer,Integer>(); 
    
    public PdeAltairLaneStatusFactory(){
        super();       
    }

    /**
     * Query and build the PdeLaneStatusObj's
     * @param deviceKey
     * @return ArrayList<PdeLaneStatusObj>
     * @throws PdeRegisterAccessException 
     * @throws DeviceProxyException 
     * @throws PdeUnsupportedException 
     * @throws RemoteException
     */ 
    @Override
    public ArrayList<PdeLaneStatusObj> getLaneStatusFields(
            PdeDeviceKey deviceKey) 
    throws PdeRegisterAccessException, DeviceProxyException, 
    PdeUnsupportedException, RemoteException {
        
        // Clearing keeps ports from a previous query from appearing twice.
        if (statusList != null && statusList.size() > 0){
            statusList.clear();    
        }

        PdeDeviceManager devMgr = PdeMgrFactory.getInstance()
                                .getDeviceManager();
        // Register reads go through this remote proxy, so each port costs one remote call that can
        // raise RemoteException.
        PdeDeviceProxy deviceProxy = devMgr.getDevice(deviceKey,
                PdeDevice.PdeDeviceAccessMode.REMOTE);

        // Ports come out in the HashMap's iteration order, so the returned list is not guaranteed
        // to be sorted by port number.
        Iterator<Integer> portNumItr = this.devPortWidthMap.keySet().iterator();

        if (devPortWidthMap != null) {
            while (portNumItr.hasNext()) {
                int portNum = portNumItr.next().intValue();
                int portWidth = 0;
                if (this.devPortWidthMap.containsKey(portNum)) {
                    portWidth = this.devPortWidthMap.get(portNum).intValue();
                }
                // Ports mapped to width 0 are the unused slots of a wide configuration and produce
                // no status entry.
                if (portWidth > 0) {
                    // each port has a 4 KB memory mapped register space
                    int memMapBaseAddr = portNum
                            * 4096;
                    // Port 9, for example, gives base 9 * 4096 = 36864, plus the inherited
                    // register offset.
                    int linkControlRegAddr = memMapBaseAddr
                            + LINK_STATUS_AND_CONTROL_REG_ADDR;
                    // The mask 0x3f00000 keeps bits 25:20; a register with 0x400000 set there
                    // yields 4.
                    int negoLinkWidth = (int) deviceProxy
                            .readMmapRegisterDirect(linkControlRegAddr);
                    // negotiated link width is in bits 25:20
                    negoLinkWidth = (negoLinkWidth & 0x3f00000) >> 20;
                    // With configured width 8 and negotiated width 4, this gives 4 lanes up and 4
                    // unused.
                    int numUnUsed = portWidth - negoLinkWidth;
                    int numUp = negoLinkWidth;

                    PdeLaneStatusObj laneStatus = new PdeLaneStatusObj();
                    laneStatus.setPortNum(portNum);
                    laneStatus.setNumLanesUp(numUp);
                    laneStatus.setNumUnused(numUnUsed);
                    statusList.add(laneStatus);
                }
            }
        }
        // An empty map, or one holding only zero widths, returns an empty list.
        return statusList;
    }

    /**
     * 
     * @param deviceType
     * @param station
     * @param portConfig
     * @throws PdeUnknownPortConfigException 
     * 
     */
    public void constructPortWidthMap(PdeDevice.PdeDeviceTypes deviceType,
            PecQueryLaneStatusFactory.STATIONS station,
            PdePortConfig. PecAltairPortConfig portConfig)
        throws PdeUnknownPortConfigException {
        // STATION0 starts at port 0 and STATION1 at port 8; any other station keeps 0 unless a
        // device case below changes it.
        int basePortNum = 0;
        if (station == PecQueryLaneStatusFactory.STATIONS.STATION0) {
            basePortNum = 0;
        } else if (station == PecQueryLaneStatusFactory.STATIONS.STATION1) {
            basePortNum = 8;
        }

        switch(deviceType){
            case Pex8525: case Pex8533: case Pex8548:
                // On these devices STATION2 starts at port 12.
                if (station == PecQueryLaneStatusFactory.STATIONS.STATION2) {
                    basePortNum = 12;
                } 

                switch(portConfig){
                    case PortCfg0x16:
                        // Each configuration fills three consecutive ports; with STATION1 and
                        // PortCfg0x88, ports 8, 9 and 10 get widths 8, 8 and 0.
                        this.devPortWidthMap.put(basePortNum++,
                                16);
                        this.devPortWidthMap.put(basePortNum++,
                                0);
                        this.devPortWidthMap.put(basePortNum++,
                                0);
                        break;
                    case PortCfg0x88:
                        this.devPortWidthMap.put(basePortNum++,
                                8);
                        this.devPortWidthMap.put(basePortNum++,
                                8);
                        this.devPortWidthMap.put(basePortNum++,
                                0);
                        break;
                    case PortCfg0x844: case PortCfgDefault1: 
                    case PortCfgDefault2: case PortCfgDefault3:
                    case PortCfgDefault4: case PortCfgDefault5:
                    case PortCfgDefault6:
                            this.devPortWidthMap.put(basePortNum++,
                                    8);
                            this.devPortWidthMap.put(basePortNum++,
                                    4);
                            this.devPortWidthMap.put(basePortNum++,
                                    4);
                            break;   
                        // A configuration not listed here throws before any entry is added.
                        default:
                            throw new PdeUnknownPortConfigException(
                                    "Unknwon port configuration {"
                                    + portConfig.toString()
                                    + "} for this device.");
                }
                break;
            
            case Pex8547: 
                if (station == PecQueryLaneStatusFactory.STATIONS.STATION2) {
                    basePortNum = 12;
                }
                // This device gets a single 16-lane port at the station's base number.
                this.devPortWidthMap.put(basePortNum, 16);
                break;
                
            // Other device types add no ports, so a later query for them returns an empty list.
            default:
                
        }
    }
}
