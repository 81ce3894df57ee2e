/*
 * Enumerates the kinds of switch port and maps each to a display label, a UI colour and a
 * two-letter short name; getPortType parses text labels back into a type.
 */
package pde.controls.fabric.model;

import java.awt.Color;
import java.io.Serializable;

import pde.UIConstants;

public enum PciePortType implements Serializable {
	DOWNSTREAM, FABRIC, MANAGEMENT, HOST, INVALID;
	
	public static PciePortType getPortType(String type) {
		
		PciePortType portType = PciePortType.INVALID;
		// Matching is case-insensitive, and type must be non-null. The labels returned by toString
		// parse back to the same type, and unknown text such as "---" gives INVALID.
		type = type.toUpperCase();

		switch (type) {
		case "DS":
		case "DOWN":
		case "DOWNSTREAM":
			portType = DOWNSTREAM;
			break;

		case "FAB":
		case "FABRIC":
			portType = FABRIC;
			break;

		case "MGMT":
		case "MANAGEMENT":
			portType = MANAGEMENT;
			break;

		case "HOST":
			portType = HOST;
			break;

		default:
			portType = PciePortType.INVALID;
			break;
		}
		
		return portType;
	}
	
	@Override
	public String toString() {
		
		switch(this) {
		case DOWNSTREAM:
			return "DOWN";
		case FABRIC:
			return "FABRIC";
		case MANAGEMENT:
			return "MGMT";
		case HOST:
			return "HOST";
		default:
			return "---";
		}
	}
	
	public Color getPortColor() {
		// PortCell uses this colour as the port's fill.
		switch(this) {
		case DOWNSTREAM:			
			return UIConstants.LIGHT_SALMON;
		case FABRIC:
			return UIConstants.OLIVE_DRAB;
		case MANAGEMENT:
			return UIConstants.STEEL_BLUE;
		case HOST:
			return UIConstants.GOLD;
		default:
			return UIConstants.LIGHT_GRAY;
		}
	}
	
	public String getShortName() {
		switch(this) {
		case DOWNSTREAM:
			return "DP";
		case FABRIC:
			return "FP";
		case MANAGEMENT:
			return "MP";
		case HOST:
			return "HP";
		default:
			return "--";
		}
	}
}
