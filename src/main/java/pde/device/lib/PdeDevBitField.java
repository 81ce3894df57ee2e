package pde.device.lib;

import java.io.Serializable;

import pde.utilities.BitAddressRange;
import pde.utilities.PdeFrozenDeviceAccessException;

/**
 * This class represent an Bitfield in a Register File.  It can
 * be written back to the Hardware to manipulate the bits. 
 */
public
class PdeDevBitField extends PdeDevObject implements Serializable
{
	private PdeDevRegister parentObject;
	private BitAddressRange addressRange;
	private long feildValue;
	private long defaultValue;
	
	public PdeDevBitField(String Name,int Identifier,int i,int j,
		      long defVal,PdeDevRegister Parent){
		super(Name,Identifier);
		addressRange = new BitAddressRange();
		addressRange.High = (byte)i;
		addressRange.Low = (byte)j;
		defaultValue = defVal;
		parentObject = Parent;
		feildValue = 0;
		deviceObjectType = PdeDevObjectType.BitFeild;
	}
	public PdeDevBitField(PdeDevBitField bf,PdeDevRegister parent)  {
		super(bf);
		parentObject = parent;
		addressRange = new BitAddressRange();
		addressRange.High = bf.addressRange.High;
		addressRange.Low = bf.addressRange.Low;
		defaultValue = bf.defaultValue;
		feildValue = bf.feildValue;
		deviceObjectType = PdeDevObjectType.BitFeild;
	}

	public String GetObjectDescCoverDepth() {
		return  getObjectDescCoverFlat();
	}
	
	@Override
	public String getObjectDescCoverFlat(){
		String Desc = super.getObjectDescCoverFlat();
		Desc = Desc + String.format("\tRangeHigh\t:{%d}\n\tRangeLow\t:{%d}\n\tDefault\t:{%d}\n\tParentId\t:{%d}|",
				addressRange.High,addressRange.Low,defaultValue,parentObject.getId());
		return Desc;
	}
	
	public long getDefault(){
		return defaultValue;
	}

	/**
	 *  Returns the register feid value in the 
	 *  Shared Register
	 */
	@Override
	public long getValue() {
		long sharedRegister = parentObject.getSharedRegister();
		
		// The mask is an int, so bits above 31 are never kept; with High 7 and Low 4 the mask is
		// 0xF0 and the result is bits 7..4 shifted down.
		int registerMask = 0;
		int one = 1;		
		for(int i=addressRange.Low;i<addressRange.High+1;i++)
			registerMask = registerMask |(one<<i);		//Build a Register mask
		
		sharedRegister = sharedRegister&registerMask;	//Mask the Shared Register (capture just this bit field
		feildValue = sharedRegister >>> addressRange.Low;		//Shift it to the proper location in the register
		return feildValue;
	}

	/**
	 * Val is cut to the field width, placed at Low, and merged into sharedRegister with the field
	 * bits cleared; e.g. High 7, Low 4, Val 0x1A stores 0xA and writes 0xA0 into bits 7..4.
	 */
	public void setValue(long Val, long sharedRegister) throws PdeFrozenDeviceAccessException {
		int registerMask = 0;
		int valueMask = 0;
		int One = 1;	
		for(int i = addressRange.Low;i<addressRange.High+1;i++)
			registerMask = registerMask |(One<<i);		//Build a Register mask
		
		valueMask = registerMask >>> addressRange.Low;
		// Inverting with 0xffffffff clears only the field bits; after widening to long, the int
		// mask sign-extends, so bits above 31 of the shared register are kept only when bit 31 is
		// clear.
		registerMask = registerMask^0xffffffff;
		
		Val = Val&valueMask;							//Mask the value
		feildValue = Val;
		
		Val = Val<<addressRange.Low;
		
		sharedRegister = sharedRegister&registerMask;
		sharedRegister = sharedRegister|Val;

		parentObject.SetSharedRegister(this,sharedRegister);
	}

	@Override
	public void setValue(long Val) throws PdeFrozenDeviceAccessException {
		long sharedRegister = parentObject.getSharedRegister();
		setValue(Val,sharedRegister);
	}

	@Override
	public Object getAddress(){
		return addressRange;
	}

	@Override
	public PdeAddressRange getAddressRange(){
		PdeAddressRange Range = new PdeAddressRange();
		Range.High = addressRange.High;
		Range.Low = addressRange.Low;		
		return Range;
	}
	
}	// PdeDevBitField
