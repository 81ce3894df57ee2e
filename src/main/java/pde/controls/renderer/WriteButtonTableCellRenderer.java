/*
 * Renders a boolean cell as a bordered "Wr" button when the value is true and returns no component
 * when it is false.
 */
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

public class WriteButtonTableCellRenderer extends JButton implements TableCellRenderer {
	public WriteButtonTableCellRenderer() {
		super();
		setText("Wr");
		setHorizontalTextPosition(SwingConstants.CENTER);
		setFont(UIConstants.TABLE_CLEAN_FONT);
		
		CompoundBorder border = new CompoundBorder(
				BorderFactory.createLineBorder(UIConstants.WHITE),
				BorderFactory.createLineBorder(new Color(70,130,180))); // SteelBlue (70,130,180)
		
		setBorder(border);
		setBackground(UIConstants.TABLE_READ_BUTTON_BACKGROUND);
	}

	@Override
	public Component getTableCellRendererComponent(final JTable table, final Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		// The value is unboxed directly, so it must be a Boolean; the same button instance is
		// returned for every true cell.
		if ((Boolean)value) {
			return this;
		} 
		return null;
	}
}
