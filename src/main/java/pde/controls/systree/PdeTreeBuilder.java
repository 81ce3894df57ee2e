/*
 * Builds a display tree of PCI devices from the remote device keys. A root node holds buses, buses
 * hold devices, and a device that reports a secondary bus holds that bus. buildData keeps busMap
 * (bus number to Bus) and deviceMap (full user name to DeviceNode) while it walks the sorted keys.
 * For each device it reads capabilities and config registers through a device proxy to fill the
 * per-mode info strings and the hover name/value pairs, then sets each bus's children from
 * deviceMap. In lane-margin mode it then marks the devices that can be margined and pairs upstream
 * and downstream marked devices.
 */
package pde.controls.systree;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import pde.Constants;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeBarProperties;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeDeviceProxy;
import pde.device.lib.PdeDeviceUtil;
import pde.device.lib.PdePciCapability;
import pde.device.lib.PdePortInfo;
import pde.manager.PdeMgrFactory;
import pde.remote.lib.PdeRemDefines;
import pde.utilities.PdeCommons;
import pde.utilities.PdeIllegalDeviceKeySettingException;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeNameValuePair;
import pde.utilities.PdeRegisterAccessException;

public class PdeTreeBuilder {

	/**
	 * Root of the most recently built tree; each buildData call replaces it.
	 */
	private Node rootNode; 
	/**
	 * Config-space offset read to find a bridge's secondary bus; determineSeconaryBus keeps only
	 * bits 8–15 of the value read.
	 */
	private long BUS_NUMBER_REGISTER= 0x18;
	
	
	/**
	 * Orders keys by ascending PCI bus so lower buses are handled first; Collections.sort is
	 * stable, so keys on the same bus keep their original order.
	 */
	private Comparator<PdeDeviceKey> pciBusComparator = new Comparator<PdeDeviceKey>() {
	
		@Override
		public int compare(PdeDeviceKey o1, PdeDeviceKey o2) {
			return o1.getPciBus() - o2.getPciBus();
		}
	};
	
	
	/**
	 * Returns null when the manager reports no device keys; otherwise returns the new root.
	 * Capabilities must be loaded into each node before its info and hover data are built, because
	 * those builders read the node's capability lists.
	 */
	public Node buildData(TreeMode treeMode) throws DeviceProxyException, PdeIllegalDeviceKeySettingException, RemoteException{
		TreeMap<Integer, Bus> busMap = new TreeMap<Integer, Bus>();
		TreeMap<String, DeviceNode> deviceMap = new TreeMap<String, DeviceNode>();
		
		
		PdeDeviceKey[] devices = PdeMgrFactory.getInstance().getDeviceManager().getRemoteDeviceKeys();
		if(devices.length == 0){
			Constants.LOGGER.info("Returning from buildData(), because devices.length == 0 .........");
			return null;
		}
		// Arrays.asList is backed by the array, so sorting the list also reorders devices.
		List<PdeDeviceKey> deviceList = Arrays.asList(devices);
		Collections.sort(deviceList, pciBusComparator);
		
		
		
		rootNode = new Node(Node.Type.Root, "Host / PCI");
		rootNode.setParent(null);
		for (int i = 0; i < deviceList.size(); i++) {
			
			PdeDeviceKey pKey = deviceList.get(i);
			// Keys that are not PCI are skipped entirely, so their buses never enter the tree.
			if(!(pKey.getApiMode() == PdeRemDefines.PDE_API_TYPE.PCI)){
				continue;
			}

			PdeDeviceProxy proxy = PdeMgrFactory.getInstance().getDeviceManager().getDevice(pKey, PdeDevice.PdeDeviceAccessMode.REMOTE);
			boolean isPlxDevice = PdeDeviceUtil.IsSupportedPlxDevice(pKey, false);
			TreeMap<Integer, PdePortInfo> portInfoMap = proxy.getPortInfoMap();

			
			// For a supported PLX device only function 0 gets a node here; the Bus and DeviceNode
			// below are built only for keys that pass this check.
			if(isPlxDevice && pKey.getPciFunction() > 0)
				continue;
			// This fresh Bus is discarded when busMap already holds the bus number; the stored
			// instance is reused instead.
			Bus primaryBus =  new Bus(Node.Type.Bus, pKey.getPciBus());
			DeviceNode deviceN =  new DeviceNode(Node.Type.Device, pKey, pKey);
			
			// Bus 0 is attached to the root the first time any bus-0 key is seen. Any other bus is
			// attached to the root the first time it appears, even if it turns out to be a
			// secondary bus.
			if(pKey.getPciBus() == 0 && !busMap.containsKey(0)){
				rootNode.addChild(primaryBus);
				primaryBus.setParent(rootNode);
			}
			
			// For bus 0 the root link was already made above, so this branch only records it in
			// busMap; for any other new bus it also links the bus to the root.
			if(!busMap.containsKey(pKey.getPciBus())){
				if(pKey.getPciBus() != 0){
					primaryBus.setParent(rootNode);
					rootNode.addChild(primaryBus);
				}
				busMap.put(pKey.getPciBus(), primaryBus);
			}
			else
				primaryBus = busMap.get(pKey.getPciBus());
			
			
			// portInfo stays null for devices that are not PLX; getHoverInfo dereferences it only
			// on PLX paths.
			int port = PdeDeviceUtil.getPortFromKey(pKey, portInfoMap);
			PdePortInfo portInfo = null;
			if(isPlxDevice)
				 portInfo = portInfoMap.get(port);
			// The parent is looked up in busMap by the node's primary bus number; the final pass
			// over busMap is what places the node in that bus's children list.
			deviceN.setParent(busMap.get(deviceN.getPrimaryBus()));
			deviceN.setSlot(port);
			deviceN.setIsPlxDevice(isPlxDevice);
			ArrayList<PciCapability> capList = PciCapability.getCapabilityList(proxy, pKey, port,false);
			for(PciCapability cap : capList){
				deviceN.addPciCap(cap);
			}
			// The info list depends on treeMode and is null in LANE_MARGIN mode until
			// getMarginableDevices fills it.
			deviceN.setInfo(getDeviceInfo(treeMode,deviceN, port,proxy,pKey));
			deviceN.setHoverInfo(getHoverInfo(deviceN, port,proxy,portInfo,pKey));
			
			//OK now for secondary bus
			int tmpSecondaryBus = determineSeconaryBus(port,pKey.getDeviceHandle(),pKey.getPciBus(),pKey.getDeviceFamily(),proxy,isPlxDevice);
			if(tmpSecondaryBus != -1){
				//ok we have a secondary bus
				Bus secondaryBus;
				if(!busMap.containsKey(tmpSecondaryBus)){
					secondaryBus =  new Bus(Node.Type.Bus, tmpSecondaryBus);
					secondaryBus.setParent(deviceN);
					busMap.put(tmpSecondaryBus, secondaryBus);
				}
				else{
					secondaryBus = busMap.get(tmpSecondaryBus);
				}
				deviceN.setSecondaryBus(tmpSecondaryBus);
				deviceN.addChild(secondaryBus);
			}

			// A second key with the same full user name replaces the earlier node, which then
			// drops out of every bus's children in the final pass.
			deviceMap.put(pKey.getFullUserName(), deviceN);
			
			//OK now we add the subordinate ports if we have any
			
			if(pKey.getSubordinateKeys() != null){
				for(int j = 0; j < pKey.getSubordinateKeys().length; j++){
					PdeDeviceKey sKey = pKey.getSubordinateKeys()[j];
					if(!busMap.containsKey(sKey.getPciBus())){
						primaryBus =  new Bus(Node.Type.Bus, sKey.getPciBus());
						if(!busMap.containsKey(sKey.getPciBus()))
							busMap.put(sKey.getPciBus(), primaryBus);
					}else
						primaryBus = busMap.get(sKey.getPciBus());
					deviceN =  new DeviceNode(Node.Type.Device, pKey, sKey);
					port = PdeDeviceUtil.getPortFromKey(sKey, portInfoMap);
					// Unlike the parent key, the port info is looked up here even when the device
					// is not PLX.
					portInfo = portInfoMap.get(port);
					deviceN.setParent(primaryBus);
					// The slot comes from the subordinate key's PCI slot, while the parent key's
					// node uses the port number.
					deviceN.setSlot(sKey.getPciSlot());
					deviceN.setIsPlxDevice(isPlxDevice);
					capList = PciCapability.getCapabilityList(proxy, sKey, port,false);
					for(PciCapability cap : capList){
						deviceN.addPciCap(cap);
					}
					deviceN.setInfo(getDeviceInfo(treeMode,deviceN, port,proxy,sKey));
					deviceN.setHoverInfo(getHoverInfo(deviceN, port,proxy,portInfo,sKey));
					tmpSecondaryBus = determineSeconaryBus(port,sKey.getDeviceHandle(),sKey.getPciBus(),sKey.getDeviceFamily(),proxy,isPlxDevice);
					if(tmpSecondaryBus != -1){
						//ok we have a secondary bus
						Bus secondaryBus;
						if(!busMap.containsKey(tmpSecondaryBus)){
							secondaryBus =  new Bus(Node.Type.Bus, tmpSecondaryBus);
							secondaryBus.setParent(deviceN);
							busMap.put(tmpSecondaryBus, secondaryBus);
						}
						else{
							secondaryBus = busMap.get(tmpSecondaryBus);
						}
						deviceN.addChild(secondaryBus);
					}
					deviceMap.put(sKey.getFullUserName(),deviceN) ;
				}
			}
		}
		
		
		// Final pass over buses in ascending number: each bus's children become every device whose
		// primary bus matches, in deviceMap name order. A bus still without a parent takes the
		// first device by name whose secondary bus equals it; once set, getParent is no longer
		// null, so later matches leave it unchanged.
		for(Integer i : busMap.keySet()){
			ArrayList<Node> deviceslist = new ArrayList<Node>();
			int currentBus = i.intValue();
			for(String s : deviceMap.keySet()){
				DeviceNode d = deviceMap.get(s);
				if(d.getPrimaryBus() == currentBus)
					deviceslist.add(d);
				if(busMap.get(i).getParent() == null && d.getSecondaryBus() == currentBus)
					busMap.get(i).setParent(d);
			}
			busMap.get(i).setChildren(deviceslist);
		}
		
		// Margin marking must run after the children lists exist, because buildMarginablePairs
		// walks them.
		if(treeMode == TreeMode.LANE_MARGIN)
			getMarginableDevices(rootNode,deviceMap);
		return rootNode;
	}


