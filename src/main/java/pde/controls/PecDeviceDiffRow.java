package pde.controls;

import java.util.ArrayList;

import pde.controls.PecUserFormControl.RowExpansionState;
import pde.device.lib.PdeAddressRange;
import pde.device.lib.PdeDevBitField;
import pde.device.lib.PdeDevObject;
import pde.device.lib.PdeDevRegister;
import pde.utilities.BitAddressRange;
import pde.utilities.MMapAddress;

/**
 * This class implements the data that is loaded for the device diff user form. 
 * @see PecUserFormControl
 */
public class PecDeviceDiffRow {
	
	/**
	 * One diff table row. It pairs a left and a right register or bit field, either of which may
	 * be null when that side has no counterpart.
	 */
	private RowExpansionState rowExpansionState = RowExpansionState.DO_NOTHING;

	private String eepromAddress = null;
	private MMapAddress mMapAddress = null;
	private String range0 = null;
	private String range1 = null;
	private String value0 = null;
	private String value1 = null;
	private String desc1 = null;
	private String desc0 = null;
	private boolean isRegisterRow;
	private boolean crcRow;

	/**
	 * The left and right device objects.
	 */
	protected PdeDevObject devObject0;
	protected PdeDevObject devObject1;

	protected PecDeviceDiffRow parentRegisterRow;

	/**
	 * The number of hex characters for display.
	 */
	protected int numHexCharacters;

	/**
	 * The child list of bit field rows.
	 */
	protected ArrayList<PecDeviceDiffRow> bitFeildRowList;

	/**
	 * The index for this in the EepromEditor data.
	 */
	protected int editorRegRowIndex;
	
	/**
	 * @param expandRow 
	 * sets the row display 
	 */
	public void setRowExpansionState(RowExpansionState expandRow) {
		this.rowExpansionState = expandRow;
	}
	/**
	 * @return The last state of the rowExpansionState 
	 */
	public RowExpansionState getRowExpansionState() {
		return this.rowExpansionState;
	}
	/**
	 * @param eepromAddress 
	 * Sets the eepromAddress of the PecDeviceDiffRow
	 * 
	 */
	public void setEepromAddress(String eepromAddress) {
		this.eepromAddress = eepromAddress;
	}
	/**
	 * @return 
	 * Obtains the eeprom address
	 */
	public String getEepromAddress() {
		return this.eepromAddress;
	}
	
	/**
	 * @param mMapAddress 
	 * Sets the mMapAddress of the PecDeviceDiffRow
	 */
	public void setmMapAddress(MMapAddress mMapAddress) {
		this.mMapAddress = mMapAddress;
	}
	/**
	 * @return 
	 * The mMapAddress of the PecDeviceDiffRow
	 */
	public MMapAddress getmMapAddress() {
		return this.mMapAddress;
	}
	/**
	 * @return 
	 * The range of the first row
	 */
	public String getRange0() {
		return range0;
	}
	/**
	 * @param range0 
	 * Sets the range of the first row
	 */
	public void setRange0(String range0) {
		this.range0 = range0;
	}
	/**
	 * @return 
	 * The range of the second row
	 */
	public String getRange1() {
		return range1;
	}
	/**
	 * @param range1 
	 * Sets the range of the second row
	 */
	public void setRange1(String range1) {
		this.range1 = range1;
	}
	/**
	 * @return 
	 * Obtains the value of the first row
	 */
	public String getValue0() {
		return value0;
	}
	/**
	 * @param value0 
	 * Sets the value of the first row
	 */
	public void setValue0(String value0) {
		this.value0 = value0;
	}
	/**
	 * @return 
	 * Obtains the value of the second row
	 */
	public String getValue1() {
		return value1;
	}
	/**
	 * @param value1 
	 * Sets the value of the second row
	 */
	public void setValue1(String value1) {
		this.value1 = value1;
	}
	/**
	 * @return 
	 * Obtains the description of the second row
	 */
	public String getDesc1() {
		return desc1;
	}

	/**
	 * @param desc1 
	 * Sets the description of the second row
	 */
	public void setDesc1(String desc1) {
		this.desc1 = desc1;
	}
	
	/**
	 * @return The description of the first row
	 */
	public String getDesc0() {
		return desc0;
	}

