/*
 * Turns a device proxy's per-port information into display rows holding a port type label, a link
 * speed and lane counts, one row per port in ascending port number order. getLaneStatusObjects
 * does the work. It calls getAtlasPortTypeString to name fixed internal ports on Atlas family
 * devices and getLinkSpeedAsString to format the speed code.
 */
package pde.device.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

import pde.controls.systree.PciCapability;
import pde.utilities.PdeCommons;
import pde.utilities.PdeIllegalDeviceKeySettingException;
import pde.utilities.PdeLogHandler;

public class PecGenericLaneStatusFactory {

	/**
	 * This is the highest speed code that getLinkSpeedAsString formats; larger codes give an empty
	 * string.
	 */
	private static int MAX_LINK_SPEED = 5;
	

	public  ArrayList<PdeLaneStatusObj> getLaneStatusObjects(PdeDeviceProxy deviceProxy)  {
		
		HashMap<Integer, PdeDeviceKey> portDeviceInfoMap = deviceProxy.getPortDeviceKeyMap();
		TreeMap<Integer, PdePortInfo> portInfoMap  = deviceProxy. getPortInfoMap();
		
		ArrayList<PdeLaneStatusObj> laneStatusObjArrayList = new ArrayList<PdeLaneStatusObj>();
		
		for (Integer portNum : portInfoMap.keySet()){
			PdePortInfo portInfo = portInfoMap.get(portNum);
			PdeLaneStatusObj obj = new PdeLaneStatusObj();
			// Each port in portInfoMap needs a key here, because key is used without a null check.
			PdeDeviceKey key = portDeviceInfoMap.get(portNum);
			// Ports with no NT type are labelled from PdeCommons.PortTypeArr by port type code. NT
			// ports use their NT type name unless the device is in an Atlas family and the port
			// number has an Atlas label.
			if (key.getNTPortType()==PdeDevice.PdeNtPortType.PORT_UNKNOWN){
				int portType = portInfo.getPortType().getPortType();
				obj.setPortType(PdeCommons.PortTypeArr[portType]);
			}else if (((deviceProxy.getKey().getDeviceFamily() != PdeDevice.PdeDeviceFamily.AtlasDeviceFamily) && (deviceProxy.getKey().getDeviceFamily() != PdeDevice.PdeDeviceFamily.Atlas2DeviceFamily) && (deviceProxy.getKey().getDeviceFamily() != PdeDevice.PdeDeviceFamily.Atlas2LLCDeviceFamily)) || (getAtlasPortTypeString(portNum).length() <= 0)) {
				
				int subDeviceId = deviceProxy.getKey().getPlxKey().SubDeviceId;
				String prefix = "";

				try {
					ArrayList<PciCapability> capList = PciCapability.getCapabilityList(deviceProxy, key, portNum,false);
					for (PciCapability cap : capList) {
						if (cap.getCapability() == PciCapability.CAPABILITY.PCI_CAP_VNDR) {
							prefix = "Syn. ";
							break;
						} 
					}
				} catch (PdeIllegalDeviceKeySettingException e) {
					PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, e);
				}

				if ((subDeviceId == 0x100B) || (subDeviceId == 0x4090)
						|| (subDeviceId == 0x02) || (subDeviceId == 0x03))
					prefix = "Syn. ";

				obj.setPortType(prefix + key.getNTPortType().toString());
			} else {
				obj.setPortType(getAtlasPortTypeString(portNum));
			}
			
			
			
			obj.setPortNum(portNum);
			int activeLinks = 1;
			
			// without an active link the maximum link speed is shown
			if (portInfo.getLinkWidth() == 0){
				activeLinks = portInfo.getMaxLinkSpeed();
			}else {
				activeLinks = portInfo.getLinkSpeed();
			}
					
			obj.setLinkSpeed(getLinkSpeedAsString(activeLinks));
			
			activeLinks = portInfo.getLinkWidth();
			int maxLinks = portInfo.getMaxLinkWidth();
			obj.setNumLanesUp(activeLinks);
			// For example, a port with maximum width 8 and current width 4 reports 4 lanes up and
			// 4 unused.
			obj.setNumUnused(maxLinks - activeLinks);
			
			laneStatusObjArrayList.add(obj);

			
		}
		
		return laneStatusObjArrayList;
	}
	
	private String getAtlasPortTypeString(int portNum) {
		switch (portNum) {
		case 0xE0:
			return "iDP0";
		case 0xE1:
			return "iDP4";
		case 0xE2:
			return "iDP8";
		case 0xE3:
			return "iDP12";
		case 0xE4:
			return "iDP16";
		case 0xE8:
			return "iUP0";
		case 0xE9:
			return "iUP4";
		case 0xEA:
			return "iUP8";
		case 0xEB:
			return "iUP12";
		case 0xEC:
			return "iUP16";
		case 0xFD:
			return "iMCPU";
		case 0xFF:
			return "iDP28";

		default:
			// An empty label makes getLaneStatusObjects fall back to the NT type name.
			return "";
		}
	}

	public String getLinkSpeedAsString(int linkSpeed){
		String strLinkSpeed = "";
		
		// For example, 3 gives "GEN-3", while 0, negative values and values above 5 give "".
		if (linkSpeed > 0 & (linkSpeed <= MAX_LINK_SPEED)){
			strLinkSpeed = "GEN-"+linkSpeed;
		}
		
		return strLinkSpeed;
		
		
	}

}
