/*
 * Swing action that asks the manager from PdeMgrFactory to exit the application; the constructor
 * only sets the label, icon, tooltip text and mnemonic.
 */
package pde.controls.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

import pde.manager.PdeMgrFactory;

public class ExitAction extends AbstractAction {
	private static final long serialVersionUID = -6017022322661984416L;

	public ExitAction(String text, ImageIcon icon, String desc,
			Integer mnemonic) {
		super(text, icon);
		putValue(SHORT_DESCRIPTION, desc);
		putValue(MNEMONIC_KEY, mnemonic);
	}

	public void actionPerformed( ActionEvent e )
    {
        PdeMgrFactory.getInstance().exitApplication();
    }
}
