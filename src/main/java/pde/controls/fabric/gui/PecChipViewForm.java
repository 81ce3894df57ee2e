/*
 * Builds a scrollable form that shows one switch's chip view beneath a colour legend. The
 * constructor fills the legend panel first, then creates the chip panel for the given device key.
 * It stacks the legend (north) over the chip (center) in one panel and wraps that panel in a
 * scroll pane that fills the form. The legend is a column of three rows: port types, lane status
 * and link speed. Its colours and G1 to G3 keys match what the chip panel paints.
 */
package pde.controls.fabric.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import pde.UIConstants;
import pde.controls.PecUserFormControl;
import pde.controls.fabric.model.PciePortType;
import pde.device.lib.PdeDeviceKey;

public class PecChipViewForm extends PecUserFormControl
{
    private static final long serialVersionUID = -8569836182858102504L;
    
    public PecChipViewForm(PdeDeviceKey deviceKey)
    {
        super();
        
        // pnlLegend and lblLegendType are created by field initializers, which run before this
        // body, so the legend can be filled here before it is added below.
        initLegend();
        
        pnlChipView = new PecChipViewPanel(deviceKey);
        
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        
        panel.add(pnlLegend, BorderLayout.NORTH);
        panel.add(pnlChipView, BorderLayout.CENTER);
        
        scrollPane = new JScrollPane(panel);
        setLayout(new BorderLayout());
        add(scrollPane, BorderLayout.CENTER);
    }
    
    /**
     * Each legend row is a horizontal BoxLayout panel. It starts with a 15x25 rigid area, giving a
     * 15 pixel left indent and at least 25 pixels of row height, and it separates labels with 15x0
     * gaps.
     */
    private void initLegend()
    {
        pnlLegend.setBackground(UIConstants.WHITE_SMOKE);
        
        lblLegendType.setBackground(UIConstants.WHITE_SMOKE);
        lblLegendType.setOpaque(true);
        lblLegendType.setFont(UIConstants.CHIP_VIEW_HEADER_FONT);
        
        // Zero rows and one column make the grid add one full-width row per added panel, so the
        // three rows get equal height.
        pnlLegend.setLayout(new GridLayout(0,1));
        
        JPanel pnlPortType = new JPanel();
        pnlPortType.setLayout(new BoxLayout(pnlPortType, BoxLayout.X_AXIS));
        pnlPortType.setBackground(UIConstants.WHITE_SMOKE);
        pnlPortType.add(Box.createRigidArea(new Dimension(15,25)));
        pnlPortType.add(lblLegendType);
        
        PciePortType[] portTypes = PciePortType.values();
        
        // The loop stops one short of the enum's length, so the last PciePortType constant gets no
        // label. Each label shows the constant and its ordinal; with four constants the labels
        // read (0), (1) and (2), each coloured with that type's port colour.
        for (int typeVal = 0; typeVal < portTypes.length - 1; typeVal++)
        {
            JLabel lblLegend = new JLabel(String.format(" %s (%d) ", portTypes[typeVal], typeVal));
            lblLegend.setBackground(portTypes[typeVal].getPortColor());
            lblLegend.setOpaque(true);
            lblLegend.setFont(UIConstants.CHIP_VIEW_HEADER_FONT);
            pnlPortType.add(Box.createRigidArea(new Dimension(15,0)));
            pnlPortType.add(lblLegend);
        }
        
        pnlLegend.add(pnlPortType);
        
        JPanel pnlLaneStatus = new JPanel();
        pnlLaneStatus.setLayout(new BoxLayout(pnlLaneStatus, BoxLayout.X_AXIS));
        pnlLaneStatus.setBackground(UIConstants.WHITE_SMOKE);
        
        JLabel lblLaneStatus = new JLabel("Lane Status :");
        lblLaneStatus.setFont(UIConstants.CHIP_VIEW_HEADER_FONT);
        
        // These colours match the active and inactive lane colours that the chip panel draws on
        // its black port rectangles.
        JLabel lblActive = new JLabel(" Active ");
        lblActive.setBackground(UIConstants.BLACK);
        lblActive.setForeground(UIConstants.LAWN_GREEN);
        lblActive.setFont(UIConstants.CHIP_VIEW_HEADER_FONT);
        lblActive.setOpaque(true);
        
        JLabel lblInactive = new JLabel(" Inactive ");
        lblInactive.setBackground(UIConstants.BLACK);
        lblInactive.setForeground(UIConstants.FIRE_BRICK);
        lblInactive.setFont(UIConstants.CHIP_VIEW_HEADER_FONT);
        lblInactive.setOpaque(true);
        
        pnlLaneStatus.add(Box.createRigidArea(new Dimension(15,25)));
        pnlLaneStatus.add(lblLaneStatus);
        pnlLaneStatus.add(Box.createRigidArea(new Dimension(15,0)));
        pnlLaneStatus.add(lblActive);
        pnlLaneStatus.add(Box.createRigidArea(new Dimension(15,0)));
        pnlLaneStatus.add(lblInactive);
        
        pnlLegend.add(pnlLaneStatus);
        
        JPanel pnlLinkSpeed = new JPanel();
        pnlLinkSpeed.setLayout(new BoxLayout(pnlLinkSpeed, BoxLayout.X_AXIS));
        pnlLinkSpeed.setBackground(UIConstants.WHITE_SMOKE);
        
        JLabel lblLinkSpeed = new JLabel("Link Speed : ");
        lblLinkSpeed.setFont(UIConstants.CHIP_VIEW_HEADER_FONT);
        
        // The G1 to G3 keys explain the Gn/Gn current and maximum speed text that the chip panel
        // draws on each lane.
        JLabel lblGen1Speed = new JLabel(" G1=2.5 GT/s ");
        lblGen1Speed.setFont(UIConstants.CHIP_VIEW_HEADER_FONT);
        lblGen1Speed.setBackground(UIConstants.LIGHT_GRAY);
        lblGen1Speed.setOpaque(true);
        
        JLabel lblGen2Speed = new JLabel(" G2=5 GT/s ");
        lblGen2Speed.setFont(UIConstants.CHIP_VIEW_HEADER_FONT);
        lblGen2Speed.setBackground(UIConstants.LIGHT_GRAY);
        lblGen2Speed.setOpaque(true);
        
        JLabel lblGen3Speed = new JLabel(" G3=8 GT/s ");
        lblGen3Speed.setFont(UIConstants.CHIP_VIEW_HEADER_FONT);
        lblGen3Speed.setBackground(UIConstants.LIGHT_GRAY);
        lblGen3Speed.setOpaque(true);
        
        pnlLinkSpeed.add(Box.createRigidArea(new Dimension(15,25)));
        pnlLinkSpeed.add(lblLinkSpeed);
        pnlLinkSpeed.add(Box.createRigidArea(new Dimension(15,0)));
        pnlLinkSpeed.add(lblGen1Speed);
        pnlLinkSpeed.add(Box.createRigidArea(new Dimension(15,0)));
        pnlLinkSpeed.add(lblGen2Speed);
        pnlLinkSpeed.add(Box.createRigidArea(new Dimension(15,0)));
        pnlLinkSpeed.add(lblGen3Speed);
        
        pnlLegend.add(pnlLinkSpeed);
    }
    
    // privates
    private JPanel             pnlLegend         = new JPanel();
    /**
     * pnlLegend and this label are built at field initialization, while scrollPane and pnlChipView
     * stay null until the constructor assigns them.
     */
    private JLabel             lblLegendType     = new JLabel("Port Type : ");
    private JScrollPane        scrollPane        = null;
    private PecChipViewPanel   pnlChipView       = null;  
 
}
