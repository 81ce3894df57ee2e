/*
 * Backs a Swing table that lists device registers, each optionally followed by its bit-field rows,
 * in one flat display list that is edited in place when a register is expanded or collapsed. Cell
 * reads come from PecDeviceEditorRow getters. Value edits are parsed as hex and written through to
 * the register or bit field, and the formatted text of the related parent or child rows is then
 * refreshed. Write, read and description clicks are deferred with SwingUtilities.invokeLater to
 * the PecDeviceEditorForm given through setUserControl, so that form must be set before such
 * clicks arrive. Sorting is provided by a TableRowSorter that sortColumns installs on the table.
 */
package pde.controls.model;

import de.muntjak.tinylookandfeel.table.SortableTableData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.logging.Level;

import javax.swing.DefaultRowSorter;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import pde.Constants;
import pde.UIConstants;
import pde.controls.PecDeviceEditorForm;
import pde.controls.PecDeviceEditorRow;
import pde.controls.PecUserFormControl;
import pde.device.lib.DeviceProxyException;
import pde.utilities.MMapAddress;
import pde.utilities.PdeFrozenDeviceAccessException;

public class PecDeviceEditorTableModel extends AbstractTableModel implements SortableTableData {
	private static final long serialVersionUID = -6461663262331885073L;

	/**
	 * Model column indices. PORT_NUMBER_COLUMN lies outside the count reported by getColumnCount,
	 * so the table never shows it, but getValueAt still answers it for direct callers.
	 */
	public static final int	EXPAND_BUTTON_COLUMN	= 0;
	public static final int	MMAP_ADDRESS_COLUMN		= 1;
	public static final int	EEPROM_ADDRESS_COLUMN	= 2;
	public static final int	PORT_COLUMN						= 3;
	public static final int	PORT_ADDRESS_COLUMN		= 4;
	public static final int	RANGE_COLUMN					= 5;
	public static final int	VALUE_COLUMN					= 6;
	public static final int	WRITE_BUTTON_COLUMN		= 7;
	public static final int	READ_BUTTON_COLUMN		= 8;
	public static final int	DESCRIPTION_COLUMN		= 9;
	public static final int	PORT_NUMBER_COLUMN		= 10;

	private PecDeviceEditorForm			control					= null;
	/**
	 * Rows in display order: while a register is expanded, its bit-field rows follow it directly,
	 * and they are removed again when it collapses. getDisplayRows returns this same list.
	 */
	private ArrayList<PecDeviceEditorRow>		displayRows			= new ArrayList<PecDeviceEditorRow>();
	private boolean									isReadOnlyTable	= false;
	private DefaultRowSorter<TableModel, Integer> sorter;
	/**
	 * Serial-number counter: getNumRegisters advances it, and removeRow decrements it.
	 */
	int numRegisters;

	public PecDeviceEditorTableModel() {
		// The sorter wraps this model and is attached to a table only by sortColumns. Columns
		// given nonSortableComparator compare every pair as equal, so sorting on them does not
		// reorder rows by content.
		sorter = new TableRowSorter<TableModel>(this);
		sorter.setComparator(EXPAND_BUTTON_COLUMN, nonSortableComparator);
		sorter.setComparator(MMAP_ADDRESS_COLUMN, mMapAddressComparator);
		sorter.setComparator(EEPROM_ADDRESS_COLUMN, mMapAddressComparator);
		sorter.setComparator(PORT_COLUMN, portComparator);
		sorter.setComparator(PORT_ADDRESS_COLUMN, nonSortableComparator);
		sorter.setComparator(RANGE_COLUMN, nonSortableComparator);
		sorter.setComparator(VALUE_COLUMN, nonSortableComparator);
		sorter.setComparator(WRITE_BUTTON_COLUMN, nonSortableComparator);
		sorter.setComparator(READ_BUTTON_COLUMN, nonSortableComparator);
		sorter.setComparator(DESCRIPTION_COLUMN, nonSortableComparator);
	}

