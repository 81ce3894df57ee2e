/*
 * Builds and queries a two-way mapping between EEPROM addresses and CSR addresses for one device.
 * Callers first register per-port EEPROM and CSR ranges with AddEepormInfo and AddCsrInfo. They
 * then call BuildMapsFromPortInfo, which expands each range pair into per-address entries and
 * writes a .map log under buildlog. Lookups return -1 for an unmapped address. Shadow addresses
 * live in a separate EEPROM-keyed map, and GetShadowAddress chains that map with the main ones.
 */
package pde.device.lib;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;

import pde.utilities.PdeCommons;
import pde.utilities.PdeDevAddressException;
import pde.utilities.PdeDevPortNotFoundException;

/**
 * This class keeps track of the mapping of EEPROM to CSR.
 */
public class PdeDevAddressMapper implements Serializable{

	private static final long serialVersionUID = -3431648551102542948L;
	
    /**
     * Every EEPROM address of every non-DMA port, PM ports included, maps to its CSR address here.
     */
    private HashMap<Long, Long> eepromToCsrMap;
	/**
	 * Holds only DWORD-aligned CSR addresses of non-PM ports, so some EEPROM entries have no
	 * reverse entry.
	 */
	private HashMap<Long, Long> csrToEepromMap;
    /**
     * Keyed by EEPROM address; each value is the shadow EEPROM address given to
     * AddShadowAddresses.
     */
    private HashMap<Long, Long> registerShadowMap;
    private PdeDeviceKey DeviceKey;    
  	/**
  	 * Keyed by port name, so attributes sharing a Name share one entry and one pair of range
  	 * lists.
  	 */
  	private HashMap<String, PdeDevPortInfo> portInfoList ;
  	private long eepromChecksumAddr;
  	/**
  	 * Both base addresses hold -1 until a PM port or shadow address is seen, then the lowest one
  	 * seen.
  	 */
  	private long eepromPmRegBaseAddr;
  	private long eepromShadowRegBaseAddr;
    
    /**
     * @category INNER_CLASS
     */
    public class PdeAddrRange implements Serializable {
    	/**
    	 * Inner rather than static, so each range holds a reference to its mapper, and that mapper
    	 * is serialized along with it.
    	 */
    	public PdeAddrRange(int High,int Low){
      		RangeHigh = High;
      		RangeLow = Low;
      	}
      	public int RangeHigh;
      	public int RangeLow;
      	/**
      	 * High minus Low, one less than the number of addresses covered, because the build loops
      	 * run through High inclusive; for example, 0x10..0x13 gives 3.
      	 */
      	public int getRange(){
         	return RangeHigh-RangeLow;  	   
      	}           
    }  
	
    public PdeDevAddressMapper(PdeDeviceKey Key) {
		DeviceKey = Key;
		eepromToCsrMap = new HashMap<Long, Long>();
		csrToEepromMap = new HashMap<Long, Long>();
		registerShadowMap = new HashMap<Long, Long>();
		portInfoList = new HashMap<String, PdeDevPortInfo>();
		eepromPmRegBaseAddr = -1;
	    eepromShadowRegBaseAddr = -1;
	}
    
