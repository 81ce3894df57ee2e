/*
 * Opens a help or databook file stored under the application's install directory in the desktop
 * browser. displayDoc resolves the relative path against the directory found by getPath and checks
 * that the file exists. On non-Windows systems it tries xdg-open first. When xdg-open is not
 * launched, including on Windows, it falls back to Desktop.browse. Failures are logged or reported
 * through PdeLogHandler instead of being thrown.
 */
package pde.controls;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.logging.Level;

import javax.swing.JDialog;

import pde.Constants;
import pde.utilities.PdeCommons;
import pde.utilities.PdeLogHandler;

public class PecBrowserForm extends JDialog
{

	private static final long serialVersionUID = -8911733609938706522L;

	public static void displayDoc(String title, String path)
	{
		// Backslashes become slashes both before and after joining, so Windows-style relative
		// paths and install paths end up in one form.
		path = path.replace("\\", "/");
		boolean xdg_open = false;
		// getPath returns the directory without a leading or trailing slash, so with opt/pde,
		// help/x.html becomes /opt/pde/help/x.html.
		path = "/" + getPath() + "/" + path;
		path = path.replace("\\", "/");
		URL helpURL = PecBrowserForm.class.getResource(path);
		try
		{
			// The file URL built from the joined path replaces the classpath lookup result above.
			helpURL = new URL("file", "", path);
			Constants.LOGGER.fine("HELP URL = " + helpURL.toString());
		}
		catch (MalformedURLException e)
		{
			PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, e);
		}
		URI helpUri = null;
		// The existence check uses the same absolute location that the browser receives.
		File file = new File(path);
		try
		{
			// Going through the URL's URI gives the File the same location the browser will
			// receive. If conversion fails, the plain-path File stays in use.
			file = new File(helpURL.toURI());
		}
		catch (Exception e)
		{
			Constants.LOGGER.log(Level.FINE, "Error", e);
		}
		if (!file.exists())
		{
			PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.BOTH, "PDE : " + file.getName(), "Databook information for this register is unavailable.");
			// A missing file is reported and nothing is opened.
			return;
		}
		try
		{
			helpUri = helpURL.toURI();
		}
		catch (URISyntaxException e)
		{
			Constants.LOGGER.log(Level.WARNING, "Error", e);
		}
		// Off Windows, `which xdg-open` runs first, and any byte on its output counts as found.
		// xdg-open is then launched with the plain path, and the code does not wait for it.
		if (!Constants.OS_NAME.toLowerCase().contains("windows"))
		{
			try
			{
				if (Runtime.getRuntime().exec(new String[]
				{ "which", "xdg-open" }).getInputStream().read() != -1)
				{
					Constants.LOGGER.log(Level.INFO, "Calling xdg-open " + path);
					Runtime.getRuntime().exec(new String[]
					{ "xdg-open", path });
					xdg_open = true;
				}
				else
				Constants.LOGGER.log(Level.WARNING, "xdg-open not supported, try Desktop.browse()");

			}
			catch (IOException e)
			{
				Constants.LOGGER.log(Level.WARNING, "Failed to launch xdg-open, try Desktop.browse()");
			}

		}
		// Desktop.browse runs only when xdg-open was not launched. Each of its exceptions becomes
		// a user-facing message naming the path.
		if (!xdg_open && Desktop.isDesktopSupported())
		{
			Desktop desktop = Desktop.getDesktop();
			if (desktop.isSupported(Desktop.Action.BROWSE))
			{
				try
				{
					Constants.LOGGER.log(Level.INFO, "Calling Desktop.browse() " + path);
					desktop.browse(helpUri);
				}
				catch (NullPointerException npe)
				{
					PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.BOTH, "PDE Error - Page Not Found", "Databook information for this register is unavailable.");
				}
				catch (IllegalArgumentException iae)
				{
					PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.BOTH, "PDE Error - Page Not Found", "Databook information for this register is unavailable.");
				}
				catch (UnsupportedOperationException usoe)
				{
					PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.BOTH, "PDE Error - Unsupported operation", "Unable to launch browser. \n"
							+ "The current platform does not support this operation.\n" + "You can try and manually open the page at " + path);
				}
				catch (IOException ioe)
				{
					PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.BOTH, "PDE Error - Cannot launch browser", "Default browser not found, or unable to launch browser.\n"
							+ "You can try and manually open the page at " + path);
				}
				catch (SecurityException se)
				{
					PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.BOTH, "PDE Error - Cannot display page.", "Access to file denied by security manager.\n"
							+ "You can try and manually open the page at " + path);
				}
			}
		}
		else if (!xdg_open)
		{
			PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.BOTH, "PDE Error - Unsupported operation", "Unable to launch browser. \n"
					+ "The current platform does not support this operation.\n" + "You can try and manually open the page at " + path);
		}
	}

	/**
	 * Derives the install directory from where the main form's class was loaded. The first six
	 * characters, the file:/ prefix, are dropped, a jar name is trimmed to its folder, and
	 * everything from the last /bin/ is cut: file:/opt/pde/bin/pde.jar gives opt/pde/bin/ and then
	 * opt/pde.
	 */
	private static String getPath()
	{
		String path = PecFormManager.getMgr().getMainApplicationForm().getClass().getProtectionDomain().getCodeSource().getLocation().toString().substring(6);
		if (path.endsWith(".jar"))
		{
			int lastSeperatorIndex = path.lastIndexOf("/");
			path = path.substring(0, lastSeperatorIndex + 1);
		}
		int lastIndexOfBin = path.lastIndexOf("/bin/");
		path = path.substring(0, lastIndexOfBin);

		return path;
	}
}
