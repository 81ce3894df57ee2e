/*
 * Saves the active form to a file. The chooser's filters come from each access type the form
 * lists: bin only for the EEPROM, SBR and hex view editors and non-SlcBridge device editors; txt
 * plus prb for probe mode; eye for eye diagrams; and txt for the mmap, device and SBR editors in
 * configuration, memory map or EEPROM mode. Any other access type turns on 'All Files'. After
 * approval, the chosen filter's first extension gives both the access type and the extension
 * appended to the name. Overwriting needs confirmation, and pending edits are applied before the
 * form manager writes the device.
 */
package pde.controls.action;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileNameExtensionFilter;

import pde.Constants;
import pde.controls.PdeFileChooser;
import pde.controls.PecDeviceEditorForm;
import pde.controls.PecFormManager;
import pde.controls.PecUserFormControl;
import pde.controls.PecVarAddrEepromEditor;
import pde.controls.PecVarAddrMmapEditorForm;
import pde.controls.atlas.PecAtlasSbrHexView;
import pde.controls.atlas.PecSbrEditor;
import pde.device.lib.IDeviceAccess;
import pde.device.lib.PdeDevice.PdeDeviceFamily;
import pde.device.lib.PdeDevice.PdeRegisterAccessMode;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeLogHandler.LoggerMode;

public class FileSaveAction extends AbstractAction {
	private static final long serialVersionUID = 5304810328862480143L;
	Logger logger = Constants.LOGGER;

	public FileSaveAction(String text, ImageIcon icon, String desc, Integer mnemonic) {
		super(text, icon);
		putValue(SHORT_DESCRIPTION, desc);
		putValue(MNEMONIC_KEY, mnemonic);
		putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK));
	}

	public void actionPerformed(ActionEvent e) {
		// Requires a selected content whose component is a PecUserFormControl; its access type
		// list decides the formats offered.
		PecUserFormControl control = (PecUserFormControl) PecFormManager.getMgr().getContentManager()
				.getSelectedContent().getComponent();
		
		FileNameExtensionFilter binFilter = new FileNameExtensionFilter("Bin files (*.bin)", "bin");
		FileNameExtensionFilter prbFilter = new FileNameExtensionFilter("Probe mode config files (*.prb)", "prb");
		FileNameExtensionFilter eyeFilter = new FileNameExtensionFilter("Eye Diagram (*.eye)", "eye");
		FileNameExtensionFilter txtFilter = new FileNameExtensionFilter("Text files (*.txt)", "txt");

		PdeFileChooser dlg = new PdeFileChooser();
		// 'All Files' starts off and is turned on only by an access type that has no case in the
		// switch below.
		dlg.setAcceptAllFileFilterUsed(false);
  
		ArrayList<FileNameExtensionFilter> filters = new ArrayList<FileNameExtensionFilter>();
		
		for (IDeviceAccess.PdeDeviceAccessType accessType : control.getAccessTypeList()) {
			switch (accessType) {
				case BIN:
					// Only these editor types may save as bin (the SlcBridge family only from its
					// EEPROM editor); bin is added twice, so it may be listed twice in the chooser.
					if (control instanceof PecVarAddrEepromEditor ||  (control instanceof PecDeviceEditorForm
							&& control.getDeviceProxy().getKey().getDeviceFamily() != PdeDeviceFamily.SlcBridgeDeviceFamily) ||  control instanceof PecSbrEditor || control instanceof PecAtlasSbrHexView){
						PdeRegisterAccessMode mode = PdeRegisterAccessMode.EEPROM;
						filters.add(binFilter);
						if (mode == PdeRegisterAccessMode.EEPROM) {
							filters.add(binFilter);
						}
					}
					break;
				case CFG_PROBE_MODE:
					// Probe mode data may be saved as txt or prb; prb is added last, so when no
					// later type adds filters it becomes the preselected one and the fallback
					// after approval.
					filters.add(txtFilter);
					filters.add(prbFilter);
					break;
				case EYE_DIAGRAM:
					filters.add(eyeFilter);
					break;
				case TXT:
					if (control instanceof PecVarAddrMmapEditorForm ||  control instanceof PecDeviceEditorForm ||  control instanceof PecSbrEditor) {
						// In any other register access mode these forms offer no txt filter.
						if (control.getRegisterAccessMode() == PdeRegisterAccessMode.CONFIGURATION
								|| control.getRegisterAccessMode() == PdeRegisterAccessMode.MEMORY_MAP
								|| control.getRegisterAccessMode() == PdeRegisterAccessMode.EEPROM) {
							filters.add(txtFilter);
						}
					}
					break;
				default:
					dlg.setAcceptAllFileFilterUsed(true);
					break;
			}
		}

		// Setting each filter in turn leaves the last one added selected, the same filter the code
		// after approval falls back to.
		for (FileNameExtensionFilter filter : filters) {
			dlg.setFileFilter(filter);
		}
  
		dlg.setDialogTitle("Save file");
  
		if (dlg.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
			File file = dlg.getSelectedFile();

			// "All Files" is no extension filter: the name's extension picks the format where the
			// form offers it, else the form's own (preselected) format is written.
			FileNameExtensionFilter filter = filters.isEmpty() ? null : filters.get(filters.size() - 1);
			// A filter chosen in the dialog wins; under 'All Files' the last offered filter that
			// accepts the name is used, so 'dump.txt' on a probe mode form picks txt while 'dump'
			// keeps prb.
			if (dlg.getFileFilter() instanceof FileNameExtensionFilter) {
				filter = (FileNameExtensionFilter) dlg.getFileFilter();
			} else {
				for (FileNameExtensionFilter offered : filters) {
					if (offered.accept(file)) {
						filter = offered;
					}
				}
			}
			// Null only when no extension filter was offered, so nothing is written.
			if (filter == null) {
				return;
			}
			String[] filterExtensions = filter.getExtensions();
			// The access type handed to writeDevice is looked up from this first extension.
			IDeviceAccess.PdeDeviceAccessType fileAccessType = IDeviceAccess.PdeDeviceAccessType.getTypeByFileExtension(filterExtensions[0]);

			String fileName = file.getPath();
			// The check is a plain suffix test without the dot: with bin selected, 'backupbin' is
			// kept as is while 'dump' becomes 'dump.bin'.
			if (!fileName.endsWith(filterExtensions[0])) {
				fileName += "." + filterExtensions[0];
			}
			// The existing file is looked for under the name that is written, extension included.
			file = new File(fileName);

			if (file.exists()) {
				// The confirmation is parented on the main application form and names the absolute
				// path.
				int overwrite = JOptionPane.showConfirmDialog(
						PecFormManager.getMgr().getMainApplicationForm(), "File " + file.getAbsolutePath()
								+ " already exists.\nDo you wish to replace it?", "Save As",
						JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

				// Closing the dialog returns neither yes nor no, so only yes goes on with the save.
				if (overwrite != JOptionPane.YES_OPTION) {
					return;
				}
			}

			try {
				// Pending edits are applied before writing so the file reflects them; an exception
				// from either call skips the rest and is logged with the access type and exception
				// message.
				control.applyPendingOperations();
				PecFormManager.getMgr().writeDevice(fileName, fileAccessType);
			}
			catch (Exception ne) {
				PdeLogHandler.logError(LoggerMode.BOTH, "PDE Error",
						"Error in saving " + fileAccessType + " file." + "\nCaught Exception : " + ne.getMessage(), ne);
				return;
			}
		} 
	}
}
