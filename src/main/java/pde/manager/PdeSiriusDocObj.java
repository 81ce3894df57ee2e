/*
 * Adds a DMA register list to the NT virtual and NT link lists it inherits, and builds
 * documentation page paths that can point to the DMA pages as well. The result is the chosen
 * mode's name, the SLASH separator and a file named after the low twelve address bits. A mode is
 * used only when its list holds the register; otherwise TMode is used.
 */
package pde.manager;

import java.util.List;

import pde.utilities.PdeCommons;

/**
 * Class that encapsulates NTVirtual, NT Link
 * and DMA documentation
 */
public class PdeSiriusDocObj extends PdeVegaDocObj
{
    private static final long serialVersionUID = 6830709560144704293L;
    
    private List<String> dmaList;
    
    public PdeSiriusDocObj()
    {
    }

    public List<String> getDMAList()
    {
        return this.dmaList;
    }
    
    public void setDMAList (List<String> value)
    {
        this.dmaList = value;
    }

    public String constructURL (long absoluteAddr, int ntport, boolean isDma)
    {
        String url = "";

        // The low 12 bits name the page: for 0x12ABC this is 0xABC, giving "ABC" and the file
        // "ABC.htm".
        long relativeAddr = absoluteAddr & 0xfffL;
        String relativeAddrStr = Long.toHexString(relativeAddr).toUpperCase();

        String filename = relativeAddrStr + ".htm";
        
        long val = 0L;
        Modes mode = Modes.Invalid;
        
        // With isDma set, bits 12 to 19 are not consulted and the mode is DMA regardless of the
        // address.
        if (isDma)
        {
            mode = Modes.DMA;
        }
        else
        {
            val = (absoluteAddr & 0xff000);
            val >>>= 12; // offset exists at bit positions 12 - 19 
            mode = Modes.getMode(val);
        }
        
        switch (mode)
        {
            case NTVirtual:
                // List entries must have the exact form "Register> " plus the upper-case hex
                // offset, for example "Register> ABC".
                if (this.ntVirtualList.contains("Register> " + relativeAddrStr))
                {
                    url += mode;
                }
                else
                {
                    url += Modes.TMode.toString();
                }
                break;

            case NTLink:
                if (this.ntLinkList.contains("Register> " + relativeAddrStr))
                {
                    url += mode;
                }
                else
                {
                    url += Modes.TMode.toString();
                }
                break;

            case DMA:
                if (this.dmaList.contains("Register> " + relativeAddrStr))
                {
                    url += mode;
                }
                else
                {
                    url += Modes.TMode.toString();
                }
                break;

            default:
                url += Modes.TMode.toString();
                break;
        }
        url += (PdeCommons.SLASH + filename);

        return url;
    }
}
