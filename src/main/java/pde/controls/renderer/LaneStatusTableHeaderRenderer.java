/*
 * Renders a column header as an opaque, bordered label that puts each space-separated word of the
 * heading on its own line with HTML line breaks.
 */
package pde.controls.renderer;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

import pde.UIConstants;

public class LaneStatusTableHeaderRenderer extends JLabel implements TableCellRenderer {

	private static final long serialVersionUID = 1965359655182159751L;

	public LaneStatusTableHeaderRenderer() {
		
		super();
		this.setOpaque(true);
		this.setText("");
		this.setHorizontalAlignment(SwingConstants.CENTER);
		this.setFont(UIConstants.LANE_STATUS_GRID_HEADER_FONT);
		this.setBackground(UIConstants.LANE_STATUS_GRID_HEADER_BACKGROUND_COLOR);
		this.setBorder(BorderFactory.createLineBorder(UIConstants.LANE_STATUS_GRID_COLOR));
		this.setForeground(UIConstants.LANE_STATUS_GRID_HEADER_FOREGROUND_COLOR);
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// Example: "Link Speed" becomes <html>Link<br>Speed<br></html>, with a break after the
		// last word as well. The value must be a non-null String.
		String heading = (String)value;
		
		// Consecutive spaces produce empty words and so extra blank lines.
		String headerRows[] = heading.split(" ");
		
		heading = "";
		for (String s : headerRows)
		{
			heading += s + "<br>";
		}
		this.setText("<html>" + heading + "</html>");
		return this;
	}

}
