/*
 * Swing form that shows a device's registers in an editable table and lets the user read and write
 * them row by row, or through a port, address and value panel for configuration registers. A live
 * form is built by initializeForm, which loads the device, picks a register walker for the access
 * mode and device family, and lets createTableGrid turn each visible register into a
 * PecDeviceEditorRow. An offline form is filled instead from a grid of strings matched to column
 * names, with its table read-only and its CRC and config panels hidden. The table model, the
 * register-id-to-row map, the walker and the search state (previousSearchKey, previousSearchRow)
 * are shared by the read, write, shadow, find and filter methods. In EEPROM mode a write marks the
 * CRC bad, and closing the form then offers to rewrite it.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableColumn;
import javax.swing.table.TableRowSorter;

import pde.Constants;
import pde.UIConstants;
import pde.controls.editor.ExpandButtonTableCellEditor;
import pde.controls.editor.ReadButtonTableCellEditor;
import pde.controls.editor.RegisterValueTableCellEditor;
import pde.controls.editor.URLTableCellEditor;
import pde.controls.editor.WriteButtonTableCellEditor;
import pde.controls.model.PecDeviceEditorTableModel;
import pde.controls.model.XTableColumnModel;
import pde.controls.renderer.ExpandButtonTableCellRenderer;
import pde.controls.renderer.MMapAddressTableCellRenderer;
import pde.controls.renderer.PortAddressTableCellRenderer;
import pde.controls.renderer.PortNumberTableCellRenderer;
import pde.controls.renderer.RangeValueTableCellRenderer;
import pde.controls.renderer.ReadWriteButtonTableCellRenderer;
import pde.controls.renderer.RegisterValueTableCellRenderer;
import pde.controls.renderer.URLTableCellRenderer;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeDevBitField;
import pde.device.lib.PdeDevObject;
import pde.device.lib.PdeDevPort;
import pde.device.lib.PdeDevRegister;
import pde.device.lib.PdeDevRegisterWalker;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDevice.PdeDeviceAccessMode;
import pde.device.lib.PdeDevice.PdeDeviceFamily;
import pde.device.lib.PdeDevice.PdeRegisterAccessMode;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeDeviceUtil;
import pde.device.lib.PdeEepromRegisterWalker;
import pde.device.lib.PdeMMappedRegisterWalker_Legacy;
import pde.device.lib.PdeNonPlxPciConfigRegisterWalker;
import pde.device.lib.PdePciConfigRegisterWalker_Legacy;
import pde.manager.DeviceOperations;
import pde.manager.PdeMgrFactory;
import pde.utilities.PdeIllegalDeviceStructureException;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeRegisterAccessException;
import pde.utilities.PdeUnknownDeviceException;

/**
 * Register editor panel that takes the form contract from PecUserFormControl and keeps its device
 * proxy, walker and access mode in fields the listeners and handlers read at event time.
 */
public class PecDeviceEditorForm extends PecUserFormControl {

      /**
       * Holds the port selector, address field, value field, Rd and Wr buttons and the
       * confirmation label used for direct configuration register access; enableDisableConfigPanel
       * decides whether it is visible.
       */
      private JPanel configRegPanel = new JPanel();
      private JLabel portConfigLabel = new JLabel("Port");
      /**
       * Filled with active PCI port numbers by enableDisableConfigPanel; the Rd and Wr listeners
       * cast its selected item to Integer and use it as the key into the proxy's port info map.
       */
      private JComboBox<Integer> portComboBox = new JComboBox<>();
      private JLabel configAddressLabel = new JLabel("Config Address");
      private JTextField configAddressField = new JTextField();
      private JButton readButton = new JButton("Rd");
      private JLabel valueLabel = new JLabel("Value");
      private JTextField valueField = new JTextField();
      private JButton writeButton = new JButton("Wr");
      private JToolBar portSelectToolbar = new JToolBar();
      /**
       * Model that owns every PecDeviceEditorRow; rows are added by createTableGrid, cleared by
       * refreshForm and looked up by model index in the find and filter code.
       */
      private PecDeviceEditorTableModel tableModel = new PecDeviceEditorTableModel();
      /**
       * Column model installed on editorTable in initTablePanel, so that model columns can be
       * taken out of the view while still being found by model index.
       */
      private XTableColumnModel columnModel = new XTableColumnModel();
      /**
       * The table is built on tableModel here but receives columnModel later, in initTablePanel,
       * before its columns are created.
       */
      private JTable editorTable = new JTable(tableModel);
      private JScrollPane scrollPane = new JScrollPane();
      private JPanel crcPanel = new JPanel();
      private JLabel crcLabel = new JLabel("EEPROM CRC");
      private JTextField crcField = new JTextField();
      private JLabel crcStatusLabel = new JLabel("CRC Status is");
      /**
       * Starts as a green GOOD label; changeStatus recolours it and swaps its text between GOOD
       * and BAD after each CRC check.
       */
      private PecGradientLabel crcStatusButton = new PecGradientLabel("GOOD", UIConstants.DARK_GREEN, UIConstants.LIGHT_GREEN);
      private JButton updateCrcButton = new JButton("UPDATE CRC");
      /**
       * Shows the outcome of the last Rd or Wr in the config panel, green on success and red on
       * failure or unknown status.
       */
      private JLabel confirmationLabel = new JLabel();

      /**
       * Shared by both other constructors through this(): components are built and listeners wired
       * before layout, then the toolbar is stacked above the config panel in the north, the table
       * sits in the centre and the CRC panel in the south.
       */
      public PecDeviceEditorForm() {
            initComponents();
            addListeners();
            this.setLayout(new BorderLayout());
            JPanel northPanel = new JPanel();
            northPanel.setLayout(new BorderLayout());
            northPanel.add(portSelectToolbar, BorderLayout.NORTH);
            northPanel.add(configRegPanel, BorderLayout.CENTER);
            this.add(northPanel, BorderLayout.NORTH);
            this.add(scrollPane, BorderLayout.CENTER);
            this.add(crcPanel, BorderLayout.SOUTH);
      }

      /**
       * Live constructor; any exception from initializeForm is logged here and not rethrown, so
       * the caller still gets a form, which may hold an empty table if loading failed part way.
       */
      public PecDeviceEditorForm(PdeDeviceKey key, PdeDeviceAccessMode devMode, PdeRegisterAccessMode regMode, boolean continueWalkOnTimeout) {

            this();
            try {
                  this.initializeForm(key, devMode, regMode, continueWalkOnTimeout);

            } catch (Exception e) {
                  PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Error creating table", e);
            }
      }

      /**
       * Offline constructor; offlineTableColumns must be set before initializeForm because
       * createTableGrid maps each data column through these names, and unlike the live constructor
       * it lets exceptions reach the caller.
       */
      public PecDeviceEditorForm(PdeDeviceKey key, PdeDeviceAccessMode devMode, PdeRegisterAccessMode regMode, Object[][] data, String[] cols) throws Exception {
            this();
            // Each entry names the column at the same position in every row of data.
            offlineTableColumns = cols;
            this.initializeForm(key, devMode, regMode, data);
      }

      /**
       * Wires the three buttons; each listener reads the form's fields when clicked, so it acts on
       * whatever device and mode initializeForm set last.
       */
      private void addListeners() {

            // Add the action listener to the CRC Update button
            this.updateCrcButton.addActionListener(new ActionListener() {
                  @Override
                  public void actionPerformed(ActionEvent arg0) {
                        try {
                              // Passing true makes the proxy update the EEPROM CRC before the
                              // stored and computed values are compared again and the status label
                              // redrawn.
                              PecDeviceEditorForm.this.updateCrcStatus(true);
                        } catch (RemoteException re) {
                              PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE Error", "Unable to connect to server.", re);
                        } catch (DeviceProxyException dpe) {
                              PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH,"PDE Error", dpe);
                        }
                  }
            });

