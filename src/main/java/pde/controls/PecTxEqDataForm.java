/*
 * Shows the transmit equalization coefficients a device reports for each lane of a chosen port,
 * read through direct memory-mapped register access, and can write the resulting table to a text
 * file. initializeForm must run first: it stores the device proxy, takes the station base
 * addresses for the device family and fills the port list, which triggers portComboListener. That
 * listener reads the port configuration, finds the port's lane width and calls setDisplaySettings,
 * which reads the negotiated width and link speed, chooses the visible table columns and bounds
 * the lane spinner. doRead then maps each requested lane to a serdes number with
 * determineActualSerdes and has readTxEqData select that lane in a station status register and
 * decode three fields into the shared txEqData array, from which each table row is built. Bit 24
 * of the same status register is kept in step with the near/far-end checkbox in both directions.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.TableColumn;

import pde.Constants;
import pde.UIConstants;
import pde.controls.model.PecTxEqDataTableModel;
import pde.controls.model.XTableColumnModel;
import pde.controls.renderer.LaneStatusTableHeaderRenderer;
import pde.controls.renderer.PecTxEqTableCellRenderer;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeDevice.PdeDeviceAccessMode;
import pde.device.lib.PdeDevice.PdeDeviceFamily;
import pde.device.lib.PdeDeviceProxy;
import pde.device.lib.PdePortInfo;
import pde.manager.PdeMgrFactory;
import pde.manager.PdePortConfigObj;
import pde.utilities.PdeCommons;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeLogHandler.LoggerMode;
import pde.utilities.PdeRegisterAccessException;

/**
 * Panel state is shared across listeners: linkSpeed, numUp, portWidth, serdesBase and
 * portConfigArr are set when a port is chosen and read later by doRead and the save action, so
 * their defaults apply until a port has been selected.
 */
public class PecTxEqDataForm extends PecUserControlBase {

	private static final long serialVersionUID 					 = 1L;
	/**
	 * Three default station base addresses; initializeForm replaces the array with the one the
	 * device family gives, and every station register access indexes it by station number.
	 */
	private long[] StationBaseAddresses        					 = {0x00000000,0x00008000,0x00010000};
	/**
	 * Latest decoded coefficients, written by readTxEqData and read straight afterwards by doRead
	 * to build one table row.
	 */
	private long[] txEqData					   					 = new long[3];

	private PdeDeviceProxy deviceProxy;
	private TreeMap<Integer, PdePortInfo> portInfoMap;
	/**
	 * Port configuration entries for the selected port's station, looked up in portComboListener;
	 * empty until a port is chosen.
	 */
	private PdePortConfigObj[] portConfigArr                     = new PdePortConfigObj[0];

	private FileWriter txtwriter;
	/**
	 * Link speed code of the selected port; only the value 3 enables reading and shows the cursor
	 * columns.
	 */
	private int linkSpeed 										 = 0;
	/**
	 * Negotiated lane count from setDisplaySettings; serdes lanes past serdesBase+numUp-1 show a
	 * dash for deemphasis.
	 */
	private int numUp;
	/**
	 * Lane count of the selected port from its configuration entry; the lane spinner runs from 0
	 * to portWidth-1.
	 */
	private int portWidth                                        = 0;
	/**
	 * First serdes lane of the port, set by determineActualSerdes and used by doRead for the
	 * deemphasis range.
	 */
	private int serdesBase                                       = 0;

	protected String fileName;

	private JSplitPane splitPane                                 = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
	private JPanel topPanel                                      = new JPanel();
	private JScrollPane topScrollPane                            = new JScrollPane();
	private JScrollPane bottomScrollPane                         = new JScrollPane();
	private JButton readButton                                   = new JButton("    Read    ");
	private JButton refreshLaneButton                            = new JButton("Refresh Lanes");
	private JButton saveAsTxtButton                              = new JButton("Save As Txt");
	private JPanel buttonPanel                                   = new JPanel();
	private JLabel portLabel                                     = new JLabel("Select a Port");
	private JComboBox<Integer> portComboBox                      = new JComboBox<Integer>();
	private JLabel laneLabel                                     = new JLabel("Lane Select");
	private JSpinner laneSpinner                                 = new JSpinner();
	private SpinnerNumberModel laneSpinnerModel;
	private Font font                                            = UIConstants.SERDES_EYE_FONT_2;
	private XTableColumnModel columnModel						 = new XTableColumnModel();
	private PecTxEqDataTableModel tableModel                     = new PecTxEqDataTableModel();
	private JTable txEqDataTable								 = new JTable(tableModel);
	private JCheckBox readAllCheckBox 							 = new JCheckBox("Read all lanes");
	private JCheckBox readTxSettingsCheckBox                     = new JCheckBox("Nearend/Farend TX settings (check to select farend)");
	private JCheckBox laneReversedCheckBox                       = new JCheckBox("Check if lane is reversed");

