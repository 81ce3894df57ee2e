/*
 * Represents an address with no valid register. Port offset and index are AddressInvalid, the
 * given address is kept as the absolute offset, and one 32-bit field named Illegal spanning bits
 * 31..0 with default -1 is attached. The copy constructor and clone both rebuild the field and
 * reset the value to 0 rather than copying them.
 */
package pde.device.lib;

import java.io.Serializable;
import java.util.ArrayList;

public
class PdeDevIllegalRegister extends PdeDevRegister implements Serializable 
{   
	@Override
	public long getPortAddress() {
		return AddressInvalid;
	}

	public PdeDevIllegalRegister(long illegalAddress){
		super("Illegal Register",-1,AddressInvalid);
		
		registerValue = 0;
		devBitFeildList = new ArrayList<PdeDevBitField>();
		
		portAddressOffset = AddressInvalid;
		internalIndex = AddressInvalid;
		absoluteAddressOffset = illegalAddress;	
		deviceObjectType = PdeDevObjectType.IllegalRegister;
		devBitFeildList.add(new PdeDevBitField("Illegal",-1,31,0,-1,this));
	}
	public PdeDevIllegalRegister(PdeDevIllegalRegister reg) throws Exception{
		super(reg);
		
		registerValue = 0;
		devBitFeildList = new ArrayList<PdeDevBitField>();
		
		portAddressOffset = AddressInvalid;
		internalIndex = AddressInvalid;
		absoluteAddressOffset = reg.getAbsoluteAddress();	
		deviceObjectType = PdeDevObjectType.IllegalRegister;
		devBitFeildList.add(new PdeDevBitField("Illegal",-1,31,0,-1,this));
	}
	
	@Override
	public Object clone(){
		return new PdeDevIllegalRegister(absoluteAddressOffset);
	}
}
