/*
 * Serializable record of one BAR: raw value, physical address, size, and flags for I/O space,
 * prefetch and 64-bit.
 */
package pde.remote.lib;

import java.io.Serializable;

public class PLX_BAR_PROPERTIES implements Serializable {

	public int BarValue;
	public long Physical;
	public long Size;
	public boolean bIoSpace;
	public boolean bPrefetchable;
	public boolean b64bit;

}
