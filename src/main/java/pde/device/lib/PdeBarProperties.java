/*
 * Keeps a private copy of a PLX_BAR_PROPERTIES and exposes its BAR value and size as unsigned
 * 32-bit numbers.
 */
package pde.device.lib;

import pde.remote.lib.PLX_BAR_PROPERTIES;

public class PdeBarProperties {
	private PLX_BAR_PROPERTIES barProperties;
	/**
	 * Copies fields one by one, so later changes to props are not seen here.
	 */
	public PdeBarProperties(PLX_BAR_PROPERTIES props) {
		this.barProperties = new PLX_BAR_PROPERTIES();
		this.barProperties.BarValue = props.BarValue;
		this.barProperties.bIoSpace = props.bIoSpace;
		this.barProperties.b64bit = props.b64bit;
		this.barProperties.Physical = props.Physical;
		this.barProperties.Size = props.Size;
	}

	public PdeBarProperties() {
		this.barProperties = new PLX_BAR_PROPERTIES();
		this.barProperties.BarValue = 0;
		this.barProperties.bIoSpace = false;
		this.barProperties.b64bit = false;
		this.barProperties.Physical = 0L;
		this.barProperties.Size = 0L;

	}

	/**
	 * Masking keeps only the low 32 bits, so a stored -1 reads as 4294967295.
	 */
	public long getBarValue() {
		return this.barProperties.BarValue & 0xffffffffL;
	}

	public long getSize() {
		return this.barProperties.Size & 0xffffffffL;
	}
}
