/*
 * Swing action bound to Ctrl+Alt+F that starts the remote device search. It builds a generic
 * device key (type PexGeneric, family GenericDeviceFamily, PCI device id -1). It hands that key to
 * the form manager with the SearchRemoteDevices operation, its description, REMOTE access mode and
 * a null last argument. Any exception is logged to both targets with the operation description and
 * the exception message.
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

public class FindRemoteDevicesAction extends AbstractAction {

	public FindRemoteDevicesAction(String text, ImageIcon icon, String desc,
			Integer mnemonic) {
		super(text, icon);
		putValue(SHORT_DESCRIPTION, desc);
		putValue(MNEMONIC_KEY, mnemonic);
		putValue(ACCELERATOR_KEY,
				KeyStroke.getKeyStroke(KeyEvent.VK_F, 
						ActionEvent.CTRL_MASK | ActionEvent.ALT_MASK));
	}

	public void actionPerformed(ActionEvent e) {
		DeviceOperations deviceOperation = DeviceOperations.SearchRemoteDevices;		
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
			PdeLogHandler.logError(LoggerMode.BOTH, "PDE Error", "Error in opening " + 
							deviceOperation.getOperationDescription() + ". " + ne.getMessage(), ne);
		}
	}
}
