package pde.controls.model;

import javax.swing.table.AbstractTableModel;

/**
 *  This is the table model for the probe bit error monitor.
 *  Column 0 holds the row labels and columns 1 to 6 the stations 0 to 5; rows 0 to 15 hold the
 *  error counts of lanes 0 to 15 and the last row the number of iterations run.
 *  The setters only store the values; the caller fires the table events.
 */
public class PecProbeBitErrorMonitorTableModel extends AbstractTableModel {

    /** Version ID representing the serializable version of the table. */
    private static final long serialVersionUID = 1L;

    /**
     * Columns 1 to 6 map to stations 0 to 5 and rows 0 to 15 to lanes; changing these resizes both
     * arrays and the table.
     */
    private static final int NUM_STATIONS = 6;
    private static final int NUM_LANES = 16;

    /** Error counts per station, one entry per lane */
    private long[][] errorCounts = new long[NUM_STATIONS][NUM_LANES];

    /** Number of iterations per station */
    private long[] numIterations = new long[NUM_STATIONS];

    @Override
    public int getColumnCount() {
        // One extra column, column 0, for the row labels.
        return NUM_STATIONS + 1;
    }

    @Override
    public int getRowCount() {
        // One extra row, row 16, for the iteration counts.
        return NUM_LANES + 1;
    }

    @Override
    public String getColumnName(int column) {
        if (column == 0) {
            return "";
        }
        return "Station " + (column - 1);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (columnIndex == 0) {
            return (rowIndex < NUM_LANES) ? ("Lane " + rowIndex) : "Iterations";
        }
        // Column 3 shows station 2.
        int station = columnIndex - 1;
        if (rowIndex < NUM_LANES) {
            // Returned as a boxed Long.
            return this.errorCounts[station][rowIndex];
        }
        return this.numIterations[station];
    }

    /**
     * Stores the error counts of the lanes of one station.
     */
    public void setErrorCount(int station, long[] laneErrorCounts) {
        // The array itself is kept, not copied, so later writes by the caller show at the next
        // repaint. It must hold at least NUM_LANES entries, and station must be 0 to 5.
        this.errorCounts[station] = laneErrorCounts;
    }

    /**
     * Stores the number of iterations one station has run.
     */
    public void setNumIterations(int station, long iterations) {
        this.numIterations[station] = iterations;
    }
}
