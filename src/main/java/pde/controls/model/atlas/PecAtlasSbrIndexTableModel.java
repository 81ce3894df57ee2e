/*
 * Holds the SBR index table of one device family as one row per block, with offset and size kept
 * as hex strings and a block state beside them. setRegWalker must run before any edit or
 * write-back, because it supplies both the register walker and the device family that every other
 * method reads. updateGuiFromSbr reloads all rows from the walker, cell edits change the rows and
 * raise the dirty flag, and updateSbrFromGui writes every row back. recalculateSbrIndex writes a
 * packed layout straight into the walker and then reloads the table from it.
 */
package pde.controls.model.atlas;

import java.util.List;

import javax.swing.table.AbstractTableModel;

import pde.device.lib.PdeDevice;
import pde.device.lib.atlas.PdeSbrRegisterWalker;
import pde.device.lib.atlas.SBR_BLOCK_STATE;
import pde.device.lib.atlas.SBR_BLOCK_TYPE;

/**
 * Table Model presenting the SBR Index Table
 */
public class PecAtlasSbrIndexTableModel extends AbstractTableModel {

   private static final long serialVersionUID = -2728824205426656222L;

   /**
    * Column indexes follow the order of colNames, so the offset sits in column 1 and the size in
    * column 2.
    */
   public static final int BLOCK_NAME_COLUMN = 0;
   public static final int SIZE_COLUMN = 2;
   public static final int OFFSET_COLUMN = 1;
   public static final int STATE_COLUMN = 3;

   public static final int NUM_COLS = 4;

   private String[] colNames = { "Block", "Offset", "Size", "Status" };

   private List<SBR_BLOCK_TYPE> blocks;
   /**
    * Parallel arrays with one entry per element of blocks, where each offset and size is an
    * eight-digit hex string produced by longToString.
    */
   private String sizes[];
   private String offsets[];
   private SBR_BLOCK_STATE[] state;

   private PdeSbrRegisterWalker regWalker;

   /**
    * Stays null until setRegWalker copies the family from the walker's device.
    */
   PdeDevice.PdeDeviceFamily deviceFamily;

   private boolean isDirty = false;

