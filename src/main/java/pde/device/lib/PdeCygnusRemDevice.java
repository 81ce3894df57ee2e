package pde.device.lib;

import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

import pde.Constants;
import pde.remote.lib.PdeRemDefines;
import pde.remote.lib.PdeRemLib;
import pde.utilities.PdeAPIErrorReturnedException;
import pde.utilities.PdeRegisterAccessException;
import pde.utilities.PdeUnknownDeviceException;
import pde.utilities.ShmDataBean;

/**
 * Provides access to devices of the Cygnus families.
 * 
 * @see pde.device.lib.PdeAltairRemDevice
 */
public class PdeCygnusRemDevice extends PdeAltairRemDevice
{
	public boolean isBaseMode() {
		return baseMode;
	}
	public void setBaseMode(boolean value) {
		baseMode = value;
	}
	
	// If true, no virtual channel or active management port set
	protected boolean baseMode = true;
	
	public int getActiveMgmtPort() {
		return activeMgmtPort;
	}
	public void setActiveMgmtPort(int value) {
		activeMgmtPort = value;
	}
	protected int activeMgmtPort = -1; // Internal Property: Active Mgmt Port Number
	
	
	/**
	 * Is Active Management Port Currently Enabled	
	 */
	
	public boolean isActiveMgmtPortEnabled() {
		return activeMgmtPortEnabled;
	}
	public void setActiveMgmtPortEnabled(boolean value) {
		activeMgmtPortEnabled = value;
	}
	protected boolean activeMgmtPortEnabled = false;
	/**
	 * Returns mapping of non virtual channel ports to their port info 
	 */
	public HashMap<Integer, PdePortInfo> getNonVSPortConfigMap() {
		return nonVSPortConfigMap;
	}
	public void setNonVSPortConfigMap(HashMap<Integer, PdePortInfo> value) {
		nonVSPortConfigMap = value;
	}
	protected HashMap<Integer, PdePortInfo> nonVSPortConfigMap;
	
	
	/**
	 * Returns a List of non virtual active management ports
	 */
	
	public ArrayList<Integer> getNonMgmtPortNumbers() {
		return nonMgmtPortNumbers;
	}
	public void setNonMgmtPortNumbers(ArrayList<Integer> value) {
		nonMgmtPortNumbers = value;
	}
	protected ArrayList<Integer> nonMgmtPortNumbers;
	
	
	/**
	 * Create an instance of the PdeDeviceProxy.
	 * @param dHandle Device or Mgmt port handle
	 * @param devInfo PDE device key with basic information about the device.
	 * @param rServer IPC Interface
	 * @throws UnknownHostException 
	 * @throws RemoteException
	 */
	public PdeCygnusRemDevice(int dHandle, PdeDeviceKey devInfo, PdeRemLib rServer) throws UnknownHostException, RemoteException
	{
		super(dHandle, devInfo, rServer);
	}
	
