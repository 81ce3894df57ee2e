/*
 * Immutable pair of integers fixed at construction, a value and an optional second value; toString
 * prints both in decimal, not hexadecimal.
 */
package pde.manager;

import java.io.Serializable;

/**
 * An object that contains information
 * about a probe value.
 */
public class PdeProbeValueObj implements Serializable
{
    public PdeProbeValueObj (int hexval, int optionalhexval)
    {
        this.hexval = hexval;
        this.optionalhexval = optionalhexval;
    }
    
    public int getHexVal()
    {
        return this.hexval;
    }
    
    public int getOptionalHexVal()
    {
        return this.optionalhexval;
    }

    @Override
    public String toString()
    {
        return "[hexVal:" + this.hexval + "]  [optHexVal:" + this.optionalhexval + "]";
    }
    
    private int hexval;
    private int optionalhexval;
}
