package pde.controls.renderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import pde.UIConstants;
import pde.controls.model.PecVarAddrMmapEditorTableModel;

/**
 * A custom table cell renderer for {@link javax.swing.JTable} objects that
 * renders buttons labelled with the cell value. Empty cells fall back to a
 * default renderer.
 */
@SuppressWarnings("serial")
public class ReadWriteButtonTableCellRenderer extends JButton implements TableCellRenderer {
	
	// used for cells without a button
	private DefaultTableCellRenderer defaultRenderer = new DefaultTableCellRenderer();

	/**
	 * Class constructor - just sets up the button
	 */
	public ReadWriteButtonTableCellRenderer() {
		reset();
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// The shared button is reset on every call so that text and background from the previous
		// cell do not carry over.
		reset();
		
		// Map-editor tables always show the button greyed out.
		if (table.getModel() instanceof PecVarAddrMmapEditorTableModel) {
			setBackground(UIConstants.LIGHT_GRAY);
			setForeground(UIConstants.DIM_GRAY);
		} 
		
		// The value must be a non-null String; an empty string falls back to the plain renderer.
		if (!((String)value).equals("")) {
			setText((String)value);
			return this;
		}
		
		return defaultRenderer;
	}
	
	/**
	 * Reset the render to default values
	 */
	public void reset() {
		setText("Rd");
		setHorizontalTextPosition(SwingConstants.CENTER);
		setFont(UIConstants.TABLE_CLEAN_FONT);
		CompoundBorder border = new CompoundBorder(BorderFactory.createLineBorder(UIConstants.WHITE),
				BorderFactory.createLineBorder(new Color(70, 130, 180)));
		setBorder(border);
		setBackground(UIConstants.TABLE_READ_BUTTON_BACKGROUND);
	}
	
}
