/*
 * Starts the editor: it sets the look and feel and the English locale, shows a splash window, then
 * on the Swing event thread creates the managers through PdeMgrFactory and reads the internal-mode
 * setting. Connection failures close the splash and report the error, while any other failure ends
 * the JVM. When that step returns, it queues the building of the main frame, disposes of the
 * splash, waits a second, and queues a license wizard that opens only when no license string is
 * stored. Because invokeAndWait blocks and both later tasks go through invokeLater, the managers
 * exist before the frame is built, and the frame task is queued ahead of the wizard task.
 */
package pde.editor;

import de.muntjak.tinylookandfeel.TinyLookAndFeel;

import java.io.BufferedWriter;
import java.io.PipedWriter;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import pde.Constants;
import pde.controls.LicenseWizardMain;
import pde.controls.PecSplashWindow;
import pde.manager.PdeConfigSettingMgr;
import pde.manager.PdeMgrFactory;
import pde.utilities.PdeCommons;
import pde.utilities.PdeLogHandler;

public class PexDeviceEditor {
    private static Logger logger = Constants.LOGGER;
    private static BufferedWriter statusWriter;

    public static PexDeviceEditorMainFrame mainFrame;

    public static void main(String[] args) {

        try {
            // If the look and feel cannot be set, the message is only logged and startup goes on
            // with whatever look and feel Swing already has.
            TinyLookAndFeel lnf = new TinyLookAndFeel();
            UIManager.setLookAndFeel(lnf);
        } catch (Exception e) {
            Constants.LOGGER.info(e.getMessage());
        }

        UIManager.put("swing.boldMetal", Boolean.FALSE);
        Locale.setDefault(Locale.ENGLISH);
        logger.info("*************** STARTING PEX EDITOR ***************");
        logger.info("" + UIManager.getLookAndFeel());

        // Open the splash screen.
        final PecSplashWindow splashScreen = new PecSplashWindow();

        statusWriter = new BufferedWriter(new PipedWriter());

        try {
            // invokeAndWait runs this block on the event thread and blocks main until it returns;
            // an interrupt or a wrapped exception is only logged, and startup continues to the
            // main frame.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {

                    try {
                        PdeMgrFactory.getInstance().create(statusWriter);

                        String setting = PdeConfigSettingMgr.getSettingMgr().getCfgSetting("pde_internal_mode");

                        // A missing setting leaves INTERNAL_MODE_ENABLED unchanged; otherwise only
                        // "on" in any letter case enables it, e.g. "ON" enables and "yes"
                        // disables.
                        if (setting != null) {
                            PdeCommons.INTERNAL_MODE_ENABLED = setting.toLowerCase().equals("on");
                        }
                    } catch (RemoteException re) {
                        // The three connection failures close the splash and report the error but
                        // do not exit, so the main frame is still built afterwards.
                        splashScreen.dispose();
                        PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE SERVER ERROR!!",
                                "Error occurred while trying to connect to the server", re);
                    } catch (MalformedURLException murle) {
                        splashScreen.dispose();
                        PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE SERVER ERROR!!",
                                "Error occurred while trying to connect to the server", murle);
                    } catch (NotBoundException nbe) {
                        splashScreen.dispose();
                        PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE SERVER ERROR!!",
                                "Error occurred while trying to connect to the server", nbe);
                    } catch (Exception e) {
                        splashScreen.dispose();
                        splashScreen.setVisible(false);
                        PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE ERROR!!",
                                "Error occured while attempting to launch PDE. \nPlease check the log files for more information.",
                                e);
                        // Any other failure ends the JVM with status -1 while main is still
                        // blocked in invokeAndWait, so nothing after it runs.
                        System.exit(-1);
                    }
                }
            });
        } catch (InterruptedException e) {
            logger.log(Level.WARNING, "Error", e);
        } catch (InvocationTargetException e) {
            logger.log(Level.WARNING, "Error", e);
        }

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                Constants.LOGGER.info("########## Launching PDE Mainframe...");
                mainFrame = new PexDeviceEditorMainFrame();
                mainFrame.toFront();
            }
        });

        // Close the splash screen.
        splashScreen.dispose();
        
        try {
            // The one-second pause delays queuing the license check; an interrupt is only logged
            // and startup proceeds.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            logger.log(Level.WARNING, "Error", e);
        }

        // Launch license prompt wizard
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                String licenseStr = Constants.getPdeLicense();

                // A null or whitespace-only license opens the wizard; DISPOSE_ON_CLOSE closes only
                // the wizard window, not the application.
                if ((licenseStr == null) || (licenseStr.trim().equals(""))) {
                    Constants.LOGGER.info("########## Launching license wizard...");
                    LicenseWizardMain wizard = new LicenseWizardMain();
                    wizard.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                    wizard.setVisible(true);
                }
            }
        });
    }
}
