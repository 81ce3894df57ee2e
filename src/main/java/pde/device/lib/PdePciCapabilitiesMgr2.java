/*
 * Registry of PCI capability descriptors keyed by capability type, config header type and id, so
 * one id can map to different descriptors for Type0 and Type1 headers. The register walker
 * resolves each capability header through the register overload and passes the device's header
 * type. That overload derives the type from the register's port address, masks out the id and
 * defers to the id lookup. Every lookup falls back to the id 0xFF entry under the same type and
 * header, and it returns null when neither entry exists.
 */
package pde.device.lib;

import java.io.Serializable;
import java.util.HashMap;

import pde.utilities.PdePciCabalityException;

/**
 * Similar to PdePciCapabilitiesMgr, but hashes on header type as well.
 */
public class PdePciCapabilitiesMgr2 implements IPdeObjectCollection, Serializable {

	private static final long serialVersionUID = -2106611774249621193L;

	/**
	 * This uses the same split as the address-based type lookup: below 0xFF is PCI, and 0xFF and
	 * up is PCIe extended.
	 */
	int pciCapAddrHigh = 0xFF;
	int pciCapIdMask = 0xFF;
	int pciXCapIdMask = 0xFFFF;
	private HashMap<String, PdePciCapability2> pciCapMap = new HashMap<String, PdePciCapability2>();
	
	@Override
	public void addObject(Object o) {
		PdePciCapability2 pciCap = (PdePciCapability2) o;
		// A descriptor with a concrete header type is filed once. One with Invalid is filed under
		// both Type0 and Type1, so a lookup with either header finds it.
		if (pciCap.getHeaderType() != PdePciCapability.ConfigHeaderType.Invalid) {
			String key = getKey(pciCap.getId(), pciCap.getCapType(), pciCap.getHeaderType());
			pciCapMap.put(key, pciCap);
		}
		else {
			String key = getKey(pciCap.getId(), pciCap.getCapType(), PdePciCapability.ConfigHeaderType.Type0);
			pciCapMap.put(key, pciCap);
			key = getKey(pciCap.getId(), pciCap.getCapType(), PdePciCapability.ConfigHeaderType.Type1);
			pciCapMap.put(key, pciCap);
		}
	}

	@Override
	public Object getOject(Object key) {
		// This always returns null; lookups go through the getCapability overloads instead.
		return null;
	}
	
	public PdePciCapability2 getCapability(int id, long addr,
			PdePciCapability.ConfigHeaderType headerType) {
		PdePciCapability2 cap = null;
		PdePciCapability.PciCapabilityType type = getCapType(addr);
		if (type != PdePciCapability.PciCapabilityType.Invalid) {

			String key = getKey(id, type, headerType);
			if (pciCapMap.containsKey(key)) {
				cap = pciCapMap.get(key);
			} else {
				// This is the fallback key; for example, an unmapped extended id 0x23 under Type1
				// is looked up again as id 0xFF.
				key = getKey(0xFF, type, headerType);
				cap = pciCapMap.get(key);
			}
		}

		return cap;
	}
	
	/**
	 * This is the same lookup as the address overload, except the caller supplies the capability
	 * type directly.
	 */
	public PdePciCapability2 getCapability(int id, PdePciCapability.PciCapabilityType type,
			PdePciCapability.ConfigHeaderType headerType) {
		PdePciCapability2 cap = null;
		if (type != PdePciCapability.PciCapabilityType.Invalid) {

			String key = getKey(id, type, headerType);
			if (pciCapMap.containsKey(key)) {
				cap = pciCapMap.get(key);
			} else {
				key = getKey(0xFF, type, headerType);
				cap = pciCapMap.get(key);
			}
		}

		return cap;
	}

	public PdePciCapability2 getCapability(PdeDevRegister reg, PdePciCapability.ConfigHeaderType hType) throws PdePciCabalityException {

		// The type comes from the port address, and the id is the low 8 bits for PCI or the low 16
		// bits for extended; for example, value 0x14010001 at 0x100 gives id 1.
		long addr = reg.getPortAddress();
		long val = reg.getValue();

		PdePciCapability.PciCapabilityType type = getCapType(addr);
		int id = 0;

		switch (type) {
		case Pci:
			id = (int) (val & pciCapIdMask);
			break;

		case PcieExtended:
			id = (int) (val & pciXCapIdMask);
			break;

		default:
			throw new PdePciCabalityException(String.format("Unknown Capability Type: %X",
					type));

		}

		return getCapability(id, addr, hType);

	}
	
	/**
	 * Extracts an id from a raw value with the same masks the lookups use, without touching the
	 * map.
	 */
	public int getCapabilityId(int val, PdePciCapability.PciCapabilityType type) throws PdePciCabalityException {
		int id = 0;

		switch (type) {
		case Pci:
			id = val & pciCapIdMask;
			break;

		case PcieExtended:
			id = val & pciXCapIdMask;
			break;

		default:
			throw new PdePciCabalityException(String.format("Unknown Capability Type: %s",
					type));

		}
		
		return id;
	}
	
	public PdePciCapability.PciCapabilityType getCapType(long addr) {
		PdePciCapability.PciCapabilityType cType = PdePciCapability.PciCapabilityType.Invalid;
		
		if (addr < pciCapAddrHigh)
			cType = PdePciCapability.PciCapabilityType.Pci;
		else {
			cType = PdePciCapability.PciCapabilityType.PcieExtended;
		}
		
		return cType;
	}
	
	/**
	 * This method reverses the process used to populate the PdePciCapability
	 * HashMap. This is most useful initializing a PdePciCapability object.
	 * 
	 * @param addr
	 *            Address of the PCI/PcieExt field
	 * @param regValue
	 *            Unsigned PCI/PcieExt Capability field value
	 * @return Matching PdePciCapability2 object
	 * @throws PdePciCabalityException
	 */
	public PdePciCapability2 getCapabilityRev(long addr, long regValue, PdePciCapability.ConfigHeaderType hType) throws PdePciCabalityException {

		// The int cast keeps the low 32 bits of the value before the id mask is applied.
		int capRegValue = (int) (regValue & 0xFFFFFFFF);
		
		PdePciCapability.PciCapabilityType type = getCapType(addr);
		int id = 0;
		switch (type) {
		case Pci:
			id = capRegValue & pciCapIdMask;
			break;

		case PcieExtended:
			id = capRegValue & pciXCapIdMask;
			break;

		default:
			throw new PdePciCabalityException(String.format("Unknown Capability Type: %X",
					type));

		}

		return getCapability(id, addr, hType);
	}	
	
	
	private String getKey(int id, PdePciCapability.PciCapabilityType cType, PdePciCapability.ConfigHeaderType hType) {
		// The id is written as lowercase hex without padding, so 0x1A becomes 1a; only this method
		// builds keys, so stores and lookups always agree.
		return cType.toString() + "_" + hType.toString() + "_" + Integer.toHexString(id);
	}
}
