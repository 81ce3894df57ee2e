package pde.controls.model;

/**
 *  This is the table model for the per-lane results of a SerDes eye run:
 *  lane, eye width in picoseconds (a number as text) and the receiver
 *  equalization value or the Pass/Fail result. The headers of columns 1 and 2
 *  are changed by the panel depending on the operation.
 */
public class LaneResultTableModel extends RunParamsTableModel {

    /** Version ID representing the serializable version of the table. */
    private static final long serialVersionUID = 1L;

    public LaneResultTableModel() {
        // Three text columns. Rows added with fewer than three entries are padded with "" by
        // addData.
        super("Lane", "Eye Width", "Receiver Equ. Value");
    }
}
