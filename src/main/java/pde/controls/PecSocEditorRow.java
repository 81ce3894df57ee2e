/*
 * Models one row of a register editor grid, built from a device object that is either a register
 * or a bit field. The constructor picks the row kind from the object's device type and fills the
 * display strings (port, bit range, zero-padded hex value, name) from it. A register with more
 * than one bit field also builds one child row per field, each pointing back to this row and
 * reusing its address and row index. refresh re-reads only this row's value from the device
 * object, while selection set on a row is pushed down to its child rows.
 */
package pde.controls;

import java.util.ArrayList;

import pde.controls.PecUserFormControl.AddToEditor;
import pde.controls.PecUserFormControl.RowExpansionState;
import pde.device.lib.PdeAddressRange;
import pde.device.lib.PdeDevBitField;
import pde.device.lib.PdeDevObject;
import pde.device.lib.PdeDevRegister;
import pde.utilities.BitAddressRange;
import pde.utilities.MMapAddress;

public class PecSocEditorRow
{
    // Class Variables
    private RowExpansionState rowExpansionState = RowExpansionState.DO_NOTHING;
    private AddToEditor removeRow = AddToEditor.DO_NOTHING;
    private boolean isRowSelected = false;
    private MMapAddress mMapAddress = null;
    private String portNumber;
    private String addrRange = null;
    private String value;
    private String description = null;

    public void setRowExpansionState(RowExpansionState expandRow)
    {
        rowExpansionState = expandRow;
    }

    public RowExpansionState getRowExpansionState()
    {
        return rowExpansionState;
    }

    public void setRemoveRow(AddToEditor removeRow)
    {
        this.removeRow = removeRow;
    }

    public AddToEditor getRemoveRow()
    {
        return removeRow;
    }

    public void setDescription( String description )
    {
        this.description = description;
    }

    public String getDescription()
    {
        return description;
    }

    public void setValue( String value )
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

    public void setAddrRange( String addrRange )
    {
        this.addrRange = addrRange;
    }

    public String getAddrRange()
    {
        return addrRange;
    }

    public void setPortNumber( String portNumber )
    {
        this.portNumber = portNumber;
    }

    /**
     * Parsing normalises a numeric port, so "07" comes back as "7". Text such as "Shadow", an
     * empty string or null fails the parse and is returned exactly as stored.
     */
    public String getPortNumber()
    {
        try
        {
            int port = Integer.parseInt( portNumber );
            return "" + port;
        }
        catch ( NumberFormatException nfe )
        {
            return portNumber;
        }
    }

    public void setmMapAddress( MMapAddress mMapAddress )
    {
        this.mMapAddress = mMapAddress;
    }

    public MMapAddress getmMapAddress()
    {
        return mMapAddress;
    }

    /**
     * Callers must use this only on rows with an address set, since bit field rows store null
     * here.
     */
    public String getAbsoluteAddress()
    {
        // Return MMapAddress value as hexadecimal string if it is a
        // register address otherwise return an empty string
        if ( getmMapAddress().isRegisterAddress() )
        {
            return ( getmMapAddress().getMMapAddressString() );
        }
        else
        {
            return "";
        }
    }


    //Class Constructors
    public PecSocEditorRow( PdeDevObject devObj, int rIndex, boolean isDocEnabled ) throws Exception
    {
        // Initialize the row variables
        editorRegRowIndex = rIndex;
        parentRegisterRow = null;
        devObject = devObj;
        bitFieldRowList = null;
        // Integer division rounds the range up to whole hex digits: a range of 31 gives (31 + 4) /
        // 4 = 8 characters and a range of 7 gives 2. It must be set before the create methods
        // below, which pad values to this width.
        numHexCharacters = ( devObj.getAddressRange().getRange() + 4 ) / 4;
        dirty = false;
        modified = false;
        this.isDocEnabled = isDocEnabled;

        // devObject, numHexCharacters and isDocEnabled are all assigned above because both create
        // methods read them.
        switch ( devObject.getDevType() )
        {
            case Register:
            case MiraSpecialRegister:
            case IllegalRegister:

                isRegisterRow = true;
                createRegisterRow();
                break;

            case BitFeild:

                isRegisterRow = false;
                createBitFieldRow();
                break;

            default:
                // Any other device type aborts construction, so every row that exists is either a
                // register row or a bit field row.
                throw new Exception( "Invalid Device object." );

        }
    }

