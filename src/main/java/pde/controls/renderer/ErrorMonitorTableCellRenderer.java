/*
 * Renders every column of the error monitor table with one shared label and one checkbox panel,
 * choosing by column index. Column 0 draws a +/- expand marker, column 1 a checkbox, columns 2 to
 * 6 and 8 text, and column 7 an add/remove button look; any other column returns null. Row styling
 * comes from ErrorMonitorTableModel queries when the table's model is that type. The label is
 * reused for each cell, so each branch sets the text, colors, border and font it depends on before
 * returning.
 */
package pde.controls.renderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.table.DefaultTableCellRenderer;

import pde.UIConstants;
import pde.controls.PecUserFormControl;
import pde.controls.model.ErrorMonitorTableModel;

public class ErrorMonitorTableCellRenderer extends DefaultTableCellRenderer {

	/**
	 * One border color is shared by every cell outline and by the checkbox panel.
	 */
	private Color cellBorderColor = UIConstants.PALE_TURQUOISE;
	private JCheckBox checkBox;
	private JPanel checkBoxPanel;

	public ErrorMonitorTableCellRenderer() {
		super();
		this.checkBox = new JCheckBox();
		// The panel reports a top inset of -3, which shifts the checkbox up three pixels inside
		// the cell.
		this.checkBoxPanel = new JPanel() {
			@Override
			public Insets getInsets() {
				return new Insets(-3, 0, 0, 0);
			}
		};
		this.checkBoxPanel.add(checkBox);
		this.checkBoxPanel.setBackground(UIConstants.WHITE);
		this.checkBoxPanel.setBorder(BorderFactory.createLineBorder(this.cellBorderColor));
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		switch (column) {
			case 0:
				return getExpandButton(table, value, isSelected, hasFocus, row, column);
			case 1:
				return getSelectButton(table, value, isSelected, hasFocus, row, column);
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
				return getStringLabel(table, value, isSelected, hasFocus, row, column);
			case 7:
				return getAddRemoveButton(table, value, isSelected, hasFocus, row, column);
			case 8:
				return getStringLabel(table, value, isSelected, hasFocus, row, column);
			default:
				return null;
		}

	}

