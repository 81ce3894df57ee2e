/*
 * Wraps the raw byte image of a whole SBR and locates each block in it for one device family. The
 * constructor reads the image's own index block to find each block's offset and size. It stores
 * them in two arrays indexed by enum ordinal, so a later change to the index bytes is not seen.
 * Multi-byte reads and writes are little-endian. getMemImage recomputes a one-byte checksum over
 * the counted blocks and writes it into the same array before handing it back. txtDump renders the
 * image as per-byte hex strings grouped by block.
 */
package pde.device.lib.atlas;

import java.util.ArrayList;
import java.util.List;

import pde.Constants;
import pde.device.lib.PdeDevice.PdeDeviceFamily;
import pde.utilities.WordSize;

/**
 * This implements a byte array (hex image) of a whole SBR, composed of blocks laid out according to the
 * device family.
 */
public class SbrHexImage
{
   /**
    * Chooses the block list, the index layout and where the checksum is written.
    */
   private PdeDeviceFamily deviceFamily = PdeDeviceFamily.AtlasDeviceFamily;
   /**
    * The caller's array is kept and written to in place by setValueAt and updateChecksum.
    */
   private byte[]          memImage     = null;

   /**
    * One slot per enum constant; types not listed for the family keep offset 0 and size 0, which
    * the ignore, end and valid checks interpret.
    */
   private int[] blockOffsets = new int[SBR_BLOCK_TYPE.values().length];
   private int[] blockSizes   = new int[SBR_BLOCK_TYPE.values().length];

   // +-----------------------------------------------------------------------------+
   public SbrHexImage(byte[] memImage)
   {
      this(PdeDeviceFamily.AtlasDeviceFamily, memImage);
   }

   // +-----------------------------------------------------------------------------+
   public SbrHexImage(PdeDeviceFamily devFamily, byte[] image)
   {
      this.deviceFamily = devFamily;
      this.memImage = image;

      // find the start offset and length of each block.
      List<SBR_BLOCK_TYPE> sbrBlockTypes = SBR_BLOCK_TYPE.getSbrBlockTypes(deviceFamily);
      // isValidBlock reads these arrays while they are being filled, so the HW_CHECKSUM placement
      // depends on entries already stored for types earlier in the family's list.
      for (int i = 0; i < sbrBlockTypes.size(); i++)
      {
         SBR_BLOCK_TYPE block = sbrBlockTypes.get(i);
         blockOffsets[block.ordinal()] = calculateBlockOffset(block);
         blockSizes[block.ordinal()] = calculateBlockSize(block);
      }
   }

   // +-----------------------------------------------------------------------------+
   public byte[] getMemImage()
   {
      // Reading the image always rewrites its checksum bytes first.
      updateChecksum();
      return this.memImage;
   }

