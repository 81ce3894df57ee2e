/*
 * Styles the five columns of a lane status grid. Column 0 uses the port column colors. Columns 1
 * to 4 share the grid cell background, with foregrounds for port, link speed, active and inactive
 * values in turn. The text is value.toString(), so a null value throws.
 */
package pde.controls.renderer;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

import pde.UIConstants;

public class LaneStatusGridCellRenderer extends JLabel implements TableCellRenderer {

	private static final long	serialVersionUID	= -1193921803834552322L;

	/**
	 * The label is opaque so that the background set for each column is actually painted.
	 */
	public LaneStatusGridCellRenderer() {
		super();
		this.setOpaque(true);
		this.setText("");
		this.setHorizontalAlignment(SwingConstants.CENTER);
		this.setFont(UIConstants.LANE_STATUS_GRID_FONT);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		String btnText = value.toString();
		// Columns above 4 match no case, so the label keeps the colors and text left by the
		// previous call.
		switch (column) {
			case 0:
				this.setBackground(UIConstants.LANE_STATUS_GRID_PORT_COLUMN_BACKGROUND_COLOR);
				this.setForeground(UIConstants.LANE_STATUS_GRID_PORT_COLUMN_FOREGROUND_COLOR);
				this.setText(btnText);
				break;
			case 1:
				this.setBackground(UIConstants.LANE_STATUS_GRID_CELL_COLOR);
				this.setForeground(UIConstants.LANE_STATUS_GRID_PORT_COLUMN_FOREGROUND_COLOR);
				this.setText(btnText);
				break;
			case 2:
				this.setBackground(UIConstants.LANE_STATUS_GRID_CELL_COLOR);
				this.setForeground(UIConstants.LANE_STATUS_GRID_LINK_SPEED_COLUMN_FOREGROUND_COLOR);
				this.setText(btnText);
				break;
			case 3:
				this.setBackground(UIConstants.LANE_STATUS_GRID_CELL_COLOR);
				this.setForeground(UIConstants.LANE_STATUS_GRID_ACTIVE_COLUMN_FOREGROUND_COLOR);
				this.setText(btnText);
				break;
			case 4:
				this.setBackground(UIConstants.LANE_STATUS_GRID_CELL_COLOR);
				this.setForeground(UIConstants.LANE_STATUS_GRID_INACTIVE_COLUMN_FOREGROUND_COLOR);
				this.setText(btnText);
				break;
		}
		return this;
	}

}
