/*
 * Builds a table of EEPROM register differences between two devices and can write that table back
 * out as text lines. The constructor builds the table and layout first. It then either loads both
 * devices through the device manager and walks their registers in step, or rebuilds rows from
 * pre-loaded offline data. Both paths fill the same table model with PecDeviceDiffRow objects, and
 * dumpData later reads that model through the column model. Status and progress messaging is
 * switched on around each fill and switched off again in a finally block.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Objects;
import java.util.Vector;
import java.util.logging.Level;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;

import pde.Constants;
import pde.UIConstants;
import pde.controls.editor.ExpandButtonTableCellEditor;
import pde.controls.model.PecDeviceDiffTableModel;
import pde.controls.model.XTableColumnModel;
import pde.controls.renderer.ExpandButtonTableCellRenderer;
import pde.controls.renderer.PecDeviceDiffCellRenderer;
import pde.device.lib.PdeDevRegister;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeDeviceProxy;
import pde.device.lib.PdeEepromRegisterWalker;
import pde.manager.DeviceOperations;
import pde.manager.PdeMgrFactory;
import pde.utilities.MMapAddress;
import pde.utilities.PdeLogHandler;

/**
 * This class implements the user form for the EeporomDiff user controls. It
 * provides a display of the data as well as supporting classes to load the
 * screen data.
 */
public class PecDeviceDiffForm extends PecUserFormControl {
	private static final long serialVersionUID = 8656590240025046600L;
	private JLabel diffParamLabel = new JLabel();
	/**
	 * Holds one PecDeviceDiffRow per table line; diffTable is built on it and dumpData reads cell
	 * values from it.
	 */
	private PecDeviceDiffTableModel tableModel = new PecDeviceDiffTableModel();

	private XTableColumnModel columnModel = new XTableColumnModel();
	private JTable diffTable = new JTable(this.tableModel);

	private JScrollPane scrollPane = new JScrollPane();
	private JLabel msgLabel;
	/**
	 * The proxies are set only when no offline data is given and loading succeeds; dumpData falls
	 * back to the stored keys and device1_Mode when they are null.
	 */
	private PdeDeviceProxy device0;
	private PdeDeviceProxy device1;
	private PdeDeviceKey device0_Key;
	private PdeDeviceKey device1_Key;
	private PdeDevice.PdeDeviceAccessMode device1_Mode;

	/**
	 * Constructor
	 * @param key0 The left device key
	 * @param mode0 The left device mode. Either file or device
	 * @param key1 The right device key
	 * @param mode1 The right device mode. Either file or device
	 * @param offlineData Pre-loaded data for screen display.
	 */
	public PecDeviceDiffForm(PdeDeviceKey key0, PdeDevice.PdeDeviceAccessMode mode0, PdeDeviceKey key1,
			PdeDevice.PdeDeviceAccessMode mode1, Object offlineData) {
		// msgLabel is created inside initComponents, so initComponents has to run before msgLabel
		// is added to the layout below.
		initComponents();
		addListeners();

		setLayout(new BorderLayout());
		add(this.msgLabel, BorderLayout.NORTH);
		this.scrollPane.setViewportView(this.diffTable);
		add(this.scrollPane, BorderLayout.CENTER);

		// The label stays hidden until a diff, or the offline data shown, has nothing to report.
		this.msgLabel.setVisible(false);
		this.device0_Key = key0;
		this.device1_Key = key1;
		this.device1_Mode = mode1;

		if (offlineData == null) {
			try {
				boolean isSyncNeeded = false;
				isSyncNeeded = PecFormManager.getMgr().checkIfSyncNeeded(DeviceOperations.EepromDiff);

				// Both devices are loaded with the same sync flag, which the form manager decides
				// for the EepromDiff operation.
				this.device0 = PdeMgrFactory.getInstance().getDeviceManager().loadDeviceObject(key0, mode0, isSyncNeeded);
				this.device1 = PdeMgrFactory.getInstance().getDeviceManager().loadDeviceObject(key1, mode1, isSyncNeeded);
			} catch (Exception e) {
				// A failed load is only logged and construction goes on; createTableGrid then runs
				// against the unloaded proxies and logs its own failure, leaving the table empty.
				PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Diff Error", "Error loading the devices to diff", e);
			}
		}

		try {
			if (offlineData == null) {
				createTableGrid();
			} else {
				createTableGrid(offlineData);
			}
		} catch (Exception e) {
			Constants.LOGGER.log(Level.WARNING, "Error", e);
		}

		setTitle(key0, key1, mode1);
	}

