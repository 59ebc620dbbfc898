/*
 * Checks that edits made through GameEditor change the game's SGF and can be undone. Each
 * try-with-resources block opens an editor on a node, edits, and closes it. The two blocks here
 * are then undone one after the other, back to the original text, after which nothing is left to
 * undo.
 */
package net.alromex.sgf;

import static org.junit.Assert.*;

import org.junit.Test;

import net.alromex.sgf.board.BoardMove;
import net.alromex.sgf.property.ValueMove;

public class GameEditorTest {

	private static ValueMove move(int color, String pos) {
		return new ValueMove(new BoardMove(color, BoardPosition.getSGFPositionNew(pos)));
	}

	@Test
	public void editsAndUndoes() throws Exception {
		Game game = new SGFFile("(;GM[1]SZ[9];B[cc];W[gg])").getGame(0);
		String original = game.getSGF();
		Node second = game.getRoot().getNodeAt(2);

		Node added;
		try (GameEditor editor = game.getGameEditor(second)) {
			added = editor.editAddMove(second, move(1, "ee"));
			// A variation beside the newly added move, so second keeps a single child and the SGF
			// shows both continuations after W[gg].
			Node variation = editor.editAddVariation(second, null, false);
			editor.editProperty(variation, move(1, "cg"));
		}
		assertSame(added, game.getRoot().getNodeAt(3));
		assertEquals(1, second.getChildCount());
		assertTrue(game.getSGF(), game.getSGF().replaceAll("\\s", "").contains(";W[gg](;B[ee])(;B[cg])"));
		assertTrue(game.canUndo());

		try (GameEditor editor = game.getGameEditor(added)) {
			editor.editDeleteNode(added);
		}
		assertFalse(game.getSGF().contains("B[ee]"));

		// The first undo brings back the deleted move; the second removes both additions.
		game.editUndo(second);
		assertTrue(game.getSGF().contains("B[ee]"));
		game.editUndo(second);
		assertEquals(original, game.getSGF());
		assertFalse(game.canUndo());
	}
}
