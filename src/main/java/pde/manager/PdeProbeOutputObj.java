/*
 * Describes a probe output register: its current and update addresses, the bit range it occupies
 * and a table of named values, with a base mask derived from the range and cached.
 * getValuesWithUniqueNames filters the value table down to one pair per name.
 */
package pde.manager;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Vector;

import pde.Constants;
import pde.utilities.BitAddressRange;
import pde.utilities.PdeNameValuePair;

/**
 * An object that contains information
 * about probe output.
 *
 */
public class PdeProbeOutputObj extends PdeProbeBaseObj implements Serializable
{
    private static final long serialVersionUID = -9033197476510911904L;
    
    public PdeProbeOutputObj ()
    {
    }

    public void setAddress (int value)
    {
        this.register = value;
    }
    public int getAddress()
    {
        return this.register;
    }
    public void setUpdateRegAddress (int value)
    {
        this.updtregister = value;
    }
    public int getUpdateRegAddress()
    {
        return this.updtregister;
    }
    public void setBitRange (BitAddressRange value)
    {
        this.bitRange = value;
    }
    public BitAddressRange getBitRange()
    {
        return this.bitRange;
    }
    public void setValues (PdeNameValuePair [] value)
    {
        this.values = value;
    }
    public PdeNameValuePair [] getValues()
    {
        return this.values;
    }
    /**
     * Keeps the first pair seen for each name and drops later ones, preserving order; for names A,
     * B, A the result holds the first A and then B. Requires setValues to have been called, since
     * a null array cannot be iterated.
     */
    public Vector<PdeNameValuePair> getValuesWithUniqueNames()
    {
        Vector<PdeNameValuePair> uniqueNamePairs = new Vector<PdeNameValuePair>();
        
        HashSet<String> nameSet = new HashSet<String>();
        
        for (PdeNameValuePair pnvp : this.values)
        {
            String name = pnvp.getName ();
            
            if (! nameSet.contains (name))
            {
                nameSet.add (name);
                uniqueNamePairs.add (pnvp);
            }
        }
        
        return uniqueNamePairs;
    }
    
    private int baseMask = 0;
    /**
     * Computed from bitRange on the first call and cached while nonzero, so bitRange must be set
     * before the first read.
     */
    public int getBaseMask()
    {
        if (baseMask == 0)
        {
            baseMask = getBaseMask (this.bitRange);
        }
        return baseMask;
    }

    private int register;
    private int updtregister;
    private BitAddressRange bitRange;
    private PdeNameValuePair [] values;

    @Override
    public void print()
    {
        // Requires both a bit range and values; the header goes to standard output, while each
        // name/value line goes to the logger at FINE level.
        System.out.println("{PdeProbeBaseObj}  [Name] : " + getName()
                           + "    [Addr] : " + getAddress()
                           + "    [updateAddr] : " + getUpdateRegAddress()
                           + "    [bitrange] : " + getBitRange().High + ":" + getBitRange().Low);
        for (PdeNameValuePair nvp : this.getValues())
        {
            Constants.LOGGER.fine ("\tName : " + nvp.getName() + "    Value : " + nvp.getValue());
        }
    }
}
