/*
 * Draws an SBR block state cell as a bordered button whose label is the state's text and whose
 * fill is the state's own color.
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
import pde.device.lib.atlas.SBR_BLOCK_STATE;

/**
 * Renders an SBR block state as a button colored by the state.
 */
public class SbrBlockStateTableCellRenderer extends JButton implements TableCellRenderer {
	private static final long serialVersionUID = -8320483605949252426L;

	public SbrBlockStateTableCellRenderer() {
		super();
		setText("");
		setHorizontalTextPosition(SwingConstants.CENTER);
		setFont(UIConstants.TABLE_CLEAN_FONT);
		
		CompoundBorder border = new CompoundBorder(
				BorderFactory.createLineBorder(UIConstants.TABLE_ADD_BUTTON_OUTER_BORDER_COLOR),
				BorderFactory.createLineBorder(UIConstants.TABLE_ADD_BUTTON_INNER_BORDER_COLOR));
		
		setBorder(border);
		// This fill lasts only until the first render, because each rendered value replaces it
		// with its state's color.
		setBackground(UIConstants.TABLE_ADD_BUTTON_BACKGROUND);
	}

	@Override
	public Component getTableCellRendererComponent(final JTable table, final Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		// An empty cell yields no component at all rather than a blank button.
		if (value == null) {
			return null;
		}
		// Non-null values must be SBR_BLOCK_STATE instances, or the cast throws.
		SBR_BLOCK_STATE state = (SBR_BLOCK_STATE)value;
		setText(state.toString());
		setBackground( state.getColor());
		
		return this;
	}
}
