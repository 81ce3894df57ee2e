package pde.device.lib;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import pde.manager.PdeDeviceManager;
import pde.manager.PdeLaneStatusProperties;
import pde.manager.PdeMgrFactory;
import pde.utilities.PdeRegisterAccessException;
import pde.utilities.PdeUnknownDeviceException;
import pde.utilities.PdeUnknownPortConfigException;
import pde.utilities.PdeUnsupportedException;

/**
 * 
 * Concrete implementation for Vega device class family which includes
 * PEX8532, PEX8524 and PEX8516. Queries registers to see which lanes are
 * unused or up and running.
 *         
 */
public class PdeVegaLaneStatusFactory extends PecQueryLaneStatusFactory{
	
	/**
	 * Replaced with a fresh list at the start of each getLaneStatusFields call.
	 */
	ArrayList<PdeLaneStatusObj> statusList;
	/**
	 * Maps absolute port number to its configured lane width; filled by constructPortWidthMap,
	 * which must run before getLaneStatusFields or no ports are reported.
	 */
	HashMap <Integer, Integer> devPortWidthMap;
	/**
	 * capability list register address; used to get the port type
	 */
	private int CAPABILITY_LIST_REGISTER = 0x068;
	/**
	 * presence detect register address; used to find out if 
	 * card is present in the physical port
	 */
	private int PRESENCE_DETECT_REGISTER_ADDR = 0x080;
	
	public PdeVegaLaneStatusFactory(){
		super();
		devPortWidthMap = new HashMap <Integer, Integer>();
		statusList = new ArrayList<PdeLaneStatusObj>();
	}

