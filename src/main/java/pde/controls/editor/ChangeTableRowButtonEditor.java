package pde.controls.editor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;

import pde.UIConstants;

/**
 * Editor of the up and down button columns of the EEPROM editor. It has no direction: the table
 * model moves the row up or down depending on the column that was clicked. The editing button
 * shows the same arrow as the ChangeTableRowButtonRenderer of its column.
 */
public class ChangeTableRowButtonEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
	private static final long	serialVersionUID	= 1L;

	private JButton				button;
	private Object				value;

	public ChangeTableRowButtonEditor() {
		this.button = new JButton();
		this.button.setHorizontalTextPosition(SwingConstants.CENTER);
		this.button.setBackground(UIConstants.WHITE);
		this.button.setBorder(BorderFactory.createLineBorder(UIConstants.BLACK));
		this.button.addActionListener(this);
	}

	@Override
	public Object getCellEditorValue() {
		// The value goes back unchanged; the model works out the move from the column that was
		// edited.
		return this.value;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		this.value = value;
		// Take the arrow from the column's renderer, so up and down columns look as rendered.
		Component rendered = table.getCellRenderer(row, column).getTableCellRendererComponent(table, value, isSelected, true, row, column);
		// If the renderer gives anything other than a JButton, the button keeps the icon from the
		// previous edit.
		if (rendered instanceof JButton) {
			this.button.setIcon(((JButton) rendered).getIcon());
		}
		return this.button;
	}

	/*
	 * when button is pressed
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// The table then calls setValueAt on the model, which moves the row.
		this.stopCellEditing();
	}
}
