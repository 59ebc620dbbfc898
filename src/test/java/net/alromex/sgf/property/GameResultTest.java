/*
 * Checks how GameResult reads an SGF result. W+3.5 with trailing text is a points result for
 * white, winner 2, and is written back unchanged. B+R is a resignation, and text without a result
 * has TYPE_NONE but keeps its text.
 */
package net.alromex.sgf.property;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameResultTest {

	@Test
	public void parsesAndWritesResults() {
		GameResult points = new GameResult("W+3.5 by count");
		assertEquals(GameResult.TYPE_POINTS, points.getType());
		assertEquals(2, points.getWinner());
		assertEquals("W+3.5 by count", points.getSgfString());
		assertEquals(GameResult.TYPE_RESIGN, new GameResult("B+R").getType());
		// text without a known result stays a comment
		GameResult other = new GameResult("unfinished");
		assertEquals(GameResult.TYPE_NONE, other.getType());
		assertEquals("unfinished", other.getSgfString());
	}
}
