/*
 * Models one row of the memory-mapped register editor table, either a register row or a bit-field
 * row nested under one. A register row is built by the three-argument constructor followed by
 * createRegisterRow, which formats address, port, bit range, value and description from the device
 * register. When the register has more than one bit field, createRegisterRow also builds one child
 * row per field through createBitFieldRows. Each child is linked to its parent with
 * setParentRegisterRow before createBitFieldRow runs, because the child copies the parent's
 * address and port number and takes its value from the parent's stored register value via
 * getValue. refresh later reformats the shown value from the device object the row wraps.
 */
package pde.controls;

import java.util.ArrayList;

import pde.Constants;
import pde.device.lib.PdeAddressRange;
import pde.device.lib.PdeDevBitField;
import pde.device.lib.PdeDevObject;
import pde.device.lib.PdeDevRegister;
import pde.utilities.BitAddressRange;
import pde.utilities.MMapAddress;

public class PecVarAddrMmapEditorRow
{

    private PecUserFormControl.RowExpansionState rowExpansionState = PecUserFormControl.RowExpansionState.DO_NOTHING;
    private boolean showReadButton = false;
    private boolean showWriteButton = false;
    private MMapAddress mMapAddress = null;
    private String portAddress = null;
    private String portNumber;
    private String addrRange = null;
    private String value;
    private String description = null;
    protected boolean dirty;
    protected boolean modified;

    public void setRowExpansionState(PecUserFormControl.RowExpansionState expandRow)
    {
        this.rowExpansionState = expandRow;
    }

    public PecUserFormControl.RowExpansionState getRowExpansionState()
    {
        return rowExpansionState; 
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
        this.description=description;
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
        this.addrRange=addrRange;            
    }

    public String getAddrRange()
    {
        return addrRange; 
    }

    public void setPortNumber(String portNumber)
    {
        this.portNumber=portNumber; 
    }

    public String getPortNumber()
    {
        // Any row not yet marked as a register row logs its parent's absolute address here, so
        // such a row must have its parent set before this is called.
        if (!isRegisterRow)
            Constants.LOGGER.finest (portNumber + " -- " + getParentRegisterRow().getAbsoluteAddress());
        return portNumber; 
    }

    public void setmMapAddress(MMapAddress mMapAddress)
    {
        this.mMapAddress = mMapAddress;; 
    }
    
    public void setmMapAddressString(String mMapAddress)
    {
        // Parses the text as hexadecimal, e.g. "1F00" gives 7936; non-hex text throws
        // NumberFormatException, and the resulting address is flagged as a register address.
        long address = Long.parseLong (mMapAddress, 16);             
        this.mMapAddress = new MMapAddress (address,true);; 
    }

    public MMapAddress getmMapAddress()
    {
        return mMapAddress; 
    }    

    public void setPortAddress(String portAddress)
    {
        this.portAddress = portAddress;        
    }    

    public String getPortAddress()
    {
        return portAddress; 
    }
    
    public String getAbsoluteAddress(){
        // Only addresses flagged as register addresses yield text, otherwise an empty string is
        // returned; createRegisterRow builds its address with the flag true and createBitFieldRow
        // with false. A row whose address is still null, such as a fresh blank row, throws
        // NullPointerException here.
        if (getmMapAddress().isRegisterAddress())
          return getmMapAddress().getMMapAddressString();
        else
          return "";
    }

    public PecVarAddrMmapEditorRow(
            PdeDevObject devObj,
            int rIndex,
            boolean isDocEnabled) throws Exception
    {
        editorRegRowIndex = rIndex;
        parentRegisterRow = null;
        devObject = devObj;
        bitFieldRowList = null;
        // One hex digit per four bits, so a range value of 31 gives (31 + 4) / 4 = 8 digits and 7
        // gives 2; this width pads every value string formatted later.
        numHexCharacters = (devObj.getAddressRange().getRange() +  4) / 4;
        dirty = false;
        modified = false;
        this.isDocEnabled = isDocEnabled;
    }

    /**
     * Builds a blank register row with empty text fields, no address and both buttons shown; it
     * has no device object, so createRegisterRow, createBitFieldRows and refresh would hit a null
     * device object on it.
     */
    public PecVarAddrMmapEditorRow(int rIndex) throws Exception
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

