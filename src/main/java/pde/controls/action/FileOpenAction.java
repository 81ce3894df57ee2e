/*
 * Opens a file chosen by the user into an offline view. The chooser offers txt, eye, prb and bin
 * filters and preselects the one matching the access type of the form selected in the content
 * manager. After approval, the first extension of the chosen filter routes the file: bin goes
 * through a target device dialog to openBinFile, prb and eye open as probe mode or eye width
 * operations, and txt opens under a generic device key. Any exception hides a visible status
 * message box and is then logged.
 */
package pde.controls.action;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.noos.xing.mydoggy.Content;

import pde.controls.PdeFileChooser;
import pde.controls.PecDeviceSelector;
import pde.controls.PecEepromBrowseDialog;
import pde.controls.PecFormManager;
import pde.controls.PecUserFormControl;
import pde.device.lib.IDeviceAccess;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.editor.PexDeviceEditor;
import pde.manager.DeviceOperations;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeLogHandler.LoggerMode;

public class FileOpenAction extends AbstractAction {
	private static final long serialVersionUID = 1983706273532096314L;

	public FileOpenAction(String text, ImageIcon icon, String desc, Integer mnemonic) {
		super(text, icon);
		putValue(SHORT_DESCRIPTION, desc);
		putValue(MNEMONIC_KEY, mnemonic);
		putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, ActionEvent.CTRL_MASK));
	}

	public void actionPerformed(ActionEvent e) {
		PdeFileChooser dlg = new PdeFileChooser();
		FileNameExtensionFilter txtFilter = new FileNameExtensionFilter("Txt file (*.txt)", "txt");
		FileNameExtensionFilter eyeFilter = new FileNameExtensionFilter("Eye width file (*.eye)", "eye");
		FileNameExtensionFilter prbFilter = new FileNameExtensionFilter("Probe mode config file (*.prb)", "prb");
		FileNameExtensionFilter binFilter = new FileNameExtensionFilter("Bin file (*.bin)", "bin");
		
		// The last of these calls leaves the bin filter selected, unless the switch below picks
		// the filter that matches the open form.
		dlg.setFileFilter(txtFilter);
		dlg.setFileFilter(eyeFilter);
		dlg.setFileFilter(prbFilter);
        dlg.setFileFilter(binFilter);
        dlg.setDialogTitle("Open file");
		// With 'All Files' left out, the filter read back after approval is expected to be one of
		// the four extension filters, which the cast in the routing step relies on.
		dlg.setAcceptAllFileFilterUsed(false);
		Content content = PecFormManager.getMgr().getContentManager().getSelectedContent();
		
		// With no selected content, the bin preselection stands.
		if (content != null) {
	        PecUserFormControl control = (PecUserFormControl) content.getComponent();
	        IDeviceAccess.PdeDeviceAccessType accessType = control.getAccessType();
			// A null access type, or one without a case here, leaves the current filter selected.
			if (accessType != null) {
				switch (accessType) {
    				case TXT:
    					dlg.setFileFilter(txtFilter);
    					break;
					case EYE_DIAGRAM:
						dlg.setFileFilter(eyeFilter);
						break;
					case CFG_PROBE_MODE:
						dlg.setFileFilter(prbFilter);
						break;
					case BIN:
						dlg.setFileFilter(binFilter);
						break;
    			default:
    					break;
    			}
			}
		}

		if (dlg.showOpenDialog(PexDeviceEditor.mainFrame) == JFileChooser.APPROVE_OPTION)    {
			File fileInput = dlg.getSelectedFile();
			// A name typed into the chooser that matches no existing file ends the action with a
			// UI error.
			if(!fileInput.exists()) {
				PdeLogHandler.logError(LoggerMode.UI, "The file specified is invalid, please select the right file.");
				return;
			}
			
			try {
				String filePath = dlg.getSelectedFile().getPath();
				String fileName = dlg.getSelectedFile().getName();
				FileNameExtensionFilter filter = (FileNameExtensionFilter) dlg.getFileFilter();
				// The first extension of the selected filter picks the branch, not the file's own
				// extension: a .txt file opened with the prb filter is read as a probe mode
				// config.
				String[] filterExts = filter.getExtensions();
      
				if(filterExts[0].equals("bin")) {
					// For bin files the user first picks a target device, offline devices
					// included; any result other than OK leaves nothing opened.
					PecEepromBrowseDialog browseDialog = new PecEepromBrowseDialog();
					browseDialog.setTitle("Select Target Device for File : " + fileName);
					browseDialog.setShowOfflineDevices(true);
					
					PecEepromBrowseDialog.DialogResult res = browseDialog.showEepromDailog();
					if(res == PecEepromBrowseDialog.DialogResult.OK) {
    					PdeDeviceKey deviceKey = browseDialog.getSelectedDevice();
    					// newKey is a separate object built from the selected key, and it, not the
    					// selected key, receives the file name and path.
    					PdeDeviceKey newKey = new PdeDeviceKey(deviceKey);
    					
    					newKey.setDdbFileName(fileName);
    					newKey.setDeviceLocation(filePath);
					
						PecDeviceSelector selector = PecFormManager.getMgr().getDeviceSelectorOffline();
						selector.openBinFile(newKey, filePath);
    				}
				}

				else if(filterExts[0].equals("prb")) {
					PecDeviceSelector selector = PecFormManager.getMgr().getDeviceSelectorOffline();
    				selector.openOfflineFile(DeviceOperations.ConfigureProbeMode, filePath);
    			}
            
				else if(filterExts[0].equals("eye")) {
					if(dlg.getSelectedFile().exists()) {
						PecDeviceSelector selector = PecFormManager.getMgr().getDeviceSelectorOffline();
						selector.openOfflineFile(DeviceOperations.SerdesEyeWidth, filePath);
					}
					else {
						PdeLogHandler.logError(LoggerMode.UI,
								"File not found!!", "The specified file not found on the system. Please verify that the file exists.");
					}
				}
            
				else if(filterExts[0].equals("txt")) {					
					if(dlg.getSelectedFile().exists()) {
						// The txt branch uses a generic key: type PexGeneric by ordinal, second
						// argument -1, family GenericDeviceFamily.
						PdeDeviceKey key = new PdeDeviceKey(PdeDevice.PdeDeviceTypes.PexGeneric.ordinal(), -1);
    					key.setDeviceFamily(PdeDevice.PdeDeviceFamily.GenericDeviceFamily);
						PecDeviceSelector selector = PecFormManager.getMgr().getDeviceSelectorOffline();
						selector.openTxtFile(key, filePath);
					}
					else {
						PdeLogHandler.logError(LoggerMode.UI,
								"File not found!!", "The specified file not found on the system. Please verify that the file exists.");
					}
				}
        }
        catch (Exception ne) {
        	// A visible status message box is hidden before the error is logged to both targets.
        	if (PecFormManager.getMgr().isStatusMessageBoxVisible()) {
            	PecFormManager.getMgr().showStatusMessageBox(false);
        	}
        	PdeLogHandler.logError(LoggerMode.BOTH, "PDE Error", "Error in opening file", ne);
        }
      }   
    }
}
