/*
 * Paints a schematic of one PCIe switch, found by device key in the fabric built by the shared
 * fabric builder. The chip is a dark body with a header row of lane numbers, one row per station
 * of ports and lanes, and station labels to the right of the body. All layout comes from fixed
 * pixel sizes in paintComponent, which recomputes the chip height and form size from the station
 * count on every paint; getPreferredSize then reports those sizes.
 */
package pde.controls.fabric.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JPanel;

import pde.UIConstants;
import pde.controls.fabric.PdeFabricBuilder;
import pde.controls.fabric.model.PcieDomain;
import pde.controls.fabric.model.PcieFabric;
import pde.controls.fabric.model.PciePort;
import pde.controls.fabric.model.PcieStation;
import pde.controls.fabric.model.PcieSwitch;
import pde.device.lib.PdeDeviceKey;

/** This panel paints the chip view of a PCIe switch: its stations, ports and lanes.
 *  
 *  The current implementation hard codes all dimensions.
 *  <p>
 *  Note: WE USE PIXELS AS THE UNIT WHENEVER WE DISCUSS DIMENSIONS.
 */

public class PecChipViewPanel extends JPanel
{

    /** required for serialization */
    private static final long serialVersionUID = -4330306026036864517L;

    public PecChipViewPanel(PdeDeviceKey deviceKey)
    {
        this.deviceKey = deviceKey;
        
        setBackground(UIConstants.WHITE_SMOKE);
        init ();
        // formWidth and formHeight still hold their initial 1000 here, because paintComponent has
        // not run yet.
        setSize(new Dimension(formWidth, formHeight));
        setPreferredSize(new Dimension(formWidth, formHeight));
    }

    /**
     * Finds the switch whose device proxy key is the same object as deviceKey, using reference
     * comparison rather than equals. The inner break stops the switch loop and the null check
     * stops the domain loop. If no switch matches, pcieSwitch stays null, yet paintComponent needs
     * it set.
     */
    private void init()
    {
        PdeFabricBuilder fabBuilder = PdeFabricBuilder.getInstance();
        
        fabBuilder.buildFabric();
        PcieFabric fabric = fabBuilder.getFabric();
                
        for (PcieDomain dom : fabric.getDomains())
        {
            for (PcieSwitch sw : dom.getSwtiches())
            {
                if (sw.getDeviceProxy().getKey() == deviceKey)
                {
                    pcieSwitch = sw;
                    break;
                }
            }
            
            if (pcieSwitch != null)
                break;

        }
    }
    
    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        
        // compute width of the station labels. 
        stnLblWidth = g.getFontMetrics().stringWidth("Stn nn : x1x1x1x1x1x1x1x1x1x1x1x1x1x1x1x1 / x1x1x1x1x1x1x1x1x1x1x1x1x1x1x1x1");
        
        // compute Chip height from the number of stations plus room for the header
        chipHeight = (pcieSwitch.getStations().size() + 3) * stnHeight + vgap;
        // With the defaults, stnWidth = 16*(40+16)+16 = 912 and chipWidth = 944, so a 400 pixel
        // label gives formWidth = 30+944+400+30 = 1404. For four stations, chipHeight =
        // (4+3)*60+20 = 440 and formHeight = 480.
        formWidth = chipBorderX + chipWidth + stnLblWidth + chipBorderX;
        formHeight = chipBorderY + chipHeight + chipBorderY;

        int strWidth = 0;
        
        int xCoord = 0;
        int yCoord = 0;
        
        // midX is the horizontal center of the chip body, 30+944/2 = 502 with the defaults; the
        // lane header and the station rows are centered on it.
        int midX = chipBorderX + (chipWidth / 2);
        
        g.setFont(defaultFont);
        g.setFont(UIConstants.CHIP_VIEW_HEADER_FONT);
        int strHeight = g.getFontMetrics().getHeight();
        
        // draw the chip body
        g.setColor(UIConstants.LIGHT_SKY_BLUE.darker().darker().darker());
        xCoord = chipBorderX;
        yCoord = chipBorderY;
        g.fillRect(xCoord, yCoord, chipWidth, chipHeight);
        
        // display the chip identifier centered at the top of the chip
        String identifier = String.format("%s (%04X)", pcieSwitch.getIdentifier(), pcieSwitch.getDeviceProxy().getKey().getChipDeviceId());
        g.setColor(LANE_MARKER_COLOR);
        strWidth = g.getFontMetrics().stringWidth(identifier);
        yCoord = yCoord + 0 + strHeight;
        g.drawString(identifier, midX - (strWidth / 2), yCoord);
        
        g.setFont(defaultFont);
        
        // Lane headers start at the left edge of a centered station, 502-456 = 46. Each iteration
        // advances hgap/2 + laneWidth + hgap/2 = 56 pixels, the same pitch as the lanes drawn
        // below, so lane 0's label is centered near 54+28 = 82.
        xCoord = midX - (stnWidth / 2);
        yCoord += 2 * vgap;
        
        // draw the name of each lane above the lanes
        for (int lane = 0; lane < MAX_LANES_PER_STN; lane++)
        {
            xCoord += hgap / 2;
            String strLane = String.format("L%02d", lane);
            strWidth = g.getFontMetrics().stringWidth(strLane);
            g.setColor(LANE_MARKER_COLOR);
            
            g.drawString(strLane, xCoord + (laneWidth / 2) + (hgap / 2) - (strWidth / 2), yCoord);
            
            xCoord += laneWidth + hgap / 2;            
        }
        
