/*
 * Builds a fixed-size popup with a gradient title bar over a two-column grid that pairs each name
 * from the node's hover information with its value. The constructor stores the title and node
 * first, because initComponents reads both, and only then arranges the title above the content.
 */
package pde.controls.systree;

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
import pde.controls.PecGradientPanel;
import pde.utilities.PdeNameValuePair;

/**
 * Popup panel with a title bar and the hover information of a tree node.
 */
public class PdeTreePopup extends JPanel
{
	private static final long serialVersionUID = 4621448003258992302L;
	
	private Color titleGradientStartColor = new Color(205,143,63);
	private Color titleGradientEndColor = new Color(222,184,135);
	private PecGradientPanel titlePanel = new PecGradientPanel(titleGradientStartColor, titleGradientEndColor);
	private JPanel contentPanel = new JPanel();
	private String title;
	private DeviceNode node; // The hover objects associated node
	
	public PdeTreePopup(String title, DeviceNode node)
	{
		this.title = title;
		this.node = node;
		// Must run after title and node are assigned, since it builds the label from title and
		// reads node's hover info.
		initComponents();
		setLayout (new BorderLayout());
		add(titlePanel, BorderLayout.NORTH);
		add(contentPanel, BorderLayout.CENTER);
		// The fixed preferred size does not grow with the number of rows, so long hover lists get
		// squeezed into it.
		setPreferredSize(new Dimension(235, 155));
	}
	
	/**
	 * Initializes components
	 */
	private void initComponents()
	{
		setBorder(BorderFactory.createLineBorder(UIConstants.BLACK));

		JLabel titleLabel = new JLabel(title);
		titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		titlePanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		titlePanel.add(titleLabel);
			
		contentPanel.setBackground(new Color(255,255,240));
		contentPanel.setBorder(BorderFactory.createEmptyBorder(2,5,2,2));
		// Zero rows with two columns lets the grid add one row per pair, names on the left and
		// values on the right.
		GridLayout layout = new GridLayout(0, 2);
		layout.setHgap(5);
		contentPanel.setLayout(layout);
		
		// Information to display on the Popup
		PdeNameValuePair values[] = node.getHoverInfo();
		for (PdeNameValuePair val : values)
		{
			JLabel keyLabel = new JLabel(val.getName()); 
			JLabel valLabel = new JLabel(val.getPair().toString()); 
			
			contentPanel.add(keyLabel);
			contentPanel.add(valLabel);
		}
	}
}
