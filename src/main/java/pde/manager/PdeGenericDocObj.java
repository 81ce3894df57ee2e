/*
 * Holds the serialized description of one device's documentation, that is its name, family,
 * revision, folder path and flags, and maps a register address to a page name. Its Modes enum ties
 * numeric mode codes to the folder names that subclasses use when building page paths.
 */
package pde.manager;

import java.io.Serializable;

import pde.utilities.PdeCommons;

/**
 * Base class for the device doc objects
 * 
 */
public class PdeGenericDocObj implements Serializable {

	/**
	 * Fixed so that the stored maps of these objects, which PdeDocManager reads back by
	 * deserialization, keep matching this class after it is recompiled.
	 */
	private static final long serialVersionUID = 6573686718893682637L;
	private String deviceName;
	private boolean shared;
	private PdeCommons.DEVICES_FAMILY family;
	private String docPath;
	private String revisionName;
	private String function;
	private boolean enabled;

	/**
	 * Each constant's code is what getMode matches. Codes from 0x00 to 0xFF fit the 8-bit field
	 * that the Draco doc object reads, while the DMAVF codes from 0x100 upward lie outside it.
	 */
	public enum Modes {
		TMode(0x00),
		NTVirtual(0x10),
		NTLink(0x11),
		DMA(0x12),
		NTP2P(0x13),
		x1Mgmt(0x18),
		GEPP2P(0x19),
		DMA0(0x21), DMA1(0x22), DMA2(0x23), DMA3(0x24),
		CygNTVirtual1(0x3C),
		CygNTLink1(0x3D),
		/**
		 * GEP shares 0x3E with CygNTVirtual. getMode keeps the last enum constant that matches, so
		 * 0x3E resolves to GEP, not CygNTVirtual; the Cygnus and Draco doc objects take GEP as
		 * CygNTVirtual.
		 */
		CygNTVirtual(0x3E), GEP(0x3E),
		CygNTLink(0x3F),
		C2NTLink(0x40),
		GEPStn0(0x80),
		GEPStn1(0x90),
		GEPStn2(0xa0),
		GEPStn3(0xb0),
		GEPStn4(0xc0),	
		GEPStn5(0xd0),		
		GEPChip(0xf0),
		Invalid(0xFF),
		DMAVF0(0x100), DMAVF1(0x200), DMAVF2(0x300), DMAVF3(0x400), DMAVF4(0x500), DMAVF5(0x600);		
		
		int mode = 0;
		Modes(int value) {
			this.mode = value;
		}
		/**
		 * Scans every constant in declaration order and keeps the last match, so a code with no
		 * constant, such as 0x50, returns Invalid.
		 */
		public static Modes getMode(long value) {
			Modes mode = Invalid;
			for (Modes current : Modes.values()) {
				if (current.mode == value) {
					mode = current;
				}
			}
			return mode;
		}
	}
	
	public String getName() {
		return deviceName;
	}
	
	public void setName(String value) {
		this.deviceName = value;
	}
	
	public boolean isShared() {
		return this.shared;
	}
	
	public void setShared(boolean value) {
		this.shared = value;
	}
	
	/**
	 * Unboxes the value, so passing null throws NullPointerException; the same holds for
	 * setEnabled(Boolean).
	 */
	public void setShared(Boolean value) {
		this.shared = value;
	}
	
	public PdeCommons.DEVICES_FAMILY getFamily() {
		return this.family;
	}
	
	public void setFamily(PdeCommons.DEVICES_FAMILY value) {
		this.family = value;
	}
	
	public String getDocPath() {
		return this.docPath;
	}
	
	public void setDocPath(String value) {
		this.docPath = value;
	}
	
	public String getRevName() {
		return this.revisionName;
	}
	
	public void setRevName(String value) {
		this.revisionName = value;
	}
	
	public String getFunction() {
		return function;
	}
	
	public void setFunction(String value) {
		this.function = value;
	}
	
	public boolean isEnabled() {
		return this.enabled;
	}
	
	public void setEnabled(boolean value) {
		this.enabled = value;
	}
	
	public void setEnabled(Boolean value) {
		this.enabled = value;
	}

	/**
	 * Uses lowercase hex and ignores ntport, so 0x3E1A4 yields "1a4.htm", whereas the Draco
	 * version produces uppercase names.
	 */
	public String constructURL(long absoluteAddr, int ntport) {

		// remove TP id and Function number and append .htm
		long relativeAddr = absoluteAddr & 0xFFF;
		return Long.toHexString(relativeAddr) + ".htm";
	}

	public void print() {
		System.out.println("\n");
		System.out.println("[Name]=" + this.deviceName + "  [Shared]="
				+ this.shared + "  [Family]=" + family + "  [Function]="
				+ function + "  [Rev]=" + revisionName);
	}

	public void dump() {
		System.out.println("\n");
		System.out
				.println("/ **** **** **** **** ****\n  *\n  *\tDevice Doc Info\n  *\n  **** **** **** **** **** /\n");
		System.out.println("[Name] :\t\t" + this.deviceName + "\n");

		System.out.println("Doc Shared   :\t" + this.shared);

		System.out.println("[Revision] :\t\t"+this.revisionName);

		System.out.println("Doc Enabled   :\t" + this.enabled);
	}
}
