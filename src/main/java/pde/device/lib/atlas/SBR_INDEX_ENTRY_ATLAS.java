/*
 * Gives the same offset and size mapping for the Atlas index, which holds only the PSB, PSW0 to
 * PSW5, RSVD0, PSWX2, PSB_SERDES and RSVD1 pairs. Their order matches
 * SBR_BLOCK_TYPE.atlasSbrIndexEntries, so for the Atlas family a constant's ordinal equals the
 * position from getSbrIndexOffsetPosition or getSbrIndexSizePosition: PSWX2_HW is entry 8 there,
 * giving 16 and 17, which are PSWX2_OFFSET and PSWX2_SIZE here.
 */
package pde.device.lib.atlas;

public enum SBR_INDEX_ENTRY_ATLAS {
	PSB_OFFSET, PSB_SIZE,
	PSW0_OFFSET, PSW0_SIZE,
	PSW1_OFFSET, PSW1_SIZE,
	PSW2_OFFSET, PSW2_SIZE,
	PSW3_OFFSET, PSW3_SIZE,
	PSW4_OFFSET, PSW4_SIZE,
	PSW5_OFFSET, PSW5_SIZE,
	RSVD0_OFFSET, RSVD0_SIZE,
	PSWX2_OFFSET, PSWX2_SIZE,
	PSB_SERDES_OFFSET, PSB_SERDES_SIZE,
	RSVD1_OFFSET, RSVD1_SIZE;
	
	/**
	 * Indexes by ordinal, so only positions 0 to 21 are valid; any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static public SBR_INDEX_ENTRY_ATLAS getEntry(int index) {
		return SBR_INDEX_ENTRY_ATLAS.values()[index];
	}
	
	public SBR_BLOCK_TYPE getBlockType() {
		switch(this) {
		case PSB_OFFSET, PSB_SIZE:
			return SBR_BLOCK_TYPE.PSB_HW;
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
		case RSVD0_OFFSET, RSVD0_SIZE:
			return SBR_BLOCK_TYPE.RSVD0;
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
	 * Returns null for PSW6_HW to PSW8_HW, ATLAS2_M0_IMG, RSVD2, RSVD3 and blocks such as
	 * HW_SIGNATURE, since this layout has no entry for them.
	 */
	static public SBR_INDEX_ENTRY_ATLAS getOffsetEntry(SBR_BLOCK_TYPE type) {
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
		case PSWX2_HW:
			return PSWX2_OFFSET;
		case PSB_SERDES:
			return PSB_SERDES_OFFSET;
		case RSVD0:
			return RSVD0_OFFSET;
		case RSVD1:
			return RSVD1_OFFSET;
		default:
			break;
		}
		return null;
	}

	/**
	 * Mirrors getOffsetEntry with the SIZE member and the same null cases.
	 */
	static public SBR_INDEX_ENTRY_ATLAS getSizeEntry(SBR_BLOCK_TYPE type) {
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
		case PSWX2_HW:
			return PSWX2_SIZE;
		case PSB_SERDES:
			return PSB_SERDES_SIZE;
		case RSVD0:
			return RSVD0_SIZE;
		case RSVD1:
			return RSVD1_SIZE;
		default:
			break;
		}
		return null;
	}
}