    /**
     * The maps are copied into new HashMaps, but the PdeDevPortInfo values are the same objects,
     * so adding ranges to an existing port through either mapper changes both.
     */
    public PdeDevAddressMapper(PdeDevAddressMapper map){		
    	DeviceKey = new PdeDeviceKey(map.DeviceKey);		
    	eepromToCsrMap = new HashMap<Long, Long>(map.eepromToCsrMap);
    	csrToEepromMap = new HashMap<Long, Long>(map.csrToEepromMap);
    	registerShadowMap = new HashMap<Long, Long>(map.registerShadowMap);
		portInfoList = new HashMap<String, PdeDevPortInfo>(map.portInfoList);
		eepromChecksumAddr = map.eepromChecksumAddr;
		eepromPmRegBaseAddr = map.eepromPmRegBaseAddr;
		eepromShadowRegBaseAddr = map.eepromShadowRegBaseAddr;
    }
    /**
     * @throws Exception 
     */
    public void BuildMapsFromPortInfo() throws Exception{

		// The log is opened before any mapping and named from the key's device id and revision in
		// hex; FileWriter throws if the buildlog directory does not exist.
		Writer out = new BufferedWriter(new FileWriter("buildlog" + PdeCommons.SLASH + Integer.toHexString(DeviceKey.plxDeviceKey.DeviceId)+
				Integer.toHexString(DeviceKey.plxDeviceKey.Revision) + ".map"));
		
		long CsrAddr = -1;
		long EepAddr = -1;
		// The PM base is reset so it is recomputed from the current ports, but the maps are not
		// cleared, so a second build fails on the first address already present.
		eepromPmRegBaseAddr = -1;
		for (PdeDevPortInfo pi:portInfoList.values()){
			// Skip the DMA port
			if(pi.Attributes.Name.contains("DMA")) continue;
			// Each non-DMA port needs at least one EEPROM range; the PM base becomes the lowest
			// first-range start across PM ports.
			long baseAddr = pi.EepromRangeList.get(0).RangeLow;
			if(pi.Attributes.PmPort){
				if(eepromPmRegBaseAddr == -1){
					eepromPmRegBaseAddr = baseAddr;
				}else if(eepromPmRegBaseAddr > baseAddr){
					eepromPmRegBaseAddr = baseAddr;
				}
			}
			
			for(int Index = 0; Index< pi.EepromRangeList.size();Index++){
				try{
					// Ranges pair by index, so CsrRangeList must be at least as long as
					// EepromRangeList; a shorter list throws here and is logged like a mapping
					// error.
					PdeAddrRange CsrRange = pi.CsrRangeList.get(Index);
					PdeAddrRange EepRange = pi.EepromRangeList.get(Index);
					
					// make sure the general structure of the ranges are the same
					if(CsrRange.getRange()/4 != EepRange.getRange()){
						String msg = String.format("CSR to EEPROM mapping range doesn't match." +  PdeCommons.NEWLINE + 
						                           "CSR Range: %08x EEPROM Range %08x " + PdeCommons.NEWLINE ,CsrRange.getRange(), EepRange.getRange() );
						throw new PdeDevAddressException(msg);
					}

					for(int Offset = 0; Offset<=EepRange.getRange();Offset++){					
						EepAddr = EepRange.RangeLow + Offset;
						// Example: EEPROM 0x10..0x13 with CSR low 0x100 and port Offset 0x2000
						// gives 0x10->0x2100, 0x11->0x2104, and so on up to 0x13->0x210C.
						CsrAddr = CsrRange.RangeLow + 4*Offset+pi.Attributes.Offset;
						// A duplicate EEPROM address across ports or ranges aborts the build.
						if(eepromToCsrMap.containsKey(EepAddr)){
							String msg = String.format("Address mappped multiple times." +  PdeCommons.NEWLINE + 
							                           "EEPROM Address: %08X" + PdeCommons.NEWLINE ,EepAddr);
							throw new PdeDevAddressException(msg);
						}
						
						eepromToCsrMap.put(EepAddr, CsrAddr);
					}				
					
					// only non-PM ports are mapped in both directions
					if(!pi.Attributes.PmPort){
						// Now map the other direction (CSR -> EEPROM)
						for(int Offset = 0; Offset<=CsrRange.getRange();Offset+=4){ //note only the DWORD aligned
							CsrAddr = CsrRange.RangeLow + Offset + pi.Attributes.Offset;
							// Offset/4 inverts the forward step, so in the example above CSR
							// 0x2104 maps back to EEPROM 0x11.
							EepAddr = EepRange.RangeLow + Offset/4;
							if(csrToEepromMap.containsKey(CsrAddr)){
								String msg = String.format("Address mappped multiple times." +  PdeCommons.NEWLINE + 
              	                           "CSR Address: %08X" + PdeCommons.NEWLINE ,CsrAddr);
								throw new PdeDevAddressException(msg);
							}
							csrToEepromMap.put(CsrAddr, EepAddr);
						}
					}				
				} catch( Exception e ) {
					// Logs the message and the last addresses tried, closes the log and rethrows,
					// so a failed build leaves a partial log and partly filled maps.
					out.write(e.getMessage());
					out.write(PdeCommons.NEWLINE);
					out.write(String.format("Error mapping: %04X\t-->\t%08X", EepAddr, CsrAddr));
					out.close();
					throw e;
				}
			}
		}
		
		// Dumps both directions, each row marked by whether the opposite map agrees.
		DumpMapToStream(out,eepromToCsrMap,"EEP-ADDR",csrToEepromMap,"CRS-ADDR");
		DumpMapToStream(out,csrToEepromMap,"CRS-ADDR",eepromToCsrMap,"EEP-ADDR");
		out.close();		
	}
    
