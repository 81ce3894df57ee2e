package pde.controls.model.atlas;

import java.util.List;

import javax.swing.table.AbstractTableModel;

import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.atlas.SBR_BLOCK_TYPE;
import pde.device.lib.atlas.SbrHexImage;
import pde.utilities.WordSize;

/**
 * Table model providing a diff view between two SBR images.
 */
public class PecAtlasSbrDiffViewTableModel extends AbstractTableModel {

   private static final long serialVersionUID = 1992466817079310457L;
   private SbrHexImage image1 = null;
   private SbrHexImage image2 = null;
   private PdeDevice.PdeDeviceFamily deviceFamily = PdeDevice.PdeDeviceFamily.InvalidDeviceFamily;

   /**
    * Construct an instance of the model.
    *
    * @param deviceKey
    *           the key of the device associated with the images being diffed.
    */
   public PecAtlasSbrDiffViewTableModel(PdeDeviceKey deviceKey) {
      deviceFamily = deviceKey.getDeviceFamily();
   }

   /** {@InheritDoc} */
   @Override
   public int getRowCount() {
      // Stays at zero rows until image1 is set; only setData assigns image1 here.
      Double numRows = 0.0;

      if (image1 != null) {
         int maxSize = (image2 != null) ? Math.max(image1.size(), image2.size()) : image1.size();
         // Floating division runs before Math.ceil, so a trailing partial row of fewer than 16
         // bytes is counted; for example 20 bytes gives 2 rows.
         numRows = Math.ceil(maxSize / 16.0);
      }
      return numRows.intValue();

   }

   /** {@InheritDoc} */
   @Override
   public int getColumnCount() {
      // One offset column plus 16 byte columns plus three separator columns at 5, 10 and 15.
      return 20;
   }

   /**
    * {@InheritDoc}
    *
    * Generates column headings in the format Offset, 00 - 0F, with empty separator columns
    */
   @Override
   public String getColumnName(int col) {
      String value = null;
      switch (col) {
         case 0:
            value = "Offset";
            break;
         case 1:
         case 2:
         case 3:
         case 4:
            // Columns 1-4 show byte indexes 00-03; each later group subtracts one more for the
            // separator before it, so column 19 shows 0F.
            value = String.format("%02X", col - 1);
            break;
         case 6:
         case 7:
         case 8:
         case 9:
            value = String.format("%02X", col - 1 - 1);
            break;
         case 11:
         case 12:
         case 13:
         case 14:
            value = String.format("%02X", col - 1 - 2);
            break;
         case 16:
         case 17:
         case 18:
         case 19:
            value = String.format("%02X", col - 1 - 3);
            break;
         default:
            value = "";
      }
      return value;
   }

   /**
    * {@InheritDoc}
    *
    * The offset column and the separator columns are not editable
    */
   @Override
   public boolean isCellEditable(int row, int col) {
      switch (col) {
         case 0:
         case 5:
         case 10:
         case 15:
            return false;
         default:
            return true;
      }

   }

   /**
    * {@InheritDoc}
    *
    * The memory offset for the first column, an empty string for separator columns, or the byte value
    */
   @Override
   public Object getValueAt(int row, int col) {
      String value = null;
      switch (col) {
         case 0:
            int start = row * 16;
            value = String.format(" %04X ", start);
            break;
         case 5:
         case 10:
         case 15:
            value = "";
            break;
         default:
            // Only image1 is displayed, so cells read from the first image alone.
            value = String.format("%02X ", image1.getByteAt(this.getMemOffset(row, col)));
      }

      return value;
   }

   /**
    * {@InheritDoc}
    *
    * Memory offset column cannot be changed/written
    */
   @Override
   public void setValueAt(Object aValue, int row, int col) {

      switch (col) {
         case 0:
         case 5:
         case 10:
         case 15:
            // not writeable. Do Nothing.
            break;
         default:
            int offset = this.getMemOffset(row, col);
            // Cell text is parsed as hex, so "1F" stores 31; text that is not hex throws
            // NumberFormatException.
            Integer byteVal = Integer.parseInt(((String) aValue).trim(), 16);
            image1.setValueAt(offset, byteVal, WordSize.BYTE);
      }

   }

   /**
    * Gets the type of the associated memory block
    *
    * @param row
    *           grid row
    *
    * @param col
    *           grid colmn
    * @return {@code SBR_BLOCK_TYPE} enumarator associated with the requested memory address.
    */
   public SBR_BLOCK_TYPE getBlockType(int row, int col) {
      long offset = this.getMemOffset(row, col);
      long start = 0;
      long end = 0;

      // Returns the first listed block whose half-open range [start, end) holds the offset, or
      // null when none does.
      List<SBR_BLOCK_TYPE> blockTypes = SBR_BLOCK_TYPE.getSbrBlockTypes(deviceFamily);

      for (SBR_BLOCK_TYPE type : blockTypes) {
         start = this.image1.getBlockOffset(type);
         end = start + this.image1.getBlockSize(type);

         if ((offset >= start) && (offset < end)) {
            return type;
         }
      }
      return null;
   }

   /**
    * Calculates the memory offset represented by the selected row/column combination
    *
    * @param row
    *           grid row
    * @param col
    *           grid column
    * @return memory offset
    */
   public int getMemOffset(int row, int col) {
      int offset = -1;
      // map data columns to a byte index within the row, skipping separator columns
      switch (col) {
         case 1:
         case 2:
         case 3:
         case 4:
            col = col - 1;
            break;
         case 6:
         case 7:
         case 8:
         case 9:
            col = col - 2;
            break;
         case 11:
         case 12:
         case 13:
         case 14:
            col = col - 3;
            break;
         case 16:
         case 17:
         case 18:
         case 19:
            // Worked number: row 2, column 19 gives 2*16 + 15 = 47.
            col = col - 4;
            break;
         default:
            // Separator and offset columns map to -1.
            return offset;
      }

      offset = (row * 16) + col;

      return offset;
   }

   /**
    * Set the image the model is providing a view for.
    *
    * @param memImage
    *           raw SBR image bytes
    */
   public void setData(byte[] memImage) {
      image1 = new SbrHexImage(deviceFamily, memImage);

   }

   public int getBlockOffset(SBR_BLOCK_TYPE block) {
       return image1.getBlockOffset(block);
   }

}
