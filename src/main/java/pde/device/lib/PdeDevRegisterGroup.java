/*
 * Represents a named register group through a High and Low address pair and a link to the owning
 * PdeDevice. Both bounds start at 0. Each setter throws PdeFrozenDeviceAccessException while the
 * parent device reports itself frozen. The copy constructor takes the bounds from the source but
 * binds the copy to the parent passed in.
 */
package pde.device.lib;

import java.io.Serializable;

import pde.utilities.PdeFrozenDeviceAccessException;

public class PdeDevRegisterGroup extends PdeDevObject implements Serializable
{
	

	private PdeDevice parentObject;
	private RegGroupAddressRange groupAddressRange;
	
	
	/**
	 * Inner, non-static holder for the group's bounds; both fields are plain public longs with no
	 * ordering check.
	 */
	class RegGroupAddressRange implements Serializable
	{
		public long High;
		public long Low;
	}
	

	
	public PdeDevRegisterGroup (String Name, int Identifier, PdeDevice Parent)
	{
		super (Name, Identifier);
		
		groupAddressRange = new RegGroupAddressRange();
		this.parentObject = Parent;
		this.deviceObjectType = PdeDevObjectType.RegisterGroup;
		
	}
	
	/**
	 * The bounds are written straight into a new holder, bypassing the frozen check the setters
	 * apply.
	 */
	public PdeDevRegisterGroup(PdeDevRegisterGroup regGroup, PdeDevice parent)
	{
		super(regGroup);
		this.parentObject = parent;
		this.deviceObjectType = PdeDevObjectType.RegisterGroup;
		this.groupAddressRange = new RegGroupAddressRange();
		this.groupAddressRange.High = regGroup.getGroupAddressHigh();
		this.groupAddressRange.Low = regGroup.getGroupAddressLow();
	}

	
	public long getGroupAddressHigh()
	{
		return groupAddressRange.High;
	}

	
	public void setGroupAddressHigh(long lastRegisterAddrSeen) throws PdeFrozenDeviceAccessException
	{
		if (parentObject.getDeviceFrozen ())
		{
			throw new PdeFrozenDeviceAccessException("Can't modify Address High.");
		}
		
		groupAddressRange.High = lastRegisterAddrSeen;
	}
	
	
	
	public long getGroupAddressLow()
	{
		return groupAddressRange.Low;
	}

	
	public void setGroupAddressLow(long value) throws PdeFrozenDeviceAccessException
	{
		if (parentObject.getDeviceFrozen ())
		{
			throw new PdeFrozenDeviceAccessException("Can't modify Address Low.");
		}
		
		groupAddressRange.Low = value;
	}
	
}
