/*
 * Builds a fixed device selector panel: an opaque header label, then a combo box of four device
 * category names above a 10 by 8 table. No listener is attached to the combo, so a choice made in
 * it does not change the table.
 */
package pde.controls;

import java.awt.BorderLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;

import pde.UIConstants;

/**
 * Panel for selecting online devices
 */
public class PecOnlineDevicesTablePanel extends JPanel {

  private static final long serialVersionUID = 4538088095271200843L;

  private JLabel deviceSelectorLabel = new JLabel("DEVICE SELECTOR");

  private JPanel fieldsPanel = new JPanel();

  private String[] deviceTypes = { "All BRCM Devices", "BRCM (I2C) Devices", "Non-BRCM Devices", "All PCI Devices" };

  private JComboBox<String> deviceTypeCombo = new JComboBox<String>(deviceTypes);

  /**
   * Creates a default model of 10 rows and 8 columns of empty cells. The table is added without a
   * scroll pane, so its column header is not shown.
   */
  private JTable devicesTable = new JTable(10, 8);

  /**
   * Constructor
   */
  public PecOnlineDevicesTablePanel() {

    deviceSelectorLabel.setBackground(UIConstants.TOOL_WINDOW_HEADER_LABEL_BACKGROUND);
    deviceSelectorLabel.setOpaque(true);

    setLayout(new BorderLayout());
    add(deviceSelectorLabel, BorderLayout.NORTH);
    fieldsPanel.setLayout(new BorderLayout());
    fieldsPanel.add(deviceTypeCombo, BorderLayout.NORTH);
    fieldsPanel.add(devicesTable, BorderLayout.CENTER);

    add(fieldsPanel, BorderLayout.CENTER);
  }

}
