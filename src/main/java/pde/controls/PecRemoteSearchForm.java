/*
 * Builds a Swing form that takes a remote host address plus optional I2C, MDIO and SDB bus
 * settings, runs device discovery against that host off the event thread, and shows the returned
 * device keys in an embedded list. The constructor builds the panels and attaches listeners first,
 * then fills the address from the first saved address setting and applies defaults, so the item
 * listeners react to those changes. Pressing the find button or Enter builds a property object
 * only for each ticked bus and hands them to the device manager. A non-empty result is published
 * to the form manager and device explorer, and the searched address is saved as the new address
 * list setting. The device list, the address field and the localhost checkbox are the state shared
 * by the listeners, the worker and refreshList.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import pde.Constants;
import pde.UIConstants;
import pde.controls.PecNumericTextField.NumberFormat;
import pde.controls.PecRemoteDeviceList.SelectedPciDeviceType;
import pde.device.lib.PdeDeviceKey;
import pde.manager.PdeApplicationSettingMgr;
import pde.manager.PdeDeviceManager;
import pde.manager.PdeMgrFactory;
import pde.remote.lib.PDECAM_I2C_MODE_PROPS;
import pde.remote.lib.PDECAM_MDIO_MODE_PROPS;
import pde.remote.lib.PDECAM_SDB_MODE_PROPS;
import pde.remote.lib.PDE_SDB_BAUD_RATE;
import pde.remote.lib.PDE_SDB_CABLE_TYPE;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeLogHandler.LoggerMode;

/**
 * Search form for discovering Remote Server devices.
 */
