/*
 * Swing action bound to Ctrl+P that starts EEPROM programming through the form manager. It builds
 * a generic device key (type PexGeneric, family GenericDeviceFamily, PCI device id -1) and passes
 * it with the ProgramEeprom operation, its description, REMOTE access mode and a null last
 * argument. A failure is logged to both targets with the operation description.
 */
package pde.controls.action;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import pde.controls.PecFormManager;
import pde.device.lib.PdeDevice.PdeDeviceAccessMode;
import pde.device.lib.PdeDevice.PdeDeviceFamily;
import pde.device.lib.PdeDevice.PdeDeviceTypes;
import pde.device.lib.PdeDeviceKey;
import pde.manager.DeviceOperations;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeLogHandler.LoggerMode;

public class ProgramEepromAction extends AbstractAction {

	public ProgramEepromAction(String text, ImageIcon icon, String desc,
			  Integer mnemonic) {
		super(text, icon);
		putValue(SHORT_DESCRIPTION, desc);
		putValue(MNEMONIC_KEY, mnemonic);
		putValue(ACCELERATOR_KEY,
				KeyStroke.getKeyStroke(KeyEvent.VK_P, ActionEvent.CTRL_MASK));
	}
	
	public void actionPerformed(ActionEvent evb) {
		DeviceOperations deviceOperation = DeviceOperations.ProgramEeprom;
	    // The type is given once as an ordinal in the constructor and again as the enum through
	    // setPdeDevType.
	    PdeDeviceKey deviceKey = new PdeDeviceKey(PdeDeviceTypes.PexGeneric.ordinal(), -1);
	    deviceKey.setPdeDevType(PdeDeviceTypes.PexGeneric);
	    deviceKey.setDeviceFamily(PdeDeviceFamily.GenericDeviceFamily);
	    deviceKey.setPciDeviceId(-1);
	    
	    try {
			PecFormManager.getMgr().deviceOperationSelected(deviceKey, deviceOperation,
					deviceOperation.getOperationDescription(), PdeDeviceAccessMode.REMOTE, null);
		} catch(Exception ne) {
			PdeLogHandler.logError(LoggerMode.BOTH, "PDE Error", 
					"Error in " + deviceOperation.getOperationDescription(), ne);
		}
	}
}
