package pde.device.lib;

import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;

import pde.Constants;
import pde.remote.lib.PdeRemDefines;
import pde.remote.lib.PdeRemLib;
import pde.utilities.PdeAPIErrorReturnedException;
import pde.utilities.PdeCommons;
import pde.utilities.PdeRegisterAccessException;
import pde.utilities.PdeUnknownDeviceException;

public class PdeCapella2RemDevice extends PdeDraco2RemDevice
{
	/**
	 * Whether global fabric mode strap is enabled
	 */
	private boolean fabricModeStrap = false;
	
	public boolean isFabricModeStrap()
	{
		return fabricModeStrap;
	}
	
	public void setFabricModeStrap(boolean strapSetting) 
	{
		fabricModeStrap = strapSetting;
	}
	
	public PdeCapella2RemDevice(int handle, PdeDeviceKey key, PdeRemLib rServer)
			throws UnknownHostException, RemoteException 
	{
		super(handle, key, rServer);
	}
	
	@Override
	protected int[] buildEepromImage(int csrByteCnt, int shmByteCnt, long byteSize) throws PdeUnknownDeviceException 
	{
		// Param defines
		int[] header = device.getEepromHeader();
		// -1 never matches a page from bits 17-22, so the first register always emits a page
		// switch record.
		final long PAGE_ZERO = -1;
		long lastPage = PAGE_ZERO;
		
		int headerSize = 4;
		int dataSize = 4;		
		
		// Auto-detect mode
		if (IDeviceAccess.PdeEepromMode.getEepromMode(header[1]) == IDeviceAccess.PdeEepromMode.SWITCH_MODE)
			return super.buildEepromImage(csrByteCnt, shmByteCnt, byteSize);
		
		int memIndex = 0;
		
		// 4 Byte Boundary
		if (byteSize % 4 != 0)
			byteSize = (byteSize / 4 + 1) * 4;
		
		// Set memory size
		byteSize = (byteSize + csrByteCnt + 2);
		int[] memImage = new int[(int) byteSize];
		
		// Copy header
		for (int i = 0; i < header.length; ++i)
		{
			memImage[i] = (header[i] & 0xff);
			++memIndex;
		}
		
		// Register records start after the 4-byte header whatever the header length was.
		memIndex = headerSize;
		
		Constants.LOGGER.info ("Num registers :: " + device.getEeppromPdeDevRegisterList().size());
		
		for (PdeDevRegister reg : device.getEeppromPdeDevRegisterList()) 
		{
			String outString_1 = "";
			String outString_2 = "";
		    long regOffset = reg.getAbsoluteAddress();
	        Constants.LOGGER.info (" REG OFFSET = " + Long.toHexString(regOffset));
		    // Page number is held in bits 17-22 of the address
		    long page = (regOffset & 0x7e0000L) >>> 17;
		    Constants.LOGGER.info ("0x26C value = " + Long.toHexString(page));
		    
		    // Each page change writes a 6-byte record, two address bytes then four data bytes,
		    // before the register's own record.
		    if (page != lastPage) // Switch to new page. Send page address
		    {
		        memImage[memIndex++] = 0x9B;
		        memImage[memIndex++] = 0x00;
		        long value = (regOffset & 0x7e0000L) >>> 17;
		        Constants.LOGGER.info ("0x26C value = " + Long.toHexString(value));
		        // Only the low byte of the page value is stored; 6 bits always fit.
		        memImage[memIndex] = (int) (value & 0x000000FF);
		        memImage[memIndex + 1] = 0x06;
                memImage[memIndex + 2] = 0x20;
                memImage[memIndex + 3] = 0x00;
                
		        memIndex += dataSize;
		        int i = memIndex - 1;
                outString_1 = String.format("FIRST : %02X %02X - %02X %02X %02X %02X ", 
                        memImage[i - 5] & 0xFF, memImage[i - 4] & 0xFF,
                        memImage[i - 3] & 0xFF, memImage[i - 2] & 0xFF, memImage[i - 1] & 0xFF, memImage[i - 0] & 0xFF);
                
                Constants.LOGGER.info(outString_1);
                
		        lastPage = page;
		    }
		    
			long configRegAddr = PdeDeviceUtil.GetEepromAddressForCsrAddr(device.getKey(), reg.getAbsoluteAddress(), reg.isStationRegister(), true);

			// Each register record is a 2-byte little-endian EEPROM address followed by 4 value
			// bytes, least significant first.
			memImage[memIndex++] 		= (int)(configRegAddr & 0xFF);
			memImage[memIndex++] 		= (int)(configRegAddr >>> 8);			
			long value = reg.getValue();			
			memImage[memIndex] 			= (int)(value & 0xFF);
			memImage[memIndex + 1] 		= (int)((value >>> 8) & 0xFF);
			memImage[memIndex + 2] 		= (int)((value >>> 16) & 0xFF);
			memImage[memIndex + 3] 		= (int)((value >>> 24) & 0xFF);		
			
			memIndex += dataSize;
			
			int i = memIndex - 1;
			outString_2 = String.format("NEXT  : %02X %02X - %02X %02X %02X %02X ", 
					memImage[i - 5] & 0xFF, memImage[i - 4] & 0xFF,
					memImage[i - 3] & 0xFF, memImage[i - 2] & 0xFF, memImage[i - 1] & 0xFF, memImage[i - 0] & 0xFF);
			
			Constants.LOGGER.info(outString_2);
		}			

		// Set size in bytes excluding size byte count
		int count = (memIndex - headerSize);
		memImage[2] = (count & 0xff);
		memImage[3] = (count >>> 8) & 0xFF;

		// Pads the image length up to a multiple of 4, e.g. 22 becomes 24.
		memIndex = (int)Math.ceil((double)memIndex / 4) * 4;

		// Copy to actual block size
		memImage = Arrays.copyOf(memImage, memIndex);
		
		StringBuffer buf = new StringBuffer();
		
        for (int i = 0; i < memImage.length; i++) 
        {
            buf.append (String.format(" %02X", memImage[i] & 0xFF));
        }
        
        Constants.LOGGER.info("MEM IMAGE :: " + buf.toString());
		
		return memImage;
	}	
	
