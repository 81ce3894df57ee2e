package pde.controls;

import java.awt.BorderLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import pde.Constants;
import pde.UIConstants;
import pde.controls.action.DeviceKeySelectionEvent;
import pde.device.lib.IDeviceAccess;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeDeviceProxy;
import pde.manager.PdeMgrFactory;
import pde.remote.lib.PdeRemDefines;
import pde.utilities.PdeLogHandler;

/**
 * Panel used to display all devices found
 */
public class PecRemoteDeviceList
extends JPanel
{
    // Device type filter options.
    public static enum SelectedPciDeviceType
    {
        /**
         * The constructor text is what the combo box shows, because toString returns it;
         * reordering the constants changes the combo order, since items are added in values()
         * order.
         */
        AllPlxDevices        ("All BRCM Devices"),
        PlxI2cDevices        ("BRCM (I2C) Devices"),
        PlxMdioDevices       ("BRCM (MDIO) Devices"),
        PlxSdbDevices        ("BRCM (SDB) Devices"),
        NonPlxDevices        ("Non-BRCM Devices"),
        AllPciDevices        ("All PCI Devices");

        private String desc;

        private SelectedPciDeviceType( String description )
        {
            desc = description;
        }

        @Override
        public String toString()
        {
            return desc;
        }
    };

    /**
     * Header label and combo are shown or hidden together by setEnableDevSelector.
     */
    private JLabel deviceSelectorLabel = new JLabel( "DEVICE SELECTOR" );
    private JPanel fieldsPanel = new JPanel();
    private JComboBox<SelectedPciDeviceType> deviceTypeCombo = new JComboBox<>();
    private PecDeviceKeyTable deviceKeyTable = new PecDeviceKeyTable();

    /**
     * Filtered view of allDevicesFound. The table shows this array, and getParentKey searches it.
     */
    private PdeDeviceKey[] deviceKeyList;
    /**
     * The unfiltered list last passed to setDeviceKeyList. Only updateDeviceList reads it back,
     * on every refresh.
     */
    private PdeDeviceKey[] allDevicesFound;
    private boolean enableDevSelector;
    private boolean checkForEeprom;

    /**
     * Specifies whether to disable devices whose EEPROM uses variable
     * addressing.
     */
    public boolean disableForVariableAddressing;

    public PecRemoteDeviceList()
    {
        // Components and listeners must exist before the filter is set below.
        initComponents();
        addActionListeners();

        deviceKeyTable.deviceKeyList = null;
        setEnabled( false );

        // Initialize the filter type
        deviceKeyTable.setDeviceType( SelectedPciDeviceType.AllPlxDevices );
        // The first addItem already selected AllPlxDevices, so selecting the same item here fires
        // no ItemEvent and no list update runs during construction.
        deviceTypeCombo.setSelectedItem( deviceKeyTable.getDeviceType() );

        disableForVariableAddressing = false;

        // Add components to panel
        setLayout( new BorderLayout() );
        add( deviceSelectorLabel, BorderLayout.NORTH );

        fieldsPanel.setLayout( new BorderLayout() );
        fieldsPanel.add( deviceTypeCombo, BorderLayout.NORTH );
        fieldsPanel.add( deviceKeyTable, BorderLayout.CENTER );
        add( fieldsPanel, BorderLayout.CENTER );

    }

    private void addActionListeners()
    {
        // Swing fires itemStateChanged for both the deselected old item and the selected new one,
        // so one user change runs the update and selection event twice.
        deviceTypeCombo.addItemListener( new ItemListener()
        {
            @Override
            public void itemStateChanged( ItemEvent ie )
            {
                deviceKeyTable.setDeviceType(
                        (SelectedPciDeviceType)deviceTypeCombo.getSelectedItem()
                );

                try
                {
                    // If filtering throws, the exception is only logged, no selection event is
                    // fired and the table keeps its previous contents.
                    updateDeviceList();
                    deviceKeyTable.fireDeviceKeySelectionEvent(
                            new DeviceKeySelectionEvent( ie )
                    );
                }
                catch (Exception e)
                {
                    Constants.LOGGER.info(e.getMessage());
                }
            }
        });
    }

    private void initComponents()
    {
        deviceSelectorLabel.setFont( UIConstants.TOOL_WINDOW_HEADER_LABEL_FONT );
        deviceSelectorLabel.setOpaque( true );
        deviceSelectorLabel.setBackground( UIConstants.TOOL_WINDOW_HEADER_LABEL_BACKGROUND );
        deviceSelectorLabel.setForeground( UIConstants.TOOL_WINDOW_HEADER_LABEL_FOREGROUND );

        // The combo must list every constant, because getSelectedItem is cast straight to the enum
        // in the listener.
        for ( int iType = 0; iType < SelectedPciDeviceType.values().length; iType++) {
            deviceTypeCombo.addItem( SelectedPciDeviceType.values()[iType] );
        }

        deviceTypeCombo.setBackground(UIConstants.WHITE);
        // Set up device key table
        deviceKeyTable.setAccessType( IDeviceAccess.PdeDeviceAccessType.BIN );
        try {
            deviceKeyTable.setDeviceKeyList( null );
        } catch (Exception e) {
            Constants.LOGGER.info(e.getMessage());
        }
        deviceKeyTable.setDeviceType( SelectedPciDeviceType.AllPlxDevices );
        deviceKeyTable.setDocRetriever( null );
        deviceKeyTable.setFileName( "" );
        deviceKeyTable.setFindOptionSelected( 0 );
        deviceKeyTable.setFormKey( null );
        deviceKeyTable.setName( "deviceKeyTable" ); // NOI18N
        deviceKeyTable.setParentUserForm( null );
        deviceKeyTable.setPortMask( -1 );
        deviceKeyTable.setRegWalker( null );
        deviceKeyTable.setTopForm( true );
    }

    /**
     * @return the deviceKeyList
     */
    public PdeDeviceKey[] getDeviceKeyList()
    {
        return deviceKeyList;
    }

    /**
     * @param value the deviceKeyList to set
     * @throws Exception
     */
    public void setDeviceKeyList( PdeDeviceKey[] value ) throws Exception
    {
        // The full list is kept apart from deviceKeyList because updateDeviceList overwrites
        // deviceKeyList with the filtered result.
        allDevicesFound = value;
        deviceKeyList = value;

        // Only a non-null list triggers a refresh. A null value leaves the table showing what it
        // had.
        if( deviceKeyList != null)
        {
            updateDeviceList();
        }
    }

    /**
     * @return the enableDevSelector
     */
    public boolean isEnableDevSelector()
    {
        return enableDevSelector;
    }

    /**
     * @param value the enableDevSelector to set
     */
    public void setEnableDevSelector( boolean value )
    {
        enableDevSelector = value;

        deviceSelectorLabel.setVisible( value );
        // Each refresh in updateDeviceList restarts from allDevicesFound, whether or not the
        // selector is visible.
        deviceTypeCombo.setVisible( value );
    }

    public void selectDeviceType( SelectedPciDeviceType devType )
    {
        deviceTypeCombo.setSelectedItem( devType );
    }

    /**
     * @return the selectedDeviceType
     */
    public SelectedPciDeviceType getSelectedDeviceType()
    {
        return deviceKeyTable.getDeviceType();
    }

    /**
     * @param value the selectedDeviceType to set
     * @throws Exception
     */
    public void setSelectedDeviceType( SelectedPciDeviceType value ) throws Exception {
        deviceKeyTable.setDeviceType( value );
        // This changes the table's filter without moving the combo box, so the combo may keep
        // showing the previous type.
        updateDeviceList();
    }

    /**
     * Selects the specified item
     * @param key Device key of the item to select
     */
    public void selectItem(final PdeDeviceKey key)
    {
        // Both runnables are queued on the event thread and run in this order, so the filter is
        // widened to all PCI devices before the key is looked up in the table.
        SwingUtilities.invokeLater( new Runnable()
        {
            @Override
            public void run() {
                try {

                    setSelectedDeviceType( SelectedPciDeviceType.AllPciDevices );
                } catch (Exception ex) {

                    // If widening the filter fails, the second runnable still runs and selection
                    // is tried on the current list.
                    PdeLogHandler.log( Level.WARNING, PdeLogHandler.LoggerMode.FILE, ex );

                }
            }}
        );

        SwingUtilities.invokeLater( new Runnable()
        {
            @Override
            public void run()
            {
                deviceKeyTable.selectItem( key );
            }}
        );
    }

    public boolean isCheckForEeprom() {
        return checkForEeprom;
    }

    public void setCheckForEeprom(boolean value) {
        checkForEeprom = value;
    }

    public boolean isDisableForVariableAddressing() {
        return disableForVariableAddressing;
    }

    public void setDisableForVariableAddressing(boolean value) {
        disableForVariableAddressing = value;
    }

    /**
     * @return Returns the selected device key
     */
    public PdeDeviceKey getSelectedDeviceKey() {
        return deviceKeyTable.getSelectedDevice();
    }

    /**
     * @return Returns whether the selected device is disabled
     */
    public boolean getSelectedDeviceDisabled() {
        return deviceKeyTable.getSelectedDeviceDisabled();
    }

    /**********************************************************
     * @param devKey Device key to check
     * @return Returns true if item should be disabled
     * @throws Exception
     **********************************************************/
    private boolean disableDeviceKeyEntry(
        PdeDeviceKey devKey
    ) throws Exception
    {
        // Enable/Disable flag
        boolean disableEntry = false;

        // Get device information
        PdeDeviceProxy dev =
            PdeMgrFactory.getInstance().
                getDeviceManager().
                    getDevice(devKey, PdeDevice.PdeDeviceAccessMode.REMOTE );

        // Disable entry according to EEPROM status
        if( checkForEeprom )
        {
            // Get EEPROM presence status
            PdeRemDefines.PDE_EEPROM_STATUS eepStatus = dev.isEepromPresent();

            // Enable/disable for specific options
            switch( eepStatus )
            {
                // Probe->present: Enable
                case PDE_EEPROM_STATUS_PRESENT_VALID:
                case PDE_EEPROM_STATUS_PRESENT_INVALID_DATA:
                    // A present EEPROM enables the entry only when the device reports probe
                    // presence.
                    disableEntry = !dev.isProbePresence();
                    break;

                // Disabled: Patched
                case PDE_EEPROM_STATUS_PATCHED:
                    disableEntry = true;
                    break;

                // Disabled: Not present
                case PDE_EEPROM_STATUS_NOT_PRESENT:
                    disableEntry = true;
                    break;

                // Default (Invalid): -- Disable
                case PDE_EEPROM_STATUS_INVALID:
                {
                    // Valid for PEX device
                    if((dev.getKey().getPdeDevType() == PdeDevice.PdeDeviceTypes.PexPciType0 ) ||
                       (dev.getKey().getPdeDevType() == PdeDevice.PdeDeviceTypes.PexPciType1 ) )
                    {
                    }
                    // Disabled for non-PEX device
                    disableEntry = true;
                    // An invalid status always disables the entry, for PEX types as well.
                    break;
                }
                default:
                    // Any status not listed aborts the whole list update, because updateDeviceList
                    // rethrows.
                    throw new Exception( "Unknow EEPROM state." );
            }
        }

        // Update device type filter
        if( !disableEntry )
        {
            // Only enable devices compatible with the device type filter
            disableEntry = !deviceKeyTable.deviceKeyMatchesSelectedType( devKey );
        }

        // Check whether device has variable addressing
        if(disableEntry == false && this.isDisableForVariableAddressing()) {
            // Reached only when the flag is set and every earlier check enabled the device.
            disableEntry = dev.getDevice().isEepromHasVariableAddressing();
        }
        return disableEntry;
    }

    /********************************************
     * Updates the displayed device list
     ********************************************/
    private void updateDeviceList() throws Exception
    {
        // With no keys the table is cleared. This check uses the current filtered list, not
        // allDevicesFound.
        if( ( deviceKeyList == null ) || ( deviceKeyList.length == 0))
        {
            deviceKeyTable.setDeviceKeyList( null );
            return;
        }

        // Update list of device keys
        ArrayList<PdeDeviceKey> keyList = new ArrayList<>();

        // Get the filtered items (1st pass)
        if( allDevicesFound != null )
        {
            // Filtering always starts from the full list so a wider filter can bring devices
            // back.
            deviceKeyList = allDevicesFound;
        }

        int devIndex = 0;

        for ( PdeDeviceKey devKey : deviceKeyList) {

            try
            {
                // Update the device list
                if (!disableDeviceKeyEntry(devKey)) {

                    keyList.add(devKey);
                    devIndex++;

                }
            }
            catch (Exception ex)
            {
                // One failing device aborts the update, leaving both deviceKeyList and the table
                // as they were.
                throw ex;
            }
        }

        // When nothing passes, deviceKeyList keeps its previous contents while the table is
        // cleared.
        if (devIndex > 0) {
            // Copy to the list
            deviceKeyList = new PdeDeviceKey[devIndex];

            for (int i = 0; i < keyList.size(); i++) {

                deviceKeyList[i] = keyList.get(i);
            }
            deviceKeyTable.setDeviceKeyList( deviceKeyList );

        }
        else
        {
            deviceKeyTable.setDeviceKeyList( null );
        }

        return;
    }

    public PecDeviceKeyTable getDeviceKeyTable()
    {
        return deviceKeyTable;
    }

    public void hideChipType() {

        // Column index 8 of the device key table.
        deviceKeyTable.hideColumn(8);
    }
    /**
     * @param childKey Device key of subordinate
     * @return The parent device key (or null if not found)
     */
    public PdeDeviceKey getParentKey( PdeDeviceKey childKey )
    {
        // Only one level of subordinates is searched. A key that is itself in the list is returned
        // as its own parent.
        for( PdeDeviceKey key : getDeviceKeyList() )
        {
            if( key.equals( childKey ) )
            {
                return key;
            }

            for( PdeDeviceKey subKey : key.getSubordinateKeys() )
            {
                if( subKey.equals( childKey ) )
                {
                    return key;
                }
            }
        }

        return null;
    }

}
