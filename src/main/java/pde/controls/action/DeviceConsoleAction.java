/*
 * Swing action whose trigger only writes an informational message through PdeLogHandler in BOTH
 * mode; no label, icon or key is set here.
 */
package pde.controls.action;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

import javax.swing.AbstractAction;

import pde.utilities.PdeLogHandler;

public class DeviceConsoleAction extends AbstractAction {
	private static final long serialVersionUID = 8172236140798071012L;

	public void actionPerformed( ActionEvent e )
    {
		PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.BOTH, "Devconsole action... To be implemented...");
    }
}
