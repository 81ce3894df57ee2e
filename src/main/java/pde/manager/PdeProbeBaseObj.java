package pde.manager;

import java.io.Serializable;

import pde.utilities.BitAddressRange;

/**
 * Base of the probe-mode select objects (output, station and module select) held in the probe
 * setup database. Keeps the name and works out register masks from bit ranges.
 *
 * Written for this build: the original class was not part of the source.
 */
public abstract class PdeProbeBaseObj implements Serializable
{
    /**
     * Subclasses are stored serialized in the probe setup file, so changing this id makes that
     * file fail to load.
     */
    private static final long serialVersionUID = 3329719203566474514L;

    private String name;

    public String getName()
    {
        return this.name;
    }

    public void setName (String value)
    {
        this.name = value;
    }

    /**
     * Mask with bits Low..High set, in place (not shifted down). For example High 7 and Low 4
     * give 0xF0; 31..0 gives -1 (all bits). A null range gives 0, which callers also treat as
     * "not computed yet".
     */
    public int getBaseMask (BitAddressRange range)
    {
        if (range == null)
        {
            return 0;
        }
        // Special case where the range covers the full 32 bits
        if (range.High == 31 && range.Low == 0)
        {
            // Java takes int shift counts modulo 32, so 1 << 32 is 1 and the general formula would
            // give 0 instead of all bits.
            return -1;
        }
        int diff = (range.High - range.Low) + 1;
        // Covers widths 1 to 31. For example 31..16: diff 16, mask 0xFFFF, shifted to 0xFFFF0000.
        int mask = (1 << diff) - 1;
        return mask << range.Low;
    }

    public abstract void print();
}
