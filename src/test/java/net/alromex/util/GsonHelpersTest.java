/*
 * Checks that a GoBoard2 keeps its hash, next colour, move limit and start move through a JSON
 * round trip with the Gson from GsonHelpers.
 */
package net.alromex.util;

import static org.junit.Assert.*;

import org.junit.Test;

import go.board.GoBoard2;
import go.board.RuleSet;
import net.alromex.sgf.BoardPosition;

public class GsonHelpersTest {

	@Test
	public void boardSurvivesJson() {
		GoBoard2 board = new GoBoard2(RuleSet.CHINESE, 9, 9);
		board.setMoveLimit(15);
		board.playAt(BoardPosition.getPosition(2, 2), 1);
		board.playAt(BoardPosition.getPosition(6, 6), 1);
		// Moves before the start move are written as setup (Bcc, Bgg). The later white ee and
		// black de are written as moves (Wee, Bde).
		board.setStartMove(board.getTotalMoves());
		board.playAt(BoardPosition.getPosition(4, 4), 2);
		board.playAt(BoardPosition.getPosition(3, 4), 1);

		String json = GsonHelpers.getGson().toJson(board);
		assertTrue(json, json.contains("\"setup\":[\"Bcc\",\"Bgg\"]") && json.contains("\"moves\":[\"Wee\",\"Bde\"]"));
		GoBoard2 read = GsonHelpers.getGson().fromJson(json, GoBoard2.class);
		assertEquals(board.getHash(), read.getHash());
		assertEquals(board.getNextColor(), read.getNextColor());
		assertEquals(15, read.getMoveLimit());
		assertEquals(board.getStartMove(), read.getStartMove());
	}
}
