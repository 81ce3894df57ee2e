package pde.manager;

import java.io.Serializable;

import pde.utilities.PdeCommons;

public class PdeCygnusDocObj extends PdeVegaDocObj implements Serializable {

	private static final long serialVersionUID = -609199177499694431L;
	
	@Override	
	public String constructURL(long absoluteAddr, int ntport) 
	{
		String url = ""; 
		
		// The low 12 bits give the register offset within a 4 KB page and the page name, e.g.
		// 0x3A0F4 gives "F4.htm".
		long relativeAddr = absoluteAddr & 0xFFFL; 
		String rAddrStr = Long.toHexString( relativeAddr ).toUpperCase();
		String filename = rAddrStr + ".htm";
		
		long val=0;
		// Bits 12-19 select the port mode, e.g. 0x3A0F4 gives 0x3A. Bits above 19 are dropped.
		val = absoluteAddr & 0xFF000L;  
		val >>>= 12;  																		
		PdeGenericDocObj.Modes mode = PdeGenericDocObj.Modes.getMode( val );
		
		switch( mode )
		{
			case CygNTVirtual:
			case GEP: // getMode resolves 0x3E to GEP
				// Use the NT virtual page only if the register is listed there
				if( !ntVirtualList.contains("Register> "+rAddrStr) )  
					url += PdeGenericDocObj.Modes.TMode.toString();
				else
					url += "NTVirtual";
				break;

			case CygNTLink:
				// Use the NT link page only if the register is listed there
				if( !ntLinkList.contains("Register> "+rAddrStr) )
					url += PdeGenericDocObj.Modes.TMode.toString();
				else
					url += "NTLink";
				break;
				
			// Any mode other than the two NT modes uses the TMode page.
			default:
				url += PdeGenericDocObj.Modes.TMode.toString();
		}

		url += PdeCommons.SLASH;
		url += filename;
		
		return url;
	}
}
