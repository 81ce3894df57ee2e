/*
 * Computes a 32-bit CRC over a sequence of 32-bit values, taking one call per value. The register
 * starts at all ones and the polynomial is 0xDB710641. Each call runs 32 shift steps, taking the
 * input's most significant bit first. Because the running result after each call comes from
 * getCrcValue, the order of the calls decides the result.
 */
package pde.device.lib;

public class PdeEepromCrcCalculator
{

    private long crcValue = 0xFFFFFFFF;
    private int crcPoly =   0xDB710641;

    public PdeEepromCrcCalculator()
    {

    }

    public long AddToCalculation(PdeDevRegister reg)
    {
        DoCalculation(reg.getValue());

        return crcValue;
    }

    public long AddToCalculation(long value)
    {
        DoCalculation(value);

        return crcValue;
    }

    private void DoCalculation(long value)
    {
        long intermediate = 0;
        for (int j = 0; j < 32; j++)
        {
            int mask = 0x80000000;

            // Test bit 31 of the running CRC xor the shifted input value
            intermediate = (crcValue ^ (value << j)) & mask;

            if (intermediate != 0)
                intermediate = crcPoly;
            else
                intermediate = 0;
            
            // When the tested bit is set, the shifted value is xored with the polynomial;
            // otherwise it is only shifted.
            crcValue = (crcValue << 1) ^ intermediate;
        }
    }

    public long getCrcValue()
    {
        return crcValue;
    }

}
