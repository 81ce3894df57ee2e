/*
 * Serializable SDB settings; baud rate and cable type are stored as enum ordinals and both default
 * to 0 through the DEFAULT constants.
 */
package pde.remote.lib;

import java.io.Serializable;

public class PDECAM_SDB_MODE_PROPS implements Serializable{
	public short port;
	public int baudRate = PDE_SDB_BAUD_RATE.SDB_BAUD_RATE_DEFAULT.ordinal();
	public int cableType = PDE_SDB_CABLE_TYPE.SDB_UART_CABLE_DEFAULT.ordinal();
}
