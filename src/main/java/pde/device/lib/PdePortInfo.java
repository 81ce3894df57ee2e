package pde.device.lib;

import java.io.Serializable;

import pde.remote.lib.PLX_PORT_INFO;
import pde.remote.lib.PdeRemDefines;

/***********************************************************
 *
 * An instance of this class stores the basic properties of a port
 *
 * PdePortInfo class
 *
 *
 ***********************************************************/

public class PdePortInfo implements Serializable
{
    byte linkSpeed;
    byte linkWidth;
    byte maxLinkSpeed;
    byte maxLinkWidth;
    int maxPayloadSize;
    int portNumber;
    PdeRemDefines.PORT_TYPE portType;
    int bus;
    int function;
    int slot;
    int portDeviceHandle;
    
	public PdePortInfo(PLX_PORT_INFO pInfo)
	{
		bus = pInfo.Bus;
		function = pInfo.Function;
		slot = pInfo.Slot;
		linkSpeed = pInfo.LinkSpeed;
		linkWidth = pInfo.LinkWidth;
		maxLinkSpeed = pInfo.MaxLinkSpeed;
		maxLinkWidth = pInfo.MaxLinkWidth;
		maxPayloadSize = pInfo.MaxPayloadSize;
		portNumber = pInfo.PortNumber;
		// The raw numeric port type is converted to the PORT_TYPE enum.
		portType = PdeRemDefines.PORT_TYPE.getPortType(pInfo.PortType);
	}
	public PdePortInfo()
	{
	    bus             = 0;
	    function        = 0;
	    slot            = 0;
	    linkSpeed       = 0;
	    linkWidth       = 0;
	    maxLinkSpeed    = 0;
	    maxLinkWidth    = 0;
	    maxPayloadSize  = 0;
	    portNumber      = 0;
	    // The default port type is whatever getPortType maps 0 to.
	    portType        = PdeRemDefines.PORT_TYPE.getPortType(0) ;  
	}
	/**
	 * @return Returns the linkSpeed.
	 */
	public byte getLinkSpeed() {
		return linkSpeed;
	}
	/**
	 * @param linkSpeed The linkSpeed to set.
	 */
	public void setLinkSpeed(byte linkSpeed) {
		this.linkSpeed = linkSpeed;
	}
	/**
	 * @return Returns the linkWidth.
	 */
	public byte getLinkWidth() {
		return linkWidth;
	}
	/**
	 * @param linkWidth The linkWidth to set.
	 */
	public void setLinkWidth(byte linkWidth) {
		this.linkWidth = linkWidth;
	}
	/**
	 * @return Returns the maxLinkSpeed.
	 */
	public byte getMaxLinkSpeed() {
		return maxLinkSpeed;
	}
	/**
	 * @param maxLinkSpeed The maxLinkSpeed to set.
	 */
	public void setMaxLinkSpeed(byte maxLinkSpeed) {
		this.maxLinkSpeed = maxLinkSpeed;
	}
	/**
	 * @return Returns the maxLinkWidth.
	 */
	public byte getMaxLinkWidth() {
		return maxLinkWidth;
	}
	/**
	 * @param maxLinkWidth The maxLinkWidth to set.
	 */
	public void setMaxLinkWidth(byte maxLinkWidth) {
		this.maxLinkWidth = maxLinkWidth;
	}
	/**
	 * @return Returns the maxPayloadSize.
	 */
	public int getMaxPayloadSize() {
		return maxPayloadSize;
	}
	/**
	 * @param maxPayloadSize The maxPayloadSize to set.
	 */
	public void setMaxPayloadSize(int maxPayloadSize) {
		this.maxPayloadSize = maxPayloadSize;
	}
	/**
	 * @return Returns the portNumber.
	 */
	public int getPortNumber() {
		return portNumber;
	}
	/**
	 * @param portNumber The portNumber to set.
	 */
	public void setPortNumber(int portNumber) {
		this.portNumber = portNumber;
	}
	/**
	 * @return Returns the portType.
	 */
	public PdeRemDefines.PORT_TYPE getPortType() {
		return portType;
	}
	/**
     * @param pType The portType to set.
     */
	
	public void setPortType(PdeRemDefines.PORT_TYPE pType) {
		portType=pType;
	}
	/**
	 * @return Returns the bus.
	 */
	public int getBus() {
		return bus;
	}
	/**
	 * @param bus The bus to set.
	 */
	public void setBus(int bus) {
		this.bus = bus;
	}
	/**
	 * @return Returns the function.
	 */
	public int getFunction() {
		return function;
	}
	/**
	 * @param function The function to set.
	 */
	public void setFunction(int function) {
		this.function = function;
	}
	/**
	 * @return Returns the slot.
	 */
	public int getSlot() {
		return slot;
	}
	/**
	 * @param slot The slot to set.
	 */
	public void setSlot(int slot) {
		this.slot = slot;
	}
	
	/**
	 * @param DevHandle The portDeviceHandle to set.
	 */
	public void setPortDeviceHandle(int DevHandle) {
		this.portDeviceHandle = DevHandle;
	}
	/**
	 * @return Returns the portDeviceHandle.
	 */
	public int getPortDeviceHandle() {
		return portDeviceHandle;
	}
	
	public String toString()
	{
		return "<<PdePortInfo>><number="+portNumber+"><type="+portType+"><B:S:F="+bus+":"+slot+":"+function+"><speed="+linkSpeed+"/"+maxLinkSpeed+"><width"+linkWidth+"/"+maxLinkWidth+">";
	}
}
