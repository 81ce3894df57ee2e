/*
 * Holds the descriptive data for one device type: name, number, database file names in display and
 * raw form, revisions, port directions, per-control property maps, lane status properties, and
 * hidden and PLX flags. Values go in through the setters and come back through the getters, which
 * return the stored arrays and map themselves, so a caller's changes to them show up here.
 * setDeviceDirectionStrings is the one setter that derives a second field, keeping the direction
 * enum array in step with its strings; dump prints everything to standard output.
 */
package pde.manager;

import java.io.Serializable;
import java.util.HashMap;

import pde.device.lib.PdeDevice;

/**
 * 
 * Pde Generic Device Info   
 *
 */
public class PdeDeviceInfo implements Serializable {

	private static final long serialVersionUID = -4697640558414150647L;

	// Local Definitions
	private String 		DeviceName; 
	private int			deviceNumber; 
	private String[]    dbDeviceFileName;
	private String[]    rawdbDeviceFileName;
	private int[] 		deviceRevisions;
	
	/**
	 * Parsed form of deviceDirectionStrings; setDeviceDirectionStrings sets both together, so
	 * assigning either one directly lets them drift apart.
	 */
	protected PdeDevice.DeviceDirection[]	deviceDirection;
	protected String[] deviceDirectionStrings;

    public 	boolean 	plxDevice;
	private HashMap<String, PdeProperties> controlPropertiesMap = new HashMap<String, PdeProperties>();
	private PdeLaneStatusProperties laneStatusProperties = null;

	// Whether this device is hidden
	private boolean hidden; 
	
	// The "function" of the device
	private String deviceFunction; 
	
	/**
	 * Generic Information for  device
	 */
	public PdeDeviceInfo() 
	{   
	}
		
	/**
	 * Iterates the file-name, revision and direction arrays and every map value directly, so those
	 * must be set before calling; only laneStatusProperties is checked for null, and revisions
	 * print in uppercase hex.
	 */
	public void dump()
	{
		System.out.println("\n");
		System.out.println("/ **** **** **** **** ****\n" + 
				           "  *\n" + 
						   "  *\tDevice Info Entry\n" + 
						   "  *\n" + 
						   "  **** **** **** **** **** /\n" );
		System.out.println("[Name] :\t\t" + DeviceName + "\n" +
				           "[Number] :\t\t" + Integer.toHexString( deviceNumber ));
		
		String devFiles = "";
		for( String s : dbDeviceFileName ) {
			devFiles += s + " ";
		}
		System.out.println("[Db Device File] :\t" + devFiles);
		String Rev = "";
		for( int r : deviceRevisions ) {
			Rev += Integer.toHexString( r ).toUpperCase() + " ";
		}
		System.out.println("[Revisions] :\t\t" + Rev );
		
		// Dump Device Directions and Control PdeProperties
		String directions = "";
		for( PdeDevice.DeviceDirection dd  : deviceDirection ) {
			directions += dd + " ";
		}
		System.out.println("[DeviceDirections] :\t" + directions );
		for( String s : controlPropertiesMap.keySet() )	{
			System.out.println("[PdeProperties] :");
			PdeProperties p = controlPropertiesMap.get( s );
			p.dump();
		}

		// Dump Lane Status Properties 
		if(laneStatusProperties != null)
			laneStatusProperties.dump();
	}
	

	   // data retrieval services

    public HashMap<String, PdeProperties> getControlPropertiesMap()
    {
    	return controlPropertiesMap;
    }
	
	public String[] getDbDeviceFile()  // returns String representation of actual name
	{
		return this.dbDeviceFileName; 
	}   
	
	public PdeDevice.DeviceDirection[] getDeviceDirection()
	{
		return this.deviceDirection;
	}
	
	public String[] getDeviceDirectionStrings()
	{
		return this.deviceDirectionStrings;
	}
	
	public String getFunction() {
		return this.deviceFunction;  
	}  
	
	public PdeLaneStatusProperties getLaneStatusProperties()
	{
		return laneStatusProperties;
	}
	
	public String getName()
	{
		return this.DeviceName;
	}
	
	public int getNumber()
	{
		return this.deviceNumber;
	}
	
	/**
	 * Always returns null, since no operation types are held on this object.
	 */
	public Object getOperationTypes()
	{
		return null;
	}
	
	public String[] getRawDbDeviceFile()  // returns raw xml filenames 
	{
		return this.rawdbDeviceFileName; 
	}  
	
	public int[] getRevisions()
	{
		return this.deviceRevisions;
	}
	
	/**
	 * Integer division of the revision count by the direction count: 6 revisions and 2 directions
	 * give 3, while 5 and 2 give 2; an empty direction array throws ArithmeticException.
	 */
	public int getRevisionsPerMode() {
		return this.deviceRevisions.length / this.deviceDirection.length;
	}
	
	/**
	 * Each revision becomes uppercase hex with no prefix or padding, so 171 gives "AB" and 5 gives
	 * "5"; order and length match the revisions array.
	 */
	public String[] getRevisionStrings() {
		String[] revStr = new String[ this.deviceRevisions.length ];
		int index = 0;
		for( int rev : this.deviceRevisions )
			revStr[ index++ ] = Integer.toHexString( rev ).toUpperCase(); 
		return revStr ;
	}

	public boolean isHidden() {
		return this.hidden;
	}
	
    public  boolean isPlxDevice()
    {
    	return plxDevice;
    }
	
    // Data modification services
    
	public void setControlPorpertiesMap( HashMap<String, PdeProperties> value )
	{
		// Replaces the whole map rather than merging into it, so entries held before are dropped.
		controlPropertiesMap = value;
	}

    public void setDbDeviceFile( String[] value )   // stores String representation of actual name
	{
		this.dbDeviceFileName = value;
	}   

    public void setDeviceDirectionStrings( String[] value )
    {
    	deviceDirectionStrings = value;
    	// Also set deviceDirection as String array gets updated!
    	deviceDirection = new PdeDevice.DeviceDirection[ deviceDirectionStrings.length ];
    	int index = 0;
    	for ( String s : deviceDirectionStrings ) {
    		s = s.trim();
    		deviceDirection[ index++ ] =  Enum.valueOf( PdeDevice.DeviceDirection.class, s );
    	}
    }

	public void setFunction(String value) {
		deviceFunction = value; 
	}
	
	public void setHidden( boolean value ) {
		this.hidden = value;
	}
	
	public void setLaneStatusProperties(PdeLaneStatusProperties value)
	{
		this.laneStatusProperties = value;
	}
	
	public void setName( String value )
	{
		this.DeviceName = value;
	}
	
	public void setNumber( int value )
	{
		this.deviceNumber = value;
	}
	
	public void setPlxDevice( boolean value )
	{
		this.plxDevice = value;
	}

	public void setRawDbDeviceFile( String[] value )   // stores String representation of actual xml name
	{
		this.rawdbDeviceFileName = value;
	}   

	public void setRevisions( int[] value )
	{
		this.deviceRevisions = value;
	}

}
