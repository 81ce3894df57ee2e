/*
 * Implements a device proxy that forwards register, EEPROM, port and BAR operations as calls on a
 * PdeRemLib server object, identified by the device handle that server assigned. Construction
 * stores the server and handle, then builds a port-number-ordered map of port information for the
 * device and its subordinate devices, and maps each port to the device key whose PCI bus, slot and
 * function match it. Nearly every access method first calls validateDevice. When invalidateDevice
 * has cleared the server, validateDevice reconnects through the ServerMonitor or switches the
 * proxy to OFFLINE mode. Remote calls are made only in REMOTE mode, and several reads fall back to
 * the base class otherwise. Read results are stored in register descriptors held by the device
 * model, so callers see values through those shared objects as well as through return values.
 * Clones share handle and server and are invalidated together with the proxy that made them.
 */
package pde.device.lib;

import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.logging.Level;

import pde.Constants;
import pde.manager.PdeMgrFactory;
import pde.manager.ServerMonitor;
import pde.remote.lib.PLX_BAR_PROPERTIES;
import pde.remote.lib.PLX_DEVICE_KEY;
import pde.remote.lib.PLX_PORT_INFO;
import pde.remote.lib.PdeRemDefines;
import pde.remote.lib.PdeRemLib;
import pde.utilities.PdeAPIErrorReturnedException;
import pde.utilities.PdeCommons;
import pde.utilities.PdeDevAddressException;
import pde.utilities.PdeException;
import pde.utilities.PdeFrozenDeviceAccessException;
import pde.utilities.PdeIllegalDeviceStructureException;
import pde.utilities.PdeRegisterAccessException;

/**
 * Device proxy for a device accessed through a remote PDE server.
 */
public class PdeRemDevice extends PdeDeviceProxy {
	private static final long serialVersionUID = 331271095750004193L;

	/**
     * constructor for the PdeRemDevice Device proxy.
     * 
     * @param handle
     * @param key
     * @param rServer
     * @throws RemoteException
     * @throws UnknownHostException 
     */
    public PdeRemDevice(int handle, PdeDeviceKey key, PdeRemLib rServer) throws UnknownHostException, RemoteException{
        super(key);
        accessMode = PdeDevice.PdeDeviceAccessMode.REMOTE;
        // The server must be stored before buildPortInfo runs, because buildPortInfo reaches it
        // through getRemoteLib, whose validateDevice check passes immediately only while
        // remoteServer is non-null.
        this.remoteServer = rServer;
        // userName holds the server host's IP address as text; validateDevice puts it into the
        // removal message when the device can no longer be found.
        userName = rServer.getHostIpAddress().getHostAddress();
        this.devHandle = handle;
        // Port information is fetched without forcing a refresh, since false is passed through to
        // the server; mapPortToDeviceKey reads the resulting portInfoMap, so these two calls must
        // stay in this order.
        this.buildPortInfo(false);
        this.mapPortToDeviceKey();
        // Initialize clone proxy list
        this.cloneList = new ArrayList<PdeDeviceProxy>();
    }
    
	/**
	 * Creates a second proxy on the same handle, key and server; the constructor repeats the port
	 * queries, so each clone costs server round trips. The clone is recorded in cloneList so that
	 * invalidating this proxy also invalidates it.
	 */
	@Override
	public PdeDeviceProxy cloneProxy() throws RemoteException {
		PdeDeviceProxy Clone_Proxy = null;
		
		try {
			Clone_Proxy = new PdeRemDevice(devHandle, deviceKey, remoteServer);
		} catch (UnknownHostException e) {
			// An UnknownHostException from the constructor is rethrown unchecked, so callers see
			// an UnsupportedOperationException rather than a declared exception.
			throw new UnsupportedOperationException("Unexpected error occured. This case is yet not supported.",e);
		}
		
		// Add the sub-proxy to clone list
		this.cloneList.add(Clone_Proxy);

		return Clone_Proxy;
	}

    /**
     * The list of cloned proxies
     */
	protected ArrayList<PdeDeviceProxy> cloneList = null;
    
    /**
     * Server where the device is running.
     */
    protected PdeRemLib remoteServer;
    /**
     * The handle to this device as known to PEXAPI.
     */
    protected int devHandle;

    /**
     * Gets the remote library of the server the device is running on.
     * 
     * @return PdeRemLib Remote server in which device is running.
     * @throws RemoteException 
     */
    public PdeRemLib getRemoteLib() throws RemoteException {
        // validateDevice may reconnect and replace remoteServer. A DeviceProxyException from it is
        // only logged, and the null check below then turns a failed reconnect into a
        // RemoteException. In OFFLINE mode validateDevice succeeds while remoteServer can still be
        // null, so this method still throws.
        try {
            validateDevice();
        } catch (DeviceProxyException e) {
            Constants.LOGGER.log(Level.SEVERE,"Error in validating device : " + e);
        }
        if(remoteServer == null){
            throw new RemoteException("Unable to connect to the server. Please check if the server is running.");
        }
        return (remoteServer);
    }