            // Add the action listener to the Read button
            this.readButton.addActionListener(new ActionListener() {
                  @Override
                  public void actionPerformed(ActionEvent arg0) {
                        // The address is typed as hexadecimal without a prefix; the value field is
                        // cleared first so a stale value is not left on screen whatever the
                        // outcome.
                        String addr = configAddressField.getText().trim();
                        long address = 0;
                        int port = 0;

                        PecDeviceEditorForm.this.valueField.setText("");

                        // get the port from the port combo box
                        port = (Integer) portComboBox.getSelectedItem();
                        // A blank address is only logged as a warning; no read is attempted and
                        // the confirmation label is left as it was.
                        if ((addr == null) || (addr.equals(""))) {
                              Constants.LOGGER.log(Level.WARNING, "Invalid address. Please enter a valid mem-mapped address.");
                        } else {
                              // Parsed as base 16, so "1C" becomes 28 and "100" becomes 256.
                              address = Integer.parseInt(addr, 16);
                              long value = 0;
                              PdeDevRegister resultReg = null;
                              // Only the CONFIGURATION branch performs a read.
                              switch (PecDeviceEditorForm.this.regAccessMode) {
                                    case CONFIGURATION:
                                          try {
                                                // The port number picks an entry in the proxy's port
                                                // info map, whose device handle is passed with the
                                                // port-relative address and the port number.
                                                resultReg = PecDeviceEditorForm.this.deviceProxy.readPortCfgRegister_legacy(PecDeviceEditorForm.this.deviceProxy.getPortInfoMap().get(port).getPortDeviceHandle(), address, port);
                                          } catch (PdeRegisterAccessException prae) {
                                                Constants.LOGGER.log(Level.SEVERE, "Error", prae);
                                                PecDeviceEditorForm.this.confirmationLabel.setText("Read failed");
                                                PecDeviceEditorForm.this.confirmationLabel.setForeground(UIConstants.RED);
                                                PecDeviceEditorForm.this.valueField.setText("FFFFFFFF");
                                                return;
                                          } catch (RemoteException e) {
                                                Constants.LOGGER.log(Level.SEVERE, "Error", e);
                                          } catch (DeviceProxyException e) {
                                                Constants.LOGGER.log(Level.SEVERE, "Error", e);
                                          }
                                          PecDeviceEditorForm.this.confirmationLabel.setText("Read successful");
                                          PecDeviceEditorForm.this.confirmationLabel.setForeground(UIConstants.DARK_GREEN);
                                          if (resultReg != null) {
                                                value = resultReg.getValue();
                                                // Formatted as eight upper-case hex digits of the
                                                // low 32 bits; a value of 0x1234 is shown as
                                                // 00001234.
                                                PecDeviceEditorForm.this.valueField.setText(String.format("%08X", (int) value));
                                          } else {
                                                PecDeviceEditorForm.this.valueField.setText("FFFFFFFF");
                                          }
                                          PdeDevice dev = PecDeviceEditorForm.this.deviceProxy.getDevice();
                                          // Linear search through the device's ports for the one
                                          // whose number matches the selected port; the loop stops
                                          // at the first match.
                                          Iterator<PdeDevPort> iter = dev.getPorts().iterator();

                                          boolean found = false;
                                          PdeDevPort currentPort = null;
                                          while ((!found) && (iter.hasNext())) {
                                                currentPort = iter.next();
                                                found = currentPort.getNumber() == port;
                                          }

                                          // The grid is keyed by memory-mapped address, so the
                                          // port's memory-map base is added to the port-relative
                                          // address; with a base of 0x8000 and an address of 0x10
                                          // the row at 0x8010 is sought, and without a matching
                                          // port the raw address is used.
                                          long mmapAddr = address;
                                          if (found) {
                                                mmapAddr = address + currentPort.getPortMemMapBase();
                                          }
                                          try {
                                                PecDeviceEditorForm.this.selectRegisterInGrid(mmapAddr);
                                          } catch (PecFindException pfx) {
                                                // A failed lookup in the grid is logged only; the
                                                // read result already shown stays on screen.
                                                PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, pfx);
                                          }
                                          break;

                                    //TODO need to work on sections to handle MM AND EEPROM

                                    case MEMORY_MAP:
                                          break;
                                    case EEPROM:
                                          break;
                              }

                        }
                  }
            });

            // Add the action listener to the Write button
            this.writeButton.addActionListener(new ActionListener() {
                  @Override
                  public void actionPerformed(ActionEvent arg0) {
                        // Address and value are both read as hexadecimal text before any device
                        // call.
                        String addr = configAddressField.getText().trim();
                        String strValue = valueField.getText().trim();
                        long address = 0;
                        int port = 0;
                        long value = 0;

                        // get the port from the port combo box
                        port = (Integer) portComboBox.getSelectedItem();
                        if ((addr == null) || (addr.equals(""))) {
                              // A blank address is only logged; nothing is written and the label
                              // is unchanged.
                              Constants.LOGGER.log(Level.WARNING, "Invalid address. Please enter a valid mem-mapped address.");
                        } else {
                              address = Integer.parseInt(addr, 16);

                              // get the data from the data field
                              if ((strValue != null) && (!strValue.equals(""))) {
                                    try {
                                          // An unparsable value is logged and nothing is
                                          // written.
                                          value = Long.parseLong(strValue, 16);
                                    } catch (Exception e) {
                                          Constants.LOGGER.log(Level.WARNING, "Invalid data for the address " + addr + ".");
                                          Constants.LOGGER.log(Level.SEVERE, "Error", e);
                                          return;
                                    }
                              }

                              switch (PecDeviceEditorForm.this.regAccessMode) {
                                    case CONFIGURATION:
                                          // These flags choose the confirmation text after the
                                          // read-back: a failed write wins over a failed read, and
                                          // only when both succeed is the read-back compared with
                                          // the written value.
                                          boolean writeFailed = false;
                                          boolean readFailed = false;
                                          Constants.LOGGER.info("Handling write address = " + Long.toHexString(address) + " value =" + Long.toHexString(value));
                                          try {
                                                // Writes the value through the selected port's
                                                // device handle; this form of write takes the
                                                // handle, address and value without the port number.
                                                PecDeviceEditorForm.this.deviceProxy.writePortCfgRegister(PecDeviceEditorForm.this.deviceProxy.getPortInfoMap().get(port).getPortDeviceHandle(), address, value);
                                          } catch (PdeRegisterAccessException prae) {
                                                writeFailed = true;
                                                PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE Error", "Write operation failed.", prae);
                                          } catch (RemoteException re) {
                                                PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE Error", "<html>Write operation failed. Unable to connect to the remote server. <br>Please try restarting the application to fix the issue.</html>", re);
                                          } catch (DeviceProxyException e) {
                                                Constants.LOGGER.log(Level.SEVERE, "Error", e);
                                                Constants.LOGGER.log(Level.SEVERE, "Unable to connect to the remote server.", e);
                                          }
                                          // The register is read back right after the write so the
                                          // shown value and the success text reflect what the
                                          // device now holds.
                                          long returnVal = -1;
                                          PdeDevRegister resultReg = null;
                                          try {
                                                // Same port-handle read as the Rd button; a register
                                                // access failure here sets readFailed, which turns
                                                // the label to "Status Unknown".
                                                resultReg = PecDeviceEditorForm.this.deviceProxy.readPortCfgRegister_legacy(PecDeviceEditorForm.this.deviceProxy.getPortInfoMap().get(port).getPortDeviceHandle(), address, port);
                                          } catch (PdeRegisterAccessException prae) {
                                                readFailed = true;
                                                Constants.LOGGER.log(Level.SEVERE, "Error", prae);
                                          } catch (RemoteException re) {
                                                Constants.LOGGER.log(Level.SEVERE, "Unable to connect to the remote server.", re);
                                                JOptionPane.showMessageDialog(PecFormManager.getMgr().getMainApplicationForm(), "<html>Write operation failed. Unable to connect to the remote server. <br>Please try restarting the application to fix the issue.</html>", "Error", JOptionPane.ERROR_MESSAGE);
                                          } catch (DeviceProxyException e) {
                                                Constants.LOGGER.log(Level.SEVERE, "Unable to connect to the remote server.", e);
                                          }
                                          if (resultReg != null) {
                                                returnVal = resultReg.getValue();
                                          }
                                          // Here the long is formatted without an int cast, so a
                                          // value of 0x1234 shows as 00001234 while the -1 default
                                          // shows as sixteen F digits.
                                          PecDeviceEditorForm.this.valueField.setText(String.format("%08X", returnVal));

                                          // check if the write was successful
                                          if (writeFailed) {
                                                PecDeviceEditorForm.this.confirmationLabel.setText("Write failed");
                                                PecDeviceEditorForm.this.confirmationLabel.setForeground(UIConstants.RED);
                                          } else if (readFailed) {
                                                PecDeviceEditorForm.this.confirmationLabel.setText("Status Unknown");
                                                PecDeviceEditorForm.this.confirmationLabel.setForeground(UIConstants.RED);
                                          } else {
                                                // else check if value read is same as written value
                                                // - if read fails the -1 value read will fail the test
                                                if (value != returnVal) {
                                                      PecDeviceEditorForm.this.confirmationLabel.setText("Write failed");
                                                      PecDeviceEditorForm.this.confirmationLabel.setForeground(UIConstants.RED);
                                                } else {
                                                      PecDeviceEditorForm.this.confirmationLabel.setText("Write successful");
                                                      PecDeviceEditorForm.this.confirmationLabel.setForeground(UIConstants.DARK_GREEN);
                                                }
                                          }
                                          break;

                                    //TODO need to work on sections to handle MM AND EEPROM

                                    case MEMORY_MAP:
                                          break;
                                    case EEPROM:
                                          break;
                              }
                        }
                  }
            });

      }

      /**
       * Builds the three visible areas in the order the constructor later lays them out: config
       * panel, table, CRC panel.
       */
      private void initComponents() {

            this.initConfigRegPanel();
            this.initTablePanel();
            this.initCrcPanel();
           
      }

      /**
       * Lays out the config panel left to right with rigid spacers between the port group, the
       * address and Rd group, the value and Wr group, and the confirmation label.
       */
      private void initConfigRegPanel() {
            TitledBorder rwBorder = BorderFactory.createTitledBorder("Rd/Wr Config Register");
            rwBorder.setTitleColor(UIConstants.TAN.darker());
            this.configRegPanel.setBackground(UIConstants.WHITE);
            this.configRegPanel.setBorder(rwBorder);
            this.configRegPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
            // A prototype value fixes the combo box width from a four-digit number instead of
            // letting it follow the items added later.
            this.portComboBox.setPrototypeDisplayValue(1234);
            this.configAddressField.setColumns(7);
            this.valueField.setColumns(10);
              this.readButton.setBackground(UIConstants.TABLE_READ_BUTTON_BACKGROUND);
              this.writeButton.setBackground(UIConstants.TABLE_READ_BUTTON_BACKGROUND);
            // Small vertical and wider horizontal margins keep the Rd and Wr buttons compact
            // within the flow layout.
            this.readButton.setMargin(new Insets(1, 15, 1, 15));
            this.writeButton.setMargin(new Insets(1, 15, 1, 15));
            this.configRegPanel.add(this.portConfigLabel);
            this.configRegPanel.add(this.portComboBox);
            this.configRegPanel.add(Box.createRigidArea(new Dimension(20, 1)));
            this.configRegPanel.add(this.configAddressLabel);
            this.configRegPanel.add(this.configAddressField);
            this.configRegPanel.add(readButton);
            this.configRegPanel.add(Box.createRigidArea(new Dimension(20, 1)));
            this.configRegPanel.add(this.valueLabel);
            this.configRegPanel.add(this.valueField);
            this.configRegPanel.add(writeButton);
            this.configRegPanel.add(Box.createRigidArea(new Dimension(10, 1)));
            this.configRegPanel.add(this.confirmationLabel);
      }

      /**
       * Sets up the table: custom column model, per-column width, renderer and editor, hidden
       * columns, fonts, colours and selection rules.
       */
      private void initTablePanel() {
            //Set table selection background color
            editorTable.setSelectionBackground(UIConstants.EEPROM_EDITOR_TABLE_SELECTION_BACKGROUND);

            scrollPane.getViewport().setBackground(UIConstants.GRAY);

            scrollPane.setViewportView(editorTable);
            // Gives the model a reference back to this form before any rows are added.
            tableModel.setUserControl(this);
            // The XTableColumnModel must be installed before createDefaultColumnsFromModel so the
            // columns are created inside it and can be fetched by model index in the loop below.
            editorTable.setColumnModel(columnModel);
            editorTable.createDefaultColumnsFromModel();

            editorTable.setRowHeight(20);

            //Specify renderers and editors for all columns, hiding the ones
            //that are not displayed.
            TableColumn column = null;
            // Walks every model column by index: model columns 2, 3, 4 and 10 are removed from the
            // view, columns 3 and 4 still receiving renderers first, and the rest get the renderer
            // and editor the switch gives them.
            for (int col = 0; col < tableModel.getColumnCount(); col++) {
                  column = columnModel.getColumnByModelIndex(col);
                  column.setPreferredWidth(tableModel.getPreferredWidth(col));
                  switch (col) {
                        case 0:
                              column.setCellRenderer(new ExpandButtonTableCellRenderer());
                              column.setCellEditor(new ExpandButtonTableCellEditor());
                              break;
                        case 1:
                              column.setCellRenderer(new MMapAddressTableCellRenderer());
                              break;
                        case 2:
                              columnModel.removeColumn(column);
                              break;
                        case 3:
                              column.setCellRenderer(new PortNumberTableCellRenderer());
                              columnModel.removeColumn(column);
                              break;
                        case 4:
                              column.setCellRenderer(new PortAddressTableCellRenderer());                               
                              columnModel.removeColumn(column); 
                              break;
                        case 5:
                              column.setCellRenderer(new RangeValueTableCellRenderer());
                              break;
                        case 6:
                              // The value column is edited through a PecNumericTextField wrapped
                              // in the register value editor and drawn with the matching renderer.
                              column.setCellEditor(new RegisterValueTableCellEditor(new PecNumericTextField()));
                              column.setCellRenderer(new RegisterValueTableCellRenderer());
                              break;
                        case 7:
                              // Model columns 7 and 8 share one button renderer but use separate
                              // write and read editors; dumpData leaves both out of its report.
                              column.setCellRenderer(new ReadWriteButtonTableCellRenderer());
                              column.setCellEditor(new WriteButtonTableCellEditor());
                              break;
                        case 8:
                              column.setCellRenderer(new ReadWriteButtonTableCellRenderer());
                              column.setCellEditor(new ReadButtonTableCellEditor());
                              break;
                        case 9:
                              column.setCellRenderer(new URLTableCellRenderer());
                              column.setCellEditor(new URLTableCellEditor());
                              break;
                        case 10:
                              columnModel.removeColumn(column);
                              break;
                  }
            }

            editorTable.setRowSelectionAllowed(true);
            // The standard JTable client property that ends any cell edit when the table loses
            // focus, so a typed value is committed instead of being left in an open editor.
            editorTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

            editorTable.getTableHeader().setFont(UIConstants.TABLE_HEADER_FONT);
            editorTable.setFont(UIConstants.TABLE_CLEAN_FONT);
            editorTable.setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);
            editorTable.setGridColor(UIConstants.MMAP_EDITOR_TABLE_GRID_COLOR);
            // Several separate row ranges may be selected; the find code reads only the last entry
            // of getSelectedRows as its starting point.
            editorTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

            this.createPopUpMenu();
      }

      /**
       * Builds the CRC strip: a read-only value field on the left and, on the right, the status
       * label, the coloured GOOD or BAD indicator and the update button spaced by rigid areas.
       */
      private void initCrcPanel() {
        // Initialize the CRC value text field
        this.crcField.setColumns(10);
        this.crcField.setEditable(false);

        // Initialize the CRC status indicator button
        // The button gradient is Green for good and Red for bad
        // The button contains the text "GOOD" in case of good CRC
        // and "BAD" in case of a bad CRC value
        // Similar naming conventions used for the variable names
        
        this.crcStatusButton.setBackground(UIConstants.GREEN);
        this.crcStatusButton.setOpaque(true);
        
        // Grey outer and white inner line borders frame the gradient indicator.
        this.crcStatusButton.setBorder(
                    BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(UIConstants.GRAY),
                        BorderFactory.createLineBorder(UIConstants.WHITE)
                    )
        );

        this.crcPanel.setLayout(new BorderLayout());

        // Create the panel to set the CRC label and field
        JPanel panel1 = new JPanel();
        panel1.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
        panel1.add(this.crcLabel);
        panel1.add(this.crcField);
        this.crcPanel.add(panel1, BorderLayout.WEST);

        // Create the panel to set the CRC status and CRC update button
        JPanel panel2 = new JPanel();
        // A line-axis BoxLayout keeps the status label, indicator and update button on one row
        // with fixed gaps of 5, 20 and 30 pixels.
        panel2.setLayout(new BoxLayout(panel2, BoxLayout.LINE_AXIS));
        panel2.add(this.crcStatusLabel);
        panel2.add(Box.createRigidArea(new Dimension(5, 0)));
        panel2.add(this.crcStatusButton);
        panel2.add(Box.createRigidArea(new Dimension(20, 0)));
        panel2.add(this.updateCrcButton);
        panel2.add(Box.createRigidArea(new Dimension(30, 0)));
        this.crcPanel.add(panel2, BorderLayout.EAST);
      }

      private void createPopUpMenu() {
      }
      
      /**
       * Returns the walker's port mask, or -1 when no walker exists yet, as in an offline form or
       * before initializeForm.
       */
      @Override
      public int getPortMask() {
            if (regWalker != null) {
                  return regWalker.getPortMask();
            }
            return -1;
      }
      
      /**
       * Changing the mask rebuilds the whole table through refreshForm; with no walker the call
       * does nothing.
       */
      @Override
      public void setPortMask(int mask) {
            if (regWalker != null) {
                  regWalker.setPortMask(mask);
                  this.refreshForm();
            }
      }

      /**
       * Row selected by the last successful find; a repeated search with the same key continues
       * after it.
       */
      PecDeviceEditorRow previousSearchRow = null;
      boolean isDocEnabled = false;
      /**
       * Cleared by changeStatus(false) and by a failed CRC comparison; formClosingAction prompts
       * for a CRC update while it is false.
       */
      boolean isCrcGood = true;
      /**
       * Stays InvalidDeviceFamily on an offline form; set from the proxy's key in the live
       * initializeForm and used for config panel visibility and the dumpData column filter.
       */
      PdeDeviceFamily deviceFamily = PdeDeviceFamily.InvalidDeviceFamily; 
      /**
       * Column names for the offline data, in the same order as the cells of each data row.
       */
      String[] offlineTableColumns = new String[0];
      private PdeDeviceKey deviceKey;

      public PdeDeviceKey getControlDeviceKey() {
             return deviceKey;
      }
      
      /**
       * Set by enableDisableCrc; true whenever the CRC panel is hidden.
       */
      boolean disableCrc = false;
      public boolean isCrcDisabled(){
             return disableCrc;
      }
      /**
       * Maps the register access mode to a device operation and decides whether power-management
       * and shadow registers are shown, loads the device, builds the walker and the grid, then
       * sets up CRC and config panels, which read the modes and family assigned just before them.
       */
      public void initializeForm(PdeDeviceKey key, PdeDeviceAccessMode devMode, PdeDevice.PdeRegisterAccessMode regMode, boolean continueWalkOnTimeout) throws Exception {

            this.enableStatusMessaging(true);
            this.enableProgressMessaging(true);

            try {
		// Only EEPROM mode shows power-management and shadow registers; CONFIGURATION and
		// MEMORY_MAP hide both, and any other mode throws before the device is loaded.
		switch(regMode) {
                case CONFIGURATION:
                    this.deviceOp = DeviceOperations.RegistersPciConfiguration;
                    disablePmRegisters = true;
                    disableShadowRegisters = true;                    
                    break;
                case MEMORY_MAP:
                    this.deviceOp = DeviceOperations.RegistersMemoryMapped;
                    disablePmRegisters = true;
                    disableShadowRegisters = true;  
                    break;
                case EEPROM:
                    this.deviceOp = DeviceOperations.EepromEditor;                                
                    disablePmRegisters =  false;
                    disableShadowRegisters =  false;                    
                    break;
                default:
                    throw new Exception("Unknown register access mode, Mode: " + regMode.toString());
                }
                
                boolean isSyncNeeded = false;

                // The form manager decides whether the device must be synchronised for this
                // operation, and that answer is passed to the device manager when loading.
                isSyncNeeded = PecFormManager.getMgr().checkIfSyncNeeded(this.deviceOp);

                this.setDevice(PdeMgrFactory.getInstance().getDeviceManager().loadDeviceObject(key, devMode, isSyncNeeded));

                // The walker type depends on both the mode and the key's device family; see
                // getRegisterWalker.
                this.regWalker = getRegisterWalker(regMode, key.getDeviceFamily());
                this.regWalker.setContinueWalkOnTimeOut(continueWalkOnTimeout);

                regWalker_StatusChanged("Loading device information");
                // The walker reads registers through the form's deviceProxy, so it is attached
                // only after setDevice has run.
                this.regWalker.setDevice(this.deviceProxy);
                // A fresh id-to-row map is made before createTableGrid fills it; shadowRow and the
                // bit-field search use it later.
                this.deviceIdToRowMap = new HashMap<>();
                this.deviceKey = key;
                this.regAccessMode = regMode;
                this.deviceMode = devMode;                
                this.isDocEnabled = this.getDocRetriever().isDocEnabled();
                createTableGrid(isDocEnabled);
                // Family is taken from the loaded proxy's key, not from the key passed in, and
                // must be set before enableDisableConfigPanel reads it.
                this.deviceFamily = this.deviceProxy.getKey().getDeviceFamily();
                this.enableDisableCrc();
                this.enableDisableConfigPanel();
            } catch (Exception ex) {
                this.enableStatusMessaging(false);
                PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, ex);
                throw ex;
            }

            Constants.LOGGER.info("++++++++++++++++++++++++OPERATION = " + this.deviceOp);

            //update port selector tool bar
            PecFormManager.getMgr().updatePortSelectToolBar(this, portSelectToolbar, this.deviceOp);
      }

      /**
       * Offline set-up: no device is loaded and no walker is built; the table is filled from data,
       * made read-only, and the CRC and config panels are hidden.
       */
      public void initializeForm(PdeDeviceKey Key, PdeDeviceAccessMode devMode, PdeRegisterAccessMode regMode, Object[][] data) throws Exception {
            this.enableStatusMessaging(true);
            this.enableProgressMessaging(true);
            this.regAccessMode = regMode;
            this.deviceMode = devMode;            
            this.deviceKey = Key;
            // isDocEnabled is not assigned on this path, so it keeps its initial false.
            this.createTableGrid(data, isDocEnabled);
            this.confirmationLabel.setFont(UIConstants.PEC_DEVICE_SELECTOR_LABEL_FONT);           
            removeCrcPanel();
	    configRegPanel.setVisible(false);
      }

      /**
       * Walks the registers once, adding a row for each visible one and reporting progress;
       * exceptions are narrowed to DeviceProxyException or a plain Exception carrying the original
       * message.
       */
      protected void createTableGrid(boolean enableDoc) throws Exception {
            int rIndex = 0;

            int illegalRegisterDetected = 0;

            PecFormManager.getMgr().setStatusMessageBoxTitle("PDE Processing.");
            PecFormManager.getMgr().setStateMessage("Processing");

            try {
                  String displayText = "Reading registers.";

                  this.regWalker_StatusChanged(displayText);
                  // The walker re-reads its registers before the walk starts, so the rows show
                  // current device values.
                  this.regWalker.refreshRegisters();

                  while (this.regWalker.moveNext()) {
                        PdeDevRegister reg = this.regWalker.getCurrent();
                        if (reg == null)
			    continue;

                        // rIndex counts only rows that were added, so progress is reported at 0,
                        // 256, 512 added rows and so on, and a dot is added to the status text at
                        // 0, 4096, 8192 and so on.
                        if ((rIndex % 256) == 0) {
                              this.regWalker_PercentChanged(this.regWalker.getPercentDone());
                        }
                        if ((rIndex % 4096) == 0) {
                              displayText += ".";
                              this.regWalker_StatusChanged(displayText);
                        }
                        // A register is shown if it is not hidden, and if being a power-management
                        // or shadow register is allowed by the flags; in CONFIGURATION mode a
                        // power-management register is skipped, in EEPROM mode it is shown.
                        boolean showRegister = (!reg.isPowerManagementRegister() || !this.disablePmRegisters) && !reg.isHidden() && (!reg.isShadowRegister() || !this.disableShadowRegisters);

                        if (showRegister) {
                              String portName = "Port:";
                              // The placeholder "Port:" is replaced by the device's own name for
                              // the register's port before it is stored on the register.
                              portName = this.regWalker.getDevice().getPortName(reg.getPort());
                              reg.setPortName(portName);
                              // rIndex becomes the row's editor index, then advances only for rows
                              // actually added.
                              PecDeviceEditorRow row = new PecDeviceEditorRow(reg, rIndex++, enableDoc);

                              // Keyed by register id so shadowRow can find the table row of a
                              // shadow register written elsewhere.
                              this.deviceIdToRowMap.put(reg.getId(), row);

                              //add the row
                              this.tableModel.addRow(row);

                              // Illegal registers are still added as rows; they are only counted
                              // for the warning below.
                              if (reg.getDevType() == PdeDevObject.PdeDevObjectType.IllegalRegister) {
                                    illegalRegisterDetected++;
                              }
                        }


                  }

                  //Display a message to user
                  if ((illegalRegisterDetected > 0) && this.showIllegalMessage) {

                        if (PecFormManager.getMgr().isStatusMessageBoxVisible()) {
                              PecFormManager.getMgr().showStatusMessageBox(false);
                        }
                        String message = String.format("One or more registers were found to be illegal.  Please ensure "
                                + "illegal registers"
                                + Constants.NEWLINE + "are removed.");
                        PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.UI, "PDE : Illegal Register Detected", message);
                        this.showIllegalMessage = false;
                  }

            } catch (DeviceProxyException dpe) {
                  throw dpe;
            } catch (PdeRegisterAccessException rae) {
                  throw new Exception("Failed to read registers- " + rae.getMessage());
            } catch (PdeIllegalDeviceStructureException ids) {
                  throw new Exception("PdeIllegalDeviceStructureException- " + ids.getMessage());
            } catch (Exception se) {
                  throw new Exception("Operation failed due to an unexpected error- " + se.getMessage());
            } finally {
                  // Runs on success and failure alike, switching messaging off and resetting the
                  // progress text to "Ready" with this form's status.
                  this.enableProgressMessaging(false);
                  this.enableStatusMessaging(false);
                  PecFormManager.getMgr().setProgressMessage("Ready ", this.getStatus());
            }
      }

      /**
       * Builds read-only rows from offline data, matching each cell to a column through
       * offlineTableColumns; the walker is not used.
       */
      protected void createTableGrid(Object[][] data, boolean enableDoc) throws Exception {
            int rIndex = 0;

            // Marks the whole table read-only before any row is added.
            tableModel.setTableReadOnly(true);

            PecFormManager.getMgr().setStatusMessageBoxTitle("PDE Processing.");
            PecFormManager.getMgr().setStateMessage("Processing");

            this.regWalker_StatusChanged("Loading data for Device, operation requires a few seconds!");

            // Rows before index 13 are the sheet's header rows and are skipped.
            try {
                  //Skip the header rows at the top of the sheet

                  for (int i = 13; i < data.length; i++) {
                        // A row whose first cell is a blank string is skipped; a row whose first
                        // cell is null is kept.
                        if (data[i][0] != null && data[i][0].toString().trim().equals("")) {
                              continue;
                        }
                        PecDeviceEditorRow row = new PecDeviceEditorRow(rIndex++);

                        for (int j = 0; j < data[i].length; j++) {
                              // The header name at position j is turned into a model column
                              // number; only columns 1, 3, 4, 5, 6 and 9 are copied, and each cell
                              // is cast to String.
                              int colType = PecDeviceEditorTableModel.getColumnNumber(this.offlineTableColumns[j]);
                              switch (colType) {
                                    case 1:
                                          Constants.LOGGER.info((String) data[i][j]);
                                          row.setmMapAddressString((String) data[i][j]);
                                          break;

                                    case 3:
                                          row.setPortNumber((String) data[i][j]);
                                          break;

                                    case 4:
                                          row.setPortAddress((String) data[i][j]);
                                          break;

                                    case 5:
                                          row.setAddrRange((String) data[i][j]);
                                          break;
                                    case 6:
                                          row.setValue((String) data[i][j]);
                                          break;
                                    case 9:
                                          row.setDescription((String) data[i][j]);
                                          break;

                              }
                        }
                        //Disable the buttons ..
                        row.setShowReadButton(false);
                        row.setShowWriteButton(false);

                        //add the row
                        this.tableModel.addRow(row);

                  }

            } catch (Exception se) {
                  // Any error is rewrapped with a prefixed message; the finally block still resets
                  // messaging and the progress text.
                  throw new Exception("Operation failed due to an unexpected error- " + se.getMessage());
            } finally {
                  this.enableProgressMessaging(false);
                  this.enableStatusMessaging(false);
                  PecFormManager.getMgr().setProgressMessage("Ready ", this.getStatus());
            }
      }

      /**
       * Rebuilds the grid from a fresh walk; forms without a device proxy, such as offline ones,
       * are left untouched.
       */
      @Override
      public void refreshForm() {
            if (this.deviceProxy == null) {
                  return;
            }

            // The walk is reset and old rows cleared before rebuilding so the table is not filled
            // twice; deviceIdToRowMap is not cleared, and rebuilt rows replace entries with the
            // same register id.
            this.regWalker.resetWalk();
            this.tableModel.clearRows();

            this.invalidate();


            try {
                  // Errors from the rebuild are logged only, so the table may be left empty.
                  this.createTableGrid(isDocEnabled);

            } catch (Exception e) {
               PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, e);
            }
      }

      /**
       * Chooses the walker class: configuration access uses PdeNonPlxPciConfigRegisterWalker for
       * generic, PCI type 0, PCI type 1 and invalid families and the legacy config walker for all
       * others; memory-map and EEPROM each have one walker, and any other mode throws.
       */
      public PdeDevRegisterWalker getRegisterWalker(PdeRegisterAccessMode devOperation, PdeDeviceFamily family) throws Exception {
            PdeDevRegisterWalker walker = null;
            switch (devOperation) {
                  case CONFIGURATION:
                        switch (family){
                        case GenericDeviceFamily:
                        case PciType1DeviceFamily:
                        case PciType0DeviceFamily:
                        case InvalidDeviceFamily:
                            walker = new PdeNonPlxPciConfigRegisterWalker();
                        break;
                        default: 
                           walker = new PdePciConfigRegisterWalker_Legacy();
                        }
                        break;

                  case MEMORY_MAP:
                        walker = new PdeMMappedRegisterWalker_Legacy();
                        break;

                  case EEPROM:
                        walker = new PdeEepromRegisterWalker();
                        break;

                  default:
                        throw new Exception("Device register walker for operation not supported.");
            }

            return walker;
      }
      
             
	/**
	 * Hides the config panel for generic, PCI type 0, type 1 and invalid families; for other
	 * families it hides it in MEMORY_MAP, EEPROM and INVALID modes and otherwise fills the port
	 * combo box, leaving the panel visible.
	 */
	private void enableDisableConfigPanel() {
            
        switch (this.deviceFamily) {
            
        case GenericDeviceFamily:
        case PciType1DeviceFamily:
        case PciType0DeviceFamily:
        case InvalidDeviceFamily:
        	this.configRegPanel.setVisible(false);
            break;
            
        default:
	        if(this.regAccessMode == PdeRegisterAccessMode.MEMORY_MAP
	        		|| this.regAccessMode == PdeRegisterAccessMode.EEPROM
                    || this.regAccessMode == PdeRegisterAccessMode.INVALID) {
	            this.configRegPanel.setVisible(false);           		
	        }
	        else {
			    //use the port info to populate the default values for port selector
			    ArrayList<Integer> portNums = this.deviceProxy.getActivePortNumbersPci();	
			
			    // Port numbers are added in the order the proxy returns them, and the first one
			    // becomes the combo box's initial selection.
			    for(int i = 0 ; i < portNums.size(); i++) {
					this.portComboBox.addItem(portNums.get(i));
                }
	        }
        }
	}
        
	/**
	 * Shows the CRC panel only for EEPROM access on a device that is not offline and whose family
	 * supports an EEPROM CRC; otherwise it hides the panel.
	 */
	private void enableDisableCrc() throws PdeUnknownDeviceException, DeviceProxyException {
            // chip supports crc?
            this.disableCrc = false;
            if(regAccessMode == PdeDevice.PdeRegisterAccessMode.EEPROM && deviceMode != PdeDeviceAccessMode.OFFLINE) {
		this.disableCrc = !PdeDeviceUtil.DeviceEepromSupportsCrc(this.deviceProxy.getKey().getDeviceFamily());

            } else {
		this.disableCrc = true;
            }

            if(this.disableCrc) {
                    removeCrcPanel();
            } else {
		try {
                    crcPanel.setVisible(true);
                    // Passing false checks the CRC without asking for an update; a RemoteException
                    // is logged, while a DeviceProxyException reaches initializeForm.
                    this.updateCrcStatus(false);

                } catch (RemoteException re) {
                     PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "<html>Unable to connect to the remote server. <br>Please try restarting the application to fix the issue.</html>");
                }
            }
	}
	
	private void removeCrcPanel() {
		this.crcPanel.setVisible(false);
	}
	
	/**
	 * Asks the proxy to refresh the EEPROM CRC (rewriting it when update is true), then compares
	 * the CRC register value with the EEPROM CRC and updates the indicator and isCrcGood.
	 */
	public void updateCrcStatus(boolean update) throws DeviceProxyException, RemoteException {
            long value1= 0 , value2 =0;

            this.deviceProxy.eepromCrcUpdate(update);

            value1 = this.deviceProxy.getCrcRegister().getValue();
            value2 = this.deviceProxy.getEepromCrc();

            if(value1 == value2) {
                    //CRC value good
                    this.changeStatus(true);
                    this.isCrcGood = true;

            }
            else {
                    //CRC value bad
                    this.changeStatus(false);
                    this.isCrcGood = false;
            }

            // Shows the EEPROM CRC as upper-case hex of its low 32 bits without leading zeros, so
            // 0x0ABC shows as ABC.
            this.crcField.setText(Integer.toHexString((int) value2).toUpperCase());
	}
	
	/**
	 * Paints the indicator green with GOOD or red-to-orange with BAD and sets isCrcGood to match;
	 * an EEPROM write calls it with false so the form then counts the CRC as bad until it is
	 * rechecked.
	 */
	private void changeStatus(boolean statusBool) {
            String text = "GOOD";
            Color foreColor = UIConstants.DARK_GREEN;
            Color color1 = UIConstants.DARK_GREEN;
            Color color2 = UIConstants.LIGHT_GREEN;

            //Initialize the value to true in the memory..
            this.isCrcGood = true;

            if(!statusBool) {
                    //Status False - CRC not correct
                    foreColor = UIConstants.RED;
                    color1 = UIConstants.RED;
                    color2 = UIConstants.DARK_ORANGE;
                    text = "BAD";
                    this.isCrcGood = false;
            }

            this.crcStatusButton.setGradientStartColor(color1);
            this.crcStatusButton.setGradientEndColor(color2);
            this.crcStatusButton.setText(text);
            this.crcStatusButton.setForeground(foreColor);
	}
        
      /**
       * Appends the device and vendor id string and the BSF string to the base status, with no
       * separator between the base text and the ids.
       */
      @Override
      public String getStatus() {
            String formStatus = super.getStatus();
            if (this.deviceKey != null) {
                  formStatus += this.deviceKey.getDeviceAndVendorIdString() + " " + this.deviceKey.getBSFString();
            }
            return formStatus;
      }

      //-------------------------------------------------
      //PECControl Methods
      //-------------------------------------------------
      @Override
      public ArrayList<Object> dumpData() {
            ArrayList<Object> screenData = new ArrayList<Object>();

            //Device information
            PdeDeviceKey key = (this.deviceProxy != null) ? this.deviceProxy.getKey() : this.deviceKey;
            // Ids are written as upper-case hex, so a device id of 0x8749 is reported as 8749,
            // while bus, function and slot use the key's default text.
            screenData.add("DeviceId-" + Integer.toHexString(key.getPciDeviceId()).toUpperCase());
            screenData.add("RevisionId-" + Integer.toHexString(key.getPciRevision()).toUpperCase());
            screenData.add("VendorId-" + Integer.toHexString(key.getChipVendorId()).toUpperCase());
            screenData.add("DeviceType-" + key.getPdeDevType());
            screenData.add("DeviceNumber-" + Integer.toHexString(key.getPciDeviceNumber()).toUpperCase());
            screenData.add("Bus-" + key.getPciBus());
            screenData.add("Function-" + key.getPciFunction());
            screenData.add("Slot-" + key.getPciSlot());
            screenData.add("DeviceLocation-" + key.getDeviceLocation());
            screenData.add("Direction-" + key.getDirection());
            screenData.add("ApiMode-" + key.getApiMode());
            screenData.add("Register Access Mode-" + this.regAccessMode.toString());

            //Data for report generation
            Enumeration<TableColumn> cols = this.editorTable.getColumnModel().getColumns();

            // Keeps the view's columns in display order, leaving out model columns 0, 7 and 8, and
            // model column 2 unless the family is Vega, VegaLite or Pbridge.
            Vector<TableColumn> columnVector = new Vector<TableColumn>();
            while (cols.hasMoreElements()) {
                  TableColumn nextCol = cols.nextElement();

                  int i = nextCol.getModelIndex();
                  if (((this.deviceFamily == PdeDeviceFamily.VegaDeviceFamily)
                          || (this.deviceFamily == PdeDeviceFamily.VegaLiteDeviceFamily)
                          || (this.deviceFamily == PdeDeviceFamily.PbridgeDeviceFamily)) || (i != 2)) {
                        if (i != 0 && i != 7.  && i != 8) {
                              columnVector.add(nextCol);
                        }

                  }

            }

            String text = "";

            //Add headers row
            for (TableColumn nextCol : columnVector) {
                  int i = nextCol.getModelIndex();
                  text += PecDeviceEditorTableModel.getTextDumpColumnHeader(i) + "\t";
            }


            screenData.add("--------------------------------------------------------------------------------------------");
            screenData.add(text);
            screenData.add("--------------------------------------------------------------------------------------------");

            // Rows are taken in model order, so sorting or port filtering in the view does not
            // change the report.
            for (int i = 0; i < tableModel.getRowCount(); i++) {
                  text = "";
                  for (TableColumn nextCol : columnVector) {
                        int j = nextCol.getModelIndex();
                        if (((this.deviceFamily == PdeDeviceFamily.VegaDeviceFamily)
                                || (this.deviceFamily == PdeDeviceFamily.VegaLiteDeviceFamily)
                                || (this.deviceFamily == PdeDeviceFamily.PbridgeDeviceFamily)) || (j != 2)) {
                              if (j != 0 && j != 7 && j != 8) {

                                    String value = this.tableModel.getValueAt(i, j).toString();
                                    // The lazy pattern removes HTML tags from a cell, so
                                    // "<b>1F</b>" becomes 1F; a cell that is blank after that is
                                    // written as "-".
                                    value = value.replaceAll("\\<.*?>", "");
                                    if (value.trim().equals("")) {
                                          text += "-\t";
                                    } else {
                                          text += value + "\t";
                                    }
                              }

                        }
                  }
                  screenData.add(text);
            }            
            return screenData;
      }

      /**
       * Returns false to keep the form open; only a live form whose CRC is marked bad asks the
       * user whether to update the CRC first.
       */
      @Override
      public boolean formClosingAction() {
            if (this.deviceProxy != null) {
                  if (this.deviceProxy.getAccessMode() != PdeDeviceAccessMode.OFFLINE) {
                        if (!this.isCrcGood) {
                              String warnText = "The CRC value in EEPROM for device "
                                      + this.deviceProxy.getKey().getFullName()
                                      + " is incorrect."
                                      + " Do you want the CRC to be updated before quitting?";
                              int result = JOptionPane.showConfirmDialog(PecFormManager.getMgr().getMainApplicationForm(), warnText, "Incorrect CRC", JOptionPane.YES_NO_OPTION);
                              // YES_OPTION is 0 and closing the dialog returns CLOSED_OPTION, -1,
                              // so dismissing the dialog cancels the close, No closes without
                              // updating, and Yes updates first.
                              if (result < JOptionPane.YES_OPTION) {
                                    return false;
                              }

                              if (result == JOptionPane.YES_OPTION) {
                                    try {
                                          // Any failure during the update keeps the form open; a
                                          // successful update lets it close whatever the new
                                          // comparison shows.
                                          this.updateCrcStatus(true);
                                    } catch (RemoteException e) {
                                          PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Server Error", e);
                                          return false;
                                    } catch (DeviceProxyException e) {
                                          Constants.LOGGER.log(Level.WARNING, "Error", e);
                                          return false;
                                    }
                              }
                        }
                  }
            }

            return true;
      }

    /**
     * Copies a written register's value into its shadow register in EEPROM and, when that shadow
     * register has a row, updates the row's shown value too.
     */
    protected void shadowRow(PecDeviceEditorRow row) 
                            throws PdeRegisterAccessException, DeviceProxyException {

            // The address map returns -1 when the register has no shadow location, in which case
            // nothing is written.
            long shadowEepromAddr = this.deviceProxy.getAddressMap().GetShadowAddress((int) row.getRegister().getAbsoluteAddress(), true);
            if (shadowEepromAddr != -1) {

                  PdeDevRegister devReg = this.deviceProxy.getDevice().getRegisterAtEepromAddress(shadowEepromAddr);
                  if (devReg != null) {
                        devReg.setValue(row.getRegister().getValue());
                        try {
                              // A RemoteException is logged and the row update below still runs;
                              // register access and proxy errors reach the caller.
                              this.deviceProxy.writeEeprom(devReg);
                        } catch (RemoteException e) {
                           PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Server Error", e);
                        }
                        // The map entry gives the shadow row's editor index, which is used as a
                        // model row index; -1 means the row has no place in the table.
                        if (this.deviceIdToRowMap.containsKey(devReg.getId())) {
                              int rowIndex = this.deviceIdToRowMap.get(devReg.getId()).getEditorRowIndex();
                              if (rowIndex != -1) {
                                    PecDeviceEditorRow shadowRow = this.tableModel.getRow(rowIndex);
                                    PdeDevRegister shadowReg = shadowRow.getRegister();
                                    shadowReg.setValue(row.getRegister().getValue());
                                    // Pads the shadow value to the row's hex width, so with 4
                                    // digits a value of 0x1F shows as 001F; the row is then marked
                                    // modified.
                                    shadowRow.setValue(String.format("%0" + shadowRow.getNumHexCharacters() + "X", (int) shadowReg.getSharedRegister()));
                                    shadowRow.setModified(true);
                              }
                        }
                  }
            }
    }
    
    /**
     * Opens the databook page for a register, or for the parent register of a bit-field row;
     * register rows described as Reserved get an info message instead.
     */
    public void handleDescriptionClick(PecDeviceEditorRow row) {
        PdeDevRegister register = null;

        if (row.isRegisterRow()) {
            if (row.getDescription().contains("Reserved")) {
                // Masks to the low 12 bits, so an absolute address of 0x12F40 is reported as f40.
                long relAddr = row.getRegister().getAbsoluteAddress() & 0xFFF;
                PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.UI, "PDE : 0x" + Long.toHexString(relAddr), "Databook information for this register is unavailable.");                
                return;
            }

            register = row.getRegister();

        } else {

            register = row.getParentRegisterRow().getRegister();

        }

		long relAddr =register.getAbsoluteAddress() & 0xFFF;
        
        String url = this.getDocRetriever().getURL(register.getAbsoluteAddress());
     
	    // The title uses lower-case hex from Long.toHexString, for example "Register f40h".
	    PecBrowserForm.displayDoc("Register "+ Long.toHexString(relAddr) + "h", url);
    }
      
      /**
       * Reads one row's register from the device by access mode and copies the result into the row
       * and its bit-field rows, clearing their dirty and modified flags.
       */
      public void handleReadButtonClicked(PecDeviceEditorRow row) {
            boolean invalidateTable = false;
            PdeDevRegister reg = null;
            boolean supportPortCfgAccess = true;
            
            // PexPciType0 and PexPciType1 devices are read by absolute config address; other
            // devices are read through the port's device handle with the port-relative address.
            if((deviceProxy.getKey().getPdeDevType() == PdeDevice.PdeDeviceTypes.PexPciType0) || (deviceProxy.getKey().getPdeDevType() == PdeDevice.PdeDeviceTypes.PexPciType1)){
               supportPortCfgAccess = false;
            } 	    

            try {
                  switch (this.regAccessMode) {
                        case CONFIGURATION:                      
                              if(supportPortCfgAccess) {
                                    reg = this.deviceProxy.readPortCfgRegister_legacy(this.deviceProxy.getPortInfoMap().get(row.getRegister().getPort()).getPortDeviceHandle(), row.getRegister().getPortAddress(), row.getRegister().getPort());
                                } else {
                                    reg = deviceProxy.readCfgRegister(row.getRegister().getAbsoluteAddress());
                                }                                
				row.getRegister().setValue(reg.getValue());
                              break;
                        case MEMORY_MAP:
                              reg = this.deviceProxy.readMmapRegister(row.getRegister().getAbsoluteAddress());
                              break;
                        case EEPROM:
                              // With variable EEPROM addressing the register object itself is
                              // passed; otherwise the register's index selects the EEPROM
                              // location.
                              if(this.deviceProxy.getDevice().isEepromHasVariableAddressing()) {
                                  reg = this.deviceProxy.readEeprom(row.getRegister());
                              } else{
                                  reg = this.deviceProxy.readEeprom((int) row.getRegister().getIndex());
                              }
                              break;                        
                        default:
                              throw new Exception("Register access mode not supported.");
                  }
            }catch(DeviceProxyException e){
                   return;
            } 
            catch (Exception de) {
                  // Any other exception is logged, a read failure dialog is shown, and the row is
                  // left unchanged.
                  Constants.LOGGER.log(Level.FINER,de.getMessage());
                  
                  Class<? extends Exception> deType = de.getClass();
                  if(!deType.getClass().getName().equals("pde.device.lib.DeviceProxyException")){
                      Constants.LOGGER.log(Level.WARNING, "Read operation failed. " + de.getMessage());                    
                      JOptionPane.showMessageDialog(PecFormManager.getMgr().getMainApplicationForm(), "Read operation failed. Unable to connect to the remote server.", "ERROR", JOptionPane.ERROR_MESSAGE);                              		      
                  }                  
                  return;
            }
            

            // The shared register value of the read result overwrites the row's register, after
            // which the row redraws from it.
            row.getRegister().setValue(reg.getSharedRegister());
            row.refresh();

            row.setDirty(false);
            row.setModified(false);

            invalidateTable = true;            

            // Bit-field rows drawn from the same register are cleared and refreshed with it.
            if (row.getBitFieldRowList() != null) {
                  for (PecDeviceEditorRow bfRow : row.getBitFieldRowList()) {
                        bfRow.setDirty(false);
                        bfRow.setModified(false);
                        bfRow.refresh();
                  }
            }
            //Invalidate the grid.. - to refesh all other bitfields...
            
            if (invalidateTable){
                  // A full data-changed event makes the table repaint every row, including any
                  // others drawn from the same register.
                  tableModel.fireTableDataChanged();
            }
      }

      /**
       * Writes one row's register back to the device by access mode, then turns the row's dirty
       * state into modified.
       */
      public void handleWriteButtonClicked(PecDeviceEditorRow row) throws DeviceProxyException {
            boolean supportPortCfgAccess = true;
            // As for reads, PexPciType0 and PexPciType1 devices use plain config writes while
            // other devices write through the port.
            if((deviceProxy.getKey().getPdeDevType() == PdeDevice.PdeDeviceTypes.PexPciType0) || (deviceProxy.getKey().getPdeDevType() == PdeDevice.PdeDeviceTypes.PexPciType1)){
               supportPortCfgAccess = false;
            } 
            
            try {
                  switch (this.regAccessMode) {
                        case CONFIGURATION:                              
                              if(supportPortCfgAccess) {
                                    this.deviceProxy.writePortCfgRegister(row.getRegister());
                                } else {
                                    this.deviceProxy.writeCfgRegister(row.getRegister());
                                }  
                              break;
                        case MEMORY_MAP:
                              this.deviceProxy.writeMmapRegister(row.getRegister().getAbsoluteAddress(), row.getRegister().getSharedRegister());
                              break;
                        case EEPROM:
                              // An EEPROM write is followed by mirroring into the shadow register
                              // and marking the CRC bad, which makes formClosingAction prompt
                              // later.
                              this.deviceProxy.writeEeprom(row.getRegister());

                              this.shadowRow(row);
                              changeStatus(false);                              
                              
                              //with variable addressing the indexes may change, so refresh the registers
                              if(this.deviceProxy.getDevice().isEepromHasVariableAddressing()) {
                            	  regWalker.refreshRegisters();
                              }
                              break;                        
                        default:                             
                              throw new Exception("Register access mode not supported.");                        
                  }
            }catch(DeviceProxyException dpe){
                  Constants.LOGGER.log(Level.FINER,dpe.getMessage());
                  return;
            } 
            catch (Exception de) {
               
                  try {
                        
                        // An exception whose class is exactly DeviceProxyException returns
                        // silently; for any other class a write failure dialog is shown.
                        Class dpeClass = Class.forName("pde.device.lib.DeviceProxyException");
                        if(de.getClass().equals(dpeClass)){
                              return;
                        }              
                        Constants.LOGGER.log(Level.WARNING, "Write operation failed. " + de.getMessage());
                        JOptionPane.showMessageDialog(PecFormManager.getMgr().getMainApplicationForm(), "Write operation failed. Unable to connect to the remote server.", "ERROR", JOptionPane.ERROR_MESSAGE);
                  } catch (ClassNotFoundException e) {
                        Constants.LOGGER.log(Level.WARNING, "Error", e);
                  }

            }
            
            // Only a dirty row is affected: its dirty flag is cleared and modified set, and each
            // dirty bit-field row under it gets the same change.
            if (row.isDirty()) {
                  row.setDirty(false);
                  row.setModified(true);

                  if (row.getBitFieldRowList() != null) {
                        for (PecDeviceEditorRow bfRow : row.getBitFieldRowList()) {
                              if (bfRow.isDirty()) {
                                    bfRow.setDirty(false);
                                    bfRow.setModified(true);
                              }
                        }
                  }
            }
      }

      /**
       * Re-walks the device from the start and returns the registers that pass the same visibility
       * test createTableGrid uses, so the list matches the registers shown in a live grid.
       */
      public ArrayList<PdeDevRegister> saveRegisterList() throws Exception {

            ArrayList<PdeDevRegister> registerList = new ArrayList<PdeDevRegister>();
            // The walk is reset but registers are not re-read here, so the list carries values
            // from the walker's last read.
            this.regWalker.resetWalk();

            while (this.regWalker.moveNext()) {
                  PdeDevRegister reg = this.regWalker.getCurrent();
                  if (reg == null) {
                        continue;
                  }
                  boolean showRegister = (!reg.isPowerManagementRegister() || !this.disablePmRegisters) 
                                           && !reg.isHidden() && (!reg.isShadowRegister() || !this.disableShadowRegisters);
                  if (showRegister) {
                        registerList.add(reg);
                  }
            }

            return registerList;
      }

      /**
       * Finds the first bit field of the row's register whose upper-case trimmed name contains the
       * search text, expands the row to create its bit-field rows, and returns the matching row's
       * editor index, or -1.
       */
      private int searchBitFieldForRegister(PecDeviceEditorRow row, String description) {
            int deviceId = -1;
            boolean rowFound = false;
            int findIndex = -1;

            for (PdeDevBitField bf : row.getRegister().getBitFieldList()) {
                  String name = bf.getName().trim().toUpperCase();
                  // The caller has already upper-cased description, so matching is
                  // case-insensitive.
                  if (name.contains(description)) {
                        rowFound = true;
                        deviceId = bf.getId();
                        break;
                  }
            }

            if (rowFound) {
                  // Expand the row here
                  
                  tableModel.expandRow(row);
                  // Update the device id to BitField map
                  for (PecDeviceEditorRow br : row.getBitFieldRowList()) {
                        deviceIdToRowMap.put(br.getBitFeild().getId(), br);
                        if (deviceId == br.getBitFeild().getId()) {
                              findIndex = br.getEditorRowIndex();
                        }
                  }

            }

            return findIndex;
      }

      /**
       * Case-insensitive substring search over register descriptions and bit-field names;
       * repeating the same text continues after the previous hit, and reaching the end resets the
       * search so the next call starts from the top.
       */
      @Override
      public void selectRegisterInGrid(String description) throws PecFindException {

            boolean rowFound = false;
            int findIndex = -1;

            boolean findNext = false;
            description = description.toUpperCase();
            if (tableModel.getRowCount() > 0) {
                  PecDeviceEditorRow referenceRow = tableModel.getRow(0);
                  // For a repeated key the start row is the last hit, else the last selected row,
                  // else row 0; a new key clears the selection and first tests row 0 itself.
                  if (description.equals(this.previousSearchKey)) {
                        int[] selectedRowIndices = editorTable.getSelectedRows();

                        if (this.previousSearchRow != null) {
                              referenceRow = this.previousSearchRow;
                        } else if (selectedRowIndices.length > 0)
                        {
                              referenceRow = tableModel.getRow(selectedRowIndices[selectedRowIndices.length - 1]);
                        }

                        findNext = true;
                  } else {
                        editorTable.clearSelection();

                        String registerDesc = referenceRow.getDescription().toUpperCase();
                        if (registerDesc.contains(description)) {
                              findIndex = tableModel.getRowIndex(referenceRow);
                              rowFound = true;
                        }

                        findNext = false;
                  }

                  // Stored before searching so the next call with the same text is treated as
                  // find-next.
                  this.previousSearchKey = description;

                  //If we did not find the rowIndex, search subsequent rows.
                  if (!rowFound) {
                        // Two cases:
                        // 1. Current reference row is a register
                        // 2. Current reference row is a bitfield
                        //If bitfield then check if there are more bitfield rows to search
                        if (!referenceRow.isRegisterRow()) {
                              // Get the parent register first
                              PecDeviceEditorRow parentRegister = referenceRow.getParentRegisterRow();

                              // When the start row is a bit field, only later siblings under the
                              // same register are checked, comparing editor row indexes.
                              for (PecDeviceEditorRow bfRow : parentRegister.getBitFieldRowList()) {
                                    if (bfRow.getEditorRowIndex() > referenceRow.getEditorRowIndex()) {
                                          PdeDevBitField bf = bfRow.getBitFeild();

                                          String name = bf.getName().trim().toUpperCase();
                                          if (name.contains(description)) {
                                                rowFound = true;
                                                findIndex = bfRow.getEditorRowIndex ();
                                                break;
                                          }

                                    }
                              }
                        } else {
                              // When the start row is a register with bit-field rows, all of its
                              // bit-field names are searched, which expands it.
                              if (referenceRow.getBitFieldRowList() != null) {
                                    if ((findIndex = searchBitFieldForRegister(referenceRow, description)) != -1) //register has a bitfield, and its the next one
                                    {
                                          rowFound = true;
                                    }
                              }
                        }

                        // Scans model rows after the start row; with the start row at model index
                        // 5 the scan begins at 6 and stops at the first match.
                        for (int i = 0; (!rowFound && (i < tableModel.getRowCount())); i++) {
                              PecDeviceEditorRow row = tableModel.getRow(i);
                              //skip visited rows
                              if (i <= tableModel.getRowIndex(referenceRow)) {
                                    continue;
                              }

                              if (row.isRegisterRow()) {
                                    String desc = row.getDescription().trim().toUpperCase();
                                    if (desc != null) {
                                          if (desc.contains(description)) {
                                                findIndex = tableModel.getRowIndex(row);
                                                rowFound = true;
                                          } else if ((row.getRegister() != null) && (row.getRegister().getBitFieldList().size() > 1)) {
                                                if ((findIndex = searchBitFieldForRegister(row, description)) != -1) {
                                                      rowFound = true;
                                                }
                                          }
                                    }
                              } else {
                                    // Not a register row
                                    //The bitfields are the one that have the names...
                                    String name = row.getBitFeild().getName().trim().toUpperCase();
                                    if (name.contains(description)) {
                                          rowFound = true;
                                          findIndex = tableModel.getRowIndex(row);
                                    }
                              }

                        }
                  }
            } else {
                  //There is no table data???
                  throw new PecFindException("Cannot find the string you are searching for.");

            }

            //Now select the row..
            if (rowFound) {
                  editorTable.clearSelection();
                  // Convert model index to view index
                  this.previousSearchRow = selectRow(editorTable.convertRowIndexToView(findIndex));
            } else {
                  if (findNext) {
                        //set the last search key as empty.
                        this.previousSearchKey = "";
                        throw new PecFindException("Reached end of find.");
                  } else {
                        throw new PecFindException("Cannot find the string you are searching for.");
                  }
            }
      }

      /**
       * Finds the register row whose absolute address string equals the address as eight
       * upper-case hex digits, with the same find-next rules as the text search.
       */
      @Override
      public void selectRegisterInGrid(long address, long column) throws PecFindException {

            // An address of 0x8010 becomes 00008010, which must equal the row's absolute address
            // text exactly.
            String searchString = String.format("%08X", address);

            boolean rowFound = false;
            int findIndex = -1;

            boolean findNext = false;
            if (tableModel.getRowCount() > 0) {
                  PecDeviceEditorRow referenceRow = tableModel.getRow(0);

                  if (this.previousSearchKey.equals(searchString)) {
                        int[] selectedRowIndices = editorTable.getSelectedRows();

                        if (this.previousSearchRow != null) {
                              referenceRow = this.previousSearchRow;
                        } else if (selectedRowIndices.length > 0)
                        {
                              referenceRow = tableModel.getRow(selectedRowIndices[selectedRowIndices.length - 1]);
                        }

                        findNext = true;
                  } else {
                        editorTable.clearSelection();

                        if (referenceRow.getAbsoluteAddress().equals(searchString)) {
                              findIndex = tableModel.getRowIndex(referenceRow);
                              rowFound = true;
                        }

                        findNext = false;
                  }

                  this.previousSearchKey = searchString;


                  if (!rowFound) {

                        for (int i = 0; (!rowFound && (i < tableModel.getRowCount())); i++) {
                              PecDeviceEditorRow row = tableModel.getRow(i);
                    
                              //skip visited rows
                              if (i <= tableModel.getRowIndex(referenceRow)) {
                                    continue;
                              }

                              // Only register rows are compared; bit-field rows are skipped.
                              if (row.isRegisterRow()) {


                                    if (row.getAbsoluteAddress().equals(searchString))
                                    {
                                          findIndex = tableModel.getRowIndex(row);
                                          rowFound = true;
                                    }

                              }

                        }
                  }
            } else {
                  //There is no table data???
                  throw new PecFindException("Cannot find the address you are searching for.", PecFindException.ErrorCode.ADDRESS_NOT_FOUND);
            }

            //Now select the row..
            if (rowFound) {
                  editorTable.clearSelection();
                  // Convert model index to view index
                  this.previousSearchRow = selectRow(editorTable.convertRowIndexToView(findIndex));
            } else {
                  if (findNext) {
                        //set the last search key as empty.
                        this.previousSearchKey = "";
                        throw new PecFindException("Reached end of find.", PecFindException.ErrorCode.END_OF_FIND);
                  } else {
                        throw new PecFindException("Cannot find the address you are searching for.", PecFindException.ErrorCode.ADDRESS_NOT_FOUND);
                  }
            }
      }

      /**
       * Takes a view index, selects that row, scrolls a full-width rectangle for it into view, and
       * returns the row found at the matching model index.
       */
      public PecDeviceEditorRow selectRow(int index) {
            Rectangle selectionRectangle = null;
            Insets insets = null;
            if((index - 10) <= 0) {
            selectionRectangle = this.editorTable.getCellRect(index, -1, true);
                  insets = this.editorTable.getInsets();
                  selectionRectangle.x = insets.left;
                  // The rectangle spans the table's width inside its insets, so horizontal
                  // scrolling moves to the table's left edge.
                  selectionRectangle.width = this.editorTable.getWidth() - insets.left - insets.right;
                  this.editorTable.setRowSelectionInterval(index, index);
                  this.editorTable.scrollRectToVisible(selectionRectangle);
            } else {
                  selectionRectangle = this.editorTable.getCellRect(index, -1, true);
                  insets = this.editorTable.getInsets();
                  selectionRectangle.x = insets.left;
                  selectionRectangle.width = this.editorTable.getWidth() - insets.left - insets.right;
                  this.editorTable.setRowSelectionInterval(index, index);
                  this.editorTable.scrollRectToVisible(selectionRectangle);
            }
            //This is the view index... the rowIndex.
            index = this.editorTable.convertRowIndexToModel(index);
            return this.tableModel.getRow(index);
      }
      /**
       * Maps register and bit-field ids to their rows; created by the live initializeForm and
       * filled by createTableGrid and searchBitFieldForRegister.
       */
      private HashMap<Integer, PecDeviceEditorRow> deviceIdToRowMap;
      private boolean disablePmRegisters;
      private boolean disableShadowRegisters;
      /**
       * Cleared after the first illegal-register warning so later rebuilds do not repeat it.
       */
      private boolean showIllegalMessage = true;
      /**
       * The row filter reads this field each time it runs, so it follows the latest port chosen in
       * filterByPort.
       */
      private String currentPort = "All Ports";

      /**
       * "All Ports" resets the walker's port mask to -1, which rebuilds the table when a walker
       * exists, and removes the row filter; any other value shows only rows whose port number text
       * equals it.
       */
      @Override
      public void filterByPort(String port) {

            currentPort = port;
            if (port.equals("All Ports")) {

		setPortMask(-1);
                setRowFilter(null);
            } else {
                  RowFilter<PecDeviceEditorTableModel, Integer> filter = new RowFilter<PecDeviceEditorTableModel, Integer>() {
                        @Override
                        public boolean include(Entry<? extends PecDeviceEditorTableModel, ? extends Integer> entry) {
                              PecDeviceEditorTableModel model = entry.getModel();
                              PecDeviceEditorRow editorRow = model.getRow(entry.getIdentifier());
                              // Compares the row's port text with the current field value rather
                              // than a copy taken when the filter was made.
                              if (editorRow.getPortNumber().equals(currentPort)) {
                              	  return true;
                              }
                              return false;
                        }
                  };
                  setRowFilter(filter);
                  tableModel.fireTableDataChanged();
            }            	           
      }

      /**
       * Installs a row filter on the table's sorter and queues selection and scrolling to the
       * first view row on the event thread.
       */
      public void setRowFilter(final RowFilter<PecDeviceEditorTableModel, Integer> filter) {
            // invokeLater runs this after the current event returns, so the row selected is the
            // top row of the newly filtered view.
            SwingUtilities.invokeLater(new Runnable() {
                  @Override
                  public void run() {
                        Rectangle topRowRectangle = PecDeviceEditorForm.this.editorTable.getCellRect(0, -1, true);
                        Insets i = PecDeviceEditorForm.this.editorTable.getInsets();
                        topRowRectangle.x = i.left;
                        topRowRectangle.width = PecDeviceEditorForm.this.editorTable.getWidth() - i.left - i.right;
                        PecDeviceEditorForm.this.editorTable.setRowSelectionInterval(0, 0);
                        PecDeviceEditorForm.this.editorTable.scrollRectToVisible(topRowRectangle);
                  }
            });
            // The model's own sorter is installed the first time a filter is set, the same one a
            // column sort installs, so a later sort keeps the filter.
            if (this.editorTable.getRowSorter() == null) {
                  tableModel.sortColumns(null, null, this.editorTable);
            }
            // The sorter installed by sortColumns is used as a TableRowSorter; a null filter shows
            // every row.
            TableRowSorter sorter = (TableRowSorter) this.editorTable.getRowSorter();
            sorter.setRowFilter(filter);
            tableModel.fireTableDataChanged();
      }
}
