/*
 * Models one 32-bit device register as a PdeDevObject that owns a list of bit fields, a shared
 * value, and a set of address, port, EEPROM and flag properties. Bit fields are attached through
 * AddBitFeild, which rejects any field whose bit range overlaps an attached one and then loads the
 * field's default value. The shared value is stored as a long but read back masked to its low 32
 * bits. The register's bit range is not stored; getAddressRange derives it from the fields. The
 * copy constructor rebuilds each bit field against the new register, and clone builds on it.
 */
package pde.device.lib;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;

import pde.Constants;
import pde.controls.model.atlas.AXI_BCAST_TYPE;
import pde.utilities.BitAddressRange;
import pde.utilities.PdeCommons;
import pde.utilities.PdeDevAddressException;
import pde.utilities.PdeFrozenDeviceAccessException;

public class PdeDevRegister extends PdeDevObject implements Serializable
{

	
	private static final long serialVersionUID = -6640115340185502673L;
	/**
	 * All-ones marker for an unset index, absolute address or EEPROM address; both non-copy
	 * constructors assign it. As a signed long it equals -1.
	 */
	protected static long   AddressInvalid = 0xFFFFFFFFFFFFFFFFL;
	/**
	 * Byte stride of one register; PdeDevRegisterArray multiplies it by its register count to
	 * space the array's elements.
	 */
	public static final int REG_SIZE_IN_BYTES = 4;
	
	/**
	 * This is used to hold the "Shared" value. Bit fields update this value
	 * to hold the most recently updated value.
	 */
	protected long 	registerValue;
	
	
	protected boolean isReserved;
	protected boolean isPmReg;
	protected boolean isShadowData;
	/**
	 * Filled only through AddBitFeild or replaced wholesale by setBitFeildList; SetSharedRegister
	 * and getAddressRange both read it.
	 */
	protected ArrayList<PdeDevBitField> devBitFeildList;
	
	protected int 	PortNum;


	/**
	 * Returns the "Shared" value, limited to the lower 32 bits.
	 */
	public long getSharedRegister()
	{
		// Example: a stored value of 0x1_2345_6789 is returned as 0x2345_6789, so bits above 31
		// written through setValue never show up here.
		return registerValue  & 0xffffffffL;
	}
	

	public int getDefaultValue ()
	{
		// Delegates to the protected GetDefaultValue, which returns 0 in this class unless a
		// subclass overrides it.
		return this.GetDefaultValue();
	}
	

	
	public boolean isReserved ()
	{
		return isReserved;
	}

	public void setReserved(boolean value) 
	{ 
		isReserved = value;
	}

	
	
	public boolean isPowerManagementRegister()
	{
		return isPmReg;
	}

	
	public void setPowerManagementRegister(boolean value) 
	{
		isPmReg = value;
	}
	
	
	
	public boolean isShadowRegister()
	{
		return isShadowData;		
	}

	
	public void setShadowRegister(boolean value) 
	{
		isShadowData = value;
	}

	
	
	public ArrayList<PdeDevBitField> getBitFieldList()
	{
		return devBitFeildList;
	}

	
	public void setBitFeildList(ArrayList<PdeDevBitField> value) 
	{
		devBitFeildList = value;
	}

	
	
	public int getPort()
	{
		return PortNum;
	}

	
	public void setPort(int value) 
	{
		PortNum = value;
	}
	
	
	
	public long getPortAddress()
	{
		return portAddr;
	}

	public void setPortAddress(long value) 
	{
		portAddr = value;
	}
	/**
	 * Kept separately from portAddressOffset, which setAddress and getAddress use;
	 * PdeDevRegisterArray shifts this field for each array element.
	 */
	protected long portAddr = 0;
	
	
	public String getPortName ()
	{
		return portName;
	}
	
	
	public void setPortName (String value)
	{
		portName = value;
	}
	protected String portName	  = "";
	
	
	
