/*
 * Reports lane health for each port of a switch by combining a fixed table of port widths with
 * live register reads. constructPortWidthMap must run first: it fills devPortWidthMap with the
 * lane widths of ports 0 to 4 for the chosen device and port configuration. Until then the map is
 * empty and getLaneStatusFields returns an empty list. getLaneStatusFields reads one lane status
 * register and walks its bits from the lowest upward, giving each port with a nonzero width a run
 * of bits as long as that width. Within each run, the port's negotiated width, read from its own
 * link register, decides which bits count as lanes up or unused, and the remaining bits are
 * skipped.
 */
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

public class PdeVegaLiteLaneStatusFactory extends PecQueryLaneStatusFactory {

	/**
	 * statusList is replaced with a fresh list on each call; devPortWidthMap lives for the whole
	 * instance and is never cleared here, so constructPortWidthMap only overwrites entries for ports 0 to 4.
	 */
	ArrayList<PdeLaneStatusObj> statusList = new ArrayList<PdeLaneStatusObj>();
	HashMap<Integer, Integer> devPortWidthMap = new HashMap<Integer, Integer>();
	
	@Override
	 public  ArrayList<PdeLaneStatusObj> getLaneStatusFields(PdeDeviceKey deviceKey)
			throws PdeRegisterAccessException, DeviceProxyException,
			PdeUnsupportedException, PdeUnknownDeviceException, RemoteException {
		 // A new list is made on each call, so a list returned earlier is not changed by later
		 // calls.
		 statusList = new ArrayList<PdeLaneStatusObj>();
		 PdeDeviceManager devMgr = PdeMgrFactory.getInstance()
					.getDeviceManager();
		PdeDeviceProxy deviceProxy = devMgr.getDevice(deviceKey,
				PdeDevice.PdeDeviceAccessMode.REMOTE);
		 PdeLaneStatusProperties laneStatusProps = devMgr.getLaneStatusProperties(deviceKey.getChipDeviceId());
		           
        // This single read supplies the status bits for every port; the loop below consumes them
        // from bit 0 upward by shifting right, and bitNumber tracks how many bits have been
        // consumed.
        int statusValue = (int)deviceProxy.readMmapRegisterDirect(laneStatusProps.getRegisterAddress());
        int negoLinkWidth;
        int portWidth;
        int skipBits;
        int portNum; 
        int memMapBaseAddr;
        int linkControlRegAddr;
        
               
        // Bits are handed to ports in the order this iterator yields them, so that order decides
        // which status bits belong to which port; ports of width 0 consume no bits.
        Iterator<Integer> portObjItr = devPortWidthMap.keySet().iterator();
            
		int bitNumber = 0;
		if (devPortWidthMap != null) {
			while (portObjItr.hasNext()) {
				portNum = portObjItr.next().intValue();
				portWidth = 0;
				if (devPortWidthMap.containsKey(portNum)) {
					portWidth = devPortWidthMap.get(portNum).intValue();
				}
				if (portWidth > 0) {
					// each port has its own 4 KB memory-mapped register space
					memMapBaseAddr = portNum
							* 4096;

					// For example, port 2 has base 8192, so its link register is at 8192 plus the
					// shared offset.
					linkControlRegAddr = memMapBaseAddr
							+ PecQueryLaneStatusFactory.LINK_STATUS_AND_CONTROL_REG_ADDR;

					negoLinkWidth = (int)deviceProxy
							.readMmapRegisterDirect(linkControlRegAddr);

					// Bits 20 to 25 hold the negotiated lane count; a raw value of 0x00400000
					// gives 4.
					negoLinkWidth = (negoLinkWidth & 0x03F00000) >> 20;

					int j, numUp = 0;
					// Lanes the port has but did not negotiate start out counted as unused, and
					// each negotiated lane whose status bit is 0 adds one more.
					int numUnUsed = portWidth - negoLinkWidth;
						 
					// on the PEX8508 the status bits 5, 7 and 9 are skipped
					for (j = 0; j < negoLinkWidth; j++) {
						if (deviceKey.getPdeDevType().getDeviceId() == PdeDevice.PdeDeviceTypes.Pex8508.getDeviceId())
						{
							// The check runs before each read so lanes stay aligned: on a Pex8508
							// with widths 4, 2, 2 all negotiated, port 0 reads bits 0 to 3, port 1
							// reads bits 4 and 6, and port 2 reads bits 8 and 10.
							if (bitNumber == 5 || bitNumber == 7 || bitNumber == 9)
								{
									statusValue >>= 1;
									bitNumber++;
								}
						}
						
						switch (statusValue & 0x1) {
						case 0:
							numUnUsed++;
							break;
						case 1:
							numUp++;
							break;
						}
						 
						statusValue >>= 1;
						bitNumber++;			
					}

					PdeLaneStatusObj laneStatus = new PdeLaneStatusObj();
					laneStatus.setPortNum(portNum);
					laneStatus.setNumLanesUp(numUp);
					laneStatus.setNumUnused(numUnUsed);
					statusList.add(laneStatus);
					
					// Steps past the lanes the port has but did not negotiate, so the next port
					// starts right after this port's full width; for example, width 4 with 2
					// negotiated skips 2 bits.
					skipBits = portWidth - negoLinkWidth;
					if (deviceKey.getPdeDevType().getDeviceId() == PdeDevice.PdeDeviceTypes.Pex8508.getDeviceId())
					{
						// The Pex8508 path skips one bit at a time so that bits 5, 7 and 9 are
						// still stepped over when they fall inside the skipped range.
						for (j = 0; j < skipBits; j++) {
							if (bitNumber == 5 || bitNumber == 7 || bitNumber == 9)
								{
									statusValue >>= 1;
									bitNumber++;
								}
							statusValue >>= 1;
							bitNumber++;
						}
					}
					else
					{
						statusValue >>= skipBits;
						bitNumber += skipBits;										
					}
				}
			}
		}

		// The list has one entry per port with a nonzero width; ports mapped to width 0 are left
		// out.
		return statusList;
	}
	 