	/**
	 * True for both Capella families; station is then port/4 instead of port/8, and port 24 uses
	 * station 0 with its own status register offset.
	 */
	private boolean isCapella                                    = false;

	/**
	 * The combo listener is added after the layout is built, so it first runs when initializeForm
	 * adds ports.
	 */
	public PecTxEqDataForm() {
		initializeComponent();
		addActionListeners();
		portComboBox.addItemListener(portComboListener);
	}

	/**
	 * Binds the form to a device: records whether it is a Capella family, takes that family's
	 * station base addresses and offers the ports of its port map, then syncs the near/far-end
	 * checkbox from bit 24 of the selected port's station register.
	 */
	public void initializeForm(PdeDeviceProxy deviceProxy) {
		if (deviceProxy != null) {
			this.deviceProxy = deviceProxy;
			if (deviceProxy.getKey().getDeviceFamily().equals(PdeDeviceFamily.CapellaDeviceFamily) ||
				deviceProxy.getKey().getDeviceFamily().equals(PdeDeviceFamily.Capella2DeviceFamily)) {
				isCapella = true;
			} else {
				isCapella = false;
			}
			// Replaces the three default base addresses, so station indexes must stay within the
			// family's array.
			StationBaseAddresses = deviceProxy.getKey().getDeviceFamily().getStationBaseAddresses();
			try {
				// Port info comes from the device manager's remote device for this key and is
				// copied into a TreeMap so ports are offered in ascending order; a failure is only
				// logged.
				portInfoMap = new TreeMap<Integer, PdePortInfo>(PdeMgrFactory.getInstance().getDeviceManager().getDevice(deviceProxy.getKey(),PdeDeviceAccessMode.REMOTE).getPortInfoMap());
			} catch (DeviceProxyException e1) {
				Constants.LOGGER.log(Level.SEVERE,"RXEqForm Error",e1);
			}
			for (Integer i : portInfoMap.keySet()) {
				// Port 25 is not offered on Capella 2
				if ((deviceProxy.getKey().getDeviceFamily() == PdeDeviceFamily.Capella2DeviceFamily) && (i == 25)) {
					continue;
				}
				portComboBox.addItem(i);
			}
			// Adding the first item to an empty combo already selects it and runs
			// portComboListener; setSelectedIndex(0) makes the first port the selection either
			// way, and an empty list disables the combo.
			if (portComboBox.getItemCount() > 0) {
				portComboBox.setSelectedIndex(0);
			} else {
				portComboBox.setEnabled(false);
			}
		}
		txEqDataTable.clearSelection();

		// With no ports there is no register to read, so the checkbox keeps its state.
		if (portComboBox.getItemCount() < 1) return;
		long txEqOffset = PdeCommons.TRAINED_COEEFICIENT_STATUS_REG;
		long reg = 0;
		int portSel = (Integer)portComboBox.getSelectedItem();
		// Station from port number: port 13 is station 1 on other families and station 3 on
		// Capella.
		int stationSel = portSel/8;
		if (isCapella) {
			stationSel = portSel/4;
			// use new offset address for DLANE 24
			if (portSel == 24){
				stationSel = 0;
				txEqOffset = PdeCommons.C2_x1_TRAINED_COEEFICIENT_STATUS_REG;
			}
		}
		try {
			reg = deviceProxy.readMmapRegisterDirect(StationBaseAddresses[stationSel] + txEqOffset);
		} catch (PdeRegisterAccessException e) {
			Constants.LOGGER.log(Level.SEVERE,"MMap read error", e);
		} catch (RemoteException e) {
			Constants.LOGGER.log(Level.SEVERE, "MMap read error", e);
		} catch (DeviceProxyException e) {
			Constants.LOGGER.log(Level.SEVERE, "MMap read error", e);
		}
		// Bit 24 drives the checkbox: a register of 0x01000000 gives 1 and checks it. Changing the
		// checkbox fires its change listener, which writes the bit back.
		int value = (int)((reg & 0x01000000L) >>> 24);
		readTxSettingsCheckBox.setSelected((value == 1)? true: false);
	}

