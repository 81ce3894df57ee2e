/*
 * Edits an integer table cell as a binary mask string in a numeric text field that starts on one
 * click. Editing starts by showing the cell's Integer in binary and selecting it; committing
 * parses the text in base 2 and returns the Integer, or restores and returns the old Integer when
 * parsing fails.
 */
package pde.controls.editor;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import pde.UIConstants;
import pde.controls.PecNumericTextField;

public class PsbEntryByteMaskTableCellEditor extends DefaultCellEditor {
	private static final long	serialVersionUID	= 422449555216144121L;
	private Integer						oldValue					= null;

	public PsbEntryByteMaskTableCellEditor(PecNumericTextField textField) {
		super(textField);

		textField.setHorizontalAlignment(PecNumericTextField.LEFT);
		textField.setBackground(UIConstants.IVORY);
		textField.setBorder(null);
		textField.setFont(UIConstants.TABLE_CLEAN_FONT);
		// This overrides the LEFT alignment set above, so the text is centred.
		textField.setHorizontalAlignment(PecNumericTextField.CENTER);
		this.setClickCountToStart(1);
	}

	/**
	 * returns the parsed value if the entered text is a valid binary mask, otherwise the previous value
	 */
	@Override
	public Object getCellEditorValue() {
		String value = (String) super.getCellEditorValue();
		// Empty text is returned as an empty String rather than an Integer.
		if (value.equals("")) return value;
		
		Integer newValue = null;
		
		try {
			// Parses in base 2, e.g. "101" gives 5; any digit other than 0 or 1 throws.
			newValue = Integer.parseInt(value, 2);
		}
		catch (NumberFormatException nfe) {
			((PecNumericTextField) super.getComponent()).setText("" + this.oldValue);
		}
		
		// On failure the previous Integer is returned, otherwise the parsed Integer.
		if (newValue == null) return this.oldValue;
		
		return newValue;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, final int row, final int column) {
		// The cell value must be an Integer; a null value throws when it is shown in binary below.
		this.oldValue = (Integer) value;
		
		Component c = super.getTableCellEditorComponent(table, value, isSelected, row, column);
		
		if (c instanceof PecNumericTextField) {
			final PecNumericTextField txtField = (PecNumericTextField) c;
			// Shows the mask in binary with no leading zeros, e.g. 5 appears as "101".
			txtField.setText("" + Integer.toBinaryString(this.oldValue.intValue()));
			txtField.requestFocus();
			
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
