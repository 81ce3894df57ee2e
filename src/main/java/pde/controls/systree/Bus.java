/*
 * A tree node for a bus, titled from its number in upper-case hex, e.g. 26 gives "Bus 1A", with a
 * draw color that stays null until set.
 */
package pde.controls.systree;

import java.awt.Color;

class Bus extends Node {
	private int busNumber;
	private Color drawColor;
	
	public Bus(final Node.Type type, final int busNumber) {
		super(type, "Bus " + Integer.toHexString(busNumber).toUpperCase());
		this.busNumber = busNumber;
	}

	public int getBusNumber() {
		return busNumber;
	}

	public Color getDrawColor() {
		return drawColor;
	}

	public void setDrawColor( final Color value) {
		this.drawColor = value;
	}
}
