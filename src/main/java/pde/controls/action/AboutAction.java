/*
 * Swing action that shows an about box: the constructor sets the label, icon, tooltip text and
 * mnemonic, and each trigger builds a new PecAboutBox and makes it visible.
 */
package pde.controls.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

import pde.controls.PecAboutBox;

public class AboutAction extends AbstractAction {
	private static final long serialVersionUID = -6017022322661984416L;

	public AboutAction(String text, ImageIcon icon, String desc,
			Integer mnemonic) {
		super(text, icon);
		putValue(SHORT_DESCRIPTION, desc);
		putValue(MNEMONIC_KEY, mnemonic);
	}

	public void actionPerformed( ActionEvent e ) {
		PecAboutBox box = new PecAboutBox();
		box.setVisible(true);
	}   
}
