/*
 * A tree node with a type, title, info lines, parent link, ordered children and a drawing size
 * that starts at the minimum 40 wide by 15 high. Its depth level is derived from the parent when
 * setParent is called.
 */
package pde.controls.systree;

import java.util.ArrayList;

class Node {
	public enum Type {
		Root, Bus, Device, Invalid;
	}
	public static final int minNodeHeight = 15;
	public static final int minNodeWidth = 40;
	private int nodeHeight = minNodeHeight;

	private int nodeWidth = minNodeWidth;
	private Node parent;

	private ArrayList<Node> children = new ArrayList<Node>();
	private String title;
	private ArrayList<String> info = new ArrayList<String>();
	/**
	 * -1 means no parent has been set yet.
	 */
	private int level = -1;

	private Type nodeType;

	public Node(final Type type) {
		this.nodeType = type;
	}

	public Node(final Type type, final String title) {
		this(type);
		this.setTitle(title);
	}

	/**
	 * Only adds to this list; the child's parent and level are set separately through setParent.
	 */
	public void addChild( final Node n) {
		if (n != null) {
			children.add(n);
		}
	}

	public ArrayList<Node> getChildren() {
		return children;
	}

	public ArrayList<String> getInfo() {
		return info;
	}

	public int getLevel() {
		return level;
	}

	public Node getParent() {
		return parent;
	}

	public String getTitle() {
		return title;
	}

	public Type getType() {
		return nodeType;
	}

	public void setChildren( final ArrayList<Node> value) {
		if (value != null) {
			children = value;
		}
	}

	public void setInfo( final ArrayList<String> info) {
		if (info != null) {
			this.info = info;
		}
	}

	/**
	 * Level is copied from the parent's current level, so a parent needs its level first. A root
	 * given null gets 0, its child 1 and a grandchild 2, and later changes do not propagate.
	 */
	public void setParent( final Node value) {
		parent = value;
		if (parent != null) {
			level = parent.level + 1;
		} 
		else {
			level = 0;
		}
	}

	public void setTitle( final String text) {
		this.title = text;
	}

	public int getNodeWidth() {
		return nodeWidth;
	}

	public int getNodeHeight() {
		return nodeHeight;
	}

	public void setNodeWidth(final int w) {
		nodeWidth = w;
	}

	public void setNodeHeigth(final int h) {
		nodeHeight = h;
	}

	public boolean isLeaf() {
		return children.size() == 0;
	}

	/**
	 * Returns null for a leaf; otherwise the first child added.
	 */
	public Node getLeftMostChild() {
		Node leftMost = null;
		if (children.size() > 0) {
			leftMost = children.get(0);
		}
		return leftMost;
	}

	public Node getRightMostChild() {
		Node rightMost = null;
		if (children.size() > 0) {
			rightMost = children.get(children.size() - 1);	
		}
		return rightMost;
	}
}
