/*
 * Manages the application's document windows for device operations through one shared instance,
 * which createSingleton builds from the main frame, the docking managers, the status bar and the
 * device panels. A string form key maps to the open form control, its document window and its
 * operation, so asking again for the same key refreshes and reactivates the existing window
 * instead of opening a second one. Form keys are built from the access mode, the device identity
 * and the operation, and a diff key joins two such keys. The manager also opens binary image files
 * as offline devices, writes the selected form's data through a writer chosen by device family and
 * access type, drives the status bar and a busy message panel, and rebuilds a port filter toolbar
 * for a form. getMgr returns null until createSingleton has run.
 */
package pde.controls;

import java.awt.Color;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.logging.Level;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.noos.xing.mydoggy.Content;
import org.noos.xing.mydoggy.ContentManager;
import org.noos.xing.mydoggy.ToolWindowManager;

import pde.Constants;
import pde.UIConstants;
import pde.controls.atlas.PecAtlasSbrDiffForm;
import pde.controls.atlas.PecAtlasSbrHexView;
import pde.controls.atlas.PecSbrEditor;
import pde.device.lib.IDeviceAccess.IDeviceReader;
import pde.device.lib.IDeviceAccess.IDeviceWriter;
import pde.device.lib.IDeviceAccess.PdeDeviceAccessStatus;
import pde.device.lib.IDeviceAccess.PdeDeviceAccessType;
import pde.device.lib.Pde8111EepromBinImageWriter;
import pde.device.lib.PdeAltairEepromBinImageWriter;
import pde.device.lib.PdeCygnusEepromBinImageWriter;
import pde.device.lib.PdeDevPort;
import pde.device.lib.PdeDevRegister;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDevice.PdeDeviceAccessMode;
import pde.device.lib.PdeDevice.PdeDeviceFamily;
import pde.device.lib.PdeDevice.PdeDeviceTypes;
import pde.device.lib.PdeDevice.PdeRegisterAccessMode;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeDeviceProxy;
import pde.device.lib.PdeDeviceUtil;
import pde.device.lib.PdeEepromBinImageWriter;
import pde.device.lib.PdeEyeDiagramWriter;
import pde.device.lib.PdeIDeviceAccessFactory;
import pde.device.lib.PdeTextImageWriter;
import pde.device.lib.atlas.PdeAtlasSbrBinImageWriter;
import pde.device.lib.atlas.PdeSbrRegisterWalker;
import pde.manager.DeviceOperations;
import pde.manager.PdeMgrFactory;
import pde.utilities.PdeCommons;
import pde.utilities.PdeEepromTypeMismatchException;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeUnknownDeviceException;

public class PecFormManager extends Observable{
	
		
	//Grouped docuemnts
	private HashMap<String, Component> deviceOperationControlMap;
	/**
	 * Uses the same form keys as the control map above and the type map below. Both
	 * document-creating methods put into all three maps together, and notifyDocumentClose removes
	 * from all three, so a key present in one map is present in the others.
	 */
	private HashMap<String, DocumentWindow> deviceOperationDocumentMap;
	private HashMap<String, DeviceOperations> deviceOperationTypeMap;

	/**
	 * Receives each binary image opened through openDevice(PdeDeviceKey), which adds it and then
	 * selects it by its file location.
	 */
	private PecDeviceSelector deviceSelectorOffline;
		
	private ContentManager contentMgr;
	private ToolWindowManager toolMgr;
	private JFrame parentApplication;
	private PecProgressForm statusBar;
	/**
	 * Created in the constructor rather than passed in. Only the showStatusMessageBox methods
	 * change its visibility.
	 */
	private PecBusyMessagePanel statusMessageBox;
	
	/**
	 * Kept as given at construction and only handed out through getDbFileName.
	 */
	private String dbFileName;
	
	private PecDeviceExplorer deviceExplorer;
	
	/**
	 * Stays null until createSingleton runs. A second call replaces it, and anything still holding
	 * the earlier instance keeps that instance's separate maps.
	 */
	private static PecFormManager singletonFormManager;

	/**
	 * Builds the shared instance; this must run before any caller uses getMgr.
	 */
	public static void createSingleton(JFrame application, ContentManager cmgr, ToolWindowManager toolMgr,
									   String fileName, PecProgressForm progressForm, PecDeviceSelector devSelector,
									   PecDeviceExplorer devExplorer){
		
		singletonFormManager = new PecFormManager(application, cmgr, toolMgr,fileName, 
												progressForm, devSelector ,devExplorer);		
	}	
	
	public static PecFormManager getMgr(){
		
		return singletonFormManager;
	}
		
	/**
	 * Protected so that the shared instance is normally built through createSingleton.
	 * setGlobalKeyBindings runs last because it reads the root pane of parentApplication, which
	 * must already be assigned.
	 */
	protected PecFormManager(JFrame application, ContentManager contentMgr, ToolWindowManager toolMgr,
						     String fileName, PecProgressForm progressForm, 
						     PecDeviceSelector devSelector, PecDeviceExplorer devExplorer){
		
		deviceOperationControlMap = new HashMap<String, Component>();
		deviceOperationDocumentMap = new HashMap<String, DocumentWindow>();
		deviceOperationTypeMap = new HashMap<String, DeviceOperations>();
		
		this.contentMgr = contentMgr;
		this.toolMgr = toolMgr;
		this.dbFileName = fileName;
		this.parentApplication = application;
		this.statusBar = progressForm;
		this.statusMessageBox = new PecBusyMessagePanel();
		this.setDeviceSelectorOffline(devSelector);
		this.deviceExplorer = devExplorer;
		PdeMgrFactory.getInstance().getDeviceManager();
		setGlobalKeyBindings();
	}
	
	/**
	 * Each action's accelerator key is bound in the root pane's WHEN_IN_FOCUSED_WINDOW input map,
	 * so the shortcut fires while any component in the frame has focus. The string name links the
	 * input map entry to the action map entry, so the two put calls for one action must use the
	 * same name.
	 */
	private void setGlobalKeyBindings()
	{
		
		InputMap inputMap =  parentApplication.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap =  parentApplication.getRootPane().getActionMap();
		
		Action action = null;		
		
		//Set up Refresh key binding
		action = PecActionManager.getInstance().getRefreshAction();
		// The accelerator value is cast to KeyStroke, so the action manager's actions are expected
		// to carry a KeyStroke under ACCELERATOR_KEY.
		inputMap.put((KeyStroke)action.getValue(Action.ACCELERATOR_KEY), "refresh");
		actionMap.put("refresh", action);
		
		//Set up Find Remote Devices key binding
		action = PecActionManager.getInstance().getFindRemoteDevicesAction();
		inputMap.put((KeyStroke)action.getValue(Action.ACCELERATOR_KEY), "FindRemoteDevices");
		actionMap.put("FindRemoteDevices", action);
		
		//Set up system tree view key binding
		action = PecActionManager.getInstance().getTreeViewAction();
		inputMap.put((KeyStroke)action.getValue(Action.ACCELERATOR_KEY), "SystemTreeView");
		actionMap.put("SystemTreeView", action);
		
		//Set up program Eeprom key binding
		action = PecActionManager.getInstance().getProgramEepromAction();
		inputMap.put((KeyStroke)action.getValue(Action.ACCELERATOR_KEY), "ProgramEeprom");
		actionMap.put("ProgramEeprom", action);	
		
		//Set up global error monitor key binding
		action = PecActionManager.getInstance().getGlobalErrorMonitorAction();
		inputMap.put((KeyStroke)action.getValue(Action.ACCELERATOR_KEY), "GlobalErrorMonitor");
		actionMap.put("GlobalErrorMonitor", action);
	}
	
