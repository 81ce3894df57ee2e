package pde.device.lib;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import pde.device.lib.PdeDevice.PdeDeviceAccessMode;
import pde.device.lib.PdeDevice.PdeDeviceTypes;
import pde.device.lib.PdePortConfig.PecGenericPortConfig;
import pde.manager.PdeDeviceManager;
import pde.manager.PdeLaneStatusProperties;
import pde.manager.PdeMgrFactory;
import pde.utilities.PdeRegisterAccessException;
import pde.utilities.PdeUnknownDeviceException;
import pde.utilities.PdeUnknownPortConfigException;
import pde.utilities.PdeUnsupportedException;

/**
 * constructPortWidthMap must run first; with an empty map no port is reported.
 */
public class Pde8512LaneStatusClass extends PecQueryLaneStatusFactory {
	/**
	 * Replaced with a fresh list at the start of each call.
	 */
	ArrayList<PdeLaneStatusObj> statusList = new ArrayList<PdeLaneStatusObj>();
	HashMap<Integer,Integer> devPortWidthMap = new HashMap<Integer,Integer>();

	@Override
	public ArrayList<PdeLaneStatusObj> getLaneStatusFields(
			PdeDeviceKey deviceKey) throws PdeUnsupportedException,
			PdeUnknownDeviceException, PdeRegisterAccessException,
			DeviceProxyException, RemoteException {
		statusList = new ArrayList<PdeLaneStatusObj>();
		PdeDeviceManager devMgr = PdeMgrFactory.getInstance().getDeviceManager();
		PdeDeviceProxy deviceProxy = devMgr.getDevice(deviceKey, PdeDeviceAccessMode.REMOTE);
		PdeLaneStatusProperties laneStatusProps = devMgr.getLaneStatusProperties(deviceKey.getChipDeviceId());
		// One bit per lane, consumed from the low end in port order while looping over the map.
		int statusValue = ((int)deviceProxy.readMmapRegisterDirect(laneStatusProps.getRegisterAddress()));
		// Relies on HashMap iterating small Integer keys in ascending order so bits line up with
		// ports.
		Iterator<Integer> portObjItr = devPortWidthMap.keySet().iterator();
		int bitNumber = 0; 

		// The iterator is created before this check, so a null map would already have failed.
		if (devPortWidthMap != null){
			while (portObjItr.hasNext()){
				int portNum = portObjItr.next();
				int portWidth = 0;
				if (devPortWidthMap.containsKey(portNum)){
					portWidth = devPortWidthMap.get(portNum);
				}

				if (portWidth > 0){
					// Each port has its own 0x1000-byte register block: port 2 starts at 0x2000.
					int memMapBaseAddr = (portNum * 0x1000);
					int linkControlRegAddr = (memMapBaseAddr + LINK_STATUS_AND_CONTROL_REG_ADDR);
					int negoLinkWidth = (int)deviceProxy.readMmapRegisterDirect(linkControlRegAddr);
					negoLinkWidth = (negoLinkWidth & (0x03f<<20))>>20;
					// Lanes outside the negotiated width start as unused; lanes inside add to up
					// or unused by their status bit.
					int numUnUsed = (portWidth-negoLinkWidth);
					int numUp = 0;
					for (int j=0;j<negoLinkWidth;j++){

						// After the first four lane bits, bits 4 to 7 are skipped and reading
						// resumes at bit 8.
						if (bitNumber == 4){
							for (;bitNumber<8;bitNumber++){
								statusValue = (statusValue >> 1);
							}
						}

						switch ((statusValue & 0x01)){
						case 0:
							numUnUsed++;
							break;
						case 1: 
							numUp++;				
							break;
						default:
							break;
						}

						statusValue = (statusValue >> 1);
						bitNumber++;
					}
					PdeLaneStatusObj f = new PdeLaneStatusObj();
					f.setPortNum(portNum);
					f.setNumLanesUp(numUp);
					f.setNumUnused(numUnUsed);
					statusList.add(f);
					// Status bits for non-negotiated lanes are skipped so the next port starts at
					// its own bits.
					int skipBits = (portWidth - negoLinkWidth);
					for (int j=0;j<skipBits;j++){
						if (bitNumber == 4){
							for (;bitNumber<8;bitNumber++){
								statusValue = (statusValue >> 1);
							}
						}
						statusValue = (statusValue >> 1);
						bitNumber++;
					}
				}
			}
		}
		return statusList;
	}

	/**
	 * Constructs a portwidthmap, mapping each port number to its lane width
	 * for the given port configuration.
	 * @param deviceNum
	 * @param station
	 * @param portConfigInt
	 * @throws PdeUnknownPortConfigException
	 */
	public void constructPortWidthMap(PdeDeviceTypes deviceNum, STATIONS station, PecGenericPortConfig portConfigInt)throws PdeUnknownPortConfigException{
		int basePortNum=0;
		switch(portConfigInt){
		case PortConfig3:{
			this.devPortWidthMap.put(basePortNum++, 4);  // Ports Config X X X X X 
			this.devPortWidthMap.put(basePortNum++, 4); // Four Lane ports - 0 1 2
			this.devPortWidthMap.put(basePortNum++, 4);
			this.devPortWidthMap.put(basePortNum++, 0);
			this.devPortWidthMap.put(basePortNum++, 0);
			break;
		}/**end of case PortConfig3*/
		case PortConfig4:{
			this.devPortWidthMap.put(basePortNum++, 4);  // Ports Config X X X X X 
			this.devPortWidthMap.put(basePortNum++, 4); // Four Lane - 0 1 
			this.devPortWidthMap.put(basePortNum++, 2); // Two Lane ports - 2  3 
			this.devPortWidthMap.put(basePortNum++, 2);
			this.devPortWidthMap.put(basePortNum++, 0);
			break;
		}/**end of case PortConfig4*/
		case PortConfig5:{
			this.devPortWidthMap.put(basePortNum++, 4);  // Ports Config X X X X X 
			this.devPortWidthMap.put(basePortNum++, 2); // Four Lane ports - 0  3
			this.devPortWidthMap.put(basePortNum++, 2); // Two  Lane ports - 1  2 
			this.devPortWidthMap.put(basePortNum++, 4);  
			this.devPortWidthMap.put(basePortNum++, 0);
			break;
		}/**end of case PortConfig5*/
		case PortConfig6:{
			this.devPortWidthMap.put(basePortNum++, 4);  // Ports Config X X X X X 
			this.devPortWidthMap.put(basePortNum++, 2); // Four Lane ports - 0  2
			this.devPortWidthMap.put(basePortNum++, 4); // Two  Lane ports - 1  3 
			this.devPortWidthMap.put(basePortNum++, 2);  
			this.devPortWidthMap.put(basePortNum++, 0);
			break;
		}/**end of case PortConfig6*/
		case PortConfig8:{
			this.devPortWidthMap.put(basePortNum++, 4);  // Ports Config X X X X X 
			this.devPortWidthMap.put(basePortNum++, 2); // Four Lane ports - 0
			this.devPortWidthMap.put(basePortNum++, 2); // Two  Lane ports - 1  2  3  4 
			this.devPortWidthMap.put(basePortNum++, 2);  
			this.devPortWidthMap.put(basePortNum++, 2);
			break;
		}/**end of case PortConfig8*/
		// PortConfig values other than 3, 4, 5, 6 and 8 are rejected.
		default:
			throw new PdeUnknownPortConfigException("Unknwon port configuration {"+portConfigInt.toString()+"} for"+
					" this device.");
		}/**end of switch*/
	}

}
