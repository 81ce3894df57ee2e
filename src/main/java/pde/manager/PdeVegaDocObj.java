/*
 * Holds lists of register entries for the NT virtual and NT link modes and builds the relative
 * path of a register's documentation page from its absolute address. Bits 12 to 19 pick the mode
 * and the low 12 bits pick the page. A register missing from the chosen mode's list falls back to
 * TMode.
 */
package pde.manager;

import java.io.Serializable;
import java.util.List;

import pde.utilities.PdeCommons;

/**
 * Class that encapsulates NTVirtual and NT Link
 * documentation
 */
public class PdeVegaDocObj extends PdeGenericDocObj implements Serializable
{
    private static final long serialVersionUID = -5356767763330305375L;

    protected List<String> ntVirtualList;
    protected List<String> ntLinkList;

    public PdeVegaDocObj ()
    {
    }

    public List<String> getNTVirtualList()
    {
        return this.ntVirtualList;
    }

    public void setNTVirtualList (List<String> value)
    {
        this.ntVirtualList = value;
    }

    public List<String> getNTLinkList()
    {
        return this.ntLinkList;
    }

    public void setNTLinkList (List<String> value)
    {
        this.ntLinkList = value;
    }

    @Override
    public String constructURL (long absoluteAddr, int ntport)
    {
        String url = "";

        long relativeAddr = absoluteAddr & 0xfffL;
        String relativeAddrStr = Long.toHexString(relativeAddr).toUpperCase();

        String filename = relativeAddrStr + ".htm";
        
        // For 0x12ABC, masking gives 0x12000 and the shift yields 0x12, which Modes.getMode maps
        // to a mode; bits above 19 are discarded.
        long val = (absoluteAddr & 0xff000);
        val >>>= 12; // offset exists at bit positions 12 - 19 
        
        Modes mode = Modes.getMode(val);

        switch (mode)
        {
            case NTVirtual:
                // A null list here throws, so setNTVirtualList and setNTLinkList must be called
                // before an address of that mode is looked up.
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
                
            default:
                url += Modes.TMode.toString();
                break;
        }
        url += (PdeCommons.SLASH + filename);

        return url;
    }
}
