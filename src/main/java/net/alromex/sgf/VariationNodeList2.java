package net.alromex.sgf;

import java.util.AbstractList;

/**
 * Read only list view of the nodes along a sequence of variations.
 * Variations are read from every second entry of the location array.
 */
class VariationNodeList2 extends AbstractList<Node> {
  
  /** Ancestor locations of limited (bounded) list of nodes. */
  protected Location[] variations;
  
  /** Number of nodes taken from the variation at the same index. */
  protected int[] counts;
  
  /** Number of nodes on whole path from the beginning to end of variations. */
  protected int totalCount = 0 ;
  
  /**
   * Constructs the list. The end node limits the last variation; if null,
   * all children of the last variation are included.
   */
  VariationNodeList2(final Location v[], final Node endNode) {
    // The array is kept by reference, not copied. Only even-indexed entries contribute nodes; odd
    // entries only mark where the preceding variation is cut.
    variations = v;
    counts = new int[v.length];
    // The loop advances by two, because of the extra i++ at the end of the body. The counts of odd
    // entries therefore stay 0.
    for (int i = 0; i < variations.length; i++) {
      final Variation v0 = (Variation)variations[i];
      int c;
      // Before the last pair, the cut point is the position of the next entry among this
      // variation's children. If that entry is child 3, four nodes (0..3) are taken.
      if (i < variations.length - 2) {
        c = v0.getIndex(variations[i + 1]);
      } else {
        if (endNode != null) {
          // The end node must be a direct child of the last variation handled, otherwise
          // construction fails.
          if (endNode.getParent() != v0) {
            throw new RuntimeException("End node not child of last variation");
          }
          c = v0.getIndex(endNode);
        } else {
          // With no end node, every child is taken: a variation with 5 children contributes 5
          // nodes.
          c = v0.getChildCount() - 1;
        }
      }
      totalCount += (c + 1);
      // The count is an inclusive index plus one, so a cut at index 0 still contributes one node.
      counts[i] = c + 1;
      i++;
    }
  }
  
  public boolean contains(Object o) {
    if (!(o instanceof Node)) return false;
    return containsNode((Node)o);
  }

  /**
   * Only the node's own parent variation is examined. A node is contained when its child index is
   * below that variation's count.
   */
  public boolean containsNode(Node n) {
    Location par = n.getParentVariation();
    boolean absent = false;
    for (int i =  0; i < variations.length; i++) {
      Location v = variations[i];
      if (v == par) {
        int idx = v.getIndex(n);
        if (idx < counts[i]) {
          return true;
        } else {
          return false;
        }
      }
      i++;
    }
    return absent;
  }
  
  /**
   * Returns the node at position {@code i} on the list.
   *
   * @exception IndexOutOfBoundsException if {@code i} is out of range
   *         <tt>(i &lt; 0 || i >= size)</tt>.
   */ 
  public Node get(int i) {
    // Valid indexes are 0..totalCount-1.
    if (i >= totalCount || i < 0) {
      throw new IndexOutOfBoundsException(i + " not in range 0..." + totalCount);
    }
    // Subtracts each variation's count until the index falls inside one. With counts {4,0,3} and i
    // = 5, the result is child 1 of entry 2. Entries with count 0 are passed over.
    for (int j = 0; j < variations.length; j++) {
      Location v = variations[j];
      if (i < counts[j]) {
        return (Node)v.getChildAt(i);
      } else {
        i -= counts[j];
      }
    }
    throw new IndexOutOfBoundsException();
  }

  public int indexOf(Object o) {
    if (!(o instanceof Node)) return -1;
    return indexOfNode((Node)o);
  }

  public int indexOfNode(Node n) {
    Location par = n.getParentVariation();
    for (int i =  0; i < variations.length; i++) {
      Location v = variations[i];
      if (v == par) {
        int idx = v.getIndex(n);
        if (idx < counts[i]) {
          // Adds the counts of all earlier even entries. With counts {4,0,3}, child 1 of entry 2
          // gives 1 + 4 = 5, matching get.
          for (int j = i - 2; j >= 0; j -= 2) {
            idx += counts[j];
          }
          return idx;
        } else {
          return -1;
        }
      }
      i++;
    }
    return -1;
  }
  
  /**
   * Returns the number of nodes in the list.
   */ 
  public int size(){
    return totalCount;
  }
}
