/*
 * Edits a table cell's hex text in a numeric text field that starts on one click. Editing starts
 * by recording the cell's text as the old value, sizing the field to it and selecting it all;
 * committing returns the typed text when it parses as a base 16 long, otherwise it restores and
 * returns the old text.
 */
package pde.controls.editor;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import pde.UIConstants;
import pde.controls.PecNumericTextField;

public class HexViewTableCellEditor extends DefaultCellEditor {
	private static final long	serialVersionUID	= 7679353617396813894L;
	private String						oldValue		= null;

	public HexViewTableCellEditor(PecNumericTextField textField) {
		super(textField);

		textField.setHorizontalAlignment(PecNumericTextField.LEFT);
		textField.setBackground(UIConstants.IVORY);
		textField.setBorder(null);
		textField.setFont(UIConstants.TABLE_CLEAN_FONT);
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
		
		// On failure the field shows the old text again and that old String is returned, e.g. "1G"
		// gives back the prior value.
		if (newValue == null) return this.oldValue;
		
		// The typed text, not the parsed number, is returned, so "1F" stays "1F".
		return value;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, final int row, final int column) {
		this.oldValue = (String) value;
		
		Component c = super.getTableCellEditorComponent(table, value, isSelected, row, column);
		
		if (c instanceof PecNumericTextField) {
			final PecNumericTextField txtField = (PecNumericTextField) c;
			// The length comes from the trimmed old text, e.g. 4 for "00FF".
			txtField.setMaxStringLength(this.oldValue.trim().length());
			txtField.setText("" + this.oldValue);
			txtField.requestFocus();
			
			// Selecting later on the event queue lets the table finish installing the editor
			// before the whole text is selected, so typing replaces it.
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