	/**
	 * Shows pre-loaded screen data. offlineData must be an Object[][] with at least 13 rows; row
	 * 12 holds the column header names, and the column count is taken from the length of row 0.
	 * Each later row holds the columns dumpData writes: EEPROM address, memory map address, both
	 * values and both descriptions; rows the reader could not split into them are null.
	 */
	private void createTableGrid(Object offlineData) throws Exception {
		try {
			PecFormManager.getMgr().setStatusMessageBoxTitle("Processing.");
			PecFormManager.getMgr().setStateMessage("Processing");

			enableStatusMessaging(true);
			enableProgressMessaging(true);

			Object[][] data = (Object[][]) offlineData;
			String[] cols = new String[data[0].length];
			for (int i = 0; i < cols.length; i++)
				cols[i] = (String) data[12][i];

			// Rows start at index 13 and get row index i - 13, so the first data row is row 0;
			// rows whose first cell is null are skipped without taking an index.
			for (int i = 13; i < data.length; i++) {
				if (data[i][0] == null)
					continue;
				PecDeviceDiffRow row = new PecDeviceDiffRow(i - 13);
				row.setEepromAddress((String) data[i][0]);
				// A "-" memory map address leaves the row without an address; any other text is
				// parsed as hex, so "0001F000" becomes 126976.
				if (!"-".equals(data[i][1]))
					row.setmMapAddress(new MMapAddress(Long.parseLong((String) data[i][1], 16), true));
				row.setValue0((String) data[i][2]);
				row.setValue1((String) data[i][3]);
				row.setDesc0((String) data[i][4]);
				row.setDesc1((String) data[i][5]);
				this.tableModel.addRow(row);
			}
			// The label keeps the "No differences found" text set in initComponents and is shown
			// only when no row was read.
			this.msgLabel.setVisible(this.tableModel.getRowCount() == 0);
		} catch (Exception se) {
			// The wrapped exception reaches the constructor, which logs it as a warning.
			throw new Exception("Diff failed due unexpected Exception "
					+ se.getMessage(), se);
		} finally {
			enableProgressMessaging(false);
			enableStatusMessaging(false);
			PecFormManager.getMgr().setStateMessage("Ready");
		}

	}
	
