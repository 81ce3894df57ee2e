/*
 * Renders centered text cells. In the device key table it grays rows whose vendor is listed and
 * whose top row is disabled, and it grays every row while the server is disconnected.
 */
package pde.controls.renderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import pde.UIConstants;
import pde.controls.PecDeviceKeyTableRow;
import pde.controls.model.PecDeviceKeyTableModel;
import pde.manager.PdeMgrFactory;
import pde.utilities.PdeCommons;

public class StringCellRenderer extends DefaultTableCellRenderer {
	private Color defaultBackground;
	
    public StringCellRenderer() {
        super();
        this.setHorizontalAlignment(SwingConstants.CENTER);
        this.defaultBackground = getBackground();
    }
    
    @Override
	public Component getTableCellRendererComponent(final JTable table, final Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		
    	if(table.getModel() instanceof PecDeviceKeyTableModel){
    		// Current row
    		PecDeviceKeyTableModel keyTableModel = (PecDeviceKeyTableModel)table.getModel();
    		PecDeviceKeyTableRow tableRow = keyTableModel.getRow(row);
    		
    		// Vendor text is hex, e.g. "1A" gives 26.
    		int vendorId = Integer.parseInt(tableRow.getVendor(), 16);
    		// Parsed as (listed vendor and disabled top row) or disconnected.
    		if (PdeCommons.BROADCOM_VENDOR_IDS.contains(vendorId) && tableRow.getTopRow().isDisabled() || !PdeMgrFactory.getInstance().getServerMonitor().isConnectedToServer()) 
    			setBackground(UIConstants.LIGHT_GRAY);
    		else
    			setBackground(defaultBackground);
    	}
    	else{
    		setBackground(defaultBackground); 
    	}
    	
		// DefaultTableCellRenderer.setBackground stores the color as the unselected background, so
		// it must be set before this call. This call then applies it to unselected cells.
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		
		return this;
	}
}
