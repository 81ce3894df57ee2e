package pde.manager;

import java.io.Serializable;

/**
 * Base class the provides accessor methods for distinct information relative to the application
 */
public class PdeInfoBase implements Serializable {

	/**
	 * The info type is the key under which PdeInfoMgr stores this object, so it must be set before
	 * addObject is called.
	 */
	private PdeInfoMgr.PdeInfoType infoType;

	/** @return the information type
	 * @uml.property  name="infoType"
	 */
	public PdeInfoMgr.PdeInfoType getInfoType() {
		return infoType;
	}

	/** Set the Information type value
	 * @param infoType
	 * @uml.property  name="infoType"
	 */
	public void setInfoType(PdeInfoMgr.PdeInfoType infoType) {
		this.infoType = infoType;
	}
	
	
}