	/**
	 * Builds one status entry per configured port with a nonzero width, counting lanes that are up
	 * and lanes that are unused. Ports mapped to width 0 produce no entry but also consume no
	 * status bits.
	 */
	@Override
	public ArrayList<PdeLaneStatusObj> getLaneStatusFields
		(PdeDeviceKey deviceKey) throws PdeUnsupportedException,
		PdeUnknownDeviceException, PdeRegisterAccessException, 
		DeviceProxyException, RemoteException{		
		
		statusList = new ArrayList<PdeLaneStatusObj>();
		PdeDeviceProxy deviceProxy = null;
				
		PdeDeviceManager devMgr = PdeMgrFactory.getInstance().getDeviceManager();
		deviceProxy = devMgr.getDevice(deviceKey, PdeDevice.PdeDeviceAccessMode.REMOTE);
		
		PdeLaneStatusProperties laneStatusProps = 
			devMgr.getLaneStatusProperties(deviceKey.getChipDeviceId());
		
		// Ports are walked in HashMap key order, while the status bits are consumed strictly in
		// sequence; the bit pointer stays aligned only because the integer keys used here iterate
		// in ascending order.
		Iterator <Integer> portObjItr = devPortWidthMap.keySet().iterator();
		
		//read the lane mask register first 
		int statusValue = (int) deviceProxy.readMmapRegisterDirect
								(laneStatusProps.getRegisterAddress());		
			
		// Tracks the absolute position in the lane status register, needed to detect the Pex8524
		// gap at bit 8.
		int bitNumber = 0;
			
		if (devPortWidthMap!=null){
			while (portObjItr.hasNext()){
				
				int portNum = portObjItr.next().intValue();				
				int portWidth = 0;
				
				//get the possible port width that port can operate between 1 to 16
				if (devPortWidthMap.containsKey(portNum)){
					portWidth = devPortWidthMap.get(portNum).intValue();
				}				
				
				//ports with a width of 0 have no lanes to report
				if (portWidth > 0){
					int numUp = 0;
					int numUnUsed = 0;
					
					//let's calculate current physical port's base register address
					int memMapBaseAddr = portNum * 4096;
					int linkControlRegAddr = memMapBaseAddr + 
									LINK_STATUS_AND_CONTROL_REG_ADDR;
					
					//upon port negotiation, the lane width would be negotiated
					//with the remote side. Read the current link control register's
					//negotiate link width field, and that should say how many lanes
					//were negotiated.
					int negoLinkWidth = (int) deviceProxy.readMmapRegisterDirect
												(linkControlRegAddr);
					
					//extract the negotiated link width field (bits 20-25); lanes of the
					//port beyond the negotiated width are counted as unused
					negoLinkWidth = (negoLinkWidth & 0x03f00000) >> 20;					
					// Lanes above the negotiated width start out as unused; lanes inside it are
					// then classified by their status bit, so a x8 port negotiated at x4 with all
					// four bits set yields 4 up and 4 unused.
					numUnUsed = portWidth - negoLinkWidth;
					numUp =0;
										
					for (int j = 0; j < negoLinkWidth; j++){
						
						//on Pex8524 the status bits 8-15 are skipped
						if (deviceKey.getPdeDevType().getDeviceId() == 
								PdeDevice.PdeDeviceTypes.Pex8524.getDeviceId()) {
							// Only reached when the pointer lands exactly on bit 8; a port whose
							// lanes straddle bit 8 without stopping on it would not trigger the
							// skip.
							if (bitNumber == 8) {
								statusValue = statusValue >> 8;
								bitNumber = bitNumber + 8;
							}							
						}
						
						int bitValue = statusValue & 0x1;	
						
						switch (bitValue){
							case 0: 
								//bit 0 is (not on) so this is down lane
								numUnUsed++;												
							break;
							
							case 1:
								//bit 1 is (on), so this lane is up and running
								numUp++;
							break;
						}
						
						//move on to the next lane's status bit
						statusValue = statusValue >> 1;
						bitNumber++;						
					}
					
					// The port type and presence checks run only when at least one lane is up,
					// costing two extra register reads per active port.
					if (numUp>0){
					//port is up, check the port type
						int capabilityBit = (int) deviceProxy.readMmapRegisterDirect
															(memMapBaseAddr + CAPABILITY_LIST_REGISTER);
						//read the port type field from the capability list register, to
						//find out what type of port this is
						capabilityBit = (capabilityBit & 0x00f00000) >> 20;
						
						//port type 6 is a downstream port
						if (capabilityBit == 6){
							int regVal = (int)deviceProxy.readMmapRegisterDirect
										(memMapBaseAddr + PRESENCE_DETECT_REGISTER_ADDR);
							
							// Isolates bit 22 of the register, giving 0 or 1.
							int bit = (regVal & (int)Math.pow(2,22)) >> 22;
							
							//no card present in the slot, so the lanes are unused
							if (bit == 0) {
								// A downstream port with no card present overrides the per-lane
								// count, so all negotiated lanes are reported as unused even if
								// their status bits were set.
								numUp = 0;
								numUnUsed = negoLinkWidth;
							}								
						}	
					}
					PdeLaneStatusObj statusObj = new PdeLaneStatusObj();
					
					statusObj.setPortNum(portNum);
					statusObj.setNumLanesUp(numUp);
					statusObj.setNumUnused(numUnUsed);
					statusList.add(statusObj);
					
					//advance the bit pointer to the start of next port bits
					int skipBits = portWidth - negoLinkWidth;
					// The status register holds portWidth bits per port, so after consuming
					// negoLinkWidth bits the remaining portWidth - negoLinkWidth bits are skipped
					// to align on the next port; a x8 port negotiated at x4 skips 4 bits.
					statusValue = statusValue >> skipBits;
					bitNumber = bitNumber + skipBits;					
				}					
			}
		}
		return statusList;
	}

