/*
 * Patches the register image of a PdeDevice so its device ID fields and serial number reflect the
 * deviceId and revision given at construction. OverwriteData picks a per-family routine; each
 * routine lists ID register offsets for one or more bases and calls Overwrite or Overwrite_Legacy
 * to replace the ID bits while keeping the low 16 bits. It then writes a serial number built from
 * revision and deviceId into register 0x108 of each base. Registers the device does not return are
 * skipped, and the object's own fields are never changed after construction.
 */
package pde.manager;

import pde.device.lib.PdeDevRegister;
import pde.device.lib.PdeDevice;

public class PdeDeviceOverwrites {

	private long deviceId; 
	private long revision;
	private PdeDevice.PdeDeviceFamily family; 
	/**
	 * Consulted only for the Mira family, where it selects OverwriteMiraSpecial over
	 * OverwriteMira.
	 */
	private boolean isSpecialDevice = false;

	
	public PdeDeviceOverwrites(long deviceId, long revision, PdeDevice.PdeDeviceFamily family) {
		this.deviceId = deviceId;
		this.revision = revision;
		this.family = family;
	}
	
	/**
	 * isSpecialDevice is a Boolean unboxed on assignment, so passing null throws
	 * NullPointerException.
	 */
	public PdeDeviceOverwrites(long deviceId, long revision, PdeDevice.PdeDeviceFamily family, Boolean isSpecialDevice) {
		this.deviceId = deviceId;
		this.revision = revision;
		this.family = family;
		this.isSpecialDevice = isSpecialDevice;
	}
	
	public void OverwriteData(PdeDevice device) {
		
		// Families without a case here leave the device untouched; a null family throws
		// NullPointerException from the enum switch.
		switch (this.family) {
		case AltairDeviceFamily:
		case AltairXLDeviceFamily:
			OverwriteAltair(device);
			break;
		case DenebDeviceFamily:
			OverwriteDeneb(device);
			break;
		case SiriusDeviceFamily:
			OverwriteSirius(device);
			break;
		case CygnusDeviceFamily:
			OverwriteCygnus(device);
			break;
		case DracoDeviceFamily:
		case Draco2DeviceFamily:
		case CapellaDeviceFamily:
		case Capella2DeviceFamily:
			OverwriteDraco(device);
			break;
		case MiraDeviceFamily:
			if(isSpecialDevice)
				OverwriteMiraSpecial(device);
			else
				OverwriteMira(device);
			break;
			default:
			return;
		}
	}
	
	private void Overwrite(long[] offsetArr, String[] bitrangeArr, PdeDevice device, long baseOffset){
		for (int i = 0; i < offsetArr.length; i++) {
			// Only the low bit of each "high:low" string is used and the high part is ignored;
			// bitrangeArr needs at least as many entries as offsetArr.
			String[] range = bitrangeArr[i].split(":");
			int rangeLow = Integer.parseInt(range[1]);
			PdeDevRegister reg = device.getRegister(offsetArr[i] + baseOffset);
			if (reg != null) {
				long value = reg.getValue();
				// Setting every bit above 15 and then ANDing with (deviceId << rangeLow) | 0xFFFF
				// keeps the low 16 bits and replaces the rest with the shifted ID: with rangeLow
				// 16, value 0x123410B5 and deviceId 0x8724 give 0xFFFFFFFFFFFF10B5 AND 0x8724FFFF
				// = 0x872410B5.
				value |= 0xFFFF_FFFF_FFFF_0000L;
				long newValue = (deviceId << rangeLow) | 0x0000_0000_0000_FFFFL;
				value &= newValue;
				reg.setValue(value);
				
			}
		}
	}
	
	// Same as Overwrite, but looks registers up through getRegister_Legacy
	private void Overwrite_Legacy(long[] offsetArr, String[] bitrangeArr, PdeDevice device, long baseOffset) {
		for (int i = 0; i < offsetArr.length; i++) {
			String[] range = bitrangeArr[i].split(":");
			int rangeLow = Integer.parseInt(range[1]);
			PdeDevRegister reg = device.getRegister_Legacy(offsetArr[i] + baseOffset);
			if (reg != null) {
				long value = reg.getValue();
				value |= 0xFFFF_FFFF_FFFF_0000L;
				long newValue = (deviceId << rangeLow) | 0x0000_0000_0000_FFFFL;
				value &= newValue;
				reg.setValue(value);
			}
		}
	}
	
	
	protected void OverwriteMiraSpecial(PdeDevice device) {
		// Base 1 shifts every lookup by 0x1000, so the ID goes to 0x1000 and the serial number to
		// 0x1108, both through legacy lookups.
		long[] baseOffset = { 0x00000001L };

		long SERIAL_NUM_REGISTER = 0x108L;
		// Revision sits from bit 24 up, the device ID from bit 8 and 0x10 in the low byte:
		// revision 0xAA with deviceId 0x8724 gives 0xAA872410.
		long serialNum = (revision << 24) | (deviceId << 8) | 0x10;

		// Overwrite the DeviceID for PEX Ports
		long[] deviceIdOffsetArr = { 0x00000L };
		String[] devIdBitrangeArr = { "31:16" };
		Overwrite_Legacy(deviceIdOffsetArr, devIdBitrangeArr, device, baseOffset[0] * 4096L);

		// Overwrite the Serial Number register
		for (int i = 0; i < baseOffset.length; i++) {
			PdeDevRegister reg = device.getRegister_Legacy(SERIAL_NUM_REGISTER + (baseOffset[i] * 4096L));
			if (reg != null) {
				reg.setValue(serialNum);
			}
		}
	}

