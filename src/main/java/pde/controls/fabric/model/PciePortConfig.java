package pde.controls.fabric.model;

import java.io.Serializable;

public enum PciePortConfig implements Serializable {
	INVALID,
	x16,
	x8x8,
	x8x4x4,
	x4x4x4x4;
	
	/**
	 * The declaration order gives the port count: INVALID has 0 ports and x4x4x4x4 has 4.
	 */
	public int getNumPorts() {
		return this.ordinal();
	}

	/**
	 * Return the number of lanes for the port index specified, or 0 if the
	 * index is out of range.
	 * 
	 * @param portIndex
	 */
	public int getNumLanes(int portIndex) {
		int numLanes= 0;
		
		String cfg = this.toString();
		// Splitting "x8x4x4" gives "", "8", "4", "4", so port 1 has 4 lanes; INVALID has no 'x'
		// and always gives 0.
		String lanes[] = cfg.split("x");
		
		if (portIndex < (lanes.length - 1)) {
			numLanes = Integer.parseInt(lanes[portIndex + 1]);
		}

		return numLanes;		
	}
	

}
