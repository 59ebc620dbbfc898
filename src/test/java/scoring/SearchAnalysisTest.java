/*
 * Checks how SearchAnalysis.applyTo fills a node's mark with engine results. An analysis for a
 * different position hash is thrown away, and one for the same hash is merged move by move.
 */
package scoring;

import static org.junit.Assert.*;

import java.util.LinkedHashMap;

import org.junit.Test;

import go.board.GoBoard2;
import go.board.RuleSet;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Game;
import net.alromex.sgf.GameEditor;
import net.alromex.sgf.Node;
import net.alromex.sgf.SGFFile;
import net.alromex.sgf.property.MoveEvaluation;
import net.alromex.sgf.property.NodeEvaluation;
import net.alromex.sgf.property.ValueMark;

public class SearchAnalysisTest {

	/**
	 * Builds a one-move analysis: a node evaluation with the given hash and komi 6.5, and one move
	 * at the SGF point pos with its visits and win rate.
	 */
	private static SearchAnalysis analysis(long hash, String pos, int visits, float wr) {
		LinkedHashMap<BoardPosition, MoveEvaluation> moves = new LinkedHashMap<>();
		moves.put(BoardPosition.getSGFPositionNew(pos), MoveEvaluation.builder().visits(visits).wr(wr).build());
		return new SearchAnalysis(NodeEvaluation.builder().hash(hash).komi(6.5f).build(), moves);
	}

	@Test
	public void replacesStaleAnalysisAndMergesMatchingOne() throws Exception {
		Game game = new SGFFile("(;GM[1]SZ[9]KM[6.5];B[cc])").getGame(0);
		Node node = game.getRoot().getNodeAt(1);
		// The board plays the same B[cc] as the node, so board.getHash() stands for the node's
		// position.
		GoBoard2 board = new GoBoard2(RuleSet.JAPANESE, 9, 9);
		board.setMoveLimit(13);
		board.playAt(BoardPosition.getSGFPositionNew("cc"), 1);
		try (GameEditor editor = game.getGameEditor(node)) {
			ValueMark mark = editor.editCreateMark(node);
			analysis(12345L, "gg", 500, 0.9f).applyTo(editor, board, mark);
			// the stored analysis is of another position: it is dropped
			analysis(board.getHash(), "gc", 100, 0.4f).applyTo(editor, board, mark);
			assertEquals(board.getHash(), mark.getNodeEval().getHash());
			assertFalse(mark.getEvaluation().containsKey(BoardPosition.getSGFPositionNew("gg")));
			// same position: moves are merged, the deeper search wins
			analysis(board.getHash(), "gc", 300, 0.6f).applyTo(editor, board, mark);
			analysis(board.getHash(), "cg", 50, 0.3f).applyTo(editor, board, mark);
			// gc arrives twice, and its 300 visits replace the stored 100. cg is new, so the map
			// ends with two moves, gc and cg.
			MoveEvaluation gc = mark.getEvaluation().get(BoardPosition.getSGFPositionNew("gc"));
			assertEquals(300, gc.getVisits());
			assertEquals(0.6f, gc.getWinRate(), 0);
			assertEquals(2, mark.getEvaluation().size());
		}
	}
}