	private void createTableGrid() throws Exception {
		int rIndex = 0;
		boolean differ = false;

		try {
			PecFormManager.getMgr().setStatusMessageBoxTitle("Processing.");
			PecFormManager.getMgr().setStateMessage("Processing");

			regWalker_StatusChanged("Loading data from Device.  Operation requires a few seconds!");
			enableStatusMessaging(true);
			enableProgressMessaging(true);

			PdeEepromRegisterWalker dev0Walker = new PdeEepromRegisterWalker(
					this.device0);
			dev0Walker.setPortMask(0xFFFFFFFF);
			dev0Walker.resetWalk();

			PdeEepromRegisterWalker dev1Walker = new PdeEepromRegisterWalker(
					this.device1);
			dev1Walker.setPortMask(0xFFFFFFFF);
			dev1Walker.resetWalk();

			PdeDevRegister reg0;
			PdeDevRegister reg1;
			regWalker_StatusChanged("Diffing Registers...");

			rIndex = 0;

			// The first moveNext is called before any read, as in the loop below, where
			// getCurrentRemote reads the register the last moveNext reached.
			dev0Walker.moveNext();
			dev1Walker.moveNext();

			boolean dev0Done = false;
			boolean dev1Done = false;
			try {
				// Registers are paired by walk position, not by address or name, and the loop
				// stops as soon as either walker runs out.
				while (!(dev0Done || dev1Done)) {
					reg0 = dev0Walker.getCurrentRemote();
					reg1 = dev1Walker.getCurrentRemote();

					// Equal values produce no row, and rIndex advances only when a row is added,
					// so row indexes stay contiguous.
					if (reg0.getValue() != reg1.getValue()) {
						PecDeviceDiffRow row = new PecDeviceDiffRow(reg0, reg1,
								rIndex++, false);
						this.tableModel.addRow(row);
						differ = true;
					}

					regWalker_StatusChanged(reg0.getName());
					// Progress follows device0's walker only.
					regWalker_PercentChanged(dev0Walker.getPercentDone());

					if (!dev0Walker.moveNext()) {
						dev0Done = true;
					}
					if (!dev1Walker.moveNext()) {
						dev1Done = true;
					}
				}
			} catch (Exception de) {
				throw de;
			}

			// At most one side can have registers left. Each remaining register is added with null
			// for the other side, so that side shows "-". Example: with 10 registers on device0
			// and 8 on device1, the eighth pass moves device0 to its ninth register while device1
			// ends, so rows are added for the ninth and tenth.
			if (!(dev0Done && dev1Done)) {
				if (!dev0Done) {
					while (!dev0Done) {
						PecDeviceDiffRow row = new PecDeviceDiffRow(dev0Walker.getCurrentRemote(), 
								null, rIndex++, false);
						this.tableModel.addRow(row);

						if (!dev0Walker.moveNext()) {
							dev0Done = true;
						}
					}
				} else if (!dev1Done) {
					while (!dev1Done) {
						PecDeviceDiffRow row = new PecDeviceDiffRow(null,
								dev1Walker.getCurrentRemote(), 
								rIndex++, false);
						this.tableModel.addRow(row);

						if (!dev1Walker.moveNext()) {
							dev1Done = true;
						}
					}
				}
			}

			// The CRC row is built with crc set to true, so it carries no memory map address.
			if (this.device0.getEepromCrc() != this.device1.getEepromCrc()) {
				differ = true;
				PecDeviceDiffRow row = new PecDeviceDiffRow(this.device0.getCrcRegister(), 
						this.device1.getCrcRegister(), rIndex++, true);
				this.tableModel.addRow(row);
			}

			// differ is set only by a register value mismatch or a CRC mismatch.
			if (!differ) {
				msgLabel.setText("No differences found");
				msgLabel.setFont(UIConstants.PEC_DEVICE_DIFF_MSG_LABEL_FONT_1); 
				msgLabel.setForeground(UIConstants.BLUE);
				msgLabel.setBackground(UIConstants.WHITE);
				msgLabel.setVisible(true);
			}
		} catch (Exception se) {
			// Errors are logged here and not rethrown, so the constructor's catch never sees them;
			// rows added before the failure stay in the table.
			Constants.LOGGER.log(Level.WARNING, "Error", se);
		} finally {
			enableProgressMessaging(false);
			enableStatusMessaging(false);
			PecFormManager.getMgr().setStateMessage("Ready");
		}

	}

	private void addListeners() {
	}

