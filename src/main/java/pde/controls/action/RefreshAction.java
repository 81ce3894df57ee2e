/*
 * Swing action, bound to F5, that asks the form manager for the current user form control and
 * tells it to refresh. With no current control it does nothing, and any exception from the refresh
 * is logged as a warning to both log targets rather than reaching the event thread.
 */
package pde.controls.action;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import pde.controls.PecFormManager;
import pde.controls.PecUserFormControl;
import pde.utilities.PdeLogHandler;

public class RefreshAction extends AbstractAction {

    private static final long serialVersionUID = -647272907963609462L;

    public RefreshAction(String text, ImageIcon icon, String desc, Integer mnemonic) {
        super(text, icon);
        putValue(SHORT_DESCRIPTION, desc);
        putValue(MNEMONIC_KEY, mnemonic);
        //Keyboard shortcut (F5).
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke("F5"));
    }

    public void actionPerformed(ActionEvent e) {
        try {
            PecUserFormControl control = PecFormManager.getMgr().getCurrentControl();
            if (control != null) {
                control.refreshForm();
            }
        } catch (Exception re) {
            PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.BOTH, "PDE : Refresh Operation Failed", re);
        }
    }

}
