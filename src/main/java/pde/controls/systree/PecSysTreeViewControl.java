/*
 * Shows a device tree for one tree mode inside a scroll pane. doDraw builds the node tree with
 * PdeTreeBuilder and walks it depth first in addLabels, creating one label per node and widening
 * nodes to fit their labels. It then computes positions with TreeLayoutMgr. On every repaint,
 * paintNodes places each label at its layout bounds and draws the connector lines, using
 * nodeLabelMap and treeLayout filled by that draw. refreshForm clears all of this state on the
 * event thread before doDraw queues the rebuild. Context-menu actions act on currentDeviceNode:
 * they select the device in the Device Explorer list and open register forms or a lane-margin
 * view.
 */
package pde.controls.systree;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.Popup;
import javax.swing.SwingUtilities;

import pde.UIConstants;
import pde.controls.PecFormManager;
import pde.controls.PecRemoteDeviceList;
import pde.controls.PecUserFormControl;
import pde.controls.systree.Node.Type;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.manager.DeviceOperations;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeLogHandler.LoggerMode;

public class PecSysTreeViewControl extends PecUserFormControl {

	private static final long serialVersionUID = 5521054489118716520L;
	private JScrollPane scrollPane = new JScrollPane();

	/**
	 * The field initializer sets treeMode to NORMAL before this body runs, so the assignment must
	 * come before initComponents, which reads treeMode to decide whether the lane-margining item
	 * goes in the menu.
	 */
	public PecSysTreeViewControl(TreeMode mode) {
		// initialize the tree mode
		this.treeMode = mode;
		initComponents();
		addActionListeners();		
		setLayout(new BorderLayout());
		// With no layout manager, labels stay where paintNodes puts them via setBounds from the
		// computed tree layout.
		treePanel.setLayout(null);
		// Tree panel is added to a scroll pane
		scrollPane.setViewportView(treePanel);
		add(scrollPane, BorderLayout.CENTER);
		// create a map b/w the label names & its corresponding 'Node' objects.
		this.lblnameDevNodeMap = new TreeMap<String, DeviceNode>();
	}