	/**
	 *	Initialize the content pane.
	 */
	private void initializeComponent() {

		portLabel.setFont(font);
		portComboBox.setFont(font);
		laneLabel.setFont(font);
		laneSpinner.setFont(font);
		readAllCheckBox.setFont(font);
		readTxSettingsCheckBox.setFont(font);
		laneReversedCheckBox.setFont(font);

		portLabel.setForeground(UIConstants.DIM_GRAY);
		laneLabel.setForeground(UIConstants.DIM_GRAY);
		readAllCheckBox.setForeground(UIConstants.DIM_GRAY);
		laneReversedCheckBox.setForeground(UIConstants.DIM_GRAY);
		readAllCheckBox.setBackground(UIConstants.WHITE);
		readTxSettingsCheckBox.setForeground(UIConstants.DIM_GRAY);
		readTxSettingsCheckBox.setBackground(UIConstants.WHITE);
		laneReversedCheckBox.setBackground(UIConstants.WHITE);

		// Lanes start at 0 to 15; setDisplaySettings later bounds the spinner to the port width.
		laneSpinnerModel = new SpinnerNumberModel(0, 0, 15, 1);

		laneSpinner.setModel(laneSpinnerModel);

		topPanel.setBackground(UIConstants.WHITE);
		Border roundedBorder = BorderFactory.createLineBorder(UIConstants.GRAY);
		topPanel.setBorder(BorderFactory.createTitledBorder(roundedBorder,"Select Parameters",TitledBorder.DEFAULT_JUSTIFICATION,TitledBorder.DEFAULT_POSITION,font));

		// Buttons are laid out here so buttonPanel is ready when it is added to topPanel below.
		initButtonPanel();

		JPanel panel = new JPanel();
		panel.setBackground(UIConstants.WHITE);

		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();

		panel.setLayout(gridbag);

		constraints.insets = new Insets(4,4,2,4);
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.BOTH;
		gridbag.setConstraints(this.portLabel,constraints);
		panel.add(this.portLabel);

		gridbag.setConstraints(this.portComboBox,constraints);
		panel.add(this.portComboBox);

		constraints.insets = new Insets(2,4,2,4);
		constraints.gridx = 0;
		constraints.gridy = 1;
		gridbag.setConstraints(this.laneLabel,constraints);
		panel.add(this.laneLabel);


		constraints.gridx = 1;
		gridbag.setConstraints(this.laneSpinner,constraints);
		laneSpinner.setPreferredSize(new Dimension(120, 25));
		panel.add(this.laneSpinner);

		constraints.gridx = 0;
		constraints.gridy = 2;
		constraints.gridwidth = 1;
		gridbag.setConstraints(this.readAllCheckBox,constraints);
		panel.add(this.readAllCheckBox);

		constraints.gridx = 0;
		constraints.gridy = 3;
		constraints.gridwidth = 2;
		gridbag.setConstraints(this.readTxSettingsCheckBox,constraints);
		panel.add(this.readTxSettingsCheckBox);

		constraints.gridx = 1;
		constraints.gridy = 2;
		constraints.gridwidth = 1;
		constraints.insets = new Insets(0, 25, 0, 0);

		GridBagLayout gridbag1 = new GridBagLayout();
		GridBagConstraints gbc1 = new GridBagConstraints();

		topPanel.setLayout(gridbag1);
		topPanel.setBackground(UIConstants.WHITE);

		gbc1.fill = GridBagConstraints.BOTH;
		gbc1.insets = new Insets(2, 4, 2, 40);
		gbc1.anchor = GridBagConstraints.WEST;
		gbc1.weightx = 0.00;
		gbc1.weighty = 1.00;
		gridbag1.setConstraints(panel,gbc1);
		topPanel.add(panel);

		gbc1.insets = new Insets(2,4,2,4);
		gbc1.gridx = 1;
		gbc1.weightx = 0.00;
		gridbag1.setConstraints(this.buttonPanel,gbc1);
		topPanel.add(this.buttonPanel);

		// An empty panel with weightx 1 takes the spare width, keeping the parameter and button
		// panels at the left.
		JPanel dummyPanel = new JPanel();
		dummyPanel.setBackground(UIConstants.WHITE);
		gbc1.insets = new Insets(2,4,2,4);
		gbc1.gridx = 2;
		gbc1.weightx = 1.00;
		gridbag1.setConstraints(dummyPanel,gbc1);
		topPanel.add(dummyPanel);

		this.topScrollPane.setViewportView(topPanel);

		this.splitPane.setTopComponent(topScrollPane);

		this.initTablePanel();

		this.splitPane.setBottomComponent(this.bottomScrollPane);
		// The divider at 120 pixels leaves the parameter area on top and the table below.
		this.splitPane.setDividerLocation(120);
		this.setLayout(new BorderLayout());
		this.add(this.splitPane,BorderLayout.CENTER);

	}

