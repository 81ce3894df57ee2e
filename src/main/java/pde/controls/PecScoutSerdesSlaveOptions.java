/*
 * Shows a modal dialog that picks a table of register address/value rows for the Scout SerDes and
 * writes it through a device proxy. The proxy-taking constructor stores the proxy, link speed and
 * the backplane and common-clock flags, and the Program handler reads them when clicked. In
 * backplane mode the common-clock flag chooses between the cmu and cdr tables for the selected
 * radio option, and after a confirmed reset a link-speed value is written to register 0x208. In
 * UTP mode the Gen2 or Gen3 table is written, and after a confirmed reset bit 0 of register 0x230
 * is set and bit 2 is read back as the loopback result. The one-argument constructor leaves the
 * proxy null, the link speed 0 and the group borders unset, because only setBackplaneEnabled
 * builds the borders.
 */
package pde.controls;

import static pde.UIConstants.BLUE;
import static pde.UIConstants.DIM_GRAY;
import static pde.UIConstants.LIGHT_GRAY;
import static pde.UIConstants.SERDES_EYE_FONT_2;
import static pde.UIConstants.WHITE;
import static pde.controls.PecScoutSerdesRegisterData.Scout_6_post_3_pre_g23_fep_cdr;
import static pde.controls.PecScoutSerdesRegisterData.Scout_6_post_3_pre_g23_fep_cmu;
import static pde.controls.PecScoutSerdesRegisterData.Scout_75_post_0_pre_g23_fep_cdr;
import static pde.controls.PecScoutSerdesRegisterData.Scout_75_post_0_pre_g23_fep_cmu;
import static pde.controls.PecScoutSerdesRegisterData.Scout_q1_rxeq_txeq_eep_g23_6dB_fep_cdr;
import static pde.controls.PecScoutSerdesRegisterData.Scout_q1_rxeq_txeq_eep_g23_6db_fep_cmu;
import static pde.controls.PecScoutSerdesRegisterData.Scout_utp_gen2;
import static pde.controls.PecScoutSerdesRegisterData.Scout_utp_gen3;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeDeviceProxy;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeLogHandler.LoggerMode;
import pde.utilities.PdeRegisterAccessException;

/**
 * The Class PecScoutSerdesSlaveOptions lets you configure the options required to be programmed in the scout
 * Serdes for your setup.
 */
public class PecScoutSerdesSlaveOptions extends JDialog {

    /**
     * Used only to place the dialog when it is constructed.
     */
    private JComponent parent;
    private JPanel backplaneOptionsPanel = new JPanel();
    private JRadioButton sixdbRadioButton = new JRadioButton("CH 7/5 6db Post");
    private JRadioButton sevenhalfPostPreRadioButton = new JRadioButton("CH 7/5 7.5 db Post, 0 Pre");
    private JRadioButton sixdbPostPreRadioButton = new JRadioButton("CH7/5  6db Post, 3.5db Pre");
    private ButtonGroup backPlaneButtonGroup = new ButtonGroup();

    private JPanel utpOptionsPanel = new JPanel();
    private JRadioButton gen3RadioButton = new JRadioButton("Scout UTP Gen3 (Pre/Post 0,6)");
    private JRadioButton gen2RadioButton = new JRadioButton("Scout UTP Gen2 (Pre/Post 0,6)");
    private ButtonGroup utpButtonGroup = new ButtonGroup();

    private JPanel buttonPanel = new JPanel();
    private JButton programButton = new JButton("Program Registers");
    private JButton cancelButton = new JButton("Cancel");
    /**
     * Read when Program is clicked: true writes a backplane table, false writes a UTP table.
     */
    private boolean backPlaneEnabled = false;
    /**
     * Chooses the cmu tables when true and the cdr tables when false, for backplane mode only.
     */
    private boolean commonClockEnabled = false;
    /**
     * Every register write and read goes through this proxy, so the proxy-taking constructor must
     * be used before programming.
     */
    private PdeDeviceProxy proxy = null;
    /**
     * Only 1, 2 and 3 lead to a write after the backplane reset prompt; any other value, including
     * the default 0, writes nothing.
     */
    private int linkSpeed = 0;

