/*
 * Renders range-value cells as a borderless, centred text field whose styling depends on the table
 * model's type. EEPROM-editor and register-selector models use the EEPROM selection colours. The
 * variable-address memory-map model also greys out disabled rows. Device-editor and Atlas SBR SOC
 * models use the memory-map editor colours. Each helper sets the background and the text, but only
 * the memory-map path sets the foreground, so the other paths keep the foreground from the
 * constructor.
 */
package pde.controls.renderer;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

import pde.UIConstants;
import pde.controls.model.PecDeviceEditorTableModel;
import pde.controls.model.PecEepromEditorTableModel;
import pde.controls.model.PecRegSelectorTableModel;
import pde.controls.model.PecVarAddrMmapEditorTableModel;
import pde.controls.model.atlas.PecAtlasSbrSocTableModel;

public class RangeValueTableCellRenderer  extends JTextField implements TableCellRenderer {

	private static final long serialVersionUID = -8480762042895175855L;

	public RangeValueTableCellRenderer() {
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

		// The model checks are separate ifs rather than an else chain. A model matching none of
		// them leaves the component exactly as the previous call left it, text included.
		if (table.getModel() instanceof PecEepromEditorTableModel ||
				table.getModel() instanceof PecRegSelectorTableModel) {

			setRendererForEepromEditorTable(value, isSelected);
		}

		if (table.getModel() instanceof PecVarAddrMmapEditorTableModel) {
			setRendererForVarAddrMmapEditorTable(table, value, isSelected, hasFocus, row, column);
		}

		if (table.getModel() instanceof PecDeviceEditorTableModel) {
			setRendererForPecDeviceEditorTable(value, isSelected);
		}

		if (table.getModel() instanceof PecAtlasSbrSocTableModel) {
			setRendererForPecAtlasSbrEditor(value, isSelected);
		}

		return this;
	}

	/**
	 * Set the renderer for when the table is a {@link pde.controls.model.PecEepromEditorTableModel}
	 * 
	 * @param value 	The object value stored in the table cell
	 * @param isSelected flag indicating whether the row is selected in the table or not
	 */
	private void setRendererForEepromEditorTable(Object value, boolean isSelected) {
		if (isSelected) {
			setBackground(UIConstants.EEPROM_EDITOR_TABLE_SELECTION_BACKGROUND);
		} else {
			setBackground(UIConstants.TABLE_ROW_INDEX_BACKGROUND);
		}

		// The value must be a String. Concatenating it with an empty string shows a null value as
		// the text "null" instead of throwing.
		String registerValue = (String)value;
		setText("" + registerValue);
	}

	/**
	 * Device-editor cells use the memory-map editor's selection and normal backgrounds, with the
	 * same String requirement and null handling as the EEPROM path.
	 */
	private void setRendererForPecDeviceEditorTable(Object value, boolean isSelected) {
		if (isSelected) {
			setBackground(UIConstants.MMAP_EDITOR_TABLE_SELECTION_BACKGROUND);
		} else {
			setBackground(UIConstants.MMAP_EDITOR_TABLE_NORMAL_BACKGROUND);
		}

		String registerValue = (String)value;
		setText("" + registerValue);
	}

	private void setRendererForVarAddrMmapEditorTable(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

		// The selection background is set first so that the disabled check below can override it,
		// but only for unselected rows.
		if (isSelected) {
			setBackground(UIConstants.MMAP_EDITOR_TABLE_SELECTION_BACKGROUND);
		} else {
			setBackground(UIConstants.MMAP_EDITOR_TABLE_NORMAL_BACKGROUND);
		}

		// disabled rows are greyed out unless selected
		if (table.getModel() instanceof PecVarAddrMmapEditorTableModel) {
			PecVarAddrMmapEditorTableModel tableModel = (PecVarAddrMmapEditorTableModel)table.getModel();
			// Enabled or selected rows reset the foreground to the clean colour.
			if (tableModel.getRow(row).isDisabled() && !isSelected) {
				setBackground(UIConstants.LIGHT_GRAY);
				setForeground(UIConstants.DIM_GRAY);
			} else {
				setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);
			}
		} else {
			setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);
		}

		// The value is cast to String here, so this model must supply String values.
		String registerValue = (String)value;
		setText("" + registerValue);

	}

	/**
	 * Atlas SBR SOC cells use toString, so the values need not be Strings but must be non-null.
	 */
	private void setRendererForPecAtlasSbrEditor(Object value, boolean isSelected) {

		if (isSelected) {
			setBackground(UIConstants.MMAP_EDITOR_TABLE_SELECTION_BACKGROUND);
		} else {
			setBackground(UIConstants.MMAP_EDITOR_TABLE_NORMAL_BACKGROUND);
		}

		setText(value.toString());
	}
}
