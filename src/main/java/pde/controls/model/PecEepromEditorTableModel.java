/*
 * Swing table model for an EEPROM editor whose flat display list mixes register rows with the
 * bit-field rows shown under an expanded register. getValueAt and setValueAt dispatch on fourteen
 * fixed column indices; edits update the row objects and their device registers, then fire a full
 * data-changed event. Each register row carries a 1-based editor row number, and moves, removals
 * and updateRowOrder keep those numbers and the list order in step, collapsing the rows involved
 * first so bit-field rows are not left behind. Sorting is allowed only on the port and memory-map
 * address columns, through a TableRowSorter attached in sortColumns. Read and description clicks
 * are passed, on the event queue, to the form given through setUserControl.
 */
package pde.controls.model;

import de.muntjak.tinylookandfeel.table.SortableTableData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.swing.DefaultRowSorter;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import pde.Constants;
import pde.UIConstants;
import pde.controls.PecEepromEditorForm;
import pde.controls.PecEepromEditorRow;
import pde.controls.PecUserFormControl;
import pde.controls.PecUserFormControl.RowExpansionState;
import pde.device.lib.PdeDevRegister;
import pde.utilities.MMapAddress;
import pde.utilities.PdeFrozenDeviceAccessException;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeLogHandler.LoggerMode;

public class PecEepromEditorTableModel extends AbstractTableModel implements SortableTableData {
	/**
	 * Model column indices; getColumnCount returns 14, one per constant from 0 to 13, and every
	 * switch in this class keys on these values.
	 */
	public final static int EXPAND_BUTTON_COLUMN = 0;
	public final static int REMOVE_BUTTON_COLUMN = 1;
	public final static int SERIAL_NUMBER_COLUMN = 2;
	public final static int UP_BUTTON_COLUMN = 3;
	public final static int DOWN_BUTTON_COLUMN = 4;
	public final static int M_MAP_ADDRESS_COLUMN = 5;
	public final static int PORT_COLUMN = 6;
	public final static int RANGE_COLUMN = 7;
	public final static int VALUE_COLUMN = 8;
	public final static int READ_BUTTON_COLUMN = 9;
	public final static int BYTE_MASK_COLUMN = 10;
	public final static int BROADCAST_COLUMN = 11;
	public final static int AXI_BROADCAST_COLUMN = 12;
	public final static int DESCRIPTION_COLUMN = 13;

	/**
	 * Receives read and description clicks; null until setUserControl is called.
	 */
	private PecEepromEditorForm control = null;

	/**
	 * Display order: each register row is followed, while expanded, by its bit-field rows. Row
	 * indexes from the table map straight into this list.
	 */
	private ArrayList<PecEepromEditorRow>	displayRows = new ArrayList<PecEepromEditorRow>();
	private DefaultRowSorter<TableModel, Integer> sorter;
	/**
	 * Set by selectAllRows; cleared when any row is deselected through the select cell, and by
	 * clearRows and removeSelectedRows.
	 */
	private boolean allRowsSelected = false;
	/**
	 * A counter, not a recount: incremented by addRow, decremented by each removeRow call, zeroed
	 * by clearRows and removeAllRows.
	 */
	int numRegisters;

	public PecEepromEditorTableModel() {
			// The sorter is built here but only attached to a table in sortColumns. The comparator
			// fields are declared further down, but field initializers run before the constructor
			// body, so they are already set.
			this.sorter = new TableRowSorter<TableModel>(this);
			// Columns given nonSortableComparator compare every pair as equal, so sorting by them
			// keeps rows in model order.
			sorter.setComparator(EXPAND_BUTTON_COLUMN, this.nonSortableComparator);
			sorter.setComparator(REMOVE_BUTTON_COLUMN, this.nonSortableComparator);
			sorter.setComparator(SERIAL_NUMBER_COLUMN, this.nonSortableComparator);
			sorter.setComparator(UP_BUTTON_COLUMN, this.nonSortableComparator);
			sorter.setComparator(DOWN_BUTTON_COLUMN, this.nonSortableComparator);
			sorter.setComparator(M_MAP_ADDRESS_COLUMN, this.mMapAddressComparator);
			sorter.setComparator(PORT_COLUMN, this.portComparator);
			sorter.setComparator(RANGE_COLUMN, this.nonSortableComparator);
			sorter.setComparator(VALUE_COLUMN, this.nonSortableComparator);
			sorter.setComparator(READ_BUTTON_COLUMN, this.nonSortableComparator);
			sorter.setComparator(BYTE_MASK_COLUMN, this.nonSortableComparator);
			sorter.setComparator(BROADCAST_COLUMN, this.nonSortableComparator);
			sorter.setComparator(DESCRIPTION_COLUMN, this.nonSortableComparator);
			sorter.setComparator(AXI_BROADCAST_COLUMN, this.nonSortableComparator);
	}

