/*
 * Builds a fixed-size popup card for a tree node: a gradient title bar holding the given title
 * sits above a pale panel that lists the node's hover info as name and value labels side by side.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

import pde.UIConstants;
import pde.utilities.PdeNameValuePair;

public class PdeTreePopupPanel extends JPanel {

	private static final long serialVersionUID = 4621448003258992302L;

	// Colors for the titlePanel
	private Color titleGradientStartColor = new Color(205, 143,  63);
	private Color titleGradientEndColor   = new Color(222, 184, 135);  // burlywood

	/**
	 * Field initializers run in textual order, so both colours are already set when this panel is
	 * created with them.
	 */
	private PecGradientPanel titlePanel = new PecGradientPanel(titleGradientStartColor, titleGradientEndColor);
	private JPanel contentPanel = new JPanel();

	private String title;
	private PecTreeViewForm.DeviceNode node;

	/**
	 * title and node are stored before initComponents runs, because it reads both.
	 */
	public PdeTreePopupPanel(String title, PecTreeViewForm.DeviceNode node) {
		this.title = title;
		this.node = node;

		initComponents();

		setLayout(new BorderLayout());
		add(titlePanel, BorderLayout.NORTH);
		add(contentPanel, BorderLayout.CENTER);

		setPreferredSize(new Dimension(235, 155));
	}

	private void initComponents() {

		setBorder(BorderFactory.createLineBorder(UIConstants.BLACK));

		JLabel titleLabel = new JLabel(title);
		titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		titlePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		titlePanel.add(titleLabel);

		contentPanel.setBackground(new Color(255,255,240));
		contentPanel.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 2));

		// Useful layout for TableLayout-ish layouts

		GridLayout layout = new GridLayout(0, 2);
		layout.setHgap(5);
		contentPanel.setLayout(layout);
		
		PdeNameValuePair[] values = node.getHoverInfo();
		for (PdeNameValuePair val : values) {
			JLabel keyLabel = new JLabel(val.getName());
			JLabel valLabel = new JLabel(val.getPair().toString());
			contentPanel.add(keyLabel);
			contentPanel.add(valLabel);
		}
	}
}
