package go.mcts;

/**
 * callback for candidate moves produced during move selection
 */
public interface NeighborVisitor {
    /**
     * The visitor in GoMctsEngine records candidates and always returns false.
     */
    boolean visit(int move, int type, int extra);
}