	@Override
	public void 
		checkNTStatus() throws PdeRegisterAccessException, 
									DeviceProxyException, 
									RemoteException 
	{
		// Check Fabric-mode strap
		int STRAP_CONFIG_REGISTER = 0x464;
		int FABRIC_MODE_MASK = 0x8000;
		int FABRIC_MODE_SHIFT = 15;
		int MAX_PORTS_STN = 4;
		
		long regValue = 0;

		try 
		{
			// A RemoteException is logged only, leaving regValue 0 so fabric mode reads as off.
			regValue = remoteServer.memRead (devHandle, STRAP_CONFIG_REGISTER);
		} 
		catch (PdeAPIErrorReturnedException e) 
		{
	        Constants.LOGGER.log(Level.SEVERE, "AltairRemDevice:writeEeprom failed.", e);

	        throw new PdeRegisterAccessException(deviceKey.getPciDeviceId(), STRAP_CONFIG_REGISTER, "Memory mapped read failed.");
		}
		catch (RemoteException e)
		{
            Constants.LOGGER.log(Level.SEVERE,"Remote Error",e);
		}
		
		// Bit 15 of the strap register, e.g. 0x8000 gives 1.
		regValue = (regValue & FABRIC_MODE_MASK) >>> FABRIC_MODE_SHIFT;
		
		fabricModeStrap = (regValue == 1);
		
		// Fabric mode strap has to be checked before non-transparent mode.
		if (! fabricModeStrap)
		{
			// Call parent routine for single-host cases.
			super.checkNTStatus();				
		}
		else
		{
			activeMgmtPortEnabled = true;	// Always true for Capella fabric mode.			
			
			nonMgmtPortNumbers = new ArrayList<Integer>();
			// Get all ports other than the management port.
			for (int port = 0; port < getNumStations() * MAX_PORTS_STN; ++port)
			{
				if (port != activeMgmtPort)
					nonMgmtPortNumbers.add(port);
			}			
			
			// Now get properties of non-mgmt ports.
			getNonMgmtPortProperties();
		}
	}