public class PecRemoteSearchForm
    extends PecUserFormControl
{
    private static final long serialVersionUID = -2134389010852984055L;

    /**
     * Background shared by the search panels, their labels and their checkboxes, so they read as
     * one grey block on the white form.
     */
    private Color           lightGray = new Color(245, 245, 245);
    /**
     * Loopback IPv4 text written into the address field whenever localhost is chosen; the find
     * worker detects it through isLoopbackAddress and starts the local server before searching.
     */
    private String          localhostIp = "127.0.0.1";

    /**
     * Clock rates in KHz for the I2C combo; index 10 holds 100, which is the default set in the
     * constructor and the fallback used by the find action.
     */
    private Integer []      clockRateValues = { 1, 2, 3, 4, 5, 10, 20, 30, 40, 50, 100, 150, 200, 250, 300, 350, 400 };

    private JPanel          remoteSearchPanel = new JPanel();
    private JLabel          inputAddrLabel = new JLabel("IP Address of Remote System");
    private IPAddressField  ipAddrField = new IPAddressField();
    private JCheckBox       chkLocalhost = new JCheckBox("Use localhost");
    /**
     * Address the field held before "Use localhost" was ticked, put back when the box is cleared.
     * While it is null, clearing the box leaves the loopback text in place.
     */
    private InetAddress     oldAddress;
    private JCheckBox       searchForI2cCheck = new JCheckBox("Search for I2C device");
    private JCheckBox       searchForMdioCheck = new JCheckBox("Search for MDIO device");
    private JCheckBox       searchForSdbCheck = new JCheckBox("Search for SDB device");

    private JPanel          i2cSearchPanel = new JPanel();
    private JCheckBox       autoProbeI2cCheck = new JCheckBox("Auto Probe I2C Devices");
    private JLabel          i2cPortLabel = new JLabel("USB Port: ");
    private PecNumericTextField i2cPortField = new PecNumericTextField();
    private JLabel          i2cAddrLabel = new JLabel("I2C Addr (HEX): ");
    private PecNumericTextField i2cAddrField = new PecNumericTextField();
    private JLabel          i2cClockRateLabel = new JLabel("Clock Rate in KHz (optional): ");
    private JComboBox<Integer> i2cClockRateCombo = new JComboBox<Integer>(clockRateValues);

    private JPanel          mdioSearchPanel = new JPanel();
    private JLabel          mdioPortLabel = new JLabel("USB Port: ");
    private PecNumericTextField mdioPortField = new PecNumericTextField();
    private JLabel          mdioClockRateLabel = new JLabel("Clock Rate in KHz (optional): ");
    /**
     * The MDIO combo takes only the first 11 rates, 1 through 100 KHz, so its last entry, index
     * 10, is also its 100 KHz default.
     */
    private JComboBox<Integer> mdioClockRateCombo = new JComboBox<Integer>(Arrays.copyOf(clockRateValues, 11));

    private JPanel          sdbSearchPanel = new JPanel();
    private JLabel          sdbPortLabel = new JLabel("COM Port: ");
    private PecNumericTextField sdbPortField = new PecNumericTextField();
    private JLabel          sdbBaudRateLabel = new JLabel("Baud Rate: ");
    /**
     * Items follow the enum's declared order, so a combo index equals that constant's ordinal; the
     * find action relies on this when it turns the selected index back into a baud rate.
     */
    private JComboBox<PDE_SDB_BAUD_RATE> sdbBaudRateCombo = new JComboBox<PDE_SDB_BAUD_RATE>(PDE_SDB_BAUD_RATE.values());
    private JCheckBox       usbSdbCableCheck = new JCheckBox("Using serial to USB cable");

    private JPanel          findButtonPanel = new JPanel();
    private JButton         findButton = new JButton("Find Device(s)");

    /**
     * Holds the keys from the latest search; refreshList and the worker read the result back from
     * here rather than from the search call.
     */
    private PecRemoteDeviceList remoteDeviceList = new PecRemoteDeviceList();

    /**
     * Default Constructor
     */
    public PecRemoteSearchForm()
    {
        // Components are built and listeners attached before the address and checkboxes are set
        // below, so ticking localhost here already disables the field through its listener.
        super();

        initComponents();
        addActionListeners();

        // configure components after initialization
        setBackground(UIConstants.WHITE);

        // If the factory is null, the address field keeps its initial contents and no device list
        // check runs, but updateControls and the combo defaults still apply.
        PdeMgrFactory mgrFactory = PdeMgrFactory.getInstance();
        ArrayList<InetAddress> addrList = null;

        if (mgrFactory != null)
        {
            // This setting is written by refreshList after a search that found devices; only its
            // first entry is used here.
            addrList = (ArrayList<InetAddress>)mgrFactory.getAppSettingManager().getObjectByKey(
                PdeApplicationSettingMgr.ApplicationSettingType.IPAddressList.toString() );

            // create device list for remote search
            Constants.LOGGER.fine("Updating remote dev list...");

            Constants.LOGGER.finer("addrList.size = " + addrList);

            if ((addrList != null) && (addrList.size() > 0))
            {
                // populate unicast search with first known good IP Address
                ipAddrField.setInetAddress(addrList.get( 0 ));
                // if first item is localhost, check box
                chkLocalhost.setSelected( addrList.get( 0 ).isLoopbackAddress() );
            }
            else
            {
                // otherwise, set to localhost
                ipAddrField.setIpAddressString(localhostIp);
                // Ticking fires the localhost listener, which records the current field contents
                // as oldAddress and disables the field.
                chkLocalhost.setSelected( true );
            }

            // A server monitor that already reports a remote library address forces localhost
            // mode, overriding the choice made from the saved list.
            if ((mgrFactory.getServerMonitor() != null) &&
                (mgrFactory.getServerMonitor().getRemoteLibAddress() != null))
            {
                chkLocalhost.setSelected( true );
            }

            // Throws NullPointerException when the factory has no device manager, which ends
            // construction here.
            createDeviceList( mgrFactory.getDeviceManager() );
        }

        // disable other search field by default
        updateControls();
        // hide chip type for search list
        remoteDeviceList.hideChipType();

        // set defaults
        i2cClockRateCombo.setSelectedIndex( 10 );
        // Index 10 is 100 KHz in both combos: the eleventh value of clockRateValues, which is also
        // the last entry of the shortened MDIO list.
        mdioClockRateCombo.setSelectedIndex( 10 );
    }

    /**
     * Helper method to associate external action listeners
     */
    private void addActionListeners()
    {
        // add action listener to 'find localhost' option
        chkLocalhost.addItemListener(new ItemListener()
        {
            // Runs on both select and deselect. Selecting saves the current address and pins the
            // field to loopback; deselecting enables the field again and restores the saved
            // address if one was captured.
            @Override
            public void itemStateChanged(ItemEvent e)
            {
                if (chkLocalhost.isSelected())
                {
                    // store old address
                    try
                    {
                        // Captured before the field is overwritten, so a remote address survives a
                        // round trip through localhost mode; a parse failure leaves oldAddress at
                        // its previous value.
                        oldAddress = ipAddrField.getInetAddress();
                    }
                    catch (UnknownHostException uhe)
                    {
                        uhe.printStackTrace();
                    }

                    // switch to localhost address
                    ipAddrField.setIpAddressString(localhostIp);
                    // Kept disabled while localhost is ticked; done() in the find worker derives
                    // the same enabled state from the checkbox.
                    ipAddrField.setEnabled(false);
                }
                else
                {
                    ipAddrField.setEnabled(true);
                    if (oldAddress != null)
                        ipAddrField.setInetAddress( oldAddress ); // restore old address
                }
            }
        }  );

        // add action listener to I2C search button
        searchForI2cCheck.addItemListener(new ItemListener()
        {
            // Auto probe can be changed only while I2C search is ticked. The manual port, address
            // and clock fields are enabled only when I2C search is on and auto probe is off, and
            // the whole I2C panel is hidden while I2C search is off.
            @Override
            public void itemStateChanged(ItemEvent actionEvent)
            {
                try
                {
                    autoProbeI2cCheck.setEnabled( searchForI2cCheck.isSelected() );
                    // Example: I2C search ticked with auto probe ticked gives !true && true =
                    // false, so the manual fields stay disabled.
                    enableDisableI2CControls( !autoProbeI2cCheck.isSelected() && searchForI2cCheck.isSelected() );
                    i2cSearchPanel.setVisible(searchForI2cCheck.isSelected());
                }
                catch (Exception e)
                {
                    PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, e);
                }
            }
        }  );

        // add action listener to I2C auto probe button
        autoProbeI2cCheck.addItemListener(new ItemListener()
        {
            // Uses the same condition as the I2C search listener, so toggling auto probe alone
            // enables or disables the manual I2C fields.
            @Override
            public void itemStateChanged(ItemEvent event)
            {
                enableDisableI2CControls( !autoProbeI2cCheck.isSelected() && searchForI2cCheck.isSelected() );
            }
        }  );

        // add action listener to MDIO search button
        searchForMdioCheck.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent arg0)
            {
                try
                {
                    // Only visibility changes here; the MDIO fields keep the enabled state that
                    // updateControls gave them.
                    mdioSearchPanel.setVisible(searchForMdioCheck.isSelected());
                }
                catch (Exception e)
                {
                    PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, e);
                }
            }
        }  );

        // add action listener to SDB search button
        searchForSdbCheck.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent actionEvent)
            {
                try
                {
                    // As with MDIO, only the panel's visibility follows the checkbox.
                    sdbSearchPanel.setVisible(searchForSdbCheck.isSelected());
                }
                catch (Exception e)
                {
                    PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, e);
                }
            }
        }  );

        // add action listener to find button
        findButton.addActionListener(findAction);

        // add 'ENTER' event to IP address field
        InputMap inputMap = ipAddrField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        // WHEN_IN_FOCUSED_WINDOW maps Enter for the whole window, not only while the address field
        // has focus.
        ActionMap actionMap = ipAddrField.getActionMap();

        // Enter runs the same findAction instance as the find button, so both paths share the
        // disable and re-enable steps.
        inputMap.put(KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0), "find remote devices");
        actionMap.put("find remote devices", findAction );
    }

    /**
     * Action to find devices
     */
    private Action findAction = new AbstractAction()
    {
        // Disables the button, address field and localhost box first, so another search cannot
        // start and the address cannot change while the worker runs.
        @Override
        public void actionPerformed(ActionEvent arg0)
        {
            findButton.setEnabled( false );
            ipAddrField.setEnabled( false );
            chkLocalhost.setEnabled( false );

            // The fixed wait and the remote call below run in doInBackground, away from the event
            // dispatch thread; done() runs back on that thread once the work ends.
            SwingWorker<Void, Void> findDeviceWorker = new SwingWorker<Void, Void>()
            {
                @Override
                protected Void doInBackground() throws Exception
                {
                    InetAddress ipAddr = null;

                    try
                    {
                        // The field is parsed at search time; an address that cannot be parsed
                        // ends the search before any server start or device query.
                        ipAddr = ipAddrField.getInetAddress();
                    }
                    catch (UnknownHostException uhe)
                    {
                        // The three controls disabled before the worker started are re-enabled in
                        // done() on every exit.
                        PdeLogHandler.logError( LoggerMode.UI, "PDE : Find Error",
                                                "Invalid or unknown host address. Please specify a valid IPv4 address." );

                        return null;
                    }

                    // if loopback (localhost) IP, start local server
                    if (ipAddr.isLoopbackAddress())
                    {
                        // start local pdeserver
                        PdeMgrFactory.getInstance().startLocalServer();

                        // wait for server to start
                        Thread.sleep( 5000 );
                    }

                    // When the address is loopback, this point is reached only after the local
                    // server start and a fixed 5000 ms pause that gives it time to come up.
                    PdeDeviceManager mgr = PdeMgrFactory.getInstance().getDeviceManager();

                    try
                    {
                        // Clearing first means a failed or empty search leaves the list empty
                        // instead of still showing the previous host's devices.
                        remoteDeviceList.setDeviceKeyList( null );
                    }
                    catch (Exception e2)
                    {
                        PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, e2);
                    }

                    // get I2C fields
                    PDECAM_I2C_MODE_PROPS i2cProps = null;
                    PDECAM_SDB_MODE_PROPS sdbProps = null;
                    PDECAM_MDIO_MODE_PROPS mdioProps = null;

                    // Each bus block builds its props only when its checkbox is ticked; a bus left
                    // unticked keeps null props.
                    if (searchForI2cCheck.isSelected())
                    {
                        // An index of -1 means nothing is selected; selecting index 10 restores
                        // 100 KHz so getSelectedItem returns a value to unbox.
                        if (i2cClockRateCombo.getSelectedIndex() == -1)
                            i2cClockRateCombo.setSelectedIndex( 10 );   // default 100 KHz

                        // Unboxes the selected Integer; for the default selection this is 100.
                        int clockRate = (int)i2cClockRateCombo.getSelectedItem();

                        i2cProps = new PDECAM_I2C_MODE_PROPS();
                        // In auto probe mode the props object is passed without any port, address
                        // or clock rate copied from the form; only manual mode fills them in.
                        if (autoProbeI2cCheck.isSelected() == false)
                        {
                            // The numeric field values are narrowed to short before they go into
                            // the props.
                            i2cProps.i2cPort = (short) i2cPortField.getLongValue();
                            i2cProps.slaveAddr = (short) i2cAddrField.getLongValue();
                            i2cProps.clockRate = clockRate;
                        }
                    }

                    if (searchForSdbCheck.isSelected())
                    {
                        // Selecting the default constant when nothing is chosen keeps the index
                        // lookup below from reading position -1.
                        if (sdbBaudRateCombo.getSelectedIndex() == -1)
                            sdbBaudRateCombo.setSelectedItem( PDE_SDB_BAUD_RATE.SDB_BAUD_RATE_DEFAULT );

                        sdbProps = new PDECAM_SDB_MODE_PROPS();
                        sdbProps.port = (short)sdbPortField.getLongValue();

                        // Because the combo items are values() in order, the index selects the
                        // matching constant and its ordinal equals that same index; for example
                        // index 2 gives ordinal 2.
                        PDE_SDB_BAUD_RATE baud = PDE_SDB_BAUD_RATE.values()[sdbBaudRateCombo.getSelectedIndex()];
                        sdbProps.baudRate = baud.ordinal();

                        // The USB cable checkbox picks between two cable types, and the chosen
                        // constant is passed as its ordinal.
                        PDE_SDB_CABLE_TYPE cableType = usbSdbCableCheck.isSelected() ? PDE_SDB_CABLE_TYPE.SDB_UART_CABLE_USB : PDE_SDB_CABLE_TYPE.SDB_UART_CABLE_DEFAULT;
                        sdbProps.cableType = cableType.ordinal();
                    }

                    if (searchForMdioCheck.isSelected())
                    {
                        // Same fallback as I2C; in the 11-entry MDIO list, index 10 is the last
                        // entry, 100 KHz.
                        if (mdioClockRateCombo.getSelectedIndex() == -1)
                            mdioClockRateCombo.setSelectedIndex( 10 ); // default 100 KHz

                        int clockRate = (int) mdioClockRateCombo.getSelectedItem();

                        mdioProps = new PDECAM_MDIO_MODE_PROPS();
                        mdioProps.port = (short) mdioPortField.getLongValue();
                        mdioProps.clockRate = clockRate;
                    }

                    // Any of the three props may be null, meaning that bus type is not searched.
                    // A server that cannot be reached counts as no devices found.
                    PdeDeviceKey[] devicesFound = null;
                    // An exception from the remote call is logged to file and leaves devicesFound
                    // null.
                    try
                    {
                        devicesFound = mgr.findRemoteDevices( ipAddr, i2cProps, mdioProps, sdbProps );
                    }
                    catch (Exception e)
                    {
                        PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, e);
                    }
                    // Stored even when null, so the list shows no devices after a failed search.
                    remoteDeviceList.setDeviceKeyList( devicesFound );

                    // Checks the stored list, so both a null result and an empty array log the
                    // hint to the user and to the file.
                    if ((remoteDeviceList.getDeviceKeyList() == null) || (remoteDeviceList.getDeviceKeyList().length == 0))
                    {
                        PdeLogHandler.log(Level.INFO, LoggerMode.BOTH,
                                          "No devices found, try different machines.\nAlso ensure PdeRemServer is configured and running on remote system." );
                    }

                    // get list of found devices
                    refreshList();

                    // refreshList runs here on the worker thread and returns at once when nothing
                    // was found.
                    return null;
                }

                @Override
                protected void done()
                {
                    // Restores the three controls disabled when the action started.
                    findButton.setEnabled( true );
                    // The field stays disabled while localhost is ticked, matching the localhost
                    // listener.
                    ipAddrField.setEnabled( !chkLocalhost.isSelected() );
                    chkLocalhost.setEnabled( true );

                    // get() rethrows any exception that escaped doInBackground, wrapped in
                    // ExecutionException, such as an interrupted sleep, so it is logged to file
                    // instead of lost.
                    try
                    {
                        get();
                    }
                    catch (Exception e)
                    {
                        PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, e);
                    }
                }
            };

            findDeviceWorker.execute();
        }
    };

    /**
     * Helper method to initialize visual components
     */
    private void initComponents()
    {
        // Builds the address panel and the three bus panels before composing them, because the
        // composition below adds those finished panels to parent containers.
        setBackground( UIConstants.WHITE );

        initRemoteSearchPanel();

        initI2cSearchPanel();
        initMdioSearchPanel();
        initSdbSearchPanel();

        // show find button
        findButtonPanel.setBorder( BorderFactory.createLineBorder( UIConstants.GRAY ) );
        findButtonPanel.setBackground( UIConstants.I2C_ADDRESS_FIELD_ENABLED_BACKGROUND );
        findButtonPanel.add( findButton );

        // A failure while configuring the device list is logged, and the rest of the form is still
        // built.
        try
        {
            initRemoteDeviceList();
        }
        catch (Exception e)
        {
            PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, e);
        }

        JPanel topPanel = new JPanel();
        topPanel.setBackground( UIConstants.WHITE );

        // Lays out the I2C, SDB and MDIO panels side by side in that order, with 5 pixel gaps;
        // hidden panels take no room.
        JPanel searchParamsPanel = new JPanel();
        searchParamsPanel.setBackground( lightGray );
        BoxLayout paramsLayout = new BoxLayout(searchParamsPanel, BoxLayout.X_AXIS);
        searchParamsPanel.setLayout(paramsLayout);
        searchParamsPanel.add(i2cSearchPanel);
        searchParamsPanel.add(Box.createRigidArea(new Dimension(5, 0)));         
        searchParamsPanel.add(sdbSearchPanel);
        searchParamsPanel.add(Box.createRigidArea(new Dimension(5, 0)));         
        searchParamsPanel.add(mdioSearchPanel);

        // Stacks the address panel, bus panels and find button vertically, with 5 pixel gaps
        // between them.
        BoxLayout topLayout = new BoxLayout( topPanel, BoxLayout.Y_AXIS );
        topPanel.setLayout( topLayout );
        topPanel.add( remoteSearchPanel );
        topPanel.add( Box.createRigidArea(new Dimension( 0, 5 )) );
        topPanel.add( searchParamsPanel );
        topPanel.add( Box.createRigidArea(new Dimension( 0, 5 )) );
        topPanel.add( findButtonPanel );
        topPanel.add( Box.createRigidArea(new Dimension( 0, 5 )) );

        // NORTH gives the search controls their preferred height, and CENTER gives the device list
        // all remaining space.
        setLayout( new BorderLayout() );
        add( topPanel, BorderLayout.NORTH );
        add( remoteDeviceList, BorderLayout.CENTER );
    }

    /**
     * Init I2C search panel
     */
    private void initI2cSearchPanel()
    {
        // Grid: row 0 holds the auto probe box, and rows 1 to 3 each hold a label and its field.
        // With gridx left RELATIVE, each add goes to the next column in its row.
        i2cSearchPanel.setBorder( BorderFactory.createTitledBorder("I2C Search Parameters") );

        // Only the port is switched to decimal; the address field keeps its default number format.
        // Both accept at most 8 characters and start at 0.
        i2cPortField.setNumberFormat( NumberFormat.DECIMAL );
        i2cPortField.setMaxStringLength( 8 );
        i2cAddrField.setMaxStringLength( 8 );
        i2cPortField.setLongValue( 0 );
        i2cAddrField.setLongValue( 0 );
        i2cPortField.setColumns( 10 );
        i2cAddrField.setColumns( 10 );

        i2cSearchPanel.setBackground(lightGray);
        i2cAddrLabel.setBackground(lightGray);
        i2cPortLabel.setBackground(lightGray);
        i2cClockRateLabel.setBackground(lightGray);
        autoProbeI2cCheck.setBackground(lightGray);
        
        GridBagLayout      gridbag = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();

        i2cSearchPanel.setLayout( gridbag );

        // Default north-east anchor
        gbc.anchor = GridBagConstraints.NORTHEAST;
        // Resize components to fill space
        gbc.fill = GridBagConstraints.BOTH;
        // Add spacing to text controls
        gbc.insets = new Insets(2, 2, 2, 2);

        // With gridy still RELATIVE, the auto probe box lands in the first cell of the grid.
        gridbag.setConstraints( autoProbeI2cCheck, gbc );
        i2cSearchPanel.add( autoProbeI2cCheck );

        // setConstraints stores a copy, so changing gbc for the next row does not move components
        // already added.
        gbc.gridy = 1;

        gridbag.setConstraints( i2cPortLabel, gbc );
        i2cSearchPanel.add( i2cPortLabel );

        gridbag.setConstraints( i2cPortField, gbc );
        i2cSearchPanel.add( i2cPortField );

        gbc.gridy = 2;

        gridbag.setConstraints( i2cAddrLabel, gbc );
        i2cSearchPanel.add( i2cAddrLabel );

        gridbag.setConstraints( i2cAddrField, gbc );
        i2cSearchPanel.add( i2cAddrField );

        gbc.gridy = 3;

        gridbag.setConstraints( i2cClockRateLabel, gbc );
        i2cSearchPanel.add( i2cClockRateLabel );

        gridbag.setConstraints( i2cClockRateCombo, gbc );
        i2cSearchPanel.add( i2cClockRateCombo );

        // add panel as filler
        gbc.weightx = 1.0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;

        JPanel dummyPanel = new JPanel();
        dummyPanel.setBackground(lightGray);
        gridbag.setConstraints( dummyPanel, gbc );
        i2cSearchPanel.add( dummyPanel );
    }

    /**
     * Init PLX MDIO search panel
     */
    private void initMdioSearchPanel()
    {
        // Same grid pattern as the I2C panel, but it starts at row 1 because there is no checkbox
        // row.
        mdioSearchPanel.setBorder( BorderFactory.createTitledBorder("MDIO Search Parameters") );

        mdioPortField.setNumberFormat( NumberFormat.DECIMAL );
        mdioPortField.setMaxStringLength( 8 );
        mdioPortField.setColumns( 10 );
        mdioPortField.setLongValue( 0 );

        mdioSearchPanel.setBackground(lightGray);
        mdioPortLabel.setBackground(lightGray);
        mdioClockRateLabel.setBackground(lightGray); 
        
        GridBagLayout      gridbag = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();

        mdioSearchPanel.setLayout( gridbag );

        // Default north-east anchor
        gbc.anchor = GridBagConstraints.NORTHEAST;
        // Resize components to fill space
        gbc.fill = GridBagConstraints.BOTH;
        // Add spacing to text controls
        gbc.insets = new Insets(2, 2, 2, 2);

        // Row 1 holds the port label and field; row 2 holds the clock rate label and combo.
        gbc.gridy = 1;

        gridbag.setConstraints( mdioPortLabel, gbc );
        mdioSearchPanel.add( mdioPortLabel );

        gridbag.setConstraints( mdioPortField, gbc );
        mdioSearchPanel.add( mdioPortField );

        gbc.gridy = 2;

        gridbag.setConstraints( mdioClockRateLabel, gbc );
        mdioSearchPanel.add( mdioClockRateLabel );

        gridbag.setConstraints( mdioClockRateCombo, gbc );
        mdioSearchPanel.add( mdioClockRateCombo );

        // add panel as filler
        gbc.weightx = 1.0;
        // As in the I2C panel, the weighted filler ends the last row and takes up extra width.
        gbc.gridwidth = GridBagConstraints.REMAINDER;

        JPanel dummyPanel = new JPanel();
        dummyPanel.setBackground(lightGray);
        gridbag.setConstraints( dummyPanel, gbc );
        mdioSearchPanel.add( dummyPanel );
    }

    /**
     * Init SDB Search panel
     */
    private void initSdbSearchPanel()
    {
        // Same grid pattern: port on row 1, baud rate on row 2, and the cable checkbox on row 3.
        sdbSearchPanel.setBorder( BorderFactory.createTitledBorder("SDB Search Parameters") );

        sdbPortField.setNumberFormat( NumberFormat.DECIMAL );
        sdbPortField.setMaxStringLength( 8 );
        sdbPortField.setColumns( 10 );
        sdbPortField.setLongValue( 0 );

        sdbSearchPanel.setBackground(lightGray);
        sdbPortLabel.setBackground(lightGray);
        sdbBaudRateLabel.setBackground(lightGray);
        usbSdbCableCheck.setBackground(lightGray);
        
        GridBagLayout      gridbag = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();

        sdbSearchPanel.setLayout( gridbag );

        // Default north-east anchor
        gbc.anchor = GridBagConstraints.NORTHEAST;
        // Resize components to fill space
        gbc.fill = GridBagConstraints.BOTH;
        // Add spacing to text controls
        gbc.insets = new Insets(2, 2, 2, 2);

        gbc.gridy = 1;

        gridbag.setConstraints( sdbPortLabel, gbc );
        sdbSearchPanel.add( sdbPortLabel );

        gridbag.setConstraints( sdbPortField, gbc );
        sdbSearchPanel.add( sdbPortField );

        gbc.gridy = 2;

        gridbag.setConstraints( sdbBaudRateLabel, gbc );
        sdbSearchPanel.add( sdbBaudRateLabel );

        gridbag.setConstraints( sdbBaudRateCombo, gbc );
        sdbSearchPanel.add( sdbBaudRateCombo );

        gbc.gridy = 3;
        // The cable checkbox spans two columns, the width of a label and field pair.
        gbc.gridwidth = 2;

        gridbag.setConstraints( usbSdbCableCheck, gbc );
        sdbSearchPanel.add( usbSdbCableCheck );

        // add panel as filler
        gbc.weightx = 1.0;
        // The filler follows the checkbox on row 3 and absorbs the panel's extra width.
        gbc.gridwidth = GridBagConstraints.REMAINDER;

        JPanel dummyPanel = new JPanel();
        dummyPanel.setBackground(lightGray);
        gridbag.setConstraints( dummyPanel, gbc );
        sdbSearchPanel.add( dummyPanel );
    }

    /**
     * Helper method to initialize the remote device list control.
     *
     * @throws Exception
     */
    private void initRemoteDeviceList() throws Exception
    {
        // The list starts empty, with the EEPROM check and device selector turned off, and
        // filtered to all PCI device types.
        remoteDeviceList.setCheckForEeprom( false );
        remoteDeviceList.setDeviceKeyList( null );
        remoteDeviceList.disableForVariableAddressing = false;
        remoteDeviceList.setEnableDevSelector(false);
        remoteDeviceList.setName( "remoteDeviceList" );
        remoteDeviceList.setSelectedDeviceType( SelectedPciDeviceType.AllPciDevices );
    }

    /*
     * Initialize and layout the visual components for Remote Server search options
     */
    private void initRemoteSearchPanel()
    {
        // Two FlowLayout rows stacked with PAGE_AXIS: the address, a 25 pixel gap and the
        // localhost box on top, and the three bus checkboxes below.
        remoteSearchPanel.setBorder( BorderFactory.createTitledBorder( "Remote Search Parameters" ) );

        JPanel topRow = new JPanel();
        FlowLayout layout = new FlowLayout( FlowLayout.LEFT );
        layout.setHgap( 5 );
        topRow.setLayout( layout );

        // IP address panel
        topRow.add( inputAddrLabel );
        topRow.add( ipAddrField );
        topRow.add( Box.createHorizontalStrut( 25 ) );
        topRow.add( chkLocalhost );

        JPanel bottomRow = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
        bottomRow.add( searchForI2cCheck );
        bottomRow.add( searchForSdbCheck );  
        bottomRow.add( searchForMdioCheck );

        remoteSearchPanel.setLayout( new BoxLayout( remoteSearchPanel, BoxLayout.PAGE_AXIS ) );
        remoteSearchPanel.add( topRow );
        remoteSearchPanel.add( bottomRow );

        remoteSearchPanel.setBackground(lightGray);
        topRow.setBackground(lightGray);
        bottomRow.setBackground(lightGray);
        searchForI2cCheck.setBackground(lightGray);
        searchForSdbCheck.setBackground(lightGray);
        searchForMdioCheck.setBackground(lightGray);
        chkLocalhost.setBackground(lightGray);
    }

    /**
     * Specialized Document for formatting IPv4 Addresses
     */
    class IPAddressDocument extends PlainDocument
    {
        /**
         * Accepts an insert only if the whole text stays at most 3 characters and still parses to
         * 0..255; otherwise the earlier text is put back. Example: "25" plus "6" gives 256, so it
         * reverts to "25"; "2" plus "a" fails to parse and reverts to "2"; an insert into "123" is
         * dropped because the length would reach 4.
         */
        @Override
        public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException
        {
            if (str == null)
                return;

            // Snapshot taken before the insert, so a rejected insert can restore the exact earlier
            // text.
            String originalString = super.getText( 0, super.getLength() );

            int intVal = 0;

            if (this.getLength() + str.length() <= 3)
            {
                // insert and check entered string
                try
                {
                    super.insertString( offset, str, attr );

                    // The whole text is parsed, not just the inserted part, so "-1" parses but
                    // fails the range check below.
                    intVal = Integer.parseInt( this.getText( 0, this.getLength() ) );
                }
                catch (NumberFormatException nfe)
                {
                    // not a number, remove the string
                    super.remove( 0, this.getLength() );
                    // re-insert the original
                    super.insertString( 0, originalString, attr );
                    return;
                }
                // Out-of-range values are replaced by the snapshot; in-range values stay as
                // inserted.
                if ((intVal < 0) || (intVal > 255))
                {
                    // number is out of range, remove the string
                    super.remove( 0, this.getLength() );
                    // re-insert the original
                    super.insertString( 0, originalString, attr );
                }
            }
        }
    }

    /**
     * Enables or disables the manual I2C fields and colours their labels dark blue or light grey
     * to match.
     */
    void enableDisableI2CControls( boolean enable )
    {
        i2cPortField.setEnabled( enable );
        i2cAddrField.setEnabled( enable );
        i2cClockRateCombo.setEnabled( enable );

        if (enable)
        {
            i2cPortLabel.setForeground( UIConstants.BLUE.darker() );
            i2cAddrLabel.setForeground( UIConstants.BLUE.darker() );
            i2cClockRateLabel.setForeground( UIConstants.BLUE.darker() );
        }
        else
        {
            i2cPortLabel.setForeground( UIConstants.LIGHT_GRAY );
            i2cAddrLabel.setForeground( UIConstants.LIGHT_GRAY );
            i2cClockRateLabel.setForeground( UIConstants.LIGHT_GRAY );
        }
    }
    
    /**
     * Same enable and colour rule for the MDIO port field and clock combo.
     */
    private void enableDisableMdioControls( boolean enable )
    {
        mdioPortField.setEnabled( enable );
        mdioClockRateCombo.setEnabled( enable );

        if (enable)
        {
            mdioPortLabel.setForeground( UIConstants.BLUE.darker() );
            mdioClockRateLabel.setForeground( UIConstants.BLUE.darker() );
        }
        else
        {
            mdioPortLabel.setForeground( UIConstants.LIGHT_GRAY );
            mdioClockRateLabel.setForeground( UIConstants.LIGHT_GRAY );
        }
    }
    
    /**
     * Same rule for the SDB fields; the cable checkbox is also recoloured, since its own text
     * serves as its label.
     */
    private void enableDisableSdbControls( boolean enable )
    {
        sdbPortField.setEnabled( enable );
        sdbBaudRateCombo.setEnabled( enable );
        usbSdbCableCheck.setEnabled( enable );

        if (enable)
        {
            sdbPortLabel.setForeground( UIConstants.BLUE.darker() );
            sdbBaudRateLabel.setForeground( UIConstants.BLUE.darker() );
            usbSdbCableCheck.setForeground( UIConstants.BLUE.darker() );
        }
        else
        {
            sdbPortLabel.setForeground( UIConstants.LIGHT_GRAY );
            sdbBaudRateLabel.setForeground( UIConstants.LIGHT_GRAY );
            usbSdbCableCheck.setForeground( UIConstants.LIGHT_GRAY );
        }
    }

    /**
     * Helper method to update controls based on setting
     */
    private void updateControls()
    {
        // choose correct search field
        remoteSearchPanel.setVisible(true);

        // enable I2C by default
        searchForI2cCheck.setSelected( true );
        // Each setSelected fires the item listeners. Ticking I2C shows its panel and enables auto
        // probe; the next line enables the manual fields; ticking auto probe then disables them
        // again through its listener.
        enableDisableI2CControls( searchForI2cCheck.isSelected() );
        autoProbeI2cCheck.setSelected( true ); // default to auto probe

        // enable MDIO by default
        searchForMdioCheck.setSelected( true );
        // MDIO and SDB fields are enabled here and are not disabled by the untick below, since
        // their listeners change only visibility.
        enableDisableMdioControls( searchForMdioCheck.isSelected() );

        // enable SDB by default
        searchForSdbCheck.setSelected( true );
        enableDisableSdbControls( searchForSdbCheck.isSelected() );

        // disable find panels by default
        searchForI2cCheck.setSelected( false );
        searchForMdioCheck.setSelected( false );
        searchForSdbCheck.setSelected( false );
    }

    /**
     * Helper method to generate device list
     *
     * @param devMgr Reference to device manager
     */
    void createDeviceList(PdeDeviceManager devMgr)
    {
        // Rejects a null manager with NullPointerException; a non-null manager is not otherwise
        // used here.
        if (devMgr == null)
            throw new NullPointerException( "Device Manager not specified." );
    }

    /**
     * Helper method to refresh remote list
     */
    void refreshList()
    {
        // exit if no devices found
        if ((remoteDeviceList.getDeviceKeyList() == null) ||
            (remoteDeviceList.getDeviceKeyList().length == 0))
            return;

        // Resets the list's filter to all PCI device types before the found keys are published.
        try
        {
            remoteDeviceList.setSelectedDeviceType( SelectedPciDeviceType.AllPciDevices );
        }
        catch (Exception e)
        {
            PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, e);
        }

        // insert devices into remote list manager
        PdeMgrFactory.getInstance().getDeviceManager().refreshRemoteDevicesFromDevicesFound();

        // Publishes the same keys to the shared form manager, then switches the device explorer's
        // remote list to show only AllPlxDevices.
        PecFormManager.getMgr().setRemoteDeviceList( remoteDeviceList.getDeviceKeyList() );

        // update device explorer to PLX only devices
        PecFormManager.getMgr().getDeviceExplorer().getRemoteDeviceList().selectDeviceType(SelectedPciDeviceType.AllPlxDevices);

        //============================================================================//
        // Update application settings by inserting address list as persisted object  //
        //============================================================================//
        ArrayList<InetAddress> addressList = new ArrayList<InetAddress>();

        // The saved list holds at most one address, the one just searched, and replaces the
        // earlier list; the constructor reads its first entry at the next start. If parsing fails,
        // an empty list is saved, and the next start falls back to localhost.
        try
        {
            addressList.add( ipAddrField.getInetAddress() );
        }
        catch (UnknownHostException uhe)
        {
            PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, uhe);
        }

        // save list
        PdeMgrFactory.getInstance().getAppSettingManager().insertObjectAtKey(
            PdeApplicationSettingMgr.ApplicationSettingType.IPAddressList, addressList );
    }
}
