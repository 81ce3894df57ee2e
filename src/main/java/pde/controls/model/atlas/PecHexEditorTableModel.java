/*
 * Shows a byte array as a hex dump with 16 bytes per row across 20 columns: an offset label, then
 * four groups of four byte cells, with blank spacer columns at 5, 10 and 15. getMemOffset turns a
 * table cell into an index in the data array, and reading, writing, coloring, row export and
 * flagged-offset listing all go through it. getRowCount reports zero rows until setData supplies
 * an array. Edits are written into that same array, and the edited cell is recorded in
 * flaggedOffsets with isDirty set, until clearFlaggedOffsets resets both.
 */
package pde.controls.model.atlas;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.table.AbstractTableModel;

import pde.UIConstants;

	public class PecHexEditorTableModel extends AbstractTableModel {
		private static final long			serialVersionUID	= 6505458533425433907L;
		private byte[] 						data;
		private	int 						startOffset;
		private boolean						isTableEditable 	= true;
		/**
		 * Keys are table rows and values are table column indices, not byte offsets;
		 * getFlaggedOffsetList converts them with getMemOffset.
		 */
		private TreeMap<Integer, TreeSet<Integer>> flaggedOffsets = new TreeMap<Integer, TreeSet<Integer>>(); // row , columns
		private boolean						isDirty				= false;
		/**
		 * Each value holds a start and an exclusive end byte offset for its color.
		 */
		private HashMap<Color, Integer[]>	colorMap;
		
		@Override
		public int getRowCount() {
			// Rounds up so a partial last row is shown, e.g. 20 bytes give 2 rows, the second
			// holding 4 bytes.
			Double numRows = 0.0d;
			if (data != null)
				numRows = Math.ceil(data.length / 16.0);
			return numRows.intValue();
		}

		@Override
		public int getColumnCount() {
			return 20;
		}
		

		public String getColumnName(int col) {
			String value = null;
			switch (col) {
				case 0: value = "Offset"; break;
				case 1: case 2: case 3:case 4: value = String.format("%02X", (col - 1)); break;
				case 6: case 7: case 8:case 9: value = String.format("%02X", (col - 2)); break;
				case 11: case 12: case 13:case 14: value = String.format("%02X", (col - 3)); break;
				case 16: case 17: case 18:case 19: value = String.format("%02X", (col - 4)); break;
				default: value = ""; // valuesPerRow spacer columns
			}
			return value;
		}

		public boolean isCellEditable(int row, int col) {
			switch (col) {
				case 0: // offset
				case 5: case 10: case 15: // valuesPerRow spacer columns
					return false;
				default:
					return true;
			}
		}
		
		public void setTableEditable(boolean isEditable) {
			this.isTableEditable = isEditable;
		}

		public Object getValueAt(int row, int col) {
			String value = null;
			switch (col) {
				case 0: // offset
					int start = row * 16;
					// The label adds startOffset, but data indexing does not, e.g. startOffset
					// 0x100 and row 2 show " 0120 " while reading data[32] onward.
					value = String.format(" %04X ", start + this.startOffset);
					break;
				case 5: case 10: case 15: // valuesPerRow spacer columns
					value = ""; 
					break;
				default:
					int offset = this.getMemOffset(row, col);
					// Cells past the end of the data in the last row show as blank.
					if (offset < this.data.length)
						value = String.format("%02X ", this.data[offset]);
					else
						value = "";
					break;
			}
			return value;
		}

		public void setValueAt(Object aValue, int row, int col) {
			// Only this flag blocks writes; isCellEditable does not read it, so an edit can open
			// and then be dropped here.
			if (!this.isTableEditable)
				return;
			
			switch (col) {
				case 0: // offset
				case 5: case 10: case 15: // valuesPerRow spacer columns
					return;
				default:
					// cells past the end of the data in the last row are blank
					if (getMemOffset(row, col) >= this.data.length)
						return;
					String oldValue = (String) this.getValueAt(row, col);
					// The input is parsed as hex and only the low byte is kept, so "1FF" stores
					// 0xFF. A cleared cell, or one that is not hex, keeps its byte.
					int byteVal;
					try {
						byteVal = Integer.parseInt((String) aValue, 16);
					} catch (NumberFormatException e) {
						return;
					}
					this.data[getMemOffset(row, col)] = (byte) (byteVal & 0xFF);
					// The display string is upper case with two digits, so typing "ff" over "FF"
					// flags the cell even though the byte is unchanged.
					if (!aValue.equals(oldValue.trim())) {
						this.flagOffset(row,col);
						this.isDirty = true;
					}
					break;
			}
		}
		

		public Color getBackground(int row, int col) {
			int offset = getMemOffset(row, col);
			
			switch (col) {
				case 0: // offset
					return UIConstants.LIGHT_GRAY.darker();
				default:
					int start = 0, end = 0;
					if (colorMap != null)
						for (Color color : colorMap.keySet()) {
							start = colorMap.get(color)[0];
							end = colorMap.get(color)[1];
							// The HashMap has no fixed iteration order, so where ranges overlap
							// the color returned is not fixed.
							if (offset >= start && offset < end) {
								return color;
							}
						}
					return UIConstants.LIGHT_GRAY;
			}
		}
		
		public int getMemOffset(int row, int col) {
			int offset = -1;
			switch (col) {
				// Subtracting the number of columns to the left that are not byte cells gives the
				// byte position, e.g. row 2, column 7 gives 2*16 + 5 = 37.
				case 1: case 2: case 3: case 4:	col--; break;
				case 6: case 7: case 8: case 9: col -= 2; break;
				case 11: case 12: case 13:case 14: col -= 3; break;
				case 16: case 17: case 18:case 19: col -= 4; break;
				default: return -1;	// valuesPerRow spacer columns
				}
				offset = (row * 16) + col;
			return offset;
		}
		
		public void setData(int start, byte[] memImage) {
			this.startOffset = start;
			this.data = memImage;
			fireTableDataChanged();
		}
		
		public void setColorMap(HashMap<Color, Integer[]> map) {
			this.colorMap = map;
		}
		
		
		/**
		 * @param row
		 * @return the row's bytes, with a zero entry for each spacer column
		 */
		public byte [] getRowData(int row) {
			// Index 0 and each spacer column (col % 5 == 0) get a zero; at the end of the data the
			// array returns early with the remaining entries still zero.
			byte [] rowData = new byte [20];
			int i = 0; 
			for (int col = 0; col < 20; col ++) {
				if (col % 5 == 0) {
					rowData[i++] = 0x00;
				}
				else {
					int offset = getMemOffset(row, col);
					if (offset >= this.data.length) {
						return rowData;
					}
					rowData[i++] = this.data[offset]; 
				}
			}
			return rowData;
		}

		

		public boolean isFlaggedOffset(int row, int col) {
			if (this.flaggedOffsets.containsKey(row)) {
				return this.flaggedOffsets.get(row).contains(col);
			}
			return false;
		}
		
		public void clearFlaggedOffsets() {
			this.flaggedOffsets.clear();
			this.isDirty = false;
		}
		public void flagOffset(int row, int col) {
			if (this.flaggedOffsets.get(row) == null) {
				TreeSet<Integer> colNums = new TreeSet<Integer>();
				this.flaggedOffsets.put(row, colNums);
			}
			this.flaggedOffsets.get(row).add(col);
		}

		public ArrayList<Long> getFlaggedOffsetList() {
			ArrayList<Long> offsetList = new ArrayList<Long>();
			// TreeMap and TreeSet iterate in ascending order, so offsets come out sorted by row,
			// then by column, as indices into the data array.
			for	(Integer row : this.flaggedOffsets.keySet())
				for (Integer col : this.flaggedOffsets.get(row)) {
					long offset = getMemOffset(row, col);
					offsetList.add(offset);
				}
				
			return offsetList;
		}

		/**
		 * @return the isDirty
		 */
		public boolean isDirty() {
			return this.isDirty;
		}

		/**
		 * @return the data
		 */
		public byte[] getMemImage() {
			return this.data;
		}
	}
