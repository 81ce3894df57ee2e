package pde.controls.model;

import de.muntjak.tinylookandfeel.table.SortableTableData;

import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 *  This is the table model for the Probe RAM Output utility.
 *  It contains the data for the table
 *
 */

public class PecProbeRamOutputTableModel extends AbstractTableModel implements SortableTableData {

    /** Version ID representing the serializable version of the table. */
    private static final long serialVersionUID = 1L;

    // columns
    public static final int PrbARamAddr = 0;
    /**
     * Columns 0 to 4 describe probe A and 5 to 9 mirror them for probe B in the same order; each
     * row array is indexed by these constants.
     */
    public static final int PrbAOut = 1;
    public static final int PrbALTSSMState = 2;
    public static final int PrbARxState = 3;
    public static final int PrbASerdesPwrState = 4;
    public static final int PrbBRamAddr = 5;
    public static final int PrbBOut = 6;
    public static final int PrbBLTSSMState = 7;
    public static final int PrbBRxState = 8;
    public static final int PrbBSerdesPwrState = 9;
    public static final int CycleCount = 10;
    public static final int IncrementUnit = 11;

    private ArrayList<String[]> data = new ArrayList<String[]>();


    /**
     * Returns the number of columns which is CycleCount + 1
     */
    @Override
    public int getColumnCount() {
        // Equals IncrementUnit + 1; every String[] passed to addRow needs at least this many
        // entries or getValueAt throws for the missing cells.
        return 12;
    }

    /**
     * Returns the number of rows
     */
    @Override
    public int getRowCount() {
        return this.data.size();
    }

    /**
     * Returns name of column
     */
    @Override
    public String getColumnName(int column) {

        switch(column){

        case PrbARamAddr:         return "ProbeA RAM Addr";
        case PrbAOut:             return "Probe OutA";
        case PrbALTSSMState:      return "PrbA LTSSM State Name";
        case PrbARxState:         return "PrbA Rx State Name";
        case PrbASerdesPwrState:  return "PrbA Serdes Pwr State Name";
        case PrbBRamAddr:         return "ProbeB RAM Addr";
        case PrbBOut:             return "Probe OutB";
        case PrbBLTSSMState:      return "PrbB LTSSM State Name";
        case PrbBRxState:         return "PrbB Rx State Name";
        case PrbBSerdesPwrState:  return "PrbB Serdes Pwr State Name";
        case CycleCount:          return "Cycle Count (decimal)";
        case IncrementUnit:       return "Increment Unit";

        default:
            // An empty header is returned for any index past IncrementUnit instead of throwing.
            return "";
        }
    }

    /**
     * Returns the object at the cell referenced by the given column and row
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // The row arrays are stored as given, so a short array fails here with an index exception
        // rather than showing a blank cell.
        return this.data.get(rowIndex)[columnIndex];
    }

    /**
     * Returns the preferred column width
     */
    public int getPreferredWidth(int column) {
        // Every column gets the same width of 50.
        return 50;
    }

    /**
     * Clears the data from the data ArrayList then notifies all registered listeners
     * that the table data has changed.
     */
    public void clearRows() {
        data.clear();
        fireTableDataChanged();
    }

    /**
     * Adds the given row to the data ArrayList then notifies all registered listeners
     * that the table data has changed.
     */
    public void addRow(String[] row) {
        // The array is kept by reference without a length check, so later changes by the caller
        // show up in the table.
        data.add(row);
        fireTableDataChanged();
    }

    public boolean isColumnSortable(int arg0) {
        // No column is reported sortable, so the sorting hooks below stay empty.
        return false;
    }

    public void sortColumns(int[] arg0, int[] arg1, JTable arg2) {}

    public boolean supportsMultiColumnSort() {
        return false;
    }
}