	/**
	 * Opens or reuses a window that compares two devices. The compound key depends on both keys,
	 * both modes and the operation, and the order of the devices matters. An existing form is
	 * refreshed and its window activated. Otherwise the EEPROM sizes are checked first, then a
	 * diff form is built for key0's family, registered in all three maps and shown.
	 */
	public void createDeviceDiffDocument(PdeDeviceKey key0, PdeDeviceAccessMode mode0, 
						                                 PdeDeviceKey key1, PdeDeviceAccessMode mode1, 
						                                 String operationText, DeviceOperations operation, Object offlineData) throws PdeUnknownDeviceException,PdeEepromTypeMismatchException{
		DocumentWindow docWindow = null;
		PecUserFormControl operationControl = null;
		String formKey = getCompoundFormKey(key0,mode0,key1,mode1,operation);
			
		if(deviceOperationControlMap.containsKey(formKey)){
			operationControl = (PecUserFormControl )deviceOperationControlMap.get(formKey);
			operationControl.refreshForm();
			docWindow = deviceOperationDocumentMap.get(formKey);
			docWindow.activate();
		}else{
			PdeDeviceFamily family = key0.getDeviceFamily();
			
			
			// Throws when exactly one side has a variable-size EEPROM. For example, variable
			// (true) against fixed (false) gives true != false and throws, while two variable-size
			// or two fixed-size EEPROMs pass.
			if(PdeDeviceUtil.EepromForTargetHasVariableSize(key0) != PdeDeviceUtil.EepromForTargetHasVariableSize(key1)){
				//Cannot diff one fixed and one variable-size EEPROM.
				String user0 = key0.getUserName();
				String user1 = "";
				// In the error text a remote second device is named by its full name and a local
				// one by its user name.
				if(mode1 == PdeDeviceAccessMode.REMOTE){
					user1 = key1.getFullName();
				}else{
					user1 = key1.getUserName();
				}
				throw new PdeEepromTypeMismatchException(user0, user1, "Cannot diff fixed size versus variable size EEPROMs.");
			}
			
			// Only key0's family chooses the form class; key1 is not consulted here.
			switch(family){
			case AltairDeviceFamily:
			case AltairXLDeviceFamily:
			case DenebDeviceFamily:
			case SlcBridgeDeviceFamily:
			case SiriusDeviceFamily:
			case CygnusDeviceFamily:
			case DracoDeviceFamily:
			case MiraDeviceFamily:
			case Draco2DeviceFamily:
			case CapellaDeviceFamily:
			case Capella2DeviceFamily:
				operationControl = new PecAltairEepromDiffForm(key0, mode0, key1, mode1, offlineData);
				break;
			case AtlasDeviceFamily:
			case Atlas2DeviceFamily:
			case Atlas2LLCDeviceFamily:
				operationControl = new PecAtlasSbrDiffForm(key0, mode0, key1, mode1, offlineData);
				break;
			case VegaDeviceFamily:
			case VegaLiteDeviceFamily:
			case PbridgeDeviceFamily:
				operationControl = new PecDeviceDiffForm(key0, mode0, key1, mode1, offlineData);
				break;
			default:
				// The message carries the PCI device id in hex; for example,
				// Integer.toHexString(4660) gives "1234".
				throw new PdeUnknownDeviceException("Invalid device type: "+Integer.toHexString(key0.getPciDeviceId()));
			}
			
			// The form key given to the window is the same key that closeActiveDocument later
			// reads from the selected content's id to clear the maps.
			docWindow = new DocumentWindow(contentMgr,formKey, operationText, operationControl);
			deviceOperationControlMap.put(formKey, operationControl);
			deviceOperationDocumentMap.put(formKey, docWindow);
			deviceOperationTypeMap.put(formKey,operation);
			docWindow.show();
		}
	}
	
	/**
	 * Returns the existing window for formKey after refreshing its form and activating it, or
	 * creates a new one. If the factory returns a null control, nothing is registered and null is
	 * returned, so a later request tries the factory again.
	 */
	private DocumentWindow createOperationDocumentWindow(PdeDeviceKey deviceKey,DeviceOperations operation,
							  String operationText, String formKey, PdeDeviceAccessMode mode, Object offlineData) throws Exception{
		
		DocumentWindow docWindow = null;
		PecUserFormControl operationControl = null;
		
		if(deviceOperationDocumentMap.containsKey(formKey)){
			docWindow = deviceOperationDocumentMap.get(formKey);
			docWindow.getOperationControl().refreshForm();
			docWindow.activate();
		}else{
			
			// The factory is chosen per device key, so the form class for an operation depends on
			// the device as well as the operation.
			PecFormFactory factory = PecFormFactory.getFormFactory(deviceKey);
			
			operationControl = factory.createOperationControl(deviceKey, operation, mode,formKey, offlineData);
			
			if (operationControl != null) {
				docWindow = new DocumentWindow(contentMgr, formKey, operationText,	operationControl);

				deviceOperationControlMap.put(formKey, operationControl);
				deviceOperationDocumentMap.put(formKey, docWindow);
				deviceOperationTypeMap.put(formKey, operation);

				docWindow.show();
				// The status bar state becomes "Ready " and its message becomes the new control's
				// own status text.
				setProgressMessage("Ready ", operationControl.getStatus());
			}
		}
		
		return docWindow;
	}
	
