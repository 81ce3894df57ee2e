/*
 * Hosts the system tree views as tabs, one PecSysTreeViewControl for each tree mode except
 * LANE_MARGIN, with a color legend and a zoom slider above them. Each control gets this form as
 * its parent, so when it redraws it reads the slider through getZoomLevel. Switching tabs or
 * releasing the slider refreshes only the selected tab; the other tabs redraw when they are
 * selected.
 */
package pde.controls.systree;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import pde.UIConstants;
import pde.controls.PecUserFormControl;

public class PecSysTreeViewForm extends PecUserFormControl { 

	private static final long serialVersionUID = 803149035114269036L;

	// container panel that has all tabbed sub forms
	private JTabbedPane tabPane = new JTabbedPane();
	private Font defaultFont = UIConstants.TREE_VIEW_FONT;	
	private JPanel legendPanel = new JPanel();
	private JLabel legendLabel = new JLabel("Legend - ");
	private JLabel nonPlxLabel = new JLabel("Non-BRCM Device");
	private JLabel plxLabel = new JLabel("BRCM Device");
	private JLabel plxInternalLabel = new JLabel("BRCM Internal");
	private JLabel zoomMinLabel = new JLabel("Zoom : (-)");
	/**
	 * The range 1..5 with a start of 3 matches the clamp in the control's setZoomFactor and the
	 * zoom of 3 it uses when it has no parent form.
	 */
	private JSlider zoomSlider = new JSlider(1, 5, 3);
	private JLabel zoomMaxLabel = new JLabel("(+)");

	/**
	 * refreshForm casts the selected tab, so the tabs must be added in initComponents before it is
	 * called. Once a tab is added, the first one is selected.
	 */
	public PecSysTreeViewForm() { 
		initComponents();
		layoutComponents();
		addActionListeners();
		refreshForm();
	}

	private void initComponents() {
		// add the legends colors
		this.legendLabel.setFont(defaultFont);
		this.nonPlxLabel.setFont(defaultFont);
		this.plxLabel.setFont(defaultFont);
		this.plxInternalLabel.setFont(defaultFont);
		this.zoomMinLabel.setFont(defaultFont);
		this.zoomMaxLabel.setFont(defaultFont);
		this.zoomSlider.setFont(defaultFont);
		this.legendPanel.setBackground(UIConstants.WHITE);
		this.nonPlxLabel.setOpaque(true);
		this.nonPlxLabel.setBackground(UIConstants.LEMON_CHIFFON);
		this.plxLabel.setOpaque(true);
		this.plxLabel.setBackground(UIConstants.LIGHT_SKY_BLUE);
		this.plxInternalLabel.setOpaque(true);
		this.plxInternalLabel.setBackground(UIConstants.LIGHT_SKY_BLUE.darker());
		this.zoomSlider.setBackground(UIConstants.WHITE_SMOKE);
		this.zoomSlider.setMajorTickSpacing(1);
		this.zoomSlider.setMaximumSize(new Dimension(80, 20));
		// add the 'JPanels' one for each 'tree view modes' to 'tabPane'
		for (TreeMode mode : TreeMode.values()) {
			if(mode == TreeMode.LANE_MARGIN) continue;
			PecSysTreeViewControl view = new PecSysTreeViewControl(mode);
			view.setParentUserForm(this);
			// Each tab is titled with the mode's toString value.
			tabPane.add(mode.toString(), view);
		}
	}

	private void layoutComponents() {
		this.legendPanel.setLayout(
			new BoxLayout(this.legendPanel, BoxLayout.LINE_AXIS));
		this.legendPanel.add(Box.createHorizontalStrut(5));
		this.legendPanel.add(this.legendLabel);
		this.legendPanel.add(Box.createHorizontalStrut(5));
		this.legendPanel.add(this.nonPlxLabel);
		this.legendPanel.add(Box.createHorizontalStrut(10));
		this.legendPanel.add(this.plxLabel);
		this.legendPanel.add(Box.createHorizontalStrut(10));
		this.legendPanel.add(this.plxInternalLabel);
		this.legendPanel.add(Box.createHorizontalStrut(30));
		this.legendPanel.add(this.zoomMinLabel);
		this.legendPanel.add(this.zoomSlider);
		this.legendPanel.add(this.zoomMaxLabel);
		this.legendPanel.add(Box.createHorizontalGlue());
		setLayout(new BorderLayout());
		add(legendPanel, BorderLayout.NORTH);
		add(tabPane, BorderLayout.CENTER); 
	}

	private void addActionListeners() {
		// add change listener to 'tabPane'
		tabPane.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// call for the 'refreshForm' function to refresh 
				// the selected tab form
				((PecSysTreeViewControl)tabPane.getSelectedComponent()).refreshForm();
			}
		});
		// add change listener to the slider
		this.zoomSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				JSlider source = (JSlider)e.getSource();
				// Refreshes only once the drag ends, so the tree is not rebuilt for every value
				// the slider passes through.
				if (!source.getValueIsAdjusting()) {
					refreshForm();
				}
			}
			
		});
	}
	
	/**
	 * Read by each tab control in doDraw to choose its zoom.
	 */
	public int getZoomLevel(){
		return this.zoomSlider.getValue();
	}

	/**
	 * Assumes every tab is a PecSysTreeViewControl; only the visible tab is rebuilt.
	 */
	@Override
	public void refreshForm() {
		// call for 'refreshForm' function on the selected tab
		((PecSysTreeViewControl)this.tabPane.getSelectedComponent()).refreshForm();
	}
}
