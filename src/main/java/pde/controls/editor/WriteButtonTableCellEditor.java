package pde.controls.editor;

/**
 * Editor of the "Wr" button columns of the device and memory map editors. A click stops editing,
 * and the table model then writes the register in setValueAt. The cell value ("Wr" or "") is
 * handed back unchanged.
 */
public class WriteButtonTableCellEditor extends ReadButtonTableCellEditor {
	private static final long	serialVersionUID	= 1L;

	public WriteButtonTableCellEditor() {
		// Only the label differs: all behaviour comes from ReadButtonTableCellEditor, with "Wr" as
		// the text.
		super("Wr");
	}
}
