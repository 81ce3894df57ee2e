/*
 * Shows per-port lane status for one selected device in a table, or a red message in the table's
 * place when the server is unreachable, the device is unsupported or the device proxy fails. The
 * constructor styles the controls, wires their listeners and stacks them top to bottom.
 * setDeviceKey must run first, because populateGrid reads the key and the factory it creates. The
 * refresh button goes through showGrid's connection check, while the auto-poll timer calls
 * populateGrid directly every 3000 ms.
 */
package pde.controls;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicButtonUI;

import pde.Constants;
import pde.UIConstants;
import pde.controls.model.PecLaneStatusTableModel;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeDeviceProxy;
import pde.device.lib.PdeLaneStatusObj;
import pde.device.lib.PecGenericLaneStatusFactory;
import pde.manager.PdeMgrFactory;
import pde.utilities.PdeCommons;

/**
 * Form for lane status
 */
public class PecLaneStatusForm extends PecUserFormControl {
  // SERIAL ID
  private static final long serialVersionUID = 5981083749714000613L;

  // Data Members
  private JLabel headerLabel = new JLabel(" LANE STATUS");

  // // Extended button
  private JButton refreshButton = new JButton("Click to Refresh Lane Status") {

    private static final long serialVersionUID = -931149471404284455L;

    // The background is chosen after super.paintComponent has painted, so a new colour shows on
    // the following repaint. JComponent.setBackground requests that repaint when the colour
    // changes.
    @Override
    protected void paintComponent(Graphics g) {

      super.paintComponent(g);

      if (getModel().isRollover()) {

        setBackground(UIConstants.LANE_STATUS_REFRESH_BUTTON_MOUSEOVER_BACKGROUND_COLOR);

      } else {
        setBackground(UIConstants.LANE_STATUS_REFRESH_BUTTON_BACKGROUND_COLOR);
      }

      if (getModel().isPressed()) {
        setBackground(UIConstants.LANE_STATUS_REFRESH_BUTTON_PRESSED_BACKGROUND_COLOR);
      }
    }
  };

  private JCheckBox autoPollCheckBox = new JCheckBox("Automatically poll for lane status");

  private PecLaneStatusGrid statusGrid = new PecLaneStatusGrid();
  private JLabel mLabel = new JLabel();

  private PecGenericLaneStatusFactory laneStatusFactoryObject;

  /**
   * Constructor
   */
  public PecLaneStatusForm() {

    initComponents();
    addActionListeners();
    addComponents();
  }

  /**
   * Initialize all components on the form.
   */
  private void initComponents() {

    headerLabel.setFont(UIConstants.TOOL_WINDOW_HEADER_LABEL_FONT);
    headerLabel.setBackground(UIConstants.TOOL_WINDOW_HEADER_LABEL_BACKGROUND);
    headerLabel.setForeground(UIConstants.TOOL_WINDOW_HEADER_LABEL_FOREGROUND);
    headerLabel.setOpaque(true);

    // Set Look and Feel for the refresh button
    final Dimension minSize = refreshButton.getMinimumSize();
    refreshButton.setBorder(BorderFactory.createLineBorder(UIConstants.LANE_STATUS_REFRESH_BUTTON_BORDER_COLOR, 2));
    refreshButton.setMinimumSize(minSize);
    refreshButton.setFont(UIConstants.LANE_STATUS_REFRESH_BUTTON_FONT);

    // Replaces the look-and-feel UI so the pressed state is painted as a solid fill of the whole
    // button in the pressed colour.
    refreshButton.setUI(new BasicButtonUI() {

      @Override
      protected void paintButtonPressed(Graphics g, AbstractButton b) {

        g.setColor(UIConstants.LANE_STATUS_REFRESH_BUTTON_PRESSED_BACKGROUND_COLOR);
        g.fillRect(0, 0, b.getSize().width, b.getSize().height);
      }

    });

    autoPollCheckBox.setBackground(UIConstants.LANE_STATUS_POLL_CHECKBOX_BACKGROUND_COLOR);
    autoPollCheckBox.setFont(UIConstants.LANE_STATUS_REFRESH_BUTTON_FONT);

    // Style for the message label
    mLabel.setFont(UIConstants.TABLE_HEADER_FONT);
    mLabel.setForeground(UIConstants.RED);
    mLabel.setVerticalAlignment(SwingConstants.TOP);

  }

