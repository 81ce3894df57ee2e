package pde.device.lib;

import java.io.Serializable;

/**
 * Describes one PCI or PCI Express extended capability as registered in the capability
 * databases (PdePciCapabilitiesMgr/Mgr2): its ID, name, kind, size in bytes and the register
 * range it covers.
 *
 * Written for this build: the original class was not part of the source. The serialized form of
 * the original (field names, serialVersionUID) is unknown, so databases written with this class
 * are the only ones it can read.
 */
public class PdePciCapability implements Serializable {

	/**
	 * Changing this makes the capability databases already written unreadable.
	 */
	private static final long serialVersionUID = 6184221957036920173L;

	/**
	 * PCI configuration header type. The order is the header-type field value: callers index
	 * values()[headerType], so Type0 is 0, Type1 is 1 and anything else maps to Invalid.
	 */
	public enum ConfigHeaderType {
		/**
		 * Callers index values() by the header-type field, so Type0 and Type1 must stay first and
		 * in this order.
		 */
		Type0,
		Type1,
		Invalid
	}

	/**
	 * Kind of capability: a standard PCI capability (config space below 0x100) or a PCI Express
	 * extended capability.
	 */
	public enum PciCapabilityType {
		/**
		 * Enum constants are serialized by name, so renaming one breaks the databases already
		 * written.
		 */
		Pci,
		PcieExtended,
		Invalid
	}

	private int id;
	private String name;
	/**
	 * Invalid until setCapType is called.
	 */
	private PciCapabilityType capType = PciCapabilityType.Invalid;
	/** Size in bytes */
	private int size;
	private boolean variableSize;
	/**
	 * Config space bounds where the capability may sit. PdeDbGenerator sets 0x40 to 0xFF for Pci
	 * and 0x100 to 0xFFF for PcieExtended.
	 */
	private int rangeHigh;
	private int rangeLow;

	public PdePciCapability() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public PciCapabilityType getCapType() {
		return capType;
	}

	public void setCapType(PciCapabilityType capType) {
		this.capType = capType;
	}

	/**
	 * @return the size of the capability structure in bytes
	 */
	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public boolean getVariableSize() {
		return variableSize;
	}

	public void setVariableSize(boolean variableSize) {
		this.variableSize = variableSize;
	}

	public int getRangeHigh() {
		return rangeHigh;
	}

	public void setRangeHigh(int rangeHigh) {
		this.rangeHigh = rangeHigh;
	}

	public int getRangeLow() {
		return rangeLow;
	}

	public void setRangeLow(int rangeLow) {
		this.rangeLow = rangeLow;
	}
}
