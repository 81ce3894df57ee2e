/*
 * Three SDB baud-rate choices whose toString gives a display label.
 */
package pde.remote.lib;

public enum PDE_SDB_BAUD_RATE {

	SDB_BAUD_RATE_DEFAULT, SDB_BAUD_RATE_19200, SDB_BAUD_RATE_115200;
	
	@Override
	public String toString() {
		
		// Every constant has a case; the trailing "-NA-" return is needed because Java does not
		// count a switch over an enum as covering every path.
		switch(this) {
		case SDB_BAUD_RATE_DEFAULT:
			return "Default";
		case SDB_BAUD_RATE_19200:
			return "19200";
		case SDB_BAUD_RATE_115200:
			return "115200";
		}
		return "-NA-";
		
	}
	
}
