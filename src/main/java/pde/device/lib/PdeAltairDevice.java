/*
 * Serializable device type that adds nothing to PdeDevice and passes each constructor straight to
 * it.
 */
package pde.device.lib;

import java.io.Serializable;

import pde.utilities.PdeDevAddressException;
import pde.utilities.PdeFrozenDeviceAccessException;

public class PdeAltairDevice extends PdeDevice  implements Serializable{

	public PdeAltairDevice(String Name, String Function, String Rev,
			int Identifier, int numReg) {
		super(Name, Function, Rev, Identifier, numReg);
	}

	public PdeAltairDevice(PdeAltairDevice dev) throws PdeDevAddressException,
	PdeFrozenDeviceAccessException, Exception {
		super(dev);
	}
	
	/**
	 * Calls the same super(dev) as the one-argument copy constructor, so the result does not
	 * depend on freeze.
	 */
	public PdeAltairDevice(PdeAltairDevice dev, boolean freeze)
			throws PdeDevAddressException, PdeFrozenDeviceAccessException,
			Exception {
		super(dev);
	}
}
