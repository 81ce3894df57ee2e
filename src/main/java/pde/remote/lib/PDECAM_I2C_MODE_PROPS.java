/*
 * Serializable I2C settings; main passes one, all zero, to scanI2cSlaveDevice.
 */
package pde.remote.lib;

import java.io.Serializable;

public class PDECAM_I2C_MODE_PROPS implements Serializable {

	public short i2cPort;
	public short slaveAddr;
	public int clockRate;
}
