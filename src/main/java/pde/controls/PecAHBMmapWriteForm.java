/*
 * A form for writing memory-mapped registers of a device over AHB. The constructor adds a
 * PecAHBProgramInterface, loads the device through the device manager, passing whether the form
 * manager reports that the AHB interface needs a sync, and then initialises the interface with
 * this form. writeMmapRegisters turns name-value pairs into register writes on deviceProxy, and
 * getStatus describes the connected device.
 */
package pde.controls;

import java.awt.FlowLayout;
import java.rmi.RemoteException;
import java.util.List;

import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeDeviceKey;
import pde.manager.DeviceOperations;
import pde.manager.PdeMgrFactory;
import pde.utilities.PdeNameValuePair;

public class PecAHBMmapWriteForm extends PecUserFormControl {

	private PecAHBProgramInterface pecAHBProgramInterface;
	
	/**
	 * Wraps an ahbMemoryMappedWriteForm
	 * @param deviceKey
	 * @throws Exception
	 */
	public PecAHBMmapWriteForm(PdeDeviceKey deviceKey) throws Exception {
		initializeComponent();
		boolean isSyncNeeded = false;
		isSyncNeeded = PecFormManager.getMgr().checkIfSyncNeeded(DeviceOperations.AHBMemoryMappedInterface);
		setDevice(PdeMgrFactory.getInstance().getDeviceManager()
				.loadDeviceObject(deviceKey, deviceMode, isSyncNeeded));
		initializeForm();
	}

	private void initializeComponent() {
		pecAHBProgramInterface = new PecAHBProgramInterface();
        setLayout(new FlowLayout(FlowLayout.LEFT));
        add(pecAHBProgramInterface);
	}
	
	public void initializeForm() {
		pecAHBProgramInterface.initializeForm(this, DeviceOperations.RegistersMemoryMapped, deviceProxy);
	}

	/**
	 * Write values to the device through a proxy object
	 * @param offsetDataList
	 * @throws RemoteException
	 */
	public void writeMmapRegisters(List<PdeNameValuePair> offsetDataList) throws RemoteException, DeviceProxyException {
		for(int i=0; i<offsetDataList.size(); i++){
			PdeNameValuePair pair = offsetDataList.get(i);
			// Names are hex offsets, e.g. "1F0" writes to address 496, and values must be Long;
			// writes go in list order and stop at the first exception.
			long addr = Long.parseLong(pair.getName(), 16);
			long value = (Long)pair.getValue();
			deviceProxy.writeMmapRegister(addr, value);
		}

	}

	@Override
	public String getStatus() {
		// Returned unchanged only when the device has no key.
		String status = "AHB Access";
		PdeDeviceKey deviceKey = deviceProxy.getDevice().getKey();
		if(deviceKey != null) {
			String busType = "[" + deviceKey.getApiMode() + "]";
			status = deviceMode.toString() + ": " + deviceKey.getDeviceLocation() + ", " + 
			busType + deviceKey.getDeviceAndVendorIdString() + " " + deviceKey.getBSFString();
		}
		return status;
	}

}
