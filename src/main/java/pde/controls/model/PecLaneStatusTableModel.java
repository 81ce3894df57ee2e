package pde.controls.model;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import pde.controls.PecLaneStatusRow;

/**
 *  This is the table model for the PCIe Lane Status utility.
 *  It contains the data for the table
 *
 */
public class PecLaneStatusTableModel extends AbstractTableModel {

    /** Version ID representing the serializable version of the table. */
    private static final long serialVersionUID = 2888642986907954705L;
    /**
     * Column indexes used by getValueAt, getColumnName and getPreferredWidth; getColumnCount
     * returns 5, so adding a column means updating all four places.
     */
    public static final int PORT_COLUMN = 0;
    public static final int PORT_TYPE_COLUMN = 1;
    public static final int LINK_SPEED_COLUMN = 2;
    public static final int ACTIVE_COLUMN = 3;
    public static final int INACTIVE_COLUMN = 4;

    private ArrayList<PecLaneStatusRow> data = new ArrayList<PecLaneStatusRow>();

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    public int getColumnCount() {
        // Must match the number of column constants; getColumnName throws for any index outside 0
        // to 4.
        return 5;
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getRowCount()
     */
    public int getRowCount() {
        return data.size();
    }

    /* (non-Javadoc)
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    public Object getValueAt(int row, int col) {
        PecLaneStatusRow statusRow = data.get(row);

        switch (col) {
        case PORT_COLUMN:
            return statusRow.getPortNumber();

        case PORT_TYPE_COLUMN:
            return statusRow.getPortType();

        case LINK_SPEED_COLUMN:
            return statusRow.getLinkSpeed();

        case ACTIVE_COLUMN:
            return statusRow.getNumberActive();

        case INACTIVE_COLUMN:
            return statusRow.getNumberInactive();

        default:
            // Unreachable while getColumnCount stays at 5; an unknown column shows its "row,col"
            // coordinates instead of failing.
            return new Integer(row) + "," + new Integer(col);
        }
    }

    /* (non-Javadoc)
     * @see javax.swing.table.AbstractTableModel#getColumnName(int)
     */
    @Override
    public String getColumnName(int column) {

        switch (column) {
        case PORT_COLUMN:
            return "Port";

        case PORT_TYPE_COLUMN:
            return "Port Type";

        case LINK_SPEED_COLUMN:
            return "Link Speed";

        case ACTIVE_COLUMN:
            return "#Active";

        case INACTIVE_COLUMN:
            return "#Inactive";

        default:
            // Unlike getValueAt, an unknown column here fails hard, so a column count larger than
            // 5 breaks header rendering.
            throw new RuntimeException();
        }
    }

    public int getPreferredWidth(int column) {
        switch (column) {

        case PORT_COLUMN:
            return 65;

        case PORT_TYPE_COLUMN:
            return 110;

        case LINK_SPEED_COLUMN:
            return 85;

        case ACTIVE_COLUMN:
            return 70;

        case INACTIVE_COLUMN:
            return 70;

        default:
            // Fallback width for any index beyond the five known columns.
            return 30;
        }
    }

    /**
     * Empties the rows from the table.
     */
    public void clearRows() {
        data.clear();
        // Every change is reported as a full data change, so listeners redraw the whole table even
        // for a single added row.
        fireTableDataChanged();
    }

    /**
     * Adds the given row to the table model.
     * @param row - the row to add
     */
    public void addRow(PecLaneStatusRow row) {
        data.add(row);
        fireTableDataChanged();
    }

} // end class PecLaneStatusTableModel
