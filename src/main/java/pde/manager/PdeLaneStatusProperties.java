/*
 * Holds a lane status register address and a list of bit-range strings, and prints them as a
 * framed block for inspection.
 */
package pde.manager;

import java.io.Serializable;

public class PdeLaneStatusProperties implements Serializable {

	private int registerAddress;
	private String[] bitRange;

	/**
	 * Starts at address 0 with an empty range array, so dump prints an empty bracket pair instead
	 * of failing on null.
	 */
	public PdeLaneStatusProperties() {

		registerAddress = 0;
		bitRange = new String[0];

	}

	/**
	 * @return the registerAddress
	 * @uml.property  name="registerAddress"
	 */
	public int getRegisterAddress() {
		return registerAddress;
	}

	/**
	 * @param value  the registerAddress to set
	 * @uml.property  name="registerAddress"
	 */
	public void setRegisterAddress(int value) {
		this.registerAddress = value;
	}

	public String[] getBitRange() {
		return bitRange;
	}

	public void setBitRange(String[] value) {
		this.bitRange = value;
	}

	public void dump() {
		System.out
				.println("----------------------------------------------------------------------");
		System.out.println("Lane Status Info:");
		// The address prints as uppercase hex with no prefix, so 420 becomes "1A4".
		System.out.println("Lane Status Register Address: "
				+ Integer.toHexString(registerAddress).toUpperCase());

		System.out.println("Bit Range : ");

		System.out.print("\t[");
		for (int i = 0; i < bitRange.length; i++) {
			System.out.print("  " + bitRange[i] + "  ");
		}
		System.out.print("]\n");

		System.out
				.println("----------------------------------------------------------------------");
	}

}