	// Addresses above 24 bits are returned unchanged, others are limited to 24 bits
	public long getAbsoluteAddress() 
	{
		// Negative values take the first branch, so AddressInvalid (-1) comes back unchanged
		// rather than masked.
		if (absoluteAddressOffset > 0xFFFFFF || absoluteAddressOffset < 0)
			return absoluteAddressOffset;
		else
		{
			return absoluteAddressOffset & 0xFFFFFF;
		}
	}
	public void setAbsoluteAddress (long value) 	{absoluteAddressOffset = value;}
	/**
	 * This is the Register Address within its port.
	 */
	protected long   portAddressOffset;
	/**
	 * Holds AddressInvalid until setAbsoluteAddress is called. PdeDevRegisterArray leaves that
	 * marker unshifted when expanding an array.
	 */
	protected long   absoluteAddressOffset;
	protected long   eepromAddress;
	protected long   internalIndex;
	protected boolean holeInDevice;
	protected boolean isInEeprom;
	protected boolean removeFromEeprom;
	
	
	public long getEepromAddress()
	{
		return eepromAddress;
	}

	public void setEepromAddress(long i)
	{
		eepromAddress = i;
	}

	public long getIndex()
	{
		return internalIndex;
	}

	public void setIndex(long regIndex)
	{
		internalIndex = regIndex;
	}

	public boolean getHoleInDevice()
	{
		return holeInDevice;
	}

	public void setHoleInDevice(boolean value)
	{
		holeInDevice = value;
	}

	public boolean isInEeprom()
	{
		return isInEeprom;
	}

	public void setIsInEeprom(boolean value)
	{
		isInEeprom = value;
	}

	public boolean removeFromEeprom()
	{
		return removeFromEeprom;
	}

	public void setRemoveFromEeprom(boolean value)
	{
		removeFromEeprom = value;
	}

	protected boolean isStationRegister = false;

	public boolean isStationRegister()
	{
		return isStationRegister;
	}

	public void setStationRegister(boolean value)
	{
		isStationRegister = value;
	}

	public boolean isDisableOnNonMgmtPort()
	{
		return disableOnNonMgmtPort;
	}

	public void setDisableOnNonMgmtPort(boolean value)
	{
		disableOnNonMgmtPort = value;
	}

	protected boolean disableOnNonMgmtPort = false;
	
		
	/**
	 * Sets the in-port offset that getAddress returns; it does not touch portAddr or the absolute
	 * address.
	 */
	public 	void 	setAddress (long Address) {portAddressOffset = Address;}

	
	

	/**
	 * Sets up a register with no bit fields, a zero value and every address or index set to
	 * AddressInvalid, using the object type the caller passes. PortNum, portAddr, byteMask and the
	 * broadcast settings keep their field defaults.
	 */
	public PdeDevRegister (String Name, int Identifier, long Address, PdeDevObjectType objType)
	{
		super (Name, Identifier);
		registerValue = 0;
		devBitFeildList      = new ArrayList<PdeDevBitField>();
		portAddressOffset	 = Address;
		internalIndex 		 = AddressInvalid;
		absoluteAddressOffset 	 = AddressInvalid;
		isPmReg = false;
		isShadowData = false;
		isReserved = false;
		holeInDevice = false;
		eepromAddress = AddressInvalid;
		this.deviceObjectType = objType;
		isInEeprom = false;
		removeFromEeprom = false;
		isStationRegister = false;
	}
	
	
	/**
	 * Same defaults as the other constructor, but the object type is fixed to Register.
	 */
	public PdeDevRegister (String Name, int Identifier, long Address)
	{
		super (Name, Identifier);
		registerValue		= 0;
		devBitFeildList     = new ArrayList<PdeDevBitField>();
		portAddressOffset	= Address;
		internalIndex		= AddressInvalid;
		absoluteAddressOffset	= AddressInvalid;
		isPmReg				= false;
		isShadowData		= false;
		isReserved			= false;
		holeInDevice		= false;
		eepromAddress		= AddressInvalid;
		this.deviceObjectType = PdeDevObject.PdeDevObjectType.Register;
		isInEeprom			= false;
		removeFromEeprom	= false;
		isStationRegister   = false;
	}	

