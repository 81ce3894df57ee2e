/*
 * Reads the receive-equalization settings of a device's serdes lanes through memory-mapped and AHB
 * register accesses, shows them in a table with optional comparator offsets, and exports the table
 * as comma-separated text. initializeForm must run first to store the proxy, family flags, station
 * base addresses, per-station pipe reversal flags and port list. Selecting a port runs
 * modifyPortWidth, which refreshes portConfigArr and the lane range. Read repeats that per port,
 * maps lanes to serdes with determineActualSerdes, fills the shared edfeData, cdfeData and cmpData
 * arrays, and adds one header row plus seven value rows per lane.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import pde.Constants;
import pde.UIConstants;
import pde.controls.PecScoutSerdesEyeForm.AHB_BANKS;
import pde.controls.model.PecRxEqDataTableModel;
import pde.controls.model.XTableColumnModel;
import pde.controls.renderer.LaneStatusTableHeaderRenderer;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeDevice.PdeDeviceAccessMode;
import pde.device.lib.PdeDevice.PdeDeviceFamily;
import pde.device.lib.PdeDeviceProxy;
import pde.device.lib.PdePortInfo;
import pde.manager.PdeMgrFactory;
import pde.manager.PdePortConfigObj;
import pde.utilities.PdeCommons;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeRegisterAccessException;

/**
 * Implementation of the form for displaying the Rx Eq settings.
 *
 */

public class PecRxEqStatusForm extends PecUserControlBase {

	private static final long serialVersionUID = 1L;

	//all access base addresses for all stations,
	//not sure how to do this in a more device independent way
	private long StationBaseAddresses[] = { 0x0000L, 0x8000L, 0x10000L };

	//variables for UI/data control
	private boolean displayCmpOffsets = false;
	/**
	 * Only seeds the initial state of the read-all-lanes check box; after that the check box
	 * itself is consulted.
	 */
	private boolean readAllLanes = true;
	/**
	 * Station count from the proxy, or the number of base addresses when the proxy reports zero;
	 * it sizes pipeReversalFlags.
	 */
	private int numStations = 0;
	/**
	 * Last decoded 3-bit port configuration field from register 0x300; it keeps its previous value
	 * when that register reads back as all ones.
	 */
	private int portConfigInt = 0;
	/**
	 * Ports of the device keyed by port number; a TreeMap, so the drop-down and the read-all-ports
	 * loop run in ascending port order.
	 */
	private TreeMap<Integer, PdePortInfo> portInfoMap;
	/**
	 * Port configurations of the station last handled by modifyPortWidth. determineActualSerdes
	 * searches it, so it must be refreshed for a port before that port's lanes are mapped.
	 */
	private PdePortConfigObj[] portConfigArr = new PdePortConfigObj[0];
	/**
	 * Ports to read in one Read click, cleared and rebuilt on each click.
	 */
	private List<Integer> portList = new ArrayList<Integer>();
	
	//storage for field data
	private String[] rxeqStrings = { "BOOST", "ATT", "DFE1", "DFE2", "DFE3", "DFE4", "DFE5" };
	/**
	 * EDFE values of the lane being read, one per entry of rxeqStrings and in the same order:
	 * boost, attenuation, DFE1 to DFE5.
	 */
	private long[] edfeData = new long[7];
	/**
	 * CDFE values in the same seven-row order; filled only for Capella2 and zero otherwise.
	 */
	private long[] cdfeData = new long[7];
	/**
	 * Labels for the comparator label column; there are six, so the seventh value row of a lane
	 * carries no comparator data.
	 */
	private String[] cmpStrings = {"CMP Offset", "DFE1 Offset", "DFE2 Offset", "DFE3 Offset", "DFE4 Offset", "DFE5 Offset"  };
	/**
	 * Offsets of comparators 0 to 3, each in cmpStrings order, shown in table columns 4 to 7.
	 */
	private long[] cmpData0 = new long[6];
	private long[] cmpData1 = new long[6];
	private long[] cmpData2 = new long[6];
	private long[] cmpData3 = new long[6];
	
	//devicProxy indicates Remote Access to a device Server
	private PdeDeviceProxy deviceProxy;
	/**
	 * Writer for the export file, opened and closed within one Save As Txt click.
	 */
	private FileWriter txtwriter = null;
	/**
	 * Path chosen in saveFileDialog, with the txt extension already appended.
	 */
	private String fileName = "";
	
	//components
	private JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
	
	private JPanel topPanel = new JPanel();
		private JScrollPane topScrollPane = new JScrollPane();
		private JScrollPane bottomScrollPane = new JScrollPane();
	
		private JButton readButton = new JButton("   Read   ");
		private JButton saveAsTxtButton = new JButton("Save As Txt");
		private JPanel buttonPanel = new JPanel(); 
	
	private JLabel portLabel = new JLabel("Select a Port");
		private JComboBox<Integer> portComboBox = new JComboBox<Integer>();
	
	private JLabel laneLabel = new JLabel("Lane Select");
		private JSpinner laneSpinner = new JSpinner();
		private SpinnerNumberModel laneSpinnerModel;
	
	//fonts
	private Font font = UIConstants.SERDES_EYE_FONT_2;
	
	private XTableColumnModel columnModel = new XTableColumnModel();
	private PecRxEqDataTableModel tableModel = new PecRxEqDataTableModel();
	
		private JCheckBox pipeReversalCheckBox = new JCheckBox("Pipe reversal enabled");
	
