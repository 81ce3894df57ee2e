/*
 * Reports, for a Sirius device, how many lanes of each configured port are up and how many are
 * unused. constructPortWidthMap must run first: it looks up the port layout for the device id and
 * port configuration, and records each port's width in devPortWidthMap. getLaneStatusFields then
 * reads each port's link status register through the remote proxy and turns the negotiated width
 * into a PdeLaneStatusObj. The map and statusList are instance state kept across calls.
 */
package pde.device.lib;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import pde.manager.PdeDeviceManager;
import pde.manager.PdeMgrFactory;
import pde.manager.PdePortConfigObj;
import pde.utilities.PdeRegisterAccessException;
import pde.utilities.PdeUnknownPortConfigException;
import pde.utilities.PdeUnsupportedException;

public class PdeSiriusLaneStatusFactory extends PecQueryLaneStatusFactory
{
	/**
	 * Ordinal of the last port configuration passed to constructPortWidthMap; it stays 0 until
	 * that method runs.
	 */
	private int portConfigInt = 0;
	protected ArrayList<PdeLaneStatusObj> statusList = new ArrayList<PdeLaneStatusObj>();
	protected PdePortConfigObj[] portConfigArr;
	/**
	 * Maps port number to configured lane width and is filled by constructPortWidthMap.
	 */
	protected HashMap<Integer,Integer> devPortWidthMap = new HashMap<Integer,Integer>();

	
	/**
	 * This method gets the lane status fields for a Sirius device.
	 * 
	 * @param deviceKey : Handle to the device key.
	 * 
	 * @return : List containing the lane status fields.
	 **/
	@Override
	public ArrayList<PdeLaneStatusObj> getLaneStatusFields(PdeDeviceKey deviceKey) throws PdeRegisterAccessException,
                                                                                          DeviceProxyException,
                                                                                          PdeUnsupportedException,
                                                                                          RemoteException
	{
		// The same list object is returned on every call, so clearing it also empties results that
		// earlier callers still hold.
		if ((statusList != null) && (statusList.size() > 0))
		{
			statusList.clear();
		}
		PdeDeviceManager devMgr = PdeMgrFactory.getInstance().getDeviceManager();
		PdeDeviceProxy deviceProxy = devMgr.getDevice(deviceKey, PdeDevice.PdeDeviceAccessMode.REMOTE);
		//iterate over the configured ports and read the negotiated link width of each one
		int portNum;
		int memMapBaseAddr;
		int linkControlRegAddr;
		int numUnUsed;
		int numUp;
		int negoLinkWidth;
		int portWidth;
		Iterator<Integer> portObjItr = devPortWidthMap.keySet().iterator();
		if (devPortWidthMap != null)
		{
			while(portObjItr.hasNext())
			{
				portNum = portObjItr.next();
				portWidth = 0;
				if (devPortWidthMap.containsKey(portNum))
				{
					portWidth = devPortWidthMap.get(portNum);
				}
				// Ports with zero width are skipped and produce no entry.
				if (portWidth > 0)
				{
					//Construct the memory map address for every port.
					memMapBaseAddr = portNum * 0x1000;
					// Each port has a 0x1000-byte register window, so port 2 reads its link status
					// at 0x2000 plus the register offset.
					linkControlRegAddr = memMapBaseAddr + LINK_STATUS_AND_CONTROL_REG_ADDR;
					negoLinkWidth = (int) deviceProxy.readMmapRegisterDirect(linkControlRegAddr);
				    //compute Negotiated Link Width
					negoLinkWidth = (negoLinkWidth & 0x3F00000) >> 20;
					// Bits 20 to 25 hold the negotiated width. A read of 0x00400000 gives 4, and
					// with a port width of 8 the entry reports 4 lanes up and 4 unused.
					numUnUsed = portWidth - negoLinkWidth;
					numUp = negoLinkWidth;
					PdeLaneStatusObj laneStatus = new PdeLaneStatusObj();
					laneStatus.setPortNum(portNum);
					laneStatus.setNumLanesUp(numUp);
					laneStatus.setNumUnused(numUnUsed);
					statusList.add(laneStatus);
				}
			 }
	    }
		
		return statusList;
	}

	public int getPortConfigInt()
	{
		return portConfigInt;
	}
	
	public void constructPortWidthMap(PdeDevice.PdeDeviceTypes deviceNum, PdePortConfig.PecSiriusPortConfig portConfigInt) throws PdeUnknownPortConfigException
	{
		this.portConfigInt = portConfigInt.ordinal();
		// The key is the device id in lowercase hex, a colon, and the config ordinal; device id
		// 0x8696 with ordinal 3 gives "8696:3".
		String key = Integer.toHexString(deviceNum.getDeviceId()) + ":" + portConfigInt.ordinal();
		portConfigArr = (PdePortConfigObj[]) PdeMgrFactory.getInstance().getPortCfgMgr().getObjectByKey(key);
		// A missing or empty layout throws before the map is changed.
		if ((portConfigArr == null) || (portConfigArr.length == 0))
		{
			throw new PdeUnknownPortConfigException("Unknown port config {"+portConfigInt.ordinal()+"} for this device");
		}
		//Record the width of each configured port
		for (int i = 0; i < portConfigArr.length; i++)
		{
			devPortWidthMap.put(portConfigArr[i].getPortNum(), portConfigArr[i].getWidth());
		}
		return;
	}
	
	
	

}