	protected void OverwriteMira(PdeDevice device) {
		long[] baseOffset = { 0x00000000L };

		long SERIAL_NUM_REGISTER = 0x108L;
		long serialNum = (revision << 24) | (deviceId << 8) | 0x10;

		// Overwrite the DeviceID for PEX Ports
		long[] deviceIdOffsetArr = { 0x00000L, 0x000A8L, 0x00958L };
		String[] devIdBitrangeArr = { "31:16", "31:16", "31:16" };
		// Device IDs are found through getRegister here, while the serial number below uses
		// getRegister_Legacy.
		Overwrite(deviceIdOffsetArr, devIdBitrangeArr, device, baseOffset[0] * 4096L);

		// Overwrite the Serial Number register
		for (int i = 0; i < baseOffset.length; i++) {
			PdeDevRegister reg = device.getRegister_Legacy(SERIAL_NUM_REGISTER + (baseOffset[i] * 4096L));
			if (reg != null) {
				reg.setValue(serialNum);
			}
		}
	}
	
	protected void OverwriteDraco(PdeDevice device) {
		// Entry 0 covers the PEX ports, entries 1 and 2 the NT virtual and NT link ports; each
		// entry is multiplied by 4096 (0x1000), so an entry of 8 puts that serial number at
		// 0x8108.
		long[] baseOffset = { 0x00000000L, 
		                      device.getNTVirtualPort(),
		                      device.getNTLinkPort()};
		
		long SERIAL_NUM_REGISTER = 0x108L;
		long serialNum = (revision << 24) | (deviceId << 8) | 0x10;
		
		// Overwrite the DeviceID for PEX Ports
		long[] deviceIdOffsetArr  = { 0x00000L, 0x000A8L, 0x00958L };
		String[] devIdBitrangeArr = {  "31:16",   "31:16",   "31:16" };
		Overwrite( deviceIdOffsetArr, devIdBitrangeArr, device, (baseOffset[0] * 4096L ));
		
		// Overwrite the DeviceID for NT Ports 
		long[] ntDeviceIdArr  = { 0x00000L, 0x0002CL, 0x000A8L, 0x00958L };
		String[] ntDevIdBitrangeArr = {  "31:16",  "31:16",  "31:16",  "31:16" };
		Overwrite( ntDeviceIdArr, ntDevIdBitrangeArr, device, (baseOffset[1] * 4096L ) );
		Overwrite( ntDeviceIdArr, ntDevIdBitrangeArr, device, (baseOffset[2] * 4096L ) );
		
		// Overwrite the Serial Number register
		for( int i=0; i<baseOffset.length; i++ ) {
			PdeDevRegister reg = device.getRegister( SERIAL_NUM_REGISTER + (baseOffset[i] * 4096L ));
			if( reg!=null ) reg.setValue( serialNum );
		}

	}

	protected void OverwriteCygnus(PdeDevice device) {
		long[] baseOffset = { 0x00000000L, 
		                      device.getNTVirtualPort(),
		                      device.getNTLinkPort()};
		
		long SERIAL_NUM_REGISTER = 0x108L;
		long serialNum = (revision << 24) | (deviceId << 8) | 0x10;
		
		// Overwrite the DeviceID for PEX Ports
		long[] deviceIdOffsetArr  = { 0x00000L, 0x000A8L, 0x00B78L };
		String[] devIdBitrangeArr = {  "31:16",   "31:16",   "31:16" };
		Overwrite( deviceIdOffsetArr, devIdBitrangeArr, device, (baseOffset[0] * 4096L ));
		
		// Overwrite the DeviceID for NT Ports 
		long[] ntDeviceIdArr  = { 0x00000L, 0x0002CL, 0x000A8L, 0x00B78L };
		String[] ntDevIdBitrangeArr = {  "31:16",  "31:16",  "31:16",  "31:16" };
		Overwrite( ntDeviceIdArr, ntDevIdBitrangeArr, device, (baseOffset[1] * 4096L ) );
		Overwrite( ntDeviceIdArr, ntDevIdBitrangeArr, device, (baseOffset[2] * 4096L ) );
		
		// Overwrite the Serial Number register
		for( int i=0; i<baseOffset.length; i++ ) {
			PdeDevRegister reg = device.getRegister( SERIAL_NUM_REGISTER + (baseOffset[i] * 4096L ));
			if( reg!=null ) reg.setValue( serialNum );
		}
	}

