package pde.controls.model.atlas;

import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import pde.Constants;
import pde.controls.PecSocEditorRow;
import pde.controls.PecUserFormControl;
import pde.controls.atlas.PecAtlasSbrSocSettingsEditor;
import pde.device.lib.PdeDevRegister;
import pde.utilities.MMapAddress;
import pde.utilities.PdeFrozenDeviceAccessException;

/**
 * AbstractTableModel implementation for the Atlas System Block Registers
 * Only responsible for GUI data access / storage for now.
 *
 */
public class PecAtlasSbrSocTableModel extends AbstractTableModel {
	private static final long		serialVersionUID		= -4302141695995291502L;

	/**
	 * Rows in display order; a register row's bitfield rows sit directly below it only while it is
	 * expanded.
	 */
	private ArrayList<PecSocEditorRow> 	displayRows				= new ArrayList<PecSocEditorRow>(); 
	public static final int			EXPAND_BUTTON_COLUMN	= 0x00;
	public static final int			M_MAP_ADDRESS_COLUMN	= 0x01;
	public static final int 		RANGE_COLUMN			= 0x02;
	public static final int 		VALUE_COLUMN			= 0x03;
	public static final int 		READ_BUTTON_COLUMN		= 0x04;
	public static final int 		DESCRIPTION_COLUMN		= 0x05;
	private PecAtlasSbrSocSettingsEditor control = null;
	
	private int numCols = 6;
	private String[] colNames = {" ", "SBR Offset", "Range", "Value", "Rd", "Description"};
	
	@Override
	public int getColumnCount() {
		return this.numCols;
	}

