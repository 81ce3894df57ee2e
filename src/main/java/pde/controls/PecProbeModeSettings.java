/*
 * Builds a tabbed probe-mode configuration panel for one device and connects each tab to the
 * settings maps of the probe-mode configuration manager. The device constructors look up the
 * device, create the manager for the device family, build the tabs with initializeComponent and
 * then load them with initializeForm, which must come last because it calls into every tab object.
 * The first tab is either the Mira global control or the generic global control, depending on the
 * family, so later methods that touch it repeat the same family test. Apply sets a control bit in
 * a debug register and then writes the selected tab's settings to the device. Refresh rereads the
 * tabs, and SaveProbeConfig, dumpData and fillForm serialize, print or restore tab settings.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import pde.Constants;
import pde.UIConstants;
import pde.controls.action.DeviceKeySelectionEvent;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.IDeviceAccess;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.manager.PdeMgrFactory;
import pde.manager.PdeProbeBaseObj;
import pde.manager.PdeProbeModeCfgControlObj;
import pde.manager.PdeProbeModeCfgMgr;
import pde.utilities.PdeCommons;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeRegisterAccessException;

@SuppressWarnings({"serial", "unchecked", "rawtypes"})
public class PecProbeModeSettings extends PecUserFormControl
{

    /***************************Variables**************************************/
    private JTabbedPane tabbedPane = new JTabbedPane();
    // Trigger and internal-config settings keyed by name, taken from the manager in initializeForm
    // and passed to the trigger and internal-config tabs.
    private HashMap<String, PdeProbeModeCfgControlObj> settingsMap;
    // Output settings taken from the manager, passed to the global, probe output and bit-error
    // tabs.
    private HashMap<String, PdeProbeBaseObj> outSettingsMap;
    // Key of the device being configured. It is null only after the no-argument constructor, in
    // which case the generic global tab is built and the Lane Error Monitor tab is never added.
    private PdeDeviceKey deviceKey;
    private PdeProbeModeCfgMgr probeModeCfgMgr;    
    // Register that Apply reads and writes for any family outside the Cygnus, Draco, Draco2,
    // Capella and Capella2 group; bit 7 (mask 0x80) is the bit Apply sets.
    private int DEBUG_CTRL_REG = 0x01DC;
    // Register that Apply uses for the Cygnus, Draco, Draco2, Capella and Capella2 families, where
    // bit 8 (mask 0x100) is the bit Apply sets.
    private int CYG_DEBUG_CTRL_REG = 0x0350;
    // Saved settings given to the offline-data constructor and read by fillForm; otherwise it
    // stays the empty map created here.
    private HashMap <String, Object> offlineDataMap = new HashMap<String, Object>();
    // Device list from the device explorer. initializeForm adds a selection listener to its key
    // table, and Apply refuses to write while it is null.
    private PecRemoteDeviceList remoteDeviceList;
    // Held only for its setter and getter; no other method in this class reads it.
    private long stationBaseAddress = 0;

    // Exactly one of this and pecMiraGlobalSettingsControl is created by initializeComponent,
    // chosen by device family; the other stays null.
    PecGlobalDebugSettingsControl pecGlobalSettings;
    PecMiraGlobalSettingsControl pecMiraGlobalSettingsControl;
    PecTriggerSetup pecTriggerSetup;
    PecInternalProbeConfigScreen pecInternalConfig;
    PecProbeOutputControl pecProbeOutputControl;
    // Always created, but shown as a tab only for Capella2 with PdeCommons.BER_ENABLED;
    // initializeForm initializes it in every case.
    PecProbeBitErrorMonitorPanel pecBitErrorMonitorPanel;

    JButton applySettingsButton = new JButton("Apply Tab Settings");
    JButton refreshButton = new JButton("Refresh");
    JPanel bottomPanel = new JPanel();


    /*************************Enums********************************************/
    public enum PdeTabPages {
        /**
         * Page numbers match the index at which initializeComponent adds each tab; index 4 exists
         * in the pane only when the Lane Error Monitor tab was added.
         */
        GLOBAL(0), 
        TRIGGER_SETUP(1), 
        INTERNA_PROBE_CONFIG(2), 
        OUTPUT(3), 
        BIT_ERROR(4);
        
        int page = 0;
        PdeTabPages(int page) {
            this.page = page;
        }
        
        int getValue() { return page; }

        /**
         * Linear search over values() for a matching page number. For example, index 2 returns
         * INTERNA_PROBE_CONFIG, while an index with no constant, such as -1 from a pane with
         * nothing selected, throws a plain Exception.
         */
        public static PdeTabPages getValue(int page) throws Exception{
            for (PdeTabPages p: PdeTabPages.values()) {
                if (p.getValue() == page) {
                    return p;
                }
            }
            throw new Exception("Enum not found: " + page);
        }
    }

    /*************************constructor********************************/

    public PecProbeModeSettings() {
        // deviceKey is still null here, so the generic global tab is built; initializeForm is not
        // called, so no device is attached and no settings are loaded.
        initializeComponent();
        addActionListeners();
    }

    // Fetches the device for the key and mode, creates the family's probe-mode manager, and then
    // builds the tabs before loading them, because initializeForm calls into tab objects that
    // initializeComponent creates.
    public PecProbeModeSettings(PdeDeviceKey Key, PdeDevice.PdeDeviceAccessMode devMode) 
    throws DeviceProxyException, PdeRegisterAccessException, RemoteException
    {
    	super();
    	// Becomes the first entry that getAccessTypeList reports.
    	this.setAccessType(IDeviceAccess.PdeDeviceAccessType.CFG_PROBE_MODE);
    	deviceMode = devMode;
        deviceKey = Key;
        // Must be set before initializeForm, which registers a listener on this list's key table.
        remoteDeviceList = PecFormManager.getMgr().getDeviceExplorer().getRemoteDeviceList();
        setDevice(PdeMgrFactory.getInstance().getDeviceManager().getDevice(Key, deviceMode));
        // The manager must exist before initializeForm fetches it from the factory.
        PdeMgrFactory.getInstance().createProbeModeCfgManager(deviceKey.getDeviceFamily());
        initializeComponent();
        initializeForm();
        addActionListeners();
    }

    // Same setup as the constructor above, but it also keeps offlineData for fillForm, stores the
    // proxy in deviceProxy itself before setDevice, and creates the manager after the tabs, which
    // is still before initializeForm fetches it.
    public PecProbeModeSettings(PdeDeviceKey Key, PdeDevice.PdeDeviceAccessMode devMode,
                        HashMap<String, Object> offlineData) 
    throws DeviceProxyException, PdeRegisterAccessException, RemoteException
    {
        deviceMode = devMode;
        deviceKey = Key;
        offlineDataMap = offlineData;
        deviceProxy = PdeMgrFactory.getInstance().getDeviceManager().getDevice(Key, devMode);
        setDevice(deviceProxy);
        initializeComponent();
        PdeMgrFactory.getInstance().createProbeModeCfgManager(deviceKey.getDeviceFamily());
        remoteDeviceList = PecFormManager.getMgr().getDeviceExplorer().getRemoteDeviceList();
        initializeForm();
        addActionListeners();
    }
    

	/*************************Function Definitions******************************/
    /**
     * Create all UI components
     */
    private void initializeComponent() {
                
        // Mira gets its own global control, built without a parent; every other family, and a null
        // key, gets the generic control, which receives this form as its parent.
        if (deviceKey != null && deviceKey.getDeviceFamily() == 
                PdeDevice.PdeDeviceFamily.MiraDeviceFamily) {
            pecMiraGlobalSettingsControl = new PecMiraGlobalSettingsControl();
            tabbedPane.addTab("Output Selects", pecMiraGlobalSettingsControl);            
        } else {
            pecGlobalSettings = new PecGlobalDebugSettingsControl(this);
            tabbedPane.addTab("Output Selects", pecGlobalSettings);
        }

        pecTriggerSetup = new PecTriggerSetup(this);
        tabbedPane.addTab("Trigger Setup", pecTriggerSetup);

        pecInternalConfig = new PecInternalProbeConfigScreen(this);
        tabbedPane.addTab("Internal Probe Config", pecInternalConfig);

        pecProbeOutputControl = new PecProbeOutputControl(this);
        tabbedPane.addTab("Probe Output", pecProbeOutputControl);

        //Lane error monitor tab is only shown for Capella2 with BER enabled
        pecBitErrorMonitorPanel = new PecProbeBitErrorMonitorPanel(this);
        // The panel object already exists whether or not this tab is shown, so initializeForm can
        // initialize it unconditionally.
        if(deviceKey != null && (deviceKey.getDeviceFamily() == PdeDevice.PdeDeviceFamily.Capella2DeviceFamily) && (PdeCommons.BER_ENABLED)){
        	tabbedPane.addTab("Lane Error Monitor", pecBitErrorMonitorPanel);
        	
        }
        applySettingsButton.setBackground(UIConstants.WHITE);
        refreshButton.setBackground(UIConstants.WHITE);
        Border raisedBevel =BorderFactory.createRaisedBevelBorder();       
        bottomPanel.setBackground(UIConstants.DIM_GRAY);
        bottomPanel.setBorder(raisedBevel);
        bottomPanel.add(applySettingsButton);
        bottomPanel.add(refreshButton);
         
        // Tabs fill the centre and the Apply/Refresh bar sits along the bottom edge.
        setLayout(new BorderLayout());
        add(tabbedPane, BorderLayout.CENTER);
        add(bottomPanel, BorderLayout.SOUTH);
    }
    
    // Without a device key this returns the fixed text. Otherwise it joins the access mode,
    // location, API mode in brackets, device/vendor id string and BSF string; in OFFLINE mode, for
    // example, the text starts with "OFFLINE: " followed by the device location.
    public String getStatus() {
		String status = "Configure probe mode";
		
		if (deviceKey != null) {
			String busType = "["+deviceKey.getApiMode()+"]";				
			status = deviceMode.toString() + ": " + deviceKey.getDeviceLocation() + ", "+
        	busType + deviceKey.getDeviceAndVendorIdString() + " "+deviceKey.getBSFString();			
		}
		return status;
    }
    
    
    // Always two entries: this form's own access type first, then TXT.
    public IDeviceAccess.PdeDeviceAccessType[] getAccessTypeList() {
		IDeviceAccess.PdeDeviceAccessType[] accesstypes = new IDeviceAccess.PdeDeviceAccessType[2];
		accesstypes[0] = accessType;
		accesstypes[1] = IDeviceAccess.PdeDeviceAccessType.TXT;
		return accesstypes;
	}

    /**
     * Initialize all UI components and fill states
     */
    public void initializeForm() 
    throws PdeRegisterAccessException, RemoteException, DeviceProxyException
    {
    	// Uses the manager the constructor created and loads it for this chip's device id before
    	// either map is read.
    	probeModeCfgMgr = PdeMgrFactory.getInstance().getProbeModeCfgManager();
        probeModeCfgMgr.load(deviceProxy.getKey().getChipDeviceId());

        // Taken after load; each map is handed to several tabs below.
        settingsMap = probeModeCfgMgr.getSetupMap();
        outSettingsMap = probeModeCfgMgr.getOutSetupMap();

        if (deviceKey.getDeviceFamily() == 
                PdeDevice.PdeDeviceFamily.MiraDeviceFamily) {
            pecMiraGlobalSettingsControl.initializeForm(outSettingsMap, deviceProxy, deviceMode);
        } else {
            pecGlobalSettings.initializeForm(outSettingsMap, deviceProxy, deviceMode);
        }
        pecTriggerSetup.initializeForm(settingsMap, deviceProxy);
        pecInternalConfig.initializeForm(settingsMap, deviceProxy);
        // The output and bit-error tabs are initialized disabled in OFFLINE mode and enabled in
        // every other mode.
        boolean enable = true;
        if(deviceMode == PdeDevice.PdeDeviceAccessMode.OFFLINE){
            enable = false;
        }
        pecProbeOutputControl.initializeForm(outSettingsMap, deviceProxy, enable);
        pecBitErrorMonitorPanel.initializeForm(outSettingsMap, deviceProxy, enable);
        
        ChangeListener changeListener = new ChangeListener() {          //use an anonymous class to listen to tab changes
              public void stateChanged(ChangeEvent changeEvent) {
                JTabbedPane sourceTabbedPane = (JTabbedPane) changeEvent.getSource();
                // The selected index is mapped to a tab constant; if getValue throws, the error is
                // only logged and the buttons keep their previous state.
                int index = sourceTabbedPane.getSelectedIndex();
                try {
                    enableDisableWriteButton(PdeTabPages.getValue(index));
                } catch (Exception e) {
                    Constants.LOGGER.log(Level.SEVERE, "Error", e);
                }                            
              }
        };
        tabbedPane.addChangeListener(changeListener);
        
        // Added each time initializeForm runs, so calling it twice on one form registers the
        // listener twice.
        remoteDeviceList.getDeviceKeyTable()
                        .addDeviceKeySelectionListener(
                                new PecDeviceKeyTable.DeviceKeySelectionListener() 
        {        
            public void deviceKeySelected(DeviceKeySelectionEvent event) 
            {
                // Acts only in OFFLINE mode, passing TRIGGER_SETUP to enableDisableWriteButton.
                if (deviceMode != PdeDevice.PdeDeviceAccessMode.OFFLINE) {
                    return;
                }
                enableDisableWriteButton(PdeTabPages.TRIGGER_SETUP);
            }
        });
        
        
        // In OFFLINE mode both buttons stay disabled, because enableDisableWriteButton returns
        // early for that mode and never re-enables them.
        if (deviceMode == PdeDevice.PdeDeviceAccessMode.OFFLINE) {
            applySettingsButton.setEnabled(false);
            refreshButton.setEnabled(false);
        } else {
            // In other modes the output tab is primed with the global tab's defaults read with
            // false, the same argument Refresh uses; Apply passes true after writing.
            List<String> values = null;
            if (deviceKey.getDeviceFamily() == 
                PdeDevice.PdeDeviceFamily.MiraDeviceFamily) 
            {
                values = pecMiraGlobalSettingsControl.getDefaults(false);
            } else {
                values = pecGlobalSettings.getDefaults(false);
            }
            pecProbeOutputControl.refreshTab(values);
        }
     
    }

    
    // Sets button states for the tab just selected. Refresh is enabled first and disabled again
    // only for BIT_ERROR; Apply is disabled for OUTPUT and BIT_ERROR and enabled for every other
    // tab. Nothing changes in OFFLINE mode.
    public void enableDisableWriteButton(PdeTabPages index)
    {
        if (deviceMode == PdeDevice.PdeDeviceAccessMode.OFFLINE) {
            return;
        }

        refreshButton.setEnabled(true);
        switch (index) {
            case OUTPUT:
                applySettingsButton.setEnabled(false);
                break;
            case BIT_ERROR:
                applySettingsButton.setEnabled(false);
                refreshButton.setEnabled(false);
                break;
            case GLOBAL:                            //enable/disable UpdateRegisters/AutomateSRAMDefaults
                                                    //checkbox as needed
                applySettingsButton.setEnabled(true);
                // Each of the three checked exceptions is only logged, so the tab switch completes
                // with Apply enabled.
                try {
                    pecGlobalSettings.enableUpdateRegisters();
                } catch (PdeRegisterAccessException e) {
                    Constants.LOGGER.log(Level.SEVERE, "Error", e);
                } catch (RemoteException e) {
                    Constants.LOGGER.log(Level.SEVERE, "Error", e);
                } catch (DeviceProxyException e) {
                    Constants.LOGGER.log(Level.SEVERE, "Error", e);
                }
                break;
            default:                                //all other tabs- write buttons enabled
                applySettingsButton.setEnabled(true);
        }
    }

    // Collects the device key and the settings of the global, trigger and internal-config tabs
    // into one map, each tab adding its own entries. It then writes the map to the given path as a
    // single Java-serialized object, creating or overwriting the file. The output and bit-error
    // tabs add nothing.
    public void SaveProbeConfig(String file) {
        HashMap <String, Object> saveSettingsMap = new HashMap<String, Object>();
        saveSettingsMap.put("devicekey",deviceProxy.getKey());

        //mini pcb probe signals
        if (deviceKey.getDeviceFamily() == 
                PdeDevice.PdeDeviceFamily.MiraDeviceFamily) {
            pecMiraGlobalSettingsControl.saveSettings(saveSettingsMap);
        } else {
            pecGlobalSettings.saveSettings(saveSettingsMap);
        }

        //trigger setup
        pecTriggerSetup.saveSettings(saveSettingsMap);

        //internal module enable
        pecInternalConfig.saveSettings(saveSettingsMap);

        // A failure in writeObject is logged and the stream is still closed; failures opening or
        // closing the file go to the outer catch. In every case the error is only logged and
        // nothing reaches the caller.
        try {        
                    /*create output stream and and fill object output stream*/
                    ObjectOutputStream outputStream =
                            new ObjectOutputStream(new FileOutputStream(file));

                    try{
                        outputStream.writeObject(saveSettingsMap);
                    }catch (IOException ex){
                        Constants.LOGGER.log(Level.SEVERE, "Error", ex);
                    }//end catch

                    outputStream.close();
                }catch(Exception ex){
                    Constants.LOGGER.log(Level.SEVERE, "Error", ex);
                }//end exception
    }

    // Builds a plain-text report as a list of lines: a device header with id and revision in hex
    // (a chip id of 4660 prints as "Device ID 1234"), then the global tab's text, then the trigger
    // and internal-config text under one heading.
    public ArrayList<Object> dumpData() {
        ArrayList<Object> saveTxtSettingsList = new ArrayList<Object>();
        saveTxtSettingsList.add("------------------------------------------------------------");
        saveTxtSettingsList.add("Device ID " +
            Integer.toHexString(
                deviceProxy.getKey().getChipDeviceId()));
        saveTxtSettingsList.add("Device Revision " +
            Integer.toHexString(
                deviceProxy.getKey().getChipRevisionId()));
        saveTxtSettingsList.add("Device Details " +
            deviceProxy.getKey().getFullUserName());
        saveTxtSettingsList.add("------------------------------------------------------------");
        saveTxtSettingsList.add("");
        saveTxtSettingsList.add("------------------------------------------------------------");
        saveTxtSettingsList.add("Probe Mode Global Settings");
        saveTxtSettingsList.add("------------------------------------------------------------");

        if (deviceKey.getDeviceFamily() == 
                PdeDevice.PdeDeviceFamily.MiraDeviceFamily) {
            pecMiraGlobalSettingsControl.saveSettingsAsTxt(saveTxtSettingsList);
        } else {
            pecGlobalSettings.saveSettingsAsTxt(saveTxtSettingsList);
        }
        // An entry holding only a newline separates the global section from the next heading.
        saveTxtSettingsList.add("\n");

        saveTxtSettingsList.add("------------------------------------------------------------");
        saveTxtSettingsList.add("Internal Probe Mode Settings");
        saveTxtSettingsList.add("------------------------------------------------------------");
                
        pecTriggerSetup.saveSettingsAsTxt(saveTxtSettingsList);
        pecInternalConfig.saveSettingsAsTxt(saveTxtSettingsList);
        return saveTxtSettingsList;
    }

   /*****************Function Definitions******************************************/
    private void addActionListeners() {
    	applySettingsButton.addActionListener(new ActionListener() {                //add an anonymous listener to write
                  public void actionPerformed(ActionEvent e) {                      //to the chip when a button is clicked
                      try {
                          // The checks run in order; each one that fails logs with LoggerMode.BOTH
                          // and returns before any register is touched.
                          if (remoteDeviceList == null) {
                              PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH,
                                  "There are no ACME device available on the system.");
                              return;
                          }
                          
                          if (deviceProxy == null) {
                              PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, 
                                  "Please select the device to which you wish to apply settings.");
                              return;
                          }
                          
                          if(deviceProxy.getKey().getChipDeviceId() != deviceProxy.getKey().getChipDeviceId()){
                              PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, 
                                  "Cannot write configuration- conflicting device numbers.");                            
                              return;
                          }

                        long addr = 0, value = 0, mask = 0;
                        int shift = 0;
                        // Families in the Cygnus, Draco, Draco2, Capella and Capella2 group use
                        // CYG_DEBUG_CTRL_REG bit 8; every other family uses DEBUG_CTRL_REG bit 7.
                        if(deviceKey.getDeviceFamily() != PdeDevice.PdeDeviceFamily.CygnusDeviceFamily &&
                                deviceKey.getDeviceFamily() != PdeDevice.PdeDeviceFamily.DracoDeviceFamily &&
                                deviceKey.getDeviceFamily() != PdeDevice.PdeDeviceFamily.Draco2DeviceFamily &&
                                deviceKey.getDeviceFamily() != PdeDevice.PdeDeviceFamily.CapellaDeviceFamily &&
                                deviceKey.getDeviceFamily() != PdeDevice.PdeDeviceFamily.Capella2DeviceFamily) {
                        	addr = DEBUG_CTRL_REG;
                        	mask = 0x80;
                        	shift = 0x7;
                        }
                        else {
                        	addr = CYG_DEBUG_CTRL_REG;
                        	mask = 0x100;
                        	shift = 0x8;
                        }
                        long reg = deviceProxy.readMmapRegisterDirect(addr);
                        // Isolates the control bit as 0 or 1. For example, reg 0x85 with mask 0x80
                        // and shift 7 gives (0x85 & 0x80) >> 7 = 1.
                        value = (reg & mask) >> shift;

                          // ORs the bit into the last value read, writes it and reads it back,
                          // repeating until the read-back shows 1, so tab settings are written
                          // only once the bit is set.
                          while (value != 1) {
                              reg |= mask;
                              deviceProxy.writeMmapRegister(addr, reg);
                              reg = deviceProxy.readMmapRegisterDirect(addr);
                              value = (reg & mask) >> shift;
                          }

                          // Only GLOBAL, TRIGGER_SETUP and INTERNA_PROBE_CONFIG write settings; on
                          // other tabs the control bit is still set and the completion message
                          // still shown. An index with no constant throws here and lands in the
                          // catch below.
                          switch(PdeTabPages.getValue(tabbedPane.getSelectedIndex())) {
                              case GLOBAL:
                                if (deviceKey.getDeviceFamily() == 
                                        PdeDevice.PdeDeviceFamily.MiraDeviceFamily) {
                                    pecMiraGlobalSettingsControl.applySettings();
                                    // Defaults are read with true after writing, and the output
                                    // tab is refreshed from them so it matches what was just
                                    // applied.
                                    List<String> defaultValues = pecMiraGlobalSettingsControl.getDefaults(true);
                                    pecProbeOutputControl.refreshTab(defaultValues);
                                } else {
                                    pecGlobalSettings.applySettings();
                                    List<String> defaultValues = pecGlobalSettings.getDefaults(true);
                                    pecProbeOutputControl.refreshTab(defaultValues);
                                }
                                break;

                              case TRIGGER_SETUP:
                                pecTriggerSetup.applySettings();
                                break;

                              case INTERNA_PROBE_CONFIG:
                                pecInternalConfig.applySettings();
                                break;
                          }
                          
                          // Reached only when nothing above threw; any exception from the checks,
                          // register access or tab writes skips this message and is logged
                          // instead.
                          PecFormManager.getMgr().setStatusMessageBoxMessage("Write Complete!");
                          PecFormManager.getMgr().showStatusMessageBox(true, 800);                          
                        } catch (Exception e2) {
                            Constants.LOGGER.log(Level.SEVERE, "Error", e2);
                        }
                  }
              });

        // Always reports completion, because refreshForm catches and logs each tab's failure
        // itself.
        refreshButton.addActionListener(new ActionListener() {
               public void actionPerformed(ActionEvent e) {
                   refreshForm();
                   PecFormManager.getMgr().setStatusMessageBoxMessage("Refresh Complete!");
                   PecFormManager.getMgr().showStatusMessageBox(true, 800);
               }
        });

    }
    
    public void refreshForm()
    {
        // Visits the constants in declaration order, so GLOBAL is reread before OUTPUT takes its
        // defaults. BIT_ERROR has no case and is skipped, and each tab has its own try, so one
        // failure does not stop the rest.
        for (PdeTabPages tab : PdeTabPages.values()) {
            try {
                switch(tab) {
                    case OUTPUT:
                       List<String>values = null;
                       if (deviceKey.getDeviceFamily() == 
                               PdeDevice.PdeDeviceFamily.MiraDeviceFamily) 
                       {
                           values = pecMiraGlobalSettingsControl.getDefaults(false);
                       } else {
                           values = pecGlobalSettings.getDefaults(false);
                       }
                       pecProbeOutputControl.refreshTab(values);
                       break;
                    case GLOBAL:
                        if (deviceKey.getDeviceFamily() == 
                                PdeDevice.PdeDeviceFamily.MiraDeviceFamily) 
                        {
                            pecMiraGlobalSettingsControl.refreshTab();
                        } else {
                            pecGlobalSettings.refreshTab();
                        }
                        break;
                    case TRIGGER_SETUP:
                        pecTriggerSetup.refreshTab();
                        break;
                    case INTERNA_PROBE_CONFIG:
                        pecInternalConfig.refreshTab();
                        break;
                }
            } catch (Exception e2) {
              Constants.LOGGER.log(Level.SEVERE, "Error", e2);
            }
        }
    }

    
    // Restores the global, trigger and internal-config tabs from offlineDataMap, which is empty
    // unless the offline-data constructor supplied data. Only the global tab's call is guarded,
    // catching any Throwable; anything thrown by the other two propagates to the caller.
    public void fillForm(){
        try {
            if (deviceKey.getDeviceFamily() == 
                    PdeDevice.PdeDeviceFamily.MiraDeviceFamily) 
            {
                pecMiraGlobalSettingsControl.fillForm(offlineDataMap);
            } else {
                pecGlobalSettings.fillForm(offlineDataMap);
            }
        } catch (Throwable t) {
            Constants.LOGGER.log(Level.SEVERE, "Error", t);
        }
        pecTriggerSetup.fillForm(offlineDataMap);
        pecInternalConfig.fillForm(offlineDataMap);
    }

    public void setStationBaseAddress(long addr) {
        stationBaseAddress = addr;
    }
    
    public long getStationBaseAddress() {
        return stationBaseAddress;
    }


}
