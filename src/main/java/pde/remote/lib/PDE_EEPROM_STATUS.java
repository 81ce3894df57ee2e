/*
 * Five EEPROM status constants, from not present through patched, ending with an invalid marker.
 */
package pde.remote.lib;

public enum PDE_EEPROM_STATUS {
	PDE_EEPROM_STATUS_NOT_PRESENT,
	PDE_EEPROM_STATUS_PRESENT_VALID,
	PDE_EEPROM_STATUS_PRESENT_INVALID_DATA,
	PDE_EEPROM_STATUS_PATCHED,
	PDE_EEPROM_STATUS_INVALID
	

}
