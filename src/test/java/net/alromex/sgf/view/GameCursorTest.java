/*
 * Drives a GameCursor over a game with one branch: forward, back, across to the other variation,
 * then onto a move added through a GameEditor. Each step is checked through the position in
 * getCurrentDiagram.
 */
package net.alromex.sgf.view;

import static org.junit.Assert.*;

import org.junit.Test;

import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Game;
import net.alromex.sgf.GameEditor;
import net.alromex.sgf.Node;
import net.alromex.sgf.SGFFile;
import net.alromex.sgf.board.BoardMove;
import net.alromex.sgf.property.ValueMove;

public class GameCursorTest {

	@Test
	public void walksVariationsAndFollowsEdits() throws Exception {
		Game game = new SGFFile("(;GM[1]SZ[9];B[ba];W[aa];B[ab](;W[cc])(;W[gg]))").getGame(0);
		GameCursor cursor = new GameCursor();
		cursor.setGame(game);
		assertSame(game.getRootNode(), cursor.getCurrentNode());
		// Four steps from the root, following first variations, reach W[cc] by way of ba, aa and
		// ab.
		cursor.setCurrentNode(cursor.gotoNextCurrentNode(4, false));
		assertEquals(BoardPosition.getPosition(2, 2), cursor.getCurrentNode().getBoardMove().getPosition());
		assertEquals(2, cursor.getCurrentDiagram().getMoveColor(2, 2));
		// the white stone at aa was captured
		assertEquals(0, cursor.getCurrentDiagram().getMoveColor(0, 0));

		// from the move before the branch into its variation
		cursor.setCurrentNode(cursor.gotoBackCurrentNode(1, false));
		// From B[ab], the next variation is W[gg]. In that line cc is empty and Black (1) moves
		// next.
		cursor.setCurrentLocation(cursor.gotoChangeVariationNext());
		assertEquals(BoardPosition.getPosition(6, 6), cursor.getCurrentNode().getBoardMove().getPosition());
		assertEquals(0, cursor.getCurrentDiagram().getMoveColor(2, 2));
		assertEquals(1, cursor.getNextMoveColor());

		try (GameEditor editor = game.getGameEditor(cursor.getCurrentNode())) {
			Node added = editor.editAddMove(cursor.getCurrentNode(), new ValueMove(new BoardMove(1, BoardPosition.getPosition(4, 4))));
			cursor.setCurrentNode(added);
		}
		// This check runs after try-with-resources has closed the editor.
		assertEquals(1, cursor.getCurrentDiagram().getMoveColor(4, 4));
		// The path is the root, ba, aa, ab, gg and ee: six nodes, five beyond the root.
		assertEquals(5, cursor.getCurrentPath().size() - 1);
	}
}
