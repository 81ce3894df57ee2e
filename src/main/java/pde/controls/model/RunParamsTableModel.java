package pde.controls.model;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 *  This is the table model for the run parameters of a SerDes eye run:
 *  one row per parameter, holding its name and value.
 */
public class RunParamsTableModel extends AbstractTableModel {

    /** Version ID representing the serializable version of the table. */
    private static final long serialVersionUID = 1L;

    private final String[] columnNames;

    /**
     * Every row holds exactly columnNames.length non-null strings; addData keeps this.
     */
    private ArrayList<String[]> data = new ArrayList<String[]>();

    public RunParamsTableModel() {
        this("Parameter", "Value");
    }

    /**
     * A table of text rows with the given columns (LaneResultTableModel uses it too).
     */
    protected RunParamsTableModel(String... columnNames) {
        // The array is kept as passed, and its length fixes the column count.
        this.columnNames = columnNames;
    }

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
     * Returns the String at the cell referenced by the given column and row; never null.
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        return this.data.get(rowIndex)[columnIndex];
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // Every column is text, including numbers such as the eye width.
        return String.class;
    }

    /**
     * Adds the given data row to the data ArrayList then notifies all registered listeners
     * that the table data has changed. The row is copied to exactly one entry per column;
     * missing or null entries become "".
     */
    public void addData(String[] data) {
        // Entries beyond the column count are dropped. For example, {"a", null} with three columns
        // gives {"a", "", ""}.
        String[] row = new String[this.columnNames.length];
        for (int col = 0; col < row.length; col++) {
            row[col] = (col < data.length && data[col] != null) ? data[col] : "";
        }
        this.data.add(row);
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
