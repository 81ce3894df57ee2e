package pde.device.lib;

import java.io.Serializable;
import java.util.logging.Level;

import pde.Constants;

/**
 * This Class is used to represent all objects in the Device Tree
 * Some member and functions are here just to provide a common location
 * for implementation.
 */
public class PdeDevObject implements Cloneable, Serializable 
{
	private static final long serialVersionUID = -4103543014401516182L;

	/**
	 * This enum is the type tag each subclass sets in its constructor; Invalid means no subclass
	 * set it.
	 */
	public enum PdeDevObjectType {
		BitFeild,
		Register,
		IllegalRegister,
		MiraSpecialRegister,
		RegisterGroup,
		Port,
		Device,
		Array,
		AtlasSbrRegister,
		Invalid
	} // End PdeDevObjectType
	
	
	protected int ObjId;
	protected String ObjName;
	protected PdeDevObjectType deviceObjectType;
	protected boolean hidden;
	protected String ObjDesc;
	/**
	 * Constructor
	 * 
	 * @param DevName
	 * @param DevIdentifier
	 */
	public PdeDevObject(String DevName,int DevIdentifier){
		ObjName = DevName;
		ObjId = DevIdentifier;
		deviceObjectType = PdeDevObjectType.Invalid;  // Default
		hidden = false;
	}
	/**
	 * Copy Constructor
	 */
	public PdeDevObject (PdeDevObject devObj){
 		// The copy constructor resets the type to Invalid, so each subclass copy constructor must
 		// set its own type again.
 		ObjName = devObj.getName().substring(0, devObj.getName().length());
		ObjId = devObj.getId();
		deviceObjectType	 = PdeDevObjectType.Invalid;
		hidden = devObj.isHidden();
	}
	

	/**
	 * Common function for all objects
	 */
	public String getName(){
		return ObjName;
	}

	public void setName(String value){
		ObjName = value;
	}

	public int getId(){
		return ObjId;
	}

	public PdeDevObjectType getDevType(){
		return deviceObjectType;
	}

	public void setDevType(PdeDevObjectType value){
		deviceObjectType = value;
	}

	public boolean isHidden(){
		return hidden;
	}

	
	// Functions to be overridden
	// By default they are not supported and throw "Not Implemented"
	// derived classes should override the function if functionality
	// is supported
	public long getValue() throws Exception{
		throw new Exception("Base Class PdeDevObject Does not support GetValue()");
	}

	/**
	 * The message names GetValue although this is the setter.
	 */
	public void setValue(long Val) throws Exception{
		throw new Exception("Base Class PdeDevObject Does not support GetValue()");
	}

	public Object getAddress() throws Exception{
		throw new Exception("Base Class PdeDevObject Does not support GetAddress()");
	}

	public PdeAddressRange getAddressRange() throws Exception{
		throw new Exception("Base Class PdeDevObject Does not support GetWidth()");
	}

	public void hide() throws Exception{
		throw new Exception("Base Class PdeDevObject Does not support Hide()");
	}

	public String getObjectDescCoverDepth() {
		return getObjectDescCoverFlat();
	}

	public String getObjectDescCoverFlat(){
		return String.format("Class = {%s}\tName = {%s}\tId = {%s}|",getClass().toString(),ObjName,ObjId);
	}
	
	@Override
	public Object clone(){
		Object obj= null;
		try {
			obj = super.clone();
		} catch (CloneNotSupportedException e) {
			Constants.LOGGER.log(Level.SEVERE, "Clone Error", e);
		}
		return obj;
	}
	
}  // PdeDevObject
