package pde.utilities;

import java.util.Map;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.UIManager;

import org.jdesktop.swingx.JXErrorPane;
import org.jdesktop.swingx.error.ErrorInfo;

import pde.Constants;
import pde.controls.PecFormManager;

/**
 * Class to log the message dialog.
 */
public class PdeDialogLogger {
    
    /**
     * Returns the icon corresponding to the error level.
     * @param errorLevel Error level
     * @return Icon for the error level
     */
    public static Icon getIcon(Level errorLevel){
        // Level.equals compares level values, so a custom Level with the SEVERE value also gets
        // the error icon. Other levels fall through to the info icon.
        if(errorLevel.equals(Level.SEVERE)){//SEVERE error
            return UIManager.getIcon("OptionPane.errorIcon");
        }
        else if(errorLevel.equals(Level.WARNING)){//Warning
            return UIManager.getIcon("OptionPane.warningIcon");
        }
        else{//Default
            return UIManager.getIcon("OptionPane.informationIcon");
        }
    }
    
    /**
     * Displays the error message in a JXErrorPane.
     * @param title Title of the error
     * @param basicErrorMessage Short error message
     * @param detailedErrorMessage Detailed error message
     * @param category Error category
     * @param errorException Exception object
     * @param errorLevel Error severity level, also selects the icon
     * @param state Error state
     */
    public static void showErrorMessage(String title, String basicErrorMessage,
            String detailedErrorMessage, String category, Throwable errorException,
            Level errorLevel, Map<String, String> state){
        ErrorInfo info = new ErrorInfo(title, basicErrorMessage, detailedErrorMessage,
                category, errorException, errorLevel, state);
        JXErrorPane errorPane = new JXErrorPane();
        errorPane.setIcon(getIcon(errorLevel));
        errorPane.setErrorInfo(info);
        
        try{
            // The status box is hidden first, so it does not cover the dialog.
            PecFormManager.getMgr().showStatusMessageBox(false);//Hide the status message box.
            // Modal; this call blocks until the user closes the pane.
            JXErrorPane.showDialog(PecFormManager.getMgr().getMainApplicationForm(), errorPane);//Show the error pane
        }
        catch(Exception e){
            // Fallback when the form manager is unavailable or throws. The pane is shown
            // unparented and the cause is logged. If the main dialog already opened before the
            // error, the pane may appear twice.
            JXErrorPane.showDialog(null, errorPane);//Show the error pane without a parent.
            Constants.LOGGER.log(Level.SEVERE, "Unexpected error in PDE.", e);
        }
    }
    
    /**
     * Shows an error message dialog.
     * @param msg Error message
     */
    public static void showErrorMessage(String msg){
       showErrorMessage("PDE Error", msg);
    }
    
    /**
     * Shows an error message dialog.
     * @param title Error title
     * @param msg Error message
     */
    public static void showErrorMessage(String title, String msg){
        showErrorMessage(title, msg, null, null, null, Level.SEVERE, null);
    }
    
    /**
     * Shows an exception dialog
     * @param e Exception
     */
    public static void showErrorMessage(Exception e){
       showErrorMessage("PDE Error", e);
    }
    
    /**
     * Shows an exception dialog
     * @param title Title of the exception
     * @param e Exception
     */
    public static void showErrorMessage(String title, Exception e){
        // A null exception throws a NullPointerException here. The message may be null, which
        // leaves the basic text empty.
        showErrorMessage(title, e.getMessage(), null, null, e, Level.SEVERE, null);
    }
    
    /**
     * Shows an exception dialog
     * @param title Title of the exception
     * @param msg Error message
     * @param e Exception
     */
    public static void showErrorMessage(String title, String msg, Exception e){
        showErrorMessage(title, msg, null, null, e, Level.SEVERE, null);
    }
    
    
    /**
     * Displays a warning dialog.
     * @param msg Warning message
     * @param title Warning title
     */
    public static void showWarning(String msg, String title){
        // Warnings and info messages go through the error pane too; only the level changes the
        // icon.
        showErrorMessage(title, msg, null, null, null, Level.WARNING, null);
    }
    
    /**
     * Displays a warning dialog.
     * @param msg Warning message
     */
    public static void showWarning(String msg){
        showWarning(msg, "PDE Warning");
    }
    
    /**
     * Displays an information dialog.
     * @param msg Informational message
     * @param title Header for information.
     */
    public static void showInfo(String msg, String title){
        showErrorMessage(title, msg, null, null, null, Level.INFO, null);
    }
    
    /**
     * Displays an information dialog.
     * @param msg Informational message
     */
    public static void showInfo(String msg){
        showInfo(msg, "PDE Info");
    }
}
