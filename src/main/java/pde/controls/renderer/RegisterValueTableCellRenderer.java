package pde.controls.renderer;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import pde.UIConstants;
import pde.controls.PecNumericTextField;
import pde.controls.model.PecDeviceEditorTableModel;
import pde.controls.model.PecEepromEditorTableModel;
import pde.controls.model.PecRegSelectorTableModel;
import pde.controls.model.PecVarAddrMmapEditorTableModel;
import pde.controls.model.atlas.PecAtlasSbrIndexTableModel;
import pde.controls.model.atlas.PecAtlasSbrPswTableModel;
import pde.controls.model.atlas.PecAtlasSbrSocTableModel;

/**
 * A custom table cell renderer for {@link javax.swing.JTable} objects.  Extends
 * {@link PecNumericTextField} to reuse its number formatting.
 */
public class RegisterValueTableCellRenderer extends PecNumericTextField 
	implements TableCellRenderer {
	
	private static final long serialVersionUID = 2472493205831576042L;

	/**
	 * Class constructor
	 */
	public RegisterValueTableCellRenderer() {
	    setText("");
	    setFont(UIConstants.TABLE_CLEAN_FONT);
	    setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);
	    setBackground(UIConstants.TABLE_ROW_INDEX_BACKGROUND);
	    setHorizontalAlignment(SwingConstants.CENTER);
	    setBorder(null);
	    setOpaque(true);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		
		/* row -
		 * This transforms from the row number in the view (JTable) to
		 * the row number in the model (TableModel)
		 */
		row = table.convertRowIndexToModel(row);

		// These are independent ifs, so a model of several matching types is styled by each branch
		// in turn, and the last one wins.
		if (table.getModel() instanceof PecEepromEditorTableModel ||
			table.getModel() instanceof PecRegSelectorTableModel) {

			setRendererForEepromEditorTable(table.getModel(), value, row, isSelected);
		}

		if (table.getModel() instanceof PecVarAddrMmapEditorTableModel) {
		    setRendererForVarAddrMmapEditorTable(table.getModel(), value, row, isSelected);
		} 
		
		if (table.getModel() instanceof PecDeviceEditorTableModel) {
		    setRendererForPecDeviceEditorTable(table.getModel(), value, row, isSelected);
		} 
		
		if (table.getModel() instanceof PecAtlasSbrIndexTableModel) {
			// Cells that cannot be edited in the index table are drawn as disabled.
			setRendererForPecAtlasSbrEditor(value, isSelected, !table.getModel().isCellEditable(row, table.convertColumnIndexToModel(column)));
		} 

		if (table.getModel() instanceof PecAtlasSbrPswTableModel) {
			setRendererForPecAtlasSbrEditor(value, isSelected, false);
			
		} 
		
		if (table.getModel() instanceof PecAtlasSbrSocTableModel) {
			setRendererForPecAtlasSbrEditor(value, isSelected, false);
		}
		
		return this;
	}
	
	/**
	 * Set the renderer for when the table is a {@link pde.controls.model.PecEepromEditorTableModel}
	 * 
	 * @param model 	The {@link javax.swing.table.TableModel} instance
	 * @param value 	The object value stored in the table cell
	 * @param row		The table row
	 * @param isSelected flag indicating whether the row is selected in the table or not
	 */
	private void setRendererForEepromEditorTable(TableModel model, Object value, int row, boolean isSelected) {
		if (isSelected) {
			setBackground(UIConstants.EEPROM_EDITOR_TABLE_SELECTION_BACKGROUND);
		} else {
			setBackground(UIConstants.TABLE_ROW_INDEX_BACKGROUND);
		}
		// Register-selector rows skip this block, so they keep the font, colour and length from
		// the previously rendered cell.
		if (model instanceof PecEepromEditorTableModel) {
			PecEepromEditorTableModel editorModel = (PecEepromEditorTableModel)model;
			// Dirty outranks modified when a row is both.
			if (editorModel.getRow(row).isDirty()) {
				setFont(UIConstants.TABLE_DIRTY_FONT);
				setForeground(UIConstants.TABLE_DIRTY_FOREGROUND);
			} else if (editorModel.getRow(row).isModified()) {
				setFont(UIConstants.TABLE_MODIFIED_FONT);
				setForeground(UIConstants.TABLE_MODIFIED_FOREGROUND);
			} else {
				setFont(UIConstants.TABLE_CLEAN_FONT);
				setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);
			}

			// The width comes from each row, so rows of different widths can share this one
			// renderer.
			setMaxStringLength(editorModel.getRow(row).getNumHexCharacters());
		}
		
		// The value must be a String; null is shown as the text "null".
		String registerValue = (String)value;
		setText("" + registerValue);
	}	
	
	/**
	 * Set the renderer for when the table is a {@link PecVarAddrMmapEditorTableModel}
	 * 
	 * @param model 	The {@link javax.swing.table.TableModel} instance
	 * @param value 	The object value stored in the table cell
	 * @param row		The table row
	 * @param isSelected flag indicating whether the row is selected in the table or not
	 */
	private void setRendererForVarAddrMmapEditorTable(TableModel model, Object value, int row, boolean isSelected) {
		if (isSelected) {
			setBackground(UIConstants.MMAP_EDITOR_TABLE_SELECTION_BACKGROUND);
		} else {
			setBackground(UIConstants.MMAP_EDITOR_TABLE_NORMAL_BACKGROUND);
		}
		
		if (model instanceof PecVarAddrMmapEditorTableModel) {
			PecVarAddrMmapEditorTableModel editorModel = (PecVarAddrMmapEditorTableModel)model;
			// Disabled rows get grey backgrounds only when unselected, but dirty or modified rows
			// then replace the dim foreground with their own colour.
			if (editorModel instanceof PecVarAddrMmapEditorTableModel &&
				editorModel.getRow(row).isDisabled() && !isSelected) {
				
				setBackground(UIConstants.LIGHT_GRAY);
				setForeground(UIConstants.DIM_GRAY);
			} 
			
			if (editorModel.getRow(row).isDirty()) {
				setFont(UIConstants.TABLE_DIRTY_FONT);
				setForeground(UIConstants.TABLE_DIRTY_FOREGROUND);
			} else if (editorModel.getRow(row).isModified()) {
				setFont(UIConstants.TABLE_MODIFIED_FONT);
				setForeground(UIConstants.TABLE_MODIFIED_FOREGROUND);
			} else {
				setFont(UIConstants.TABLE_CLEAN_FONT);
				setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);
			}
			
			setMaxStringLength(editorModel.getRow(row).getNumHexCharacters());
		} 

		String registerValue = (String)value;
		// Here a null value gives an empty field instead of "null".
		setText(registerValue);
	}	
	
	/**
	 * Set the renderer for when the table is a {@link PecDeviceEditorTableModel}
	 * 
	 * @param model 	The {@link javax.swing.table.TableModel} instance
	 * @param value 	The object value stored in the table cell
	 * @param row		The table row
	 * @param isSelected flag indicating whether the row is selected in the table or not
	 */
	private void setRendererForPecDeviceEditorTable(TableModel model, Object value, int row, boolean isSelected) {
		if (isSelected) {
			setBackground(UIConstants.MMAP_EDITOR_TABLE_SELECTION_BACKGROUND);
		} else {
			setBackground(UIConstants.MMAP_EDITOR_TABLE_NORMAL_BACKGROUND);
		}
		
		if (model instanceof PecDeviceEditorTableModel) {
			PecDeviceEditorTableModel editorModel = (PecDeviceEditorTableModel)model;
			if (editorModel.getRow(row).isDirty()) {
				setFont(UIConstants.TABLE_DIRTY_FONT);
				setForeground(UIConstants.TABLE_DIRTY_FOREGROUND);
			} else if (editorModel.getRow(row).isModified()) {
				setFont(UIConstants.TABLE_MODIFIED_FONT);
				setForeground(UIConstants.TABLE_MODIFIED_FOREGROUND);
			} else {
				setFont(UIConstants.TABLE_CLEAN_FONT);
				setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);
			}
			
			setMaxStringLength(editorModel.getRow(row).getNumHexCharacters());
		} 

		String registerValue = (String)value;
		setText(registerValue);
	}	

	/**
	 * Set the renderer for when the table is one of the Atlas SBR index, PSW or SOC table models
	 * 
	 * @param value 	The object value stored in the table cell
	 * @param isSelected flag indicating whether the row is selected in the table or not
	 * @param isDisabled flag indicating whether the cell is shown as disabled
	 */
	private void setRendererForPecAtlasSbrEditor(Object value, boolean isSelected, boolean isDisabled) {
		
		// The format and the 8-character limit are set on every call and are never reset, so
		// tables drawn afterwards keep hexadecimal with 8 characters.
		setNumberFormat(NumberFormat.HEXADECIMAL);
		setMaxStringLength(8);

		if (isSelected) {
			setBackground(UIConstants.MMAP_EDITOR_TABLE_SELECTION_BACKGROUND);
		} else {
			setBackground(UIConstants.MMAP_EDITOR_TABLE_NORMAL_BACKGROUND);
		}
		
		setFont(UIConstants.TABLE_CLEAN_FONT);
		setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);
		
		// Long values are shown in hexadecimal
		if (value instanceof Long) {
			setLongValue((Long)value);
			
		} else {
			setText(value.toString());
		}
		// The disabled grey is applied last, so it overrides the selection colour as well.
		if (isDisabled) {
			setBackground(UIConstants.LIGHT_GRAY);
		}
	}
}
