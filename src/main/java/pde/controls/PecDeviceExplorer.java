/*
 * Builds a panel of three stacked, resizable regions: a device key list at the top, a scrollable
 * column of device operation buttons in the middle and a lane status form at the bottom. Choosing
 * a key in the list clears the highlighted button, refreshes the lane status and hides every
 * button. While the server monitor reports a connection, it then asks the device manager to load
 * properties for that key, passing this panel. Buttons reappear only in
 * updateSupportedDeviceOperations, which setSupportedDeviceOperationsTypes calls and which acts
 * only when the name, icon and type arrays are all set and of equal length. Pressing a button runs
 * performOperation, which adjusts or checks the key for some operations, builds a title and passes
 * the key and operation to the form manager (or starts an external program), and then marks that
 * button so its custom painting draws a highlight. As a server monitor observer, the panel hides
 * the buttons and shows an inactive lane grid when the connection is lost.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXMultiSplitPane;
import org.jdesktop.swingx.MultiSplitLayout;

import pde.Constants;
import pde.UIConstants;
import pde.controls.action.DeviceKeySelectionEvent;
import pde.controls.systree.PciCapability;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeDeviceProxy;
import pde.device.lib.PdeDeviceUtil;
import pde.device.lib.PdePortInfo;
import pde.device.lib.PdeRemDevice;
import pde.editor.PexDeviceEditorMainFrame;
import pde.manager.DeviceOperations;
import pde.manager.PdeDeviceManager;
import pde.manager.PdeMgrFactory;
import pde.manager.ServerMonitor;
import pde.remote.lib.PdeRemDefines;
import pde.remote.lib.PdeRemLib;
import pde.utilities.PdeCommons;
import pde.utilities.PdeException;
import pde.utilities.PdeIllegalDeviceKeySettingException;
import pde.utilities.PdeLogHandler;

/**
 *
 * PEC Device Explorer Component.<br>
 * Provides functionality like Device Operation execution using different buttons.
 * 
 */
public class PecDeviceExplorer extends JPanel implements Observer {

    private static final long serialVersionUID = -9218296105117381124L;
    /**
     * Shared application logger. Only updateSupportedDeviceOperations uses it, to report missing
     * or mismatched operation arrays.
     */
    private Logger logger = Constants.LOGGER;
    /**
     * Holds the three regions. The constructor installs its three-leaf column model before adding
     * children under the leaf names "top", "middle" and "bottom".
     */
    private JXMultiSplitPane splitPane = new JXMultiSplitPane();

    /**
     * The device key list whose selection drives the rest of the panel. The anonymous subclass
     * only fixes its preferred size at 350 by 400, which the split pane uses as its starting size
     * hint.
     */
    private PecRemoteDeviceList remoteDeviceList = new PecRemoteDeviceList() {
        @Override
        public Dimension getPreferredSize() {
            return new Dimension(350, 400);
        }
    };

    /**
     * Container for the operations header label (north) and the scroll pane of buttons (center).
     * The constructor fills it, and its preferred size is fixed at 350 by 300.
     */
    private JPanel operationsPanel = new JPanel() {
        @Override
        public Dimension getPreferredSize() {
            return new Dimension(350, 300);
        }
    };

    private JLabel deviceOperationsLabel = new JLabel(" DEVICE OPERATIONS");
    /**
     * The operation buttons are created in initComponents, not here. They stay null until it runs,
     * so initComponents must come before getOperationsButtons and addActionListeners in the
     * constructor.
     */
    private JButton pciConfigButton;
    private JButton mMapButton;
    private JButton eepromEditorButton;
    private JButton sbrEditorButton;
    private JButton sbrHexEditorButton;
    private JButton flashEditorButton;
    private JButton serdesEyeButton;
    private JButton chipViewButton;
    private JButton fabricViewButton;
    private JButton genMonButton;
    private JButton ahbButton;
    private JButton eqStatusButton;
    private JButton probeModeButton;
    private JButton arcticButton;
    private JButton axiButton;
    
    /**
     * The button drawn with the "selected" gradient; null means none. The paintComponent override
     * of each button compares itself with this field. Mouse handlers set it after running an
     * operation, and the device selection listener clears it.
     */
    private JButton selectedOperationButton = null;

    /**
     * Shows per-lane status for the selected key. showLaneStatus fills it and update replaces it
     * with an inactive grid on disconnect. The override fixes its preferred size at 350 by 400.
     */
    private PecLaneStatusForm laneStatusForm = new PecLaneStatusForm() {
        @Override
        public Dimension getPreferredSize() {
            return new Dimension(350, 400);
        }
    };

    /**
     * Three parallel arrays describing the operations of the current device, set from outside
     * through the public setters. updateSupportedDeviceOperations does nothing unless all three
     * are non-null and equally long. Only the types array affects which buttons appear.
     */
    private String[] supportedDeviceOperations;
    private DeviceOperations[] supportedDeviceOperationsTypes;
    private String[] supportedDeviceOperationsIcons;

    /**
     * PecDeviceExplorer constructor: sets name for component, initialize components
     * adds components and observer.
     * 
     * @param parent PexDeviceEditorMainFrame
     */
    public PecDeviceExplorer(PexDeviceEditorMainFrame parent) {
        this.setName("deviceExplorer");
        // Must run first: it creates all operation buttons and loads the default device keys,
        // which the next steps add to the panel and attach listeners to.
        initComponents();

        operationsPanel.setLayout(new BorderLayout());
        operationsPanel.add(deviceOperationsLabel, BorderLayout.NORTH);
        // getOperationsButtons places the already-created buttons in a vertical grid inside a
        // scroll pane. It depends on initComponents having assigned every button field.
        operationsPanel.add(getOperationsButtons(), BorderLayout.CENTER);

        // Attaches the selection listener to the device table and a mouse listener to each button.
        // This comes after the buttons are built so that no field is still null.
        addActionListeners();

        // Registers for server monitor notifications. update then reacts when the monitor reports
        // the connection is down.
        PdeMgrFactory.getInstance().getServerMonitor().addObserver(this);
        setLayout(new BorderLayout());

        // Column model of three leaves with equal weights of 0.33. The list, the operation buttons
        // and the lane status form are stacked top to bottom, each starting with about a third of
        // the height.
        String layoutDef = "(COLUMN (LEAF name=top weight=0.33) (LEAF name=middle weight=0.33) (LEAF name=bottom weight=0.33))";
        MultiSplitLayout.Node modelRoot = MultiSplitLayout.parseModel(layoutDef);

        // The model must be set before the children are added, because add uses the leaf names as
        // constraints to place each component.
        splitPane.getMultiSplitLayout().setModel(modelRoot);

        splitPane.add(remoteDeviceList, "top");
        splitPane.add(operationsPanel, "middle");
        splitPane.add(laneStatusForm, "bottom");

        ((MultiSplitLayout) splitPane.getLayout()).setFloatingDividers(true);
        // The split pane fills this panel, because the panel's own layout was switched to
        // BorderLayout above.
        add(splitPane, BorderLayout.CENTER);
    }

