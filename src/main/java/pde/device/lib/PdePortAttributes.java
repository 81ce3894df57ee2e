/*
 * Serializable record of one port's attributes held in public fields; toString prints Width and
 * Offset as uppercase hex after 0x, and prints the other fields as they are.
 */
package pde.device.lib;

import java.io.Serializable;

public class PdePortAttributes implements Serializable
{
    public int Width;
    public int Number;
    public String Name;
    public int Offset;
    public boolean PmPort;
    public boolean ShadowPort;
    
    public String toString()
    {
    	return "Port Num : " + Number + " : Name : " + Name + " : Width : 0x" + Integer.toHexString(Width).toUpperCase() + " : Offset : 0x" + Integer.toHexString(Offset).toUpperCase() + " : PmPort : " + PmPort + " : ShadowPort : " + ShadowPort;
    }
}
