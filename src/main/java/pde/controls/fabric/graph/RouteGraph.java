package pde.controls.fabric.graph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeSet;

import pde.controls.fabric.model.PcieDomain;
import pde.controls.fabric.model.PcieFabric;
import pde.controls.fabric.model.PciePort;
import pde.controls.fabric.model.PciePortType;
import pde.controls.fabric.model.PcieStation;
import pde.controls.fabric.model.PcieSwitch;

/**
 * Class abstracting the topology of the hardware into a graph and 
 * doing analysis (e.g. get routes) based graph theory.
 *  
 *  Use Floyd Warshall algorithm to find the shortest routes between 
 *  every pair of two peripherals connected to different switches.
 * 
 */
public class RouteGraph {
	private PcieFabric fabric;
	private HashSet<Edge> edges = new HashSet<Edge>();
	// All ports in use (either PE or Fabric) in the system
	private HashSet<PciePort> allPorts = new HashSet<PciePort>();
	/**
	 * These are graph node ids kept in ascending order, so the Floyd-Warshall loops visit nodes in
	 * a fixed order.
	 */
	private TreeSet<Integer> vertices;
	/**
	 * dist[u][v] is the best known cost from u to v. A missing entry counts as infinity.
	 */
	HashMap<Integer, HashMap<Integer, Double>> dist;
	/**
	 * next[u][v] is the first hop on the best path from u to v. It is null when there is no known
	 * path.
	 */
	private HashMap<Integer, HashMap<Integer, Integer>> next;
	

	
	/**
	 * Both the edges and all shortest paths are computed once here. Later changes to the fabric
	 * are not reflected.
	 */
	public RouteGraph(PcieFabric fab){
		this.fabric = fab;
		this.vertices = new TreeSet<Integer>();
		this.dist = new HashMap<Integer, HashMap<Integer, Double>>();
		this.next = new HashMap<Integer, HashMap<Integer, Integer>>();
		determineEdges();
		computeShortestPaths();
	}
	
	/**
	 * Edges are undirected; each edge is stored once and 
	 * computeShortestPaths records it in both directions.
	 */
	private void determineEdges(){
		// First, determine Edges in each Switch
		for (PcieDomain dom : this.fabric.getDomains()){
			for (PcieSwitch sw : dom.getSwtiches()){
				ArrayList<PciePort> fabPorts = sw.getFabricPorts();
				for (PcieStation stn : sw.getStations()){
					for (PciePort port : stn.getPorts()){
						// Ports marked INVALID are neither vertices nor counted in allPorts.
						if (port.getPortType() != PciePortType.INVALID){
							// Add all ports which has been occupied (either PE or Fabric)
							allPorts.add(port);
							// Every used port is a vertex on the graph,
							// linked to each fabric port of its switch
							for (PciePort fp : fabPorts){
								if (!port.equals(fp)){
								    edges.add(new Edge(port, fp));
								    vertices.add(port.getGraphNodeId());
								    vertices.add(fp.getGraphNodeId());
								}
							}
							// If connected to a remote port through
							// the PCIe fabric
							if (port.getConnectedPort() != null &&
								!port.equals(port.getConnectedPort())){
								    edges.add(new Edge(port, port.getConnectedPort()));
								    
								    vertices.add(port.getGraphNodeId());
								    vertices.add(port.getConnectedPort().getGraphNodeId());
							}
						}
					}
				}
			}
		}
	}

	public void computeShortestPaths(){
		Double weight = 1.0;
		
		// Construct the initial dist and next cost matrices
        for(Edge e:edges){
        	// A link inside one domain costs 1 and a link across domains costs 10. This makes
        	// routes prefer staying in a domain.
        	weight = 1.0;
        	//Same domain =>  dist will be 1
        	int domU = e.vertex1.getParentStation().getParentSwitch().getParentDomain().getDomainId();
        	int domV = e.vertex2.getParentStation().getParentSwitch().getParentDomain().getDomainId();
        	//If u,v in different domain => dist will be 10 by default
            if(domU != domV)
            	weight = 10.0;
        	
            int u = e.vertex1.getGraphNodeId();
            int v = e.vertex2.getGraphNodeId();
            updateDist(u,v,weight);
            updateDist(v,u,weight);
            updateNext(u,v,v);
            updateNext(v,u,u);
        }
      
        //Compute shortest paths between all pair of vertices by using Floyd Warshall Algorithm
        for(Integer k:vertices)
            for(Integer i:vertices)
            	for(Integer j:vertices){
            		Double dist_ik = getDist(i,k);
            		Double dist_kj = getDist(k,j);
            		Double dist_ij = getDist(i,j);
            		// i->j is relaxed through k. The first hop of the new path is taken from the
            		// old first hop of i->k.
            		if(dist_ik + dist_kj < dist_ij){
            			weight = dist_ik + dist_kj;
            			updateDist(i,j,weight);
            			updateNext(i,j,getNext(i,k));
            		}                    
            }
	}
	
