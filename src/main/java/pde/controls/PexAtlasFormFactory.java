package pde.controls;

import java.io.File;

import pde.Constants;
import pde.controls.atlas.PecAtlasAxiInterface;
import pde.controls.atlas.PecAtlasFlashInterface;
import pde.controls.atlas.PecAtlasHwEyeScope;
import pde.controls.atlas.PecAtlasSbrHexView;
import pde.controls.atlas.PecSbrEditor;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.manager.DeviceOperations;
import pde.utilities.PdeLogHandler;

/**
 * Device specific form creator
 *
 *
 */
public class PexAtlasFormFactory extends PecFormFactory {

	//singleton object of this class
	public static PexAtlasFormFactory singletonInstance = new PexAtlasFormFactory();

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
			PdeDeviceKey deviceKey,
			DeviceOperations operation, 
			PdeDevice.PdeDeviceAccessMode mode,
			String formKey,
			Object offlineData) throws Exception
	{
		// Stays null for operations that only start an external program, so callers must allow a
		// null form.
		PecUserFormControl operationForm= null;
		
		switch(operation)
		{
		case AxiMemoryMappedInterface:

			//return AXI-Memory mapped...
			operationForm = new PecAtlasAxiInterface(deviceKey);
			break;
		case EqStatus:
			operationForm = new PecEqDataMainTab(deviceKey);
			break;

		case RegistersMemoryMapped:
			if (mode == PdeDevice.PdeDeviceAccessMode.OFFLINE)
			{
				Object[][] data = PecFormManager.getMgr().getDeviceSelectorOffline().getOfflineData();
				String[] cols = new String[data[0].length];
				for (int i = 0; i < cols.length; i++)
					cols[i] = (String) data[12][i];

				//if in offline mode, we pass the data&cols to the editor
				operationForm = new PecVarAddrMmapEditorForm(deviceKey, mode,
						PdeDevice.PdeRegisterAccessMode.MEMORY_MAP, data, cols);
			}
			else{
				operationForm = new PecVarAddrMmapEditorForm(deviceKey, mode,
						PdeDevice.PdeRegisterAccessMode.MEMORY_MAP, true);
			}
			((PecVarAddrMmapEditorForm)operationForm).initializeTableInForm(operation);
			break;

		case RegistersPciConfiguration:
			if (mode == PdeDevice.PdeDeviceAccessMode.OFFLINE)
			{
				Object[][] data = PecFormManager.getMgr().getDeviceSelectorOffline().getOfflineData();
				String[] cols = new String[data[0].length];
				for (int i = 0; i < cols.length; i++)
					cols[i] = (String) data[12][i];

				//if in oflline mode, we pass the data&cols to the editor
				operationForm = new PecVarAddrMmapEditorForm(deviceKey, mode,
						PdeDevice.PdeRegisterAccessMode.CONFIGURATION,data,cols);			
			}
			else
			{
				operationForm = new PecVarAddrMmapEditorForm(deviceKey, mode,
						PdeDevice.PdeRegisterAccessMode.CONFIGURATION, false);
			}
			((PecVarAddrMmapEditorForm)operationForm).initializeTableInForm(operation);
			break;
			
		case SbrEditor:
			PecSbrEditor sbrEditor = new PecSbrEditor(); 
			sbrEditor.deviceOp = operation;
			sbrEditor.initializeForm(deviceKey, mode, PdeDevice.PdeRegisterAccessMode.EEPROM);
			operationForm = sbrEditor;
			break;
		case SbrHexEditor:
			PecAtlasSbrHexView hexEditor = new PecAtlasSbrHexView(deviceKey);
			hexEditor.deviceOp = operation;
			hexEditor.initializeForm(deviceKey, mode, PdeDevice.PdeRegisterAccessMode.EEPROM);
			operationForm = hexEditor;
			break;
		case FlashEditor:
			PecAtlasFlashInterface flashEditor  = new PecAtlasFlashInterface(deviceKey);
			flashEditor.deviceOp = operation;
			operationForm = flashEditor;
			break;
		case ConfigureProbeMode:
			launchApplication("Aladin","AladinGui","aladin.exe");
			break;
			
		case SerdesEyeWidth:	
			// Eye width is only offered on MPT ports; any other port type throws instead of
			// returning a form.
			if (deviceKey.getNTPortType() == PdeDevice.PdeNtPortType.PORT_MPT || deviceKey.getNTPortType() == PdeDevice.PdeNtPortType.PORT_MPT_NO_SES )
			{
				PecAtlasHwEyeScope eyeScope = new PecAtlasHwEyeScope(deviceKey, mode);
				eyeScope.initializeForm();
				operationForm = eyeScope;
				
				break;
			}
			else{
				throw new UnsupportedOperationException( operation + " is only supported through MPT devices...");	
			}
		case ArcticEyescope:
			launchApplication("ARCTIC","Arctic","bin/arctic.exe");
			break;
			
		default:
			throw new UnsupportedOperationException( "Device operation is not implemented..." + operation);	
		}
		
		// operations that launch an external application produce no form
		if (operationForm != null)
			operationForm.setFormKey(formKey);
		return operationForm;
	}
	
	/**
	 * Launch external application
	 * @param appName name of applicaton to be launched
	 * @param appDirName directory name of application
	 * @param binPath path under which the binaries exist
	 */
	private void launchApplication(String appName, String appDirName, String binPath) {
		// The launched programs are Windows executables, so on other systems an error is shown and
		// nothing starts.
		if (!Constants.OS_NAME.toLowerCase().contains("windows")) {
		PdeLogHandler.logError(
		PdeLogHandler.LoggerMode.UI, 
		"Launch " + appName, 
		appName + " is currently supported only on Windows.");
		return;
		}

		boolean appFound = false;
		File appBinary = null;
		
		// Traverse to find the folder and search for executable
		for (File root: File.listRoots()) {
		File appDir = new File(root, appDirName);
		
		if (appDir.exists()) {
			  // listFiles returns null when appDir is not a readable folder, which would throw
			  // here.
			  for (File dir: appDir.listFiles()) {
			  appBinary = new File(dir, binPath);
			  if (appBinary.exists()) {
			      appFound = true;
			      break;
			  }
			  }
			  if (appFound) {
			  break;
			  }
		}
		}

		if (appFound) {
		try {
		  if (appBinary.exists()) {
		      ProcessBuilder pb = new ProcessBuilder(appBinary.getAbsolutePath());
		      // The program runs with its own folder as the working directory; the process is not
		      // waited for.
		      pb.directory(appBinary.getParentFile());
		      pb.start();
		  }
		} catch (Exception ex) {
		PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, ex);
		}
		} else {
		String msg = 
		new StringBuilder().
		append("Failed to find the ").
		append(appName).
		append(" executable in the default location. ").
		append("Please ensure that ").
		append(appName).
		append(" is installed on your system.").
		toString();
		PdeLogHandler.logError(
		PdeLogHandler.LoggerMode.UI, 
		"Launch " + appName,
		msg);
		}
		}
}