   // +-----------------------------------------------------------------------------+
   private void updateChecksum()
   {
      // Atlas SBR HW checksum file entry is intended to contain the 2s complement of the sum of all the SBR
      // Image bytes, i.e. such that when the checksum itself is included in the sum, we get 0.
      // So, the checksum file entry (checksum) = 0 - (sum of all the other bytes present in the SBR Image file).
      // Or
      // HWChecksum = ~ (Sum of all SBR bytes excluding HWChecksum bytes) + 1

      byte checksum = (byte) 0xA5;
      // Accumulates the byte length of every summed block; the Atlas2 families use this total as
      // the checksum position.
      int calcOffset = 0;
      int offset = 0;
      // Collects block names and hex bytes only for the log output.
      StringBuffer buf = new StringBuffer();
      List<SBR_BLOCK_TYPE> sbrBlockTypes = SBR_BLOCK_TYPE.getSbrBlockTypes(deviceFamily);

      // Walks blocks in family order: HW_CHECKSUM is never summed, ignored blocks are skipped, and
      // the first block with zero offset and size ends the walk.
      for (SBR_BLOCK_TYPE type : sbrBlockTypes)
      {
         Constants.LOGGER.info("52: Block: " + type.toString());
         if (type == SBR_BLOCK_TYPE.HW_CHECKSUM)
         {
            continue;
         }
         int startOffset = getBlockOffset(type);
         int endOffset = startOffset + getBlockSize(type);
         buf.append(type + " ");

         if (isIgnoreSbrBlock(type))
         {
            Constants.LOGGER.info("Skipping for Block " + type.toString());
            continue;
         }
         else if (isEndOfSbrBlock(type))
         {
            Constants.LOGGER.info("Break as End of Block for " + type.toString());
            break;
         }

         Constants.LOGGER.info("startOffset: " + startOffset + "  endOffset: " + endOffset);

         calcOffset += (endOffset - startOffset);
         for (offset = startOffset; offset < endOffset; offset++)
         {
            // Byte addition wraps modulo 256; starting from 0xA5 with counted bytes adding 0x10
            // gives 0xB5.
            checksum += this.memImage[offset];
            buf.append(String.format("%02X ", memImage[offset]));
         }
      }
      int checksumOffset = 0;
      // Atlas2 families put the checksum right at the summed byte count; other families use the
      // computed HW_CHECKSUM block offset.
      if ((deviceFamily == PdeDeviceFamily.Atlas2DeviceFamily)
            || (deviceFamily == PdeDeviceFamily.Atlas2LLCDeviceFamily))
      {
         Constants.LOGGER.info(String.format("CRC : %08X : [0- CRC]: %08X", checksum, (0 - checksum)));
         checksumOffset = calcOffset;
      }
      else
      {
         Constants.LOGGER.info("SBR :: " + buf.toString());
         Constants.LOGGER.info(String.format("CRC : %08X : %s", (0 - checksum), buf.toString()));
         checksumOffset = getBlockOffset(SBR_BLOCK_TYPE.HW_CHECKSUM);
      }

      Constants.LOGGER.info(String.format("checksumOffset : %08X, calcOffset : %08X", checksumOffset, calcOffset));
      // Negating makes seed, counted bytes and checksum sum to zero modulo 256; 0xB5 becomes 0x4B.
      checksum = (byte) (0 - checksum);
      int crcVal = 0;
      crcVal |= (checksum & 0xFF);
      // Only the low byte is set, so a DWORD write stores the checksum followed by three zero
      // bytes, such as 4B 00 00 00.
      setValueAt(checksumOffset, crcVal, WordSize.DWORD);  // set last byte as the checksum.
   }

   // +-----------------------------------------------------------------------------+
   public boolean isIgnoreSbrBlock(SBR_BLOCK_TYPE blockType)
   {
      // The signature is never treated as ignorable.
      if (blockType == SBR_BLOCK_TYPE.HW_SIGNATURE)
      {
         return false;
      }
      long offset = getBlockOffset(blockType);
      long size = getBlockSize(blockType);

      // A non-zero size at offset 0 marks a block to skip, while the scan continues past it.
      return (size != 0) && (offset == 0);
   }

   // +-----------------------------------------------------------------------------+
   public boolean isEndOfSbrBlock(SBR_BLOCK_TYPE blockType)
   {
      long offset = getBlockOffset(blockType);
      long size = getBlockSize(blockType);

      // Zero offset and zero size mark the end of the block sequence.
      return (size == 0) && (offset == 0);
   }

   // +-----------------------------------------------------------------------------+
   public byte getByteAt(int offset)
   {
      return (byte) (0xFF & getValueAt(offset, WordSize.BYTE));
   }

   // +-----------------------------------------------------------------------------+
   public short getWordAt(int offset)
   {
      return (short) (0xFFFF & getValueAt(offset, WordSize.WORD));
   }

   // +-----------------------------------------------------------------------------+
   public int getDwordAt(int offset)
   {
      // The int cast keeps the low 32 bits of the assembled value.
      return (int) (0xFFFFFFFF & getValueAt(offset, WordSize.DWORD));
   }

   // +-----------------------------------------------------------------------------+
   public long getQWordAt(int offset)
   {
      return getValueAt(offset, WordSize.QWORD);
   }

