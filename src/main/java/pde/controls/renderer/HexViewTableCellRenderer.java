/*
 * Renders hex editor cells with a background taken from the PecHexEditorTableModel for each cell.
 * Flagged offsets have fuchsia text and others black. A selected cell's background is replaced
 * with light sky blue, but a flagged cell keeps its fuchsia text.
 */
package pde.controls.renderer;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import pde.UIConstants;
import pde.controls.model.atlas.PecHexEditorTableModel;

public class HexViewTableCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 1056833312097672580L;

	public HexViewTableCellRenderer() {
		super();
		this.setText("");
		this.setHorizontalAlignment(SwingConstants.CENTER);
		this.setBorder(null);
		this.setOpaque(true);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// The view row is converted to the model row before the model is queried, so sorting or
		// filtering does not shift the colors; the column index is used as given.
		row = table.convertRowIndexToModel(row);
		PecHexEditorTableModel tableModel = (PecHexEditorTableModel) table.getModel();
		this.setBackground(tableModel.getBackground(row, column));
		// highlighting for flagged string/data
		if (tableModel.isFlaggedOffset(row, column)) {
			this.setForeground(UIConstants.FUCHSIA);
		} else {
			this.setForeground(UIConstants.BLACK);
		}
		if (isSelected == true) {
			this.setBackground(UIConstants.LIGHT_SKY_BLUE);
		}
		// The value must be non-null here, since toString is called on it directly.
		this.setText(value.toString());
		return this;
	}
}