	/**
	 * Bit fields are rebuilt one by one through AddBitFeild, which is why this constructor can
	 * throw its address and frozen-device exceptions.
	 */
	public PdeDevRegister(PdeDevRegister reg) throws PdeDevAddressException, PdeFrozenDeviceAccessException
	{
		super(reg);
		this.devBitFeildList = new ArrayList<PdeDevBitField>();

		// copy bit fields
		for (Iterator<PdeDevBitField> iterator = reg.getBitFieldList().iterator(); iterator
				.hasNext();)
		{
			PdeDevBitField bf = iterator.next();
			this.AddBitFeild(new PdeDevBitField(bf, this));
		}

		// Assigned after the field loop, so the source's value replaces whatever happened to the
		// shared value while fields were added and defaulted.
		this.registerValue = reg.registerValue;
		this.portAddressOffset = reg.portAddressOffset;
		this.internalIndex = reg.internalIndex;
		this.absoluteAddressOffset = reg.absoluteAddressOffset;
		this.isPmReg = reg.isPmReg;
		this.isShadowData = reg.isShadowData;
		this.isReserved = reg.isReserved;
		this.deviceObjectType = reg.deviceObjectType;
		this.eepromAddress = reg.getEepromAddress();
		this.PortNum = reg.PortNum;
		this.isInEeprom = reg.isInEeprom;
		this.removeFromEeprom = reg.removeFromEeprom();
		this.isStationRegister = reg.isStationRegister;
		this.portAddr = reg.portAddr;
		this.portName = reg.portName;
		this.byteMask = reg.byteMask;
		this.isBrodcastReg = reg.isBrodcastReg;
		this.axiBcastType = reg.axiBcastType;
		// Overwrites the assignment above with the source's masked value. Example: a source
		// holding 0x1_0000_0005 leaves this copy holding 5.
		registerValue = reg.getValue ();

	}

	
	/**
	 * A field is rejected when either end of its range falls inside an existing field's range.
	 * Example: with [7:4] attached, adding [5:0] fails because 5 lies in 4..7. Adding the same
	 * field object twice always fails, since its range overlaps itself. Ranges are cast to
	 * BitAddressRange, so any other address type throws ClassCastException.
	 */
	public void AddBitFeild(PdeDevBitField BitFeild) throws PdeDevAddressException, PdeFrozenDeviceAccessException
	{
		String msg = "PdeDevBitFeild Address Range overlap for PdeDevRegister." + PdeCommons.NEWLINE;
		// Validate that the Address Range of this Bit Field does not overlap any current Bit Range.
		PdeDevBitField bf;
		BitAddressRange Addr = (BitAddressRange)BitFeild.getAddress ();
		
		for (Iterator<PdeDevBitField> iterator = devBitFeildList.iterator(); iterator.hasNext();)
		{
			bf =   iterator.next ();
			
			BitAddressRange ExistingAddr = (BitAddressRange)bf.getAddress ();		
			// The message collects one line for each field checked before the overlapping one, so
			// the exception text lists the existing fields it was compared against.
			msg = msg +
			String.format("Existing BitFeild Address Range [{%X}:{%X}].  %s\n",   ExistingAddr.High,  ExistingAddr.Low, bf.getName());
			if (
				(  (Addr.High <=  ExistingAddr.High ) && (Addr.High >= ExistingAddr.Low))
				||
				(  (Addr.Low <=  ExistingAddr.High    ) && (Addr.Low>= ExistingAddr.Low))
			)
			{
				// Only the low 8 bits of each bound are printed for the new field.
				msg = msg + String.format("\nPdeDevBitFeild Address Range [{%X}:{%X}] --> %s.\n",               Addr.High & 0xFF, Addr.Low & 0xFF, BitFeild.getName());
				msg = msg + String.format("PdeDevRegister Address :{%X}, Name: (%s)]\n", getAbsoluteAddress(), getName());
				
				msg = msg + BitFeild.getObjectDescCoverFlat ();
				throw new PdeDevAddressException(msg);				
			}
		}
		
		// The field is appended before its default is loaded; SetSharedRegister rejects fields
		// that are not yet in the list.
		devBitFeildList.add (BitFeild);
		
		BitFeild.setValue(BitFeild.getDefault ());
	}	


