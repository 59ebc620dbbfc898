package go.mcts;

import go.board.GoBoard2;
import go.search.PlayoutHandler;
import go.search.PlayoutState;

/**
 * runs a playout on the board for the given state
 */
public class PlayoutStateHandler implements PlayoutHandler {

    /**
     * board must be a PlayoutBoard, or the cast throws ClassCastException.
     */
    @Override
    public void applyState(GoBoard2 board, PlayoutState state) {
        ((PlayoutBoard) board).playout(state);
    }

}
