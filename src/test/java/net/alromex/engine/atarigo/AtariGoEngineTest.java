/*
 * Exercises the atari-go board and its search. whiteInAtari plays six fixed moves on a 5x5 board
 * with a given capture allowance. The tests then check three things: a search picks the capturing
 * point and leaves the board unchanged; one capture ends the game only when it exceeds the
 * allowance; and a point without liberties is illegal for black yet listed by
 * getSafeEmptyPositions, while an ordinary empty point is not.
 */
package net.alromex.engine.atarigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;

import app.search.Searcher;
import net.alromex.sgf.BoardPosition;

public class AtariGoEngineTest {

    /**
     * 5x5, black to move: the white stone at (2,1) has its last liberty at (2,2); white also has
     * two corner stones.
     */
    private static AtariGoBoard whiteInAtari(int allowance) {
        AtariGoBoard board = new AtariGoBoard(5, 5, allowance);
        // Pairs of x and y, alternating from black: black (1,1), white (2,1), black (3,1), white
        // (4,4), black (2,0), white (0,4); each tryPlay must return 0.
        int[] moves = {1, 1, 2, 1, 3, 1, 4, 4, 2, 0, 0, 4};
        for (int i = 0; i < moves.length; i += 2) {
            assertEquals(0, board.tryPlay(moves[i], moves[i + 1]));
        }
        return board;
    }

    @Test
    public void engineAnswersTheWinningCapture() {
        // As AtarigoSession.generateMove runs the engine.
        AtariGoBoard board = whiteInAtari(0);
        // A second board copied from the first and set to its snapshot, passed to the search
        // beside the original.
        AtariGoBoard work = new AtariGoBoard(board);
        work.restoreState(board.snapshot());
        ExecutorService pool = Executors.newCachedThreadPool();
        try {
            UCTNode best = new Searcher().search(board, work, new AtariGoNode(board),
                    new Searcher.SearchParams(400, 5000, false, 4), pool);
            assertNotNull(best);
            assertEquals(BoardPosition.getPosition(2, 2), best.toPosition(board));
            // After the search the original board must still hold exactly the six moves played.
            assertEquals(6, board.moveCount);
        } finally {
            pool.shutdownNow();
        }
    }

    @Test
    public void gameEndsWhenLossesPassTheAllowance() {
        // Black captures one white stone: over an allowance of 0 black wins, within 1 play goes on.
        assertEquals(1, whiteInAtari(0).tryPlay(2, 2));
        assertEquals(0, whiteInAtari(1).tryPlay(2, 2));
    }

    @Test
    public void suicideIsRefusedAndDimmed() {
        // After white b1 and a2, black may not play the corner a1.
        AtariGoBoard board = new AtariGoBoard(5, 5, 0);
        // Black plays away at (3,3) and (3,4) while white takes (1,0) and (0,1), both neighbours
        // of the corner, so a black stone at (0,0) would have no liberty.
        board.tryPlay(3, 3);
        board.tryPlay(1, 0);
        board.tryPlay(3, 4);
        board.tryPlay(0, 1);
        assertFalse(board.isLegalMove(board.getIndex(0, 0)));
        assertTrue(board.getSafeEmptyPositions().contains(BoardPosition.getPosition(0, 0)));
        assertFalse(board.getSafeEmptyPositions().contains(BoardPosition.getPosition(2, 2)));
    }
}
