/*
 * A file chooser that remembers the last folder used: it starts in Constants.PDE_PATH, switches to
 * the folder saved under the FileChooserPath setting when one exists, and after every open or save
 * dialog records the chosen file's folder and writes the settings out. Without a settings manager
 * it neither reads nor writes.
 */
package pde.controls;

import java.awt.Component;
import java.awt.HeadlessException;
import java.io.File;

import javax.swing.JFileChooser;

import pde.Constants;
import pde.manager.PdeApplicationSettingMgr;
import pde.manager.PdeMgrFactory;

/**
 *  This is the custom PdeFileChooser
 *  It remembers last used directory.
 **/
public class PdeFileChooser extends JFileChooser {
	public PdeFileChooser() {
		super(Constants.PDE_PATH);
		// The licence wizard and generator run on their own have no editor settings to remember in.
		if (PdeMgrFactory.getInstance().getAppSettingManager() == null)
			return;
		String lastFilePath = (String) PdeMgrFactory.getInstance().getAppSettingManager().getObjectByKey(PdeApplicationSettingMgr.ApplicationSettingType.FileChooserPath.toString());
		if (lastFilePath != null) 
			setCurrentDirectory(new File(lastFilePath));
	}
	
	public int showOpenDialog(Component parent) throws HeadlessException {
        int returnValue = super.showOpenDialog(parent);
		// Recorded whatever the return value, as long as a file is selected.
		storeLastUsedDirectory(getSelectedFile());
		return returnValue;
    }

    public int showSaveDialog(Component parent) throws HeadlessException {
    	int returnValue = super.showSaveDialog(parent);
		storeLastUsedDirectory(getSelectedFile());
		return returnValue;
    }

	private void storeLastUsedDirectory(File lastSelectedFile) {
		File selectedDir = null;
		if (lastSelectedFile != null && PdeMgrFactory.getInstance().getAppSettingManager() != null){
			// A chosen directory is kept as is, and a file gives its parent, e.g. /work/a.lic
			// stores /work.
			selectedDir = lastSelectedFile.isDirectory() ? 
					lastSelectedFile :
				    lastSelectedFile.getParentFile();
			
			PdeMgrFactory.getInstance().getAppSettingManager().insertObjectAtKey(PdeApplicationSettingMgr.ApplicationSettingType.FileChooserPath, 
					selectedDir.getAbsolutePath());
			PdeMgrFactory.getInstance().getAppSettingManager().store();
		}
	}

}// PdeFileChooser
