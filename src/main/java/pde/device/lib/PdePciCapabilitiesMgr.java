/*
 * Holds PCI capability descriptors in a map keyed by capability type and id, and finds the
 * descriptor for a raw register. The register-based and reverse lookups first turn an address into
 * a type. They then mask the id out of the value and call the id lookup, which falls back to the
 * entry filed under id 0xFF. getOject always returns null, so lookups go through the getCapability
 * methods.
 */
package pde.device.lib;

import java.io.Serializable;
import java.util.HashMap;

import pde.utilities.PdePciCabalityException;

public class PdePciCapabilitiesMgr implements IPdeObjectCollection, Serializable {

	private static final long serialVersionUID = -2464090422411121746L;

	/**
	 * Addresses below this bound count as PCI capabilities, and 0xFF itself and above count as
	 * PCIe extended; for example 0x40 gives Pci and 0x100 gives PcieExtended.
	 */
	int pciCapAddrHigh = 0xFF;
	int pciCapIdMask = 0xFF;
	int pciXCapIdMask = 0xFFFF;
	private HashMap<String, PdePciCapability> pciCapMap = new HashMap<String, PdePciCapability>();
	
	@Override
	public void addObject(Object o) {
		PdePciCapability pciCap = (PdePciCapability) o;
		// A second descriptor with the same id and type replaces the first one in the map.
		String key = getKey(pciCap.getId(), pciCap.getCapType());
		pciCapMap.put(key, pciCap);
	}

	@Override
	public Object getOject(Object key) {
		return null;
	}
	
	public PdePciCapability getCapability(int id, long addr) {
		PdePciCapability cap = null;
		PdePciCapability.PciCapabilityType type = getCapType(addr);
		if (type != PdePciCapability.PciCapabilityType.Invalid) {

			String key = getKey(id, type);
			if (pciCapMap.containsKey(key)) {
				cap = pciCapMap.get(key);
			} else {
				// An unknown id falls back to the 0xFF entry for the same type; if that entry is
				// missing too, null is returned.
				key = getKey(0xFF, type);
				cap = pciCapMap.get(key);
			}
		}

		return cap;
	}

	public PdePciCapability getCapability(PdeDevRegister reg) throws PdePciCabalityException {

		// The type is chosen from the register's port address, not from its absolute address.
		long addr = reg.getPortAddress();
		long val = reg.getValue();

		PdePciCapability.PciCapabilityType type = getCapType(addr);
		int id = 0;

		// PCI ids sit in the low 8 bits and extended ids in the low 16 bits; for example, a value
		// of 0x00017005 read as PCI gives id 5.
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

		return getCapability(id, addr);

	}
	
	/**
	 * This method reverses the process used to populate the PdePciCapability
	 * HashMap. This is most useful initializing a PdePciCapability object.
	 * 
	 * @param addr
	 *            Address of the PCI/PcieExt field
	 * @param regValue
	 *            Unsigned PCI/PcieExt Capability field value
	 * @return Matching PdePciCapability object
	 * @throws PdePciCabalityException
	 */
	public PdePciCapability getCapabilityRev(long addr, long regValue) throws PdePciCabalityException {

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

		return getCapability(id, addr);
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
	
	private String getKey(int id, PdePciCapability.PciCapabilityType cType) {
		// The id is printed as at least two uppercase hex digits, so 5 becomes 05 and 0x1A becomes
		// 1A.
		return cType.toString() + String.format("%02X", id);
	}
}
