/*
 * Renders a cell as a left-aligned panel holding one label. Text starting with an HTML tag is
 * colored as a link and other text as plain, and disabled rows of the variable address map editor
 * are grayed unless selected.
 */
package pde.controls.renderer;

import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import pde.UIConstants;
import pde.controls.model.PecVarAddrMmapEditorTableModel;

public class URLTableCellRenderer extends JPanel implements TableCellRenderer {
	private static final long serialVersionUID = 8597347701953077711L;
	private JLabel textLabel = new JLabel();

	public URLTableCellRenderer() {
		super();
		
		((FlowLayout)this.getLayout()).setAlignment(FlowLayout.LEFT);		
		textLabel.setFont(UIConstants.TABLE_URL_FONT);
		add(textLabel);
    }

    
    @Override
	public Component getTableCellRendererComponent(final JTable table, final Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
        
    	if (isSelected ) {
            setBackground(UIConstants.EEPROM_EDITOR_TABLE_SELECTION_BACKGROUND);
        }
        else {
        	setBackground(UIConstants.WHITE);
        }
        String text = (String)value;
        // Leading whitespace and case are ignored, so "  <HTML>..." counts as HTML; null goes to
        // the plain-text branch.
        if (text != null && text.trim().toLowerCase().startsWith("<html>")) { 
        	showURL((String)value);
        }
    	else {
    		showPlainText( text);
    	}
        if(table.getModel() instanceof PecVarAddrMmapEditorTableModel){
    		// Current row
    		PecVarAddrMmapEditorTableModel tableModel = (PecVarAddrMmapEditorTableModel)table.getModel();
    		// This runs after the selection colors, so a disabled, unselected row ends up gray. It
    		// sets the panel's foreground, while the label keeps the text color chosen above.
    		if(tableModel.getRow(row).isDisabled() && !isSelected)
    		{
    			setBackground(UIConstants.LIGHT_GRAY);
    			setForeground(UIConstants.DIM_GRAY);
    		}
    			
    	}
		
        return this;
    }


	private void showURL(final String url) {
		textLabel.setText( url);
		textLabel.setForeground(UIConstants.TABLE_URL_FOREGROUND);
	}

	private void showPlainText(final String text) {
		textLabel.setText( text);
		textLabel.setForeground( UIConstants.TABLE_CLEAN_FOREGROUND);
	}
}
