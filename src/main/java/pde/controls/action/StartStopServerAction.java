/*
 * Starts or stops the connection to a local device server, bound to F11. When the server monitor's
 * library address is a loopback address, a connected monitor is told to stop the server, while a
 * disconnected one triggers reconnectToServer. That method starts the local server on the event
 * thread, waits a second and offers to rescan. A yes answer shows a status box, asks the device
 * manager for remote devices at that address, and passes the found keys to the form manager and
 * device explorer. For any other address the handler only logs a message.
 */
package pde.controls.action;

import java.awt.event.ActionEvent;
import java.net.InetAddress;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import pde.controls.PecFormManager;
import pde.controls.PecRemoteDeviceList;
import pde.device.lib.PdeDeviceKey;
import pde.manager.PdeDeviceManager;
import pde.manager.PdeMgrFactory;
import pde.manager.ServerMonitor;
import pde.remote.lib.PDECAM_I2C_MODE_PROPS;
import pde.utilities.PdeI2CVersionMismatchException;
import pde.utilities.PdeLogHandler;

public class StartStopServerAction extends AbstractAction {

    private static final long serialVersionUID = -647272907963609462L;

    public StartStopServerAction(String text, ImageIcon icon, String desc, Integer mnemonic) {
        super(text, icon);
        putValue(SHORT_DESCRIPTION, desc);
        putValue(MNEMONIC_KEY, mnemonic);
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke("F11"));
    }

    public void actionPerformed(ActionEvent e) {
        ServerMonitor serverMonitor = PdeMgrFactory.getInstance().getServerMonitor();
        InetAddress addr = serverMonitor.getRemoteLibAddress();
        if (addr.isLoopbackAddress()) {
            if ( serverMonitor.isConnectedToServer() ) {
                serverMonitor.stopRemServer();
            }
            else {                
                reconnectToServer();
            }
        }
        else {
            PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.BOTH, 
                    addr.getHostAddress() + " is a remote machine. You will need to manually start/stop the server.");
        }
    }

    /**
     * Queues the start, rescan and listing update on the Swing event thread with invokeLater, so
     * the dialog and status box are handled on that thread and the caller returns at once.
     */
    private void reconnectToServer() {
        //Asyncronously start and connect to local server
        SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() {
                        ServerMonitor serverMonitor = PdeMgrFactory.getInstance().getServerMonitor();
                        // The address is read again because the task runs later, and the loopback
                        // test is repeated so the server is started only for a local address.
                        InetAddress addr = serverMonitor.getRemoteLibAddress();
                        PdeDeviceKey[] devKeys = null;
                        if (addr.isLoopbackAddress()) {
                            //Start the local PdeRemServer
                            try {
                                // An interruption while starting is logged, and the sleep and
                                // rescan prompt still follow.
                                PdeMgrFactory.getInstance().startLocalServer();
                            } catch (InterruptedException e) {
                                PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, e);
                            }
                            //Sleep for a second to allow the server to start.
                            try { Thread.sleep(1000L); } catch (InterruptedException e) { 
                                PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.BOTH, e);
                            }                            
                        }
                        serverMonitor.setRemoteLibAddress(addr);
                        int result = 1;
                        //Ask if we need to re-read and update table listings. 
                        result = JOptionPane.showConfirmDialog(
                                PecFormManager.getMgr().getMainApplicationForm(), // in this case parentFrame
                                "Do you want to rescan server for a refreshed device listing?",
                                "PDE Scan Devices",JOptionPane.YES_NO_OPTION);
                        // JOptionPane gives OK_OPTION and YES_OPTION the same value, 0, so this
                        // branch runs on a Yes answer; No or closing the dialog skips the scan.
                        if (result == JOptionPane.OK_OPTION) {
                            PecFormManager.getMgr().setStatusMessageBoxTitle("Connecting to server");
                            PecFormManager.getMgr().setStatusMessageBoxMessage("Retriving device information from server at " + addr);
                            PecFormManager.getMgr().showStatusMessageBox(true);
                            PdeDeviceManager mgr = PdeMgrFactory.getInstance().getDeviceManager();
                            boolean noDevicesFound = false;
                            try {
                                PDECAM_I2C_MODE_PROPS i2cProps = new PDECAM_I2C_MODE_PROPS();
                                // The scan uses default I2C mode properties and two null
                                // arguments; an empty result array sets noDevicesFound.
                                devKeys = mgr.findRemoteDevices(addr, i2cProps, null, null);
                                noDevicesFound = (devKeys.length == 0);
                            }
                            catch (PdeI2CVersionMismatchException ex) {
                                PecFormManager.getMgr().showStatusMessageBox(false);
                                PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.BOTH, ex);
                                return;
                            }
                            catch (Exception ex) {
                                PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, ex);
                                noDevicesFound = true;
                            }
                            if ( noDevicesFound ) {
							    PdeLogHandler.log(Level.INFO, 
									    PdeLogHandler.LoggerMode.BOTH, 
										"No devices found, try different machines.\n" + 
                                        "Also ensure PdeRemServer is configured and running on remote system.");
                            }                                
                            // Both an empty array and the null left by a failed scan end here, so
                            // the listing is updated only when at least one key came back.
                            if (devKeys == null || devKeys.length == 0) {
                                PecFormManager.getMgr().showStatusMessageBox(false);
                                return;
                            }
                            //Identify and separate devices of each type.
                            PdeMgrFactory.getInstance().getDeviceManager().refreshRemoteDevicesFromDevicesFound();
                            // The device manager refreshes its remote devices from the scan before
                            // the form manager receives the keys.
                            PecFormManager.getMgr().setRemoteDeviceList(devKeys);
                            //Make all remote devices visible
                            PecFormManager.getMgr().getDeviceExplorer().getRemoteDeviceList().selectDeviceType(PecRemoteDeviceList.SelectedPciDeviceType.AllPlxDevices);
                            //Hide status message
                            PecFormManager.getMgr().showStatusMessageBox(false);
                        }
                    }
                }
                );
    }
    
    /**
     * Delegates to AbstractAction unchanged, so enabling behaves exactly as in the superclass.
     */
    @Override
    public void setEnabled(boolean newValue) {
        super.setEnabled(newValue);
    }
}
