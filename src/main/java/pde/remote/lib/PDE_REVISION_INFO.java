/*
 * Major, minor and rev bytes of one revision, as held by PDE_REVISION.
 */
package pde.remote.lib;

public class PDE_REVISION_INFO {

	public byte major;
	public byte minor;
	public byte rev;
}
