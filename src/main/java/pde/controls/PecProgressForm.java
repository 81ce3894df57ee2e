/*
 * Shows a one-row status bar with four cells: an error-monitor icon, a state text, a free message
 * text and a progress bar. The public setters for the texts and the progress bar queue their work
 * on the Swing event thread and repaint the changed component at once. changeStatusIndicator sets
 * the icon colour, the state text and the globalErrorDetected flag. markAsViewed reads that flag
 * and turns the icon orange. Clicking the icon calls markAsViewed and then asks PecFormManager to
 * open the global error monitor operation for a generic device key.
 */
package pde.controls;

import info.clearthought.layout.TableLayout;

import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import pde.Constants;
import pde.UIConstants;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.manager.DeviceOperations;
import pde.utilities.PdeLogHandler;

public class PecProgressForm extends JPanel {

    private JLabel errMonLabel = new JLabel("");
    private JLabel stateLabel = new JLabel("Ready");
    private JLabel messageLabel = new JLabel("");
    private JProgressBar progressBar = new JProgressBar();
    /**
     * Set to true by the Red and Orange branches of changeStatusIndicator and to false by its
     * Green branch; markAsViewed uses it to decide whether the click changes the icon.
     */
    boolean globalErrorDetected = false;

    public PecProgressForm() {

        initComponents();
        addActionListeners();

        // TableLayout reads sizes between 0 and 1 as fractions of the panel width and sizes of 1
        // or more as pixels. So the borders are 1 px, the spacers 5 px, the icon gets 2%, the
        // state 18% and the progress bar 15%, and the message takes the rest. The zero-height
        // first and last rows leave every component in row 1.
        double border = 1.0;
        double spacer = 5.0;
        double[][] size = {{border, 0.02, spacer, 0.18, spacer, TableLayout.FILL, spacer, 0.15, border},
            {0.0, TableLayout.FILL, 0.0}};
        setLayout(new TableLayout(size));

        // Constraints are "column, row", so each separator sits in a 5 px spacer column between
        // two content cells.
        this.add(errMonLabel, "1, 1");
        this.add(new JSeparator(JSeparator.VERTICAL), "2, 1");
        this.add(stateLabel, "3, 1");
        this.add(new JSeparator(JSeparator.VERTICAL), "4, 1");
        this.add(messageLabel, "5, 1");
        this.add(new JSeparator(JSeparator.VERTICAL), "6, 1");
        this.add(progressBar, "7, 1");
    }