		/**
		 * The renderer styles rows by their position within the fixed block of eight rows per
		 * lane.
		 */
		private JTable rxEqDataTable = new JTable(tableModel) {
			@Override
			public Component prepareRenderer(TableCellRenderer renderer,
					int rowIndex, int vColIndex) {
				// every 8th row is the port/lane header row
				Component c = super.prepareRenderer(renderer, rowIndex, vColIndex);
				// Header rows get the highlight colours unless selected, so the selection colour
				// still shows on them; row 8, the header of the second lane, matches because 8 % 8
				// == 0.
				if (rowIndex % 8 == 0 && !isCellSelected(rowIndex, vColIndex)) {
					c.setFont(UIConstants.TABLE_MODIFIED_FONT);
					c.setBackground(UIConstants.ALICE_BLUE);
					c.setForeground(UIConstants.DARK_BLUE);
				} else {
					c.setBackground(getBackground());
					c.setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);
				}
				return c;
			}
		};


	private JCheckBox displayCmpCheckBox = new JCheckBox("Display Comparator Offsets");
		private JCheckBox readAllLanesCheckBox = new JCheckBox("Read all lanes");
		private JCheckBox readAllPortsCheckBox = new JCheckBox("Read all ports");
	/**
	 * True for both Capella and Capella2. It selects four ports per station, the AHB lane-select
	 * path and the special handling of port 24.
	 */
	private boolean isCapella = false;
	/**
	 * Mirrors the pipe reversal check box as last clicked by the user.
	 */
	private boolean islaneReversed = false;
	/**
	 * One flag per station, initialised from bit 30 of each station's physical layer function
	 * control register and updated by user clicks.
	 */
	private boolean[] pipeReversalFlags;
	
	/**
	 * Offset of that register within a station's address block.
	 */
	final long PHYSICAL_LAYER_FUNCTION_CONTROL_ADDR = 0x220;
	/**
	 * Bit 23 of an AHB command word marks a write; reads carry no flag bit, so ahbRdFlag is zero
	 * and marks intent only.
	 */
	final long ahbWrFlag = 0x00800000L;
	final long ahbRdFlag = 0x00000000L;
	
	/**
	 * The port listener runs modifyPortWidth, which needs the device fields that only
	 * initializeForm sets.
	 */
	public PecRxEqStatusForm() {
		initializeComponent();
		addActionListeners();
		portComboBox.addItemListener(portComboListener);
	}

	/**
	 * Binds the form to a device. The family flags, station count, base addresses and pipe
	 * reversal flags are set before ports are added, because adding the first port to an empty
	 * combo box selects it and fires portComboListener, which runs modifyPortWidth against those
	 * fields.
	 */
	public void initializeForm(PdeDeviceProxy proxy) {
		if(proxy != null) {			//get proper information from devProxy
			deviceProxy = proxy;
			isCapella = proxy.getKey().getDeviceFamily().equals(PdeDeviceFamily.CapellaDeviceFamily)  || 
					    proxy.getKey().getDeviceFamily().equals(PdeDeviceFamily.Capella2DeviceFamily);
			numStations = proxy.getNumStations();			//number of stations
			StationBaseAddresses = proxy.getKey().getDeviceFamily().getStationBaseAddresses();
			// When the proxy reports zero stations, the count falls back to the number of base
			// addresses: three addresses give three stations.
			if(numStations == 0)
				numStations = StationBaseAddresses.length;
			// Must follow the base address assignment above, since the flags are read at those
			// addresses.
			setPipeReversalFlags();
			try {
				// Copies the device manager's port map into a TreeMap for sorted order; a
				// DeviceProxyException is only logged.
				portInfoMap = new TreeMap<Integer, PdePortInfo>(
						PdeMgrFactory.getInstance().getDeviceManager().getDevice(proxy.getKey(), PdeDeviceAccessMode.REMOTE).getPortInfoMap()
						);			
			} catch (DeviceProxyException e1) {
				Constants.LOGGER.log(Level.SEVERE, "RXEqForm Error", e1);
			}
			for(Integer i : portInfoMap.keySet()) { 				
				// On Capella2, port 25 is left out of the drop-down; it remains in portInfoMap.
				if((proxy.getKey().getDeviceFamily() == PdeDeviceFamily.Capella2DeviceFamily)  && (i == 25)) {
					continue;
				} else {
					portComboBox.addItem(i);      //adds port number to dropdown

				}
			}
	
			// Selects the lowest port number.
			portComboBox.setSelectedIndex(0);
		}
		//the CDFE column is only shown for Capella2, the only family whose CDFE values are read
		boolean isCapella2 = proxy.getKey().getDeviceFamily() == PdeDeviceFamily.Capella2DeviceFamily;
		TableColumn column = columnModel.getColumnByModelIndex(2);
		columnModel.setColumnVisible(column, isCapella2);
		rxEqDataTable.clearSelection();	
	}
	
	/**
	 * Reads one register per station and stores bit 30 as that station's pipe reversal flag. If a
	 * read throws, reg keeps the previous station's value, or zero for the first, so that station
	 * takes the previous flag.
	 */
	private void setPipeReversalFlags() {
		pipeReversalFlags = new boolean[numStations];
		long reg = 0;
		for(int station = 0; station < numStations; station++) {
			 try {
				reg = deviceProxy.readMmapRegisterDirect(StationBaseAddresses[station] + PHYSICAL_LAYER_FUNCTION_CONTROL_ADDR);
			 } catch (PdeRegisterAccessException e) {
				 Constants.LOGGER.log(Level.SEVERE, "MMap read error", e);
			 } catch (RemoteException e) {
				 Constants.LOGGER.log(Level.SEVERE, "MMap read error", e);
			 } catch (DeviceProxyException e) {
				 Constants.LOGGER.log(Level.SEVERE, "MMap read error", e);
			 }
			// For example, 0x40000001 masks to 0x40000000 and shifts to 1, so the flag is true;
			// any value with bit 30 clear gives false.
			final int value = (int) ((reg & 0x40000000) >>> 30);
			pipeReversalFlags[station] = (value == 1) ? true : false;
		}
	}
	
	/**
	 * Lays out a top scroll pane holding the selector panel, the check box panel, a stretching
	 * spacer and the button row, and a bottom scroll pane holding the table, split vertically.
	 */
	private void initializeComponent() {
		portLabel.setFont(font);
			portComboBox.setFont(font);
		laneLabel.setFont(font);
			laneSpinner.setFont(font);
		readAllLanesCheckBox.setFont(font);
		readAllPortsCheckBox.setFont(font);
		pipeReversalCheckBox.setFont(font);
		displayCmpCheckBox.setFont(font);
	
		portLabel.setForeground(UIConstants.DIM_GRAY);
		laneLabel.setForeground(UIConstants.DIM_GRAY);
		readAllLanesCheckBox.setForeground(UIConstants.DIM_GRAY);
		readAllPortsCheckBox.setForeground(UIConstants.DIM_GRAY);
		pipeReversalCheckBox.setForeground(UIConstants.DIM_GRAY);
		displayCmpCheckBox.setForeground(UIConstants.DIM_GRAY);
		readAllLanesCheckBox.setBackground(UIConstants.WHITE);
		readAllPortsCheckBox.setBackground(UIConstants.WHITE);
		pipeReversalCheckBox.setBackground(UIConstants.WHITE);
		displayCmpCheckBox.setBackground(UIConstants.WHITE);

		readAllLanesCheckBox.setSelected(readAllLanes);
		// Lanes 0 to 15 until a port is selected; modifyPortWidth then narrows the maximum to the
		// port width minus one.
		laneSpinnerModel = new SpinnerNumberModel(0, 0, 15, 1);
		laneSpinner.setModel(laneSpinnerModel);
		// Read-all-lanes starts ticked, so the spinner starts disabled.
		laneSpinner.setEnabled(!readAllLanesCheckBox.isSelected());
		
		topPanel.setBackground(UIConstants.WHITE);
		Border roundedBorder = BorderFactory.createLineBorder(UIConstants.GRAY);
		topPanel.setBorder(BorderFactory.createTitledBorder(roundedBorder, "Select Parameters", TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, font));
		
		
		initButtonPanel();
		//port and lane selectors panel and layout
		JPanel panel = new JPanel();
		panel.setBackground(UIConstants.WHITE);
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		panel.setLayout(gridbag);
		constraints.insets = new Insets(4, 4, 2, 4);
		constraints.anchor = GridBagConstraints.LINE_START;
		constraints.fill = GridBagConstraints.BOTH;

		gridbag.setConstraints(portLabel, constraints);
		panel.add(portLabel);
		gridbag.setConstraints(portComboBox, constraints);
		constraints.gridx = 1;
		panel.add(portComboBox);

		constraints.insets = new Insets(2, 4, 2, 4);
		constraints.gridx = 0;
		constraints.gridy = 1;
		gridbag.setConstraints(laneLabel, constraints);
		panel.add(laneLabel);
		constraints.gridx = 1;
		gridbag.setConstraints(laneSpinner, constraints);
		laneSpinner.setPreferredSize(new Dimension(120, 25));
		panel.add(laneSpinner);
		
		//check box layout 
		JPanel checkBoxPanel = new JPanel();
		checkBoxPanel.setBackground(UIConstants.WHITE);
		gridbag = new GridBagLayout();
		constraints = new GridBagConstraints();
		checkBoxPanel.setLayout(gridbag);
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.insets = new Insets(2, 4, 2, 4);
		constraints.anchor = GridBagConstraints.FIRST_LINE_START;
		gridbag.setConstraints(displayCmpCheckBox, constraints);
		checkBoxPanel.add(displayCmpCheckBox);
		constraints.gridx = 1;
		constraints.insets = new Insets(0, 25, 0, 0);
		gridbag.setConstraints(readAllPortsCheckBox, constraints);
		checkBoxPanel.add(readAllPortsCheckBox);
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.insets = new Insets(2, 4, 2, 4);
		gridbag.setConstraints(pipeReversalCheckBox, constraints);
		checkBoxPanel.add(pipeReversalCheckBox);
		constraints.gridx = 1;
		constraints.insets = new Insets(0, 25, 0, 0);
		gridbag.setConstraints(readAllLanesCheckBox, constraints);
		checkBoxPanel.add(readAllLanesCheckBox);
		
		
		//create a container for components
		GridBagLayout gridbag1 = new GridBagLayout();
		GridBagConstraints gbc1 = new GridBagConstraints();
		topPanel.setLayout(gridbag1);
		topPanel.setBackground(UIConstants.WHITE);

		gbc1.fill = GridBagConstraints.BOTH;
		//portLabel/portComboBox
		gbc1.insets = new Insets(2, 4, 2, 40);
		gbc1.anchor = GridBagConstraints.LINE_START;
		gbc1.weightx = 0.0D;
		gbc1.weighty = 1.0D;
		gridbag1.setConstraints(panel, gbc1);
		topPanel.add(panel);

		//check box
		gbc1.insets = new Insets(2, 4, 2, 4);
		gbc1.gridx = 1;
		gbc1.weightx = 0.0D;
		gridbag1.setConstraints(checkBoxPanel, gbc1);
		topPanel.add(checkBoxPanel);
		
		//buffer panel
		JPanel dummyPanel = new JPanel();
		dummyPanel.setBackground(UIConstants.WHITE);
		gbc1.insets = new Insets(2, 4, 2, 4);
		gbc1.gridx = 2;
		// Only this spacer has weight in the first row, so it takes the extra width and the two
		// panels keep their preferred widths on the left.
		gbc1.weightx = 1.0D;
		gridbag1.setConstraints(dummyPanel, gbc1);
		topPanel.add(dummyPanel);

		//buttonPanel
		gbc1.insets = new Insets(2, 4, 2, 4);
		gbc1.gridx = 0;
		gbc1.gridy = 1;
		gbc1.weightx = 1.0D;
		// The button row spans all three columns of the row above.
		gbc1.gridwidth = 3;
		gridbag1.setConstraints(buttonPanel, gbc1);
		topPanel.add(buttonPanel);
		
		topScrollPane.setViewportView(topPanel);
		splitPane.setTopComponent(topScrollPane);
		
		initTablePanel();
		splitPane.setBottomComponent(bottomScrollPane);
		// Gives 120 pixels to the parameter area.
		splitPane.setDividerLocation(120);

		this.setLayout(new BorderLayout());
		this.add(splitPane, BorderLayout.CENTER);
        ((JSpinner.NumberEditor) laneSpinner.getEditor()).getTextField().setHorizontalAlignment(SwingConstants.LEFT);
    }//end initializeComponent
	
	private void initButtonPanel() {
		buttonPanel.setBackground(UIConstants.WHITE);
		buttonPanel.setLayout(new FlowLayout());
		readButton.setFont(font);
		saveAsTxtButton.setFont(font);
		buttonPanel.add(readButton);
		buttonPanel.add(saveAsTxtButton);
	}//end initButtonPanel
	
	/**
	 * Table model columns as filled by the Read listener: 0 row label, 1 EDFE value, 2 CDFE value,
	 * 3 comparator row label, 4 to 7 comparators 0 to 3.
	 */
	private void initTablePanel() {
		bottomScrollPane.setViewportView(rxEqDataTable);
		rxEqDataTable.setSelectionBackground(UIConstants.EEPROM_EDITOR_TABLE_SELECTION_BACKGROUND);
		bottomScrollPane.getViewport().setBackground(UIConstants.WHITE);
		rxEqDataTable.setRowHeight(20);
		rxEqDataTable.setRowSelectionAllowed(true);
		rxEqDataTable.getTableHeader().setReorderingAllowed(false);
		rxEqDataTable.getTableHeader().setFont(UIConstants.TABLE_HEADER_FONT);
		rxEqDataTable.getTableHeader().setPreferredSize(
				new Dimension(rxEqDataTable.getTableHeader()
						.getPreferredSize().width, 25));
		rxEqDataTable.setFont(UIConstants.TABLE_CLEAN_FONT);
		rxEqDataTable
				.setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);
		rxEqDataTable.setGridColor(UIConstants.PALE_TURQUOISE);
		rxEqDataTable.setColumnModel(columnModel);
		// Must follow setColumnModel so the columns are created in columnModel, which
		// getColumnByModelIndex then searches.
		rxEqDataTable.createDefaultColumnsFromModel();
		TableColumn column = null;
		
		for (int col = 0; col < tableModel.getColumnCount(); col++) {
			column = columnModel.getColumnByModelIndex(col);
			column.setHeaderRenderer(new LaneStatusTableHeaderRenderer());
			column.setPreferredWidth(tableModel.getPreferredWidth(col));
			// default visibility
			switch (col) {
			// Columns 2 to 7 start hidden; these cases fall through to the same call.
			case 2: // CDFE column, shown again in initializeForm for Capella2
			case 3: // hide if not displaying CMP
			case 4: // hide if not displaying CMP
			case 5: // hide if not displaying CMP
			case 6: // hide if not displaying CMP
			case 7: // hide if not displaying CMP
				columnModel.setColumnVisible(column, false);
			}
		}
	}//end creation of initTablePanel

	/**
	 * Sets the lane range and the pipe reversal display for a port. Stations hold eight ports, or
	 * four on Capella families, so port 13 is in station 1 normally and in station 3 on Capella.
	 * Capella port 24 is treated as a one-lane port of station 0 and returns before any register
	 * read, so portConfigArr and the pipe reversal check box keep the values of the previously
	 * handled port.
	 */
	private void modifyPortWidth(int portPassed) {
		int portWidth = 0,
			port = portPassed,
			station = (int)Math.floor(port/8); //8 ports per station
		if(isCapella) 
		{
			station = (int) Math.floor(port/4);
			if(portPassed == 24) {
				station = 0;
				portWidth = 1;
				// A width of 1 gives a lane range of 0 to 0.
				laneSpinnerModel.setMaximum(portWidth-1);
				laneSpinnerModel.setMinimum(0);
				return;
			}
		}
		long value = 0;
		try {
			 // Register 0x300 is read without a station base and holds a 3-bit configuration field
			 // per station. On an exception, value stays 0 and decodes to configuration 0.
			 value = deviceProxy.readMmapRegisterDirect(0x300L); 
		} catch (PdeRegisterAccessException e1) {
			Constants.LOGGER.log(Level.SEVERE, "RXEqForm Error", e1);
		} catch (RemoteException e1) {
			Constants.LOGGER.log(Level.SEVERE, "RXEqForm Error", e1);
		} catch (DeviceProxyException e1) {
			Constants.LOGGER.log(Level.SEVERE, "RXEqForm Error", e1);
		}
		// A read of all ones leaves portConfigInt at its previous value.
		if(value != 0xFFFFFFFFFFFFFFFFL) { 
			long mask = 7;
			long shift = 0;
			// Station n's field sits at bits 3n+2 to 3n. Stations above 5 fall to the default case
			// and use shift 0.
			switch(station) {
				case 0: shift = 0;
						break;
				case 1: shift = 3;
						break;
				case 2: shift = 6;
						break;
				case 3: shift = 9;
						break;
				case 4: shift = 12;
						break;
				case 5: shift = 15;
						break;
				default: break;
			}
			// For example, value 0x1A on station 1: mask 0x38 keeps 0x18, and shifting right by 3
			// gives configuration 3.
			portConfigInt = (int)(value  & (mask << shift));
			portConfigInt  = (portConfigInt >>> shift);
		}
		// The key joins the hexadecimal device id, the hexadecimal configuration and the decimal
		// station, so configuration 3 on station 1 ends in ":3:1". The port configuration manager
		// returns that station's port entries for it.
		String key = Integer.toHexString(deviceProxy.getKey().getPdeDevType().getDeviceId()) +":" + Long.toHexString(portConfigInt) + ":" + Integer.toString(station);
		portConfigArr = (PdePortConfigObj[])PdeMgrFactory.getInstance().getPortCfgMgr().getObjectByKey(key);
		
		// If the port is not listed, portWidth stays 0 and the lane maximum becomes -1. With
		// read-all-lanes, the Read loop then runs from 0 to -1 and reads no lanes for it.
		for(int i = 0; i < portConfigArr.length; i++) {
			if(portConfigArr[i].getPortNum() == port) {
				portWidth = portConfigArr[i].getWidth();
				break;
			}
		}
		
		// Shows the stored flag of this port's station. determineActualSerdes reads the check box,
		// so this sets the lane direction used for the port's reads.
		pipeReversalCheckBox.setSelected(pipeReversalFlags[station]);
		
		// A width of 4 gives lanes 0 to 3.
		laneSpinnerModel.setMaximum(portWidth-1);
		laneSpinnerModel.setMinimum(0);
	}//end modifyPortWidthValue
	
	/**
	 * JComboBox fires this for the deselected item and for the selected item, so it runs twice per
	 * change. getSelectedItem returns the new port both times.
	 */
	private ItemListener portComboListener = new ItemListener() {
		
		@Override
		public void itemStateChanged(ItemEvent e) {
			// Resets to lane 0, which lies in every port's range, before modifyPortWidth sets the
			// real maximum.
			laneSpinnerModel.setMaximum(0);
			laneSpinnerModel.setValue(0);
			int port = (int)portComboBox.getSelectedItem();
			modifyPortWidth(port);
			// The rows belong to the previous port, so they are cleared.
			tableModel.clearRows();
		}
	    };

	private void addActionListeners() {
		
		// Reading all ports implies reading all lanes, so the lane box follows this box, and the
		// spinner and port box are disabled while it is ticked.
		readAllPortsCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				portComboBox.setEnabled(!readAllPortsCheckBox.isSelected());
				readAllLanesCheckBox.setSelected(readAllPortsCheckBox.isSelected());
				laneSpinner.setEnabled(!readAllLanesCheckBox.isSelected());
			}
		});

		readAllLanesCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				laneSpinner.setEnabled(!readAllLanesCheckBox.isSelected());
				// Unticking read-all-lanes also unticks read-all-ports; ticking it leaves
				// read-all-ports unchanged.
				readAllPortsCheckBox.setSelected(readAllPortsCheckBox.isSelected() && readAllLanesCheckBox.isSelected());
				portComboBox.setEnabled(!readAllPortsCheckBox.isSelected());	
			}
		});

		// Clears the rows because rows already built lack comparator values, then shows or hides
		// columns 3 to 7 together. The flag set here decides at the next Read whether comparator
		// offsets are read.
		displayCmpCheckBox.addItemListener( new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent event) {
				tableModel.clearRows();
				displayCmpOffsets = displayCmpCheckBox.isSelected();
				TableColumn column = columnModel.getColumnByModelIndex(3);
				columnModel.setColumnVisible(column, displayCmpOffsets);
				column = columnModel.getColumnByModelIndex(4);
				columnModel.setColumnVisible(column, displayCmpOffsets);
				column = columnModel.getColumnByModelIndex(5);
				columnModel.setColumnVisible(column, displayCmpOffsets);
				column = columnModel.getColumnByModelIndex(6);
				columnModel.setColumnVisible(column, displayCmpOffsets);
				column = columnModel.getColumnByModelIndex(7);
				columnModel.setColumnVisible(column, displayCmpOffsets);
			}
		});
		
		pipeReversalCheckBox.addActionListener( new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent event) {
				islaneReversed = pipeReversalCheckBox.isSelected();
				int port = (int)portComboBox.getSelectedItem();
				// Station follows the same rule as modifyPortWidth: eight ports per station, or
				// four on Capella families.
				int stationSel = (int)Math.floor(port/8);
				if(isCapella) 
					stationSel = (int)Math.floor(port/4);
				// The pipe reversal choice is stored for the selected port's station, so it is
				// kept when switching to another port on the same station. Only a user click
				// stores it; modifyPortWidth showing another station's flag does not.
				pipeReversalFlags[stationSel] = islaneReversed;
				
			}
		});
		
		// Reads the selected port, or every port in portInfoMap, lane by lane and rebuilds the
		// table. A lane whose register reads fail is logged and still gets its rows, holding
		// whatever values were read.
		readButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				tableModel.clearRows();
				// AHB access register offset within a station; Capella port 24 switches it to the
				// management AHB register.
				long ahbOffset = PdeCommons.AHB_ACCESS_CONTROL_REG;
				int minIndex =0,
					maxIndex = 0,
					serdesSel = 0;
				boolean runAllPorts = readAllPortsCheckBox.isSelected();
				portList.clear();
				if(runAllPorts)
					portList.addAll(portInfoMap.keySet());
				else 
					portList.add((int)portComboBox.getSelectedItem());
				for(Integer port: portList) {
					int stationSel = (int)Math.floor(port/8);
					if(isCapella) {
						stationSel = (int)Math.floor(port/4);
						// Capella port 24 is read through station 0.
						if(port == 24) {
							stationSel = 0;
							ahbOffset = PdeCommons.C2_x1_MGMT_AHB_ACCESS_REG;
						}
					}
					Constants.LOGGER.info("#### port ->" + port + "     stn -> " + stationSel);
					// Must run before the lane range and serdes mapping below, because it
					// refreshes portConfigArr, the lane maximum and the pipe reversal check box
					// for this port.
					modifyPortWidth(port);
				
					boolean runAll = readAllLanesCheckBox.isSelected();
					
					if(runAll) {
						minIndex = 0;	
						// For all lanes, the range is 0 to the maximum set by modifyPortWidth,
						// such as 0 to 3 for a four-lane port; otherwise only the spinner value is
						// read.
						maxIndex =  (Integer)laneSpinnerModel.getMaximum();
					} else {
						minIndex = (int) laneSpinnerModel.getValue();	
						maxIndex = minIndex;
					}
	
					Constants.LOGGER.info("Min Index : " + minIndex);
					Constants.LOGGER.info("Max Index : " + maxIndex);
					
					PecEqDataMainTab.initializeRegisters(deviceProxy);
					for(int lane = minIndex; lane <= maxIndex; lane++) {
						// The lane within the port becomes a serdes index from 0 to 15, which is
						// split into a quad and a lane inside it: serdes 6 gives quad 1, lane 2.
						serdesSel = determineActualSerdes(lane, port); 
						int quadSel = (serdesSel / 4) % 4;
						int laneInQuad = serdesSel % 4;
						try {
							// Zeroed so that values a failing read never reaches show as 0 rather
							// than the previous lane's values.
							Arrays.fill(edfeData, 0L);
							Arrays.fill(cdfeData, 0L);
							// readRxEqData writes the quad select that readCmpOffsets later relies
							// on, so it runs first.
							readRxEqData(laneInQuad, quadSel, stationSel, ahbOffset);
							if (deviceProxy.getKey().getDeviceFamily()
									== PdeDeviceFamily.Capella2DeviceFamily) {
								readCdfeRxEqData(laneInQuad, quadSel, stationSel, ahbOffset);
							}
						} catch (RemoteException re) {
							PdeLogHandler.logError(
									PdeLogHandler.LoggerMode.BOTH,
									"PDE Error", "Unable to connect to server.", re);
						} catch (PdeRegisterAccessException prae) {
							PdeLogHandler.logError(
									PdeLogHandler.LoggerMode.BOTH, prae);						
						} catch (DeviceProxyException dpe) {
							PdeLogHandler.logError(
									PdeLogHandler.LoggerMode.BOTH, dpe);
						}
						// Header row of the eight-row block the renderer highlights, such as
						// "Port: 3 Lane: 0".
						addRow("Port: "+port+" Lane: "+lane, "", true);
						// i walks the seven EDFE entries. k counts the same rows and picks the
						// comparator label, so the seventh row gets no comparator cells.
						for (int i = 0, k = 0; i < edfeData.length; i++) {
							String[] data = new String[tableModel.getColumnCount()];
							data[0] = "    "+rxeqStrings[i];
							// DFE1 is a 7-bit value shown minus 64, and DFE2 to DFE5 are 6-bit
							// values shown minus 32: DFE1 raw 85 shows 21 and DFE2 raw 30 shows
							// -2. BOOST and ATT are shown raw. The label carries four leading
							// spaces, hence the trim for the exact match, while contains works
							// without it.
							if (data[0].trim().equals("DFE1")) {
								data[1] = (edfeData[i] - 64)+"";
							} else if (data[0].contains("DFE")) {
								data[1] = (edfeData[i] - 32)+"";
							} else {
								data[1] = String.format("%d", edfeData[i]);
							} 
							// Filled for every family; the column is hidden, and skipped on
							// export, unless the device is Capella2.
							data[2] = String.format("%d", cdfeData[i]);
							if (displayCmpOffsets) {
								try {
									// All four comparators are read on each of the seven rows of a
									// lane. If a read throws, the assignment is skipped and the
									// arrays keep the values read before.
									cmpData0 = readCmpOffsets(laneInQuad, quadSel, stationSel, 0, ahbOffset);
									cmpData1 = readCmpOffsets(laneInQuad, quadSel, stationSel, 1, ahbOffset);
									cmpData2 = readCmpOffsets(laneInQuad, quadSel, stationSel, 2, ahbOffset);
									cmpData3 = readCmpOffsets(laneInQuad, quadSel, stationSel, 3, ahbOffset);
								} catch (RemoteException re) {
									PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE Error", "Unable to connect to server.", re);
								} catch (PdeRegisterAccessException prae) {
									PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, prae);						
								} catch (DeviceProxyException dpe) {
									PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, dpe);
								}
								// Keeps the seventh row from indexing past the six-entry
								// comparator arrays.
								if (k < cmpStrings.length) {
									data[3] = "    "+cmpStrings[k];
									data[4] = String.format("%d", cmpData0[k]);
									data[5] = String.format("%d", cmpData1[k]);
									data[6] = String.format("%d", cmpData2[k]);
									data[7] = String.format("%d", cmpData3[k]);
								}
							}
							//create new row in table model and add this information
							tableModel.addData(data);
							k++;
						}
					} // end read through selected lanes
					rxEqDataTable.clearSelection();
				}

			}
		});

		// file handling
		saveAsTxtButton.addActionListener(new ActionListener() {
			// Writes a header line of column names, each followed by ", ", then one line per table
			// row. Column 2 is skipped unless the device is Capella2, matching its visibility.
			public void actionPerformed(ActionEvent e) {
				PrintWriter out = null;
				if (saveFileDialog()) {
					try {
						// false truncates an existing file; the overwrite was already confirmed in
						// saveFileDialog.
						txtwriter = new FileWriter(fileName, false);
						out = new PrintWriter(txtwriter);
					} catch (Exception ex) {
						txtwriter = null;
						PdeLogHandler.logError(
								PdeLogHandler.LoggerMode.BOTH,
								"PDE : Save Error", "Error while saving file.", ex);
						return;
					}
					for (int col = 0; col < tableModel.getColumnCount(); col++) {
						if (col == 2 && !(deviceProxy.getKey().getDeviceFamily()
								== PdeDeviceFamily.Capella2DeviceFamily)) {
							continue;
						}
						out.write(tableModel.getColumnName(col));
						out.write(", ");
					}
					out.write(System.lineSeparator());
					// print a row at a time to disregard column visibility
					for (int row = 0; row < rxEqDataTable.getRowCount(); row++) {
						for (int col = 0; col < columnModel.getColumnCount(false); col++) {
							if (col == 2 && !(deviceProxy.getKey()
									.getDeviceFamily() == PdeDeviceFamily.Capella2DeviceFamily)) {
								continue;
							}
							try {
								// A null cell writes nothing but keeps its separator.
								if (tableModel.getValueAt(row, col)!=null)
									out.write((tableModel.getValueAt(row, col))
											.toString());
							} catch (Exception ex1) {
								Constants.LOGGER.log(Level.SEVERE, "Error", ex1);
							}	
							// No separator follows the last column.
							if (col != columnModel.getColumnCount(false)-1) {
								out.write(",  ");
							}
						}
						out.write(System.lineSeparator());
					}
					

					try {
						// The PrintWriter is closed before the FileWriter it wraps.
						out.close();
						txtwriter.close();
					} catch (IOException e1) {
						Constants.LOGGER.log(Level.SEVERE, "RXEqForm Error", e1);
					} // try
				} // if
			}
		});
	}//end addActionListeners()
	
	/**
	 * Asks for a .txt target and returns true only after setting fileName. Cancelling the dialog
	 * or declining to overwrite returns false and leaves fileName unchanged.
	 */
	boolean saveFileDialog() {
		PdeFileChooser dlg = new PdeFileChooser();
		dlg.setAcceptAllFileFilterUsed(false);
		dlg.setFileFilter(new FileNameExtensionFilter("Txt File (*.txt)", "txt"));
		dlg.setDialogTitle("Save Rx Eq Data");
		if (dlg.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
			File file = dlg.getSelectedFile();
			String[] filterExtensions = ((FileNameExtensionFilter) dlg.getFileFilter()).getExtensions();
			// The extension is added when the name does not already end with it, before the
			// overwrite check below.
			if (!file.getPath().endsWith(filterExtensions[0])) {
				// "lanes" becomes "lanes.txt"; a name that already ends in txt, even without a
				// dot, is kept as it is.
				file = new File(file.getPath() + "." + filterExtensions[0]);
			}
			// The overwrite question is parented to the main application window.
			if (file.exists()) {
				int overwrite = JOptionPane.showConfirmDialog(PecFormManager.getMgr().getMainApplicationForm(), "File "
						+ file.getAbsolutePath() + " already exists.\nDo you wish to replace it?", "Save As", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				if (overwrite != JOptionPane.YES_OPTION)
					return false;
			}

			fileName = file.getPath();
			return true;
		}
		return false;
	}//end saveFileDialog

	/**
	 * Adds a row with only the first two cells, used for the port and lane header rows; their
	 * styling comes from the renderer's row position, not from isBold.
	 */
	private void addRow(String value0, String value1, boolean isBold) {
		String[] data = new String[2];
		data[0] = value0;
		data[1] = value1;
		tableModel.addData(data);
	}//end addRow
	
	//maps a lane of the port to the serdes it is wired to
	private int determineActualSerdes(int tmpSerdesSel, int tmpPortSel) {
		// Looks up the port's lane string in portConfigArr, which must come from a modifyPortWidth
		// call for the same port. A range "a-b" maps lane n to a+n, or to b-n when the pipe
		// reversal check box is ticked; a single number maps every lane to that serdes. Capella
		// port 24 maps to serdes 0 before the lookup.
		int actual = tmpSerdesSel;
		PdePortConfigObj obj = null;
		// Capella and Capella2 port 24 always maps to serdes 0.
		if(isCapella && (tmpPortSel == 24))
			return 0;
		for(int i = 0; i < portConfigArr.length; i++) {
			if(portConfigArr[i].getPortNum() == tmpPortSel) {
				obj = portConfigArr[i];
				break;
			}
		}
		// With "4-7", lane 1 gives serdes 5, or 6 when reversed.
		String[] lanes = obj.getLanes().split("-");
		int serdesBase = Integer.parseInt(lanes[0]);
		if(lanes.length == 2) {
			if(pipeReversalCheckBox.isSelected())
				actual = Integer.parseInt(lanes[1]) - tmpSerdesSel; 
			else 
				actual = tmpSerdesSel + serdesBase;
			
		} else {
			actual = serdesBase;
		}
		// Keeps the result in 0 to 15 so the quad stays 0 to 3: "16-19" lane 2 gives 18, which
		// becomes 2.
		actual %= 16;
		return actual;
	}//end method determineActualSerdes(int tmpSerdesSel, int tmpPortSel)
	
	// reads the EDFE values of one lane through the AHB test bus
	private void readRxEqData(int lane, int quad, int stn, long ahbOffset)
			throws RemoteException, DeviceProxyException, PdeRegisterAccessException {

		// Reads the seven EDFE values of one lane into edfeData in rxeqStrings order. For each
		// value it first selects a test bus source for the lane, through AHB writes on Capella
		// families or through the station register at 0x4DC otherwise. It then issues AHB reads of
		// CMU0 registers 0xF0, 0xFF or 0xEF and assembles the value from their bits. Each
		// selection must come before the reads it feeds.
		int index = 0;
		int cmu0 = AHB_BANKS.CMU0.ordinal();
		
		
		// Selector codes. DFE2 to DFE4 share 0x12 and differ only in which read-back bits are
		// taken; DFE5 needs two codes, one for its low bit and one for its high bits.
		long BOOST = 0x11; long ATT = 0x1a; long DFE1 = 0x13; long DFE2 = 0x12;
		long DFE3 = 0x12; long DFE4 = 0x12; long DFE5 = 0x11; long DFE5_2 = 0x10;
		
		// Capella writes selector codes bit-reversed in the data byte: BOOST 0x11 (00010001)
		// becomes 0x88 (10001000).
		long boostRev = reverseBits(BOOST, 8);
		long attRev = reverseBits(ATT, 8);
		long dfe1Rev = reverseBits(DFE1, 8);
		long dfe2Rev = reverseBits(DFE2, 8);
		long dfe3Rev = reverseBits(DFE3, 8);
		long dfe4Rev = reverseBits(DFE4, 8);
		long dfe5Rev = reverseBits(DFE5, 8);
		long dfe5_2Rev = reverseBits(DFE5_2, 8);
		
		// AHB command words carry the register address shifted left by 8 into bits 16 to 8 (0x0B
		// to 0xB00, 0x100 to 0x10000), the bank ordinal from bit 17, the quad from bit 21, the
		// write flag at bit 23 and the write data in the low byte. A read writes the command and
		// then reads the same access register back.
		long CMU0_0B = (cmu0 <<17) | 0xb00 ,
			 CMU0_EF = (cmu0 <<17) | 0xef00,
			 CMU0_F0 = (cmu0 <<17) | 0xf000,
			 CMU0_FF = (cmu0 <<17) | 0xff00,
			 CMU0_100 = (cmu0 <<17) | 0x10000;

		long tbus_8_15 = 0;
		long reg = 0;
		// serdes to test already determined by selecting port and lane
		long wr_val = 0 | quad;
		// Writes the quad number to the station's register at 0x4D8 before any test bus access.
		deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + 0x4D8 , wr_val);
		
		if (isCapella) {
			// Lane select on Capella uses lane+1 as three reversed bits: lane 0 gives 1, reversed
			// to 100 = 4, and lane 1 gives 010, unchanged.
			wr_val = CMU0_100 | (quad << 21) | ahbWrFlag | reverseBits(lane + 1, 3);
			deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		}
		

		
		if (isCapella) {
			wr_val = CMU0_0B | (quad << 21) | ahbWrFlag | boostRev;
			deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
			
		} else {		
			// The non-Capella select word repeats one byte four times, with lane+1 in bits 7 to 5
			// and the selector code below it. Lane 0 with BOOST gives bytes of 0x31 and the word
			// 0x31313131.
			wr_val = ahbRdFlag 
					| (lane+1)<<5 | BOOST<<0
					| (lane+1)<<13 | BOOST<<8
					| (lane+1)<<21 | BOOST<<16
					| (lane+1)<<29 | BOOST<<24;
			
			deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + 0x4DC , wr_val);
		}

		// read tbus 8-15
		wr_val = CMU0_F0 | (quad << 21) | ahbRdFlag;
		deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		tbus_8_15 = deviceProxy.readMmapRegisterDirect(StationBaseAddresses[stn] + ahbOffset);
		// Boost is bits 3 to 0 of the 0xF0 read.
		edfeData[index++] = (tbus_8_15 & 0x0F);
		
		
		// switch capture to test Attenuation
		
		if (isCapella) {
			wr_val = CMU0_0B | (quad << 21) | ahbWrFlag | attRev;
			deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		}  else {
			wr_val = ahbRdFlag |
					 (lane+1)<<5 | ATT<<0 |
					 (lane+1)<<13 | ATT<<8 |
					 (lane+1)<<21 | ATT<<16 |
					 (lane+1)<<29 | ATT<<24;
			deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + 0x4DC , wr_val);
		}
		
		wr_val = CMU0_F0 | (quad << 21) | ahbRdFlag;
		deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		tbus_8_15 = deviceProxy.readMmapRegisterDirect(StationBaseAddresses[stn] + ahbOffset);

		// Attenuation is bits 7 to 4 of the same 0xF0 register under the ATT selector.
		edfeData[index++] = ((tbus_8_15 >>> 4) & 0x0F);

		
		//dfe1
		if (isCapella) {
			wr_val = CMU0_0B | (quad << 21) | ahbWrFlag | dfe1Rev;
			deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		} else {
			wr_val = ahbRdFlag |  (lane+1)<<5 | DFE1<<0 |
					 (lane+1)<<13 | DFE1<<8 |
					 (lane+1)<<21 | DFE1<<16 |
					 (lane+1)<<29 | DFE1<<24;
			deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + 0x4DC , wr_val);
		}
	
		// CMU0_F0
		wr_val = CMU0_F0 | (quad << 21) | ahbRdFlag;
		deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		reg = deviceProxy.readMmapRegisterDirect(StationBaseAddresses[stn] + ahbOffset);
		long dfe1_val = ((reg >>> 3) & 0x1f);
						
		//CMU0_FF
		wr_val = CMU0_FF | (quad << 21) | ahbRdFlag;
		deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		reg = deviceProxy.readMmapRegisterDirect(StationBaseAddresses[stn] + ahbOffset);
		reg &= 0x3;
		// DFE1 has 7 bits: bits 7 to 3 of 0xF0 become bits 4 to 0, and bits 1 to 0 of 0xFF become
		// bits 6 to 5. If 0xF0 reads 0xA8 it gives 21, and if 0xFF reads 2 it adds 64, for a total
		// of 85.
		edfeData[index++] = (dfe1_val | (reg << 5));

		if (isCapella) {
			wr_val = CMU0_0B | (quad << 21) | ahbWrFlag | dfe2Rev;
			deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		}  else {
			wr_val = ahbRdFlag | 
					 (lane+1)<<5 | DFE2<<0 |
					 (lane+1)<<13 | DFE2<<8 |
					 (lane+1)<<21 | DFE2<<16 |
					 (lane+1)<<29 | DFE2<<24;
			deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + 0x4DC , wr_val);
		}

		// read tbus 8-15 - EF
		wr_val = CMU0_EF | (quad << 21) | ahbRdFlag;
		deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		reg = deviceProxy.readMmapRegisterDirect(StationBaseAddresses[stn] + ahbOffset);
		// DFE2 is bits 5 to 0 of 0xEF.
		edfeData[index++] = (reg & 0x3f);
		
		// switch capture to test DFE3
		if (isCapella) {
			wr_val = CMU0_0B | (quad << 21) | ahbWrFlag | dfe3Rev;
			deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		} else {
		wr_val = ahbRdFlag | 
				 (lane+1)<<5 | DFE3<<0 |
				 (lane+1)<<13 | DFE3<<8 |
				 (lane+1)<<21 | DFE3<<16 |
				 (lane+1)<<29 | DFE3<<24;
		deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + 0x4DC , wr_val);
		}

		//CMU0_EF
		wr_val = CMU0_EF | (quad << 21) | ahbRdFlag;
		deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		reg = deviceProxy.readMmapRegisterDirect(StationBaseAddresses[stn] + ahbOffset);
		long dfe3_val = ((reg >>> 6 ) & 0x3);

		//CMU0_F0
		wr_val = CMU0_F0 | (quad << 21) | ahbRdFlag;
		deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		reg = deviceProxy.readMmapRegisterDirect(StationBaseAddresses[stn] + ahbOffset);
		reg &= 0xf;
		// DFE3 takes bits 7 to 6 of 0xEF as bits 1 to 0 and bits 3 to 0 of 0xF0 as bits 5 to 2,
		// six bits in all.
		edfeData[index++] = (dfe3_val | (reg << 2));
		
		
		// switch capture to test DFE4 
		if (isCapella) {
			wr_val = CMU0_0B | (quad << 21) | ahbWrFlag | dfe4Rev;
			deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		} else {
		wr_val = ahbRdFlag | 
				 (lane+1)<<5 | DFE4<<0 |
				 (lane+1)<<13 | DFE4<<8 |
				 (lane+1)<<21 | DFE4<<16 |
				 (lane+1)<<29 | DFE4<<24;
		deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + 0x4DC , wr_val);
		}

		//CMU0_F0
		wr_val = CMU0_F0 | (quad << 21) | ahbRdFlag;
		deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		reg = deviceProxy.readMmapRegisterDirect(StationBaseAddresses[stn] + ahbOffset);
		long dfe4_val = ((reg >>> 4) & 0xf);
		
		//CMU0_FF
		wr_val = CMU0_FF | (quad << 21) | ahbRdFlag;
		deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		reg = deviceProxy.readMmapRegisterDirect(StationBaseAddresses[stn] + ahbOffset);
		reg &= 0x3;
		// DFE4 takes bits 7 to 4 of 0xF0 as bits 3 to 0 and bits 1 to 0 of 0xFF as bits 5 to 4.
		edfeData[index++] = (dfe4_val | (reg << 4));


		// switch capture to test DFE5
		if (isCapella) {
			wr_val = CMU0_0B | (quad << 21) | ahbWrFlag | dfe5Rev;
			deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		} else {
		wr_val = ahbRdFlag | 
				(lane+1)<<5 | DFE5<<0 |
				(lane+1)<<13 | DFE5<<8 |
				(lane+1)<<21 | DFE5<<16 |
				(lane+1)<<29 | DFE5<<24;
		deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + 0x4DC , wr_val);
		}

		//CMU0_FF
		wr_val = CMU0_FF | (quad << 21) | ahbRdFlag;
		deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		reg = deviceProxy.readMmapRegisterDirect(StationBaseAddresses[stn] + ahbOffset);
		// DFE5 bit 0 comes from bit 1 of 0xFF under the first DFE5 selector; its other five bits
		// need the second selector below.
		long dfe5_val = ((reg >>> 1) & 0x1);

		// switch capture to test DFE5 (upper bits)
		if (isCapella) {
			wr_val = CMU0_0B | (quad << 21) | ahbWrFlag | dfe5_2Rev;
			deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		} else {
		wr_val = ahbRdFlag | 
				 (lane+1)<<5 | DFE5_2<<0 |
				 (lane+1)<<13 | DFE5_2<<8 |
				 (lane+1)<<21 | DFE5_2<<16 |
				 (lane+1)<<29 | DFE5_2<<24;
		deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + 0x4DC , wr_val);
		}
		//CMU0_EF
		wr_val = CMU0_EF | (quad << 21) | ahbRdFlag;
		deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		reg = deviceProxy.readMmapRegisterDirect(StationBaseAddresses[stn] + ahbOffset);
		reg &= 0x1f;
		// Bits 4 to 0 of 0xEF become DFE5 bits 5 to 1, completing the six-bit value.
		edfeData[index++] = (dfe5_val | (reg << 1));


		return;
	}//end method readRxEqData
	
	




	/* Returns the six offsets of one comparator */	
	private long[] readCmpOffsets(int lane, int quad, int stn, int cmp_no, long ahbOffset) throws RemoteException, DeviceProxyException, PdeRegisterAccessException {

		// Returns six offsets of comparator cmp_no in cmpStrings order. It saves COMMLANE register
		// 0x8E, points that register's test bus at the comparator, reads each offset through CMU0
		// selector writes and 0xF0, 0xFF and 0xEF reads, then writes the saved value back. It does
		// not write the quad select at 0x4D8; in the Read flow, readRxEqData has already written
		// it for the same quad.
		int index = 0;
		int cmu = AHB_BANKS.CMU0.ordinal();
		int comlane = AHB_BANKS.COMMLANE.ordinal();
		int tbus_cmp = 0;
		long cmp_off = 0x1b;
		long dfe1_off = 0x10;
		long dfe3_off = 0x0f;
		long dfe4_off = 0x0e;
		long dfe5_off = 0x0d;	
		
		long cmp_off_val = 0;
		long dfe1_off_val = 0;
		long dfe2_off_val = 0;
		long dfe3_off_val = 0;
		long dfe4_off_val = 0;
		long dfe5_off_val = 0;
		long reg = 0;
		
		long[] cmpData = new long[6];
		
		long commlane8E = 0;
		
		// Comparators 0, 1, 2 and 3 map to test bus codes 4, 2, 6 and 1; any other number also
		// takes 1.
		if (cmp_no == 0) {
			tbus_cmp = 4;
		} else if(cmp_no == 1) {
			tbus_cmp = 2;
		} else if(cmp_no == 2) {
			tbus_cmp = 6;
		} else {
			tbus_cmp = 1;
		}

		long wr_val = 0x8E00 | (comlane <<17) | (quad << 21) | ahbRdFlag;
		deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		commlane8E 	= deviceProxy.readMmapRegisterDirect(StationBaseAddresses[stn] + ahbOffset);	
		
		// tbus_cmp from n to test individual comparator
		wr_val = 0x8E01 | (comlane <<17) | (quad << 21) | ahbWrFlag | (tbus_cmp <<5);
		// Writes COMMLANE 0x8E with bit 0 set and the code in bits 7 to 5, so comparator 0 gives
		// data 0x81.
		deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		
		if (isCapella) {
			wr_val = 0x10000 | (cmu <<17) | (quad << 21) | ahbWrFlag | reverseBits(lane+1,3);
			deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
				
			wr_val = 0x0B00 | (cmu <<17) | (quad << 21) | ahbWrFlag | reverseBits(cmp_off,8);
			deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		} else {		
				// Capture CMP2CMP offset via CMU0_0B
		wr_val = 
				 (lane+1)<<5 | cmp_off<<0 |
				 (lane+1)<<13 | cmp_off<<8 |
				 (lane+1)<<21 | cmp_off<<16 |
				 (lane+1)<<29 | cmp_off<<24;
		deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + 0x4DC , wr_val);
		}

		// CMU0_F0
		wr_val = 0xF000 | (cmu <<17) | (quad << 21) | ahbRdFlag;
		deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		reg = deviceProxy.readMmapRegisterDirect(StationBaseAddresses[stn] + ahbOffset);
		reg = ((reg  >>> 2) & 0x3F);
		cmp_off_val = reg;
		
		// 	CMU0_FF
		wr_val = 0xFF00 | (cmu <<17) | (quad << 21) | ahbRdFlag;
		deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		reg = deviceProxy.readMmapRegisterDirect(StationBaseAddresses[stn] + ahbOffset);
		reg &= 0x3;
		// The CMP offset has 8 bits: bits 7 to 2 of 0xF0 become bits 5 to 0, and bits 1 to 0 of
		// 0xFF become bits 7 to 6.
		cmpData[index++] = (cmp_off_val |  (reg << 6));
		
		// dfe1 test
		if (isCapella) {
			wr_val = 0x0B00 | (cmu <<17) | (quad << 21) | ahbWrFlag | reverseBits(dfe1_off,8);
			deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		} else {
		wr_val = 
				 (lane+1)<<5 | dfe1_off<<0 |
				 (lane+1)<<13 | dfe1_off<<8 |
				 (lane+1)<<21 | dfe1_off<<16 |
				 (lane+1)<<29 | dfe1_off<<24;
		deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + 0x4DC , wr_val);
		}
		
		// EF
		wr_val = 0xef00 | (cmu <<17) | (quad << 21) | ahbRdFlag;
		deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		reg = deviceProxy.readMmapRegisterDirect(StationBaseAddresses[stn] + ahbOffset);
		reg = ((reg  >>> 5) & 0x7);
		dfe1_off_val = reg;

		wr_val = 0xF000 | (cmu <<17) | (quad << 21) | ahbRdFlag;
		deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		reg = deviceProxy.readMmapRegisterDirect(StationBaseAddresses[stn] + ahbOffset);
		reg &= 0xF;
		// The DFE1 offset takes bits 7 to 5 of 0xEF as bits 2 to 0 and bits 3 to 0 of 0xF0 as bits
		// 6 to 3, seven bits in all.
		cmpData[index++] = (dfe1_off_val |  (reg << 3)) ;

		// CMU0_FF
		wr_val = 0xFF00 | (cmu <<17) | (quad << 21) | ahbRdFlag;
		// The DFE2 offset has no selector of its own. It is read while the DFE1 offset selector is
		// still active, taking bits 1 to 0 of 0xFF as bits 5 to 4 and bits 7 to 4 of 0xF0 as bits
		// 3 to 0.
		deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		reg = deviceProxy.readMmapRegisterDirect(StationBaseAddresses[stn] + ahbOffset);
		reg &= 0x3;
		dfe2_off_val = (reg << 4);
		
		// F0
		wr_val = 0xF000 | (cmu <<17) | (quad << 21) | ahbRdFlag;
		deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		reg = deviceProxy.readMmapRegisterDirect(StationBaseAddresses[stn] + ahbOffset);
		reg = ((reg  >>> 4) & 0xF);
		cmpData[index++] = (dfe2_off_val |  reg);

		
		
		// dfe3 test
		if (isCapella) {
			wr_val = 0x0B00 | (cmu <<17) | (quad << 21) | ahbWrFlag | reverseBits(dfe3_off,8);
			deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		} else {
		wr_val = 
				 (lane+1)<<5 | dfe3_off<<0 |
				 (lane+1)<<13 | dfe3_off<<8 |
				 (lane+1)<<21 | dfe3_off<<16 |
				 (lane+1)<<29 | dfe3_off<<24;
		deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + 0x4DC , wr_val);
		}

		// FF get bits 1-0 4->5;
		wr_val = 0xFF00 | (cmu <<17) | (quad << 21) | ahbRdFlag;
		deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		reg = deviceProxy.readMmapRegisterDirect(StationBaseAddresses[stn] + ahbOffset);
		reg &= 0x3;
		dfe3_off_val = (reg << 4);

		//F0
		wr_val = 0xF000 | (cmu <<17) | (quad << 21) | ahbRdFlag;
		deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		reg = deviceProxy.readMmapRegisterDirect(StationBaseAddresses[stn] + ahbOffset);
		reg =  ((reg  >>> 4) & 0xF);
		// The DFE3 to DFE5 offsets use the same bit layout as DFE2, each under its own selector.
		cmpData[index++] = (dfe3_off_val |  reg);


		// dfe4 test
		if (isCapella) {
			wr_val = 0x0B00 | (cmu <<17) | (quad << 21) | ahbWrFlag | reverseBits(dfe4_off,8);
			deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		} else {
		wr_val = 
				 (lane+1)<<5 | dfe4_off<<0 |
				 (lane+1)<<13 | dfe4_off<<8 |
				 (lane+1)<<21 | dfe4_off<<16 |
				 (lane+1)<<29 | dfe4_off<<24;
		deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + 0x4DC , wr_val);
		}

		// FF get bits 1-0 4->5
		wr_val = 0xFF00 | (cmu <<17) | (quad << 21) | ahbRdFlag;
		deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		reg = deviceProxy.readMmapRegisterDirect(StationBaseAddresses[stn] + ahbOffset);
		reg &= 0x3;
		dfe4_off_val = (reg << 4);

		// F0
		wr_val = 0xF000 | (cmu <<17) | (quad << 21) | ahbRdFlag;
		deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		reg = deviceProxy.readMmapRegisterDirect(StationBaseAddresses[stn] + ahbOffset);
		reg = ((reg  >>> 4) & 0xF);
		cmpData[index++] = (dfe4_off_val |  reg);
		
		// dfe5 test
		if (isCapella) {
			wr_val = 0x0B00 | (cmu <<17) | (quad << 21) | ahbWrFlag | reverseBits(dfe5_off,8);
			deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		} else {
		wr_val = 
				 (lane+1)<<5 | dfe5_off<<0 |
				 (lane+1)<<13 | dfe5_off<<8 |
				 (lane+1)<<21 | dfe5_off<<16 |
				 (lane+1)<<29 | dfe5_off<<24;
		deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + 0x4DC , wr_val);
		}

		// FF
		wr_val = 0xFF00 | (cmu <<17) | (quad << 21) | ahbRdFlag;
		deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		reg = deviceProxy.readMmapRegisterDirect(StationBaseAddresses[stn] + ahbOffset);
		reg &= 0x3;
		dfe5_off_val = (reg << 4);
		
		// F0
		wr_val = 0xF000 | (cmu <<17) | (quad << 21) | ahbRdFlag;
		deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		reg = deviceProxy.readMmapRegisterDirect(StationBaseAddresses[stn] + ahbOffset);
		reg = ((reg  >>> 4) & 0xF);
		cmpData[index++] = (dfe5_off_val |  reg);
		
		// restore the saved COMMLANE 0x8E value
		wr_val = 0x8E00 | (comlane <<17) | (quad << 21) | ahbWrFlag | commlane8E;
		// Writes back the COMMLANE 0x8E value saved at the start; an exception thrown earlier
		// skips this write.
		deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		
		return cmpData;
	}//end method readCmpOffsets
	
	//method to read CDFE values
	private void readCdfeRxEqData(int lane, int quad, int stn, long ahbOffset)
			throws RemoteException, DeviceProxyException, PdeRegisterAccessException {
		
		// Reads the CDFE boost, attenuation and five tap weights of one lane into cdfeData, in
		// rxeqStrings row order. After the quad select and, on Capella families, the lane select,
		// each value comes from an 18-bit testbusRead under a bit-reversed selector code; the taps
		// carry a sign bit.
		int cmu0 = AHB_BANKS.CMU0.ordinal();

		long BOOST = 0x11; long ATT = 0x1a;
		
		long tbBoostRev = reverseBits(BOOST, 8);
		long tbAttRev = reverseBits(ATT, 8);
		
		long CMU0_100 = (cmu0 <<17) | 0x10000;
		
		long tb =0, att = 0, boost = 0;
		long[] tap_w = new long[5];
		

		// serdes to test already determined by selecting port and lane
		long wr_val = 0 | quad;
		deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + 0x4D8 , wr_val);
		
		if (isCapella) {
			wr_val = CMU0_100 | (quad << 21) | ahbWrFlag | reverseBits(lane + 1, 3);
			deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		}
		
		// CDFE tap1->tap5@boost
		tb = testbusRead(lane, quad, stn, ahbOffset, reverseBits(0x3C,8));
		// The sign bit, shifted to the value 2, gives 2-1 = +1 when set and 0-1 = -1 when clear.
		// For tb 0x1F0 the magnitude is 0xF0 >> 2 = 60 and bit 8 is set, so the tap is +60; tb
		// 0x0F0 gives -60.
		tap_w[0] = ((tb & 0xFC) >> 2) * (((tb & 0x100) >> 7) - 1);
		// Tap 2 has magnitude bits 14 to 10 and sign bit 16.
		tap_w[1] = ((tb & 0x7C00) >> 10) * (((tb & 0x10000) >> 15) - 1);
		
		tb = testbusRead(lane, quad, stn, ahbOffset, reverseBits(0x3D,8));
		// Tap 3 uses bits 4 to 0 with sign bit 6; tap 4 on the next line uses bits 12 to 8 with
		// sign bit 14.
		tap_w[2] = (tb & 0x1F) * (((tb & 0x40) >> 5) - 1);
		tap_w[3] = ((tb & 0x1F00) >> 8) * (((tb & 0x4000) >> 13) - 1);
		// Tap 5 spans two reads: bits 17 to 16 here become its bits 1 to 0, and bits 2 to 0 of the
		// next read become bits 4 to 2, with the sign at bit 4 of that read.
		tap_w[4] = (tb & 0x30000) >> 16;
		
		tb = testbusRead(lane, quad, stn, ahbOffset, reverseBits(0x3E,8));
		tap_w[4] = (tap_w[4] | ((tb & 0x7) << 2)) * (((tb & 0x10) >> 3) - 1);
		
		//cdfe tap1@attenuation
		tb = testbusRead(lane, quad, stn, ahbOffset, tbAttRev);
		// Attenuation is bits 15 to 12 under the ATT selector.
		att = (tb & 0xF000) >> 12;
		
		// go back to boost
		tb = testbusRead(lane, quad, stn, ahbOffset, tbBoostRev);
		// Boost is bits 11 to 8 under the BOOST selector.
		boost = (tb & 0xF00) >> 8;
		
		cdfeData[0] = boost;
		cdfeData[1] = att;
		cdfeData[2] = tap_w[0];
		cdfeData[3] = tap_w[1];
		cdfeData[4] = tap_w[2];
		cdfeData[5] = tap_w[3];
		cdfeData[6] = tap_w[4];
		return;
	}//end method readCdfeRxEqData
	
	/**
	 * Writes the given selector byte to CMU0 register 0x0B, then reads 0xFF, 0xF0 and 0xEF and
	 * joins them into an 18-bit value: 0xFF bits 1 to 0 as bits 17 to 16, 0xF0 as bits 15 to 8 and
	 * 0xEF as bits 7 to 0. The selector goes through AHB for every family, and callers pass it
	 * already bit-reversed. Reads of 0x1, 0x23 and 0x45 give 0x12345.
	 */
	private long testbusRead(int lane, int quad, int stn, long ahbOffset, long addr) throws RemoteException, DeviceProxyException, PdeRegisterAccessException {
		
		int cmu0 = AHB_BANKS.CMU0.ordinal();
		
		long CMU0_0B = (cmu0 <<17) | 0xb00 ,
				 CMU0_EF = (cmu0 <<17) | 0xef00,
				 CMU0_F0 = (cmu0 <<17) | 0xf000,
				 CMU0_FF = (cmu0 <<17) | 0xff00,
				 CMU0_100 = (cmu0 <<17) | 0x10000;
		
		long wr_val = 0L;
		long tb_17_16, tb_15_8, tb_7_0;
		tb_17_16 = tb_15_8 = tb_7_0 = 0L;
		// serdes to test already determined by selecting port and lane

		wr_val = CMU0_0B | (quad << 21) | ahbWrFlag | addr;
		deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		
		//CMU0_FF
		wr_val = CMU0_FF | (quad << 21) | ahbRdFlag;
		deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		tb_17_16 = deviceProxy.readMmapRegisterDirect(StationBaseAddresses[stn] + ahbOffset);
		tb_17_16 = 0x3 & tb_17_16;
		//CMU0_F0
		wr_val = CMU0_F0 | (quad << 21) | ahbRdFlag;
		deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		tb_15_8 = deviceProxy.readMmapRegisterDirect(StationBaseAddresses[stn] + ahbOffset);
		tb_15_8 = 0xff & tb_15_8;
		
		//CMU0_EF
		wr_val = CMU0_EF | (quad << 21) | ahbRdFlag;
		deviceProxy.writeMmapRegister(StationBaseAddresses[stn] + ahbOffset, wr_val);
		tb_7_0 = deviceProxy.readMmapRegisterDirect(StationBaseAddresses[stn] + ahbOffset);
		tb_7_0 = 0xff & tb_7_0;

		return (tb_17_16 << 16) | (tb_15_8 << 8) | tb_7_0;
				
	}//end method testbusRead
			
	/**
	 * Mirrors the low numBits bits of value and drops any higher bits: 0x11 over 8 bits gives
	 * 0x88, and 2 over 3 bits stays 2.
	 */
	private long reverseBits(long value, int numBits) {
		long reversedBits = 0;
		long tmpBit = 0;

		// reverse the order of the low numBits bits
		for (int i=0, j=numBits-1; i<numBits; i++, j--) {
			// Isolates bit i, moves it to position 0, then places it at j = numBits-1-i.
			tmpBit = value & (1<<i);
			tmpBit >>>= i;
			reversedBits |= (tmpBit << j);
		}

		return reversedBits;
	}//end method reverseBits

}//end class PecRxEqStatusForm