	private void DumpMapToStream(Writer tw, HashMap<Long, Long> eepromToCsrMap2,
			String title1, HashMap<Long, Long> csrToEepromMap2, String title2) throws IOException {
		long CsrAddr=-1;
		long EepAddr=-1;
		// The first map supplies the rows; the second is only consulted to mark each row.
		tw.write(String.format("%-8s  %-8s  %-8s  %-8s", "Missing", title1, "----->", title2)); tw.write("\r\n");
		for (Iterator<Long> mapItr = eepromToCsrMap2.keySet().iterator();mapItr.hasNext();){
			Long key = mapItr.next();
			EepAddr=key;
			CsrAddr = eepromToCsrMap2.get(key);
			String EepOnly = "";
			// The marker is 'in 2 ' when the second map has no entry for the target, DIFF when it
			// maps the target to another address, and blanks when the two agree.
			if(!csrToEepromMap2.containsKey(CsrAddr))
				EepOnly = "in 2 ";
			else
				if(csrToEepromMap2.get(CsrAddr) != EepAddr)
					EepOnly = "DIFF";
				else
					EepOnly = "      ";					
			tw.write(String.format("%8s  %08x  %s  %08X",EepOnly,EepAddr,"----->",CsrAddr)); tw.write("\r\n");			
		}
		// Each section ends with the checksum address, which is 0 unless setCheckSumAddress was
		// called.
		tw.write(String.format("%s  %08x  %s  %s","    *   ", getCheckSumAddress(),"----->", "CHECKSUM")); tw.write("\r\n");
	}

	
	/**
	 * Creates the port entry on first use and appends the range; the Attr is stored only the first
	 * time its Name is seen, and later Attr objects with that Name are ignored.
	 */
	public void AddEepormInfo(PdePortAttributes Attr,int RangeHigh,int RangeLow){
		PdeDevPortInfo Pinfo = null;
		if(portInfoList.containsKey(Attr.Name))
			Pinfo = portInfoList.get(Attr.Name);
		else
			Pinfo = new PdeDevPortInfo(Attr);
		
		Pinfo.EepromRangeList.add(new PdeAddrRange(RangeHigh,RangeLow));
		portInfoList.put(Attr.Name,Pinfo);					
	}
	
	public void AddCsrInfo(PdePortAttributes Attr,int RangeHigh,int RangeLow){
		PdeDevPortInfo Pinfo = null;
		if(portInfoList.containsKey(Attr.Name))
			Pinfo = portInfoList.get(Attr.Name);
		else
			Pinfo = new PdeDevPortInfo(Attr);	
		Pinfo.CsrRangeList.add(new PdeAddrRange(RangeHigh,RangeLow));
		portInfoList.put(Attr.Name,Pinfo);
	}
	
