/*
 * Walks and edits the registers of a clone of the proxy's serial boot ROM, so edits stay on the
 * walker's copy. setCurrentBlock picks the block whose register list moveNext, getCurrent and
 * getPercentDone step through, starting before the first entry. The family's index block holds an
 * offset entry and a size entry per block; setBlockState and the PSB and AXI setters rewrite those
 * entries. The PSB and AXI setters rebuild their blocks as pairs of 4-byte entries. The CSW
 * getters and setters map a lane number to a register and one of its bit fields.
 */
package pde.device.lib.atlas;

import java.util.ArrayList;
import java.util.HashMap;

import pde.Constants;
import pde.device.lib.PdeDevBitField;
import pde.device.lib.PdeDevRegister;
import pde.device.lib.PdeDevRegisterWalker;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceProxy;
import pde.utilities.PdeFrozenDeviceAccessException;

public class PdeSbrRegisterWalker extends PdeDevRegisterWalker{
	
	/**
	 * Set from a clone in the constructor and replaced by refreshRegisters; it stays null if
	 * cloning fails.
	 */
	private SerialBootRom bootRom;
	private ArrayList<Long> sbrOffsets;
	private boolean walkOver;
	private SBR_BLOCK_TYPE currentBlockType;
	private ArrayList<PdeDevRegister> registerList;
	/**
	 * -1 means before the first register, because moveNext increments before getCurrent reads.
	 */
	private int index = -1;
    private int lastIndex;
    
    /**
     * These maps hold the offset and size index entries a block had before setBlockState overwrote
     * them.
     */
    private HashMap<SBR_BLOCK_TYPE, Long> blockOffsetMap = new HashMap<SBR_BLOCK_TYPE, Long>();
    private HashMap<SBR_BLOCK_TYPE, Long> blockSizeMap = new HashMap<SBR_BLOCK_TYPE, Long>();
	protected int percentDone;
        
