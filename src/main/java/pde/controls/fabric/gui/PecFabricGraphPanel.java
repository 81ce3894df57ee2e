/*
 * Shows the whole PCIe fabric as a JGraphX graph, with buttons to redraw it, to pick a domain for
 * script generation, and to zoom. The constructor builds the fabric through the shared builder,
 * creates the graph and its component, lays out the controls and then calls refreshForm.
 * refreshForm clears the model, draws each switch as a group of port vertices, then connects
 * linked ports with edges. Port vertices are registered with the graph as they are created, and
 * drawEdges looks them up through that mapping, so switches must be drawn before edges.
 */
package pde.controls.fabric.gui;

import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxGeometry;
import com.mxgraph.model.mxGraphModel;
import com.mxgraph.swing.mxGraphComponent;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import pde.UIConstants;
import pde.controls.PecUserFormControl;
import pde.controls.fabric.PdeFabricBuilder;
import pde.controls.fabric.gui.jgraph.FabricGraph;
import pde.controls.fabric.gui.jgraph.GraphKeyboardHandler;
import pde.controls.fabric.gui.jgraph.PortCell;
import pde.controls.fabric.gui.jgraph.SwitchCell;
import pde.controls.fabric.model.PcieDomain;
import pde.controls.fabric.model.PcieFabric;
import pde.controls.fabric.model.PciePort;
import pde.controls.fabric.model.PcieStation;
import pde.controls.fabric.model.PcieSwitch;

public class PecFabricGraphPanel extends PecUserFormControl implements Serializable
{
    private static final long serialVersionUID = -9012336088702971607L;

    /**
     * Port vertices are PORT_DIAMETER pixels square, and PADDING offsets the port columns from the
     * top and from each other.
     */
    final int PORT_DIAMETER = 16;

    final int PORT_RADIUS = PORT_DIAMETER / 2;

    final int PADDING = 5;
    
    private PcieFabric               fabric;

    private FabricGraph              graph;

    private mxGraphComponent         graphComponent;
    protected GraphKeyboardHandler   keyboardHandler;

    private JButton btnRefresh  = new JButton("Refresh Graph");
    private JButton btnGenerate = new JButton("Generate Script");
    
    private JButton btnZoomIn   = new JButton("+");
    private JLabel  lblZoom   = new JLabel(" zoom ");
    private JButton btnZoomOut  = new JButton("-");
    
    private static final Font zoomFont = new Font("Courier New", Font.BOLD, 14);
    
    //  builds the fabric model shown in the graph
    private PdeFabricBuilder fabBuilder = null;
    
    public PecFabricGraphPanel()
    {
        // The fabric is built once here; refreshForm later re-reads the builder's current fabric
        // without calling buildFabric again.
        fabBuilder = PdeFabricBuilder.getInstance();
        fabBuilder.buildFabric();
        fabric           = fabBuilder.getFabric();
        
        // initComponents must run first, because layoutComponents adds graphComponent, which
        // initComponents creates.
        initComponents();
        layoutComponents();

        setBackground(UIConstants.RED);
        
        refreshForm();
    }

