/*
 * A Swing form that reads a region of a device's SPI flash into a hex table, erases or programs a
 * region, and moves images between the flash view and a binary file on disk. The left panel takes
 * chip select, a hex start offset and a hex block size, and shows the bytes from the last read in
 * flashImage; the right panel shows the bytes of the opened file in fileImage. Reads run in a
 * SwingWorker that fetches the region in 512-byte pieces. Erase and program get a writer from the
 * device-access factory, set it up from the form fields and run it as a SwingWorker, and each one
 * starts a fresh read when it finishes. Controls are disabled while an operation runs and
 * re-enabled from the worker's completion path.
 */
package pde.controls.atlas;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import pde.UIConstants;
import pde.controls.PdeFileChooser;
import pde.controls.PecFormManager;
import pde.controls.PecNumericTextField;
import pde.controls.PecUserFormControl;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.IDeviceAccess;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeIDeviceAccessFactory;
import pde.device.lib.atlas.PdeAtlasFlashWriter;
import pde.device.lib.atlas.PdeAtlasRemDevice;
import pde.editor.PexDeviceEditor;
import pde.manager.PdeMgrFactory;
import pde.remote.lib.PEX_SPI_OBJ;
import pde.remote.lib.PdeRemDefines;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeLogHandler.LoggerMode;
import pde.utilities.PdeRegisterAccessException;
import pde.utilities.PdeUnknownDeviceException;

/**
 * deviceProxy is not declared here; it comes from PecUserFormControl, and every device operation
 * and enableControls reach the device through it.
 */
public class PecAtlasFlashInterface extends PecUserFormControl
{
    
    private static final long serialVersionUID = -6914921625375569230L;

    private JPanel flashOptionsPanel = new JPanel();
    private JLabel chipSelectLabel = new javax.swing.JLabel("Chip Select :");
    /**
     * Decimal chip-select number; initComponents limits it to one digit in the range 0 to 4.
     */
    private PecNumericTextField chipSelectField = new PecNumericTextField(PecNumericTextField.NumberFormat.DECIMAL);
    private JLabel offsetLabel = new javax.swing.JLabel("Start Offset (Hex) :");
    /**
     * Hex start offset into the flash. The read, erase and program paths and the load confirmation
     * all take it from here.
     */
    private PecNumericTextField offsetField = new PecNumericTextField(PecNumericTextField.NumberFormat.HEXADECIMAL);
    private JLabel sizeLabel = new javax.swing.JLabel("Block Size (Hex) :");
    /**
     * Hex length in bytes. It is used as the read length and the erase length, and programFlash
     * overwrites it with the file length after a write.
     */
    private PecNumericTextField sizeField = new PecNumericTextField(PecNumericTextField.NumberFormat.HEXADECIMAL);
    private JCheckBox skipVerificationCheckbox = new JCheckBox("Skip verification on write");
    /**
     * Stays disabled: initComponents turns it off, and enableControls turns it off again after it
     * sets the other controls.
     */
    private JCheckBox useMmrToVerifyCheckbox = new JCheckBox("Use mem-mapped reads to verify");
    private JCheckBox noCpuResetCheckbox = new JCheckBox("Do not put embedded CPU in reset");
    private JCheckBox fullEraseCheckbox = new JCheckBox("Full flash erase");
    private PecHexEditorTable flashView = new PecHexEditorTable();
    private JScrollPane flashScrollPane = new JScrollPane(flashView);
    
    private JPanel fileOptionsPanel = new JPanel();
    private JLabel fileLabel = new JLabel("File :");
    private JTextField fileField = new JTextField();
    private JButton browseButton = new JButton("Browse");
    private PecHexEditorTable fileView = new PecHexEditorTable();
    private JScrollPane fileScrollPane = new JScrollPane(fileView);
    
    private JPanel buttonPanel = new JPanel();
    private JButton readButton = new JButton("Read Flash");
    private JButton eraseButton = new JButton("Erase Flash");
    private JButton loadButton = new JButton("<< Load ");
    private JButton saveButton = new JButton("Save >> ");
    
    private final String ERROR_TITLE = "PDE : Flash Editor";
    /**
     * Bytes from the last read that completed normally; null until then. saveFile writes exactly
     * these bytes. A failed or cancelled read leaves the previous contents in place.
     */
    private byte[] flashImage = null;
    /**
     * Contents of the last file opened. openFile sets it to null for an empty file or a file whose
     * size is not a multiple of four, and the load button refuses to program while it is null.
     */
    private byte[] fileImage = null;
    