	/**
	 * @param desc0 
	 * Sets the description of the first row
	 */
	public void setDesc0(String desc0) {
		this.desc0 = desc0;
	}
	/**
	 * @return True or False to check if it is register row
	 */
	public boolean isRegisterRow() {
		return this.isRegisterRow;
	}
	/**
	 * @param devObj0 The left device object
	 * @param devObj1 The right device object
	 * @param RIndex  The row index of the device objects in the LHS data collection.
	 * @param crc true = this is a crc key, false otherwise 
	 * @throws Exception Any unexpectException 
	 */
	public PecDeviceDiffRow(PdeDevObject devObj0, PdeDevObject devObj1, int RIndex, boolean crc) throws Exception {
		this.editorRegRowIndex = RIndex;
		this.parentRegisterRow = null;

		this.devObject0 = devObj0;
		this.devObject1 = devObj1;

		PdeDevObject displayDevObject = devObj0;
		if (devObj0 == null) {
			displayDevObject = devObj1;
		}

		this.crcRow = crc;
		this.bitFeildRowList = null;
		// One hex digit per four bits, rounded up from the range. For example, a range of 31 gives
		// (31+4)/4 = 8 digits and a range of 7 gives 2. displayDevObject must not be null, so at
		// least one side must be given.
		this.numHexCharacters = (displayDevObject.getAddressRange().getRange() + 4) / 4;

		// The row kind follows the non-null side; only registers and bit fields are accepted.
		switch (displayDevObject.getDevType()) {
		case Register:
			createRegisterRow();
			break;
		case BitFeild:
			createBitFieldRow();
			break;
		default:
			throw new Exception("Invalid Device object.");
		}
	}

	/**
	 * This constructor only records the index; every other field keeps its default value.
	 */
	public PecDeviceDiffRow(int RIndex) {
		this.editorRegRowIndex = RIndex;
	}
	/**
	 * @return True or False to check if it is crc row
	 */
	public boolean getCrcRow() {
		return this.crcRow;
	}
	/**
	 * @return The first register in the device object
	 */
	public PdeDevRegister getRegister0() {
		// These casts assume the row kind matches the getter: register getters for register rows,
		// bit field getters for bit field rows.
		return (PdeDevRegister) this.devObject0;
	}
	/**
	 * @return The first bit field in the device object 
	 */
	public PdeDevBitField getBitFeild0() {
		return (PdeDevBitField) this.devObject0;
	}
	/**
	 * @return The second register in the device object
	 */
	public PdeDevRegister getRegister1() {
		return (PdeDevRegister) this.devObject1;
	}
	/**
	 * @return The second bit field in the device object 
	 */
	public PdeDevBitField getBitField1() {
		return (PdeDevBitField) this.devObject1;
	}
	/**
	 * @return The parent register row of the PecDeviceDiffRow
	 */
	public PecDeviceDiffRow getParentRegisterRow() {
		return this.parentRegisterRow;
	}

	public void setParentRegisterRow(PecDeviceDiffRow value) {
		this.parentRegisterRow = value;
	}
	/**
	 * @return number of hex char to display
	 */
	public int getNumHexCharacters() {
		return this.numHexCharacters;
	}
	/**
	 * @return The child list of bit field rows.
	 */
	public ArrayList<PecDeviceDiffRow> getBitFieldRowList() {
		return this.bitFeildRowList;
	}

	/**
	 * @return The index for this in the EepromEditor data.
	 */
	public int getEditorRowIndex() {
		return this.editorRegRowIndex;
	}
	/**
	 * @throws Exception 
	 * All unexpected exceptions
	 */
	protected void createRegisterRow() throws Exception {
		this.isRegisterRow = true;

		PdeDevRegister devRegister0 = (PdeDevRegister) this.devObject0;
		PdeDevRegister devRegister1 = (PdeDevRegister) this.devObject1;

		if ((devRegister0 == null) && (devRegister1 == null)) {
			return;
		}

		PdeDevRegister displayRegister = devRegister0;

		// A hidden left register is displayed using the right one, if there is one.
		if ((devRegister0 == null) || (devRegister0.isHidden())) {
			if (devRegister1 == null)
				return;
			displayRegister = devRegister1;
		}

		// A register with a single bit field is not expandable. Otherwise its child rows are built
		// right away and start collapsed.
		if (displayRegister.getBitFieldList().size() == 1) {
			setRowExpansionState(RowExpansionState.DO_NOTHING);
		} else {			
			setRowExpansionState(RowExpansionState.COLLAPSED);
			createBitFieldRows();
		}

		long address = displayRegister.getEepromAddress();
		// -1 marks a register with no EEPROM address; the address is otherwise shown as 8 hex
		// digits, for example 0x1A0 becomes "000001A0".
		if (address != -1L)
			setEepromAddress(String.format("%08X", new Object[] { Long
					.valueOf(address) }));
		else {	
			setEepromAddress("");
		}

		// CRC rows have no memory map address.
		if(this.crcRow) {
			address = -1L;
			setmMapAddress(null);
		} else {
			address = displayRegister.getAbsoluteAddress();
			setmMapAddress(new MMapAddress(address, true));			
		}
		

		if (devRegister0 != null) {
			PdeAddressRange range = devRegister0.getAddressRange();
			setRange0(range.High + ":" + range.Low);
		} else {
			setRange0("-");
		}

		if (devRegister1 != null) {
			PdeAddressRange range = devRegister1.getAddressRange();
			setRange1(range.High + ":" + range.Low);
		} else {
			setRange1("-");
		}

		if (devRegister0 != null)
			setValue0(String.format("%0" + this.numHexCharacters + "X",
					new Object[] { Integer.valueOf((int) devRegister0
							.getSharedRegister()) }));
		else {
			setValue0("-");
		}

		if (devRegister1 != null)
			setValue1(String.format("%0" + this.numHexCharacters + "X",
					new Object[] { Integer.valueOf((int) devRegister1
							.getSharedRegister()) }));
		else {
			setValue1("-");
		}

		if (devRegister0 != null) {
			setDesc0(devRegister0.getName());
		} else {
			setDesc0("-");
		}
		if (devRegister1 != null)
			setDesc1(devRegister1.getName());
		else
			setDesc1("-");
	}