   // +-----------------------------------------------------------------------------+
   public long getValueAt(int offset, WordSize size)
   {
      // Bytes are combined with the lowest offset as the least significant byte; there is no
      // bounds check, so offset plus width must lie within the image.
      int numBytes = size.numBytes();
      long val = 0;
      for (int idx = 0; idx < numBytes; idx++)
      {
         val |= ((long) (memImage[offset + idx] & 0xFF) << (idx * 8));
      }

      return val;
   }

   // +-----------------------------------------------------------------------------+
   public void setValueAt(int offset, long value, WordSize size)
   {
      int numBytes = size.numBytes();
      byte val = 0;
      for (int idx = 0; idx < numBytes; idx++)
      {
         // Writes the low byte first, so 0x12345678 as a DWORD becomes 78 56 34 12.
         val = (byte) (0xFF & (value >> (idx * 8)));
         memImage[offset + idx] = val;
      }
   }

   // +-----------------------------------------------------------------------------+
   public int getBlockOffset(SBR_BLOCK_TYPE block)
   {
      return blockOffsets[block.ordinal()];
   }

   // +-----------------------------------------------------------------------------+
   public int getBlockSize(SBR_BLOCK_TYPE block)
   {
      return blockSizes[block.ordinal()];
   }

   // +-----------------------------------------------------------------------------+
   public boolean isValidBlock(SBR_BLOCK_TYPE block)
   {
      // Offset 0 normally means a block is absent; the signature and, on the Atlas2 families (Atlas
      // has no M0 image), ATLAS2_M0_IMG are accepted even without a positive offset and size.
      if ((getBlockOffset(block) > 0) && (getBlockSize(block) > 0))
      {
         return true;
      }

      if (block == SBR_BLOCK_TYPE.HW_SIGNATURE)
      {
         return true;
      }

      if ((block == SBR_BLOCK_TYPE.ATLAS2_M0_IMG) && (deviceFamily != PdeDeviceFamily.AtlasDeviceFamily))
      {
         return true;
      }

      return false;
   }

