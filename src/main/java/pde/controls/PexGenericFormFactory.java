package pde.controls;

import pde.controls.fabric.gui.PecFabricViewForm;
import pde.controls.systree.PecGen4LaneMarginForm;
import pde.controls.systree.PecSysTreeViewForm;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.manager.DeviceOperations;

/**
 * Device specific form creator
 *
 *
 */
public class PexGenericFormFactory extends PecFormFactory {

	//singleton object of this class
	public static PexGenericFormFactory singletonInstance = new PexGenericFormFactory();

	/**
	 * This method provides a factory method to create the device specific form
	 * depending on device opearation type
	 * @param operation - Device operation type
	 * @param mode - Device access mode
	 * @param formKey - Key used to define this form in the form manager
	 * @return PecUserFormControl - Form returned based on the device operation type
	 * @throws Exception
	 */
	@Override
	public PecUserFormControl createOperationControl(
			PdeDeviceKey deviceKey, DeviceOperations operation,
			PdeDevice.PdeDeviceAccessMode mode, String formKey,Object offlineData)
	throws Exception{ 
		// Stays null for the console, bin-file and chip-type operations, which open no form.
		PecUserFormControl operationForm= null;
		switch(operation)
		{
		case DeviceConsole:
		case OpenBinFile:
		case SetChipType:
			// no form is created for these operations
			break;
		case SearchRemoteDevices:
			operationForm = new PecRemoteSearchForm();
			break;
		case ProgramEeprom:
			operationForm = new PecProgramEeprom();
			break;
		case TreeView:
			operationForm = new PecSysTreeViewForm();
			break;
		case GlobalErrorMon:
			operationForm = new PecGlobalErrorsForm();
			break;
		case ConfigureProbeMode:
			operationForm = new PecProbeModeSettings(deviceKey, mode);
			break;
		case SerdesEyeWidth:
			// Sirius family devices use their own eye-pattern control; every other family gets the
			// generic one.
			if(deviceKey.getDeviceFamily() == PdeDevice.PdeDeviceFamily.SiriusDeviceFamily){
				operationForm =  new PecSiriusSerDesEyePatternControl(deviceKey, mode, null);
			}
			else{
			operationForm = new PecSerDesEyePatternControl(deviceKey, mode, null);
			}
			break;
		case ProbeOutputTrace:
			operationForm = new PecProbeRamOutput(null,offlineData);
			break;
		case FabricView:
			operationForm = new PecFabricViewForm();
			break;
		case LaneMargin:
			operationForm = new PecGen4LaneMarginForm();
			break;
		default:
			throw new Exception("Device operation is not implemented.");	
		}
		if (operationForm != null)
			operationForm.setFormKey(formKey);
		return operationForm;
	}    


}