	public int getNumRegisters() {
		// Post-increment returns the current count and then advances it, so successive calls on a
		// fresh model yield 0, 1, 2. getMaxSerialNumber reads the counter without changing it.
		return numRegisters++;
	}

	public int getMaxSerialNumber() {
		return numRegisters;
	}

	public boolean isRegisterRow(int row) {
		return displayRows.get(row).isRegisterRow();
	}

	@Override
	public int getColumnCount() {
		return 10;
	}

	@Override
	public int getRowCount() {
		if (displayRows != null) {
			return displayRows.size();
		}
		return 0;
	}

	@Override
	public Object getValueAt(int row, int col) {
		// row is a model index; an index outside the display list throws
		// IndexOutOfBoundsException.
		PecDeviceEditorRow currentRow = displayRows.get(row);
		switch (col) {
		case EXPAND_BUTTON_COLUMN:
			return currentRow.getRowExpansionState();
		case MMAP_ADDRESS_COLUMN:
			return currentRow.getmMapAddress();
		case PORT_COLUMN:
			// Bit-field rows show an empty port cell; only register rows show their port number.
			if (currentRow.isRegisterRow()) {
				return currentRow.getPortNumber();
			}
			return "";
		case PORT_NUMBER_COLUMN:
			return currentRow.getPortNumber();
		case PORT_ADDRESS_COLUMN:
			return currentRow.getPortAddress();
		case RANGE_COLUMN:
			return currentRow.getAddrRange();
		case VALUE_COLUMN:
			return currentRow.getValue();
		case WRITE_BUTTON_COLUMN:
			// Returning the label only for register rows leaves the button cell blank on bit-field
			// rows, which isCellEditable also refuses to edit.
			if (currentRow.isRegisterRow() && currentRow.isShowWriteButton()) {
				return "Wr";
			}
			return "";
		case READ_BUTTON_COLUMN:
			if (currentRow.isRegisterRow() && currentRow.isShowWriteButton()) {
				return "Rd";
			}
			return "";
		case DESCRIPTION_COLUMN:
			return currentRow.getDescription();
		default:
			return null;
		}
	}

	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
		case EXPAND_BUTTON_COLUMN:
			return PecUserFormControl.RowExpansionState.class;
		case MMAP_ADDRESS_COLUMN:
		case EEPROM_ADDRESS_COLUMN:
			return MMapAddress.class;
		case PORT_COLUMN:
		case PORT_ADDRESS_COLUMN:
		case RANGE_COLUMN:
		case VALUE_COLUMN:
		case WRITE_BUTTON_COLUMN:
		case READ_BUTTON_COLUMN:
		case DESCRIPTION_COLUMN:
			return String.class;
		default:
			return Object.class;
		}
	}

	public String getColumnName(int column) {
		switch (column) {
		case EXPAND_BUTTON_COLUMN:
			return "";
		case MMAP_ADDRESS_COLUMN:
			return "M-Map Addr";
		case EEPROM_ADDRESS_COLUMN:
			return "Eeprom Addr";
		case PORT_COLUMN:
			return "Port";
		case PORT_ADDRESS_COLUMN:
			return "Port Addr";
		case RANGE_COLUMN:
			return "Range";
		case VALUE_COLUMN:
			return "Value";
		case WRITE_BUTTON_COLUMN:
			return "Wr";
		case READ_BUTTON_COLUMN:
			return "Rd";
		case DESCRIPTION_COLUMN:
			return "Description";
		default:
			return "";
		}
	}

	/**
	 * Headers used in text dumps. Columns without a dump header, including the buttons and the
	 * EEPROM address, yield an empty string.
	 */
	public static String getTextDumpColumnHeader(int column) {
		switch (column) {
		case MMAP_ADDRESS_COLUMN:
			return "AbsoluteAddress";
		case PORT_COLUMN:
			return "Port";
		case PORT_ADDRESS_COLUMN:
			return "PortAddress";
		case RANGE_COLUMN:
			return "Range";
		case VALUE_COLUMN:
			return "Value";
		case DESCRIPTION_COLUMN:
			return "Description";
		default:
			return "";
		}
	}

	public static int getColumnNumber(String colName) {
		// Maps a text dump header back to its column. It also accepts "Wr" and "Rd", and any
		// unrecognised name maps to EXPAND_BUTTON_COLUMN (0).
		if (colName.equals("AbsoluteAddress")) {
			return MMAP_ADDRESS_COLUMN;
		}
		if (colName.equals("Port")) {
			return PORT_COLUMN;
		}
		if (colName.equals("PortAddress")) {
			return PORT_ADDRESS_COLUMN;
		}
		if (colName.equals("Range")) {
			return RANGE_COLUMN;
		}
		if (colName.equals("Value")) {
			return VALUE_COLUMN;
		}
		if (colName.equals("Wr")) {
			return WRITE_BUTTON_COLUMN;
		}
		if (colName.equals("Rd")) {
			return READ_BUTTON_COLUMN;
		}
		if (colName.equals("Description")) {
			return DESCRIPTION_COLUMN;
		}
		return EXPAND_BUTTON_COLUMN;
	}

	public int getPreferredWidth(int column) {
		// Integer division comes first: an app width of 1280 gives 12, so the value column is
		// round(12 * 8.59) = 103 pixels. The description column stays at 500 whatever the app
		// width.
		int appWidth = UIConstants.getAppWidth()/100;
		switch(column) {
			case EXPAND_BUTTON_COLUMN : return (int)Math.round(appWidth*1.50);
			case MMAP_ADDRESS_COLUMN :
			case EEPROM_ADDRESS_COLUMN : return (int)Math.round(appWidth*9.76);
			case PORT_COLUMN 				 : return (int)Math.round(appWidth*4.29);
			case PORT_ADDRESS_COLUMN : return (int)Math.round(appWidth*7.23);
			case RANGE_COLUMN 			 : return (int)Math.round(appWidth*4.10);
			case VALUE_COLUMN 			 : return (int)Math.round(appWidth*8.59);
			case WRITE_BUTTON_COLUMN : return (int)Math.round(appWidth*3.20);
			case READ_BUTTON_COLUMN  : return (int)Math.round(appWidth*3.20);
			case DESCRIPTION_COLUMN	 : return 500;
			default 								 : return (int)Math.round(appWidth*2.75);
		}
	}

	public boolean isCellEditable(int row, int col) {
		switch (col) {
		case EXPAND_BUTTON_COLUMN:
		case WRITE_BUTTON_COLUMN:
		case READ_BUTTON_COLUMN:
			// Expander and button cells are editable only on register rows, so bit-field rows
			// cannot trigger expansion, writes or reads.
			if (displayRows.get(row).isRegisterRow()) {
				return true;
			}
			return false;
		case DESCRIPTION_COLUMN:
		case VALUE_COLUMN:
			return true;
		case MMAP_ADDRESS_COLUMN:
		case PORT_COLUMN:
		case PORT_ADDRESS_COLUMN:
		case RANGE_COLUMN:
			return false;
		}
		return false;
	}

	public void setValueAt(Object value, int row, int col) {
		// Every branch ends with fireTableDataChanged, so even a deferred button click refreshes
		// the whole table at once, before the form handles the click.
		final PecDeviceEditorRow currentRow = displayRows.get(row);
		switch (col) {
		case EXPAND_BUTTON_COLUMN:
			handleExpansionEvent(value, row);
			break;
		case DESCRIPTION_COLUMN:
			// The description cell editor is expected to deliver a Boolean here. Only a true value
			// passes the row to the form, on a later turn of the event thread.
			boolean selected = (Boolean) value;
			if (selected) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						control.handleDescriptionClick(currentRow);
					}
				});
			}
			break;
		case VALUE_COLUMN:
			String newValue = (String) value;
			this.handleValueChange(currentRow, newValue);
			// The value column gets a cell-updated event here and then the general data-changed
			// event below.
			this.fireTableCellUpdated(row, col);
			break;
		case WRITE_BUTTON_COLUMN:
			Constants.LOGGER.info("Write button clicked!!!!!!!");
			//initiate register writing
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// A DeviceProxyException from the write is logged and not rethrown, so a
					// failed write leaves the table as it is.
					try {
						control.handleWriteButtonClicked(currentRow);
					} catch (DeviceProxyException e) {
						Constants.LOGGER.log(Level.SEVERE, "Error in writing data", e);					}
				}
			});
			break;
		case READ_BUTTON_COLUMN:
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					control.handleReadButtonClicked(currentRow);
				}
			});
			break;
		}
		this.fireTableDataChanged();
	}

	private void handleExpansionEvent(Object value, int row) {
		PecDeviceEditorRow selectedRow = displayRows.get(row);
		// The old state is captured so that a setter call leaving the state unchanged, for example
		// a second EXPANDED, does not insert the bit-field rows twice.
		PecUserFormControl.RowExpansionState originalExpansionState = selectedRow.getRowExpansionState();
		
		selectedRow.setRowExpansionState((PecUserFormControl.RowExpansionState) value);
		PecUserFormControl.RowExpansionState newExpansionState = selectedRow.getRowExpansionState();

		if (originalExpansionState != newExpansionState) {
			if (selectedRow.isRegisterRow()) {
				switch (selectedRow.getRowExpansionState()) {
					case COLLAPSED: {
						// Removal is by equality, so later rows move up by the number of bit
						// fields removed.
						for(PecDeviceEditorRow bitFieldRow : selectedRow.getBitFieldRowList()) {
							displayRows.remove(bitFieldRow);
						}
						break;
					}
					case EXPANDED: {
						// Bit-field rows go directly after the register: expanding a register at
						// index 3 with two bit fields places them at 4 and 5 and shifts later rows
						// down.
						int count = 1;
						for(PecDeviceEditorRow bitFieldRow : selectedRow.getBitFieldRowList()) {
							displayRows.add(row + count++, bitFieldRow);							

						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Programmatic counterpart of the expander click. It changes nothing for bit-field rows or for
	 * rows that are not COLLAPSED, but it always fires a data change. The index comes from
	 * indexOf, so the row is expected to be in the display list already.
	 */
	public void expandRow(PecDeviceEditorRow row) {
		if(row.isRegisterRow()) {
			if(row.getRowExpansionState() == PecUserFormControl.RowExpansionState.COLLAPSED) {
				row.setRowExpansionState(PecUserFormControl.RowExpansionState.EXPANDED);				
				int count = 1;
				int rowIndex= displayRows.indexOf(row);
				for(PecDeviceEditorRow bitFieldRow : row.getBitFieldRowList()) {
					displayRows.add(rowIndex + count++, bitFieldRow);
				}
			}
		}
		this.fireTableDataChanged();
	}


	/**
	 * Mirrors expandRow, removing the bit-field rows only when the register row is currently
	 * EXPANDED.
	 */
	public void collapseRow(PecDeviceEditorRow row) {
		if(row.isRegisterRow()) {
			if(row.getRowExpansionState() == PecUserFormControl.RowExpansionState.EXPANDED) {
				row.setRowExpansionState(PecUserFormControl.RowExpansionState.COLLAPSED);
				for(PecDeviceEditorRow bitFieldRow : row.getBitFieldRowList()) {
					displayRows.remove(bitFieldRow);
				}
			}
		}
		this.fireTableDataChanged();
	}

	public void handleValueChange(PecDeviceEditorRow targetRow, String newValue) {
		// Read-only tables ignore edits entirely, leaving values and dirty flags untouched.
		if (isReadOnlyTable == true) {
			return;
		}
		boolean hasBitFields = false;
		boolean bitField = !targetRow.isRegisterRow();
		// A non-null list counts as having bit fields even when it is empty; the later loops then
		// run zero times.
		if (targetRow.getBitFieldRowList() != null) {
			hasBitFields = true;
		}

		try {
			// Input is hex, so "1F" parses to 31. Non-hex characters or an empty string go to the
			// NumberFormatException branch.
			long value = Long.parseLong(newValue, 16);
			// if valid value
			if (bitField) {
				try {
					// The bit field is updated first, and the parent register's value is read back
					// afterwards so the parent cell shows the merged bits. A frozen-device
					// exception is printed and skips the text update, but the row is still marked
					// dirty and the parent is still refreshed.
					targetRow.getBitFeild().setValue(value);
					targetRow.setValue(newValue);
				} catch (PdeFrozenDeviceAccessException e) {
					e.printStackTrace();
				}
				targetRow.setDirty(true);

				PecDeviceEditorRow editorRegRow = targetRow
						.getParentRegisterRow();
				// Width comes from the row's hex-digit count: 4 digits and a register value of 31
				// give "001F".
				String newRegVal = String.format("%0" + editorRegRow.getNumHexCharacters() + "X", editorRegRow.getRegister().getValue());
				editorRegRow.setValue(newRegVal);
				editorRegRow.setDirty(true);

			} else {
				targetRow.getRegister().setValue(value);
				// The stored text is re-read from the register instead of echoing the input, so
				// "1f" shows as the register's formatted value, such as "001F" for four digits.
				targetRow.setValue(String.format(
						"%0" + targetRow.getNumHexCharacters() + "X",
						targetRow.getRegister().getValue()));
				targetRow.setDirty(true);
				if (hasBitFields) {
					for (PecDeviceEditorRow row : targetRow
							.getBitFieldRowList()) {
						// Only child rows whose displayed text differs from their bit field's
						// current value are rewritten and marked dirty.
						String strValue = String.format("%0" + row.getNumHexCharacters() + "X", row.getBitFeild().getValue());
						if (!row.getValue().equals(strValue)) {
							row.setValue(strValue);
							row.setDirty(true);
						}
					}
				}
			}
		} catch (NumberFormatException nfe) {
			// An empty entry leaves the text and the model unchanged and only marks the row dirty.
			// Any other unparsable text reverts the cell to the model's current value.
			if(newValue.equals("")) {
				targetRow.setDirty(true);
			} else {
				if (bitField) {
					targetRow.setValue(String.format("%0" + targetRow.getNumHexCharacters() + "X", targetRow.getBitFeild().getValue()));
				} else {
					targetRow.setValue(String.format("%0" + targetRow.getNumHexCharacters() + "X", targetRow.getRegister().getValue()));
				}				
			}
		}
		// Whatever the parse outcome, the edited row ends up dirty. Its bit-field children are
		// reset to not dirty and flagged modified, which overrides the dirty flags set in the loop
		// above.
		targetRow.setDirty(true);
		if (hasBitFields) {
			for (PecDeviceEditorRow row : targetRow.getBitFieldRowList()) {
				row.setDirty(false);
				row.setModified(true);
			}
		}
	}

	public ArrayList<PecDeviceEditorRow> getDisplayRows() {
		return displayRows;
	}

	public void addRow(PecDeviceEditorRow row) {
		displayRows.add(row);
		this.fireTableDataChanged();
	}

	public void removeRow(PecDeviceEditorRow editorRow) {
		// Bit-field rows are removed first. Because they sit after the register, the register's
		// index read next is unaffected.
		if(editorRow.isRegisterRow() && editorRow.getBitFieldRowList() != null) {			
			for(PecDeviceEditorRow row : editorRow.getBitFieldRowList()) {
				displayRows.remove(row);
			}
		}
		int removedRowId = displayRows.indexOf(editorRow);
		displayRows.remove(editorRow);

		//update the row index
		for(int i = removedRowId; i < displayRows.size(); ++i) {
			// Each row after the removed position has its stored editor index decremented once;
			// only the register row's removal is counted, not its bit fields.
			PecDeviceEditorRow row = displayRows.get(i);
			row.setEditorRowIndex(row.getEditorRowIndex() - 1);
		}
		// Keeps the counter in step with the register rows handed out by getNumRegisters.
		this.numRegisters--; 
		this.fireTableDataChanged();

	}

	public void clearRows() {
		displayRows.clear();
		this.fireTableDataChanged();
	}

	public PecDeviceEditorRow getRow(int selectedIndex) {
		// Out-of-range indices, including -1 from an empty table selection, yield null instead of
		// throwing.
		if (selectedIndex >= 0 && selectedIndex < displayRows.size()) {
			return displayRows.get(selectedIndex);
		}
		return null;
	}

	public int getRowIndex(PecDeviceEditorRow selectedRow) {
		// Returns -1 for rows not currently displayed, such as the bit fields of a collapsed
		// register.
		if (displayRows.contains(selectedRow)) {
			return displayRows.indexOf(selectedRow);
		}
		return -1;
	}

	public void setUserControl(PecDeviceEditorForm userControl) {
		control = userControl;
	}

	@Override
	public boolean isColumnSortable(int col) {
		// Only MMAP_ADDRESS_COLUMN and PORT_COLUMN report sortable; the other listed cases fall
		// through to false.
		switch(col) {
			case MMAP_ADDRESS_COLUMN:
			case PORT_COLUMN:
				return true;
			case EXPAND_BUTTON_COLUMN:
			case EEPROM_ADDRESS_COLUMN:
			case PORT_ADDRESS_COLUMN:
			case RANGE_COLUMN:
			case VALUE_COLUMN:
			case WRITE_BUTTON_COLUMN:
			case READ_BUTTON_COLUMN:
			case DESCRIPTION_COLUMN:
		}
		return false;
	}

	@Override
	public void sortColumns(int[] columns, int[] sortingDirections, JTable table) {		
		// The requested columns and directions are not used here; the sorter built in the
		// constructor is installed on the table.
		table.setRowSorter(sorter);
	}

	@Override
	public boolean supportsMultiColumnSort() {
		return false;
	}

	/**
	 * Delegates to MMapAddress ordering and is shared by the M-map and EEPROM address columns.
	 */
	private Comparator<MMapAddress> mMapAddressComparator = new Comparator<MMapAddress>() {
		@Override
		public int compare(MMapAddress o1, MMapAddress o2) {
			return o1.compareTo(o2);
		}
	};

	private Comparator<String> portComparator = new Comparator<String>() {
		@Override
		public int compare(String o1, String o2) {
			try {
				int port1 = Integer.parseInt(o1);
				int port2 = Integer.parseInt(o2);
				// Ports are compared numerically, so "10" sorts after "9". Values that are not
				// whole numbers sort before all numbers and compare as equal to each other.
				return port1 - port2;
			} catch (NumberFormatException nfe) {
				// For example, "abc" against "7" gives 0 - 1 = -1.
				return (isWholeNumber(o1) ? 1 : 0) - (isWholeNumber(o2) ? 1 : 0);
			}
		}

		// A string counts as a whole number exactly when Integer.parseInt accepts it.
		private boolean isWholeNumber(String s) {
			try {
				Integer.parseInt(s);
				return true;
			} catch (NumberFormatException nfe) {
				return false;
			}
		}
	};

	private Comparator<Object> nonSortableComparator = new Comparator<Object>() {
		@Override
		public int compare(Object o1, Object o2) {
			return 0;
		}
	};	
	
	/**
	 * Checked only at the start of handleValueChange, so expansion and button clicks still work on
	 * a read-only table.
	 */
	public void setTableReadOnly(boolean isReadOnly) {
		this.isReadOnlyTable = isReadOnly;
	}
}
