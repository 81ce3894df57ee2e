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

import pde.UIConstants;
import pde.controls.PecRegSelectorList;
import pde.controls.PecRegSelectorRow;
import pde.controls.PecUserFormControl;
import pde.utilities.MMapAddress;

/**
 * <p>This is the table model for the PEC Register Selector utility.
 * It contains the data for the table.
 * </p>
 *
 */
public class PecRegSelectorTableModel extends AbstractTableModel implements SortableTableData {

    /** Version ID representing the serializable version of the table. */
    private static final long serialVersionUID = 4767513152168727491L;

    // columns
    public static final int EXPAND_BUTTON_COLUMN = 0;
    /**
     * The order of these indexes must match getValueAt, getColumnClass, getColumnName and the
     * comparators set in the constructor.
     */
    public static final int STATION_REGISTER_COLUMN = 1;
    public static final int ADD_BUTTON_COLUMN = 2;
    public static final int M_MAP_ADDRESS_COLUMN = 3;
    public static final int RANGE_COLUMN = 4;
    public static final int DESCRIPTION_COLUMN = 5;
    public static final int PORT_COLUMN = 6;

    // The user form control notified of add and description clicks.  It is set through
    // setUserControl.
    private PecRegSelectorList control = null;

    private ArrayList<PecRegSelectorRow> displayRows = new ArrayList<PecRegSelectorRow>();
    /**
     * Built once over this model and only attached to a JTable when sortColumns is called.
     */
    private DefaultRowSorter<TableModel, Integer> sorter;

    /**
     * Constructor.  Gets the table row sorter
     */
    public PecRegSelectorTableModel() {

        // Only the M-Map address column gets a real comparator; the rest compare as equal so
        // sorting by them keeps the current order.
        sorter = new TableRowSorter<TableModel>(this);
        // Column sort direction comparators
        sorter.setComparator(EXPAND_BUTTON_COLUMN, nonSortableComparator);
        sorter.setComparator(STATION_REGISTER_COLUMN, nonSortableComparator);
        sorter.setComparator(ADD_BUTTON_COLUMN, nonSortableComparator);
        sorter.setComparator(M_MAP_ADDRESS_COLUMN, mMapAddressComparator);
        sorter.setComparator(RANGE_COLUMN, nonSortableComparator);
        sorter.setComparator(DESCRIPTION_COLUMN, nonSortableComparator);
        sorter.setComparator(PORT_COLUMN, nonSortableComparator);
    }

    @Override
    public int getColumnCount() {
        return 7;
    }

    @Override
    public int getRowCount() {
        // Safeguard against a missing row list
        if (displayRows != null)  {
            // setDataRows can replace the list with null, so this check keeps the row count at 0
            // in that case.
            return displayRows.size();
        }
        return 0;
    }

    public PecRegSelectorRow getRow(int row) {
        return displayRows.get(row);
    }

    public int getRowIndex(PecRegSelectorRow row) {
        return displayRows.indexOf(row);
    }

    public PecRegSelectorRow[] getRows() {
        // Returns a new array, so changing it does not change the displayed rows.
        return displayRows.toArray(new PecRegSelectorRow[getRowCount()]);
    }

    public boolean isRegisterRow(int row) {
        return displayRows.get(row).isRegisterRow();
    }

    @Override
    public Object getValueAt(int row, int col) {
        // Out-of-range rows give null instead of an exception; the non-short-circuit | still
        // checks both bounds.
        if (row < 0 | row >= displayRows.size()) {
            return null;
        }

        PecRegSelectorRow currentRow = displayRows.get(row);

        // return the value for a valid row/column pair
        switch (col) {
        case EXPAND_BUTTON_COLUMN:
            return currentRow.getRowExpansionState();
        case STATION_REGISTER_COLUMN:
            return currentRow.isStationRegister();
        case ADD_BUTTON_COLUMN:
            return currentRow.getAddRow();
        case M_MAP_ADDRESS_COLUMN:
            return currentRow.getMMapAddress();
        case RANGE_COLUMN:
            // Assumes every row has an M-Map address; a null address throws here.
            return currentRow.getMMapAddress().getAddressRangeString();
        case DESCRIPTION_COLUMN:
            return currentRow.getDescription();
        case PORT_COLUMN:
            return currentRow.getPortName();
        default:
            return null;
        }
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        switch (columnIndex) {
            // The renderer and editor are picked by these classes, so the expand and add columns
            // show as their enum-typed controls.
            case EXPAND_BUTTON_COLUMN: return PecUserFormControl.RowExpansionState.class;
            case STATION_REGISTER_COLUMN: return Boolean.class;
            case ADD_BUTTON_COLUMN: return PecUserFormControl.AddToEditor.class;
            case M_MAP_ADDRESS_COLUMN: return MMapAddress.class;
            case RANGE_COLUMN: return String.class;
            case DESCRIPTION_COLUMN: return String.class;
            case PORT_COLUMN: return String.class;
            default: return Object.class;
        }
    }

