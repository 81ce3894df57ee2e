/*
 * Colors register value strings for a diff table. When the model is a
 * PecAltairEepromDiffTableModel and the row differs, the row gets a light goldenrod background
 * with black text in column 0, brighter red in column 1 and brighter blue in column 2. Matching
 * rows get white smoke with black text.
 */
package pde.controls.renderer;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import pde.UIConstants;
import pde.controls.model.PecAltairEepromDiffTableModel;

public class DiffStringCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = -6429157937248736721L;

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		TableModel dataModel = table.getModel();
		if (dataModel instanceof PecAltairEepromDiffTableModel) {
			PecAltairEepromDiffTableModel pecDataModel = (PecAltairEepromDiffTableModel) dataModel;
			if (pecDataModel.isRowDifferent(row)) {
				this.setBackground(UIConstants.LIGHT_GOLDENROD_YELLOW);
				if (column == 0) {
					this.setForeground(UIConstants.BLACK);
				} else if (column == 1) {
					this.setForeground(UIConstants.RED.brighter());
				} else if (column == 2) {
					this.setForeground(UIConstants.BLUE.brighter());
				}
			} else {
				this.setBackground(UIConstants.WHITE_SMOKE);
				this.setForeground(UIConstants.BLACK);
			}
		}
		// The value must be a String or null; a null value renders as the text null through the
		// string concatenation.
		final String registerValue = (String) value;
		this.setText("" + registerValue);

		return this;
	}
}
