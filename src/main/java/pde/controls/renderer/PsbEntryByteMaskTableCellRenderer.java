package pde.controls.renderer;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import pde.UIConstants;
import pde.controls.PecNumericTextField;
import pde.controls.model.PecEepromEditorTableModel;
import pde.controls.model.PecRegSelectorTableModel;

/**
 * A custom table cell renderer for {@link javax.swing.JTable} objects that
 * shows integer cell values as binary strings.
 */
public class PsbEntryByteMaskTableCellRenderer extends PecNumericTextField 
	implements TableCellRenderer {

	private static final long serialVersionUID = 2472493205831576042L;

	/**
	 * Class constructor
	 */
	public PsbEntryByteMaskTableCellRenderer() {
	    setText("");
	    setFont(UIConstants.TABLE_CLEAN_FONT);
	    setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);
	    setBackground(UIConstants.TABLE_ROW_INDEX_BACKGROUND);
	    setHorizontalAlignment(SwingConstants.CENTER);
	    setBorder(null);
	    setOpaque(true);
	    // Four characters is the default width, and EEPROM rows override it per row through
	    // getNumHexCharacters.
	    setMaxStringLength(4);
	    setNumberFormat(NumberFormat.BINARY);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		/* row -
		 * This transforms from the row number in the view (JTable) to
		 * the row number in the model (TableModel)
		 */
		row = table.convertRowIndexToModel(row);

		// Other models leave the component unchanged from the previous cell.
		if (table.getModel() instanceof PecEepromEditorTableModel ||
			table.getModel() instanceof PecRegSelectorTableModel) {

			setRendererForEepromEditorTable(table.getModel(), value, row, isSelected);
		}
		
		return this;
	}

	/**
	 * Set the renderer for when the table is a {@link pde.controls.model.PecEepromEditorTableModel}
	 * 
	 * @param model 	The {@link javax.swing.table.TableModel} instance
	 * @param value 	The object value stored in the table cell
	 * @param row		The table row
	 * @param isSelected flag indicating whether the row is selected in the table or not
	 */
	private void setRendererForEepromEditorTable(TableModel model, Object value, int row, boolean isSelected) {
		if (isSelected) {
			setBackground(UIConstants.EEPROM_EDITOR_TABLE_SELECTION_BACKGROUND);
		} else {
			setBackground(UIConstants.TABLE_ROW_INDEX_BACKGROUND);
		}
		// PecRegSelectorTableModel rows get only the background and text here; font, colour and
		// length stay from the last EEPROM row drawn.
		if (model instanceof PecEepromEditorTableModel) {
			PecEepromEditorTableModel editorModel = (PecEepromEditorTableModel)model;
			// Dirty takes priority over modified when a row is both.
			if (editorModel.getRow(row).isDirty()) {
				setFont(UIConstants.TABLE_DIRTY_FONT);
				setForeground(UIConstants.TABLE_DIRTY_FOREGROUND);
			} else if (editorModel.getRow(row).isModified()) {
				setFont(UIConstants.TABLE_MODIFIED_FONT);
				setForeground(UIConstants.TABLE_MODIFIED_FOREGROUND);
			} else {
				setFont(UIConstants.TABLE_CLEAN_FONT);
				setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);
			}

			setMaxStringLength(editorModel.getRow(row).getNumHexCharacters());
		}

		// A non-null value must be an Integer. For example, 5 is shown as "101" with no leading
		// zeros, and a negative value gives all 32 bits.
		if (value != null) {
			String registerValue = Integer.toBinaryString((Integer)value);
			setText("" + registerValue);
		} else {
			setText("");
		}
	}	
}
