/*
 * Drives DiagramCursor over a 9 x 9 game of four main-line moves that then branches in two,
 * checking numbered stepping, reopening at a stored path and listener notices. Each cursor parses
 * the SGF afresh. BoardPosition coordinates are the SGF letters counted from zero, so cc is (2, 2)
 * and ff is (5, 5).
 */
package app.diagram;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Game;
import net.alromex.sgf.Node;
import net.alromex.sgf.SGFFile;

public class DiagramCursorTest {
	static final String SGF = "(;GM[1]SZ[9];B[aa];W[bb];B[cc]C[look];W[dd](;B[ee])(;B[ff]))";

	/**
	 * Stone position of the current node; it is only called after the cursor has left the root.
	 */
	private static BoardPosition move(DiagramCursor cursor) {
		return cursor.getCurrentNode().getBoardMove().getPosition();
	}

	@Test
	public void stepsForwardAndBackInNumberedRuns() throws Exception {
		DiagramCursor cursor = new DiagramCursor();
		// A null path opens the cursor at the root, as the next assertion confirms.
		cursor.loadGame(new SGFFile(SGF), 0, null, 0);
		assertSame(cursor.getGame().getRootNode(), cursor.getCurrentNode());

		// a run of 10 stops on the commented move, which is still counted
		cursor.stepForward(10);
		assertEquals(BoardPosition.getPosition(2, 2), move(cursor));
		// getLastNumbers counts the moves taken in the last run: aa, bb and cc make 3.
		assertEquals(3, cursor.getLastNumbers());

		// the next run ends on the move where the variations branch
		cursor.stepForward(10);
		assertEquals(BoardPosition.getPosition(3, 3), move(cursor));
		// Only dd was taken before the branch, so the count is 1.
		assertEquals(1, cursor.getLastNumbers());

		// back by the numbered run; an explicit jump clears the numbering
		cursor.stepBack(1);
		assertEquals(BoardPosition.getPosition(2, 2), move(cursor));
		cursor.jumpTo(cursor.getGame().getRootNode());
		assertEquals(0, cursor.getLastNumbers());
	}

	@Test
	public void opensAtAPathIntoAVariation() throws Exception {
		SGFFile file = new SGFFile(SGF);
		Game game = file.getGame(0);
		DiagramCursor first = new DiagramCursor();
		first.setGame(game);
		// A second cursor builds the path: it moves forward along the main line, then switches to
		// the next variation, and its location is turned into an int array for loadGame.
		first.setCurrentNode(first.gotoNextCurrentNode(4, false));
		first.setCurrentLocation(first.gotoChangeVariationNext());
		int[] path = Game.getLocationToInt(first.getCurrentLocation());

		DiagramCursor cursor = new DiagramCursor();
		cursor.loadGame(new SGFFile(SGF), 0, path, 0);
		assertEquals(BoardPosition.getPosition(5, 5), move(cursor));
		// Only the opened branch is on the diagram: ff has colour 1, while ee, which lies in the
		// other variation, reads 0.
		assertEquals(1, cursor.getCurrentDiagram().getMoveColor(5, 5));
		assertEquals(0, cursor.getCurrentDiagram().getMoveColor(4, 4));
	}

	@Test
	public void tellsListenersWhenTheGameBecomesEditable() {
		DiagramCursor cursor = new DiagramCursor();
		List<Boolean> modes = new ArrayList<>();
		// modes::add stands in for the listener's one method, so every mode it receives is
		// appended to the list.
		CursorListener listener = modes::add;
		cursor.addListener(listener);
		try {
			cursor.setMarkMode(true);
			assertTrue(cursor.isMarkMode());
			assertEquals(List.of(true), modes);
		} finally {
			// Removed in finally, so the listener is detached even when an assertion fails.
			cursor.removeListener(listener);
		}
	}
}
