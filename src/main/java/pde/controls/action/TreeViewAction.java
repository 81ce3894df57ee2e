/*
 * Ctrl+T action that opens the tree view operation form through the form manager. It builds a
 * device key of the generic PEX type and generic family, with -1 as the second constructor
 * argument and as the PCI device id. The key is passed with the TreeView operation, its
 * description, remote access mode and a null last argument. Any exception from opening the form is
 * logged as an error whose message names that description.
 */
package pde.controls.action;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import pde.controls.PecFormManager;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.manager.DeviceOperations;
import pde.utilities.PdeLogHandler;

public class TreeViewAction extends AbstractAction {

	private static final long serialVersionUID = -8938588482439535307L;

	public TreeViewAction(String text, ImageIcon icon, String desc, Integer mnemonic) {
        super(text, icon);
        putValue(SHORT_DESCRIPTION, desc);
        putValue(MNEMONIC_KEY, mnemonic);
        //Keyboard shortcut (CTRL-T).
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_T, ActionEvent.CTRL_MASK));
    }
	
	 public void actionPerformed(ActionEvent e) {
	    DeviceOperations deviceOperation = DeviceOperations.TreeView;
	    //now show the operation form for this type of device
        PdeDeviceKey deviceKey = new PdeDeviceKey(PdeDevice.PdeDeviceTypes.PexGeneric.ordinal(), -1);
        deviceKey.setPdeDevType(PdeDevice.PdeDeviceTypes.PexGeneric);
        deviceKey.setDeviceFamily(PdeDevice.PdeDeviceFamily.GenericDeviceFamily);
        deviceKey.setPciDeviceId(-1);
        try {
            PecFormManager.getMgr().deviceOperationSelected(deviceKey, 
                    deviceOperation, 
                    deviceOperation.getOperationDescription(),
                    PdeDevice.PdeDeviceAccessMode.REMOTE, 
                    null);
        }
        catch (Exception ne) {
            PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, 
                    "PDE Error",
                    "Error in " + deviceOperation.getOperationDescription(), ne);
        }
	}
}
