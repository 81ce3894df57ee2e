/*
 * Backs a Swing table of device keys, where a top row can expand to show its subordinate rows
 * directly beneath it in one flat display list. Cell reads map each column to a
 * PecDeviceKeyTableRow getter. The expander is the only editable cell, and its edits insert or
 * remove the subordinate rows. Sorting comes from a TableRowSorter with case-insensitive string
 * comparators, which sortColumns installs on the table.
 */
package pde.controls.model;

import de.muntjak.tinylookandfeel.table.SortableTableData;

import java.util.ArrayList;
import java.util.Comparator;

import javax.swing.DefaultRowSorter;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import pde.controls.PecDeviceKeyTableRow;
import pde.controls.PecUserFormControl;

public class PecDeviceKeyTableModel extends AbstractTableModel implements SortableTableData {
	private static final long serialVersionUID = 7670358868657149604L;
	
	public static final int EXPAND_BUTTON_COLUMN	= 0;
	public static final int DEVICE_COLUMN 				= 1;
	public static final int VENDOR_COLUMN 				= 2;
	public static final int REVISION_COLUMN				= 3;
	public static final int BUS_COLUMN 						= 4;
	public static final int SLOT_COLUMN 					= 5;
	public static final int FUNCTION_COLUMN 			= 6;
	public static final int MODE_COLUMN 					= 7;
	public static final int CHIP_TYPE_COLUMN 			= 8;

	/**
	 * Rows in display order; subordinate rows appear right after their top row only while that row
	 * is expanded.
	 */
	private ArrayList<PecDeviceKeyTableRow> displayRows = new ArrayList<PecDeviceKeyTableRow>();
	private DefaultRowSorter<TableModel, Integer> sorter;

	public PecDeviceKeyTableModel() {
		// Sorting on the expander column is switched off in the sorter itself, and the column is
		// also given an always-equal comparator. Every other column compares its text
		// case-insensitively.
		sorter = new TableRowSorter<TableModel>(this);
		sorter.setComparator(EXPAND_BUTTON_COLUMN, nonSortableComparator);
		sorter.setSortable(EXPAND_BUTTON_COLUMN, false);
		sorter.setComparator(DEVICE_COLUMN, stringComparator);
		sorter.setComparator(VENDOR_COLUMN, stringComparator);
		sorter.setComparator(REVISION_COLUMN, stringComparator);
		sorter.setComparator(BUS_COLUMN, stringComparator);
		sorter.setComparator(SLOT_COLUMN, stringComparator);
		sorter.setComparator(FUNCTION_COLUMN, stringComparator);
		sorter.setComparator(MODE_COLUMN, stringComparator);
		sorter.setComparator(CHIP_TYPE_COLUMN, stringComparator);
	}
	
	@Override
	public int getColumnCount() {
		return 9;
	}

	@Override
	public int getRowCount() {
		if(displayRows != null) {
			return displayRows.size();
		}
		return 0;
	}

	@Override
	public Object getValueAt(int row, int col) {
		// row is a model index; out-of-range indices throw IndexOutOfBoundsException.
		PecDeviceKeyTableRow currentRow = displayRows.get(row);
		switch(col) {
			case EXPAND_BUTTON_COLUMN : return currentRow.getRowExpansionState();
			case DEVICE_COLUMN 				  : return currentRow.getDevice();
			case VENDOR_COLUMN 				  : return currentRow.getVendor();
			case REVISION_COLUMN 	  		: return currentRow.getRevision();
			case BUS_COLUMN 		 		  : return currentRow.getBus();
			case SLOT_COLUMN 			    : return currentRow.getSlot();
			case FUNCTION_COLUMN 			: return currentRow.getFunction();
			case MODE_COLUMN 					: return currentRow.getMode();
			case CHIP_TYPE_COLUMN 		: return currentRow.getChipType();
			default : return null;
		}
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch(columnIndex) {
			case EXPAND_BUTTON_COLUMN : return PecUserFormControl.RowExpansionState.class;
			case DEVICE_COLUMN 				  :
			case VENDOR_COLUMN 				  :
			case REVISION_COLUMN 	  		:
			case BUS_COLUMN 		 		  :
			case SLOT_COLUMN 			    :
			case FUNCTION_COLUMN 			:
			case MODE_COLUMN 					:
			case CHIP_TYPE_COLUMN 		: return String.class;
			default : return Object.class;
		}
	}

	public String getColumnName(int column) {
		switch(column) {
			case EXPAND_BUTTON_COLUMN : return "";
			case DEVICE_COLUMN 				  : return "Dev";
			case VENDOR_COLUMN 				  : return "Ven";
			case REVISION_COLUMN 	  		: return "Rev";
			case BUS_COLUMN 		 		  : return "Bus";
			case SLOT_COLUMN 			    : return "Slt";
			case FUNCTION_COLUMN 			: return "Fun";
			case MODE_COLUMN 					: return "Mode";
			case CHIP_TYPE_COLUMN 		: return "ChipType";
			default : return "";
		}
	}

	public int getPreferredWidth(int column) {
		// Fixed pixel widths; unlisted columns get 30.
		switch(column) {
		case EXPAND_BUTTON_COLUMN	: return 20;
		case DEVICE_COLUMN 				  : return 45;
		case VENDOR_COLUMN 				  : return 45;
		case REVISION_COLUMN 	  		: return 30;
		case BUS_COLUMN 		 		  : return 30;
		case SLOT_COLUMN 			    : return 30;
		case FUNCTION_COLUMN 			: return 30;
		case MODE_COLUMN 					: return 100;
		case CHIP_TYPE_COLUMN 		: return 180;
		}
		return 30;
	}	

