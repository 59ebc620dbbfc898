/*
 * Checks GoBoard2's legality rules on a 9×9 board built by board(), which places every black stone
 * with colour 1 and then every white stone with colour 2. The shared ko shape has black on (1,0),
 * (0,1), (1,2) and white on (2,0), (1,1), (3,1), (2,2). Black at (2,1) then takes white's last
 * liberty at (1,1), and a white retake there would recreate an earlier board.
 */
package go.board;

import static org.junit.Assert.*;

import org.junit.Test;

import net.alromex.sgf.BoardPosition;

public class GoBoard2Test {

	private static GoBoard2 board(RuleSet rules, int[][] black, int[][] white) {
		GoBoard2 b = new GoBoard2(rules, 9, 9);
		for (int[] p : black) {
			// playAt is given the colour explicitly, so all black stones go down first with no
			// white turns in between.
			b.playAt(BoardPosition.getPosition(p[0], p[1]), 1);
		}
		for (int[] p : white) {
			b.playAt(BoardPosition.getPosition(p[0], p[1]), 2);
		}
		return b;
	}

	@Test
	public void capturesAndForbidsImmediateKoRetake() {
		GoBoard2 b = board(RuleSet.JAPANESE, new int[][] { { 1, 0 }, { 0, 1 }, { 1, 2 } },
				new int[][] { { 2, 0 }, { 1, 1 }, { 3, 1 }, { 2, 2 } });
		// Black at (2,1) captures the white stone on (1,1). White is then to move, but retaking at
		// once is illegal as a ko.
		b.playAt(BoardPosition.getPosition(2, 1), 1);
		assertEquals(0, b.getMoveColor(1, 1));
		assertEquals(2, b.getNextColor());
		assertFalse(b.isLegalAt(BoardPosition.getPosition(1, 1)));
		// after a ko threat exchange the retake is legal
		b.playAt(BoardPosition.getPosition(8, 8), 2);
		b.playAt(BoardPosition.getPosition(8, 7), 1);
		assertTrue(b.isLegalAt(BoardPosition.getPosition(1, 1)));
	}

	@Test
	public void superkoForbidsRetakeAfterPasses() {
		for (RuleSet rules : new RuleSet[] { RuleSet.JAPANESE, RuleSet.NEW_ZEALAND }) {
			GoBoard2 b = board(rules, new int[][] { { 1, 0 }, { 0, 1 }, { 1, 2 } },
					new int[][] { { 2, 0 }, { 1, 1 }, { 3, 1 }, { 2, 2 } });
			b.playAt(BoardPosition.getPosition(2, 1), 1);
			// Two passes hand the move back to white without changing the stones, so only the rule
			// set decides the retake: JAPANESE allows it and NEW_ZEALAND forbids it.
			b.passTurn();
			b.passTurn();
			// the retake repeats the whole board of before the capture
			assertEquals(rules == RuleSet.JAPANESE, b.isLegalAt(BoardPosition.getPosition(1, 1)));
		}
	}

	@Test
	public void superkoStillHoldsAfterALookAtTheOtherColoursMove() {
		GoBoard2 b = board(RuleSet.NEW_ZEALAND, new int[][] { { 1, 0 }, { 0, 1 }, { 1, 2 } },
				new int[][] { { 2, 0 }, { 1, 1 }, { 3, 1 }, { 2, 2 } });
		// as the editor asks before white's stone is placed: pass, look, undo the pass
		assertTrue(b.isLegalForOpponent(BoardPosition.getPosition(8, 8)));
		b.playAt(BoardPosition.getPosition(2, 1), 1);
		b.passTurn();
		b.passTurn();
		assertFalse(b.isLegalAt(BoardPosition.getPosition(1, 1)));
	}

	@Test
	public void forbidsSuicideUnlessItCaptures() {
		GoBoard2 b = board(RuleSet.JAPANESE, new int[][] { { 1, 0 }, { 0, 1 } }, new int[][] { { 8, 8 } });
		// The pass gives white the move. White at (0,0) would have no liberty and capture nothing,
		// so it is refused as suicide.
		b.passTurn();
		assertEquals(2, b.getNextColor());
		assertFalse(b.isLegalAt(BoardPosition.getPosition(0, 0)));
		// white (2,0) and (1,1) put black (1,0) in atari: white (0,0) now captures it
		b.playAt(BoardPosition.getPosition(2, 0), 2);
		b.playAt(BoardPosition.getPosition(1, 1), 2);
		b.passTurn();
		assertTrue(b.isLegalAt(BoardPosition.getPosition(0, 0)));
	}

	@Test
	public void ruleFlagsReadCapturesOnlyOnTheEdgeWhenAsked() {
		// white (4,4),(5,4) with the two liberties (4,5),(5,5), both inside black
		GoBoard2 b = board(RuleSet.JAPANESE,
				new int[][] { { 3, 4 }, { 6, 4 }, { 4, 3 }, { 5, 3 }, { 3, 5 }, { 4, 6 }, { 5, 6 }, { 6, 5 } },
				new int[][] { { 4, 4 }, { 5, 4 } });
		b.passTurn();
		MoveStack out = new MoveStack();
		// Black's move is checked at the index of white's (4,4) with two flag settings. The third
		// flag set to false gives one entry in out, and set to true gives none. The same out is
		// passed both times, so its second size shows checkMove replaced the earlier contents.
		b.checkMove(1, b.getIndex(4, 4), new RuleFlags(false, true, false), out);
		assertEquals(1, out.size());
		b.checkMove(1, b.getIndex(4, 4), new RuleFlags(false, true, true), out);
		assertEquals(0, out.size());
	}
}
