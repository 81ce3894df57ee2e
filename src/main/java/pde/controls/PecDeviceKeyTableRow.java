/*
 * Holds the display text for one device key row, formatted as uppercase hex by createRow during
 * construction, plus the expansion state and disabled flag that the table reads. The constructor
 * also builds one child row per subordinate key, recursively. Each immediate child's topRow points
 * at this row, so the table can report the parent's key and disabled flag for a child. A top-level
 * row's topRow is itself, and a grandchild's topRow is its own parent, not the top row.
 */
package pde.controls;

import java.util.ArrayList;
import java.util.logging.Level;

import pde.Constants;
import pde.device.lib.PdeDeviceKey;

public class PecDeviceKeyTableRow
{
	/**
	 * Starts as DO_NOTHING; createRow sets COLLAPSED only for enabled rows that have subordinate
	 * keys.
	 */
	private PecUserFormControl.RowExpansionState rowExpansionState = PecUserFormControl.RowExpansionState.DO_NOTHING;

	public void setRowExpansionState( PecUserFormControl.RowExpansionState expandRow )
	{
		this.rowExpansionState = expandRow;
	}
	public PecUserFormControl.RowExpansionState getRowExpansionState()
	{
		return rowExpansionState;
	}

	//---------------------------------------------------------------------------------------------
	// Column data
	//---------------------------------------------------------------------------------------------
	
	private String device;
	private String vendor;
	private String revision;
	private String bus;
	private String slot;
	private String function;
	private String mode;
	private String chipType;
	
	public void setDevice( String device )
	{
		this.device = device;
	}
	
	public String getDevice()
	{
		return this.device;
	}
	
	public String getVendor() {
		return vendor;
	}


	public void setVendor(String vendor) {
		this.vendor = vendor;
	}


	public String getRevision() {
		return revision;
	}


	public void setRevision(String revision) {
		this.revision = revision;
	}


	public String getBus() {
		return bus;
	}


	public void setBus(String bus) {
		this.bus = bus;
	}


	public String getSlot() {
		return slot;
	}


	public void setSlot(String slot) {
		this.slot = slot;
	}


	public String getFunction() {
		return function;
	}


	public void setFunction(String function) {
		this.function = function;
	}


	public String getMode() {
		return mode;
	}


	public void setMode(String mode) {
		this.mode = mode;
	}


	public String getChipType() {
		return chipType;
	}

	public void setChipType(String chipType) {
		this.chipType = chipType;
	}
	
	/**
	 * Starts empty and is filled by the constructor; setSubordinateRows replaces the list object
	 * itself.
	 */
	private ArrayList<PecDeviceKeyTableRow> subordinateRows = 
			new ArrayList<PecDeviceKeyTableRow>();
	
	public void setSubordinateRows( ArrayList<PecDeviceKeyTableRow> subordinateRows )
	{
		this.subordinateRows = subordinateRows;
	}
	
	public ArrayList<PecDeviceKeyTableRow> getSubordinateRows()
	{
		return this.subordinateRows;
	}
	
	private boolean disabled = false;
	protected PdeDeviceKey deviceKey;
	private PecDeviceKeyTableRow topRow;
	
	public boolean isDisabled() {
		return disabled;
	}
	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public PdeDeviceKey getDeviceKey() {
		return deviceKey;
	}
	
	public PecDeviceKeyTableRow( PdeDeviceKey key, boolean disabled ) throws Exception
	{
		// Errors from createRow are logged and swallowed, so the row is still built; for a
		// direction with no case, every column except mode is already set and mode stays null.
		try
		{
			this.deviceKey = key;
			this.topRow = this;
			this.disabled = disabled;
			createRow();
		}
		catch(Exception e)
		{
			Constants.LOGGER.log( Level.WARNING, "Error", e );
		}
	    
		//if we have sub devices loop through them and create a separate
		//device key table row for each one. 
		if(key.getSubordinateKeys() != null)
		{
		  for(PdeDeviceKey k : this.deviceKey.getSubordinateKeys())
		  {
			// Children are always created enabled, whatever this row's flag; the table reads the
			// parent's flag through topRow.
			PecDeviceKeyTableRow row = new PecDeviceKeyTableRow( k, false );
			row.setTopRow( this );
			PecDeviceKeyTableRow.this.getSubordinateRows().add( row );
		  }
		}
	}
	
	public PecDeviceKeyTableRow getTopRow()
	{
		return this.topRow;
	}

	public void setTopRow( PecDeviceKeyTableRow value )
	{
	  this.topRow = value;
	}

	protected void createRow() throws Exception
	{
		// Null and empty subordinate arrays are treated alike.
		if ( ( deviceKey.getSubordinateKeys() == null || deviceKey.getSubordinateKeys().length == 0 ) )
		{
			this.setRowExpansionState( PecUserFormControl.RowExpansionState.DO_NOTHING );
		}
		else
		{
			if ( disabled )
			{
				this.setRowExpansionState( PecUserFormControl.RowExpansionState.DO_NOTHING );
			}
			else
			{
		        this.setRowExpansionState( PecUserFormControl.RowExpansionState.COLLAPSED );
			}
		}
		
		// Values are zero-padded to a fixed width, e.g. device ID 0x1A gives "001A" and bus 3
		// gives "03". The outer String.format receives only hex digits, which contain no format
		// specifiers, so it returns them unchanged.
		this.setDevice( String.format( String.format( "%04X", deviceKey.getPciDeviceId() ) ) );

		// Set column data.
		this.setVendor( String.format( String.format( "%04X", deviceKey.getPciVendorId() ) ) );
		this.setRevision(String.format( String.format( "%02X", deviceKey.getChipRevisionId() ) ) );
		this.setBus( String.format( String.format( "%02X", deviceKey.getPciBus() ) ) );
		this.setFunction( String.format( String.format( "%02X", deviceKey.getPciFunction() ) ) );
		this.setSlot( String.format( String.format( "%02X", deviceKey.getPciSlot() ) ) );
		this.setChipType( deviceKey.getPlxChipType() );
		
		// Set the mode based on the device direction.
		switch ( deviceKey.getDirection() )
		{
			case Forward:
			case Reverse:

				this.setMode( deviceKey.getDirection().toString());
				break;

			case Regular:

				this.setMode( deviceKey.getApiModeDesc() );
				break;

			default:
				throw new Exception( "Invalid Device Direction." );
		}
	}
}
