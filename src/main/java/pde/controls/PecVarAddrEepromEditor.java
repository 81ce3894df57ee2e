/*
 * Provides a Swing form for editing the EEPROM image of a device whose EEPROM uses variable
 * addressing. A register selector list sits above an editor table in a split pane, with a header
 * panel above them and action buttons below. initializeForm must run before the other methods: it
 * obtains the device proxy from the editor table, passes it to the selector list, and links the
 * list to the table. Most other methods then use that proxy or delegate to the list or table. For
 * the Draco2, Capella and Capella2 families a CRC field is shown. The write action stores the
 * header, writes the EEPROM through the table and recomputes the CRC.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.RowFilter;

import pde.Constants;
import pde.UIConstants;
import pde.controls.model.PecRegSelectorTableModel;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.IDeviceAccess;
import pde.device.lib.PdeDevRegister;
import pde.device.lib.PdeDevRegisterWalker;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeDeviceUtil;
import pde.manager.DeviceOperations;
import pde.utilities.PdeCommons;
import pde.utilities.PdeLogHandler;
import pde.utilities.WrapLayout;

public class PecVarAddrEepromEditor extends PecUserFormControl
{
   private static final long serialVersionUID = 696976276134964202L;
   /**
    * Starts empty; the form manager fills it with port selection controls during initializeForm.
    */
   private JToolBar portSelectToolbar = new JToolBar();
   private PecEepromHeader eepromHeader = new PecEepromHeader();

   private PecRegSelectorList deviceRegList;
   private PecEepromEditorForm eepromEditorTable;
   private JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
   private JButton removeRowsButton = new JButton("Remove Rows");
   private JButton changeRowButton = new JButton("Change Row Order");
   private JButton writeEepromButton = new JButton("Write to EEPROM");
   private JButton crcButton = new JButton("Update CRC");
   /**
    * Read-only display of the EEPROM CRC as unpadded uppercase hex; every action that changes the
    * CRC refreshes it.
    */
   private JTextField crcTextField = new JTextField(12);
   
   private JPanel buttonPanel = new JPanel();
   private JPanel optionsPanel = new JPanel();
   
   public PecVarAddrEepromEditor()
   {
      // Must run before the layout code below, because initComponents creates deviceRegList and
      // eepromEditorTable; otherwise the split pane would receive null components.
      initComponents();
      deviceOp = DeviceOperations.EepromEditor;
      
      removeRowsButton.addActionListener(removeButtonListener);
      changeRowButton.addActionListener(changeButtonListener);
      writeEepromButton.addActionListener(writeButtonListener);
      crcButton.addActionListener(crcButtonListener);
      
      setLayout(new BorderLayout());
      add(optionsPanel, BorderLayout.NORTH);
      add(splitPane, BorderLayout.CENTER);
      splitPane.setTopComponent(deviceRegList);
      splitPane.setBottomComponent(eepromEditorTable);
      add(buttonPanel, BorderLayout.SOUTH);
   }
      
   /**
    * Configures the split pane, creates the selector list and editor table, and lays out the
    * button row. It runs once, from the constructor.
    */
   private void initComponents()
   {
      initOptionsPanel();
      setBackground(UIConstants.WHITE);
      splitPane.setBackground(UIConstants.WHITE);
      splitPane.setBorder(BorderFactory.createEmptyBorder());
      splitPane.setDividerLocation(400);
      splitPane.setDividerSize(4);
      deviceRegList = new PecRegSelectorList();
      eepromEditorTable = new PecEepromEditorForm();
      
      removeRowsButton.setFont(UIConstants.BUTTON_FONT);
      changeRowButton.setFont(UIConstants.BUTTON_FONT);
      writeEepromButton.setFont(UIConstants.BUTTON_FONT);
      crcButton.setFont(UIConstants.BUTTON_FONT);
      
      buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
      buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 0));
      
      // The two glue areas center the three row-editing buttons and push the CRC button and field
      // to the right edge.
      buttonPanel.add(Box.createHorizontalGlue());
      buttonPanel.add(removeRowsButton);
      buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
      buttonPanel.add(changeRowButton);
      changeRowButton.setAlignmentX(JButton.CENTER_ALIGNMENT);
      buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
      buttonPanel.add(writeEepromButton);
      buttonPanel.add(Box.createHorizontalGlue());
      
      buttonPanel.add(crcButton);
      buttonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
      // Setting preferred, minimum and maximum to the same 120x25 size stops BoxLayout from
      // stretching the field across the row.
      crcTextField.setPreferredSize(new Dimension(120, 25));
      crcTextField.setMinimumSize(new Dimension(120, 25));
      crcTextField.setMaximumSize(new Dimension(120, 25));
      crcTextField.setEditable(false);
      buttonPanel.add(crcTextField);
      buttonPanel.add(Box.createRigidArea(new Dimension(10, 0)));

      deviceRegList.setAccessType(IDeviceAccess.PdeDeviceAccessType.BIN);
      eepromEditorTable.setAccessType(IDeviceAccess.PdeDeviceAccessType.BIN);
      
      // Gives the table a reference back to this form so it can call the form's methods.
      eepromEditorTable.setParentUserForm(this);
   }
   
   /**
    * Stacks the port toolbar and the EEPROM header in two full-width GridBag rows.
    */
   private void initOptionsPanel()
   {
      JPanel toolbarPanel = new JPanel();
      toolbarPanel.setLayout(new BorderLayout());
      portSelectToolbar.setLayout(new WrapLayout(FlowLayout.LEFT, 0, 5));
      portSelectToolbar.setFloatable(false);
      toolbarPanel.add(portSelectToolbar);

      GridBagLayout gridbag = new GridBagLayout();
      GridBagConstraints c = new GridBagConstraints();
      optionsPanel.setLayout(gridbag);

      // row 1
      c.anchor = GridBagConstraints.WEST;
      // REMAINDER makes each component the last one in its row, so the next component added starts
      // a new row.
      c.gridwidth = GridBagConstraints.REMAINDER;
      c.weightx = 1.0;
      gridbag.setConstraints(toolbarPanel, c);
      optionsPanel.add(toolbarPanel);
      
      // row 2
      c.anchor = GridBagConstraints.WEST;
      // The same constraints object is reused. setConstraints stores a copy, so row 2 keeps row
      // 1's anchor, gridwidth and weightx and also fills horizontally.
      c.fill = GridBagConstraints.HORIZONTAL;
      gridbag.setConstraints(eepromHeader, c);
      optionsPanel.add(eepromHeader);   
   }
   
   /**
    * Initialization order matters: the table creates the proxy, this form adopts it, and only then
    * can the list and the header be set up. Any failure is logged and rethrown as a plain
    * Exception whose message carries only the cause's text.
    */
   public void initializeForm(PdeDeviceKey devKey, PdeDevice.PdeDeviceAccessMode devMode, PdeDevice.PdeRegisterAccessMode regMode, PdeDevRegisterWalker walker) throws Exception
   {
      regWalker = walker;
      try
      {
         eepromEditorTable.initializeForm(devKey, devMode, regMode, regWalker);
         setDevice(eepromEditorTable.getDeviceProxy());
         deviceRegList.initializeForm(deviceProxy);
         if (deviceProxy != null)
         {
            eepromHeader.setDeviceFamily(deviceProxy.getKey().getDeviceFamily());
            // The header is loaded only for devices with variable addressing, and the format-byte
            // flag is set first, because setFormatByteEnabled also decides whether the header
            // panel is visible.
            if (deviceProxy.getDevice().isEepromHasVariableAddressing())
            {
               setFormatByteEnabled(PdeDeviceUtil.EepromHeaderContainsByteFormatForDevice(deviceProxy.getKey().getDeviceFamily()));
               setHeader(deviceProxy.getDevice().getEepromHeader());
            }
            deviceRegList.setEditorForm(eepromEditorTable);
            deviceOp = DeviceOperations.EepromEditor;
            // deviceOp must already be EepromEditor here, because the form manager builds the
            // toolbar contents for that operation.
            PecFormManager.getMgr().updatePortSelectToolBar(this, portSelectToolbar, deviceOp);
            refreshForm();
         }
         // Runs even when no proxy was obtained, so the header panel's visibility always matches
         // the format-byte flag.
         updateControl();
         
         // Offline, nothing can be written and the CRC cannot be recomputed, so only the stored
         // CRC value is shown, and only for the three families that support it.
         if (devMode == PdeDevice.PdeDeviceAccessMode.OFFLINE) 
         {
            writeEepromButton.setEnabled(false);
            crcButton.setVisible(false);
            
            if ((deviceProxy.getKey().getDeviceFamily() != PdeDevice.PdeDeviceFamily.Draco2DeviceFamily) && 
                  (deviceProxy.getKey().getDeviceFamily() != PdeDevice.PdeDeviceFamily.CapellaDeviceFamily) &&  
                  (deviceProxy.getKey().getDeviceFamily() != PdeDevice.PdeDeviceFamily.Capella2DeviceFamily))
            {
               crcTextField.setVisible(false);
            }
            else
            {
               crcTextField.setVisible(true);
               // The mask keeps the low 32 bits, so the text is at most eight hex digits and has
               // no leading zeros; a value of 0xABC shows as ABC.
               crcTextField.setText(Long.toHexString(deviceProxy.getDevice().getCrcRegister().getValue() & 0xFFFFFFFFL).toUpperCase());
            }
         }
         else //online mode
         {
            writeEepromButton.setEnabled(true);
            if ((deviceProxy.getKey().getDeviceFamily() != PdeDevice.PdeDeviceFamily.Draco2DeviceFamily) && 
                  (deviceProxy.getKey().getDeviceFamily() != PdeDevice.PdeDeviceFamily.CapellaDeviceFamily) &&
                  (deviceProxy.getKey().getDeviceFamily() != PdeDevice.PdeDeviceFamily.Capella2DeviceFamily))
            {
               crcTextField.setVisible(false);
               crcButton.setVisible(false);
            }
            else
            {
               crcTextField.setVisible(true);
               crcButton.setVisible(true);
               // Online, the CRC comes from the proxy instead of the device's CRC register.
               crcTextField.setText(Long.toHexString(deviceProxy.getEepromCrc() & 0xFFFFFFFFL).toUpperCase());
            }
         }
         
         if ( ( (deviceProxy.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.Draco2DeviceFamily) ||
               (deviceProxy.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.CapellaDeviceFamily) ||
               (deviceProxy.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.Capella2DeviceFamily) ) && 
               (deviceProxy.getDevice().getEepromHeader() != null) )
         {
            int[] header = deviceProxy.getDevice().getEepromHeader();
            // Tests bit 7 of the second header entry; for example, 0x80 gives 1 and enables the
            // checkbox, while 0x7F gives 0.
            boolean isCrcEnabled = ((header[1] & 0xFF) >> 7) == 1? true : false; //MSB Bit 15
            eepromHeader.setCrcCheckBox(isCrcEnabled);
         }

      }
      catch (Exception ex)
      {
         // Turns off status messaging before rethrowing, so the form stops reporting status after
         // a failed initialization.
         enableStatusMessaging(false);
         Constants.LOGGER.log(Level.SEVERE, "Error opening Eeprom Editor", ex);
         throw new Exception("Exception occured while trying to initialize PecVarAddrEepromEditor. " + ex);
      }
   }
   
   /**
    * Appends the access mode, the device and vendor ID string and the BSF string to the base
    * status, but only when the proxy has a key.
    */
   public String getStatus()
   {
      String formStatus = super.getStatus();
      if (getDeviceProxy().getKey() != null)
      {
         PdeDeviceKey deviceKey = getDeviceProxy().getKey();
         formStatus += deviceMode.toString()
                  + deviceKey.getDeviceAndVendorIdString() + " "
                  + deviceKey.getBSFString();
      }
      return formStatus;
   }

   public PecRegSelectorList getRegSelectorList()
   {
      return deviceRegList;
   }
   
   public int getPortMask()
   {
      return deviceRegList.getPortMask();
   }

   public void setPortMask(int value)
   {
      deviceRegList.setPortMask(value);
   }

   /**
    * Requires a non-null proxy. It reloads the header from the device and refreshes the table. For
    * Capella2 only, it also checks that the chip's current mode matches the mode chosen in the
    * header.
    */
   public void refreshForm()
   {
      setHeader(deviceProxy.getDevice().getEepromHeader());
      eepromEditorTable.refreshForm();
      if (deviceProxy.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.Capella2DeviceFamily)
      {
         try
         {
            long strapConfig = deviceProxy.readMmapRegister(PdeCommons.STRAP_CONFIG_REGISTER_ADDR).getValue();
            // Bit 15 of the strap configuration value marks fabric mode; for example, 0x8000 means
            // fabric mode and 0x0000 means switch mode.
            boolean isChipInFabricMode = ((strapConfig & 0x00008000) == 0x00008000);
            IDeviceAccess.PdeEepromMode eepromMode = eepromHeader.getEepromMode();
            
            // A mode mismatch is only logged, and only when the table is not offline; read errors
            // are logged rather than propagated.
            if (eepromEditorTable.deviceMode != PdeDevice.PdeDeviceAccessMode.OFFLINE)
            {
               if ( (isChipInFabricMode && eepromMode == IDeviceAccess.PdeEepromMode.SWITCH_MODE) ||
                  (!isChipInFabricMode && eepromMode == IDeviceAccess.PdeEepromMode.FABRIC_MODE) )
               {
                  String chipModeString = isChipInFabricMode? "FABRIC MODE " : "SWITCH MODE "; 
                  String eepromModeString = eepromMode == IDeviceAccess.PdeEepromMode.FABRIC_MODE? "FABRIC MODE " : "SWITCH MODE "; 
                  StringBuffer msg = new StringBuffer("The chip is currently operating in " + chipModeString +
                     ", but the EEPROM is for " + eepromModeString + ".");
                  
                  PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.BOTH, msg.toString());
               }
            }
         }
         catch (Exception ex)
         {
            PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, ex);
         }
      }
   }

   /**
    * Delegates to the table alone; unlike refreshForm(), it does not reload the header or check
    * the chip mode.
    */
   public void refreshForm(boolean reloadDevice)
   {
      eepromEditorTable.refreshForm(reloadDevice);
   }

   /**
    * Two special selections reset the row filter and set a port mask: all 32 bits for "All Ports"
    * and the low eight bits for "Special Ports". Any other value filters rows by column 6.
    */
   public void filterByPort(String port)
   {
      if (port.equals("All Ports") )
      {
         setPortMask(0xFFFFFFFF);
         deviceRegList.setRowFilter(null);
      }
      else if(port.equals("Special Ports"))
      {
         setPortMask(0x000000FF);
         deviceRegList.setRowFilter(null);
      }
      else
      {
         setPortMask(0xFFFFFFFF);
         // The ^ and $ anchors require the whole cell to equal the port text, so "1" does not also
         // match "10".
         RowFilter<PecRegSelectorTableModel, Integer> filter = RowFilter.regexFilter("^" + port + "$", 6);
         deviceRegList.setRowFilter(filter);
      }
   }

   /**
    * Searches both the selector list and the editor table, and throws only when both searches
    * fail.
    */
   public void selectRegisterInGrid(long address, long column) throws PecFindException
   {
      PecFindException fex1 = null;
      PecFindException fex2 = null;
      try
      {
         deviceRegList.selectRegisterInGrid(address);
      }
      catch (PecFindException fex)
      {
         fex1 = fex;
      }

      try
      {
         eepromEditorTable.selectRegisterInGrid(address, column);
      }
      catch (PecFindException fex)
      {
         fex2 = fex;
      }
      // Succeeds if at least one search found the register. When both fail, the list's reference
      // row is reset and the list's exception is the one rethrown.
      if ( (fex1 == null && fex2 == null) || (fex1 == null && fex2 != null) || (fex1 != null && fex2 == null))
      {
         return;
      }
      else
      {
         deviceRegList.resetReferenceRow();
         throw fex1;
      }
   }

   public void selectRegisterInGrid(String description) throws PecFindException
   {
      PecFindException fex1 = null;
      PecFindException fex2 = null;
      try
      {
         deviceRegList.selectRegisterInGrid(description);
      }
      catch (PecFindException fex)
      {
         fex1 = fex;
      }

      try
      {
         eepromEditorTable.selectRegisterInGrid(description);
      }
      catch (PecFindException fex)
      {
         fex2 = fex;
      }
      // When both searches fail, the reference row is reset and the list's exception is thrown;
      // otherwise the method returns normally.
      if ( (fex1 == null && fex2 == null) || (fex1 == null && fex2 != null) || (fex1 != null && fex2 == null))
      {
         if (fex1 != null && fex2 != null) return;
      }
      else
      {
         deviceRegList.resetReferenceRow();
         throw fex1;
      }
   }

   /**
    * Reads the list through the table's proxy, so the table must already be initialized.
    */
   public ArrayList<PdeDevRegister> getEepromRegisterList()
   {
      return eepromEditorTable.getDeviceProxy().getDevice().getEeppromPdeDevRegisterList();
   }

   /**
    * Shows the header panel only while its format byte is enabled.
    */
   private void updateControl()
   {
      if (eepromHeader.isFormatByteEnabled())
      {
         eepromHeader.setVisible(true);
      }
      else
      {
         eepromHeader.setVisible(false);
      }
   }

   public void setRegWalker(PdeDevRegisterWalker value)
   {
      deviceRegList.setRegWalker(value);
   }

   public PdeDevRegisterWalker getMmapRegListWalker()
   {
      return deviceRegList.getMmapRegWalker();
   }

   /**
    * Returns the header as bytes, while setHeader takes ints; the write action converts between
    * the two forms.
    */
   public byte[] getHeader()
   {
      return eepromHeader.getHeaderData();
   }
   
   public void setHeader(int[] headerData)
   {
      eepromHeader.setHeaderData(headerData);
   }

   public boolean getFormatByteEnabled()
   {
      return eepromHeader.isFormatByteEnabled();
   }

   /**
    * Refreshes the header panel's visibility immediately after changing the flag.
    */
   public void setFormatByteEnabled(boolean value)
   {
      eepromHeader.setFormatByteEnabled(value);
      updateControl();
   }
   
   /**
    * Asks the proxy to update and return the EEPROM CRC. If that throws, the error is logged and 0
    * is returned.
    */
   public long getCrcValue()
   {
      try
      {
         return deviceProxy.eepromCrcUpdate(true);
      }
      catch (Exception e) 
      {
         Constants.LOGGER.log(Level.SEVERE, "Error Getting Crc", e);
      }
      return 0;
   }

   
   private ActionListener removeButtonListener = new ActionListener()
   {
      public void actionPerformed(ActionEvent e)
      {
         eepromEditorTable.removeSelectedRows();
         
      }
   };
   
   private ActionListener changeButtonListener = new ActionListener()
   {
      public void actionPerformed(ActionEvent e)
      {
         eepromEditorTable.updateTable();
         
      }
   };
   
   /**
    * Builds the header from the panel, confirms a possible chip/EEPROM mode conflict on Capella2,
    * then writes the EEPROM and shows the recomputed CRC.
    */
   private ActionListener writeButtonListener = new ActionListener()
   {
      public void actionPerformed(ActionEvent e)
      {
         byte[] byteheader = eepromHeader.getHeaderData();
         int[] header = new int[byteheader.length];
         for(int i = 0 ; i < header.length; i++)
         {
            // Each byte is widened with its sign, so a header byte of 0x80 is stored as -128.
            header[i] = byteheader[i];
         }
         
         if (deviceProxy.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.Capella2DeviceFamily)
         {
            try
            {
               // Reads the strap configuration by a literal address and tests bit 15, as
               // refreshForm does.
               long strapConfig = deviceProxy.readMmapRegister(0x0000046C).getValue(); 
               boolean isChipInFabricMode = ((strapConfig & 0x00008000) == 0x00008000);
               IDeviceAccess.PdeEepromMode eepromMode = eepromHeader.getEepromMode();
               if ( (isChipInFabricMode && eepromMode == IDeviceAccess.PdeEepromMode.SWITCH_MODE) ||
                  (!isChipInFabricMode && eepromMode == IDeviceAccess.PdeEepromMode.FABRIC_MODE) )
               {
                  String chipModeString = isChipInFabricMode? "FABRIC MODE " : "SWITCH MODE "; 
                  String eepromModeString = eepromMode == IDeviceAccess.PdeEepromMode.FABRIC_MODE? "FABRIC MODE " : "SWITCH MODE "; 
                  StringBuffer msg = new StringBuffer("The chip is in " + chipModeString +
                     ", but you are programming the EEPROM in " + eepromModeString + ". Do you want to continue?");
                  
                  int result = JOptionPane.showConfirmDialog(
                     PecFormManager.getMgr().getMainApplicationForm(), 
                     msg.toString(), 
                     "EEPROM Format Error", 
                     JOptionPane.YES_NO_OPTION,
                     JOptionPane.WARNING_MESSAGE);
                  
                  // JOptionPane returns 1 for No, which cancels the write. Yes and closing the
                  // dialog (-1) both continue. Errors while reading the mode are logged, and the
                  // write continues.
                  if (result == 1) return;
               }
            }
            catch (Exception ex)
            {
               PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, ex);
            }
            
         }
         
         // The header is stored on the device before writeEeprom, so the write includes the header
         // just edited.
         deviceProxy.getDevice().setEepromHeader(header);
         eepromEditorTable.writeEeprom(); 
         long crcValue = 0;
         try
         {
            // If the CRC update fails, it is logged only to file and the field shows 0.
            crcValue = deviceProxy.eepromCrcUpdate(true);
         }
         catch (RemoteException e1)
         {
            PdeLogHandler.logError(PdeLogHandler.LoggerMode.FILE, e1);
         }
         catch (DeviceProxyException e1)
         {
            PdeLogHandler.logError(PdeLogHandler.LoggerMode.FILE, e1);
         }
         
         crcTextField.setText(Long.toHexString(crcValue & 0xFFFFFFFFL).toUpperCase());

      }
   };
   
   /**
    * Recomputes the CRC on the device without writing the EEPROM. On failure it logs to file and
    * shows 0.
    */
   private ActionListener crcButtonListener = new ActionListener()
   {
      public void actionPerformed(ActionEvent e)
      { 
         long crcValue = 0;
         try
         {
            crcValue = deviceProxy.eepromCrcUpdate(true);
         }
         catch (RemoteException e1)
         {
            PdeLogHandler.logError(PdeLogHandler.LoggerMode.FILE, e1);
         }
         catch (DeviceProxyException e1)
         {
            PdeLogHandler.logError(PdeLogHandler.LoggerMode.FILE, e1);
         }
         
         crcTextField.setText(Long.toHexString(crcValue & 0xFFFFFFFFL).toUpperCase());

      }
   };

   /**
    * Saving and close handling are done entirely by the editor table; its return value is passed
    * through unchanged.
    */
   public boolean saveRegisterList()
   {
      return eepromEditorTable.saveRegisterList();
   }

   public boolean formClosingAction()
   {
      return eepromEditorTable.formClosingAction();
   }
   
   
}
