/*
 * Builds the position at the end of a game's main line into a Diagram, then checks stones,
 * prisoners, move legality and position equality. Colour values read 0 empty, 1 black, 2 white.
 * Each diagram gets a DiagramGeneration before generateDiagram, which is given the path from
 * getLinearSequence and the last node.
 */
package net.alromex.sgf.view;

import static org.junit.Assert.*;

import org.junit.Test;

import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Game;
import net.alromex.sgf.Node;
import net.alromex.sgf.SGFFile;
import net.alromex.sgf.property.ValueFigure;

public class DiagramTest {

	@Test
	public void buildsPositionWithCaptures() throws Exception {
		// B[ab] takes the white stone at aa because its only neighbours, ba and ab, are then
		// black. So aa ends empty and one white prisoner is counted.
		Game game = new SGFFile("(;GM[1]SZ[9];B[ba];W[aa];B[ab];W[cc])").getGame(0);
		Node last = game.getRoot().getLastNode();
		Diagram diagram = new Diagram();
		diagram.setGeneration(new DiagramGeneration(0));
		game.generateDiagram(diagram, Game.getLinearSequence(last), last, new ValueFigure(), false, null);
		assertEquals(0, diagram.getMoveColor(0, 0));
		assertEquals(1, diagram.getMoveColor(1, 0));
		assertEquals(2, diagram.getMoveColor(2, 2));
		assertEquals(1, diagram.getWhitePrisoners());
		// black is to move; white may not fill the captured point (suicide), black may
		assertFalse(diagram.isLegal(2, BoardPosition.getPosition(0, 0)));
		assertTrue(diagram.isLegal(1, BoardPosition.getPosition(0, 0)));
	}

	private static Diagram lastPosition(String sgf) throws Exception {
		Game game = new SGFFile(sgf).getGame(0);
		Node last = game.getRoot().getLastNode();
		Diagram diagram = new Diagram();
		diagram.setGeneration(new DiagramGeneration(0));
		game.generateDiagram(diagram, Game.getLinearSequence(last), last, new ValueFigure(), false, null);
		return diagram;
	}

	@Test
	public void movesEqualComparesStoneColours() throws Exception {
		Diagram black = lastPosition("(;GM[1]SZ[9];B[cc])");
		assertTrue(black.movesEqual(lastPosition("(;GM[1]SZ[9];B[cc])")));
		// movesEqual looks at the colour on each point: a black stone at cc matches the same
		// position but not a white stone on that point.
		assertFalse(black.movesEqual(lastPosition("(;GM[1]SZ[9];W[cc])")));
	}
}
