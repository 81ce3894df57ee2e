/*
 * Lists switch device ids in order of station count, so the ordinal plus one is the number of
 * stations.
 */
package pde.controls.fabric.model;

/**
 * Enum representing the available device IDs.
 */
public enum DeviceId {
	Pcie_9716,
	Pcie_9733,
	Pcie_9749,
	Pcie_9765,
	Pcie_9781,
	Pcie_9797;
	
	@Override
	public String toString() {
		// Drops the "Pcie_" prefix: Pcie_9733 prints as 9733.
		return super.toString().substring(5,9);
	}

	public int getNumStations() {		
		return this.ordinal() + 1;
	}
	
	public static DeviceId getSwitch(int numStations) {
		// numStations must be 1 to 6, and getSwitch(2) returns Pcie_9733; any other value throws
		// ArrayIndexOutOfBoundsException.
		return DeviceId.values()[numStations - 1];
	}

}