	@Override
	public String getColumnName(int col) {
		return this.colNames[col];
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
			case EXPAND_BUTTON_COLUMN:
				return PecUserFormControl.RowExpansionState.class; // Enum for Expand Button
			case M_MAP_ADDRESS_COLUMN:
				return MMapAddress.class; 		// MMapObject for mapped address table model
			case RANGE_COLUMN:
				return String.class; 		// Range displays (min - max)
			case VALUE_COLUMN:
				return String.class; 		// Hex Data Value
			case READ_BUTTON_COLUMN:
				return Boolean.class; 			// Whether the row has an active read button
			case DESCRIPTION_COLUMN:
				return String.class; 			// Description text
			default:
				return Object.class;
		}
	}
	
	public int getPreferredWidth(int column) {
		int appWidth = 500;
		switch (column) {
			case EXPAND_BUTTON_COLUMN:
				return (int) Math.round(appWidth * 2.8);
			case M_MAP_ADDRESS_COLUMN:
				return (int) Math.round(appWidth * 8.5);
			case RANGE_COLUMN:
			case VALUE_COLUMN:
				return (int) Math.round(appWidth * 9.2);
			case READ_BUTTON_COLUMN:
				return Math.round(appWidth * 5);
			case DESCRIPTION_COLUMN:
				return (int) Math.round(appWidth * 28.3);
			default:
				return (int) Math.round(appWidth * 2.75);
		}
	}
	
	@Override
	public int getRowCount() {
		return this.displayRows.size();
	}

	@Override
	public Object getValueAt(int row, int col) {
		PecSocEditorRow currentRow = this.displayRows.get(row);
		switch (col) {
			case EXPAND_BUTTON_COLUMN:	// Expand
				return currentRow.getRowExpansionState();
			case M_MAP_ADDRESS_COLUMN:	// Mapped Address
				return currentRow.getmMapAddress();
			case RANGE_COLUMN:	// Address range
				return currentRow.getAddrRange();
			case VALUE_COLUMN:	// Value
				return currentRow.getValue();
			case READ_BUTTON_COLUMN: // Button
				if (currentRow.isRegisterRow()) {
					return true; // only register rows can be read
				} 
				return false;

			case DESCRIPTION_COLUMN:	// Description with button
				return currentRow.getDescription();
			default:
				return null;
		}
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		final PecSocEditorRow currentRow = this.displayRows.get(row);
		switch (col) {
			case EXPAND_BUTTON_COLUMN:	// Expand
				Constants.LOGGER.info("*************** EXP CHNG EVENT ******************");
				this.handleExpansionEvent(value, row);
				break;
			case VALUE_COLUMN:	// Value
				String newValue = (String) value;
				this.handleValueChange(currentRow, newValue);
				this.fireTableCellUpdated(row, col);
				break;
			case READ_BUTTON_COLUMN: // Read Button
				// The read runs later on the event thread, after the table finishes editing, so
				// the handler sees a settled table.
				SwingUtilities.invokeLater(new Runnable() {  // do this on the EDT after the table stops editing so no exceptions are thrown
					public void run() {
						control.handleReadButtonClicked(currentRow); 
					}
				});
				break;
			case DESCRIPTION_COLUMN: // Description Button
				// Only a true value opens the description; a false toggle is ignored.
				if ((Boolean) value) {
					SwingUtilities.invokeLater(new Runnable() {  // do this on the EDT after the table stops editing so no exceptions are thrown
						public void run() {
							control.handleDescriptionClick(currentRow); 
						}
					});
				}
				break;
			default:	
				break;
		}
		// Fires for every column, including expansion changes that add or remove rows, so the row
		// count is refreshed.
		this.fireTableDataChanged();
	}

	public void handleValueChange(PecSocEditorRow targetRow, String newValue) {
		boolean hasBitFields = false;
		// Any row that is not a register row is treated as a bitfield of its parent register.
		boolean bitField = !(targetRow.isRegisterRow()? true : false);  // whether the editor row is a register or a bitfield row
		if (targetRow.getBitFieldRowList() != null)
			hasBitFields = true;
		
		String oldValue = targetRow.getValue();
		// An unchanged string does nothing, so re-entering the same value never marks the row
		// dirty.
		if (!newValue.equals(oldValue)) {
			try {
				// Input is read as hex, so "1F" gives 31; text that is not hex goes to the
				// NumberFormatException handler below.
				long value = Long.parseLong(newValue, 16);  // can handle invalid strings by throwing an exception that will be caught
				if (bitField) {
					PecSocEditorRow editorRegRow = targetRow.getParentRegisterRow(); 
					try {
						// The bitfield is written into the parent register's current value, so the
						// other bits of that register are kept.
						long currentRegValue = Long.parseLong(editorRegRow.getValue(), 16);
						targetRow.getBitFeild().setValue(value,currentRegValue);  // update the underlying bitfield object
						targetRow.setValue(newValue);  
						targetRow.setDirty(true);
					} catch (PdeFrozenDeviceAccessException e) {
						e.printStackTrace();
					}
						
					
					// Dirty is only set after the bitfield write has not thrown, so a frozen
					// device leaves the parent register text unchanged.
					if (targetRow.isDirty()) {  // if the bitfield write succeeded
						// Pads to the register's hex width, e.g. width 8 and value 0x1F gives
						// "0000001F".
						String newRegVal = String.format("%0" +  editorRegRow.getNumHexCharacters() + "X", (editorRegRow.getRegister().getValue()));
						editorRegRow.setValue(newRegVal);
						editorRegRow.setModified(true);
					}
						
				} else {
					targetRow.getRegister().setValue(value);  
					// The text is rebuilt from the register, not copied from the input, so "1f"
					// shows as "1F" with leading zeros.
					targetRow.setValue(String.format("%0" +  targetRow.getNumHexCharacters() + "X", (targetRow.getRegister().getValue())));
					targetRow.setDirty(true);
					// set all the editor bitfield rows to the new value and update
					if (hasBitFields) {
						// Each bitfield row is refreshed from its bitfield after the register
						// write; only rows whose text changes are marked modified.
						for (PecSocEditorRow row : targetRow.getBitFieldRowList()) {
							String strValue = String.format("%0" +  row.getNumHexCharacters() + "X", (row.getBitFeild().getValue()));
							if (!row.getValue().equals(strValue)) {
								row.setValue(strValue);
								row.setModified(true);
							}
						}
					}
				}	
			}
			catch (NumberFormatException nfe) {
				// Invalid hex is dropped without a change; only an empty entry marks the row
				// modified.
				if (newValue.equals(""))
					targetRow.setModified(true); // empty string was set
			} 
		}
	}
	
	public boolean isCellEditable(int row, int col) {
		switch (col) {
			case EXPAND_BUTTON_COLUMN:
			case READ_BUTTON_COLUMN:
				// Bitfield rows can be neither expanded nor read.
				return (this.displayRows.get(row).isRegisterRow() ? true : false);
			case VALUE_COLUMN: // Value of the Code
			case DESCRIPTION_COLUMN:
				return true;
			default:
				return false;
		}
	}
	
	public boolean collapseRow(PecSocEditorRow row) {
		if (row.isRegisterRow()) {	
			// A register without a bitfield list has nothing to remove, but still counts as
			// handled and returns true.
			if (row.getBitFieldRowList() != null) {   // it's a register row with bitfields 
				for (PecSocEditorRow bitFieldRow : row.getBitFieldRowList())
					this.displayRows.remove(bitFieldRow);
				row.setRowExpansionState(PecUserFormControl.RowExpansionState.COLLAPSED);
			}
			return true;
		} else {
			return false;
		}
	}

	private void handleExpansionEvent(Object value, int row) {
		PecSocEditorRow selectedRow = this.displayRows.get(row);

		PecUserFormControl.RowExpansionState originalExpansionState = selectedRow.getRowExpansionState();
		selectedRow.setRowExpansionState((PecUserFormControl.RowExpansionState) value);
		PecUserFormControl.RowExpansionState newExpansionState = selectedRow.getRowExpansionState();
		// A repeat of the current state does nothing, so bitfield rows are never inserted twice.
		if (originalExpansionState == newExpansionState) 
			return;
		
		if (selectedRow.isRegisterRow()) {		// Register Row 
			switch (selectedRow.getRowExpansionState()) {
				case COLLAPSED:				// remove all bitfield rows
					for (PecSocEditorRow bitFieldRow : selectedRow.getBitFieldRowList())
						this.displayRows.remove(bitFieldRow);
					break;
				case EXPANDED:	// create and insert the bitfield rows below the register row
					try {
						// If creating the rows fails, it is logged and whatever bitfield list the
						// row has is still inserted.
						selectedRow.createBitFieldRows();
					} catch (Exception e) {
						Constants.LOGGER.log(Level.SEVERE, "Error creating bitfield row!",e);
					}
					int count = 1;
					for (PecSocEditorRow bitFieldRow : selectedRow.getBitFieldRowList())
						this.displayRows.add(row + count++, bitFieldRow);
					break;
				default:
					break;
			}
		}
	}
	
	public void expandRow(PecSocEditorRow row) {
		// Only a collapsed register expands; the table is refreshed either way.
		if (row.isRegisterRow() && row.getRowExpansionState() == PecUserFormControl.RowExpansionState.COLLAPSED) { 
			row.setRowExpansionState(PecUserFormControl.RowExpansionState.EXPANDED); 

			//	insert the bitfield rows below the register row
			int count = 1;
			// The position is looked up by identity of the row object, so the row must already be
			// displayed.
			int rowIndex = this.displayRows.indexOf(row);
			for (PecSocEditorRow editorRow : row.getBitFieldRowList())
				this.displayRows.add(rowIndex + count++, editorRow);
		}
		fireTableDataChanged();
	}

	/**
	 * @return the displayRows
	 */
	public ArrayList<PecSocEditorRow> getDisplayRows() {
		// Returns the live list; changes made through it fire no table events.
		return this.displayRows;
	}
	
	/**
	 * Add an editor row to our table model display rows arraylist.
	 */
	public void addRow(PecSocEditorRow editorRow) {
		this.displayRows.add(editorRow);
		fireTableDataChanged();
	}
	
	/**
	 * Every register row is built with this id, which is never changed here.
	 */
	private int devObjId = 0; // device id starts at 0 for all Atlas SOC items
	public void addRegister(PdeDevRegister reg) {
		try {
			PecSocEditorRow rowObj = new PecSocEditorRow(reg, this.devObjId, false);
			this.addRow(rowObj);
		}
		catch (Exception e) {
			// A row that fails to build is not added, and the failure is only printed.
			e.printStackTrace();
		}
	}
	
	
	public boolean isDirty() {
		for (PecSocEditorRow row : this.displayRows)
			if (row.isDirty())
				return true;
		return false;
	}
	
	public void setDirty(boolean dirty) {
		for (PecSocEditorRow row : this.displayRows)
			row.setDirty(dirty);
	}

	/**
	 * Counts register rows only; bitfield rows on display are not counted.
	 */
	public int getEepromRecordCount() {
		int count = 0;
		for (PecSocEditorRow row : this.displayRows)
			if (row.isRegisterRow())
				count++;
		
		return count;
	}

	/**
	 * Returns the row object for the selected index, null if not found.
	 */
	public PecSocEditorRow getRow(int selectedIndex) {
		if (0 <= selectedIndex && selectedIndex < this.displayRows.size())
			return this.displayRows.get(selectedIndex);
		return null;
	}

	public int getRowIndex(PecSocEditorRow selectedRow) {
		if (this.displayRows.contains(selectedRow))
			return this.displayRows.indexOf(selectedRow);
		return -1;
	}
	
	/**
	 * Clears the JTable GUI rows from view.
	 */
	public void clearRows() {
		this.displayRows.clear();
		this.fireTableDataChanged();
	}

}