    /**
     * Instantiates a new pec scout serdes slave options dialog.
     *
     * @param parent the parent
     */
    public PecScoutSerdesSlaveOptions(JComponent parent) {
        this.parent = parent;
        setTitle("Set Slave Options");
        // The components must exist before the listeners are attached and before the size is
        // measured.
        initComponents();
        addActionListeners();
        setLocationRelativeTo(parent);
        setSize(300, 220);
        // Pins the minimum size to the 300 by 220 just set, so the dialog cannot shrink below it.
        setMinimumSize(getSize());
    }

    /**
     * Instantiates a new pec scout serdes slave options dialog.
     *
     * @param parent              the parent
     * @param proxy               the proxy
     * @param linkSpeed           the link speed index of the speed selected by the user. Used for resetting the chip
     *                            to set this speed.
     * @param backPlaneEnabled    whether the back plane is enabled
     * @param commonClockEnabled  whether the common clock is enabled
     */
    public PecScoutSerdesSlaveOptions(JComponent parent, PdeDeviceProxy proxy, int linkSpeed, boolean backPlaneEnabled,
            boolean commonClockEnabled) {
        // Builds the panels first, because setBackplaneEnabled below sets their borders and
        // enabled state.
        this(parent);
        setBackplaneEnabled(backPlaneEnabled);
        this.commonClockEnabled = commonClockEnabled;
        this.proxy = proxy;
        this.linkSpeed = linkSpeed;
        // Being modal, showing the dialog blocks the caller until it is disposed.
        setModal(true);
    }

    private void initComponents() {
        setBackground(WHITE);
        this.initBackPlaneOptionsPanel();
        this.initUtpOptionsPanel();
        this.initButtonPanel();

        // Zero rows and one column stacks the two option groups vertically, each taking half the
        // height.
        JPanel centerPanel = new JPanel(new GridLayout(0, 1));
        centerPanel.add(backplaneOptionsPanel);
        centerPanel.add(utpOptionsPanel);

        this.add(centerPanel, BorderLayout.CENTER);
        this.add(buttonPanel, BorderLayout.SOUTH);
    }

    /*
     * Initialize back plane options panel.
     */
    private void initBackPlaneOptionsPanel() {
        backplaneOptionsPanel.setBackground(WHITE);

        sixdbRadioButton.setBackground(WHITE);
        sevenhalfPostPreRadioButton.setBackground(WHITE);
        sixdbPostPreRadioButton.setBackground(WHITE);

        backPlaneButtonGroup.add(sixdbRadioButton);
        backPlaneButtonGroup.add(sevenhalfPostPreRadioButton);
        backPlaneButtonGroup.add(sixdbPostPreRadioButton);

        backplaneOptionsPanel.setLayout(new GridLayout(0, 1));

        // Pre-selects the plain 6 dB option; the button group then keeps exactly one of the three
        // selected.
        sixdbRadioButton.setSelected(true);

        backplaneOptionsPanel.add(sixdbRadioButton);
        backplaneOptionsPanel.add(sevenhalfPostPreRadioButton);
        backplaneOptionsPanel.add(sixdbPostPreRadioButton);
    }

    /*
     * Initialize UTP options panel.
     */
    private void initUtpOptionsPanel() {
        utpOptionsPanel.setBackground(WHITE);

        gen3RadioButton.setBackground(WHITE);
        gen2RadioButton.setBackground(WHITE);

        utpButtonGroup.add(gen3RadioButton);
        utpButtonGroup.add(gen2RadioButton);

        utpOptionsPanel.setLayout(new GridLayout(0, 1));

        // Pre-selects Gen3, so the UTP branch always finds one of its two buttons selected.
        gen3RadioButton.setSelected(true);

        utpOptionsPanel.add(gen3RadioButton);
        utpOptionsPanel.add(gen2RadioButton);
    }