    private void addActionListeners() {
        errMonLabel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // This callback will allow retrieval of a list of errors detected
                // The idea is to mark the errorMonitor as having been viewed
                markAsViewed();

                // Get an access to the error Monitor file
                final DeviceOperations deviceOperation = DeviceOperations.GlobalErrorMon;

                // Create a generic device key for the global error monitor
                PdeDeviceKey deviceKey = new PdeDeviceKey(PdeDevice.PdeDeviceTypes.PexGeneric.ordinal(), -1);
                // The family and the PCI id of -1 are set explicitly on top of the constructor
                // arguments, so the key describes a generic device rather than a real PCI
                // function.
                deviceKey.setPdeDevType(PdeDevice.PdeDeviceTypes.PexGeneric);
                deviceKey.setDeviceFamily(PdeDevice.PdeDeviceFamily.GenericDeviceFamily);
                deviceKey.setPciDeviceId(-1);


                try {
                    PecFormManager.getMgr().deviceOperationSelected(
                            deviceKey, deviceOperation, deviceOperation.getOperationDescription(),
                            PdeDevice.PdeDeviceAccessMode.REMOTE, null);
                } catch (Exception ne) {
                    // A failure to open the monitor is logged to both log targets and goes no
                    // further, so the click never throws into the event thread.
                    PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Error opening Device file", ne);
                }
            }
        });
    }

    private void initComponents() {
        stateLabel.setFont(UIConstants.STATUS_FONT);
        messageLabel.setFont(UIConstants.STATUS_FONT);
        setBorder(BorderFactory.createMatteBorder(2, 1, 0, 1, UIConstants.GRAY));
    }

    @Override
    public Insets getInsets() {
        // Adds 5 px of padding above and below whatever the superclass reports, and that includes
        // the matte border. For example, the 2 px top edge becomes 7 and the 0 px bottom edge
        // becomes 5.
        return new Insets(super.getInsets().top + 5, super.getInsets().left + 0,
                super.getInsets().bottom + 5, super.getInsets().right + 0);
    }

    public void setProgressVisible(final boolean value) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                progressBar.setVisible(value);
                progressBar.paintImmediately(progressBar.getVisibleRect());
                try {
                    // Pauses the event thread for 5 ms after the repaint. An interrupt is logged
                    // to the file only, at WARNING, and the visibility change still stands.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, e);
                }
            }
        });
    }

    public void setStatusMessage(final String value) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                messageLabel.setText(value);
                messageLabel.paintImmediately(messageLabel.getVisibleRect());
            }
        });
    }

    public void setProgress(final int value) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                progressBar.setValue(value);
                progressBar.paintImmediately(progressBar.getVisibleRect());
            }
        });
    }

    public void setProgressIncrement(final int increment) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                // The current value is read when the task runs, not when it is queued, so several
                // queued increments add up in order.
                progressBar.setValue(progressBar.getValue() + increment);
                progressBar.paintImmediately(progressBar.getVisibleRect());
            }
        });
    }

    public boolean getGlobalErrorDetected() {
        return globalErrorDetected;
    }

    public void setGlobalErrorDetected(boolean value) {
        globalErrorDetected = value;
    }

    public void setState(final String value) {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                stateLabel.setText(value);
                stateLabel.paintImmediately(stateLabel.getVisibleRect());
            }
        });
    }

    /**
     * Clears only the progress bar and the two texts; the error icon and globalErrorDetected keep
     * their values.
     */
    public void reset() {
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                progressBar.setValue(0);
                progressBar.setVisible(false);
                stateLabel.setText("Ready");
                messageLabel.setText("");
            }
        });
    }

    public enum PDE_GLOBAL_ERR_STATUS_COLOR {

        Green, Red, Orange,
    };

    /**
     * This method will set the value of the status indicator that will flag the
     * state of the errorMon in a graphically manner.
     */
    public void changeStatusIndicator(PDE_GLOBAL_ERR_STATUS_COLOR statusColor) {
        // Prepare the date when the device was scanned
        String formatedDate = Constants.errorMonitorDateFormat.format(new Date());


        if (statusColor == PDE_GLOBAL_ERR_STATUS_COLOR.Red) {
            globalErrorDetected = true;
            errMonLabel.setIcon(getErrorMonitorIcon(statusColor));
            stateLabel.setText("Critical Error(s); Run@" + formatedDate);
        } else if (statusColor == PDE_GLOBAL_ERR_STATUS_COLOR.Orange) {
            globalErrorDetected = true;
            errMonLabel.setIcon(getErrorMonitorIcon(statusColor));
            stateLabel.setText("Error(s) Detected;  Run@" + formatedDate);
        } else {
            globalErrorDetected = false;
            errMonLabel.setIcon(getErrorMonitorIcon(statusColor));
            stateLabel.setText("No Errors Detected;  Run@" + formatedDate);
        }
    }

    public ImageIcon getErrorMonitorIcon(PDE_GLOBAL_ERR_STATUS_COLOR color) {
        ImageIcon Icon = null;

        // A new icon is loaded from the system class loader on every call. A null colour makes the
        // switch throw a NullPointerException, and the default branch returns null.
        switch (color) {
            case Green:
                Icon = new ImageIcon(ClassLoader.getSystemResource("IconList/green.png"));
                break;

            case Red:
                Icon = new ImageIcon(ClassLoader.getSystemResource("IconList/red.png"));
                break;

            case Orange:
                Icon = new ImageIcon(ClassLoader.getSystemResource("IconList/orange.png"));
                break;

            default:
                break;
        }

        return Icon;
    }

    /**
     * This method will take care of marking the errorMonitor as Viewed. This
     * means that the errorMonitor color will turn to Orange.
     */
    public void markAsViewed() {
        // If no error is flagged, the icon is left as it is, so a green indicator stays green
        // after a click.
        if (globalErrorDetected) {
            errMonLabel.setIcon(getErrorMonitorIcon(PDE_GLOBAL_ERR_STATUS_COLOR.Orange));
        }
    }

    /**
     * Sets the visibility of the status indicator icon; a false value also
     * resets the icon to green.
     *
     * @param hide the visibility passed to the status indicator label
     */
    public void hideStatusIndicator(boolean hide) {
        // Only the hidden case resets the icon to green. In both cases the state text goes back to
        // "Ready", but globalErrorDetected is left unchanged.
        if (!hide) {
            errMonLabel.setIcon(getErrorMonitorIcon(PDE_GLOBAL_ERR_STATUS_COLOR.Green));
        }

        errMonLabel.setVisible(hide);
        stateLabel.setText("Ready");
    }
}
