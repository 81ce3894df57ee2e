package pde.controls.editor;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.table.TableCellEditor;

import pde.UIConstants;

/**
 * Editor of the "Rd" button columns. A click stops editing, and the table model then reads the
 * register in setValueAt. The cell value is a String ("Rd" or "") in the device and memory map
 * editors and a Boolean in the EEPROM and SOC settings editors; it is handed back unchanged.
 */
public class ReadButtonTableCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
	private static final long	serialVersionUID	= 1L;

	private JButton				button;
	private Object				value;

	public ReadButtonTableCellEditor() {
		this("Rd");
	}

	/**
	 * A button with the given text (WriteButtonTableCellEditor uses "Wr").
	 */
	protected ReadButtonTableCellEditor(String text) {
		// The button text is fixed for the life of the editor.
		this.button = new JButton(text);
		this.button.setHorizontalTextPosition(SwingConstants.CENTER);
		this.button.setFont(UIConstants.TABLE_CLEAN_FONT);
		// The border is a 1-pixel white line outside a 1-pixel steel-blue line.
		CompoundBorder border = new CompoundBorder(BorderFactory.createLineBorder(UIConstants.WHITE),
				BorderFactory.createLineBorder(new Color(70, 130, 180))); // SteelBlue (70,130,180)
		this.button.setBorder(border);
		this.button.setBackground(UIConstants.TABLE_READ_BUTTON_BACKGROUND);
		this.button.addActionListener(this);
	}

	@Override
	public Object getCellEditorValue() {
		return this.value;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// The value is stored as it is, String or Boolean, so setValueAt receives the same value
		// the cell held.
		this.value = value;
		return this.button;
	}

	/*
	 * when button is pressed
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Stopping, not cancelling, is what makes the table call setValueAt. A cancel would skip
		// the read.
		this.stopCellEditing();
	}
}
