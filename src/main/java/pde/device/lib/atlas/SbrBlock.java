/*
 * Holds an ordered list of 32-bit registers for one SBR block type, capped at the type's maximum
 * byte size divided by four. Registers enter through addRegister, setRegList or setMemImage, which
 * splits a byte array into four-byte little-endian registers. getMemImage turns the list back into
 * bytes. The list index times four gives each register's byte offset, and getRegisterAt relies on
 * that. Capacity checks read blockType, so it must be set before any register is added.
 */
package pde.device.lib.atlas;

import java.io.Serializable;
import java.util.ArrayList;

import pde.device.lib.PdeDevRegister;
import pde.utilities.Endianness;

/**
 * This implements an SBR block, which is a container of SBR registers.
 */
// ===============================================================================
public class SbrBlock implements Serializable, Cloneable
{
   private static final long serialVersionUID = -808742214494743939L;
   /**
    * Free text used only for display and copied by clone.
    */
   private String            blockDescription;
   /**
    * Drives the capacity checks, so it stays null after the no-argument constructor until
    * setBlockType is called.
    */
   private SBR_BLOCK_TYPE    blockType;
   /**
    * Starts empty so a new block can take registers at once; position in the list fixes each
    * register's byte offset.
    */
   private ArrayList<PdeDevRegister> regList = new ArrayList<>();

   // +-----------------------------------------------------------------------------+
   public SbrBlock()
   {
   }

   // +-----------------------------------------------------------------------------+
   public SbrBlock(SBR_BLOCK_TYPE type)
   {
      // Passes the type's own name and maximum size, so a null type fails here with a
      // NullPointerException.
      this(type, type.toString(), type.getMaxSize());
   }

   // +-----------------------------------------------------------------------------+
   public SbrBlock(SBR_BLOCK_TYPE type, String blkDesc, long size)
   {
      this.blockType = type;
      this.blockDescription = blkDesc;
   }

   // +-----------------------------------------------------------------------------+
   public void addRegister(PdeDevRegister reg)
   {
      // Uses >= so the block can hold exactly getMaxRegCount registers; for example, a 64-byte
      // type accepts a 16th register and rejects a 17th.
      if (regList.size() >= getMaxRegCount())
      {
         throw new IndexOutOfBoundsException(
               "Block " + blockType + " allows only " + getMaxRegCount() + " entries.");
      }
      regList.add(reg);
   }

   // +-----------------------------------------------------------------------------+
   @Override
   protected Object clone() throws CloneNotSupportedException
   {
      // Building the copy through the type constructor gives it the same capacity limit as this
      // block.
      SbrBlock block = new SbrBlock(getBlockType());

      // TODO : add verification of contents of getBlockType() = block.getBlockType()
      block.setBlockDescription(getBlockDescription());

      // This is a fresh list that shadows the field, so the copy never shares the original's list
      // object.
      ArrayList<PdeDevRegister> regList = new ArrayList<>();
      for (PdeDevRegister reg : getRegList())
      {
         PdeDevRegister cloneReg = (PdeDevRegister) reg.clone();
         // The source register's absolute address is written onto each clone explicitly.
         cloneReg.setAbsoluteAddress(reg.getAbsoluteAddress());
         regList.add(cloneReg);
      }
      // Goes through setRegList, so the copy is subject to the same capacity check.
      block.setRegList(regList);

      return block;
   }

   /**
    * Get Size of block
    * @return int : size in bytes (4 bytes per register)
    */
   // +-----------------------------------------------------------------------------+
   public int getBlockSize()
   {
      int count = 0;
      if (regList != null)
      {
         count = regList.size();
      }
      // A null list counts as zero registers, giving a size of 0; three registers give 12.
      return count * 4;
   }

   // +-----------------------------------------------------------------------------+
   public String getBlockDescription()
   {
      return blockDescription;
   }

   // +-----------------------------------------------------------------------------+
   public SBR_BLOCK_TYPE getBlockType()
   {
      return blockType;
   }

   // +-----------------------------------------------------------------------------+
   public int getMaxRegCount()
   {
      int maxBlockSize = blockType.getMaxSize();
      // Integer division drops any remainder; a maximum size of 64 bytes allows 16 registers.
      return maxBlockSize / 4;
   }

