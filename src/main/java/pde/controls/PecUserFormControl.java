package pde.controls;

import static pde.Constants.LOGGER;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.logging.Level;

import pde.device.lib.DeviceProxyException;
import pde.device.lib.IDeviceAccess.PdeDeviceAccessType;
import pde.device.lib.PdeDevRegister;
import pde.device.lib.PdeDevRegisterWalker;
import pde.device.lib.PdeDevice.PdeDeviceAccessMode;
import pde.device.lib.PdeDevice.PdeDeviceFamily;
import pde.device.lib.PdeDevice.PdeRegisterAccessMode;
import pde.device.lib.PdeDeviceProxy;
import pde.manager.DeviceOperations;
import pde.remote.lib.PdeRemDefines.PDE_EEPROM_STATUS;
import pde.utilities.PdeCommons;
import pde.utilities.PdeLogHandler;

/****************************************************************
*                    PecUserFormContol
*****************************************************************
*
* Base class containing a collection of PecUserControlBase to group into a window.
*
***/
public abstract class PecUserFormControl extends PecUserControlBase
{
    /**
     * Per-row action used by the editor grid; register rows carry REMOVE and bitfield rows
     * DO_NOTHING.
     */
    public enum AddToEditor
    {
        ADD,
        REMOVE,
        DO_NOTHING
    };

    /**
     * Expand handle state; DO_NOTHING means the row has no handle at all.
     */
    public enum RowExpansionState
    {
        COLLAPSED,
        EXPANDED,
        DO_NOTHING
    };

    private static final long serialVersionUID = 6310735916096051913L;

    public PecUserFormControl()
    {
        deviceProxy = null;
        fileName = "";
    }

    /**
     * This contains any routine that needs to be called when the application
     * or device is wrapping up and exiting
     *
     * @return true if the editor can continue exiting the application / device,
     *         false otherwise
     */
    public boolean formClosingAction()
    {
        return true;
    }

    // Set the main device for the form
    protected void setDevice( PdeDeviceProxy Device_Proxy )
    {
        deviceProxy = Device_Proxy;

        if ( deviceProxy != null )
        {
            // Use the PLX device id as lookup id with exception to
            // Local Device ID and NTB device ID
            String deviceIdStr = "";
            // Picks the id used to look up documentation, mapping several devices onto the id of a
            // related documented one.
            switch ( deviceProxy.getKey().getPciDeviceId() )
            {
                // For 0xB2 the family decides: both Atlas 2 families map to "C030" and any other
                // family to "C010".
                case 0xB2:
                    // Check if this is an Atlas 2 NTB device then map it
                    // to Atlas 2 documentation
                    if ( deviceProxy.getKey().getDeviceFamily() == PdeDeviceFamily.Atlas2DeviceFamily )
                    {
                        deviceIdStr = "C030";
                    }
                    else if ( deviceProxy.getKey().getDeviceFamily() == PdeDeviceFamily.Atlas2LLCDeviceFamily )
                    {
                        deviceIdStr = "C030";
                    }
                    else
                    {
                        deviceIdStr = "C010";
                    }
                    break;

                // These map to a related id; the cases below use the chip device id
                case 0x8795:
                    deviceIdStr = "8796";
                    break;
                case 0x8779:
                    deviceIdStr = "8780";
                    break;
                case 0x8763:
                    deviceIdStr = "8764";
                    break;
                case 0x8730:
                    deviceIdStr = "8734";
                    break;
                case 0x8715:
                    deviceIdStr = "8718";
                    break;
                case 0x8711:
                    deviceIdStr = "8714";
                    break;
                case 0x1006:
                case 0x1007:
                case 0x1008:
                case 0x1009:
                case 0x100A:
                case 0x87A0:
                case 0x87A1:
                case 0x87B0:
                case 0x87B1:
                case 0x87D0:
                    // Integer.toHexString gives lower-case digits with no padding.
                    deviceIdStr = Integer.toHexString( deviceProxy.getKey().getChipDeviceId() );
                    break;

                case 0x2380:
                case 0x3380:
                case 0x3381:
                case 0x3382:
                    deviceIdStr = "8603";
                    break;

                case 0x8408:
                    deviceIdStr = "8716";
                    break;

                case 0x8416:
                    deviceIdStr = "8732";
                    break;

                case 0x8723:
                    deviceIdStr = "8724";
                    break;

                case 0xC012:
                    deviceIdStr = "C010";
                    break;

                case 0xC034:
                    deviceIdStr = "C030";
                    break;

                default:
                    deviceIdStr = Integer.toHexString( deviceProxy.getKey().getPciDeviceId() );
                    break;

            }

            // The revision goes in as upper-case hex; the last argument is true when the PCI
            // function is at or past the DMA function's ordinal.
            docRef = new PdeDocRetriever( deviceIdStr,
                    Integer.toHexString( deviceProxy.getKey().getPciRevision() ).toUpperCase(),
                    deviceProxy.getNTPort(), deviceProxy.getKey().getPciFunction() >= PdeCommons.PLX_FUNCTIONS.DMA.ordinal() );
        }
    }