	public int getNumRegisters() {
		return this.numRegisters;
	}

	/**
	 * Same counter as getNumRegisters.
	 */
	public int getMaxSerialNumber() {
			return this.numRegisters;
	}

	/**
	 * Throws IndexOutOfBoundsException for a row outside the list, unlike getRow, which returns
	 * null.
	 */
	public boolean isRegisterRow(int row) {
		return this.displayRows.get(row).isRegisterRow();
	}
	/**
	 * Returns the number of columns in the model.
	 * @return the number of columns in the model
	 */
	public int getColumnCount() {
		return 14;
	}

	/**
	 * Returns the number of rows in the model.
	 * @return the number of rows in the model
	 */
	public int getRowCount() {
		return	this.displayRows.size();
	}

	/**
	 * Counts register rows currently in the list, skipping bit-field rows; this can differ from
	 * numRegisters.
	 */
	public int getEepromRecordCount() {
		int count = 0;

		for (PecEepromEditorRow row : this.displayRows) {
			if (row.isRegisterRow())
				++count;
		}

		return count;
	}

	/**
	 * Returns the value for the cell at <code>col</code> and
	 * <code>row</code>.
	 * @param row	the row whose value is to be queried
	 * @param col the column whose value is to be queried
	 * @return the value Object at the specified cell
	 */
	public Object getValueAt(int row, int col) {
		// Bit-field rows return null for the serial number, up/down, byte enable, broadcast and
		// AXI broadcast cells, so those render empty; the read-button cell returns false instead.
		PecEepromEditorRow currentRow = this.displayRows.get(row);

		switch (col) {
			case EXPAND_BUTTON_COLUMN:
				return currentRow.getRowExpansionState();
			case REMOVE_BUTTON_COLUMN:
				return currentRow.isRowSelected();
			case SERIAL_NUMBER_COLUMN:
				if(currentRow.isRegisterRow()) {
					return currentRow.getEditorRowIndex();
				}
				break;
			case UP_BUTTON_COLUMN:
				if(currentRow.isRegisterRow()) {
					return true;
				}
				break;
			case DOWN_BUTTON_COLUMN:
				if(currentRow.isRegisterRow()) {
					return true;
				}
				break;
			case M_MAP_ADDRESS_COLUMN:
				return	currentRow.getmMapAddress();
			case PORT_COLUMN:
				return	currentRow.getPortNumber();
			case RANGE_COLUMN:
				return	currentRow.getAddrRange();
			case VALUE_COLUMN:
				return	currentRow.getValue();
			case READ_BUTTON_COLUMN:
				if(currentRow.isRegisterRow()) {
					return true;
				}
				return false;
		case BYTE_MASK_COLUMN:
			if(currentRow.isRegisterRow()) {
				return currentRow.getByteMask();
			}
			break;
		case BROADCAST_COLUMN:
			if(currentRow.isRegisterRow()) {
				return currentRow.isBroadcast();
			}
			break;
		case AXI_BROADCAST_COLUMN:
			if(currentRow.isRegisterRow()) {
				return currentRow.getAxiBcast().toString();
			}
			break;

		case DESCRIPTION_COLUMN:
			return	currentRow.getDescription();
			}

		return	null;
	}

	/**
	 * This JTable method is used by Swing to set up a default renderer and editor
	 * for each column according to the class returned here.
	 * @param columnIndex the index of the column
	 * @return the common ancestor class of the object values in the model.
	 * @see javax.swing.JTable#setDefaultRenderer(Class, javax.swing.table.TableCellRenderer)
	 */
	public Class<?> getColumnClass(int columnIndex) {
		// Swing picks each column's default renderer and editor from these classes, e.g. a check
		// box for Boolean columns.
		switch(columnIndex) {
			case EXPAND_BUTTON_COLUMN:
				return PecUserFormControl.RowExpansionState.class;

			case REMOVE_BUTTON_COLUMN:
				return Boolean.class;

			case SERIAL_NUMBER_COLUMN:
				return String.class;

			case UP_BUTTON_COLUMN:
				return Boolean.class;

			case DOWN_BUTTON_COLUMN:
				return Boolean.class;

			case M_MAP_ADDRESS_COLUMN:
				return MMapAddress.class;

			case PORT_COLUMN:
				return Integer.class;

			case RANGE_COLUMN:
				return String.class;

			case VALUE_COLUMN:
				return String.class;

			case READ_BUTTON_COLUMN:
				return Boolean.class;

			case BYTE_MASK_COLUMN:
				return Integer.class;

			case BROADCAST_COLUMN:
				return Boolean.class;

			case AXI_BROADCAST_COLUMN:
				return String.class;

			case DESCRIPTION_COLUMN:
				return String.class;

			default:
				return	Object.class;
		}
	}