	private void addActionListeners() {
		// Each register listener re-reads the key from the explorer list after selecting it, so
		// the form opens with the list's key rather than the one held by the node.
		configMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (currentDeviceNode == null)
					return;
				PdeDeviceKey deviceKey = currentDeviceNode.getDeviceKey();
				// select the device in the list maintained in the 'Device Explorer'
				selectDevice(deviceKey);
				// get the latest copy of the device key from the explorer list
				PecRemoteDeviceList remoteDeviceList = PecFormManager.getMgr()
						.getDeviceExplorer().getRemoteDeviceList();
				deviceKey = remoteDeviceList.getSelectedDeviceKey();
				openForm(DeviceOperations.RegistersPciConfiguration, deviceKey);
			}
		});

		mMapMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (currentDeviceNode == null)
					return;
				PdeDeviceKey deviceKey = currentDeviceNode.getDeviceKey();
				// select the device in the list maintained in the 'Device Explorer'
				selectDevice(deviceKey);
				// get the latest copy of the device key from the explorer list
				PecRemoteDeviceList remoteDeviceList = PecFormManager.getMgr()
						.getDeviceExplorer().getRemoteDeviceList();
				deviceKey = remoteDeviceList.getSelectedDeviceKey();
				openForm(DeviceOperations.RegistersMemoryMapped, deviceKey);
			}
		});

		ahbMemoryMappedInterfaceMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (currentDeviceNode == null)
					return;
				PdeDeviceKey deviceKey = currentDeviceNode.getDeviceKey();
				selectDevice(deviceKey);
				PecRemoteDeviceList remoteDeviceList = PecFormManager.getMgr()
						.getDeviceExplorer().getRemoteDeviceList();
				deviceKey = remoteDeviceList.getSelectedDeviceKey();
				openForm(DeviceOperations.AHBMemoryMappedInterface, deviceKey);
			}
		});

		// Does nothing when no node is current or the node has no marginable key. The latter case
		// logs a warning.
		laneMarginingMenuItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (currentDeviceNode == null)
					return;
				PdeDeviceKey deviceKey = currentDeviceNode.getDeviceKey();
				// get the target device key for the selected marginable port
				ArrayList<Object> formData = new ArrayList<Object>();
				if (currentDeviceNode.getMarginableDevKey() == null) {
					PdeLogHandler.log(Level.WARNING, LoggerMode.UI,
							"Selected device cannot be margined!!");
					return;
				}
				formData.add(currentDeviceNode.getMarginableDevKey());
				// for an upstream component, put its key at the beginning
				if(currentDeviceNode.isUpstreamComponent())
					formData.add(0, currentDeviceNode.getDeviceKey());
				else
					formData.add(currentDeviceNode.getDeviceKey());				
				
				PecRemoteDeviceList remoteDeviceList = PecFormManager.getMgr()
						.getDeviceExplorer().getRemoteDeviceList();
				
				//show the device view for the parent of the first key, if there is one
				PdeDeviceKey topKey = remoteDeviceList.getParentKey((PdeDeviceKey) formData.get(0));
				if(topKey != null){
					deviceKey = topKey;					
				}
				
				// The view is shown only when this control sits inside a lane-margin form; in any
				// other parent the click has no effect.
				if (getParentUserForm() instanceof PecGen4LaneMarginForm) {
					((PecGen4LaneMarginForm)getParentUserForm()).
						showMarginView(PdeDevice.PdeDeviceAccessMode.REMOTE, 
							deviceKey, formData);
				}
			}
		});
	}

	private void initComponents() {
		// set to white color for the background
		treePanel.setBackground(UIConstants.WHITE);
		scrollPane.setBackground(UIConstants.WHITE);
		this.treePanel.setOpaque(true);
		this.scrollPane.setBorder(BorderFactory.createEmptyBorder());
		// The lane-margining item and its separator appear only in LANE_MARGIN mode; the three
		// register items are added in every mode.
		if(treeMode == TreeMode.LANE_MARGIN) {
			contextMenu.add(laneMarginingMenuItem);
			contextMenu.addSeparator();
		}		
		contextMenu.add(configMenuItem);
		contextMenu.add(mMapMenuItem);
		contextMenu.add(ahbMemoryMappedInterfaceMenuItem);		
	}

	@Override
	public void refreshForm() {
		// Runs on the event thread, so clearing the maps and labels cannot interleave with a
		// paint. doDraw then queues the rebuild as a later event.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if(devInfoPopup != null)
					devInfoPopup.hide();
				lblnameDevNodeMap.clear();
				nodeLabelMap.clear();
				treeQ.clear();
				treePanel.removeAll();				
				treePanel.getGraphics().clearRect(0, 0, 
						treePanel.getWidth(), treePanel.getHeight());
				// now redraw the device-tree
				doDraw();
				treePanel.repaint();				
			}
		});
	}

	public void doDraw() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				try
				{
					// Starting at -1 lets the first bus increment to 0 and take busColors[0].
					numBusCounted = -1;
					// take the zoom level from the parent form, if available
					if(parentUserForm instanceof PecSysTreeViewForm)
						setZoomFactor(((PecSysTreeViewForm)parentUserForm).getZoomLevel());
					else
						setZoomFactor(3);
					rootNode = new PdeTreeBuilder().buildData(treeMode);
					if(rootNode != null)
					{
						// Labels are created first so that the node sizes they enlarge are already
						// in place when TreeLayoutMgr computes positions and the overall width and
						// height.
						addLabels(rootNode);
						treeLayout = new TreeLayoutMgr(rootNode);
						formWidth = (int) treeLayout.getMaxWidth();
						formHeight = (int) treeLayout.getMaxHeight();
						// The panel's preferred size returns these values, so the scroll pane's
						// scrollable area covers the whole tree.
						treePanel.setSize(formWidth, formHeight);
					}
				}
				catch(RemoteException re){
					PdeLogHandler.logError(LoggerMode.BOTH, "PDE Error", "<html>Unable to connect to the remote server. " +
							"<br>Please try restarting the application to fix the issue.</html>", re);
				}
				catch(Exception ex){
					PdeLogHandler.logError(LoggerMode.BOTH, ex);
				}
			}
		});
	}	

	/**
	 * Recursive pre-order walk, so buses take colors in the order they are met. The 11th bus gets
	 * busColors[10 % 10] = busColors[0] again.
	 */
	private void addLabels(Node node) {
		PecDevNodeLabel label = 
			new PecDevNodeLabel(this, node, scaledFont, icon);
		if(node.getType() == Type.Bus) {
			numBusCounted++;
			Color busColor = busColors[numBusCounted%busColors.length];
			((Bus)node).setDrawColor(busColor);
			label.setForeground(busColor);
			label.setBackground(UIConstants.WHITE_SMOKE);
		}
		// draw a border for the nodes based on selected configurations
		if(node.getType() == Type.Device && 
			(treeMode == TreeMode.NORMAL || treeMode == TreeMode.PCIE_CAP)) {
			label.setForeground(UIConstants.BLACK);
			label.setBorder((BorderFactory.createLineBorder(UIConstants.BLACK)));
		}
		// get the size of label depending on the text & icon length
		Dimension prefSize = label.getPreferredSize();
		// A node smaller than its label is grown to the label size plus 10 px padding. For
		// example, a preferred width of 60 with a node width of 50 becomes 70. Larger nodes are
		// left as they are.
		if(node.getNodeWidth() < prefSize.width)
			node.setNodeWidth(prefSize.width + 10);
		if(node.getNodeHeight() < prefSize.height)
			node.setNodeHeigth(prefSize.height + 10);
		treePanel.add(label);
		if(node.getType() == Type.Device){
			// The map is keyed by label name, so a second device with the same label name replaces
			// the first.
			this.lblnameDevNodeMap.put(label.getName(), (DeviceNode)node);
		}
		this.nodeLabelMap.put(node, label);
		for (Node child : node.getChildren()) {
			addLabels(child);
		}
	}


	/**
	 * Called from the panel's paintComponent on every repaint; it returns quietly for nodes that
	 * have no label yet, as happens before the first draw.
	 */
	private void paintNodes(Graphics graphicsObj, Node node) {
		if(node == null) return;
		JLabel label = this.nodeLabelMap.get(node);
		if(label == null) return;
		Rectangle nodePos = this.treeLayout.getNodeBounds(node);
		label.setBounds(nodePos);
		// A non-bus node with children takes its line color from its first child, which is cast to
		// Bus.
		if(node.getType() == Type.Bus) graphicsObj.setColor(((Bus)node).getDrawColor());
		else if (node.getChildren().size() > 0){
			Node childBus = node.getChildren().get(0);
			if(childBus != null)
				graphicsObj.setColor(((Bus)childBus).getDrawColor());
		}
		// Child connectors start one pixel above the node's top edge. The root instead gets a gray
		// stem from its bottom edge down MARGIN_Y/3 (20/3 = 6 px). For example, a root at y=10
		// with height 30 gets a stem from 40 to 46, and its children hang from y=46.
		int parentMidY = nodePos.y - 1;
		if(node.getType() == Type.Root) {
			parentMidY = nodePos.y  + nodePos.height + MARGIN_Y/3;
			int rootMidX = nodePos.x  + nodePos.width/2;
			int rootMidy = nodePos.y  + nodePos.height;
			graphicsObj.setColor(UIConstants.GRAY);
			graphicsObj.drawLine(rootMidX, rootMidy, rootMidX, parentMidY);
		}
		ArrayList<Node> children = node.getChildren();
		for(Node child : children) {
			Rectangle childPos = this.treeLayout.getNodeBounds(child);
			int childMidX = childPos.x + childPos.width/2;
			int childMidY = childPos.y;
			graphicsObj.drawLine(childMidX, parentMidY, childMidX, childMidY);
		}
		// Joins the vertical drops with one horizontal line spanning the centers of the leftmost
		// and rightmost children.
		if(children.size() > 0) {
			Node leftChild = node.getLeftMostChild();
			Node rightChild = node.getRightMostChild();
			Rectangle leftPos = this.treeLayout.getNodeBounds(leftChild);
			Rectangle rightPos = this.treeLayout.getNodeBounds(rightChild);
			int startX = leftPos.x + leftPos.width/2; 
			int endX = rightPos.x + rightPos.width/2; 
			int y  = parentMidY;
			graphicsObj.drawLine(startX, y, endX, y);
		}
		for(Node child : node.getChildren()) {
			paintNodes(graphicsObj, child);
		}
	}

	/**
	 * Clamps the zoom to 1..5, so 0 becomes 1 and 7 becomes 5. At zoom 3 the icon is scaled to
	 * 24x24 px and the font is derived at 3*2+5 = 11 pt.
	 */
	public void setZoomFactor(int zoom)
	{
		zoom = zoom < 1 ? 1 : zoom;
		zoom = zoom > 5 ? 5 : zoom;
		this.zoomLevel = zoom;
		// re-compute the images and font if zoom level changes
		try {
			Image image = ImageIO.read(ClassLoader.getSystemResource("IconList/green-tick-20.png"));
			image = image.getScaledInstance(8*zoomLevel, 8*zoomLevel, Image.SCALE_SMOOTH);
			this.icon = new ImageIcon(image);
		} catch (IOException e2) {	e2.printStackTrace();	}
		this.scaledFont = UIConstants.TREE_VIEW_FONT.deriveFont(zoom*2 + 5f);
	}

	// select the device in the list maintained in the 'Device Explorer'
	void selectDevice(PdeDeviceKey key) {
		PecRemoteDeviceList remoteDeviceList = PecFormManager.getMgr()
				.getDeviceExplorer().getRemoteDeviceList();
		remoteDeviceList.selectDeviceType(PecRemoteDeviceList.SelectedPciDeviceType.AllPciDevices);
		remoteDeviceList.selectItem(key);
	}

	/**
	 * Builds the form title in hex. Non-PCI families get "{deviceId-revision}", with "-direction"
	 * appended unless the direction is Regular. PCI type 0 and type 1 devices get
	 * "{deviceId-vendorId-revision}". Failures to open are logged, not thrown.
	 */
	private void openForm(DeviceOperations deviceOp, PdeDeviceKey deviceKey) {
		String deviceOperationText = "";
		// non-PCI devices show the direction instead of the vendor id
		if(deviceKey.getDeviceFamily() != PdeDevice.PdeDeviceFamily.PciType0DeviceFamily
				&& deviceKey.getDeviceFamily() != PdeDevice.PdeDeviceFamily.PciType1DeviceFamily) {
			String direction = deviceKey.getDirection() != PdeDevice.DeviceDirection.Regular
					? "-" + deviceKey.getDirection() : "";
			deviceOperationText = deviceOp.getOperationDescription() + " {"
					+ Integer.toHexString(deviceKey.getPciDeviceId()) + "-"
					+ Integer.toHexString(deviceKey.getPciRevision()) + direction + "}";
		}
		else {
			deviceOperationText = deviceOp.getOperationDescription() + " {"
					+ Integer.toHexString(deviceKey.getPciDeviceId()) + "-"
					+ Integer.toHexString(deviceKey.getPciVendorId()) + "-"
					+ Integer.toHexString(deviceKey.getPciRevision()) + "}";
		}
		try {
			PecFormManager.getMgr().deviceOperationSelected(deviceKey, deviceOp, 
					deviceOperationText, PdeDevice.PdeDeviceAccessMode.REMOTE, null);
		}
		catch(Exception oe) {
			PdeLogHandler.logError(LoggerMode.BOTH, "PDE Error", "Error opening " + deviceOp, oe);
		}
	}

	/**
	 * Every menu action reads this node and returns without doing anything while it is null.
	 */
	DeviceNode currentDeviceNode = null;
	
	static int MARGIN_X = 10;
	static int MARGIN_Y = 20;
	static int verticalSpacer = 15;
	private int formWidth = 0;
	private int formHeight = 0;
	public static Font defaultFont = UIConstants.TREE_VIEW_FONT;
	Popup devInfoPopup;

	/**
	 * Repaints draw the whole tree from rootNode, so its labels are repositioned and its lines
	 * redrawn on each refresh of this panel.
	 */
	private JPanel treePanel = new JPanel() {
		private static final long serialVersionUID = -3520016808432556034L;
		// override paintComponent function, which gets called for each JPanel refresh
		@Override
		protected void paintComponent(Graphics graphicsObj)
		{
			super.paintComponent(graphicsObj);
			paintNodes(graphicsObj, rootNode);
		}
		
		@Override
		public Dimension getPreferredSize() {
			return new Dimension(formWidth, formHeight);
		}
	};
	
	private Queue<Queue<Node>> treeQ = new LinkedList<Queue<Node>>();

	private Node rootNode;

	/**
	 * Filled by addLabels for device nodes only, keyed by label name.
	 */
	SortedMap<String, DeviceNode> lblnameDevNodeMap;
	JMenuItem configMenuItem = new JMenuItem("PCI Config Register");
	JMenuItem mMapMenuItem = new JMenuItem("Memory Mapped Registers");
	JMenuItem ahbMemoryMappedInterfaceMenuItem = new JMenuItem("AHB Memory Mapped Interface");
	JMenuItem laneMarginingMenuItem = new JMenuItem("Lane Margining");
	JMenuItem addNodeMenuItem = new JMenuItem("Add child node");
	JPopupMenu contextMenu = new JPopupMenu();

	// create the tree-view mode (set to normal mode by default)
	private TreeMode treeMode = TreeMode.NORMAL;

	private Color busColors[] = {UIConstants.DODGER_BLUE, UIConstants.CHOCOLATE,
			UIConstants.LIME_GREEN, UIConstants.MEDIUM_ORCHID, UIConstants.MAROON, 
			UIConstants.DEEP_PINK, UIConstants.SADDLE_BROWN, UIConstants.DARK_ORANGE, 
			UIConstants.CRIMSON, UIConstants.NAVY};

	private TreeLayoutMgr treeLayout = null;

	/**
	 * Links each node to its label; filled by addLabels and read by paintNodes to position labels.
	 */
	private HashMap<Node, JLabel> nodeLabelMap = new HashMap<Node, JLabel>();

	private int numBusCounted = -1;

	private int zoomLevel = 1;

	private ImageIcon icon = null;

	private Font scaledFont = defaultFont;

	private PecUserFormControl parentUserForm;

	@Override
	public String getStatus() {
		return "System Tree View";
	}

	@Override
	public PecUserFormControl getParentUserForm() {
		return this.parentUserForm;
	}


	@Override
	public void setParentUserForm(PecUserFormControl value) {
		this.parentUserForm = value;
	}

}
