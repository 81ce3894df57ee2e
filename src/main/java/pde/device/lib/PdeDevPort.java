/*
 * Represents one port node in the device tree under a PdeDevice, with registers as its children.
 * It holds two long ranges: the register address range and a memory-map range whose Low is the
 * base. The port number is -1 until setNumber is called. Unlike the base class, hide is supported
 * and sets the hidden flag.
 */
package pde.device.lib;

import java.io.Serializable;

/**
 * This class represent the PDE Port Devices.
 * It will be the parent of individual register
 * and register bit fields.
 */
 public
class PdeDevPort extends PdeDevObject implements Serializable
{
	private static final long serialVersionUID = 8615820623624754681L;
	class PortAddressRange implements Serializable{
		public long High;
		public long Low;
	}

	
	private PdeDevice  parentObject;
	private PortAddressRange addressRange;
	private PortAddressRange portMemMapRange;

	private int PortNumber;
	
	public PdeDevPort(String Name,int Identifier,PdeDevice Parent){
		super(Name,Identifier);
		addressRange = new PortAddressRange();
		portMemMapRange = new  PortAddressRange();
		parentObject = Parent;
		PortNumber = -1;
		deviceObjectType = PdeDevObjectType.Port;
	}

	/**
	 * Copies ranges and number but attaches the copy to the given parent, so a cloned tree points
	 * at its new device.
	 */
	public PdeDevPort(PdeDevPort port, PdeDevice parent)  {
		super(port);
		parentObject= parent;
		addressRange = new PortAddressRange();
		addressRange.High = port.getPortAddressHigh();
		addressRange.Low  = port.getPortAddressLow();
		
		portMemMapRange = new PortAddressRange();
		portMemMapRange.High = port.getPortMemMapHigh();
		portMemMapRange.Low = port.getPortMemMapBase();
		PortNumber = port.PortNumber;
		deviceObjectType = PdeDevObjectType.Port;
	}



	public long getPortAddressHigh(){
		return addressRange.High;
	}

	/**
	 * High is set to the last register address seen, so callers update it as registers are added.
	 */
	public void setPortAddressHigh(long lastRegisterAddrSeen){
		addressRange.High = lastRegisterAddrSeen;
	}

	public long getPortAddressLow(){
		return addressRange.Low;
	}

	public void setPortAddressLow(long value){
		addressRange.Low = value;
	}

	public long getPortMemMapBase(){
		return portMemMapRange.Low;
	}

	public void setPortMemMapBase(long value){
		portMemMapRange.Low = value;
	}

	public long getPortMemMapHigh(){
		return portMemMapRange.High;
	}

	public void setPortMemMapHigh(long l) {
		portMemMapRange.High = l;
		
	}

	public int getNumber(){
		return PortNumber;
	}

	public void setNumber(int value){
		PortNumber  = value;
	}

	
	@Override
	public void hide(){
		hidden = true;
	}
	
	public String GetObjectDescCoverDepth(){
		return getObjectDescCoverFlat();
	}

	@Override
	public String getObjectDescCoverFlat(){
		String Desc = super.getObjectDescCoverFlat();
		// Reads the parent's id, so the port must have a non-null parent before it is described.
		Desc = Desc + String.format("\tPort Number\t:{%d}\n\tAddressHigh\t:{%x}\n\tAddressLow\t:{%x}\n\tParentId\t:{%x}|",PortNumber,addressRange.High,addressRange.Low,parentObject.getId());
		return Desc;
	}
}
