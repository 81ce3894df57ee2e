/*
 * Builds the editor form for a PEX 8111 device operation through one shared instance.
 * Memory-mapped and PCI-configuration register requests both open a device editor form, fed with
 * the offline selector's table and column headers in offline mode, and built without that data
 * otherwise. EEPROM requests build an EEPROM editor whose register walker is wired to the form's
 * register list. Any other operation throws, so every returned form has its form key set.
 */
package pde.controls;

import pde.device.lib.PdeDevRegisterWalker;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeEepromRegisterListWalker;
import pde.manager.DeviceOperations;

public class Pex8111FormFactory extends PecFormFactory {

    /**
     * Created eagerly when the class loads and shared by all callers.
     */
    public static Pex8111FormFactory singletonInstance = new Pex8111FormFactory();

    /*
     * @param deviceKey
     * @param operation - Device operation type
     * @param mode - Device access mode
     * @param formKey
     * @param offlineData
     * @return PecUserFormControl - Form returned based on the device operation type
     * @throws Exception
     */
    @Override
    public PecUserFormControl createOperationControl(PdeDeviceKey deviceKey, DeviceOperations operation,
            PdeDevice.PdeDeviceAccessMode mode, String formKey, Object offlineData) throws Exception {

        PecUserFormControl operationForm = null;
        PdeDevRegisterWalker walker = null;

        switch (operation) {

            case RegistersMemoryMapped:
                if (mode == PdeDevice.PdeDeviceAccessMode.OFFLINE) {
                    Object[][] data = PecFormManager.getMgr().getDeviceSelectorOffline().getOfflineData();
                    // Takes one header per column of the first row from row 12 of the offline
                    // table, so the table needs at least 13 rows with string cells in that row.
                    String[] cols = new String[data[0].length];
                    for (int i = 0; i < cols.length; i++) {
                        cols[i] = (String) data[12][i];
                    }

                    //if in oflline mode, we pass the data&cols to the editor
                    operationForm = new PecDeviceEditorForm(deviceKey, mode, PdeDevice.PdeRegisterAccessMode.MEMORY_MAP, data, cols);
                }
                else
                    operationForm = new PecDeviceEditorForm(deviceKey, mode, PdeDevice.PdeRegisterAccessMode.MEMORY_MAP, true);
                break;

            case RegistersPciConfiguration:
                if (mode == PdeDevice.PdeDeviceAccessMode.OFFLINE) {
                    Object[][] data = PecFormManager.getMgr().getDeviceSelectorOffline().getOfflineData();
                    // Same header extraction as the memory-mapped case, with the same need for at
                    // least 13 rows.
                    String[] cols = new String[data[0].length];
                    for (int i = 0; i < cols.length; i++) {
                        cols[i] = (String) data[12][i];
                    }

                    //if in oflline mode, we pass the data&cols to the editor
                    operationForm = new PecDeviceEditorForm(deviceKey, mode, PdeDevice.PdeRegisterAccessMode.CONFIGURATION, data,
                            cols);
                }
                else
                    operationForm = new PecDeviceEditorForm(deviceKey, mode, PdeDevice.PdeRegisterAccessMode.CONFIGURATION, false);
                break;

            case EepromEditor:
                walker = new PdeEepromRegisterListWalker();
                PecVarAddrEepromEditor form = new PecVarAddrEepromEditor();
                form.deviceOp = operation;
                form.initializeForm(deviceKey, mode, PdeDevice.PdeRegisterAccessMode.EEPROM, walker);
                // The walker is handed to initializeForm first and receives the form's EEPROM
                // register list only afterwards; refreshForm runs last, after the walker holds
                // that list.
                walker.setPdeDevRegisterList(form.getEepromRegisterList());
                operationForm = form;
                operationForm.refreshForm();
                break;

			default:
				// Every handled case assigns a form, so the form key below is only ever set on a
				// non-null form.
				throw new Exception("Device operation is not implemented.");	
		}
		operationForm.setFormKey(formKey);
		return operationForm;
	}
}
