/*
 * Pairs two PDE_REVISION_INFO records, one for the API and one for the driver, each set from
 * major, minor and rev bytes.
 */
package pde.remote.lib;

public class PDE_REVISION {

	public PDE_REVISION_INFO api;
	public PDE_REVISION_INFO driver;

	/**
	 * Both records exist from construction, so the setters never write through null; they change
	 * those same objects in place.
	 */
	public PDE_REVISION() {
		api = new PDE_REVISION_INFO();
		driver = new PDE_REVISION_INFO();
	}

	public void setApiRevision(byte major, byte minor, byte rev) {
		api.major = major;
		api.minor = minor;
		api.rev = rev;
	}

	public void setDriverRevision(byte major, byte minor, byte rev) {
		driver.major = major;
		driver.minor = minor;
		driver.rev = rev;
	}


}
