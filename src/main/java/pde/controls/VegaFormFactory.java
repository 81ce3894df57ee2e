package pde.controls;

import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.manager.DeviceOperations;

/**
 * A concrete factory definition for manufacturing user forms for the VEGA device. This factory knows
 * how to create forms that are used to perform operations on the VEGA device - dedicated to the VEGA
 * device, other consumer device definitions may be required where their corresponding factories have
 * the data + GUI knowledge of how to create the forms used to perform the operations outlined by the
 * pde.manager.DeviceOperations enumeration.
 *
 * Think of a factory as the company who makes whatever forms you need!
 * @see pde.manager.DeviceOperations
 */
public class VegaFormFactory extends PecFormFactory{
    
    /**
     * Singleton instance - we need push out only one VEGA form factory and it should
     * be a singleton.
     */
    public static VegaFormFactory singletonInstance = new VegaFormFactory();

    @Override
    public PecUserFormControl createOperationControl(final PdeDeviceKey dk, final DeviceOperations op,
            final PdeDevice.PdeDeviceAccessMode mode, final String formKey, final Object offlineData) throws Exception {

        PecUserFormControl operationForm = null;

        /* Vega specific creation logic */
        switch (op) {
            
            case RegistersMemoryMapped:
                if(mode == PdeDevice.PdeDeviceAccessMode.OFFLINE){
                    // offline data; the column names are taken from row 12
                    Object[][] data = PecFormManager.getMgr().getDeviceSelectorOffline().getOfflineData();
                    String[] cols = new String[data[0].length];
                    for(int i = 0; i < cols.length; i++){
                        cols[i] = (String)data[12][i];
                    }
                    // In offline mode the grid from the device selector is passed on together with
                    // its header row.
                    operationForm =
                        new PecDeviceEditorForm(dk, mode,
                        PdeDevice.PdeRegisterAccessMode.MEMORY_MAP,
                        data, cols);
                }
                else{
                    operationForm =
                        new PecDeviceEditorForm(dk, mode,
                        PdeDevice.PdeRegisterAccessMode.MEMORY_MAP, true);
                }
                break;
                
            case RegistersPciConfiguration:
                if(mode == PdeDevice.PdeDeviceAccessMode.OFFLINE){
                    // offline data; the column names are taken from row 12
                    Object[][] data = PecFormManager.getMgr().getDeviceSelectorOffline().getOfflineData();
                    String[] cols = new String[data[0].length];
                    for(int i = 0; i < cols.length; i++){
                        cols[i] = (String)data[12][i];
                    }
                    operationForm =
                        new PecDeviceEditorForm(dk, mode,
                        PdeDevice.PdeRegisterAccessMode.CONFIGURATION,
                        data, cols);
                }
                else{
                    operationForm =
                        new PecDeviceEditorForm(dk, mode,
                        PdeDevice.PdeRegisterAccessMode.CONFIGURATION, false);
                }
                break;

            case EepromEditor:
                operationForm =
                        new PecDeviceEditorForm(dk, mode,
                        PdeDevice.PdeRegisterAccessMode.EEPROM, false);
                // Only the EEPROM form is tagged with the operation that created it.
                operationForm.deviceOp=op;
                break;
                
            default:

                // Any operation other than the three above is rejected here, so the caller never
                // gets a null form.
                throw new Exception("Device operation is not implemented.");

        }

        // The form key is set on every form before it is returned, whatever branch built it.
        operationForm.setFormKey(formKey);

        // Return the created form to the caller.
        return (operationForm);
    }
}
