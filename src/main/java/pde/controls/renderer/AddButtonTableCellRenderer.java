/*
 * Draws a table cell as a bordered button labeled from a PecUserFormControl.AddToEditor value: ADD
 * shows "Add" and REMOVE shows "Remove". DO_NOTHING, any other case and a null value all return
 * null instead of a component. One button instance serves every cell, so its text is set again on
 * each call.
 */
package pde.controls.renderer;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.table.TableCellRenderer;

import pde.UIConstants;
import pde.controls.PecUserFormControl;

public class AddButtonTableCellRenderer extends JButton implements TableCellRenderer {

	public AddButtonTableCellRenderer() {
		super();
		this.setText("");
		this.setHorizontalTextPosition(SwingConstants.CENTER);
		this.setFont(UIConstants.TABLE_CLEAN_FONT);
		// Two nested one-pixel line borders, the outer color around the inner color, give the
		// button a double outline.
		CompoundBorder cb = new CompoundBorder(BorderFactory.createLineBorder(UIConstants.TABLE_ADD_BUTTON_OUTER_BORDER_COLOR), BorderFactory.createLineBorder(UIConstants.TABLE_ADD_BUTTON_INNER_BORDER_COLOR));
		this.setBorder(cb);
		this.setBackground(UIConstants.TABLE_ADD_BUTTON_BACKGROUND);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		if (value != null) {
			// The cast expects the column to hold AddToEditor values; any other non-null type
			// throws ClassCastException.
			PecUserFormControl.AddToEditor state = (PecUserFormControl.AddToEditor) value;
			switch (state) {
				case ADD:
					this.setText("Add");
					break;
				case REMOVE:
					this.setText("Remove");
					break;
				case DO_NOTHING:
					return null;
				default:
					return null;
			}
		} else {
			return null;
		}
		
		return this;
	}

}