	private void initComponents() {
		this.msgLabel = new JLabel();
		this.msgLabel.setText("No differences found");
		this.msgLabel.setFont(UIConstants.PEC_DEVICE_DIFF_MSG_LABEL_FONT_2); 
		this.msgLabel.setForeground(UIConstants.BLUE);
		this.msgLabel.setBackground(UIConstants.WHITE);

		this.diffTable.setSelectionBackground(UIConstants.EEPROM_EDITOR_TABLE_SELECTION_BACKGROUND);
		this.scrollPane.getViewport().setBackground(UIConstants.WHITE);
		this.scrollPane.setViewportView(this.diffTable);

		// The custom column model is installed before createDefaultColumnsFromModel so that the
		// generated columns land in it, where getColumnByModelIndex finds them.
		this.diffTable.setColumnModel(this.columnModel);
		this.diffTable.createDefaultColumnsFromModel();
		
		this.diffTable.setRowHeight(20); 

		TableColumn column = null;
		for (int col = 0; col < this.tableModel.getColumnCount(); col++) {
			column = this.columnModel.getColumnByModelIndex(col);
			switch (col) {
			// Column 0 holds the expand button; setting its maximum width to its preferred width
			// keeps it from being widened.
			case 0:
				column.setCellRenderer(new ExpandButtonTableCellRenderer());
				column.setCellEditor(new ExpandButtonTableCellEditor());

				column.setPreferredWidth(this.tableModel.getPreferredWidth(col));
				column.setMaxWidth(this.tableModel.getPreferredWidth(col));
				break;

			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
				column.setCellRenderer(new PecDeviceDiffCellRenderer());
				break;
			}
		}

		this.diffTable.setRowSelectionAllowed(true);
		// This Swing client property ends a cell edit when the table loses focus.
		this.diffTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		// Column reordering is disabled, and dumpData writes columns in column model order.
		this.diffTable.getTableHeader().setReorderingAllowed(false);
		
		
		this.diffTable.getTableHeader() .setFont(UIConstants.TABLE_HEADER_FONT);  
		this.diffTable.setFont(UIConstants.TABLE_CLEAN_FONT);
		this.diffTable.setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);

		this.diffTable.setGridColor(UIConstants.MMAP_EDITOR_TABLE_GRID_COLOR);