	/**
	 * Maps a RowExpansionState to "+" for collapsed or "-" for expanded, each with its own
	 * foreground color; DO_NOTHING, null or any other type leaves the text blank. Every call sets
	 * centering, the white smoke background, opacity, font and a full one-pixel border again.
	 */
	public Component getExpandButton(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

		// set button text based on value
		if (value != null && value instanceof PecUserFormControl.RowExpansionState) {
			PecUserFormControl.RowExpansionState state = (PecUserFormControl.RowExpansionState) value;
			switch (state) {
				case COLLAPSED: {
					this.setText("+");
					this.setForeground(UIConstants.TABLE_ROW_EXPAND_BUTTON_FOREGROUND);
					break;
				}
				case EXPANDED: {
					this.setText("-");
					this.setForeground(UIConstants.TABLE_ROW_COLLAPSE_BUTTON_FOREGROUND);
					break;
				}
				case DO_NOTHING:
				default:
					this.setText("");
					break;
			}
		} else {
			this.setText("");
		}
		this.setHorizontalAlignment(SwingConstants.CENTER);
		this.setBackground(UIConstants.WHITE_SMOKE);
		this.setOpaque(true);
		this.setFont(UIConstants.TABLE_ROW_EXPAND_BUTTON_FONT);
		this.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, this.cellBorderColor));

		return this;

	}

	/**
	 * Returns the checkbox panel rather than the label. The panel is gainsboro for rows the model
	 * reports as non-PLX and white for PLX rows, and the box is ticked only for a Boolean true.
	 */
	public Component getSelectButton(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		if (table.getModel() instanceof ErrorMonitorTableModel) {
			ErrorMonitorTableModel model = (ErrorMonitorTableModel) table.getModel();
			if (!model.isPlxRow(row)) {
				this.checkBoxPanel.setBackground(UIConstants.GAINSBORO);
			} else {
				this.checkBoxPanel.setBackground(UIConstants.WHITE);
			}
		}
		if (value != null && value instanceof Boolean) {
			this.checkBox.setSelected((boolean) value);
		} else {
			this.checkBox.setSelected(false);
		}
		return this.checkBoxPanel;
	}

	/**
	 * The text is "" + value, so a null value shows as null.
	 */
	private Component getStringLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		this.setText("" + value);
		if (table.getModel() instanceof ErrorMonitorTableModel) {
			ErrorMonitorTableModel model = (ErrorMonitorTableModel) table.getModel();
			// In error rows, columns 4 to 6 share a severity background: salmon for a new critical
			// error, peach puff for a critical one, white smoke otherwise. Columns 2, 3 and 8 fall
			// to the default case, which always uses white smoke.
			if (model.isErrorRow(row)) {
				if (model.isNewCriticalError(row)) {
					this.setBackground(UIConstants.SALMON);
				} else if (model.isCriticalError(row)) {
					this.setBackground(UIConstants.PEACH_PUFF);
				} else {
					this.setBackground(UIConstants.WHITE_SMOKE);
				}
				this.setOpaque(true);
				this.setHorizontalAlignment(SwingConstants.CENTER);
				// The borders leave out the edges the three cells share. Example: column 5 draws
				// only top and bottom, column 4 adds the left edge and column 6 the right, so
				// columns 4 to 6 read as one band.
				switch (column) {
					case 4:
						this.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 0, this.cellBorderColor));
						break;
					case 5:
						this.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, this.cellBorderColor));
						break;
					case 6:
						this.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 1, this.cellBorderColor));
						break;
					default:
						this.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, this.cellBorderColor));
						this.setBackground(UIConstants.WHITE_SMOKE);
						break;
				}

			} else {
				// Non-error rows are non-opaque and leading-aligned, so the label paints no
				// background of its own.
				this.setHorizontalAlignment(SwingConstants.LEADING);
				this.setOpaque(false);
				this.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, this.cellBorderColor));
			}
		}
		this.setFont(UIConstants.ERROR_TABLE_FONT);
		return this;
	}

	/**
	 * Only PLX rows that are not error rows get the "Add/Remove" button look, on the add-button
	 * background. Error rows, PLX or not, are blank on white smoke. Non-PLX rows without an error
	 * are blank and non-opaque.
	 */
	private Component getAddRemoveButton(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		if (table.getModel() instanceof ErrorMonitorTableModel) {
			ErrorMonitorTableModel model = (ErrorMonitorTableModel) table.getModel();
			if (model.isPlxRow(row)) {
				if (!model.isErrorRow(row)) {
					this.setText("Add/Remove");
					this.setOpaque(true);
					this.setHorizontalAlignment(SwingConstants.CENTER);
					this.setFont(UIConstants.ERROR_TABLE_FONT);
					CompoundBorder cb = new CompoundBorder(BorderFactory.createLineBorder(UIConstants.TABLE_ADD_BUTTON_OUTER_BORDER_COLOR), BorderFactory.createLineBorder(UIConstants.TABLE_ADD_BUTTON_INNER_BORDER_COLOR));
					// The cell's matte border wraps the button's double outline, so the cell
					// outline is drawn outside it.
					CompoundBorder innerCellBorder = new CompoundBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, this.cellBorderColor), cb);
					this.setBorder(innerCellBorder);
					this.setBackground(UIConstants.TABLE_ADD_BUTTON_BACKGROUND);
				} else {
					this.setText("");
					this.setBackground(UIConstants.WHITE_SMOKE);
					this.setOpaque(true);
					this.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, this.cellBorderColor));
				}
			} else {
				this.setText("");
				if (!model.isErrorRow(row)) {
					this.setOpaque(false);
					this.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, this.cellBorderColor));
				} else {
					this.setBackground(UIConstants.WHITE_SMOKE);
					this.setOpaque(true);
					this.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, this.cellBorderColor));
				}
			}
		}
		this.setFont(UIConstants.ERROR_TABLE_FONT);
		return this;
	}

}