  /**
   * Add events/listeners.
   */
  private void addActionListeners() {

    refreshButton.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {

        showGrid(true);
      }
    });
    autoPollCheckBox.addItemListener(new ItemListener() {

      public void itemStateChanged(ItemEvent e) {

        // Checking the box disables manual refresh and starts polling: the first run comes 10 ms
        // after scheduling, then one every 3000 ms at a fixed rate.
        if (e.getStateChange() == ItemEvent.SELECTED) {

          refreshButton.setEnabled(false);

          autoPollTimer = new Timer();
          autoPollTask = new TimerTask() {

            @Override
            public void run() {

              // The timer task runs on the timer's own thread, so the refresh is handed to the
              // Swing event thread, where the table and labels may be touched.
              SwingUtilities.invokeLater(new Runnable() {

                public void run() {

                  populateGrid(true);
                }

              });

            }
          };

          autoPollTimer.scheduleAtFixedRate(autoPollTask, 10, 3000);

        } else {

          // Also reached when showDeadGrid or setDeviceKey unchecks the box; the null check covers
          // a deselect with no timer running.
          if (autoPollTimer != null) {
            autoPollTimer.cancel();
            autoPollTimer = null;
            autoPollTask = null;
            refreshButton.setEnabled(true);
          }
        }
      }

    });
  }

  /**
   * Add components (including control components) to form.
   */
  private void addComponents() {

    // Every component gets gridwidth REMAINDER, so each takes a full row in add order: header,
    // checkbox, button, grid, message.
    final GridBagLayout gridbag = new GridBagLayout();
    final GridBagConstraints gbc = new GridBagConstraints();
    setLayout(gridbag);

    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1.0;
    gbc.gridwidth = GridBagConstraints.REMAINDER;

    gbc.ipady = 5;
    gridbag.setConstraints(headerLabel, gbc);
    add(headerLabel);

    gbc.ipady = 0;
    gridbag.setConstraints(autoPollCheckBox, gbc);
    add(autoPollCheckBox);

    gridbag.setConstraints(refreshButton, gbc);
    add(refreshButton);

    // The grid and the message label both take spare vertical space; after showGrid or
    // showDeadGrid only one of them is visible.
    gbc.fill = GridBagConstraints.BOTH;
    gbc.weighty = 1.0;
    gridbag.setConstraints(statusGrid, gbc);
    add(statusGrid);

    gbc.fill = GridBagConstraints.BOTH;
    gbc.weighty = 1.0;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gridbag.setConstraints(mLabel, gbc);
    add(mLabel);

  }

  private TimerTask autoPollTask = null;
  private Timer autoPollTimer = null;
  /**
   * When true, showGrid hides the controls and the grid and shows only the message label;
   * setDeviceKey resets it to false.
   */
  boolean unknownDevice;

  private PdeDeviceKey deviceKey;

  /**
   * @param value
   *          the deviceKey to set
   * @throws Exception
   *           if device key is null
   */
  public void setDeviceKey(PdeDeviceKey value) throws Exception {
    // A null key throws before any reset. Otherwise the form is prepared for the new device: a
    // fresh factory, polling stopped, the checkbox cleared and the form re-enabled after any
    // earlier showDeadGrid.
    this.deviceKey = value;
    if (deviceKey == null) {
      throw new Exception("The device key for the selection you have made is invalid. Some error must have occurred.");
    }

    laneStatusFactoryObject = new PecGenericLaneStatusFactory();
    if (autoPollTimer != null) {
      autoPollTimer.cancel();
      autoPollTimer = null;
      autoPollTask = null;
    }
    autoPollCheckBox.setSelected(false);

    // By default it is enabled
    setEnabled(true);

    // Treat the device as known until shown otherwise
    unknownDevice = false;
  }

  /**
   * Copy port status data to model and populate related grid.
   */
  public void populateGrid(boolean doRefresh) {

    try {
      final PdeDeviceProxy proxy =
          PdeMgrFactory.getInstance().getDeviceManager()
              .getDevice(deviceKey, PdeDevice.PdeDeviceAccessMode.REMOTE);

      // Rebuild port info
      if (doRefresh) {
        // The proxy is asked to rebuild its port info only when doRefresh is true, as it is for
        // button clicks and timer ticks.
        proxy.buildPortInfo(doRefresh);
      }

      // Generic, invalid and plain PCI type 0/1 devices get a message instead of a table, with IDs
      // from Integer.toHexString; for example, 255 becomes "ff", lowercase and unpadded.
      switch (deviceKey.getPdeDevType()) {

        case PexGeneric:
        case PexInvalid:
        case PexPciType0:
        case PexPciType1:
          showDeadGrid("<html><br/><br/>PDE : Unknown Device<br/><br/>Lane status unsupported for Device<br/><br/>"
              + "Device Id = " + Integer.toHexString(deviceKey.getPciDeviceId()) + "<br/><br/>Vendor Id = "
              + Integer.toHexString(deviceKey.getPciVendorId()) + "<br/><br/><br/><html/>");
          break;

        default:

          // Lane status is not supported for DMA functions, except synthetic GDMA ports
          if (deviceKey.getPciFunction() >= PdeCommons.PLX_FUNCTIONS.DMA.ordinal()
              && deviceKey.getNTPortType() != PdeDevice.PdeNtPortType.PORT_SYNTH_GDMA) {

            // Functions at or beyond the DMA ordinal are refused unless the NT port type is the
            // synthetic GDMA port.
            showDeadGrid("<html><br/><br/>PDE : Unknown Device<br/><br/>Lane Status unsupported for DMA device<html/>");

          } else {

            // Rows are cleared and listeners notified before the refill, so old and new ports
            // never mix.
            final PecLaneStatusTableModel tableModel = statusGrid.getTableModel();

            tableModel.clearRows();
            tableModel.fireTableDataChanged();

            final ArrayList<PdeLaneStatusObj> laneStatusObjList = laneStatusFactoryObject.getLaneStatusObjects(proxy);

            for (final PdeLaneStatusObj obj : laneStatusObjList) {

              PecLaneStatusRow row = new PecLaneStatusRow();
              row.setPortNumber(obj.getPortNum());
              row.setPortType(obj.getPortType());
              row.setLinkSpeed(obj.getLinkSpeed());
              row.setNumberActive(obj.getNumLanesUp());
              row.setNumberInactive(obj.getNumUnused());
              tableModel.addRow(row);

            }

            statusGrid.invalidate();

            // The rows hold copied ints and strings, so the returned list can be emptied
            // afterwards.
            laneStatusObjList.clear();
          }
          break;
      }
    } catch (final DeviceProxyException dpe) {
      // Proxy and RMI failures are logged and their message shown in place of the grid; a null
      // message falls back to showDeadGrid's default text.
      Constants.LOGGER.severe(dpe.getMessage());
      showDeadGrid(dpe.getMessage());
    } catch (final RemoteException re) {
      Constants.LOGGER.severe(re.getMessage());
      showDeadGrid(re.getMessage());
    }
  }

  public void showGrid(boolean doRefresh) {
    // With no server connection the message replaces the grid and the form is disabled, whatever
    // the value of doRefresh.
    if (!(PdeMgrFactory.getInstance().getServerMonitor().isConnectedToServer())) {
      showDeadGrid("<html><br/>Not connected to<br/>server<br/><br/><br/><br/><br/><br/><br/></html>");
    } else {
      mLabel.setForeground(UIConstants.RED);

      // Check if it is not a known device
      if (unknownDevice == true) {
        autoPollCheckBox.setVisible(false);
        refreshButton.setVisible(false);
        statusGrid.setVisible(false);
        mLabel.setVisible(true);
      } else {
        autoPollCheckBox.setVisible(true);
        refreshButton.setVisible(true);
        mLabel.setVisible(false);
        statusGrid.setVisible(true);
        // The controls are made visible before populateGrid, which may hide them again through
        // showDeadGrid for an unsupported device or an error.
        populateGrid(doRefresh);
      }
    }
  }

  /**
   * Replaces the controls with msg, or a default text when msg is null. Unchecking the box fires
   * the item listener, which stops auto-polling. The form then stays disabled until setDeviceKey
   * re-enables it.
   */
  public void showDeadGrid(String msg) {
    if (msg == null) {
      msg = "<html><br/>Invalid Operation.<br/><br/><br/><br/><br/><br/><br/><br/></html>";
    }

    mLabel.setText(msg);
    autoPollCheckBox.setSelected(false);
    autoPollCheckBox.setVisible(false);
    refreshButton.setVisible(false);
    statusGrid.setVisible(false);
    mLabel.setVisible(true);
    mLabel.setForeground(UIConstants.RED);

    setEnabled(false);
  }

}
