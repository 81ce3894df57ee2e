/*
 * Table model that compares two files register by register, showing the EEPROM address, the
 * memory-map address, and the range, value and description from each file. Register rows can be
 * expanded, which puts their bit-field rows directly below them, and collapsed, which takes those
 * rows out again. Only the expand column can be edited, and every edit or added row refreshes the
 * whole table at once on the calling thread.
 */
package pde.controls.model;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import pde.UIConstants;
import pde.controls.PecDeviceDiffRow;
import pde.controls.PecUserFormControl;
import pde.utilities.MMapAddress;

public class PecDeviceDiffTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 7748140047644568291L;

	public final static int EXPAND_BUTTON_COLUMN = 0;
	public final static int EEPROM_ADDRESS_COLUMN = 1;
	public final static int ABSOLUTE_ADDRESS_COLUMN = 2;
	public final static int RANGE_0_COLUMN = 3;
	public final static int RANGE_1_COLUMN = 4;
	public final static int VALUE_0_COLUMN = 5;
	public final static int VALUE_1_COLUMN = 6;
	public final static int DESCRIPTION_0_COLUMN = 7;
	public final static int DESCRIPTION_1_COLUMN = 8;

	/**
	 * Holds only the visible rows, so a register's bit-field rows are in it only while that
	 * register is expanded.
	 */
	private ArrayList<PecDeviceDiffRow>		displayRows	= new ArrayList<PecDeviceDiffRow>();

	@Override
	public int getColumnCount() {
		return 9;
	}


	@Override
	public int getRowCount() {
		return displayRows.size();
	}


	@Override
	public String getColumnName(int column) {
		switch (column) {
			case EXPAND_BUTTON_COLUMN:
				return "";
			case EEPROM_ADDRESS_COLUMN:
				return "Eeprom Addr";
			case ABSOLUTE_ADDRESS_COLUMN:
				return "MMap Addr";
			case RANGE_0_COLUMN:
				return "Range0";
			case RANGE_1_COLUMN:
				return "Range1";
			case VALUE_0_COLUMN:
				return "File0";
			case VALUE_1_COLUMN:
				return "File1";
			case DESCRIPTION_0_COLUMN:
				return "Description0";
			case DESCRIPTION_1_COLUMN:
				return "Description1";
			default:
				return null;
		}
	}


	@Override
	public Class<?> getColumnClass(int columnIndex) {
		// The memory-map address column reports MMapAddress so the table can pick a renderer for
		// that type, and the EEPROM address column falls through to String.
		switch (columnIndex) {
			case EXPAND_BUTTON_COLUMN:
				return PecUserFormControl.RowExpansionState.class;
			case ABSOLUTE_ADDRESS_COLUMN:
				return MMapAddress.class;
			default:
				return String.class;
		}
	}


	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		PecDeviceDiffRow row = displayRows.get(rowIndex);
		switch (columnIndex) {
			case EXPAND_BUTTON_COLUMN:
				return row.getRowExpansionState();
			case EEPROM_ADDRESS_COLUMN:
				return row.getEepromAddress();
			case ABSOLUTE_ADDRESS_COLUMN:
				return row.getmMapAddress();
			case RANGE_0_COLUMN:
				return row.getRange0();
			case RANGE_1_COLUMN:
				return row.getRange1();
			case VALUE_0_COLUMN:
				return row.getValue0();
			case VALUE_1_COLUMN:
				return row.getValue1();
			case DESCRIPTION_0_COLUMN:
				return row.getDesc0();
			case DESCRIPTION_1_COLUMN:
				return row.getDesc1();

			default:
				return null;
		}
	}


	public int getPreferredWidth(int column) {
		// With an app width of 1280 the unit is 12, so the expand column is 18 pixels and each
		// other column 33.
		int appWidth = UIConstants.getAppWidth() / 100;
		switch (column) {
			case EXPAND_BUTTON_COLUMN:
				return (int)Math.round(appWidth * 1.5);
			default:
				return (int)Math.round(appWidth * 2.75);
		}
	}


	@Override
	public boolean isCellEditable(int row, int col) {
		if (col == EXPAND_BUTTON_COLUMN)
			return true;
		else
			return false;
	}


	@Override
	public void setValueAt(Object value, int row, int col) {
		// The cases for ranges, addresses and values do nothing, so those columns cannot be
		// changed even if editing were allowed.
		switch (col) {
			case EXPAND_BUTTON_COLUMN:
				handleExpansionEvent(value, row);
				break;
			case RANGE_0_COLUMN:
			case RANGE_1_COLUMN:
			case ABSOLUTE_ADDRESS_COLUMN:
			case VALUE_0_COLUMN:
			case VALUE_1_COLUMN:
			default:
				break;
		}
		// Fires even when the expansion state did not change.
		fireTableDataChanged();
	}


	private void handleExpansionEvent(Object value, int row) {
		PecDeviceDiffRow selectedRow = displayRows.get(row);

		// If no change in expansion state, we are done
		PecUserFormControl.RowExpansionState originalExpansionState = selectedRow.getRowExpansionState();
		// A value that is not a RowExpansionState throws ClassCastException here.
		selectedRow.setRowExpansionState((PecUserFormControl.RowExpansionState)value);
		PecUserFormControl.RowExpansionState newExpansionState = selectedRow.getRowExpansionState();
		// Checking the state first stops a second expand from inserting the bit-field rows twice.
		if (originalExpansionState == newExpansionState)
			return;

		// Bit-field rows can change their stored state, but no rows move for them.
		if (selectedRow.isRegisterRow()) {
			switch (selectedRow.getRowExpansionState()) {
				case COLLAPSED:
					for (PecDeviceDiffRow bitFieldRow : selectedRow.getBitFieldRowList()) {
						// remove(Object) takes out the first matching row wherever it is, so
						// collapsing does not depend on the register's position.
						displayRows.remove(bitFieldRow);
					}
					break;
				case EXPANDED:
					// The count starts at 1 so the fields keep their list order directly below the
					// register. For example, a register at row 4 with three fields puts them at
					// rows 5, 6 and 7.
					int count = 1;
					for (PecDeviceDiffRow bitFieldRow : selectedRow.getBitFieldRowList()) {
						displayRows.add(row + count++, bitFieldRow);
					}
					break;
				default:
					break;
			}
		}
	}


	public void addRow(PecDeviceDiffRow row) {
		// New rows always go at the end, never under an expanded register.
		displayRows.add(row);
		fireTableDataChanged();
	}
}