	/**
	 * Returns the secondary bus number, or -1 when there is none. Type-0, generic and invalid
	 * families are never read. For other families the register is read through the port for PLX
	 * devices. Example: a read of 0x00050300 masks to 0x0300 and shifts to 3, giving 3 when bus is
	 * 2. A result of 0 or one equal to bus gives -1.
	 */
	private int determineSeconaryBus(int port, int deviceHandle, int bus,
			PdeDevice.PdeDeviceFamily family, PdeDeviceProxy proxy,boolean isPlxDevice) {
		int tmpSecondaryBus = -1;
		if(family == PdeDevice.PdeDeviceFamily.PciType0DeviceFamily || 
				family == PdeDevice.PdeDeviceFamily.GenericDeviceFamily ||
				family == PdeDevice.PdeDeviceFamily.InvalidDeviceFamily){
				//no secondary bus.
		}else{
			long value = -1;
			try {
					if( isPlxDevice)
						value =  proxy.readPortCfgRegisterDirect(deviceHandle, BUS_NUMBER_REGISTER , port);
					else
						value = proxy.readCfgRegisterDirect(BUS_NUMBER_REGISTER);
			} catch (Exception e) {
				// Any read failure is only logged; value stays -1 and the method returns -1.
				Constants.LOGGER.log(Level.SEVERE,e.getMessage(),e);
			}
			if(value != -1){ //failure case
				value = value & 0xFF00;
				value = value >> 8;
				if(value != 0 ){
					if(bus != value){
						tmpSecondaryBus = (int) value;
					}
				}
				
				
			}
		}
		return tmpSecondaryBus;
	}
	
	
	
