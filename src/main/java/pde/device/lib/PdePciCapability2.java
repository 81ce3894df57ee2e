/*
 * Capability descriptor that also records the config header type it applies to, with a multi-line
 * toString for logging.
 */
package pde.device.lib;

import java.io.Serializable;

/**
 * Similar to PdePciCapability but carries the config header type as well.
 */
public class PdePciCapability2 extends PdePciCapability implements Serializable {

	private static final long serialVersionUID = 4603202173245756555L;
	public ConfigHeaderType getHeaderType() {
		return headerType;
	}

	public void setHeaderType(ConfigHeaderType headerType) {
		this.headerType = headerType;
	}

	/**
	 * Left as Invalid, the descriptor is filed by PdePciCapabilitiesMgr2 under both Type0 and
	 * Type1.
	 */
	private ConfigHeaderType headerType = ConfigHeaderType.Invalid;
	
	@Override
	public String toString() {
		// Prints the range as high then low; the register walker logs this text for capability ids
		// that have no first register template.
		return "PdePciCapability2 :: \n" + "\tId - " + getId()
				+ "\n\tName - " + getName() + "\n\tCapability Type - "
				+ getCapType() + "\n\tHeader Type - " + getHeaderType()
				+ "\n\tRange - " + getRangeHigh() + ":" + getRangeLow()
				+ "\n\tSize - " + getSize() + "\n\tVariable size - "
				+ getVariableSize();
	}
}
