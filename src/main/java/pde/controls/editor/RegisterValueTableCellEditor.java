/*
 * Edits a register value cell as hex text in a numeric text field that starts on one click.
 * Editing starts by recording the cell's text, sizing the field to its length and selecting it
 * all; committing keeps the typed text when it parses as a base 16 long, otherwise it restores and
 * returns the old text.
 */
package pde.controls.editor;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import pde.UIConstants;
import pde.controls.PecNumericTextField;

public class RegisterValueTableCellEditor extends DefaultCellEditor {
	private String	oldValue	= null;

	public RegisterValueTableCellEditor(PecNumericTextField textField) {
		super(textField);

		textField.setHorizontalAlignment(PecNumericTextField.LEFT);
		textField.setBackground(UIConstants.IVORY);
		textField.setBorder(null);
		textField.setFont(UIConstants.TABLE_CLEAN_FONT);
		textField.setHorizontalAlignment(PecNumericTextField.CENTER);
		this.setClickCountToStart(1);
	}

	/**
	 * returns the entered text if it is valid hex, otherwise the previous value
	 */
	@Override
	public Object getCellEditorValue() {
		String value = (String) super.getCellEditorValue();
		// Empty text is returned as is, without parsing.
		if (value.equals("")) return value;
		
		Long newValue = null;
		
		try {
			newValue = Long.parseLong(value, 16);
		}
		catch (NumberFormatException nfe) {
			((PecNumericTextField) super.getComponent()).setText("" + this.oldValue);
		}
		
		// On failure the field shows the old text again and that old String is returned.
		if (newValue == null) return this.oldValue;
		
		// The typed text itself is returned, e.g. "0A" stays "0A" rather than 10.
		return value;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, final int row, final int column) {
		this.oldValue = (String) value;
		
		Component c = super.getTableCellEditorComponent(table, value, isSelected, row, column);
		
		if (c instanceof PecNumericTextField) {
			final PecNumericTextField txtField = (PecNumericTextField) c;
			// Uses the untrimmed length of the old text, e.g. 8 for "0000FFFF".
			txtField.setMaxStringLength(this.oldValue.length());
			txtField.setText("" + this.oldValue);
			txtField.requestFocus();
			
			// Deferring selectAll to the event queue lets the editor finish installing before the
			// whole text is selected.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					txtField.selectAll();
				}
			});
		}
		
		return c;
	}
}
