/*
 * Opens the HTML usage guide on F1. On systems whose name lacks 'windows' it first tries xdg-open,
 * if running 'which xdg-open' prints anything. Otherwise it falls back to Desktop.browse when the
 * platform supports browsing. If neither is used, it shows the guide's absolute path so the user
 * can open it by hand.
 */
package pde.controls.action;

import static pde.Constants.LOGGER;
import static pde.Constants.OS_NAME;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

import pde.utilities.PdeLogHandler;
import pde.utilities.PdeLogHandler.LoggerMode;

public class HelpAction extends AbstractAction {
	private static final long serialVersionUID = -6017022322661984416L;

	public HelpAction(String text, ImageIcon icon, String desc,
			    Integer mnemonic) {
               super(text, icon);
               putValue(SHORT_DESCRIPTION, desc);
               putValue(MNEMONIC_KEY, mnemonic);
               putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke("F1"));
      }
      public void actionPerformed( ActionEvent e )
      {
		  // The path resolves against the working directory's parent, so started in /opt/pde/bin
		  // it points into /opt/pde/docs.
		  File docFile = new File("../docs/PexDeviceEditorGuiUsage.htm");
		  boolean xdg_open = false;

		  //Check if xdg-open is supported on unix and never throw an exception.
		  if (!OS_NAME.toLowerCase().contains("windows")) {
			  try {
				  // Any byte on the output of which counts as xdg-open being present; only one
				  // byte is read and the process is not waited for.
				  if (Runtime.getRuntime().exec(new String[] {"which","xdg-open"}).getInputStream().read() != -1) {
					  LOGGER.log(Level.INFO, "Calling xdg-open " + docFile.getPath());
					  Runtime.getRuntime().exec(new String[] {"xdg-open", docFile.getPath()});
					  xdg_open = true;
				  } else {
					  LOGGER.log(Level.WARNING, "xdg-open not supported, try Desktop.browse()");
				  }
			  } catch (IOException ioe) {
				  LOGGER.log(Level.WARNING, "Failed to launch xdg-open, try Desktop.browse()");
			  }
		  }

		  boolean browseSupported;
		  browseSupported = Desktop.getDesktop().isSupported (Desktop.Action.BROWSE);

		  // Browsing is tried only when xdg-open was not launched; a browse IOException is logged
		  // to both targets.
		  if(!xdg_open && browseSupported) {
			  System.out.println("Browse Action is supported");
			  try {
				  Desktop.getDesktop().browse(docFile.toURI().normalize());
			  } catch (IOException ioe) {
				  PdeLogHandler.logError(LoggerMode.BOTH, ioe);
			  }
		  } else if(!xdg_open) {
			  PdeLogHandler.logError(LoggerMode.UI, "Java Desktop integration issue...Browse Action is not Supported on this platform...\nCopy the file path and launch the Browser manually\n\nBelow is the File Path:\n" + docFile.getAbsoluteFile().toPath().normalize());
		  }
      }
}
