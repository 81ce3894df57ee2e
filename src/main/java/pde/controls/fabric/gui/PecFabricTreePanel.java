/*
 * Shows the PCIe fabric held in AppContext as a Swing tree of domains, switches and, when
 * showPorts is set, ports, with buttons to add, remove, save and load it. refreshForm is the hub:
 * it re-reads AppContext.fabric, rebuilds the nodes under the fixed "Fabric" root, reloads the
 * model, expands the domains and refreshes the linked graph panel if there is one. Node labels
 * carry the ids, and getId reads them back from the second space-separated word, so the label
 * format in createNodes and the parsing in getId must stay in step. Save writes the current fabric
 * with Java object serialization. Load replaces the shared AppContext.fabric, and both save and
 * load record the chosen file in AppContext.selectedFile.
 */
package pde.controls.fabric.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import pde.controls.fabric.AppContext;
import pde.controls.fabric.model.PcieDomain;
import pde.controls.fabric.model.PcieFabric;
import pde.controls.fabric.model.PciePort;
import pde.controls.fabric.model.PcieStation;
import pde.controls.fabric.model.PcieSwitch;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeLogHandler.LoggerMode;

public class PecFabricTreePanel extends JPanel {

	private static final long serialVersionUID = 2928431105848553515L;

	private final boolean SERIALIZE_TO_XML = false;		//false for binary serialization.

	private DefaultTreeModel treeModel = null;
	private JTree fabricTree = null;
	/**
	 * When true, each switch node gets one child per port, which adds a third level below the
	 * root.
	 */
	private boolean showPorts = true;

	private JButton btnAdd = new JButton("  ADD  ");
	private JButton btnRemove = new JButton("REMOVE");
	private JButton btnSave = new JButton(" SAVE ");
	private JButton btnLoad = new JButton(" LOAD ");
	private PcieFabric fabric = null;
	/**
	 * Stays null until setGraphPanel is called; refreshForm skips it while null.
	 */
	private PecFabricGraphPanel graphPanel;


	public PecFabricTreePanel() {
		this.fabric = AppContext.fabric;
		// initializeForm must run first, because layoutComponents and addListeners both use the
		// tree it creates.
		this.initializeForm();
		this.layoutComponents();
		this.addListeners();
	}


	private void layoutComponents() {
		this.setLayout(new BorderLayout());

		JScrollPane scrlPane = new JScrollPane(this.fabricTree);
		this.add(scrlPane, BorderLayout.CENTER);

		JPanel pnlNorth = new JPanel();
		pnlNorth.add(this.btnAdd);
		pnlNorth.add(this.btnRemove);
		this.add(pnlNorth, BorderLayout.NORTH);

		JPanel pnlSouth = new JPanel();
		pnlSouth.add(this.btnSave);
		pnlSouth.add(this.btnLoad);
		this.add(pnlSouth, BorderLayout.SOUTH);
	}


