/*
 * Swing table model for a flat list of rows, each a device row or an error row listed directly
 * under its device. Device rows show the device id, revision, bus, slot and function. Error rows
 * reuse some of the same columns for the register address, the register value and the error text.
 * Expanding a device row hands off to the form given by setUserControl, which fills in its error
 * rows, and collapsing removes that row's sub-rows from the list. Each change is made to the list
 * at once, while the table is told about it later through SwingUtilities.invokeLater.
 */
package pde.controls.model;

import java.util.ArrayList;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import pde.UIConstants;
import pde.controls.PecGlobalErrorRow;
import pde.controls.PecGlobalErrorsForm;
import pde.controls.PecUserFormControl;

@SuppressWarnings("serial")
public class ErrorMonitorTableModel extends AbstractTableModel {

	public static final int	EXPAND_BUTTON_COLUMN	= 0;
	public static final int	CHECKBOX_COLUMN			= 1;
	public static final int	DEVICE_COLUMN			= 2;
	public static final int	REVISION_COLUMN			= 3;
	public static final int	BUS_COLUMN				= 4;
	public static final int	SLOT_COLUMN				= 5;
	public static final int	FUNCTION_COLUMN			= 6;
	public static final int	ADD_REMOVE_COLUMN		= 7;
	public static final int	DESCRIPTION_COLUMN		= 8;

	/**
	 * Sub-rows sit right after their device row, and getNumSubRows on that row gives how many
	 * there are.
	 */
	private ArrayList<PecGlobalErrorRow>	data			= new ArrayList<PecGlobalErrorRow>();

	/**
	 * Stays null until setUserControl is called, and expanding a device row or using the
	 * add/remove cell of a Plx row needs it set.
	 */
	private PecGlobalErrorsForm				control			= null;

	@Override
	public int getColumnCount() {
		// Matches the nine column constants, 0 to 8.
		return 9;
	}