    //Dirty and Modified flag Methods
    public boolean isDirty()
    {
        return dirty;
    }

    public void setDirty( boolean value )
    {
        dirty = value;
    }

    public boolean isModified()
    {
        return modified;
    }

    public void setModified( boolean value )
    {
        modified = value;
    }

    protected boolean dirty;
    protected boolean modified;
    protected int numHexCharacters;

    public int getNumHexCharacters()
    {
        return numHexCharacters;
    }

    private int numOfBitsUsed = -1;          // The number of bits used for a given bitfeild or register
    /**
     * Stays null for bit field rows. A register row gets a list once createBitFieldRows runs,
     * which createRegisterRow does unless the register has exactly one bit field.
     */
    protected ArrayList<PecSocEditorRow> bitFieldRowList;
    // The row index of the register for which this bitfeild is associated
    protected int editorRegRowIndex;

    public void setNumOfBitsUsed( int numBits )
    {
        numOfBitsUsed = numBits;
    }

    public int getNumOfBitsUsed()
    {
        return numOfBitsUsed;
    }

    public ArrayList<PecSocEditorRow> getBitFieldRowList()
    {
        return bitFieldRowList;
    }

    public int getEditorRowIndex()
    {
        return editorRegRowIndex;
    }

    public void setEditorRowIndex( int value )
    {
        editorRegRowIndex = value;
    }

    // Flag to determine if the row either a register or a bitFeild
    private boolean isRegisterRow;
    // The PDE devObject for which this row is build upon
    protected PdeDevObject devObject;
    // The parent register row if this row is a bitFeild
    protected PecSocEditorRow parentRegisterRow;

    public boolean isRegisterRow()
    {
        return isRegisterRow;
    }

    public PdeDevRegister getRegister()
    {
        // Only valid on register rows; on a bit field row the cast throws ClassCastException.
        return ( (PdeDevRegister) devObject );
    }

    public void setRegister( PdeDevRegister value )
    {
        devObject = value;
    }

    public PdeDevBitField getBitFeild()
    {
        return ( (PdeDevBitField) devObject );
    }

    public PecSocEditorRow getParentRegisterRow()
    {
        return parentRegisterRow;
    }

    public void setParentRegisterRow( PecSocEditorRow value )
    {
        parentRegisterRow = value;
    }

    private boolean isDocEnabled = false;

    protected void createRegisterRow() throws Exception
    {
        PdeDevRegister devRegister = ( (PdeDevRegister) devObject );

        // Add a remove handle for this register
        setRemoveRow( AddToEditor.REMOVE );

        // Build the row string
        // Get Absolute Address
        long address = devRegister.getAbsoluteAddress();
        // Child rows built in createBitFieldRows pass false with this same address, so the flag is
        // what tells register rows from bit field rows.
        setmMapAddress( new MMapAddress( address, true ) );

        // Extract Port
        if ( !devRegister.isShadowRegister() )
        {
            // Only the second piece is kept, so "Port:3" gives "3". A name with no colon is used
            // whole, trimmed.
            String[] portVals = devRegister.getPortName().split( ":" );
            if ( portVals.length > 1 )
            {
                setPortNumber( portVals[1].trim() );
            }
            else
            {
                setPortNumber( portVals[0].trim() );
            }
        }
        else
        {
            setPortNumber( "Shadow" );
        }

        // Extract Address Range
        PdeAddressRange range = devRegister.getAddressRange();
        setAddrRange( range.High + ":" + range.Low );
        // A range of 31:0 gives 32 bits and 7:4 gives 4. This count drives the value mask here and
        // in refresh.
        setNumOfBitsUsed( range.High - range.Low + 1 );

        // Extract the register value for the given address range
        long mask = (long) ( Math.pow( 2, numOfBitsUsed ) - 1 );
        // The mask keeps the low numOfBitsUsed bits, so 8 bits gives 0xFF. The format zero-pads to
        // numHexCharacters, so 0x1A at width 4 prints as "001A".
        setValue( String.format( "%0" + numHexCharacters + "X",
                devRegister.getSharedRegister() & mask ) );

        // Extract the register description
        if ( isDocEnabled )
        {
            // When documentation is enabled, the name is underlined with HTML markup.
            setDescription( "<html><u>" + devRegister.getName() + "</u></html>" );
        }
        else
        {
            setDescription( devRegister.getName() );
        }

        // Add an expand handle to this register if it has more than one bitfield
        if ( devRegister.getBitFieldList().size() == 1 )
        {
            // A register with exactly one bit field gets no expand handle and no child rows. Zero
            // fields takes the other branch and ends with an empty child list.
            setRowExpansionState( RowExpansionState.DO_NOTHING );
        }
        else
        {
            setRowExpansionState( RowExpansionState.COLLAPSED );
            createBitFieldRows();
        }
    }

