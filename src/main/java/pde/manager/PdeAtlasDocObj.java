/*
 * Maps absolute register addresses of a device to the name of the documentation file that
 * describes each register. createFileMap must run first: for each register type it reads an
 * offset-to-file-name table from RegFiles.txt below the build documentation folder and keeps it in
 * fileTypeMap. constructURL then splits an address into a mode code and a relative offset, turns
 * the code into a Modes constant, and getRegFileName looks the offset up in that type's table.
 */
package pde.manager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

import pde.utilities.PdeCommons;
import pde.utilities.PdeLogHandler;

public class PdeAtlasDocObj extends PdeVegaDocObj implements Serializable
{		
	private List<String> ccrList;
	private List<String> gepType0List;	
	private List<String> type1List;	
	private List<String> gepStationList;	
	private List<String> gepChipList;
	private List<String> mptList;
	private List<String> ntList;
	private List<String> gdmaList;	
	private List<String> ethernetList;
	
	//This map maps the file type to a map of register offset(key) to file name(value)
	private HashMap<String, HashMap<Long, String>> fileTypeMap;

	private static final long serialVersionUID = 1L;

	public List<String> getCcrList() 
	{
		return ccrList;
	}

	public void setCcrList(List<String> ccrList) 
	{
		this.ccrList = ccrList;
	}

	public List<String> getGepType0List() 
	{
		return gepType0List;
	}

	public void setGepType0List(List<String> gepType0List) 
	{
		this.gepType0List = gepType0List;
	}

	public List<String> getType1List() 
	{
		return type1List;
	}
	
	public void setType1List(List<String> type1List) 
	{
		this.type1List = type1List;
	}

	public List<String> getGepStationList()
	{
		return gepStationList;
	}

	public void setGepStationList(List<String> gepStationList) 
	{
		this.gepStationList = gepStationList;
	}

	public List<String> getGepChipList()
	{
		return gepChipList;
	}

	public void setGepChipList(List<String> gepChipList) 
	{
		this.gepChipList = gepChipList;
	}

	public List<String> getMptList()
	{
		return mptList;
	}
	
	public void setMptList(List<String> mptList) 
	{
		this.mptList = mptList;
	}
	
	public List<String> getNtList() 
	{
		return ntList;
	}
	
	public void setNtList(List<String> ntList) 
	{
		this.ntList = ntList;
	}
	
	public List<String> getGdmaList() 
	{
		return gdmaList;
	}
	
	public void setGdmaList(List<String> gdmaList) 
	{
		this.gdmaList = gdmaList;
	}
	
	public List<String> getEthernetList() 
	{
		return ethernetList;
	}
	
	public void setEthernetList(List<String> ethernetList) 
	{
		this.ethernetList = ethernetList;
	}

	/**
	 * Given the list ["Array> 100", "120h"] and "100", returns "120": the entry after the marker
	 * is used with every 'h' removed; without a marker the input comes back unchanged, and a
	 * marker at the end of the list makes get throw.
	 */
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
		String url = "";
		long relativeAddr;
		long val;
		// Addresses below 0x100000 use a 4 KB offset and keep their page code only from 0xF0000
		// up; for example 0xF7123 gives offset 0x123 and code 0xF7 (MPT0), while 0x3123 drops to
		// code 0 (Type1).
		if (absoluteAddr < 0x100000L)
		{
			relativeAddr = absoluteAddr & 0xfff;
			val = absoluteAddr & 0xff000;
			if (val < 0xf0000)
				val = 0; //This is PCIe mode
		}
		else
		{
			//This is switch mode
			relativeAddr = absoluteAddr & 0xffff;
			val = absoluteAddr & 0xff0000;
		}
		
		val = val >> 12;     //Right shift by 12 to remove the relative address
		Modes mode = Modes.getMode(val);
		
