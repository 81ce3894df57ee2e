/*
 * A Swing form that lets the user pick a remote device and a .bin image, then writes that image to
 * the device's EEPROM. Each time the form is shown it reloads the device list, and the file
 * field's document listener keeps the program button enabled only while the field names an
 * existing regular file. The program button runs programEeprom. It checks the selection, opens a
 * bin reader on the file, and passes a chain of warning dialogs, a size check and a final
 * confirmation before handing the write to a device writer. The shared binReader field and cleanUp
 * tie these steps together: every return after the reader is requested goes through cleanUp, which
 * closes the reader and resets the form.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import pde.Constants;
import pde.UIConstants;
import pde.device.lib.IDeviceAccess.IDeviceReader;
import pde.device.lib.IDeviceAccess.IDeviceWriter;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDevice.PdeDeviceAccessMode;
import pde.device.lib.PdeDevice.PdeDeviceFamily;
import pde.device.lib.PdeDevice.PdeDeviceTypes;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeDeviceProxy;
import pde.device.lib.PdeDeviceUtil;
import pde.device.lib.PdeIDeviceAccessFactory;
import pde.editor.PexDeviceEditor;
import pde.manager.PdeDeviceManager;
import pde.manager.PdeMgrFactory;
import pde.remote.lib.PdeRemDefines.PDE_EEPROM_STATUS;
import pde.utilities.PdeCommons;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeLogHandler.LoggerMode;

/**
 * Form to allow user program device eeprom.
 */

public class PecProgramEeprom extends PecUserFormControl {

    /**
     * Device table whose selected key drives programEeprom. Its type selector is disabled here,
     * and loadRemoteDevices fixes the selected type.
     */
    private PecRemoteDeviceList remoteDeviceList = new PecRemoteDeviceList();
    private JPanel deviceListPanel = new JPanel();
    private JPanel browsePanel = new JPanel();
    /**
     * Besides its existing role, the text is read untrimmed to enable the program button and
     * trimmed as the path for the bin reader and the size check.
     */
    private JTextField fileNameField = new JTextField(); // Name of bin file
    private JButton browseButton = new JButton("Browse..."); // Opens the file chooser dialog
    private JButton programButton = new JButton("PROGRAM EEPROM"); // launch programing job
    private JPanel programButtonPanel = new JPanel();
    private JPanel progressPanel = new JPanel();
    private JLabel progressLabel = new JLabel();

    /**
     * Created in programEeprom and kept in a field so cleanUp can close it on every cancel or
     * failure path. It is also opened onto the target device to supply the EEPROM address map and
     * header.
     */
    private IDeviceReader binReader;

    public PecProgramEeprom() {
        initComponents();
        addActionListeners();
    }

