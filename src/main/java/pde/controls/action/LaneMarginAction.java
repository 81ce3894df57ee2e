/*
 * Swing action that opens lane margining through the form manager. It builds a generic device key
 * (type PexGeneric, family GenericDeviceFamily, PCI device id -1) and passes it with the
 * LaneMargin operation, its description and REMOTE access mode. A failure is logged to both
 * targets with only the operation description as text.
 */
package pde.controls.action;

import java.awt.event.ActionEvent;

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

public class LaneMarginAction extends AbstractAction {
	private static final long serialVersionUID = -4867296969509840441L;

	public LaneMarginAction(String text, ImageIcon icon, String desc,
			Integer mnemonic) {
		super(text, icon);
		putValue(SHORT_DESCRIPTION, desc);
		putValue(MNEMONIC_KEY, mnemonic);
		// The mnemonic doubles as the accelerator key code with Ctrl held, so a mnemonic of
		// KeyEvent.VK_L gives Ctrl+L.
		putValue(ACCELERATOR_KEY,
				KeyStroke.getKeyStroke(mnemonic, ActionEvent.CTRL_MASK));
	}

	public void actionPerformed(ActionEvent e) {
		DeviceOperations deviceOperation = DeviceOperations.LaneMargin;		
	    PdeDeviceKey deviceKey = new PdeDeviceKey(PdeDeviceTypes.PexGeneric.ordinal(), -1);
	    deviceKey.setPdeDevType(PdeDeviceTypes.PexGeneric);
	    deviceKey.setDeviceFamily(PdeDeviceFamily.GenericDeviceFamily);
	    deviceKey.setPciDeviceId(-1);		
		try {
			PecFormManager.getMgr().deviceOperationSelected(deviceKey, deviceOperation,
				deviceOperation.getOperationDescription(), PdeDeviceAccessMode.REMOTE, null);
		} catch(Exception ne) {
			PdeLogHandler.logError(LoggerMode.BOTH, "PDE Error", "Error in " + 
							deviceOperation.getOperationDescription(), ne);
		}
	}
}
