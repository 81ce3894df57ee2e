/*
 * Names each word of an SBR index as a block's offset or size, and maps between those words, their
 * positions and the SBR_BLOCK_TYPE they describe. Constants come in OFFSET, SIZE pairs, so a
 * block's offset sits at an even ordinal and its size at the next odd one. getEntry turns a
 * position into a constant, getBlockType goes from a constant to its block, and getOffsetEntry and
 * getSizeEntry go back from a block to one of its two constants.
 */
package pde.device.lib.atlas;

/**
 * Declaration order is what getEntry indexes, so inserting or moving a constant shifts the meaning
 * of every later position.
 */
public enum SBR_INDEX_ENTRY {
	PSB_OFFSET, PSB_SIZE,
	PSW0_OFFSET, PSW0_SIZE,
	PSW1_OFFSET, PSW1_SIZE,
	PSW2_OFFSET, PSW2_SIZE,
	PSW3_OFFSET, PSW3_SIZE,
	PSW4_OFFSET, PSW4_SIZE,
	PSW5_OFFSET, PSW5_SIZE,
	PSW6_OFFSET, PSW6_SIZE,
	PSW7_OFFSET, PSW7_SIZE,
	PSW8_OFFSET, PSW8_SIZE,
	RSVD0_OFFSET, RSVD0_SIZE,
	PSWX2_OFFSET, PSWX2_SIZE,
	PSB_SERDES_OFFSET, PSB_SERDES_SIZE,
	RSVD2_OFFSET, RSVD2_SIZE,
	RSVD3_OFFSET, RSVD3_SIZE,
	ATLAS2_M0_IMG_OFFSET, ATLAS2_M0_IMG_SIZE,
	RSVD1_OFFSET, RSVD1_SIZE;
	
	/**
	 * Looks up by ordinal, e.g. getEntry(5) is PSW1_SIZE (0 PSB_OFFSET, 1 PSB_SIZE, 2 PSW0_OFFSET,
	 * 3 PSW0_SIZE, 4 PSW1_OFFSET); a negative index or one past RSVD1_SIZE throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static public SBR_INDEX_ENTRY getEntry(int index) {
		return SBR_INDEX_ENTRY.values()[index];
	}
	
	/**
	 * Both members of a pair map to the same block, and every constant here has a case, so
	 * getOffsetEntry or getSizeEntry applied to the result leads back to a constant of this enum.
	 */
	public SBR_BLOCK_TYPE getBlockType() {
		switch(this) {
		case PSB_OFFSET, PSB_SIZE:
			return SBR_BLOCK_TYPE.PSB_HW;
		case ATLAS2_M0_IMG_OFFSET, ATLAS2_M0_IMG_SIZE:
			return SBR_BLOCK_TYPE.ATLAS2_M0_IMG;
		case PSW0_OFFSET, PSW0_SIZE:
			return SBR_BLOCK_TYPE.PSW0_HW;
		case PSW1_OFFSET, PSW1_SIZE:
			return SBR_BLOCK_TYPE.PSW1_HW;
		case PSW2_OFFSET, PSW2_SIZE:
			return SBR_BLOCK_TYPE.PSW2_HW;
		case PSW3_OFFSET, PSW3_SIZE:
			return SBR_BLOCK_TYPE.PSW3_HW;
		case PSW4_OFFSET, PSW4_SIZE:
			return SBR_BLOCK_TYPE.PSW4_HW;
		case PSW5_OFFSET, PSW5_SIZE:
			return SBR_BLOCK_TYPE.PSW5_HW;
		case PSW6_OFFSET, PSW6_SIZE:
			return SBR_BLOCK_TYPE.PSW6_HW;
		case PSW7_OFFSET, PSW7_SIZE:
			return SBR_BLOCK_TYPE.PSW7_HW;
		case PSW8_OFFSET, PSW8_SIZE:
			return SBR_BLOCK_TYPE.PSW8_HW;
		case RSVD0_OFFSET, RSVD0_SIZE:
			return SBR_BLOCK_TYPE.RSVD0;
		case RSVD2_OFFSET, RSVD2_SIZE:
			return SBR_BLOCK_TYPE.RSVD2;
		case RSVD3_OFFSET, RSVD3_SIZE:
			return SBR_BLOCK_TYPE.RSVD3;
		case PSWX2_OFFSET, PSWX2_SIZE:
			return SBR_BLOCK_TYPE.PSWX2_HW;
		case PSB_SERDES_OFFSET, PSB_SERDES_SIZE:
			return SBR_BLOCK_TYPE.PSB_SERDES;
		case RSVD1_OFFSET, RSVD1_SIZE:
			return SBR_BLOCK_TYPE.RSVD1;
		default:
			break;
		
		}
		return null;
	}

	/**
	 * Returns null for blocks with no index entry, such as HW_SIGNATURE, SBR_INDEX,
	 * ATLAS2_SBR_INDEX, SOC_HW, ATLAS2_SOC_HW and HW_CHECKSUM; a null type throws
	 * NullPointerException at the switch.
	 */
	static public SBR_INDEX_ENTRY getOffsetEntry(SBR_BLOCK_TYPE type) {
		switch(type) {
		case PSB_HW:
			return PSB_OFFSET;
		case PSW0_HW:
			return PSW0_OFFSET;
		case PSW1_HW:
			return PSW1_OFFSET;
		case PSW2_HW:
			return PSW2_OFFSET;
		case PSW3_HW:
			return PSW3_OFFSET;
		case PSW4_HW:
			return PSW4_OFFSET;
		case PSW5_HW:
			return PSW5_OFFSET;
		case PSW6_HW:
			return PSW6_OFFSET;
		case PSW7_HW:
			return PSW7_OFFSET;
		case PSW8_HW:
			return PSW8_OFFSET;
		case PSWX2_HW:
			return PSWX2_OFFSET;
		case PSB_SERDES:
			return PSB_SERDES_OFFSET;
		case ATLAS2_M0_IMG:
			return ATLAS2_M0_IMG_OFFSET;
		case RSVD0:
			return RSVD0_OFFSET;
		case RSVD1:
			return RSVD1_OFFSET;
		case RSVD2:
			return RSVD2_OFFSET;
		case RSVD3:
			return RSVD3_OFFSET;
		default:
			break;
		}
		return null;
	}

	/**
	 * Same mapping as getOffsetEntry but to the odd-ordinal SIZE member, with null for the same
	 * blocks.
	 */
	static public SBR_INDEX_ENTRY getSizeEntry(SBR_BLOCK_TYPE type) {
		switch(type) {
		case PSB_HW:
			return PSB_SIZE;
		case PSW0_HW:
			return PSW0_SIZE;
		case PSW1_HW:
			return PSW1_SIZE;
		case PSW2_HW:
			return PSW2_SIZE;
		case PSW3_HW:
			return PSW3_SIZE;
		case PSW4_HW:
			return PSW4_SIZE;
		case PSW5_HW:
			return PSW5_SIZE;
		case PSW6_HW:
			return PSW6_SIZE;
		case PSW7_HW:
			return PSW7_SIZE;
		case PSW8_HW:
			return PSW8_SIZE;
		case PSWX2_HW:
			return PSWX2_SIZE;
		case PSB_SERDES:
			return PSB_SERDES_SIZE;
		case ATLAS2_M0_IMG:
			return ATLAS2_M0_IMG_SIZE;
		case RSVD0:
			return RSVD0_SIZE;
		case RSVD1:
			return RSVD1_SIZE;
		case RSVD2:
			return RSVD2_SIZE;
		case RSVD3:
			return RSVD3_SIZE;
		default:
			break;
		}
		return null;
	}
}
