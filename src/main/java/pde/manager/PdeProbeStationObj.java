/*
 * Extends the output description with an offset index and a separate update bit range, whose base
 * mask is cached the same way as the inherited one. Its print shows addresses and range ends in
 * hexadecimal and writes every value to standard output rather than the logger.
 */
package pde.manager;

import java.io.Serializable;

import pde.utilities.BitAddressRange;
import pde.utilities.PdeNameValuePair;

/**
 * An object that contains information
 * about station select.
 *
 */
public class PdeProbeStationObj extends PdeProbeOutputObj implements Serializable
{
    public void setOffsetIndex (int value)
    {
        this.offsetIndex = value;
    }
    
    public int getOffsetIndex()
    {
        return this.offsetIndex;
    }
    
    public void setUpdateBitRange (BitAddressRange value)
    {
        this.updateBitRange = value;
    }
    
    public BitAddressRange getUpdateBitRange()
    {
        return this.updateBitRange;
    }
    
    int updtBaseMask = 0;
    /**
     * Built from updateBitRange on first use and reused while nonzero, so set the update range
     * before calling this.
     */
    public int getUpdateBaseMask()
    {
        if (updtBaseMask == 0)
        {
            updtBaseMask = getBaseMask (this.updateBitRange);
        }
        return updtBaseMask;
    }
   
    private int offsetIndex = 0;
    private BitAddressRange updateBitRange;
    
    public PdeProbeStationObj()
    {
    }

    @Override
    public void print()
    {
        System.out.println ("{PdeProbeBaseObj}  [Name] : " + getName()
                            + "    [Addr] : " + Integer.toHexString(getAddress())
                            + "    [updateAddr] : " + Integer.toHexString(getUpdateRegAddress())
                            + "    [bitrange] : " + Integer.toHexString(getBitRange().High) + ":" + Integer.toHexString(getBitRange().Low));
        for (PdeNameValuePair nvp : this.getValues())
        {
            System.out.println ("\tName : " + nvp.getName() + "    Value : " + nvp.getValue());
        }
    }
}
