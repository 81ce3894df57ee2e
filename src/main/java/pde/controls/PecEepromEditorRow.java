package pde.controls;

import java.util.ArrayList;

import pde.controls.model.atlas.AXI_BCAST_TYPE;
import pde.device.lib.PdeAddressRange;
import pde.device.lib.PdeDevBitField;
import pde.device.lib.PdeDevObject;
import pde.device.lib.PdeDevRegister;
import pde.utilities.BitAddressRange;
import pde.utilities.MMapAddress;

/**
 * Support classes implementation for EEPROM editor.
 */
public class PecEepromEditorRow {

	private PecUserFormControl.RowExpansionState rowExpansionState = PecUserFormControl.RowExpansionState.DO_NOTHING;
	
	private PecUserFormControl.AddToEditor removeRow = PecUserFormControl.AddToEditor.DO_NOTHING;
	
	private boolean isRowSelected = false;
	
	private MMapAddress mMapAddress = null;
	
	private String portNumber;
	
	private String addrRange = null;
	
	private String value;
	
	private String description = null;
	
	private boolean isIllegalRegister = false;
	
	private boolean isStationRegister = false;
	
	private boolean isBroadcast = false;

	/**
	 * Starts at 15, which sets all four low bits.
	 */
	public int getByteMask() {
		return byteMask;
	}


	public void setByteMask(int byteMask) {
		this.byteMask = byteMask;
	}

	private int byteMask = 15;

	public AXI_BCAST_TYPE getAxiBcast() {
		return axiBcast;
	}


	public void setAxiBcast(AXI_BCAST_TYPE axiBcast) {
		this.axiBcast = axiBcast;
	}

	private AXI_BCAST_TYPE axiBcast = AXI_BCAST_TYPE.NONE;

	public void setRowExpansionState(PecUserFormControl.RowExpansionState expandRow) {
		this.rowExpansionState = expandRow;
	}

	public PecUserFormControl.RowExpansionState getRowExpansionState() {
		return this.rowExpansionState;
	}

	public void setRemoveRow(PecUserFormControl.AddToEditor removeRow) {
		this.removeRow = removeRow;
	}

	public PecUserFormControl.AddToEditor getRemoveRow() {
		return this.removeRow;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return this.description;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}

	public void setAddrRange(String addrRange) {
		this.addrRange = addrRange;
	}

	public String getAddrRange() {
		return this.addrRange;
	}

	public void setPortNumber(String portNumber) {
		this.portNumber = portNumber;
	}

	/**
	 * @return the port number without leading zeros when it is numeric, else as stored
	 */
	public String getPortNumber() {
		// Strips leading zeros from numeric ports, for example "007" gives "7". Non-numeric values
		// such as "Shadow" or "" are returned unchanged. A null value also falls through to the
		// catch, because parseInt throws NumberFormatException for null.
		try {
			int port = Integer.parseInt(this.portNumber);
			return String.valueOf(port);
		} catch(NumberFormatException nfe) {
			return this.portNumber;
		}
	}

	public void setmMapAddress(MMapAddress mMapAddress) {
		this.mMapAddress = mMapAddress;
	}

	public MMapAddress getmMapAddress() {
		return this.mMapAddress;
	}

	public String getAbsoluteAddress() {
		// Throws NullPointerException on bit-field rows, because createBitFieldRow sets
		// mMapAddress to null.
		if (getmMapAddress().isRegisterAddress() == true) {

			return getmMapAddress().getMMapAddressString();
		}
		return "";
	}

	//----------------------------------------------------------------------
	// EEPROM Editor Row Class Variables
	//----------------------------------------------------------------------
	protected boolean dirty;
	protected boolean modified;
	protected int numHexCharacters;

	
	private boolean isAddressImmutable = false;
	/**
	 * EEPROM row constructor for registers with bit fields.
	 * @param devObject pci device object
	 * @param rIndex register row index
	 * @param isDocEnabled enable doc
	 * @throws Exception 
	 */
	public PecEepromEditorRow(PdeDevObject devObject, int rIndex, boolean isDocEnabled) throws Exception {
		this(devObject, rIndex, isDocEnabled, false);
	}
	
