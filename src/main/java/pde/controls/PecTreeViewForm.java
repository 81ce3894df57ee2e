/*
 * Draws the PCI topology reported by the remote device manager as a tree of host root, buses and
 * devices inside a scrollable panel, and lets the user hover over a device for register details or
 * right-click it to open register forms. buildData reads each remote device key and builds Node,
 * Bus and DeviceNode objects linked by parent and child arrays, reading configuration registers to
 * find bridges' secondary buses and to fill hover rows. constructTree groups the nodes
 * breadth-first into per-level queues in treeQ. drawNodes computes pixel positions and adds one
 * JLabel for the root and each device, and paintNodes, called from the panel's paintComponent,
 * draws bus bars and connector lines from those positions. Building and drawing run on the Swing
 * event thread through doDraw, and refreshForm clears the shared maps, queue and labels before
 * rebuilding.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;

import pde.Constants;
import pde.UIConstants;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeBarProperties;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeDeviceProxy;
import pde.device.lib.PdeDeviceUtil;
import pde.device.lib.PdePciCapability;
import pde.device.lib.PdePortInfo;
import pde.manager.DeviceOperations;
import pde.manager.PdeMgrFactory;
import pde.remote.lib.PdeRemDefines;
import pde.utilities.PdeCommons;
import pde.utilities.PdeIllegalDeviceKeySettingException;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeNameValuePair;
import pde.utilities.PdeRegisterAccessException;

/**
 * All tree state lives in instance fields (root, treeQ, the two maps, formWidth and formHeight).
 * The build, layout and paint steps read these in turn, so they must run in the order doDraw uses.
 */
public class PecTreeViewForm extends PecUserFormControl {

	private static final long serialVersionUID = 2371332792665805043L;

	/**
	 * Puts the legend above the scroll pane, whose view is treePanel, and creates the two label
	 * maps before doDraw. The draw itself is deferred to the event thread, so the form stays empty
	 * until that queued task runs.
	 */
	public PecTreeViewForm() {	
		initComponents();
		addActionListeners();

		legendPanel.setLayout(new BoxLayout(legendPanel, BoxLayout.LINE_AXIS));
		legendPanel.add(Box.createRigidArea(new Dimension(5, 0)));
		legendPanel.add(legendLabel);		
		legendPanel.add(Box.createRigidArea(new Dimension(5, 0)));
		legendPanel.add(nonPlxLabel);
		legendPanel.add(Box.createRigidArea(new Dimension(10, 0)));
		legendPanel.add(plxLabel);
		this.setLayout(new BorderLayout());
		this.add(legendPanel, BorderLayout.NORTH);
		scrollPane.setViewportView(treePanel);		
		this.add(scrollPane, BorderLayout.CENTER);
		
		deviceNodeMap= new TreeMap<String, DeviceNode>();
		deviceLabelMap = new TreeMap<String, JLabel>();							

		doDraw();		
	}	

	private void addActionListeners() {
		// Showing or resizing the panel scrolls it so the root node is centred in the visible
		// area; a move only repaints the visible part.
		treePanel.addComponentListener(new ComponentListener() {
			@Override
			public void componentShown(ComponentEvent e) {
				treePanel.repaint();
				centerRootNode();
				revalidate();
			}
			@Override
			public void componentResized(ComponentEvent e) {										
				centerRootNode();					
				revalidate();
			}
			@Override
			public void componentMoved(ComponentEvent e) {
				treePanel.repaint(treePanel.getVisibleRect());
				revalidate();
			}
			@Override
			public void componentHidden(ComponentEvent e) {								
			}			
		});
		
		// Each of the three menu actions works on currentDeviceNode, which showPopupMenu sets when
		// the context menu opens, and does nothing if it is null.
		configMenuItem.addActionListener(new ActionListener() {			
			@Override
			public void actionPerformed(ActionEvent e) {
				if(currentDeviceNode == null) {
					return;
				}
				PdeDeviceKey deviceKey = currentDeviceNode.getDeviceKey();
 				selectDevice(deviceKey);
 				PecRemoteDeviceList remoteDeviceList = PecFormManager.getMgr().getDeviceExplorer().getRemoteDeviceList();
 				// openForm gets the key that the device list reports as selected after
 				// selectDevice, not the node's own key.
 				deviceKey = remoteDeviceList.getSelectedDeviceKey(); 				  				
 				openForm(DeviceOperations.RegistersPciConfiguration, deviceKey);
 			}
		});

		mMapMenuItem.addActionListener(new ActionListener() {							
			@Override
			public void actionPerformed(ActionEvent e) {
				if(currentDeviceNode == null) {
					return;
				}
				PdeDeviceKey deviceKey = currentDeviceNode.getDeviceKey();
 				selectDevice(deviceKey);
 				PecRemoteDeviceList remoteDeviceList = PecFormManager.getMgr().getDeviceExplorer().getRemoteDeviceList();
 				deviceKey = remoteDeviceList.getSelectedDeviceKey(); 				  				
 				openForm(DeviceOperations.RegistersMemoryMapped, deviceKey);				
 			}								
		});
		
		// Same flow as the two actions above, but opens the AHB memory-mapped interface form.
		ahbMemoryMappedInterfaceMenuItem.addActionListener(new ActionListener() {							
			@Override
			public void actionPerformed(ActionEvent e) {
				if(currentDeviceNode == null) {
					return;
				}
				PdeDeviceKey deviceKey = currentDeviceNode.getDeviceKey();
 				selectDevice(deviceKey);
 				PecRemoteDeviceList remoteDeviceList = PecFormManager.getMgr().getDeviceExplorer().getRemoteDeviceList();
 				deviceKey = remoteDeviceList.getSelectedDeviceKey(); 				  				
 				openForm(DeviceOperations.AHBMemoryMappedInterface, deviceKey);				
 			}								
		});
	}

	/**
	 * The two legend colours equal LemonChiffon and LightSkyBlue, which drawNodes uses for device
	 * labels, so the legend matches the tree.
	 */
	private void initComponents() {					
		legendLabel.setFont(defaultFont);
		nonPlxLabel.setFont(defaultFont);
		plxLabel.setFont(defaultFont);		
		legendPanel.setBackground(UIConstants.WHITE);
		nonPlxLabel.setOpaque(true);
		nonPlxLabel.setBackground(new Color(255, 250, 205));	//Lemon chiffon
		plxLabel.setOpaque(true);
		plxLabel.setBackground(new Color(135, 206, 250)); 	//Light sky blue
		treePanel.setBackground(UIConstants.WHITE);		
		scrollPane.setBackground(UIConstants.WHITE);
		treePanel.setOpaque(true);										
		scrollPane.setBorder(BorderFactory.createEmptyBorder());

		contextMenu.add(configMenuItem);
		contextMenu.add(mMapMenuItem);
		contextMenu.add(ahbMemoryMappedInterfaceMenuItem);
	}

	/**
	 * Set by refreshForm and never cleared in this class, so every draw after the first refresh
	 * paints immediately instead of revalidating.
	 */
	private boolean refresh = false;
	@Override
	public void refreshForm() {
		// Everything is cleared on the event thread before rebuilding. Entries left in treeQ would
		// be drawn as extra levels, and old labels would stay on the panel.
		SwingUtilities.invokeLater(new Runnable() {			
			@Override
			public void run() {
				refresh = true;
				deviceNodeMap.clear();
				deviceLabelMap.clear();
				treeQ.clear();			
				treePanel.removeAll();				
				treePanel.getGraphics().clearRect(0, 0, treePanel.getWidth(), treePanel.getHeight());
				// doDraw posts its own task, so the rebuild runs after this one ends and the
				// repaint below only shows the cleared panel.
				doDraw();
				treePanel.repaint();
			}						
		});
	}