	 /**
	  * Sets lane widths for ports 0 to 4. Every accepted Pex8508 configuration totals 8 lanes, and
	  * every Pex8517 or Pex8518 configuration totals 16. Other device types leave the map
	  * unchanged, and a configuration not listed for the device throws
	  * PdeUnknownPortConfigException.
	  */
	 public void constructPortWidthMap(
				PdeDevice.PdeDeviceTypes deviceNum, STATIONS station,
				PdePortConfig.PecGenericPortConfig portConfigInt)
				throws PdeUnknownPortConfigException {
		 // basePortNum is pre-incremented on each later put, so the five puts in a case set ports
		 // 0, 1, 2, 3 and 4 in turn.
		 int basePortNum = 0;
			switch (deviceNum) {
			case Pex8508:
				switch (portConfigInt) {
				case PortConfig2:
					devPortWidthMap.put(basePortNum, Integer.valueOf(4));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(4));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(0));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(0));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(0));
					break;
				case PortConfig3:
					devPortWidthMap.put(basePortNum, Integer.valueOf(4));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(2));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(2));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(0));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(0));
					break;
				case PortConfig4:
					devPortWidthMap.put(basePortNum, Integer.valueOf(4));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(2));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(1));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(1));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(0));
					break;
				case PortConfig5:
					devPortWidthMap.put(basePortNum, Integer.valueOf(4));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(1));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(1));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(2));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(0));
					break;
				case PortConfig6:
					devPortWidthMap.put(basePortNum, Integer.valueOf(4));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(1));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(2));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(1));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(0));
					break;
				case PortConfig8:
					devPortWidthMap.put(basePortNum, Integer.valueOf(4));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(1));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(1));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(1));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(1));
					break;
				case PortConfig9:
					devPortWidthMap.put(basePortNum, Integer.valueOf(2));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(2));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(2));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(1));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(1));
					break;
				default:
					// No put runs before this throw, so an unknown configuration leaves the map as
					// it was.
					throw new PdeUnknownPortConfigException(
							"Unknwon port configuration {"
									+ portConfigInt.toString()
									+ "} for this device.");
				}
				break;
			case Pex8517:
			// Pex8517 and Pex8518 share one table of widths.
			case Pex8518:
				switch (portConfigInt) {
				case PortConfig0:
					devPortWidthMap.put(basePortNum, Integer.valueOf(4));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(4));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(4));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(4));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(0));
					break;
				case PortConfig2:
					devPortWidthMap.put(basePortNum, Integer.valueOf(8));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(8));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(0));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(0));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(0));
					break;
				case PortConfig3:
					devPortWidthMap.put(basePortNum, Integer.valueOf(8));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(4));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(4));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(0));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(0));
					break;
				case PortConfig4:
					devPortWidthMap.put(basePortNum, Integer.valueOf(8));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(4));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(2));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(2));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(0));
					break;
				case PortConfig5:
					devPortWidthMap.put(basePortNum, Integer.valueOf(8));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(2));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(2));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(4));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(0));
					break;
				case PortConfig6:
					devPortWidthMap.put(basePortNum, Integer.valueOf(8));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(2));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(4));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(2));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(0));
					break;
				case PortConfig8:
					devPortWidthMap.put(basePortNum, Integer.valueOf(8));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(2));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(2));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(2));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(2));
					break;
				case PortConfig9:
					devPortWidthMap.put(basePortNum, Integer.valueOf(4));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(4));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(4));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(2));
					devPortWidthMap.put(++basePortNum, Integer.valueOf(2));
					break;
				default:
					throw new PdeUnknownPortConfigException(
							"Unknwon port configuration {"
									+ portConfigInt.toString()
									+ "} for this device.");
				}
				break;
			}
	 }

}
