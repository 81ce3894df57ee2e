/*
 * Serializable MDIO settings: port, clock rate and a path string, unset by default.
 */
package pde.remote.lib;

import java.io.Serializable;

public class PDECAM_MDIO_MODE_PROPS implements Serializable{
	public short port;
	public int clockRate;
	public String splicePath;
}
