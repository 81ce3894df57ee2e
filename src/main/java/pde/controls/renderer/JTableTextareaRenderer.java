package pde.controls.renderer;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;

import pde.UIConstants;

/**
 * Table header renderer that word-wraps long column names, such as "PrbA Serdes Pwr State Name",
 * over several lines.
 */
public class JTableTextareaRenderer extends JTextArea implements TableCellRenderer {

	private static final long	serialVersionUID	= 1L;

	public JTableTextareaRenderer() {
		super();
		this.setLineWrap(true);
		this.setWrapStyleWord(true);
		this.setEditable(false);
		// Not opaque, so the header's own background shows through.
		this.setOpaque(false);
		this.setFont(UIConstants.TABLE_HEADER_FONT);
		// The look-and-feel header border keeps wrapped headers matching the other headers.
		this.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// A null value shows as an empty header.
		this.setText(value == null ? "" : value.toString());
		// The preferred height of a wrapping text area depends on its width, so the width of the
		// column is set first; the header then grows to the tallest wrapped name.
		if (table != null && column >= 0 && column < table.getColumnModel().getColumnCount()) {
			this.setSize(table.getColumnModel().getColumn(column).getWidth(), Short.MAX_VALUE);
		}
		return this;
	}
}
