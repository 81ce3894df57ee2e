/*
 * Swing action that closes the active document through the form manager; besides the label, icon,
 * tooltip and mnemonic it receives, it binds Ctrl+W.
 */
package pde.controls.action;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import pde.controls.PecFormManager;

public class FileCloseAction extends AbstractAction {
	private static final long serialVersionUID = 1271057662604043181L;

	public FileCloseAction(String text, ImageIcon icon, String desc,
			Integer mnemonic) {
		super(text, icon);
		putValue(SHORT_DESCRIPTION, desc);
		putValue(MNEMONIC_KEY, mnemonic);
		// Ctrl+W is fixed here and does not follow the mnemonic argument.
		putValue(ACCELERATOR_KEY,
				KeyStroke.getKeyStroke(KeyEvent.VK_W, ActionEvent.CTRL_MASK));
	}

	public void actionPerformed(ActionEvent e) {
		PecFormManager.getMgr().closeActiveDocument();
	}
}