	/**
	 * EEPROM row constructor for registers with bit fields.
	 * @param devObject pci device object
	 * @param rIndex register row index
	 * @param isDocEnabled enable doc
	 * @throws Exception 
	 */
	public PecEepromEditorRow(PdeDevObject devObject, int rIndex, boolean isDocEnabled, boolean isImmutableAddress) throws Exception {
		this.isAddressImmutable = isImmutableAddress;
		this.editorRegRowIndex = rIndex;
		this.parentRegisterRow = null; // root row has no parent
		this.devObject = devObject;
		this.bitFieldRowList = null;
		// One hex digit is needed per 4 bits, rounded up by adding 4 instead of 3. For example, a
		// range value of 31 gives (31+4)/4 = 8 digits, and a value of 32 gives 9.
		this.numHexCharacters = (devObject.getAddressRange().getRange() + 4) / 4; // get # of hex characters
		this.dirty = false;
		this.modified = false;
		this.isDocEnabled = isDocEnabled;
		
		// Register-like types and bit fields build different row layouts. isRegisterRow decides
		// which object type refresh reads from.
		switch(devObject.getDevType()) {
		case Register :
		case MiraSpecialRegister:
		case IllegalRegister:
			this.isRegisterRow = true;
			createRegisterRow();
			break;
			
		case BitFeild :
			this.isRegisterRow = false;
			createBitFieldRow();
			break;
		default:
			throw new Exception("Invalid Device object."); //$NON-NLS-1$
		}
	}
	
	/**
	 * Get status of the row's value.
	 * @return the status of row value
	 */
	public boolean isDirty() {
		return this.dirty;
	}
	
	/**
	 * Set status of the row's value has been edited.
	 * @param value row value edit status
	 */
	public void setDirty(boolean value) {
		this.dirty = value;
	}
	
	/**
	 * Get the notify status of row's value.
	 * @return the notify status
	 */
	public boolean isModified() {
		return this.modified;
	}
	
	/**
	 * Set the notify status of row's value.
	 * @param value notify status
	 */
	public void setModified(boolean value){
		this.modified = value;
	}
	
	/**
	 * Get the number of hex characters according to address range 
	 * @return number of hex characters
	 */
	public int getNumHexCharacters() {
		return this.numHexCharacters;
	}
	
	private int numOfBitsUsed = -1;
    /**
     * @param numBits the numOfBitsUsed to set
     */
    public void setNumOfBitsUsed(int numBits) {
    	this.numOfBitsUsed = numBits;
    }
	
    /**
     * @return the numOfBitsUsed
     */
    public int getNumOfBitsUsed() {
    	return this.numOfBitsUsed;
    }

	//----------------------------------------------------------------------
	// Register Editor Row Class Members
	//----------------------------------------------------------------------

	/**
	 * List of EEPROM rows associated with a register's bit fields.
	 */
	protected ArrayList<PecEepromEditorRow> bitFieldRowList;

	/**
	 * Get the EEPROM row's bit field list.
	 * @return List of bit fields in EEPROM row list.
	 */
	public ArrayList<PecEepromEditorRow> getBitFieldRowList() {
		return bitFieldRowList;
	}

	/**
	 * Index of EEPROM row.
	 */
	protected int editorRegRowIndex;

	/**
	 * Get the row index for EEPROM editor.
	 * @return index of EEPROM editor row
	 */
	public int getEditorRowIndex() {
		return editorRegRowIndex;
	}
	
	/**
	 * Set row index for EEROM editor.
	 * @param value row index
	 */
	public void setEditorRowIndex(int value) {
		this.editorRegRowIndex = value;
	}

	/**
	 * EEPROM row type flag (register/bit field).
	 */
	private boolean isRegisterRow;
	
	/**
	 * @return row type, true is register else bit field
	 */
	public boolean isRegisterRow() {
		return isRegisterRow;
	}

	/**
	 * Register associated to this row.
	 */
	protected PdeDevObject devObject;

	/**
	 * Get the pci register with this row.
	 * @return register object 
	 */
	public PdeDevRegister getRegister() {
		return (PdeDevRegister)devObject;
	}
	