    public PdeSbrRegisterWalker(PdeDeviceProxy devProxy) {
        super(devProxy);
    	try {
			this.bootRom = (SerialBootRom) devProxy.getSbr().clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Built on the first call and cached, so later calls return the same list.
     */
    public ArrayList<Long> getFlashOffsets() {
    	if (sbrOffsets == null) {
    		sbrOffsets = new ArrayList<Long>();
    		for(SbrImageInfo img : bootRom.getImageInfo())
    			sbrOffsets.add(img.getOffset());	
    	}
    	return sbrOffsets;
    }
    
    public SbrBlock getSbrBlock(SBR_BLOCK_TYPE type) {
		return bootRom.getBlock(type);
    }
    
    public long getSbrBlockOffset(SBR_BLOCK_TYPE type) {
    	// The index block type depends on the device family, and the offset of the given block is
    	// the value at a family-specific position in that block's register list.
    	SbrBlock indexBlock = getSbrBlock(SBR_BLOCK_TYPE.getIndexBlockType(getDevice().getKey().getDeviceFamily()));
		ArrayList<PdeDevRegister> regList = indexBlock.getRegList();
		
	PdeDevice.PdeDeviceFamily family = this.device.getKey().getDeviceFamily();
	return regList.get(SBR_BLOCK_TYPE.getSbrIndexOffsetPosition(family, type)).getValue();
    }
    
    /**
     * Same lookup as the offset, but at the family-specific size position.
     */
    public long getSbrBlockSize(SBR_BLOCK_TYPE type) {
		SbrBlock indexBlock = getSbrBlock(SBR_BLOCK_TYPE.getIndexBlockType(getDevice().getKey().getDeviceFamily()));
    	ArrayList<PdeDevRegister> regList = indexBlock.getRegList();
    	
	PdeDevice.PdeDeviceFamily family = this.device.getKey().getDeviceFamily();
	return regList.get(SBR_BLOCK_TYPE.getSbrIndexSizePosition(family, type)).getValue();
    }
    
    public SBR_BLOCK_STATE getBlockState(SBR_BLOCK_TYPE type) {
      return bootRom.getSbrBlockState(type);
    }
    
    public void setSbrIndexEntry(SBR_BLOCK_TYPE blockType, boolean isOffset, long value) {
         bootRom.setSbrIndexEntry(blockType, isOffset, value);
    } 
    
    public void setBlockState(SBR_BLOCK_TYPE type, SBR_BLOCK_STATE state) {
    	// ENABLED leaves the index entries as they are; the other two states first save the
    	// current offset and size.
    	switch (state) {
    	case ENABLED:
    		break;
	case IGNORED: {
		blockOffsetMap.put(type, this.getSbrBlockOffset(type));
		blockSizeMap.put(type, this.getSbrBlockSize(type));
	    	
		setSbrIndexEntry(type, true, 0);
	    	// An ignored block gets offset 0 and size 1, while END_OF_SBR below writes size 0, so
	    	// the size entry alone tells the two apart.
	    	setSbrIndexEntry(type, false, 1);
	    	break;
		}
	case END_OF_SBR: {
    		blockOffsetMap.put(type, this.getSbrBlockOffset(type));
    		blockSizeMap.put(type, this.getSbrBlockSize(type));
    		setSbrIndexEntry(type, true, 0);
    		setSbrIndexEntry(type, false, 0);
    		break;
		}
	default:
		break;
    }
    }
    
    public long getHwSignature() {
    	SbrBlock block = this.getSbrBlock(SBR_BLOCK_TYPE.HW_SIGNATURE);
    	PdeDevRegister reg = block.getRegisterAt(0);
    	return reg.getValue();
    }
    
    public void setHwSignature(long val) {
    	SbrBlock block = this.getSbrBlock(SBR_BLOCK_TYPE.HW_SIGNATURE);
    	PdeDevRegister reg = block.getRegisterAt(0);
    	reg.setValue(val);
    }
    
    public long getHwChecksum() {
    	SbrBlock block = this.getSbrBlock(SBR_BLOCK_TYPE.HW_CHECKSUM);
    	PdeDevRegister reg = block.getRegisterAt(0);
    	return reg.getValue();
    }
    
    public void setHwChecksum(long val) {
    	SbrBlock block = this.getSbrBlock(SBR_BLOCK_TYPE.HW_CHECKSUM);
    	PdeDevRegister reg = block.getRegisterAt(0);
    	reg.setValue(val);
    }
    
    private enum CSW_BITFIELD {
    	SSC_DEFAULT,
    	PROTOCOL_DEFAULT,
    	RSVD,
    	SOFT_CTRL
    }
    
    /**
     * Only the PSW hardware block types are accepted; any other type, or a lane beyond the block's
     * registers, yields 0.
     */
    private long getCswSetting(SBR_BLOCK_TYPE cswType, int lane, CSW_BITFIELD bits) {
    	if (cswType != SBR_BLOCK_TYPE.PSW0_HW && cswType != SBR_BLOCK_TYPE.PSW1_HW && 
    			cswType != SBR_BLOCK_TYPE.PSW2_HW && cswType != SBR_BLOCK_TYPE.PSW3_HW &&
    			cswType != SBR_BLOCK_TYPE.PSW4_HW && cswType != SBR_BLOCK_TYPE.PSW5_HW &&
    			cswType != SBR_BLOCK_TYPE.PSW6_HW && cswType != SBR_BLOCK_TYPE.PSW7_HW &&
    			cswType != SBR_BLOCK_TYPE.PSW8_HW && cswType != SBR_BLOCK_TYPE.PSWX2_HW)
    		return 0;
    	
    	SbrBlock cswBlock = this.getSbrBlock(cswType);
    	
    	ArrayList<PdeDevRegister> regList = cswBlock.getRegList();
    	// Each register holds four lanes and each lane has four bit fields in CSW_BITFIELD order;
    	// for example, lane 6 with SOFT_CTRL gives register 1, byte 2 and bit field 4*2+3 = 11.
    	int regIndex = lane / 4;
    	int byteIndex = lane % 4;
    	
    	if (regIndex >= regList.size())
    		return 0;
    	
    	PdeDevRegister reg = regList.get(regIndex);
    	
    	ArrayList<PdeDevBitField> bitFields = reg.getBitFieldList();
    	int bfIndex = (4 * byteIndex) + bits.ordinal() ;
    	PdeDevBitField bf = bitFields.get(bfIndex);
    	
    	long value = bf.getValue();
    	return (value & 0xFFFFFFFFL);
    }
    
    public long getSscDefault(SBR_BLOCK_TYPE cswType, int lane) {
    	return getCswSetting(cswType, lane, CSW_BITFIELD.SSC_DEFAULT);
    }
    
    public long getProtocolDefault(SBR_BLOCK_TYPE cswType, int lane) {
    	return getCswSetting(cswType, lane, CSW_BITFIELD.PROTOCOL_DEFAULT);
    }
    
    public long getSoftControl(SBR_BLOCK_TYPE cswType, int lane) {
    	return getCswSetting(cswType, lane, CSW_BITFIELD.SOFT_CTRL);
    }
    
    /**
     * Unlike the getter, this does no block-type or lane range check, so the lane must fall within
     * the block's registers. A frozen-access error is printed and the bit field keeps its old
     * value.
     */
    private void setCswSetting(SBR_BLOCK_TYPE cswType, int lane, CSW_BITFIELD bits, long newValue) {
    	SbrBlock cswBlock = this.getSbrBlock(cswType);    	
    	ArrayList<PdeDevRegister> regList = cswBlock.getRegList();
    	int regIndex = lane / 4;
    	int byteIndex = lane % 4;
    	
    	PdeDevRegister reg = regList.get(regIndex);
    	
    	ArrayList<PdeDevBitField> bitFields = reg.getBitFieldList();
    	int bfIndex = (4 * byteIndex) + bits.ordinal() ;
    	PdeDevBitField bf = bitFields.get(bfIndex);     
        try {
            bf.setValue(newValue);
        } catch (PdeFrozenDeviceAccessException e) {
            e.printStackTrace();
        }
   }
    
    public void setSscDefault(SBR_BLOCK_TYPE cswType, int lane, long newValue) {
    	setCswSetting(cswType, lane, CSW_BITFIELD.SSC_DEFAULT, newValue);
    }
    
    public void setProtocolDefault(SBR_BLOCK_TYPE cswType, int lane, long newValue) {
    	setCswSetting(cswType, lane, CSW_BITFIELD.PROTOCOL_DEFAULT, newValue);
    }
    
    public void setSoftControl(SBR_BLOCK_TYPE cswType, int lane, long newValue) {
    	setCswSetting(cswType, lane, CSW_BITFIELD.SOFT_CTRL, newValue);
    }
    
    /**
     * Each input register becomes a value entry and then an address entry, 4 bytes apart from the
     * PSB block offset. The size entry is the entry count times 4; for example, 3 registers give 6
     * entries and a size of 24.
     */
    public void setPsbRegisters(ArrayList<PdeDevRegister> regList) {
    	ArrayList<PdeDevRegister> psbList = new ArrayList<PdeDevRegister>();
    	SBR_BLOCK_TYPE psbBlockType = SBR_BLOCK_TYPE.getPsbBlockType(this.device.getKey().getDeviceFamily());
		long psbBlockOffset = this.bootRom.getSbrBlockOffset(psbBlockType); 
    	long offset = psbBlockOffset;
    	for(PdeDevRegister reg: regList) {
    		// Each PSB register is stored as a value entry followed by an address entry
    		psbList.add(getPsbValueRegister(reg, offset));
    		offset += 4;
			psbList.add(getPsbAddressRegister(reg, offset));
    		offset += 4;
    	}
    	this.bootRom.getBlock(SBR_BLOCK_TYPE.PSB_HW).setRegList(psbList);
        this.setSbrIndexEntry(psbBlockType, false, psbList.size() * 4);
        
        // A non-empty block gets its default offset in the index
		if(this.getSbrBlockSize(psbBlockType) > 1) {
		    this.setSbrIndexEntry(psbBlockType, true, SBR_BLOCK_TYPE.PSB_HW.getDefaultOffset(
		                          this.getDevice().getKey().getDeviceFamily()));
		}
    }
    
    private PdeDevRegister getPsbAddressRegister(PdeDevRegister reg, long psbOffset) {
    	// The entry is named and addressed by its own position in the PSB block, not by the source
    	// register.
    	PdeDevRegister addrReg = new PdeDevRegister("PSB register (Offset) : " + reg.getName(), (int)psbOffset, psbOffset);
    	addrReg.setAbsoluteAddress(psbOffset);
    	boolean broadcast = reg.isBrodcastReg();
    	int byteEnable = reg.getByteMask();
    	long value = reg.getAbsoluteAddress();
	// The address keeps bits 2 to 21 and is shifted down by 2, then the byte mask goes at bit 24
	// and broadcast sets bit 28. For example, address 0x1234 with mask 0x3 and broadcast gives
	// 0x48D | 0x03000000 | 0x10000000 = 0x1300048D.
	value &= 0x3FFFFC;
	value >>= 2;    	
    	byteEnable <<= 24;
    	if (broadcast) 
    		byteEnable |= 0x10000000; 
    	
    	value |= byteEnable;
    	addrReg.setValue(value);
    	return addrReg;
    }
 
    private PdeDevRegister getPsbValueRegister(PdeDevRegister reg, long psbOffset) {
    	// The value entry is a clone of the source register, so it keeps the source's other
    	// settings and only gets a new name, address and value.
    	PdeDevRegister valueReg = (PdeDevRegister)reg.clone();
    	valueReg.setName("PSB register (Value) : " + reg.getName());
    	valueReg.setAbsoluteAddress(psbOffset);
    	long value = reg.getValue();
    	valueReg.setValue(value);
    	return valueReg;
    }
    
    public void setSocRegisters(ArrayList<PdeDevRegister> regList) {
	    PdeDevice.PdeDeviceFamily devFamily = this.device.getKey().getDeviceFamily();

	    if (devFamily == PdeDevice.PdeDeviceFamily.Atlas2DeviceFamily || devFamily == PdeDevice.PdeDeviceFamily.Atlas2LLCDeviceFamily)
		    this.bootRom.getBlock(SBR_BLOCK_TYPE.ATLAS2_SOC_HW).setRegList(regList);
	    else
		    this.bootRom.getBlock(SBR_BLOCK_TYPE.SOC_HW).setRegList(regList);
    }
    
    /**
     * AXI pairs put the address entry before the value entry, the reverse of the PSB order, and
     * the size and offset index entries follow the same rule as setPsbRegisters.
     */
    public void setAxiRegisters(ArrayList<PdeDevRegister> registerList) {
    	ArrayList<PdeDevRegister> axiList = new ArrayList<PdeDevRegister>();
    	
    	long axiBlockOffset = this.bootRom.getSbrBlockOffset(SBR_BLOCK_TYPE.PSB_SERDES);
    	long offset = axiBlockOffset;
    	
    	for (PdeDevRegister reg : registerList) {
    		// The PSB block for AXI registers has address-value alternating
    		axiList.add(getAxiAddressRegister(reg, offset));
    		offset += 4;
    		axiList.add(getAxiValueRegister(reg, offset));
    		offset += 4;
    	}
	this.bootRom.getBlock(SBR_BLOCK_TYPE.PSB_SERDES).setRegList(axiList);
	this.setSbrIndexEntry(SBR_BLOCK_TYPE.PSB_SERDES, false, axiList.size() * 4);
	// A non-empty block gets its default offset in the index
	if(this.getSbrBlockSize(SBR_BLOCK_TYPE.PSB_SERDES) > 1) {
	    this.setSbrIndexEntry(SBR_BLOCK_TYPE.PSB_SERDES, true, SBR_BLOCK_TYPE.PSB_SERDES.
	                          getDefaultOffset(this.getDevice().getKey().getDeviceFamily()));
	}
    }
    
    private PdeDevRegister getAxiAddressRegister(PdeDevRegister reg, long sbrOffset) {
    	long axiAddressValue = reg.getAbsoluteAddress();
    	// When the broadcast bits are set, the register's broadcast type is added at bit 24.
    	if ((axiAddressValue & 0x70000000) == 0x70000000) { 
    		// For example, address 0x70000010 with a broadcast type of ordinal 2 becomes
    		// 0x72000010.
    		long bcastBits = reg.getAxiBcastType().ordinal();
    		axiAddressValue |= (bcastBits << 24);
    	}
    	
    	PdeDevRegister addrReg = new PdeDevRegister("AXI register (Offset) ", (int)sbrOffset, sbrOffset);
    	addrReg.setAbsoluteAddress(sbrOffset);
    	addrReg.setValue(axiAddressValue);
    	return addrReg;
    }
    
    private PdeDevRegister getAxiValueRegister(PdeDevRegister reg, long axiOffset) {
    	PdeDevRegister valueReg = new PdeDevRegister("AXI register (Value) ", (int)axiOffset, axiOffset);
    	valueReg.setAbsoluteAddress(axiOffset);
    	long value = reg.getValue();
    	valueReg.setValue(value);
    	return valueReg;    	
    }

    /**
     * Changing the block makes resetWalk reload the register list from that block.
     */
    public void setCurrentBlock(SBR_BLOCK_TYPE currentBlock) {
        this.currentBlockType = currentBlock;
        resetWalk();
    }
    
    public SerialBootRom getSbr() {
    	return bootRom;
    }
    
    public void setbSbr(SerialBootRom sbr) {
    	this.bootRom = sbr;
    }
    
    @Override
    public ArrayList<PdeDevRegister> getPdeDevRegisterList() {
        return registerList;
    }

    @Override
    public void setPdeDevRegisterList(ArrayList<PdeDevRegister> value) {

        // The list is stored on the device as well as on the walker. If a current block is set,
        // resetWalk then replaces the walker's list with that block's list.
        this.device.getDevice().setEeppromPdeDevRegisterList(value);

        this.registerList = value;
        resetWalk();
        
        try {
            throw new Exception("Method not correctly implemented...");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public boolean moveNext() throws Exception{
        // Returns true while the index is below lastIndex, which is fixed at the last reset. Past
        // the end it sets walkOver and index 0, and getCurrent returns null until resetWalk.
        boolean ret = false;
        this.index++;
        if(this.index < this.lastIndex) {
            ret = true;
            if(this.index < this.registerList.size()) {
                ret = true;
            }
        }
        else {
            this.walkOver = true;
            this.index = 0;
        }
        return ret;
    }
    
    @Override
    public PdeDevRegister getCurrent() {
        PdeDevRegister reg = null;
        if(!this.walkOver) {
            reg = this.registerList.get(this.index);
        }
        return reg;
    }
    
    @Override
    public void resetWalk() {
    	// Re-read the current block's register list from the boot ROM
    	if (this.currentBlockType != null)
    		if (bootRom.getBlock(currentBlockType) != null)
    			this.registerList = bootRom.getBlock(currentBlockType).getRegList();
    	this.index = -1;
    	// lastIndex is taken once here, so a list changed later does not move the walk's end.
    	this.lastIndex = (this.registerList != null) ? this.registerList.size() : 0;
    	this.percentDone = 0;
    	this.walkOver = false;
    }
    
    /**
     * The sync updates the proxy's boot ROM, so the walker takes a new clone of it.
     */
    @Override
    public void refreshRegisters() throws Exception {
    	// The sync must run before the clone so the walker copies the updated boot ROM.
    	device.syncDeviceFromEeprom();
    	setbSbr((SerialBootRom) device.getSbr().clone());
    	resetWalk();
    }
    
    public void updateHwChecksums() {
    	// Only logs the stored checksum register value in upper-case hex; no checksum is computed
    	// here.
    	PdeDevRegister register = bootRom.getBlock(SBR_BLOCK_TYPE.HW_CHECKSUM).getRegisterAt(0);
    	Constants.LOGGER.info("HW CHKSUM = " + Long.toHexString(register.getValue()).toUpperCase());
 	}
    
    @Override
    public int getPercentDone() {
        // Counts the current register as done; for example, index 4 of 10 gives 50, and before the
        // first moveNext index -1 gives 0.
        percentDone = (lastIndex > 0) ? ((this.index + 1) * 100) / lastIndex : 0;
        return percentDone;
    }
    
    @Deprecated
    public boolean validate() {
        throw new UnsupportedOperationException("Method not supported!");
    }
}
