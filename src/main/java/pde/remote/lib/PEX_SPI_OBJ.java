/*
 * Serializable record of SPI settings: tag, flags, chip select, I/O mode, page and sector
 * geometry, IDs and two addresses. equals and compareTo walk the same eleven fields in the same
 * order, and toString prints all of them except IsValidTag in hex.
 */
package pde.remote.lib;

import java.io.Serializable;

public class PEX_SPI_OBJ implements Serializable, Comparable<PEX_SPI_OBJ> {

	public long IsValidTag;
	public int Flags;
	public int ChipSel;
	public int IoMode;
	public int PageSize;
	public int SectorsCount;
	public int SectorSize;
	public int MfgID;
	public int DeviceId;
	public long CtrlBaseAddr;
	public long MmapAddr;
	
	/**
	 * Every field starts at zero.
	 */
	public PEX_SPI_OBJ() {
		
	}
	
	@Override
	public String toString() {
	
		// %02X pads to at least two hex digits and %08X to at least eight; wider values print in
		// full.
		return String.format("Flags : %02X, ChipSel : %02X, IoMode : %02X, PageSize : %02X, SectorCount : %02X, " +
		"SectorSize : %02X, MfgID : %02X, DeviceId : %08X, CtrlBaseAddr : %08X, MmapAddr : %08X,", 
		Flags, ChipSel,IoMode,PageSize, SectorsCount, SectorSize, MfgID, DeviceId, CtrlBaseAddr, MmapAddr);
		
	}
	
	/**
	 * Orders by the first field that differs, in declaration order, and returns the raw
	 * difference: Flags 5 against 3 gives 2 when IsValidTag matches. Differences of the long
	 * fields are cast to int.
	 */
	@Override
	public int compareTo(PEX_SPI_OBJ o) {
		
		if(IsValidTag != o.IsValidTag) {
			return (int) (IsValidTag-o.IsValidTag);
		} else if(Flags != o.Flags) {
			return Flags-o.Flags;
		} else if(ChipSel != o.ChipSel) {
			return ChipSel-o.ChipSel;
		} else if(IoMode != o.IoMode) {
			return IoMode-o.IoMode;
		}else if(PageSize != o.PageSize) {
			return PageSize-o.PageSize;
		}else if(SectorsCount != o.SectorsCount) {
			return SectorsCount-o.SectorsCount;
		}else if(SectorSize != o.SectorSize) {
			return SectorSize-o.SectorSize;
		}else if(MfgID != o.MfgID) {
			return MfgID-o.MfgID;
		}else if(DeviceId != o.DeviceId) {
			return DeviceId-o.DeviceId;
		}else if(CtrlBaseAddr != o.CtrlBaseAddr) {
			return (int) (CtrlBaseAddr-o.CtrlBaseAddr);
		}else if(MmapAddr != o.MmapAddr) {
			return (int) (MmapAddr - o.MmapAddr);
		} 
		
		return 0;
		
	}
	
	@Override
	public boolean equals(Object obj) {
	
		// Fields are compared with == only; anything that is not a PEX_SPI_OBJ, null included,
		// gives false.
		if(obj instanceof PEX_SPI_OBJ) {	
			PEX_SPI_OBJ spi = (PEX_SPI_OBJ)obj;
			if(spi.IsValidTag == IsValidTag &&
				spi.Flags == Flags &&
				spi.ChipSel == ChipSel &&
				spi.IoMode == IoMode &&
				spi.PageSize == PageSize &&
				spi.SectorsCount == SectorsCount &&
				spi.SectorSize == SectorSize &&
				spi.MfgID == MfgID &&
				spi.DeviceId == DeviceId &&
				spi.CtrlBaseAddr == CtrlBaseAddr &&
				spi.MmapAddr == MmapAddr)
				return true;
		}
		return false;
	
	}
	
}
