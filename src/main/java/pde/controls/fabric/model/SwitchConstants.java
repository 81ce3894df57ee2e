/*
 * Holds fixed limits and base addresses for the switch register map. MAX_ROUTE_CHOICES matches the
 * 12-entry cap in PcieStation.setChoiceTable, and MAX_PORTS_PER_STN matches the division by 4 in
 * PcieSwitch.getSwitchPort.
 */
package pde.controls.fabric.model;

public class SwitchConstants {
	public final static int MAX_DOMAINS = 256;

	public final static int MAX_BUSES = 256;

	public final static int REGISTER_SIZE = 4;

	public final static int MAX_STATIONS = 6;

	public final static int MAX_PORTS_PER_STN = 4;

	public final static int MAX_ROUTE_CHOICES = 12;

	public final static int STN_MMAP_WIDTH = 0x10000;

	public final static int STATION_BASE_ADDR = 0x80000;
	public final static int CHOICES_BASE_ADDR = 0x81000;

	public final static int DOM_DLUT_BASE_ADDR = 0x80800;
	public final static int BUS_DLUT_BASE_ADDR = 0x80C00;

	/**
	 * At four choices per register, the 12 route choices fill three registers.
	 */
	public final static int CHOICES_PER_REG = 4;
}
