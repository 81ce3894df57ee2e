/*
 * Builds a new form control for a requested device operation, picking the constructor by access
 * mode (offline or live) and, for eye-width forms, by device family. Offline register editors read
 * their table from the form manager's offline device selector. Offline probe-mode and eye-width
 * forms instead get offlineData, cast to a map or list, and fill or open themselves only when that
 * data is present. Every successful path sets the form key before returning, and operations not
 * handled here throw UnsupportedOperationException.
 */
package pde.controls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pde.controls.fabric.gui.PecChipViewForm;
import pde.device.lib.PdeDevRegisterWalker;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeEepromRegisterListWalker;
import pde.manager.DeviceOperations;

/**
* @brief Form factory that overrides the createOperationControl function to offer forms based on the operation requested.
* 
* Note : Singleton design pattern
*/

public class AltairFormFactory extends PecFormFactory
{
	/**
	 * One shared instance, created when the class is initialised.
	 */
	public static AltairFormFactory singletonInstance = new AltairFormFactory();
	
	/**
	 * Each call constructs a new form. offlineData is read only by the ConfigureProbeMode and
	 * SerdesEyeWidth cases; the register editors take their offline data from the form manager.
	 */
	@Override
	public PecUserFormControl createOperationControl(PdeDeviceKey deviceKey, DeviceOperations operation, 
			PdeDevice.PdeDeviceAccessMode mode, String formKey, Object offlineData) throws Exception
	{
		PecUserFormControl operationForm = null;
		// Only the EepromEditor case assigns a walker.
		PdeDevRegisterWalker walker = null;
		
		switch(operation)
		{
		case AHBMemoryMappedInterface:
		{
			operationForm = new PecAHBMmapWriteForm(deviceKey);
			break;
		}
		case EqStatus:
		{
			operationForm = new PecEqDataMainTab(deviceKey);
			break;
		}
		case RegistersMemoryMapped:
		{
			if (mode == PdeDevice.PdeDeviceAccessMode.OFFLINE)
			{
				// The offline table needs at least 13 rows, because row 12 is read for the
				// headers; the column count comes from row 0.
				Object[][] data = PecFormManager.getMgr().getDeviceSelectorOffline().getOfflineData();
				// Column names are taken from row 12 of the offline data
				String[] cols = new String[data[0].length];
				// For example, if row 0 has 5 cells, cols gets data[12][0] to data[12][4]. Any
				// cell that is not a String throws ClassCastException here.
				for (int i = 0; i < cols.length; i++)
				{
					cols[i] = (String) data[12][i];
				}
				operationForm = new PecVarAddrMmapEditorForm(deviceKey, mode, PdeDevice.PdeRegisterAccessMode.MEMORY_MAP, data, cols);
			}
			else
			{
				// The live memory-map editor passes true as its final argument, while the
				// configuration case below passes false.
				operationForm = new PecVarAddrMmapEditorForm(deviceKey, mode, PdeDevice.PdeRegisterAccessMode.MEMORY_MAP, true);
			}
			((PecVarAddrMmapEditorForm) operationForm).initializeTableInForm(operation);
			break;
		}
		case RegistersPciConfiguration:
		{
			if (mode == PdeDevice.PdeDeviceAccessMode.OFFLINE)
			{
				Object[][] data = PecFormManager.getMgr().getDeviceSelectorOffline().getOfflineData();
				// Column names are taken from row 12 of the offline data
				String[] cols = new String[data[0].length];
				for (int i = 0; i < cols.length; i++)
				{
					cols[i] = (String) data[12][i];
				}
				operationForm = new PecVarAddrMmapEditorForm(deviceKey, mode, PdeDevice.PdeRegisterAccessMode.CONFIGURATION, data, cols);
			}
			else
			{
				operationForm = new PecVarAddrMmapEditorForm(deviceKey, mode, PdeDevice.PdeRegisterAccessMode.CONFIGURATION, false);
			}
			((PecVarAddrMmapEditorForm) operationForm).initializeTableInForm(operation);
			break;
		}
		/*** Group: <START> EEPROM <START> ***/
		case EepromEditor:
		{
			// deviceOp is set before initializeForm, so the operation is already on the form while
			// it initialises with the EEPROM walker.
			walker = new PdeEepromRegisterListWalker();
			PecVarAddrEepromEditor form = new PecVarAddrEepromEditor();
			form.deviceOp = operation;
			form.initializeForm(deviceKey, mode, PdeDevice.PdeRegisterAccessMode.EEPROM, walker);
			operationForm = form;
			break;
		}
		/*** <END> EEPROM <END> ***/

		/*** Group: <START> Initialization <START> ***/
		case ConfigureProbeMode:
		{
			if (mode == PdeDevice.PdeDeviceAccessMode.OFFLINE)
			{
				// A null offlineData passes the HashMap cast, so an empty offline form is built
				// and fillForm is skipped.
				operationForm = new PecProbeModeSettings(deviceKey, mode, (HashMap) offlineData);
				if (offlineData != null)
				{
					((PecProbeModeSettings) operationForm).fillForm();
				}
				break;
			}
			operationForm = new PecProbeModeSettings(deviceKey, mode);
			break;
		}
		/*** Group: <END> Initialization <END> ***/
		case SerdesEyeWidth:
		{
			if (mode == PdeDevice.PdeDeviceAccessMode.OFFLINE)
			{
				// The Draco, Draco2, Capella and Capella2 families share one eye form; Sirius has
				// its own, and all other families use the default control.
				if (deviceKey.getDeviceFamily() == PdeDevice.PdeDeviceFamily.DracoDeviceFamily || deviceKey.getDeviceFamily() == PdeDevice.PdeDeviceFamily.Draco2DeviceFamily 
					|| deviceKey.getDeviceFamily() == PdeDevice.PdeDeviceFamily.CapellaDeviceFamily || deviceKey.getDeviceFamily() == PdeDevice.PdeDeviceFamily.Capella2DeviceFamily)
				{
					operationForm = new PecScoutSerdesEyeForm(deviceKey, mode, (ArrayList) offlineData);
					// The eye diagram opens only for a non-empty list. A non-ArrayList offlineData
					// fails the cast in the constructor call above.
					if (offlineData != null && ((List) offlineData).size() > 0)
					{
						((PecScoutSerdesEyeForm) operationForm).openEyeDiagram();
					}
				}
				else if (deviceKey.getDeviceFamily() == PdeDevice.PdeDeviceFamily.SiriusDeviceFamily)
				{
					operationForm = new PecSiriusSerDesEyePatternControl(deviceKey, mode, (ArrayList) offlineData);
					if (offlineData != null && ((List) offlineData).size() > 0)
					{
						// By default we will show main eye diagram
						((PecSiriusSerDesEyePatternControl) operationForm).openEyeDiagram();
					}
				}
				else 
				{
					operationForm = new PecSerDesEyePatternControl(deviceKey, mode, (ArrayList) offlineData);
					if (offlineData != null && ((List) offlineData).size() > 0)
					{
						// By default we will show main eye diagram
						((PecSerDesEyePatternControl) operationForm).openEyeDiagram();
					}
				}
				break;
			}
			
			// The live path sets the form key and returns inside each case, so it never reaches
			// the shared tail below.
			switch (deviceKey.getDeviceFamily())
			{	
				case DracoDeviceFamily:
				case Draco2DeviceFamily:
				case CapellaDeviceFamily:
				case Capella2DeviceFamily:
					operationForm = new PecScoutSerdesEyeForm(deviceKey, mode, null);
					operationForm.setFormKey(formKey);
					return operationForm;
				case SiriusDeviceFamily:
					operationForm = new PecSiriusSerDesEyePatternControl(deviceKey, mode, null);
					operationForm.setFormKey(formKey);
					return operationForm;
				default:
					operationForm = new PecSerDesEyePatternControl(deviceKey, mode, null);
					operationForm.setFormKey(formKey);
					return operationForm;
			}
		}
		case ChipView:
		{
			operationForm = new PecChipViewForm(deviceKey);
			break;
		}
		
		default:
			// Reached by any operation without a case above, in either access mode.
			throw new UnsupportedOperationException("Device operation is not implemented.");
		}
		// Shared tail for every case that breaks out of the switch.
		operationForm.setFormKey(formKey);
		return operationForm;
	}
}
