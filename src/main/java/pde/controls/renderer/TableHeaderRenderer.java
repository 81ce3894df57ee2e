/*
 * Renders column headers as a centered, etched label. A "Rem All" heading becomes a styled button,
 * and a "Select All" heading over an EEPROM editor table becomes a checkbox showing whether every
 * row is selected. Other headings reuse the one label, with some text wrapped to two lines through
 * HTML.
 */
package pde.controls.renderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.table.TableCellRenderer;

import pde.UIConstants;
import pde.controls.model.PecEepromEditorTableModel;

/**
 * This class provide a common implementation to render the table header row
 */
public class TableHeaderRenderer extends JLabel implements TableCellRenderer{

	public TableHeaderRenderer() {
		 super();
	     this.setText("");
	     this.setHorizontalAlignment(SwingConstants.CENTER);
	     this.setFont(UIConstants.TABLE_HEADER_FONT);
	     this.setBorder(BorderFactory.createEtchedBorder());
	     // Sets a preferred header height of 32 pixels, enough for the two-line HTML headings
	     // below.
	     this.setPreferredSize(new java.awt.Dimension(2, 32));
	}

	@Override
	public Component getTableCellRendererComponent(final JTable table, final Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
	    
		String heading = (String)value;
		if (heading.equals("Rem All")) {
			return getRemoveAllButton();
		}
		
		if (heading.equals("Select All")) {
			// With any other model, a "Select All" heading falls through and is shown as plain
			// label text.
			if (table.getModel() instanceof PecEepromEditorTableModel) {
				return getSelectAllButton(((PecEepromEditorTableModel)table.getModel()).areAllRowsSelected());
			}
		}
		
		if (heading.equals("Station Register")) {
			setText("<html>Station<br>Register</html>");
		} 
		else if (heading.equals("")) {
			// An empty heading still gets a two-line blank, so it takes up two lines like the
			// split heading above.
			setText("<html> <br> </html>");
		} 
		else {
			setText(heading);
		}
		// Other headings show their own text.
		return this;
	}

	/**
	 * A new panel and checkbox are built on each call. The checkbox only mirrors the model state
	 * and uses the table header's standard cell border.
	 */
	private Component getSelectAllButton(final boolean areAllRowsSelected) {
		JPanel btnPanel = new JPanel();
		
		JCheckBox chkBox = new JCheckBox("", areAllRowsSelected);
		btnPanel.add(chkBox);
		btnPanel.setBorder(UIManager.getBorder("TableHeader.cellBorder"));
		
		return btnPanel;
	}

	private JButton getRemoveAllButton() {
		JButton removeButton = new JButton("Rem All");
		removeButton.setHorizontalTextPosition(SwingConstants.CENTER);
		removeButton.setFont(UIConstants.TABLE_HEADER_FONT);
		CompoundBorder border = new CompoundBorder(
				BorderFactory.createLineBorder(this.getBackground()),
				BorderFactory.createLineBorder(new Color(70,130,180))); // SteelBlue (70,130,180)
		removeButton.setBorder(border);
		removeButton.setBackground(new Color(240, 255, 255));
		return removeButton;
	}
}
