package pde;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import pde.utilities.LoggingOutputStream;

/**
 * @brief This is class will contain all the constants that are to be shared by various classes across pde
 */

public class ServerConstants
{
	// Constant definitions
	public static String BUILD_DATE = "Tue, 19 Dec 2023 20:02:33";
	public static final int MAX_LOG_FILE_SIZE = 1048576; // (1 mb)
	public static final int LOG_ROTATION_COUNT = 10; // how many max files to keep rotating between (file.0.log, file.1.log
	// ... )
	public static Handler SERVER_LOG_HANDLER;

	// Server side Logger instance
	public static Logger SERVER_LOGGER;
	/**
	 * Every file and logger handle here depends on SERVER_LOG_HANDLER. If the FileHandler throws,
	 * a console handler is used in its place so class initialisation can complete.
	 */
	static
	{
		try
		{
			String logDirPath = "." + File.separator + "server_logs" + File.separator;
			File logDir = new File(logDirPath);
			if (!logDir.exists())
			{
				logDir.mkdir();
			}
			SERVER_LOG_HANDLER = new FileHandler((logDirPath + "server.log"), MAX_LOG_FILE_SIZE,
					LOG_ROTATION_COUNT, true);
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		if (SERVER_LOG_HANDLER == null)
		{
			SERVER_LOG_HANDLER = new ConsoleHandler();
		}

		SERVER_LOG_HANDLER.setFormatter(new SimpleFormatter());
		SERVER_LOG_HANDLER.setLevel(Level.ALL);

		SERVER_LOGGER = Logger.getLogger("remserver");
		SERVER_LOGGER.setLevel(Level.FINEST);
		SERVER_LOGGER.addHandler(SERVER_LOG_HANDLER);
		// Keeps server records out of the root console handler so they are written only to
		// server.log.
		SERVER_LOGGER.setUseParentHandlers(false);
		
		// Stdout
		Logger logger = Logger.getLogger("stdout");
		// System.out and System.err are redirected into the same log file. A logger must not also
		// print to the console, or the redirected streams would loop back into themselves.
		logger.addHandler(SERVER_LOG_HANDLER);
		logger.setUseParentHandlers(false);
		LoggingOutputStream los = new LoggingOutputStream(logger, Level.INFO);
		// From here on, any println in the process is logged at INFO. Stderr output is logged at
		// SEVERE.
		System.setOut(new PrintStream(los, true));
		
		// Stderr
		logger = Logger.getLogger("stderr");
		logger.addHandler(SERVER_LOG_HANDLER);
		logger.setUseParentHandlers(false);
		los = new LoggingOutputStream(logger, Level.SEVERE);
		System.setErr(new PrintStream(los, true));
		
		errorMonitorDateFormat = new SimpleDateFormat("M/d/yyyy h:mm:ss a");
	}
	
	public static SimpleDateFormat errorMonitorDateFormat;
}