		url = getRegFileName(mode, relativeAddr);	
		return url;
	}
	
	public enum Modes
	{
		Type1      (0x0),
		ATLAS2_MPT0(0xF0),
		ATLAS2_MPT1(0xF1),
		ATLAS2_MPT2(0xF2),
		ATLAS2_MPT3(0xF3),
		ATLAS2_MPT4(0xF4),
		ATLAS2_MPT5(0xF5),
		ATLAS2_MPT6(0xF6),
		MPT0       (0xF7),
		MPT1       (0xF8),
		MPT2       (0xF9),
		MPT3       (0xFA),
		GEP        (0xFB),
		GEPStn0    (0x100),
		GEPStn1    (0x110),
		GEPStn2    (0x120),
		GEPStn3    (0x130),
		GEPStn4    (0x140),
		GEPStn5    (0x150),
		GEPStn6    (0x160),
		GEPStn7    (0x170),
		GEPChip    (0x1F0),
		NT2        (0x200),
		DMA0       (0x300),
		DMA1       (0x320),
		DMA2       (0x340),
		DMA3       (0x360),
		DMA4       (0x380),
		DMA5       (0x3A0),		
		Invalid    (0xfff);

		int mode=0;

		private Modes(int value)
		{mode = value;}
		
		public static Modes getMode(long value)
		{
			// A code matching no constant yields Invalid; the scan visits all constants.
			Modes mode = Invalid;
			Modes[] values = Modes.values();
			for (Modes current : values)
			{
				if (current.mode == value)
				{
					mode = current; 
				}
			}
			return mode;
		}
		
		public String getTypeString()
		{
			// Several modes share one string, which names both the documentation subfolder and the
			// key in fileTypeMap; Invalid falls to the default and returns its own name.
			switch (this)
			{
				case Type1:
					return "Type1";
				case ATLAS2_MPT0:
				case ATLAS2_MPT1:
				case ATLAS2_MPT2:
				case ATLAS2_MPT3:
				case ATLAS2_MPT4:
				case ATLAS2_MPT5:
				case ATLAS2_MPT6:
				case MPT0:
				case MPT1:
				case MPT2:
				case MPT3:
					return "MPT";
				case GEP:
					return "Type0";
				case GEPStn0:
				case GEPStn1:
				case GEPStn2:
				case GEPStn3:
				case GEPStn4:
				case GEPStn5:
				case GEPStn6:
				case GEPStn7:
					return "GEP_Stn";
				case GEPChip:
					return "GEP_Chip";
				case NT2:
					return "NT";
				case DMA0:
				case DMA1:
				case DMA2:
				case DMA3:
				case DMA4:
				case DMA5:
					return "GDMA";
				default:
					return "" + this;
			}
		}
	}
	
	/**
	 * Create  map for each possible type to a map of register offset to file names
	 */
	public void createFileMap()
	{
		fileTypeMap = new HashMap<String, HashMap<Long,String>>();
		for (Modes mode : Modes.values())
		{
			if (mode != Modes.Invalid)
			{
				//Check if we already have this mode as key
				if (!fileTypeMap.containsKey(mode.toString()))
				{
					//Examine file and construct map
					File dir = new File(".." + PdeCommons.SLASH + "build" + PdeCommons.SLASH + getDocPath(), mode.getTypeString());
					// Each line must read offset,name with the offset in any form Long.decode
					// accepts, so "0x1A0,Foo.htm" maps 416 to "Foo.htm".
					File regDataFile = new File(dir, "RegFiles.txt");
					
					HashMap<Long, String> fileNameMap = new HashMap<Long, String>();
					try(BufferedReader br = new BufferedReader(new FileReader(regDataFile)))
					{
						for (String line = br.readLine(); line != null; line = br.readLine())
						{
							String regData[] = line.split(",");
							long offset = Long.decode(regData[0]);
							String fName = regData[1];
							fileNameMap.put(offset, fName);
						}
						
					} catch (FileNotFoundException e) {
						// A missing or unreadable file only prints a trace; the possibly empty
						// table is still stored for the type.
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Modes with the same type string share this key, so their folder is read
					// again and the entry replaced.
					fileTypeMap.put(mode.getTypeString(), fileNameMap);
				}
			}
		}
	}
	
	private String getRegFileName(Modes mode, Long offset)
	{
		String fileName = "";
		try
		{
			// Without createFileMap, or for a type with no table such as Invalid, this throws, the
			// error is logged and the empty string is returned.
			HashMap<Long, String> fileNameMap = fileTypeMap.get(mode.getTypeString());
			fileName = fileNameMap.get(offset);
			if (fileName != null)
			{
				fileName = fileName.trim();
			}
			else
			{
				// An offset with no entry becomes a label, for example 0xabc gives "Offset 0xabc".
				fileName = "Offset 0x" + Long.toHexString(offset);
			}
		}
		catch (Exception e)
		{
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, e);
		}
		return fileName;
	}
	
	@Override
	public void print()
	{
		super.print();

		System.out.println("===>\n");
		// Needs createFileMap to have run, since fileTypeMap starts out null.
		for (String mode : fileTypeMap.keySet())
		{
			System.out.println("MODE : "+ mode + "   val="+fileTypeMap.get(mode));
		}
	}	
}