	public boolean isCellEditable(int row, int col) {
		switch (col) {
			case EXPAND_BUTTON_COLUMN:
				// The expander is locked on every row whose top row is disabled, so subordinate
				// rows follow their top row's state.
				if(this.getRow(row).getTopRow().isDisabled()) {
					return false;
				}
				return true;
			case DEVICE_COLUMN:
			case VENDOR_COLUMN:
			case REVISION_COLUMN:
			case BUS_COLUMN:
			case SLOT_COLUMN:
			case FUNCTION_COLUMN:
			case MODE_COLUMN:
			case CHIP_TYPE_COLUMN:
				return false;
		}
		return false;
	}

	public void setValueAt(Object value, int row, int col) {
		// Only the expander column accepts values; edits to any other column are dropped.
		switch (col) {
			case EXPAND_BUTTON_COLUMN:
				handleExpansionEvent(value, row);
				break;
		}
	}

	private void handleExpansionEvent(Object value, int row) {		
		PecDeviceKeyTableRow deviceKeyTableRow = displayRows.get(row);
		// Comparing the old and new state stops a repeated setting, such as EXPANDED twice, from
		// inserting the subordinate rows a second time.
		PecUserFormControl.RowExpansionState originalExpansionState = deviceKeyTableRow.getRowExpansionState();
		
		deviceKeyTableRow.setRowExpansionState((PecUserFormControl.RowExpansionState) value);
		PecUserFormControl.RowExpansionState newExpansionState = deviceKeyTableRow.getRowExpansionState();

		if (originalExpansionState != newExpansionState) {
			// Only a top row, identified by being its own top row, has subordinate rows inserted
			// or removed; for other rows only the state changes.
			if (deviceKeyTableRow.getTopRow() == deviceKeyTableRow) {
				switch (deviceKeyTableRow.getRowExpansionState()) {
					case COLLAPSED: {
						for(PecDeviceKeyTableRow childRow : deviceKeyTableRow.getSubordinateRows()) {
							displayRows.remove(childRow);
						}
						break;
					}
					case EXPANDED: {
						int count = 1;
						// Subordinate rows are inserted right after the clicked row: for a top row
						// at index 2 with three subordinates, they land at 3, 4 and 5.
						for(PecDeviceKeyTableRow childRow : deviceKeyTableRow.getSubordinateRows()) {
							displayRows.add(row + count++, childRow);							

						}
						break;
					}
				}
			}
		}
		// The full data-changed event fires whether or not any rows moved.
		this.fireTableDataChanged();
	}

	public void expandRow(PecDeviceKeyTableRow row) {
		// Rows in the DO_NOTHING state return without changes, and so do EXPANDED rows, which
		// already show their subordinates.
		if(row.getRowExpansionState() == PecUserFormControl.RowExpansionState.DO_NOTHING) {
			return;
		}
		if(row.getRowExpansionState() == PecUserFormControl.RowExpansionState.EXPANDED) {
			return;
		}
		if(row.getTopRow() == row) {
			int count = 1;
			// The index comes from getRowIndex, so the row is expected to be displayed already.
			int rowId = this.getRowIndex(row);
			for(PecDeviceKeyTableRow childRow : row.getSubordinateRows()) {
				displayRows.add(rowId + count++, childRow);							

			}
		}
		
		// The state is set for any row that gets this far, including non-top rows that insert
		// nothing.
		row.setRowExpansionState(PecUserFormControl.RowExpansionState.EXPANDED);
	}

	
	
	public void addRow(PecDeviceKeyTableRow row) {
		displayRows.add(row);
		this.fireTableDataChanged();
	}

	public void clearRows() {
		displayRows.clear();
		this.fireTableDataChanged();
	}

	public PecDeviceKeyTableRow getRow(int selectedIndex) {
		// Out-of-range indices give null instead of throwing.
		if(selectedIndex >=0 && selectedIndex < displayRows.size()) {
			return displayRows.get(selectedIndex);
		}
		return null;
	}

	public int getRowIndex(PecDeviceKeyTableRow selectedRow) {
		// Returns -1 when the row is not in the display list, for example a subordinate of a
		// collapsed row.
		if(displayRows.contains(selectedRow)) {
			return displayRows.indexOf(selectedRow);
		}
		return -1;
	}
	
	@Override
	public boolean isColumnSortable(int col) {
		// Only DEVICE_COLUMN reports sortable; the other cases fall through to false.
		switch(col) {
			case DEVICE_COLUMN:
				return true;
			case EXPAND_BUTTON_COLUMN:
			case VENDOR_COLUMN:
			case REVISION_COLUMN:
			case BUS_COLUMN:
			case SLOT_COLUMN:
			case FUNCTION_COLUMN:
			case MODE_COLUMN:
			case CHIP_TYPE_COLUMN:
		}
		return false;
	}

	@Override
	public void sortColumns(int[] columns, int[] sortingDirections,	JTable table) {
		// The column and direction arguments are not used; the constructor's sorter is installed
		// on the table.
		table.setRowSorter(sorter);
	}

	@Override
	public boolean supportsMultiColumnSort() {
		return false;
	}
	
	private Comparator<String> stringComparator = new Comparator<String>() {
		@Override
		public int compare(String s1, String s2) {
			// Upper-casing both sides makes the order case-insensitive: "abc" and "ABD" compare as
			// "ABC" before "ABD".
			s1 = s1.toUpperCase();
			s2 = s2.toUpperCase();
			return s1.compareTo(s2);
		}
	};
	private Comparator<String> nonSortableComparator = new Comparator<String>() {
		@Override
		public int compare(String s1, String s2) {
			// Treats all values as equal, so the expander column never reorders rows by content.
			return 0;
		}
	};	
}
