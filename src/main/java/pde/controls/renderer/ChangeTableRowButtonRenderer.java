/*
 * Draws a table cell as a white button with an up or down arrow icon, chosen once in the
 * constructor from the upward flag and loaded from the classpath under IconList/Actions. For each
 * cell, a null value yields null, and any other value returns the same shared button with a white
 * background, selected or not.
 */
package pde.controls.renderer;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

import pde.UIConstants;

public class ChangeTableRowButtonRenderer extends JButton implements TableCellRenderer {

	private static final long	serialVersionUID	= 6629043623239251804L;

	/**
	 * Only the constructor reads this flag, so changing it later does not swap the icon.
	 */
	public boolean upwardDirection = true;

	public ChangeTableRowButtonRenderer(boolean upward) {
		super();
		this.setHorizontalTextPosition(SwingConstants.CENTER);
		this.setBackground(UIConstants.WHITE);
		upwardDirection = upward;
		if (upwardDirection) {
			ImageIcon img = new ImageIcon(ClassLoader.getSystemResource("IconList/Actions/up.png"));
			this.setIcon(img);
		} else {
			ImageIcon img = new ImageIcon(ClassLoader.getSystemResource("IconList/Actions/down.png"));
			this.setIcon(img);
		}
		this.setBorder(BorderFactory.createLineBorder(UIConstants.BLACK));
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		if (value != null) {
			if (isSelected) {
				this.setBackground(UIConstants.WHITE);
			} else {
				this.setBackground(UIConstants.WHITE);
			}
		} else {
			return null;
		}
		return this;
	}
}
