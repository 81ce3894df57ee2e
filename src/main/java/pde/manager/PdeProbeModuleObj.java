/*
 * Holds the register addresses and bit ranges a probe uses to select a signal and a port, each in
 * a current and an update form, and derives a base mask from each range through the inherited
 * getBaseMask. The four mask getters cache their result in a field on first use, so the matching
 * bit range must be set before the mask is first read. print writes the name and the four
 * addresses to standard output; the bit ranges and masks are not printed.
 */
package pde.manager;

import java.io.Serializable;

import pde.utilities.BitAddressRange;

/**
 * An object that contains information
 * about module select.
 *
 */
public class PdeProbeModuleObj extends PdeProbeBaseObj implements Serializable
{
    /**
     * Only the two current select addresses are reset here; the update addresses start at Java's
     * default of zero and the bit ranges start at null.
     */
    public PdeProbeModuleObj()
    {
        signalSelAddr = 0;
        portSelAddr = 0;
    }

    public void setSignalSelAddress (int value)
    {
        this.signalSelAddr = value;
    }
    public int getSignalSelAddress()
    {
        return this.signalSelAddr;
    }
    public void setUpdateSignalSelAddress (int value)
    {
        this.updtsignalSelAddr = value;
    }
    public int getUpdateSignalSelAddress()
    {
        return this.updtsignalSelAddr;
    }
    public void setSignalSelBitRange (BitAddressRange value)
    {
        this.signalSelBitRange = value;
    }
    public BitAddressRange getSignalSelBitRange()
    {
        return this.signalSelBitRange;
    }

    public void setUpdateSignalSelBitRange (BitAddressRange value)
    {
        this.updtSignalSelBitRange = value;
    }
    public BitAddressRange getUpdateSignalSelBitRange()
    {
        return this.updtSignalSelBitRange;
    }

    /**
     * Cached signal select mask; zero means not yet computed.
     */
    private int signalSelBaseMask = 0;
    /**
     * Computes the mask from signalSelBitRange on the first call and returns the cached value
     * afterwards, so a range set later is ignored. If the computed mask is zero, nothing is cached
     * and it is recomputed on each call.
     */
    public int getSignalSelBaseMask()
    {
        if (signalSelBaseMask == 0)
        {
            signalSelBaseMask = getBaseMask(this.signalSelBitRange);
        }
        return signalSelBaseMask;
    }
    
    private int updtSignalSelBaseMask = 0;
    /**
     * Same caching as the signal select mask, but over the update signal select bit range.
     */
    public int getUpdateSignalSelBaseMask()
    {
        if (updtSignalSelBaseMask == 0)
        {
            updtSignalSelBaseMask = getBaseMask (this.updtSignalSelBitRange);
        }
        return updtSignalSelBaseMask;
    }

    public void setPortSelAddress (int value)
    {
        this.portSelAddr = value;
    }
    public int getPortSelAddress()
    {
        return this.portSelAddr;
    }
    public void setUpdatePortSelAddress (int value)
    {
        this.updtPortSelAddr = value;
    }
    public int getUpdatePortSelAddress()
    {
      return this.updtPortSelAddr;
    }
    public void setPortSelBitRange (BitAddressRange value)
    {
        this.portSelBitRange = value;
    }
    public BitAddressRange getPortSelBitRange()
    {
        return this.portSelBitRange;
    }
    public void setUpdatePortSelBitRange (BitAddressRange value)
    {
        this.updtPortSelBitRange = value;
    }
    public BitAddressRange getUpdatePortSelBitRange()
    {
        return this.updtPortSelBitRange;
    }

    private int portSelBaseMask = 0;
    /**
     * Same pattern for the port select range: computed once while nonzero, then reused even if
     * setPortSelBitRange is called again.
     */
    public int getPortSelBaseMask()
    {
        if (portSelBaseMask == 0)
        {
            portSelBaseMask = getBaseMask (this.portSelBitRange);
        }
        return portSelBaseMask;
    }
    
    private int updtPortSelBaseMask = 0;
    public int getUpdatePortSelBaseMask()
    {
        if (updtPortSelBaseMask == 0)
        {
            updtPortSelBaseMask = getBaseMask(this.updtPortSelBitRange);
        }
        return updtPortSelBaseMask;
    }

    private int signalSelAddr;
    private int updtsignalSelAddr;
    private BitAddressRange signalSelBitRange;
    private BitAddressRange updtSignalSelBitRange;

    private int portSelAddr;
    private int updtPortSelAddr;
    private BitAddressRange portSelBitRange;
    private BitAddressRange updtPortSelBitRange;

    @Override
    public void print ()
    {
        System.out.println ("{PdeProbeBaseObj}  [Name] : " + getName());
        System.out.println ("\t[PortAddr] : " + getPortSelAddress() + "    [updateAddr] : " + getUpdatePortSelAddress());
        System.out.println ("\t[SigSelAddr] : " + getSignalSelAddress() + "    [updateAddr] : " + getUpdateSignalSelAddress());
    }
}
