/*
 * Lays out a tree from the top down, all within the constructor. firstWalk visits children before
 * parents, giving each node a preliminary x relative to its siblings and pushing neighbouring
 * subtrees apart along their facing contours. calcSizeOfLevels then records the tallest node at
 * each depth, and secondWalk goes from the root down, adding each ancestor's modifier to get an
 * absolute x and stacking the levels in y. Per-node working values live in maps keyed by Node,
 * where a missing entry reads as zero or null. secondWalk also widens the min/max bounds that
 * getNodeBounds, getMaxWidth and getMaxHeight later use to shift everything into a padded area.
 */
package pde.controls.systree;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TreeLayoutMgr {
  private Node rootNode;
  /**
   * Offset added to the x of every node below the key node; secondWalk accumulates it down the
   * tree.
   */
  private final Map<Node, Double> mod;
  /**
   * For a leaf on a subtree contour, the next node on that contour one level deeper, set by
   * apportion so that nextLeft and nextRight can cross into a neighbouring subtree.
   */
  private final Map<Node, Node> thread;
  private final Map<Node, Double> prelim;
  private final Map<Node, Double> change;
  private final Map<Node, Double> shift;
  /**
   * Maps a contour node to the child of the current parent whose subtree it came from; getAncestor
   * falls back to the node itself.
   */
  private final Map<Node, Node> ancestor;
  /**
   * 1-based position of each node among its parent's children, filled lazily by getNumber.
   */
  private final Map<Node, Integer> number;
  private final Map<Node, Point2D> positions;
  
  public TreeLayoutMgr(Node node) {
    rootNode = node;
    mod = new HashMap<>();
    thread = new HashMap<>();
    prelim = new HashMap<>();
    change = new HashMap<>();
    shift = new HashMap<>();
    ancestor = new HashMap<>();
    number = new HashMap<>();
    positions = new HashMap<>();
    
    // Order matters: secondWalk reads prelim and mod from firstWalk and level heights from
    // calcSizeOfLevels.
    firstWalk(rootNode, null);
    calcSizeOfLevels(rootNode, 0);
    // Passing minus the root's prelim places the root at x = 0.
    secondWalk(rootNode, -getPrelim(rootNode), 0, 0);
  }
  /**
   * Post-order: children are placed and separated before the parent is centred over them;
   * leftSibling is null for a first child and for the root.
   */
  private void firstWalk(Node v, Node leftSibling) {
    if (v.isLeaf()) {
      Node w = leftSibling;
      if (w != null) {
        // A first-child leaf keeps the default prelim of 0; a later leaf sits one getDistance to
        // the right of its left sibling.
        setPrelim(v, getPrelim(w) + getDistance(v, w));
      }
    }
    else {
      Node defaultAncestor = v.getLeftMostChild();
      Node previousChild = null;
      for (Node w : v.getChildren()) {
        firstWalk(w, previousChild);
        // Each new child is pushed right as far as needed to clear the subtrees of all earlier
        // siblings.
        defaultAncestor = apportion(w, defaultAncestor, previousChild, v);
        previousChild = w;
      }
      // Spreads the shifts recorded by moveSubtree over the children in between before the
      // midpoint is taken.
      executeShifts(v);
      // Example: extreme children at 0 and 120 give a midpoint of 60.
      double midpoint = (getPrelim(v.getLeftMostChild()) + getPrelim(v.getRightMostChild())) / 2;
      Node w = leftSibling;
      if (w != null) {
        setPrelim(v, getPrelim(w) + getDistance(v, w));
        // The parent keeps its place beside its sibling, so its children are offset by the
        // difference; with prelim 200 and midpoint 60, mod is 140.
        setMod(v, getPrelim(v) - midpoint);
      }
      else {
        setPrelim(v, midpoint);
      }
    }
  }

  /**
   * Compares the right contour of the subtrees left of v (vIMinus inner, vOMinus outer) with v's
   * left contour (vIPlus inner, vOPlus outer), level by level. The s values sum the mods along
   * each contour to give positions relative to the parent. Returns the default ancestor for the
   * next sibling.
   */
  private Node apportion(Node v, Node defaultAncestor, Node leftSibling, Node parentOfV) {
    Node w = leftSibling;
    if (w == null) {
      return defaultAncestor;
    }
    Node vOPlus = v;
    Node vIPlus = v;
    Node vIMinus = w;
    Node vOMinus = parentOfV.getLeftMostChild();
    Double sIPlus = getMod(vIPlus);
    Double sOPlus = getMod(vOPlus);
    Double sIMinus = getMod(vIMinus);
    Double sOMinus = getMod(vOMinus);
    Node nextRightVIMinus = nextRight(vIMinus);
    Node nextLeftVIPlus = nextLeft(vIPlus);
    // Stops at the depth where either side's contour ends.
    while (nextRightVIMinus != null && nextLeftVIPlus != null) {
      vIMinus = nextRightVIMinus;
      vIPlus = nextLeftVIPlus;
      vOMinus = nextLeft(vOMinus);
      vOPlus = nextRight(vOPlus);
      setAncestor(vOPlus, v);
      // Positive when the two inner contour nodes at this depth are closer than getDistance
      // requires.
      double shift = (getPrelim(vIMinus) + sIMinus) - (getPrelim(vIPlus) + sIPlus) + getDistance(vIMinus, vIPlus);
      if (shift > 0) {
        // Moves v's whole subtree right and records how the gap is spread over the siblings in
        // between.
        moveSubtree(ancestor(vIMinus, parentOfV, defaultAncestor), v, parentOfV, shift);
        sIPlus = sIPlus + shift;
        sOPlus = sOPlus +  shift;
      }
      sIMinus = sIMinus + getMod(vIMinus);
      sIPlus = sIPlus + getMod(vIPlus);
      sOMinus = sOMinus + getMod(vOMinus);
      sOPlus = sOPlus + getMod(vOPlus);
      nextRightVIMinus = nextRight(vIMinus);
      nextLeftVIPlus = nextLeft(vIPlus);
    }
    // If the left side is deeper, v's outer right contour is threaded into it, and its mod is
    // corrected so that relative positions keep adding up.
    if (nextRightVIMinus != null && nextRight(vOPlus) == null) {
      setThread(vOPlus, nextRightVIMinus);
      setMod(vOPlus, getMod(vOPlus) + sIMinus - sOPlus);
    }
    if (nextLeftVIPlus != null && nextLeft(vOMinus) == null) {
      setThread(vOMinus, nextLeftVIPlus);
      setMod(vOMinus, getMod(vOMinus) + sIPlus - sOMinus);
      // The right side is deeper, so later siblings take v as their default ancestor.
      defaultAncestor = v;
    }
    return defaultAncestor;
  }
  
  /**
   * m is the sum of the mods of all ancestors of v; levelStart is the top y of v's level.
   */
  private void secondWalk(Node v, double m, int level, double levelStart) {
    final double levelChangeSign = 1.0;
    final boolean levelChangeOnYAxis = true;
    
    double levelSize = getSizeOfLevel(level);
    double x = getPrelim(v) + m;
    // Each node's top edge lines up with levelStart, so shorter nodes leave space below them in
    // their level.
    double y = levelStart + levelChangeSign*(v.getNodeHeight()/2);
    if (!levelChangeOnYAxis) {
      double t = x;
      x = y;
      y = t;
    }

    positions.put(v, new Point2D.Double(x, y));
    updateBounds(v, x, y);
    
    if (!v.isLeaf()) {
      // Example: a level starting at 0 whose tallest node is 30 puts the next level at 30 + 20 =
      // 50.
      double nextLevelStart = levelStart + (levelSize+gapBetweenLevels) * levelChangeSign;
      for (Node w : v.getChildren()) {
        secondWalk(w, m+getMod(v), level+1, nextLevelStart);
      }
    }
  }
  
  /**
   * Grows the bounding box to include the node's rectangle centred on (x, y).
   */
  private void updateBounds(Node node, double x, double y) {
    double nodeWidth = node.getNodeWidth();
    double nodeHeight = node.getNodeHeight();
    double left = x - nodeWidth/2;
    double right = x + nodeWidth/2;
    double top = y - nodeHeight/2;
    double bottom = y + nodeHeight/2;
    if (minX > left) {
      minX = left; 
    }
    if (maxX < right) {
      maxX = right;
    }
    if (minY > top) {
      minY = top;
    }
    if (maxY < bottom) {
      maxY = bottom;
    }
  }
  
  /**
   * Shifts wPlus's subtree right by shift and records change and shift so that executeShifts can
   * spread the move over the subtrees between wMinus and wPlus. Example: numbers 1 and 3 with
   * shift 12 give a change of -6 on wPlus and +6 on wMinus.
   */
  private void moveSubtree(Node wMinus, Node wPlus, Node parent, double shift) {
    int subtrees = getNumber(wPlus, parent) - getNumber(wMinus, parent);
    setChange(wPlus, getChange(wPlus) - ( shift / subtrees ));
    setShift(wPlus, getShift(wPlus) + shift);
    setChange(wMinus, getChange(wMinus) + ( shift / subtrees ));
    setPrelim(wPlus, getPrelim(wPlus) + shift);
    setMod(wPlus, getMod(wPlus) + shift);
  }
  
  /**
   * On the first lookup, numbers all children of parentNode from 1 in order.
   */
  private int getNumber(Node node, Node parentNode) {
    Integer n = number.get(node);
    if (n == null) {
      int i = 1;
      for (Node child : parentNode.getChildren()) {
        number.put(child, i++);
      }
      n = number.get(node);
    }
    return n;
  }
  
  /**
   * Uses the recorded ancestor only if it is a child of parentOfV; otherwise returns the default
   * ancestor.
   */
  private Node ancestor(Node vIMinus, Node parentOfV, Node defaultAncestor) {
    Node ancestor = getAncestor(vIMinus);
    return isChildOfParent(ancestor, parentOfV) ? ancestor : defaultAncestor;
  }
  public boolean isChildOfParent(Node node, Node parentNode) {
    return node.getParent() == parentNode;
  }

  /**
   * Walks the children right to left, adding the running shift to the prelim and mod of each
   * child. change grows that shift step by step for the siblings that lie between a moved pair.
   */
  private void executeShifts(Node v) {
    double shift = 0;
    double change = 0;
    ArrayList<Node> children = v.getChildren();
    for (int i = children.size()-1; i >= 0; i--) {
      Node w = children.get(i);
      change += getChange(w);
      setPrelim(w, getPrelim(w) + shift);
      setMod(w, getMod(w) + shift);
      shift += getShift(w) + change;
    }
  }
  private final List<Double> sizeOfLevel = new ArrayList<>();
  public static final double gapBetweenLevels = 20; //in pixels
  public static final double gapBetweenNodes = 10; //in pixels
  /**
   * Records the tallest node height at each depth; the list grows by one entry when a new depth is
   * first reached.
   */
  private void calcSizeOfLevels(Node node, int level) {
    double oldSize;
    if (sizeOfLevel.size() <= level) {
      sizeOfLevel.add(0.0);
      oldSize = 0.0;
    }
    else {
      oldSize = sizeOfLevel.get(level);
    }
    double size = node.getNodeHeight();
    if (oldSize < size) {
      sizeOfLevel.set(level, size);
    }
    if (!node.isLeaf()) {
      for (Node child : node.getChildren()) {
        calcSizeOfLevels(child, level+1);
      }
    }
  }
  public double getSizeOfLevel(int level) {
    return sizeOfLevel.get(level);
  }

  /**
   * Centre-to-centre gap between neighbours, e.g. widths 40 and 60 give 50 + 10 = 60.
   */
  private double getDistance(Node v, Node w) {
    double sizeOfNodes = v.getNodeWidth() + w.getNodeWidth();
    return sizeOfNodes / 2 + gapBetweenNodes;
  }

  /**
   * A leaf has no children, so the contour continues through its thread, or ends when there is
   * none.
   */
  private Node nextLeft(Node v) {
    return v.isLeaf() ? getThread(v) : v.getLeftMostChild();
  }
  private Node nextRight(Node v) {
    return v.isLeaf() ? getThread(v) : v.getRightMostChild();
  }
  private double getMod(Node node) {
    Double d = mod.get(node);
    return d != null ? d : 0;
  }
  private void setMod(Node node, double d) {
    mod.put(node, d);
  }

  private Node getThread(Node node) {
    Node n = thread.get(node);
    return n != null ? n : null;
  }  
  private void setThread(Node node, Node thread) {
    this.thread.put(node, thread);
  }
  private Node getAncestor(Node node) {
    Node n = ancestor.get(node);
    return n != null ? n : node;
  }  
  private void setAncestor(Node node, Node ancestor) {
    this.ancestor.put(node, ancestor);
  }
  private double getPrelim(Node node) {
    Double d = prelim.get(node);
    return d != null ? d : 0;
  }
  private void setPrelim(Node node, double d) {
    prelim.put(node, d);
  }
  private double getChange(Node node) {
    Double d = change.get(node);
    return d != null ? d : 0;
  }
  private void setChange(Node node, double d) {
    change.put(node, d);
  }
  private double getShift(Node node) {
    Double d = shift.get(node);
    return d != null ? d : 0;
  }
  private void setShift(Node node, double d) {
    shift.put(node, d);
  }
  
  /**
   * Bounding-box width plus a gapBetweenNodes margin on each side.
   */
  public double getMaxWidth() {
    return maxX - minX + 2*gapBetweenNodes;
  }
  
  public double getMaxHeight() {
    return maxY - minY + 2*gapBetweenLevels;
  }
  
  public Rectangle getNodeBounds(Node node) {
    Point2D pos = positions.get(node);
    int w = node.getNodeWidth();
    int h = node.getNodeHeight();
    // Moves positions so the box's left edge falls at gapBetweenNodes; e.g. minX = -50, x = 0 and
    // width 40 give 0 - 20 + 50 + 10 = 40. w/2 and h/2 use integer division.
    int x = (int)(pos.getX() - w/2 - minX + gapBetweenNodes);
    int y = (int)(pos.getY() - h/2 - minY + gapBetweenLevels);
    return new Rectangle(x, y, w, h); 
  }

  /**
   * Bounds of all laid-out nodes, widened by updateBounds during secondWalk.
   */
  public double minX = Double.MAX_VALUE;
  public double minY = Double.MAX_VALUE;
  public double maxX = Double.MIN_VALUE;
  public double maxY = Double.MIN_VALUE;
}
