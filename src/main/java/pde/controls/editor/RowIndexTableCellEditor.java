/*
 * Edits a row order number in a centred text field that starts on one click. Editing start records
 * the cell's Integer and reads the upper bound from the table's PecEepromEditorTableModel;
 * committing accepts an integer from 1 to that bound, and otherwise restores the old value in the
 * field, logs a UI warning and returns the old value.
 */
package pde.controls.editor;

import java.awt.Component;
import java.util.logging.Level;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import pde.UIConstants;
import pde.controls.model.PecEepromEditorTableModel;
import pde.utilities.PdeLogHandler;

public class RowIndexTableCellEditor extends DefaultCellEditor {
	private Integer	oldValue	= null;
	/**
	 * Stays at Integer.MAX_VALUE only until the first edit loads the model's bound.
	 */
	private Integer	maxValue	= Integer.MAX_VALUE;

	public RowIndexTableCellEditor(JTextField textField) {
		super(textField);

		textField.setHorizontalAlignment(JTextField.CENTER);
		textField.setBackground(UIConstants.IVORY);
		textField.setBorder(null);
		this.setClickCountToStart(1);
	}

	/**
	 * returns the entered row number if it lies between 1 and the maximum, otherwise the previous value
	 */
	@Override
	public Object getCellEditorValue() {
		String value = (String) super.getCellEditorValue();
		Integer newValue = null;
		
		try {
			newValue = Integer.parseInt(value);
		}
		catch (NumberFormatException nfe) {
			((JTextField) super.getComponent()).setText("" + this.oldValue);
			// Non-numeric text, empty text included, lands here, so the old value is returned
			// below.
			PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.UI, "Invalid Input", "Register order number has to be an integer. Please enter a valid value.");
		}
		
		if (newValue == null) return this.oldValue;
		
		// Both ends are inclusive, e.g. with a bound of 10, values 1 and 10 pass while 0 or 11 are
		// rejected.
		if (newValue < 1 || newValue > this.maxValue) {
			((JTextField) super.getComponent()).setText("" + this.oldValue);
			PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.UI, "Invalid Input", "The row# you have entered is invalid. Please enter a valid number.");
			return this.oldValue;
		}
		
		return newValue;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, final int row, final int column) {
		// The table's model must be a PecEepromEditorTableModel, or this cast throws
		// ClassCastException.
		PecEepromEditorTableModel model = (PecEepromEditorTableModel) table.getModel();
		this.oldValue = (Integer) value;
		// The bound is read again for every edit, so it follows the model as rows are added or
		// removed.
		this.maxValue = model.getMaxSerialNumber();
		
		((JTextField) super.getComponent()).setText("" + this.oldValue);
		Component c = super.getTableCellEditorComponent(table, value, isSelected, row, column);
		
		if (c instanceof JTextComponent) {
			final JTextComponent jtc = (JTextComponent) c;
			jtc.requestFocus();
			
			// Selection runs later on the event queue, after the editor is installed, so new
			// typing replaces the whole number.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					jtc.selectAll();
				}
			});
		}
		
		return c;
	}
}
