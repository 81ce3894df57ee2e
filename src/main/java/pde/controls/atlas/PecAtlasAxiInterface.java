/*
 * A Swing form that reads and writes 32-bit AXI registers on a remote Atlas device through three
 * memory-mapped registers. Each access writes the offset to register 20 and 0 to register 24, then
 * reads register 16 for a read or writes the value to register 16 for a write. The user can run
 * one operation at once, or press Queue several times to collect entries and then press the run
 * button, which is relabelled Execute. The radio buttons, the Queue handler and executeCmd share
 * operationsList, hasQueuedOps and isReadOp. Results are appended to a read-only text area.
 */
package pde.controls.atlas;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import pde.UIConstants;
import pde.controls.PecNumericTextField;
import pde.controls.PecUserFormControl;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeDevRegisterWalker;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.atlas.PdeAtlasRemDevice;
import pde.manager.DeviceOperations;
import pde.manager.PdeMgrFactory;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeRegisterAccessException;

/*
 * This control is used to debug Atlas remote.
 *  
 */
public class PecAtlasAxiInterface extends PecUserFormControl 
{
    private static final long serialVersionUID = -6914921625375569230L;
    
    private JPanel              topPanel = new JPanel();
    private ButtonGroup         opButtonGrp = new ButtonGroup();
    private JRadioButton        readBtn = new JRadioButton("Read");
    private JRadioButton        writeBtn = new JRadioButton("Write");
    private JLabel              axiAddrLabel = new JLabel("AXI Offset (Hex) : ");
    private JLabel              blockSizeLabel = new JLabel("Block Size (DWords) : ");
    private JLabel              axiDataLabel = new JLabel("AXI Data (Hex) : ");
    private PecNumericTextField axiAddrField = new PecNumericTextField();
    private PecNumericTextField axiDataField = new PecNumericTextField();
    private PecNumericTextField blockSizeField = new PecNumericTextField();
    private JButton             runBtn = new JButton("Read");
    private JButton             queueBtn = new JButton("Queue");
    
    private JTextArea           output = new JTextArea();
    private JPanel              outPanel = new JPanel();
    private JScrollPane         scrlPane = new JScrollPane();
    
    /**
     * Set on the first Queue click and cleared only after a queued run completes; while it is set
     * the run button shows "Execute" and the radio handlers leave its label alone.
     */
    private boolean             hasQueuedOps = false;
    /**
     * Tracks the radio selection; executeCmd uses it to choose a single read or write, and to
     * restore the button label after a queued run.
     */
    private boolean             isReadOp = true;

    /**
     * List of operations [isWriteOp, axiOffset, regValue or blockSize]
     */
    private ArrayList<long[]>   operationsList = new ArrayList<long[]>(); 
    
    /**
     * Only blockSizeField uses this listener. It remembers the text when focus arrives and puts it
     * back when focus leaves if the value is below 1. For example, "4" edited to "0" reverts to
     * "4", so zero and negative block sizes never stay in the field.
     */
    private FocusListener   blocksizeFocusListener = new FocusListener() {
        String oldValue = "";
        @Override
        public void focusLost(FocusEvent e) {
            PecNumericTextField numericField = (PecNumericTextField) e.getComponent();
            long blocksize = numericField.getLongValue();
            if (blocksize < 1) {
                //  Invalid, so restore the old text
                numericField.setText(oldValue);
            }

        }
        @Override
        public void focusGained(FocusEvent e) {
            oldValue = ((JTextField) e.getComponent()).getText();
        }
    };    

    /**
     * Listeners are attached before readBtn is selected, so the selection fires the read handler,
     * which enables the block size field, disables the data field and zeroes it.
     */
    public PecAtlasAxiInterface() {
        initComponents();
        layoutComponents();
        addActionListeners();
        readBtn.setSelected(true);
    }
    
    /**
     * deviceProxy is an inherited field; executeCmd casts it to PdeAtlasRemDevice, so the key has
     * to resolve to a device of that type.
     */
    public PecAtlasAxiInterface(PdeDeviceKey key) throws DeviceProxyException {
        this();
        deviceProxy = PdeMgrFactory.getInstance().getDeviceManager().getDevice(key, 
                        PdeDevice.PdeDeviceAccessMode.REMOTE);
    }