	protected void OverwriteSirius(PdeDevice device) {
		// Five bases: 0 and 0x40 for PEX ports, then NT virtual, NT link, and 0x41, which is used
		// only when isDmaDevice is true.
		long[] baseOffset = { 0x00000000L, 
				              0x00040L, 
				              device.getNTVirtualPort(),
				              device.getNTLinkPort(),
				              0x00041L };
		
		long SERIAL_NUM_REGISTER = 0x108L;
		long serialNum = (revision << 24) | (deviceId << 8) | 0x10;
		
		// Overwrite the DeviceID for PEX Ports
		long[] deviceIdOffsetArr  = { 0x00000L, 0x000A8L, 0x00958L };
		String[] devIdBitrangeArr = {  "31:16",   "31:16",   "31:16" };
		Overwrite( deviceIdOffsetArr, devIdBitrangeArr, device, (baseOffset[0] * 4096L ));
		Overwrite( deviceIdOffsetArr, devIdBitrangeArr, device, (baseOffset[1] * 4096L ));
		
		// Overwrite the DeviceID for NT Ports 
		long[] ntDeviceIdArr  = { 0x00000L, 0x0002CL, 0x000A8L, 0x00958L };
		String[] ntDevIdBitrangeArr = {  "31:16",  "31:16",  "31:16",  "31:16" };
		Overwrite( ntDeviceIdArr, ntDevIdBitrangeArr, device, (baseOffset[2] * 4096L ) );
		Overwrite( ntDeviceIdArr, ntDevIdBitrangeArr, device, (baseOffset[3] * 4096L ) );

		// Overwrite the Non PEX DMA device if exists
		if ( device.isDmaDevice() ) {
			long[] dmaDeviceIdArr  = { 0x00000L, 0x0002CL, 0x000A8L };
			// Overwrite loops over the offsets only, so just the first three range strings are
			// read.
			String[] dmaDevIdBitrangeArr = {  "31:16",  "31:16",  "31:16",  "31:16" };
			Overwrite( dmaDeviceIdArr, dmaDevIdBitrangeArr, device, (baseOffset[4] * 4096L ) ); 
			
			PdeDevRegister reg = device.getRegister( SERIAL_NUM_REGISTER + (baseOffset[4] * 4096L ));
			if( reg!=null ) reg.setValue( serialNum );
		}
	
		// Overwrite the Serial Number register
		for( int i=0; i<(baseOffset.length-1); i++ ) {
			PdeDevRegister reg = device.getRegister( SERIAL_NUM_REGISTER + (baseOffset[i] * 4096L ));
			if( reg!=null ) reg.setValue( serialNum );
		}
	}

	protected void OverwriteDeneb(PdeDevice dev) {
		long[] baseOffset = { 0x00000000L, 
				              dev.getNTVirtualPort(),
				              dev.getNTLinkPort() };
		
		long SERIAL_NUM_REGISTER = 0x108L;
		long serialNum = (revision << 24) | (deviceId << 8) | 0x10;
		
		// Overwrite the DeviceID for PEX Ports
		long[] deviceIdOffsetArr  = { 0x00000L, 0x000A8L, 0x00958L };
		String[] devIdBitrangeArr = {  "31:16",   "31:16",   "31:16" };
		Overwrite( deviceIdOffsetArr, devIdBitrangeArr, dev, (baseOffset[0] * 4096L ));
		
		// Overwrite the DeviceID for NT Ports, skipped for Pex8647
		if ( deviceId != PdeDevice.PdeDeviceTypes.Pex8647.getDeviceId() ) {
			long[] ntDeviceIdArr  = { 0x00000L, 0x0002CL, 0x000A8L, 0x00958L };
			String[] ntDevIdBitrangeArr = {  "31:16",  "31:16",  "31:16",  "31:16" };
			Overwrite( ntDeviceIdArr, ntDevIdBitrangeArr, dev, (baseOffset[1] * 4096L ));
			Overwrite( ntDeviceIdArr, ntDevIdBitrangeArr, dev, (baseOffset[2] * 4096L ));
		}
		
		// Overwrite the Serial Number register
		for( int i=0; i<baseOffset.length; i++ ) {
			PdeDevRegister reg = dev.getRegister( SERIAL_NUM_REGISTER + (baseOffset[i] * 4096L ));
			if( reg!=null ) reg.setValue( serialNum );
		}
	}
	
	// Altair Family
	protected void OverwriteAltair(PdeDevice dev) {
		long SERIAL_NUM_REGISTER = 0x108L;
		long serialNum = (revision << 24) | (deviceId << 8) | 0x10;

		// Overwrite the DeviceID for PEX Ports
		long[] deviceIdOffsetArr  = { 0x00000L, 0x00094L, 0x000E0L };
		String[] devIdBitrangeArr = {  "31:16",   "31:16",   "31:16" };
		// Altair uses a single base at 0, so offsets pass unshifted and the serial number sits at
		// 0x108.
		Overwrite( deviceIdOffsetArr, devIdBitrangeArr, dev, 0x0L );

		// Overwrite the Serial Number register
		PdeDevRegister reg = dev.getRegister( SERIAL_NUM_REGISTER);
		if( reg!=null ) reg.setValue( serialNum );
	}

}
