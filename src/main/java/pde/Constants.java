/*
 * Holds the program's shared static state: logging handlers and the "pde" logger, the install
 * path, the application icon, and the device list taken from the license string. The static blocks
 * run in the order they appear, so the handlers exist before the logger block reads LOG_HANDLER,
 * and that block runs before the icon block can log through LOGGER. Failures while creating the
 * log file or loading the icon are reported and leave the matching field null, so class
 * initialisation still completes. The license is stored through setPdeLicense and later split by
 * getValidDevicesList.
 */
package pde;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.imageio.ImageIO;

public class Constants
{
	/**
	 * 1048576 is 1024 * 1024 bytes, the size one log file reaches before the handler rotates to
	 * the next file.
	 */
	public static final int MAX_LOG_FILE_SIZE = 1048576; // (1 mb)
	public static final int LOG_ROTATION_COUNT = 10; // how many max files to keep rotating between (file.0.log, file.1.log
	// ... )
	public static Handler LOG_HANDLER;
	public static Handler CONSOLE_HANDLER;
	public static String PDE_PATH;
	public static String BUILD_DATE = "Monday, 18 Dec 2023 00:00:01";
	public static String LOGS_DIR_PATH = "../logs";
	private static String PDE_LICENSE = null;

	/**
	 * The handlers are created before the logger block below, because that block attaches
	 * LOG_HANDLER to the "pde" logger. If the FileHandler throws, LOG_HANDLER stays null and
	 * file logging is skipped.
	 */
	static
	{
		try
		{
			CONSOLE_HANDLER = new ConsoleHandler();
			File f = new File(LOGS_DIR_PATH);
			if (!f.exists())
			{
				f.mkdir();
			}

			// The last argument makes the handler append to existing log files instead of
			// truncating them, so up to ten 1 MB files are kept across runs.
			LOG_HANDLER = new FileHandler((LOGS_DIR_PATH + "/pexed.log"), MAX_LOG_FILE_SIZE, LOG_ROTATION_COUNT, true);
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		if (LOG_HANDLER != null)
		{
			LOG_HANDLER.setFormatter(new SimpleFormatter());
			LOG_HANDLER.setLevel(Level.ALL);
		}
	}

	/**
	 * This field is initialised between the two static blocks, so it is ready before the icon
	 * block uses it.
	 */
	public static Logger LOGGER = Logger.getLogger("pde");
	static
	{
		Logger.getLogger("pde").setLevel(Level.FINEST);
		if (LOG_HANDLER != null)
		{
			Logger.getLogger("pde").addHandler(LOG_HANDLER);
		}
	}
	
	public static final String OS_NAME = System.getProperty("os.name").toLowerCase();
	public static final String NEWLINE = System.getProperty("line.separator");
	
	public static final Image PDE_ICON;
		
	static
	{
		String path = "";
		try
		{
			// Decoding turns percent escapes in the code source URL path, such as %20, back into
			// literal characters; if decoding throws, path stays "" and PDE_PATH becomes "".
			path = URLDecoder.decode(Constants.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}

		// When the code runs from an archive, the location is the archive file itself, so its
		// parent directory is used instead. For example, "/opt/pde/pde.jar" gives "/opt/pde/" plus
		// the platform separator.
		if (path.endsWith("jar") || path.endsWith("exe"))
		{
			PDE_PATH = new File(path).getParentFile().getPath() + File.separator;
		}
		else
		{
			PDE_PATH = path;
		}

		// Load the application icon
		Image img = null;
		String imgLocation = "IconList/pde.png";
		// The system class loader looks up the icon on the classpath; a null stream leaves
		// PDE_ICON null.
		InputStream imgInput = ClassLoader.getSystemResourceAsStream(imgLocation);
		if (imgInput != null)
		{
			try
			{
				img = ImageIO.read(imgInput);
				imgInput.close();
			}
			catch (IOException ioe)
			{
				Constants.LOGGER.log(Level.INFO, "ERROR :: unable to load image", ioe);
			}
		}
		PDE_ICON = img;
	}
		
	public static final boolean SAVE_AND_RELOAD_WORKSPACE = true;
	
	// Static member variables.
	public static SimpleDateFormat errorMonitorDateFormat = new SimpleDateFormat("M/d/yyyy h:mm:ss a");

	/**
	 * Method: setPdeLicense Assigns the pde license string
	 * 
	 */
	public static void setPdeLicense(String license)
	{
		PDE_LICENSE = license;
	}
	
	public static String getPdeLicense()
	{
		return PDE_LICENSE;
	}
	
	/**
	 * Retrieve the valid devices listed in the license string, separated by '|'
	 */
	public static ArrayList<String> getValidDevicesList()
	{
		String[] deviceList;
		// A null or blank license gives an empty, modifiable list rather than null.
		if (PDE_LICENSE == null || PDE_LICENSE.trim().equals(""))
		{
			return new ArrayList<String>();
		}
		// The pipe is escaped because split takes a regex. For example, "ab|cd" becomes ["AB",
		// "CD"]; trailing empty entries such as the one in "ab|" are dropped by split.
		deviceList = PDE_LICENSE.toUpperCase().split("\\|");
		return new ArrayList<String>(Arrays.asList(deviceList));
	}
}
