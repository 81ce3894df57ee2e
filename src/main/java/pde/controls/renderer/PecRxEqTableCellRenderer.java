/*
 * Renders every cell as a centred, opaque label in the lane-status font that shows the value's
 * toString text, with the same look whatever the row, column or selection.
 */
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
public class PecRxEqTableCellRenderer extends JLabel implements TableCellRenderer {

	private static final long serialVersionUID = 1L;

	/**
	 * Class constructor - just sets up the label
	 */
	public PecRxEqTableCellRenderer() {
		// A JLabel is transparent by default, so opacity is needed for its background to paint.
		setOpaque(true);
		setText("");
		setHorizontalAlignment(SwingConstants.CENTER);
		setFont(UIConstants.LANE_STATUS_GRID_FONT);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// Cell values must be non-null, because toString is called on them directly.
		String btnText = value.toString();

		setAlignmentX(Component.LEFT_ALIGNMENT);

		setText(btnText);

		return this;
	} 
}