	/**
	 * Turns a user's operation request into a form key and opens or reuses the matching window.
	 */
	public void deviceOperationSelected(PdeDeviceKey deviceKey, DeviceOperations operation, 
										String operationText, PdeDeviceAccessMode mode, Object offlineData) 
										throws Exception{
		
		String formKey = null;

		// For PexGeneric devices the display text alone is the key, so two requests with the same
		// text share one window whatever the device or mode.
		if(deviceKey.getPdeDevType() == PdeDeviceTypes.PexGeneric){
			formKey = operationText;
		}else{
		
			// The listed operations are the only ones accepted for non-generic devices. Diff
			// operations come in through createDeviceDiffDocument instead.
			switch (operation) {
			case EepromConfiguration:
			case EepromEditor:
			case SbrEditor:
			case SbrHexEditor:
			case FlashEditor:
			case RegistersMemoryMapped:
			case AHBMemoryMappedInterface:
			case RegistersPciConfiguration:
			case DeviceConsole:
			case SearchRemoteDevices:
			case ProgramEeprom:
			case OpenBinFile:
			case EepromHexDump:
			case SetChipType:
			case ConfigureProbeMode:
			case SerdesEyeWidth:
			case ArcticEyescope:
			case TreeView:
			case GlobalErrorMon:
			case EqStatus:
			case ChipView:
			case FabricView:

			case AxiMemoryMappedInterface:
			case LaneMargin:
				formKey = getFormKey(deviceKey, operation, mode);
				break;
			// Any operation not listed, such as EepromDiff, throws here before any window or map
			// entry is created.
			default:
				throw new Exception("Device operation is not implemented, PecFormManager.DeviceOperationSelected().");
			}
		}
		
		createOperationDocumentWindow(deviceKey, operation, operationText, formKey, mode, offlineData);
		
	}
	
	/**
	 * Builds the key as the mode text, a colon, and then a device-specific part. For PexGeneric
	 * the operation is followed by bus, device location and direction, each separated by a colon.
	 * For other devices the full user name is followed directly by the operation text, with no
	 * separator between them.
	 */
	private String getFormKey(PdeDeviceKey deviceKey, DeviceOperations op, PdeDeviceAccessMode mode){

		PdeDeviceTypes devType = deviceKey.getPdeDevType();
		String formKey = mode.toString()+":";
		
		if(devType == PdeDeviceTypes.PexGeneric){
			formKey = formKey+op.toString();
			formKey = formKey+":"+deviceKey.getPciBus() + ":"+deviceKey.getDeviceLocation() +":"+deviceKey.getDirection();
		}else{
			formKey = formKey+deviceKey.getFullUserName()+op.toString();
		}
				
		return formKey;
	}
	
	/**
	 * Concatenates the two single keys with no separator. Swapping the devices gives a different
	 * key, so A-versus-B and B-versus-A open separate windows.
	 */
	private String getCompoundFormKey(PdeDeviceKey key0, PdeDeviceAccessMode mode0, PdeDeviceKey key1, PdeDeviceAccessMode mode1, DeviceOperations Op){
		String formKey = getFormKey(key0, Op, mode0);
		formKey = formKey + getFormKey(key1, Op, mode1);
		return formKey;
	}
	
	public JFrame getMainApplicationForm(){
		
		return parentApplication;
	}
	
	/**
	 * Asks the current KeyboardFocusManager for the active window, which can be null when no
	 * window of this application is active.
	 */
	public Window getActiveWindow(){
		KeyboardFocusManager keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		return keyboardFocusManager.getActiveWindow();
	}
	
	public ContentManager getContentManager(){
		return contentMgr;
	}
	
	public ToolWindowManager getToolWindowManager(){
		return toolMgr;
	}
	
	/**
	 * Puts the status bar back to idle: the state becomes "Ready", the message is cleared, and the
	 * bar is hidden and set to 0.
	 */
	public void resetProgress(){
		
		setProgressMessage("Ready","");
		statusBar.setProgressVisible(false);
		statusBar.setProgress(0);
	}
	
	public void setProgressMessage(String state, String msg){
		
		statusBar.setState(state);
		statusBar.setStatusMessage(msg);
	}
	
	/**
	 * Makes the bar visible before setting it, so the first progress update also shows the bar.
	 */
	public void setProgressPercent(int percent){
		
		statusBar.setProgressVisible(true);
		statusBar.setProgress(percent);	
	}
	
	/**
	 * Also makes the bar visible, then advances it by the given step instead of setting an
	 * absolute value.
	 */
	public void setProgressIncrement(int increment){
		
		statusBar.setProgressVisible(true);
		statusBar.setProgressIncrement(increment);
	}
	
	public void setStateMessage(String state){
		
		statusBar.setState(state);
	}
	
	public void setStatusMessage(String status){
		
		statusBar.setStatusMessage(status);
	}
	
	public void setProgressVisible(boolean visible){
		
		statusBar.setProgress(0);
		statusBar.setProgressVisible(false);
		
	}
	