    private void initComponents() {
        
        Border outsideBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
        Border insideBorderTopPanel = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(
                UIConstants.GRAY), "Read/Write AXI CSR", TitledBorder.LEFT, TitledBorder.DEFAULT_POSITION,
                UIConstants.LABEL_FONT, UIConstants.BLUE);
        topPanel.setBorder(BorderFactory.createCompoundBorder(outsideBorder, insideBorderTopPanel));
        
        Border insideBorderOutPanel = BorderFactory.createTitledBorder(BorderFactory.createLineBorder(
                UIConstants.GRAY), "Output", TitledBorder.LEFT, TitledBorder.DEFAULT_POSITION, 
                UIConstants.LABEL_FONT, UIConstants.BLUE);
        outPanel.setBorder(BorderFactory.createCompoundBorder(outsideBorder, insideBorderOutPanel));
        
        topPanel.setBackground(UIConstants.WHITE);
        outPanel.setBackground(UIConstants.WHITE);
        
        axiAddrField.setColumns(10);
        axiDataField.setColumns(10);
        axiAddrField.setNumberFormat(PecNumericTextField.NumberFormat.HEXADECIMAL);
        axiDataField.setNumberFormat(PecNumericTextField.NumberFormat.HEXADECIMAL);
        // Eight hex digits keep offsets and data within 32 bits.
        axiAddrField.setMaxStringLength(8);
        axiDataField.setMaxStringLength(8);
        // A default of 1 makes a plain read fetch a single dword.
        blockSizeField.setLongValue(1);
        readBtn.setOpaque(false);
        writeBtn.setOpaque(false);
        opButtonGrp.add(readBtn);
        opButtonGrp.add(writeBtn);
        output.setEditable(false);
        scrlPane.setViewportView(output);
        
