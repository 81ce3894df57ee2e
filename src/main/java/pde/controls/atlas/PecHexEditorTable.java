package pde.controls.atlas;

import java.awt.Color;
import java.util.HashMap;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;

import pde.UIConstants;
import pde.controls.PecNumericTextField;
import pde.controls.editor.HexViewTableCellEditor;
import pde.controls.model.atlas.PecHexEditorTableModel;
import pde.controls.renderer.HexViewTableCellRenderer;

/**
 * Hex editor table: 16 bytes per row over PecHexEditorTableModel, drawn by
 * HexViewTableCellRenderer and edited with HexViewTableCellEditor. Column 0 is the offset, columns
 * 5, 10 and 15 are spacers.
 *
 * Written for this build: the original class was not part of the source.
 */
public class PecHexEditorTable extends JTable {

	private static final long serialVersionUID = -2871934160153027431L;

	private PecHexEditorTableModel tableModel = new PecHexEditorTableModel();
	private boolean isTableEditable = true;

	public PecHexEditorTable() {
		super();
		// The model is set first because the columns sized below are created from it.
		setModel(tableModel);

		setDefaultRenderer(Object.class, new HexViewTableCellRenderer());
		setDefaultEditor(Object.class, new HexViewTableCellEditor(new PecNumericTextField(PecNumericTextField.NumberFormat.HEXADECIMAL)));

		// One cell is selected at a time (block selection selects its first byte).
		setCellSelectionEnabled(true);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The renderer uses view column indexes as model indexes, so columns stay in place.
		getTableHeader().setReorderingAllowed(false);
		getTableHeader().setFont(UIConstants.TABLE_HEADER_FONT);
		setFont(UIConstants.TABLE_CLEAN_FONT);
		setShowGrid(false);

		// Fixed column widths, so the preferred size is the width of the whole table.
		setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		for (int col = 0; col < getColumnModel().getColumnCount(); col++) {
			TableColumn column = getColumnModel().getColumn(col);
			// Example: with 20 columns, a row is 60 + 16 × 30 + 3 × 10 = 570 pixels wide.
			int width = 30;
			if (col == 0)
				width = 60;
			else if (col % 5 == 0)
				width = 10;
			column.setPreferredWidth(width);
			column.setResizable(false);
		}
	}

	/**
	 * Editing follows setTableEditable as well as the model's own rules.
	 */
	@Override
	public boolean isCellEditable(int row, int column) {
		// Both this flag and the model's flag must allow editing. setTableEditable sets both.
		return isTableEditable && super.isCellEditable(row, column);
	}

	public void setData(byte[] image) {
		setData(0, image);
	}

	/**
	 * @param startOffset offset shown for the first byte
	 * @param image the bytes; kept, not copied, so edits change this array
	 */
	public void setData(int startOffset, byte[] image) {
		tableModel.setData(startOffset, image);
	}

	/**
	 * @param map colour to [start, end) byte offsets
	 */
	public void setColorMap(HashMap<Color, Integer[]> map) {
		tableModel.setColorMap(map);
		// A colour map change fires no table model event, so the repaint is requested here.
		repaint();
	}

	public void setTableEditable(boolean isEditable) {
		this.isTableEditable = isEditable;
		tableModel.setTableEditable(isEditable);
	}

	public boolean isDirty() {
		return tableModel.isDirty();
	}

	public byte[] getMemImage() {
		return tableModel.getMemImage();
	}

	public void clearFlaggedOffsets() {
		tableModel.clearFlaggedOffsets();
		// Clearing the flags fires no model event either, so the table is repainted here.
		repaint();
	}
}
