/*
 * Swing action carrying a label, icon, tooltip and mnemonic; firing it writes one informational
 * message and changes no state.
 */
package pde.controls.action;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

import pde.utilities.PdeLogHandler;

public class ViewRemoteDeviceExplorerAction extends AbstractAction {

    private static final long serialVersionUID = -33177283609183843L;

    public ViewRemoteDeviceExplorerAction(String text, ImageIcon icon, String desc, Integer mnemonic) {
        super(text, icon);
        putValue(SHORT_DESCRIPTION, desc);
        putValue(MNEMONIC_KEY, mnemonic);
    }

    public void actionPerformed(ActionEvent e) {
        // LoggerMode.UI sends the message to the UI target alone, not to both targets.
        PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.UI, "viewRemoteDeviceExpAction.. To be implemented...");
    }
}
