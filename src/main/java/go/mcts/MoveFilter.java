package go.mcts;

/**
 * Accepts or rejects a move by its integer category; playout code uses categories 0 to 5.
 */
public interface MoveFilter {
  /** Check if a move matching this filter is acceptable */
  boolean accept(int type);
}