    @Override
    public String getColumnName(int column) {
        switch (column) {
        case EXPAND_BUTTON_COLUMN:             return "";
        case STATION_REGISTER_COLUMN:          return "Station Register";
        case ADD_BUTTON_COLUMN:                return "";
        case M_MAP_ADDRESS_COLUMN:             return "M-Map Addr";
        case RANGE_COLUMN:                     return "Range";
        case DESCRIPTION_COLUMN:               return "Description";
        case PORT_COLUMN:                      return "Port";
        default:
            return "";
        }
    }

    /**
     * Returns the preferred column width as a percentage of the application width
     */
    public int getPreferredWidth(int column) {

        // Integer division gives one percent of the app width, and the factors below are
        // percentages; for example 1200 wide gives 12, and the description column gets round(12 *
        // 37.3) = 448.
        int appWidth = UIConstants.getAppWidth() / 100;
        switch (column) {
        // appWidth is already an int, so this call rounds nothing but only turns it into a float's
        // rounding result cast back to int.
        case EXPAND_BUTTON_COLUMN:            return Math.round(appWidth);
        case STATION_REGISTER_COLUMN:         return (int)Math.round(appWidth * 5.25);
        case ADD_BUTTON_COLUMN:               return (int)Math.round(appWidth * 1.7);
        case M_MAP_ADDRESS_COLUMN:            return (int)Math.round(appWidth * 10.625);
        case RANGE_COLUMN:                    return (int)Math.round(appWidth * 6.25);
        case DESCRIPTION_COLUMN:              return (int)Math.round(appWidth * 37.3);
        default:                              return Math.round(appWidth * 5);
        }
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        // Only the following columns are editable:
        // 1) Expansion Column:  is editable only for a Register Row
        // 2) Station Register Column:  is editable only for a Register Row
        // 3) Add Row Column:  is editable only for a Register Row
        // 4) Description Column:  is editable for every row
        switch (col) {
            case EXPAND_BUTTON_COLUMN:            // register rows only
            case STATION_REGISTER_COLUMN:         // register rows only
            case ADD_BUTTON_COLUMN:               // register rows only
                // Bit field rows cannot be expanded, flagged or added, only register rows can.
                if (displayRows.get(row).isRegisterRow()) {
                    return true;
                }
                break;
            case DESCRIPTION_COLUMN:
                // The description column is editable on every row so a click there reaches
                // setValueAt and can notify the control.
                return true;
        }
        return false;
    }