	/**
	 *	Create and initialize the button panel.
	 */
	private void initButtonPanel() {
		this.buttonPanel.setBackground(UIConstants.WHITE_SMOKE);
		this.buttonPanel.setBackground(UIConstants.WHITE);

		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();

		this.buttonPanel.setLayout(gridbag);

		this.readButton.setFont(this.font);
		this.saveAsTxtButton.setFont(this.font);
		this.refreshLaneButton.setFont(this.font);

		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new Insets(2,4,2,4);
		constraints.gridx = 0;
		constraints.gridy = 0;
		gridbag.setConstraints(this.readButton,constraints);
		this.buttonPanel.add(this.readButton);

		constraints.insets = new Insets(2,4,2,4);
		constraints.gridx = 1;
		gridbag.setConstraints(this.refreshLaneButton,constraints);
		this.buttonPanel.add(this.refreshLaneButton);

		constraints.insets = new Insets(2,4,2,4);
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.insets = new Insets(2,4,2,4);
		constraints.gridwidth = 1;
		constraints.gridheight = 1;
		constraints.gridx = 1;
		constraints.gridy = 1;
		gridbag.setConstraints(this.saveAsTxtButton,constraints);
		this.buttonPanel.add(this.saveAsTxtButton);



		((JSpinner.NumberEditor) this.laneSpinner.getEditor()).getTextField().setHorizontalAlignment(JTextField.LEFT);
	}

