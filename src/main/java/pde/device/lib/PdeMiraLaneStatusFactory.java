package pde.device.lib;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import pde.manager.PdeDeviceManager;
import pde.manager.PdeMgrFactory;
import pde.manager.PdePortConfigObj;
import pde.remote.lib.PdeRemDefines;
import pde.utilities.PdeRegisterAccessException;
import pde.utilities.PdeUnknownPortConfigException;

/**
 * Builds lane status per port from link width: lanes up is the current width, unused lanes are max
 * width minus current width.
 */
public class PdeMiraLaneStatusFactory extends PecQueryLaneStatusFactory
{
	protected ArrayList<PdeLaneStatusObj> statusList;
	protected HashMap<Integer,Integer> devPortWidthMap;
	protected PdePortConfigObj[] portConfigArr;
	private int portConfigInt = 0;
		
	public PdeMiraLaneStatusFactory()
	{
		this.statusList = new ArrayList<PdeLaneStatusObj>();
		this.devPortWidthMap = new HashMap<Integer,Integer>();
	}

	@Override
	public ArrayList<PdeLaneStatusObj> getLaneStatusFields(PdeDeviceKey deviceKey)
			throws DeviceProxyException, PdeRegisterAccessException, RemoteException 
	{
		/* Get all of port obj for the current device (from device key) */
		
		if(statusList!=null && statusList.size()>0) 
		{
			// The same list is reused and returned on each call, so an earlier result changes when
			// this is called again.
			statusList.clear();
		}
		
		
		PdeDeviceManager devMgr = PdeMgrFactory.getInstance().getDeviceManager();
		PdeDeviceProxy deviceProxy = devMgr.getDevice(deviceKey,PdeDevice.PdeDeviceAccessMode.REMOTE);
		TreeMap<Integer,PdePortInfo> portInfoMap = deviceProxy.getPortInfoMap();
		Iterator<Integer> portObjItr = portInfoMap.keySet().iterator();
		
		// Legacy adapter chip mode: report only the port of the device itself
		if(deviceProxy.getKey().getPlxKey().getChipMode()==PdeRemDefines.PLX_CHIP_MODE.PLX_CHIP_MODE_LEGACY_ADAPTER)
		{
			PdePortInfo p = deviceProxy.getPortInfo(deviceProxy.getKey().getDeviceHandle(),true);
			
			// Example: max width 8 and trained width 4 gives 4 up and 4 unused.
			int numUnUsed = p.getMaxLinkWidth() - p.getLinkWidth();
			int numUp = p.getLinkWidth();
			
			PdeLaneStatusObj f = new PdeLaneStatusObj();
			f.setPortNum(p.getPortNumber());
			f.setNumLanesUp(numUp);
			f.setNumUnused(numUnUsed);
			
			statusList.add(f);
		}
		else
		{
			//Port, of Current Device
			while(portObjItr.hasNext())
			{
				 int portNum = portObjItr.next();
			
				 /** Subordinate keys of the device **/
				 PdeDeviceKey[] subKeys = deviceKey.getSubordinateKeys();
				 
				 /** If the port info belongs to the device of the given key, use that key;
					 otherwise determine the matching subordinate key from the port info **/
				 PdePortInfo tmpPortInfo = portInfoMap.get(portNum);
				 
				 PdeDeviceKey tmpKey;
				 
				 // A port at the key's own bus, slot and function uses that key; any other port is
				 // matched to a subordinate key.
				 if(tmpPortInfo.getBus() == deviceKey.getPciBus() && tmpPortInfo.getFunction() == deviceKey.getPciFunction()
						&& tmpPortInfo.getSlot() == deviceKey.getPciSlot())
					 tmpKey = deviceKey;
				 else
					 tmpKey = PdeDeviceUtil.determineSubKey(tmpPortInfo, subKeys);
				 
				 // Fails with a NullPointerException if determineSubKey returns null.
				 PdePortInfo p = deviceProxy.getPortInfo(tmpKey.getDeviceHandle(),true);
				  

				  
				  /** OK for this port we have to find out unused lanes and lanes up **/
				 int numUnUsed = p.getMaxLinkWidth() - p.getLinkWidth();
				 int numUp = p.getLinkWidth();
				  
				 /** Assign lanes status field **/
				 PdeLaneStatusObj f = new PdeLaneStatusObj();
				 f.setPortNum(portNum);
				 f.setNumLanesUp(numUp);
				 f.setNumUnused(numUnUsed);
				  
				  //Add
				 statusList.add(f);

			}
		}
		
		
	  return statusList;	
	}
	
	public int GetPortConfigInt()
	{
		return portConfigInt;
	}
	
	/**
	 * Fills devPortWidthMap from the port config stored under "deviceIdHex:configOrdinal:station";
	 * throws when no entry or an empty one is found.
	 */
	public void ConstructPortWidthMap(PdeDevice.PdeDeviceTypes deviceNum, PdePortConfig.PecDenebPortConfig portConfigInt, byte station) throws PdeUnknownPortConfigException
	{
		// Saved before the lookup, so it changes even when the lookup then throws.
		this.portConfigInt = portConfigInt.ordinal();
		String key =  Integer.toHexString(deviceNum.getDeviceId())
								+":"+portConfigInt.ordinal()
								+":"+Byte.toString(station);
		portConfigArr = (PdePortConfigObj[]) PdeMgrFactory.getInstance().getPortCfgMgr().getObjectByKey(key);

		if(portConfigArr!=null && portConfigArr.length!=0)
		{
			for(int i=0;i<portConfigArr.length;i++)
			{
				// Entries are added without clearing, so widths from an earlier config stay for
				// ports the new config does not list.
				devPortWidthMap.put(portConfigArr[i].getPortNum(),portConfigArr[i].getWidth());
			}
		}
		else
		{
			throw new PdeUnknownPortConfigException("Unknown port config {"+portConfigInt.toString()+"} for this device");
		}
	}
}
