package pde.controls.renderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.table.TableCellRenderer;

import pde.UIConstants;

/**
 * A custom table cell renderer for {@link javax.swing.JTable} objects that
 * renders "read" buttons. Cells whose value is false render no button.
 */
@SuppressWarnings("serial")
public class ReadButtonTableCellRenderer extends JButton implements TableCellRenderer {

	/**
	 * Class constructor - just sets up the button
	 */
	public ReadButtonTableCellRenderer() {
		setText("Rd");
		setHorizontalTextPosition(SwingConstants.CENTER);
		setFont(UIConstants.TABLE_CLEAN_FONT);
		CompoundBorder border = new CompoundBorder(BorderFactory.createLineBorder(UIConstants.WHITE),
				BorderFactory.createLineBorder(new Color(70, 130, 180)));
		setBorder(border);
		setBackground(UIConstants.TABLE_READ_BUTTON_BACKGROUND);
	}
	
	/**
	 * The value must be a non-null Boolean, or unboxing throws.
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		
		setBackground(UIConstants.TABLE_READ_BUTTON_BACKGROUND);
		
		boolean writeButtonEnabled = (Boolean)value;
		if (writeButtonEnabled) {
			return this;
		} else {
			// Returning null hands JTable no component for the cell, so nothing is drawn where no
			// button applies.
			return null;
		}
	} 
}
