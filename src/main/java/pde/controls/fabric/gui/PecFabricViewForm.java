/*
 * Builds a form with a colour legend of PCIe port types across the top and a horizontal split pane
 * filling the rest, with a tree panel on the left and a graph panel on the right. The legend is
 * assembled first, then the two panels are created and the tree panel is handed the graph panel
 * before both go into the split pane.
 */
package pde.controls.fabric.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import pde.UIConstants;
import pde.controls.PecUserFormControl;
import pde.controls.fabric.model.PciePortType;

public class PecFabricViewForm extends PecUserFormControl {

	private static final long serialVersionUID = -1926090531817908814L;
	
	private PecFabricTreePanel treePanel;
	private PecFabricGraphPanel fabricPanel;
	private JSplitPane splitPaneLeft;
	private JPanel legendPanel = new JPanel();
	private JLabel legendLabel = new JLabel("Port Type : ");
	private JLabel dsPortLabel = new JLabel("Downstream (0)");
	private JLabel fabPortLabel = new JLabel("Fabric (1)");
	private JLabel mgmtPortLabel = new JLabel("Mgmt (2)");
	private JLabel hostPortLabel = new JLabel("Host (3)");

	public PecFabricViewForm() {
		super();
		// The legend labels are field initialisers, so they already exist when the legend is built
		// here, before the legend panel is added to the north.
		this.initLegend();
		this.treePanel = new PecFabricTreePanel();
		this.fabricPanel = new PecFabricGraphPanel();
		// Gives the tree panel a reference to the graph panel instance that is then placed in the
		// split pane.
		this.treePanel.setGraphPanel(this.fabricPanel);

		this.setLayout(new BorderLayout());
		this.splitPaneLeft = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, this.treePanel, this.fabricPanel);
		this.splitPaneLeft.setDividerLocation(0.3);
		// A resize weight of 0.1 gives the left tree panel 10% of any extra width and the graph
		// panel 90%.
		this.splitPaneLeft.setResizeWeight(0.1);
		this.add(this.legendPanel, BorderLayout.NORTH);
		this.add(this.splitPaneLeft, BorderLayout.CENTER);
	}


	private void initLegend() {
		this.legendPanel.setBackground(UIConstants.WHITE);

		this.legendLabel.setBackground(UIConstants.WHITE);
		this.dsPortLabel.setBackground(PciePortType.DOWNSTREAM.getPortColor());
		this.fabPortLabel.setBackground(PciePortType.FABRIC.getPortColor());
		this.mgmtPortLabel.setBackground(PciePortType.MANAGEMENT.getPortColor());
		this.hostPortLabel.setBackground(PciePortType.HOST.getPortColor());

		// JLabels are not opaque by default, so without this their background colours would not be
		// painted.
		this.legendLabel.setOpaque(true);
		this.dsPortLabel.setOpaque(true);
		this.fabPortLabel.setOpaque(true);
		this.mgmtPortLabel.setOpaque(true);
		this.hostPortLabel.setOpaque(true);
		
		this.legendLabel.setFont(UIConstants.TREE_VIEW_FONT);
		this.dsPortLabel.setFont(UIConstants.TREE_VIEW_FONT);
		this.fabPortLabel.setFont(UIConstants.TREE_VIEW_FONT);
		this.mgmtPortLabel.setFont(UIConstants.TREE_VIEW_FONT);
		this.hostPortLabel.setFont(UIConstants.TREE_VIEW_FONT);

		this.legendPanel.setLayout(new BoxLayout(this.legendPanel, BoxLayout.LINE_AXIS));
		// The first gap, 15 by 20, sets a 15 pixel left margin and a 20 pixel minimum row height;
		// the later gaps only add 15 pixels of horizontal spacing.
		this.legendPanel.add(Box.createRigidArea(new Dimension(15,20)));
		this.legendPanel.add(this.legendLabel);
		this.legendPanel.add(Box.createRigidArea(new Dimension(15,0)));
		this.legendPanel.add(this.dsPortLabel);
		this.legendPanel.add(Box.createRigidArea(new Dimension(15,0)));
		this.legendPanel.add(this.fabPortLabel);
		this.legendPanel.add(Box.createRigidArea(new Dimension(15,0)));
		this.legendPanel.add(this.mgmtPortLabel);
		this.legendPanel.add(Box.createRigidArea(new Dimension(15,0)));
		this.legendPanel.add(this.hostPortLabel);
	}

}