   /**
    * Construct an instance of this model with the Atlas block layout.
    */
   public PecAtlasSbrIndexTableModel() {
      // These arrays are sized for the Atlas layout but hold only nulls until setRegWalker calls
      // updateGuiFromSbr, which replaces them for the real family.
      blocks = SBR_BLOCK_TYPE.getSbrIndexEntries(PdeDevice.PdeDeviceFamily.AtlasDeviceFamily);
      sizes = new String[blocks.size()];
      offsets = new String[blocks.size()];
      state = new SBR_BLOCK_STATE[blocks.size()];
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public int getColumnCount() {
      return NUM_COLS;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String getColumnName(int col) {
      return colNames[col];
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public int getRowCount() {
      return blocks.size();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public Class<?> getColumnClass(int col) {
      switch (col) {
         case BLOCK_NAME_COLUMN:
            return String.class;
         case SIZE_COLUMN:
         case OFFSET_COLUMN:
            return Long.class;
         case STATE_COLUMN:
            return SBR_BLOCK_STATE.class;

         default:
            return String.class;

      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isCellEditable(int row, int col) {
      // The last row is the terminating entry, so none of its columns can be edited.
      if (row == this.getRowCount() - 1) {
         return false;
      }

      switch (col) {

         case STATE_COLUMN:
            return row < this.getRowCount() - 1;

         default:
            return false;

      }

   }

   /**
    * {@inheritDoc}
    */
   @Override
   public Object getValueAt(int row, int col) {
      switch (col) {
         case BLOCK_NAME_COLUMN:
            return blocks.get(row).getDescription();
         case OFFSET_COLUMN:
            return offsets[row];
         case SIZE_COLUMN:
            return sizes[row];
         case STATE_COLUMN:
            return state[row];

         default:
            return row + ", " + col + " - " + getColumnClass(col);

      }
   }

   @Override
   public void setValueAt(Object value, int row, int col) {

      switch (col) {

         case OFFSET_COLUMN:
            setOffset(row, (String) value);
            break;
         case SIZE_COLUMN:
            setSize(row, (String) value);
            break;
         case STATE_COLUMN:
            setBlockState(row, (SBR_BLOCK_STATE) value);
            break;
         case BLOCK_NAME_COLUMN:
         default:
            // Do nothing
            break;
      }

      // The whole table is refreshed because a state change can also rewrite the offset and size
      // in the same row.
      this.fireTableDataChanged();

   }

   private void setSize(int row, String value) {

      // Each setter ORs into the dirty flag, so an unchanged later edit keeps an earlier change.
      setDirty(isDirty || !sizes[row].equals(value));

      sizes[row] = value;

      updateEndOrIgnored(row);

   }

   private void setOffset(int row, String value) {

      setDirty(isDirty || !offsets[row].equals(value));

      offsets[row] = value;

      updateEndOrIgnored(row);
   }

   /**
    * An offset of zero together with a size of zero marks the row END_OF_SBR, and an offset of
    * zero with any other size marks it IGNORED. For example, offset 00000000 with size 00000004
    * gives IGNORED, while any nonzero offset leaves the state as it was.
    */
   private void updateEndOrIgnored(int row) {

      long size = stringToLong(sizes[row]);
      long offset = stringToLong(offsets[row]);
      if (offset == 0) {
         if (size == 0) {
            setBlockState(row, SBR_BLOCK_STATE.END_OF_SBR);
         } else {
            setBlockState(row, SBR_BLOCK_STATE.IGNORED);
         }

      }

   }

   private void setBlockState(int row, SBR_BLOCK_STATE stateVal) {

      setDirty(isDirty || !state[row].equals(stateVal));

      state[row] = stateVal;

      SBR_BLOCK_TYPE type = SBR_BLOCK_TYPE.getSbrBlockTypeAtIndex(deviceFamily, row);
      // ENABLED reloads offset and size from the walker and drops any edited values. IGNORED
      // clears the offset and raises a zero size to 1, so that the row does not match the
      // END_OF_SBR rule in updateEndOrIgnored.
      switch (stateVal) {
         case ENABLED:
            this.offsets[row] = longToString(this.regWalker.getSbrBlockOffset(type));
            this.sizes[row] = longToString(this.regWalker.getSbrBlockSize(type));
            break;

         case IGNORED:
            this.offsets[row] = longToString(0);
            if (stringToLong(sizes[row]) == 0) {
               this.sizes[row] = longToString(1);
            }
            break;
         case END_OF_SBR:
            // only the last entry may terminate the SBR; other rows fall back to enabled
            if (row == this.getRowCount() - 1) {
               this.offsets[row] = longToString(0);
               if (stringToLong(sizes[row]) > 0) {
                  this.sizes[row] = longToString(0);
               }
            } else {
               // When a row other than the last asks for END_OF_SBR, this recursive call turns it
               // into ENABLED, which reloads its values from the walker.
               setBlockState(row, SBR_BLOCK_STATE.ENABLED);
            }

         default:
            break;

      }

   }

   public void setRegWalker(PdeSbrRegisterWalker walker) {
      this.regWalker = walker;
      // The family has to be known before updateGuiFromSbr can pick the index entries and block
      // types.
      deviceFamily = regWalker.getDevice().getKey().getDeviceFamily();
      updateGuiFromSbr();
   }

   public boolean isDirty() {
      return isDirty;
   }

   public void setDirty(boolean dirty) {
      isDirty = dirty;
   }

   public void updateGuiFromSbr() {

      // The arrays are reallocated because the new family may have a different number of index
      // entries.
      blocks = SBR_BLOCK_TYPE.getSbrIndexEntries(deviceFamily);

      sizes = new String[blocks.size()];
      offsets = new String[blocks.size()];
      state = new SBR_BLOCK_STATE[blocks.size()];

      for (int row = 0; row < blocks.size(); row++) {
         SBR_BLOCK_TYPE type = SBR_BLOCK_TYPE.getSbrBlockTypeAtIndex(deviceFamily, row);

         this.offsets[row] = longToString(this.regWalker.getSbrBlockOffset(type));
         this.sizes[row] = longToString(this.regWalker.getSbrBlockSize(type));
         this.state[row] = this.regWalker.getBlockState(type);

      }

      this.fireTableDataChanged();
   }

   public void updateSbrFromGui() {

      int index = 0;

      for (int row = 0; row < blocks.size(); row++) {

         SBR_BLOCK_TYPE type = SBR_BLOCK_TYPE.getSbrBlockTypeAtIndex(deviceFamily, row);

         // The boolean picks which field is written: true writes the offset and false writes the
         // size.
         this.regWalker.setSbrIndexEntry(type, true, stringToLong(this.offsets[row]));
         this.regWalker.setSbrIndexEntry(type, false, stringToLong(this.sizes[row]));
         this.regWalker.setBlockState(type, this.state[row]);

      }
   }

   /**
    * Blocks are placed back to back in list order, starting at the end of the SoC hardware block.
    * An enabled block of size 0x100 placed at offset X moves the next free offset to X+0x100.
    * PSB_HW and PSB_SERDES take their state and size from the walker, while every other block
    * takes its state from the table and uses its maximum size.
    */
   public void recalculateSbrIndex() {

      long offset = 0;

      // blocks are laid out directly after the SoC hardware block
      if ((deviceFamily == PdeDevice.PdeDeviceFamily.Atlas2DeviceFamily) || (deviceFamily == PdeDevice.PdeDeviceFamily.Atlas2LLCDeviceFamily)) {
         offset = SBR_BLOCK_TYPE.ATLAS2_SOC_HW.getDefaultOffset(deviceFamily) + SBR_BLOCK_TYPE.ATLAS2_SOC_HW.getMaxSize();
      } else {
         offset = SBR_BLOCK_TYPE.SOC_HW.getDefaultOffset(deviceFamily) + SBR_BLOCK_TYPE.SOC_HW.getMaxSize();
      }

      for (SBR_BLOCK_TYPE type : blocks) {

        // Finds the row in the state array by the block's position in the family's index entry
        // list.
        int index = SBR_BLOCK_TYPE.getSbrIndexEntries(deviceFamily).indexOf(type);

        boolean isEnabled = false;
        long size = 0;

        switch (type) {
           case PSB_HW:
           case PSB_SERDES:
              isEnabled = this.regWalker.getBlockState(type) == SBR_BLOCK_STATE.ENABLED;
              size = this.regWalker.getSbrBlockSize(type);

              break;
           default:
              isEnabled = state[index] == SBR_BLOCK_STATE.ENABLED;
              size = type.getMaxSize();
              break;

        }

        if (isEnabled) {

           // An enabled block of size zero is written as offset 0 with size 1, and adding zero
           // leaves the running offset unchanged.
           if (size == 0) {
              this.regWalker.setSbrIndexEntry(type, false, 1);
              this.regWalker.setSbrIndexEntry(type, true, 0);
           } else {
              this.regWalker.setSbrIndexEntry(type, false, size);
              this.regWalker.setSbrIndexEntry(type, true, offset);
           }

           offset += size;

        }

        else {
           // A disabled RSVD1 is written as offset 0 and size 0, while every other disabled block
           // is written as offset 0 and size 1.
           if (type == SBR_BLOCK_TYPE.RSVD1) {
              this.regWalker.setSbrIndexEntry(type, false, 0);
              this.regWalker.setSbrIndexEntry(type, true, 0);
           } else {
              this.regWalker.setSbrIndexEntry(type, false, 1);
              this.regWalker.setSbrIndexEntry(type, true, 0);
           }
        }

     }

     // Reloads the table so that it shows the values just written to the walker.
     updateGuiFromSbr();

  }

   private String longToString(long val) {
      // Formats the value as zero-padded uppercase hex, so 256 becomes 00000100.
      return String.format("%08X", val);
   }

   private long stringToLong(String str) {
      // Parses base-16 text and throws NumberFormatException for anything that is not hex.
      return Long.parseLong(str, 16);
   }

}