	/** 
	 * Clone PDE device proxy for stateless operations. 
	 * @return instance of PdeAltairRemDevice using the same device handle
	 */
	@Override
	public PdeDeviceProxy cloneProxy(){
		// The clone is built with the parent constructor, so it is a plain PdeAltairRemDevice
		// sharing this handle, key and server. The management port and virtual channel state of
		// this object are not carried over. Host and remote errors become unchecked exceptions, so
		// callers need not declare them.
		PdeDeviceProxy clone_Proxy ;
		try {
			//NOTE we use the constructor of the parent class
			clone_Proxy = new PdeAltairRemDevice(devHandle, deviceKey, remoteServer);
		} catch (UnknownHostException e) {
			Constants.LOGGER.log(Level.SEVERE, "Unkown host", e);
			throw new UnsupportedOperationException("Unexpected error occured. This case is yet not supported.",e);
		} catch (RemoteException e) {
			Constants.LOGGER.log(Level.SEVERE, "Remote Error", e);
			throw new UnsupportedOperationException("Unexpected error occured. This case is yet not supported.",e);
		}
		// Each clone is kept in cloneList.
		cloneList.add(clone_Proxy);
		return clone_Proxy;
	}
	/**
	 * @brief Verifies that the NT hardware resource is assigned or not. The base operation
	 * does not assign the NT resource.
	 * 
	 */
	@Override
	public void checkNTStatus() throws PdeRegisterAccessException, DeviceProxyException, RemoteException
	{
		// NT Enabled bit-mask for the PORT Configuration Register
		int NT_ENABLED_MASK     = 0x00002000;
		int NT_P2P_MASK         = 0x00004000;
		
		int NT_ENABLED_SHIFT    = 13;
		int NT_PORT_MASK    	= 0x00001F00;
		int NT_PORT_SHIFT		= 8;
		int NT_P2P_SHIFT		= 14;
		
		// PORT Configuration Register
		long offset			= 0x360;
		long regValue       = 0;
		// Bits 8-12 hold the NT port number and bit 13 the enable flag; e.g. 0x2900 means enabled
		// with port 9. If a RemoteException is only logged here, regValue stays 0 and no NT port
		// is set.
		try {
			// Get the port number that is assigned to the NT port
			regValue 		= remoteServer.memRead(devHandle, offset);
		} catch (PdeAPIErrorReturnedException e) {
			Constants.LOGGER.log(Level.SEVERE, "AltairRemDevice:writeEeprom failed.", e);
			throw new PdeRegisterAccessException(deviceKey.getPciDeviceId(),offset, "Memory mapped read failed.");
		} catch (RemoteException e) {
			Constants.LOGGER.log(Level.SEVERE, "Remote Error", e);
		}
		if (regValue != 0xFFFFFFFF)
		{
			long value         = (regValue & NT_ENABLED_MASK) >>> NT_ENABLED_SHIFT;
			if (value == 1 || value ==2) {
				int ntport = (int) (regValue & NT_PORT_MASK) >>> NT_PORT_SHIFT;
				setNTPort(ntport);
			} 
		}
		// Check whether NT P2P is enabled
		offset          = 0x350;
		// Bit 14 of register 0x350 is the NT P2P flag; this method only ever sets ntP2PEnabled to
		// true, never clears it.
		try {
			regValue 		= remoteServer.memRead(devHandle, offset);
		} catch (PdeAPIErrorReturnedException e) {
			Constants.LOGGER.log(Level.SEVERE, "AltairRemDevice:writeEeprom failed.", e);
			throw new PdeRegisterAccessException(deviceKey.getPciDeviceId(),0x360, "Memory mapped read failed.");
		} catch (RemoteException e) {
			Constants.LOGGER.log(Level.SEVERE, "Remote Error", e);
		}
		if (regValue != 0xFFFFFFFF)
		{
			long value         = (regValue & NT_P2P_MASK) >>> NT_P2P_SHIFT;
			if (value == 1) {
				ntP2PEnabled = true;
			} 
		}
		
	     /* check  if managment port is enabled */
		
		checkActiveMgmtPortStatus();
		// Both collections are recreated on every call, so afterwards they are never null and hold
		// no ports from an earlier check. getNonMgmtPortProperties appends to the fresh list. They
		// stay empty when NT is enabled or no management port is active.
		nonVSPortConfigMap = new HashMap<Integer ,PdePortInfo>();
		nonMgmtPortNumbers = new ArrayList<Integer>();
		if (activeMgmtPortEnabled && !ntEnabled) {
			 getNonMgmtPortProperties();
		 } 
		
		
	}
       
	 /**
	  * @comment This function must be called before NT enabled check
	  * for the device has been made.
	  * @throws RemoteException 
	  * @throws DeviceProxyException 
	 */
	public void checkActiveMgmtPortStatus() throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
		  
		  // MGM_PORT_CONTROL_REG layout: bit 5 enables the management port and bits 0-4 give its
		  // number; e.g. 0x25 means enabled, port 5.
		  int MGMT_PORT_MASK			    = 0x00000020;
		  int MGMT_PORT_NUM_MASK            = 0x0000001F;
		  
