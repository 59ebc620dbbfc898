/*
 * Runs print preparation on a 30-move game, with Settings fixing every option: a move limit of 10,
 * the title "Diagram #", added setup and game diagrams and old diagrams removed. doBatchEdit must
 * insert figure-only nodes after moves 10 and 20 and number the diagram titles from 1.
 */
package net.alromex.sgf.editing.printPrep;

import static org.junit.Assert.*;

import org.junit.Test;

import net.alromex.sgf.BoardArea;
import net.alromex.sgf.Game;
import net.alromex.sgf.SGFFile;
import net.alromex.sgf.view.DiagramCounters;

public class PrintPreparationTest {

	/** Main line diagrams every 10 moves, whole board, numbered titles. */
	static class Settings implements PrintPrepSettings {
		public DiagramArea getMainArea() { return DiagramArea.NONE; }
		public DiagramArea getVarArea() { return DiagramArea.NONE; }
		/**
		 * With a limit of 10, a 30-move line is cut after moves 10 and 20.
		 */
		public int getMoveLimit() { return 10; }
		public int getDiagramLimit() { return 10; }
		public OldDiagrams getOldDiagramHandling() { return OldDiagrams.REMOVE; }
		public boolean isUseDiagramStartNro() { return false; }
		public int[] getDiagramStartNro() { return null; }
		public boolean isAddSetupDiagram() { return true; }
		public boolean isAddGameDiagram() { return true; }
		public boolean isAddGameRange() { return false; }
		public boolean isAddVariationDiagram() { return true; }
		public boolean isAddVariationRange() { return false; }
		public boolean isReplaceVariables() { return true; }
		public boolean isRecurseVariations() { return true; }
		public boolean isVariationFrom1() { return false; }
		public boolean isAddGameTitle() { return true; }
		public boolean isAddVariationTitle() { return false; }
		/**
		 * The # is replaced by the diagram's number: "Diagram 1" at the root, "Diagram 3" at node
		 * 22.
		 */
		public String getGameTitle() { return "Diagram #"; }
		public String getVariationTitle() { return ""; }
		public GameType getGameType() { return GameType.GAME; }
		public String getGameExportName() { return ""; }
		public String getVariationExportName() { return ""; }
		public BoardArea rawFixedMainArea() { return null; }
		public BoardArea rawFixedVarArea() { return null; }
	}

	@Test
	public void addsDiagramsAtMoveLimit() throws Exception {
		StringBuilder sgf = new StringBuilder("(;GM[1]SZ[19]");
		for (int i = 0; i < 30; i++) {
			// Colours alternate from black; move i goes to column i % 19 and row i / 19, so move 0
			// is aa, move 18 sa and move 19 ab.
			sgf.append(i % 2 == 0 ? ";B[" : ";W[").append((char) ('a' + i % 19)).append((char) ('a' + i / 19)).append(']');
		}
		Game game = new SGFFile(sgf.append(')').toString()).getGame(0);
		// Before the edit just one node counts as a diagram node.
		assertEquals(1, game.getDiagramNodes().size());
		new PrintPreparation(new Settings()).doBatchEdit(game, new DiagramCounters());
		// a figure-only node after move 10 and after move 20
		assertEquals(3, game.getDiagramNodes().size());
		assertNull(game.getRoot().getNodeAt(11).getValueMove());
		// titles are numbered from 1, as "{0}" would be
		assertEquals("Diagram 1", game.getRootNode().getValueFigure().getDiagramTitle());
		// Moves 1 to 10 are nodes 1 to 10, node 11 is the first figure node, moves 11 to 20 are
		// nodes 12 to 21, and node 22 is the second figure node, the third diagram after the
		// root's.
		assertEquals("Diagram 3", game.getRoot().getNodeAt(22).getValueFigure().getDiagramTitle());
	}
}