	/**
	 * Returns the column header for the given model column index.
	 * @param column the column index in the model
	 * @return the column identifier
	 */
	public String getColumnName(int column) {
		switch (column) {
			case EXPAND_BUTTON_COLUMN:
				return	"";
			case REMOVE_BUTTON_COLUMN:
				return	"Select All";
			case SERIAL_NUMBER_COLUMN:
				return	"Edit Row#";
			case UP_BUTTON_COLUMN:
				return	"";
			case DOWN_BUTTON_COLUMN:
				return	"";
			case M_MAP_ADDRESS_COLUMN:
				return	"M-Map Addr";
			case PORT_COLUMN:
				return	"Port";
			case RANGE_COLUMN:
				return	"Range";
			case VALUE_COLUMN:
				return	"Value";
			case READ_BUTTON_COLUMN:
				return	"";
			case BYTE_MASK_COLUMN:
				return	"Byte Enable";
			case BROADCAST_COLUMN:
				return	"Broadcast";
			case AXI_BROADCAST_COLUMN:
				return	"AXI Broadcast";
			case DESCRIPTION_COLUMN:
				return	"Description";
		}

		return	"";
	}

	public int getPreferredWidth(int column) {
		// Integer division comes first: an app width of 1280 gives 12, so the description column
		// is round(12 * 28.3) = 340 pixels and the expand column round(12 * 2.8) = 34.
		int appWidth = UIConstants.getAppWidth()/100;

		switch (column) {
			case EXPAND_BUTTON_COLUMN:
				return (int)Math.round(appWidth*2.8);
			case REMOVE_BUTTON_COLUMN:
				return (int)Math.round(appWidth*5.95);
			case SERIAL_NUMBER_COLUMN:
				return (int)Math.round(appWidth*6.54);
			case UP_BUTTON_COLUMN:
				return (int)Math.round(appWidth*1.8);
			case DOWN_BUTTON_COLUMN:
				return (int)Math.round(appWidth*1.8);
			case M_MAP_ADDRESS_COLUMN:
				return (int)Math.round(appWidth*8.5);
			case PORT_COLUMN:
				return (int)Math.round(appWidth*4.39);
			case RANGE_COLUMN:
				return (int)Math.round(appWidth*4.59);
			case VALUE_COLUMN:
				return (int)Math.round(appWidth*9.2);
			case READ_BUTTON_COLUMN:
				return	Math.round(appWidth*5);
			case BYTE_MASK_COLUMN:
				return (int)Math.round(appWidth*4.59);
			case BROADCAST_COLUMN:
				return	Math.round(appWidth*5);
			case AXI_BROADCAST_COLUMN:
				 return (int)Math.round(appWidth*6.54);
			case DESCRIPTION_COLUMN:
				return (int)Math.round(appWidth*28.3);
		}

		// Fallback for indices outside 0..13.
		return (int)Math.round(appWidth*2.75);
	}

	/**
	 * Returns true if the specified cell is editable, false otherwise.
	 * Button, serial number, byte enable and broadcast cells are editable only on
	 * register rows; the select, value and description cells are always editable.
	 * @param	row	the row index of the cell being queried
	 * @param	col the column index of the cell being queried
	 * @return the boolean value that shows the editing status of the cell
	 */
	public boolean isCellEditable(int row, int col) {
		// Unlisted columns, such as address, port, range and AXI broadcast, fall through to false
		// and are read-only.
		switch (col) {
			case EXPAND_BUTTON_COLUMN:
			case DOWN_BUTTON_COLUMN:
			case UP_BUTTON_COLUMN:
				case SERIAL_NUMBER_COLUMN:
					case BYTE_MASK_COLUMN:
					case BROADCAST_COLUMN:
					case READ_BUTTON_COLUMN:
					PecEepromEditorRow currentRow = this.displayRows.get(row);
					return currentRow.isRegisterRow();
			case REMOVE_BUTTON_COLUMN:
			case VALUE_COLUMN:
				case DESCRIPTION_COLUMN:
					return true;
		}

		return false;
	}