    // Note: If there is no path from u to v, then the returned path
	// will be an empty list.
    public ArrayList<Integer> getPath(Integer u, Integer v){
    	ArrayList<Integer> path = new ArrayList<Integer>();
    	HashSet<Integer> visited = new HashSet<Integer>();
    	// A null first hop means v cannot be reached from u. A path to itself is also empty unless
    	// a loop edge set it.
    	if(getNext(u,v) == null)
    		return path;
    	path.add(u);
    	visited.add(u);
    	while(u.intValue() != v.intValue()){
    		u = getNext(u,v);
    		// The visited set stops the walk if the next table ever cycles. The partial path is
    		// then returned.
    		if (u == null || visited.contains(u))
    			break;
    		path.add(u);
    		visited.add(u);
    	}
    	return path;
    }
    
    private void updateDist(Integer u, Integer v, Double w){
    	HashMap<Integer, Double> val= dist.get(u);
    	if(val == null){
    		val = new HashMap<Integer, Double>();
    		dist.put(u,val);
    	}
    	val.put(v,w);
    }
    
    private void updateNext(Integer u, Integer v, Integer w){
    	HashMap<Integer,Integer> val = next.get(u);
    	if(val == null){
    		val = new HashMap<Integer,Integer>();
    		next.put(u,val);
    	}
    	val.put(v,w);    		
    }    
    
    private Double getDist(Integer v1, Integer v2){
        // This assumes u already has a row in dist. Every vertex came from an edge, so each one
        // has a row.
        if(dist.get(v1).get(v2) == null)
        	return Double.POSITIVE_INFINITY;
        return dist.get(v1).get(v2);
    }
    
    private Integer getNext(Integer v1, Integer v2){
        if(next.get(v1)!=null)
        	return next.get(v1).get(v2);
        return null;
    }

	public HashSet<PciePort> getAllPorts() {
		return this.allPorts;
	}
    
	public void printAllEdges(){
		System.out.println("\n\nALL EDGES ");
		System.out.println("==========\n");
		ArrayList<Edge> list = new ArrayList<Edge>(edges);
		//Sort by source port
		Collections.sort(list, new Comparator<Edge>(){
			public int compare(Edge o1, Edge o2) {
				return o1.vertex1.getGraphNodeId() - o2.vertex1.getGraphNodeId();
			}
		});
		
		for(Edge e : list){
			System.out.println(e.vertex1.getShortDesc() 
					+ " -- " + e.vertex2.getShortDesc());
		}
	}
	
	public void printAllPaths(){
		System.out.println("\n\n\nALL PATHS");
		System.out.println("=========\n");
		
		for (PciePort p1 : allPorts)
			for (PciePort p2 : allPorts){
				PcieSwitch sw1 = p1.getParentStation().getParentSwitch();
				PcieSwitch sw2 = p2.getParentStation().getParentSwitch();
				// Paths between ports of the same switch are not printed.
				if (sw1.equals(sw2)) continue;
				Integer u = p1.getGraphNodeId();
				Integer v = p2.getGraphNodeId();
				ArrayList<Integer> path = this.getPath(u, v);
				if (path.size()>0){
				   for (Integer p : path){
					  System.out.print(p + " -- ");
				   }
				   System.out.println();
				}
			}
		System.out.println("--------END------------");
	}
	
    private void printDistMap(HashMap<Integer,HashMap<Integer,Double>>map){
        for(Integer k:map.keySet()){
           HashMap<Integer,Double> m2 = map.get(k);
           for(Integer j:m2.keySet()){
              Double i = m2.get(j);
              System.out.println(k+", "+j+", "+i);
           }
        }
    }
    
    private void printNextMap(HashMap<Integer, HashMap<Integer,Integer>>map){
        for(Integer k:map.keySet()){
           HashMap<Integer,Integer> m2 = map.get(k);
           for(Integer j:m2.keySet()){
              Integer i = m2.get(j);
              System.out.println(k+", "+j+", "+i);
           }
        }
    }
	
}
