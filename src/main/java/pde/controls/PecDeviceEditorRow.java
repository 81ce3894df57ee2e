/*
 * Builds the data behind one row of a device register editor, from either a register or a single
 * bit field of a register. The first constructor reads the device object's type and fills the
 * row's address, port, range, value and description text. A register with more than one bit field
 * starts collapsed and gets a list of child bit-field rows, each linked back to it as its parent.
 * Later calls to refresh re-read the value from the device object and reformat it as zero-padded
 * uppercase hex.
 */
package pde.controls;

import java.util.ArrayList;
import java.util.logging.Level;

import pde.Constants;
import pde.device.lib.PdeAddressRange;
import pde.device.lib.PdeDevBitField;
import pde.device.lib.PdeDevObject;
import pde.device.lib.PdeDevRegister;
import pde.utilities.BitAddressRange;
import pde.utilities.MMapAddress;

public class PecDeviceEditorRow
{
	/**
	 * Register rows overwrite this during construction; the default suits bit-field rows and blank
	 * rows.
	 */
	private PecUserFormControl.RowExpansionState rowExpansionState	= PecUserFormControl.RowExpansionState.DO_NOTHING;
	private boolean				showReadButton			= false;
	private boolean				showWriteButton			= false;
	private boolean				isIllegalRegister		= false;
	private MMapAddress		mMapAddress					= null;
	private String				eepromAddress				= null;
	private String				portAddress					= null;
	/**
	 * Holds the text shown in the port column: the part after ':' in the port name, "Shadow", or
	 * empty.
	 */
	private String				portNumber;
	private String				addrRange						= null;
	private String				value;
	private String				description					= null;
	/**
	 * Both flags start false in the device constructor and change only through their setters.
	 */
	protected boolean			dirty;
	protected boolean			modified;
	/**
	 * Width in hex digits of formatted values, computed in the constructor from the address range.
	 */
	protected int					numHexCharacters;

	public void setRowExpansionState(PecUserFormControl.RowExpansionState expandRow)
	{
		rowExpansionState = expandRow;
	}

	public PecUserFormControl.RowExpansionState getRowExpansionState()
	{
		return rowExpansionState;
	}

	public void setIllegalRegsiter(boolean isIllegal)
	{
		isIllegalRegister = isIllegal;
	}

	public boolean isIllegalRegister()
	{
		return isIllegalRegister;
	}

	public void setShowReadButton(boolean showReadButton)
	{
		this.showReadButton = showReadButton;
	}

	public boolean isShowReadButton()
	{
		return showReadButton;
	}

	public void setShowWriteButton(boolean showWriteButton)
	{
		this.showWriteButton = showWriteButton;
	}

