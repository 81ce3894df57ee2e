package pde.remote.lib;

import java.io.Serializable;

/**
 * Serializable version block; the constructor zeroes every field explicitly, so unset values read
 * as 0.
 */
public class PDE_I2C_VERSION implements Serializable{
	public int ApiLibrary;         // software api library lib (minor.major.rev)
	public int Software;           // software CLI/diags (minor.major.rev)
	public int Firmware;           // firmware rev
	public int Hardware;           // hardware revision of uhd board
	public int SwReqByFw;          // minimum software revision required by firmware
	public int FwReqBySw;          // minimum firmware required by software revision
	public int ApiReqBySw;         // minimum api library required by software
	public PDE_I2C_VERSION() {
		ApiLibrary = 0;
		Software = 0;
		Firmware = 0;
		Hardware = 0;
		SwReqByFw = 0;
		FwReqBySw = 0;
		ApiReqBySw = 0;
	}
}
