/*
 * Shows a table cell as a button that moves an SBR_BLOCK_STATE one step each time editing starts.
 * getTableCellEditorComponent records the table and row and advances the state through
 * setCurrentState, labelling the button with the new state; a click stops editing so the table
 * stores that state from getCellEditorValue.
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
import pde.device.lib.atlas.SBR_BLOCK_STATE;

public class SbrBlockStateTableCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
	private static final long	serialVersionUID	= 2639850729923193068L;

	/**
	 * Holds the state to commit; it keeps its last setting when the edited cell holds no
	 * SBR_BLOCK_STATE.
	 */
	private SBR_BLOCK_STATE		currentState				= SBR_BLOCK_STATE.ENABLED;
	private JButton									button;
	private JTable									table;
	private int											row;

	public SbrBlockStateTableCellEditor() {
		this.button = new JButton("Enabled");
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
		
		// The cell's value is passed through setCurrentState, so the button already shows the next
		// state when it appears.
		if (value instanceof SBR_BLOCK_STATE) setCurrentState((SBR_BLOCK_STATE) value);
		
		return this.button;
	}

	/*
	 * when button is pressed
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (this.table.getRowSorter() != null) this.table.getRowSorter().convertRowIndexToModel(this.row);
		// The table then receives the advanced state, e.g. a cell holding IGNORED is set to
		// END_OF_SBR.
		this.stopCellEditing();
	}

	/**
	 * state machine state changer
	 * @param value
	 */
	public void setCurrentState(SBR_BLOCK_STATE value) {
		// Cycles ENABLED to IGNORED to END_OF_SBR and back to ENABLED; any other constant leaves
		// the current state unchanged, and null throws NullPointerException.
		switch (value) {
		case ENABLED:
			this.currentState = SBR_BLOCK_STATE.IGNORED;
			break;
		case IGNORED:
			this.currentState = SBR_BLOCK_STATE.END_OF_SBR;
			break;
		case END_OF_SBR:
			this.currentState = SBR_BLOCK_STATE.ENABLED;
			break;
		default:
			break;
		}
		
		// The label is the enum constant's string form for the state just chosen.
		this.button.setText(this.currentState.toString());
	}
}
