/*
 * Serializable description of one PCI or I2C device: bus, slot and function, IDs, revision, and
 * several PdeRemDefines enum fields. Setters that take int codes turn them into those enums,
 * either through PdeRemDefines lookup methods or by indexing values() with the code. compareTo
 * sorts only by vendor, device, revision and location, while equals also compares handles, port
 * data, chipType and the enums, so two keys can compare as 0 yet be unequal. updateRevision
 * rewrites Revision in place for 0x8111 devices.
 */
package pde.remote.lib;

import java.io.Serializable;
import java.util.logging.Level;

import pde.ServerConstants;

public class PLX_DEVICE_KEY implements Serializable, Comparable<PLX_DEVICE_KEY> {

	private static final long serialVersionUID = 1L;
	public int bus;
	public int slot;
	public int function;
	/**
	 * Private, unlike the other IDs; read and written through getVendorId and setVendorId.
	 */
	private int VendorId;
	public int DeviceId;
	public int SubVendorId;
	public int SubDeviceId;
	public int Revision;
	public int DeviceNumber;
	/**
	 * Remains HEADER_TYPE_INVALID until setHeaderType maps a code.
	 */
	public PdeRemDefines.PCI_HEADER_TYPE headerType = PdeRemDefines.PCI_HEADER_TYPE.
					HEADER_TYPE_INVALID;
	public boolean isSubordinate;
	public int deviceHandle;
	public int ntPortNum;
	public int plxFamily;
	public int plxPort;
	public PdeRemDefines.PORT_TYPE deviceMode = PdeRemDefines.PORT_TYPE.PLX_PORT_UNKNOWN;
	public PdeRemDefines.PLX_CHIP_MODE chipMode;
	public PdeRemDefines.PDE_API_TYPE apiType = PdeRemDefines.PDE_API_TYPE.PCI;
	public PDE_PLX_CHIP_TYPE chipType;
	public PdeRemDefines.PDE_PLX_NT_PORT_TYPE ntPortType;
	public int address;
	public boolean isI2cDevice;
	
	
	/**
	 * chipType is allocated here so that setChipType can write its fields directly; ntPortType
	 * starts as unknown.
	 */
	public PLX_DEVICE_KEY() {
		chipType = new PDE_PLX_CHIP_TYPE();
		ntPortType = PdeRemDefines.PDE_PLX_NT_PORT_TYPE.PLX_SPEC_PORT_UNKNOWN;
	}
	
	public void setHeaderType(int htype) {
		// Reset first, so that if getType throws for an unknown code the field stays
		// HEADER_TYPE_INVALID; the exception is logged, not rethrown.
		this.headerType = PdeRemDefines.PCI_HEADER_TYPE.HEADER_TYPE_INVALID;
		try {
			this.headerType = PdeRemDefines.PCI_HEADER_TYPE.getType(htype);
		} catch(Exception e) {
			ServerConstants.SERVER_LOGGER.log(Level.SEVERE, "Error setting header type", e);
		}
	}
	
	public void setChipType(int tdeviceId, int tvendorId, int trevisionId, int ttype, int tdev_type) {
		chipType.deviceId = tdeviceId;
		chipType.vendorId = tvendorId;
		// Keeps only the low 8 bits: 0x1AB becomes the byte 0xAB, which Java reads as -85.
		chipType.revisionId = ((byte) (trevisionId & 0xFF));
		chipType.type = PdeRemDefines.PCI_DEVICE_TYPE.getType(ttype);
		chipType.dev_type = PdeRemDefines.PDE_PCI_DEVICE_TYPE.getType(tdev_type);
		chipType.dev_type = PdeRemDefines.PDE_PCI_DEVICE_TYPE.getType(tdev_type);
	}
	
	public void setNTPortType(int portType) {
		// Codes below NT_PORT_NONE's ordinal are used as ordinals of PDE_PLX_NT_PORT_TYPE.
		// NT_PORT_NONE's code and anything above it map to PLX_SPEC_PORT_INVALID, and a negative
		// code makes the values() index throw ArrayIndexOutOfBoundsException.
		if(portType < PdeRemDefines.PDE_PLX_NT_PORT_TYPE.NT_PORT_NONE.ordinal()) {
			ntPortType = PdeRemDefines.PDE_PLX_NT_PORT_TYPE.values()[portType];
		}else
			this.ntPortType = PdeRemDefines.PDE_PLX_NT_PORT_TYPE.PLX_SPEC_PORT_INVALID;
	}

	public void setVendorId(int vendorId) {
		this.VendorId = vendorId;
	}
	
	public int getVendorId() {
		return VendorId;
	}

	/**
	 * One int sets both deviceMode and chipMode, so the two stay in step when set this way.
	 */
	public void setDeviceMode(int deviceMode) {
		this.deviceMode = PdeRemDefines.PORT_TYPE.getPortType(deviceMode);
		this.setChipMode(deviceMode);
	}
	
	public PdeRemDefines.PORT_TYPE getDeviceMode() {
		return this.deviceMode;
	}
	