	private void addListeners() {
		this.btnAdd.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The depth of the selection picks the target, and no selection counts as the
				// root. For example, selecting "Sw 2" under "Dom 1" gives level 2, so domNum is 1
				// from the parent and swNum is the current switch count of domain 1. With the root
				// selected, domNum is the domain count. A port (level 3) leaves both values at 0.
				DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode)fabricTree.getLastSelectedPathComponent();
				int domNum = 0;
				int swNum = 0;
				int level = 0;
				if (selectedNode != null)
					level = selectedNode.getLevel();
				switch(level){
				case 0:
					domNum = fabric.getDomains().size();
					break;
				case 1:
					domNum = getId(selectedNode);
					swNum = fabric.getDomain(domNum).getSwtiches().size();
					break;
				case 2:
					domNum = getId(selectedNode.getParent());
					swNum = fabric.getDomain(domNum).getSwtiches().size();
					break;
				case 3:
					break;
				default:
				}
				showSwitchInfoDialog(domNum,swNum,true);
			}
		});

		this.btnRemove.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only a domain (level 1) or a switch (level 2) is removed; the root and port
				// nodes change nothing, but the tree is rebuilt in every case.
				DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode)fabricTree.getLastSelectedPathComponent();
				int domNum = 0;
				int swNum = 0;
				int level = 0;
				if (selectedNode != null)
					level = selectedNode.getLevel();
				switch(level){
				case 0:
					break;
				case 1:
					domNum = getId(selectedNode);
					fabric.removeDomain(domNum);
					break;
				case 2:
					domNum = getId(selectedNode.getParent());
					swNum = getId(selectedNode);
					PcieDomain domain = fabric.getDomain(domNum);
					domain.removeSwitch(swNum);
					break;
				case 3:
					break;
				default:
				}
				refreshForm();
			}
		});

		this.btnSave.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser fileChooser = new JFileChooser(new File("."));
				FileNameExtensionFilter fabricFilter = new FileNameExtensionFilter("Fabric file (*.fabric)", "fabric");

				fileChooser.setFileFilter(fabricFilter);
				int retVal = fileChooser.showSaveDialog(getParent());
				File selectedFile = fileChooser.getSelectedFile();
				if (retVal != JFileChooser.APPROVE_OPTION || selectedFile == null)
					return;

				// A name without the extension gets it appended, so "net" becomes "net.fabric";
				// the overwrite check below then tests the file that will actually be written.
				if (!selectedFile.getName().endsWith(".fabric"))
					selectedFile = new File(selectedFile.getAbsoluteFile() + ".fabric");

				if (selectedFile.exists()) {
					int option = JOptionPane.showConfirmDialog(PecFabricTreePanel.this, "Overwrite existing file " + selectedFile.getName() + "?", "", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
					if (option != JOptionPane.YES_OPTION) 
						return;
				}

				if (selectedFile != null) {
					try {
						FileOutputStream fos = new FileOutputStream(selectedFile);
						ObjectOutputStream oos = new ObjectOutputStream(fos);
						// Writes the whole object graph reachable from the fabric, so every class
						// in it must be Serializable.
						oos.writeObject(PecFabricTreePanel.this.fabric);
						oos.close();
						fos.close();
						PdeLogHandler.logError(LoggerMode.FILE, "Fabric data serialized to " + selectedFile.getAbsolutePath());
					} catch (IOException ioe) {
						ioe.printStackTrace();
						JOptionPane.showMessageDialog(PecFabricTreePanel.this, "Error in saving fabric file " + selectedFile.getName() + ": " + ioe.getMessage(), "", JOptionPane.ERROR_MESSAGE);
						return;
					}
				}
				// Reached only after a successful write, because the IOException branch shows a
				// message and returns.
				AppContext.selectedFile = selectedFile;
			}
		});

		this.btnLoad.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser fileChooser = new JFileChooser(new File("."));
				FileNameExtensionFilter fabricFilter = new FileNameExtensionFilter("Fabric file (*.fabric)", "fabric");

				fileChooser.setFileFilter(fabricFilter);
				int retVal = fileChooser.showOpenDialog(getParent());
				File selectedFile = fileChooser.getSelectedFile();
				if (retVal == JFileChooser.APPROVE_OPTION) {
					if (selectedFile != null) {
						PdeLogHandler.logError(LoggerMode.FILE, "Loading fabric data from " + selectedFile.getAbsolutePath());
						try {
							FileInputStream fis = new FileInputStream(selectedFile);
							ObjectInputStream ois = new ObjectInputStream(fis);
							// Only the project's own classes and the JDK's are read from the file.
							ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("pde.**;java.**;!*"));
							PecFabricTreePanel.this.fabric = (PcieFabric) ois.readObject();
							// Publishes the loaded fabric, because refreshForm re-reads
							// AppContext.fabric rather than this field; if loading fails, both
							// keep their previous value.
							AppContext.fabric = PecFabricTreePanel.this.fabric;
							ois.close();
							fis.close();
						} catch (IOException ioe) {
							PdeLogHandler.logError(LoggerMode.FILE, "Error in deserializing selected fabric file.");
							ioe.printStackTrace();
						} catch (ClassNotFoundException e1) {
							PdeLogHandler.logError(LoggerMode.FILE, "Error in deserializing selected fabric file.");
							e1.printStackTrace();
						}
					}
				}
				AppContext.selectedFile = selectedFile;
				// Rebuilds from AppContext.fabric whether or not a file was loaded.
				refreshForm();
			}
		});

		this.fabricTree.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// selRow is -1 when the press is not on a row; selPath is null in that case, so
				// the row test must come first.
				int selRow = fabricTree.getRowForLocation(e.getX(), e.getY());
				TreePath selPath = fabricTree.getPathForLocation(e.getX(), e.getY());
				// A path count of 3 means root, domain and switch, so only switch nodes react, and
				// only to a double-click.
				if (selRow != -1 && selPath.getPathCount() == 3)
					if (e.getClickCount() == 2) {
						int domNum = 0;
						int swNum = 0;
						domNum = getId((TreeNode)selPath.getPathComponent(1));
						swNum = getId((TreeNode)selPath.getPathComponent(2));
						PcieDomain domain = fabric.getDomain(domNum);
						PcieSwitch sw = domain.getSwitch(swNum);
						showSwitchInfoDialog(sw.getParentDomain().getDomainId(), sw.getSwitchId(), false);
					}
			}
		});
	}


	/**
	 * Rebuilds the tree through refreshForm after an add or a switch double-click.
	 */
	private void showSwitchInfoDialog(int domId, int swId, boolean addMode) {
		refreshForm();
	}


	private void initializeForm() {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("Fabric");
		this.treeModel = new DefaultTreeModel(root);
		this.fabricTree = new JTree(treeModel);
		this.refreshForm();
	}


	private DefaultMutableTreeNode createNodes() {
		// The root is kept and its children are cleared, so repeated refreshes replace the nodes
		// instead of adding duplicates.
		DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) this.treeModel.getRoot();
		rootNode.removeAllChildren();

		DefaultMutableTreeNode domainNode = null;
		DefaultMutableTreeNode switchNode = null;
		DefaultMutableTreeNode portNode = null;

		for (PcieDomain dom : this.fabric.getDomains()) {
			domainNode = new DefaultMutableTreeNode("Dom " + dom.getDomainId());

			for (PcieSwitch sw : dom.getSwtiches()) {
				switchNode = new DefaultMutableTreeNode("Sw " + sw.getSwitchId());

				if(this.showPorts) {
					for (PcieStation stn : sw.getStations()) {
						for (PciePort port : stn.getPorts()) {
							// The port number is zero-padded to two digits, so port 5 shows as
							// "P_05" followed by the port type.
							portNode = new DefaultMutableTreeNode("P_"+ (String.format("%02d", port.getPortInSwitch()))+ " " + port.getPortType().toString());
							switchNode.add(portNode);
						}
					}
				}
				domainNode.add(switchNode);
			}
			rootNode.add(domainNode);
		}

		return rootNode;
	}


	public void refreshForm() {
		this.fabric = AppContext.fabric;
		this.createNodes();
		// The nodes were changed directly rather than through the model, so reload is needed
		// before the JTree shows the new structure.
		this.treeModel.reload();
		this.expandAllNodes(this.fabricTree);
		if(this.graphPanel != null)
			this.graphPanel.refreshForm();
	}


	private void expandAllNodes(JTree tree) {
		// Walks every node in preorder with getNextNode and expands each domain (level 1), which
		// makes the switches visible. Switch nodes stay collapsed, so their ports stay hidden
		// until the user opens them.
		DefaultMutableTreeNode currentNode = (DefaultMutableTreeNode) tree.getModel().getRoot();
		while (currentNode != null) {
			if(currentNode.getLevel() == 1)
				tree.expandPath(new TreePath(currentNode.getPath()));
			currentNode = currentNode.getNextNode();
		}
	}


	/**
	 * Returns the number after the first space in a node's label, so "Dom 3" gives 3. The label
	 * must contain a space; if the second word is not a number, the error is logged and 0 is
	 * returned.
	 */
	public int getId(TreeNode node) {
		String[] vals = node.toString().split(" ");
		int id = 0;
		try {
			id = Integer.parseInt(vals[1]);
		} catch (NumberFormatException nfe) {
			PdeLogHandler.logError(LoggerMode.FILE, nfe);
		}

		return id;
	}


	/**
	 * Links the graph view so that each refreshForm here also refreshes it.
	 */
	public void setGraphPanel(PecFabricGraphPanel graph) {
		this.graphPanel = graph;
	}
}
