package pde.controls;

import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.manager.DeviceOperations;

/**
 * Factory to create forms for versions of devices using PLX bridge 
 * device drivers.
 *
 */
public class PbridgeFormFactory extends PecFormFactory {
	
	/**
	 * A single shared instance, created when the class loads. The field is public and not final.
	 */
	public static PbridgeFormFactory singletonInstance = new PbridgeFormFactory();
    
    /**
     * Creates a device operation form control. Form control is based on
     * the operation type given. This factory class specialization
     * will differentiate form control based on device access mode.
     * 
     * @param deviceKey
     * @param operation
     * @param mode
     * @param formKey 
     */
   public PecUserFormControl createOperationControl(PdeDeviceKey deviceKey, DeviceOperations operation,
		PdeDevice.PdeDeviceAccessMode mode, String formKey, Object offlineData) throws Exception {
	   PecUserFormControl operationForm = null;
	
	   // RegistersMemoryMapped and RegistersPciConfiguration differ only in their register access
	   // mode. Only EepromEditor sets deviceOp on the form. Any other operation throws before
	   // setFormKey is reached, so operationForm is never null there.
	   switch (operation) {
		case RegistersMemoryMapped:			
			if (mode == PdeDevice.PdeDeviceAccessMode.OFFLINE) {
				Object[][] data = PecFormManager.getMgr().getDeviceSelectorOffline().getOfflineData();
				// Take the header row (row 12) as the columns name.
				String[]  cols  = new String[data[0].length];

				// Load the cols names.
				for(int i=0; i<cols.length;i++) {
					// Row 12 of the offline data holds the column headers. The data must therefore
					// have at least 13 rows, and every cell of row 12 must be a String, or a cast
					// or index exception is thrown. The header row is also passed on as part of
					// data.
					cols[i] = (String)data[12][i];					
				}
				operationForm = new PecDeviceEditorForm(deviceKey,mode,
		                PdeDevice.PdeRegisterAccessMode.MEMORY_MAP, data, cols);
			} else {
	    	operationForm = new PecDeviceEditorForm(deviceKey,mode,
	                PdeDevice.PdeRegisterAccessMode.MEMORY_MAP, true);
			}
			break;
		case RegistersPciConfiguration:			
			if (mode == PdeDevice.PdeDeviceAccessMode.OFFLINE) {
				Object[][] data = PecFormManager.getMgr().getDeviceSelectorOffline().getOfflineData();
				// Take the header row (row 12) as the columns name.
				String[] cols  = new String[data[0].length];
				// Load the cols names.
				for(int i=0; i<cols.length;i++) {
						cols[i] = (String)data[12][i];					
				}
				operationForm = new PecDeviceEditorForm(deviceKey,mode,
						PdeDevice.PdeRegisterAccessMode.CONFIGURATION, data, cols);
			} else {
				operationForm = new PecDeviceEditorForm(deviceKey,mode,
						PdeDevice.PdeRegisterAccessMode.CONFIGURATION, false);
				
			}
			break;
		case EepromEditor:
			operationForm = new PecDeviceEditorForm(deviceKey, mode,
					PdeDevice.PdeRegisterAccessMode.EEPROM, false);
			
			
			operationForm.deviceOp = operation;
			break;	
		default:
			throw new java.lang.UnsupportedOperationException(
					"Device operation is not implemented.");
		}
		operationForm.setFormKey(formKey);
		return operationForm;
	}
}
