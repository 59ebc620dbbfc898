/*
 * Checks how Scoring.scoreFrom turns a raw area map into territory, and how writeTerritory stores
 * it as TB and TW properties in the game tree.
 */
package scoring;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import go.board.GoBoard2;
import go.board.RuleSet;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Game;
import net.alromex.sgf.GameEditor;
import net.alromex.sgf.Node;
import net.alromex.sgf.SGFFile;

public class ScoringTest {

	@Test
	public void writesScoredAreaAsTerritory() throws Exception {
		Game game = new SGFFile("(;GM[1]SZ[5];B[ba];W[da])").getGame(0);
		GoBoard2 board = new GoBoard2(RuleSet.JAPANESE, 5, 5);
		board.playAt(BoardPosition.getPosition(1, 0), 1);
		board.playAt(BoardPosition.getPosition(3, 0), 2);
		Map<BoardPosition, Integer> area = new HashMap<>();
		area.put(BoardPosition.getPosition(0, 0), 1);
		area.put(BoardPosition.getPosition(1, 0), 1); // own stone: no territory
		area.put(BoardPosition.getPosition(3, 0), 1); // white stone in black area: dead
		area.put(BoardPosition.getPosition(0, 1), 1); // empty points of both areas side by side
		area.put(BoardPosition.getPosition(0, 2), 2); // are contested
		area.put(BoardPosition.getPosition(4, 4), 2);
		// Expected result: aa stays black (1); the black stone at ba and the facing empty points
		// ab and ac become 0; the white stone at da counts for Black; ee stays white.
		Scoring scoring = Scoring.scoreFrom(board, area);
		assertEquals(1, (int) scoring.getArea().get(BoardPosition.getPosition(0, 0)));
		assertEquals(0, (int) scoring.getArea().get(BoardPosition.getPosition(1, 0)));
		assertEquals(0, (int) scoring.getArea().get(BoardPosition.getPosition(0, 1)));
		assertEquals(0, (int) scoring.getArea().get(BoardPosition.getPosition(0, 2)));
		assertEquals(1, (int) scoring.getArea().get(BoardPosition.getPosition(3, 0)));

		Node last = game.getRoot().getLastNode();
		Node scored;
		try (GameEditor editor = game.getGameEditor(last)) {
			// Three territory points are expected: aa and the dead stone's point da for Black, and
			// ee for White. The SGF is read only after the editor is closed.
			scored = scoring.writeTerritory(editor, last, true);
		}
		// the last node holds a move, so the territory goes on a new child node
		assertNotSame(last, scored);
		assertEquals(3, scored.getValueTerritory().getTerritory().size());
		assertTrue(game.getSGF(), game.getSGF().contains("TB[aa][da]") && game.getSGF().contains("TW[ee]"));
	}
}