	/**
	 * The change is posted with invokeLater to the event dispatch thread, so this may be called
	 * from a worker thread. It returns before the panel's visibility has changed.
	 */
	public void showStatusMessageBox(final boolean show){
		
		SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
		    	if(show){
		    		statusMessageBox.setVisible(true);		    		
		    	}else{
		    		statusMessageBox.setVisible(false);
		    		
		    	}
		    }
		});
		
	}
	
	/**
	 * Holds the most recent one-shot hide timer created by the timed showStatusMessageBox.
	 */
	private Timer hideMessageTimer = null;
	
	/**
	 * Shows the panel and starts a timer that hides it after delay milliseconds; with show false
	 * it hides the panel at once. All of this runs later on the event dispatch thread.
	 */
	public void showStatusMessageBox(final boolean show, final int delay){
		
		SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
		    	if(show){
					hideMessageTimer = new Timer(delay, new ActionListener() {
						
						@Override
						public void actionPerformed(ActionEvent evt) {
							statusMessageBox.setVisible(false);
							
						}
					});
					
					// Makes the timer fire once. Without this, the panel would be hidden again
					// every delay milliseconds.
					hideMessageTimer.setRepeats(false);
					hideMessageTimer.start();
					statusMessageBox.setVisible(true);
		    	}else{
		    		statusMessageBox.setVisible(false);
		    		
		    	}
		    }
		});
	}
	
	ActionListener hideStatusMessageBox = new ActionListener() {
		
		@Override
		public void actionPerformed(ActionEvent e) {
			statusMessageBox.setVisible(false);
			
		}
	};
	
	public void setStatusMessageBoxTitle(String title){
		
		statusMessageBox.setTitle(title);
	}
	
	public void setStatusMessageBoxMessage(String msg){
		
		statusMessageBox.setMessage(msg);
		
	}
	
	/**
	 * Reads visibility directly, so it does not yet reflect a change still queued by
	 * showStatusMessageBox.
	 */
	public boolean isStatusMessageBoxVisible(){
		
		return statusMessageBox.isVisible();
	}
	
	public void closeOperationDocumentWindow(String formKey){

	}
	
	/**
	 * Returns the component of the selected docked content cast to PecUserFormControl, or null
	 * when nothing is selected. writeDevice and the find methods call methods on the result
	 * directly, so they expect a form document to be selected.
	 */
	public PecUserFormControl getCurrentControl(){

   	    if (contentMgr.getSelectedContent() != null){
   	    	return (PecUserFormControl) contentMgr.getSelectedContent().getComponent();
   	    }
   	    return null;
	}	

	/**
	 * Chooses the writer from the access type and, for BIN, from the family. CFG_PROBE_MODE and DB
	 * return null, and any family not listed under BIN, including InvalidDeviceFamily, throws.
	 */
	private IDeviceWriter getDeviceWriter(PdeDeviceFamily family, String fileName, PdeDeviceAccessType accessType) throws Exception{
		
		IDeviceWriter writer = null;
		switch(accessType){
		case BIN:
			switch (family){
		
			case AltairDeviceFamily:
			case AltairXLDeviceFamily:
			case DenebDeviceFamily:
			case SiriusDeviceFamily:
				// Altair, AltairXL, Deneb and Sirius share one image format; SlcBridge has its own
				// writer.
				writer = new PdeAltairEepromBinImageWriter(fileName);
				break;
			case SlcBridgeDeviceFamily:
				writer = new Pde8111EepromBinImageWriter(fileName);
				break;
			case CygnusDeviceFamily:
			case DracoDeviceFamily:
			case MiraDeviceFamily:
			case Draco2DeviceFamily:
			case CapellaDeviceFamily:
			case Capella2DeviceFamily:
				// Only this writer also receives the family, so one writer class can handle
				// Cygnus, Draco, Mira and Capella variants.
				writer = new PdeCygnusEepromBinImageWriter(fileName, family);
				break;
			case AtlasDeviceFamily:
			case Atlas2DeviceFamily:
			case Atlas2LLCDeviceFamily:
				writer = new PdeAtlasSbrBinImageWriter(fileName);
				break;
			case VegaDeviceFamily:
			case VegaLiteDeviceFamily:
			case PbridgeDeviceFamily:
				writer = new PdeEepromBinImageWriter(fileName);
				break;
				
			default:
				throw new PdeUnknownDeviceException("Invalid device type.");
			}
			break;
		case TXT:
			// TXT and EYE_DIAGRAM writers do not depend on the family.
			writer = new PdeTextImageWriter(fileName);
			break;
		case EYE_DIAGRAM:
			writer = new PdeEyeDiagramWriter(fileName);
			break;
		case CFG_PROBE_MODE:
		case DB:
			break;
		default:
			throw new Exception("Unknow device access type.");
		}
		
		
		return writer;
	}

	/**
	 * Opens a binary image file as an offline device. The user first picks the target device in a
	 * browse dialog, and a cancelled dialog throws. For BIN the chosen key gets the file's short
	 * name as its DDB file name and its full path as its location, then is opened through
	 * openDevice(PdeDeviceKey). For any other access type, null is returned.
	 */
	public PdeDeviceKey openDevice(String fileName, PdeDeviceAccessType accessType) throws Exception{
		
		
		IDeviceReader devReader = null;
		boolean queryUser = false;
		PdeDeviceKey userDeviceKey = null;
		
		queryUser = true;
		
		PecEepromBrowseDialog browseDialog = new PecEepromBrowseDialog();
		File f = new File(fileName);
		browseDialog.setTitle("Select Target Device for File : "+f.getName());
		// The dialog is always set to BIN and to show offline devices, whatever accessType was
		// passed in.
		browseDialog.setDevAccessType(PdeDeviceAccessType.BIN);
		browseDialog.setShowOfflineDevices(true);
		PecEepromBrowseDialog.DialogResult res = browseDialog.showEepromDailog();
		
		if(res == PecEepromBrowseDialog.DialogResult.OK ){
			userDeviceKey = browseDialog.getSelectedDevice();
			devReader = PdeIDeviceAccessFactory.getBinDeviceReader(fileName, userDeviceKey,-1);
			PdeDeviceKey key = null;
			
			try {
				if (accessType == PdeDeviceAccessType.BIN) {
					if (!queryUser) {
						userDeviceKey = devReader.getDeviceKey();
					}
					// The location set here is the full path that openDevice(PdeDeviceKey) later
					// uses to select the entry in the offline selector.
					userDeviceKey.setDdbFileName(f.getName());
					userDeviceKey.setDeviceLocation(fileName);
					key = this.openDevice(userDeviceKey);
				}
				return key;
			}catch(Exception e){
				throw e;
			}
		}else{
			throw new Exception("Unable to open device, operation canceled.");
		}
	}
	
	/**
	 * Loads the device offline through the device manager, attaches it to its proxy, registers the
	 * proxy as an offline device, and adds and selects the key in the offline selector. Any
	 * exception is printed and rethrown unchanged.
	 */
	public PdeDeviceKey openDevice(PdeDeviceKey key) throws Exception{
		
		PdeDevice dev=null;
		try {
			PdeDeviceProxy devProxy = PdeMgrFactory.getInstance().getDeviceManager().loadDeviceObject(key, PdeDeviceAccessMode.OFFLINE, false);
			dev = PdeMgrFactory.getInstance().getDeviceManager().loadOfflineDevice(key,devProxy,-1);
			// The device must be attached to the proxy before the Atlas check below, which reads
			// the proxy's SBR and the device's register list.
			devProxy.setDevice(dev);
			if(devProxy.getKey().getDeviceFamily() == PdeDeviceFamily.AtlasDeviceFamily
					|| devProxy.getKey().getDeviceFamily() == PdeDeviceFamily.Atlas2DeviceFamily
					|| devProxy.getKey().getDeviceFamily() == PdeDeviceFamily.Atlas2LLCDeviceFamily){
					// For the three Atlas families, the proxy's SBR is refreshed from the loaded
					// device's EEPROM register list before the proxy is registered.
					devProxy.getSbr().updateSbr(dev.getEeppromPdeDevRegisterList());
			}
			PdeMgrFactory.getInstance().getDeviceManager().addOfflineDevice(key, devProxy, false, true);
			deviceSelectorOffline.addNewBin(key);
			deviceSelectorOffline.setSelectedFileName(key.getDeviceLocation());					
			deviceSelectorOffline.setSelectedFileName(key.getDeviceLocation());
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return key;
	}
	
	/**
	 * Writes the selected form's data to fileName in the given format. With no device proxy, only
	 * the two diff form types continue and the family stays InvalidDeviceFamily. In that case a
	 * BIN write throws from getDeviceWriter, while a TXT write gets a family-independent writer.
	 */
	public void writeDevice(String fileName, PdeDeviceAccessType accessType) throws Exception{
		
		PecUserFormControl control = getCurrentControl();
		IDeviceWriter devWriter = null;
		PdeDeviceFamily family = PdeDeviceFamily.InvalidDeviceFamily;
		
		if(control.getDeviceProxy() == null){
			if(!(control instanceof PecDeviceDiffForm) && !(control instanceof  PecAltairEepromDiffForm)){
				return;
			}
			devWriter = getDeviceWriter(family, fileName, accessType);
		}else{
			family = control.getDeviceProxy().getKey().getDeviceFamily();
			devWriter = getDeviceWriter(family, fileName, accessType);
		}
		
		// The data list is filled by the TXT and EYE_DIAGRAM branches only; BIN builds its own
		// arguments.
		ArrayList<Object> data = new ArrayList<Object>();
		
		switch(accessType){
		case TXT:
			try {
					// Editor forms are dumped only in memory-mapped or configuration register
					// access mode. Any other mode returns without writing anything.
					if(control instanceof PecDeviceEditorForm ){
						PecDeviceEditorForm form = (PecDeviceEditorForm)control;
						if(form.getRegisterAccessMode() == PdeRegisterAccessMode.MEMORY_MAP || 
						   form.getRegisterAccessMode() == PdeRegisterAccessMode.CONFIGURATION){
							data = form.dumpData();
						}else{
							return;
						}
					}else{
						data = control.dumpData();
					}
				
					// closeDevice runs only when openDevice reports SUCESS.
					if(devWriter.openDevice(null,data) == PdeDeviceAccessStatus.SUCESS){
						
						devWriter.closeDevice();
					}
			} catch (Exception e) {
				Constants.LOGGER.log(Level.WARNING, "Error writting to device.", e);
				throw e;
			}
			
			break;
		case EYE_DIAGRAM:
			try {
				Constants.LOGGER.fine("EYE DIAG CONTROL INSTANCE OF :: "+control.getClass().getName());
				Constants.LOGGER.fine("Device family = "+control.getDeviceProxy().getKey().getDeviceFamily());
				// The family decides which eye form class the control is cast to: Sirius, then the
				// Draco and Capella group, then every other family. A control of another type
				// throws ClassCastException, which the catch below logs.
				switch (control.getDeviceProxy().getKey().getDeviceFamily()) {
				case SiriusDeviceFamily:
					PecSiriusSerDesEyePatternControl siriusSerDesForm = (PecSiriusSerDesEyePatternControl) control;
					// Nothing is saved until a waveform has been drawn; the user gets an error
					// instead.
					if (!siriusSerDesForm.isWaveDrawn()) {
						PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "There is no waveform available to save.");
						return;
					}
					data = siriusSerDesForm.dumpData();
					if (devWriter.openDevice(control.getDeviceProxy().getDevice(), data) == PdeDeviceAccessStatus.SUCESS) {
						devWriter.closeDevice();
					}
					break;
				case DracoDeviceFamily:
				case Draco2DeviceFamily:
				case CapellaDeviceFamily:
				case Capella2DeviceFamily:
					PecScoutSerdesEyeForm scoutSerDesForm = (PecScoutSerdesEyeForm) control;
					if (!scoutSerDesForm.isWaveDrawn()) {
						PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "There is no waveform available to save.");
						return;
					}
					data = scoutSerDesForm.dumpData();
					if (devWriter.openDevice(control.getDeviceProxy().getDevice(), data) == PdeDeviceAccessStatus.SUCESS) {
						devWriter.closeDevice();
					}
					break;
				default:
					PecSerDesEyePatternControl serDesForm = (PecSerDesEyePatternControl) control;
					if (!serDesForm.isWaveDrawn()) {
						PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "There is no waveform available to save.");
						return;
					}
					data = serDesForm.dumpData();
					if (devWriter.openDevice(control.getDeviceProxy().getDevice(), data) == PdeDeviceAccessStatus.SUCESS) {
						devWriter.closeDevice();
					}
					break;
				}			
			} catch (Exception e) {
				Constants.LOGGER.log(Level.WARNING, "Error writting to device.", e);
			}
			
			break;
		// The probe settings form saves its own file. The writer from getDeviceWriter is null for
		// this type and is not used.
		case CFG_PROBE_MODE:
			PecProbeModeSettings probeModeControl = (PecProbeModeSettings) control;
			
			probeModeControl.SaveProbeConfig(fileName);
			
			break;
		// BIN and any access type not matched above share this branch. status starts as INVALID,
		// so it reports failure unless a writer call returns SUCESS.
		case BIN:
		default:

			ArrayList<PdeDevRegister> regList = control.getRegWalkerList();
			byte[] header = null;
			PdeDeviceAccessStatus status = PdeDeviceAccessStatus.INVALID;
			
			switch (family){
			case AltairDeviceFamily:
			case AltairXLDeviceFamily:	
			case DenebDeviceFamily:
			case SlcBridgeDeviceFamily:
			case SiriusDeviceFamily:
				// The header is taken before saving. If saveRegisterList fails, nothing is
				// written.
				PecVarAddrEepromEditor eepromControl = (PecVarAddrEepromEditor)control;
				header = eepromControl.getHeader();
				if(eepromControl.saveRegisterList()){
					
					// The register list is fetched again after a successful save, so the writer
					// receives the list as it stands after saving.
					regList= control.getRegWalkerList();		
					if (control.getDeviceProxy().getKey() == null){
						return;
					}
					status = devWriter.openDevice(control.getDeviceProxy().getKey().getDeviceFamily(),regList, header, control.getDeviceProxy().getNTPort());
				}else{
					//cannot save eeprom data
					return;
				}	
				break;
			case CygnusDeviceFamily:
			case DracoDeviceFamily:
			case MiraDeviceFamily:
			case Draco2DeviceFamily:
			case CapellaDeviceFamily:
			case Capella2DeviceFamily:
				PecVarAddrEepromEditor cyEepromControl = (PecVarAddrEepromEditor)control;
				header = cyEepromControl.getHeader();
				if(cyEepromControl.saveRegisterList()){
					
					regList= control.getRegWalkerList();		
					if (control.getDeviceProxy().getKey() == null){
						return;
					}
					// The list is passed to the writer in this order: header, register list, NT
					// port, NT P2P flag, and then a CRC as a fifth element only for Draco2,
					// Capella and Capella2.
					ArrayList<Object> list = new ArrayList<Object>();
					list.add(header);
					list.add(regList);
					list.add(Integer.valueOf(control.getDeviceProxy().getNTPort()));
					list.add(Boolean.valueOf(control.getDeviceProxy().isNTP2PEnabled()));
					//Add CRC to device object
					if (family == PdeDeviceFamily.Draco2DeviceFamily ||
						family == PdeDeviceFamily.CapellaDeviceFamily ||
						family == PdeDeviceFamily.Capella2DeviceFamily) {
						list.add(Long.valueOf(cyEepromControl.getCrcValue()));
					}
					
					status = devWriter.openDevice(control.getDeviceProxy().getDevice(),list);
				}else{
					//cannot save eeprom data
					return;
				}	
				break;
			case AtlasDeviceFamily:
			case Atlas2DeviceFamily:
			case Atlas2LLCDeviceFamily:
				// The memory image comes from an SBR editor or a hex view. For any other control
				// type, memImage stays null and is still placed in the list.
				PdeSbrRegisterWalker regWalker = (PdeSbrRegisterWalker)control.getRegWalker();
				byte[] memImage = null;
				
				if(control instanceof PecSbrEditor){
					PecSbrEditor sbrControl = (PecSbrEditor)control;
					if(sbrControl.saveRegisterList()){
						memImage = regWalker.getSbr().getMemImage();
						
					}else{
						return;
					}
				} else if (control instanceof PecAtlasSbrHexView)
				{
					PecAtlasSbrHexView hexView = (PecAtlasSbrHexView)control;
					try
					{
						if(hexView.saveRegisterList()){
							memImage = hexView.getMemImage();
							
						}else{
							return;
						}
					}
					catch (Throwable t)
					{
						// A throwable from the hex view is printed rather than propagated.
						// memImage stays null and the write continues.
						t.printStackTrace();
					}
					
				}
				
				if (control.getDeviceProxy().getKey() == null){
					return;
				}
				
				ArrayList<Object> list = new ArrayList<Object>();
				list.add(memImage);
				status = devWriter.openDevice(control.getDeviceProxy().getDevice(),list);
				break;
			default:
				PecDeviceEditorForm e2form = (PecDeviceEditorForm)control;
				// For these families, saveRegisterList itself returns the list to write.
				regList = e2form.saveRegisterList();
				
				if (control.getDeviceProxy().getDevice() == null){
					return;
				}
				status = devWriter.openDevice(control.getDeviceProxy().getDevice(),regList, null);
				break;
			
			}
			
			// A failed write reports a user-facing error rather than throwing, so callers see no
			// exception for this case.
			if(status == PdeDeviceAccessStatus.SUCESS){
				devWriter.closeDevice();
			}else{
				PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "Write error!!","Error in writing bin image to file/device. \nPlease ensure file/device is writable and not in use.");
			}
		}
	}
	
	/**
	 * Drops the key from all three maps. A null key is ignored, and an unknown key leaves the maps
	 * unchanged.
	 */
	public void notifyDocumentClose(String formKey){
		
		if(formKey != null){
			this.deviceOperationControlMap.remove(formKey);
			this.deviceOperationDocumentMap.remove(formKey);
			this.deviceOperationTypeMap.remove(formKey);
		}
	}
	
	/**
	 * Closes the selected document only if its form's formClosingAction returns true; otherwise
	 * nothing is removed and false is returned. The content id is treated as the form key, and the
	 * result is whether the content manager removed the content.
	 */
	public boolean closeActiveDocument(){
		boolean returnFlag = false;
		Content content = contentMgr.getSelectedContent();
		if(content != null){
			String formKey = content.getId();
			PecUserFormControl control = (PecUserFormControl)content.getComponent();
			boolean status = control.formClosingAction();
			
			if(status){
				getMgr().notifyDocumentClose(formKey);
				returnFlag = contentMgr.removeContent(content);
			}
		}
		return returnFlag;
	}
	
	public void setDeviceSelectorOffline(PecDeviceSelector deviceSelectorOffline) {
		this.deviceSelectorOffline = deviceSelectorOffline;
	}

	public PecDeviceSelector getDeviceSelectorOffline() {
		return deviceSelectorOffline;
	}

	/**
	 * Clears the toolbar and rebuilds the port filter buttons in one ButtonGroup, starting with an
	 * "All Ports" button numbered -1 and selected by default. The EepromEditor operation lists all
	 * non-hidden device ports; every other operation lists the proxy's active ports, with the PCI
	 * configuration operation using the PCI-specific lists.
	 */
	@SuppressWarnings("unchecked")
	public void updatePortSelectToolBar(final PecUserFormControl control, JToolBar toolBar, final DeviceOperations operation){
		
		
		
		toolBar.removeAll();
		
		final ButtonGroup portBtnGroup = new ButtonGroup();
		
		PecPortRadioButton allPortsBtn = new PecPortRadioButton(-1," All Ports ");
		portBtnGroup.add(allPortsBtn);
		allPortsBtn.setSelected(true);
		allPortsBtn.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		allPortsBtn.setFont(UIConstants.SMALL_BUTTON_FONT);
		
		allPortsBtn.addActionListener  (new ActionListener() {
               public void actionPerformed(ActionEvent e){
            	   control.filterByPort("All Ports");
               	}
		});
		
		toolBar.add(allPortsBtn);
		
		boolean activateFull = false;
		
		if (operation == DeviceOperations.EepromEditor){
			activateFull = true;
		}
		
		if (activateFull){
			Collection<PdeDevPort> ports = control.getDeviceProxy().getPorts();
			PdeDevPort portsArr[] = ports.toArray(new PdeDevPort[0]);
			Arrays.sort(portsArr,new Comparator<PdeDevPort>(){
				public int compare(PdeDevPort o1, PdeDevPort o2){
					// Only the low 12 bits decide the order. For example, 0x1003 and 0x0002
					// compare as 3 and 2. Both values stay within 0 to 4095, so the subtraction
					// cannot overflow.
					int n1 = o1.getNumber()&0xFFF;
					int n2 = o2.getNumber()&0xFFF;
					return n1-n2;
				}
			});
			
			for(PdeDevPort currentPort : portsArr){
				
				if(!currentPort.isHidden()){
				  
				  String buttonName=" ";
				  int port = currentPort.getNumber();
				  
				  // With NT P2P enabled, every port keeps its own name. Otherwise, when NT is
				  // enabled, the NT virtual port's own entry is skipped. The NT port's button is
				  // labelled "(NT-Virtual)" and carries the virtual port number, so selecting it
				  // filters on the virtual port.
				  if (control.getDeviceProxy().isNTP2PEnabled()){
					 buttonName = " "+currentPort.getName()+" ";	
				  }else{
					  if(control.getDeviceProxy().isNTEnabled() && port == control.getDeviceProxy().getDevice().getNTVirtualPort()){
						 continue;
					  }
					  else{
						if(currentPort.getNumber() == control.getDeviceProxy().getNTPort()){
							buttonName = " "+currentPort.getName()+"(NT-Virtual)";
							port = control.getDeviceProxy().getDevice().getNTVirtualPort();
						}else{
							buttonName = " "+currentPort.getName()+" ";			
						}
					 }
				  }
				  
				  final PecPortRadioButton portButton = new PecPortRadioButton(port,buttonName);
				  portBtnGroup.add(portButton);
				  // The button name stores the port number as text; the listener parses it back to
				  // look up the port name.
				  portButton.setName(""+port);
					
				  portButton.setBorder(BorderFactory.createRaisedBevelBorder());
				  portButton.setFont(UIConstants.SMALL_BUTTON_FONT);
				  
				  portButton.addActionListener (new ActionListener() {
	                    public void actionPerformed(ActionEvent e)
	                    {
	                    	PecPortRadioButton portButton = (PecPortRadioButton)e.getSource();
	                    	// The user is asked for an NT port only when the clicked button is the
	                    	// virtual port, no NT port is set yet (-1), and the family is declared
	                    	// before Cygnus in the enum. This depends on the declaration order of
	                    	// PdeDeviceFamily.
	                    	if( Integer.parseInt(portButton.getName()) == control.getDeviceProxy().getDevice().getNTVirtualPort() &&
	                    		control.getDeviceProxy().getNTPort() == -1 && control.getDeviceProxy().getKey().getDeviceFamily().ordinal() < PdeDeviceFamily.CygnusDeviceFamily.ordinal()){
	                    	
		                    	String port = JOptionPane.showInputDialog(PecFormManager.getMgr().getMainApplicationForm(),"Enter the port want to set as the NT Virtual port","",JOptionPane.QUESTION_MESSAGE);
		                    	if(port != null)
		                    	{
		                    		port = port.trim();
			                    	// Blank input is rejected with an error. A cancelled dialog
			                    	// gives null, which skips setting the port, and the filter
			                    	// still runs below.
			                    	if(port.equals("")){
			                    		PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "Invalid port number! Your NT port has not been set properly.");
			                    		return;
			                    	}
			                    
			                    	int intPort = Integer.parseInt(port);
			                    	
			                    	if(control.getDeviceProxy().getKey().getDeviceFamily() == PdeDeviceFamily.DenebDeviceFamily){
			                    		// For Deneb, input above 3 is rejected before the NT port
			                    		// is set.
			                    		if(intPort >3){
			                    			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "Only ports numbers 0,1,2 & 3 can be set as the NT port for this device." +
			                    					"Please enter a valid port number.");
			                    			return;
			                    		}
			                    	}
			                    	control.getDeviceProxy().setNTPort(intPort);
		                    		// The form is refreshed after the NT port changes;
		                    		// variable-address EEPROM editors use their refreshForm(true)
		                    		// form.
		                    		if (control instanceof PecVarAddrEepromEditor)
		                    			((PecVarAddrEepromEditor)control).refreshForm(true);
		                    		else
		                    			control.refreshForm();
		                    	}
	                    	}
	                    	
	                    	String filterPortName = portButton.getName();
	                    	int filterPortNum = Integer.parseInt(filterPortName);
	                    	filterPortName = control.getDeviceProxy().getPortName(filterPortNum);
	                        control.filterByPort(filterPortName);
	                 }
	             });
				
				toolBar.add(portButton); 
				}
			}
			
			//Extra button for the special ports of these Mira devices
			if (control.getDeviceProxy().getKey().getDeviceFamily() == PdeDeviceFamily.MiraDeviceFamily){
				 PdeDeviceKey key = control.getDeviceProxy().getKey();
				 if (key.getPciDeviceId() == 0x3380 || 
					 key.getPciDeviceId() == 0x3381 || 
					 key.getPciDeviceId() == 0x3382 ||
					 key.getPciDeviceId() == 0x2380){
					 				 				 
					 String buttonName=" Special Ports ";
					 int port = 0xFF;
					 
					 final PecPortRadioButton portButton = new PecPortRadioButton(port,buttonName);
					 
					 portBtnGroup.add(portButton);
					 portButton.setName(""+port);
						
					 portButton.setBorder(BorderFactory.createRaisedBevelBorder());
					 portButton.setFont(UIConstants.SMALL_BUTTON_FONT);
							
					 portButton.addActionListener (new ActionListener() {
					
						 	public void actionPerformed(ActionEvent e)
							{	
								String filterPortName = "Special Ports";
								control.filterByPort(filterPortName);
							}
					});
					 
							toolBar.add(portButton); 
				 }
			}
		}else{
			
			ArrayList<String> portNameList;
			ArrayList<Integer> portNumList = null;
			
			if(operation == DeviceOperations.RegistersPciConfiguration){
				portNameList = control.getDeviceProxy().getActivePortNamesPci();
				portNumList = control.getDeviceProxy().getActivePortNumbersPci();
			}else
			{
				portNameList = control.getDeviceProxy().getActivePortNames();
				portNumList = control.getDeviceProxy().getActivePortNumbers();
			}
			
			List<PecPortRadioButton> buttonList = new ArrayList<PecPortRadioButton>();
			
			for(int index=0;index<portNameList.size();index++){
				
				// For memory-mapped registers, a port whose name contains "DMA" is dropped unless
				// the device id is 0x1009 or the PCI function equals the DMA entry's ordinal. All
				// other port names are kept.
				if(operation == DeviceOperations.RegistersMemoryMapped){
					//Skip DMA ports unless the device or function allows them
					if (!((control.getDeviceProxy().getKey().getPciDeviceId() == 0x1009) || 
							(control.getDeviceProxy().getKey().getPciFunction() == PdeCommons.PLX_FUNCTIONS.DMA.ordinal() ||
                    		 !portNameList.get(index).contains("DMA")	)))
							continue;
				}
			
				  String buttonName="";
				  int port = portNumList.get(index).intValue();
					
				  buttonName = " "+portNameList.get(index)+" ";
				  PecPortRadioButton portButton = new PecPortRadioButton(port,buttonName);
				  
				  portBtnGroup.add(portButton);
				  portButton.setName(""+port);

				  portButton.setBorder(BorderFactory.createRaisedBevelBorder());
				  portButton.setFont(UIConstants.SMALL_BUTTON_FONT);
				  
				  portButton.addActionListener (new ActionListener() {

	                    public void actionPerformed(ActionEvent e)
	                    {
	                    	PecPortRadioButton portButton = (PecPortRadioButton)e.getSource();
	                    	String filterPortName = portButton.getName();
	                    	int filterPortNum = Integer.parseInt(filterPortName);
	                    	filterPortName = control.getDeviceProxy().getPortName(filterPortNum);
	                    	
	                    	// For Atlas families showing PCI configuration with an MPT-type NT
	                    	// port and exactly one active port, the button number is mapped to an
	                    	// MPT name. Atlas2 maps 240 to 247 onto MPT0 to MPT7, Atlas2LLC maps
	                    	// 240 to 243 onto MPT0 to MPT3, and Atlas maps 247 to 250 onto MPT0 to
	                    	// MPT3; for example, Atlas button "249" filters by "MPT2". Unmatched
	                    	// numbers keep the name from the proxy.
	                    	if ((control.getDeviceProxy().getKey().getDeviceFamily() == PdeDeviceFamily.AtlasDeviceFamily  || 
	                    		 control.getDeviceProxy().getKey().getDeviceFamily() == PdeDeviceFamily.Atlas2DeviceFamily ||
	                    		 control.getDeviceProxy().getKey().getDeviceFamily() == PdeDeviceFamily.Atlas2LLCDeviceFamily) 
	                    		 && operation == DeviceOperations.RegistersPciConfiguration &&							
								  control.getDeviceProxy().getKey().getNTPortType().name().contains("PORT_MPT") && portNameList.size() == 1){

								String buttonPressed = portButton.getName();
								if (control.getDeviceProxy().getKey().getDeviceFamily() == PdeDeviceFamily.Atlas2DeviceFamily)
									switch (buttonPressed)
									{
										case "240":
											filterPortName = "MPT0";
											break;
										case "241":
											filterPortName = "MPT1";
											break;
										case "242":
											filterPortName = "MPT2";
											break;
										case "243":
											filterPortName = "MPT3";
											break;
										case "244":
											filterPortName = "MPT4";
											break;
										case "245":
											filterPortName = "MPT5";
											break;
										case "246":
											filterPortName = "MPT6";
											break;
										case "247":
											filterPortName = "MPT7";
											break;
										default:
											break;
									}
								else if (control.getDeviceProxy().getKey().getDeviceFamily() == PdeDeviceFamily.Atlas2LLCDeviceFamily)
										switch (buttonPressed)
										{
											case "240":
												filterPortName = "MPT0";
												break;
											case "241":
												filterPortName = "MPT1";
												break;
											case "242":
												filterPortName = "MPT2";
												break;
											case "243":
												filterPortName = "MPT3";
												break;
											default:
												break;
										}
								else
										switch(buttonPressed){
											case "247":
												filterPortName = "MPT0";
											break;
											case "248":
												filterPortName = "MPT1";
											break;
											case "249":
												filterPortName = "MPT2";
											break;
											case "250":
												filterPortName = "MPT3";
											break;
											default:
											break;
										}
	                    	}else if ((control.getDeviceProxy().getKey().getDeviceFamily() == PdeDeviceFamily.AtlasDeviceFamily  || 
	                    		 control.getDeviceProxy().getKey().getDeviceFamily() == PdeDeviceFamily.Atlas2DeviceFamily ||
	                    		 control.getDeviceProxy().getKey().getDeviceFamily() == PdeDeviceFamily.Atlas2LLCDeviceFamily) 
	                    		 && operation == DeviceOperations.RegistersMemoryMapped &&							
								  control.getDeviceProxy().getKey().getNTPortType().name().contains("PORT_MPT") && portNameList.size() == 1){
	                    			// For memory-mapped registers under the same Atlas and MPT
	                    			// conditions, every button filters by "MPT0".
	                    			filterPortName = "MPT0";
	                    	}else if (control.getDeviceProxy().getKey().getDeviceFamily().ordinal() >= PdeDeviceFamily.GenericDeviceFamily.ordinal()) {
	                    			filterPortName = "All Ports";
	                    	}
	                    	
	                        control.filterByPort(filterPortName);
	                 }
	             });
				  
				 buttonList.add(portButton);
			}
			
			// Buttons are sorted by their numeric name and added in that order. For example, ports
			// 10, 2 and 5 appear as 2, 5, 10, not in string order.
			Collections.sort(buttonList, new Comparator<JRadioButton>(){
				public int compare(JRadioButton o1, JRadioButton o2){
					return (Integer.parseInt(o1.getName())-Integer.parseInt(o2.getName()));
				}
			});
			
			for(PecPortRadioButton button : buttonList){
				
				toolBar.add(button);
			}  	
			
			
		}
	}
	
	
	public void findDescription(String searchKey) throws PecFindException{
		// Searches the selected form's grid by description; the form's PecFindException passes
		// straight to the caller.
		getCurrentControl().selectRegisterInGrid(searchKey);
	}
	
	public void findEepromAddress(String searchKey) throws Exception{
		
		PecUserFormControl deviceForm = getCurrentControl();
		int address;
		
		try{
			// The text is read as hexadecimal, so "1a" selects address 26. Values above
			// 0x7FFFFFFF, such as "80000000", fail to parse as int and throw, while
			// findMemoryMappedAddress parses them as long.
			address = Integer.parseInt(searchKey, 16); 
		}catch(NumberFormatException nfe){
			throw new Exception("Could not find the Memory Mapped Address. Input string not in the correct format.");
		}
		
		deviceForm.selectRegisterInGrid(address, -1L)	;
	}
	
	public void findMemoryMappedAddress(String searchKey) throws Exception{
		
		PecUserFormControl deviceForm = getCurrentControl();
		long address;
		
		try{
			// Parsing as a long accepts 64-bit hexadecimal addresses. Both find methods pass -1L
			// as the second argument of selectRegisterInGrid.
			address = Long.parseLong(searchKey, 16); 
		}catch(NumberFormatException nfe){
			throw new Exception("Could not find the Memory Mapped Address. Input string not in the correct format.");
		}
		
		deviceForm.selectRegisterInGrid(address, -1L)	;
	}

	public PdeDeviceKey[] getRemoteDeviceList(){
		// The device explorer holds the remote device list; this manager keeps no copy of it.
		return this.deviceExplorer.getDeviceKeyList();
	}
	
	public void setRemoteDeviceList(PdeDeviceKey value[]){
		// A failure while setting the list is logged as a warning and not passed to the caller.
		try {
			this.deviceExplorer.setDeviceKeyList(value);
		} catch (Exception e) {
			Constants.LOGGER.log(Level.WARNING, "Error setting remote device list.",e);
		}
	}	

	public PecDeviceExplorer getDeviceExplorer(){
		return this.deviceExplorer;
	}
	
	public PecProgressForm getStatusBar(){
		return this.statusBar;
	}
	
	public String getDbFileName(){
		return this.dbFileName;
	}
	
	//Returns true for the EEPROM operations that need a sync check.
   public boolean checkIfSyncNeeded(DeviceOperations op) {

		// The hex dump and both diff operations count along with the configuration and editor
		// operations. Every other operation, including SbrEditor and FlashEditor, gives false.
		boolean toCheckIfSyncNeeded = false;       

        switch (op) 
        {
            case EepromConfiguration:
            case EepromEditor:
            case EepromHexDump:
            case EepromDiff:
            case EepromDiffOffline:
                 toCheckIfSyncNeeded = true;
                 break;
             default:
                 toCheckIfSyncNeeded = false;
                 break;
          }
        return toCheckIfSyncNeeded;
	}       
}
