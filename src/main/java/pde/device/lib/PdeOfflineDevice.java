/*
 * Device proxy for a key, with its access mode set to OFFLINE.
 */
package pde.device.lib;

public class PdeOfflineDevice extends PdeDeviceProxy {
	public PdeOfflineDevice(PdeDeviceKey key) {
		super(key);
		accessMode = PdeDevice.PdeDeviceAccessMode.OFFLINE;
	}
}