   // +-----------------------------------------------------------------------------+
   private int calculateBlockOffset(SBR_BLOCK_TYPE block)
   {
      long offset = 0;
      // Fixed blocks take the family default offset, and index-described blocks read their offset
      // from the index. HW_CHECKSUM goes right after the first present block in the chain below,
      // while types outside the switch get 0.
      switch (block)
      {
      case HW_SIGNATURE:
      case SBR_INDEX:
      case ATLAS2_SBR_INDEX:
      case SOC_HW:
      case ATLAS2_SOC_HW:
         offset = block.getDefaultOffset(deviceFamily);
         break;

      case PSB_HW:
      case PSW0_HW:
      case PSW1_HW:
      case PSW2_HW:
      case PSW3_HW:
      case PSW4_HW:
      case PSW5_HW:
      case PSWX2_HW:
      case PSB_SERDES:
      case PSW6_HW:
      case PSW7_HW:
      case PSW8_HW:
      case ATLAS2_M0_IMG:
         offset = getSbrIndexOffsetEntry(block);
         break;

      case HW_CHECKSUM:
         if (isValidBlock(SBR_BLOCK_TYPE.ATLAS2_M0_IMG))
         {
            System.out.println("SBR_BLOCK_TYPE.ATLAS2_M0_IMG.getMaxSize(): " + SBR_BLOCK_TYPE.ATLAS2_M0_IMG.getMaxSize());
            // The M0 image is checked first and placed from its default offset plus its maximum
            // size, not from the index entry.
            offset = SBR_BLOCK_TYPE.ATLAS2_M0_IMG.getDefaultOffset(deviceFamily) + SBR_BLOCK_TYPE.ATLAS2_M0_IMG.getMaxSize();
         }
         else if (isValidBlock(SBR_BLOCK_TYPE.PSB_SERDES))
         {
            offset = getSbrIndexOffsetEntry(SBR_BLOCK_TYPE.PSB_SERDES)
                  + calculateBlockSize(SBR_BLOCK_TYPE.PSB_SERDES);
         }
         else if (isValidBlock(SBR_BLOCK_TYPE.PSWX2_HW))
         {
            offset = getSbrIndexOffsetEntry(SBR_BLOCK_TYPE.PSWX2_HW)
                  + calculateBlockSize(SBR_BLOCK_TYPE.PSWX2_HW);
         }
         else if (isValidBlock(SBR_BLOCK_TYPE.PSW8_HW))
         {
            offset = getSbrIndexOffsetEntry(SBR_BLOCK_TYPE.PSW8_HW) + calculateBlockSize(SBR_BLOCK_TYPE.PSW8_HW);
         }
         else if (isValidBlock(SBR_BLOCK_TYPE.PSW7_HW))
         {
            offset = getSbrIndexOffsetEntry(SBR_BLOCK_TYPE.PSW7_HW) + calculateBlockSize(SBR_BLOCK_TYPE.PSW7_HW);
         }
         else if (isValidBlock(SBR_BLOCK_TYPE.PSW6_HW))
         {
            offset = getSbrIndexOffsetEntry(SBR_BLOCK_TYPE.PSW6_HW) + calculateBlockSize(SBR_BLOCK_TYPE.PSW6_HW);
         }
         else if (isValidBlock(SBR_BLOCK_TYPE.PSW5_HW))
         {
            offset = getSbrIndexOffsetEntry(SBR_BLOCK_TYPE.PSW5_HW) + calculateBlockSize(SBR_BLOCK_TYPE.PSW5_HW);
         }
         else if (isValidBlock(SBR_BLOCK_TYPE.PSW4_HW))
         {
            offset = getSbrIndexOffsetEntry(SBR_BLOCK_TYPE.PSW4_HW) + calculateBlockSize(SBR_BLOCK_TYPE.PSW4_HW);
         }
         else if (isValidBlock(SBR_BLOCK_TYPE.PSW3_HW))
         {
            offset = getSbrIndexOffsetEntry(SBR_BLOCK_TYPE.PSW3_HW) + calculateBlockSize(SBR_BLOCK_TYPE.PSW3_HW);
         }
         else if (isValidBlock(SBR_BLOCK_TYPE.PSW2_HW))
         {
            offset = getSbrIndexOffsetEntry(SBR_BLOCK_TYPE.PSW2_HW) + calculateBlockSize(SBR_BLOCK_TYPE.PSW2_HW);
         }
         else if (isValidBlock(SBR_BLOCK_TYPE.PSW1_HW))
         {
            offset = getSbrIndexOffsetEntry(SBR_BLOCK_TYPE.PSW1_HW) + calculateBlockSize(SBR_BLOCK_TYPE.PSW1_HW);
         }
         else if (isValidBlock(SBR_BLOCK_TYPE.PSW0_HW))
         {
            offset = getSbrIndexOffsetEntry(SBR_BLOCK_TYPE.PSW0_HW) + calculateBlockSize(SBR_BLOCK_TYPE.PSW0_HW);
         }
         else if (isValidBlock(SBR_BLOCK_TYPE.PSB_HW))
         {
            offset = getSbrIndexOffsetEntry(SBR_BLOCK_TYPE.PSB_HW) + calculateBlockSize(SBR_BLOCK_TYPE.PSB_HW);
         }
         else
         {
            // With no indexed block present, the checksum follows the family's SOC_HW block.
            if ((deviceFamily == PdeDeviceFamily.Atlas2DeviceFamily)
                  || (deviceFamily == PdeDeviceFamily.Atlas2LLCDeviceFamily))
            {
               offset = SBR_BLOCK_TYPE.ATLAS2_SOC_HW.getDefaultOffset(deviceFamily)
                     + calculateBlockSize(SBR_BLOCK_TYPE.ATLAS2_SOC_HW);
            }
            else
            {
               offset = SBR_BLOCK_TYPE.SOC_HW.getDefaultOffset(deviceFamily)
                     + calculateBlockSize(SBR_BLOCK_TYPE.SOC_HW);
            }
         }
         break;
      }

      Constants.LOGGER.info("SBR BLOCK OFFSETS : " + block + " = 0x" + Integer.toHexString((int) (offset & 0xFFFF)));
      // Only the low 16 bits are kept, so a computed 0x12345 becomes 0x2345.
      return (int) (offset & 0xFFFF);
   }

