package pde.device.lib;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

import pde.Constants;
import pde.manager.PdeDeviceManager;
import pde.manager.PdeMgrFactory;
import pde.manager.PdePortConfigObj;
import pde.utilities.PdeRegisterAccessException;
import pde.utilities.PdeUnknownPortConfigException;
import pde.utilities.PdeUnsupportedException;

/**
 * Builds per-port lane status (lanes up and lanes unused) from link registers read directly
 * through the device's memory map. Call constructPortWidthMap first when the management-port or
 * base-mode path is taken, because that path reads port widths only from the map.
 */
public class PdeDracoLaneStatusFactory extends PecQueryLaneStatusFactory
{
	private int portConfigInt = 0;
	protected ArrayList<PdeLaneStatusObj> statusList;
	protected HashMap<Integer, Integer> devPortWidthMap;
	protected PdePortConfigObj[] portConfigArr;
	
    /**
	 * constructor 
	 */
	public PdeDracoLaneStatusFactory()
	{
		this.statusList = new ArrayList<PdeLaneStatusObj>();
		this.devPortWidthMap = new  HashMap<Integer, Integer>();		
	}
	
	
	/**
	 * Reads the link status of every port, gets the negotiated link width and the number of unused lanes, 
	 * and stores the status information into the member list, which is returned to the calling application
	 * to be displayed or processed in any way that is desired.
	 * 
	 * @param deviceKey PdeDeviceKey
	 * @return  ArrayList of PdeLaneStatusObj, sorted by port number
	 * @throws PdeUnsupportedException
	 * @throws PdeRegisterAccessException
	 * @throws DeviceProxyException
	 * @throws RemoteException
	 */
		@Override
		public ArrayList<PdeLaneStatusObj> getLaneStatusFields(PdeDeviceKey deviceKey)
		throws PdeUnsupportedException, PdeRegisterAccessException, DeviceProxyException, RemoteException
		{
			// The same list object is cleared and refilled on every call, so a list returned by an
			// earlier call changes under its holder.
			if (statusList != null && statusList.size()>0) { statusList.clear(); }

	    	PdeDeviceManager devMgr = PdeMgrFactory.getInstance().getDeviceManager();
	    	PdeDeviceProxy deviceProxy = devMgr.getDevice(deviceKey,PdeDevice.PdeDeviceAccessMode.REMOTE);
	    	
	    	// Both casts assume the remote proxy is a PdeCygnusRemDevice; any other proxy type
	    	// throws ClassCastException here.
	    	if (((PdeCygnusRemDevice)deviceProxy).isActiveMgmtPortEnabled() ||
	    			((PdeCygnusRemDevice)deviceProxy).isBaseMode()){
	    		// The iterator is taken before the null check below, so a null map would fail here
	    		// rather than being skipped.
	    		Iterator<Integer> portObjItr = devPortWidthMap.keySet().iterator();
	    		
	        	int memMapBaseAddr = 0;
	        	int portNum        = 0;
	        	int portWidth      = 0;
	        	int numUp          = 0;
	        	int numUnUsed      = 0;
				if (devPortWidthMap != null){
	        		
		    		while (portObjItr.hasNext())
		    		{ 
		    			portNum = portObjItr.next();
		    			portWidth = 0;
		    			
		    			if (devPortWidthMap.containsKey(portNum)){					
		    				portWidth = devPortWidthMap.get(portNum);						
		    			}    			
		    			// Ports configured with zero width are skipped, so they never appear in
		    			// the result.
		    			if (portWidth > 0){
		    			
		    				// Each port has a 4 KB register window, so port 3 starts at 3 * 4096 =
		    				// 12288 (0x3000).
		    				memMapBaseAddr   = ( portNum * 4096);
		    	        	
		    	        	//get linkColntrolRegAddr
		    	        	int linkControlRegAddr = memMapBaseAddr + LINK_STATUS_AND_CONTROL_REG_ADDR;
		    	        	int negoLinkWidth         = (int)deviceProxy.readMmapRegisterDirect(linkControlRegAddr);
		    	        	
		    	        	//obtain link width: bit 25:20 is the negotiated link width from link status/control
			        		negoLinkWidth = (negoLinkWidth & 0x3F00000) >> 20;

		    	        	// A link that trained narrower than configured reports the difference
		    	        	// as unused, for example configured 8, negotiated 4 gives 4 unused.
		    	        	// The value goes negative if the negotiated width exceeds the
		    	        	// configured one.
		    	        	numUnUsed  = portWidth - negoLinkWidth;
		    	        	numUp  = negoLinkWidth;

		    				PdeLaneStatusObj laneStatus = new PdeLaneStatusObj(); 
		    				laneStatus.setPortNum(portNum);
		    				laneStatus.setNumLanesUp(numUp);
		    				laneStatus.setNumUnused(numUnUsed);
		    				statusList.add(laneStatus);	    				
		    			}
		    		}	
		    	}
	    	}	    	
	    	else {

	        	int memMapBaseAddr = 0;
	        	int portNum        = 0;
	        	int portWidth      = 0;
	        	int numUp          = 0;
	        	int numUnUsed      = 0;
	        	
	        	// Without a port config, the maximum width comes from each port's link
	        	// capabilities register rather than from the map.
	        	ArrayList<Integer> portNumList = deviceProxy.getActivePortNumbersPci();
		    	
	        	for (int i = 0; i < portNumList.size(); i++){
	        		//get port number
	        		portNum = portNumList.get(i);	
	        		
	        		//get memMapBaseAddr
	        		memMapBaseAddr   = (portNum * 4096); 
	        		
	        		//get linkColntrolRegAddr
	        		int linkControlRegAddr = memMapBaseAddr + LINK_STATUS_AND_CONTROL_REG_ADDR;
	        		int negoLinkWidth         = (int)deviceProxy.readMmapRegisterDirect(linkControlRegAddr);

	        		//obtain link width: bit 25:20 is the negotiated link width from link status/control
	        		negoLinkWidth = (negoLinkWidth & 0x3F00000) >> 20;

	        		//get portWidth: bit 9:4 is the maximum lanes from link capabilities
	        		portWidth = (int)deviceProxy.readMmapRegisterDirect(memMapBaseAddr + LINK_CAPABILITY_REG_ADDR);
	        		// Masks bits 9:4; a capabilities value of 0x81 gives (0x80) >> 4 = 8 lanes.
	        		portWidth = (portWidth & 0x3F0) >> 4;

	        		numUnUsed = portWidth - negoLinkWidth;
	        		numUp = negoLinkWidth;
	
	        		PdeLaneStatusObj laneStatus = new PdeLaneStatusObj(); 
	        		laneStatus.setPortNum(portNum);
	        		laneStatus.setNumLanesUp(numUp);
	        		laneStatus.setNumUnused(numUnUsed);
	        		statusList.add(laneStatus);
	        	}
	    	}		   
	    	
	    	// Map iteration order is unspecified, so sorting is what guarantees the ascending port
	    	// order.
	    	Collections.sort(statusList, listComparator);	    		
	    	
			return statusList;
		
		}	
		