    /**
     * Replaced on every program or erase request with a new writer from the factory.
     */
    private IDeviceAccess.IDeviceWriter writer;
    
    public PecAtlasFlashInterface(PdeDeviceKey key) throws DeviceProxyException
    {
        this();
        // Builds the UI first, then resolves the remote proxy for the key through the device
        // manager; DeviceProxyException from that lookup reaches the caller.
        deviceProxy = PdeMgrFactory.getInstance().getDeviceManager().getDevice(key, PdeDevice.PdeDeviceAccessMode.REMOTE);
    }
    
    public PecAtlasFlashInterface()
    {
        // Components are sized and configured before layout places them, and listeners are
        // attached last, once every button exists.
        initComponents();
        layoutComponents();
        addActionListeners();
    }
    
    private void initComponents()
    {
        Border outsideBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
        Border insideBorderFlashPanel = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(UIConstants.GRAY), 
                "Device Flash", TitledBorder.LEFT, TitledBorder.DEFAULT_POSITION, UIConstants.LABEL_FONT, UIConstants.BLUE);
        flashOptionsPanel.setBorder(BorderFactory.createCompoundBorder(outsideBorder, insideBorderFlashPanel));

        chipSelectField.setColumns(4);
        // One digit, 0 to 4; setLongValue(0) gives a valid default chip select.
        chipSelectField.setInputRange(0, 4);
        chipSelectField.setMaxStringLength(1);
        // The minimum size is set from the preferred size after setColumns, so GridBagLayout
        // cannot shrink the field below its column width.
        chipSelectField.setMinimumSize(chipSelectField.getPreferredSize());
        chipSelectField.setLongValue(0);

        offsetField.setColumns(8);
        offsetField.setMinimumSize(offsetField.getPreferredSize());
        offsetField.setText("00000000");
        
        sizeField.setColumns(8);
        // Range 1 to 0x1000000 bytes, so the int casts elsewhere cannot overflow. The default
        // "400" is 1024 bytes, which readFlash fetches as two 512-byte pieces.
        sizeField.setInputRange(1, 0x1000000);
        sizeField.setMinimumSize(sizeField.getPreferredSize());
        sizeField.setText("400");
        
        flashOptionsPanel.setBackground(UIConstants.WHITE);
        buttonPanel.setBackground(UIConstants.WHITE);
        fileOptionsPanel.setBackground(UIConstants.WHITE);
        skipVerificationCheckbox.setBackground(UIConstants.WHITE);
        useMmrToVerifyCheckbox.setBackground(UIConstants.WHITE);
        noCpuResetCheckbox.setBackground(UIConstants.WHITE);
        fullEraseCheckbox.setBackground(UIConstants.WHITE);
        useMmrToVerifyCheckbox.setEnabled(false);
    