	/**
	 * Sets up the result table inside the bottom scroll pane with its fonts, colours, column model
	 * and renderers.
	 */
	private void initTablePanel(){

		// Populate the table with columns from the table model
		this.bottomScrollPane.setViewportView(this.txEqDataTable);
		this.txEqDataTable.setSelectionBackground(UIConstants.EEPROM_EDITOR_TABLE_SELECTION_BACKGROUND);
		this.bottomScrollPane.getViewport().setBackground(UIConstants.WHITE);
		// set height/width/fonts
		this.txEqDataTable.setRowHeight(20);
		this.txEqDataTable.setRowSelectionAllowed(true);
		this.txEqDataTable.getTableHeader().setReorderingAllowed(false);
		this.txEqDataTable.getTableHeader().setFont(UIConstants.TABLE_HEADER_FONT);
		this.txEqDataTable.getTableHeader().setPreferredSize(new Dimension(this.txEqDataTable.getTableHeader().getPreferredSize().width, 25));
		this.txEqDataTable.setFont(UIConstants.TABLE_CLEAN_FONT);
		this.txEqDataTable.setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);
		this.txEqDataTable.setGridColor(UIConstants.PALE_TURQUOISE);
		// Columns are created into the XTableColumnModel set here, which lets setDisplaySettings
		// hide and show them by model index later.
		this.txEqDataTable.setColumnModel(columnModel);
		this.txEqDataTable.createDefaultColumnsFromModel();
		TableColumn column = null;
		// Every column gets the lane-status header renderer and its preferred width from the table
		// model; only column 0, the port/lane label, gets the custom cell renderer.
		for (int col=0; col<this.tableModel.getColumnCount();col++) {
			column = this.txEqDataTable.getColumnModel().getColumn(col);
			column.setHeaderRenderer(new LaneStatusTableHeaderRenderer());
			column.setPreferredWidth(this.tableModel.getPreferredWidth(col));
			switch (col) {
			case 0:		column.setCellRenderer(new PecTxEqTableCellRenderer());
					break;
			default : break;
			}
		}
	}

	/**
	 * Runs for every item event without checking its state, so switching ports runs it for both
	 * the deselected and the selected event; each run works on the currently selected port.
	 */
	private ItemListener portComboListener = new ItemListener() {
		@Override
		public void itemStateChanged(ItemEvent e) {
			// The lane range is reset first; setDisplaySettings sets the real maximum once the
			// port width is known.
			laneSpinnerModel.setMaximum(0);
			laneSpinnerModel.setValue(0);
			long txEqOffset = PdeCommons.TRAINED_COEEFICIENT_STATUS_REG;
			int port = ((Integer)portComboBox.getSelectedItem()).intValue();
			int station = port/8;
			if (isCapella) {
				station = port/4;
				// use new offset address for DLANE 24
				if (port == 24){
					station = 0;
					txEqOffset = PdeCommons.C2_x1_TRAINED_COEEFICIENT_STATUS_REG;
				}
			}
			long reg = 0;
			try {
				reg = deviceProxy.readMmapRegisterDirect(StationBaseAddresses[station] + txEqOffset);
			} catch (PdeRegisterAccessException ex) {
				Constants.LOGGER.log(Level.SEVERE,"MMap read error", ex);
			} catch (RemoteException ex) {
				Constants.LOGGER.log(Level.SEVERE, "MMap read error", ex);
			} catch (DeviceProxyException ex) {
				Constants.LOGGER.log(Level.SEVERE, "MMap read error", ex);
			}
			int cvalue = (int)((reg & 0x01000000L) >>> 24);
			readTxSettingsCheckBox.setSelected((cvalue == 1)? true: false);

			int portConfigInt = 0;
			long value = 0;
			try {
				// Register 0x300 packs a 3-bit configuration code for each station.
				value = deviceProxy.readMmapRegisterDirect(0x300);
			} catch (PdeRegisterAccessException e1) {
				Constants.LOGGER.log(Level.SEVERE, "Exception in item state change listener", e1);
			} catch (RemoteException e1) {
				Constants.LOGGER.log(Level.SEVERE, "Exception in item state change listener", e1);
			} catch (DeviceProxyException e1) {
				Constants.LOGGER.log(Level.SEVERE, "Exception in item state change listener", e1);
			}
			// An all-ones read leaves portConfigInt 0; otherwise the station's 3-bit field is
			// taken. Stations 0 to 5 use shift station*3, so station 2 with 0x1C0 gives 7; any
			// other station uses shift 0.
			if (value != -1L) {
				int mask = 0x00000007;
				byte shift = 0;
				switch (station) {
				case 0:
					shift = 0;
					break;
				case 1:
					shift = 3;
					break;
				case 2:
					shift = 6;
					break;
				case 3:
					shift = 9;
					break;
				case 4:
					shift = 12;
					break;
				case 5:
					shift = 15;
					break;
				default:
					break;
				}
				portConfigInt = (int)(value & (mask << shift));
				portConfigInt = portConfigInt >>> shift;
			}
			// Lookup key of hex device id, hex configuration code and decimal station, e.g. device
			// id 255, code 2, station 1 gives "ff:2:1".
			String key = Integer.toHexString(deviceProxy.getKey().getPdeDevType().getDeviceId()) + ':' +
						 Long.toHexString(portConfigInt) +':' +
						 Integer.toString(station);
			portConfigArr = (PdePortConfigObj[]) PdeMgrFactory.getInstance().getPortCfgMgr().getObjectByKey(key);
			// portWidth changes only when an entry matches the port; otherwise the previous port's
			// width stays.
			for(int i =0;i<portConfigArr.length;i++) {
				if(portConfigArr[i].getPortNum() == port) {
					portWidth = portConfigArr[i].getWidth();
					break;
				}
			}
			// Runs after portWidth is set because it sizes the lane spinner from it; old rows are
			// cleared because they belong to the previous port.
			setDisplaySettings(port);
			tableModel.clearRows();
		}
	};

	/**
	 * Writes the checkbox state into bit 24 and keeps every other bit as read.
	 */
	private void writeReadTxSettingsBit(int stationSel, long txEqOffset){
		try {
			// Read-modify-write: reg 0x01000042 with the box cleared becomes 0x00000042, and reg
			// 0x00000042 with it checked becomes 0x01000042. A failed read skips the write.
			long reg = deviceProxy.readMmapRegisterDirect(StationBaseAddresses[stationSel] + txEqOffset);
			int value = (readTxSettingsCheckBox.isSelected())? 1: 0;
			value = value << 24;
			long mask = reg & 0x01000000L;
			reg &= ~mask;
			reg |= (value);
			deviceProxy.writeMmapRegister(StationBaseAddresses[stationSel] + txEqOffset, reg);
		} catch (PdeRegisterAccessException e) {
			Constants.LOGGER.log(Level.SEVERE,"MMap write error", e);
		} catch (RemoteException e) {
			Constants.LOGGER.log(Level.SEVERE,"MMap read error", e);
		} catch (DeviceProxyException e) {
			Constants.LOGGER.log(Level.SEVERE,"MMap read error", e);
		}
	}

	private void addActionListeners() {
		// Reading all lanes ignores the spinner, so it is disabled while the box is checked.
		this.readAllCheckBox.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent arg0) {
				laneSpinner.setEnabled(!readAllCheckBox.isSelected());
			}
		});

		// Runs on each change event of the checkbox model, including the setSelected calls that
		// sync it from hardware, and writes the current state to bit 24 of the selected port's
		// station register.
		readTxSettingsCheckBox.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent arg0) {
				long txEqOffset = PdeCommons.TRAINED_COEEFICIENT_STATUS_REG;
				int portSel = (Integer)portComboBox.getSelectedItem();
				int stationSel = portSel/8;
				if (isCapella) {
					stationSel = portSel/4;
					// use new offset address for DLANE 24
					if (portSel == 24){
						stationSel = 0;
						txEqOffset = PdeCommons.C2_x1_TRAINED_COEEFICIENT_STATUS_REG;
					}
				}
				writeReadTxSettingsBit(stationSel, txEqOffset);
			}
		});

		this.readButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				doRead();
			}
		});

		// Rebuilds the port info so link speed and width are current, then recomputes display
		// settings and reads again; a failed rebuild is logged and the proxy's map is still
		// copied.
		this.refreshLaneButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e){
				try {
					deviceProxy.buildPortInfo(true);
				} catch (RemoteException e1) {
					Constants.LOGGER.log(Level.WARNING,"Error building portInfo",e1);
				}
				portInfoMap = new TreeMap<Integer,PdePortInfo>(deviceProxy.getPortInfoMap());
				int port = (Integer)portComboBox.getSelectedItem();
				setDisplaySettings(port);
				doRead();

			}
		});

		this.saveAsTxtButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				PrintWriter out = null;
				if(saveFileDialog() == false)
					return;
				try {
					// The file is overwritten, not appended; if it cannot be opened the error is
					// reported and nothing is written.
					txtwriter = new FileWriter(fileName, false);
					out = new PrintWriter(txtwriter);
				}
				catch (Exception ex) {
					txtwriter = null;
					PdeLogHandler.logError(LoggerMode.BOTH, "PDE : Save Error", "Error in saving file : " + ex.getMessage(), ex);
					return;
				}
				// The header follows the link speed; its embedded newline plus println leaves a
				// blank line before the rows.
				if(linkSpeed == 3) {
					out.println("Tx Eq Data,Pre Cursor,Main Cursor,Post Cursor\n");
				} else {
					out.println("Tx Eq Data,Deemphasis\n");
				}
				for(int i = 0; i < txEqDataTable.getRowCount(); i++) {
					// At link speed 3 model column 1, deemphasis, is skipped and values are taken
					// by model index; otherwise the first two model columns are written. Values
					// are separated by a comma and two spaces, with none after the last.
					int count = (linkSpeed == 3)? columnModel.getColumnCount(false):2;
					for(int j = 0; j < count; j++) {
						if(linkSpeed == 3 && j == 1){
							continue;
						}
						out.print(tableModel.getValueAt(i, j));
						if (j != count - 1) {
							out.print(",  ");
						}
					}
					out.print("\n");
				}
				try {
					out.close();
					txtwriter.close();
				} catch (IOException e1) {
					Constants.LOGGER.log(Level.WARNING, "Error in closing OutputStream", e1);
				} //try-catch
			} //actionPerformed
		});
	}

	/**
	 * Returns true only when the user approved a name and either the file is new or replacing it
	 * was confirmed; fileName then holds the path to write.
	 */
	boolean saveFileDialog()
	{
		PdeFileChooser dlg = new PdeFileChooser();
		dlg.setAcceptAllFileFilterUsed(false);
		dlg.setFileFilter(new FileNameExtensionFilter("Txt File (*.txt)", "txt"));
		dlg.setDialogTitle("Save Tx Eq Data");
		int sel = dlg.showSaveDialog(null);
		if(sel == JFileChooser.APPROVE_OPTION) {
			File file = dlg.getSelectedFile();
			String[] filterExtensions = ((FileNameExtensionFilter)dlg.getFileFilter()).getExtensions();
			fileName = file.getPath();
			// The extension is added when the path does not end in "txt", so "report" becomes
			// "report.txt".
			if(!fileName.endsWith(filterExtensions[0])){
				fileName = fileName+"."+filterExtensions[0];
			}
			file = new File(fileName);
			if(file.exists())
			{
				int overwrite=JOptionPane.showConfirmDialog(PecFormManager.getMgr().getMainApplicationForm(), "File "+ file.getAbsolutePath() +" already exists.\nDo you wish to replace it?", "Save As", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				// Only the YES option goes on; declining or closing the dialog cancels the save.
				if(overwrite!=JOptionPane.YES_OPTION)
				{
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Decides from the port's negotiated width and link speed which table columns show and whether
	 * the table is enabled, then bounds the lane spinner by portWidth.
	 */
	private void setDisplaySettings(int port){
		long negoLinkWidth = 0;
		try {
			// Each port has a 0x1000 register block; offset 0x78 holds the negotiated width in
			// bits 20 to 25, so port 2 reads 0x2078 and 0x00400000 gives 4 lanes.
			negoLinkWidth = deviceProxy.readMmapRegisterDirect(port*0x1000+0x78);
		} catch (PdeRegisterAccessException e) {
			Constants.LOGGER.log(Level.WARNING,"MMap read error",e);
		} catch (RemoteException e) {
			Constants.LOGGER.log(Level.WARNING,"MMap read error",e);
		} catch (DeviceProxyException e) {
			Constants.LOGGER.log(Level.WARNING,"MMap read error",e);
		}
		negoLinkWidth = (negoLinkWidth & 0x03f00000) >>> 20;
		numUp = (int)negoLinkWidth;
		// With no lanes up, or a failed read that leaves 0, the port's maximum link speed is used
		// instead of its current one.
		if(numUp == 0) {
			linkSpeed = portInfoMap.get(port).getMaxLinkSpeed();
		} else {
			linkSpeed = portInfoMap.get(port).getLinkSpeed();
		}
		// Speed 3 shows the three coefficient columns and hides deemphasis; other speeds disable
		// the table and leave column visibility as it was.
		if(linkSpeed == 3) {
			txEqDataTable.setEnabled(true);
			TableColumn column = columnModel.getColumnByModelIndex(2);
			columnModel.setColumnVisible(column, true);
			column = columnModel.getColumnByModelIndex(3);
			columnModel.setColumnVisible(column, true);
			column = columnModel.getColumnByModelIndex(4);
			columnModel.setColumnVisible(column, true);
			column = columnModel.getColumnByModelIndex(1);
			columnModel.setColumnVisible(column, false);
		} else {
			txEqDataTable.setEnabled(false);
		}
		// Lane choices run 0 to portWidth-1, e.g. 0 to 3 for a four-lane port.
		laneSpinnerModel.setMaximum(portWidth-1);
		laneSpinnerModel.setMinimum(0);
		laneSpinnerModel.setValue(0);
	}

	/**
	 * Maps a lane index of the port to a serdes number from the configuration's lanes text: for
	 * "8-15" lane 3 gives 11, while a single value such as "24" is returned for every lane.
	 * Capella 2 port 24 always maps to 0 and leaves serdesBase unchanged.
	 */
	private int determineActualSerdes(int tmpSerdesSel, int tmpPortSel) {
		int actual = tmpSerdesSel;
		PdePortConfigObj obj = null;

		if ((deviceProxy.getKey().getDeviceFamily() == PdeDeviceFamily.Capella2DeviceFamily) && (tmpPortSel == 24)) {
			return 0;
		}

		// portConfigArr must hold an entry for this port, as set by portComboListener.
		for (int i = 0; i < portConfigArr.length; i++) {
			if (portConfigArr[i].getPortNum() == tmpPortSel) {
				obj = portConfigArr[i];
				break;
			}
		}

		String [] lanes = obj.getLanes().split("-");
		this.serdesBase = Integer.parseInt(lanes[0]);
		if (lanes.length == 2) {
			actual = tmpSerdesSel + this.serdesBase;
		} else {
			actual = this.serdesBase;
		}

		return actual;
	}

	/**
	 * Fills the table with one row per requested lane of the selected port, using the station and
	 * offset rules shared with the other register accesses.
	 */
	private void doRead(){
		this.tableModel.clearRows();
		long txEqOffset 	= PdeCommons.TRAINED_COEEFICIENT_STATUS_REG;
		int minIndex 		= 0;
		int maxIndex 		= 0;
		int serdesSel		= 0;
		int portSel 		= (Integer)portComboBox.getSelectedItem();
		int stationSel 		= portSel/8;
		if(this.isCapella) {
			stationSel 		= portSel/4;
			// Use new Tx Eq offset address for DLANE 24
			if (portSel == 24){
				stationSel 	= 0;
				txEqOffset 	= PdeCommons.C2_x1_TRAINED_COEEFICIENT_STATUS_REG;
			}
		}
		boolean runAll = readAllCheckBox.isSelected();

		// Rows are cleared before this check, so at other speeds the table ends empty.
		if(this.linkSpeed != 3){
			PdeLogHandler.log(Level.INFO, LoggerMode.UI, "This feature is supported only for GEN 3 link speed." );
			return;
		}

		// All lanes means 0 to the spinner maximum, portWidth-1; otherwise only the chosen lane is
		// read.
		if(runAll) {
			minIndex = 0;
			maxIndex = (Integer)laneSpinnerModel.getMaximum();
		} else {
			minIndex = (Integer)laneSpinnerModel.getValue();
			maxIndex = minIndex;
		}
		// Register setup runs once before the lane loop.
		PecEqDataMainTab.initializeRegisters(this.deviceProxy);

		for(int j = minIndex; j <= maxIndex; j++){

			serdesSel = determineActualSerdes(j, portSel);

			try {
				// readTxEqData logs its own access errors, so a failed lane still gets a row built
				// from txEqData.
				readTxEqData(serdesSel,stationSel,txEqOffset);
			} catch (RemoteException re) {
				PdeLogHandler.logError(LoggerMode.BOTH, "PDE Error", "Error in reading TxEq Data. Unable to connect to server", re);
			} catch (PdeRegisterAccessException prae) {
				PdeLogHandler.logError(LoggerMode.BOTH, "PDE Error", "Error in reading TxEq Data : " + prae.getMessage(), prae);
			} catch (DeviceProxyException dpe) {
				PdeLogHandler.logError(LoggerMode.BOTH, "PDE Error", "Error in reading TxEq Data : " + dpe.getMessage(), dpe);
			}
			String[] data = new String[5];
			data[0] = "Port: " + Integer.valueOf(portSel).toString() + " Lane: " + j;

			// Lanes beyond the negotiated width show a dash for the deemphasis setting.
			String deemphasis = "-";
			// With serdesBase 8 and numUp 4, serdes 8 to 11 show a value and 12 to 15 a dash; bit
			// 0 of the first coefficient picks 3.5dB when set, else 6dB.
			if (serdesSel <= (this.serdesBase+this.numUp-1)) {
				deemphasis = ((txEqData[0]&1) == 1) ? "3.5dB" : "6dB";
			}

			// Left-pads to eight characters with zeros: "6dB" becomes "000006dB" and "-" becomes
			// "0000000-".
			data[1] = "00000000".substring(0, 8 - deemphasis.length()) + deemphasis;
			// Columns 2 to 4 hold the three decoded fields in decimal.
			data[2] = String.format("%d", txEqData[0]);
			data[3] = String.format("%d", txEqData[1]);
			data[4] = String.format("%d", txEqData[2]);
			this.tableModel.addData(data);
		}
		this.txEqDataTable.clearSelection();
	}

	/**
	 * Selects the lane by writing its number into the top bits of the station's status register,
	 * then reads the register again so the low fields belong to that lane. Errors are logged here,
	 * not thrown, and the fields are decoded from whatever reg holds then, zero if the first read
	 * failed.
	 */
	private void  readTxEqData(int lane, int stn, long txEqOffset) throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
		long reg = 0;
    	try {
			reg = deviceProxy.readMmapRegisterDirect(StationBaseAddresses[stn] + txEqOffset);
			// Lane 3 puts 0x30000000 in the lane-select bits, while bits below 28 keep their read
			// value.
			reg = updateRegisterValue(lane << 28, 0xf0000000, reg);
            deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + txEqOffset, reg);
            reg = deviceProxy.readMmapRegisterDirect(StationBaseAddresses[stn] + txEqOffset);
        } catch (PdeRegisterAccessException prae) {
			PdeLogHandler.logError(LoggerMode.BOTH, "PDE Error", "Error in reading TxEq Data : " + prae.getMessage(), prae);
		} catch (RemoteException re) {
			PdeLogHandler.logError(LoggerMode.BOTH, "PDE Error", "Error in reading TxEq Data. Unable to connect to server", re);
		} catch (DeviceProxyException dpe) {
			PdeLogHandler.logError(LoggerMode.BOTH, "PDE Error", "Error in reading TxEq Data : " + dpe.getMessage(), dpe);
		}
		// Three 6-bit fields at bits 0, 8 and 16: reg 0x00122A05 gives 5, 42 and 18.
		txEqData[0] = (reg & 63);
		txEqData[1] = (reg >>> 8) & 63;
		txEqData[2] = (reg >>> 16) & 63;
		Constants.LOGGER.info("REG: " + reg);
		Constants.LOGGER.info("TX EQ DATA 0: " + txEqData[0]);
		Constants.LOGGER.info("TX EQ DATA 1: " + txEqData[1]);
		Constants.LOGGER.info("TX EQ DATA 2: " + txEqData[2]);
    }

	/**
	 * Clears the bits of reg covered by basemask and ORs in value, which is not masked: with a
	 * mask of bits 28 to 31, reg 0x1234ABCD and value 0x30000000 give 0x3234ABCD.
	 */
	private long updateRegisterValue(long value, long basemask, long reg) {
		long mask = reg & basemask;
		reg &= ~mask;
		reg |= (value);
		return reg;
	}
}