    private void initComponents () {
        
        btnZoomIn.setFont(zoomFont);
        btnZoomOut.setFont(zoomFont);
        
        graph = new FabricGraph(fabric);
        // Edges may not be left without a source or target cell.
        graph.setAllowDanglingEdges(false);
        
        graphComponent = new mxGraphComponent(graph);
        keyboardHandler = new GraphKeyboardHandler(graphComponent);
       
        graphComponent.setToolTips(true);
        graphComponent.setAutoExtend(true);
        graphComponent.setGridVisible(true);
        graphComponent.setBackground(UIConstants.WHITE);
        add(graphComponent, BorderLayout.CENTER);
        
        btnRefresh.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent arg0)
            {
                refreshForm();
            }
        });
        
        btnGenerate.addActionListener(new ActionListener() 
        {
            @Override
            public void actionPerformed(ActionEvent e) 
            {
                // -1 stands for all domains. With more than one domain the user enters a domain
                // number or "all", and a cancelled dialog (null) or text that Integer.parseInt
                // rejects returns without a value. With exactly one domain, that domain's id is
                // taken.
                int scriptDomain = -1;
                
                if (fabBuilder.getFabric().getDomains().size() > 1)
                {
                    String input = JOptionPane.showInputDialog(PecFabricGraphPanel.this, "Genereate script for domain number :");
                    if (input == null)
                    {
                        return;
                    }
                    if (input.equalsIgnoreCase("all"))
                    {
                        scriptDomain = -1;
                    }
                    else
                    {
                        try
                        {
                            scriptDomain = Integer.parseInt(input);
                        }
                        catch (java.lang.NumberFormatException nfe)
                        {
                            JOptionPane.showMessageDialog(PecFabricGraphPanel.this, "Invalid input. Please try again.");
                            return;
                        }
                    }
                }
                else
                {
                    scriptDomain = (fabBuilder.getFabric().getDomains().get(0)).getDomainId();
                } 
            }
        });

        btnZoomIn.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                graphComponent.zoomIn();
            }
            
        });
      
        btnZoomOut.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Each click divides the view scale by the zoom factor, so it never reaches zero.
                graphComponent.zoomOut();
            }
            
        });
    }
    
    public void layoutComponents() {
        setLayout(new BorderLayout());
        add(graphComponent, BorderLayout.CENTER);
      
        JPanel pnlButton = new JPanel();
        pnlButton.add(btnRefresh);
        pnlButton.add(btnGenerate);
      
        JPanel pnlZoom = new JPanel();
        pnlZoom.add(btnZoomOut);
        pnlZoom.add(lblZoom);
        pnlZoom.add(btnZoomIn);
               
        JPanel pnlNorth = new JPanel();
        pnlNorth.setLayout(new BorderLayout());
        pnlNorth.add(pnlButton, BorderLayout.WEST);
        pnlNorth.add(pnlZoom, BorderLayout.EAST);
        add(pnlNorth, BorderLayout.NORTH);
    }
    
    private void drawSwitches() {
      
        // beginUpdate and endUpdate batch all cell inserts into one model change; endUpdate sits
        // in finally so the update level stays balanced if drawing throws.
        graph.getModel().beginUpdate();

        try
        {
            double swWidth = 50;
            double swHeight= 350;

            double swX = 0;
            double swY = 0;

            double portX = 0;
            double portY = 0;

            for (PcieDomain dom : fabric.getDomains())
            {
                for (PcieSwitch sw : dom.getSwtiches())
                {
                    // Switches are spaced 50 pixels apart by switch id and domains 350 pixels
                    // apart by domain id, so switch 1 in domain 2 sits at (100, 700).
                    swX = sw.getSwitchId() * swWidth + 50;
                    swY = sw.getParentDomain().getDomainId() * swHeight + 0;
                    // Holds this switch's port cells for grouping, in the order they are found; it
                    // is sized for 24 ports, 12 per side.
                    mxCell[] ports = new mxCell[24];

                    // draw all the ports per switch.
                    int i = 0;
                    for (PcieStation stn : sw.getStations())
                    {
                        for (PciePort p : stn.getPorts())
                        {
                            // Ports 0 to 11 form a left column at swX + switchId*50, with rows 21
                            // pixels apart; port 3 of switch 1 in domain 0 lands at (150, 4*21+10
                            // = 94).
                            if (p.getPortInSwitch() < 12)
                            {
                                // we have room for 12 ports on each side of the
                                // switch.
                                portX = swX + (sw.getSwitchId() * 50);
                                portY = swY + (p.getPortInSwitch() + 1) * 21 + PADDING * 2;
                            }
                            else
                            {
                                // ports 12 and up go on the right side of the switch.
                                portX = swX + PORT_DIAMETER + (sw.getSwitchId() * 50) + ((PADDING));
                                // Ports 12 and up form a column 21 pixels further right (diameter
                                // plus padding), with port 12 at the same height as port 0, since
                                // (12-11)*21 = (0+1)*21.
                                portY = swY + ((p.getPortInSwitch() - 11) * 21) + PADDING * 2;
                            }

                            mxGeometry portGeom = new mxGeometry(portX, portY, PORT_DIAMETER, PORT_DIAMETER);
                            PortCell port = new PortCell(p);
                            port.setGeometry(portGeom);
                            port.setVertex(true);
                            graph.addCell(port);
                            ports[i++] = port;
                            // Registers the port-to-cell mapping that drawEdges reads through
                            // getPortCell.
                            graph.addPortToCellMapping(port);
                        }
                    }

                    SwitchCell switchCell = new SwitchCell(sw);
                    graph.addCell(switchCell);
                    // The switch cell becomes the group parent of its port cells with an 18 pixel
                    // border, so the switch box is sized to enclose its ports.
                    graph.groupCells(switchCell, 18, ports);
                }
            }
        }
        finally
        {
            graph.getModel().endUpdate();
        }

      graphComponent.refresh();

    }
    

    public void drawEdges() {
      Object parent = graph.getDefaultParent();
      
      graph.setCellStyle("edgeStyle=SegmentConnector;startArrow=emptyDiamond;endArrow=filledTriangle");
      
      graph.getModel().beginUpdate();
      try
      {
          // TreeSet uses natural ordering, so PciePort must be Comparable, and contains follows
          // compareTo rather than equals.
          TreeSet<PciePort> processedPorts = new TreeSet<PciePort>();       
          for (PcieDomain domain : fabric.getDomains())
          {
              for (PcieSwitch sw : domain.getSwtiches())
              {
                  for (PcieStation stn : sw.getStations())
                  {
                      for (PciePort port : stn.getPorts())
                      {
                          PciePort key = port;
                          PciePort val = key.getConnectedPort();
                          
                          if (val == null) continue;
                          
                          PortCell source = graph.getPortCell(key);
                          PortCell target = graph.getPortCell(val);
                          
                          // Each link is seen from both of its ports. After the first edge both
                          // ends are recorded, so when the loop reaches the far port, contains
                          // skips it and each link is drawn once.
                          if (processedPorts.contains(key)) continue;
                              
                          // The edge has an empty label and is added under the default parent,
                          // running from the cell of the port found first to its connected port's
                          // cell.
                          graph.insertEdge(parent, null, "", source, target);
                          processedPorts.add(key);
                          processedPorts.add(val);
                      }
                  }
              }
          }
      }
      finally
      {
          graph.getModel().endUpdate();
      }
    }
    
    @Override
    public void refreshForm()
    {
        // remove all cells
        ((mxGraphModel)graph.getModel()).clear();
        
        fabric = fabBuilder.getFabric();
        
        // draw switches
        drawSwitches();
        
        // draw edges
        drawEdges();
        
        graphComponent.refresh();
    }
}
