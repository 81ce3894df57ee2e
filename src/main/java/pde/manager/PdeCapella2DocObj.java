/*
 * Turns an absolute register address of a device into a relative link to its documentation page,
 * named after the register offset. constructURL splits the address into a mode code and an offset,
 * picks a folder prefix by mode, and for modes with register lists lets processArrayRegisters swap
 * an array register's offset for the one stored after its marker. The lists are supplied through
 * the setters and must be set before an address of the matching mode is resolved.
 */
package pde.manager;

import java.io.Serializable;
import java.util.List;

import pde.Constants;
import pde.utilities.PdeCommons;

public class PdeCapella2DocObj extends PdeVegaDocObj implements Serializable
{		
	private List<String> dmaVfList;
	private List<String> gepType0List;
	private List<String> type1List;
	private List<String> twcHtype0List;
	
	private List<String> gepChipList;
	private List<String> gepStationList;

	private static final long serialVersionUID = 1L;

	public List<String> getDMAVfList() 
	{
		return dmaVfList;
	}

	public void setDMAVfList(List<String> value) 
	{
		this.dmaVfList = value;
	}

	public List<String> getGEPType0List() 
	{
		return gepType0List;
	}

	public void setGEPType0List(List<String> value) 
	{
		this.gepType0List = value;
	}

	public List<String> getType1List() 
	{
		return type1List;
	}
	
	public void setType1List(List<String> value) 
	{
		this.type1List = value;
	}

	public List<String> getTWCHType0List()
	{
		return twcHtype0List;
	}

	public void setTWCHType0List(List<String> value) 
	{
		this.twcHtype0List = value;
	}
	
	public List<String> getGepChipList()
	{
		return gepChipList;
	}

	public void setGepChipList(List<String> value) 
	{
		this.gepChipList = value;
	}
	
	public List<String> getGepStationList()
	{
		return gepStationList;
	}

	public void setGepStationList(List<String> value) 
	{
		this.gepStationList = value;
	}
		
	public String processArrayRegisters(List<String> value, String relativeAddrStr)
	{
		//Check if register is array.  If it is, we want to add "Array> " to the registers name since the prefix is prepended to our array register lists
		if (value.contains("Array> " + relativeAddrStr))
		{
			int pos = value.indexOf("Array> " + relativeAddrStr);
			pos++;  //The entry following the array marker holds the address to use
			relativeAddrStr = value.get(pos).replace("h", ""); //Strip the hex suffix
		}
		
		return relativeAddrStr;
	}
	
	public String constructURL(long absoluteAddr)
	{
		Constants.LOGGER.info("Absolute Addr: " + Long.toHexString(absoluteAddr));
		String url = "";
		long relativeAddr;
		long val;
		// Unlike the Atlas variant, the split point is 0x80000 and no page code is cleared, so
		// 0x3123 gives offset 0x123 and code 0x3.
		if (absoluteAddr < 0x80000L)
		{
			//This is PCIe mode
			relativeAddr = absoluteAddr & 0xfff;
			val = absoluteAddr & 0xff000;
		}
		else
		{
			//This is switch mode
			relativeAddr = absoluteAddr & 0xffff;
			val = absoluteAddr & 0xff0000;
		}
		
		// Upper-case hex without leading zeros, so offset 0x0ABC becomes "ABC", the form compared
		// against the "Array> " entries in the lists.
		String relativeAddrStr = Long.toHexString(relativeAddr).toUpperCase();
		
		val = val >> 12;     //Right shift by 12 to remove the relative address
		PdeGenericDocObj.Modes mode = PdeGenericDocObj.Modes.getMode(val);
		
		Constants.LOGGER.info("MODE = " + mode);
		switch (mode)
		{
			case GEP:
				relativeAddrStr = processArrayRegisters(gepType0List, relativeAddrStr.toUpperCase());
				url = url + "GEPT0";
				break;
			case C2NTLink:
				relativeAddrStr = processArrayRegisters(twcHtype0List, relativeAddrStr.toUpperCase());
				url = url + "TWCHT0";
				break;
			case GEPStn0:
			case GEPStn1:
			case GEPStn2:
			case GEPStn3:
			case GEPStn4:
			case GEPStn5:
				relativeAddrStr = processArrayRegisters(getGepStationList(), relativeAddrStr.toUpperCase());
				url = url + "GEPStation";
				break;
			case GEPChip:
				relativeAddrStr = processArrayRegisters(gepChipList, relativeAddrStr.toUpperCase());
				url = url + "GEPGlobalChip";
				break;
			case DMAVF0:
			case DMAVF1:
			case DMAVF2:
			case DMAVF3:
			case DMAVF4:
			case DMAVF5:
				relativeAddrStr = processArrayRegisters(dmaVfList, relativeAddrStr.toUpperCase());
				url = url + "DMA";
				break;
			// Every other mode uses the T1 folder and skips the array lookup.
			default:
				url = url + "T1";
				break;
		}
		
		Constants.LOGGER.info("URL Before: " + url);
		// The result is prefix, separator and page, for example "T1" + SLASH + "123.htm".
		String filename = relativeAddrStr + ".htm";
		url = url + PdeCommons.SLASH + filename;			
		Constants.LOGGER.info("URL After: " + url);
		return url;
	}	
}