	/**
	 * addr1 is the key GetShadowEepromAddr looks up and addr2 is its shadow; a repeated addr1
	 * replaces its shadow, but the base keeps the lowest addr2 ever given.
	 */
	public void AddShadowAddresses( long addr1, long addr2){
		registerShadowMap.put(addr1, addr2);	
		// update the shadow register base address
		if(eepromShadowRegBaseAddr == -1){
			eepromShadowRegBaseAddr = addr2;
		}else {
			if(eepromShadowRegBaseAddr > addr2)
				eepromShadowRegBaseAddr = addr2;
		}
	}
	
	/**
	 * Chains CSR to EEPROM, EEPROM to shadow, and, when retEepromAddr is false, shadow back to
	 * CSR; it returns -1 at any missing step, so PM-port CSR addresses, which have no reverse
	 * entry, never resolve.
	 */
	public long GetShadowAddress(long csrAddr, boolean retEepromAddr){
		long shadowAddr = -1;
		long eepromAddr = GetEepromAddress(csrAddr);
		if(eepromAddr != -1){
			long shadowEerpomAddr = GetShadowEepromAddr(eepromAddr);
			if(shadowEerpomAddr != -1)
				if(retEepromAddr)
					shadowAddr = shadowEerpomAddr;
				else
					shadowAddr = GetCsrAddress(shadowEerpomAddr);
		}
		return shadowAddr;
	}
	
	public long GetShadowEepromAddr(long eepromAddr){
		long shadowEerpomAddr = -1;
			if(registerShadowMap.containsKey(eepromAddr)){
				shadowEerpomAddr = registerShadowMap.get(eepromAddr);
			}
		return shadowEerpomAddr;
	}


	public long GetCsrAddress(long EepromAddress) { 
	    long Ret = -1;
		 if(eepromToCsrMap.containsKey(EepromAddress))
			Ret= eepromToCsrMap.get(EepromAddress);
		return Ret;
	}


	public long GetEepromAddress(long csrAddress) {
		long Ret = -1;
		if(csrToEepromMap.containsKey(csrAddress))
			Ret= csrToEepromMap.get(csrAddress);
		return Ret;
	}



	/**
	 * Scans ports in HashMap order, returns the first with that number, and throws when none
	 * matches.
	 */
	public String GetPortName(int PortNum) throws PdeDevPortNotFoundException {
		for(PdeDevPortInfo pi:portInfoList.values()){
			if(pi.Attributes.Number == PortNum)
				return pi.Attributes.Name;
		}
		throw new PdeDevPortNotFoundException(DeviceKey.getPciDeviceId(),PortNum);
	}


	public int GetPortForAbsoluteAddress(int CsrAddr) throws Exception {
		// TODO: Implement.
		throw new Exception("Function Not Implemented.");
	}

	public long getCheckSumAddress() {
		return eepromChecksumAddr;
	}

	public void setCheckSumAddress(int value) {
		eepromChecksumAddr = value;
	}

	public long getEepromPmRegBaseAddr() {
		return eepromPmRegBaseAddr;
	}

	public long getEepromShadowRegBaseAddr() {
		return eepromShadowRegBaseAddr;
	}

	/**
	 * Replaces the lowest-address value tracked by AddShadowAddresses; a later AddShadowAddresses
	 * call can still lower it.
	 */
	public void setEepromShadowRegBaseAddr(int value) {
		eepromShadowRegBaseAddr = value;
	}

	
	
	/**
	 * True when the CSR address has no reverse entry or its reverse entry is a different EEPROM
	 * address.
	 */
	public boolean EepromOnly(long csrAddr, int eepromAddr) {
		return !csrToEepromMap.containsKey(csrAddr) 
				|| csrToEepromMap.get(csrAddr) != eepromAddr;
	}
	

	/**
	 * Prints a sample value and one row in the dump's row format to standard output.
	 */
	public static void main(String[] args) throws Exception{
		int x = 0x7b;
		int EepAddr = 0x13; int CsrAddr =0x16;
		
		
			System.out.format("%08x%n", x);
			System.out.format("%8s  %08x  %s  %08X","EepOnly",EepAddr,"----->",CsrAddr);
		
		
	}
}
