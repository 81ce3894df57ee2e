/*
 * Renders an expand/collapse marker cell as an opaque, centered label: COLLAPSED shows "+",
 * EXPANDED shows "-", and anything else shows nothing. The background is the configurable renderer
 * color. Rows that a PecVarAddrMmapEditorTableModel reports as disabled are drawn light gray
 * instead.
 */
package pde.controls.renderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

import pde.UIConstants;
import pde.controls.PecUserFormControl;
import pde.controls.model.PecVarAddrMmapEditorTableModel;

public class ExpandButtonTableCellRenderer extends JLabel implements TableCellRenderer {

	private static final long	serialVersionUID	= -8932988958843239443L;

	public ExpandButtonTableCellRenderer() {
		this(UIConstants.WHITE);
	}

	public ExpandButtonTableCellRenderer(Color backgroundColor) {
		super();
		this.setFont(UIConstants.TABLE_ROW_EXPAND_BUTTON_FONT);
		this.setHorizontalAlignment(SwingConstants.CENTER);
		// The border is drawn in the background color, so against that background it adds padding
		// without a visible line.
		this.setBorder(BorderFactory.createLineBorder(backgroundColor));
		this.setText("");
		// Field initializers run before this constructor body, so the default WHITE declared at
		// the bottom does not overwrite the color set here.
		setRendererBackgroundColor(backgroundColor);
		this.setOpaque(true);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		if (value != null && value instanceof PecUserFormControl.RowExpansionState) {
			this.state = (PecUserFormControl.RowExpansionState) value;
			switch (this.state) {
				case COLLAPSED: {
					this.setExpandable();
					break;
				}
				case EXPANDED: {
					this.setCollapsable();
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

		// This is used to override BGColor while sub row is disabled
		if (table.getModel() instanceof PecVarAddrMmapEditorTableModel) {
			PecVarAddrMmapEditorTableModel tableModel = (PecVarAddrMmapEditorTableModel) (table.getModel());
			// The background is set again on every call, so a row's gray reverts to the stored
			// color once the row is no longer disabled.
			if (tableModel.getRow(row).isDisabled()) {
				this.setBackground(UIConstants.LIGHT_GRAY);
			} else {
				this.setBackground(backGroundColor);
			}
		}
		else {
			this.setBackground(backGroundColor);
		}

		return this;
	}

	private void setExpandable() {
		this.setText("+");
		this.setForeground(UIConstants.TABLE_ROW_EXPAND_BUTTON_FOREGROUND);
	}

	private void setCollapsable() {
		this.setText("-");
		this.setForeground(UIConstants.TABLE_ROW_COLLAPSE_BUTTON_FOREGROUND);
	}

	/**
	 * Updates both the stored color used by every later render and the current background.
	 */
	public void setRendererBackgroundColor(Color bgColor) {
		backGroundColor = bgColor;
		this.setBackground(bgColor);
	}

	public Color getRendererBackgroundColor() {
		return backGroundColor;
	}

	private Color							backGroundColor		= UIConstants.WHITE;
	private PecUserFormControl.RowExpansionState	state							= PecUserFormControl.RowExpansionState.DO_NOTHING;
}