    /**
     * initializes action listeners on different buttons.
     */
    private void addActionListeners() {
        // Runs on every change of device key in the table. The button highlight is cleared first,
        // so no highlight carries over to a device whose operations may differ. The new key is
        // then applied through setSelectedDevice.
        remoteDeviceList.getDeviceKeyTable().addDeviceKeySelectionListener(new PecDeviceKeyTable.DeviceKeySelectionListener() {
            @Override
            public void deviceKeySelected(DeviceKeySelectionEvent event) {
            	
            	// Keeps the old button before clearing the field. Repainting it after the field is
            	// null makes its paintComponent fall back to the plain gradient.
            	JButton lastSelectedButton = selectedOperationButton;
            	selectedOperationButton = null; // Device changed: no button selected (defined)
                if (lastSelectedButton != null) { // Remove previous selection effect, if any
                	lastSelectedButton.repaint();
                }
                
                // The key comes from the list's current selection, not from the event object. Any
                // selection the list holds at this moment is the one applied.
                PdeDeviceKey deviceKey = remoteDeviceList.getSelectedDeviceKey();
                setSelectedDevice(deviceKey);
            }
        });
        
        ////////////////////////////////////////////////////////////////////////

        eepromEditorButton.addMouseListener(new MouseAdapter() {
       	
            // The handlers on all fifteen buttons follow the same order. First the operation runs
            // against the selected key, then the button becomes the selected one, and only the
            // previously selected button is repainted here to drop its highlight.
            @Override
            public void mousePressed(MouseEvent event) {
               	// The EEPROM editor case sets the flag that makes performOperation probe for an
               	// EEPROM before opening the form.
               	performOperation(DeviceOperations.EepromEditor);
               	
            	JButton lastSelectedButton = selectedOperationButton;
            	selectedOperationButton = eepromEditorButton;
                if (lastSelectedButton != null) { // Remove previous selection effect, if any
                	lastSelectedButton.repaint();
                }
            }
        });
        
        ////////////////////////////////////////////////////////////////////////

        sbrEditorButton.addMouseListener(new MouseAdapter() {
        	
            @Override
            public void mousePressed(MouseEvent e) {
                // Opens the SBR editor form. performOperation does no device-specific checks for
                // this operation.
                performOperation(DeviceOperations.SbrEditor);
            	
            	JButton lastSelectedButton = selectedOperationButton;
            	selectedOperationButton = sbrEditorButton;
                if (lastSelectedButton != null) { // Remove previous selection effect, if any
                	lastSelectedButton.repaint();
                }
            }
        });
        
        ////////////////////////////////////////////////////////////////////////
        
        sbrHexEditorButton.addMouseListener(new MouseAdapter() {
        	
            @Override
            public void mousePressed(MouseEvent e) {
                // Hex view counterpart of the SBR editor. It goes through the same unchecked path
                // in performOperation.
                performOperation(DeviceOperations.SbrHexEditor);
            	
            	JButton lastSelectedButton = selectedOperationButton;
            	selectedOperationButton = sbrHexEditorButton;
                if (lastSelectedButton != null) { // Remove previous selection effect, if any
                	lastSelectedButton.repaint();
                }
            }
        });
        
        ////////////////////////////////////////////////////////////////////////
        
        flashEditorButton.addMouseListener(new MouseAdapter() {
        	
            @Override
            public void mousePressed(MouseEvent e) {
                // The flash editor is the one operation where performOperation may refuse: it logs
                // an error and returns without opening anything for the excluded devices and port
                // types.
                performOperation(DeviceOperations.FlashEditor);
            	
            	JButton lastSelectedButton = selectedOperationButton;
            	selectedOperationButton = flashEditorButton;
                if (lastSelectedButton != null) { // Remove previous selection effect, if any
                	lastSelectedButton.repaint();
                }
            }
        });
        
        ////////////////////////////////////////////////////////////////////////

        genMonButton.addMouseListener(new MouseAdapter() {
       	
            @Override
            public void mousePressed(MouseEvent event) {
               	// The button labelled as the exerciser maps to DeviceOperations.Exerciser.
               	// performOperation launches an external executable for it instead of opening a
               	// form.
               	performOperation(DeviceOperations.Exerciser);
               	
            	JButton lastSelectedButton = selectedOperationButton;
            	selectedOperationButton = genMonButton;
                if (lastSelectedButton != null) { // Remove previous selection effect, if any
                	lastSelectedButton.repaint();
                }
            }
        });
        
        ////////////////////////////////////////////////////////////////////////
        
        mMapButton.addMouseListener(new MouseAdapter() {
        	
            @Override
            public void mousePressed(MouseEvent event) {
               	// The memory-mapped register button maps to RegistersMemoryMapped.
               	performOperation(DeviceOperations.RegistersMemoryMapped);
               	
            	JButton lastSelectedButton = selectedOperationButton;
            	selectedOperationButton = mMapButton;
                if (lastSelectedButton != null) { // Remove previous selection effect, if any
                	lastSelectedButton.repaint();
                }
            }
        });
        
        ////////////////////////////////////////////////////////////////////////
        
        pciConfigButton.addMouseListener(new MouseAdapter() {
        	
            @Override
            public void mousePressed(MouseEvent event) {
               	// The configuration register button maps to RegistersPciConfiguration.
               	performOperation(DeviceOperations.RegistersPciConfiguration);
               	
            	JButton lastSelectedButton = selectedOperationButton;
            	selectedOperationButton = pciConfigButton;
                if (lastSelectedButton != null) { // Remove previous selection effect, if any
                	lastSelectedButton.repaint();
                }
            }
        });

        ////////////////////////////////////////////////////////////////////////
        
        serdesEyeButton.addMouseListener(new MouseAdapter() {
        	
            @Override
            public void mousePressed(MouseEvent event) {
               	// Serdes eye width. updateSupportedDeviceOperations decides whether this button is
               	// visible at all.
               	performOperation(DeviceOperations.SerdesEyeWidth);
               	
            	JButton lastSelectedButton = selectedOperationButton;
            	selectedOperationButton = serdesEyeButton;
                if (lastSelectedButton != null) { // Remove previous selection effect, if any
                	lastSelectedButton.repaint();
                }
            }
        });
        
        ////////////////////////////////////////////////////////////////////////
        
        chipViewButton.addMouseListener(new MouseAdapter() {
        	
            @Override
            public void mousePressed(MouseEvent e) {
                // Chip view opens a form for the currently selected key.
                performOperation(DeviceOperations.ChipView);
            	
            	JButton lastSelectedButton = selectedOperationButton;
            	selectedOperationButton = chipViewButton;
                if (lastSelectedButton != null) { // Remove previous selection effect, if any
                	lastSelectedButton.repaint();
                }
            }
        });
        
        ////////////////////////////////////////////////////////////////////////
        
        fabricViewButton.addMouseListener(new MouseAdapter() {
        	
            @Override
            public void mousePressed(MouseEvent e) {
                // For fabric view, performOperation replaces the selected key with a generic,
                // device-independent key before opening the form.
                performOperation(DeviceOperations.FabricView);
            	
            	JButton lastSelectedButton = selectedOperationButton;
            	selectedOperationButton = fabricViewButton;
                if (lastSelectedButton != null) { // Remove previous selection effect, if any
                	lastSelectedButton.repaint();
                }
            }
        });
        
        ////////////////////////////////////////////////////////////////////////
        
        ahbButton.addMouseListener(new MouseAdapter() {
        	
            @Override
            public void mousePressed(MouseEvent event) {
               	// The AHB button maps to AHBMemoryMappedInterface.
               	performOperation(DeviceOperations.AHBMemoryMappedInterface);
               	
            	JButton lastSelectedButton = selectedOperationButton;
            	selectedOperationButton = ahbButton;
                if (lastSelectedButton != null) { // Remove previous selection effect, if any
                	lastSelectedButton.repaint();
                }
            }
        });
        
        ////////////////////////////////////////////////////////////////////////
        
        eqStatusButton.addMouseListener(new MouseAdapter() {
        	
            @Override
            public void mousePressed(MouseEvent event) {
               	// Equalization status for the selected key.
               	performOperation(DeviceOperations.EqStatus);
               	
            	JButton lastSelectedButton = selectedOperationButton;
            	selectedOperationButton = eqStatusButton;
                if (lastSelectedButton != null) { // Remove previous selection effect, if any
                	lastSelectedButton.repaint();
                }
            }
        });
        
        ////////////////////////////////////////////////////////////////////////
        
        probeModeButton.addMouseListener(new MouseAdapter() {
        	
            @Override
            public void mousePressed(MouseEvent event) {
               	// Probe mode configuration. Its button is visible only when internal mode is
               	// enabled, among other conditions.
               	performOperation(DeviceOperations.ConfigureProbeMode);
               	
            	JButton lastSelectedButton = selectedOperationButton;
            	selectedOperationButton = probeModeButton;
                if (lastSelectedButton != null) { // Remove previous selection effect, if any
                	lastSelectedButton.repaint();
                }
            }
        });
        
        ////////////////////////////////////////////////////////////////////////
        
        arcticButton.addMouseListener(new MouseAdapter() {
        	
            @Override
            public void mousePressed(MouseEvent event) {
               	// The ARCTIC eyescope operation, whose button is shown only for the Atlas device
               	// families.
               	performOperation(DeviceOperations.ArcticEyescope);
               	
            	JButton lastSelectedButton = selectedOperationButton;
            	selectedOperationButton = arcticButton;
                if (lastSelectedButton != null) { // Remove previous selection effect, if any
                	lastSelectedButton.repaint();
                }
            }
        });
        
        ////////////////////////////////////////////////////////////////////////
        
        axiButton.addMouseListener(new MouseAdapter() {
        	
            @Override
            public void mousePressed(MouseEvent event) {
               	// The AXI interface operation, whose button is shown only for Atlas-family MPT
               	// endpoints.
               	performOperation(DeviceOperations.AxiMemoryMappedInterface);
               	
            	JButton lastSelectedButton = selectedOperationButton;
            	selectedOperationButton = axiButton;
                if (lastSelectedButton != null) { // Remove previous selection effect, if any
                	lastSelectedButton.repaint();
                }
            }
        });
        
        ////////////////////////////////////////////////////////////////////////
        
    }

