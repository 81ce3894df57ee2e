package pde.controls.renderer;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

import pde.UIConstants;

/**
 * A custom table cell renderer for {@link javax.swing.JTable} objects
 */
public class PecTxEqTableCellRenderer extends JLabel implements TableCellRenderer {

	/**
	 * Class constructor - just sets up the label
	 */
	public PecTxEqTableCellRenderer() {
		setOpaque(true);
		setText("");
		setHorizontalAlignment(SwingConstants.CENTER);
		setFont(UIConstants.LANE_STATUS_GRID_FONT);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// This is evaluated for every column, so a null value throws even for the columns left
		// unstyled.
		String btnText = value.toString();

		// only the first column is restyled
		switch (column) {
		
		case 0:
			setFont(UIConstants.TABLE_CLEAN_FONT);
			setAlignmentX(Component.LEFT_ALIGNMENT);
			setBackground(UIConstants.ALICE_BLUE);
			setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);
			setText(btnText);
			break;
		
		// Other columns keep the text and colours from the last column-0 cell, because the shared
		// label is not reset.
		default:
			break;
		}

		return this;
	} 
}
