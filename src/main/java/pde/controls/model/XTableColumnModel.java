package pde.controls.model;

import java.util.ArrayList;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * A column model whose columns can be hidden and shown again. It remembers every column that was
 * added, in order; hiding a column only takes it out of the visible columns, and showing it puts
 * it back at its old place among the visible ones.
 */
public class XTableColumnModel extends DefaultTableColumnModel {

	private static final long		serialVersionUID	= 1L;

	/** All columns, visible or hidden, in their display order */
	private ArrayList<TableColumn>	allColumns			= new ArrayList<TableColumn>();

	public XTableColumnModel() {
		super();
	}

	/**
	 * Shows (visible true) or hides (visible false) the given column.
	 */
	public void setColumnVisible(TableColumn column, boolean visible) {
		if (!visible) {
			// Only the visible list changes; allColumns keeps the column so it can be shown again.
			super.removeColumn(column);
			return;
		}
		// Nothing happens for a column that is already visible or was never added through
		// addColumn.
		if (isColumnVisible(column) || !allColumns.contains(column)) {
			return;
		}
		// The new place is after all visible columns that come before it in the full list.
		int visibleIndex = 0;
		for (TableColumn current : allColumns) {
			if (current == column) {
				break;
			}
			if (isColumnVisible(current)) {
				visibleIndex++;
			}
		}
		// Appended at the end and then moved. super.moveColumn bypasses the override, so
		// allColumns keeps its order.
		super.addColumn(column);
		// Example: all = [A, X, B] with X hidden and the visible columns [A, B]. Showing X gives
		// visibleIndex 1, so the visible columns become [A, X, B].
		super.moveColumn(tableColumns.size() - 1, visibleIndex);
	}

	/**
	 * Shows every hidden column.
	 */
	public void setAllColumnsVisible() {
		for (TableColumn column : new ArrayList<TableColumn>(allColumns)) {
			setColumnVisible(column, true);
		}
	}

	/**
	 * Returns the column with the given model index, hidden or not, or null if there is none.
	 */
	public TableColumn getColumnByModelIndex(int modelIndex) {
		for (TableColumn column : allColumns) {
			if (column.getModelIndex() == modelIndex) {
				return column;
			}
		}
		return null;
	}

	public boolean isColumnVisible(TableColumn column) {
		// TableColumn does not override equals, so this is an identity test.
		return tableColumns.indexOf(column) >= 0;
	}

	/**
	 * Returns the number of visible columns (onlyVisible true) or of all columns.
	 */
	public int getColumnCount(boolean onlyVisible) {
		return onlyVisible ? tableColumns.size() : allColumns.size();
	}

	@Override
	public void addColumn(TableColumn column) {
		allColumns.add(column);
		super.addColumn(column);
	}

	/**
	 * Removes the column for good, hidden or not.
	 */
	@Override
	public void removeColumn(TableColumn column) {
		// Taken out of both lists, so setAllColumnsVisible cannot bring it back.
		allColumns.remove(column);
		super.removeColumn(column);
	}

	/**
	 * Moves a visible column and keeps the full list in the same order.
	 */
	@Override
	public void moveColumn(int columnIndex, int newIndex) {
		// Only moves within the visible range, between different places, update allColumns; the
		// rest is left to super.
		if (columnIndex >= 0 && columnIndex < tableColumns.size() && newIndex >= 0 && newIndex < tableColumns.size()
				&& columnIndex != newIndex) {
			TableColumn fromColumn = tableColumns.get(columnIndex);
			TableColumn toColumn = tableColumns.get(newIndex);
			// Example: all = [A, X, B, C] and visible [A, B, C]. Moving 0 to 2 removes A, finds C
			// at 2, and inserts after it, giving [X, B, C, A].
			allColumns.remove(fromColumn);
			int allIndex = allColumns.indexOf(toColumn);
			// Moving left inserts before toColumn and moving right inserts after it, so hidden
			// columns between the two stay where they were.
			allColumns.add(newIndex > columnIndex ? allIndex + 1 : allIndex, fromColumn);
		}
		// Always called: super rejects out-of-range indexes with IllegalArgumentException, and
		// equal indexes still fire the move event.
		super.moveColumn(columnIndex, newIndex);
	}
}