    @Override
    public void setValueAt(final Object value, int row, int col) {
        // called once an edit is complete
        final PecRegSelectorRow regSelectorRow = displayRows.get(row);
        switch (col) {
            case EXPAND_BUTTON_COLUMN:
                // Expanding or collapsing changes displayRows itself, so row indexes after this
                // row shift.
                handleExpansionEvent(value, row);
                break;
            case STATION_REGISTER_COLUMN:
                // Unboxing cast; a null value would throw here.
                regSelectorRow.setStationRegister((boolean) value);
                break;
            case ADD_BUTTON_COLUMN:
                if (regSelectorRow.isRegisterRow()) {
                    switch (regSelectorRow.getAddRow()) {
                        case ADD:
                            // The handler is deferred until after the edit finishes so the control
                            // does not act while the table is still in editing.
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    // control is null until setUserControl is called, and this
                                    // would then throw on the event thread.
                                    control.handleAddButtonClick(regSelectorRow);
                                }
                            });
                            break;
                        default:
                            break;
                    }
                }
                break;
            case DESCRIPTION_COLUMN:
                // Scenario:  User clicks on Description Column
                if ((boolean)value) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            control.handleDescriptionClick(regSelectorRow);
                        }
                    });
                }
                break;
            default:
                // Nothing else is an editable column.
                break;
        }
        // Refresh the table after the edit.
        fireTableDataChanged();
    }

    /**
     * Adds the row to this table model's displayRows ArrayList
     *
     * @param row
     */
    public void addRow(PecRegSelectorRow row) {
        displayRows.add(row);
        fireTableDataChanged();
    }

    /**
     * Sets all data rows.
     *
     */
    public void setDataRows(ArrayList<PecRegSelectorRow> dataRows) {
        displayRows = dataRows;
        // The given list is kept by reference and later expand and collapse events change it in
        // place.
        fireTableDataChanged();
    }

    /**
     * Returns the rows currently displayed.
     */
    public ArrayList<PecRegSelectorRow> getDisplayRows() {
        // Returns the live list, not a copy.
        return displayRows;
    }

    /**
     * Sets the variable this.control to the given PecRegSelectorList in order for
     * this table to be able to call its methods
     *
     * @param userControl
     */
    public void setUserControl(PecRegSelectorList userControl) {
        control = userControl;
    }

    /**
     * Inserts extra "bit field" rows for a register row or removes bit field rows
     * based on the value for the expansionStatus object.
     *
     * @param value
     *            is the RowExpansionState whose states are:
     *            A value of EXPANDED means add the bitField rows for a register
     *            A value of COLLAPSED means remove the bitField rows for a register
     * @param row
     *            is the row of the register row
     */
    private void handleExpansionEvent(Object value, int row) {

        PecRegSelectorRow regSelectorRow = displayRows.get(row);
        PecUserFormControl.RowExpansionState originalExpansionState = regSelectorRow.getRowExpansionState();

        // RegSelectorRow's expansionStatus is updated with the new state
        // so detect state changes.
        regSelectorRow.setRowExpansionState((PecUserFormControl.RowExpansionState) value);

        PecUserFormControl.RowExpansionState newExpansionState = regSelectorRow.getRowExpansionState();
        // Setting the same state again leaves the rows unchanged so bit field rows are never
        // inserted twice or removed without being shown.
        if (originalExpansionState == newExpansionState) {
            return;
        }

        if (regSelectorRow.isRegisterRow()) {

            switch (regSelectorRow.getRowExpansionState()) {
                case COLLAPSED:
                    for (PecRegSelectorRow bitFieldRow : regSelectorRow.getBitFieldRowList()) {
                        // Removal goes by object equality, so the bit field rows must be the same
                        // objects inserted on expansion.
                        displayRows.remove(bitFieldRow);
                    }
                    break;
                case EXPANDED:
                    // Starts at 1 so the first bit field row goes right below the register row and
                    // the rest keep their list order.
                    int count = 1;
                    for (PecRegSelectorRow bitFieldRow : regSelectorRow.getBitFieldRowList()) {
                        // Uses the view row as a model index, which only places the rows right
                        // below the register when the view and model order agree.
                        displayRows.add(row + count++, bitFieldRow);
                    }
                    break;
            }
        }
    }

    /* (non-Javadoc)
     * @see de.muntjak.tinylookandfeel.table.SortableTableData#isColumnSortable(int)
     * Only the M-Map address column is sortable.
     */
    @Override
    public boolean isColumnSortable(int col) {
        switch (col) {
            case M_MAP_ADDRESS_COLUMN:
                return true;
            default:
                return false;
        }
    }

    /* (non-Javadoc)
     * @see de.muntjak.tinylookandfeel.table.SortableTableData#sortColumns(int[], int[], javax.swing.JTable)
     */
    @Override
    public void sortColumns(int[] columns, int[] sortingDirections, JTable table) {
        // The sorter is attached only here; the direction arguments are ignored and sorting
        // follows the comparators set in the constructor.
        table.setRowSorter(sorter);
    }

    /* (non-Javadoc)
     * @see de.muntjak.tinylookandfeel.table.SortableTableData#supportsMultiColumnSort()
     */
    @Override
    public boolean supportsMultiColumnSort() {
        return false;
    }

    /* -----------------------  Sort Direction Comparators  --------------------- */

    private Comparator<MMapAddress> mMapAddressComparator = new Comparator<MMapAddress>() {

        @Override
        public int compare(MMapAddress  o1, MMapAddress  o2) {
            return o1.compareTo(o2);
        };
    };

    private Comparator<Object> nonSortableComparator = new Comparator<Object>() {

        @Override
        public int compare(Object  o1, Object  o2) {
            // Every pair compares as equal, so sorting by these columns keeps the current row
            // order.
            return 0;
        };
    };

} // end class PecRegSelectorTableModel