	/**
	 * Each case acts on the edited row, and one data-changed event follows; the value cast in each
	 * case must match that column's class.
	 */
	public void setValueAt(Object value, int row, int col) {
		PecEepromEditorRow currentRow = this.displayRows.get(row);
			int currentIndex = currentRow.getEditorRowIndex();

		switch (col) {
			case EXPAND_BUTTON_COLUMN:
			this.handleExpansionEvent(value, row);
				break;
				case REMOVE_BUTTON_COLUMN:
						// The select cell toggles from the row's current state instead of reading
						// value, and applies the result to the owning register row and all its
						// bit-field rows so they stay in step.
						boolean selected = !currentRow.isRowSelected();
						PecEepromEditorRow parentRow = null;
						if(currentRow.isRegisterRow()) {
							parentRow = currentRow;
						} else {
							parentRow = currentRow.getParentRegisterRow();
						}
	            parentRow.setRowSelected(selected);
	            if(parentRow.getBitFieldRowList() != null) {
	            	for(PecEepromEditorRow bitfieldRow: parentRow.getBitFieldRowList()) {
	            		bitfieldRow.setRowSelected(selected);
	            	}
	            }
                // Deselecting clears the all-selected flag; selecting never sets it, even when
                // every row ends up selected.
                if(!currentRow.isRowSelected()) {
                	allRowsSelected = false;
                }
                break;
				case UP_BUTTON_COLUMN:
							if(currentRow.isRegisterRow()) {
	            	// Editor row number 1 is the top register, so only rows numbered 2 or higher
	            	// can move up.
	            	if(currentIndex > 1) {
	            		this.moveUp(currentRow);
	            	} else {
									PdeLogHandler.logError(LoggerMode.UI, "PDE : Move Error", "You are already at the top of the list.");
								}
							}
                break;
				case DOWN_BUTTON_COLUMN:
							if(currentRow.isRegisterRow()) {
								// The last display row may be a bit-field row of an expanded last
								// register, so its parent's number is used; with three registers
								// and the third expanded, lastIndex is 3 and only rows numbered 1
								// or 2 can move down.
								PecEepromEditorRow lastRow = this.displayRows.get(displayRows.size()-1);
								int lastIndex = -1;
								if(lastRow.isRegisterRow()) {
									lastIndex = lastRow.getEditorRowIndex();
								} else {
									lastIndex = lastRow.getParentRegisterRow().getEditorRowIndex();
								}
								if (currentIndex < lastIndex) {
		            	this.moveDown(currentRow);
		            } else {
										PdeLogHandler.logError(LoggerMode.UI, "PDE : Move Error", "You are already at the bottom of the list.");
									}
							}
                break;
				case SERIAL_NUMBER_COLUMN:
					// Use the edited number as this register row's new row number.
					if (currentRow.isRegisterRow()) {
						// The list is not reordered here; updateRowOrder moves rows to match the
						// edited numbers. Bit-field rows only get the dirty flag.
						int newIndex = (Integer) value;

						currentRow.setEditorRowIndex(newIndex);
					}
					currentRow.setDirty(true);
				break;
				case VALUE_COLUMN:
            String newValue = (String)value;
            this.handleValueChange(currentRow, newValue);
            break;
				case READ_BUTTON_COLUMN:
					// Deferred with invokeLater so the form handles the click after this edit and
					// its change event finish; control must already be set.
					SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
	            	control.handleReadButtonClicked(currentRow);
							}
					});
				break;
				case BYTE_MASK_COLUMN:
					// The cell editor has already parsed the binary text, so "1010" arrives as 10.
					try {
						// On a parse failure the mask stays as it was and only an error is logged.
						currentRow.setByteMask(Integer.parseInt(value.toString()));
					} catch (NumberFormatException nfe) {
						PdeLogHandler.logError(LoggerMode.UI, "PDE : Input Error", "Byte Enable must be a binary value.");
					}
	            break;
				case BROADCAST_COLUMN:
				// Do not allow Broadcast on Global Chip Regs
				if(currentRow.getRegister().getPort() == 496)
				{
					PdeLogHandler.logError(LoggerMode.UI, "PDE : Input Error", "Broadcast is not supported for Global Chip registers.");
					break;
				}
				boolean isBroadcast = (Boolean) value;
					currentRow.setBroadcast(isBroadcast);
	            break;
				case DESCRIPTION_COLUMN:
                // Boolean.valueOf is true only for the text "true" in any letter case, so other
                // edits to the description cell trigger nothing.
                if (Boolean.valueOf(value.toString()) == true) {
                	SwingUtilities.invokeLater(new Runnable() {
											public void run() {
												control.handleDescriptionClick(currentRow);
											}
									});
                }
                break;
		}

		// Fired for every column, including rejected moves and inputs.
		fireTableDataChanged();
	}

	/**
	 * Returns null instead of throwing for an empty list or any index outside 0..size-1.
	 */
	public PecEepromEditorRow getRow(int row) {
		if (this.displayRows.size() > 0 &&
				row > -1 &&
				row < this.displayRows.size())
			return this.displayRows.get(row);

		return	null;
	}

	/**
	 * The array is a new snapshot, but its elements are the same row objects as in the list.
	 */
	public PecEepromEditorRow[] getRows() {
		return this.displayRows.toArray(new PecEepromEditorRow[this.getRowCount()]);
	}

	public void setUserControl(PecEepromEditorForm userControl) {
		this.control = userControl;
	}

	/**
	 * Removes bit-field rows from the display list but leaves them in the register's own list, so
	 * expandRow can show them again. Returns true for any register row, even one without bit
	 * fields, whose state is then left unchanged; false for bit-field rows.
	 */
	public boolean collapseRow(PecEepromEditorRow row) {
		if (row.isRegisterRow()) {
			if (row.getBitFieldRowList() != null) {
				for (PecEepromEditorRow bitFieldRow : row.getBitFieldRowList())
					this.displayRows.remove(bitFieldRow);

				row.setRowExpansionState(RowExpansionState.COLLAPSED);
			}

			return	true;
		}

		return	false;
	}

	public boolean expandRow(PecEepromEditorRow row) {
		if (row.isRegisterRow()) {
			// Every bit-field row is inserted at the same index, each pushing the previous one
			// down, so they appear in reverse of their list order. The register's bit-field list
			// must not be null here.
			int insertIndex = this.displayRows.indexOf(row)+1;
			for (PecEepromEditorRow bitFieldRow : row.getBitFieldRowList())
				this.displayRows.add(insertIndex, bitFieldRow);

			row.setRowExpansionState(RowExpansionState.EXPANDED);

			return	true;
		}

		return	false;
	}

	/**
	 * setValueAt only calls this for rows numbered above 1. The two swapped registers exchange
	 * numbers by one each.
	 */
	public void moveUp(PecEepromEditorRow row) {
			// If in expanded state collapse the row before moving up
			int currentViewIndex = this.displayRows.indexOf(row);
			int previousViewIndex = currentViewIndex-1;
			PecEepromEditorRow displacedRow = null;
			//-- Find the row to displace
			if(this.displayRows.get(previousViewIndex).isRegisterRow()) {
				displacedRow = this.displayRows.get(previousViewIndex);
			} else {
				displacedRow = this.displayRows.get(previousViewIndex).getParentRegisterRow();
			}
			//-- Collapse both rows, if expanded
			if (row.getRowExpansionState() == RowExpansionState.EXPANDED) {
				this.collapseRow(row);
			}
			if (displacedRow.getRowExpansionState() == RowExpansionState.EXPANDED) {
				this.collapseRow(displacedRow);
			}
			//-- Get the new view index
			int newViewIndex = this.displayRows.indexOf(displacedRow);
			//-- Swap rows
			this.displayRows.remove(row);
			this.displayRows.add(newViewIndex, row);
			row.setEditorRowIndex(row.getEditorRowIndex()-1);
			displacedRow.setEditorRowIndex(displacedRow.getEditorRowIndex()+1);
	}

	/**
	 * Mirror of moveUp: displacedRow is taken out and reinserted at row's position, ending
	 * directly above row.
	 */
	public void moveDown(PecEepromEditorRow row) {
			// If in expanded state collapse the row before moving down
			int currentViewIndex = this.displayRows.indexOf(row);
			int nextViewIndex = currentViewIndex+1;
			PecEepromEditorRow displacedRow = null;
			//-- Find the row to displace
			if(this.displayRows.get(nextViewIndex).isRegisterRow()) {
				displacedRow = this.displayRows.get(nextViewIndex);
			} else {
				displacedRow = this.displayRows.get(nextViewIndex).getParentRegisterRow();
			}
			//-- Collapse both rows, if expanded
			if (row.getRowExpansionState() == RowExpansionState.EXPANDED) {
				this.collapseRow(row);
			}
			if (displacedRow.getRowExpansionState() == RowExpansionState.EXPANDED) {
				this.collapseRow(displacedRow);
			}
			//-- Get the new view index
			int newViewIndex = this.displayRows.indexOf(row);
			//-- Swap rows
			this.displayRows.remove(displacedRow);
			this.displayRows.add(newViewIndex, displacedRow);
			row.setEditorRowIndex(row.getEditorRowIndex()+1);
			displacedRow.setEditorRowIndex(displacedRow.getEditorRowIndex()-1);
	}

	/**
	 * Returns the live list; changes made through it fire no table events.
	 */
	public ArrayList<PecEepromEditorRow> getDisplayRows() {
		return this.displayRows;
	}

	/**
	 * numRegisters counts every call, whatever the row type.
	 */
	public void addRow(PecEepromEditorRow editorRow) {
		this.displayRows.add(editorRow);
		++this.numRegisters;
		this.fireTableDataChanged();
	}

	/**
	 * Listeners notified here still see the old numRegisters, which is zeroed afterwards;
	 * removeAllRows zeroes it first but keeps allRowsSelected.
	 */
	public void clearRows() {
		this.displayRows.clear();
		this.allRowsSelected = false;
		this.fireTableDataChanged();
		this.numRegisters = 0;
	}

	/**
	 * Returns -1 for a row not in the display list, such as a bit-field row of a collapsed
	 * register.
	 */
	public int getRowIndex(PecEepromEditorRow selectedRow) {
		if (this.displayRows.contains(selectedRow))
			return	this.displayRows.indexOf(selectedRow);

		return	-1;
	}

	/**
	 * A register's bit-field rows are removed first, so removedRowId is the register's own
	 * position once they are gone. Every row after it, bit-field rows included, then has its
	 * number lowered by one, keeping register numbers contiguous. editorRow must be in the list.
	 * Passing updateGui false lets callers fire one event after several removals.
	 */
	public void removeRow(PecEepromEditorRow editorRow, boolean updateGui) {
		if (editorRow.isRegisterRow()) {
				if(editorRow.getBitFieldRowList() != null) {
					for(PecEepromEditorRow row: editorRow.getBitFieldRowList()) {
						this.displayRows.remove(row);
					}
				}
		}
			int removedRowId = displayRows.indexOf(editorRow);
			this.displayRows.remove(editorRow);
			for (int i=removedRowId; i<this.displayRows.size(); ++i) {
				PecEepromEditorRow row = displayRows.get(i);
				row.setEditorRowIndex(row.getEditorRowIndex() - 1);
			}

		// Decremented on every call, also when a bit-field row is removed.
		--this.numRegisters;

		if (updateGui) {
			this.fireTableDataChanged();
		}
	}

	public void removeRow(PecEepromEditorRow editorRow) {
		this.removeRow(editorRow, true);
	}

	/**
	 * row is the display index of the edited expand cell; value is the new RowExpansionState.
	 */
	private void handleExpansionEvent(final Object value, final int row) {
		PecEepromEditorRow selectedRow = this.displayRows.get(row);
		RowExpansionState originalExpansionState = selectedRow.getRowExpansionState();
		selectedRow.setRowExpansionState((RowExpansionState) value);
		RowExpansionState newExpansionState = selectedRow.getRowExpansionState();
		// Setting the same state again does nothing, so bit-field rows are never inserted twice.
		if (originalExpansionState == newExpansionState)
			return;

		// Only register rows carry bit field rows
		if (selectedRow.isRegisterRow()) {
			switch (selectedRow.getRowExpansionState()) {
				case COLLAPSED:
					for (PecEepromEditorRow bitFieldRow : selectedRow.getBitFieldRowList())
						this.displayRows.remove(bitFieldRow);

					break;

				case EXPANDED:
					// Insert all the bit field rows after the edit row.
					// The expansion is not aware of each bitfield rows on the row selected
					// Instead it understands that each bit field row is a register and adds them after the selected
					// registry row.
					// This allows the list to index from row 0 to N when expanded
					try {
						// If creation fails, the error is logged and the loop below still runs
						// over the row's current bit-field list.
						selectedRow.createBitFieldRows();
					} catch (Exception e) {
						Constants.LOGGER.log(Level.SEVERE, "Error creating bitfield row!", e);
					}
					int count = 1;
					for (PecEepromEditorRow bitFieldRow : selectedRow.getBitFieldRowList()) {
						// Inserting at row+1, row+2 and so on keeps the bit-field rows in list
						// order directly under the register.
						this.displayRows.add(row+count++, bitFieldRow);
					}
					break;
			}
		}
	}

	/**
	 * Reorders registers to match edited numbers. Rows whose number equals their 1-based position
	 * stay and are renumbered in order; the others are taken out and reinserted at index number-1,
	 * then all numbers are rebuilt. Example: A, B, C numbered 1, 2, 3 with C edited to 1: A and B
	 * stay, C goes to index 0, giving C, A, B numbered 1, 2, 3.
	 */
	public void updateRowOrder() {
		int lastKnownIndex = 1;
		TreeMap<Integer, ArrayList<PecEepromEditorRow>> changedRows = new TreeMap<Integer, ArrayList<PecEepromEditorRow>>();
		ArrayList<Integer> removeRowIndices = new ArrayList<Integer>();
		for (int i = 0; i < this.displayRows.size(); ++i) {
			PecEepromEditorRow row = this.displayRows.get(i);

			if (row.isRegisterRow()) {
				//-- Always collapse rows BEFORE sorting.
				this.collapseRow(row);

				int origRowIndex = i+1;
				int currentRowIndex = row.getEditorRowIndex();

				if (currentRowIndex == origRowIndex) {
					// Unchanged rows are numbered consecutively from 1 in the order met, closing
					// gaps left by moved rows.
					row.setEditorRowIndex(lastKnownIndex);
					++lastKnownIndex;
				} else {
					// Rows given the same number are grouped; the TreeMap returns groups in
					// ascending number order.
					if (changedRows.containsKey(currentRowIndex)) {
						changedRows.get(currentRowIndex).add(row);
					} else {
						ArrayList<PecEepromEditorRow>	rowsList = new ArrayList<PecEepromEditorRow>();
						rowsList.add(row);
						changedRows.put(currentRowIndex, rowsList);
					}

					removeRowIndices.add(i);
				}
			}
		}

		// With nothing moved, this returns after the collapses without firing a change event.
		if (removeRowIndices.size() == 0)
			return;

		for (int i = 0; i < removeRowIndices.size(); ++i) {
			// Indices were collected in ascending order, and each earlier removal shifts later
			// rows left by one, hence the "- i".
			this.displayRows.remove(removeRowIndices.get(i).intValue() - i);
		}

		for (Iterator<Integer> iter = changedRows.keySet().iterator(); iter.hasNext(); ) {
			Integer rowIndex = iter.next();
			ArrayList<PecEepromEditorRow> regList = changedRows.get(rowIndex);

			for (int i = 0; i < regList.size(); ++i) {
				PecEepromEditorRow row = regList.get(i);
				try {
					// Rows in one group are each inserted at the same index, so later rows end up
					// above earlier ones. A number below 1 or above size+1 makes add throw, and
					// the row is appended at the end instead.
					this.displayRows.add(rowIndex-1, row);
				}
				catch (IndexOutOfBoundsException ioobe) {
					this.displayRows.add(row);
				}
			}
		}

		if (changedRows.size() > 0)
			this.updateSerialNumber();

		this.fireTableDataChanged();
	}

	/**
	 * Numbers register rows 1, 2, 3 in list order, skipping bit-field rows, and refreshes each.
	 */
	private void updateSerialNumber() {
		int serialNumber = 1;

		for (int i = 0; i<this.displayRows.size(); ++i) {
			PecEepromEditorRow row = this.displayRows.get(i);

			if (row.isRegisterRow()) {
				row.setEditorRowIndex(serialNumber++);
				row.refresh();
			}
		}
	}

	/**
	 * Only register rows are flagged; bit-field rows keep their own selection state.
	 */
	public void selectAllRows(boolean selected) {
		for (PecEepromEditorRow row: this.displayRows) {
			if(row.isRegisterRow()) {
				row.setRowSelected(selected); 
			}
		}
		this.allRowsSelected = selected;
		this.fireTableDataChanged();
	}

	public void removeAllRows() {
		this.displayRows.clear();
		this.numRegisters = 0;
		this.fireTableDataChanged();
	}

	/**
	 * newValue is parsed as hex. For a bit-field row the field is updated and the parent
	 * register's text rebuilt; for a register row the register is written with the row's broadcast
	 * and byte-mask settings, and each bit-field row's text is refreshed.
	 */
	public void handleValueChange(PecEepromEditorRow targetRow, String newValue) {
		boolean	hasBitFields = false;
            // If this edit action occurs from a Bitfield then update both the bitfield and the register value
		boolean	bitField	= !(targetRow.isRegisterRow());
            if(targetRow.getBitFieldRowList() != null) hasBitFields = true;

		try {
			// Radix 16 rejects anything above 7FFFFFFFFFFFFFFF, such as FFFFFFFFFFFFFFFF, which
			// then goes to the catch below.
			long value = Long.parseLong(newValue, 16);
			if (bitField) {
					try {
					// Set the bitfield value and update the Register Value
					PecEepromEditorRow editorRegRow = targetRow.getParentRegisterRow();
					// The parent's current hex text is parsed and handed to the bit field's
					// setValue together with the new value.
					long currentValue = Long.parseLong(editorRegRow.getValue(),16);
					targetRow.getBitFeild().setValue(value, currentValue);
	            		targetRow.setValue(newValue);
					targetRow.refresh();
					} catch (PdeFrozenDeviceAccessException e)
					{
						 // The exception is only printed; the parent's text is still rebuilt
						 // below.
						 e.printStackTrace();
					}
	                targetRow.setDirty(true);
                PecEepromEditorRow editorRegRow = targetRow.getParentRegisterRow();
                // Padded to the register's hex width: with a width of 8 and a value of 0x1F the
                // text becomes 0000001F.
                String	newRegVal = String.format("%0" + editorRegRow.getNumHexCharacters() + "X", editorRegRow.getRegister().getValue());
                editorRegRow.setValue(newRegVal);
                editorRegRow.setModified(true);
            } else {
                // Set the EEPROM editor row's value.
                targetRow.getRegister().setValue(value);
                PdeDevRegister sbrReg = targetRow.getRegister();
                // The row's broadcast and byte-mask settings are copied into the register each
                // time its value is written.
                sbrReg.setBrodcastReg(targetRow.isBroadcast());
                sbrReg.setByteMask(targetRow.getByteMask());
                
                targetRow.setValue(String.format("%0" + targetRow.getNumHexCharacters() + "X", targetRow.getRegister().getValue()));
                targetRow.setDirty(true);
                
                // Set each bitfield row's value
				if (hasBitFields) {
					for (PecEepromEditorRow row : targetRow.getBitFieldRowList()) {
						String strValue = String.format("%0" + row.getNumHexCharacters() + "X", row.getBitFeild().getValue());
							// Only bit-field rows whose text actually changed are marked modified.
							if (!(row.getValue().equals(strValue))) {
								row.setValue(strValue);
						row.setModified(true);
					}
					}
				}
            }
		}
		catch (NumberFormatException nfe) {
			// An empty value only marks the row dirty; any other invalid input restores the current value.
			if(newValue.equals("")) {
				targetRow.setDirty(true);
			} else {
				// Rewrites the cell from the current bit-field or register value, so the previous
				// value shows again.
				if(bitField) {
					targetRow.setValue(String.format("%0" + targetRow.getNumHexCharacters() + "X", targetRow.getBitFeild().getValue()));
				} else {
					targetRow.setValue(String.format("%0" + targetRow.getNumHexCharacters() + "X", targetRow.getRegister().getValue()));
				}
			}
		}
		// Clear the dirty flag and mark the row and its bit field rows as modified.
            targetRow.setDirty(false);
            targetRow.setModified(true);
			if (hasBitFields) {
				for (PecEepromEditorRow row2 : targetRow.getBitFieldRowList()) {
					row2.setDirty(false);
    				row2.setModified(true);
    			}
            }
    	}

	@Override
	public boolean isColumnSortable(int col) {
		switch (col) {
			case PORT_COLUMN:
			case M_MAP_ADDRESS_COLUMN:
				return	true;
			default:
				return	false;
		}
	}

	@Override
	public void sortColumns(int[] columns, int[] sortingDirections, JTable table) {
		// The column and direction arguments are not used; the installed sorter does the sorting.
		// Serial numbers are then rebuilt in model list order, not sorted view order.
		table.setRowSorter(sorter);
		this.updateSerialNumber();
	}

	@Override
	public boolean supportsMultiColumnSort() {
		return	false;
	}

	/**
	 * Delegates to MMapAddress's own ordering.
	 */
	private Comparator<MMapAddress> mMapAddressComparator = new Comparator<MMapAddress>() {
		@Override
		public int compare(MMapAddress o1, MMapAddress o2) {
				return	o1.compareTo(o2);
		}
	};

	/**
	 * Compares numerically when both strings parse, so "9" sorts before "10"; otherwise it falls
	 * back to string order.
	 */
	private Comparator<String> portComparator = new Comparator<String>() {
		@Override
		public int compare(String o1, String o2) {
			try {
				int port1 = Integer.parseInt(o1);
				int port2 = Integer.parseInt(o2);

				return port1 - port2;
			} catch (NumberFormatException nfe) {
				return o1.compareTo(o2);
			}
		}
	};

	/**
	 * Treats every pair as equal, for columns that should not reorder rows.
	 */
	private Comparator<Object>	nonSortableComparator = new Comparator<Object>() {
		@Override
		public int compare(Object o1, Object o2) {
			return	0;
		}
	};

	public boolean areAllRowsSelected() {
		return allRowsSelected;
	}

	/**
	 * Counts selected registers N, then makes N forward passes removing selected registers.
	 * Removing row i shifts the next row into slot i, which the loop then steps past, so one pass
	 * can miss neighbours: with A, B, C selected, pass one removes A and C, pass two removes B.
	 * Events are suppressed per removal and fired once at the end.
	 */
	public void removeSelectedRows() {
		int numOfRowsToRemove = 0;
		// Get number of selected rows
		for(PecEepromEditorRow row: this.displayRows) {
			if((row.isRegisterRow()) && (row.isRowSelected())) {
				++numOfRowsToRemove;
			}
		}

		// Iterate through all rows removing any selected rows until all selected rows have been removed
		while(numOfRowsToRemove > 0) {
			for(int i = 0; i < this.displayRows.size(); ++i) {
				PecEepromEditorRow row = this.displayRows.get(i);
				if((row.isRegisterRow()) && (row.isRowSelected())) {
					this.removeRow(row, false);
				}
			}
			--numOfRowsToRemove;
		}

		// Set flag that all rows are not selected
		this.allRowsSelected = false;

		// Refresh the table
		this.fireTableDataChanged();
	}
}
