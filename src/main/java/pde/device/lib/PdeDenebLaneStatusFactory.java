/*
 * Reports, for each port of a switch device, how many lanes are up and how many are unused.
 * constructPortWidthMap fills devPortWidthMap with the configured lane width of each port number,
 * chosen by device type, station, port configuration and, for one device, port mode.
 * getLaneStatusFields then reads a link status register for every port with a nonzero width
 * through a remote device proxy, extracts the negotiated width and compares it with the configured
 * width. The two methods share only the two fields. constructPortWidthMap must run first, or the
 * query finds no ports and returns an empty list.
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
 * The lane status query is inherited from PecQueryLaneStatusFactory. The port layout is supplied
 * separately through constructPortWidthMap, which is specific to this class.
 */
public class PdeDenebLaneStatusFactory extends PecQueryLaneStatusFactory {
    
    /**
     * A single list is reused across calls. Each query clears it and returns this same object, so
     * a list returned earlier is emptied and refilled by the next query.
     */
    protected ArrayList<PdeLaneStatusObj> statusList = new ArrayList<PdeLaneStatusObj>();
    /**
     * Maps a port number to its configured lane width; width 0 marks a port that takes no lanes in
     * the chosen configuration. Entries are only put, never removed, so a later
     * constructPortWidthMap call adds to or overwrites the entries left by an earlier one.
     */
    protected HashMap <Integer, Integer> devPortWidthMap = new HashMap<Integer, Integer>();
  
    /* (non-Javadoc)
     * @see pde.device.lib.PecQueryLaneStatusFactory#getLaneStatusFields(pde.device.lib.PdeDeviceKey)
     */
    @Override
    public ArrayList<PdeLaneStatusObj> getLaneStatusFields(PdeDeviceKey deviceKey) throws PdeRegisterAccessException,
                                        DeviceProxyException, PdeUnsupportedException, RemoteException {

        // Clearing first keeps results of a previous query from mixing with this one.
        if (this.statusList != null && this.statusList.size() > 0) {
             
            this.statusList.clear();
        
        } 
        
        PdeDeviceManager devMgr = PdeMgrFactory.getInstance().getDeviceManager();
        // The proxy is opened in REMOTE access mode and is used for every register read in the
        // loop below.
        PdeDeviceProxy deviceProxy = devMgr.getDevice(deviceKey, PdeDevice.PdeDeviceAccessMode.REMOTE);
        
        // Ports are visited in the HashMap's key order, which is not sorted. The order of the
        // returned status objects follows that iteration.
        Iterator <Integer>portObjItr = this.devPortWidthMap.keySet().iterator();
        
        if (this.devPortWidthMap != null) {
            
            while (portObjItr.hasNext()) {
                                
                int portNum = portObjItr.next();
                int portWidth = 0;
                
                // Keys come from the map's own key set, so this lookup succeeds. portWidth stays 0
                // only if an entry is missing.
                if (this.devPortWidthMap.containsKey(portNum)) {
                    
                    portWidth = this.devPortWidthMap.get(portNum);
                }
                
                // Ports stored with width 0, such as the last two ports of PortCfg10, produce no
                // status object.
                if (portWidth > 0) {

                    // Construct the memory mapped register base address, parse the negotiated link width, generate link width computations
                    int memMapBaseAddr = portNum * 4096;
                    // Each port's registers occupy a 4096-byte block starting at portNum * 4096.
                    // For port 5 the block starts at 20480, and the inherited
                    // LINK_STATUS_AND_CONTROL_REG_ADDR offset is added to that base.
                    int linkControlRegAddr = memMapBaseAddr + LINK_STATUS_AND_CONTROL_REG_ADDR;
                    
                    int negoLinkWidth = (int)deviceProxy.readMmapRegisterDirect(linkControlRegAddr);
                    // The mask keeps bits 20 to 25, and the shift moves them down, giving a value
                    // from 0 to 63. For a register value of 0x00400000 the result is 4.
                    negoLinkWidth = (negoLinkWidth & 0x03F00000) >> 20;
                    
                    // For example, with a configured width of 8 and a negotiated width of 4, 4
                    // lanes count as unused. If the negotiated width exceeds the configured width,
                    // the count goes negative.
                    int numUnUsed = portWidth - negoLinkWidth;
                    int numUp = negoLinkWidth;
                    
                    PdeLaneStatusObj status = new PdeLaneStatusObj();
                    
                    status.setPortNum(portNum);
                    status.setNumLanesUp(numUp);
                    status.setNumUnused(numUnUsed);
                    
                    this.statusList.add(status);
                }
            }
        }
        
        return this.statusList;
    }