   // +-----------------------------------------------------------------------------+
   private int calculateBlockSize(SBR_BLOCK_TYPE block)
   {
      int size = 0;
      switch (block)
      {
      case SBR_INDEX:
      case ATLAS2_SBR_INDEX:
      case SOC_HW:
      case ATLAS2_SOC_HW:
      case HW_CHECKSUM:
      case HW_SIGNATURE:
         size = block.getMaxSize();
         break;

      case PSB_HW:
      case PSW0_HW:
      case PSW1_HW:
      case PSW2_HW:
      case PSW3_HW:
      case PSW4_HW:
      case PSW5_HW:
      case PSWX2_HW:
      case PSB_SERDES:
      case PSW6_HW:
      case PSW7_HW:
      case PSW8_HW:
      case ATLAS2_M0_IMG:
         size = getSbrIndexSizeEntry(block);
         break;
      }

      Constants.LOGGER.info("SBR BLOCK SIZE : " + block + " = 0x" + Integer.toHexString(size & 0xFFFF));
      return size;
   }

   // +-----------------------------------------------------------------------------+
   private int getSbrIndexOffsetEntry(SBR_BLOCK_TYPE type)
   {
      int recordIndex = SBR_BLOCK_TYPE.getSbrIndexOffsetPosition(deviceFamily, type);

      SBR_BLOCK_TYPE indexBlockType = SBR_BLOCK_TYPE.getIndexBlockType(deviceFamily);
      int startOffset = (int) indexBlockType.getDefaultOffset(deviceFamily);

      // Each index record is a DWORD; an index block at 0x10 with record position 3 is read at
      // 0x1C.
      startOffset += (recordIndex * WordSize.DWORD.numBytes());

      int value = 0;
      value = getDwordAt(startOffset);
      return value;
   }

   // +-----------------------------------------------------------------------------+
   private int getSbrIndexSizeEntry(SBR_BLOCK_TYPE type)
   {
      int recordIndex = SBR_BLOCK_TYPE.getSbrIndexSizePosition(deviceFamily, type);

      SBR_BLOCK_TYPE indexBlockType = SBR_BLOCK_TYPE.getIndexBlockType(deviceFamily);
      int startOffset = (int) indexBlockType.getDefaultOffset(deviceFamily);

      startOffset += (recordIndex * WordSize.DWORD.numBytes());

      int value = 0;
      // Like the offset lookup, this reads the index record that holds the block's size.
      value = getDwordAt(startOffset);
      return value;
   }

   // +-----------------------------------------------------------------------------+
   public int size()
   {
      return memImage.length;
   }

   // +-----------------------------------------------------------------------------+
   public ArrayList<Object> txtDump()
   {
      ArrayList<Object> sbrTxtDump = new ArrayList<>();

      int startOffset = 0;
      int endOffset = 0;
      // Iterates every enum constant, not just the family's blocks, and only valid blocks get a
      // heading line.
      for (SBR_BLOCK_TYPE type : SBR_BLOCK_TYPE.values())
      {
         if (isValidBlock(type))
         {
            sbrTxtDump.add("//" + type.toString());

            startOffset = getBlockOffset(type);
            endOffset = startOffset + getBlockSize(type);
            // Ignored or end-marker blocks keep their heading but get no bytes, and continue skips
            // the two blank separator entries.
            if (isIgnoreSbrBlock(type) || isEndOfSbrBlock(type))
            {
               continue;
            }
            for (int offset = startOffset; offset < endOffset; offset++)
            {
               // Each byte becomes its own list entry in two-digit hex with a trailing space.
               sbrTxtDump.add(String.format("%02X ", memImage[offset]));
            }
         }
         // Two empty strings separate each type's output, including types that are not valid.
         sbrTxtDump.add("");
         sbrTxtDump.add("");

      }

      return sbrTxtDump;
   }

}
