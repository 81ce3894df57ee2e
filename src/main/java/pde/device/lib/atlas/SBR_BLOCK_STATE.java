/*
 * Defines the three states a boot ROM block can be set to, each with a display label and a UI
 * colour.
 */
package pde.device.lib.atlas;

import java.awt.Color;

import pde.UIConstants;

public enum SBR_BLOCK_STATE {
	ENABLED,
	IGNORED,
	END_OF_SBR;
	
	@Override
	public String toString() {
		switch(this) {
		case ENABLED:
			return "Enabled";
		case IGNORED:
			return "Ignored";
		case END_OF_SBR:
			return "End of SBR";
		default:
			return "-UNKNOWN-";
		}
	}
	
	/**
	 * All three constants have their own case, so the GHOST_WHITE fallback is not reached by them.
	 */
	public Color getColor() {
		switch(this) {
		case ENABLED:
			return UIConstants.AZURE;
		case IGNORED:
			return UIConstants.WHEAT;
		case END_OF_SBR:
			return UIConstants.LIGHT_CORAL;
		default:
			return UIConstants.GHOST_WHITE;
		}
	}
}
