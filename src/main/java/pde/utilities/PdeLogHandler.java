package pde.utilities;

import java.util.logging.Level;
import java.util.logging.Logger;

import pde.Constants;

/**
 * Logging handler class to handle all the logging related
 * activities.
 */
public class PdeLogHandler {

    /**
     * Enumeration of the logging mode.
     */
    public enum LoggerMode{
        UI, FILE, BOTH
    }
    
    /**
     * Bound once when the class loads, so a later reassignment of Constants.LOGGER is not picked
     * up.
     */
    private static Logger fLogger = Constants.LOGGER;
    
    /**
     * Logs the error message as requested
     * @param mode Logging mode
     * @param msg Error message
     */
    public static void logError(LoggerMode mode, String msg){
        // Any other mode, or null, skips this branch, and for null nothing is done at all.
        if(mode == LoggerMode.FILE || mode == LoggerMode.BOTH)
            fLogger.log(Level.SEVERE, msg);
        if(mode == LoggerMode.UI || mode == LoggerMode.BOTH)
            PdeDialogLogger.showErrorMessage(msg);
    }
    
    /**
     * Logs the error message as requested
     * @param mode Logging mode
     * @param title Title of the error message
     * @param msg Error message
     */
    public static void logError(LoggerMode mode, String title, String msg){
        if(mode == LoggerMode.FILE || mode == LoggerMode.BOTH)
            fLogger.log(Level.SEVERE, title + "\n" + msg);
        if(mode == LoggerMode.UI || mode == LoggerMode.BOTH)
            PdeDialogLogger.showErrorMessage(title, msg);
    }
    
    /**
     * Logs the exception object as requested.
     * @param mode Logging mode
     * @param e Exception
     */
    public static void logError(LoggerMode mode, Exception e){
        if(mode == LoggerMode.FILE || mode == LoggerMode.BOTH)
            fLogger.log(Level.SEVERE, "", e);
        if(mode == LoggerMode.UI || mode == LoggerMode.BOTH)
            PdeDialogLogger.showErrorMessage(e);
    }
    
    /**
     * Logs the exception object as requested.
     * @param mode Logging mode
     * @param title Title for the exception message
     * @param e Exception
     */
    public static void logError(LoggerMode mode, String title, Exception e){
        if(mode == LoggerMode.FILE || mode == LoggerMode.BOTH)
            fLogger.log(Level.SEVERE, title, e);
        if(mode == LoggerMode.UI || mode == LoggerMode.BOTH)
            PdeDialogLogger.showErrorMessage(title, e);
    }
    
    /**
     * Logs the exception object as requested.
     * @param mode Logging mode
     * @param title Title for the exception message
     * @param msg Error message
     * @param e Exception object
     */
    public static void logError(LoggerMode mode, String title, String msg, Exception e){
        if(mode == LoggerMode.FILE || mode == LoggerMode.BOTH)
            fLogger.log(Level.SEVERE, title + "\n" + msg, e);
        if(mode == LoggerMode.UI || mode == LoggerMode.BOTH)
            PdeDialogLogger.showErrorMessage(title, msg, e);
    }
    
    /**
     * Display Logging information as needed
     * @param msg Informational message
     */
    public static void log(Level level, LoggerMode mode, String msg){
        if(mode == LoggerMode.FILE || mode == LoggerMode.BOTH)
            fLogger.log(level, msg);
        if(mode == LoggerMode.UI || mode == LoggerMode.BOTH){
            // Only WARNING gets a warning dialog; SEVERE and any other level show an info dialog.
            if(level.equals(Level.WARNING)){
                PdeDialogLogger.showWarning(msg);
            }
            else{
                PdeDialogLogger.showInfo(msg);
            }
        }
    }
    
    /**
     * Display Logging information as needed
     * @param mode Logging mode
     * @param title Title of the informational message
     * @param msg Informational message
     */
    public static void log(Level level, LoggerMode mode, String title, String msg){
        if(mode == LoggerMode.FILE || mode == LoggerMode.BOTH)
            fLogger.log(level, title + "\n" + msg);
        if(mode == LoggerMode.UI || mode == LoggerMode.BOTH){
            if(level.equals(Level.WARNING)){
                PdeDialogLogger.showWarning(msg, title);
            }
            else{
                PdeDialogLogger.showInfo(msg, title);
            }
        }
    }
    
    /**
     * Display Logging information as needed
     * @param mode Logging mode
     * @param e Exception object
     */
    public static void log(Level level, LoggerMode mode, Exception e){
        if(mode == LoggerMode.FILE || mode == LoggerMode.BOTH)
            fLogger.log(level, "", e);
        if(mode == LoggerMode.UI || mode == LoggerMode.BOTH)
            PdeDialogLogger.showErrorMessage("PDE " + level.toString(), e.getMessage(),
                    null, null, e, level, null);
    }
    
    /**
     * Display Logging information as needed
     * @param mode Logging mode
     * @param title Title of the informational message
     * @param e Exception object
     */
    public static void log(Level level, LoggerMode mode, String title, Exception e){
        if(mode == LoggerMode.FILE || mode == LoggerMode.BOTH)
            fLogger.log(level, title, e);
        if(mode == LoggerMode.UI || mode == LoggerMode.BOTH)
            PdeDialogLogger.showErrorMessage(title, e.getMessage(), null, null, e, level, null);
    }
}