   // +-----------------------------------------------------------------------------+
   public byte[] getMemImage()
   {
      return getMemImage(Endianness.LITTLE_ENDIAN); // what about big endian ?
   }

   // +-----------------------------------------------------------------------------+
   public byte[] getMemImage(Endianness endianness)
   {
      // Each register fills four bytes, so three registers give a 12-byte image with register 2 at
      // bytes 8–11.
      int blockSize = getRegList().size() * 4;
      byte[] memImage = new byte[blockSize];
      long value;
      regList = getRegList();
      for (int idx = 0; idx < regList.size(); idx++)
      {
         int offset = idx * 4;
         PdeDevRegister reg = regList.get(idx);
         value = reg.getValue();
         // Only the first four bytes of what the chosen Endianness produces for the value are
         // copied into the image.
         byte[] bytes = endianness.getBytes(value);
         for (int i = 0; i < 4; i++)
         {
            memImage[offset + i] = bytes[i];
         }
      }
      return memImage;
   }

   // +-----------------------------------------------------------------------------+
   public PdeDevRegister getRegisterAt(int blockOffset)
   {
      // The offset is in bytes and must be a multiple of four; an empty list or an unaligned
      // offset such as 6 returns null.
      if ((regList == null) || (regList.size() == 0) || ((blockOffset % 4) != 0))
      {
         return null;
      }

      // Offset 8 maps to index 2; an index past the end of the list also returns null.
      int index = blockOffset / 4;
      if (index < regList.size())
      {
         return regList.get(index);
      }

      return null;
   }

   public ArrayList<PdeDevRegister> getRegList()
   {
      return regList;
   }

   // +-----------------------------------------------------------------------------+
   public void setBlockDescription(String blockDescription)
   {
      this.blockDescription = blockDescription;
   }

   // +-----------------------------------------------------------------------------+
   public void setBlockType(SBR_BLOCK_TYPE type)
   {
      this.blockType = type;
   }

   // +-----------------------------------------------------------------------------+
   public void setMemImage(byte[] memImage)
   {
      PdeDevRegister reg = null;
      // Each pass consumes four bytes, so the array length must be a multiple of four or the reads
      // run past the end.
      for (int byteIndex = 0; byteIndex < memImage.length; )
      {
         // The register's name is empty, and its start byte index in the image serves both as its
         // two position arguments and as its absolute address.
         reg = new PdeDevRegister("", byteIndex, byteIndex);
         reg.setAbsoluteAddress(byteIndex);

         // assemble a 32-bit little-endian register value
         long regValue = 0;
         regValue |= (memImage[byteIndex++] & 0xFF);
         regValue |= ((memImage[byteIndex++] & 0xFF) << 8);
         regValue |= ((memImage[byteIndex++] & 0xFF) << 16);
         // The long cast keeps a top byte of 0x80 or more from sign-extending; bytes 78 56 34 12
         // give 0x12345678.
         regValue |= ((long) (memImage[byteIndex++] & 0xFF) << 24);

         reg.setValue(regValue);
         // The new registers are appended after any registers already in the list.
         regList.add(reg);
      }
   }

   // +-----------------------------------------------------------------------------+
   public void setRegList(ArrayList<PdeDevRegister> regList)
   {
      // Uses > so a list of exactly the maximum count is accepted; the given list itself is
      // stored, not a copy.
      if (regList.size() > getMaxRegCount())
      {
         throw new IndexOutOfBoundsException(
               "Block " + blockType + " allows only " + getMaxRegCount() + " entries.");
      }
      this.regList = regList;
   }

   // +-----------------------------------------------------------------------------+
   @Override
   public String toString()
   {
      StringBuffer buffer = new StringBuffer();
      buffer.append(String.format("\tDesc : %s", getBlockDescription())).append("\n");
      // The block size and register count are printed as eight hex digits, so 12 bytes shows as
      // 0000000C.
      buffer.append(String.format("\tBlockSize : %08X", getBlockSize())).append("\n");
      buffer.append(String.format("\tRegCount : %08X", getRegList().size())).append("\n");
      if (getRegList().size() > 0)
      {
         // Shows the absolute address of the register at byte offset 0 only when the list is
         // non-empty, since getRegisterAt returns null on an empty list.
         buffer.append(String.format("\treg0 : %08X", getRegisterAt(0).getAbsoluteAddress()));
      }
      return buffer.toString();
   }
}
