/*
 * Shows a table cell as a styled button labelled after an AddToEditor state and hands that state
 * back to the table when the button is clicked. Editing starts in getTableCellEditorComponent,
 * which records the table and row and relabels the button through setCurrentState. A click stops
 * editing, so the table reads the stored state from getCellEditorValue.
 */
package pde.controls.editor;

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
import pde.controls.PecUserFormControl;

public class AddButtonTableCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
	private static final long				serialVersionUID	= 2639850729923193068L;

	/**
	 * Holds the value committed on stop; it keeps its last setting when the next edited cell does
	 * not hold an AddToEditor.
	 */
	private PecUserFormControl.AddToEditor	currentState			= PecUserFormControl.AddToEditor.DO_NOTHING;
	private JButton													button;
	private JTable													table;
	private int																row;

	public AddButtonTableCellEditor() {
		this.button = new JButton("Add/Remove");
		this.button.setHorizontalTextPosition(SwingConstants.CENTER);
		this.button.setFont(UIConstants.TABLE_CLEAN_FONT);
		CompoundBorder border = new CompoundBorder(BorderFactory.createLineBorder(UIConstants.TABLE_ADD_BUTTON_OUTER_BORDER_COLOR), BorderFactory.createLineBorder(UIConstants.TABLE_ADD_BUTTON_INNER_BORDER_COLOR));
		this.button.setBorder(border);
		this.button.setBackground(UIConstants.TABLE_ADD_BUTTON_BACKGROUND);
		this.button.setForeground(UIConstants.TABLE_ADD_BUTTON_FOREGROUND);
		this.button.addActionListener(this);
	}

	@Override
	public Object getCellEditorValue() {
		return this.currentState;
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		this.table = table;
		this.row = row;
		
		// Values of other types, null included, leave the previous state and label in place.
		if (value instanceof PecUserFormControl.AddToEditor) setCurrentState((PecUserFormControl.AddToEditor) value);
		
		return this.button;
	}

	/*
	 * when button is pressed
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (this.table.getRowSorter() != null) this.table.getRowSorter().convertRowIndexToModel(this.row);
		// A click does not change the state, so the table gets back the same state the cell held,
		// e.g. REMOVE stays REMOVE.
		this.stopCellEditing();
	}

	/**
	 * Maps ADD and REMOVE to their own labels and any other constant to DO_NOTHING with the
	 * combined label; a null value throws NullPointerException in the switch.
	 */
	public void setCurrentState(PecUserFormControl.AddToEditor value) {
		switch (value) {
		case ADD:
			this.currentState = PecUserFormControl.AddToEditor.ADD;
			this.button.setText("Add");
			break;
		case REMOVE:
			this.currentState = PecUserFormControl.AddToEditor.REMOVE;
			this.button.setText("Remove");
			break;
		default:
			this.currentState = PecUserFormControl.AddToEditor.DO_NOTHING;
			this.button.setText("Add/Remove");
			break;
		}
	}
}