	/**
	 * Rebuilds the node graph and, when buildData has produced a root, lays it out and adds
	 * labels. A RemoteException gets a message for the user, while any other failure is only
	 * logged and the drawing stops where it failed.
	 */
	public void doDraw() {
		SwingUtilities.invokeLater(new Runnable() {			
			@Override
			public void run() {
				try {
					buildData();

					if(root != null) {
						constructTree();					
						drawNodes();					
					}
				}catch (RemoteException re) {
					PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE Error",
							"<html>Unable to connect to the remote server. <br>Please try restarting the application to fix the issue.</html>", re);
				}				
				catch (Exception ex) {
					PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, ex);
				}	
			}	
		});			
	}

	/**
	 * Reads all remote device keys, sorts them by PCI bus and links them into a graph under root.
	 * Primary buses seen at top level hang from root, each bridge device points to its secondary
	 * bus, and a final pass fills each bus with the devices on it. With no keys it returns before
	 * assigning root, so on a first draw nothing is drawn.
	 */
	private void buildData() throws DeviceProxyException, PdeIllegalDeviceKeySettingException, RemoteException{
		TreeMap<Integer, Bus> busMap = new TreeMap<Integer, Bus>();
		TreeMap<String, DeviceNode> deviceMap = new TreeMap<String, DeviceNode>();
		int port;

		PdeDeviceKey[] devices = PdeMgrFactory.getInstance().getDeviceManager().getRemoteDeviceKeys();
		if (devices.length == 0) {
			Constants.LOGGER.info("Returning from buildData(), because devices.length == 0 .........");
			return;
		}
		// Arrays.asList is backed by devices, so the sort reorders that array in place. Ascending
		// bus order lets a bridge's secondary bus enter busMap before the devices on that bus,
		// when the secondary bus has the higher number.
		List<PdeDeviceKey> deviceList= Arrays.asList(devices); 
		// Sorting the device list based on PCI Bus Number
		Collections.sort(deviceList, pciBusComparator);
		root = new Node("Host / PCI", NodeType.Root);
		root.setLevel(0);
		root.setParent(null);

		for(int i = 0; i < deviceList.size(); i++) {
			PdeDeviceKey key = deviceList.get(i);
			// Skipping any Vitual Device State.
			if(key.getApiMode() != PdeRemDefines.PDE_API_TYPE.PCI) {
				continue;
			}
			PdeDeviceProxy proxy = PdeMgrFactory.getInstance().getDeviceManager().getDevice(key, PdeDevice.PdeDeviceAccessMode.REMOTE);
			// For devices where IsSupportedPlxDevice returns true (called flagged devices below),
			// the memory-mapped register at offset 0 is read first. A -1 result or a register
			// access error drops the device from the tree.
			boolean isPlxDevice = PdeDeviceUtil.IsSupportedPlxDevice(key, false);
			try {
				if(isPlxDevice) {
					if(proxy.readMmapRegisterDirect(0) == -1) {
						continue;
					}
				}
			} catch (PdeRegisterAccessException e) {
				Constants.LOGGER.log(Level.SEVERE, "Error reading 0x0000000", e);
				continue;
			}
			// Port info is keyed by port number; getPortFromKey uses it to map a bus, slot and
			// function to a port.
			TreeMap<Integer, PdePortInfo> portInfoMap= proxy.getPortInfoMap();

			/*
			 * PLX devices with a function above 0 get no node of their own here
			 */
			if((!isPlxDevice) || (key.getPciFunction() <= 0)) {
				// A Bus is created for every key but kept only when its bus number is new;
				// otherwise it is replaced by the stored one further down.
				Bus primaryBus = new Bus("Bus "+ Integer.toHexString(key.getPciBus()),
						NodeType.Bus, key.getPciBus());	
				DeviceNode deviceN = new DeviceNode(String.format("%04X", key.getPciDeviceId()) + "-" + 
						String.format("%04X", key.getPciVendorId()), NodeType.Device);

				// The first bus-0 key replaces root's children with bus 0, the same Bus that is
				// stored in busMap below.
				if(key.getPciBus() == 0 && !busMap.containsKey(0)) {
					root.setNextPointers(new Node[1]);	
					root.getNextPointers()[0] = primaryBus;
					primaryBus.setParent(root);
					primaryBus.setLevel(root.getLevel() + 1);
				}										
				// A new non-zero bus is appended to root's children by copying the array one
				// element longer, so root lists top-level buses after bus 0 in ascending order. A
				// bus already in busMap, such as one registered earlier as a bridge's secondary
				// bus, is reused and not attached to root.
				if(!busMap.containsKey(key.getPciBus())) {	
					if(key.getPciBus() != 0) {
						Node[] nextPointers = root.getNextPointers();
						Node[] newNextPointers = new Node[nextPointers.length + 1];
						for(int i1 = 0; i1 < nextPointers.length; i1++) {
							newNextPointers[i1] = nextPointers[i1];
						}
						primaryBus.setParent(root);
						primaryBus.setLevel(root.getLevel() + 1);
						newNextPointers[newNextPointers.length - 1] = primaryBus;																			
						root.setNextPointers(newNextPointers);							
					}
					busMap.put(key.getPciBus(), primaryBus);

				}else {
					primaryBus = busMap.get(key.getPciBus());
				}
				// Port is 0 when no port info entry matches the key.
				port = getPortFromKey(key, portInfoMap);

				PdePortInfo portInfo = null;
				// Only flagged devices look up a PdePortInfo. For other devices portInfo stays
				// null and getHoverInfo skips its port rows.
				if(isPlxDevice) {
					portInfo = portInfoMap.get(port);
				}

				deviceN.setDeviceId(key.getPciDeviceId());
				deviceN.setRevision(key.getPciRevision());
				deviceN.setVendorId(key.getPciVendorId());
				deviceN.setPrimaryBus(key.getPciBus());
				// The parent is the bus stored under this key's bus number, which is primaryBus at
				// this point.
				deviceN.setParent(busMap.get(deviceN.getPrimaryBus()));
				deviceN.setFunction(key.getPciFunction());
				deviceN.setSlot(port);
				deviceN.setLevel(primaryBus.getLevel() + 1);
				deviceN.setIsPlxDevice(isPlxDevice);
				// uniqueId is the key's full user name. It later names the device label and is the
				// key in deviceNodeMap and deviceLabelMap.
				deviceN.setUniqueId(key.getFullUserName());
				deviceN.setDeviceKey(key);
				deviceN.setHoverInfo(getHoverInfo(deviceN, port, key.getDeviceHandle(), proxy, portInfo, isPlxDevice, key));
				// A result of -1 means no secondary bus. Otherwise the device gets exactly one
				// child, its secondary bus. A secondary bus created here takes this device as
				// parent and sits one level below it.
				int tmpSecondaryBus = determineSeconaryBus(port, key.getDeviceHandle(), key.getPciBus(), key.getDeviceFamily(), proxy, isPlxDevice);
				if(tmpSecondaryBus != -1) {
					Bus secondaryBus;
					if(!busMap.containsKey(tmpSecondaryBus)) {
						secondaryBus = new Bus("Bus "+ Integer.toHexString(tmpSecondaryBus),
								NodeType.Bus,
								tmpSecondaryBus);
						secondaryBus.setParent(deviceN);
						secondaryBus.setLevel(deviceN.getLevel() + 1);
						busMap.put(tmpSecondaryBus, secondaryBus);
					}else {
						secondaryBus = busMap.get(tmpSecondaryBus);
					}
					deviceN.setSecondaryBus(tmpSecondaryBus);								
					deviceN.setNextPointers(new Node[1]);
					deviceN.getNextPointers()[0] = secondaryBus;
				}
				// deviceMap is keyed by full user name, so a repeated name replaces the earlier
				// node.
				deviceMap.put(key.getFullUserName(), deviceN);
				/*
				 *  now see if we have subordinate functions
				 */
				if(key.getSubordinateKeys() != null) {						
					for(int j = 0; j < key.getSubordinateKeys().length; j++) {
						PdeDeviceKey k = key.getSubordinateKeys()[j];	
						if (!(busMap.containsKey(k.getPciBus()))) {
							primaryBus  = new Bus("Bus "+ Integer.toHexString(k.getPciBus()),
									NodeType.Bus,
									k.getPciBus());
							if(!busMap.containsKey(k.getPciBus())) {
								busMap.put(k.getPciBus(), primaryBus);
							}
						}else {
							primaryBus = busMap.get(k.getPciBus());
						}
						deviceN = new DeviceNode(String.format("%04X", key.getPciDeviceId()) + "-" + 
								String.format("%04X", key.getPciVendorId()), NodeType.Device);
						port = getPortFromKey(k, portInfoMap);
						portInfo = portInfoMap.get(port);
						deviceN.setDeviceId(key.getPciDeviceId());
						deviceN.setRevision(key.getPciRevision());
						deviceN.setVendorId(key.getPciVendorId());
						deviceN.setPrimaryBus(k.getPciBus());
						deviceN.setParent(primaryBus);
						deviceN.setFunction(k.getPciFunction());
						// For subordinate keys the slot is the key's PCI slot. For top-level keys
						// it holds the port number.
						deviceN.setSlot(k.getPciSlot());	
						deviceN.setLevel(primaryBus.getLevel() + 1);
						deviceN.setIsPlxDevice(isPlxDevice);
						deviceN.setUniqueId(k.getFullUserName());
						deviceN.setDeviceKey(k);
						deviceN.setHoverInfo(getHoverInfo(deviceN, port, k.getDeviceHandle(), proxy, portInfo, isPlxDevice, k));										
						tmpSecondaryBus = determineSeconaryBus(port, k.getDeviceHandle(), k.getPciBus(), k.getDeviceFamily(), proxy, isPlxDevice);
						if(tmpSecondaryBus != -1) {
							Bus secondaryBus;
							if(!busMap.containsKey(tmpSecondaryBus)) {
								secondaryBus = new Bus("Bus "+ Integer.toHexString(tmpSecondaryBus),
										NodeType.Bus,
										tmpSecondaryBus);
								secondaryBus.setParent(deviceN);
								secondaryBus.setLevel(deviceN.getLevel() + 1);
								busMap.put(tmpSecondaryBus, secondaryBus);
							}else {
								secondaryBus = busMap.get(tmpSecondaryBus);
							}
							deviceN.setNextPointers(new Node[1]);
							deviceN.getNextPointers()[0] = secondaryBus;
						}
						deviceMap.put(k.getFullUserName(), deviceN);
					}
				}

			}						
		}

		// For each bus in ascending order, every device whose primaryBus equals that bus becomes a
		// child, in deviceMap key order. A bus that still has no parent is attached to the first
		// device, in key order, whose secondaryBus equals its number, and it is placed one level
		// below that device.
		for(Integer i : busMap.keySet()) {
			ArrayList<DeviceNode> deviceslist = new ArrayList<DeviceNode>();
			int currentBus = i;
			for(String s : deviceMap.keySet()) {
				DeviceNode d = deviceMap.get(s);
				if(d.getPrimaryBus() == currentBus) {
					deviceslist.add(d);
				}
				if (busMap.get(i).getParent() == null && d.getSecondaryBus() == currentBus) {
					busMap.get(i).setParent(d);
					busMap.get(i).setLevel(d.getLevel() + 1);
				}
			}
			// This replaces any earlier child array of the bus; a bus with no devices gets an
			// empty array.
			busMap.get(i).setNextPointers(deviceslist.toArray(new Node[0]));
		}		
	}

	/**
	 * Returns a device's secondary bus, or -1 if it has none. Type 0, generic and invalid families
	 * are never read. For other families the dword at BUS_NUMBER_REGISTER is read and bits 8 to 15
	 * are taken: 0x00050403 on bus 3 gives 4, which is returned. A result of 0, or one equal to
	 * the device's own bus, gives -1.
	 */
	private int determineSeconaryBus(int port, int deviceHandle, int bus,
			PdeDevice.PdeDeviceFamily family,PdeDeviceProxy proxy, boolean isPlxDevice) {
		int tmpSecondaryBus = -1;
		if(family == PdeDevice.PdeDeviceFamily.PciType0DeviceFamily || 
				family == PdeDevice.PdeDeviceFamily.GenericDeviceFamily || 
				family == PdeDevice.PdeDeviceFamily.InvalidDeviceFamily) {
			/*
			 * yes if we are a Type0 header device we have already registered 
			 * our functions - so don't take the chance that if they use the upper region of 
			 * header 0s in their non defined area it actually looks like a Type 1 bridge
			 * to us
			 */
		}else {
			long value = -1;
			try {
				if(isPlxDevice) {
					value = proxy.readPortCfgRegisterDirect(deviceHandle,
							BUS_NUMBER_REGISTER, port);	
				}else {
					value = proxy.readCfgRegisterDirect(BUS_NUMBER_REGISTER);
				}

			} catch (Exception e) {
				Constants.LOGGER.log(Level.SEVERE, e.getMessage(), e);
			}
			if(value != -1) {
				value &= 0xFF00;
				value >>= 8;
				if((value != 0) && ( bus != value)) {
					tmpSecondaryBus = (int) value;
				}
			}
		}
		return tmpSecondaryBus;
	}

	/**
	 * Scans port info in ascending port order and returns the port number of the first entry whose
	 * bus, function and slot all match the key. With no match, or an empty map, it returns 0.
	 */
	private int getPortFromKey(PdeDeviceKey key, TreeMap<Integer, PdePortInfo> portInfoMap){
		int port = 0;
		for(Integer i : portInfoMap.keySet()) {
			PdePortInfo info = portInfoMap.get(i);
			if(info.getBus() == key.getPciBus() &&
					info.getFunction() == key.getPciFunction() &&
					info.getSlot() == key.getPciSlot()) {
				port = info.getPortNumber();
				break;
			}
		}
		return port;
	}

	/**
	 * Builds the name/value rows shown in the hover popup. Port rows come first for flagged
	 * devices. Header type, class code, BAR0 and BAR1 follow for every device. Last come BAR2 to
	 * BAR5 for Type 0 headers, or bridge memory windows for any other header. Each register group
	 * logs its own read error, so one failed read leaves the other rows in place.
	 */
	private PdeNameValuePair[] getHoverInfo(DeviceNode node, int port, int deviceHandle,
			PdeDeviceProxy proxy, PdePortInfo portInfo, boolean isPlxDevice, PdeDeviceKey key) throws RemoteException{

		ArrayList<PdeNameValuePair> dataList = new ArrayList<PdeNameValuePair>();
		long value = -1;

		//region - Info available for PLX devices only
		if(isPlxDevice) {
			String portType = "";
			int portTypeInt;
			int reqId = 0;
			// With an unknown NT port type, the text comes from PdeCommons.PortTypeArr indexed by
			// the port's type. Otherwise the NT type name is shown and a requester ID row is
			// added, which reads 0000 if fetchRID fails with a RemoteException.
			if(key.getNTPortType() == PdeDevice.PdeNtPortType.PORT_UNKNOWN) {
				portTypeInt = portInfo.getPortType().getPortType();
				portType = PdeCommons.PortTypeArr[portTypeInt];
			}else {
				portType = key.getNTPortType().toString();
				try {
					reqId = proxy.fetchRID(proxy.getPortInfoMap().get(portInfo.getPortNumber()).getPortDeviceHandle(), false);
				} catch (RemoteException re) {
					PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE Error",
							"<html>Unable to connect to the remote server. <br>Please try restarting the application to fix the issue.</html>", re);
				}
			}

			PdeNameValuePair nvp = new PdeNameValuePair("Port No.", portInfo.getPortNumber() + "");
			dataList.add(nvp);
			nvp = new PdeNameValuePair("Port Type", portType);
			dataList.add(nvp);
			if(key.getNTPortType() != PdeDevice.PdeNtPortType.PORT_UNKNOWN) {
				nvp = new PdeNameValuePair("Requester ID", String.format("%04X", reqId));
				dataList.add(nvp);
			}		
		}
		//endregion
		
		PdePciCapability.ConfigHeaderType headerType = null;
		//try and get the header type
		try {
			// Offset 0xC holds the header type in bits 16 to 22, with bit 23 masked off; for
			// example, 0x00810000 gives index 1. Indices past the enum's last ordinal become
			// Invalid. A -1 from a failed read gives 127, which goes through the same check.
			value = readRegister(0xc, port, deviceHandle, node.isPlxDevice(), proxy);
			value &= 0x00007F0000L;
			value >>= 16;
			value = (value >= PdePciCapability.ConfigHeaderType.values().length) ? PdePciCapability.ConfigHeaderType.Invalid.ordinal() : value;
			headerType = PdePciCapability.ConfigHeaderType.values()[(int) value];		
		}catch (DeviceProxyException e) {
			PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, e);
		}		

		PdeNameValuePair nvp;
		// Any header other than Type0 is labelled Type 1 and takes the bridge branch below. That
		// includes Invalid, and null after a read error.
		if(headerType == PdePciCapability.ConfigHeaderType.Type0) {
			nvp = new PdeNameValuePair("Header Type", "Type 0");
		}
		else {
			nvp = new PdeNameValuePair("Header Type", "Type 1");
		}
		dataList.add(nvp);

		//try and get the cmd reg
		try {
			readRegister(0x4, port, deviceHandle, node.isPlxDevice(), proxy);
		}catch (DeviceProxyException e) {
			PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, e);
		}
		dataList.add(nvp);

		//try and get the class code
		try {
			// Bits 16 to 31 at offset 0x8 hold the base class and subclass, so 0x06040001 shows
			// 0604.
			value = readRegister(0x8, port, deviceHandle, node.isPlxDevice(), proxy);
			value &= 0xFFFF0000;
			value >>= 16;
			dataList.add(new PdeNameValuePair("Class Code", String.format("%04X", value)));
		}catch (DeviceProxyException e) {
			PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, e);
		}

		//bar0
		PdeBarProperties barProps = proxy.getBarProperties(0);							
		dataList.add(new PdeNameValuePair("BAR0/Size", String.format("%08X", barProps.getBarValue()) + "/" + Long.toHexString(barProps.getSize())));

		//bar1
		barProps = proxy.getBarProperties(1);			
		dataList.add(new PdeNameValuePair("BAR1/Size", String.format("%08X", barProps.getBarValue()) + "/" + Long.toHexString(barProps.getSize())));

		if(headerType == PdePciCapability.ConfigHeaderType.Type0) {
			//bar2
			try {
				// Flagged devices read these BARs through their port's device handle from the port
				// info map; other devices use the proxy's own BARs.
				barProps = node.isPlxDevice()
						? proxy.getBarProperties(
								proxy.getPortInfoMap().get(portInfo.getPortNumber()).getPortDeviceHandle(), 2)
								: proxy.getBarProperties(2);							
								dataList.add(new PdeNameValuePair("BAR2/Size", String.format("%08X", barProps.getBarValue()) + "/"
										+ Long.toHexString(barProps.getSize())));

								//bar3
								barProps = node.isPlxDevice()
										? proxy.getBarProperties(
												proxy.getPortInfoMap().get(portInfo.getPortNumber()).getPortDeviceHandle(), 3)
												: proxy.getBarProperties(3);							
										dataList.add(new PdeNameValuePair("BAR3/Size", String.format("%08X", barProps.getBarValue()) + "/"
												+ Long.toHexString(barProps.getSize())));

										//bar4
										barProps = node.isPlxDevice()
												? proxy.getBarProperties(
														proxy.getPortInfoMap().get(portInfo.getPortNumber()).getPortDeviceHandle(), 4)
														: proxy.getBarProperties(4);							
												dataList.add(new PdeNameValuePair("BAR4/Size", String.format("%08X", barProps.getBarValue()) + "/"
														+ Long.toHexString(barProps.getSize())));

												//bar5
												barProps = node.isPlxDevice()
														? proxy.getBarProperties(
																proxy.getPortInfoMap().get(portInfo.getPortNumber()).getPortDeviceHandle(), 5)
																: proxy.getBarProperties(5);							
														dataList.add(new PdeNameValuePair("BAR5/Size", String.format("%08X", barProps.getBarValue()) + "/"
																+ Long.toHexString(barProps.getSize())));

			} catch (Exception e) {
				// A BAR failure here is logged and the remaining BARs are left out of the hover
				// info, so the tree is still drawn.
				Constants.LOGGER.log(Level.SEVERE, e.getMessage(), e);
			}
		}else {
			//now get the mem base and limit info
			try {
				// Offset 0x20 holds the memory base in its low 16 bits and the limit in its high
				// 16, so 0x9FF09000 shows base 9000 and limit 9FF0. Offset 0x24 is split the same
				// way for the prefetchable window.
				value = readRegister(0x20, port, deviceHandle, node.isPlxDevice(), proxy);
				long tmp = value;
				tmp &= 0x0000FFFF;
				dataList.add(new PdeNameValuePair("Mem Base", String.format("%04X", tmp)));
				tmp = value;
				tmp &= 0xFFFF0000;
				tmp >>= 16;
				dataList.add(new PdeNameValuePair("Mem Limit", String.format("%04X", tmp)));

				//get the prefetchable mem base and limit info
				value = readRegister(0x24, port, deviceHandle, node.isPlxDevice(), proxy);
				tmp = value;
				tmp &= 0x0000FFFF;
				dataList.add(new PdeNameValuePair("Prefetch. Mem Base", String.format("%04X", tmp)));
				tmp = value;
				tmp &= 0xFFFF0000;
				tmp >>= 16;
				dataList.add(new PdeNameValuePair("Prefetch. Mem Limit", String.format("%04X", tmp)));					
			}catch (DeviceProxyException e) {
				PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, e);
			}
		}

		return dataList.toArray(new PdeNameValuePair[0]);
	}

	/**
	 * Reads one config dword: through the port path with handle and port for flagged devices, or
	 * directly otherwise. A PdeRegisterAccessException is swallowed and -1 is returned, so callers
	 * see -1 instead of that exception.
	 */
	private long readRegister(int addr, int port, int deviceHandle, 
			boolean isPlxDevice, PdeDeviceProxy proxy) throws RemoteException, DeviceProxyException  {

			long value = -1;
			try {
				if(isPlxDevice) {
					value = proxy.readPortCfgRegisterDirect(deviceHandle, addr, port);
				}else {
					value = proxy.readCfgRegisterDirect(addr);
				}		
			} catch (PdeRegisterAccessException e) {				
			}				
			return value;
	}

	/**
	 * Walks the graph breadth-first from root and splits the visit order into one queue per level,
	 * appended to treeQ. A new queue starts whenever a node's level differs from the previous
	 * node's, so the grouping follows the levels set in buildData, not queue depth. treeQ is not
	 * cleared here; refreshForm clears it before a rebuild.
	 */
	private void constructTree() {
		Queue<Node> tmpQ = new LinkedList<Node>();
		Queue<Node> levelQ = new LinkedList<Node>();
		if(root == null) 
			return;

		Node lastVisitedNode = root;
		tmpQ.add(root);

		while(tmpQ.size() > 0) {
			Node n = tmpQ.poll();		
			if(n.getLevel() != lastVisitedNode.getLevel()) {
				treeQ.offer(levelQ);
				levelQ = new LinkedList<Node>();
			}
			lastVisitedNode = n;
			levelQ.offer(n);
			if(n.getNextPointers() != null) {
				for(int i = 0; i < n.getNextPointers().length; i++) {
					tmpQ.offer(n.getNextPointers()[i]);
				}
			}
		}

		// The last level is still pending when the walk ends, so it is added here.
		if(levelQ.size() > 0) {
			treeQ.offer(levelQ);
		}
	}

	/**
	 * Turns the per-level queues into coordinates. Root is centred at the top. Each bus is placed
	 * from its parent device or from the bus before it on the level, and each device from its bus
	 * or from the device before it. Then a label is added for the root and for every device;
	 * paintNodes draws the lines later from the stored coordinates.
	 */
	private void drawNodes() {
		int centerX = 0;
		int centerY = 0;

		@SuppressWarnings("unchecked")
		Queue<Node>[] QArr = treeQ.toArray(new LinkedList[0]); 
		int maxNodes = 0;
		int numLevels = QArr.length;
		for(int i = 0; i < numLevels; i++) {
			if(maxNodes < QArr[i].size()) {
				maxNodes = QArr[i].size();
			}
		}

		// Width fits the widest level plus margins: 3 nodes give 3*80 + 2*15 + 2*10 = 290. Height
		// counts pairs of device and bus levels: 5 levels give 60*2 + 20*2 + 80 + 10 = 250.
		formWidth = ((maxNodes) * rectangleWidth) + ((maxNodes - 1) * horizontalSpacer) + (2 * marginX);
		formHeight = ((rectangleHeight + verticalDeviceToBusBarHeight) * ((numLevels - 1) / 2)) + 
				(verticalBusToDeviceBarHeight * ((numLevels - 1) / 2)) + 
				rectangleWidth + (2 * marginY);

		treePanel.setSize(formWidth, formHeight);

		// centerX is the horizontal reference for the root and for the first bus on each bus
		// level.
		centerX = formWidth / 2;
		centerY = 0;
		for(int i = 0; i < numLevels; i++) {			
			Node[] tmpQ = QArr[i].toArray(new Node[0]);
			int numNodesInLevel = tmpQ.length;
			for(int j = 0; j < numNodesInLevel; j++) {
				switch(tmpQ[j].getType()) {
				case Root:
					/*
					 * initial position of root
					 */
					tmpQ[j].startX = centerX - rectangleWidth/2 ;
					tmpQ[j].startY = centerY + marginY;
					break;				
				case Device:
					// A level's first device is centred under the start of its parent bus, 20
					// pixels below it. Later devices on the level follow the previous one 95
					// pixels to the right, whichever bus they belong to.
					int lastDrawX = 0;
					int lastDrawY = 0;
					if(j == 0) { // First node of the level just below the bus
						lastDrawX = tmpQ[j].getParent().startX;
						lastDrawY = tmpQ[j].getParent().startY;
						tmpQ[j].startX = lastDrawX - rectangleWidth / 2;
						tmpQ[j].startY = lastDrawY + verticalBusToDeviceBarHeight;
					}else {
						lastDrawX = tmpQ[j-1].startX;
						lastDrawY = tmpQ[j-1].startY;
						tmpQ[j].startX = lastDrawX + rectangleWidth + horizontalSpacer;
						tmpQ[j].startY = lastDrawY;
					}								
					break;
				case Bus:
					Bus b = (Bus) tmpQ[j];
					// The colour cycles through the ten busColors by position on the level;
					// paintNodes assigns it again when painting.
					b.setDrawColor(busColors[j % 10]);
					lastDrawX = 0;
					lastDrawY = 0;
					try {	
						if(j == 0) { // First node of the level just below the device							
							if(tmpQ.length != 0 && tmpQ[j].getParent() != null) {
								int numDevicesInNextLevel = 0;
								if((i + 1) < QArr.length) {
									numDevicesInNextLevel = QArr[i + 1].size();
								}
								// The first bus on a level is centred on centerX, using the device
								// count of the next level: 3 devices give 2*80 + 2*15 = 190, so
								// the bus starts 95 pixels left of centre. It sits rectangleWidth
								// plus 30 pixels below its parent device.
								int totalBusWidth = (numDevicesInNextLevel - 1) *  rectangleWidth +
										((numDevicesInNextLevel - 1) * horizontalSpacer);
								lastDrawX = tmpQ[j].getParent().startX;
								lastDrawY = tmpQ[j].getParent().startY;

								b.startX = (centerX) - (totalBusWidth / 2);
								b.startY = lastDrawY + rectangleWidth + verticalDeviceToBusBarHeight;
							}
						}
						else {
							// Later buses on a level start one rectangle plus one spacer after the
							// previous bus's end.
							lastDrawX = ((Bus)tmpQ[j - 1]).endX;
							lastDrawY = ((Bus)tmpQ[j - 1]).endY;
							b.startX = lastDrawX + rectangleWidth + horizontalSpacer;
							b.startY = lastDrawY;
						}

						// With n children the bar is (n-1)*95 long, running from the first child's
						// centre to the last child's when they sit side by side as placed above. A
						// bus with no children gets -95, but paintNodes skips such buses.
						b.busWidth = ((b.nextPointers.length - 1) * rectangleWidth) +
								((b.nextPointers.length - 1) * horizontalSpacer);
						b.endX = b.startX + b.busWidth;
						b.endY = b.startY;

						/*
						 * Swath of points to connect the bus to the parent device
						 */
						ArrayList<Point> connetorPoints = new ArrayList<Point>();
						// Four points form an elbow: from the parent's bottom centre down, across
						// to the bar's midpoint, then down onto the bar. The first drop grows by
						// busOffset per position, so each bus on a level turns at a different
						// height; j=2 drops 10 + 8 = 18 pixels.
						int x = b.getParent().startX  + (rectangleWidth / 2);
						int y = b.getParent().startY + rectangleHeight;					
						connetorPoints.add(new Point(x, y)); //Start point 

						y = y + verticalSpacer + (busOffset * j);
						connetorPoints.add(new Point(x, y)); //1st point - drop down

						x = b.startX + (b.busWidth/2);						
						connetorPoints.add(new Point(x, y)); //2nd point - left-right

						y = b.startY;
						connetorPoints.add(new Point(x, y)); //3rd point - drop down
						b.connectorPoints = new Point[connetorPoints.size()];
						b.connectorPoints = connetorPoints.toArray(new Point[0]);								
					}catch (Exception ex) {
						Constants.LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
					}
					break;
				}
			}
		}
		// After a refresh the visible area is painted at once. On the first draw, revalidate lets
		// the scroll pane pick up the new preferred size.
		if(refresh) {
			Rectangle rect = treePanel.getVisibleRect();
			treePanel.paintImmediately(rect);
		}else {
			revalidate();
		}		

		// Labels use panel coordinates with no scroll offset, and paintNodes does the same.
		Point autoScrollPt = new Point(0, 0);

		// Labels are created after layout. The root's label is named Root and each device label is
		// named by its uniqueId, which is also its key in deviceNodeMap and deviceLabelMap.
		for(int i = 0; i < numLevels; i++) {			
			Node[] tmpQ = QArr[i].toArray(new Node[0]);
			for(int j = 0; j < tmpQ.length; j++) {
				switch(tmpQ[j].getType()) {
				case Root:
					Node n = tmpQ[j];
					JLabel label = createLabel(n.name, "Root");
					// The root label is rootWidth wide, unlike the rectangleWidth device labels.
					label.setBounds(autoScrollPt.x + n.startX, autoScrollPt.y + n.startY, rootWidth, rectangleHeight);
					label.setBackground(LightGray);
					label.setOpaque(true);
					treePanel.add(label);

					break;
				case Device:
					DeviceNode d = (DeviceNode)tmpQ[j];
					
					label = createLabel(d.name, d.uniqueId);
					label.setBounds(autoScrollPt.x + d.startX, autoScrollPt.y + d.startY, rectangleWidth, rectangleHeight);
					// Flagged devices get the sky-blue background and all others lemon chiffon,
					// matching the legend.
					if(d.isPlxDevice) {
						label.setBackground(LightSkyBlue);
						label.setOpaque(true);						
					}else {
						label.setBackground(LemonChiffon);
						label.setOpaque(true);
					}	

					treePanel.add(label);
					deviceNodeMap.put(label.getName(), d);
					break;
				}
			}
		}
	}

	/**
	 * Runs on every panel paint. It re-applies label bounds from the stored coordinates and draws
	 * bars and connectors. Levels are painted in order, so a bus gets its colour before the
	 * devices below it draw their drop lines in that colour.
	 */
	private void paintNodes(Graphics graphicsObj) {		
		Point autoScrollPt = new Point(0, 0);
		graphicsObj.setFont(defaultFont);
		@SuppressWarnings("unchecked")
		Queue<Node>[] QArr = treeQ.toArray(new LinkedList[0]);
		for(int i = 0; i < QArr.length; i++) {
			Node[] tmpQ = QArr[i].toArray(new Node[0]);
			// colorIndex advances only for buses that have children, so the colours cycle over
			// drawn buses only.
			int colorIndex = 0;
			for(int j = 0; j < tmpQ.length; j++) {
				JLabel l;
				switch(tmpQ[j].getType()) {
				case Root:
					l = deviceLabelMap.get("Root");
					if(l == null) {
						break;
					}
					l.setBounds(autoScrollPt.x + root.startX, autoScrollPt.y + root.startY, rootWidth, rectangleHeight);				
					break;

				case Device:
					DeviceNode d = (DeviceNode)tmpQ[j];
					JLabel label = deviceLabelMap.get(d.uniqueId);
					if(label == null) {
						break;
					}
					label.setBounds(autoScrollPt.x + d.startX, autoScrollPt.y + d.startY, rectangleWidth, rectangleHeight);
					graphicsObj.setColor(((Bus)d.getParent()).getDrawColor());						
					// Each device draws a vertical line from its top centre up 20 pixels to its
					// bus bar.
					graphicsObj.drawLine(d.startX + (rectangleWidth / 2) + autoScrollPt.x, 
							d.startY + autoScrollPt.y, 
							d.startX + (rectangleWidth / 2) + autoScrollPt.x, 
							d.startY - verticalBusToDeviceBarHeight + autoScrollPt.y);															
					break;

				case Bus:
					Bus b = (Bus) tmpQ[j];
					// Buses without devices draw nothing, neither bar nor connector nor name.
					if(b.getNextPointers().length > 0) {
						b.setDrawColor(busColors[(colorIndex++ % 10)]);						
						/*
						 * Draw the bus connector bar
						 */
						graphicsObj.setColor(b.getDrawColor());
						graphicsObj.drawLine(b.startX + autoScrollPt.x, b.startY + autoScrollPt.y, 
								b.endX + autoScrollPt.x, b.endY + autoScrollPt.y);


						/*
						 * draw the parent-bus connector bar
						 */
						int numConnectors = b.getConnectorPoints().length;
						// Consecutive connector points are joined. After the last segment the bus
						// name is written in black near the end point, 10 pixels to the right and
						// 15 up.
						for(int k = 0; k < numConnectors - 1; k++) {
							graphicsObj.drawLine(b.getConnectorPoints()[k].x + autoScrollPt.x, b.getConnectorPoints()[k].y + autoScrollPt.y,
									b.getConnectorPoints()[k + 1].x + autoScrollPt.x, b.getConnectorPoints()[k + 1].y + autoScrollPt.y);

							if((k + 1) == (numConnectors - 1)) {
								graphicsObj.setColor(UIConstants.BLACK);
								graphicsObj.setFont(defaultFont);									
								graphicsObj.drawString(b.getName().toUpperCase(), b.getConnectorPoints()[k + 1].x + autoScrollPt.x + busTextHDisplacement,
										b.getConnectorPoints()[k + 1].y + autoScrollPt.y - busTextVDisplacement);
							}
						}			

					}
					break;
				}
			}
		}							
	}

	/**
	 * Scrolls so the root's start is horizontally centred in the viewport, keeping the current
	 * height. A root.startX of 105 and a 200-pixel-wide view give x = 105 - (100 - 45) = 50.
	 */
	void centerRootNode() {
		Rectangle currentRectangle = treePanel.getVisibleRect();
		int height = currentRectangle.height;
		int width = currentRectangle.width;
		if(root != null) {
			int x = root.startX - ((width / 2) - (rootWidth / 2));
			int y = root.startY;
			treePanel.scrollRectToVisible(new Rectangle(x, y, width, height));
		}
	}

	/**
	 * Builds a bordered, centred label and registers it in deviceLabelMap under name, where a
	 * repeated name replaces the earlier label. It also wires the hover popup and clicks; callers
	 * set the bounds and background.
	 */
	public JLabel createLabel(String text, String name) {
		JLabel label = new JLabel();

		label.setText(text);
		label.setName(name);
		label.setHorizontalAlignment(JLabel.CENTER);		
		label.setBorder(BorderFactory.createLineBorder(UIConstants.BLACK));
		label.setBackground(LightYellow);
		label.setFont(defaultFont);					

		//for determining the minimum size of the control
		label.setMinimumSize(new Dimension(rectangleWidth, rectangleHeight));

		// Release and click both call mouseClickAction. Press is ignored, so the context menu
		// opens only when a release or click event reports the popup trigger.
		label.addMouseListener(new MouseListener() {					
			@Override
			public void mouseReleased(MouseEvent e) {				
				mouseClickAction(e);
			}

			@Override
			public void mousePressed(MouseEvent e) {
			}

			@Override
			public void mouseExited(MouseEvent e) {						
				hidePopup(label);
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				// The hover popup is not shown while the context menu is open.
				if(!contextMenu.isVisible()) {
					showPopup(label);
				}				
			}

			@Override
			public void mouseClicked(MouseEvent e) {				
				mouseClickAction(e);
			}

			private void mouseClickAction(MouseEvent e) {
				PdeDeviceKey key;

				// Nothing is selected or opened while the server monitor reports no connection.
				if(!PdeMgrFactory.getInstance().getServerMonitor().isConnectedToServer()) {
					PdeLogHandler.logError(PdeLogHandler.LoggerMode.UI, "<html>Please check if the remote server is still running. " +
							"<br>Try restarting the application to fix the issue.</html>");
					return;
				}

				// Only device labels are in deviceNodeMap, so clicking the root selects nothing.
				if(deviceNodeMap.containsKey(label.getName())) {
					DeviceNode node = deviceNodeMap.get(label.getName());
					key = node.getDeviceKey();
					selectDevice(key);
				}

				if(e.isPopupTrigger()) {
					showPopupMenu(e);
				}
			}

			// Stores the clicked node in currentDeviceNode for the menu actions and enables items.
			// A device counts as licensed when its chip ID, in upper-case hex, is in the valid
			// devices list. Non-flagged devices always get the config item and never the
			// memory-mapped item; flagged ones get both only when licensed.
			private void showPopupMenu(MouseEvent e) {
				currentDeviceNode = deviceNodeMap.get(label.getName());
				if(currentDeviceNode == null) {
					return;
				}
				PdeDeviceKey key = currentDeviceNode.getDeviceKey();
				boolean isLicensed = PdeMgrFactory.getInstance().getDeviceManager().getValidDevicesList().contains
						(Integer.toHexString(key.getChipDeviceId()).toUpperCase()); 
				try {
					if(!(PdeDeviceUtil.IsSupportedPlxDevice(key, false))) {
						configMenuItem.setEnabled(true);
						mMapMenuItem.setEnabled(false);
					}else {
						configMenuItem.setEnabled(true & isLicensed);
						mMapMenuItem.setEnabled(true & isLicensed);
					}
				} catch (PdeIllegalDeviceKeySettingException e1) {
					mMapMenuItem.setEnabled(false);
				}
				
				// AHB access is offered only for these four device families, and only when
				// licensed.
				boolean supportAhb = (key.getDeviceFamily() == PdeDevice.PdeDeviceFamily.DracoDeviceFamily) || 
						(key.getDeviceFamily() == PdeDevice.PdeDeviceFamily.Draco2DeviceFamily) || 
						(key.getDeviceFamily() == PdeDevice.PdeDeviceFamily.CapellaDeviceFamily) ||
						(key.getDeviceFamily() == PdeDevice.PdeDeviceFamily.Capella2DeviceFamily);
				ahbMemoryMappedInterfaceMenuItem.setEnabled(supportAhb && isLicensed);
				
				contextMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		});

		deviceLabelMap.put(name, label);
		return label;
	}	

	/**
	 * Holds only the most recently shown popup, which hidePopup hides.
	 */
	private Popup devInfoPopup;
	/**
	 * Shows a hover panel for device labels only, titled with device ID, vendor ID, revision and
	 * bus/slot/function in hex. It opens one pixel below the label. If it would pass SCREEN_WIDTH
	 * it is pulled left by the overflow (x 1800 and width 300 on a 1920-wide screen give 1620),
	 * and if it would pass SCREEN_HEIGHT it moves above the label.
	 */
	private void showPopup(JLabel label) {
		label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		PdeTreePopupPanel popupPanel = null;
		if(deviceNodeMap.containsKey(label.getName())) {
			DeviceNode node = deviceNodeMap.get(label.getName());
			String title = String.format("%04X", node.getDeviceId()).toUpperCase() + " " +
					String.format("%04X", node.getVendorId()).toUpperCase() + " " + 
					Integer.toHexString(node.getRevision()).toUpperCase() + " " +
					"[" + "B:" + Integer.toHexString(node.getDeviceKey().getPciBus()).toUpperCase() + " S:" +
					Integer.toHexString(node.getDeviceKey().getPciSlot()).toUpperCase() + " F:" +
					Integer.toHexString(node.getDeviceKey().getPciFunction()).toUpperCase() + "]";
			popupPanel = new PdeTreePopupPanel(title, node);
			Point labelLocation = label.getLocationOnScreen();
			int controlX = labelLocation.x;
			int controlY = labelLocation.y + rectangleHeight + 1;
			if(controlX + popupPanel.getPreferredSize().width > UIConstants.SCREEN_WIDTH) {
				int diff = (controlX + popupPanel.getPreferredSize().width) - UIConstants.SCREEN_WIDTH;
				controlX -= diff;
			}
			/*
			 * if the popup would extend below the screen, put it above the label
			 */
			if(controlY + popupPanel.getPreferredSize().height > UIConstants.SCREEN_HEIGHT) {
				controlY = labelLocation.y - popupPanel.getPreferredSize().height - verticalSpacer;
			}
			PopupFactory factory = PopupFactory.getSharedInstance();
			devInfoPopup = factory.getPopup(this, popupPanel, controlX, controlY);
			devInfoPopup.show();
		}
	}

	private void hidePopup(JLabel label) {
		label.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		if(devInfoPopup != null) {
			devInfoPopup.hide();
		}
	}

	/**
	 * Switches the device explorer list to all PCI devices first, then selects the key there.
	 */
	private void selectDevice(PdeDeviceKey key) {			
		PecRemoteDeviceList remoteDeviceList = PecFormManager.getMgr().getDeviceExplorer().getRemoteDeviceList();
		remoteDeviceList.selectDeviceType(PecRemoteDeviceList.SelectedPciDeviceType.AllPciDevices);
		remoteDeviceList.selectItem(key);			
	}

	/**
	 * Builds the form title and asks the form manager to open the operation in remote mode. Type 0
	 * and Type 1 families show device-vendor-revision in lower-case hex, such as {1234-abcd-2}.
	 * Other families show device-revision, plus the direction when it is not Regular. Any failure
	 * is logged as an error.
	 */
	private void openForm(DeviceOperations deviceOp, PdeDeviceKey deviceKey) {
		String deviceOperationText = "";
		if(deviceKey.getDeviceFamily() == PdeDevice.PdeDeviceFamily.PciType0DeviceFamily || 
				deviceKey.getDeviceFamily() == PdeDevice.PdeDeviceFamily.PciType1DeviceFamily){
			deviceOperationText =deviceOp.getOperationDescription() +  
					" " + "{" + Integer.toHexString(deviceKey.getPciDeviceId()) + "-"
					+ Integer.toHexString(deviceKey.getPciVendorId()) + "-"
					+ Integer.toHexString(deviceKey.getPciRevision()) + "}";        					
		} else {
			String direction = (deviceKey.getDirection() != PdeDevice.DeviceDirection.Regular) ? "-" + deviceKey.getDirection() : "";
			deviceOperationText = deviceOp.getOperationDescription() +  
					" " + "{" + Integer.toHexString(deviceKey.getPciDeviceId()) + 
					"-" + Integer.toHexString(deviceKey.getPciRevision()) + direction + "}";                        					
		}
		try {
			PecFormManager.getMgr().deviceOperationSelected(deviceKey, deviceOp, deviceOperationText, PdeDevice.PdeDeviceAccessMode.REMOTE, null);
		}catch (Exception oe) {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE Error", "Error opening " + deviceOp, oe);
		}
	}

	@Override
	public String getStatus() {
		return "System Tree View";
	}

	enum NodeType {
		Root,
		Bus,
		Device,
		Invalid
	}

	/**
	 * A graph node with layout fields. nextPointers starts as an empty array, so loops over
	 * children need no null check, and a level of -1 means no level has been set yet.
	 */
	class Node {
		String name;
		NodeType nodeType;

		public Node(String name, NodeType type) {
			this.name = name;
			this.nodeType = type;			
		}

		public String getName() {
			return name;
		}

		public NodeType getType() {
			return nodeType;
		}

		Node[] nextPointers = new Node[0];
		Node parent;

		public Node[] getNextPointers() {
			return nextPointers;
		}

		public void setNextPointers(Node[] value) {
			nextPointers = value;
		}

		public Node getParent() {
			return parent;
		}

		public void setParent(Node value) {
			parent = value;
		}

		int level = -1;

		public int getLevel() {
			return level;
		}

		public void setLevel(int value) {
			level = value;
		}

		/**
		 * Top-left pixel position, set by drawNodes and read when painting and when placing labels
		 * and children.
		 */
		int startX, startY;

		public int getStartX() {
			return startX;
		}

		public void setStartX(int value) {
			startX = value;
		}

		public int getStartY() {
			return startY;
		}

		public void setStartY(int value) {
			startY = value;
		}
	}

	/**
	 * Adds the bar's horizontal extent (start to endX/endY), its colour and the elbow points up to
	 * its parent. drawNodes fills these and paintNodes reads them.
	 */
	class Bus extends Node {		
		int busNumber;
		int busWidth;
		int endX, endY;
		Color drawColor;
		Point[] connectorPoints;

		public Bus(String name, NodeType type, int busNumber) {
			super(name, type);
			this.busNumber = busNumber;
		}

		public int getBusNumber() {
			return busNumber;
		}

		public int getBusWidth() {
			return busWidth;
		}

		public void setBusWidth(int value) {
			busWidth = value;
		}

		public int getEndX() {
			return endX;
		}

		public void setEndX(int value) {
			this.endX = value;
		}

		public int getEndY() {
			return endY;
		}

		public void setEndY(int value) {
			this.endY = value;
		}

		public Color getDrawColor() {
			return drawColor;
		}

		public void setDrawColor(Color value) {
			this.drawColor = value;
		}

		public Point[] getConnectorPoints() {
			return connectorPoints;
		}

		public void setConnectorPoints(Point[] value) {
			this.connectorPoints = value;
		}
	}

	/**
	 * Holds one device's PCI identity, flag, hover rows and key; a secondaryBus of -1 means the
	 * device has no bridged bus.
	 */
	class DeviceNode extends Node {

		public DeviceNode(String name, NodeType type) {
			super(name, type);			
		}

		int deviceId = 0, revision;
		long vendorId;

		public int getDeviceId() {
			return deviceId;
		}

		public void setDeviceId(int value) {
			this.deviceId = value;
		}			

		public int getRevision() {
			return revision;
		}

		public void setRevision(int value) {
			revision = value;
		}

		public long getVendorId() {
			return vendorId;
		}

		public void setVendorId(long value) {
			this.vendorId = value;
		}

		int secondaryBus = -1;

		public int getSecondaryBus() {
			return secondaryBus;
		}

		public void setSecondaryBus(int value) {
			secondaryBus = value;
		}

		int primaryBus = -1;
		public int getPrimaryBus() {
			return primaryBus;
		}

		public void setPrimaryBus(int value) {
			primaryBus = value;
		}
		long function = 0, slot;
		boolean isPlxDevice;
		String uniqueId;
		PdeDeviceKey deviceKey;
		PdeNameValuePair[] hoverInfo;	

		public long getFunction() {
			return function;
		}

		public void setFunction(long value) {
			function = value;
		}

		public long getSlot() {
			return slot;
		}

		public void setSlot(long value) {
			slot = value;
		}

		public boolean isPlxDevice() {
			return isPlxDevice;
		}

		public void setIsPlxDevice(boolean value) {
			isPlxDevice = value;
		}

		public String getUniqueId() {
			return uniqueId;
		}

		public void setUniqueId(String value) {
			uniqueId = value;
		}

		public PdeDeviceKey getDeviceKey() {
			return deviceKey;
		}

		public void setDeviceKey(PdeDeviceKey value) {
			deviceKey = value;
		}

		public PdeNameValuePair[] getHoverInfo() {
			return hoverInfo;
		}

		public void setHoverInfo(PdeNameValuePair[] value) {
			hoverInfo = value;
		}
	}

	/*-------------------*
	 * Member variables
	 *-------------------*/

	/*
	 * Tree control related
	 */
	private JPanel legendPanel = new JPanel();
	private JLabel legendLabel = new JLabel("Legend -  ");
	private JLabel nonPlxLabel = new JLabel("Non-BRCM Device");
	private JLabel plxLabel = new JLabel("BRCM Device");
	private JScrollPane scrollPane = new JScrollPane();
	/**
	 * Orders keys by ascending PCI bus, by subtraction.
	 */
	private Comparator<PdeDeviceKey> pciBusComparator = new Comparator<PdeDeviceKey>(){
		@Override
		public int compare(PdeDeviceKey o1, PdeDeviceKey o2) {
			return o1.getPciBus() - o2.getPciBus();
		}				
	};
	/**
	 * Paints the tree lines after its normal background paint. Its preferred size is the computed
	 * width and 1.5 times the computed height, which sets the scrollable area.
	 */
	private JPanel treePanel = new JPanel()
	{		
		private static final long serialVersionUID = -7917013107121288795L;

		@Override
		protected void paintComponent(Graphics graphicsObj) {
			super.paintComponent(graphicsObj);			
			paintNodes(graphicsObj);
		}

		@Override
		public Dimension getPreferredSize() {
			return new Dimension(formWidth, (int)(formHeight * 1.5));
		}
	};

	/**
	 * Set when the context menu opens; the menu actions read it.
	 */
	private DeviceNode currentDeviceNode = null;

	/*
	 * Control and Drawing parameters
	 */
	private int rootWidth = 90;
	/**
	 * All sizes are in pixels; rectangleWidth and rectangleHeight are the size of a device label.
	 */
	private int rectangleWidth = 80;
	private int rectangleHeight = 30;
	private int verticalDeviceToBusBarHeight = 30;
	private int verticalBusToDeviceBarHeight = 20;
	private int horizontalSpacer = 15;
	private int marginX = 10, marginY = 5;
	private int verticalSpacer = 10;	
	private int busTextVDisplacement = 15;
	private int busTextHDisplacement = 10;
	private int busOffset = 4;

	/*
	 * Control variables
	 */
	private int formWidth = 0, formHeight = 0;
	private Font  defaultFont = UIConstants.TREE_VIEW_FONT;
	/**
	 * One queue per tree level, root first. constructTree fills it, and drawNodes and paintNodes
	 * read it.
	 */
	private Queue<Queue<Node>> treeQ = new LinkedList<Queue<Node>>();
	private Node root;
	//PCI config register offset for obtaining bus number
	private long BUS_NUMBER_REGISTER = 24;
	/**
	 * Maps a device label's name (its uniqueId) to its node; root is not included.
	 */
	private SortedMap<String, DeviceNode> deviceNodeMap;
	/**
	 * Maps label names to labels, including the root's label under Root.
	 */
	private SortedMap<String, JLabel> deviceLabelMap;
	
	// Context menu items
	private JMenuItem configMenuItem = new JMenuItem("PCI Config Register");
	private JMenuItem mMapMenuItem = new JMenuItem("Memory Mapped Registers");
	private JMenuItem ahbMemoryMappedInterfaceMenuItem = new JMenuItem("AHB Memory Mapped Interface");
	private JPopupMenu contextMenu = new JPopupMenu();

	//Colors
	private Color LightGray = new Color(211, 211, 211);
	private Color LightSkyBlue  = new Color(135, 206, 250);
	private Color LemonChiffon = new Color(255, 250, 205);
	private Color LightYellow = new Color(255, 255, 224);
	private Color DodgerBlue = new Color(30, 144, 255);
	private Color Chocolate = new Color(123, 63, 0);
	private Color LimeGreen = new Color(50, 205, 50);
	private Color MediumOrchid = new Color(186, 85, 211);
	private Color Maroon = new Color(128, 0, 0);
	private Color DeepPink = new Color(255, 20, 147);
	private Color SaddleBrown = new Color(139, 69, 19);
	private Color DarkOrange = new Color(255, 140, 0);
	private Color Crimson = new Color(220, 20, 60);
	private Color Navy = new Color(0, 0, 128);
	/**
	 * Ten colours, matching the % 10 used when buses pick a colour.
	 */
	private Color[] busColors = {DodgerBlue, Chocolate, LimeGreen, MediumOrchid, Maroon,
			DeepPink, SaddleBrown, DarkOrange, Crimson, Navy};	
}
