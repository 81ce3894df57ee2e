/*
 * Backs the memory-map register editor table: a Swing table model over an ordered list of editor
 * rows, in which each register row can be expanded to insert its bit-field rows directly beneath
 * it. getValueAt maps ten fixed column indices to row properties. setValueAt dispatches edits by
 * column: expansion changes rewrite the row list, value edits are parsed as hex and kept in step
 * between a register and its bit fields, and read, write and description clicks are passed to the
 * owning form later on the Swing event queue. Sorting is delegated to one TableRowSorter built in
 * the constructor. setUserControl must be called before any button or description edit, because
 * those callbacks go through the form.
 */
package pde.controls.model;

import de.muntjak.tinylookandfeel.table.SortableTableData;

import java.util.ArrayList;
import java.util.Comparator;

import javax.swing.DefaultRowSorter;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import pde.Constants;
import pde.UIConstants;
import pde.controls.PecUserFormControl;
import pde.controls.PecVarAddrMmapEditorForm;
import pde.controls.PecVarAddrMmapEditorRow;
import pde.utilities.MMapAddress;
import pde.utilities.PdeFrozenDeviceAccessException;

public class PecVarAddrMmapEditorTableModel extends AbstractTableModel implements
		SortableTableData {
	private static final long serialVersionUID = 2997820457999104617L;
	/**
	 * Model column indices, 0 through 9, matching getColumnCount; PORT_NUMBER_COLUMN has an empty
	 * header and Object class.
	 */
	public static final int EXPAND_BUTTON_COLUMN = 0;
	public static final int ABSOLUTE_ADDRESS_COLUMN = 1;
	public static final int PORT_COLUMN = 2;
	public static final int PORT_ADDRESS_COLUMN = 3;
	public static final int RANGE_COLUMN = 4;
	public static final int VALUE_COLUMN = 5;
	public static final int WRITE_BUTTON_COLUMN = 6;
	public static final int READ_BUTTON_COLUMN = 7;
	public static final int DESCRIPTION_COLUMN = 8;
	public static final int PORT_NUMBER_COLUMN = 9;

	/**
	 * Form that receives the deferred read, write and description callbacks; it stays null until
	 * setUserControl is called.
	 */
	private PecVarAddrMmapEditorForm control = null;
	/**
	 * Rows in display order; while a register row is expanded, its bit-field rows sit immediately
	 * after it.
	 */
	private ArrayList<PecVarAddrMmapEditorRow> displayRows = new ArrayList<PecVarAddrMmapEditorRow>();
	private boolean isReadOnlyTable = false;
	/**
	 * Created once and bound to this model; sortColumns installs it on the table.
	 */
	private DefaultRowSorter<TableModel, Integer> sorter;
	/**
	 * Serial counter: getNumRegisters hands out values from it and removeRow decrements it, while
	 * addRow and clearRows leave it unchanged.
	 */
	int numRegisters;

	public PecVarAddrMmapEditorTableModel() {
		sorter = new TableRowSorter<TableModel>(this); 
		// Every column except address and port compares all values as equal, and DefaultRowSorter
		// breaks ties by model index, so those columns keep model order.
		sorter.setComparator(0, nonSortableComparator);
		sorter.setComparator(1, mMapAddressComparator);
		sorter.setComparator(2, portComparator);
		sorter.setComparator(3, nonSortableComparator);
		sorter.setComparator(4, nonSortableComparator);
		sorter.setComparator(5, nonSortableComparator);
		sorter.setComparator(6, nonSortableComparator);
		sorter.setComparator(7, nonSortableComparator);
		sorter.setComparator(8, nonSortableComparator);
	}
	

	/**
	 * Post-increment returns the current count and then advances it: with numRegisters at 3, this
	 * returns 3 and leaves the field at 4.
	 */
	public int getNumRegisters() {
		return numRegisters++;
	}

	/**
	 * Reads the next serial number without consuming it.
	 */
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
		} else {
			return 0;
		}
	}

	@Override
	public Object getValueAt(int row, int col) {
		PecVarAddrMmapEditorRow currentRow = displayRows.get(row);
		switch (col) {
		case EXPAND_BUTTON_COLUMN:
			return currentRow.getRowExpansionState();

		case ABSOLUTE_ADDRESS_COLUMN:
			return currentRow.getmMapAddress();

		// Bit-field rows show a blank port, whereas PORT_NUMBER_COLUMN returns the port for every
		// row.
		case PORT_COLUMN:
			if (currentRow.isRegisterRow()) {
				return currentRow.getPortNumber();
			} else {
				return "";
			}

		case PORT_ADDRESS_COLUMN:
			return currentRow.getPortAddress();

		case RANGE_COLUMN:
			return currentRow.getAddrRange();

		case VALUE_COLUMN:
			return currentRow.getValue();

		// Button labels appear only on register rows whose button flag is set, so bit-field rows
		// show empty cells.
		case WRITE_BUTTON_COLUMN:
			if (currentRow.isRegisterRow() && currentRow.isShowWriteButton()) {
				return "Wr";
			} else {
				return "";
			}

		case READ_BUTTON_COLUMN:
			if (currentRow.isRegisterRow() && currentRow.isShowReadButton()) {
				return "Rd";
			} else {
				return "";
			}
			
		case DESCRIPTION_COLUMN:
			return currentRow.getDescription();

		case PORT_NUMBER_COLUMN:
			return currentRow.getPortNumber();
		}

		return null;
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
		case EXPAND_BUTTON_COLUMN:
			return PecUserFormControl.RowExpansionState.class;

		case ABSOLUTE_ADDRESS_COLUMN:
			return MMapAddress.class;

		case PORT_COLUMN:
		case PORT_ADDRESS_COLUMN:
		case RANGE_COLUMN:
		case VALUE_COLUMN:
		case WRITE_BUTTON_COLUMN:
		case READ_BUTTON_COLUMN:
		case DESCRIPTION_COLUMN:
			return String.class;
		}

		// Reached for PORT_NUMBER_COLUMN and any index outside 0 to 8.
		return Object.class;
	}

	@Override
	public String getColumnName(int column) {
		switch (column) {
		case ABSOLUTE_ADDRESS_COLUMN:
			return "M-Map Addr";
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
		}

		// The expand column and PORT_NUMBER_COLUMN have blank headers.
		return "";
	}
	
	// Fixed column headers used when dumping the table contents into a text file.
	public static String getTextDumpColumnHeader(int column) {
		switch (column) {
		case ABSOLUTE_ADDRESS_COLUMN:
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
		}
		// Columns not written to a dump, such as buttons and the port number, get an empty header.
		return "";
	}
	
	// Maps a text dump column header back to its column index.
	public static int getColumnNumber(String colName){
		// colName must not be null. Any unmatched name maps to 0, which is EXPAND_BUTTON_COLUMN.
		// Wr and Rd match the display headers, although getTextDumpColumnHeader never produces
		// them.
		if(colName.equals("AbsoluteAddress"))
			return ABSOLUTE_ADDRESS_COLUMN;
		else if	(colName.equals("Port"))
			return PORT_COLUMN;
		else if	(colName.equals("PortAddress"))
			return PORT_ADDRESS_COLUMN;
		else if	(colName.equals("Range"))
			return RANGE_COLUMN;
		else if	(colName.equals("Value"))
			return VALUE_COLUMN;
		else if	(colName.equals("Wr"))
			return WRITE_BUTTON_COLUMN;
		else if	(colName.equals("Rd"))
			return READ_BUTTON_COLUMN;
		else if	(colName.equals("Description"))
			return DESCRIPTION_COLUMN;
		else
			return 0;
	}

	public int getPreferredWidth(int column) {
		// Integer division truncates the width to whole hundredths before scaling: an application
		// width of 1280 gives 12, so the address column is round(12 * 9.76) = 117.
		int appWidth = UIConstants.getAppWidth() / 100;

		switch (column) {
		case EXPAND_BUTTON_COLUMN:
			return (int) Math.round((appWidth * 1.5));

		case ABSOLUTE_ADDRESS_COLUMN:
			return (int) Math.round((appWidth * 9.76));

		case PORT_COLUMN:
			return (int) Math.round((appWidth * 4.29));

		case PORT_ADDRESS_COLUMN:
			return (int) Math.round((appWidth * 7.23));

		case RANGE_COLUMN:
			return (int) Math.round((appWidth * 4.1));

		case VALUE_COLUMN:
			return (int) Math.round((appWidth * 8.59));

		case WRITE_BUTTON_COLUMN:
		case READ_BUTTON_COLUMN:
			return (int) Math.round((appWidth * 3.2));

		case DESCRIPTION_COLUMN:
			// Fixed width that does not scale with the application width.
			return 500;
		}

		// Fallback for PORT_NUMBER_COLUMN, for example round(12 * 2.75) = 33.
		return (int) Math.round((appWidth * 2.75));
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		PecVarAddrMmapEditorRow editorRow = displayRows.get(row);

		// A disabled row blocks every column except expand and description, which still go through
		// the switch below.
		if (editorRow.isDisabled()) {
			if (col != EXPAND_BUTTON_COLUMN && col != DESCRIPTION_COLUMN) {
				return false;
			}
		}

		switch (col) {
		case EXPAND_BUTTON_COLUMN:
		case WRITE_BUTTON_COLUMN:
			// The expand column shares this case, so it is editable only when the row shows a
			// write button.
			if (editorRow.isShowWriteButton()) {
				return true;
			} else {
				return false;
			}

		case ABSOLUTE_ADDRESS_COLUMN:
		case PORT_COLUMN:
		case PORT_ADDRESS_COLUMN:
		case RANGE_COLUMN:
			return false;

		case VALUE_COLUMN:
		case DESCRIPTION_COLUMN:
			return true;

		case READ_BUTTON_COLUMN:
			if (editorRow.isShowReadButton()) {
				return true;
			} else {
				return false;
			}
		}

		return false;
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		PecVarAddrMmapEditorRow currentRow = displayRows.get(row);

		switch (col) {
		case EXPAND_BUTTON_COLUMN:
			Constants.LOGGER.info("*************** EXP CHNG EVENT ******************");
				handleExpansionEvent(value, row);
			break;

		// The edited text is expected to be a String; handleValueChange may reformat or restore
		// the stored value.
		case VALUE_COLUMN:
			String newValue = (String) value;
			handleValueChange(currentRow, newValue);
			fireTableCellUpdated(row, col);
			break;

		case WRITE_BUTTON_COLUMN:
				// Re-apply the current value so it is shown in normalized hex format.
				setValueAt(getValueAt(row, 5), row, 5);
				// The write is deferred so the form sees the row after the reformatting above and
				// after the current edit has finished.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						control.handleWriteButtonClicked(currentRow);
					}
				});
			break;

		case READ_BUTTON_COLUMN:
				
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						control.handleReadButtonClicked(currentRow);
					}
				});
			break;

		case DESCRIPTION_COLUMN:
			// The description cell is edited with a Boolean; only true triggers the form callback,
			// and any other value type throws ClassCastException.
			if (((Boolean) value).booleanValue()) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						control.handleDescriptionClick(currentRow);
					}
				});
			}
		}

		// Full refresh, because an expansion change alters the row count and a value edit can
		// change the values of related bit-field rows.
		fireTableDataChanged();
	}

	/**
	 * Works on model indices into displayRows. The new state is stored for any row, but the list
	 * changes only for register rows.
	 */
	private void handleExpansionEvent(Object value, int row) {
		PecVarAddrMmapEditorRow selectedRow = displayRows.get(row);
		Constants.LOGGER.info("-----------------------------Inside handleExpansionEvent!");
		PecUserFormControl.RowExpansionState originalExpansionState = selectedRow.getRowExpansionState();
				selectedRow.setRowExpansionState((PecUserFormControl.RowExpansionState) value);

		PecUserFormControl.RowExpansionState newExpansionState = selectedRow.getRowExpansionState();

		// Returning on an unchanged state keeps a repeated EXPANDED event from inserting the bit
		// fields twice.
		if (originalExpansionState == newExpansionState) {
			return;
		}

		Constants.LOGGER.info("selectedRow.getRowExpansionState() = " + selectedRow.getRowExpansionState());

		if (selectedRow.isRegisterRow()) {
			switch (selectedRow.getRowExpansionState()) {
			case COLLAPSED:
				for (PecVarAddrMmapEditorRow bitFieldRow : selectedRow.getBitFieldRowList()) {
					displayRows.remove(bitFieldRow);
				}

				break;

			case EXPANDED:
				int count = 1;
				Constants.LOGGER.info("Preparing to expand row no " + row + "   ::   " + selectedRow);
				Constants.LOGGER.info("no of bit fields  = " + selectedRow.getBitFieldRowList().size());
				// Inserts at row+1, row+2 and onward in list order: a register at index 4 with
				// three fields places them at 5, 6 and 7.
				for (PecVarAddrMmapEditorRow bitFieldRow : selectedRow.getBitFieldRowList()) {
					displayRows.add(row + count++, bitFieldRow);
				}

				break;
			}
		}
	}

	/**
	 * Programmatic counterpart of the expand event that finds the row's position with indexOf; it
	 * fires a refresh even when nothing changed.
	 */
	public void expandRow(PecVarAddrMmapEditorRow row) {
		if (row.isRegisterRow() && row.getRowExpansionState() == PecUserFormControl.RowExpansionState.COLLAPSED) {
			row.setRowExpansionState(PecUserFormControl.RowExpansionState.EXPANDED);
			int count = 1;
			int rowIndex = displayRows.indexOf(row);

			for (PecVarAddrMmapEditorRow bitFieldRow : row.getBitFieldRowList()) {
				displayRows.add(rowIndex + count++, bitFieldRow);
			}
		}

		fireTableDataChanged();
	}

	/**
	 * Removes each bit-field row by equality only on an EXPANDED to COLLAPSED transition.
	 */
	public void collapseRow(PecVarAddrMmapEditorRow row) {
		if (row.isRegisterRow() && row.getRowExpansionState() == PecUserFormControl.RowExpansionState.EXPANDED) {
			row.setRowExpansionState(PecUserFormControl.RowExpansionState.COLLAPSED);

			for (PecVarAddrMmapEditorRow bitFieldRow : row.getBitFieldRowList()) {
				displayRows.remove(bitFieldRow);
			}
		}

		fireTableDataChanged();
	}

	/**
	 * A read-only table drops the edit without touching any row. Input is parsed as hex, so "1F"
	 * becomes 31.
	 */
	public void handleValueChange(PecVarAddrMmapEditorRow targetRow, String newValue) {
		if (isReadOnlyTable) {
			return;
		}

		boolean hasBitFields = false;
		boolean bitField = !targetRow.isRegisterRow();
		// A non-null bit-field list counts as having fields even when it is empty.
		if (targetRow.getBitFieldRowList() != null) {
			hasBitFields = true;
		}

		try {
			long value = Long.parseLong(newValue, 16);

			if (bitField) {
				try {
					PecVarAddrMmapEditorRow editorRegRow = targetRow.getParentRegisterRow();
					// The field value is applied against the parent register's current value,
					// which is parsed back from its displayed hex text.
					long currentValue = Long.parseLong(editorRegRow.getValue(), 16);
					targetRow.getBitFeild().setValue(value, currentValue);
					targetRow.setValue(newValue);
				} catch (PdeFrozenDeviceAccessException e) {
					// A frozen device only prints the trace; the row and its parent are still
					// marked dirty below.
					e.printStackTrace();
				}

				targetRow.setDirty(true);

				PecVarAddrMmapEditorRow editorRegRow = targetRow.getParentRegisterRow();
				// Zero-pads to the register's hex width: width 8 and value 0x1F give "0000001F".
				String newRegVal = String.format("%0" + editorRegRow.getNumHexCharacters() + "X", editorRegRow.getRegister().getValue());
				editorRegRow.setValue(newRegVal);
				editorRegRow.setDirty(true);
			} else {
				// The displayed text is rebuilt from the register, not from the typed string, so
				// it shows whatever value the register holds.
				targetRow.getRegister().setValue(value);

				targetRow.setValue(String.format("%0" + targetRow.getNumHexCharacters() + "X",
						targetRow.getRegister().getValue()));
				targetRow.setDirty(true);

				if (hasBitFields) {
					for (PecVarAddrMmapEditorRow row : targetRow.getBitFieldRowList()) {
						String strValue = String.format("%0" + row.getNumHexCharacters() + "X", row.getBitFeild()
								.getValue());

						// Only bit-field rows whose text actually changed are updated and marked
						// dirty.
						if (!row.getValue().equals(strValue)) {
							row.setValue(strValue);
							row.setDirty(true);
						}
					}
				}
			}
		} catch (NumberFormatException nfe) {
			// Restore old value;
			if (newValue.equals("")) {
				// Empty input keeps the stored text and only marks the row dirty. Any other
				// unparsable text is replaced with the current field or register value.
				targetRow.setDirty(true);
			} else {
				if (bitField) {
					targetRow.setValue(String.format("%0" + targetRow.getNumHexCharacters() + "X",
							targetRow.getBitFeild().getValue()));
				} else {
					targetRow.setValue(String.format("%0" + targetRow.getNumHexCharacters() + "X",
							targetRow.getRegister().getValue()));
				}
			}
		}
		// Runs on every path. A register's bit-field rows end up not dirty but modified, which
		// overrides the dirty flag set in the loop above.
		targetRow.setDirty(true);
		if (hasBitFields) {
			for (PecVarAddrMmapEditorRow row : targetRow.getBitFieldRowList()) {
				row.setDirty(false);
				row.setModified(true);
			}
		}
	}

	/**
	 * Returns the live list, not a copy; changes made through it fire no table events.
	 */
	public ArrayList<PecVarAddrMmapEditorRow> getDisplayRows() {
		return displayRows;
	}

	public void addRow(PecVarAddrMmapEditorRow row) {
		displayRows.add(row);
		fireTableDataChanged();
	}

	/**
	 * Bit-field rows are removed first, so the index below is measured in the shortened list.
	 */
	public void removeRow(PecVarAddrMmapEditorRow editorRow) {
		if (editorRow.isRegisterRow() && editorRow.getBitFieldRowList() != null) {
			for (PecVarAddrMmapEditorRow row : editorRow.getBitFieldRowList()) {
				displayRows.remove(row);
			}
		}

		int removedRowId = displayRows.indexOf(editorRow);
		displayRows.remove(editorRow);

		// Example: a register at 2 with fields at 3 and 4 and the next row at 5. After the
		// removals that next row sits at 2, and each row from there down has its editor index
		// reduced by one.
		for (int i = removedRowId; i < displayRows.size(); i++) {
			PecVarAddrMmapEditorRow row = displayRows.get(i);
			row.setEditorRowIndex(row.getEditorRowIndex() - 1);
		}

		numRegisters--;

		fireTableDataChanged();
	}

	/**
	 * Does not reset numRegisters.
	 */
	public void clearRows() {
		displayRows.clear();
		fireTableDataChanged();
	}

	/**
	 * Out-of-range indices, including -1 from an empty selection, return null instead of throwing.
	 */
	public PecVarAddrMmapEditorRow getRow(int selectedIndex) {
		if (0 <= selectedIndex && selectedIndex < displayRows.size()) {
			return displayRows.get(selectedIndex);
		} else {
			return null;
		}
	}

	/**
	 * Matches by equals and returns -1 when the row is absent.
	 */
	public int getRowIndex(PecVarAddrMmapEditorRow selectedRow) {
		if (displayRows.contains(selectedRow)) {
			return displayRows.indexOf(selectedRow);
		} else {
			return -1;
		}
	}

	public void setUserControl(PecVarAddrMmapEditorForm userControl) {
		this.control = userControl;
	}

	/**
	 * Agrees with the comparators: only address and port have real orderings.
	 */
	@Override
	public boolean isColumnSortable(int col) {
		switch (col) {
		case ABSOLUTE_ADDRESS_COLUMN:
		case PORT_COLUMN:
			return true;

		default:
			return false;
		}
	}

	/**
	 * Ignores the requested columns and directions; once installed, the sorter orders rows with
	 * its per-column comparators.
	 */
	@Override
	public void sortColumns(int[] columns, int[] sortingDirections, JTable table) {
		table.setRowSorter(sorter);
	}

	@Override
	public boolean supportsMultiColumnSort() {
		return false;
	}

	private Comparator<MMapAddress> mMapAddressComparator = new Comparator<MMapAddress>() {
		@Override
		public int compare(MMapAddress o1, MMapAddress o2) {
			return o1.compareTo(o2);
		}
	};

	/**
	 * Numeric comparison puts "3" before "12", whereas plain string order would put "12" first.
	 */
	private Comparator<String> portComparator = new Comparator<String>() {
		public int compare(String o1, String o2) {
			long port1 = portKey(o1);
			long port2 = portKey(o2);
			// Ports are compared as integers. A value that is not numeric, such as the
			// empty port of a bit-field row, sorts before every numeric port.
			return (port1 < port2) ? -1 : ((port1 == port2) ? 0 : 1);
		}

		private long portKey(String port) {
			try {
				// The int result widens to long, so the Long.MIN_VALUE sentinel sits below every
				// parsable port.
				return Integer.parseInt(port);
			} catch (NumberFormatException nfe) {
				return Long.MIN_VALUE;
			}
		}
	};
	
	private Comparator<Object> nonSortableComparator =  new Comparator<Object>() {
		public int compare(Object o1, Object o2) {
			return 0;
		}
	};

	/**
	 * Affects only handleValueChange: isCellEditable still reports value cells as editable, but
	 * edits to them are discarded.
	 */
	public void setTableReadOnly(boolean isReadOnly) {
		this.isReadOnlyTable = isReadOnly;
	}

}