    /**
     * -1 marks that no bit width has been set yet; refresh then falls back to a mask derived from
     * numHexCharacters.
     */
    private int numOfBitsUsed = -1;
    protected ArrayList<PecVarAddrMmapEditorRow> bitFieldRowList;
    protected int numHexCharacters; 
    protected int editorRegRowIndex;
    private boolean isRegisterRow;
    protected PdeDevObject devObject;
    protected PecVarAddrMmapEditorRow parentRegisterRow;

    public void setNumOfBitsUsed(int numBits)
    {
        numOfBitsUsed = numBits;
    }

    public int getNumOfBitsUsed()
    {
        return numOfBitsUsed;
    }

    public ArrayList<PecVarAddrMmapEditorRow> getBitFieldRowList()
    {
        return bitFieldRowList;
    }

    public int getEditorRowIndex()
    {
        return editorRegRowIndex;
    }
    public void setEditorRowIndex(int value){
        this.editorRegRowIndex = value;
    }
    public boolean isRegisterRow()
    {
        return isRegisterRow;
    }

    public PdeDevRegister getRegister()
    {
        return (PdeDevRegister)devObject;
    }

    public void setRegister(PdeDevRegister value)
    {
        devObject = value;
    }
    
    public PdeDevBitField getBitFeild()
    {
        return (PdeDevBitField)devObject;
    }
    
    public PecVarAddrMmapEditorRow getParentRegisterRow()
    {
        return parentRegisterRow;
    }
    
    public void setParentRegisterRow(PecVarAddrMmapEditorRow value )
    {
         parentRegisterRow =  value;
    }
    
    private boolean isDocEnabled=false;
    
    protected void createRegisterRow(long address, String portName, int value) throws Exception
    {
        
        isRegisterRow = true;
        // Stored before any bit-field rows are built, because createBitFieldRows extracts each
        // field from this value.
        registerValue = value;
        
        PdeDevRegister devRegister = (PdeDevRegister)devObject;

        setmMapAddress(new MMapAddress(address,true));
        // A name such as "Port : 3" yields "3"; a name without a colon is used whole, trimmed.
        String[] portVals = portName.split(":");
        if (portVals.length > 1)
            setPortNumber (portVals[1].trim());
        else
            setPortNumber (portVals[0].trim());
        
        // Keeps the low 12 bits of the address, e.g. 0x12345 gives 0x345, shown as "00000345".
        long portAddress=address%0x1000;
        setPortAddress(String.format("%08X", portAddress));

        PdeAddressRange range = devRegister.getAddressRange();
        setAddrRange(range.High + ":" + range.Low);
        
        // Width is inclusive of both ends, e.g. range 31:0 gives 32 bits.
        setNumOfBitsUsed((range.High-range.Low + 1));
        
        // For 32 bits this is 0xFFFFFFFF; the int value is sign-extended to long before the AND,
        // so a value of -1 still shows as FFFFFFFF rather than sixteen F digits.
        long mask =  (long) (Math.pow(2,numOfBitsUsed)-1);
        
        setValue(String.format("%0" + numHexCharacters + "X", value&mask));
        
        setShowWriteButton(true);
        setShowReadButton(true);

        // Underlined HTML text is used only when documentation is enabled and the register is
        // neither an illegal nor a special register type.
        if (isDocEnabled  && devRegister.getDevType()!=PdeDevObject.PdeDevObjectType.IllegalRegister && devRegister.getDevType()!=PdeDevObject.PdeDevObjectType.MiraSpecialRegister)
        {
            setDescription("<html><u>" + devRegister.getName() + "</u></html>");
        }
        else
        {
            setDescription(devRegister.getName());
        }

        // A register with exactly one bit field gets no expandable children; any other count,
        // including zero, collapses the row and builds the child list, which stays empty for zero
        // fields.
        if (devRegister.getBitFieldList().size() == 1 )
            setRowExpansionState(PecUserFormControl.RowExpansionState.DO_NOTHING);
        else
        {
            setRowExpansionState(PecUserFormControl.RowExpansionState.COLLAPSED);
            createBitFieldRows();
        }

    } 
    
    
    private boolean isDisabled=false;
    
    public boolean isDisabled(){
        return isDisabled ;
    }
    
    public void setDisabled(boolean disabled){
        this.isDisabled = disabled;
    }

