/*
 * Collects one port's attributes with its EEPROM and CSR ranges, filled by PdeDevAddressMapper.
 * BuildMapsFromPortInfo pairs the two lists by index, so their order matters.
 */
package pde.device.lib;

import java.io.Serializable;
import java.util.ArrayList;

public class PdeDevPortInfo implements Serializable {
    	public PdePortAttributes Attributes;
    	public ArrayList<PdeDevAddressMapper.PdeAddrRange> EepromRangeList;
    	public ArrayList<PdeDevAddressMapper.PdeAddrRange> CsrRangeList;
    	
    	public PdeDevPortInfo(PdePortAttributes Attr){
    		Attributes = Attr;
    		EepromRangeList = new ArrayList<PdeDevAddressMapper.PdeAddrRange>();
    		CsrRangeList = new ArrayList<PdeDevAddressMapper.PdeAddrRange>();	
    	}
    }