	/**
	 * Set register for this row.
	 * @param value register object
	 */
	public void setRegister(PdeDevRegister value) {
		this.devObject = value;
	}

	/**
	 * Get EEPROM row's bit field.
	 * @return bit field
	 */
	public PdeDevBitField getBitFeild() {
		return (PdeDevBitField)devObject;
	}

	/**
	 * Parent register row for bit field or register row.
	 */
	protected PecEepromEditorRow parentRegisterRow;

	/**
	 * Get parent register row for this row.
	 * @return parent register row
	 */
	public PecEepromEditorRow getParentRegisterRow() {
		return parentRegisterRow;
	}

	/**
	 * Set parent register row for this row.
	 * @param value register row
	 */
	public void setParentRegisterRow(PecEepromEditorRow value) {
		this.parentRegisterRow = value;
	}

	
	private boolean isDocEnabled = false;
	/**
	 * Create register row from EEPROM's register list.
	 * @throws Exception 
	 */
	protected void createRegisterRow() throws Exception {

		PdeDevRegister devRegister = (PdeDevRegister) devObject;
		setRemoveRow(PecUserFormControl.AddToEditor.REMOVE);
		long address =  devRegister.getAbsoluteAddress();
		// Unless the address is marked immutable, registers whose address divided by 0x1000 is
		// 0x40 or 0x41 keep only their low 12 bits as an offset. For example, 0x41234 becomes
		// 0x234.
		if (!isAddressImmutable && (devRegister.getAbsoluteAddress()/0x1000 == 0x41 || devRegister.getAbsoluteAddress()/0x1000 == 0x40)) {
			address =  devRegister.getAbsoluteAddress() & 0x00000FFF;
		}
		setmMapAddress(new MMapAddress(address, true));
		if(!devRegister.isShadowRegister()){
			// Port name is split on ":" and the text after the first colon is used, so "Port: 3"
			// gives "3". Without a colon, the whole trimmed name is used.
			String[] portVals = devRegister.getPortName().split(":"); //$NON-NLS-1$
			if(portVals.length > 1) {
				setPortNumber(portVals[1].trim());
			}
			else {
				setPortNumber(portVals[0].trim());
			}
		} else setPortNumber("Shadow");//$NON-NLS-1$

		PdeAddressRange range = devRegister.getAddressRange();
		setAddrRange(range.High 
	                    + ":"
				+ range.Low);
		// Counts the bits inclusively, so bits 7:0 give 8. The value is masked to that width:
		// 2^8-1 = 0xFF.
		setNumOfBitsUsed(range.High-range.Low+1);
		long mask = (long) (Math.pow(2, numOfBitsUsed)-1);
		// The value is zero-padded to numHexCharacters digits, so every row has the same column
		// width.
		setValue(String.format("%0"+numHexCharacters+"X",devRegister.getSharedRegister() & mask));
		if (isDocEnabled) {
			setDescription("<html><u>"+devRegister.getName()+"</u></html>");
		} else
		setDescription(devRegister.getName());
		// A register with a single bit field cannot be expanded. Any other count makes it
		// collapsible.
		if (devRegister.getBitFieldList().size() == 1) {
			setRowExpansionState(PecUserFormControl.RowExpansionState.DO_NOTHING);
		} else {
			setRowExpansionState(PecUserFormControl.RowExpansionState.COLLAPSED);
		}
		if(devRegister.getDevType().equals(PdeDevObject.PdeDevObjectType.IllegalRegister)) {
			setIllegalRegister(true);
		}
		if (devRegister.isStationRegister()) {
			setStationRegister(true);
		}
	}

