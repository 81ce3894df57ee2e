/*
 * Swing action with a label, icon, tooltip and mnemonic whose handler only writes an informational
 * message to both log targets and changes no state.
 */
package pde.controls.action;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

import pde.utilities.PdeLogHandler;

public class SetChipTypeAction extends AbstractAction {

    private static final long serialVersionUID = 3700215290995415587L;
    
    public SetChipTypeAction(String text, ImageIcon icon, String desc, Integer mnemonic) {
        super(text, icon);
        putValue(SHORT_DESCRIPTION, desc);
        putValue(MNEMONIC_KEY, mnemonic);
    }

    /**
     * Firing the action reads and writes no chip setting; the only effect is the log line.
     */
    public void actionPerformed(ActionEvent e) {
        PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.BOTH, "Set Chip Type action... Yet to be implemented");
    }

}
