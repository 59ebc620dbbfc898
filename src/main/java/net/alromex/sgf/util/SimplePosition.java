/*
 * Records a node as the list of child indices leading to it from the root, so the same place can
 * be found again in another copy of the game; the original node and the wrapped position's game
 * data stay available.
 */
package net.alromex.sgf.util;

import net.alromex.sgf.Game;
import net.alromex.sgf.Location;
import net.alromex.sgf.Node;

public class SimplePosition implements GamePosition {

    private final GamePosition pp;
    private final Node node;
    private final int[] path;

    public SimplePosition(GamePosition pp, Node node) {
        this.pp = pp;
        this.node = node;
        Location[] nodePath = Game.getPath(node);
        // Entry 0 of the node path is the root, which has no parent index, so the stored path is
        // one shorter.
        this.path = new int[nodePath.length - 1];
        for (int i = 1; i < nodePath.length; i++) {
            path[i - 1] = nodePath[i].getParent().getIndex(nodePath[i]);
        }
    }

    @Override
    public Node getNode() {
        return node;
    }

    @Override
    public Node getNode(Game g) {
        Location loc = g.getRoot();
        for (int i : path) {
            // An index beyond the children stops the walk where it is, leaving the deepest
            // location that can be reached.
            if (loc.getChildCount() <= i) {
                break;
            }
            loc = loc.getChildAt(i);
        }
        if (loc instanceof Node) {
            return (Node) loc;
        }
        // A location that is not a Node resolves to its parent; if it has no parent, the root node
        // is returned.
        if (loc.getParent() != null) {
            return (Node) loc.getParent();
        }
        return g.getRootNode();
    }

    @Override
    public GameData getGameData() {
        return pp.getGameData();
    }

}