	public boolean isShowWriteButton()
	{
		return showWriteButton;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getDescription()
	{
		return description;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}

	public void setAddrRange(String addrRange)
	{
		this.addrRange = addrRange;
	}

	public String getAddrRange()
	{
		return addrRange;
	}

	public void setPortNumber(String portNumber)
	{
		this.portNumber = portNumber;
	}

	public String getPortNumber()
	{
		if (!isRegisterRow)
		{
		}
		return portNumber;
	}

	public void setmMapAddress(MMapAddress mMapAddress)
	{
		this.mMapAddress = mMapAddress;
	}

	/**
	 * Parses the text as hexadecimal, so "1A" gives 26. Non-hex text throws NumberFormatException.
	 */
	public void setmMapAddressString(String mMapAddress)
	{
		long addr = Long.parseLong(mMapAddress, 16);
		this.mMapAddress = new MMapAddress(addr, true);
	}

	public MMapAddress getmMapAddress()
	{
		return mMapAddress;
	}

	public void setEepromAddress(String eepromAddress)
	{
		this.eepromAddress = eepromAddress;
	}

	public String getEepromAddress()
	{
		return eepromAddress;
	}

	public void setPortAddress(String portAddress)
	{
		this.portAddress = portAddress;
	}

	public String getPortAddress()
	{
		return portAddress;
	}

	/**
	 * Needs a non-null memory-map address. Bit-field rows only get one from their parent in
	 * createBitFieldRows.
	 */
	public String getAbsoluteAddress()
	{
		if (getmMapAddress().isRegisterAddress())
		{
			return getmMapAddress().getMMapAddressString();
		}
		return "";
	}

	/**
	 * -1 means no range has been read yet, which makes refresh fall back to the hex-width mask.
	 */
	private int											numOfBitsUsed			= -1;
	protected ArrayList<PecDeviceEditorRow>	bitFieldRowList;
	protected int												editorRegRowIndex;
	private boolean											isRegisterRow;
	protected PdeDevObject							devObject;
	protected PecDeviceEditorRow				parentRegisterRow;

	/**
	 * isDocEnabled is assigned before the type switch because both row builders use it to choose
	 * the description format. Its field initializer runs before this body, so the assignment here
	 * is what they read.
	 */
	public PecDeviceEditorRow(PdeDevObject devObj, int rIndex, boolean isDocEnabled) throws Exception
	{
		editorRegRowIndex = rIndex;
		parentRegisterRow = null;
		devObject = devObj;
		bitFieldRowList = null;
		// Example: a range of 31 gives (31 + 4) / 4 = 8 hex digits.
		numHexCharacters = (devObj.getAddressRange().getRange() + 4) / 4;

		dirty = false;
		modified = false;
		this.isDocEnabled = isDocEnabled;
		switch (devObject.getDevType())
		{
			case Register:
			case IllegalRegister:
				isRegisterRow = true;
				createRegisterRow();
				break;
			case BitFeild:
				isRegisterRow = false;
				createBitFieldRow();
				break;
			// Any device type other than a register, an illegal register or a bit field is
			// rejected.
			default:
				throw new Exception("Invalid Device object.");
		}
	}

	/**
	 * Builds a blank register row with empty text, no device object and no memory-map address.
	 * Both buttons are shown.
	 */
	public PecDeviceEditorRow(int rIndex) throws Exception
	{
		editorRegRowIndex = rIndex;
		bitFieldRowList = null;
		isRegisterRow = true;
		setRowExpansionState(PecUserFormControl.RowExpansionState.DO_NOTHING);
		setmMapAddress(null);
		setPortNumber("");
		setPortAddress("");
		setAddrRange("");
		setValue("");
		setShowWriteButton(true);
		setShowReadButton(true);
		setDescription("");
	}

	public boolean isDirty()
	{
		return dirty;
	}

	public void setDirty(boolean value)
	{
		dirty = value;
	}

	public boolean isModified()
	{
		return modified;
	}

	public void setModified(boolean value)
	{
		modified = value;
	}

	public int getNumHexCharacters()
	{
		return numHexCharacters;
	}

	public void setNumOfBitsUsed(int numBits)
	{
		numOfBitsUsed = numBits;
	}

	public int getNumOfBitsUsed()
	{
		return numOfBitsUsed;
	}

	public ArrayList<PecDeviceEditorRow> getBitFieldRowList()
	{
		return bitFieldRowList;
	}

	public int getEditorRowIndex()
	{
		return editorRegRowIndex;
	}

	public void setEditorRowIndex(int value)
	{
		editorRegRowIndex = value;
	}

	public boolean isRegisterRow()
	{
		return isRegisterRow;
	}

	public PdeDevRegister getRegister()
	{
		return (PdeDevRegister) this.devObject;
	}

	public void setRegister(PdeDevRegister value)
	{
		this.devObject = value;
	}

	public PdeDevBitField getBitFeild()
	{
		return (PdeDevBitField) this.devObject;
	}

	public PecDeviceEditorRow getParentRegisterRow()
	{
		return parentRegisterRow;
	}

	public void setParentRegisterRow(PecDeviceEditorRow value)
	{
		parentRegisterRow = value;
	}

	private boolean	isDocEnabled	= false;

	/**
	 * Uses a mask of numOfBitsUsed ones when that count is positive, otherwise a mask of
	 * numHexCharacters ones. Register rows read the shared register value and bit-field rows read
	 * the field value; the int cast keeps the low 32 bits before masking.
	 */
	public void refresh()
	{
		long mask = 1;
		if (numOfBitsUsed > 0)
		{
			mask = (long) (Math.pow(2, numOfBitsUsed) - 1);
		}
		else
		{
			mask = (long) (Math.pow(2, numHexCharacters) - 1);
		}
		if (isRegisterRow)
		{// Register
			PdeDevRegister devRegister = (PdeDevRegister) devObject;
			setValue(String.format("%0" + numHexCharacters + "X", ((int) devRegister.getSharedRegister()) & mask));
		}
		else// Bit field
		{
			PdeDevBitField bitField = (PdeDevBitField) devObject;
			setValue(String.format("%0" + numHexCharacters + "X", ((int) bitField.getValue()) & mask));
		}
	}

	private long	registerValue	= 0;

	public long getRegisterValue()
	{
		return registerValue;
	}

	/**
	 * Extracts bits Low..High of registerValue and right-aligns them. Example: Low 4, High 7
	 * builds mask 0xF0, and a value of 0xAB becomes 0xA0 >> 4 = 0xA.
	 */
	protected long getValue(PdeAddressRange addressRange)
	{
		long registerMask = 0;
		long tmpValue = registerValue;

		for (int i = addressRange.Low; i < addressRange.High + 1; i++)
		{
			registerMask |= 1L << i;
		}
		tmpValue &= registerMask;

		return tmpValue >> addressRange.Low;
	}

	protected void createRegisterRow() throws Exception
	{
		PdeDevRegister devRegister = (PdeDevRegister) devObject;
		long address;

		// Address
		address = devRegister.getAbsoluteAddress();
		// When the absolute address divided by 0x1000 equals 0x0041, only its low 12 bits are
		// kept.
		if (devRegister.getAbsoluteAddress() / 0x1000 == 0x0041)
		{
			address &= 0xFFF;
		}
		setmMapAddress(new MMapAddress(address, true));

		// EEPROM Address
		address = devRegister.getEepromAddress();
		// An EEPROM address of -1 shows as empty text; other values are padded to eight hex
		// digits.
		if (address != -1)
		{
			setEepromAddress(String.format("%08X", address));
		}
		else
		{
			setEepromAddress("");
		}

		// Port Name
		if (!devRegister.isShadowRegister())
		{
			if (devRegister.getPortName() != null)
			{
				// Keeps the text after the first ':', so "P:12" shows "12", while a name without
				// ':' is shown trimmed as it is.
				String[] portVals = devRegister.getPortName().split(":");
				if (portVals.length > 1)
				{
					setPortNumber(portVals[1].trim());
				}
				else
				{
					setPortNumber(portVals[0].trim());
				}
			}
			else
			{
				setPortNumber("");
			}
		}
		else
		// Is Shadow register
		{
			setPortNumber("Shadow");
		}

		// Port Address
		if (!devRegister.isShadowRegister())
		{
			// Shadow registers show no port address; other registers show their address as eight
			// hex digits.
			address = (Long) (devRegister.getAddress());
			setPortAddress(String.format("%08X", address));
		}
		else
		{
			setPortAddress("");
		}

		// Address Range
		PdeAddressRange range = devRegister.getAddressRange();
		// The range shows as "High:Low", and the bit count is inclusive. Example: 15:0 gives 16
		// bits and mask 0xFFFF.
		setAddrRange(range.High + ":" + range.Low);
		setNumOfBitsUsed(range.High - range.Low + 1);

		// Value of register
		long mask = (long) (Math.pow(2, numOfBitsUsed) - 1);

		setValue(String.format("%0" + numHexCharacters + "X", ((int) devRegister.getSharedRegister()) & mask));

		// Register Name
		if (isDocEnabled && devRegister.getDevType() != PdeDevObject.PdeDevObjectType.IllegalRegister)
		{
			setDescription("<html><u>" + devRegister.getName() + "</u></html>");
		}
		else
		{
			setDescription(devRegister.getName());
		}
		if (devRegister.getDevType() == PdeDevObject.PdeDevObjectType.IllegalRegister)
		{
			setIllegalRegsiter(true);
		}

		// Register specific configuration
		setShowWriteButton(true);
		setShowReadButton(true);
		// A register with exactly one bit field has no child rows to show, so it is not
		// expandable. Any other count makes it collapsible and builds the child rows now.
		if (devRegister.getBitFieldList().size() == 1)
		{
			setRowExpansionState(PecUserFormControl.RowExpansionState.DO_NOTHING); // No
																																							// Row
																																							// Expansion
		}
		else
		{
			setRowExpansionState(PecUserFormControl.RowExpansionState.COLLAPSED); // Yes
																																						// Add
																																						// Row
			createBitFieldRows(); // Create the row of the bit fileds list
		}
	}

	protected void createBitFieldRow()
	{
		PdeDevBitField bitField = (PdeDevBitField) devObject;

		setRowExpansionState(PecUserFormControl.RowExpansionState.DO_NOTHING); // No
																																						// Row
																																						// Expansion
		setmMapAddress(null);
		setEepromAddress("");
		setPortAddress("");
		setPortNumber("");

		// Address Range
		BitAddressRange address = (BitAddressRange) bitField.getAddress();
		setAddrRange(address.High + ":" + address.Low);
		setNumOfBitsUsed(address.High - address.Low + 1);

		// Value of bit field
		long mask = (long) (Math.pow(2, numOfBitsUsed) - 1);
		long value = bitField.getValue();
		setValue(String.format("%0" + numHexCharacters + "X", value & mask));

		// Bit field specific configuration
		setShowWriteButton(false); // Not used
		setShowReadButton(false); // Not used

		if (isDocEnabled)
		{
			setDescription("<html><u>" + bitField.getName() + "</u></html>");
		}
		else
		{
			setDescription(bitField.getName());
		}
	}

	/**
	 * Builds the child list only on the first call; later calls keep the existing list. With one
	 * bit field or none the list stays empty.
	 */
	public void createBitFieldRows() throws Exception
	{
		if (bitFieldRowList == null)
		{
			PdeDevRegister devRegister = (PdeDevRegister) devObject;
			bitFieldRowList = new ArrayList<PecDeviceEditorRow>(devRegister.getBitFieldList().size());
			if (devRegister.getBitFieldList().size() > 1)
			{
				for (PdeDevBitField bf : devRegister.getBitFieldList())
				{
					PecDeviceEditorRow bfRow = null;
					try
					{
						// Each child shares its parent's row index and doc setting.
						bfRow = new PecDeviceEditorRow(bf, editorRegRowIndex, isDocEnabled);
					}
					catch (Exception e)
					{
						Constants.LOGGER.log(Level.WARNING, "Error", e);
					}
					bfRow.setParentRegisterRow(this);
					// Children get a new memory-map address with the parent's address and a false
					// flag, where register rows use true.
					bfRow.setmMapAddress(new MMapAddress(this.getmMapAddress().getAddress(), false));
					bitFieldRowList.add(bfRow);
				}
			}
		}
	}
}
