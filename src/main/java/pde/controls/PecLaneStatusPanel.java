/*
 * Builds a fixed panel: an opaque header label across the top and, in the centre, an inner panel
 * holding an empty text area. The constructor does all the work, and the class has no methods to
 * change the panel afterwards.
 */
package pde.controls;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import pde.UIConstants;

/**
 * Panel for Lane Status
 */
public class PecLaneStatusPanel extends JPanel {

  private static final long serialVersionUID = 5537300010050580903L;

  private JLabel laneStatusLabel = new JLabel("LANE STATUS");

  private JPanel fieldsPanel = new JPanel();

  private JTextArea statusArea = new JTextArea();

  /**
   * Constructor
   */
  public PecLaneStatusPanel() {

    laneStatusLabel.setBackground(UIConstants.TOOL_WINDOW_HEADER_LABEL_BACKGROUND);
    // Without setOpaque the label would not paint its background colour.
    laneStatusLabel.setOpaque(true);

    this.setLayout(new BorderLayout());
    add(laneStatusLabel, BorderLayout.NORTH);
    fieldsPanel.setLayout(new BorderLayout());
    fieldsPanel.add(statusArea, BorderLayout.CENTER);

    add(fieldsPanel, BorderLayout.CENTER);

  }

}
