/*
 * Shows a table cell as a button that toggles a row between collapsed and expanded. The table
 * passes the current RowExpansionState when editing starts; a click flips COLLAPSED to EXPANDED or
 * back, turns any other state into DO_NOTHING, and then stops editing so the table reads the new
 * state from getCellEditorValue.
 */
package pde.controls.editor;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;

import pde.UIConstants;
import pde.controls.PecUserFormControl;

public class ExpandButtonTableCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
	private PecUserFormControl.RowExpansionState	currentState	= PecUserFormControl.RowExpansionState.DO_NOTHING;
	private JButton								button;

	public ExpandButtonTableCellEditor() {
		this.button = new JButton("");
		this.button.setFont(UIConstants.TABLE_ROW_EXPAND_BUTTON_FONT);
		this.button.setHorizontalTextPosition(SwingConstants.CENTER);
		this.button.setBorder(null);
		this.button.setBackground(UIConstants.TABLE_ROW_EXPAND_BUTTON_BACKGROUND);
		this.button.setOpaque(false);

		this.button.addActionListener(this);
	}

	/**
	 * Calls the default constructor first, so this colour replaces the default background set
	 * there.
	 */
	public ExpandButtonTableCellEditor(Color backgroundColor) {
		this();
		this.button.setBackground(backgroundColor);
	}

	@Override
	public Object getCellEditorValue() {
		return this.currentState;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// The value must be a RowExpansionState; a null value is stored and then throws
		// NullPointerException in the switch on click.
		this.currentState = (PecUserFormControl.RowExpansionState) value;
		return this.button;
	}

	/*
	 * when button is pressed
	 */
	@Override
	public void actionPerformed(ActionEvent e) {

		switch (this.currentState) {
		case COLLAPSED:
			this.showExpandButton();
			break;
		case EXPANDED:
			this.showCollapseButton();
			break;
		default:
			this.showBlankButton();
			break;
		}
		// Stopping editing here makes the table commit the updated state, e.g. a COLLAPSED cell
		// receives EXPANDED.
		this.fireEditingStopped();
	}

	private void showExpandButton() {
		this.currentState = PecUserFormControl.RowExpansionState.EXPANDED;
	}

	private void showCollapseButton() {
		this.currentState = PecUserFormControl.RowExpansionState.COLLAPSED;
	}

	private void showBlankButton() {
		this.button.setText("");
		this.currentState = PecUserFormControl.RowExpansionState.DO_NOTHING;
	}

}
