package pde.controls.editor;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.TableCellEditor;

import pde.UIConstants;

/**
 * Read-only JTextArea editor for the probe RAM output table: it shows the cell text wrapped, so
 * it can be selected and copied. The text is handed back unchanged.
 */
public class PdeTableTextAreaEditor extends AbstractCellEditor implements TableCellEditor {
	private static final long	serialVersionUID	= 1L;

	private JTextArea			textArea;

	public PdeTableTextAreaEditor() {
		this.textArea = new JTextArea();
		this.textArea.setLineWrap(true);
		this.textArea.setWrapStyleWord(true);
		// The text area is read-only but still selectable, so the text can be copied from it.
		this.textArea.setEditable(false);
		this.textArea.setFont(UIConstants.TABLE_CLEAN_FONT);
	}

	@Override
	public Object getCellEditorValue() {
		// A null cell comes back as "" after editing, because null is shown as empty text.
		return this.textArea.getText();
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		this.textArea.setText(value == null ? "" : value.toString());
		return this.textArea;
	}
}