    /**
     * Replaces the titled border on each call, with a blue title when enabled and dim gray when
     * not, and enables or disables all three backplane radios to match.
     */
    private void setBackplaneGroupEnabled(boolean enabled) {
        Color c = enabled ? BLUE : DIM_GRAY;
        backplaneOptionsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(LIGHT_GRAY),
                "Backplane slave mode options", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
                SERDES_EYE_FONT_2, c));

        sixdbRadioButton.setEnabled(enabled);
        sevenhalfPostPreRadioButton.setEnabled(enabled);
        sixdbPostPreRadioButton.setEnabled(enabled);
    }

    /**
     * Same scheme as the backplane group; setBackplaneEnabled always passes this group the
     * opposite flag, so only one group is active at a time.
     */
    private void setUtpGroupEnabled(boolean enabled) {
        Color c = enabled ? BLUE : DIM_GRAY;
        utpOptionsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(LIGHT_GRAY),
                "Using UTP options", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
                SERDES_EYE_FONT_2, c));

        gen3RadioButton.setEnabled(enabled);
        gen2RadioButton.setEnabled(enabled);
    }

    /*
     * Initialize button panel.
     */
    private void initButtonPanel() {
        buttonPanel.setBackground(WHITE);
        buttonPanel.add(programButton);
        buttonPanel.add(cancelButton);
    }

    private void addActionListeners() {
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Closes without writing anything.
                dispose();
            }
        });
        // Picks a register table from the flags and radios, writes it, and then asks the user to
        // reset the chip before any follow-up writes.
        programButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // write specific set of registers
                long[][] registerArray = new long[0][0];

                // for backplane mode
                if (backPlaneEnabled) {
                    // Each table choice has a cmu variant used with common clock and a cdr variant
                    // used without it.
                    if (commonClockEnabled) {
                        if (sixdbPostPreRadioButton.isSelected()) {
                            registerArray = Scout_6_post_3_pre_g23_fep_cmu;
                        } else if (sevenhalfPostPreRadioButton.isSelected()) {
                            registerArray = Scout_75_post_0_pre_g23_fep_cmu;
                        } else if (sixdbRadioButton.isSelected()) {
                            registerArray = Scout_q1_rxeq_txeq_eep_g23_6db_fep_cmu;
                        }
                    } else { // no common clock enabled
                        if (sixdbPostPreRadioButton.isSelected()) {
                            registerArray = Scout_6_post_3_pre_g23_fep_cdr;
                        } else if (sevenhalfPostPreRadioButton.isSelected()) {
                            registerArray = Scout_75_post_0_pre_g23_fep_cdr;
                        } else if (sixdbRadioButton.isSelected()) {
                            registerArray = Scout_q1_rxeq_txeq_eep_g23_6dB_fep_cdr;
                        }
                    }

                    // A failed write is logged and reported to the user, and the reset prompt below
                    // is not shown.
                    try {
                        // If any radio test were false the array stays zero-length and no write
                        // happens.
                        writeRegistersInArray(registerArray);
                    } catch (RemoteException ex) {
                        // The exception goes to the file log and a generic message to the UI; the
                        // return skips the reset prompt.
                        PdeLogHandler.logError(LoggerMode.FILE, ex);
                        PdeLogHandler.logError(LoggerMode.UI, "Failed to program registers. Refer to the "
                                + "user manual for more information.");
                        return;
                    } catch (DeviceProxyException ex) {
                        PdeLogHandler.logError(LoggerMode.FILE, ex);
                        PdeLogHandler.logError(LoggerMode.UI, "Failed to program registers. Refer to the "
                                + "user manual for more information.");
                        return;
                    }

                    // Blocks until the user answers; only OK leads to the link-speed write.
                    int dlgResult = JOptionPane.showConfirmDialog(PecFormManager.getMgr().getMainApplicationForm(),
                            "Registers specific to your setup have been programmed. "
                            + "You now need to do a reset of the chip. (Push button S2)\n."
                            + "Click OK when you are done.Cancelling the operation will skips some writes. "
                            + "Refer to user manual for more information", "Confirm reset Chip", JOptionPane.OK_CANCEL_OPTION,
                            JOptionPane.QUESTION_MESSAGE);

                    if (dlgResult == JOptionPane.OK_OPTION) {
                        try {
                        // Cases 1, 2 and 3 each write a different constant to register 0x208;
                        // other values fall through with no write.
                        switch (linkSpeed) {
                            case 1:
                                proxy.writeMmapRegister(0x208, 0x100);
                                break;
                            case 2:
                                proxy.writeMmapRegister(0x208, 0x01000100);
                                break;
                            case 3:
                                proxy.writeMmapRegister(0x208, 0x02000100);
                                break;
                        }
                        } catch (RemoteException ex) {
                            // Failures of this write go only to the file log, so the user sees no
                            // message.
                            PdeLogHandler.logError(LoggerMode.FILE, ex);
                        } catch (DeviceProxyException ex) {
                            PdeLogHandler.logError(LoggerMode.FILE, ex);
                        }
                    }

                } else { // backPlane is not selected
                    // write registers for UTP mode
                    try {
                        // Gen2 is tested first; with Gen3 pre-selected one of these normally
                        // matches, otherwise the empty array writes nothing.
                        if (gen2RadioButton.isSelected()) {
                            registerArray = Scout_utp_gen2;
                        } else if (gen3RadioButton.isSelected()) {
                            registerArray = Scout_utp_gen3;
                        }
                        // A failure here jumps to the catches below, so the reset prompt and the
                        // loopback steps are skipped.
                        writeRegistersInArray(registerArray);

                        int dlgResult = JOptionPane
                                .showConfirmDialog(
                                        PecFormManager.getMgr().getMainApplicationForm(),
                                        "Registers specific to your setup have been programmed. "
                                        + "You now need to do a reset of the chip. (Push button S2)\n."
                                        + "Click OK when you are done.Cancelling the operation will require you "
                                        + "to manually set chip to loopback mode.\nRefer to user manual for more information",
                                        "Confirm reset Chip", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

                        // Read-modify-write that sets bit 0 and keeps the other bits, for example
                        // a read of 0x8 is written back as 0x9.
                        if (dlgResult == JOptionPane.OK_OPTION) {
                            // try to put into loopback mode
                            long value = proxy.readMmapRegisterDirect(0x230);
                            value |= 0x1;
                            proxy.writeMmapRegister(0x230, value);
                            // Read again so the check below sees what the device reports after the
                            // write.
                            value = proxy.readMmapRegisterDirect(0x230);

                            // Isolates bit 2, for example 0x5 gives (0x5 & 0x4) >> 2 = 1 (success)
                            // and 0x1 gives 0 (failure message).
                            long loopbackSuccess = (value & 0x4) >> 2;
                            if (loopbackSuccess != 1) {
                                PdeLogHandler.logError(LoggerMode.UI, "Failed to put into loopback mode. Refer to the "
                                        + "user manual to try setting it manually.");
                            }
                        }

                    } catch (PdeRegisterAccessException ex) {
                        // In UTP mode every failure, including the direct reads, goes only to the
                        // file log and nothing is shown to the user.
                        PdeLogHandler.logError(LoggerMode.FILE, ex);
                    } catch (RemoteException ex) {
                        PdeLogHandler.logError(LoggerMode.FILE, ex);
                    } catch (DeviceProxyException ex) {
                        PdeLogHandler.logError(LoggerMode.FILE, ex);
                    }
                }
            }
        });
    }

    /*
     * Write registers from the supplied array. Stops the operation if a write fails.
     */
    private void writeRegistersInArray(long[][] registerArray) throws RemoteException, DeviceProxyException {
        // Each row holds the address at index 0 and the value at index 1, written in array order;
        // an exception stops the loop and leaves earlier rows written.
        for (int i = 0; i < registerArray.length; i++) {
            proxy.writeMmapRegister(registerArray[i][0], registerArray[i][1]);
        }
    }

    /**
     * Sets whether the backplane is enabled or disabled.
     * Will disable/enable the options GUI elements depending on value.
     * @param enabled true if backplane is enabled, false otherwise.
     */
    public void setBackplaneEnabled(boolean enabled) {
        // Stores the flag for the Program handler, then enables exactly one of the two option
        // groups.
        backPlaneEnabled = enabled;
        setBackplaneGroupEnabled(backPlaneEnabled);
        setUtpGroupEnabled(!backPlaneEnabled);
    }

    /**
     * Sets the common clock enabled/disabled.
     * @param enabled true if common clock is enabled and false otherwise
     */
    public void setCommonClockEnabled(boolean enabled) {
        // Only stores the flag; no component changes, since the common-clock choice is not shown
        // in the dialog.
        commonClockEnabled = enabled;
    }
}