		private Comparator<PdeLaneStatusObj> listComparator = 
				new Comparator<PdeLaneStatusObj>(){
					@Override
					public int compare(PdeLaneStatusObj o1, PdeLaneStatusObj o2) {
						// Subtraction cannot overflow for port numbers, which are small
						// non-negative values.
						return o1.getPortNum() - o2.getPortNum();
					}			
		};
		
	
	
		public int GetPortConfigInt()
		{
			return this.portConfigInt;
		}
		
		
		/**
		 * Looks up the port layout for a device, configuration and station, then records each
		 * port's configured width. Entries are added without clearing the map, so widths from an
		 * earlier call stay unless the same port number is set again.
		 */
		public void constructPortWidthMap(PdeDevice.PdeDeviceTypes deviceNum, PdePortConfig.PecGenericPortConfig portConfigInt, byte station)
		throws PdeUnknownPortConfigException
		{
            // The ordinal is stored before the lookup, so it stays updated even when the lookup
            // throws.
            this.portConfigInt = portConfigInt.ordinal(); // save to getter
                                                            // method

            String key = Integer.toHexString(deviceNum.getDeviceId()) + ":"
            + portConfigInt.ordinal() + ":" + Byte.toString(station) ;
            this.portConfigArr = 
            		(PdePortConfigObj[])PdeMgrFactory.getInstance().getPortCfgMgr().getObjectByKey(key);
            
            // not able to find the port config;
            if ( ( this.portConfigArr == null ) || ( this.portConfigArr.length == 0) )
            {
                // An empty array is treated the same as a missing one, because a config with no
                // ports gives nothing to report.
                throw new PdeUnknownPortConfigException("Unknown port config {" + 
                        portConfigInt.toString() + "} for station " + Byte.valueOf(station).toString());
            }
                        
            // populate the device port width hashmap
            for (int i = 0; i < this.portConfigArr.length; i++)
            {
                this.devPortWidthMap.put(this.portConfigArr[i].getPortNum(), this.portConfigArr[i].getWidth());
                Constants.LOGGER.fine("PORT CONFIG :: " + this.portConfigArr[i].getPortNum() + ",  " + this.portConfigArr[i].getWidth());
            }
			
		}

	}