	@Override
	public ArrayList<Integer> 
		getActivePortNumbers ( )
	{
		ArrayList<Integer> activePortNumberList = new ArrayList<Integer>();
		boolean isGep = false;
		boolean mgmtPortPresent = false;
		
		// Without a device, the link port is taken as the family's NT port plus one.
		int NTVirtualPort = this.device == null ?
				PdeDeviceUtil.GetNTPort (deviceKey.getDeviceFamily()) : 
				this.device.getNTVirtualPort();
		
		int NTLinkPort = this.device == null ?
				NTVirtualPort + 1 : 
				this.device.getNTLinkPort();

		for ( PdePortInfo portInfo : portInfoMap.values())
		{
			int portNumber =  portInfo.getPortNumber();
			
			// In fabric mode on this device, all device ports are included.
			if (isFabricModeStrap() && this.getKey().getPciDeviceId() == 4105)
				isGep = true;			

			// Skip the NT link port; it is added after the loop
			if (portNumber == NTLinkPort)
			{
				continue;	
			}
			
			// Skip port 61; it is added after the loop when NT1 is enabled
			if(portNumber==61)
			{
			    continue;
			}
			
			//NT Upstream port is visible
			if ( activeMgmtPortEnabled && portNumber == activeMgmtPort)
			{
				mgmtPortPresent = true;
			}
			
			if ( portInfo.getPortType() ==  PdeRemDefines.PORT_TYPE.PLX_NON_TRANS )
			{
				//If NtbEntry not present, no point in adding NT port to the active port list
				if ( ! ntEnabled  && !IsNT1Enabled() )
				{	
					//If it is a DMA function under NT device,add the first port of respective station which is '0' in our case
	                if(device.getKey().getPciFunction()>=PdeCommons.PLX_FUNCTIONS.DMA.ordinal()) 
	                {
	                    // DMA functions or higher report port 0 instead of the NT port.
	                    activePortNumberList.add(0);
	                    continue;
	                }

	                //If it is a NT device,add the virtual port of respective station which is '0'in our case
	                //If it is a MPT device, add the first port of respective station which is '0' in our case 
	                if (this.device.getKey().getNTPortType() != PdeDevice.PdeNtPortType.PORT_MPT && this.device.getKey().getNTPortType() != PdeDevice.PdeNtPortType.PORT_MPT_NO_SES) {
	                    activePortNumberList.add(portInfo.getPortNumber());
	                } else {
	                    activePortNumberList.add(0);
	                }	               
				}
				else
				{	
					//If an NT entry is present, add the corresponding NT virtual port to active port list
					if (ntEnabled)
					{
					    // Ports 62 and 60 are the NT virtual ports for NT0 and NT1.
					    activePortNumberList.add(62);
					}
					if(IsNT1Enabled())
					{
					    activePortNumberList.add(60);
					}
				}					
			}
			else 
			{
				activePortNumberList.add(portInfo.getPortNumber()); 
			}
		}
		
		// Link ports are appended after the loop so they come after the per-port entries.
		if (ntEnabled)
		{
			activePortNumberList.add(NTLinkPort);
		}
		
		if (IsNT1Enabled())
		{
			activePortNumberList.add(61);
		}

		// Add the non-management ports if the management port is present.
		if (activeMgmtPortEnabled && mgmtPortPresent)
		{				
			for (int i = 0; i < nonMgmtPortNumbers.size(); ++i)
			{
				int port = nonMgmtPortNumbers.get(i);
				// Skips ports already listed so none appears twice.
				if (! activePortNumberList.contains(port))
					activePortNumberList.add(port);
			}
		}		
		
		if (isGep)
		{
			// Fabric mode on device 4105 adds every device port not yet listed.
			for (Integer portNum : device.getDevPortMap().keySet()) 
			{
				if (! activePortNumberList.contains(portNum))
					activePortNumberList.add(portNum);
			}
		}
		
		return activePortNumberList;
	}