	/**
	 * Builds the hover pairs: PLX port data first, then header type, command, class code and BARs,
	 * and finally either BAR2–5 or the bridge memory windows. It also stores the port number on
	 * PLX nodes.
	 */
	private PdeNameValuePair[] getHoverInfo(DeviceNode node, int port, PdeDeviceProxy proxy, PdePortInfo portInfo, PdeDeviceKey key) throws RemoteException{
		ArrayList<PdeNameValuePair> dataList= new ArrayList<PdeNameValuePair>();
		
		if(node.isPlxDevice()){
			String portType= "";
			int reqId = 0;
			PdeNameValuePair nvp;
			// With an unknown NT port type the name is taken from PdeCommons.PortTypeArr, indexed
			// by the port's type; otherwise the NT type's name is used and the requester ID is
			// fetched.
			if(key.getNTPortType() == PdeDevice.PdeNtPortType.PORT_UNKNOWN){
				int portTypeInt = portInfo.getPortType().getPortType();
				portType = PdeCommons.PortTypeArr[portTypeInt];
			}else{
				portType = key.getNTPortType().toString();
				try {
					reqId =  proxy.fetchRID(proxy.getPortInfoMap().get(portInfo.getPortNumber()).getPortDeviceHandle(), false);
				} catch (RemoteException re) {
		 			// On a remote failure reqId stays 0 and is shown as "0000".
		 			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE Error", "<html>Unable to connect to the remote server. <br>Please try restarting the application to fix the issue.</html>",re);
				}
			}
			nvp = new PdeNameValuePair("Port No." , "" + portInfo.getPortNumber());
			dataList.add(nvp);
			node.setPortNum(portInfo.getPortNumber());
			nvp = new PdeNameValuePair("Port Type",portType);
			dataList.add(nvp);
			if(key.getNTPortType() != PdeDevice.PdeNtPortType.PORT_UNKNOWN){
				nvp = new PdeNameValuePair("Requester ID",String.format("%04X",reqId));
				dataList.add(nvp);
			}
		}
		
		
		PdePciCapability.ConfigHeaderType headerType = null;
		try{
			// Bits 16–22 of offset 0xC give the header type without the multifunction bit.
			// Example: 0x00810000 masks to 0x010000 and gives 1. A value not below the enum's
			// length maps to Invalid, as does a failed read's 0x7F unless the enum is longer.
			long value =  readRegister(0xC,port,key.getDeviceHandle(),node.isPlxDevice(),proxy);
			value = value & 0x7F0000;
			value = value >> 16;
			value = ( value >= PdePciCapability.ConfigHeaderType.values().length) ? PdePciCapability.ConfigHeaderType.Invalid.ordinal() : value;
			headerType =  PdePciCapability.ConfigHeaderType.values()[(int) (value)];
		}catch(DeviceProxyException e){
			PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, e);

		}
		PdeNameValuePair nvp;
		// Anything other than Type0, including Invalid or a null result after a failed read, is
		// shown as "Type 1".
		if(headerType ==PdePciCapability.ConfigHeaderType.Type0)
			nvp = new PdeNameValuePair("Header Type","Type 0");
		else
			nvp = new PdeNameValuePair("Header Type","Type 1");
		dataList.add(nvp);
		
		
		try{
			long value =  readRegister(0x4,port,key.getDeviceHandle(),node.isPlxDevice(),proxy);
			// A failed read returns -1, which %08X on a long prints as sixteen F digits.
			nvp = new PdeNameValuePair("PCI Command",String.format("%08X",value));
			dataList.add(nvp);
		}catch(DeviceProxyException e){
			PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, e);
		}
		
		try{
			long value =  readRegister(0x8,port,key.getDeviceHandle(),node.isPlxDevice(),proxy);
			// The revision byte is masked off and the shift keeps the upper 16 bits. Example:
			// 0x06040001 gives 0x0604.
			value = value & 0xFFFFFF00;
			value = value >> 16;
			dataList.add(new PdeNameValuePair("Class Code",String.format("%04X", value)));
		}catch(DeviceProxyException e){
			PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, e);
		}
		
		// BAR0 and BAR1 always use the proxy's single-argument lookup, even for PLX devices. The
		// size is printed in hex without padding.
		PdeBarProperties barProps = proxy.getBarProperties(0);
		dataList.add(new PdeNameValuePair("BAR0/Size",String.format("%08X",barProps.getBarValue()) + "/" + Long.toHexString(barProps.getSize())));
		
		barProps = proxy.getBarProperties(1);
		dataList.add(new PdeNameValuePair("BAR1/Size",String.format("%08X",barProps.getBarValue()) + "/" + Long.toHexString(barProps.getSize())));
		// Any failure while reading BAR2–5 is logged and rethrown unchecked, which aborts the
		// whole buildData call.
		if(headerType == PdePciCapability.ConfigHeaderType.Type0){
			try{
				if( node.isPlxDevice())
					barProps = proxy.getBarProperties(proxy.getPortInfoMap().get(portInfo.getPortNumber()).getPortDeviceHandle(), 2);
				else
					barProps = proxy.getBarProperties(2);
				dataList.add(new PdeNameValuePair("BAR2/Size",String.format("%08X",barProps.getBarValue()) + "/" + Long.toHexString(barProps.getSize())));
				
				
				if( node.isPlxDevice())
					barProps = proxy.getBarProperties(proxy.getPortInfoMap().get(portInfo.getPortNumber()).getPortDeviceHandle(), 3);
				else
					barProps = proxy.getBarProperties(3);
				dataList.add(new PdeNameValuePair("BAR3/Size",String.format("%08X",barProps.getBarValue()) + "/" + Long.toHexString(barProps.getSize())));
				
				
				if( node.isPlxDevice())
					barProps = proxy.getBarProperties(proxy.getPortInfoMap().get(portInfo.getPortNumber()).getPortDeviceHandle(), 4);
				else
					barProps = proxy.getBarProperties(4);
				dataList.add(new PdeNameValuePair("BAR4/Size",String.format("%08X",barProps.getBarValue()) + "/" + Long.toHexString(barProps.getSize())));
				
				
				if( node.isPlxDevice())
					barProps = proxy.getBarProperties(proxy.getPortInfoMap().get(portInfo.getPortNumber()).getPortDeviceHandle(), 5);
				else
					barProps = proxy.getBarProperties(5);
				dataList.add(new PdeNameValuePair("BAR5/Size",String.format("%08X",barProps.getBarValue()) + "/" + Long.toHexString(barProps.getSize())));

			}catch(Exception e){
				Constants.LOGGER.log(Level.SEVERE, e.getMessage(), e);
				throw new RuntimeException(e);
			}

			
		}else{
			long value,tmp;
			try{
				// For bridge headers the low half of 0x20 is the memory base and the high half the
				// limit; 0x24 holds the same split for prefetchable memory. Example: 0xDFF0D000
				// shows base D000 and limit DFF0.
				value =  readRegister(0x20,port,key.getDeviceHandle(),node.isPlxDevice(),proxy); 
				tmp = value;
				tmp = tmp & 65535;
				dataList.add(new PdeNameValuePair("Mem Base",String.format("%04X",tmp)));
				tmp = value;
				tmp = tmp & 0xFFFF0000L;
				tmp = tmp >> 16;
				dataList.add(new PdeNameValuePair("Mem Limit",String.format("%04X",tmp)));
				value =  readRegister(0x24,port,key.getDeviceHandle(),node.isPlxDevice(),proxy); 
				tmp = value;
				tmp = tmp & 65535;
				dataList.add(new PdeNameValuePair("Prefetch Mem Base",String.format("%04X",tmp)));
				tmp = value;
				tmp = tmp & 0xFFFF0000L;
				tmp = tmp >> 16;
				dataList.add(new PdeNameValuePair("Prefetch Mem Limit",String.format("%04X",tmp)));
			} catch (DeviceProxyException e) {
				PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, e);
			}
			
		}
		return dataList.toArray(new PdeNameValuePair[0]);
	}
	
	
	
	/**
	 * Reads through the port for PLX devices. A register-access failure returns -1; remote and
	 * proxy exceptions propagate to the caller.
	 */
	private long readRegister(int addr, int port, int deviceHandle, boolean isPlxDevice, PdeDeviceProxy proxy) throws RemoteException, DeviceProxyException{
		long value = -1;
		try{
			if( isPlxDevice)
				value = proxy.readPortCfgRegisterDirect(deviceHandle, addr, port);
			else
				value = proxy.readCfgRegisterDirect(addr);
		}catch(PdeRegisterAccessException e){
			// a failed read is reported as -1
		}
		
		return value;
	}
	
	
	/**
	 * LANE_MARGIN and any mode not listed return null; lane-margin info is filled in later by
	 * getMarginableDevices.
	 */
	private ArrayList<String> getDeviceInfo(TreeMode mode, DeviceNode devNode, int port, PdeDeviceProxy proxy, PdeDeviceKey key){
		switch(mode){
			case AER: return getAerInfo(devNode,port,proxy,key);
			case PCIE_CAP : return getCapInfo(devNode, port, proxy, key);
			case HOT_PLUG : return getHotPlugInfo(devNode,port,proxy,key);
			case MSI_INFO : return getMsiInfo(devNode, port, proxy, key);
			case SRIOV : return getSriovInfo(devNode, port, proxy, key);
			case VIRT_CHANNEL : return getVirtCapInfo(devNode, port, proxy, key);
			case LANE_MARGIN :
			default : return null;
		}
	}
	
	private ArrayList<String> getAerInfo(DeviceNode devNode, int port, PdeDeviceProxy proxy, PdeDeviceKey key){
		ArrayList<String> info = new ArrayList<String>();
		// The highlight is cleared first, so it ends true only when an AER extended capability
		// exists, and at most one "AER" entry is added.
		devNode.setHighlight(false);
		for(PciCapability cap : devNode.getPciExtCap()){
			if(cap.getCapability() == PciCapability.CAPABILITY.PCIE_CAP_AER){
				info.add("AER");
				devNode.setHighlight(true);
				break;
			}
		}
		return info;
	}
	
	private ArrayList<String> getCapInfo(DeviceNode devNode, int port, PdeDeviceProxy proxy, PdeDeviceKey key) {
		// This mode never highlights; the list holds every standard capability followed by every
		// extended one, as text.
		devNode.setHighlight(false);
		ArrayList<String> info = new ArrayList<String>();
		for(PciCapability cap : devNode.getPciCap()){
			info.add(cap.toString());
		}
		for(PciCapability extCap : devNode.getPciExtCap())
			info.add(extCap.toString());
		return info;
	}
	
	private  ArrayList<String> getHotPlugInfo(DeviceNode devNode, int port, PdeDeviceProxy proxy, PdeDeviceKey key){
		ArrayList<String> info = new ArrayList<String>();
		long regValue = 0;
		long baseOffset = 0;
		boolean flagHotPlug = false;
		boolean isPlxDevice = false;
		
		devNode.setHighlight(false);
		// The standard capability list is checked first; the register is read only when no
		// hot-plug capability was found there.
		for(PciCapability cap : devNode.getPciCap()){
			if(cap.getCapability() == PciCapability.CAPABILITY.PCI_CAP_HOTPLUG){
				info.add("HOT PLUG");
				devNode.setHighlight(true);
				flagHotPlug = true;
				break;
			}
		}
		if(flagHotPlug == false) {
			try {
				
				isPlxDevice = PdeDeviceUtil.IsSupportedPlxDevice(key,false);
			} catch (PdeIllegalDeviceKeySettingException e1) {
				
				e1.printStackTrace();
			}
			try {
				int deviceHandle = key.getDeviceHandle();
				// When several PCI Express capabilities appear the last one's offset wins; with
				// none, baseOffset stays 0.
				for(PciCapability cap : devNode.getPciCap()){ 
					if(cap.getCapability() == PciCapability.CAPABILITY.PCI_CAP_EXP){
						baseOffset = cap.getOffset();
					}
				}
				if(isPlxDevice)
					regValue =  proxy.readPortCfgRegisterDirect(deviceHandle, baseOffset + 0x14, port);
				else
					regValue = proxy.readCfgRegisterDirect(baseOffset  + + 0x14);
				
				// Bit 6 of the Slot Capabilities register, found at offset 0x14 of the PCI Express
				// capability, flags hot-plug support.
				regValue = regValue & 0x40;
				if(regValue != 0){
					info.add("HOT PLUG");
					devNode.setHighlight(true);
				}
			} catch (PdeRegisterAccessException | RemoteException | DeviceProxyException  e) {
			
				// Read failures are only printed, leaving the node unhighlighted with an empty
				// list.
				e.printStackTrace();
			}

			
		}
		
		return info;
	}
	
	private ArrayList<String> getMsiInfo(DeviceNode devNode, int port, PdeDeviceProxy proxy, PdeDeviceKey key){
		ArrayList<String> info = new ArrayList<String>();
		boolean hasMsi = false, hasMsix = false;
		devNode.setHighlight(false);
		// There is no break, so a device can list both "MSI" and "MSIx", once for each matching
		// capability.
		for(PciCapability cap : devNode.getPciCap()){
			if(cap.getCapability() == PciCapability.CAPABILITY.PCI_CAP_MSI){
				info.add("MSI");
				hasMsi = true;
			}
			if(cap.getCapability() == PciCapability.CAPABILITY.PCI_CAP_MSIX){
				info.add("MSIx");
				hasMsix = true;
			}
		}
		if (hasMsi || hasMsix) {
			devNode.setHighlight(true);
		} else {
			devNode.setHighlight(false);
		}
		return info;
	}
	private ArrayList<String> getSriovInfo(DeviceNode devNode, int port, PdeDeviceProxy proxy, PdeDeviceKey key){
		ArrayList<String> info = new ArrayList<String>();
		devNode.setHighlight(false);
		for(PciCapability cap : devNode.getPciExtCap()){
			if(cap.getCapability() == PciCapability.CAPABILITY.PCIE_CAP_SRIOV){
				info.add("SRIOV");
				devNode.setHighlight(true);
				break;
			}
		}
		return info;
	}
	
	private ArrayList<String> getVirtCapInfo(DeviceNode devNode, int port, PdeDeviceProxy proxy, PdeDeviceKey key){
		ArrayList<String> info = new ArrayList<String>();
		devNode.setHighlight(false);
		for(PciCapability cap : devNode.getPciExtCap()){
			// Both virtual-channel capability kinds produce the same single "VC" entry.
			if((cap.getCapability() == PciCapability.CAPABILITY.PCIE_CAP_VC) || (cap.getCapability() == PciCapability.CAPABILITY.PCIE_CAP_VC2)){
				info.add("VC");
				devNode.setHighlight(true);
				break;
			}
		}
		return info;
	}
	
	/**
	 * Marks, highlights and labels "Lane Margin" each device that has the 16GT margining extended
	 * capability; other devices are left unchanged. Pairing runs afterwards because it relies on
	 * these highlight flags.
	 */
	private void getMarginableDevices(Node rootNode, TreeMap<String, DeviceNode> deviceMap){
		for(Map.Entry<String, DeviceNode> entry : deviceMap.entrySet()){
			DeviceNode devNode = entry.getValue();
			for(PciCapability cap : devNode.getPciExtCap()){
				if(cap.getCapability() == PciCapability.CAPABILITY.PCIE_CAP_HYS_LAYER_16GT_MARGINING){
					devNode.getPrimaryKey();
					boolean isMarginable = true;
					devNode.setMarginable(isMarginable);
					devNode.setHighlight(isMarginable);
					ArrayList<String> devInfo = new ArrayList<String>();
					devInfo.add("Lane Margin");
					devNode.setInfo(devInfo);
					break;
				}
			}
		}
		buildMarginablePairs(rootNode);
	}
	
	/**
	 * Recursive walk starting from the root. For a root or device node, childNodes collects the
	 * devices under each of its child buses, and the method then recurses into each of them. The
	 * cast to DeviceNode relies on buses holding only device nodes.
	 */
	private void buildMarginablePairs(Node rootNode){
		boolean flagSynth = false;
		ArrayList<Node> childNodes = new ArrayList<Node>();
		if(rootNode.getType() == Node.Type.Root	|| rootNode.getType() == Node.Type.Device){
			for(Node busNode : rootNode.getChildren()){
				childNodes.addAll(busNode.getChildren());
			}
		}
		if(rootNode instanceof DeviceNode){
			DeviceNode upComponent = (DeviceNode)rootNode;
			for(PciCapability cap : upComponent.getPciCap()) {
				if(cap.getCapability() == PciCapability.CAPABILITY.PCI_CAP_VNDR) {
					flagSynth = true;
					break;
				}
			}
			
			// A highlighted device is paired with every highlighted device below it; each child
			// points back to it, and its own marginable key ends as the last such child in list
			// order. Example: sub-device id 2 on an upstream port skips pairing, while the same id
			// on another port type pairs.
			if(upComponent.isHighlight()){
				int subDeviceId = upComponent.getDeviceKey().getPlxKey().SubDeviceId;
				// pair with downstream devices unless this is one of the excluded sub-device ids
				// (or a vendor-specific device), except when it is not an upstream port
				if((subDeviceId != 4107 && subDeviceId != 16528
						&& subDeviceId != 2
						&& !flagSynth && subDeviceId != 3)
						|| upComponent.getDeviceKey().getNTPortType() != PdeDevice.PdeNtPortType.PORT_UPSTREAM){
					for(Node child : childNodes){
						DeviceNode dnComponent = (DeviceNode)child;
						if(dnComponent.isHighlight()){
							upComponent.setUpstreamComponent(true);
							dnComponent.setUpstreamComponent(false);
							upComponent.setMarginableDevKey(dnComponent.getDeviceKey());
							dnComponent.setMarginableDevKey(upComponent.getDeviceKey());
						}
					}
				}
			}
		}
		for(Node child : childNodes){
			buildMarginablePairs(child);
		}
	}
}