		  int MGMT_PORT_SHIFT		        = 5;
		  long MGM_PORT_CONTROL_REG			= 0x354;
		  long VS_ENABLE_REG				= 0x358;
		  long regValue = 0;
		  try {
				regValue 		= remoteServer.memRead(devHandle, MGM_PORT_CONTROL_REG);
			} catch (PdeAPIErrorReturnedException e) {
				Constants.LOGGER.log(Level.SEVERE, "AltairRemDevice:writeEeprom failed.", e);
				throw new PdeRegisterAccessException(deviceKey.getPciDeviceId(),0x360, "Memory mapped read failed.");
			} catch (RemoteException e) {
				Constants.LOGGER.log(Level.SEVERE, "Remote Error", e);
			}
		  
			Constants.LOGGER.info("REG VALUE at MGM_PORT_CONTROL_REG (offset 0x"+Long.toHexString(MGM_PORT_CONTROL_REG)+") = " + Long.toHexString(regValue));
			
		if (regValue != 0xFFFFFFFF)
		{
			Constants.LOGGER.info("MGMT_PORT_MASK = " + Integer.toHexString(MGMT_PORT_MASK));
			Constants.LOGGER.info("MGMT_PORT_SHIFT = " + Integer.toHexString(MGMT_PORT_SHIFT));
			Constants.LOGGER.info("(regValue & MGMT_PORT_MASK) >>> MGMT_PORT_SHIFT = " + Long.toHexString((regValue & MGMT_PORT_MASK) >>> MGMT_PORT_SHIFT));
			long value         = (regValue & MGMT_PORT_MASK) >>> MGMT_PORT_SHIFT;
			if (value == 1) {
				activeMgmtPortEnabled = true;
			}
			Constants.LOGGER.severe("activeMgmtPortEnabled = "+activeMgmtPortEnabled);
			// The port number is stored even when the enable bit is clear.
			activeMgmtPort = (int) (regValue & MGMT_PORT_NUM_MASK);
			
			if (activeMgmtPortEnabled) {
				regValue = 0;
				
				try {
					regValue 		= remoteServer.memRead(devHandle, VS_ENABLE_REG);
				} catch (PdeAPIErrorReturnedException e) {
					Constants.LOGGER.log(Level.SEVERE, "AltairRemDevice:writeEeprom failed.", e);
					throw new PdeRegisterAccessException(deviceKey.getPciDeviceId(),VS_ENABLE_REG, "Memory mapped read failed.");
				} catch (RemoteException e) {
					Constants.LOGGER.log(Level.SEVERE, "Remote Error", e);
				}
				// A VS_ENABLE_REG value of exactly 1 means no virtual channels, so the management
				// port state is reset to -1 and base mode. Any other value selects non-base mode,
				// including 0 after a logged RemoteException.
				if (regValue == 0x01) {
					// we have no virtual ports
					activeMgmtPortEnabled= false;
					activeMgmtPort = -1;
					baseMode = true;
				} else {
					baseMode = false;
				}
			} else {
				baseMode = false; /* has virtual ports */
			}
			Constants.LOGGER.severe("activeMgmtPortEnabled = "+activeMgmtPortEnabled+" , baseMode= "+baseMode);
			
		}
		
	}
	/**
	 * Gets the image of the PDE-specific register settings.
	 * @param shmData returns the shared memory boundaries 
	 * @return array with the values that shall be stored in the EEPROM
	 */
	@Override
	public int[] getEepromImage(ShmDataBean shmData) throws PdeUnknownDeviceException {
		// With fixed EEPROM addressing the result is an empty array and shmData is left untouched.
		int[] image = new int[0];

		if (device.isEepromHasVariableAddressing())
		{
			// synchronize register list and address mapping
			PdeDeviceProxy.SyncCsrToEepromDataBean syncData = new PdeDeviceProxy.SyncCsrToEepromDataBean(0,0L, 0);
			
			// The register list is synced and ordered before the address map fills syncData.
			// buildEepromImage then uses the CSR count, SHM count and address that this step
			// produced.
			syncEepromRegisterList();
			orderEepromRegisterList();
			syncCsrAddrToEepromAddrMap(syncData);
			// build EEPROM image
			image = buildEepromImage(syncData.getCsrByteCnt(), syncData.getShmByteCnt(), syncData.getEepromAddr());
			// determine SHM location
			if (syncData.getShmByteCnt() != 0)
			{
				// SHM starts after both headers and the CSR section; e.g. a 4-byte header and 20
				// CSR bytes give shmStart 28.
				shmData.shmStart = device.getEepromHeader().length; // previous header
				shmData.shmStart += syncData.getCsrByteCnt() + device.getEepromHeader().length; // this header
			}
			else
			{
				// Without SHM data, shmStart points at the end of the image.
				shmData.shmStart = image.length;
			}
			shmData.shmByteCntOut = syncData.getShmByteCnt();
		}
			
		return image;
	}
			
	/**
	 * Builds EEPROM image (depending on addressing mode)
	 * @param csrByteCnt size of the CSR header
	 * @param shmByteCnt size of the APP header
	 * @param byteSize size of the device EEPROM in bytes 
	 * @return array with the EEPROM image
	 */
	@Override
	protected int[] buildEepromImage(int csrByteCnt, int shmByteCnt, long byteSize) throws PdeUnknownDeviceException
	{
		boolean firstShm = true;
		int memIndex = 0;
		PdeDevice.PdeDeviceFamily family = getKey().getDeviceFamily();
		
		// byteSize is rounded up to a multiple of 4, e.g. 10 becomes 12. The image always has that
		// length, and unused bytes stay 0.
		if ((byteSize % 4) != 0) // round up to next dword
		{
			byteSize = ((byteSize/4)+1)*4;
		}
		
		int[] memImage = new int[(int)byteSize];
		
		// --- write header
		int[] header = device.getEepromHeader();
		
		// Image layout: the header bytes and a 2-byte CSR count come first. Each register below
		// the shared memory base then gets a 2-byte address and 4 data bytes. Before the first
		// register at or above the base, the 2-byte SHM count is written once, and from there on
		// only data follows. All counts and values are little-endian.
		for (int i = 0; i < header.length; i++)
		{
			memImage[i] = (header[i] & 0xFF); //remove any sign extension if char..
			memIndex ++;
		}
		
		// write byte size of csr-section
		if (family == PdeDevice.PdeDeviceFamily.Capella2DeviceFamily) family = PdeDevice.PdeDeviceFamily.CapellaDeviceFamily; // Capella 2 is handled like Capella 1 here
		// csr byte count low to high
		memImage[memIndex++] = (csrByteCnt) & 0xFF; // byteSize_low 
		memImage[memIndex++] = (csrByteCnt >>> 8)  & 0xFF; // byteSize_high              

		
		// --- write registers
		for (PdeDevRegister reg : device.getEeppromPdeDevRegisterList())
		{
			// write address of auto++ mode entries
			if (reg.getAbsoluteAddress() < device.getSharedMemoryBase())
			{
				// write dword address of the register
				long dwordAddr = PdeDeviceUtil.GetEepromAddressForCsrAddr(device.getKey(), reg.getAbsoluteAddress(), reg.isStationRegister(), false); //no byteSwap for auto++ mode
				// Only the low 16 bits of the dword address are kept.
				memImage[memIndex++] = (int)((dwordAddr) & 0xFF); // byteSize_low
				memImage[memIndex++] = (int)((dwordAddr >>> 8) & 0xFF); // byteSize_high
			}
			else if (firstShm)
			{
				// write SHM size between registers and shared memory (first occurrence only)
				memImage[memIndex++] = shmByteCnt & 0xFF; // byteSize_low
				// firstShm writes the SHM count once, so all registers at or above the base must
				// follow the lower ones in list order.
				memImage[memIndex++] = shmByteCnt >>> 8 & 0xFF; // byteSize_high
				firstShm = false;
			}
			// write data of the register

            long value = reg.getValue();
            // e.g. value 0x12345678 is stored as 78 56 34 12.
            memImage[memIndex++] = (int)((value) & 0xFF); // byte[0] = Least Significant
            memImage[memIndex++] = (int)((value >>> 8) & 0xFF); // byte[1]
            memImage[memIndex++] = (int)((value >>> 16) & 0xFF); // byte[2]
            memImage[memIndex++] = (int)((value >>> 24) & 0xFF); // byte[3] = Most Significant
		}
		
		return memImage;
	}
	
	/**
	 * Return list of active port numbers.
	 * Assumes CrossLink port is always connect to virtual port. 
	 * @return list of active port numbers.
	 */
	@Override
	public ArrayList<Integer> getActivePortNumbers()
	{
		// List order follows portInfoMap iteration order. The NT link port entry is skipped, and
		// each non-transparent entry becomes NTVirtualPort when ntEnabled. The link port is then
		// appended at the end.
		ArrayList<Integer> activePortNumberList = new ArrayList<Integer>();
		boolean mgmtPortPresent = false;
		// Must use values from the device being tested since we may get here prior to loading configuration
		// from session or other factors.
		int NTVirtualPort 	= device == null ? PdeDeviceUtil.GetNTPort(deviceKey.getDeviceFamily()) : device.getNTVirtualPort();
		// Without a loaded device the link port is taken as the virtual port plus one; e.g.
		// virtual 8 gives link 9.
		int NTLinkPort 	= device == null ? NTVirtualPort + 1 : device.getNTLinkPort();
		for(PdePortInfo portInfo : portInfoMap.values())
		{
			if( portInfo.getPortNumber() == NTLinkPort){
				/* we skip CrossLink port and instead add virtual i.e
				 * NT port as active.
				 */
				continue;
			}
			if(portInfo.getPortNumber() == activeMgmtPort) {
				mgmtPortPresent = true;
			}
			if (portInfo.getPortType() == PdeRemDefines.PORT_TYPE.PLX_NON_TRANS){
	            if (ntEnabled){
	            	// Add NT port if <ntEnabled> true .
	            	activePortNumberList.add(NTVirtualPort);
	            } 
				continue;
			}
			// if not NonTransparent port add port number
           activePortNumberList.add(portInfo.getPortNumber());
		}
		// if ntEnabled true add the CrossLink port as active
		if (ntEnabled) {
			activePortNumberList.add(NTLinkPort);
		}
		// Non-management ports are added only when the management port itself appears in
		// portInfoMap. Ports already listed are not repeated.
		if(activeMgmtPortEnabled && mgmtPortPresent) {
			for(int	i=0; i < nonMgmtPortNumbers.size(); i++) {
				int port = nonMgmtPortNumbers.get(i);
				if(!activePortNumberList.contains(port)) {
					activePortNumberList.add(port);
				}
			}
		} 
		return activePortNumberList;
	}
	
	@Override
	public ArrayList<String> getActivePortNames()
	{
		// Mirrors getActivePortNumbers but builds labels; the link port is labelled "Port: Link",
		// not by number.
		ArrayList<String> activePortNameList = new ArrayList<String>();
		boolean mgmtPortPresent = false;
		// Must use values from the device being tested since we may get here prior to loading configuration
		// from session or other factors.
		int NTVirtualPort 	= device == null ? PdeDeviceUtil.GetNTPort(deviceKey.getDeviceFamily()) : device.getNTVirtualPort();
		int NTLinkPort 	= device == null ? NTVirtualPort + 1 : device.getNTLinkPort();
		for(PdePortInfo portInfo : portInfoMap.values())
		{
			int portNumber = portInfo.getPortNumber();
			if( portNumber == NTLinkPort) {
				/* we skip CrossLink port and instead include NT-Virtual port as active */
				continue;
			}
			/* does the list of active port numbers include management port */
			if (portInfo.getPortNumber() == this.activeMgmtPort) 
				mgmtPortPresent = true;
			if (portInfo.getPortType() == PdeRemDefines.PORT_TYPE.PLX_NON_TRANS){
	            if (ntEnabled){
	            	// Add NT-Virtual port of <ntEnabled> true .
	            	activePortNameList.add("Port: " + portNumber + " (NT-Virtual)");
	            } 
				continue;
			}
			// if not NonTransparent port add port number
			activePortNameList.add("Port: " + portNumber);
		}
		// if ntEnabled true add the CrossLink port as active
		if (ntEnabled) {
			activePortNameList.add("Port: Link");
		}
		// if virtual channel enabled and managment port present
		if(activeMgmtPortEnabled && mgmtPortPresent) {
		   for(int	i=0; i < nonMgmtPortNumbers.size(); i++) {
			   String portname =  "Port: " + nonMgmtPortNumbers.get(i);
				// Duplicates are detected by the label text "Port: n".
				if(!activePortNameList.contains(portname)) {
					activePortNameList.add(portname);
				}
		   }
		} 
		return activePortNameList;
	}
	
	/**
	 * nonMgmtPortNumbers must be non-null; it is appended to, not cleared, so checkNTStatus
	 * supplies a fresh list first. nonVSPortConfigMap is rebuilt on every call.
	 */
	public void getNonMgmtPortProperties() throws PdeRegisterAccessException, DeviceProxyException, RemoteException{
		
		long regValue=0;
		long CLOCK_ENABLE_REGISTER = 0x314;
		try {
			regValue = remoteServer.memRead(devHandle, CLOCK_ENABLE_REGISTER);
		} catch (PdeAPIErrorReturnedException e) {
			Constants.LOGGER.log(Level.SEVERE, "AltairRemDevice:writeEeprom failed.", e);
			throw new PdeRegisterAccessException(deviceKey.getPciDeviceId(),0x360, "Memory mapped read failed.");
		} catch (RemoteException e) {
			Constants.LOGGER.log(Level.SEVERE, "Remote Error", e);
		}
		int mask = 0x00000001;
		// As there are only 24 ports in total we only check from Bit 0 to 23 in CLOCK_ENABLE_REGISTER
		for(int i=0; i<24; i++) {
			// Bit i stands for port i; e.g. 0x000005 marks ports 0 and 2, which are added unless
			// portInfoMap already holds them.
			long value = regValue  & (mask<<i);
			if (value !=0 ) {
			  // if bit is set then add to list of non virtual ports
			  if(!portInfoMap.containsKey(i)) {
				  // Add to list if not already present
				  nonMgmtPortNumbers.add(i);
			  }
			}
		}
		nonVSPortConfigMap = new HashMap<Integer, PdePortInfo>();
		for(int	i=0; i < nonMgmtPortNumbers.size(); i++) {
			PdePortInfo portInfo = new PdePortInfo(); // create a new port info object
			portInfo.setPortNumber(nonMgmtPortNumbers.get(i));
			// PCI Express capability (ID 0x10) in the port's 4 KB register space
			long offsetCap = getExtendedCapabilityOffset(portInfo.getPortNumber() * 4096, 16);
			// For example, port 3 is searched from offset 0x3000. Bits 20-23 of the capability's
			// first dword give the port type.
			regValue = readMmapRegisterDirect(offsetCap);
			// Get port type
			portInfo.setPortType(PdeRemDefines.PORT_TYPE.getPortType((int)(regValue >>> 20) & 0xF));
			
			// Get Max Payload Size
			regValue = readMmapRegisterDirect(offsetCap + 0x8);                     // Dev Caps Register
			// Encodings 0-5 map to 128 << n bytes, e.g. 2 gives 512; 6 and 7 leave the payload
			// size unset.
			int maxSize = (int)(regValue >>> 5) & 0x7;
			if (maxSize <= 5) { 
				portInfo.setMaxPayloadSize((int) (128.0 * Math.pow(2.0, maxSize)));
			}	
			// Max link width and speed
			
			regValue = readMmapRegisterDirect(offsetCap + 0xC);                     // Link Caps Register
			// Link Caps: bits 4-9 hold the max width and bits 0-3 the max speed.
			portInfo.setMaxLinkWidth((byte)((regValue >>> 4) & 0x3f));                 // Neg Link Width
			portInfo.setMaxLinkSpeed((byte)((regValue >>> 0) & 0xF));                  // Speed Field
			 
			
		    /* Get cur link width and speed */
			
			regValue = readMmapRegisterDirect(offsetCap + 0x10);  // Link Status Register
			// Link Status is the upper half of this dword, so width is bits 20-25 and speed bits
			// 16-19.
			portInfo.setLinkWidth((byte)((regValue >>> 20) & 0x3f));                 // Neg Link Width
			portInfo.setLinkSpeed((byte)((regValue >>> 16) & 0xF));  
			nonVSPortConfigMap.put(nonMgmtPortNumbers.get(i), portInfo);
			
		}
		
	}

}
