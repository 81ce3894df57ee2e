/*
 * Runs an EEPROM sync from the remote device on a Swing background thread. doInBackground calls
 * writeDevice, which casts the held proxy to PdeRemDevice and calls syncEepromFromDevice. All the
 * open and close methods return INVALID and do nothing else.
 */
package pde.device.lib;

import java.util.ArrayList;

import javax.swing.SwingWorker;

import pde.device.lib.IDeviceAccess.IDeviceWriter;
import pde.device.lib.IDeviceAccess.PdeDeviceAccessStatus;
import pde.device.lib.PdeDevice.PdeDeviceFamily;

public class Pde8111EepromWriter extends SwingWorker<Void, Integer> implements
		IDeviceWriter {

	private PdeDeviceProxy deviceProxy;
	
	public Pde8111EepromWriter(PdeDeviceProxy deviceProxy){
		this.deviceProxy = deviceProxy;
		
	}
	
	@Override
	public PdeDeviceAccessStatus openDevice(PdeDevice dev,
			ArrayList<PdeDevRegister> registerList, byte[] header) {
		return PdeDeviceAccessStatus.INVALID;
	}

	@Override
	public PdeDeviceAccessStatus openDevice(PdeDeviceFamily deviceFamily,
			ArrayList<PdeDevRegister> registerList, byte[] header, int NTPort) {
		return PdeDeviceAccessStatus.INVALID;
	}

	@Override
	public void writeDevice() throws Exception {
		// The cast throws ClassCastException for any other proxy type. Exceptions thrown here
		// leave doInBackground, and SwingWorker reports them from get() wrapped in an
		// ExecutionException.
		PdeRemDevice remDevice = (PdeRemDevice)this.deviceProxy;
		remDevice.syncEepromFromDevice();
	}

	@Override
	public PdeDeviceAccessStatus closeDevice() {
		return PdeDeviceAccessStatus.INVALID;
	}
	
	public PdeDeviceAccessStatus openDevice(PdeDevice dev, ArrayList<Object> data ){
		return PdeDeviceAccessStatus.INVALID;
	}

	public PdeDeviceAccessStatus openDevice(ArrayList<Object> data, byte[] header ){
		return PdeDeviceAccessStatus.INVALID;
	}

	@Override
	protected Void doInBackground() throws Exception {
		writeDevice();
		return null;
	}

}
