package pde.controls.atlas;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingWorker;
import javax.swing.Timer;

import pde.Constants;
import pde.UIConstants;
import pde.controls.PecFindException;
import pde.controls.PecFormManager;
import pde.controls.PecUserFormControl;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.IDeviceAccess;
import pde.device.lib.PdeDevBitField;
import pde.device.lib.PdeDevRegister;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeIDeviceAccessFactory;
import pde.device.lib.atlas.PdeAtlasFlashWriter;
import pde.device.lib.atlas.PdeAtlasRemDevice;
import pde.device.lib.atlas.PdeSbrRegisterWalker;
import pde.device.lib.atlas.SBR_BLOCK_STATE;
import pde.device.lib.atlas.SBR_BLOCK_TYPE;
import pde.device.lib.atlas.SbrBlock;
import pde.device.lib.atlas.SerialBootRom;
import pde.manager.DeviceOperations;
import pde.manager.PdeMgrFactory;
import pde.remote.lib.PEX_SPI_OBJ;
import pde.utilities.Endianness;
import pde.utilities.PdeException;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeLogHandler.LoggerMode;

/**
 * PEX SBR Editor class : Exposes user capabilities to perform Read and program SBR offsets
 * on devices.
 */
public class PecSbrEditor extends PecUserFormControl
{
    /**
     * serialVersionUID for serialization.
     */
    private static final long serialVersionUID = -4890432772655973053L;

    /**
     * User interface components.
     */
    private JPanel optionsPanel = new JPanel();
    private JLabel loadLabel = new JLabel("Load SBR from offset : ");
    private JComboBox<String> readOffsets = new JComboBox<String>();
    private JButton readButton = new JButton("Read SBR");
    private JLabel writeLabel = new JLabel("Write SBR to offset : ");
    private JComboBox<String> writeOffsets = new JComboBox<String>();
    private JButton writeButton = new JButton("Write SBR");
    private JTabbedPane tabPaneSbr = new JTabbedPane();

    /**
     * SBR Header Parameters Editor panel.
     */
    private PecAtlasSbrHeaderEditor headerEditor = new PecAtlasSbrHeaderEditor();

    /**
     * Soc Settings Editor panel.
     */
    private PecAtlasSbrSocSettingsEditor socEditor = new PecAtlasSbrSocSettingsEditor();

    /**
     * PSW Register Editor panel.
     */
    private PecAtlasPsbEditor psbEditor = new PecAtlasPsbEditor();

    /**
     * AXI Register Editor panel.
     */
    private PecAtlasAxiView axiEditor = new PecAtlasAxiView();

    /**
     * Split Pane Object
     */
    private JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

    /*
     * Error Title Parameter.
     */
    private final String ERROR_TITLE = "PDE : SBR Editor";

    /**
     * The class constructor.
     */
    public PecSbrEditor()
    {
        // The header editor needs its parent set before initialization so it can call back into
        // this form.
        headerEditor.setParentUserForm(this);
        initComponents();
        // deviceOp identifies this form to the device manager as the SBR editor.
        deviceOp = DeviceOperations.SbrEditor;
        tabPaneSbr.add("PSW Settings", headerEditor);
        tabPaneSbr.add("Soc Settings", socEditor);
        tabPaneSbr.add("PEX CSRs", psbEditor);
        tabPaneSbr.add("AXI CSRs", axiEditor);
        setLayout(new BorderLayout());
        add(optionsPanel, BorderLayout.NORTH);
        add(tabPaneSbr, BorderLayout.CENTER);
        addActionListeners();
    }

    /**
     * This method handles the arrangement of all of the components on the panel.
     */
    private void initComponents()
    {
        initOptionsPanel();
        setBackground(UIConstants.WHITE);
        splitPane.setBackground(UIConstants.WHITE);
        splitPane.setBorder(BorderFactory.createEmptyBorder());
        splitPane.setDividerLocation(400);
        splitPane.setDividerSize(4);
    }

