package pde.controls.model.atlas;

import java.util.logging.Level;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import pde.device.lib.PdeDevice;
import pde.device.lib.atlas.PdeSbrRegisterWalker;
import pde.device.lib.atlas.SBR_BLOCK_TYPE;
import pde.utilities.PdeLogHandler;

/**
 * Table model presenting the per-lane settings of an SBR block
 */
public class PecAtlasSbrPswTableModel extends AbstractTableModel {

   private static final long serialVersionUID = -3327060744242819774L;

   public static final int FIELD_NAME_COLUMN = 0;

   public static final int SSC_ROW = 0;
   public static final int PROTOCOL_ROW = 1;
   public static final int RESET_ROW = 2;

   public static int MAX_LANES = 16;

   private int numCols;

   private String[] colNames;

   /**
    * Only two names are listed, so the reset row is never shown although its values are read and
    * written.
    */
   private String[] fields = { "ssc_default", "protocol_default" };

   private String[] ssc;
   private String[] protocol;

   private String[] reset;

   private SBR_BLOCK_TYPE blockType;

   private PdeSbrRegisterWalker regWalker;

   private boolean isDirty = false;

   private int numLanes;

   /** Construct an instance of PecAtlasSbrPswTableModel
    * 
    * @param type
    *           SBR Block type
    */
   public PecAtlasSbrPswTableModel(SBR_BLOCK_TYPE type) {

      this.blockType = type;

      // PSWX2_HW blocks have two lanes; every other block uses MAX_LANES.
      if (type == SBR_BLOCK_TYPE.PSWX2_HW) {
         numLanes = 2;
      } else {
         numLanes = MAX_LANES;
      }

      // The first column holds the field names, so lane n is in column n + 1.
      numCols = numLanes + 1;

      colNames = new String[numCols];

      colNames[0] = "";
      for (int lane = 0; lane < numLanes; lane++) {
         colNames[lane + 1] = "Lane " + lane;
      }

      ssc = new String[numLanes];
      protocol = new String[numLanes];
      reset = new String[numLanes];

   }

   /** {@inheritDoc} */
   @Override
   public int getColumnCount() {
      return numCols;
   }

   /** {@inheritDoc} */
   @Override
   public String getColumnName(int col) {
      System.out.println(col + " : " + colNames[col] + " / " + colNames.length);
      return colNames[col];
   }

   /** {@inheritDoc} */
   @Override
   public int getRowCount() {
      return fields.length;
   }

   /** {@inheritDoc} */
   @Override
   public Object getValueAt(int row, int col) {
      switch (col) {
         case FIELD_NAME_COLUMN:
            return fields[row];

         default:
            switch (row) {
               case SSC_ROW:
                  return ssc[col - 1];
               case PROTOCOL_ROW:
                  return protocol[col - 1];
               case RESET_ROW:
                  return reset[col - 1];

               default:
                  return null;
            }
      }
   }

   @Override
   public void setValueAt(Object value, int row, int col) {
      // Values are parsed as hex before range checks, so "10" is 16 and exceeds both ranges.
      long longValue = stringToLong(value.toString());

      if (col > 0) {
         switch (row) {
            case SSC_ROW:
               // Add range checking for ssc defaults
               PdeDevice deviceHandle = this.regWalker.getDevice().getDevice();

               PdeDevice.PdeDeviceFamily devFamily = deviceHandle.getKey().getDeviceFamily();

               // determine setting range based on device
               int ssc_range;

               // The allowed ssc_default maximum depends on the device family: 15 for Atlas2 parts
               // and 4 otherwise.
               if ((devFamily == PdeDevice.PdeDeviceFamily.Atlas2DeviceFamily) || (devFamily == PdeDevice.PdeDeviceFamily.Atlas2LLCDeviceFamily)) {
                  ssc_range = 15;
               } else {
                  ssc_range = 4;
               }
               if (longValue > ssc_range) {
                  final int maxValue = ssc_range;
                  // Out-of-range values are not stored; the warning is posted later on the event
                  // thread.
                  SwingUtilities.invokeLater(new Runnable() {
                     @Override
                     public void run() {
                        PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.UI, "ssc_default value should be in the range 0 - " + maxValue + ".");
                     }
                  });
                  break;

               }
               // The dirty flag is OR-ed, so re-entering an unchanged value keeps a pending change.
               this.isDirty |= !ssc[col - 1].equals(value.toString());
               this.ssc[col - 1] = (String) value;
               break;
            case PROTOCOL_ROW:
               if (longValue > 0x3) {
                  SwingUtilities.invokeLater(new Runnable() {
                     @Override
                     public void run() {
                        PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.UI, "protocol_default value should be in the range 0 - 3.");
                     }
                  });

                  break;
               }
               this.isDirty |= !protocol[col - 1].equals(value.toString());
               this.protocol[col - 1] = (String) value;
               break;
            case RESET_ROW:
               // only a value of 0 is accepted; others are silently ignored
               if (longValue > 0) {
                  break;
               }
               this.isDirty |= !reset[col - 1].equals(value.toString());
               this.reset[col - 1] = (String) value;
               break;
            default:
               break;
         }
      }

   }

   /** {@inheritDoc} */
   @Override
   public boolean isCellEditable(int row, int col) {
      if ((col > 0) && (col <= numLanes)) {
         return true;
      }
      return false;
   }

   /**
    * Return current dirty state
    * 
    * @return {@code true} if one of the cell values was changed
    */
   public boolean isDirty() {
      return this.isDirty;
   }

   /**
    * Set the dirty state to provided value
    * 
    * @param dirty
    *           {@code true} or {@code false}
    */
   public void setDirty(boolean dirty) {
      this.isDirty = dirty;
   }

   /**
    * Register the register walker associated with this block
    * 
    * @param walker
    *           register walker
    */
   public void setRegWalker(PdeSbrRegisterWalker walker) {
      this.regWalker = walker;
      this.updateGuiFromSbr();
   }

   /**
    * Read data values from the SBR and populate the GUI with the new values
    */
   public void updateGuiFromSbr() {

      for (int lane = 0; lane < numLanes; lane++) {
         ssc[lane] = longToString(this.regWalker.getSscDefault(blockType, lane));
         protocol[lane] = longToString(this.regWalker.getProtocolDefault(blockType, lane));
         reset[lane] = longToString(this.regWalker.getSoftControl(blockType, lane));
      }
      this.fireTableDataChanged();
   }

   /**
    * Write values from the GUI to the image being updated
    */
   public void updateSbrFromGui() {

      for (int lane = 0; lane < numLanes; lane++) {
         this.regWalker.setSscDefault(blockType, lane, stringToLong(ssc[lane]));
         this.regWalker.setProtocolDefault(blockType, lane, stringToLong(protocol[lane]));
         this.regWalker.setSoftControl(blockType, lane, stringToLong(reset[lane]));
      }

   }

   private String longToString(long val) {
      // Written as uppercase hex without padding, so 10 becomes "A".
      return Long.toHexString(val).toUpperCase();
   }

   private long stringToLong(String str) {
      // use 0 for empty string values
      if ((str == null) || (str.equals(""))) {
         str = "0";
      }

      return Long.parseLong(str, 16);
   }

   /**
    * Provide a name for the model
    * 
    * @return name of model
    */
   public String getModelName() {
      return blockType.toString();
   }

}
