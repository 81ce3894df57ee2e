package pde.controls.model;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.table.AbstractTableModel;

/**
 *  This is the table model for the TX EQ Data utility.
 *  It contains the data for the table
 */

public class PecTxEqDataTableModel extends AbstractTableModel {

    /** Version ID representing the serializable version of the table. */
    private static final long serialVersionUID = 1L;

    // columns
    public static final int STATION_COLUMN = 0;
    /**
     * These indexes are positions into both columnNames and each data row array.
     */
    public static final int DEEMPHASIS_COLUMN = 1;
    public static final int PRECURSOR_COLUMN = 2;
    public static final int MAINCURSOR_COLUMN = 3;
    public static final int POSTCURSOR_COLUMN = 4;

    /**
     * The length of this array sets the column count and the length every stored row is forced to.
     */
    private String[] columnNames = new String[] {"StationCol","DeemphasisCol","PreCursorCol","MainCursorCol","PostCursorCol"} ;
    private ArrayList<String[]> data = new ArrayList<String[]>();


    /**
     * Returns the number of columns
     */
    @Override
    public int getColumnCount() {
        return this.columnNames.length;
    }

    /**
     * Returns the name of the column
     */
    @Override
    public String getColumnName(int column) {
        return this.columnNames[column];
    }

    /**
     * Returns the number of rows
     */
    @Override
    public int getRowCount() {
        return this.data.size();
    }

    /**
     * Returns the object at the cell referenced by the given column and row
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {

        // data is never reassigned, so this check does not stop an index exception for a bad row
        // or column.
        if (this.data != null)
            return this.data.get(rowIndex)[columnIndex];
        else
            return null;
    }


    /**
     * Returns the preferred column width
     */
    public int getPreferredWidth(int column) {
        switch(column) {
            case STATION_COLUMN:     return 150;
            case DEEMPHASIS_COLUMN:  return 110;
            case PRECURSOR_COLUMN:   return 110;
            case MAINCURSOR_COLUMN:  return 110;
            case POSTCURSOR_COLUMN:  return 110;

            default:
                return 100;
        }
    }


    /**
     * Adds the given data row to the data ArrayList then notifies all registered listeners
     * that the table data has changed.
     */

    public void addData(String[] data) {
        // Only a row of exactly 5 entries is stored as given.
        if (data.length == this.columnNames.length) {
            this.data.add(data);
        }
        else {
            // Other lengths are copied to 5 entries, padded with null or cut; for example 3 values
            // leave MainCursor and PostCursor null.
            this.data.add(Arrays.copyOf(data,this.columnNames.length));
        }

        fireTableDataChanged();
    }


    /**
     * Clears the data from the data ArrayList then notifies all registered listeners
     * that the table data has changed.
     */
    public void clearRows() {
        data.clear();
        fireTableDataChanged();
    }



}
