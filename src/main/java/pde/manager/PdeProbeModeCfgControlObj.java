package pde.manager;

import java.io.Serializable;

import pde.utilities.BitAddressRange;

/**
 * Describes the register field that one trigger or internal-probe control drives: the register
 * address (hex, relative to the station base), the field's bit range and the values the control
 * writes (hex strings).
 *
 * Unlike PdeProbeBaseObj.getBaseMask(range), getBaseMask() here is right-aligned: callers shift
 * it with getBitRange().Low themselves.
 *
 * Written for this build: the original class was not part of the source.
 */
public class PdeProbeModeCfgControlObj implements Serializable
{
    /**
     * Instances are read from the serialized probe setup file, so this id has to stay the same.
     */
    private static final long serialVersionUID = -4436090843950937915L;

    private String registerAddress;
    private BitAddressRange bitRange;
    private String[] values;

    public PdeProbeModeCfgControlObj (String registerAddress, BitAddressRange bitRange, String[] values)
    {
        this.registerAddress = registerAddress;
        this.bitRange = bitRange;
        this.values = values;
    }

    /**
     * @return the register offset as a hex string, e.g. "B5"
     */
    public String getRegisterAddress()
    {
        return this.registerAddress;
    }

    public BitAddressRange getBitRange()
    {
        return this.bitRange;
    }

    /**
     * Right-aligned mask as wide as the bit range: High 5 and Low 4 give 0x3. A 32-bit field
     * gives -1.
     */
    public int getBaseMask()
    {
        // Needs a non-null bit range. For example High 15 and Low 8: width 8, mask 0xFF.
        int width = (this.bitRange.High - this.bitRange.Low) + 1;
        // A 32-bit field is handled on its own because 1 << 32 is 1 in Java, which would give a
        // mask of 0.
        if (width >= 32)
        {
            return -1;
        }
        return (1 << width) - 1;
    }

    /**
     * @return the values as hex strings
     */
    public String[] getValues()
    {
        // Returns the held array, not a copy.
        return this.values;
    }
}
