package pde.controls;

import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.manager.DeviceOperations;

/**
 * Factory to create forms for non-PLX PCI devices.
 *
 */
public class PciNonPlxFormFactory extends PecFormFactory {
	
	/**
	 * A single shared instance, created when the class loads.
	 */
	public static PciNonPlxFormFactory singletonInstance = new PciNonPlxFormFactory();
    
    /**
     * Creates a device operation form control. Form control is based on
     * the operation type given. This factory class specialization
     * will differentiate form control based on device access mode.
     * 
     * @param deviceKey
     * @param operation
     * @param mode
     */
   public PecUserFormControl createOperationControl(PdeDeviceKey deviceKey, DeviceOperations operation,
		PdeDevice.PdeDeviceAccessMode mode, String formKey, Object offlineData) throws Exception
	{
	   PecUserFormControl operationForm = null;
	
	// Only PCI configuration access is supported. Any other operation throws a checked Exception,
	// not UnsupportedOperationException as the PLX bridge factory does.
	switch (operation) {
	case RegistersPciConfiguration:			
		if (mode == PdeDevice.PdeDeviceAccessMode.OFFLINE) {
			Object[][] data = PecFormManager.getMgr().getDeviceSelectorOffline().getOfflineData();
			// Take the header row (row 12) as the columns name.
			String[] cols  = new String[data[0].length];

			// Load the cols names.
			for(int i=0; i<cols.length;i++) {
				// The column names come from header row 12 of the offline data, so the data needs
				// at least 13 rows of String headers.
				cols[i] = (String)data[12][i];					
			}
			operationForm = new PecDeviceEditorForm(deviceKey,mode,
					PdeDevice.PdeRegisterAccessMode.CONFIGURATION, data, cols);
		} else {
			operationForm = new PecDeviceEditorForm(deviceKey, mode,
					PdeDevice.PdeRegisterAccessMode.CONFIGURATION, false);
		}
		break;
	default:
		throw new java.lang.Exception(
		"Device operation is not implemented.");
  	}
	operationForm.setFormKey(formKey);
	return operationForm;
	}
}