        // draw the ports in each station
        for (int stn = 0; stn < pcieSwitch.getStations().size(); stn++)
        {
            PcieStation pcieStn = pcieSwitch.getStation(stn);
            
            xCoord = midX - (stnWidth / 2);
            
            g.setColor(DEFAULT_COLOR);
            String strStn= String.format("Stn %02d : %s ", stn, pcieStn.getPortConfig());
            strWidth = g.getFontMetrics().stringWidth(strStn);
            // Station labels go 4 pixels right of the chip body, into the width reserved by
            // stnLblWidth.
            xCoord = chipBorderX + chipWidth + 4;
            g.drawString(strStn, xCoord, yCoord + stnHeight/2 + strHeight / 2);
            
            xCoord = (midX - (stnWidth / 2)) + (hgap / 2);
            
            yCoord += strHeight;
            
            // Ports are fetched by index from 0 to the active-port count minus one and laid side
            // by side, each with a hgap/4 margin before and after it.
            for (int port = 0; port < pcieStn.getActivePorts().size(); port++)
            {
                xCoord += hgap / 4;

                // port width is width of all of its lanes plus hgap between all its lanes
                // but we dont need a after the last lane
                PciePort pciePort = pcieStn.getPort(port);
                
                // Each lane takes laneWidth+hgap = 56 pixels, so an x4 port is 4*56-8 = 216 pixels
                // wide; the black backing rectangle adds vgap/3 = 6 more.
                int portWidth = (pciePort.getMaxLinkWidth() * (laneWidth + hgap)) - hgap / 2;
                int portHeight = laneHeight + vgap / 2;
                g.setColor(DEFAULT_COLOR);
                g.fillRect(xCoord, yCoord, portWidth + vgap / 3, portHeight + strHeight / 2);

                g.setColor(pciePort.getPortType().getPortColor());
                String strPort = String.format("P%02d", pciePort.getPortInSwitch());
                g.drawString(strPort, xCoord + (portWidth / 2), yCoord + stnHeight/2 + strHeight);

                int laneX = xCoord + hgap / 4;
                int laneY = yCoord + vgap / 4;
                
                for (int lane = 0; lane < pciePort.getMaxLinkWidth(); lane++)
                {
                    // Lanes below the trained link width are drawn active and the rest inactive,
                    // so an x4 port trained at x2 gets two green lanes and two red ones.
                    if (lane < pciePort.getLinkWidth())
                        g.setColor(ACTIVE_LANE_COLOR);
                    else
                        g.setColor(INACTIVE_LANE_COLOR);
                    
                    int strokeX = laneX + laneWidth / 2;
                    int strokeY = laneY + laneHeight / 2;

                    // Every lane of a port shows the same current/max speed text, e.g. G2/G3,
                    // centered on the lane. The vertical marker runs from the top of the port down
                    // to laneY+20-13, which is 12 pixels below yCoord.
                    String strSpeed = String.format("G%d/G%d", pciePort.getLinkSpeed(), pciePort.getMaxLinkSpeed());
                    strWidth = g.getFontMetrics().stringWidth(strSpeed);
                    g.drawString(strSpeed, strokeX - strWidth / 2, strokeY);
                    g.drawLine(strokeX, yCoord, strokeX, strokeY - laneHeight / 3);
                    
                    laneX += laneWidth + hgap;
                }
              
                xCoord += portWidth + hgap / 4;
            }
            
            yCoord += stnHeight;
        }
    }
    
    @Override
    public Dimension getPreferredSize()
    {
        // Height is padded by half again over the computed form height; both values come from the
        // last paint, or are 1000 before the first one.
        return new Dimension(formWidth, (int)(formHeight * 1.5));
    }
    
    // privates
    private PdeDeviceKey deviceKey;
    private PcieSwitch pcieSwitch;
    
    private int MAX_LANES_PER_STN = 16;
    
    private Font defaultFont = UIConstants.CHIP_VIEW_FONT;

    private int formWidth = 1000;
    private int formHeight = 1000; 
    
    private int hgap = 16; 
    private int vgap = 20;
    
    private int chipBorderX = 30;
    private int chipBorderY = 20;
    
    private int laneWidth = 40;
    private int laneHeight = 40;    

    private int stnLblWidth = 100;
    
    /**
     * Instance fields initialize in declaration order, so MAX_LANES_PER_STN, laneWidth and hgap
     * must stay declared above these derived sizes.
     */
    private int stnWidth = (MAX_LANES_PER_STN * (laneWidth + hgap)) + hgap;
    private int stnHeight = laneHeight + 1 * vgap;
    private int chipWidth = stnWidth + 2 * hgap;
    private int chipHeight = chipWidth;
    
    private static Color LANE_MARKER_COLOR = UIConstants.WHITE;
    private static Color DEFAULT_COLOR = UIConstants.BLACK;
    private static Color ACTIVE_LANE_COLOR = UIConstants.LAWN_GREEN;
    private static Color INACTIVE_LANE_COLOR = UIConstants.FIRE_BRICK;

}