    /**
     * Instantiate the components, set up component and layout.
     */
    private void initComponents() {
        setBackground(UIConstants.WHITE);

        deviceListPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(UIConstants.GRAY), "Remote Devices",
                TitledBorder.LEFT, TitledBorder.DEFAULT_POSITION,
                UIConstants.LABEL_FONT, UIConstants.BLUE));
        deviceListPanel.setBackground(UIConstants.WHITE);
        // Each panel gets a 5000-pixel maximum width and a small fixed maximum height, so the
        // vertical BoxLayout stretches the panels sideways but never grows them past these
        // heights.
        deviceListPanel.setMaximumSize(new Dimension(5000, 350));
        remoteDeviceList.setEnableDevSelector(false);

        deviceListPanel.setLayout(new BorderLayout());
        deviceListPanel.add(remoteDeviceList, BorderLayout.CENTER);

        browsePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(UIConstants.GRAY),
                "Browse Bin File", TitledBorder.LEFT, TitledBorder.DEFAULT_POSITION,
                UIConstants.LABEL_FONT, UIConstants.BLUE));
        browsePanel.setBackground(UIConstants.WHITE);
        browsePanel.setMaximumSize(new Dimension(5000, 42));
        browsePanel.setLayout(new BoxLayout(browsePanel, BoxLayout.LINE_AXIS));

        browsePanel.add(fileNameField);
        browsePanel.add(Box.createRigidArea(new Dimension(5, 0)));
        browsePanel.add(browseButton);

        programButtonPanel.setBorder(BorderFactory.createLineBorder(UIConstants.BLACK));
        programButtonPanel.setBackground(UIConstants.WHITE);
        programButtonPanel.setMaximumSize(new Dimension(5000, 42));
        programButtonPanel.add(programButton);

        progressPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(UIConstants.GRAY), "Programming Status Msg",
                TitledBorder.LEFT, TitledBorder.DEFAULT_POSITION,
                UIConstants.LABEL_FONT, UIConstants.GRAY));
        progressPanel.setBackground(UIConstants.WHITE);
        progressPanel.setMaximumSize(new Dimension(5000, 42));
        progressPanel.add(progressLabel);
        progressLabel.setText(" ");

        JPanel fieldsPanel = new JPanel();
        fieldsPanel.setBackground(UIConstants.WHITE);

        fieldsPanel.setLayout(new BoxLayout(fieldsPanel, BoxLayout.PAGE_AXIS));
        fieldsPanel.add(deviceListPanel);
        fieldsPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        fieldsPanel.add(browsePanel);
        fieldsPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        fieldsPanel.add(programButtonPanel);
        fieldsPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        fieldsPanel.add(progressPanel);
        fieldsPanel.add(Box.createVerticalGlue());

        // The horizontal glue after fieldsPanel and the vertical glue at the bottom of fieldsPanel
        // take up any space the capped panels leave unused.
        setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
        add(fieldsPanel);
        add(Box.createHorizontalGlue());
    }

    /**
     * Add and handle events and event listeners.
     */
    private void addActionListeners() {
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                browse();
            }
        });

        // Exceptions that escape programEeprom, such as a failure to load the device object, are
        // only logged to file; the expected problems are reported through dialogs inside
        // programEeprom.
        programButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    programEeprom();
                } catch (Exception e1) {
                    PdeLogHandler.logError(LoggerMode.FILE, e1);
                }
            }
        });

        // All three document events recheck the file, so typing, pasting, a browse selection or
        // the clearing done by cleanUp all update the program button.
        fileNameField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent event) {
                enableProgramButton();
            }

            @Override
            public void removeUpdate(DocumentEvent event) {
                enableProgramButton();
            }

            @Override
            public void changedUpdate(DocumentEvent event) {
                enableProgramButton();
            }
        });

        // Reloading on every componentShown refreshes the device list each time the form comes up;
        // the other component events are ignored.
        addComponentListener(new ComponentListener() {
            public void componentShown(ComponentEvent e) {
                try {
                    loadRemoteDevices();
                } catch (Exception e1) {
                    PdeLogHandler.logError(LoggerMode.FILE, e1);
                }
            }

            public void componentResized(ComponentEvent e) {
            }

            public void componentMoved(ComponentEvent e) {
            }

            public void componentHidden(ComponentEvent e) {
            }
        });
    }

    /**
     * Appended to "PDE : " to form the title of every dialog this form logs.
     */
    private String ERROR_TITLE = "Program Eeprom Error";

    private void loadRemoteDevices() throws Exception {
        final PdeDeviceManager mgr = PdeMgrFactory.getInstance().getDeviceManager();
        PdeDeviceKey[] keys = mgr.getRemoteDeviceKeys();

        // filter out DMA functions
        ArrayList<PdeDeviceKey> keysList = new ArrayList<PdeDeviceKey>();
        for (int i = 0; i < keys.length; i++) {
            // A key is kept only when its function number is below the ordinal of the DMA entry,
            // so the DMA function and any function numbered after it are dropped.
            if (keys[i].getPciFunction() < PdeCommons.PLX_FUNCTIONS.DMA.ordinal()) {
                keysList.add(keys[i]);
            }
        }

        remoteDeviceList.setDeviceKeyList(keysList.toArray(new PdeDeviceKey[keysList.size()]));
        remoteDeviceList.setSelectedDeviceType(PecRemoteDeviceList.SelectedPciDeviceType.AllPlxDevices);
        // If there are no devices, then disable the browse button and gray out both buttons
        if (remoteDeviceList.getDeviceKeyList() == null || remoteDeviceList.getDeviceKeyTable().getRowCount() == 0) {
            browseButton.setEnabled(false);
            browseButton.setBackground(UIConstants.GAINSBORO);
            programButton.setBackground(UIConstants.GAINSBORO);
        } else {
            browseButton.setEnabled(true);
            browseButton.setBackground(UIConstants.ALICE_BLUE);
            programButton.setBackground(UIConstants.ALICE_BLUE);
        }
        // Called last because the device count only affects the browse button; the program
        // button's enabled state still depends only on the file field.
        enableProgramButton();
    }

    /**
     * Enable the programming button to commence the programing process if the file name field contains a valid bin file
     */
    private void enableProgramButton() {
        // An empty field gives new File(""), which does not exist, so the button is off after
        // cleanUp clears the field; a directory exists but fails isFile and is rejected too.
        File file = new File(fileNameField.getText());
        // Enable the 'PROGRAM EEPROM' button only when a valid file is entered
        programButton.setEnabled(file.exists() && file.isFile());
    }

    /**
     * Placeholder for enabling/disabling the form controls; currently does nothing.
     * 
     * @param enable
     */
    private void enableForm(boolean enable) {
    }

    /**
     * Update the program status.
     * 
     * @param message
     */
    private void updateStatus(String message, int progressPercent) {
        setMessage(message, progressPercent);
    }

    /**
     * Reset everything to programming ready state.
     */
    private void cleanUp() {
        enableForm(true);
        setCursor(Cursor.getDefaultCursor());
        // Clearing the field fires the document listener, which disables the program button until
        // a new file is chosen.
        fileNameField.setText("");

        // Null only before the first reader is requested; after that, the field still refers to
        // the last reader, even once it has been closed.
        if (binReader != null) {
            binReader.closeDevice();
        }

    }

    private void setMessage(String message, int progressPercent) {
        PecFormManager.getMgr().setStatusMessage(message);
        // -1 means text only: the label shows the bare message and the manager's progress is
        // untouched. Any other value, e.g. 30, is sent to the manager and shown as "Writing to
        // EEPROM ...  Percent Done: 30".
        if (progressPercent == -1) {
            progressLabel.setText(message);
        } else {
            PecFormManager.getMgr().setProgressPercent(progressPercent);
            progressLabel.setText(message + "  Percent Done: " + progressPercent);
        }
    }

    private void browse() {
        PdeFileChooser dlg = new PdeFileChooser();
        // setFileFilter adds each filter to the choosable list, so both .db and .bin are offered.
        // The .bin filter, set last, is selected when the dialog opens, and turning off accept-all
        // removes the all-files choice.
        dlg.setFileFilter(new FileNameExtensionFilter("device database files (*.db)", "db"));
        dlg.setFileFilter(new FileNameExtensionFilter("Bin file (*.bin)", "bin"));
        dlg.setDialogTitle("Open file");
        dlg.setAcceptAllFileFilterUsed(false);

        // Cancelling the dialog leaves the field and the program button as they were.
        if (dlg.showOpenDialog(PexDeviceEditor.mainFrame) == JFileChooser.APPROVE_OPTION) {
            String filePath = dlg.getSelectedFile().getAbsolutePath();
            fileNameField.setText(filePath);
        }
    }

    public String getStatus() {
        return "Program Eeprom.";
    }

    /**
     * Programs the EEPROM with the bin file specified in the fileNameField ONLY when the selected PLX Chip is not of
     * the Atlas, Atlas2 or Atlas2 LLC family.
     * 
     * @throws Exception
     */
    public void programEeprom() throws Exception {

        // The first three checks (a selected device, an allowed family and a non-empty path) each
        // stop with an informational dialog before any device or file is opened.
        if (remoteDeviceList.getSelectedDeviceKey() == null) {
            PdeLogHandler.log(java.util.logging.Level.INFO, LoggerMode.UI, "PDE : " + ERROR_TITLE,
                    "Please select a device first.");
            return;
        }
        
        // Devices in these three families are refused outright rather than warned about.
        if ((remoteDeviceList.getSelectedDeviceKey().getDeviceFamily() == PdeDeviceFamily.AtlasDeviceFamily)
                || (remoteDeviceList.getSelectedDeviceKey().getDeviceFamily() == PdeDeviceFamily.Atlas2DeviceFamily)
                || (remoteDeviceList.getSelectedDeviceKey().getDeviceFamily() == PdeDeviceFamily.Atlas2LLCDeviceFamily)) {

            PdeLogHandler.log(java.util.logging.Level.INFO, LoggerMode.UI, "PDE : " + ERROR_TITLE,
                    "Selected device does not support EEPORM programming.");
            return;
        }
        String fileName = fileNameField.getText().trim();
        if (fileName.isEmpty()) {
            PdeLogHandler.log(java.util.logging.Level.INFO, LoggerMode.UI, "PDE : " + ERROR_TITLE,
                    "Please select a eeprom configuration file.");
            return;
        }

        enableForm(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        updateStatus("Loading device object", -1);

        PdeDeviceKey selectedKey = remoteDeviceList.getSelectedDeviceKey();
        // The proxy is loaded in remote access mode. Its device object later supplies the checksum
        // address for the size check and receives the file's address map and header.
        final PdeDeviceProxy selectedDeviceProxy = PdeMgrFactory.getInstance().getDeviceManager()
                .loadDeviceObject(selectedKey, PdeDeviceAccessMode.REMOTE, true);

        PdeDeviceKey deviceKey = null;

        try {

            // The reader is built for the selected key, and the key it reports back describes the
            // image in the file; the ID and revision checks below compare that key with the
            // selection. If this fails, the form is reset through cleanUp.
            binReader = PdeIDeviceAccessFactory.getBinDeviceReader(fileName, selectedKey, -1);
            deviceKey = binReader.getDeviceKey();
        } catch (Exception ex) {
            PdeLogHandler.logError(LoggerMode.BOTH, "PDE : " + ERROR_TITLE, "Error writing to EEPROM.", ex);
            cleanUp();
            return;
        }

        updateStatus("", -1);

        int dlgResult = -1;

        // //////////////////////////////////// EEPROM STATUS CHECK /////////////////////////////////////////////////
        if ((selectedDeviceProxy.isEepromPresent() == PDE_EEPROM_STATUS.PDE_EEPROM_STATUS_NOT_PRESENT)
                || (selectedDeviceProxy.isEepromPresent() == PDE_EEPROM_STATUS.PDE_EEPROM_STATUS_INVALID)) {

            // Each of the three warnings from here on lets the user override it and continue;
            // answering No cancels through cleanUp.
            dlgResult = JOptionPane.showConfirmDialog(PecFormManager.getMgr().getMainApplicationForm(),
                    "The BRCM Chip reports no EEPROM present or a blank one. "
                            + "Attempts to read or write to EEPROM when none is present may result in unstable system."
                            + Constants.NEWLINE + "Do you want to continue?", "WARNING!",
                    JOptionPane.YES_NO_OPTION);
            if (dlgResult == JOptionPane.NO_OPTION) {
                cleanUp();
                return;
            }
        }

        // Compares the device ID carried by the image's key with the selected device's key.
        if (PdeDeviceUtil.CheckEepromMatchesTargetDeviceId(deviceKey, selectedKey) == false) {

            dlgResult = JOptionPane.showConfirmDialog(PecFormManager.getMgr().getMainApplicationForm(),
                    "Invalid operation! You are attempting to " + "overwrite the EEPROM with image of a different device."
                            + Constants.NEWLINE + "Do you want to continue?", "WARNING!",
                    JOptionPane.YES_NO_OPTION);
            if (dlgResult == JOptionPane.NO_OPTION) {
                cleanUp();
                return;
            }
        }
        
        // ////////////////////////////////// REVISION ID CHECK /////////////////////////////////////////////////
        if (!PdeDeviceUtil.CheckEepromMatchesTargetRevision(deviceKey, selectedKey)) {

            dlgResult = JOptionPane
                    .showConfirmDialog(PecFormManager.getMgr().getMainApplicationForm(),
                            "The device revision on the EEPROM image does not match with the selected device."
                                    + Constants.NEWLINE + "Do you want to continue?",
                            "Revision Mismatch", JOptionPane.YES_NO_OPTION);

            if (dlgResult == JOptionPane.NO_OPTION) {
                cleanUp();
                return;
            }
        }

        // //////////////////////////////////// BIN FILE SIZE CHECK /////////////////////////////////////////////
        PdeDevice device = selectedDeviceProxy.getDevice();
        File fInfo = new File(fileNameField.getText().trim());
        // The expected image holds one 4-byte word per address, up to and including the checksum
        // address. For example, a checksum address of 63 gives (63 + 1) * 4 = 256 bytes; the 1L
        // and 4L keep the arithmetic in long.
        long binFileByteSize = ((device.getAddressMap().getCheckSumAddress() + 1L) * 4L);

        // Targets whose EEPROM size may vary skip this check entirely. All other targets need an
        // exact size match, apart from the single exception below.
        if (!PdeDeviceUtil.EepromForTargetHasVariableSize(selectedKey)) {
            if (fInfo.length() != binFileByteSize) {
                // For Pex8114, a difference of exactly 4 bytes either way is accepted: with 256
                // expected, files of 252 or 260 bytes pass and a 248-byte file fails.
                if (selectedKey.getPdeDevType() == PdeDeviceTypes.Pex8114) {
                    if (Math.abs(binFileByteSize - fInfo.length()) != 4) {
                        PdeLogHandler.logError(LoggerMode.UI, "PDE : " + ERROR_TITLE,
                                "Error! The size of the chosen bin file is invalid.");
                        cleanUp();
                        return;
                    }
                } else {
                    PdeLogHandler.logError(LoggerMode.UI, "PDE : " + ERROR_TITLE,
                            "Error! The size of the chosen bin file is invalid.");
                    cleanUp();
                    return;
                }
            }
        }
        // //////////////////////////////////////////////////////////////////////////////////////////////////

        dlgResult = JOptionPane.showConfirmDialog(PecFormManager.getMgr().getMainApplicationForm(),
                "You are about to program the device " + Integer.toHexString(selectedKey.getPciDeviceId()) + " " + Integer.toHexString(selectedKey.getPciRevision()) + " with data from file "
                        + fInfo.getName() + ".\n" + " Are you sure you want to proceed?", "Write Confirmation",
                JOptionPane.YES_NO_OPTION);

        // Unlike the earlier warnings, closing this confirmation dialog also cancels the
        // write.
        if (dlgResult != JOptionPane.YES_OPTION) {
            cleanUp();
            return;
        }

        PecFormManager mgr = PecFormManager.getMgr();
        mgr.setStateMessage("Programming EEPROM...");
        updateStatus("Programming EEPROM...", 0);
        mgr.setProgressVisible(true);
        updateStatus("Opening bin file - DONE...", 10);
        // This status prints the ID and revision in decimal, whereas the confirmation dialog
        // showed them through Integer.toHexString.
        updateStatus("Opening Device " + selectedKey.getPciDeviceId() + " " + selectedKey.getPciRevision(), 15);
        try {
            // The reader must be opened onto the device before the two setters, which copy the
            // file's CSR-to-EEPROM address map and header into the device object of
            // selectedDeviceProxy, the proxy the writer is built from next.
            binReader.openDevice(device);

            // Set the contents of the EEPROM as CSR to EEPROM address map and EEPROM header
            device.setCsrAddrToEepromAddrMap(binReader.getCrsToEepromAddrMap());
            device.setEepromHeader(binReader.getEepromHeader());

        } catch (Exception ex) {
            PdeLogHandler.logError(LoggerMode.BOTH, "PDE : " + ERROR_TITLE, "Writing to EEPROM - FAILED");
            updateStatus("Writing to EEPROM - FAILED", 100);
            cleanUp();
            return;
        }

        updateStatus("Opening Device -DONE    Percent Done: ", 30);
        updateStatus("Writing to EEPROM ...", 30);
        // A SwingWorker writer runs in the background, and its listener reports progress and ends
        // with cleanUp; any other writer is driven by writeDevice on the calling thread.
        IDeviceWriter writer = PdeIDeviceAccessFactory.getEepromBinDeviceWriter(selectedDeviceProxy);
        if (writer instanceof SwingWorker<?, ?>) {
            SwingWorker<Void, Integer> worker = (SwingWorker<Void, Integer>) writer;

            worker.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    // SwingWorker fires "progress" with an Integer from 0 to 100 and delivers
                    // property changes on the event dispatch thread, so the labels can be updated
                    // directly.
                    if ("progress".equals(evt.getPropertyName())) {
                        String message = "Programming EEPROM...";
                        int progressPercent = (Integer) evt.getNewValue();
                        updateStatus(message, progressPercent);
                    }
                    // The state becomes DONE once the background work ends, whether it succeeded
                    // or threw; this is the only place the background path calls cleanUp.
                    if ("state".equals(evt.getPropertyName()) && evt.getNewValue() == SwingWorker.StateValue.DONE) {
                        updateStatus("Writing to EEPROM - DONE", 100);
                        PecFormManager.getMgr().resetProgress();

                        // Make sure we keep this form visible long enough
                        // for user to read the done confirmation message.
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, e);
                        }

                        cleanUp();
                    }
                }
            });

            // execute schedules the write on a worker thread and programEeprom returns at once.
            // The wait cursor stays until cleanUp runs on DONE.
            worker.execute();
        } else {
            // The write runs before programEeprom returns, on the same thread as the button
            // handler.
            writer.writeDevice();
        }
    }

}