    /**
     * Only the Pex8632 branch reads portMode. Any device type without a case here leaves the map
     * unchanged.
     */
    public void constructPortWidthMap(PdeDevice.PdeDeviceTypes deviceNum, STATIONS station, PdePortConfig.PecDenebPortConfig portConfigInt, int portMode)
                                                                            throws PdeUnknownPortConfigException {
        
        // Stays 0 when the station matches neither branch of the selected device, so the ports are
        // then numbered from 0.
        int basePortNum = 0;
        
        switch (deviceNum) {

            // Station 1 gives ports 4 to 7, station 2 gives ports 8 to 11, and any other station
            // gives ports 0 to 3. Each configuration below assigns these four ports widths that
            // add up to 16.
            case Pex8648: {

                // Set the base port number depending on the station
                if (station == STATIONS.STATION1) {
                
                    basePortNum = 4;
                
                } else if (station == STATIONS.STATION2) {
                
                    basePortNum = 8;
                }
            
                switch (portConfigInt) {

                    case PortCfg00: {

                        this.devPortWidthMap.put(basePortNum,           4);
                        // The pre-increment puts each width on the next consecutive port number.
                        // For base 8 the four puts land on ports 8, 9, 10 and 11.
                        this.devPortWidthMap.put(++basePortNum,         4);
                        this.devPortWidthMap.put(++basePortNum,         4);
                        this.devPortWidthMap.put(++basePortNum,         4);

                        break;
                    }

                    case PortCfg11: {

                        this.devPortWidthMap.put(basePortNum,           8);
                        this.devPortWidthMap.put(++basePortNum,         4);
                        this.devPortWidthMap.put(++basePortNum,         4);
                        this.devPortWidthMap.put(++basePortNum,         0);

                        break;
                    }

                    case PortCfg10: {

                        this.devPortWidthMap.put(basePortNum,           8);
                        this.devPortWidthMap.put(++basePortNum,         8);
                        this.devPortWidthMap.put(++basePortNum,         0);
                        this.devPortWidthMap.put(++basePortNum,         0);

                        break;
                    }

                    case PortCfg01: {

                        this.devPortWidthMap.put(basePortNum,           16);
                        this.devPortWidthMap.put(++basePortNum,         0);
                        this.devPortWidthMap.put(++basePortNum,         0);
                        this.devPortWidthMap.put(++basePortNum,         0);

                        break;
                    }

                    default:
                
                        // An unlisted configuration throws before any entry for this device is
                        // stored.
                        throw new PdeUnknownPortConfigException("Unknwon port configuration {"+ portConfigInt.toString() + "} for this device.");
                }
            
                break;
            }    

            // With portMode 1 or 0 the layout depends on station and configuration. Any other
            // portMode adds no entries.
            case Pex8632: {

                if (portMode == 1)
                {
                    // Set the base port number depending on the station
                    if (station == STATIONS.STATION1) {

                        basePortNum = 4;

                    } else if (station == STATIONS.STATION2) {           
                        basePortNum = 8;
                        // In mode 1, station 2 always gets ports 8 to 11 with width 2 each,
                        // whatever the configuration.
                        this.devPortWidthMap.put(basePortNum,           2);
                        this.devPortWidthMap.put(++basePortNum,         2);
                        this.devPortWidthMap.put(++basePortNum,         2);
                        this.devPortWidthMap.put(++basePortNum,         2);

                        // This break is not inside the configuration switch. It leaves the
                        // device-type switch, so the configuration table below is skipped for
                        // station 2.
                        break;
                    }

                    // Station 1 starts at port 4, and any other station starts at port 0.
                    switch (portConfigInt) {

                        case PortCfg00: {

                            // Widths 4, 4, 2 and 2 add up to 12 lanes over four ports.
                            this.devPortWidthMap.put(basePortNum,           4);
                            this.devPortWidthMap.put(++basePortNum,         4);
                            this.devPortWidthMap.put(++basePortNum,         2);
                            this.devPortWidthMap.put(++basePortNum,         2);

                            break;
                        }

                        // PortCfg11, PortCfg10 and PortCfg01 share one layout: widths 8, 2 and 2,
                        // then a port with width 0.
                        case PortCfg11:
                        case PortCfg10: 
                        case PortCfg01: {

                            this.devPortWidthMap.put(basePortNum,           8);
                            this.devPortWidthMap.put(++basePortNum,         2);
                            this.devPortWidthMap.put(++basePortNum,         2);
                            this.devPortWidthMap.put(++basePortNum,         0);

                            break;
                        }       

                        default:

                            throw new PdeUnknownPortConfigException("Unknwon port configuration {"+ portConfigInt.toString() + "} for this device.");
                    }

                }
                else if (portMode == 0)
                {
                    // Set the base port number depending on the station
                    if (station == STATIONS.STATION2) {

                        // In mode 0, station 2 leaves the device-type switch without adding any
                        // ports.
                        break;

                    } else if (station == STATIONS.STATION1) {

                        basePortNum = 4;
                    }

                    // The mode 0 layouts match the Pex8648 table: four ports totalling 16 lanes.
                    switch (portConfigInt) {

                        case PortCfg00: {

                            this.devPortWidthMap.put(basePortNum,           4);
                            this.devPortWidthMap.put(++basePortNum,         4);
                            this.devPortWidthMap.put(++basePortNum,         4);
                            this.devPortWidthMap.put(++basePortNum,         4);

                            break;
                        }

                        case PortCfg11: {

                            this.devPortWidthMap.put(basePortNum,           8);
                            this.devPortWidthMap.put(++basePortNum,         4);
                            this.devPortWidthMap.put(++basePortNum,         4);
                            this.devPortWidthMap.put(++basePortNum,         0);

                            break;
                        }

                        case PortCfg10: {

                            this.devPortWidthMap.put(basePortNum,           8);
                            this.devPortWidthMap.put(++basePortNum,         8);
                            this.devPortWidthMap.put(++basePortNum,         0);
                            this.devPortWidthMap.put(++basePortNum,         0);

                            break;
                        }

                        case PortCfg01: {

                            this.devPortWidthMap.put(basePortNum,           16);
                            this.devPortWidthMap.put(++basePortNum,         0);
                            this.devPortWidthMap.put(++basePortNum,         0);
                            this.devPortWidthMap.put(++basePortNum,         0);

                            break;
                        }    

                        default:

                            throw new PdeUnknownPortConfigException("Unknwon port configuration {"+ portConfigInt.toString() + "} for this device.");
                    }
                }
                break;
            }

            // Station 1 starts at port 5, station 2 at port 8, and others at port 0. Only two
            // ports are used: 4 and 4 lanes, or one port with 8. PortCfg01 throws.
            case Pex8624: {

                // Set the base port number depending on the station
                if (station == STATIONS.STATION1) {
                    basePortNum = 5;
                } else if (station == STATIONS.STATION2) {
                    basePortNum = 8;
                }

                switch (portConfigInt) {

                    case PortCfg00: 
                    case PortCfg11:{

                        this.devPortWidthMap.put(basePortNum,           4);
                        this.devPortWidthMap.put(++basePortNum,         4);

                        break;
                    }

                    case PortCfg10: {

                        this.devPortWidthMap.put(basePortNum,           8);

                        break;
                    }

                    default:

                    throw new PdeUnknownPortConfigException("Unknwon port configuration {"+ portConfigInt.toString() + "} for this device.");
                }

                break;
            }    

            case Pex8647: {

                // Set the base port number depending on the station
                if (station == STATIONS.STATION1) {
                    basePortNum = 4;
                } else if (station == STATIONS.STATION2) {
                    basePortNum = 8;
                }

                // PortCfg01 is the only configuration accepted here. It yields one 16-lane port at
                // the station's base port.
                switch (portConfigInt) {

                    case PortCfg01: {

                        this.devPortWidthMap.put(basePortNum,           16);

                        break;
                    }

                    default:

                        throw new PdeUnknownPortConfigException("Unknwon port configuration {"+ portConfigInt.toString() + "} for this device.");
                }

                break;
            }

            // Station 1 uses port 5 and accepts only PortCfg11. Any other station keeps base 0 and
            // accepts PortCfg00 or PortCfg10.
            case Pex8612: {

                // Set the base port number depending on the station
                if (station == STATIONS.STATION1) {
                    basePortNum = 5;
                
                    switch (portConfigInt) {
                        
                        case PortCfg11: {

                            this.devPortWidthMap.put(basePortNum,           4);
                            
                            break;
                        }

                        default:

                            throw new PdeUnknownPortConfigException("Unknwon port configuration {"+ portConfigInt.toString() + "} for this device.");

                    }
                    
                } else {
                    
                    switch (portConfigInt) {
                        
                        case PortCfg00: {

                            // Ports 0 and 1 get 4 lanes each, since basePortNum is still 0 in this
                            // branch.
                            this.devPortWidthMap.put(basePortNum,           4);
                            this.devPortWidthMap.put(++basePortNum,         4);

                            break;
                        }

                        case PortCfg10: {

                            this.devPortWidthMap.put(basePortNum,           8);
                        
                            break;
                        }

                        default:

                            throw new PdeUnknownPortConfigException("Unknwon port configuration {"+ portConfigInt.toString() + "} for this device.");

                    }
                }

               
                break;
            }

            // Only station 1 changes the base, to port 5. Every other station numbers its ports
            // from 0, and the layouts match the Pex8624 table.
            case Pex8616: {

                // Set the base port number depending on the station
                if (station == STATIONS.STATION1) {
                    basePortNum = 5;
                }

                switch (portConfigInt) {

                    case PortCfg00:
                    case PortCfg11: {

                        this.devPortWidthMap.put(basePortNum,           4);
                        this.devPortWidthMap.put(++basePortNum,         4);

                        break;
                    }

                    case PortCfg10: {

                        this.devPortWidthMap.put(basePortNum,           8);

                        break;
                    }

                    default:

                        throw new PdeUnknownPortConfigException("Unknwon port configuration {"+ portConfigInt.toString() + "} for this device.");
                }

                break;
            }

        }
    }
}