    /**
     * Perform corresponding operation according to selected button.
     * @param deviceOperation Device Operation, for example ConfigureProbeMode, EepromEditor etc.
     */
    private void performOperation(DeviceOperations deviceOperation) {
        // These locals keep their initial values in every path through this method.
        long regValue = 0;
        boolean flagSynth = false;
        int capabilityId = 9;
        PdeRemDevice prd = null;
        PdeRemLib server = null;

        // The selected key is the default target of the operation. The FabricView case replaces it
        // with a generic key before the title and form are built.
        PdeDeviceKey deviceKey = remoteDeviceList.getSelectedDeviceKey();
        // Set only by the EepromEditor case. It triggers an EEPROM presence probe just before the
        // form opens, so a failed probe turns into the EEPROM warning in the catch block.
        boolean probeEeprom = false;

        switch (deviceOperation) {

            case EepromEditor:

                // Deliberate fall-through into the group below, so the EEPROM editor shares the
                // plain "no preparation" path once its flag is set.
                probeEeprom = true; // Continue to next statement
            // These operations need no preparation. break leads straight to building the title and
            // opening the form for the selected key.
            case RegistersMemoryMapped:
            case AHBMemoryMappedInterface:
            case RegistersPciConfiguration:

            case EepromConfiguration:
            case EepromHexDump:
            case ConfigureProbeMode:
            case SerdesEyeWidth:
            case ArcticEyescope:
            case EqStatus:
            case ChipView:
            case AxiMemoryMappedInterface:
            	
            case SbrEditor:
            case SbrHexEditor:

                break;

            case FlashEditor:

            	// Read before the remote lookups, so the subsystem device ID test below still
            	// works when those lookups fail.
            	int subDeviceId=deviceKey.getPlxKey().SubDeviceId;
            	
                try {
                		                	
    				// Looks up the key's device proxy in remote mode to read its port map. This
    				// finds the port number needed to walk the device's PCI capability list.
    				PdeDeviceProxy deviceProxy = PdeMgrFactory.getInstance().getDeviceManager().getDevice(deviceKey, PdeDevice.PdeDeviceAccessMode.REMOTE);
    				TreeMap<Integer, PdePortInfo> portInfoMap = deviceProxy.getPortInfoMap();
    				int portNum = PdeDeviceUtil.getPortFromKey(deviceKey, portInfoMap);
    				
    				// A vendor specific capability marks a synthetic device
    				ArrayList<PciCapability> capList = PciCapability.getCapabilityList(deviceProxy,deviceKey,portNum,false);
                    // Any vendor-specific capability marks the device as synthetic. If the lookups
                    // above throw, flagSynth stays false and only the ID and port type checks
                    // below apply.
                    for (PciCapability cap : capList) {
                    	if (cap.getCapability() == PciCapability.CAPABILITY.PCI_CAP_VNDR) {
                    		flagSynth=true;
                    		break;
                    	}
                    }                    
                }   
                catch (PdeIllegalDeviceKeySettingException e) {                                    	
                    // An invalid key setting is logged to both outputs, and the flash checks
                    // continue with flagSynth false.
                    PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, e);
                }    
                catch (DeviceProxyException e) {
    				// A proxy failure is only printed, and the checks continue with flagSynth
    				// false.
    				e.printStackTrace();
    			}
            	    
                // Flash is not available for synthetic devices nor for MPT endpoints
                if((subDeviceId!=0x100B) && (subDeviceId!=0x4090) && (subDeviceId!=0x0002) && (subDeviceId!=0x0003) && (!flagSynth) && 
                	(deviceKey.getNTPortType() != PdeDevice.PdeNtPortType.PORT_SYNTH_EN_EP) && 
                	(deviceKey.getNTPortType() != PdeDevice.PdeNtPortType.PORT_SYNTH_GDMA) && 
                	(deviceKey.getNTPortType() != PdeDevice.PdeNtPortType.PORT_SYNTH_NT) && 
                	(deviceKey.getNTPortType() != PdeDevice.PdeNtPortType.PORT_SYNTH_TWC) && 
                	(deviceKey.getNTPortType() != PdeDevice.PdeNtPortType.PORT_SYNTH_MPT)) {                     

                    // This point is reached only when the device passed the synthetic checks. An
                    // MPT port type (with or without SES) is still refused with its own message.
                    // For example, a key of type PORT_MPT returns here without opening the editor.
                    if(deviceKey.getNTPortType() == PdeDevice.PdeNtPortType.PORT_MPT || 
                    		deviceKey.getNTPortType() == PdeDevice.PdeNtPortType.PORT_MPT_NO_SES) {
                        String msg = "Flash operation is not supported for MPT Endpoint.";
                        PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, msg);
                        return;
                    }
                    // Leaves the switch with the selected key unchanged, so the flash editor opens
                    // through the shared code below.
                    break;
                }