	@Override
	public String getColumnName(int column) {
		switch (column) {
			case EXPAND_BUTTON_COLUMN:
				return "";
			case CHECKBOX_COLUMN:
				return "";
			case DEVICE_COLUMN:
				return "Device#";
			case REVISION_COLUMN:
				return "Rev";
			case BUS_COLUMN:
				return "Bus";
			case SLOT_COLUMN:
				return "Slot";
			case FUNCTION_COLUMN:
				return "Function";
			case ADD_REMOVE_COLUMN:
				return "";
			case DESCRIPTION_COLUMN:
				return "";
			default:
				return "";
		}
	}


	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
			case EXPAND_BUTTON_COLUMN:
				return PecUserFormControl.RowExpansionState.class;
			case CHECKBOX_COLUMN:
				return Boolean.class;
			case DEVICE_COLUMN:
			case REVISION_COLUMN:
			case BUS_COLUMN:
			case SLOT_COLUMN:
			case FUNCTION_COLUMN:
				return String.class;
			case ADD_REMOVE_COLUMN:
				return PecUserFormControl.AddToEditor.class;
			case DESCRIPTION_COLUMN:
				return String.class;
			default:
				return Object.class;
		}
	}


	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Only three columns can ever be edited: expand on device rows, the checkbox on Plx rows,
		// and add/remove on Plx device rows.
		PecGlobalErrorRow row = data.get(rowIndex);
		switch (columnIndex) {
			case EXPAND_BUTTON_COLUMN:
				return !row.isErrorRow();
			case CHECKBOX_COLUMN:
				return row.isPlxDevice();
			case DEVICE_COLUMN:
			case REVISION_COLUMN:
			case BUS_COLUMN:
			case SLOT_COLUMN:
			case FUNCTION_COLUMN:
				return false;
			case ADD_REMOVE_COLUMN:
				return (row.isPlxDevice() && (!row.isErrorRow()));
			case DESCRIPTION_COLUMN:
			default:
				return false;
		}
	}


	public int getPreferredWidth(int column) {
		// Integer division gives one hundredth of the app width, so an app width of 1280 gives 12,
		// which makes the expand column 24, the device column 90 and the bus column 114 pixels
		// wide.
		int appWidth = UIConstants.getAppWidth() / 100;
		switch (column) {
			case EXPAND_BUTTON_COLUMN:
			case CHECKBOX_COLUMN:
				return Math.round(appWidth * 2);
			case DEVICE_COLUMN:
			case REVISION_COLUMN:
				return (int)Math.round(appWidth * 7.5);
			case BUS_COLUMN:
			case SLOT_COLUMN:
			case FUNCTION_COLUMN:
			case ADD_REMOVE_COLUMN:
				return (int)Math.round(appWidth * 9.5);
			case DESCRIPTION_COLUMN:
				// The description column gets a fixed 500 pixels whatever the app width.
				return 500;
			default:
				return (int)Math.round(appWidth * 9.76);
		}
	}


	@Override
	public int getRowCount() {
		if (data != null)
			return data.size();
		else
			return 0;
	}


	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {

		PecGlobalErrorRow row = data.get(rowIndex);
		// The same column index shows different fields depending on the row kind, so an error row
		// puts its register address under Device# and its error text under Slot.
		if (!row.isErrorRow()) {
			switch (columnIndex) {
				case EXPAND_BUTTON_COLUMN:
					return row.getRowExpansionState();
				case CHECKBOX_COLUMN:
					return row.isRowSelected();
				case DEVICE_COLUMN:
					return row.getDeviceId();
				case REVISION_COLUMN:
					return row.getRevision();
				case BUS_COLUMN:
					return row.getBusId();
				case SLOT_COLUMN:
					return row.getSlotId();
				case FUNCTION_COLUMN:
					return row.getFuntionId();
				case ADD_REMOVE_COLUMN:
					return PecUserFormControl.AddToEditor.DO_NOTHING;
				case DESCRIPTION_COLUMN:
					return "";
				default:
					return null;
			}
		}
		else {
			switch (columnIndex) {
				case EXPAND_BUTTON_COLUMN:
					return row.getRowExpansionState();
				case CHECKBOX_COLUMN:
					return row.isRowSelected();
				case DEVICE_COLUMN:
					return row.getErrorRegAddr();
				case REVISION_COLUMN:
					return row.getErrorRegValue();
				case BUS_COLUMN:
					return "";
				case SLOT_COLUMN:
					return row.getErrorString();
				case FUNCTION_COLUMN:
					return "";
				case ADD_REMOVE_COLUMN:
					return false;
				case DESCRIPTION_COLUMN:
					return "";
				default:
					return null;
			}
		}
	}


	@Override
	public void setValueAt(Object value, final int rowIndex, int colIndex) {
		PecGlobalErrorRow row = data.get(rowIndex);
		switch (colIndex) {
			case EXPAND_BUTTON_COLUMN:
				handleExpansionEvent(value, rowIndex);
				break;
			case CHECKBOX_COLUMN:
				// The new value passed in is ignored, and the checkbox simply flips its current
				// state.
				row.setRowSelected(!row.isRowSelected());
				// The loop runs from 0 to getNumSubRows inclusive, so it covers the row itself and
				// its sub-rows. For example, 3 sub-rows set rowIndex through rowIndex + 3.
				for (int i = 0; i <= row.getNumSubRows(); i++) {
					data.get(rowIndex + i).setRowSelected(row.isRowSelected());
				}
				break;
			case ADD_REMOVE_COLUMN:
				if (row.isPlxDevice()) {
					control.handleAddRemoveRows(row);
				}
				break;
			default:
				break;
		}

		// The refresh is queued on the event thread and reloads the whole table, after the edit
		// has already changed the list.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				fireTableDataChanged();
			}
		});
	}


	private void handleExpansionEvent(Object value, int rowIndex) {

		PecGlobalErrorRow row = data.get(rowIndex);
		// If no change in expansion state, we are done
		PecUserFormControl.RowExpansionState originalExpansionState = row.getRowExpansionState();
		// A value that is not a RowExpansionState throws ClassCastException here.
		row.setRowExpansionState((PecUserFormControl.RowExpansionState)value);
		PecUserFormControl.RowExpansionState newExpansionState = row.getRowExpansionState();
		// Setting the same state again does nothing, so rows are never added or removed twice.
		if (originalExpansionState == newExpansionState)
			return;

		// Error rows can change their stored state, but nothing is added or removed for them.
		if (!row.isErrorRow()) {
			switch (row.getRowExpansionState()) {
				case COLLAPSED:
					for (int i = 0; i < row.getNumSubRows(); i++) {
						// Each removal moves the later rows up by one, so removing at rowIndex + 1
						// again and again deletes the sub-rows in order.
						data.remove(rowIndex + 1);
					}
					// The count is reset so that a later checkbox toggle does not reach into rows
					// that are now gone.
					row.setNumSubRows(0);
					break;

				case EXPANDED:
					// Inserting the error rows is left to the form, which gets the row being
					// expanded.
					control.showErrorRows(row);
					break;
				default:
					break;
			}
		}
	}


	public void addRow(PecGlobalErrorRow row) {
		// The row is added right away on the calling thread, while the refresh happens later on
		// the event thread.
		data.add(row);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				fireTableDataChanged();
			}
		});
	}


	public void addRow(int index, PecGlobalErrorRow row) {
		// Inserting at an index moves every later row down by one, which is how sub-rows can be
		// placed under their device row.
		data.add(index, row);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				fireTableDataChanged();
			}
		});
	}


	public void removeRow(int index) {
		data.remove(index);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				fireTableDataChanged();
			}
		});
	}


	public void clearRows() {
		data.clear();
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				fireTableDataChanged();
			}
		});
	}


	public PecGlobalErrorRow getRow(int index) {
		return data.get(index);
	}


	public boolean isPlxRow(int row) {
		return data.get(row).isPlxDevice();
	}


	public boolean isErrorRow(int row) {
		return data.get(row).isErrorRow();
	}


	public boolean isCriticalError(int row) {
		return data.get(row).isCriticalError();
	}


	public boolean isNewCriticalError(int row) {
		return data.get(row).isNewCriticalError();
	}


	public void setUserControl(PecGlobalErrorsForm userControl) {
		control = userControl;
	}


	public int getRowIndex(PecGlobalErrorRow row) {
		// Finds the row with equals and gives -1 if it is not in the list.
		return data.indexOf(row);
	}
}
