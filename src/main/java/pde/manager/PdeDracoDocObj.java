/*
 * Builds the documentation page path for a Draco-family register address. The low 12 bits name the
 * page file, and either the DMA flag or a mode code read from bits 12 to 19 picks the folder. A
 * folder other than TMode is used only when the register appears in the matching list as
 * "Register> " plus its hex offset.
 */
package pde.manager;

import java.io.Serializable;
import java.util.List;

import pde.Constants;
import pde.utilities.PdeCommons;

public class PdeDracoDocObj extends PdeVegaDocObj implements Serializable {

	/**
	 * May be null, and then every DMA lookup falls back to TMode.
	 */
	private  List<String> dmaList;
	private static final long serialVersionUID = 1L;
	public List<String> getDMAList() {
		return dmaList;
	}

	public void setDMAList(List<String> value) {
		this.dmaList = value;
	}

	/**
	 * Construct the URL for Draco family
	 * 
	 * @param absoluteAddr
	 * @param isDma
	 * @return
	 */
	public String constructURL(long absoluteAddr, boolean isDma) {
			
			String url = "";
			
			// Keeps the register offset: 0x3E1A4 gives 0x1A4 and the page "1A4.htm".
			long relativeAddr = absoluteAddr & 0xFFF;
			String relativeAddrStr = Long.toHexString(relativeAddr).toUpperCase();
			String filename = relativeAddrStr + ".htm";

			if (isDma) {
				if(dmaList==null )
				{
					Constants.LOGGER.info("Dma List is null");
				}
				if (dmaList != null && dmaList.contains("Register> " + relativeAddrStr.toUpperCase())) {
					url += Modes.DMA.toString();
				} else {
					url += Modes.TMode.toString();
				}
			} else {
				// check mode
				long val = 0x000;
				// Bits 12 to 19 select the mode. For example, 0x3E1A4 gives 0x3E, which getMode
				// resolves to GEP and which is handled as CygNTVirtual.
				val = absoluteAddr & 0xFF000;
				val >>= 12;
				Constants.LOGGER.info("ADDR = " + Long.toHexString(val));
				Modes mode = Modes.getMode(val);
				Constants.LOGGER.info("MODE = " + mode);
				
				// For example, val 0x21 gives DMA0 and is checked against dmaList; any other
				// unlisted code, including Invalid, goes to TMode.
				switch (mode) {
				case CygNTVirtual1:
				case CygNTVirtual:	
				case GEP:
					if (ntVirtualList.contains("Register> " + relativeAddrStr))
						url += Modes.NTVirtual.toString();
					else
						url += Modes.TMode.toString();
					break;
				case CygNTLink1:	
				case CygNTLink:
					if (ntLinkList.contains("Register> " + relativeAddrStr))
						url += Modes.NTLink.toString();
					else
						url += Modes.TMode.toString();	
					break;
				case DMA0:
				case DMA1:
				case DMA2:
				case DMA3:
					if(dmaList==null )
					{
						Constants.LOGGER.info("Dma List is null");
					}
					if (dmaList != null && dmaList.contains("Register> " + relativeAddrStr))
						url += Modes.DMA.toString();
					else
						url += Modes.TMode.toString();
					break;
				default:
					Constants.LOGGER.info("URL Before: " + url);
					url += Modes.TMode.toString();
					break;
				}
			}
		Constants.LOGGER.info("URL Before: " + url);
		// With ntVirtualList holding "Register> 1A4", the result is "NTVirtual", then
		// PdeCommons.SLASH, then "1A4.htm".
		url += PdeCommons.SLASH + filename;
		Constants.LOGGER.info("URL Before: " + url);
		return url;
	}
}
