/*
 * Renders the row-number column of the EEPROM editor table as a borderless, centered text field.
 * It uses the selection color for selected rows, and a separate text color for rows the model
 * reports as dirty.
 */
package pde.controls.renderer;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

import pde.UIConstants;
import pde.controls.model.PecEepromEditorTableModel;

/**
 * This class represent the row serial number in PEC Editor
 */
public class RowIndexTableCellRenderer extends JTextField implements TableCellRenderer {

	public RowIndexTableCellRenderer( ) {
		super();
		this.setText( "");
		this.setFont( UIConstants.TABLE_CLEAN_FONT);
		this.setForeground( UIConstants.TABLE_CLEAN_FOREGROUND);
		this.setBackground( UIConstants.TABLE_ROW_INDEX_BACKGROUND);
		this.setHorizontalAlignment( SwingConstants.CENTER);
		
		this.setBorder( null);
		this.setOpaque(true);
	}		

	@Override
	public Component getTableCellRendererComponent( final JTable table, final Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {

		// The table's model must be a PecEepromEditorTableModel, or this cast fails. One instance
		// paints every cell, so both colors are set on every call to clear the previous row's
		// state.
		PecEepromEditorTableModel model = (PecEepromEditorTableModel)table.getModel();
		// set background depending on selection state
		if (isSelected) {
			setBackground( UIConstants.EEPROM_EDITOR_TABLE_SELECTION_BACKGROUND);
		}
		else {
			setBackground(UIConstants.TABLE_ROW_INDEX_BACKGROUND);
		}
		
		// set text color depending on dirty state
		if (model.getRow(row).isDirty()) {
			setForeground(UIConstants.TABLE_DIRTY_FOREGROUND);
		}
		else {
			setForeground( UIConstants.TABLE_CLEAN_FOREGROUND);
		}

		// A non-null value must be an Integer, e.g. 7 shows as "7"; null shows an empty cell.
		if (value != null) {
			Integer serialNum = (Integer)value;
			setText( ""+serialNum);
		}
		else {
			setText( "");
		}
		return this;
	}
}