	/**
	 * The copy constructor already rebuilds the bit fields, and this method then builds a second
	 * set and swaps it in. If the copy constructor throws, the error is logged and reg stays null,
	 * so the next dereference throws NullPointerException instead of returning.
	 */
	public Object clone ()
	{
		PdeDevRegister reg = null;
		try
		{
			reg = new PdeDevRegister(this);
		} catch (Exception e)
		{
			Constants.LOGGER.log(Level.SEVERE, "Error creating PdeDevRegister",
					e);
		}
			ArrayList<PdeDevBitField> bfList = new ArrayList<PdeDevBitField>(this.getBitFieldList().size());
			for (PdeDevBitField bf : this.getBitFieldList())
			{
				PdeDevBitField b = new PdeDevBitField(bf, reg);
				bfList.add(b);
			}
		reg.setBitFeildList(bfList);
		return reg;
	}
	
	
	/**
	 * Sets the "Shared" value. The given bit field must belong to this register.
	 */
	public void  SetSharedRegister	(PdeDevBitField BitFeild, long sharedRegister) throws PdeFrozenDeviceAccessException
	{ 
		// Membership is checked with the list's contains. When the check passes, the whole shared
		// value is replaced, not only the bits of that field.
		if (devBitFeildList.contains(BitFeild) == false)
		{
			throw new PdeFrozenDeviceAccessException ("PdeDevBitFeild objects in not part of PdeRegister.");
		}
		registerValue = sharedRegister; 
	}
	

	public long getValue	()					{return getSharedRegister ();}
	/**
	 * Stores all 64 bits; getValue still returns only the low 32.
	 */
	public void setValue	(long val)  	{registerValue = val;}
	/**
	 * Returns the in-port offset boxed as a Long, not the absolute address.
	 */
	public Object getAddress	() 					{return portAddressOffset;}
	/**
	 * Get the address range. This is in bits.
	 */
	public PdeAddressRange getAddressRange	() 
	{
		PdeDevBitField Bf;
		BitAddressRange Addr;
		
		
		// Derived the address range from the Bit Field objects
		
		PdeAddressRange Range = new PdeAddressRange ();
		
		// Start values make the first field's bounds win. Example: fields [7:4] and [15:12] give
		// High 15 and Low 4, including the gap between them. With no fields the result stays High
		// 0, Low 32.
		Range.High = 0;
		Range.Low  = 32;
		
		
		for (Iterator<PdeDevBitField> iterator = getBitFieldList().iterator(); iterator.hasNext();)
		{
			Bf =  iterator.next ();
			
			Addr = (BitAddressRange)Bf.getAddress ();	
			
			if (Range.High < Addr.High )
				Range.High = Addr.High;
			
			if (Range.Low  > Addr.Low  )
				Range.Low =Addr.Low  ;
		}
		
		return Range;
	}
	
	
	/**
	 * Sets the hidden flag inherited from PdeDevObject.
	 */
	public void hide()	{hidden = true;}
	

	
	
	/**
	 * Gives the same text as the flat description; no per-field detail is added.
	 */
	public String GetObjectDescCoverDepth ()
	{
		return getObjectDescCoverFlat ();	
	}
	
	public String getObjectDescCoverFlat ()
	{
		String Desc   = super.getObjectDescCoverFlat ();
		// Printed in hex from the raw fields: registerValue is not masked, and an unset absolute
		// address appears as FFFFFFFFFFFFFFFF. The braces are literal characters in String.format
		// output.
		Desc = Desc + 	String.format("\tRegister Value\t:{%X}\n\tNumBitFeilds\t:{%d}\n\tPortAddress\t:{%X}\n\tAbsolute Addr\t:{%X}\n\t",
				 registerValue, devBitFeildList.size (), portAddressOffset, absoluteAddressOffset 
				 );
			

		
		return Desc;
	}
	
	
	
	/**
	 * Returns 0 whatever bit fields are attached.
	 */
	protected int GetDefaultValue ()
	{
		int        mergedDefault = 0;
		
		return mergedDefault;
	}
	/**
	 * These three fields are set only through their setters or the copy constructor, so a new
	 * register starts with false, 0 and null.
	 */
	private boolean isBrodcastReg;
	private int byteMask;
	private  AXI_BCAST_TYPE axiBcastType;
	
	public boolean isBrodcastReg() {
		return isBrodcastReg;
	}
	public void setBrodcastReg(boolean isBrodcastReg) {
		this.isBrodcastReg = isBrodcastReg;
	}
	public int getByteMask() {
		return byteMask;
	}
	public void setByteMask(int byteMask) {
		this.byteMask = byteMask;
	}
	public AXI_BCAST_TYPE getAxiBcastType() {
		return axiBcastType;
	}
	public void setAxiBcastType(AXI_BCAST_TYPE axiBcastType) {
		this.axiBcastType = axiBcastType;
	}


}