    public void createRegisterRow(long address, String portName, int value,boolean disableonMgmtPort) throws Exception
    {
    	
    	// Only ever sets the disabled flag; passing false leaves an earlier true in place.
    	if (disableonMgmtPort)
    		setDisabled(disableonMgmtPort);
    	createRegisterRow(address,portName,value);
    }
    
    public void createBitFieldRows() throws Exception
    {
        // Runs once per row: a second call keeps the existing list even if the register value has
        // changed since.
        if (bitFieldRowList == null)
        {
            PdeDevRegister devRegister = (PdeDevRegister)devObject;
            bitFieldRowList = new ArrayList<PecVarAddrMmapEditorRow>(devRegister.getBitFieldList().size());

            if (devRegister.getBitFieldList().size() > 1)
            {
                for (  PdeDevBitField bf : devRegister.getBitFieldList() )
                {
                    // Children share the parent's editor row index and documentation setting, and
                    // the parent link must be set before createBitFieldRow reads the parent's
                    // address and port.
                    PecVarAddrMmapEditorRow bfRow = new PecVarAddrMmapEditorRow(bf, editorRegRowIndex, isDocEnabled);
                    bfRow.setParentRegisterRow (this);
                    long bitfieldValue = getValue(bf.getAddressRange());
                    bfRow.createBitFieldRow( (BitAddressRange) bf.getAddress(), bitfieldValue,bf.getName());
                    bitFieldRowList.add(bfRow);
                }
            }
        }
    }
    
    protected void createBitFieldRow(BitAddressRange range, long value, String description)
    {
        isRegisterRow = false;
        setRowExpansionState(PecUserFormControl.RowExpansionState.DO_NOTHING);
        
        setmMapAddress(new MMapAddress(getParentRegisterRow().getmMapAddress().getAddress(), false));
        setPortAddress("");
        setPortNumber(getParentRegisterRow().getPortNumber());
        setAddrRange(range.High + ":" + range.Low);
        setNumOfBitsUsed((range.High-range.Low + 1));
        // The value arrives already shifted down to bit 0 by getValue, so a field 11:8 holding 0xB
        // is shown as B padded to numHexCharacters digits.
        long mask =  (long) (Math.pow(2,numOfBitsUsed+1)-1);
        setValue(String.format("%0" + numHexCharacters + "X", value&mask));
        // Bit-field rows show neither read nor write button; only register rows set them to true.
        setShowWriteButton(false);
        setShowReadButton(false);
        if (isDocEnabled )
            setDescription("<html><u>" + description + "</u></html>");
        else
            setDescription(description);
    }


    public void refresh()
    {
        long mask =0L;
        // Uses the row's bit width when one has been set; otherwise the mask comes from
        // numHexCharacters.
        if (numOfBitsUsed > 0)
            mask = (long)(Math.pow(2,numOfBitsUsed)-1);
        else
            mask = (long)(Math.pow(2,numHexCharacters)-1);

        if (isRegisterRow)
        {
            PdeDevRegister devRegister = (PdeDevRegister)devObject;
            // Re-reads the value from the device object rather than registerValue, so
            // registerValue and the bit-field child rows are not updated here.
            setValue(String.format("%0" + numHexCharacters  + "X", ((int)devRegister.getSharedRegister()&mask)));
        }
        else
        {
            PdeDevBitField bitField = (PdeDevBitField)devObject;
            setValue(String.format("%0" + numHexCharacters + "X", ((int)bitField.getValue()&mask)));
        }
    }
    
    private long registerValue = 0L;
    public long getRegisterValue()
    {
        return registerValue ;
    }

    /* 
     * Return the bitfield value for the given address range
     */
    protected long getValue(PdeAddressRange addressRange){
        
        // Builds a mask with bits Low through High set, keeps those bits of registerValue and
        // shifts them down to bit 0; e.g. registerValue 0xABCD with range 11:8 gives mask 0xF00,
        // then 0xB00, then 0xB.
        long registerMask = 0L;
        long tmpValue = registerValue;
        for ( int i=addressRange.Low; i<addressRange.High+1; i++)
        {
            registerMask |= 1L << i;
        }

        tmpValue &= registerMask;
        return tmpValue >> addressRange.Low;
    }
}
