package pde.controls.model;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.table.AbstractTableModel;

/**
 *  This is the table model for the RX EQ Data utility.
 *  It contains the data for the table
 */

public class PecRxEqDataTableModel extends AbstractTableModel {

    /** Version ID representing the serializable version of the table. */
    private static final long serialVersionUID = 1L;

    // columns
    public static final int RXEQLABEL_COLUMN = 0;
    /**
     * The column indexes are positions into both columnNames and each data row array.
     */
    public static final int EDFE_COLUMN = 1;       // number of EDFE taps
    public static final int CDFE_COLUMN = 2;       // number of CDFE taps

    public static final int COMPARATOR_COLUMN = 3; // comparator mode
    public static final int CMP0_COLUMN = 4;
    public static final int CMP1_COLUMN = 5;
    public static final int CMP2_COLUMN = 6;
    public static final int CMP3_COLUMN = 7;

    /**
     * getColumnCount and getColumnName both come from this array, so its length sets the number of
     * columns.
     */
    private String[] columnNames = new String[] {"RxEqData","EDFE_taps","CDFE_taps","Comparator","Cmp0","Cmp1","Cmp2","Cmp3"} ;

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
    	// data is assigned once at declaration and never set to null in this class; indexing a row
    	// or column out of range still throws.
    	if (this.data != null)
    		return this.data.get(rowIndex)[columnIndex];
    	else
    		return null;
    }

    /**
     * Returns the class of the given column
     */
    @Override
    public Class<?> getColumnClass(int columnIndex) {

        switch(columnIndex){
            case RXEQLABEL_COLUMN:  return String.class;
            case EDFE_COLUMN:       return String.class;
            case CDFE_COLUMN:       return String.class;
            case COMPARATOR_COLUMN: return String.class;
            case CMP0_COLUMN:       return String.class;
            case CMP1_COLUMN:       return String.class;
            case CMP2_COLUMN:       return String.class;
            case CMP3_COLUMN:       return String.class;

            default:
                return String.class;
        }
    }


    /**
     * Returns the preferred column width
     */
    public int getPreferredWidth(int column) {
        switch(column) {

            case RXEQLABEL_COLUMN:    return 150;
            case EDFE_COLUMN:         return 100;
            case CDFE_COLUMN:         return 100;
            case COMPARATOR_COLUMN:   return 100;
            case CMP0_COLUMN:         return 80;
            case CMP1_COLUMN:         return 80;
            case CMP2_COLUMN:         return 80;
            case CMP3_COLUMN:         return 90;

            default:
                return 90;
        }
    }


    /**
     * Adds the given data row to the data ArrayList then notifies all registered listeners
     * that the table data has changed.
     */

    public void addData(String[] data) {
        // Rows of the right length are kept as given; any other length is copied to exactly 8
        // entries.
        if (data.length == this.columnNames.length) {
            this.data.add(data);
        }
        else {
            // A short row is padded with null cells, and a long row loses its extra entries; for
            // example 5 values get nulls in Cmp1 to Cmp3.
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