    public void createBitFieldRows() throws Exception
    {
        // The null check means the list is built only once, so repeated calls do not duplicate
        // child rows.
        if ( bitFieldRowList == null )
        {
            PdeDevRegister devRegister = (PdeDevRegister) devObject;
            bitFieldRowList = new ArrayList<>( devRegister.getBitFieldList().size() );

            // Only build bitfield rows if the register has more than 1 bitfield
            if ( ( devRegister.getBitFieldList().size() > 1 ) )
            {
                for ( PdeDevBitField bf : devRegister.getBitFieldList() )
                {
                    // Each bit field takes the bit field path in the constructor, so nesting stops
                    // at one level. Children share the parent's row index and documentation flag.
                    PecSocEditorRow bfRow = new PecSocEditorRow( bf, editorRegRowIndex, isDocEnabled );
                    bfRow.setParentRegisterRow( this );
                    // Relies on this row's address being set first, which createRegisterRow does
                    // before calling here. This replaces the null address the child's constructor
                    // stored.
                    bfRow.setmMapAddress( new MMapAddress( getmMapAddress().getAddress(), false ) );
                    bitFieldRowList.add( bfRow );
                }
            }
        }
    }

    protected void createBitFieldRow()
    {
        PdeDevBitField bitField = ( (PdeDevBitField) devObject );

        //Do not add an expand handle for this parent bitfield
        setRowExpansionState( RowExpansionState.DO_NOTHING );
        // Bit field rows get neither an expand handle nor a remove handle; only the parent
        // register can be removed.
        setRemoveRow( AddToEditor.DO_NOTHING );

        // BitFeild row has no absolute address
        setmMapAddress( null );

        // Port Number column is empty for BitFeild rows
        setPortNumber( "" );

        // Extract Address Range
        BitAddressRange address = ( BitAddressRange ) bitField.getAddress();
        // The cast requires the bit field's address to be a BitAddressRange. Bits 7:4 give a count
        // of 4 and a mask of 0xF.
        setAddrRange( address.High + ":" + address.Low );
        setNumOfBitsUsed( address.High - address.Low + 1 );

        // Extract the bitField value
        long mask = (long) ( Math.pow( 2, numOfBitsUsed ) - 1 );
        // The padding width comes from this bit field's own address range, not the parent's,
        // because the constructor computed numHexCharacters from this object.
        setValue( String.format( "%0" + numHexCharacters + "X", bitField.getValue() & mask ) );

        // Extract the bitFeild description
        if ( isDocEnabled )
        {
            setDescription( "<html><u>" + bitField.getName() + "</u></html>" );
        }
        else
        {
            setDescription( bitField.getName() );

        }
    }

    public void refresh()
    {
        long mask = 1;
        if ( numOfBitsUsed > 0 )
        {
            mask = (long) ( Math.pow( 2, numOfBitsUsed ) - 1 );
        }
        else
        {
            // Reached only when no positive bit count was stored. The mask is then built from the
            // character count, so 4 characters gives 2^4 - 1 = 0xF.
            mask = (long) ( Math.pow( 2, numHexCharacters ) - 1 );
        }

        // Only this row's value is updated. Child rows must be refreshed on their own.
        if ( isRegisterRow )
        {
            PdeDevRegister devRegister = (PdeDevRegister) devObject;
            setValue( String.format( "%0" + numHexCharacters + "X", devRegister.getSharedRegister() & mask ) );
        }
        else
        {
            PdeDevBitField bitField = (PdeDevBitField) devObject;
            setValue( String.format( "%0" + numHexCharacters + "X", bitField.getValue() & mask ) );
        }
    }

    public void setRowSelected( boolean selected )
    {
        this.isRowSelected = selected;

        // Child rows have null lists, so the recursion reaches the bit field rows and stops there.
        if ( getBitFieldRowList() != null )
        {
            for ( PecSocEditorRow row : getBitFieldRowList() )
            {
                row.setRowSelected( selected );
            }
        }
    }

    public boolean isRowSelected()
    {
        return isRowSelected;
    }
}
