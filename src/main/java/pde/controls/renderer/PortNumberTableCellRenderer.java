/*
 * Renders port-number cells as a borderless, centred text field with the same selection background
 * as the port-address cells. When the model is a PecVarAddrMmapEditorTableModel, unselected rows
 * that the model marks disabled are greyed with dim grey text.
 */
package pde.controls.renderer;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellRenderer;

import pde.UIConstants;
import pde.controls.model.PecVarAddrMmapEditorTableModel;

public class PortNumberTableCellRenderer  extends JTextField implements TableCellRenderer {

	private static final long serialVersionUID = -2546362583619869300L;

	public PortNumberTableCellRenderer() {
	    setText("");
	    setFont(UIConstants.TABLE_CLEAN_FONT);
	    setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);
	    setHorizontalAlignment(JTextField.CENTER);
	    setBorder(null);
	    setOpaque(true);
   }

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		
		setText((String)value);
		// The foreground is reset before the model check, so only disabled, unselected rows need
		// to override it with dim grey.
		setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);
		
		if (isSelected) {
			setBackground(UIConstants.EEPROM_EDITOR_TABLE_SELECTION_BACKGROUND);
		} else {
			setBackground(UIConstants.WHITE);
		}
		
		// disabled rows are greyed out unless selected
		if (table.getModel() instanceof PecVarAddrMmapEditorTableModel) {
			PecVarAddrMmapEditorTableModel tableModel = (PecVarAddrMmapEditorTableModel)table.getModel();
			// Selection outranks disablement: a selected disabled row keeps the selection
			// background set above.
			if (tableModel.getRow(row).isDisabled() && !isSelected) {
				setBackground(UIConstants.LIGHT_GRAY);
				setForeground(UIConstants.DIM_GRAY);
			}
		} else {
			setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);
		}
	
		return this;
	}

}