    /**
     * Initialize the Options panel : enables loads Flash and program Flash.
     */
    private void initOptionsPanel()
    {
        optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.LINE_AXIS));
        optionsPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
        optionsPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        optionsPanel.add(loadLabel);
        optionsPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        optionsPanel.add(readOffsets);
        optionsPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        optionsPanel.add(readButton);
        // To keep both buttons apart : Or else would break at end of line.
        optionsPanel.add(Box.createHorizontalGlue());
        optionsPanel.add(Box.createHorizontalGlue());
        optionsPanel.add(Box.createHorizontalGlue());
        optionsPanel.add(Box.createHorizontalGlue());
        optionsPanel.add(writeLabel);
        optionsPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        optionsPanel.add(writeOffsets);
        optionsPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        optionsPanel.add(writeButton);
        optionsPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        optionsPanel.setBackground(UIConstants.WHITE);
    }

    /**
     * Initialize the form. This is essential for the form initializations.
     * @throws exception in case of failure.
     */
    public void initializeForm(PdeDeviceKey devKey, PdeDevice.PdeDeviceAccessMode devMode,
            PdeDevice.PdeRegisterAccessMode regMode) throws Exception
    {
        regAccessMode = regMode;
        deviceMode = devMode;
        boolean isSyncNeeded = true;
        deviceProxy = PdeMgrFactory.getInstance().getDeviceManager().loadDeviceObject(devKey,
                devMode, isSyncNeeded);
        // The editor refuses to open when the Atlas device reports smart switch mode, before any
        // walker or combo box is set up.
        if ((deviceProxy instanceof PdeAtlasRemDevice)
                && ((PdeAtlasRemDevice) deviceProxy).isSmartSwitchMode())
        {
            throw new PdeException(
                    "Unable to verify if switch is in Base mode. SBR Editor is only available in Base mode.");
        }
        // Initialize the register walker
        regWalker = new PdeSbrRegisterWalker(deviceProxy);
        /*
         * Set up all the Comboboxes for flash read and program wizards.
         */
        for (Long offset : ((PdeSbrRegisterWalker) regWalker).getFlashOffsets())
        {
            // Calibrate all the Options
            String offsetString = "0x" + Long.toHexString(offset).toUpperCase();
            // initializeForm adds items without clearing, so calling it twice would list every
            // offset twice.
            readOffsets.addItem(offsetString);
            writeOffsets.addItem(offsetString);
        }
        // Disable all the options in case of Offline devices
        if (deviceMode == PdeDevice.PdeDeviceAccessMode.OFFLINE)
        {
            readOffsets.setEnabled(false);
            readButton.setEnabled(false);
            writeOffsets.setEnabled(false);
            writeButton.setEnabled(false);
        }
        // Every tab editor shares the same regWalker, so their views and saves act on one SBR
        // image.
        headerEditor.initializeForm(devKey, devMode, regMode, regWalker);
        socEditor.initializeForm(devKey, devMode, regMode, regWalker);
        try
        {
            psbEditor.initializeForm(devKey, devMode, regMode, regWalker);
            axiEditor.initializeForm(devKey, devMode, regMode, regWalker);
            setDevice(deviceProxy);
        }
        catch (Exception ex)
        {
            enableStatusMessaging(false);
            ex.printStackTrace();
            Constants.LOGGER.log(Level.SEVERE, "Error opening SBR Editor", ex);
            // Failures from the PSB or AXI editors or setDevice are logged and rethrown as a plain
            // Exception wrapping the original text; failures in the header or SOC editors
            // propagate as thrown.
            throw new Exception("Exception occured while trying to initialize PecVarAddrEepromEditor. " + ex);
        }
        /*
         * Update Form Status
         */
        refreshForm();
    }

    /***
     * Utility function for adding all the all the action listeners for 
     * JButtons and JComboboxes. 
     */
    private void addActionListeners()
    {
        readButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                readFlash();
            }
        });
        
        writeButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                programFlash();
            }
        });
    }

    /**
     * Reads SBR from Flash offset.
     */
    private void readFlash()
    {
        if (!(deviceProxy instanceof PdeAtlasRemDevice))
        {
            PdeLogHandler.logError(LoggerMode.BOTH, "Flash operation is not supported on "
                    + deviceProxy.getFullName());
            return;
        }
        // Prepare Device
        PdeAtlasRemDevice remDevice = (PdeAtlasRemDevice) deviceProxy;
        // Same hex decoding as for writing: "0x" + uppercase hex from getFlashOffsets parses back
        // to the same long value.
        long flashOffset = Long.decode(readOffsets.getSelectedItem().toString());
        // Set up the SBR offset for latest read
        remDevice.setActiveSbrOffset(flashOffset);
        // Complete the Register Read operation
        refreshForm();
    }

    /**
     * Prepares the Flash Programmer for programming the EEPROM.
     */
    private void programFlash()
    {
        if (!(deviceProxy instanceof PdeAtlasRemDevice))
        {
            PdeLogHandler.logError(LoggerMode.BOTH, "Flash operation is not supported on "
                    + deviceProxy.getFullName());
            return;
        }
        // Fetch the Remote Device Object
        PdeAtlasRemDevice remDevice = (PdeAtlasRemDevice) deviceProxy;
        // Show the progress bar
        final PecFormManager mgr = PecFormManager.getMgr();
        updateStatus("Programming Flash...", 0);
        mgr.setProgressVisible(true);
        byte[] binImage = null;
        // Save Registers into the internal SbrBlock List.
        if (!saveRegisterList())
        {
            PdeLogHandler.logError(LoggerMode.BOTH, ERROR_TITLE,
                    "Errors while preparing to save registers.");
            return;
        }
        // Fetch the SBR Image from the PdeSbrRegisterWalker
        binImage = ((PdeSbrRegisterWalker) regWalker).getSbr().getMemImage();
        // The selected offset string has the form "0x" plus uppercase hex, so Long.decode parses
        // it as hexadecimal; for example "0x10000" gives 65536. With an empty combo box
        // getSelectedItem returns null and this line throws.
        long flashOffset = Long.decode(writeOffsets.getSelectedItem().toString());
        try
        {
            // Only flash index 0 is queried. While that flash reports an operation in progress,
            // a worker polls it once a second off the event thread, and the write starts when
            // the previous operation has completed.
            final PEX_SPI_OBJ spiObj = remDevice.getFlashProperties(0);
            boolean inProgress = remDevice.isFlashOperationInProgress(spiObj);
            // Wait until there is no pending previous operation
            if (inProgress)
            {
                updateStatus("Completing previous Flash operation...", 15);
                final byte[] image = binImage;
                new SwingWorker<Void, Void>()
                {
                    @Override
                    protected Void doInBackground() throws Exception
                    {
                        while (remDevice.isFlashOperationInProgress(spiObj))
                        {
                            Thread.sleep(1000);
                        }
                        return null;
                    }

                    @Override
                    protected void done()
                    {
                        try
                        {
                            get();
                            writeFlash(image, flashOffset);
                        }
                        catch (InterruptedException | ExecutionException e)
                        {
                            PdeLogHandler.logError(LoggerMode.BOTH, ERROR_TITLE, e);
                        }
                    }
                }.execute();
                return;
            }
        }
        catch (RemoteException | DeviceProxyException | PdeException e)
        {
            PdeLogHandler.logError(LoggerMode.BOTH, ERROR_TITLE, e);
            return;
        }
        writeFlash(binImage, flashOffset);
    }

    /**
     * Starts the flash writer with the SBR image at the given flash offset.
     */
    private void writeFlash(byte[] binImage, long flashOffset)
    {
        IDeviceAccess.IDeviceWriter flashWriter = null;
        try
        {
            // Allow for the Extended EEPROM writes after BIN Image calculations are done.
            flashWriter = PdeIDeviceAccessFactory.getEepromBinDeviceWriter(deviceProxy);
        }
        catch (PdeException e)
        {
            PdeLogHandler.logError(LoggerMode.BOTH, ERROR_TITLE, e);
            return;
        }
        final String message = "Writing SBR to Flash...";
        updateStatus(message, 30);
        // Image and start offset are handed over only for the Atlas writer; any other writer type
        // is logged, and it is still started below if it is a SwingWorker, just without this
        // image.
        if (flashWriter instanceof PdeAtlasFlashWriter)
        {
            // Only valid for ATLAS
            ((PdeAtlasFlashWriter) flashWriter).setFlashImage(binImage);
            ((PdeAtlasFlashWriter) flashWriter).setFlashStartOffset(flashOffset);
        }
        else
        {
            // A null flashWriter would fail the instanceof test and throw here on getClass.
            PdeLogHandler.logError(LoggerMode.BOTH, flashWriter.getClass().getName()
                    + " is invalid for selected device : " + deviceProxy.getFullName());
        }
        // The write runs in the background; the result of programFlash returns before flashing
        // completes, and progress reaches the status bar only through the listener below.
        if (flashWriter instanceof SwingWorker)
        {
            ((SwingWorker<?, ?>) flashWriter).addPropertyChangeListener(new PropertyChangeListener()
            {
                /*
                 * (non-Javadoc)
                 * @see
                 * java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent
                 * )
                 */
                @Override
                public void propertyChange(PropertyChangeEvent evt)
                {
                    if ("progress".equals(evt.getPropertyName()))
                    {
                        // SwingWorker reports "progress" as an Integer from 0 to 100, which is
                        // forwarded unchanged to the progress bar.
                        int progressPercent = (Integer) evt.getNewValue();
                        updateStatus(message, progressPercent);
                    }
                    if ("state".equals(evt.getPropertyName()))
                    {
                        // DONE is fired whether the worker finished normally, failed or was
                        // cancelled, so the "DONE" message does not by itself mean a successful
                        // write.
                        if (evt.getNewValue() == SwingWorker.StateValue.DONE)
                        {
                            updateStatus("Writing SBR to Flash - DONE", 100);
                            // Hide the progress bar after a delay : let user see
                            // an update.
                            Timer hideTimer = new Timer(3000, new ActionListener()
                            {
                                @Override
                                public void actionPerformed(ActionEvent e)
                                {
                                    PecFormManager.getMgr().resetProgress();
                                }
                            });
                            hideTimer.setRepeats(false);
                            hideTimer.start();
                        }
                    }
                }
            });
            // Progress monitoring is done via PropertyChangeListeners above.
            ((SwingWorker<?, ?>) flashWriter).execute();
        }
    }

    /**
     * Utility function for updating progress on progress bar.
     * @param message
     * @param progressPercent
     */
    private void updateStatus(String message, int progressPercent)
    {
        PecFormManager.getMgr().setStatusMessage(message);
        PecFormManager.getMgr().setProgressPercent(progressPercent);
    }

    @Override
    public String getStatus()
    {
        String formStatus = super.getStatus();
        // The device description is appended only when the proxy has a key; getDeviceProxy itself
        // must not be null here.
        if (getDeviceProxy().getKey() != null)
        {
            PdeDeviceKey deviceKey = getDeviceProxy().getKey();
            formStatus += deviceMode.toString() + deviceKey.getDeviceAndVendorIdString() + " "
                    + deviceKey.getBSFString();
        }
        return formStatus;
    }

    /**
     * Refresh the register values.
     */
    @Override
    public void refreshForm()
    {
        /*
         * Get the Device reference. Update the status display on the form.
         */
        PecFormManager.getMgr().setStatusMessageBoxTitle("PDE Processing.");
        PecFormManager.getMgr().setStateMessage("Processing");
        try
        {
            String displayText = "Reading registers.";
            regWalker_StatusChanged(displayText);
            /*
             * Re-Fetch the Registers from the device.
             */
            regWalker.refreshRegisters();
        }
        catch (Exception se)
        {
            PdeLogHandler.log(Level.SEVERE, LoggerMode.BOTH, "Operation failed due to an unexpected error: "
                    + se.getMessage());
        }
        finally
        {
            enableProgressMessaging(false);
            enableStatusMessaging(false);
            PecFormManager.getMgr().setProgressMessage("Ready ", getStatus());
        }
        // Tab editors are refreshed after the walker so each reads the newly fetched register
        // values.
        headerEditor.refreshForm();
        socEditor.refreshForm();
        psbEditor.refreshForm();
        axiEditor.refreshForm();
    }

    /**
     * Select a specific register in the Register Grid. This is a utility method to ensure that the
     * given register item is visibly or not. Implementing classes should simply call
     * javax.swing.JComponentTable.selectCell( row, csrId ) methods.
     * @param address
     *            CSR absolute address to select the register.
     * @throws PecFindException
     */
    @Override
    public void selectRegisterInGrid(long address) throws PecFindException
    {
        ((PecUserFormControl) tabPaneSbr.getSelectedComponent()).selectRegisterInGrid(address);
    }

    /**
     * Selects the given register via the absolute address and column name.Implementing classes
     * should simply call javax.swing.JComponentTable.selectCell( row, column ) methods.
     * @param address
     *            CSR absolute address to select the register.
     * @param column
     *            Column name to select the register.
     * @throws PecFindException
     *             if not found.
     */
    @Override
    public void selectRegisterInGrid(long address, long column) throws PecFindException
    {
        ((PecUserFormControl) tabPaneSbr.getSelectedComponent()).selectRegisterInGrid(address, column);
    }

    /**
     * Selects the given register via the name. Implementing classes should simply call
     * javax.swing.JComponentTable.selectCell( row, column ) methods.
     * @param description
     *            Register name to select the register.
     * @throws PecFindException
     *             if not found.
     */
    @Override
    public void selectRegisterInGrid(String description) throws PecFindException
    {
        ((PecUserFormControl) tabPaneSbr.getSelectedComponent()).selectRegisterInGrid(description);
    }

    /**
     * Apply any user modified values and commit them to devices immediately.
     */
    @Override
    public void applyPendingOperations()
    {
        super.applyPendingOperations();
        headerEditor.applyPendingOperations();
        socEditor.applyPendingOperations();
        psbEditor.applyPendingOperations();
        axiEditor.applyPendingOperations();
    }

    /**
     * Method to perform Save operation
     * saveRegisterList
     */
    public boolean saveRegisterList()
    {
        // The &= chain still calls every editor after one fails, so each gets its chance to save;
        // the result is true only if all succeed.
        boolean saveSbr = true;
        // Update all the Tables and Buffer to the register Walker
        saveSbr &= axiEditor.saveSbrData();
        saveSbr &= psbEditor.saveSbrData();
        saveSbr &= socEditor.saveSbrData();
        saveSbr &= headerEditor.saveSbrData();
        // Return if save operation is a success
        return saveSbr;
    }

    /**
     * Override this method if you want to do any steps before the form is closed.
     * @return true if it is safe to close the form.
     */
    @Override
    public boolean formClosingAction()
    {
        // Every tab is asked even after one reports unsaved data, and the dialog appears once for
        // all of them.
        boolean allowClosing = true;
        allowClosing &= headerEditor.formClosingAction();
        allowClosing &= socEditor.formClosingAction();
        allowClosing &= psbEditor.formClosingAction();
        allowClosing &= axiEditor.formClosingAction();
        if (!allowClosing)
        {
            int option = JOptionPane.showConfirmDialog(this,
                    "There is unsaved data in your form. Would you like to save the data before you quit?",
                    "WARNING!", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            // showConfirmDialog returns CLOSED_OPTION, a negative value, when the dialog is closed
            // without a choice, so closing is cancelled.
            if (option < 0)
            {
                return false; // Dialog dismissed without an answer.
            }
            else if (option == JOptionPane.NO_OPTION)
            {
                // Answering No discards the unsaved data and closes; answering Yes leaves
                // allowClosing false, so the form stays open.
                allowClosing = true;
            }
        }
        return allowClosing;
    }

    /**
     * Method to return list of register
     * getSbrRegisterList
     * @return
     */
    public ArrayList<PdeDevRegister> getSbrRegisterList()
    {
        return deviceProxy.getDevice().getEeppromPdeDevRegisterList();
    }
    
    /**
     * Dump the SBR data along with bitfields as text file.
     * dumpData
     * @see pde.controls.PecUserFormControl#dumpData()
     */
    @Override
    public ArrayList<Object> dumpData()
    {
        // Save Registers into the internal SbrBlock List.
        if (!saveRegisterList())
        {
            PdeLogHandler.logError(LoggerMode.UI, "SBR save error", "Error while saving SBR data...");
            return null;
        }
        // Fetch the SBR Image from the PdeSbrRegisterWalker
        SerialBootRom sbr = ((PdeSbrRegisterWalker) regWalker).getSbr();
        // Declare SBR Output text object to be returned to the device manager.
        ArrayList<Object> sbrTxtDump = new ArrayList<Object>();
        // Fetch the list of SBR Blocks that we have to prepare
        List<SBR_BLOCK_TYPE> blockTypes = SBR_BLOCK_TYPE.getSbrBlockTypes(deviceProxy.getKey()
                .getDeviceFamily());
        for (SBR_BLOCK_TYPE type : blockTypes)
        {
            // Only blocks marked ENABLED are written; disabled blocks add nothing, not even their
            // start and end markers.
            if (sbr.getSbrBlockState(type) == SBR_BLOCK_STATE.ENABLED)
            {
                // Add Starting Block comment information
                sbrTxtDump.add("//----- Start of " + type.getDescription() + " block -----");
                // Fetch the SBR Block object
                SbrBlock block = sbr.getBlock(type);
                /*
                 * Start converting the register to hex values in lines of 4 bytes each.
                 */
                for (PdeDevRegister reg : block.getRegList())
                {
                    switch (type)
                    {
                        case HW_SIGNATURE:
                        case SBR_INDEX:
                        case ATLAS2_SBR_INDEX:
                            // Add Information to clearly say the header information
                            sbrTxtDump.add("//");
                            sbrTxtDump.add("// " + reg.getName());
                            break;
                        case HW_CHECKSUM:
                            // Add Information to clearly say the header information
                            sbrTxtDump.add("//");
                            // The real checksum appears only in this comment; the data bytes
                            // written below for this block are all zero.
                            sbrTxtDump.add(String.format("// %s - 0x%08X", reg.getName(), reg.getValue()));
                            // Some comment about changing the checksum on
                            // retrieval from image.
                            sbrTxtDump.add("// CHECKSUM bytes set to zero, since the image generation");
                            sbrTxtDump.add("// tools require it to be zero. ");
                            break;
                        case SOC_HW:
                        case ATLAS2_SOC_HW:
                        case PSW0_HW:
                        case PSW1_HW:
                        case PSW2_HW:
                        case PSW3_HW:
                        case PSW4_HW:
                        case PSW5_HW:
                        case PSW6_HW:
                        case PSW7_HW:
                        case PSW8_HW:
                        case PSWX2_HW:
                            // Add Information to clearly say the bitfield information
                            sbrTxtDump.add("//");
                            // The absolute address is printed in uppercase hex with no padding,
                            // for example 0x1A4.
                            sbrTxtDump.add("// " + type.getDescription() + " Offset "
                                    + String.format("0x%X: ", reg.getAbsoluteAddress()));
                            // Now add the comments from the register list items so that the macro
                            // list is printed properly by the SBR Image tool.
                            for (PdeDevBitField bf : reg.getBitFieldList())
                            {
                                sbrTxtDump.add("//  " + bf.getAddressRange() + " - " + bf.getName());
                            }
                            break;
                        default:
                            // Add Information to clearly say the header information or
                            sbrTxtDump.add("//");
                            sbrTxtDump.add("// " + reg.getName());
                            // Now add the comments from the register list items so that the macro
                            // list is printed properly by the SBR Image tool.
                            for (PdeDevBitField bf : reg.getBitFieldList())
                            {
                                sbrTxtDump.add("//  " + bf.getAddressRange() + " - " + bf.getName());
                            }
                    }
                    // Special Handling need to be done : HW Checksum must be
                    // ensured to be zero.
                    if (type == SBR_BLOCK_TYPE.HW_CHECKSUM)
                    {
                        // Manually updating the checksum to zero as per the SBR
                        // Tool requirement
                        byte[] byteArray = Endianness.LITTLE_ENDIAN.getBytes(0L);
                        // Now add the register bytes in the required format as per the template
                        // requirements
                        for (byte b : byteArray)
                        {
                            sbrTxtDump.add(String.format("%02X", b));
                        }
                        // We are done with this block now : let us process the next one.
                    }
                    else
                    {
                        // Fetch the byte representation for a given register value
                        byte[] byteArray = Endianness.LITTLE_ENDIAN.getBytes(reg.getValue());
                        // Now add the register bytes in the required format as per the template
                        // requirements
                        for (byte b : byteArray)
                        {
                            sbrTxtDump.add(String.format("%02X", b));
                        }
                    }
                }
                // Now add the end of Block comment information
                sbrTxtDump.add("//----- End of " + type.getDescription() + " block -----");
                // Let us add a couple of empty comment lines so that we can
                // visually distinguish the blocks easily
                sbrTxtDump.add("//");
                sbrTxtDump.add("//");
            }
        }
        // Return the list of prepared text to the form for preparing into SBR
        // WORD Image
        return sbrTxtDump;
    }
}
