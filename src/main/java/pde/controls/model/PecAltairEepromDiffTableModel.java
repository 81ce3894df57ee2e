/*
 * Read-only three-column table of diff rows, each holding a type and the values from two files.
 * Adding or clearing rows tells the table right away on the calling thread. getDiffCount counts
 * the rows marked as different.
 */
package pde.controls.model;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import pde.controls.PecAltairEepromDiffForm;

public class PecAltairEepromDiffTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 6925207705833374001L;

	public final static int TYPE_COLUMN = 0;
	public final static int FILE0_COLUMN = 1;
	public final static int FILE1_COLUMN = 2;

	private ArrayList<PecAltairEepromDiffForm.PecAltairDiffRow> displayRows = new ArrayList<PecAltairEepromDiffForm.PecAltairDiffRow>();


	@Override
	public int getColumnCount() {
		return 3;
	}


	@Override
	public int getRowCount() {
		return displayRows.size();
	}


	@Override
	public String getColumnName(int column) {
		switch (column) {
			case TYPE_COLUMN:
				return "Type";
			case FILE0_COLUMN:
				return "File0";
			case FILE1_COLUMN:
				return "File1";
			default:
				return "";
		}
	}


	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// An empty list or a column outside 0 to 2 gives null.
		if (displayRows.size() > 0) {
			if (columnIndex == TYPE_COLUMN)
				return displayRows.get(rowIndex).type;
			if (columnIndex == FILE0_COLUMN)
				return displayRows.get(rowIndex).value0;
			if (columnIndex == FILE1_COLUMN)
				return displayRows.get(rowIndex).value1;
		}
		return null;
	}


	public void addRow(PecAltairEepromDiffForm.PecAltairDiffRow diffRow) {
		displayRows.add(diffRow);
		// The table is told at once, so this must run on the event thread while the table is
		// shown.
		fireTableDataChanged();
	}


	public void clearRows() {
		displayRows.clear();
		fireTableDataChanged();
	}


	public boolean isRowDifferent(int row) {
		return displayRows.get(row).isDifferent;
	}


	public int getDiffCount() {
		// Checks every row each time it is called, so the count follows the current rows.
		int diffCount = 0;
		for (PecAltairEepromDiffForm.PecAltairDiffRow row : displayRows) {
			if (row.isDifferent)
				diffCount++;
		}
		return diffCount;
	}
}
