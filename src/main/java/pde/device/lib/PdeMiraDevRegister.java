/*
 * Builds a zero-valued Reserved register at one address, with both offsets set to that address and
 * one Reserved bit field spanning bits 31 to 0.
 */
package pde.device.lib;

import java.io.Serializable;
import java.util.ArrayList;

public class PdeMiraDevRegister extends PdeDevRegister implements Serializable
{
	public PdeMiraDevRegister(int index, long address)
	{
		super("Reserved", index, address);
		this.registerValue = 0;
		this.devBitFeildList = new ArrayList<PdeDevBitField>();
		this.absoluteAddressOffset = address;
		this.portAddressOffset = address;
		// Port 0xFF matches the port mask under which the Mira walker reads special registers.
		PortNum = 0xFF;
		deviceObjectType = PdeDevObject.PdeDevObjectType.MiraSpecialRegister;
		PdeDevBitField f = new PdeDevBitField("Reserved",index,31,0,0,this);
		this.devBitFeildList.add(f);
	}
}