        Border insideBorderFilePanel = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(UIConstants.GRAY), 
                "Bin File", TitledBorder.LEFT, TitledBorder.DEFAULT_POSITION, UIConstants.LABEL_FONT, UIConstants.BLUE);
        fileOptionsPanel.setBorder(BorderFactory.createCompoundBorder(outsideBorder, insideBorderFilePanel));
        
        fileField.setColumns(46);
        fileField.setText("");
        fileField.setMinimumSize(fileField.getPreferredSize());
        // The same minimum and maximum keep BoxLayout from stretching the path field. It is not
        // editable, so only browseFile changes the path.
        fileField.setMaximumSize(fileField.getPreferredSize());
        fileField.setEditable(false);
        
        // Both hex views only display data; changes go through the buttons, not through cell
        // edits.
        flashView.setTableEditable(false);
        fileView.setTableEditable(false);
    }
    
    private void layoutComponents()
    {
        layoutButtonPanel();
        layoutFlashOptionsPanel();
        layoutFileOptionsPanel();
        
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        
        // All three panels share one row from left to right, flash panel, buttons, then file
        // panel. weighty 1.0 with vertical fill lets them use the full form height.
        setLayout(gridbag);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.VERTICAL;
        
        gbc.weighty = 1.0;
        gridbag.setConstraints(flashOptionsPanel, gbc);
        add(flashOptionsPanel);
        
        gridbag.setConstraints(buttonPanel, gbc);
        add(buttonPanel);
        
        // weightx is set only before the file panel, so extra horizontal space goes to the file
        // panel's cell.
        gbc.weightx = 1.0;
        gridbag.setConstraints(fileOptionsPanel, gbc);
        add(fileOptionsPanel);
    }
    
    private void layoutButtonPanel()
    {
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        buttonPanel.setLayout(gridbag);

        gbc.anchor = GridBagConstraints.NORTH;
        // REMAINDER puts each button on its own row, which stacks the column vertically.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = new Insets(20, 2, 0, 2);
        gridbag.setConstraints(readButton, gbc);
        buttonPanel.add(readButton);

        gbc.insets = new Insets(5, 2, 5, 2);
        gridbag.setConstraints(eraseButton, gbc);
        buttonPanel.add(eraseButton);

        JPanel dummyPanel_1 = new JPanel();
        dummyPanel_1.setBackground(UIConstants.WHITE);
        // The two spacer panels take the spare height in a 0.1 to 0.2 ratio, so the gap above Load
        // is half the gap below Save. The 100 px top inset on Load separates the flash buttons
        // from the file-transfer buttons.
        gbc.weighty = 0.1;
        gridbag.setConstraints(dummyPanel_1, gbc);
        buttonPanel.add(dummyPanel_1);

        gbc.weighty = 0.0;
        gbc.insets = new Insets(100, 2, 0, 2);
        gridbag.setConstraints(loadButton, gbc);
        buttonPanel.add(loadButton);

        gbc.insets = new Insets(5, 2, 5, 2);
        gridbag.setConstraints(saveButton, gbc);
        buttonPanel.add(saveButton);

        JPanel dummyPanel_2 = new JPanel();
        dummyPanel_2.setBackground(UIConstants.WHITE);
        gbc.weighty = 0.2;
        gridbag.setConstraints(dummyPanel_2, gbc);
        buttonPanel.add(dummyPanel_2);
    }
    
    private void layoutFlashOptionsPanel()
    {
        flashOptionsPanel.setLayout(new BorderLayout());

        JPanel paramsPanel = new JPanel();
        paramsPanel.setBackground(UIConstants.WHITE);
        
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        paramsPanel.setLayout(gridbag);

        gbc.anchor = GridBagConstraints.NORTHWEST;
        // Row 0 holds three label and field pairs. The insets give a 15 px left gap before each
        // label after the first and a 10 px right gap after each hex field.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.insets = new Insets(5, 2, 5, 2);
        gridbag.setConstraints(chipSelectLabel, gbc);
        paramsPanel.add(chipSelectLabel);

        gbc.insets = new Insets(5, 1, 5, 0);
        gridbag.setConstraints(chipSelectField, gbc);
        paramsPanel.add(chipSelectField);

        gbc.insets = new Insets(5, 15, 5, 2);
        gridbag.setConstraints(offsetLabel, gbc);
        paramsPanel.add(offsetLabel);

        gbc.insets = new Insets(5, 1, 5, 10);
        gridbag.setConstraints(offsetField, gbc);
        paramsPanel.add(offsetField);

        gbc.insets = new Insets(5, 15, 5, 2);
        gridbag.setConstraints(sizeLabel, gbc);
        paramsPanel.add(sizeLabel);

        gbc.insets = new Insets(5, 1, 5, 10);
        gridbag.setConstraints(sizeField, gbc);
        paramsPanel.add(sizeField);

        // Row 1 holds the checkboxes. The first two span two columns each, so each one sits under
        // a label and field pair from row 0.
        gbc.gridy = 1;
        gbc.gridwidth = 2;
        gbc.insets = new Insets(0, 0, 5, 1);
        gridbag.setConstraints(skipVerificationCheckbox, gbc);
        paramsPanel.add(skipVerificationCheckbox);

        gbc.insets = new Insets(0, 12, 1, 1);
        gridbag.setConstraints(noCpuResetCheckbox, gbc);
        paramsPanel.add(noCpuResetCheckbox);
        
        gbc.gridwidth = 1;
        gridbag.setConstraints(fullEraseCheckbox, gbc);
        paramsPanel.add(fullEraseCheckbox);
        
        flashOptionsPanel.add(paramsPanel, BorderLayout.NORTH);
        flashOptionsPanel.add(flashScrollPane, BorderLayout.CENTER);
    }
    
    private void layoutFileOptionsPanel()
    {
        fileOptionsPanel.setLayout(new BorderLayout());

        JPanel paramsPanel = new JPanel();
        paramsPanel.setBackground(UIConstants.WHITE);
        paramsPanel.setLayout(new BoxLayout(paramsPanel, BoxLayout.LINE_AXIS));
        // The 50 px tall rigid areas fix the height of the path row and set the horizontal gaps
        // between label, field and button.
        paramsPanel.add(Box.createRigidArea(new Dimension(2, 50)));
        paramsPanel.add(fileLabel);
        paramsPanel.add(Box.createRigidArea(new Dimension(7, 50)));
        paramsPanel.add(fileField);
        paramsPanel.add(Box.createRigidArea(new Dimension(7, 50)));
        paramsPanel.add(browseButton);
        paramsPanel.add(Box.createRigidArea(new Dimension(2, 50)));

        fileOptionsPanel.add(paramsPanel, BorderLayout.NORTH);
        fileOptionsPanel.add(fileScrollPane, BorderLayout.CENTER);
    }
    
    private void addActionListeners()
    {
        browseButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // A null argument makes openFile show the file chooser first.
                openFile(null);
            }
        });
        
        readButton.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent e)
            {
                // readFlash's done() re-enables the controls when the read finishes or fails.
                enableControls(false);
                readFlash();
            }
        });
        
        eraseButton.addActionListener(new ActionListener() 
        {
            public void actionPerformed(ActionEvent e)
            {
                int option = JOptionPane.showConfirmDialog(PecAtlasFlashInterface.this, "Do you want to erase the selected flash region?", ERROR_TITLE, JOptionPane.YES_NO_OPTION);
                 
                if (option == JOptionPane.YES_OPTION)
                {
                    // The erase length comes from the block size field; the cast is within range
                    // because the field is limited to 0x1000000.
                    int blockSize = (int) sizeField.getLongValue();
                    eraseFlash(blockSize, true);
                }
            }
        });
        
        loadButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                final String DIALOG_TITLE = "Write Confirmation";
                int dlgResult = -1;
                
                PdeDeviceKey selectedKey = deviceProxy.getKey();
                String filename = fileField.getText().trim();
                
                // Both checks must pass before the confirmation dialog: a path must be chosen and
                // openFile must have accepted it, because it clears fileImage for empty or
                // misaligned files.
                if (filename == null || filename.length() == 0)
                {
                    PdeLogHandler.logError(LoggerMode.BOTH, "No file selected.");
                    return;
                }
                
                
                if (fileImage == null)
                {
                    PdeLogHandler.logError(LoggerMode.BOTH, 
                            "Selected file is empty.\nPlease select a different file and try again.");
                    return;
                }

                File fInfo = new File(filename);
            
                // The prompt shows the PCI device ID and revision in upper-case hex and the offset
                // as hex; an offset field of 10000 reads "at flash offset 0x10000".
                dlgResult = JOptionPane.showConfirmDialog(PecFormManager.getMgr().getMainApplicationForm(), "You are about to program the device " + 
                        Integer.toHexString(selectedKey.getPciDeviceId()).toUpperCase() + " " + Integer.toHexString(selectedKey.getPciRevision()).toUpperCase() + 
                                      " with data from file " + fInfo.getName() + " at flash offset 0x" + Long.toHexString(offsetField.getLongValue()).toUpperCase()+ "." +
                                      "\nAre you sure you want to proceed?", DIALOG_TITLE, JOptionPane.YES_NO_OPTION);
                if (dlgResult == JOptionPane.YES_OPTION) 
                {
                    // programFlash disables the controls itself, and its completion listener
                    // re-enables them.
                    programFlash(fileImage);
                }
           }
        });
        
        saveButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // saveFile runs on the event thread and shows its own dialogs, so the disable and
                // enable calls bracket the whole save.
                enableControls(false);
                saveFile(); 
                enableControls(true);
            }
        });
    }
    
    /**
     * Sets the editable state of the entry fields and the enabled state of the buttons and
     * checkboxes together. It reads deviceProxy's key on every call, so the proxy must already be
     * set.
     */
    private void enableControls(boolean enabled)
    {
        chipSelectField.setEditable(enabled);
        offsetField.setEditable(enabled);
        sizeField.setEditable(enabled);
        skipVerificationCheckbox.setEnabled(enabled);
        useMmrToVerifyCheckbox.setEnabled(enabled);
        fullEraseCheckbox.setEnabled(enabled);
        readButton.setEnabled(enabled);
        eraseButton.setEnabled(enabled);
        loadButton.setEnabled(enabled);
        saveButton.setEnabled(enabled);
        useMmrToVerifyCheckbox.setEnabled(false);
        
        // In PCI API mode the no-CPU-reset option stays disabled whatever the argument is; in
        // other modes it follows the argument.
        if (deviceProxy.getKey().getApiMode() == PdeRemDefines.PDE_API_TYPE.PCI)
        {
            noCpuResetCheckbox.setEnabled(false);
        }
        else
        {
            noCpuResetCheckbox.setEnabled(enabled);
        }
    }
    
    /**
     * Shows an open dialog limited to .fw and .bin files. When a file is approved it writes the
     * absolute path into the path field as a side effect. Returns null if the dialog is cancelled.
     */
    private File browseFile()
    {
        File binFile = null;
        PdeFileChooser dlg = new PdeFileChooser();

        dlg.setFileFilter(new FileNameExtensionFilter("Firmware image (*.fw)", "fw"));
        dlg.setFileFilter(new FileNameExtensionFilter("Bin file (*.bin)", "bin"));

        dlg.setDialogTitle("Open file");
        dlg.setAcceptAllFileFilterUsed(false);

        if (dlg.showOpenDialog(PexDeviceEditor.mainFrame) == JFileChooser.APPROVE_OPTION)
        {
            String filePath = dlg.getSelectedFile().getAbsolutePath();
            fileField.setText(filePath);
            binFile = new File(filePath);
        }

        return binFile;
    }
    
    private void openFile(File binFile)
    {
        // Only a browsed file is checked for existence. A file passed in by saveFile has just been
        // written, so it goes straight to reading.
        if (binFile == null)
        {
            binFile = browseFile();
            
            if (binFile != null && !(binFile.exists()))
            {
                PdeLogHandler.log(Level.WARNING, LoggerMode.BOTH, "File : " + binFile.getAbsolutePath() + " does not exist");
                return;
            }
        }
        
        if (binFile != null)
        {
            // The length is cast to int, so the byte array is sized from the low 32 bits of the
            // file length.
            int binFileByteSize = (int)binFile.length();
            
            if (binFileByteSize == 0)
            {
                PdeLogHandler.log(Level.WARNING, LoggerMode.BOTH, "Selected file is empty.");
                fileImage = null;
                fileView.setData(fileImage);
                return;
            }
            
            // Accepts only whole 4-byte words: 1024 & 3 is 0 and passes, while 1026 & 3 is 2 and
            // is rejected, which clears both fileImage and the file view.
            if (((binFileByteSize & 3) != 0))
            {
                PdeLogHandler.log(Level.INFO, LoggerMode.BOTH, ERROR_TITLE, "Selected file size is not DWord aligned. File may be corrupted.");
                fileImage = null;
                fileView.setData(fileImage);
                return;
            }
            
            int numRead;
            int offset = 0;
            fileImage = new byte[binFileByteSize];
            
            try (FileInputStream fis = new FileInputStream(binFile))
            {
                // read may return fewer bytes than asked, so the loop continues until the buffer
                // is full or read returns -1 at end of file.
                while ( offset < fileImage.length &&
                        (numRead = fis.read(fileImage, offset, fileImage.length-offset)) >= 0) 
                {
                    offset += numRead;
                }           
            }
            catch(IOException e)
            {
                PdeLogHandler.logError(LoggerMode.BOTH, "Exception", e);
            }
            
            // A short count here, from an early end of file or an IOException, is reported. The
            // partly filled buffer is still kept and shown.
            if (offset < binFileByteSize)
            {
                PdeLogHandler.logError(LoggerMode.BOTH, "Could not completely read file. File may be corrupted. " + binFile.getName());
            }
            
            fileView.setData(fileImage);
        }
    }
   
    private void saveFile()
    {
        String fileName = fileField.getText();
        File binFile = new File(fileName);

        // Three cases: with no path it offers to browse for a new file; with a path that does not
        // exist it asks whether to create it; otherwise it asks whether to overwrite. Yes in the
        // three-button dialogs passes because OK_OPTION and YES_OPTION are both 0.
        if (fileName == null || fileName.length() == 0 || binFile == null)
        {
            int option = JOptionPane.showConfirmDialog(this, "No file selected. Would you like to create a new file?", ERROR_TITLE, JOptionPane.YES_NO_OPTION);
            
            if (option != JOptionPane.YES_OPTION)
            {
                PdeLogHandler.logError(LoggerMode.BOTH, "Please select a file and try again.");
                return;
            }
            
            binFile = browseFile();
        }
        else if (!binFile.exists())
        {
            int dlgResult = JOptionPane.showConfirmDialog(PecFormManager.getMgr().getMainApplicationForm(), "Would you like to create a new file " +binFile.getAbsolutePath()+"?");
            
            if (dlgResult != JOptionPane.OK_OPTION)
            {
                PdeLogHandler.logError(LoggerMode.BOTH, "Please select a file and try again.");
                return;
            }
        }
        else
        {
            int dlgResult = JOptionPane.showConfirmDialog(PecFormManager.getMgr().getMainApplicationForm(), "Would you like to overwrite the selected file " +binFile.getAbsolutePath()+"?");
            
            if (dlgResult != JOptionPane.OK_OPTION)
            {
                PdeLogHandler.logError(LoggerMode.BOTH, "Please select a different file and try again.");
                return;
            }
        }

        // Reached when the chooser above was cancelled.
        if (binFile == null)
        {
            PdeLogHandler.logError(LoggerMode.BOTH, "Please select a file and try again.");
            return;
        }
        
        // The flash-image check comes after the dialogs, so the user picks a file before learning
        // that no read has completed.
        if (flashImage == null)
        {
            PdeLogHandler.logError(LoggerMode.BOTH, "No flash data to save. Please read the flash and try again.");
            return;
        }
        
        try (FileOutputStream os = new FileOutputStream(binFile))
        {
            os.write(flashImage);
        }
        catch(IOException e)
        {
            PdeLogHandler.logError(LoggerMode.BOTH, "Error in saving flash image to file.", e);
        }
        
        // Reloads the saved file into the right-hand view, so both panels show the same bytes
        // after a successful save.
        openFile(binFile);
    }
    
    private void programFlash(byte[] binImage)
    {
        PdeDevice device = deviceProxy.getDevice();
        PdeDeviceKey selectedKey = deviceProxy.getKey();
        PecFormManager mgr = PecFormManager.getMgr();
        
        // These status steps move the progress indicator to 0, 10, 15 and 30 percent before the
        // writer exists; the writer's own progress events report the rest.
        updateStatus("Programming Flash...", 0);
        mgr.setProgressVisible(true);
        
        updateStatus("Opening bin file - DONE...", 10);
        updateStatus("Opening Device " + selectedKey.getPciDeviceId() + " " + selectedKey.getPciRevision(), 15);
        
        updateStatus("Opening Device -DONE    Percent Done: ", 30);
        updateStatus("Writing to Flash ...", 30);
        
        try
        {
            writer = PdeIDeviceAccessFactory.getEepromBinDeviceWriter(deviceProxy);
        }
        catch (PdeUnknownDeviceException ex) 
        {
            PdeLogHandler.logError(LoggerMode.BOTH, ERROR_TITLE, ex.getMessage());
            mgr.resetProgress();
            return;
        }
        
        // Only a PdeAtlasFlashWriter gets the image, offset, chip select and option flags. Any
        // other writer type is logged as invalid for the device.
        if (writer instanceof PdeAtlasFlashWriter)
        {
            ((PdeAtlasFlashWriter)writer).setSkipVerification(skipVerificationCheckbox.isSelected());
            ((PdeAtlasFlashWriter)writer).setFlashImage(binImage);
            ((PdeAtlasFlashWriter)writer).setFlashStartOffset(offsetField.getLongValue());
            ((PdeAtlasFlashWriter)writer).setChipSelect((int)chipSelectField.getLongValue());
            ((PdeAtlasFlashWriter)writer).setNoCpuReset(noCpuResetCheckbox.isSelected());
            
            if (skipVerificationCheckbox.isSelected())
            {
                PdeLogHandler.log(Level.WARNING, LoggerMode.BOTH, "PDE : Flash Editor", "Verification disabled. Errors won't be detected.");
            }
        }
        else
        {
            PdeLogHandler.logError(LoggerMode.BOTH, writer.getClass().getName() + " is invalid for selected device : " + device.getFullName());
        }

        enableControls(false);
        
        // The writer runs as a SwingWorker; its "progress" events drive the status bar, and its
        // DONE state starts the read-back.
        if (writer instanceof SwingWorker)
        {
            ((SwingWorker<Void, Long>)writer).addPropertyChangeListener(new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent evt) 
                {
                    if ("progress".equals(evt.getPropertyName())) 
                    {
                        String message = "Programming Flash...";
                        int progressPercent = (Integer) evt.getNewValue();

                        updateStatus(message, progressPercent);
                    }

                    if ("state".equals(evt.getPropertyName()) && evt.getNewValue() == SwingWorker.StateValue.DONE)
                    {                            
                        updateStatus("Writing to Flash - DONE", 100);
                        PecFormManager.getMgr().resetProgress();

                        try 
                        {
                            // Waits three seconds after the write finishes before starting the
                            // read-back.
                            Thread.sleep(3000);
                        } 
                        catch (InterruptedException e)
                        {
                            PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, e);
                        }
                        
                        // The read length is set to the number of bytes written: a 0x800-byte file
                        // sets the field to 800 and the read-back fetches 2048 bytes from the same
                        // offset.
                        sizeField.setLongValue(fileImage.length);
                        readFlash();
                        enableControls(true);
                    }
                }
            });

            ((SwingWorker<Void, Long>)writer).execute();
        }
    }
    
    private void readFlash()
    {
        // Largest number of bytes requested from the device in one readFlashRaw call.
        final int MAX_PART_SIZE = 512;
        SwingWorker<byte[], Integer> flashReader = new SwingWorker<byte[], Integer>()
        {
            @Override
            protected byte[] doInBackground() throws Exception 
            {
                // Any other proxy type throws here; get() in done() then throws
                // ExecutionException, which is logged, and flashImage keeps its previous value.
                if (!(deviceProxy instanceof PdeAtlasRemDevice))
                {
                    throw new PdeUnknownDeviceException("Flash operations not supported for " + deviceProxy.getName());
                }
                
                PdeAtlasRemDevice remDevice = (PdeAtlasRemDevice)deviceProxy;
                // Chip select, offset and size are read once when the worker starts. The calling
                // paths disable editing of these fields before a read starts.
                int chipSelect = (int)chipSelectField.getLongValue();
                long flashStartOffset = offsetField.getLongValue();
                int binImageSize = (int)sizeField.getLongValue();
                
                byte[] outBuffer, memImage;
                int rxBytes = 0, blockOffset = 0;
                PEX_SPI_OBJ spiObj = remDevice.getFlashProperties(chipSelect);
                
                memImage = new byte[0];
                // Clears the flash view before any bytes arrive, so stale data is not shown during
                // the read.
                flashView.setData(memImage);
                memImage = new byte[binImageSize];
                
                try
                {
                    for (blockOffset = 0; blockOffset < binImageSize; blockOffset += rxBytes)
                    {
                        boolean inProgress = remDevice.isFlashOperationInProgress(spiObj);
                        
                        // Before each piece, polls once a second until the device reports no flash
                        // operation in progress.
                        while (inProgress)
                        {
                            Thread.sleep(1000);
                            inProgress = remDevice.isFlashOperationInProgress(spiObj);
                        }

                        // Progress is the share already read: for a 0x400-byte read the pieces
                        // start at offsets 0 and 512, reporting 0 and 50 percent.
                        float progressPercent = ((blockOffset*100f)/binImageSize);
                        setProgress(Math.round(progressPercent));

                        // The last piece is shortened to what remains: a 0x500 (1280) byte read
                        // fetches 512, 512 and then 256 bytes.
                        rxBytes = Math.min(MAX_PART_SIZE, binImageSize-blockOffset);
                        long flashOffset = flashStartOffset + blockOffset;
                        outBuffer = remDevice.readFlashRaw(chipSelect, flashOffset, rxBytes);
                                                        
                        // Build-up the mem-image here using blockOffset and rxBytes
                        for (int i = 0; i < rxBytes; i++)
                        {
                            memImage[blockOffset+i] = outBuffer[i];
                        }
                    }
                }
                catch (PdeRegisterAccessException e)
                {
                    PdeLogHandler.logError(LoggerMode.BOTH, "PDE : Flash Error", e);

                    // Cancelling itself makes get() in done() throw CancellationException, so a
                    // partial image never replaces flashImage.
                    if (!(this.isDone() || this.isCancelled()))
                    {
                        this.cancel(true);
                    }
                }
                
                return memImage;
            }
            
            @Override
            protected void done()
            {
                try 
                {
                    flashImage = get();
                } 
                catch (InterruptedException | ExecutionException | CancellationException e)
                {
                    PdeLogHandler.logError(LoggerMode.BOTH, "PDE : Flash Error", e);
                }
                
                // Gives the table the start offset together with the bytes, then re-enables the
                // controls whether or not the read succeeded.
                flashView.setData((int)offsetField.getLongValue(), flashImage);
                enableControls(true);
            }
        };
        
        flashReader.addPropertyChangeListener(new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent evt) 
            {
                if ("progress".equals(evt.getPropertyName())) 
                {
                    String message = "Reading Flash...";
                    int progressPercent = (Integer) evt.getNewValue();

                    updateStatus(message, progressPercent);
                }

                if ("state".equals(evt.getPropertyName()) && evt.getNewValue() == SwingWorker.StateValue.DONE)
                {
                    updateStatus("Reading Flash - DONE", 100);
                    
                    try 
                    {
                        // Keeps the 100 percent message visible for half a second before the
                        // progress indicator is reset.
                        Thread.sleep(500);
                    } 
                    catch (InterruptedException e)
                    {
                        PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, e);
                    }
            
                    PecFormManager.getMgr().resetProgress();
                }
            }
        });

        flashReader.execute();
    }
    
    private void eraseFlash(int blockSize, boolean autoReload)
    {
        PdeDevice device = deviceProxy.getDevice();

        try {
            // Erase gets its writer the same way as programming, but it sets an erase size instead
            // of an image.
            writer = PdeIDeviceAccessFactory.getEepromBinDeviceWriter(deviceProxy);
        } catch (PdeUnknownDeviceException ex) {
            PdeLogHandler.logError(LoggerMode.BOTH, ERROR_TITLE, ex.getMessage());
            return;
        }

       if (writer instanceof PdeAtlasFlashWriter)
       {
           ((PdeAtlasFlashWriter)writer).setSkipVerification(skipVerificationCheckbox.isSelected());
           ((PdeAtlasFlashWriter)writer).setChipSelect((int)chipSelectField.getLongValue());
           ((PdeAtlasFlashWriter)writer).setFlashStartOffset(offsetField.getLongValue());
           ((PdeAtlasFlashWriter)writer).setEraseSize((int)sizeField.getLongValue());
           ((PdeAtlasFlashWriter)writer).setNoCpuReset(noCpuResetCheckbox.isSelected());
            
           if (skipVerificationCheckbox.isSelected())
           {
               PdeLogHandler.log(Level.WARNING, LoggerMode.BOTH, ERROR_TITLE, "Verification disabled. Errors won't be detected.");
           }
       }
       else
       {
           PdeLogHandler.logError(LoggerMode.BOTH, writer.getClass().getName() + " is invalid for selected device : " + device.getFullName());
       }

       enableControls(false);
       
       if (writer instanceof SwingWorker)
       {
           ((SwingWorker<Void, Long>)writer).addPropertyChangeListener(new PropertyChangeListener()
           {
               public void propertyChange(PropertyChangeEvent evt) 
               {
                   if ("progress".equals(evt.getPropertyName())) 
                   {
                       String message = "Erasing Flash...";
                       int progressPercent = (Integer) evt.getNewValue();

                       updateStatus(message, progressPercent);
                   }
                   
                   if ("state".equals(evt.getPropertyName()) && evt.getNewValue() == SwingWorker.StateValue.DONE)
                   {                            
                       updateStatus("Erasing Flash - DONE", 100);
                       PecFormManager.getMgr().resetProgress();

                       try 
                       {
                           Thread.sleep(3000);
                       } 
                       catch (InterruptedException e) 
                       {
                           PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, e);
                       }

                       // After a three-second wait the same region is read back with the block
                       // size unchanged, so the view shows the erased range.
                       readFlash();
                       enableControls(true);
                   }
               }
           });
       }

       ((SwingWorker<Void, Long>)writer).execute();
    }
    
    /**
     * Sends the message and percentage to the form manager's status bar and progress indicator;
     * every status update in this class goes through here.
     */
    private void updateStatus(String message, int progressPercent)
    {
        PecFormManager.getMgr().setStatusMessage(message);
        PecFormManager.getMgr().setProgressPercent(progressPercent);
    }
    
    @Override
    public boolean formClosingAction()
    {
        return true;
    }
}
