/*
 * Three cable constants; PDECAM_SDB_MODE_PROPS stores their ordinal, so the declaration order
 * matters.
 */
package pde.remote.lib;

public enum PDE_SDB_CABLE_TYPE {
	SDB_UART_CABLE_DEFAULT, SDB_UART_CABLE_UART, SDB_UART_CABLE_USB;
}
