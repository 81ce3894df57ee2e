/*
 * Renders MMapAddress cells as centered, opaque labels, choosing a styling method by the table
 * model's type. EEPROM and register selector tables share one method; the variable-address memory
 * map, device editor and SBR SoC tables each have their own. Each method shows the address string
 * only for a non-null register address and leaves the text blank otherwise. For any other model
 * type, the label is returned with whatever state the previous call left.
 */
package pde.controls.renderer;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

import pde.UIConstants;
import pde.controls.model.PecDeviceEditorTableModel;
import pde.controls.model.PecEepromEditorTableModel;
import pde.controls.model.PecRegSelectorTableModel;
import pde.controls.model.PecVarAddrMmapEditorTableModel;
import pde.controls.model.atlas.PecAtlasSbrSocTableModel;
import pde.utilities.MMapAddress;

public class MMapAddressTableCellRenderer extends JLabel implements TableCellRenderer {

	public MMapAddressTableCellRenderer() {
		super();
		this.setText("");
		this.setFont(UIConstants.TABLE_CLEAN_FONT);
		this.setHorizontalAlignment(SwingConstants.CENTER);
		this.setBorder(null);
		this.setOpaque(true);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		// The checks are separate ifs, not else-ifs, so a model matching more than one type is
		// styled by each matching method in turn, and the last one wins.
		if (table.getModel() instanceof PecEepromEditorTableModel
				|| table.getModel() instanceof PecRegSelectorTableModel

		) {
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

	private void setRendererForEepromEditorTable(Object value, boolean isSelected) {
		if (isSelected) {
			this.setBackground(UIConstants.EEPROM_EDITOR_TABLE_SELECTION_BACKGROUND);
		} else {
			this.setBackground(UIConstants.WHITE);
		}
		// The cast requires the cell value to be an MMapAddress or null.
		MMapAddress addr = (MMapAddress) value;
		if (addr != null && addr.isRegisterAddress()) {
			setText(addr.getMMapAddressString());
		} else {
			this.setText("");
		}
	}

	private void setRendererForVarAddrMmapEditorTable(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		PecVarAddrMmapEditorTableModel tableModel = (PecVarAddrMmapEditorTableModel) (table.getModel());
		// The selection color takes priority over the disabled gray background, but disabled rows
		// keep the dim gray text even while selected.
		if (isSelected) {
			this.setBackground(UIConstants.MMAP_EDITOR_TABLE_SELECTION_BACKGROUND);
		} else if (tableModel.getRow(row).isDisabled()) {
			this.setBackground(UIConstants.LIGHT_GRAY);
		} else {
			this.setBackground(UIConstants.MMAP_EDITOR_TABLE_NORMAL_BACKGROUND);
		}
		// Disabled rows have gray foreground color
		if (tableModel.getRow(row).isDisabled()) {
			this.setForeground(UIConstants.DIM_GRAY);
		} else {
			this.setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);
		}
		MMapAddress addr = (MMapAddress) value;
		if (addr != null && addr.isRegisterAddress()) {
			setText(addr.getMMapAddressString());
		} else {
			this.setText("");
		}
	}

	/**
	 * Device editor and SBR SoC tables both use the memory map editor's selection and normal
	 * backgrounds, with no handling for disabled rows.
	 */
	private void setRendererForPecDeviceEditorTable(Object value, boolean isSelected) {
		if (isSelected) {
			this.setBackground(UIConstants.MMAP_EDITOR_TABLE_SELECTION_BACKGROUND);
		} else {
			this.setBackground(UIConstants.MMAP_EDITOR_TABLE_NORMAL_BACKGROUND);
		}
		MMapAddress addr = (MMapAddress) value;
		if (addr != null && addr.isRegisterAddress()) {
			setText(addr.getMMapAddressString());
		} else {
			this.setText("");
		}
	}

	private void setRendererForPecAtlasSbrEditor(Object value, boolean isSelected) {
		if (isSelected) {
			this.setBackground(UIConstants.MMAP_EDITOR_TABLE_SELECTION_BACKGROUND);
		} else {
			this.setBackground(UIConstants.MMAP_EDITOR_TABLE_NORMAL_BACKGROUND);
		}
		MMapAddress addr = (MMapAddress) value;
		if (addr != null && addr.isRegisterAddress()) {
			setText(addr.getMMapAddressString());
		} else {
			this.setText("");
		}
	}

}
