/*
 * Menu or toolbar action that opens a new license wizard window each time it fires.
 */
package pde.controls.action;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

import pde.controls.LicenseWizardMain;

public class RunLicenseWizardAction extends AbstractAction {

    public RunLicenseWizardAction(String text, ImageIcon icon, String desc, Integer mnemonic) {
        super(text, icon);
        putValue(SHORT_DESCRIPTION, desc);
        putValue(MNEMONIC_KEY, mnemonic);
    }

    public void actionPerformed(ActionEvent e) {
        LicenseWizardMain wizard = new LicenseWizardMain();
        // DISPOSE_ON_CLOSE frees only the wizard window when it is closed and leaves the main
        // application running.
        wizard.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        wizard.setVisible(true);
    }

}
