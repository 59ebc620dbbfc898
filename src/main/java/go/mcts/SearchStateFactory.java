/*
 * createState returns a new PlayoutStateHandler on every call, so the engine's ThreadLocal gives
 * each worker thread its own; setBoard only stores the board.
 */
package go.mcts;

import go.board.GoBoard2;
import go.search.PlayoutHandler;
import go.search.PlayoutHandlerFactory;

public class SearchStateFactory implements PlayoutHandlerFactory {
    GoBoard2 board;

    @Override
    public PlayoutHandler createState() {
        return new PlayoutStateHandler();
    }

    @Override
    public void setBoard(GoBoard2 board) {
        this.board = board;
    }
}