	/**
	 * Create row for all bit fields within a EEPROM's register.
	 * @throws Exception 
	 */
	public void createBitFieldRows() throws Exception {
		// Builds the child rows only once; later calls do nothing. For a register with one bit
		// field or fewer, the list stays empty, not null.
		if(bitFieldRowList == null) {
			PdeDevRegister devRegister = (PdeDevRegister)this.devObject;
			bitFieldRowList = new ArrayList<PecEepromEditorRow>(devRegister.getBitFieldList().size());
			if (devRegister.getBitFieldList().size() > 1) {
				for (PdeDevBitField bf : devRegister.getBitFieldList()) {
					// Child rows reuse the parent's row index and flags. They take the parent's
					// address, marked as not a register address, so getAbsoluteAddress returns ""
					// for them.
					PecEepromEditorRow bfRow = new PecEepromEditorRow(bf, this.editorRegRowIndex, this.isDocEnabled, this.isAddressImmutable);
					bfRow.setParentRegisterRow(this);
					bfRow.setmMapAddress(new MMapAddress(getmMapAddress().getAddress(), false));
					bitFieldRowList.add(bfRow);
				}
			}
		}
	}

	/**
	 * Create row for a bit field.
	 */
	protected void createBitFieldRow() { 
		PdeDevBitField bitField = (PdeDevBitField)devObject;
		setRowExpansionState(PecUserFormControl.RowExpansionState.DO_NOTHING);
		setRemoveRow(PecUserFormControl.AddToEditor.DO_NOTHING);
		// Bit-field rows get no address of their own; createBitFieldRows assigns one afterwards
		// for children.
		setmMapAddress(null);
		setPortNumber("");//$NON-NLS-1$
		BitAddressRange address = (BitAddressRange)bitField.getAddress();
		setAddrRange(address.High 
	                    + ":"
				+ address.Low);
		setNumOfBitsUsed(address.High-address.Low+1);
		long mask =(long) (Math.pow(2, numOfBitsUsed)-1);
		setValue(String.format("%0"+numHexCharacters+"X",bitField.getValue() & mask));
		if (isDocEnabled) {
			setDescription("<html><u>"+bitField.getName()+"</u></html>");
		} else
		setDescription(bitField.getName());
	}

	/**
	 * Refresh the row's value in the editor.
	 */
	public void refresh() {
		// When the bit count is unknown (-1 or 0), the mask width falls back to numHexCharacters,
		// used as a bit count rather than a digit count. For example, 8 gives 0xFF.
		long mask = 1L;
		if (numOfBitsUsed > 0) {
			mask = (long) (Math.pow(2, numOfBitsUsed)-1);
		} else {
			mask = (long) (Math.pow(2, numHexCharacters)-1);
		}
		if (isRegisterRow) {
			PdeDevRegister devRegister = (PdeDevRegister) devObject;
			setValue(String.format("%0"+numHexCharacters+"X",devRegister.getSharedRegister() & mask));

		}
		else {
			PdeDevBitField bitField = (PdeDevBitField) devObject;
			setValue(String.format("%0"+numHexCharacters+"X",bitField.getValue() & mask));
		}
	}
	
	/**
	 * Set the row's selection flag and bitfield row list
	 * @param selected true when the row has been selected 
	 */
	public void setRowSelected(boolean selected) {
		this.isRowSelected = selected;
		// Selection cascades to child bit-field rows, if they exist, so a register and its fields
		// stay selected together.
		if(this.getBitFieldRowList() != null) {
			for(PecEepromEditorRow row : this.getBitFieldRowList()) {
				row.setRowSelected(selected);
			}
		}
	}
	
	/**
	 * @return EEPROM row is selected or not
	 */
	public boolean isRowSelected() {
		return this.isRowSelected;
	}
	
	/**
	 * @return EEPROM row is illegal register or not
	 */
	public boolean isIllegalRegister() {
		return this.isIllegalRegister;
	}
	
	/**
	 * Set the flag for an illegal register.
	 * @param isIllegalRegister true when register is illegal else false
	 */
	public void setIllegalRegister(boolean isIllegalRegister) {
		this.isIllegalRegister = isIllegalRegister;
	}

	public boolean isStationRegister() {
		return isStationRegister;
	}

	public void setStationRegister(boolean isStationRegister) {
		this.isStationRegister = isStationRegister;
	}
	public boolean isBroadcast() {
		return this.isBroadcast;
	}
	
	public void setBroadcast(boolean isBroadcast)
	{
		this.isBroadcast = isBroadcast;
		
	}
	
}