	public void setChipMode(int deviceMode) {
		chipMode = PdeRemDefines.PLX_CHIP_MODE.getChipMode(deviceMode);
	}
	
	public void setChipMode(PdeRemDefines.PLX_CHIP_MODE deviceMode) {
		chipMode = deviceMode;
	}
	
	public PdeRemDefines.PLX_CHIP_MODE getChipMode() {
		return chipMode;
	}
	
	public void setApiType(int type) {
		// type is used as an ordinal, so a value outside 0 to values().length-1 throws
		// ArrayIndexOutOfBoundsException. Only I2C_AARDVARK sets isI2cDevice; other types leave it
		// as it was.
		this.apiType = PdeRemDefines.PDE_API_TYPE.values()[type];
		if(this.apiType == PdeRemDefines.PDE_API_TYPE.I2C_AARDVARK)
			this.isI2cDevice = true;
	}
	
	public PdeRemDefines.PDE_API_TYPE getApiType() {
		// A null apiType is replaced by PCI and stored, so this never returns null.
		if(this.apiType == null)
			this.apiType = PdeRemDefines.PDE_API_TYPE.PCI;
		return this.apiType;
		
	}
	
	@Override
	public String toString() {
		
		// Every number prints as lowercase hex without leading zeros; bus 16, for example, prints
		// as 10.
		return "PLX_DEVICE_KEY :: "+Integer.toHexString(VendorId)+":"+
				Integer.toHexString(DeviceId)+
				" | [B:F:S]="+Integer.toHexString(bus)+":"+
				Integer.toHexString(slot)+":"+
				Integer.toHexString(function)+
				" | plxPort="+Integer.toHexString(plxPort)+
				" | rev "+Integer.toHexString(Revision)+
				" | isSubordinate="+isSubordinate;
	}


	/**
	 * Returns the difference of the first field that differs among VendorId, DeviceId, Revision,
	 * bus, slot and function. With the earlier fields equal, bus 3 against 1 gives 2.
	 */
	@Override
	public int compareTo(PLX_DEVICE_KEY o) {
		
		if(VendorId != o.VendorId) {
			return VendorId-o.VendorId;
		} else if(DeviceId != o.DeviceId) {
			return DeviceId-o.DeviceId;
		} else if(Revision != o.Revision) {
			return Revision-o.Revision;
		} else if(bus != o.bus) {
			return bus-o.bus;
		} else if(slot != o.slot) {
			return slot-o.slot;
		} else if(function != o.function) {
			return function-o.function;
		} 
		
		return 0;
	}


	@Override
	public boolean equals(Object obj) {
		
		// Compares location, every ID, DeviceNumber, handle, port and family fields, headerType,
		// chipType, ntPortType, chipMode and apiType. isSubordinate, deviceMode, address and
		// isI2cDevice are left out. headerType, chipType and ntPortType are compared through the
		// other key's equals.
		if(obj instanceof PLX_DEVICE_KEY) {
			PLX_DEVICE_KEY key = (PLX_DEVICE_KEY)obj;
			if(key.bus == bus &&
				key.slot == slot &&
				key.function == function &&
				key.VendorId == VendorId &&
				key.DeviceId == DeviceId &&
				key.SubVendorId == SubVendorId &&
				key.SubDeviceId == SubDeviceId &&
				key.Revision == Revision &&
				key.DeviceNumber == DeviceNumber &&
				key.headerType.equals(headerType) &&
				key.chipType.equals(chipType) &&
				key.ntPortType.equals(ntPortType) &&
				key.deviceHandle == deviceHandle &&
				key.ntPortNum == ntPortNum &&
				key.plxFamily == plxFamily &&
				key.plxPort == plxPort &&
				key.chipMode == chipMode &&
				key.apiType == apiType)
				return true;
		}
		return false;
			
	}
	
	/**
	 * 
	 * Rewrites the revision of 0x8111 devices as a hex value
	 * 
	 * @param plxKey
	 * @return the updated key
	 */
	public static PLX_DEVICE_KEY updateRevision(PLX_DEVICE_KEY plxKey) {
		
		// Revision/16 takes the high nibble: 1 gives the letter A, and any other value gives B.
		if(plxKey.DeviceId == 0x8111) {
			int tmpRev = 0;
 			String strRev = "";
 			
			tmpRev = plxKey.Revision;
			tmpRev /= 16;
			
			if(tmpRev == 1)
				strRev += "A"; 
			else {
				strRev += "B";
			}

			// A low nibble of 0, 1 or 2 adds A, B or C; any other value adds nothing.
			tmpRev = plxKey.Revision - (tmpRev * 16);
			
			switch(tmpRev) {

			case 0:
				strRev += "A";
				break;
			case 1:
				strRev += "B";
				break;
			case 2:
				strRev += "C";
				break;
			}
			// The letters are parsed as hex: revision 0x21 gives "BB", which is 187, and 0x10
			// gives "AA", which is 170. The key is changed in place and also returned.
			plxKey.Revision = Integer.parseInt(strRev, 16);
		}
		
		return plxKey;
		
	}
}