        readBtn.setFont(UIConstants.BUTTON_FONT);
        writeBtn.setFont(UIConstants.BUTTON_FONT);
        runBtn.setFont(UIConstants.BUTTON_FONT);
        queueBtn.setFont(UIConstants.BUTTON_FONT);
    }
    
    private void layoutComponents() {
        
      GridBagLayout gridbag = new GridBagLayout();
      GridBagConstraints gbc = new GridBagConstraints();     

      /*
       * TOP PANEL
       */
      topPanel.setLayout(gridbag);
      // Controls sit in columns 0 to 2 over rows 0 to 3: the radio buttons, then offset, block
      // size with the run button, and data with the queue button.
      gbc.anchor              = GridBagConstraints.CENTER;
      gbc.gridwidth           = 1;
      gbc.gridx               = 0;
      gbc.gridy               = 0;
      gbc.fill                = GridBagConstraints.HORIZONTAL;
      gbc.weightx             = 0;
      gbc.weighty             = 1;
      gbc.insets              = new Insets(2,10,5,5);
      
      gridbag.setConstraints(readBtn, gbc);
      topPanel.add(readBtn);
      
      gbc.gridx = 1;
      gridbag.setConstraints(writeBtn, gbc);
      topPanel.add(writeBtn);
      
      gbc.gridy = 1;
      gbc.gridx = 0;
      gridbag.setConstraints(axiAddrLabel, gbc);
      topPanel.add(axiAddrLabel);
      
      gbc.gridx = 1;
      gridbag.setConstraints(axiAddrField, gbc);
      topPanel.add(axiAddrField);
      
      gbc.gridy = 2;
      gbc.gridx = 0;
      gridbag.setConstraints(blockSizeLabel, gbc);
      topPanel.add(blockSizeLabel);
      
      gbc.gridx = 1;
      gridbag.setConstraints(blockSizeField, gbc);
      topPanel.add(blockSizeField);
      
      gbc.gridx = 2;
      gridbag.setConstraints(runBtn, gbc);
      topPanel.add(runBtn);

      gbc.gridy = 3;
      gbc.gridx = 0;
      gridbag.setConstraints(axiDataLabel, gbc);
      topPanel.add(axiDataLabel);
      
      gbc.gridx = 1;
      gridbag.setConstraints(axiDataField, gbc);
      topPanel.add(axiDataField);

      gbc.gridx = 2;
      gridbag.setConstraints(queueBtn, gbc);
      topPanel.add(queueBtn);
      
      // add dummy panel
      gbc.gridx       = 3;
      // The empty panel in column 3 takes all extra width (weightx 1), so the controls stay packed
      // to the left.
      gbc.weightx     = 1;
      gbc.gridwidth   = GridBagConstraints.REMAINDER;
      JPanel dummyPanel = new JPanel();
      dummyPanel.setOpaque(false);
      gridbag.setConstraints(dummyPanel, gbc);
      topPanel.add(dummyPanel);
      
      /*
       * Output Panel
       */
      outPanel.setLayout(new BorderLayout());

      outPanel.add(scrlPane);

      
      /*
       * Main Panel - add all sub panels
       */
      this.setLayout(new BorderLayout());
      this.add(topPanel, BorderLayout.NORTH);
      this.add(outPanel, BorderLayout.CENTER);
    }
    
    private void addActionListeners() {

        readBtn.addItemListener(new ItemListener() {
            
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    // In queue mode the button must keep saying "Execute", so only its label is
                    // left untouched; the field states still switch.
                    if (!hasQueuedOps) {
                        runBtn.setText("Read");
                    }
                    isReadOp = true;
                    blockSizeField.setEnabled(isReadOp);
                    axiDataField.setEnabled(!isReadOp);
                    // Zeroing the disabled data field means a later switch to Write starts from 0,
                    // not from a stale value.
                    axiDataField.setLongValue(0);
                }
            }
        });
        
        writeBtn.addItemListener(new ItemListener() {
            
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    if (!hasQueuedOps) {
                        runBtn.setText("Write");
                    }
                    isReadOp = false;
                    blockSizeField.setEnabled(isReadOp);
                    axiDataField.setEnabled(!isReadOp);
                }
            }
        });
        
        queueBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The first Queue click enters queue mode and replaces the output text; later
                // clicks only append.
                if (!hasQueuedOps) {
                    hasQueuedOps = true;
                    runBtn.setText("Execute");
                    output.setText("Queueing AXI operations...\n");
                }
                
                long[] entry = new long[3];
                StringBuilder       buf;
                
                buf = new StringBuilder();
                entry[1] = axiAddrField.getLongValue();
                // Each entry is {1 for write or 0 for read, offset, data or block size}, read from
                // the fields at the moment of the click, so later edits do not change queued
                // entries.
                if (writeBtn.isSelected()) {
                    entry[0] = 1;   // write command
                    entry[2] = axiDataField.getLongValue();
                    buf.append(String.format("\nQueued WR : %08X = %08X", entry[1], entry[2]));
                }
                else {
                    entry[0] = 0;   // read command
                    entry[2] = blockSizeField.getLongValue();
                    // The range shown is the first to the last dword address: offset 0x1000 with
                    // block size 4 prints 1000 to 100C.
                    if (entry[2] > 1) {
                        buf.append(String.format("\nQueued RD : %08X to %08X", entry[1], entry[1] + 4*(entry[2]-1)));
                    }
                    else {
                        buf.append(String.format("\nQueued RD : %08X ", entry[1]));
                    }
                }   
                
                operationsList.add(entry);
                output.append(buf.toString());
            }
        });
        
        runBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                executeCmd();
            }
        });
        
        blockSizeField.addFocusListener(blocksizeFocusListener);
    }

    protected void executeCmd() {

        // The work is posted to the event dispatch thread, so all device calls and text-area
        // updates happen there, after the current click event finishes.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // enable Host Diagnostics Access
                if (!((PdeAtlasRemDevice) deviceProxy).hasHostDiagnosticAccess()) {
                    // If access cannot be enabled, nothing runs and any queue, with its "Execute"
                    // label, is kept for the next attempt.
                    if (!((PdeAtlasRemDevice) deviceProxy).enableHostDiagnosticAccess()) {
                        return;
                    }
                }
                
                try {
                    if (hasQueuedOps) {
                        
                        output.setText("Executing Queued operations...\n");
                        
                        // Entries run in the order they were queued; entry[0] greater than 0
                        // selects a write.
                        for (long[] entry : operationsList) {
                            boolean isWrite = entry[0] > 0;
                            if (isWrite) {
                                writeAxiRegister(entry[1], entry[2]);
                            }
                            else {                                
                                readAxiRegisters(entry[1], entry[2]);
                            }
                        }
                        
                        // The queue is cleared only after every entry succeeds. If one throws, the
                        // catch below logs it and the list stays intact, so the next Execute
                        // starts again from the first entry, including writes already done.
                        operationsList.clear();
                        hasQueuedOps = false;
                        String text = isReadOp ? "Read" : "Write";
                        runBtn.setText(text);
                    }
                    else if (isReadOp) {
                        // Without a queue, the fields are read now, at execution time.
                        output.setText("Reading AXI Registers...\n");
                        readAxiRegisters(axiAddrField.getLongValue(), blockSizeField.getLongValue());
                    }
                    else {
                        output.setText("Writing AXI Registers...\n");
                        writeAxiRegister(axiAddrField.getLongValue(), axiDataField.getLongValue());
                    }
                }
                catch (Exception e) {
                    // Every failure in the try block, from any single or queued operation, ends
                    // here; output already appended stays visible.
                    PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "Host Diagnostics Access Error", e.getMessage(), e);
                }
                
            }
        });
    }

    private void readAxiRegisters(long startOffset, long size) throws RemoteException, DeviceProxyException, PdeRegisterAccessException
    {
        // These checks look at the form fields, not the arguments, so they also apply to queued
        // reads: an offset or block size field left empty at execute time makes that entry print
        // nothing.
        if (axiAddrField.getText().equals("")) {
                PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.UI, "Please input a valid AXI offset.");
                return;
        }
        if (blockSizeField.getText().equals("")) {
                PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.UI, "Please input a valid block size.");
                return;
        }
        long                value = 0;
        
        // Reads size consecutive dwords, 4 bytes apart; a size of 0 or less reads nothing.
        // Example: start 0x200, size 3 reads 0x200, 0x204 and 0x208.
        for (int dword = 0; dword < size; dword++) {
            // update address
            long offset = startOffset + dword*4;
            // The order matters: the offset goes to register 20 and the write to register 24 comes
            // next, before register 16 is read for that offset.
            deviceProxy.writeMmapRegister(20, offset);
            
            // something to trigger the read
            deviceProxy.writeMmapRegister(24, 0);
            value = deviceProxy.readMmapRegisterDirect(16);
            
            // The masks only shape the printed text; the device was given the unmasked offset.
            offset &= 0xFFFFFFFFL;
            value &= 0xFFFFFFFFL;
            
            StringBuilder       buf = new StringBuilder();
            buf.append(String.format("\nRD:  %08X = %08X", offset, value));
            output.append(buf.toString());
        }
    }
    
    /**
     * Same three registers as a read, but register 16 is written after the trigger write instead
     * of being read. Writes one dword; no block size applies.
     */
    private void writeAxiRegister(long offset, long value) throws RemoteException, DeviceProxyException {
        deviceProxy.writeMmapRegister(20, offset);
        deviceProxy.writeMmapRegister(24, 0);
        deviceProxy.writeMmapRegister(16, value);
        
        offset &= 0xFFFFFFFFL;
        value &= 0xFFFFFFFFL;
        
        StringBuilder       buf = new StringBuilder();
        buf.append(String.format("\nWR:  %08X = %08X", offset, value));
        output.append(buf.toString());
    }

    /**
     * Only the operation kind and register walker are recorded; the key and access modes are
     * ignored, so deviceProxy must already have been set, for example by the key constructor.
     */
    public void initializeForm(PdeDeviceKey devKey,
            PdeDevice.PdeDeviceAccessMode devMode,
            PdeDevice.PdeRegisterAccessMode regMode,
            PdeDevRegisterWalker walker) throws Exception 
    {
        deviceOp    = DeviceOperations.SbrEditor;
        regWalker   = walker;
    }

    /**
     * Returns true in every case, with no check for operations still queued.
     */
    @Override
    public boolean formClosingAction() 
    {
        return true;
    }

}
