/*
 * Adds a node's board point and its child array, which stays null until setChildren is called, to
 * NodeStats.
 */
package go.mcts;

import go.stats.NodeStats;

public class TreeNodeBase extends NodeStats {
  protected final short pos;
  private MctsNode[] children;
  
  TreeNodeBase(short pos) {
    this.pos = pos;
  }

  public MctsNode[] getChildren() {
    return children;
  }

  public void setChildren(MctsNode[] children) {
    this.children = children;
  }
}