    // Check if the device handle is still valid
    // Get device handle from server and check if still in scope
    public boolean validateDeviceHandle() throws RemoteException
    {
        // A DeviceProxyException is logged and reported as an invalid handle rather than thrown; a
        // RemoteException still reaches the caller.
        boolean validHandle = false;

        try
        {
            // Needs deviceProxy set first; a null proxy throws here.
            validHandle = deviceProxy.validateDevice();
        }
        catch ( DeviceProxyException dpe )
        {
            LOGGER.warning( dpe.getMessage() );
        }

        return ( validHandle );
    }

    boolean device_DeviceInvalidated( String Dialog_Msg )
    {
        boolean Continue_Offline_Mode = true;

        Dialog_Msg += "\n'Ok' to continue with Form in Offline Mode.\n" ;
        Dialog_Msg += "\n'Cancel' to close the Form.\n" ;

        return Continue_Offline_Mode;
    }

    public String getStatus()
    {
        String status = "";

        // With no device the status is an empty string.
        if ( deviceProxy != null )
        {
            String busType = "[" + deviceProxy.getKey().getApiMode() + "]";

            status = deviceProxy.getAccessMode().toString().toUpperCase() + ": "
                    + deviceProxy.getKey().getDeviceLocation().toUpperCase() + ", "
                    + busType;
        }

        return status;
    }

    protected boolean Top_Form = true;

    // Get/Set the TopForm Property for this Form
    public boolean getTopForm()
    {
        return Top_Form;
    }
    public void setTopForm( boolean value )
    {
        Top_Form = value;
    }

    private PdeDocRetriever docRef = null;

    protected ArrayList<PecUserControlBase> userControlList;

    protected PdeDeviceProxy deviceProxy;

    protected String fileName;

    // Get/Set the document retriever object for this Form
    public PdeDocRetriever getDocRetriever()
    {
        return docRef;
    }
    public void setDocRetriever( PdeDocRetriever value )
    {
        docRef = value;
    }

    public ArrayList<PecUserControlBase> getUserControlList()
    {
        return userControlList;
    }