	/**
	 *  Constructs the device port physical configuration.
	 *  
	 * @param deviceNum - device number passed in from config map when 
	 *        instantiating the lane status factory
	 * @param station - the particular station to find the link
	 * @param portConfigInt - the desired port config number to resolve to width mapping
	 */
	public void constructPortWidthMap (PdeDevice.PdeDeviceTypes deviceNum,
									   STATIONS station,
									   PdePortConfig.PecGenericPortConfig portConfigInt)
	throws PdeUnknownPortConfigException {
		
		int basePortNum = 0;
		
		// Device types not listed here fall through without error and leave the map unchanged.
		switch(deviceNum){
			case Pex8516:
				basePortNum = 0;
							
				switch (portConfigInt) {
					//upstream x4, downstream x4, downstream x4,
					//downstream x4
					case PortConfig0:			
						// Entries are added to whatever is already in the map; calling this again
						// for the same station replaces widths, while a different station adds
						// ports.
						devPortWidthMap.put(basePortNum++, 4); //port 0 mapping
						devPortWidthMap.put(basePortNum++, 4); //port 1 mapping
						devPortWidthMap.put(basePortNum++, 4); //port 2 mapping		
						devPortWidthMap.put(basePortNum++, 4); //port 3 mapping
					break;
					
					//upstream x8, downstream x8, downstream x0, downstream x0
					case PortConfig2:					
						devPortWidthMap.put(basePortNum++, 8); //port 0 mapping
						devPortWidthMap.put(basePortNum++, 8); //port 1 mapping
						devPortWidthMap.put(basePortNum++, 0); //port 2 mapping
						devPortWidthMap.put(basePortNum++, 0); //port 3 mapping
					break;
					
					//upstream x8, downstream x4, downstream x4, downstream x0
					case PortConfig3:
						devPortWidthMap.put(basePortNum++, 8); //port 0 mapping
						devPortWidthMap.put(basePortNum++, 4); //port 1 mapping
						devPortWidthMap.put(basePortNum++, 4); //port 2 mapping
						devPortWidthMap.put(basePortNum++, 0); //port 3 mapping
					break;
					
					//upstream x8, downstream x4, downstream x2, downstream x2
					case PortConfig4:
						devPortWidthMap.put(basePortNum++, 8); //port 0 mapping
						devPortWidthMap.put(basePortNum++, 4); //port 1 mapping
						devPortWidthMap.put(basePortNum++, 2); //port 2 mapping						
						devPortWidthMap.put(basePortNum++, 2); //port 3 mapping
					break;
					
					//upstream x8, downstream x2, downstream x2, downstream x4
					case PortConfig5:
						devPortWidthMap.put(basePortNum++, 8); //port 0 mapping
						devPortWidthMap.put(basePortNum++, 2); //port 1 mapping
						devPortWidthMap.put(basePortNum++, 2); //port 2 mapping
						devPortWidthMap.put(basePortNum++, 4); //port 3 mapping
					break;
					
					//upstream x8, downstream x2, downstream x4, downstream x2
					case PortConfig6:
						devPortWidthMap.put(basePortNum++, 8); //port 0 mapping
						devPortWidthMap.put(basePortNum++, 2); //port 1 mapping
						devPortWidthMap.put(basePortNum++, 4); //port 2 mapping
						devPortWidthMap.put(basePortNum++, 2); //port 3 mapping
					break;
														
					// Configurations not valid for the Pex8516, including PortConfig1, are
					// rejected here.
					default:
						throw new PdeUnknownPortConfigException("Unknwon port " +
								"configuration {" + portConfigInt.toString() + 
								"} for this device.");
				}
			break;
			
			//8532 and 8524 share the same mappings, except for port configs
			//0 and 2 on station 0 of the 8524.
			case Pex8532:
			case Pex8524:				
				// Station 0 ports start at 0 and any other station at port 8, so one station's map
				// entries never overwrite the other's.
				if (station == STATIONS.STATION0){
					basePortNum = 0;
				}else{
					basePortNum = 8;
				}
								
				switch (portConfigInt) {
					//upstream x4, downstream x4, downstream x4, downstream x4
					case PortConfig0:					
						// Station 0 of the 8524 maps only ports 0 and 1 here, matching the skipped
						// status bits 8-15 handled in getLaneStatusFields.
						if (deviceNum.equals(PdeDevice.PdeDeviceTypes.Pex8532) ||
							station != STATIONS.STATION0){
							
							devPortWidthMap.put(basePortNum++, 4); //port 0 mapping
							devPortWidthMap.put(basePortNum++, 4); //port 1 mapping		
							devPortWidthMap.put(basePortNum++, 4); //port 2 mapping
							devPortWidthMap.put(basePortNum++, 4); //port 3 mapping
							
						}else{
							//for station 0 of 8524 only two ports are mapped
							devPortWidthMap.put(basePortNum++, 4); //port 0 mapping
							devPortWidthMap.put(basePortNum++, 4); //port 1 mapping		
						}
					break;
					
					//upstream x16, downstream x0, downstream x0, downstream x0
					case PortConfig1:
						devPortWidthMap.put(basePortNum++, 16); //port 0 mapping
						devPortWidthMap.put(basePortNum++, 0); //port 1 mapping
						devPortWidthMap.put(basePortNum++, 0); //port 2 mapping		
						devPortWidthMap.put(basePortNum++, 0); //port 3 mapping		
					break;
					
					//upstream x8, downstream x8, downstream x0, downstream x0
					case PortConfig2:
						if (deviceNum.equals(PdeDevice.PdeDeviceTypes.Pex8532) ||
							station != STATIONS.STATION0){
							devPortWidthMap.put(basePortNum++, 8); //port 0 mapping
							devPortWidthMap.put(basePortNum++, 8); //port 1 mapping
							devPortWidthMap.put(basePortNum++, 0); //port 2 mapping
							devPortWidthMap.put(basePortNum++, 0); //port 3 mapping
							
						}else{
							//for station 0 of 8524, this is upstream x8, downstream x0
							devPortWidthMap.put(basePortNum++, 8); //port 0 mapping							
							devPortWidthMap.put(basePortNum++, 0); //port 1 mapping
						}
					break;
					
					//upstream x8, downstream x4, downstream x4, downstream x0
					case PortConfig3:
						//this config is the same for both station and device's 
						//port-port mapping
						devPortWidthMap.put(basePortNum++, 8); //port 0 mapping
						devPortWidthMap.put(basePortNum++, 4); //port 1 mapping
						devPortWidthMap.put(basePortNum++, 4); //port 2 mapping
						devPortWidthMap.put(basePortNum++, 0); //port 3 mapping
					break;
					
					//upstream x8, downstream x4, downstream x2, downstream x2
					case PortConfig4:
						//this config is the same for both station and device's 
						//port-port mapping
						devPortWidthMap.put(basePortNum++, 8); //port 0 mapping
						devPortWidthMap.put(basePortNum++, 4); //port 1 mapping
						devPortWidthMap.put(basePortNum++, 2); //port 2 mapping
						devPortWidthMap.put(basePortNum++, 2); //port 3 mapping
					break;
					
					//upstream x8, downstream x2, downstream x2, downstream x4
					case PortConfig5:
						//this config is the same for both station and device's 
						//port-port mapping
						devPortWidthMap.put(basePortNum++, 8); //port 0 mapping
						devPortWidthMap.put(basePortNum++, 2); //port 1 mapping
						devPortWidthMap.put(basePortNum++, 2); //port 2 mapping
						devPortWidthMap.put(basePortNum++, 4); //port 3 mapping
					break;
					
					//upstream x8, downstream x2, downstream x4, downstream x2
					case PortConfig6:
						//this config is the same for both station and device's 
						//port-port mapping
						devPortWidthMap.put(basePortNum++, 8); //port 0 mapping
						devPortWidthMap.put(basePortNum++, 2); //port 1 mapping
						devPortWidthMap.put(basePortNum++, 4); //port 2 mapping
						devPortWidthMap.put(basePortNum++, 2); //port 3 mapping
					break;

					default:
						throw new PdeUnknownPortConfigException("Unknwon port " +
								"configuration {" + portConfigInt.toString() + 
								"} for this device.");
				}
			break;		
		}
	}
}
