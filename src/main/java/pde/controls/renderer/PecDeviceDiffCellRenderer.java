/*
 * Renders cells of a device-diff table. The background follows selection and column parity, the
 * foreground depends on the column, and the text comes from the cell value. All of this happens
 * only when the model is a PecDeviceDiffTableModel; for any other model the shared label keeps the
 * text and colours from its previous call.
 */
package pde.controls.renderer;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import pde.UIConstants;
import pde.controls.model.PecDeviceDiffTableModel;
import pde.utilities.MMapAddress;

/**
 * A custom table cell renderer for {@link javax.swing.JTable} objects
 */
public class PecDeviceDiffCellRenderer extends DefaultTableCellRenderer {
    
    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
	
	TableModel model = table.getModel();
	if (model instanceof PecDeviceDiffTableModel) {

	    if (isSelected) {
		setBackground(UIConstants.EEPROM_EDITOR_TABLE_SELECTION_BACKGROUND);
	    } else {
		// Unselected odd columns (1, 3, 5…) get the normal background and even columns get white,
		// which stripes the columns.
		if (column % 2 != 0) {
		    setBackground(UIConstants.MMAP_EDITOR_TABLE_NORMAL_BACKGROUND);
		} else {
		    setBackground(UIConstants.WHITE);
		}
	    }
	    
	    // The foreground is reset to black for every other column because this single label
	    // otherwise keeps its last colour.
	    if (column == 5) {
		setForeground(UIConstants.RED);
	    } else if (column == 6) {
		setForeground(UIConstants.BLUE);
	    } else {
		setForeground(UIConstants.BLACK);
	    }

	    // column 2 holds the memory map address
	    if (column == 2) {
		// Column 2 must hold an MMapAddress; a null or non-register address shows as an empty
		// cell.
		MMapAddress addr = ((MMapAddress) value);
		if (addr != null && addr.isRegisterAddress()) {
		    setText(addr.getMMapAddressString());
		} else {
		    setText("");
		}
	    } else {
		// Every other column must hold a String, or the cast throws ClassCastException.
		String registerValue = (String) value;
		setText("" + registerValue);
	    }
	}
	
	return this;
    } 
}