    public PdeDeviceProxy getDeviceProxy()
    {
        return deviceProxy;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName( String value )
    {
        fileName = value;
    }

    public PdeDeviceAccessType getAccessType()
    {
        return accessType;
    }

    public void setAccessType( PdeDeviceAccessType value )
    {
        accessType = value;
    }

    // DeviceAccess type of the associated device
    protected PdeDeviceAccessMode deviceMode = PdeDeviceAccessMode.REMOTE;
    protected PdeRegisterAccessMode regAccessMode;
    protected PdeDeviceAccessType accessType;

    public PdeDeviceAccessMode getDeviceAccessMode()
    {
        return deviceMode;
    }

    public PdeRegisterAccessMode getRegisterAccessMode()
    {
        return regAccessMode;
    }

    public PdeDeviceAccessType[] getAccessTypeList()
    {
        PdeDeviceAccessType[] accesstypes = null;

        // The eye diagram type offers only itself.
        if ( accessType == PdeDeviceAccessType.EYE_DIAGRAM )
        {
            accesstypes = new PdeDeviceAccessType[1];
            accesstypes[0] = accessType;
        }
        else
        {
            // Starts from all types less CFG_PROBE_MODE and EYE_DIAGRAM, which are never offered
            // here.
            int length = PdeDeviceAccessType.values().length - 2;
            boolean eepromPresent = false;

            // Remove the eeprom option if EEPROM is not present
            if ( deviceProxy != null )
            {
                PDE_EEPROM_STATUS eempromStatus = null;
                try
                {
                    // On either exception the status stays null and the EEPROM counts as absent.
                    eempromStatus = deviceProxy.isEepromPresent();
                }
                catch ( DeviceProxyException e )
                {
                    LOGGER.log( Level.SEVERE, "Encountered a DeviceProxyException :: ", e );
                }
                catch ( RemoteException re )
                {
                    PdeLogHandler.logError(
                            PdeLogHandler.LoggerMode.BOTH,
                            "PDE Error",
                            "<html>Unable to connect to the remote server. <br>Please try restarting the application to fix the issue.</html>",
                            re );
                }

                if ( eempromStatus == PDE_EEPROM_STATUS.PDE_EEPROM_STATUS_PRESENT_INVALID_DATA
                    || eempromStatus == PDE_EEPROM_STATUS.PDE_EEPROM_STATUS_PRESENT_VALID )
                {
                    accesstypes = new PdeDeviceAccessType[length];
                    eepromPresent = true;
                }
            }

            if ( !eepromPresent )
            {
                // One slot fewer since the EEPROM access type is left out.
                accesstypes = new PdeDeviceAccessType[length - 1];
            }

            //Copy up to first n items depending on the status of the previous if.
            int j = 0;
            // Fills in enum order; the array size above must match the number of types let through
            // here.
            for ( PdeDeviceAccessType type : PdeDeviceAccessType.values() )
            {
                if ( ( type != PdeDeviceAccessType.CFG_PROBE_MODE )
                    && ( type != PdeDeviceAccessType.EYE_DIAGRAM ) )
                {
                    if ( eepromPresent )
                    {
                        accesstypes[j++] = type;
                    }
                    else
                    {
                        if ( type != PdeDeviceAccessType.EEPROM )
                        {
                            accesstypes[j++] = type;
                        }
                    }
                }
            }
        }

        return accesstypes;
    }

    //
    // Port value is a driver specific number used to identify a port
    //
    public int portMask = -1;

    public int getPortMask()
    {
        // Always returns -1 whatever setPortMask stored.
        return -1;
    }

    public void setPortMask( int value )
    {
        portMask = value;
    }

    public int findOptionSelected = 0;

    public void refreshForm()
    {
    }

    public int getFindOptionSelected()
    {
        return findOptionSelected;
    }

    public void setFindOptionSelected( int value )
    {
        findOptionSelected = value;
    }

    protected String previousSearchKey = "";

    private String formKey;
    protected PdeDevRegisterWalker regWalker;

    protected DeviceOperations deviceOp;

    public void applyPendingOperations()
    {
    }

    protected void enableStatusMessaging( boolean enable )
    {
        PecFormManager.getMgr().showStatusMessageBox( enable );
    }

    protected void enableProgressMessaging( boolean enable )
    {
        PecFormManager.getMgr().setProgressVisible( enable );
    }

    protected void regWalker_StatusChanged( String status )
    {
        PecFormManager.getMgr().setStatusMessage( status );
        PecFormManager.getMgr().setStatusMessageBoxMessage( status );
    }

    protected void regWalker_PercentChanged( int percent )
    {
        PecFormManager.getMgr().setProgressPercent( percent );
    }

    public ArrayList<Object> dumpData()
    {
        return new ArrayList<>();
    }

    public String getFormKey()
    {
        return formKey;
    }

    public void setFormKey( String value )
    {
        formKey = value;
    }

    public PdeDevRegisterWalker getRegWalker()
    {
        return regWalker;
    }

    public void setRegWalker( PdeDevRegisterWalker value )
    {
    }

    public ArrayList<PdeDevRegister> getRegWalkerList()
    {
        // Null when no walker has been set.
        return ( regWalker != null ? getRegWalker().getPdeDevRegisterList() : null );
    }

    public DeviceOperations getDeviceOperation()
    {
        return deviceOp;
    }

    /***************************************************************************
     *
     * Search an register specific for the specified address and if found, select the reg/bitfield in the grid.
     *
     * @param address - The address that should be searched for
     *
     * @throws PecFindException
     **************************************************************************/
    public void selectRegisterInGrid( long address ) throws PecFindException
    {
        // Find the register or bitfield in the register list model
        // and mark it as selected
        // This implementation will be overridden in each derived class
    }

    /**
     * Search for a given register address at the given port number
     * @param address: The register address that needs to be found
     * @param column: The port number on which the search has to be performed
     * @throws PecFindException
     */
    public void selectRegisterInGrid( long address, long column ) throws PecFindException
    {
        // Find the register or bitfield in the register list model
        // and mark it as selected
        // This implementation will be overridden in each derived class
    }

    /***************************************************************************
     *
     * Search an register with the specified description and if found, select the reg/bitfield in the grid.
     *
     * @param description - The register name that should be searched for
     *
     * @throws PecFindException
     **************************************************************************/
    public void selectRegisterInGrid( String description ) throws PecFindException
    {
        // Find the register or bitfield in the register list model
        // and mark it as selected
        // This implementation will be overridden in each derived class
    }

    /**
     * Filter the registers as per the selected port.
     * This method is overridden in each derived class
     */
    public void filterByPort( String port )
    {
        // Place holder method
    }
}