                // Reached when any exclusion in the condition above matched: one of the four
                // listed subsystem device IDs, a vendor-specific capability, or a synthetic port
                // type. The method returns without opening the editor.
                String msg = "Flash operation is not supported for synthetic devices.";            
                PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, msg);
                return;

            case FabricView:

                // Fabric view is not tied to the selected device. A fresh key is built from the
                // PexGeneric type's ordinal with -1 as the second argument.
                deviceKey = new PdeDeviceKey(PdeDevice.PdeDeviceTypes.PexGeneric.ordinal(), -1);
                deviceKey.setPdeDevType(PdeDevice.PdeDeviceTypes.PexGeneric);
                // The generic family makes the title switch below use the bare operation
                // description, without a device ID or location suffix.
                deviceKey.setDeviceFamily(PdeDevice.PdeDeviceFamily.GenericDeviceFamily);
                // Marks the key as having no real device ID.
                deviceKey.setPciDeviceId(-1);
                break;

            case Exerciser:

                // Path relative to the working directory, two levels up, joined with the
                // platform-specific separator from PdeCommons.
                String exeLocation = ".." + PdeCommons.SLASH + ".." + PdeCommons.SLASH + "PlxGenMon.exe";
                File exeFile = new File(exeLocation);

                try {
                    if (exeFile.exists()) {
                        // The process is started and not waited for. Its output and exit code are
                        // not read.
                        ProcessBuilder pb = new ProcessBuilder(exeFile.getAbsolutePath());
                        pb.start();
                    } else {
                        String message = "Failed to find PLX GenMon in the default location. Please make sure your installation is okay";
                        // A missing executable is reported as an error, and no form is opened.
                        PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, message);
                    }
                } catch (Exception ex) {
                    PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, ex);
                }
                // Returns in every case, so the exerciser never reaches the form manager.
                return;

            default:

                try {
                    // The unimplemented-operation error is logged through an exception object.
                    // break then continues to the title and form-opening steps below.
                    throw new Exception("Device operation is not implemented.");
                } catch (Exception e) {
                    PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, e);
                }
                break;
        }

        // Title text for the opened form. It is built from the key that is current after the
        // switch above, so fabric view gets the generic title.
        String deviceOperationText = "";
        switch (deviceKey.getDeviceFamily()) {

            case GenericDeviceFamily:

                // Generic keys get the plain operation description with no device suffix.
                deviceOperationText = deviceOperation.getOperationDescription();
                break;

            default:

                String direction = "";
                if (deviceKey.getDirection() != null) {
                    // The suffix is added only for a non-null direction other than Regular. It is
                    // "-" followed by the direction's toString value; a null or Regular direction
                    // gives no suffix.
                    direction = deviceKey.getDirection() != PdeDevice.DeviceDirection.Regular ? "-" + deviceKey.getDirection().toString() : "";
                }

                // Format is "<description> {<hex device id> <BSF string><suffix>}".
                // Integer.toHexString gives lower-case digits with no padding, so device ID 0x8796
                // appears as "8796" and 0xABCD as "abcd".
                deviceOperationText
                        = deviceOperation.getOperationDescription() + " {" + Integer.toHexString(deviceKey.getPciDeviceId()) + " "
                        + deviceKey.getBSFString() + direction + "}";
                break;
        }

        try {
            // Only the EEPROM editor probes. A negative probe throws PdeException so that the
            // catch block below shows the EEPROM-specific warning instead of opening the form.
            if (probeEeprom) {
                if (!PdeMgrFactory.getInstance().getDeviceManager().probeEepromPresence(deviceKey)) {
                    throw new PdeException();
                }
            }

            // Hands the key, operation and title to the form manager in remote access mode. Any
            // exception from it lands in the catch block below.
            PecFormManager.getMgr().deviceOperationSelected(deviceKey,
                    deviceOperation, deviceOperationText, PdeDevice.PdeDeviceAccessMode.REMOTE, null);
        } catch (Exception oe) {

            // EEPROM editor failures become a warning. The default text assumes an unresponsive
            // EEPROM, and a RemoteException replaces it with a server connection message plus the
            // exception text.
            if (deviceOperation == DeviceOperations.EepromEditor) {
                String message = "An EEPROM was detected, but is non-responsive.  "
                        + "Please check the RDK EEPROM jumper setting and ensure the EEPROM is socketed correctly!";
                if (oe instanceof RemoteException) {
                    message = ("Unable to connect to server." + Constants.NEWLINE + oe.getMessage());
                }

                PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.BOTH, "PDE : EEPROM Access Failure", message);

            } else {
                // For other operations, the error names the operation and the exception class and
                // message.
                String message = "Error opening " + deviceOperation.getOperationDescription()
                        + "\n" + oe.getClass().getName() + " : " + oe.getMessage();
                PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE Error", message, oe);
            }
        }
    }

    /**
     * Initialize components of PEC Device explorer, it includes undergoing subcomponents.
     */
    private void initComponents() {
    	
        try {
            // Fills the list with the device manager's default keys. On failure a warning is
            // logged and the list stays as it was, so the panel still builds.
            remoteDeviceList.setDeviceKeyList(PdeMgrFactory.getInstance().getDeviceManager().getDefaultDeviceKeys());
        } catch (Exception e) {
            Constants.LOGGER.log(Level.WARNING, "Error", e);
        }  

        // Deferred to the event queue, so the first selection is applied after the current task,
        // and with it the constructor, has finished adding the buttons and regions that
        // setSelectedDevice touches.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                setSelectedDevice(remoteDeviceList.getSelectedDeviceKey());
            }
        });
        
        // Lets the user pick a device in the list and hides its chip type display.
        remoteDeviceList.setEnableDevSelector(true);
        remoteDeviceList.hideChipType();

        // ** Header label ** //        
        deviceOperationsLabel.setFont(UIConstants.TOOL_WINDOW_HEADER_LABEL_FONT);
        deviceOperationsLabel.setBackground(UIConstants.TOOL_WINDOW_HEADER_LABEL_BACKGROUND);
        deviceOperationsLabel.setForeground(UIConstants.TOOL_WINDOW_HEADER_LABEL_FOREGROUND);
        // A JLabel paints its background only when opaque, so the header background color set
        // above needs this.
        deviceOperationsLabel.setOpaque(true);

        // ** Device Operations Butttons ** //
                
        pciConfigButton  = getOperationButton("PCI/PCIe Config-Registers", new ImageIcon(ClassLoader.getSystemResource("IconList/DeviceExplorer/PdePciCfg.png")));
        // Each button gets its text and icon from a classpath resource. Several operations share
        // an icon file.
        mMapButton = getOperationButton("MemoryMapped-Registers", new ImageIcon(ClassLoader.getSystemResource("IconList/DeviceExplorer/PdeMemMap.png")));        
        eepromEditorButton = getOperationButton("EEPROM-Editor", new ImageIcon(ClassLoader.getSystemResource("IconList/DeviceExplorer/PdeEepromEdit.png")));
        sbrEditorButton = getOperationButton("SBR Editor", new ImageIcon(ClassLoader.getSystemResource("IconList/DeviceExplorer/PdeEepromEdit.png")));
        sbrHexEditorButton = getOperationButton("SBR HexEditor", new ImageIcon(ClassLoader.getSystemResource("IconList/DeviceExplorer/PdeEepromEdit.png")));
        flashEditorButton = getOperationButton("Flash Editor", new ImageIcon(ClassLoader.getSystemResource("IconList/DeviceExplorer/PdeEepromEdit.png")));
        serdesEyeButton = getOperationButton("Serdes Eye Width", new ImageIcon(ClassLoader.getSystemResource("IconList/DeviceExplorer/PdeSerdesEyeWidth.png")));
        chipViewButton = getOperationButton("Chip view", new ImageIcon(ClassLoader.getSystemResource("IconList/DeviceExplorer/PdeViewMenu.png")));
        fabricViewButton = getOperationButton("Fabric view", new ImageIcon(ClassLoader.getSystemResource("IconList/DeviceExplorer/PdeViewMenu.png")));
        genMonButton = getOperationButton("PLX GenMon", new ImageIcon(ClassLoader.getSystemResource("IconList/DeviceExplorer/PdeProbeMode.png")));
        ahbButton = getOperationButton("AHB MemoryMapped-Interface", new ImageIcon(ClassLoader.getSystemResource("IconList/DeviceExplorer/PdeProbeMode.png")));
		eqStatusButton = getOperationButton("Eq Status", new ImageIcon(ClassLoader.getSystemResource("IconList/DeviceExplorer/PdeMemMap.png")));
        probeModeButton = getOperationButton("Configure Probe Mode", new ImageIcon(ClassLoader.getSystemResource("IconList/DeviceExplorer/PdeProbeMode.png")));
        arcticButton = getOperationButton("ARCTIC Eyescope", new ImageIcon(ClassLoader.getSystemResource("IconList/DeviceExplorer/PdeSerdesEyeWidth.png")));
        
        axiButton = getOperationButton("AXI MemoryMapped-Interface", new ImageIcon(ClassLoader.getSystemResource("IconList/DeviceExplorer/PdeProbeMode.png")));
        
        // Every button starts hidden. Buttons appear only after updateSupportedDeviceOperations
        // runs for a selected device.
        hideAllOperationButtons();
    }

    /**
     * Set properties regarding Selected deviceKey.
     * @param deviceKey, device key.
     */
    private void setSelectedDevice(PdeDeviceKey deviceKey) {
        
        // Fetched before the try block, for the property lookups below.
        PdeDeviceManager deviceManager = PdeMgrFactory.getInstance().getDeviceManager();

        try {
            // With no selection, all buttons are hidden and the lane status form is left as it
            // was.
            if(deviceKey == null) {
                hideAllOperationButtons();
                return;
            }

            // Lane status is refreshed from the list's current selection, which is the key both
            // callers pass in.
            showLaneStatus(remoteDeviceList.getSelectedDeviceKey());
            // Buttons are hidden before the property load, so a device whose properties are not
            // found shows none of them.
            hideAllOperationButtons();
            
            // A device counts as supported if the utility accepts it with either value of its
            // boolean flag.
            boolean isPlxDevice = PdeDeviceUtil.IsSupportedPlxDevice(deviceKey, false) || PdeDeviceUtil.IsSupportedPlxDevice(deviceKey, true);

            // Nothing is loaded while disconnected, so the buttons stay hidden until the next
            // selection after reconnecting.
            if (PdeMgrFactory.getInstance().getServerMonitor().isConnectedToServer()) {
                if (isPlxDevice) {
                    // The valid-devices list holds upper-case hex strings. The PCI device ID is
                    // tried first, then the chip device ID. For example, ID 0x8796 is looked up as
                    // "8796". If neither matches, no properties are loaded.
                    if (deviceManager.getValidDevicesList().contains(Integer.toHexString(deviceKey.getPciDeviceId()).toUpperCase())) {
                        deviceManager.loadProperties(deviceKey.getPciDeviceId(), this);
                    } else if (deviceManager.getValidDevicesList().contains(Integer.toHexString(deviceKey.getChipDeviceId()).toUpperCase())) {
                        deviceManager.loadProperties(deviceKey.getChipDeviceId(), this);
                    }
                } else {
                    // Other devices load properties by the device ID that their device type
                    // carries.
                    deviceManager.loadProperties(deviceKey.getPdeDevType().getDeviceId(), this);
                }
            }
        } catch (Exception e) {
            PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE Error", "Error while loading device properties", e);
        }
    }

    /**
     * Creates a new Device Operation Button with given name and Icon.
     * 
     * @param labelName Name of Button or Operation.
     * @param icon Icon relative to function.
     * @return Instance of JButton.  
     */
    private JButton getOperationButton(String labelName, ImageIcon icon) {    
    	
    	// These colors are captured by the anonymous button class below: silver-to-white normally,
    	// yellow-to-white for the selected button, and blue-to-grey on rollover.
    	final Color gradientColor1 = UIConstants.SILVER;
    	final Color gradientColor2 = Color.WHITE;
    	final Color rolloverGradientColor1 = UIConstants.LIGHT_STEEL_BLUE;
    	final Color rolloverGradientColor2 = UIConstants.GAINSBORO;
    	final Color selectedGradientColor1 = UIConstants.LIGHT_GOLDENROD_YELLOW;
    	final Color selectedGradientColor2 = Color.WHITE;
    	
        JButton button = new JButton() {
        	
			private static final long serialVersionUID = -3439262390999610448L;
			
			@Override
			protected void paintComponent(Graphics g) {
        	    
				// The default painting runs first and is then covered by a full-size gradient. The
				// text and icon label is a child component, painted after paintComponent, so it
				// stays visible on top.
				super.paintComponent(g);
			    int height = this.getHeight();
			    int width = this.getWidth();
			    GradientPaint gradientPaint;
			    Graphics2D g2 = null;

			    // On a Graphics object that is not a Graphics2D, only the default painting is
			    // done.
			    if (g instanceof Graphics2D) {

			    	g2 = (Graphics2D)g;

			    	// Compared by identity with the shared field, so at most one button at a time
			    	// draws the selected gradient.
			    	if(this.equals(selectedOperationButton)) {
			    		gradientPaint = new GradientPaint(0.0F, 0.0F, selectedGradientColor1, 0.0F, height, selectedGradientColor2);
			    		g2.setPaint(gradientPaint);
			    	}
			    	else {
			    		gradientPaint = new GradientPaint(0.0F, 0.0F, gradientColor1, 0.0F, height, gradientColor2);
			    		g2.setPaint(gradientPaint);
			    	}

			        // Rollover is checked last and replaces the paint chosen above, so hovering
			        // over the selected button shows the rollover colors.
			        if (getModel().isRollover()) {
			            gradientPaint = new GradientPaint(0.0F, 0.0F, rolloverGradientColor1, 0.0F, height, rolloverGradientColor2);
			            g2.setPaint(gradientPaint);
			        }
			        // Each gradient runs vertically from the top edge (y = 0) to the bottom (y =
			        // height) and is constant across the width.
			        g2.fillRect(0, 0, width, height);
		        }
		    }
		};
		        
		// The label carries both text and icon and is added as a child instead of being set as the
		// button's own text.
		JLabel textLabel = new JLabel(labelName); 
		textLabel.setIcon(icon);   
		textLabel.setFont(UIConstants.PEC_DEVICE_SELECTOR_BUTTON_FONT);
		button.add(textLabel);
				                     
        return button;
    }
    
    /**
     * Returns panel containing buttons of different Device Operations.
     * All buttons are arranged according to GridBagLayout.
     * 
     * @return <code>JScrollPane</code>
     */
    private JScrollPane getOperationsButtons() {
    	
    	JScrollPane scrollPane = new JScrollPane();
        
        JPanel panel = new JPanel();
        panel.setBackground(Color.WHITE);
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();

        panel.setLayout(gridbag);

        // Horizontal fill with weightx 1 stretches every button to the panel width. REMAINDER ends
        // the row after each component, so each button gets its own row.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.ipady = 5;
        // ipady ends up 0, so the buttons get no extra internal height.
        gbc.ipady = 0;
                        
        // The same constraints object is reused for every button. This works because
        // GridBagLayout.setConstraints stores a copy.
        gridbag.setConstraints(pciConfigButton, gbc);
        panel.add(pciConfigButton);
        
        gridbag.setConstraints(mMapButton, gbc);
        panel.add(mMapButton);
                
        gridbag.setConstraints(eepromEditorButton, gbc);
        panel.add(eepromEditorButton);
        
        gridbag.setConstraints(sbrEditorButton, gbc);
        panel.add(sbrEditorButton);
        
        gridbag.setConstraints(sbrHexEditorButton, gbc);
        panel.add(sbrHexEditorButton);
                
        gridbag.setConstraints(flashEditorButton, gbc);
        panel.add(flashEditorButton);
        
        gridbag.setConstraints(serdesEyeButton, gbc);
        panel.add(serdesEyeButton);
        
		// Rows appear in the order added. The ARCTIC button sits directly under the serdes button,
		// not in field order.
		gridbag.setConstraints(arcticButton, gbc);
		panel.add(arcticButton);		
        
        gridbag.setConstraints(chipViewButton, gbc);
        panel.add(chipViewButton);
        
        gridbag.setConstraints(fabricViewButton, gbc);
        panel.add(fabricViewButton);
        
        gridbag.setConstraints(genMonButton, gbc);
        panel.add(genMonButton);
        
        gridbag.setConstraints(ahbButton, gbc);
        panel.add(ahbButton);
		gridbag.setConstraints(eqStatusButton, gbc);
        panel.add(eqStatusButton);
		
        gridbag.setConstraints(probeModeButton, gbc);
        panel.add(probeModeButton);
        
        gridbag.setConstraints(axiButton, gbc);
        panel.add(axiButton);
        
        // The last row is a blank white panel that takes all spare vertical space (weighty 1, fill
        // BOTH). This keeps the buttons packed at the top instead of spread out.
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weighty = 1.0;
        JPanel blankPanel = new JPanel();
        blankPanel.setBackground(Color.WHITE);
        gridbag.setConstraints(blankPanel, gbc);
        panel.add(blankPanel);
        
        Component[] scrollPaneComponents = scrollPane.getComponents();
        int height = 0;
        for(Component c : scrollPaneComponents) {
        	if(c.isVisible()) {
            	height = height + c.getPreferredSize().height;
        	}
        }
        scrollPane.setPreferredSize(new Dimension(10, height*3));
        
        // The button panel becomes the scrolled view, so the scroll pane adds scroll bars when the
        // middle region is shorter than the visible buttons.
        scrollPane.setViewportView(panel);
        
        return scrollPane;
    }

    /**
     * Returns list of all valid device keys.
     * @return List of valid device keys.
     */
    public PdeDeviceKey[] getDeviceKeyList() {
        // Delegates to the device list.
        return remoteDeviceList.getDeviceKeyList();
    }

    /**
     * Sets list of valid device keys.
     * @param value, List of device keys.
     * @throws Exception 
     */
    public void setDeviceKeyList(PdeDeviceKey[] value) throws Exception {
        // Replaces the list's keys. Any exception from the list propagates to the caller.
        remoteDeviceList.setDeviceKeyList(value);
    }
   
    /**
     * Shows the operation buttons that apply to the selected device.
     */
    private void updateSupportedDeviceOperations() throws DeviceProxyException, RemoteException {
     
        // Each missing array makes this return early, leaving the buttons as they are. Callers
        // have already hidden them, so the device shows no operations until the names and icons
        // are set and the types setter runs again.
        if (supportedDeviceOperationsIcons == null) {
        	logger.log(Level.INFO, "supportedDeviceOperationsIcons is null", "null");
            return;
        }
        if (supportedDeviceOperationsTypes == null) {
        	logger.log(Level.INFO, "supportedDeviceOperationsTypes is null", "null");
            return;
        }
        if (supportedDeviceOperations == null) {
        	logger.log(Level.INFO, "supportedDeviceOperations is null", "null");
            return;
        }

        // The three arrays are parallel. Any length mismatch is logged as severe and no buttons
        // are shown.
        if (supportedDeviceOperationsIcons.length != supportedDeviceOperationsTypes.length
                || supportedDeviceOperationsIcons.length != supportedDeviceOperations.length
                || supportedDeviceOperationsTypes.length != supportedDeviceOperations.length) {
            logger.log(Level.SEVERE, "Error", " Length mismatch!!!");
            return;
        }

        // EEPROM buttons are allowed by default and are cleared by any of the checks below.
        boolean showEeprom = true;
        PdeDeviceKey deviceKey = remoteDeviceList.getSelectedDeviceKey();

        if (deviceKey != null) {

            // Functions whose number is at or above the DMA entry's ordinal never show EEPROM
            // operations and skip the remote EEPROM checks.
            if (deviceKey.getPciFunction() >= PdeCommons.PLX_FUNCTIONS.DMA.ordinal()) {
                showEeprom = false;
            } else {
                // Remote EEPROM status check. Statuses not listed in the switch leave showEeprom
                // true and go on to the presence probe.
                PdeRemDefines.PDE_EEPROM_STATUS eepStatus
                        = PdeMgrFactory.getInstance().getDeviceManager().checkEepromPresent(deviceKey);
                switch (eepStatus) {
                    case PDE_EEPROM_STATUS_PATCHED:
                        // A patched EEPROM is reported as needing a reboot, and its buttons are
                        // hidden for this selection.
                        showInvalidEepromMessage("EEPROM Access Error", "EEPROM was missing the Validation Signature. The signature has been written.  Please reboot to access EEPROM.", deviceKey);

                        showEeprom = false;
                        break;
                    case PDE_EEPROM_STATUS_NOT_PRESENT:
                        showEeprom = false;
                        break;
                    case PDE_EEPROM_STATUS_INVALID:
                        if (deviceKey.getPdeDevType() != PdeDevice.PdeDeviceTypes.PexPciType0 && deviceKey.getPdeDevType() != PdeDevice.PdeDeviceTypes.PexPciType1) {
                        }
                        // An invalid EEPROM hides the EEPROM buttons whatever the device type.
                        showEeprom = false;
                        break;
                }
                
                if (showEeprom) {
                    // Second check for statuses that passed: a failed probe hides the EEPROM
                    // buttons and shows the socket warning with the device's IDs and location.
                    boolean probePresence = PdeMgrFactory.getInstance().getDeviceManager().probeEepromPresence(deviceKey);
                    if (!probePresence) {
                        showEeprom = false;
                        showInvalidEepromMessage("Cannot Probe EEPROM Presence!", "Please ensure EEPROM is socketed correctly.", deviceKey);
                    }
                }
            }
        }

        // Clears any earlier state, so after the loop exactly the buttons chosen here (plus the
        // GEP chip view below) are visible.
        hideAllOperationButtons();

        boolean addEntry = false;
        // Each entry of the types array is judged against the selected key. A repeated type just
        // makes the same button visible again.
        for (int i = 0; i < supportedDeviceOperationsTypes.length; i++) {

            // Reset per entry, so one operation's decision never carries over to the next.
            addEntry = false;
            switch (supportedDeviceOperationsTypes[i]) {

                // Register operations are shown for every device once they appear in the array.
                case RegistersPciConfiguration:
                case RegistersMemoryMapped:
                    addEntry = true;
                    break;

                // Probe mode needs internal mode enabled, a function below DMA, a port type
                // outside the unsupported list, standard chip mode on the Mira family, and a
                // family other than the three Atlas families.
                case ConfigureProbeMode:
                    Constants.LOGGER.fine("Internal mode enabled : " + PdeCommons.INTERNAL_MODE_ENABLED);
                    if (!PdeCommons.INTERNAL_MODE_ENABLED) {
                        break;
                    }
                    if (remoteDeviceList.getSelectedDeviceKey() != null) {
                        if (remoteDeviceList.getSelectedDeviceKey().getPciFunction() >= PdeCommons.PLX_FUNCTIONS.DMA.ordinal()) {
                            break;
                        }
                        
                        if(getUnsupportedNtPortTypesList().contains(remoteDeviceList.getSelectedDeviceKey().getNTPortType())) {
                            break;
                        }
                    }

                    if(remoteDeviceList.getSelectedDeviceKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.MiraDeviceFamily &&
                            remoteDeviceList.getSelectedDeviceKey().getPlxKey().getChipMode() != PdeRemDefines.PLX_CHIP_MODE.PLX_CHIP_MODE_STANDARD) {
                        break;
                    }

                    // Probe Mode is not applicable for Atlas family devices
                    if(remoteDeviceList.getSelectedDeviceKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.AtlasDeviceFamily
        					|| remoteDeviceList.getSelectedDeviceKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.Atlas2DeviceFamily
							|| remoteDeviceList.getSelectedDeviceKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.Atlas2LLCDeviceFamily) {
        				break;	
					}
                    addEntry = true;
                    break;

                // Both cases follow the EEPROM checks above. EepromConfiguration has no case in
                // the second switch, so it changes no button.
                case EepromConfiguration:
                case EepromEditor:
                    addEntry = showEeprom;
                    break;

                // Equalization status and AHB share one rule: hidden for DMA-level functions,
                // unsupported port types and the three Atlas families, and shown otherwise.
                case EqStatus:
                case AHBMemoryMappedInterface:

                    if (remoteDeviceList.getSelectedDeviceKey() != null) {

                        if (remoteDeviceList.getSelectedDeviceKey().getPciFunction() >= PdeCommons.PLX_FUNCTIONS.DMA.ordinal()
				       		|| getUnsupportedNtPortTypesList().contains (remoteDeviceList.getSelectedDeviceKey().getNTPortType())) {
                            break;
						}
                    }
		                
					if (remoteDeviceList.getSelectedDeviceKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.AtlasDeviceFamily
				    		|| remoteDeviceList.getSelectedDeviceKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.Atlas2DeviceFamily
							|| remoteDeviceList.getSelectedDeviceKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.Atlas2LLCDeviceFamily) {
		               	break;
					}
						
		            addEntry = true;
					break;
                // Non-Atlas devices that pass the function and port type filter get both buttons.
                // On Atlas families the MPT port type decides: PORT_MPT shows serdes eye width but
                // not the exerciser, while any non-MPT port shows the exerciser only.
                case SerdesEyeWidth:
                case Exerciser:
                    // On Atlas family devices Serdes Eye Width is only for MPT endpoints, the exerciser only for the others
                    if (deviceKey != null && (deviceKey.getPciFunction() >= PdeCommons.PLX_FUNCTIONS.DMA.ordinal() 
                            || getUnsupportedNtPortTypesList().contains(deviceKey.getNTPortType()))) {
                        break;
                    }
					
                    if(deviceKey.getDeviceFamily() != PdeDevice.PdeDeviceFamily.AtlasDeviceFamily
							&& deviceKey.getDeviceFamily() != PdeDevice.PdeDeviceFamily.Atlas2DeviceFamily
							&& deviceKey.getDeviceFamily() != PdeDevice.PdeDeviceFamily.Atlas2LLCDeviceFamily) {
						addEntry = true;
						break;	
					}
                    
                    boolean isMptEndpoint = deviceKey.getNTPortType() == PdeDevice.PdeNtPortType.PORT_MPT 
                                            || deviceKey.getNTPortType() == PdeDevice.PdeNtPortType.PORT_MPT_NO_SES;
                    if(supportedDeviceOperationsTypes[i] == DeviceOperations.SerdesEyeWidth) {
						addEntry = isMptEndpoint;
						break;	
					}
					addEntry = !isMptEndpoint;
					break;
				
	            // Shown exactly when the key's family is one of the three Atlas families.
	            case ArcticEyescope:
					if(deviceKey.getDeviceFamily() != PdeDevice.PdeDeviceFamily.AtlasDeviceFamily
							&& deviceKey.getDeviceFamily() != PdeDevice.PdeDeviceFamily.Atlas2DeviceFamily
							&& deviceKey.getDeviceFamily() != PdeDevice.PdeDeviceFamily.Atlas2LLCDeviceFamily) {
						addEntry = false;
						break;	
					}
					addEntry = true;
                    break;	
                    
                // Only keys with the PORT_GEP port type show these views, even though that type is
                // in the unsupported list used by other operations.
                case ChipView:
                case FabricView:

                	// Only GEP ports show the chip and fabric views.
                	if (remoteDeviceList.getSelectedDeviceKey().getNTPortType() == PdeDevice.PdeNtPortType.PORT_GEP) {
	                    addEntry = true;	
                	}
                    break;
                
                // AXI needs both an Atlas-family device and an MPT port type (with or without
                // SES). Failing either leaves it hidden.
                case AxiMemoryMappedInterface:
                	
			         if (deviceKey.getDeviceFamily() != PdeDevice.PdeDeviceFamily.AtlasDeviceFamily
			                 && deviceKey.getDeviceFamily() != PdeDevice.PdeDeviceFamily.Atlas2DeviceFamily
			                 && deviceKey.getDeviceFamily() != PdeDevice.PdeDeviceFamily.Atlas2LLCDeviceFamily) {
			             addEntry = false;
			             break;
			         }
	
					if (deviceKey.getNTPortType() != PdeDevice.PdeNtPortType.PORT_MPT 
							&& deviceKey.getNTPortType() != PdeDevice.PdeNtPortType.PORT_MPT_NO_SES) {
						addEntry = false;
						break;
			         }
			         addEntry = true;
                    break;
                
                // The SBR editors and the flash editor are offered only for the Atlas families.
                // Flash has further checks when pressed.
                case SbrEditor:
                case FlashEditor:
                case SbrHexEditor:
                	if (deviceKey.getDeviceFamily() != PdeDevice.PdeDeviceFamily.AtlasDeviceFamily
			                 && deviceKey.getDeviceFamily() != PdeDevice.PdeDeviceFamily.Atlas2DeviceFamily
			                 && deviceKey.getDeviceFamily() != PdeDevice.PdeDeviceFamily.Atlas2LLCDeviceFamily) {
			             addEntry = false;
			             break;
			         }
                	 addEntry = true;
                	 break;
            }

            // Maps an accepted operation type to its button. Types with no case here are skipped
            // by the default branch.
            if (addEntry) {
            	
                switch (supportedDeviceOperationsTypes[i]) {

                    case EepromEditor:
                        eepromEditorButton.setVisible(true);
                        break;

                    case RegistersMemoryMapped:
                        mMapButton.setVisible(true);
                        break;
                        
                    case AHBMemoryMappedInterface:
                        ahbButton.setVisible(true);
                        break;

                    case RegistersPciConfiguration:
                        pciConfigButton.setVisible(true);
                        break;

                    case ConfigureProbeMode:
                        probeModeButton.setVisible(true);
                        break;
                        
                    case SerdesEyeWidth:
                        serdesEyeButton.setVisible(true);
                        break;
                        
                    case ArcticEyescope:
                        arcticButton.setVisible(true);
                        break;
                    case EqStatus:
                        eqStatusButton.setVisible(true);
                        break;
                        
                    case ChipView:
                    	chipViewButton.setVisible(true);
                        break;
                    
                    case AxiMemoryMappedInterface:
                    	axiButton.setVisible(true);
                    	break;
                    	
                    case SbrEditor:
                    	sbrEditorButton.setVisible(true);
                    	break;

                    case FlashEditor:
                    	flashEditorButton.setVisible(true);
                    	break;
                    	
                    case FabricView:
		                fabricViewButton.setVisible(true);
                        break;
                    case Exerciser:
                        // The exerciser button appears only when the OS name contains "Windows" or
                        // "windows". The launch in performOperation starts a local executable.
                        if (Constants.OS_NAME.contains("Windows") || Constants.OS_NAME.contains("windows")) {
                            Constants.LOGGER.fine("Adding configure probe mode");
                            genMonButton.setVisible(true);
						    
                            break;
                        }
                        break;
               
                    case SbrHexEditor:
	                    sbrHexEditorButton.setVisible(true);
    	                break;
                        
                        // other entries enum entries doesn't have icons yet
                    default:
                        break;
                }
            }
        }

        // GEP ports always get the chip view
		if(remoteDeviceList.getSelectedDeviceKey().getNTPortType() == PdeDevice.PdeNtPortType.PORT_GEP) {
			// GEP ports get the chip view even when ChipView is missing from the supported types
			// array.
			chipViewButton.setVisible(true);
		}
				
    }

    /**
     * Logs a warning in both modes. The text gives the device and vendor IDs as four upper-case
     * hex digits and bus, slot and function as two. For example, bus 1 appears as "Bus [01]" and
     * vendor 0x10B5 as "10B5".
     */
    protected void showInvalidEepromMessage(String title, String message, PdeDeviceKey deviceKey) {
        // The format string is assembled first and then filled with the key's five PCI fields in
        // the order of the placeholders.
        String patchMessage = String.format(new StringBuilder()
                .append("An invalid EEPROM was detected for the following device.")
                .append(message).append(Constants.NEWLINE)
                .append("Device Id\t:  %04X").append("\t Vendor Id\t:  %04X")
                .append(" \t Location\t:  Bus [%02X] Slot [%02X] Fn[%02X]").toString(),
                deviceKey.getPciDeviceId(), deviceKey.getPciVendorId(), deviceKey.getPciBus(), deviceKey.getPciSlot(), deviceKey.getPciFunction());
        PdeLogHandler.log(java.util.logging.Level.WARNING,PdeLogHandler.LoggerMode.BOTH, title, patchMessage);
    }

    /**
     * Returns the stored array itself. Changing it from outside changes this panel's state.
     */
    public String[] getSupportedDeviceOperations() {
        return supportedDeviceOperations;
    }

    /**
     * Only stores the array. No refresh happens until setSupportedDeviceOperationsTypes runs, so
     * this must be set before the types for the buttons to update.
     */
    public void setSupportedDeviceOperations(String[] value) {
        supportedDeviceOperations = value;
    }

    public String[] getSupportedDeviceOperationsIcons() {
        return supportedDeviceOperationsIcons;
    }

    /**
     * Same as the names setter: it stores the array only, and the icons must be set before the
     * types.
     */
    public void setSupportedDeviceOperationsIcons(String[] value) {
        supportedDeviceOperationsIcons = value;
    }

    public DeviceOperations[] getSupportedDeviceOperationsTypes() {
        return supportedDeviceOperationsTypes;
    }

    /**
     * The only setter that refreshes the buttons. A non-null array runs
     * updateSupportedDeviceOperations, and null hides every button. DeviceProxyException
     * propagates to the caller.
     */
    public void setSupportedDeviceOperationsTypes(DeviceOperations[] value) throws DeviceProxyException {
        supportedDeviceOperationsTypes = value;
        if (supportedDeviceOperationsTypes != null) {
            try {
            	updateSupportedDeviceOperations();
            }
            catch (RemoteException re) {
                // A RemoteException from the EEPROM checks is logged as a server connection error.
                // Buttons hidden before the failure stay hidden.
                PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE Error","<html>Unable to connect to the remote server. <br>Please try restarting the application to fix the issue.</html>",re);
        	}
        } else {
            // With no types, no operation can be offered, so all buttons are hidden.
            hideAllOperationButtons();
        }
    }

    /**
     * Hides all Device operations buttons.
     */
    private void hideAllOperationButtons() {

        // Only visibility changes. GridBagLayout skips invisible components, so the remaining
        // buttons close up with no gaps.
        pciConfigButton.setVisible(false);
        mMapButton.setVisible(false);
        eepromEditorButton.setVisible(false);
        sbrEditorButton.setVisible(false);
        sbrHexEditorButton.setVisible(false);
        flashEditorButton.setVisible(false);
        serdesEyeButton.setVisible(false);
        chipViewButton.setVisible(false);
        fabricViewButton.setVisible(false);
        genMonButton.setVisible(false);
        ahbButton.setVisible(false);
		eqStatusButton.setVisible(false);
        probeModeButton.setVisible(false);
        arcticButton.setVisible(false);
        axiButton.setVisible(false);
    }

    /**
     * Update Grid check regarding lane status for given deviceKey
     * @param deviceKey, Device key for which status to be updated.
     */
    void showLaneStatus(PdeDeviceKey deviceKey) {
        // A null key is ignored and the form keeps its previous content.
        if (deviceKey != null) {
            try {
                laneStatusForm.setDeviceKey(deviceKey);
                Constants.LOGGER.fine("REM DEVICE IS DISABLED?? " + remoteDeviceList.getSelectedDeviceDisabled());
                // An enabled device gets its real lane grid. A disabled one gets the inactive grid
                // with no message text.
                if (!remoteDeviceList.getSelectedDeviceDisabled()) {
                    laneStatusForm.showGrid(false);
                } else {
                    laneStatusForm.showDeadGrid(null);
                }
            } catch (Exception e) {
                // Lane status errors are logged as warnings, and the caller then goes on to hide
                // and reload the buttons.
                PdeLogHandler.log(Level.WARNING,PdeLogHandler.LoggerMode.BOTH, "PDE : Lane Status Error", e);
            }
        }
    }

    /**
     * Returns PecRemoteDeviceList.
     * @return the remote device list
     * @see PecRemoteDeviceList
     */
    public PecRemoteDeviceList getRemoteDeviceList() {
        // Gives callers direct access to the list, including its selection and keys.
        return remoteDeviceList;
    }

    /**
     * Function of Observer interface. When the server monitor reports a lost
     * connection, hides all operation buttons and shows a dead lane grid.
     * @param o, Observable. 
     * @param arg 
     */
    @Override
    public void update(Observable o, Object arg) {

        // Only notifications from the server monitor are handled, and only a lost connection
        // causes a change. On reconnect nothing is restored here; buttons return on the next
        // device selection.
        if (o instanceof ServerMonitor) {
            ServerMonitor monitor = (ServerMonitor) o;
            if (!monitor.isConnectedToServer()) {
                hideAllOperationButtons();
                // The inactive grid shows a "Not connected to server" message, padded with HTML
                // line breaks.
                laneStatusForm.showDeadGrid("<html><br/>Not connected to<br/>server<br/><br/><br/><br/><br/><br/><br/></html>");
            }
        }
    }
    
    /**
     * Returns list of NT-Port types that doesn't have PEC device operations implemented. 
     * 
     * @return Unsupported NT-Port types List
     */
    public ArrayList<PdeDevice.PdeNtPortType> getUnsupportedNtPortTypesList() {
    	// A new list is built on every call. The operation visibility rules use it for contains
    	// checks against the selected key's port type.
    	ArrayList<PdeDevice.PdeNtPortType> unsupportedPortTypes = new ArrayList<PdeDevice.PdeNtPortType>();
       
        unsupportedPortTypes.add(PdeDevice.PdeNtPortType.PORT_NT_VIRTUAL);
        unsupportedPortTypes.add(PdeDevice.PdeNtPortType.PORT_NT_LINK);
        unsupportedPortTypes.add(PdeDevice.PdeNtPortType.PORT_LEGACY_EP);
        unsupportedPortTypes.add(PdeDevice.PdeNtPortType.PORT_DMA);
        // PORT_GEP is listed here, which hides the filtered operations for it. Chip and fabric
        // views check for PORT_GEP separately and still appear.
        unsupportedPortTypes.add(PdeDevice.PdeNtPortType.PORT_GEP);
        unsupportedPortTypes.add(PdeDevice.PdeNtPortType.PORT_SYNTH_NIC);
        unsupportedPortTypes.add(PdeDevice.PdeNtPortType.PORT_SYNTH_TWC);
		unsupportedPortTypes.add(PdeDevice.PdeNtPortType.PORT_INVALID);
    	
		return unsupportedPortTypes;
    }
}
