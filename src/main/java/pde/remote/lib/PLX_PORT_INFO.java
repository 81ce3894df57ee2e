/*
 * Serializable record of one port: type and number, current and maximum link width and speed, bus,
 * function, slot and maximum payload size.
 */
package pde.remote.lib;

import java.io.Serializable;

public class PLX_PORT_INFO implements Serializable{

	public byte PortType;
	public int PortNumber;
	public byte LinkWidth;
	public byte MaxLinkWidth;
	public byte LinkSpeed;
	public byte MaxLinkSpeed;
	public int Bus;
	public int Function;
	public int Slot;
	public int MaxPayloadSize;
	
}