    /**
     * gets the handle to this device that is registered with PEXAPI.
     * 
     * @return handle
     */
    public int getRemoteLibDeviceHandle() {
        // Returns the handle without validating; after invalidateDevice it is -1 until
        // validateDevice copies a handle from a revalidated proxy.
        return (devHandle);
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#getCrcRegister()
     */
    @Override
    public PdeDevRegister getCrcRegister() {
        return (device.getCrcRegister());
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#setCrcRegister(pde.device.lib.PdeDevRegister)
     */
    @Override
    public void setCrcRegister(PdeDevRegister value) {
        // Replaces the model's CRC register; eepromCrcUpdate and getEepromCrc later store server
        // CRC values into whatever register is set here.
        device.setCrcRegister(value);
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#invalidateDevice()
     */
    @Override
    public void invalidateDevice() {
        // Clearing the server is what makes the next validateDevice call try to reconnect; -1
        // marks the handle as unusable in the meantime.
        remoteServer = null;
        devHandle = -1;
       	//Call invalidate on sub-proxies within clone list
    	if(cloneList != null)
    	{
    		// Each clone is invalidated through its own invalidateDevice, so clones of clones are
    		// reached too; invalidated clones stay in the list.
    		for(PdeDeviceProxy Device_Proxy : cloneList)
    		{
    			Device_Proxy.invalidateDevice();
    		}
    	}   	
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#validateDevice()
     */
    @Override
    public boolean validateDevice() throws DeviceProxyException, RemoteException {
        // Returns true without contacting anything when a server is held or the proxy is already
        // OFFLINE. Otherwise it asks revalidateProxy for a fresh proxy built from the same key and
        // adopts that proxy's server and handle.
        boolean validPorxy = false;

        if (remoteServer != null || accessMode == PdeDevice.PdeDeviceAccessMode.OFFLINE) {
            validPorxy = true;
        } else {
            PdeRemDevice devProxy = (PdeRemDevice) revalidateProxy(this.getKey());
            if (devProxy != null) {
            	try{
            		// Any exception from the fresh proxy is logged and leaves remoteServer null,
            		// which the check below turns into a RemoteException.
            		remoteServer = devProxy.getRemoteLib();	
            	}
            	catch (Exception e) {
            		Constants.LOGGER.log(Level.SEVERE,"Error in validating device : " + e);
				}
                
                if(remoteServer == null){
                    throw new RemoteException("Unable to connect to the server.");
                }
                // Only the server and handle are taken over; the fresh proxy itself, with the port
                // maps it built, is dropped.
                this.devHandle = devProxy.getRemoteLibDeviceHandle();
                validPorxy = true;
            } else {
                // With no device model attached, the name in the message comes from the key.
                String fullName = (device != null) ? device.getFullName() : deviceKey.getFullName();
                /*
                 * Invalidate the device proxy and notify the user
                 */
                String msg = String.format("Device %s at Address %s is no longer valid.%n" + "It has been removed from the system.%n", fullName, userName);
                // raiseInvalidDeviceException decides the outcome. On false, DeviceProxyException
                // is thrown. On true, the proxy moves to OFFLINE, so later validateDevice calls
                // succeed at once and REMOTE-only branches are skipped.
                if (!raiseInvalidDeviceException(msg)) {
                    throw new DeviceProxyException("Invalid Device Proxy. Please check if the server is still running and the device is connected.");
                } else {
                    /*
                     * Put the device in offline mode
                     */
                    accessMode = PdeDevice.PdeDeviceAccessMode.OFFLINE;
                    validPorxy = true;
                }

            }
        }
        return (validPorxy);
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#revalidateProxy(pde.device.lib.PdeDeviceKey)
     */
    @Override
    protected PdeDeviceProxy revalidateProxy(PdeDeviceKey deviceKey) {
        // A replacement is attempted only while the ServerMonitor reports a server connection;
        // otherwise null is returned at once.
        PdeDeviceProxy proxy = null;
        /*
         * 1] Find out if we are running in Client mode. Get handle for ServerMonitor
         */
        ServerMonitor serverMonitor = PdeMgrFactory.getInstance().getServerMonitor();

        if (serverMonitor.isConnectedToServer()) {
            /*
             * 1]Get a handle to the PexAPI RemoteObject
             */
            try {
                // The server is looked up again at the monitor's current address, so a reconnect
                // can yield a different server object from the one this proxy held.
                PdeRemLib server = serverMonitor.getRemoteLibAt(serverMonitor.getRemoteLibAddress());

                // The old handle is reused to ask the server which device it now stands for; the
                // server's key is passed through updateRevision before the comparison.
                PLX_DEVICE_KEY newDevKey = server.getDeviceInfo(deviceKey.getDeviceHandle());

                newDevKey = PLX_DEVICE_KEY.updateRevision(newDevKey);

                // A new proxy is built only when the server's current key for that handle equals
                // the stored PLX key; a different device under the same handle yields null.
                if (deviceKey.getPlxKey().equals(newDevKey)) {
                    // Constructing the new proxy reruns buildPortInfo and mapPortToDeviceKey
                    // against the new server.
                    proxy = new PdeRemDevice(deviceKey.getDeviceHandle(), deviceKey, server);
                }
            } catch (RemoteException e) {
            	// Every failure is logged and leaves proxy null, which validateDevice treats as
            	// removal of the device.
            	Constants.LOGGER.log(Level.SEVERE,"Error in revalidateProxy : " + e);
            } catch (MalformedURLException e) {
            	Constants.LOGGER.log(Level.SEVERE,"Error in revalidateProxy : " + e);
            } catch (NotBoundException e) {
            	Constants.LOGGER.log(Level.SEVERE,"Error in revalidateProxy : " + e);
            } catch (UnknownHostException e) {
            	Constants.LOGGER.log(Level.SEVERE,"Error in revalidateProxy : " + e);
            } catch (PdeAPIErrorReturnedException e) {
            	Constants.LOGGER.log(Level.SEVERE,"Error in revalidateProxy : " + e);
            }
            /*
             * If we cant get a hold of the PexAPI Object then the server is down
             */
        }

        return (proxy);
    }

    /**
     * mapPortToDeviceKey method is to map ports to device keys.
     */
    private void mapPortToDeviceKey() {
        // The map is rebuilt from portInfoMap, so this must run after buildPortInfo. A port maps
        // to this device's key when its bus, function and slot equal the key's, otherwise to the
        // first subordinate key with the same triple. Ports matching no key are left out of the
        // map.
        portDeviceKeyMap = new HashMap<Integer, PdeDeviceKey>();
        for (int port : portInfoMap.keySet()) {

            PdePortInfo tmpPortInfo = portInfoMap.get(port);
            PdeDeviceKey matchedKey = null;
            if (!(tmpPortInfo.getBus() == deviceKey.getPciBus() && tmpPortInfo.getFunction() == deviceKey.getPciFunction() && tmpPortInfo.getSlot() == deviceKey.getPciSlot())) {
                // Null entries in the subordinate key array are skipped by the check below.
                PdeDeviceKey[] keys = deviceKey.getSubordinateKeys();
                for (int i = 0; i < keys.length; i++) {
                    PdeDeviceKey key = keys[i];
                    if (key != null && tmpPortInfo.getBus() == key.getPciBus() && tmpPortInfo.getFunction() == key.getPciFunction() && tmpPortInfo.getSlot() == key.getPciSlot()) {
                        matchedKey = key;
                        break;
                    }
                }
            } else {
                matchedKey = deviceKey;
            }
            if (matchedKey != null) {
                portDeviceKeyMap.put(port, matchedKey);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#buildPortInfo(boolean)
     */
    @Override
    public void buildPortInfo(boolean resh) throws RemoteException {
        PdePortInfo portInfo = null;
        PLX_PORT_INFO plxPortInfo = new PLX_PORT_INFO();

        // A fresh TreeMap replaces the old map, so iteration elsewhere runs in ascending port
        // number, and a repeated port number keeps the later entry.
        portInfoMap = new TreeMap<Integer, PdePortInfo>();

        // Port info of the device itself
        try {
            // The device's own port is queried with the key's handle and tagged with it, so port
            // config writes can be routed to that handle.
            plxPortInfo = getRemoteLib().getPortInfo(deviceKey.getDeviceHandle(), resh);
            portInfo = new PdePortInfo(plxPortInfo);
            portInfo.setPortDeviceHandle(this.deviceKey.getDeviceHandle());
            portInfoMap.put(portInfo.getPortNumber(), portInfo);
        } catch (PdeAPIErrorReturnedException e) {
            // A failure here is only logged; the subordinate ports are still queried.
            Constants.LOGGER.log(Level.SEVERE,"PdeRemDevice:buildportinfo",e);
        }

        /*
        * Port info of any sub-devices
        */
       try {
           // Subordinate devices are listed by devHandle. A server error on any of them ends the
           // loop, keeping the ports gathered so far.
           PLX_DEVICE_KEY[] plxKeys = getRemoteLib().getSubordianteDeviceKeys(devHandle);
           for (int i = 0; i < plxKeys.length; i++) {
                // resh is handed unchanged to every port query, and each record is tagged with its
                // subordinate handle.
                plxPortInfo = getRemoteLib().getPortInfo(plxKeys[i].deviceHandle, resh);
                portInfo = new PdePortInfo(plxPortInfo);
                portInfo.setPortDeviceHandle(plxKeys[i].deviceHandle);
                portInfoMap.put(portInfo.getPortNumber(), portInfo);
           }
       } catch (PdeAPIErrorReturnedException e) {
    	   Constants.LOGGER.log(Level.SEVERE,"PdeRemDevice:buildportinfo",e);
       }
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#getPortInfo(boolean)
     */
    @Override
    public PdePortInfo getPortInfo(boolean resh) throws RemoteException {
        // Queries the port belonging to this proxy's own handle.
        return (getPortInfo(this.devHandle, resh));
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#getPortInfo(int, boolean)
     */
    @Override
    public PdePortInfo getPortInfo(int handle, boolean resh) throws RemoteException {
        // Returns null when the server reports an API error, while a RemoteException propagates;
        // nothing is stored in portInfoMap.
        PdePortInfo portInfo = null;
        PLX_PORT_INFO plxPortInfo = new PLX_PORT_INFO();
        try {
            plxPortInfo = getRemoteLib().getPortInfo(handle, resh);
            portInfo = new PdePortInfo(plxPortInfo);
        } catch (PdeAPIErrorReturnedException e) {
            Constants.LOGGER.log(Level.SEVERE,"PdeRemDevice:getPortInfo error",e);
        }

        return (portInfo);
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#getPortList()
     */
    @Override
    public ArrayList<Integer> getPortList() throws RemoteException {



    	// Any exception from the server call is logged and produces an empty list.
    	ArrayList<Integer> portsList = new ArrayList<Integer>();
        int[] ports = new int[]{};
        try {
            // Ports are requested by PCI device ID, not by handle.
            ports = getRemoteLib().getPorts(deviceKey.getPciDeviceId());
        } catch (PdeAPIErrorReturnedException paere) {
        	Constants.LOGGER.log(Level.SEVERE,"Get ports failed", paere);
            return (portsList);
        } catch (Exception e) {
            Constants.LOGGER.log(Level.SEVERE,"Get ports failed", e);
            return (portsList);
        }
        for (int i = 0; i < ports.length; i++) {
            portsList.add(Integer.valueOf(ports[i]));
        }
        
        // For device ID 4105, numbers derived from the chip ID are appended after the server's
        // ports, without removing entries already in the list.
        if(this.deviceKey.getPciDeviceId() == 4105) {
        	int chipId = this.deviceKey.getChipDeviceId();
        	// Each station adds four consecutive numbers, station*4 to station*4+3. The thresholds
        	// are cumulative: a chip ID at or above Pex9749's ID but below Pex9765's adds stations
        	// 0, 1 and 2, which gives ports 0 to 11.
        	int station = 0;
        	
        	//Add all ports first
        	for(int port = 0; port < 4; port++) {
    			portsList.add(station*4 + port);
    		}
        	if(chipId >= PdeDevice.PdeDeviceTypes.Pex9733.getDeviceId()) {
        		station = 1;
        		for(int port = 0; port < 4; port++) {
        			portsList.add(station*4 + port);
        		}
        	}
        	
        	if(chipId >= PdeDevice.PdeDeviceTypes.Pex9749.getDeviceId()) {
        		station = 2;
        		for(int port = 0; port < 4; port++) {
        			portsList.add(station*4 + port);
        		}
        	}
        	
        	if(chipId >= PdeDevice.PdeDeviceTypes.Pex9765.getDeviceId()) {
        		station = 3;
        		for(int port = 0; port < 4; port++) {
        			portsList.add(station*4 + port);
        		}
        	}
        	
        	if(chipId >= PdeDevice.PdeDeviceTypes.Pex9781.getDeviceId()) {
        		station = 4;
        		for(int port = 0; port < 4; port++) {
        			portsList.add(station*4 + port);
        		}
        	}
        	
        	if(chipId >= PdeDevice.PdeDeviceTypes.Pex9797.getDeviceId()) {
        		station = 5;
        		for(int port = 0; port < 4; port++) {
        			portsList.add(station*4 + port);
        		}
        	}
        	
        	// These fixed numbers are appended for this device ID whatever the chip ID is.
        	portsList.add(24);
        	portsList.add(25);
        	portsList.add(0x103E);
        	portsList.add(64);
        	portsList.add(128);
        	portsList.add(144);
        	portsList.add(160);
        	portsList.add(176);
        	portsList.add(192);
        	portsList.add(208);
        	portsList.add(240);
        	portsList.add(256);
        	portsList.add(512);
        	portsList.add(768);
        	portsList.add(1024);
        	portsList.add(1280);
        	portsList.add(1536);
        	
        }
        
        return (portsList);
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#getNumStations()
     */
    @Override
    public int getNumStations() {
        // Any API or remote failure is logged and yields 0 stations.
        int numStations = 0;
        try {
            numStations = getRemoteLib().getNumStations(deviceKey.getPciDeviceId());
        } catch (PdeAPIErrorReturnedException e) {
            Constants.LOGGER.log(Level.SEVERE,"Get ports failed", e);
            return (numStations);
        } catch (RemoteException e) {
            Constants.LOGGER.log(Level.SEVERE,"Get num stations failed", e);
        }
        return (numStations);
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#getActivePortNumbers()
     */
    @Override
    public ArrayList<Integer> getActivePortNumbers() {
        ArrayList<Integer> activePortNumberList = new ArrayList<Integer>();

        // With no device model attached, the NT virtual port comes from the family default and the
        // link port is taken as the next number. For example, virtual 8 gives link 9.
        int NTVirtualPort = (device == null) ? PdeDeviceUtil.GetNTPort(deviceKey.getDeviceFamily()) : device.getNTVirtualPort();
        int NTLinkPort = (device == null) ? NTVirtualPort + 1 : device.getNTLinkPort();

        // A proxy for the DMA function reports only port 65, which this code uses as the DMA port
        // number.
        if (deviceKey.getPciFunction() == PdeCommons.PLX_FUNCTIONS.DMA.ordinal()) {
            activePortNumberList.add(65);
            return (activePortNumberList);
        }

        // Ports come from portInfoMap in ascending order. The NT link port is skipped here and
        // added at the end. A non-transparent port is reported under the NT virtual number unless
        // its mapped key is a link-type NT port.
        for (PdePortInfo portInfo : portInfoMap.values()) {
            if (portInfo.getPortNumber() == NTLinkPort) {
                continue;
            } else if (portInfo.getPortType() == PdeRemDefines.PORT_TYPE.PLX_NON_TRANS) {
                // The lookup relies on mapPortToDeviceKey having matched this port to a key.
                PdeDeviceKey k = portDeviceKeyMap.get(portInfo.getPortNumber());
                if (k.getNTPortType() != PdeDevice.PdeNtPortType.PORT_NT_LINK) {
                    activePortNumberList.add(NTVirtualPort);
                }
            } else {
                activePortNumberList.add(portInfo.getPortNumber());
            }
        }

        /*
         * Check if the NT is enabled or link port is enabled.
         */
        if (isNTEnabled()) {
            // The link port is appended once, either when NT is enabled or when this key is itself
            // the NT link port, so it follows all the ports gathered above.
            activePortNumberList.add(NTLinkPort);
        } else if (deviceKey.getNTPortType() == PdeDevice.PdeNtPortType.PORT_NT_LINK) {
            activePortNumberList.add(NTLinkPort);
        }

        /*
         * Check if a dma device is active , add the corresponding port.
         */
        if (PdeDeviceUtil.IsSupportedDmaDevice(deviceKey.getPdeDevType()) && deviceKey.getPciFunction() != PdeCommons.PLX_FUNCTIONS.DMA.ordinal()) {
            // A non-DMA function of a DMA-capable device type also gets port 65, appended last.
            activePortNumberList.add(65);
        }
        return (activePortNumberList);
    }

    /**
     * Gets the names for the rendered labels.
     * 
     * @return names of the active ports
     */
    @Override
    public ArrayList<String> getActivePortNames() {
        // Labels follow the rules of getActivePortNumbers: "Port: n", an "(NT-Virtual)" suffix,
        // "Port: Link" and "DMA". The DMA test differs in that it prefers the device model's
        // isDmaDevice when a model is attached.
        ArrayList<String> activePortNameList = new ArrayList<String>();
        int NTVirtualPort = (device == null) ? PdeDeviceUtil.GetNTPort(deviceKey.getDeviceFamily()) : device.getNTVirtualPort();
        int NTLinkPort = (device == null) ? NTVirtualPort + 1 : device.getNTLinkPort();

        if (deviceKey.getPciFunction() == PdeCommons.PLX_FUNCTIONS.DMA.ordinal()) {
            activePortNameList.add("DMA");
            return (activePortNameList);
        }

        for (PdePortInfo portInfo : portInfoMap.values()) {
            if (portInfo.getPortNumber() == NTLinkPort) {
                continue;
            } else if (portInfo.getPortType() == PdeRemDefines.PORT_TYPE.PLX_NON_TRANS) {
                PdeDeviceKey k = portDeviceKeyMap.get(portInfo.getPortNumber());
                if (k.getNTPortType() != PdeDevice.PdeNtPortType.PORT_NT_LINK) {
                    // The label carries the port's actual number, while getActivePortNumbers
                    // reports the NT virtual number for the same entry.
                    activePortNameList.add("Port: " + Integer.toString(portInfo.getPortNumber()) + "(NT-Virtual)");
                }
            } else {
                activePortNameList.add("Port: " + Integer.toString(portInfo.getPortNumber()));
            }
        }

        /*
         * Check if the NT is enabled or link port is enabled.
         */
        if (isNTEnabled()) {
            activePortNameList.add("Port: Link");
        } else if (deviceKey.getNTPortType() == PdeDevice.PdeNtPortType.PORT_NT_LINK) {
            activePortNameList.add("Port: Link");
        }

        /*
         * Check if a dma device is active , add the corresponding port.
         */
        if (((device == null) ? PdeDeviceUtil.IsSupportedDmaDevice(deviceKey.getPdeDevType()) : device.isDmaDevice()) && deviceKey.getPciFunction() != PdeCommons.PLX_FUNCTIONS.DMA.ordinal()) {
            activePortNameList.add("DMA");
        }
        return (activePortNameList);
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#getActivePortNumbersPci()
     */
    @Override
    public ArrayList<Integer> getActivePortNumbersPci() {
        // Unlike getActivePortNumbers, both the NT virtual and the NT link numbers are dropped and
        // no DMA port is added; the remaining ports come out in ascending order.
        ArrayList<Integer> activePortNumberList = new ArrayList<Integer>();
        int NTVirtualPort = (device == null) ? PdeDeviceUtil.GetNTPort(deviceKey.getDeviceFamily()) : device.getNTVirtualPort();
        int NTLinkPort = (device == null) ? NTVirtualPort + 1 : device.getNTLinkPort();

        for (PdePortInfo portInfo : portInfoMap.values()) {
            if (portInfo.getPortNumber() == NTLinkPort) {
                continue;
            } else if (portInfo.getPortNumber() != NTVirtualPort) {
                activePortNumberList.add(portInfo.getPortNumber());
            }
        }
        return (activePortNumberList);
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#getActivePortNamesPci()
     */
    @Override
    public ArrayList<String> getActivePortNamesPci() {
        // Uses the same filtering as getActivePortNumbersPci, formatted as "Port: n" labels.
        ArrayList<String> activePortNameList = new ArrayList<String>();
        int NTVirtualPort = (device == null) ? PdeDeviceUtil.GetNTPort(deviceKey.getDeviceFamily()) : device.getNTVirtualPort();
        int NTLinkPort = (device == null) ? NTVirtualPort + 1 : device.getNTLinkPort();

        for (PdePortInfo portInfo : portInfoMap.values()) {
            if (portInfo.getPortNumber() == NTLinkPort) {
                continue;
            } else if (portInfo.getPortNumber() != NTVirtualPort) {
                activePortNameList.add("Port: " + Integer.toString(portInfo.getPortNumber()));
            }
        }
        return (activePortNameList);
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#writeMmapRegister(pde.device.lib.PdeDevRegister)
     */
    @Override
    public void writeMmapRegister(PdeDevRegister reg) throws DeviceProxyException, RemoteException {
        // validateDevice may reconnect or switch to OFFLINE, and in OFFLINE mode the write is
        // dropped silently. The register's shared value is written at its absolute address, and
        // API errors are only logged.
        validateDevice();
        if (accessMode == PdeDevice.PdeDeviceAccessMode.REMOTE) {
            try {
                remoteServer.memWrite(devHandle, reg.getAbsoluteAddress(), reg.getSharedRegister());
            } catch (PdeAPIErrorReturnedException e) {
            	Constants.LOGGER.log(Level.SEVERE,"memWrite", e);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#writeMmapRegister(long, long)
     */
    @Override
    public void writeMmapRegister(long address, long value) throws DeviceProxyException, RemoteException {
        // Works like the register form, but with a raw address and value on this proxy's handle.
        validateDevice();
        if (accessMode == PdeDevice.PdeDeviceAccessMode.REMOTE) {
            try {
                remoteServer.memWrite(devHandle, address, value);
            } catch (PdeAPIErrorReturnedException e) {
            	Constants.LOGGER.log(Level.SEVERE,"memWrite", e);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#writeCfgRegister(pde.device.lib.PdeDevRegister)
     */
    @Override
    public void writeCfgRegister(PdeDevRegister reg) throws DeviceProxyException, RemoteException {
        // The config write goes to this proxy's handle at the register's absolute address; API
        // errors are only logged.
        validateDevice();
        if (accessMode == PdeDevice.PdeDeviceAccessMode.REMOTE) {
            try {
                remoteServer.configWrite(devHandle, reg.getAbsoluteAddress(), reg.getSharedRegister());
            } catch (PdeAPIErrorReturnedException e) {
            	Constants.LOGGER.log(Level.SEVERE,"Config write failed", e);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#writePortCfgRegister(pde.device.lib.PdeDevRegister)
     */
    @Override
    public void writePortCfgRegister(PdeDevRegister reg) throws DeviceProxyException, RemoteException {
        // The write goes to the handle recorded for the register's port in portInfoMap, which may
        // be a subordinate device's handle, at the port-relative address; the port must be present
        // in that map.
        validateDevice();
        if (accessMode == PdeDevice.PdeDeviceAccessMode.REMOTE) {
            try {
                remoteServer.portConfigWrite(portInfoMap.get(reg.getPort()).getPortDeviceHandle(), reg.getPortAddress(), reg.getSharedRegister());
            } catch (PdeAPIErrorReturnedException e) {
            	Constants.LOGGER.log(Level.SEVERE,"Port config write failed", e);
            }
        }
    }

    @Override
    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#writePortCfgRegister(int, long, long)
     */
    public long writePortCfgRegister(int portDevHandle, long portAddr, long value) throws PdeRegisterAccessException, DeviceProxyException, RemoteException {
        // Unlike the other writes, an API error here is raised as PdeRegisterAccessException. The
        // value passed in is returned unchanged, including in OFFLINE mode where nothing is
        // written.
        validateDevice();
        if (accessMode == PdeDevice.PdeDeviceAccessMode.REMOTE) {
            try {
                remoteServer.portConfigWrite(portDevHandle, portAddr, value);
            } catch (PdeAPIErrorReturnedException e) {
            	Constants.LOGGER.log(Level.SEVERE,"Port config write", e);
                throw new PdeRegisterAccessException(deviceKey.getPciDeviceId(), portAddr, String.format("Port %d config. write of addr %x failed. ", portDevHandle, portAddr));
            }
        }
        return (value);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#writeCfgDirect(int, long, long)
     */
    @Override
    public void writeCfgDirect(int port, long address, long value) throws DeviceProxyException, RemoteException {
        // The target handle is the device's own when the port's bus, function and slot match this
        // key; otherwise it is the handle of the subordinate key found by determineSubKey.
        validateDevice();
        PdePortInfo tmpPortInfo = portInfoMap.get(port);
        PdeDeviceKey tmpKey;
        if (tmpPortInfo.getBus() == deviceKey.getPciBus() && tmpPortInfo.getFunction() == deviceKey.getPciFunction() && tmpPortInfo.getSlot() == deviceKey.getPciSlot()) {
            tmpKey = deviceKey;
        } else {
            tmpKey = determineSubKey(tmpPortInfo, deviceKey.getSubordinateKeys());
        }
        if (accessMode == PdeDevice.PdeDeviceAccessMode.REMOTE) {
            try {
                remoteServer.portConfigWrite(tmpKey.getDeviceHandle(), address, value);
            } catch (PdeAPIErrorReturnedException e) {
            	Constants.LOGGER.log(Level.SEVERE,"Port config write", e);
            }
        }
    }

    /**
     * method is to get the key from subordinate bus.
     * 
     * @param info port info to match by bus, slot and function.
     * @param subKeys keys of the subordinate devices.
     * @return the matching key, or null if none matches.
     */
    public PdeDeviceKey determineSubKey(PdePortInfo info, PdeDeviceKey[] subKeys) {
        // Searches linearly, and the first key with equal bus, function and slot is returned.
        PdeDeviceKey matchedKey = null;
        for (int i = 0; i < subKeys.length; i++) {
            PdeDeviceKey key = subKeys[i];
            if (info.getBus() == key.getPciBus() && info.getFunction() == key.getPciFunction() && info.getSlot() == key.getPciSlot()) {
                matchedKey = key;
                break;
            }
        }
        return (matchedKey);
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#setChipType(pde.device.lib.PdeDevice.PdeDeviceTypes, pde.device.lib.PdeDeviceKey)
     */
    @Override
    public boolean setChipType(PdeDevice.PdeDeviceTypes devType, PdeDeviceKey setTo) throws DeviceProxyException, RemoteException {
        validateDevice();
        PLX_DEVICE_KEY key = new PLX_DEVICE_KEY();
        // rc becomes PLX_SUCCESS once the server has set the chip type the key names.
        PdeRemDefines.RETURN_CODE rc = PdeRemDefines.RETURN_CODE.PLX_UNSUPPORTED;
        if (accessMode == PdeDevice.PdeDeviceAccessMode.REMOTE) {
            // For PexInvalid the chip type fields are zeroed. Otherwise they are copied from
            // setTo, with the IDs cast to short and the revision to byte, so wider values are
            // truncated.
            if (devType == PdeDevice.PdeDeviceTypes.PexInvalid) {
                key.chipType.deviceId = 0;
                key.chipType.vendorId = 0;
                key.chipType.revisionId = (byte) 0;
            } else {
                key.chipType.deviceId = (short) setTo.getPciDeviceId();
                key.chipType.vendorId = (short) setTo.getPciVendorId();
                key.chipType.revisionId = (byte) setTo.getPciRevision();
            }
            try {
                // rc becomes PLX_SUCCESS as soon as the server call returns without an API error.
                // In OFFLINE mode rc stays PLX_UNSUPPORTED and the method returns false.
                key = remoteServer.setDeviceType(devHandle, key);
                rc = PdeRemDefines.RETURN_CODE.PLX_SUCCESS;
            } catch (PdeAPIErrorReturnedException e) {
            	Constants.LOGGER.log(Level.SEVERE,"API Error" + e);
            }
        }
        return (rc == PdeRemDefines.RETURN_CODE.PLX_SUCCESS);
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#readMmapRegister(long)
     */
    @Override
    public PdeDevRegister readMmapRegister(long absoluteMemoryMappedOffset) throws PdeRegisterAccessException, DeviceProxyException, RemoteException {
        // The value is stored in the device model's own descriptor for this offset, so the model
        // and the caller share the result. An offset with no descriptor returns null without a
        // server read.
        PdeDevRegister devRegister = null;
        validateDevice();
        if (accessMode == PdeDevice.PdeDeviceAccessMode.REMOTE) {
            devRegister = this.device.getRegister(absoluteMemoryMappedOffset);
            if (devRegister != null) {
                long regValue = 0;
                try {
                    regValue = remoteServer.memRead(devHandle, absoluteMemoryMappedOffset);
                } catch (PdeAPIErrorReturnedException pe) {
                    throw new PdeRegisterAccessException(deviceKey.getPciDeviceId(), devRegister.getAbsoluteAddress(), "Memory mapped read failed.");
                }
                devRegister.setValue(regValue);
            }
        } else {
            // OFFLINE mode falls back to the base class implementation.
            devRegister = super.readMmapRegister(absoluteMemoryMappedOffset);
        }
        return (devRegister);
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#readMmapRegisterDirect(long)
     */
    @Override
    public long readMmapRegisterDirect(long absoluteMemoryMappedOffset) throws PdeRegisterAccessException, DeviceProxyException, RemoteException {

        // Returns the raw value without touching any descriptor; OFFLINE mode returns 0.
        long regValue = 0;
        validateDevice();
        if (accessMode == PdeDevice.PdeDeviceAccessMode.REMOTE) {
            try {
                regValue = remoteServer.memRead(devHandle, absoluteMemoryMappedOffset);
            } catch (PdeAPIErrorReturnedException pe) {
                throw new PdeRegisterAccessException(deviceKey.getPciDeviceId(), absoluteMemoryMappedOffset, "Memory mapped read failed.");
            }
        }
        return (regValue);
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#blockReadMmapRegisters_legacy(long, long, int)
     */
    @Override
    public boolean blockReadMmapRegisters_legacy(long actualOffset, long relativeOffset, int num) throws DeviceProxyException, RemoteException {
    	// Reads num dwords in one call and spreads them over descriptors, with dword k going to
    	// the descriptor at relativeOffset + 4k. For example, num 3, actualOffset 0x1000 and
    	// relativeOffset 0x40 fill descriptors 0x40, 0x44 and 0x48 from buf[0], buf[1] and buf[2].
    	validateDevice();
		boolean readSuccess = false;
		long[] buf = new long[0];
        if (accessMode == PdeDevice.PdeDeviceAccessMode.REMOTE) {
            try {
                // If the block read fails, nothing is decoded and false is returned.
                buf = remoteServer.memBlockRead(devHandle, actualOffset, num);
            } catch (PdeAPIErrorReturnedException e) {
            	readSuccess = false;
            	return readSuccess;
            } catch (RemoteException e) {
            	// A RemoteException is logged and returned as an unsuccessful read instead of
            	// being rethrown.
            	Constants.LOGGER.log(Level.SEVERE,"Remote Error" + e);
            	return readSuccess;
            }
            long addr = 0;
            addr = actualOffset;
            //Construct register objects from data read using Block API
            while(addr < actualOffset + (num * 4 ))//incrementing by 4 as it is a Byte oriented offset
			{
				// An offset with no descriptor is skipped, so its dword is not stored anywhere.
				PdeDevRegister devRegister = device.getRegister_Legacy(relativeOffset);
				if (devRegister != null) {
					devRegister.setValue(buf[(int) ((addr - actualOffset) / 4)]);// incrementing by a factor of 4 as BlockRead is a DW oriented operation.
				}
				addr = addr + 4;
				relativeOffset = relativeOffset + 4;
				}
            }
        return readSuccess;
		}
		

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#blockReadPortMmapRegisters_legacy(pde.device.lib.PdeDevPort, boolean)
     */
    @Override
    public boolean blockReadPortMmapRegisters_legacy(PdeDevPort port, boolean checkValidHeader) throws PdeIllegalDeviceStructureException, DeviceProxyException, RemoteException {
        // tmpOffset tracks the descriptor lookup offset, starting at the port's memory map base.
        // offset tracks the server read address, and the two differ at the start only for port 65,
        // which is read from 0.
        validateDevice();
        long offset = 0x0;
        int num;
    	boolean readSuccess = true;	
 		long tmpOffset = port.getPortMemMapBase();
 		offset = port.getPortMemMapBase();
		/*
		 * Port 65 (DMA) is read from offset 0.
		 */
		if(port.getNumber()==65)
		{
		offset=0x0;
		}
        // num is the dword count of the port's address range plus one. For example, low 0 and high
        // 0xFFF give 0x1000/4 + 1 = 1025.
        num = (int) ((port.getPortAddressHigh() - port.getPortAddressLow() + 1) / 4 + 1);
        if (accessMode == PdeDevice.PdeDeviceAccessMode.REMOTE) {
        	// Without a header check, validHeaderData starts true and pciHeaderCnt stays 0, so the
        	// whole range goes to the block read further down.
        	boolean validHeaderData = checkValidHeader ? false : true;
        	long[] pciHeader;
        	int pciHeaderCnt = 0;
        	long addr = 0;
        	long value = 0;
 			if( checkValidHeader ){
 			// The header is 16 dwords, which is 64 bytes read first.
 			pciHeaderCnt = 16;
 			pciHeader = new long[0];
 			//Read the PCI header using Block read to check for validity of the register data.
			try {
 				// A failed header read reports failure, as no header data is available.
 				pciHeader = remoteServer.memBlockRead(devHandle, offset, pciHeaderCnt);
 			} catch (PdeAPIErrorReturnedException e) {
 				Constants.LOGGER.log(Level.SEVERE,"Header block read failed", e);
 				return false;
 			}
 			
			/* Register data within the PCI header goes into the fields as specified in the
			 * device.regfile.
			 */
			addr = offset;
 			while(addr < offset + (pciHeaderCnt * 4 )) // incrementing by real quantity as we receive offset using LocalAddrSpace
 			{
				// Every header dword must have a descriptor; a missing one aborts the read with
				// PdeIllegalDeviceStructureException.
				PdeDevRegister devRegister = device.getRegister_Legacy(tmpOffset);
				
				if (devRegister == null) {
					throw new PdeIllegalDeviceStructureException(String.format("DevRegister not found: [Dev: %04x Addr: %08x]\n", deviceKey.getPciDeviceId(), addr));
				} else {
					value = pciHeader[(int)((addr - offset) / 4)];// incrementing by a factor of 4 as BlockRead is a DW oriented operation.
					devRegister.setValue(value);
				}
				// validHeaderData latches: it becomes true at the first header dword that differs
				// from the int literal 0xFFFFFFFF, which widens to -1 as a long, and then stays
				// true.
				validHeaderData = validHeaderData ? validHeaderData : (value != 0xFFFFFFFF);
				addr = addr + 4;	//incrementing by the multiple of 4 as we receive offset using LocalAddrSpace
				tmpOffset = tmpOffset + 4;
		 	}
 			}

			// Both offsets move past the header; tmpOffset is now derived from the read offset
			// rather than from its own previous value. With 16 header dwords both advance by 64
			// bytes, and num drops by 16, so 1025 becomes 1009.
			tmpOffset = offset + (pciHeaderCnt * 4);
			offset = offset + (pciHeaderCnt * 4);
			num = num - pciHeaderCnt; /* One less for header*/
 			
			// We got data for the PCI header. Check whether it is
			// valid data.
			//The boolean checkValidHeader tells whether we need to check
			//the validity of the register data for registers in relative
			//addressing mode. If its value is true, there has been check for this.
			
 			if(validHeaderData){

 				// The rest of the range is read by blockReadMmapRegisters_legacy, which reads at
 				// offset and fills descriptors starting from tmpOffset.
 				boolean tmpreadSuc = blockReadMmapRegisters_legacy(offset,tmpOffset,num);
				readSuccess = readSuccess | tmpreadSuc;
			}
			else{
				//Garbage header data. Set -1 for the rest of the
				//Registers and return.
				 addr = offset;
				 
	 			 // When no header dword passed the check, the remaining descriptors are set to
	 			 // 0xFFFFFFFF without being read.
	 			 while(addr< offset + (num * 4 ))//incrementing by real quantity as we receive offset using LocalAddrSpace
	 			 {
				PdeDevRegister devRegister = device.getRegister_Legacy(tmpOffset);
				if (devRegister != null) {
					devRegister.setValue(0xFFFFFFFF);
				}	
				addr = addr + 4;   //incrementing by the multiple of 4 as we receive offset using LocalAddrSpace
				tmpOffset = tmpOffset + 4;
	 			 }
			}
		 					
        }
        return (readSuccess);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#checkValidHeader()
     */
    @Override
    public boolean checkValidHeader() throws DeviceProxyException, RemoteException
    {
    	// Reads the dword at offset 0 on this handle. An API error leaves the initial value in
    	// place, so the header is then reported as invalid.
    	validateDevice();
    	long value = 0xffffffff;
    	 try {
 			value = remoteServer.memRead(devHandle, 0x0);
 					} catch (PdeAPIErrorReturnedException pe) {
 			Constants.LOGGER.log(Level.SEVERE,"API Error : " + pe.getMessage());
 		
 			}
   		return (value != 0xFFFFFFFF);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#blockReadPortMmapRegisters(pde.device.lib.PdeDevPort)
     */
    @Override
    public long[] blockReadPortMmapRegisters(PdeDevPort port) throws DeviceProxyException, PdeException, RemoteException {
        // Returns the raw dwords instead of filling descriptors; each port other than 65 is read
        // from its memory map base.
        validateDevice();
        long offset = port.getPortMemMapBase() ;
        
		/*
		 * Port 65 (DMA) is read from offset 0.
		 */
 		if(port.getNumber()==65)
 		{
 			offset=0x0;
 		}
 		
 		int num = 0;
 		// The Mira family reads a fixed count of 2048. Port 3 on a device ID other than 0x8605, or
 		// a port typed as legacy endpoint, is read from 0x3000 when the key is an I2C device and
 		// from 0 otherwise. The legacy check needs the port to be present in portInfoMap.
 		if( getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.MiraDeviceFamily)
 		{
 		    /*
 		     * Mira family always reads a fixed block of 2048 registers.
 		     */
 		    if (getKey().getPciDeviceId() != 0x8605 && port.getNumber() == 3)
 		        offset = getKey().isI2cDevice() ? 0x3000 : 0x0;
 		    else 		     
 		    if(portInfoMap.get(port.getNumber()).getPortType() == PdeRemDefines.PORT_TYPE.PLX_LEGACY_ENDPOINT){
 		           offset = getKey().isI2cDevice() ? 0x3000 : 0x0;
 		    }
 		    num = 2048;
 		}
 		else
 		{
 		        // Other families use the address-range count, as in
 		        // blockReadPortMmapRegisters_legacy: high minus low plus one, divided by 4, plus
 		        // one.
 		        num = (int) ((port.getPortAddressHigh() - port.getPortAddressLow() + 1) / 4 + 1);
 		}
 		
        // The access mode is checked only after offset and count are worked out, and any mode
        // other than REMOTE throws PdeException.
        if (accessMode != PdeDevice.PdeDeviceAccessMode.REMOTE) {
        	throw new PdeException("Invalid access mode.");
        }
        long[] buf = null;
        try {
        	 buf = remoteServer.memBlockRead(devHandle, offset, num);
        } 
        catch (PdeAPIErrorReturnedException e) {
            // An API error is logged at FINE and the method returns null, so callers must handle a
            // null array.
            Constants.LOGGER.log(Level.FINE,"blockReadPortMmapRegisters exception!",e);
        }
        return (buf);
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#readCfgRegister(long)
     */
    @Override
    public PdeDevRegister readCfgRegister(long regAddr) throws PdeRegisterAccessException, DeviceProxyException, RemoteException {
        // The value is read into the device model's descriptor for regAddr, or into an "Internal
        // Reg" placeholder when none exists. The method then returns a new PdeDevRegister built
        // from that descriptor, whose value and both address fields are set from regAddr's read.
        PdeDevRegister cfgRegister = null;
        PdeDevRegister devRegister = null;
        long regValue = 0;

        validateDevice();
        if (accessMode == PdeDevice.PdeDeviceAccessMode.REMOTE) {
            devRegister = this.device.getRegister(regAddr);
            // If there is no descriptor, a placeholder register is used, as in the port reads.
            if (devRegister == null) {
                devRegister = new PdeDevRegister("Internal Reg", -1, 0);
            }
            if (devRegister != null) {
                try {
                    regValue = remoteServer.configRead(devHandle, regAddr);
                } catch (PdeAPIErrorReturnedException e) {
                	Constants.LOGGER.log(Level.SEVERE,"Config read failed", e);
                    throw new PdeRegisterAccessException(deviceKey.getPciDeviceId(), regAddr, String.format("Config. read failed for address %x ", regAddr));
                }
                devRegister.setValue(regValue);
            }
        } else {
            devRegister = super.readCfgRegister(regAddr);
        }

        try {
            // Building the returned register can throw an address or frozen-device exception;
            // either one is reported as a PdeRegisterAccessException for regAddr.
            cfgRegister = new PdeDevRegister(devRegister);
        }  catch (PdeDevAddressException | PdeFrozenDeviceAccessException e) {
            Constants.LOGGER.log(Level.SEVERE,"Config read failed", e);
            throw new PdeRegisterAccessException(deviceKey.getPciDeviceId(), regAddr, String.format("Error while updating value of cfg register address %x ", regAddr));
        }
        cfgRegister.setValue(regValue);
        cfgRegister.setAbsoluteAddress(regAddr);
        cfgRegister.setPortAddress(regAddr);

        return (cfgRegister);

    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#readCfgRegisterDirect(long)
     */
    @Override
    public long readCfgRegisterDirect(long regAddr) throws PdeRegisterAccessException, DeviceProxyException, RemoteException {
        // OFFLINE mode returns -1; otherwise the raw config value is returned, and API errors are
        // raised as PdeRegisterAccessException.
        long regValue = -1;
        validateDevice();
        if (accessMode == PdeDevice.PdeDeviceAccessMode.REMOTE) {
            try {
                regValue = remoteServer.configRead(devHandle, regAddr);
            } catch (PdeAPIErrorReturnedException e) {
            	Constants.LOGGER.log(Level.SEVERE,"Config read", e);
                throw new PdeRegisterAccessException(deviceKey.getPciDeviceId(), regAddr, String.format("Config. Read failed for address %X", regAddr));
            }
        }
        return (regValue);
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#readPortCfgRegister_legacy(int, long, int)
     */
    @Override
    public PdeDevRegister readPortCfgRegister_legacy(int portDevHandle, long regAddr, int port) throws PdeRegisterAccessException, DeviceProxyException, RemoteException {
        // tmpport is the port whose descriptor supplies the display name: the NT virtual or link
        // port when the model's key is an NT port, otherwise the requested port.
        PdeDevRegister devRegister = null;
        int tmpport=0;
        validateDevice();
		switch (device.getKey().getNTPortType()) {
		case PORT_NT_VIRTUAL:
			tmpport = device.getNTVirtualPort();
			break;
		case PORT_NT_LINK:
			tmpport = device.getNTLinkPort();
			break;
		default:
			tmpport = port;
			break;
		}
        if (accessMode == PdeDevice.PdeDeviceAccessMode.REMOTE) {
            // The value goes into the descriptor at the requested port, or into a placeholder;
            // only the name is taken from tmpport's descriptor when the two ports differ.
            devRegister = this.device.getRegisterAtPort(regAddr, port);
            if (devRegister == null) {
                devRegister = new PdeDevRegister("Internal Reg", -1, 0);
            }
            if (tmpport != port) {
                PdeDevRegister tmpDevRegister = this.device.getRegisterAtPort(regAddr, tmpport);
                if (tmpDevRegister != null) {
                    devRegister.setName(tmpDevRegister.getName());
                }
            }
            long regValue = -1;
            try {
                // The read goes to portDevHandle at the port-relative address; the port number
                // serves only for descriptor lookup and the error message.
                regValue = remoteServer.portConfigRead(portDevHandle, regAddr);
            } catch (PdeAPIErrorReturnedException e) {
            	Constants.LOGGER.log(Level.SEVERE,"Port config read", e);
                throw new PdeRegisterAccessException(deviceKey.getPciDeviceId(), regAddr, String.format("Port %x config. Read failed. ", port));
            }
            devRegister.setValue(regValue);
        } else {
            devRegister = super.readPortCfgRegister_legacy(portDevHandle, regAddr, port);
        }
        return (devRegister);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#readPortCfgRegister(int, long, int)
     */
    @Override
    public PdeDevRegister readPortCfgRegister(int portDevHandle, long regAddr, int port) throws DeviceProxyException, RemoteException, PdeRegisterAccessException, PdeDevAddressException, PdeFrozenDeviceAccessException {
        // actualport and memMapAddr only pick the descriptor and the port name; the server read
        // below does not depend on them.
        PdeDevRegister cfgRegister = null;
        PdeDevRegister devRegister = null;
        long regValue = -1;

        validateDevice();
        int actualport = 0;
        long memMapAddr = 0;
        
		/*
		 * NT register offsets are same as general set for 
		 * NT virtual and NT link ports. The particular register
		 * is mapped to BAR 0 of the port. Hence the port
		 * dev handle in both cases is the same.
		 */
        if (device.getKey().getNTPortType() == PdeDevice.PdeNtPortType.PORT_NT_VIRTUAL) {
            actualport = device.getNTVirtualPort();
            memMapAddr = this.device.getDevPortMap().get(actualport).getPortMemMapBase() + regAddr;
        } else if (device.getKey().getNTPortType() == PdeDevice.PdeNtPortType.PORT_NT_LINK) {
            actualport = device.getNTLinkPort();
            memMapAddr = this.device.getDevPortMap().get(actualport).getPortMemMapBase() + regAddr;
        } else if (device.getKey().getPciFunction() >= PdeCommons.PLX_FUNCTIONS.DMA.ordinal() && (deviceKey.getDeviceFamily() != PdeDevice.PdeDeviceFamily.Atlas2DeviceFamily) && (deviceKey.getDeviceFamily() != PdeDevice.PdeDeviceFamily.Atlas2LLCDeviceFamily) && deviceKey.getNTPortType() != PdeDevice.PdeNtPortType.PORT_SYNTH_GDMA) {
            if (deviceKey.getDeviceFamily() == PdeDevice.PdeDeviceFamily.Draco2DeviceFamily) {
                switch (deviceKey.getPciFunction()) {
                    case 1:
                        actualport = 33;
                        break;
                    case 2:
                        actualport = 34;
                        break;
                    case 3:
                        actualport = 35;
                        break;
                    case 4:
                        actualport = 36;
                        break;
                }
            } else {
                // for PLX_FUNCTIONS.DMA, always take port number as 65
                actualport = 65;
            }
            // The descriptor address is the resolved port's memory map base plus regAddr, so that
            // port must exist in the device's port map.
            memMapAddr = this.device.getDevPortMap().get(actualport).getPortMemMapBase() + regAddr;
        } else {
            actualport = port;
            memMapAddr = regAddr;
        }
        
        // The descriptor is looked up by memory-map address and actualport, and a missing one is
        // replaced by an "Internal Reg" placeholder.
        devRegister = this.device.getRegister(memMapAddr, actualport);
        if (devRegister == null) {
            devRegister = new PdeDevRegister("Internal Reg", -1, 0);
        }
        if (accessMode == PdeDevice.PdeDeviceAccessMode.REMOTE) {

            try {
                // The server read uses portDevHandle and the raw regAddr; in OFFLINE mode the
                // value stays at -1.
                regValue = remoteServer.portConfigRead(portDevHandle, regAddr);
            } catch (PdeAPIErrorReturnedException e) {
            	Constants.LOGGER.log(Level.SEVERE,"Port config read", e);
                throw new PdeRegisterAccessException(deviceKey.getPciDeviceId(), regAddr, String.format("Port %x config. Read failed. ", port));
            }
        }
        cfgRegister = new PdeDevRegister(devRegister);
        cfgRegister.setValue(regValue);
        // The absolute address uses a stride of 0x1000 bytes per requested port, so port 2 with
        // regAddr 0x10 gives 0x2000 + 0x10 = 0x2010. The port name comes from actualport, so NT
        // and DMA accesses are labelled with the resolved port.
        cfgRegister.setAbsoluteAddress(regAddr + (port * 0x00001000));
        cfgRegister.setPortAddress(regAddr);
        cfgRegister.setPortName(this.device.getDevPortMap().get(actualport).getName());

        return (cfgRegister);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#readPortCfgRegisterDirect(int, long, int)
     */
    @Override
    public long readPortCfgRegisterDirect(int portDevHandle, long regAddr, int port) throws PdeRegisterAccessException, DeviceProxyException, RemoteException {
        // OFFLINE mode returns -1; otherwise the raw port config value is returned.
        long regValue = -1;
        validateDevice();
        if (accessMode == PdeDevice.PdeDeviceAccessMode.REMOTE) {
            try {
                regValue = remoteServer.portConfigRead(portDevHandle, regAddr);
            } catch (PdeAPIErrorReturnedException e) {
            	Constants.LOGGER.log(Level.SEVERE,"Port config read", e);
                throw new PdeRegisterAccessException(deviceKey.getPciDeviceId(), regAddr, String.format("Port [%X] config. Read failed. ", port));
            }
        }
        return (regValue);
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#readRegisterAtIndex(long)
     */
    @Override
    public PdeDevRegister readRegisterAtIndex(long regIndex) throws PdeRegisterAccessException, DeviceProxyException, RemoteException {
        // The descriptor at regIndex is refreshed from its absolute address in place and returned,
        // so the device model sees the new value.
        PdeDevRegister devRegister = null;
        validateDevice();
        if (accessMode == PdeDevice.PdeDeviceAccessMode.REMOTE) {
            devRegister = this.device.getRegisterAtIndex(regIndex);
            long regValue = 0;
            try {
                regValue = remoteServer.memRead(devHandle, devRegister.getAbsoluteAddress());
            } catch (PdeAPIErrorReturnedException pe) {
                throw new PdeRegisterAccessException(deviceKey.getPciDeviceId(), devRegister.getAbsoluteAddress(), String.format("Register read failed."));
            }
            devRegister.setValue(regValue);
        } else {
            devRegister = super.readRegisterAtIndex(regIndex);
        }
        return (devRegister);
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#isEepromPresent()
     */
    @Override
    public PdeRemDefines.PDE_EEPROM_STATUS isEepromPresent() throws DeviceProxyException, RemoteException {
        // OFFLINE mode reports PDE_EEPROM_STATUS_INVALID without asking the server.
        PdeRemDefines.PDE_EEPROM_STATUS status = PdeRemDefines.PDE_EEPROM_STATUS.PDE_EEPROM_STATUS_INVALID;
        validateDevice();
        if (accessMode == PdeDevice.PdeDeviceAccessMode.REMOTE) {
            status = remoteServer.eepromPresent(devHandle);
        }
        return (status);
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#isProbePresence()
     */
    @Override
    public boolean isProbePresence() throws DeviceProxyException, RemoteException {
        // OFFLINE mode reports false without asking the server.
        boolean status = false;
        validateDevice();
        if (accessMode == PdeDevice.PdeDeviceAccessMode.REMOTE) {
            status = remoteServer.probeEepromPresence(devHandle);
        }
        return (status);
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#getEepromHeader()
     */
    @Override
    public int[] getEepromHeader() throws DeviceProxyException, RemoteException {
        // EEPROM dword 0 supplies header[0] from bits 0-7 and header[1] from bits 8-15, so
        // 0x1234ABCD gives 0xCD and 0xAB. The byte casts sign-extend, so those two bytes are
        // stored as -51 and -85.
        validateDevice();
        if (accessMode == PdeDevice.PdeDeviceAccessMode.REMOTE) {
            long headerValue = 0;

            try {
                headerValue = remoteServer.eepromRead(devHandle, 0);
                int[] header = device.getEepromHeader();
                header[0] = (byte) (headerValue & 0xFF);
                header[1] = (byte) ((headerValue >>> 8) & 0xFF);
            } catch (PdeAPIErrorReturnedException pe) {
                Constants.LOGGER.severe("Caught PdeApiErrorReturnedException :: " + pe.getMessage());
            }
        }
        // The model's header array is returned in either mode; after an API error it keeps its
        // previous contents.
        return (device.getEepromHeader());
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#setEepromHeader(int[])
     */
    @Override
    public void setEepromHeader(int[] value) throws DeviceProxyException, RemoteException {
        // Only a two-element array is accepted, and any other length returns without validating or
        // writing. Only value[1] is written, into bits 8-15 of EEPROM dword 0, so 0x12345678 with
        // value[1] 0xAB becomes 0x1234AB78.
        if (value.length != 2) {
            return;
        } else {
            validateDevice();
            if (accessMode == PdeDevice.PdeDeviceAccessMode.REMOTE) {
                PdeRemDefines.RETURN_CODE rc = PdeRemDefines.RETURN_CODE.PLX_UNSUPPORTED;
                long headerValue = 0;
                try {
                    headerValue = remoteServer.eepromRead(devHandle, 0);
                    headerValue &= 0xFFFF00FF;
                    headerValue |= (value[1] & 0xFF) << 8;
                    remoteServer.eepromWrite(devHandle, 0, headerValue);
                    if (rc == PdeRemDefines.RETURN_CODE.PLX_SUCCESS) {
                        device.getEepromHeader()[1] = value[1];
                    }
                } catch (PdeAPIErrorReturnedException e) {
                	Constants.LOGGER.log(Level.WARNING,"API Error", e);
                }
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#blockReadEepromRegisters(long, int)
     */
    @Override
    public void blockReadEepromRegisters(long offset, int num) throws PdeRegisterAccessException, PdeIllegalDeviceStructureException, DeviceProxyException, RemoteException {
        // Reads num EEPROM dwords from offset and routes each one to a descriptor. GetCsrAddress
        // maps offset + i to a register address, and EepromOnly decides whether the descriptor is
        // found by that address or by EEPROM address offset + i.
        long[] buf = new long[0];
        validateDevice();
        if (accessMode == PdeDevice.PdeDeviceAccessMode.REMOTE) {
            try {
                buf = remoteServer.eepromBlockRead(devHandle, offset, num);
            } catch (PdeAPIErrorReturnedException e) {
                Constants.LOGGER.log(Level.WARNING,"API Error", e);
                // A failed block read is reported with device ID and address both zero.
                throw new PdeRegisterAccessException(0, 0, "EEPROM block Read failed. ");
            }

            for (int i = 0; i < buf.length; i++) {
                long addr = device.getAddressMap().GetCsrAddress(((int) offset) + i);
                PdeDevRegister devRegister = null;
                if (!device.getAddressMap().EepromOnly((int) addr, i)) {
                    // Read from PCI header
                    devRegister = device.getRegister(addr);
                } else {
                    // Read directly from the EEPROM.
                    devRegister = device.getRegisterAtEepromAddress(offset + i);
                }
                // A missing descriptor is tolerated only for the last dword. Anywhere else the
                // read stops with PdeIllegalDeviceStructureException, and descriptors filled
                // before that point keep their new values.
                if (devRegister == null) {
                    if (i + 1 == buf.length) {
                        continue;
                    } else {
                        throw new PdeIllegalDeviceStructureException(String.format("DevRegister not found: [Dev: %04X Addr: %08X]\n", deviceKey.getPciDeviceId(), addr));
                    }
                }
                devRegister.setValue(buf[i]);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#readEeprom(int)
     */
    @Override
    public PdeDevRegister readEeprom(int regIndex) throws DeviceProxyException, RemoteException {
        // The descriptor comes from the base class, and its EEPROM address is passed to the server
        // as is; an API error yields null.
        PdeDevRegister reg = null;
        validateDevice();
        if (accessMode == PdeDevice.PdeDeviceAccessMode.REMOTE) {
            reg = super.readEeprom(regIndex);
            long eepromOffset = reg.getEepromAddress();
            long value = 0;
            try {
                value = remoteServer.eepromRead(devHandle, eepromOffset);
            } catch (PdeAPIErrorReturnedException e) {
                Constants.LOGGER.log(Level.WARNING,"API Error", e);
                return (null);
            }
            reg.setValue(value);

        } else {
            reg = super.readEeprom(regIndex);
        }
        return (reg);
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#readEeprom(pde.device.lib.PdeDevRegister)
     */
    @Override
    public PdeDevRegister readEeprom(PdeDevRegister register) throws DeviceProxyException, RemoteException {
        // The register's EEPROM byte address becomes a dword index. A byte address two bytes into
        // a dword spans two dwords: for byte address 6, dwords 1 and 2 are read, and the result
        // holds dword 1's upper half in bits 0-15 and dword 2's lower half in bits 16-31.
        validateDevice();
        if (accessMode == PdeDevice.PdeDeviceAccessMode.REMOTE) {
            long eepromByteOffset = register.getEepromAddress();
            long eepromDwordOffset = eepromByteOffset / 4;
            long value = 0;
            try {
                value = remoteServer.eepromRead(devHandle, eepromDwordOffset);
            } catch (PdeAPIErrorReturnedException e) {
                Constants.LOGGER.log(Level.WARNING,"API Error", e);
                return (null);
            }

            if (eepromByteOffset % 4 == 2) {
                // Need to read the next Dword too !
                long highValue = -1;

                try {
                    highValue = remoteServer.eepromRead(devHandle, eepromDwordOffset + 1);

                    // Shift the required valued to the right
                    value >>>= 16;

                    // Get rid of junk
                    value = value & 0x0000FFFF;
                    highValue = highValue & 0x0000FFFF;

                    // Get the high bits from higher dword
                    value |= (highValue << 16);
                } catch (PdeAPIErrorReturnedException pe) {
                    return (null);
                } catch (RemoteException e) {
                    return (null);
                }
            }
            // For byte addresses at remainders 0, 1 or 3, the first dword is stored unshifted.
            // OFFLINE mode returns the register unchanged.
            register.setValue(value);

        }
        return (register);
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#writeEeprom(pde.device.lib.PdeDevRegister)
     */
    @Override
    public void writeEeprom(PdeDevRegister reg) throws DeviceProxyException, PdeRegisterAccessException, RemoteException {
        // The register's shared value is written at its EEPROM address, and an API error is raised
        // with that address.
        validateDevice();
        if (accessMode == PdeDevice.PdeDeviceAccessMode.REMOTE) {

            long eepromOffset = reg.getEepromAddress();

            try {
                remoteServer.eepromWrite(devHandle, eepromOffset, reg.getSharedRegister());
            } catch (PdeAPIErrorReturnedException e) {
                throw new PdeRegisterAccessException(deviceKey.getPciDeviceId(), eepromOffset, "Write eeprom failed. ");
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#writeEepromRaw(long, long)
     */
    @Override
    public void writeEepromRaw(long eepromOffset, long value) throws DeviceProxyException, PdeRegisterAccessException, RemoteException {
        // Writes the raw value at the given EEPROM offset; an API error is raised with that
        // offset.
        validateDevice();
        if (accessMode == PdeDevice.PdeDeviceAccessMode.REMOTE) {
            try {
                remoteServer.eepromWrite(devHandle, eepromOffset, value);
            } catch (PdeAPIErrorReturnedException e) {
                throw new PdeRegisterAccessException(deviceKey.getPciDeviceId(), eepromOffset, "Write eeprom failed. ");
            }
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#eepromCrcUpdate(boolean)
     */
    @Override
    public long eepromCrcUpdate(boolean bUpdateEeprom) throws DeviceProxyException, RemoteException {
        // The server's CRC is stored in the model's CRC register and that register's value is
        // returned. OFFLINE mode returns the cached value without contacting the server.
        validateDevice();
        if (accessMode == PdeDevice.PdeDeviceAccessMode.REMOTE) {
            long crcValue = remoteServer.eepromCrcUpdate(devHandle, bUpdateEeprom);
            device.getCrcRegister().setValue(crcValue);
        }
        return (device.getCrcRegister().getValue());
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#getEepromCrc()
     */
    @Override
    public long getEepromCrc() throws DeviceProxyException, RemoteException {
        // Unlike eepromCrcUpdate, OFFLINE mode returns 0 instead of the cached CRC register value.
        validateDevice();
        long crcValue = 0;
        if (accessMode == PdeDevice.PdeDeviceAccessMode.REMOTE) {
            crcValue = remoteServer.getEepromCrc(devHandle);
            getCrcRegister().setValue(crcValue);
        }
        return (crcValue);
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#checkNTStatus()
     */
    @Override
    public void checkNTStatus() throws PdeRegisterAccessException, DeviceProxyException, RemoteException {
        // Decodes register 0x1dc. Bits 18-19 form the NT enable field, bits 24-27 the NT port, and
        // bit 6 the peer-to-peer flag. For 0x02040040 the field is 0x00040000 >>> 18 = 1, so
        // setNTPort(2) is called, and bit 6 sets ntP2PEnabled.
        final int NT_ENABLED_MASK = 0x000C0000;
        final int NT_P2P_MASK = 0x00000040;
        final int NT_ENABLED_SHIFT = 18;
        final int NT_P2P_SHIFT = 6;
        final int NT_PORT_MASK = 0x0F000000;
        final int NT_PORT_SHIFT = 24;
        long regValue = 0;
        try {
            // Access goes through getRemoteLib with no OFFLINE branch, so without a server this
            // throws RemoteException.
            regValue = getRemoteLib().memRead(devHandle, 0x1dc);
        } catch (PdeAPIErrorReturnedException e) {
            throw new PdeRegisterAccessException(deviceKey.getPciDeviceId(), 0x1dc, "Register read failed");
        }
        // A read of -1 is skipped. Field values 0 and 3 leave the NT port unchanged, and a clear
        // bit 6 leaves ntP2PEnabled as it was.
        if (regValue != -1) {
            long value = (regValue & NT_ENABLED_MASK) >>> NT_ENABLED_SHIFT;
            if (value == 1 || value == 2) {
                int ntport = (int) (regValue & NT_PORT_MASK) >>> NT_PORT_SHIFT;
                setNTPort(ntport);
            }
            value = (regValue & NT_P2P_MASK) >>> NT_P2P_SHIFT;
            if (value == 1) {
                ntP2PEnabled = true;
            }
        }
    }

    /**
     * Return the BAR properties for the given Port and BAR Index. If the query fails, the method returns a BAR
     * with default values.
     * 
     * @param portDevHandle
     *            Pex port handle to query BAR for.
     * @param barIndex
     *            The BAR to query on the Pex port (0-5).
     * 
     * @return The properties of the given BAR, or default properties if the query fails.
     */
    @Override
    public PdeBarProperties getBarProperties(int portDevHandle, int barIndex) throws RemoteException {
        // Any failure yields default properties; only non-API exceptions have their class and
        // message logged.
        PdeBarProperties barProperties = null;
        PLX_BAR_PROPERTIES plxBarProperties = null;

        try {
            plxBarProperties = getRemoteLib().getBarProperties(portDevHandle, barIndex);
            barProperties = new PdeBarProperties(plxBarProperties);
        } catch (PdeAPIErrorReturnedException e) {
            barProperties = new PdeBarProperties();
        } catch (Exception e) {
            Constants.LOGGER.info("CAUGHT EXCEPTION -- " + e.getClass().getName());
            Constants.LOGGER.info("CAUGHT EXCEPTION -- " + e.getMessage());
            barProperties = new PdeBarProperties();
        }

        return (barProperties);
    }

    /**
     * Return the BAR properties for this device and the given BAR Index. If the query fails, the method returns a
     * BAR with default values.
     * 
     * @param barIndex
     *            The BAR to query on the Pex port (0-5).
     * 
     * @return The properties of the given BAR, or default properties if the query fails.
     */
    @Override
    public PdeBarProperties getBarProperties(int barIndex) throws RemoteException {
        PdeBarProperties barProperties = null;
        PLX_BAR_PROPERTIES plxBarProperties = null;

        try {
            // Queries this proxy's own handle; only API and remote errors map to default
            // properties.
            plxBarProperties = getRemoteLib().getBarProperties(this.devHandle, barIndex);
            barProperties = new PdeBarProperties(plxBarProperties);
        } catch (PdeAPIErrorReturnedException e) {
            barProperties = new PdeBarProperties();
        } catch (RemoteException e) {
            barProperties = new PdeBarProperties();
        }

        return (barProperties);
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#pciBarMap(int, int)
     */
    @Override
    public long pciBarMap(int portDevHandle, int barIndex) {
        try {
            // A RemoteException, including one from getRemoteLib when no server is held, gives -1.
            return (getRemoteLib().pciBarMap(portDevHandle, barIndex));
        } catch (RemoteException e) {
            Constants.LOGGER.log(Level.WARNING,"Remote Error", e);
            return (-1);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#pciBarUnMap(long)
     */
    @Override
    public void pciBarUnMap(long barVa) throws RemoteException {
        try {
            // Unmaps on this proxy's own handle rather than on a port handle; API errors are only
            // logged.
            this.getRemoteLib().pciBarUnMap(devHandle, barVa);
        } catch (PdeAPIErrorReturnedException e) {
            Constants.LOGGER.log(Level.SEVERE,"Pci Bar Map failed", e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#fetchRID(int, boolean)
     */
	@Override
	public int fetchRID(int portDevHandle, boolean bRead) throws RemoteException
	{
		int reqId = -1;
		// Passes the request to the server, and remote errors propagate to the caller.
		reqId = this.getRemoteLib().fetchRID(portDevHandle, bRead);
		return(reqId);
	}
	
    
    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#getExtendedCapabilityOffset(long, int)
     */
    @Override
    public long getExtendedCapabilityOffset(long baseOffset, int capabilityId) throws PdeRegisterAccessException, DeviceProxyException, RemoteException {
        // Walks the capability list of the header at baseOffset. The pointer at baseOffset + 0x34
        // gives the first entry, and each entry holds its ID in bits 0-7 and the next pointer in
        // bits 8-15. A zero pointer ends the walk. If the entry at 0x40 has the wanted ID, the
        // result is baseOffset + 0x40; an exhausted list gives 0.
        long regValue = readMmapRegisterDirect(baseOffset + 0x34);

        // Invalid CapPtr
        if (regValue == -1L)
            return 0;

        // Get the Next capability
        long offsetCap = regValue;
        while (offsetCap != 0 && offsetCap != -1L) {
            regValue = readMmapRegisterDirect(baseOffset + offsetCap);
            int capId = (int) (regValue & 0xFF);
            if (capId == capabilityId)
                break;
            offsetCap = (regValue >>> 8) & 0xFF;
        }
        // Calculate the offset
        if (offsetCap != 0 && offsetCap != -1L)
            return baseOffset + offsetCap;
        else
            return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see pde.device.lib.PdeDeviceProxy#ahbReadMmapRegister(int, int, long, long, long)
     */
    @Override
    public long ahbReadMmapRegister(int quad, int module, long register, long stationBaseAddr, long ahbOffset) throws PdeRegisterAccessException, DeviceProxyException, RemoteException {
        // Selects the AHB register by writing quad from bit 21, module from bit 17 and register
        // from bit 8 to stationBaseAddr + ahbOffset, then reads the same address and keeps bits
        // 0-7. Quad 1, module 2 and register 3 give 0x200000 | 0x40000 | 0x300 = 0x240300.
        long regValue = 0;
        validateDevice();
        long ahbValue = 0;
        ahbValue |= (quad << 21);
        ahbValue |= (module << 17);
        ahbValue |= (register << 8);
        if (accessMode == PdeDevice.PdeDeviceAccessMode.REMOTE) {
            try {
                remoteServer.memWrite(devHandle, stationBaseAddr + ahbOffset, ahbValue);
            } catch (PdeAPIErrorReturnedException e1) {
            	Constants.LOGGER.log(Level.SEVERE,"memWrite failed", e1);
                // A failed selector write returns -1 instead of throwing, a value no masked byte
                // result can take.
                return -1;
            }
            try {
                regValue = remoteServer.memRead(devHandle, stationBaseAddr + ahbOffset);                
            } catch (PdeAPIErrorReturnedException e) {
                throw new PdeRegisterAccessException(deviceKey.getPciDeviceId(), PdeCommons.AHB_ACCESS_CONTROL_REG, "Memory mapped read failed.");
            } catch (RemoteException e) {
                throw new PdeRegisterAccessException(deviceKey.getPciDeviceId(), PdeCommons.AHB_ACCESS_CONTROL_REG, "Memory mapped read failed.");
            }
        }

        // In OFFLINE mode no read happens, so 0 is returned.
        regValue = regValue & 0x000000FF;

        return regValue;

    }


	/* (non-Javadoc)
	 * @see pde.device.lib.PdeDeviceProxy#ahbWriteMmapRegister(int, int, long, long, long)
	 */
	@Override
	public void ahbWriteMmapRegister(int quad, int module, long stationBaseAddr, long address, long value) throws DeviceProxyException, RemoteException
	{
        // Packs bit 23, quad, module, a 9-bit address and an 8-bit value into one word for the
        // station's AHB access control register. Quad 1, module 2, address 0x1FF and value 0x5A
        // give 0x800000 | 0x200000 | 0x40000 | 0x1FF00 | 0x5A = 0xA5FF5A.
        validateDevice();
		long ahbValue = 0;
		ahbValue |= 0x00800000;  //multiple addr mode
		ahbValue |= (quad << 21);
		ahbValue |= (module << 17);
		address = address & 0x000001FF;
		ahbValue |= (address << 8);
		value = value & 0x000000FF;
		ahbValue |= value;
		if (accessMode == PdeDevice.PdeDeviceAccessMode.REMOTE) {
            try {
                // API errors are only logged, and OFFLINE mode writes nothing.
                remoteServer.memWrite(devHandle, stationBaseAddr + PdeCommons.AHB_ACCESS_CONTROL_REG, ahbValue);
            } catch (PdeAPIErrorReturnedException e) {
            	Constants.LOGGER.log(Level.SEVERE,"memWrite", e);
            }
        }
	}
}