		this.diffTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	}

	private void setTitle(PdeDeviceKey key0, PdeDeviceKey key1, PdeDevice.PdeDeviceAccessMode mode1) {
		String diffText = key0.getUserName() + "  VS  ";

		// A REMOTE right-hand device is shown by its full name and any other mode by its user
		// name.
		if (mode1 == PdeDevice.PdeDeviceAccessMode.REMOTE) {
			diffText = diffText + key1.getFullName();
		} else {
			diffText = diffText + key1.getUserName();
		}
		this.diffParamLabel.setText(diffText);
	}

	@Override
    public ArrayList<Object> dumpData()
    {
		// Offline data loads no devices, so the keys the form was opened with are used then.
		PdeDeviceKey key0 = (this.device0 != null) ? this.device0.getKey() : this.device0_Key;
		PdeDeviceKey key1 = (this.device1 != null) ? this.device1.getKey() : this.device1_Key;
		PdeDevice.PdeDeviceAccessMode mode1 = (this.device1 != null) ? this.device1.getAccessMode() : this.device1_Mode;

		// The prefixes mark which side each value belongs to. OFFLINE gives "File1 " and REMOTE
		// gives "EEPROM "; any other mode leaves the prefix empty and the diff line ending in
		// "with ".
		String prefix0 = "File0 ";
		String prefix1 = "";
		
        String diffString = "Diffing- " + key0.getDeviceLocation() + " with ";
        if (mode1 == pde.device.lib.PdeDevice.PdeDeviceAccessMode.OFFLINE)
        {
        	prefix1 = "File1 ";
            diffString += key1.getDeviceLocation();
        }
        else if (mode1 == pde.device.lib.PdeDevice.PdeDeviceAccessMode.REMOTE)
        {
        	prefix1 = "EEPROM ";
            diffString += key1.getFullUserName();
    	}

        // Layout of the result: entry 0 is the diff line, entries 1 to 11 pair one key field for
        // both sides, entries 12 and 14 are dash rules, entry 13 is the header line, and each
        // later entry is one table row.
        ArrayList<Object> screenData = new ArrayList<Object>();

        screenData.add(diffString);

        //One time data
        screenData.add(prefix0 + "DeviceId-" + Integer.toHexString( key0.getPciDeviceId()) + "," 
        			+ prefix1 + "DeviceId-" + Integer.toHexString( key1.getPciDeviceId()));
        // Integer.toHexString writes lowercase hex without padding, so 26 becomes "1a". The
        // right-hand revision is also left-justified to 20 characters, so 3 becomes "3" followed
        // by 19 spaces.
        screenData.add(prefix0 + "RevisionId-" + Integer.toHexString( key0.getPciRevision()) + "," 
        			+ prefix1 + "RevisionId-" + String.format("%1$-20s",  Integer.toHexString( key1.getPciRevision())));
        screenData.add(prefix0 + "VendorId-" +  Integer.toHexString( key0.getChipVendorId()) + "," 
        			+ prefix1 + "VendorId-" + Integer.toHexString( key1.getChipVendorId()));
        screenData.add(prefix0 + "DeviceType-" +  key0.getPdeDevType() + "," 
        			+ prefix1 + "DeviceType-" + key1.getPdeDevType());
        screenData.add(prefix0 + "DeviceNumber-" +   Integer.toHexString( key0.getPciDeviceNumber()) + "," 
        			+ prefix1 + "DeviceNumber-" + Integer.toHexString( key1.getPciDeviceNumber()));
        screenData.add(prefix0 + "Bus-" +  key0.getPciBus() + "," 
        			+ prefix1 + "Bus-" + key1.getPciBus());
        screenData.add(prefix0 + "Function-" +  key0.getPciFunction() + "," 
        			+ prefix1 + "Function-" + key1.getPciFunction());
        screenData.add(prefix0 + "Slot-" +  key0.getPciSlot() + "," 
        			+ prefix1 + "Slot-" + key1.getPciSlot());
        screenData.add(prefix0 + "DeviceLocation-" +  key0.getDeviceLocation()+ "," 
        			+ prefix1 +  "DeviceLocation-" + key1.getDeviceLocation());
        screenData.add(prefix0 + "Direction-" +  key0.getDirection() + "," 
        			+ prefix1 + "Direction-" + key1.getDirection());
        screenData.add(prefix0 + "ApiMode-" +  key0.getApiMode()  + "," 
        			+ prefix1 + "ApiMode-" + key1.getApiMode());

        String text = "";

        // Columns are visited in column model order. Model columns 0, 3 and 4 are left out of both
        // the header and columnVector, so each row's cells line up with the header text.
        Enumeration<TableColumn> cols = this.diffTable.getColumnModel().getColumns();
        Vector<TableColumn> columnVector = new Vector<TableColumn>();

        while (cols.hasMoreElements())
        {
            TableColumn nextCol = cols.nextElement();
            int i = nextCol.getModelIndex();

            if (i == 0 ||
                    i == 3  ||
                    i == 4)
            {
                continue;
            }
            text += nextCol.getHeaderValue() + "\t";

            columnVector.add(nextCol);
        }

        screenData.add("--------------------------------------------------------------------------------------------");
        screenData.add(text);
        screenData.add("--------------------------------------------------------------------------------------------");
        
        
        // One tab-separated line is written per model row, using only the columns kept in
        // columnVector.
        for (int i = 0; i < this.tableModel.getRowCount(); i++)
        {
            text = "";
            for (TableColumn nextCol  : columnVector)
            {
                int j = nextCol.getModelIndex();
                if (j == 0 ||
                        j == 3  ||
                        j == 4)
                {
                    continue;
                }
                // CRC and bit field rows have no memory map address; they are written as "-".
                String value = Objects.toString(this.tableModel.getValueAt(i, j), "");
                // The non-greedy pattern removes every tag between < and >, so "<b>1F</b>" becomes
                // "1F".
                value = value.replaceAll("\\<.*?>","");

                // Empty or whitespace-only cells, including null values turned into "" above, are
                // written as "-" so every column keeps a placeholder.
                if (value.trim().equals(""))
                {
                    text += "-" + "\t";
                }
                else
                {
                    text += value + "\t";
                }
            }
            screenData.add(text);
        }
        return screenData;
    }
}
