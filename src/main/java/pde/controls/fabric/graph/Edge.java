package pde.controls.fabric.graph;

import java.util.HashSet;

import pde.controls.fabric.model.PciePort;

/*
 * Edge of the route graph G (V, E). 
 * V here are individual PciePort in a PcieSwitch and E
 * here are connected links between two PciePort, defined as 
 * Edge here.
 */
public class Edge implements Comparable<Edge>{
	/**
	 * Order matters for printing, but equality and compareTo ignore the direction of the
	 * vertices.
	 */
	PciePort vertex1;
	PciePort vertex2;
	int id;
	
	public Edge(PciePort v1, PciePort v2) {
		vertex1 = v1;
		vertex2 = v2;
	}
	
	/**
	 * Two edges are equal when they join the same pair of ports in either order. So A-B equals
	 * B-A, and the edge set stores each link once.
	 */
	@Override
	public boolean equals(Object obj){
		
		HashSet<PciePort> set = new HashSet<PciePort>();
		set.add(this.vertex1);
		set.add(this.vertex2);
		
		if (obj instanceof Edge){
			Edge edge = (Edge)obj;
			if (set.contains(edge.vertex1) && set.contains(edge.vertex2)){
				return true;
			}
		}
		
		return false; 
	};

	@Override
	public String toString(){
		return vertex1.getShortDesc() 
				+ " <==> " + vertex2.getShortDesc();
	}
	
	/**
	 * Compare edge
	 * Since all edges are bidirectional in undirected graph of this project,
	 * when two edges have the same two vertices, they are equals, namely compareTo
	 * will return 0
	 * @param o Edge comparing to this
	 * @return 0 if two equals, otherwise compare the lower or higher vertex of these two.
	 */
	public int compareTo(Edge o){
		// Reversed edges compare as 0, matching equals. Other edges are ordered by their lower
		// vertex and then by their higher vertex.
		if (this.equals(o))
			return 0;
		else {
			if (this.low().compareTo(o.low()) != 0)
			    return this.low().compareTo(o.low());
			else
			// First two vertices are same
			   if (this.high().compareTo(o.high()) != 0)
				return this.high().compareTo(o.high());
			   else return 0;
		}
	}
	
	private PciePort low(){
		return vertex1.compareTo(vertex2) <= 0 ? vertex1 : vertex2;
	}
	
	private PciePort high(){
		return vertex1.compareTo(vertex2) <= 0 ? vertex2 : vertex1;
	}
	
	
	
	@Override
	public int hashCode(){
		// Summing the node ids keeps the hash the same for A-B and B-A, which is consistent with
		// equals.
		return this.vertex1.getGraphNodeId() + this.vertex2.getGraphNodeId();
	}
	
}