	/**
	 * create a bit field row for diff form
	 */
	protected void createBitFieldRow() {
		this.isRegisterRow = false;

		PdeDevBitField bf0 = (PdeDevBitField) this.devObject0;
		PdeDevBitField bf1 = (PdeDevBitField) this.devObject1;

		if ((bf0 == null) && (bf1 == null)) {
			return;
		}

		// Bit field rows are leaves: they never expand and have no address of their own.
		setRowExpansionState(RowExpansionState.DO_NOTHING);

		setmMapAddress(null);

		setEepromAddress("");

		if (bf0 != null) {
			BitAddressRange range = (BitAddressRange) bf0.getAddress();

			setRange0(range.High + ":" + range.Low);
		} else {
			setRange0("-");
		}

		if (bf1 != null) {
			BitAddressRange range = (BitAddressRange) bf1.getAddress();
			setRange1(range.High + ":" + range.Low);
		} else {
			setRange1("-");
		}

		if (bf0 != null) {
			// Each side is padded to its own field width, which may differ between the two
			// devices.
			int numHexChars = (bf0.getAddressRange().getRange() + 4) / 4;
			setValue0(String.format("%0" + numHexChars + "X",
					new Object[] { Long.valueOf(bf0.getValue()) }));
		} else {
			setValue0("-");
		}

		if (bf1 != null) {
			int numHexChars = (bf1.getAddressRange().getRange() + 4) / 4;
			setValue1(String.format("%0" + numHexChars + "X",
					new Object[] { Long.valueOf(bf1.getValue()) }));
		} else {
			setValue1("-");
		}

		if (bf0 != null) {
			setDesc0(bf0.getName());
		} else {
			setDesc0("-");
		}

		if (bf1 != null)
			setDesc1(bf1.getName());
		else
			setDesc1("-");
	}

	/**
	 * The method creates the set of bit fields associated with this register
	 * 
	 * @throws Exception
	 *             All unexpected exception.
	 */
	public void createBitFieldRows() throws Exception {
		// Child rows are built only once; later calls keep the existing list.
		if (this.bitFeildRowList != null) {
			return;
		}

		PdeDevRegister reg0 = (PdeDevRegister) this.devObject0;
		PdeDevRegister reg1 = (PdeDevRegister) this.devObject1;

		// A register missing on one side contributes no bit fields
		int bitFieldCount = reg0 != null ? reg0.getBitFieldList().size() : 0;
		int length0 = reg0 != null ? reg0.getBitFieldList().size() : 0;
		int length1 = reg1 != null ? reg1.getBitFieldList().size() : 0;

		if (length1 > length0) {
			bitFieldCount = length1;
		}
		this.bitFeildRowList = new ArrayList<PecDeviceDiffRow>(bitFieldCount);

		for (int i = 0; i < bitFieldCount; i++) {
			PdeDevBitField bf0 = null;
			PdeDevBitField bf1 = null;

			if (i < length0) {
				bf0 = reg0.getBitFieldList().get(i);
			}
			if (i < length1) {
				bf1 = reg1.getBitFieldList().get(i);
			}

			// Child rows share the parent's editor index and are never CRC rows.
			PecDeviceDiffRow bfRow = new PecDeviceDiffRow(bf0, bf1,
					this.editorRegRowIndex, false);

			bfRow.setParentRegisterRow(this);
			this.bitFeildRowList.add(bfRow);
		}
	}
}