	//NT link ports are named "Link0" and "Link1"
	@Override
	public ArrayList<String> 
		getActivePortNames (  ) 
	{
		// Builds names in the same order and under the same rules as getActivePortNumbers, so both
		// lists line up.
		ArrayList<String> activePortNameList = new ArrayList<String> ();
		boolean isGep = false;
		boolean mgmtPortPresent = false;
		
		int NTVirtualPort = this.device == null ?
				PdeDeviceUtil.GetNTPort (deviceKey.getDeviceFamily()) : 
				this.device.getNTVirtualPort();
		
		int NTLinkPort = this.device == null ?
				NTVirtualPort + 1 : 
				this.device.getNTLinkPort();
				
		for ( PdePortInfo portInfo : portInfoMap.values())
		{			
			int portNumber = portInfo.getPortNumber(); 
			
			// In fabric mode on this device, all device ports are included.
			if (isFabricModeStrap() && this.getKey().getPciDeviceId() == 4105)
				isGep = true;			
			
			// Skip the NT link port; it is added after the loop
			if (portNumber == NTLinkPort)
			{
				continue;	
			}
			
			// Skip port 61; it is added after the loop when NT1 is enabled
			if(portNumber==61)
			{
			    continue;
			}
			
			//NT Upstream port is visible
			if (activeMgmtPortEnabled && portNumber == activeMgmtPort)
			{
				mgmtPortPresent = true;
			}
			
			if ( portInfo.getPortType() ==  PdeRemDefines.PORT_TYPE.PLX_NON_TRANS )
			{
				//If NtbEntry not present, no point in adding NT port to the active port list
				if ( ! ntEnabled && !IsNT1Enabled() )
				{	
	                if(portNumber==25 && this.getKey().getPciDeviceId() == 4105) 
	                {
	                    activePortNameList.add(getPortName(portNumber));
	                }
	                else{
	                    activePortNameList.add(portNumber+"");
	                }
				}
				else
				{	
					//If an NT entry is present, add virtual port to active port list
					if (ntEnabled)
						activePortNameList.add("NT-Virtual");
					if(IsNT1Enabled())
						activePortNameList.add("NT-Virtual");
				}					
			}
			else 
			{
				if(portNumber==24 || portNumber==25)
				{
				    activePortNameList.add(getPortName(portNumber));
				}
				else
				{
	                activePortNameList.add(getPortName(portNumber));
				}
			}
		}
		
		if (ntEnabled)
		{
			activePortNameList.add("Link0");
		}
		
		if (IsNT1Enabled())
		{
			activePortNameList.add("Link1");
		}
		
		// Add the non-management ports if the management port is present.
		if (activeMgmtPortEnabled && mgmtPortPresent)
		{	
			for (int i = 0; i < nonMgmtPortNumbers.size(); ++i)	
			{
				// Compared as plain numbers, which differs from getPortName output when that is
				// not a bare number.
				String portname = nonMgmtPortNumbers.get(i) + "";
				if (! activePortNameList.contains(portname))
					activePortNameList.add (portname);
			}
		}
		
		if (isGep)
		{
			for (Map.Entry<Integer, PdeDevPort> portEntry : device.getDevPortMap().entrySet()) 
			{
				String portName = getPortName(portEntry.getKey());
				if (! activePortNameList.contains(portName))
					activePortNameList.add(portName);
			}
		}
		
		return activePortNameList;
	}
	
}
