/*
 * Checks that engine analysis kept on a node's ValueMark survives writing and reading the SGF. The
 * per-move evaluations go out in GWRIEVA and the node evaluation in GWRINEV. They come back in the
 * order they were put, with win rates rounded. A GWRIEVA value that cannot be read gives no
 * evaluation, while GWRINEV is still read.
 */
package net.alromex.sgf.property;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.LinkedHashMap;

import org.junit.Test;

import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Game;
import net.alromex.sgf.GameEditor;
import net.alromex.sgf.Node;
import net.alromex.sgf.SGFFile;

public class AnalysisStorageTest {

	@Test
	public void storesAndReadsEngineAnalysis() throws Exception {
		SGFFile file = new SGFFile("(;GM[1]SZ[19];B[pd])");
		Game game = file.getGame(0);
		Node node = game.getRoot().getNodeAt(1);
		BoardPosition dp = BoardPosition.getSGFPositionNew("dp");
		// A LinkedHashMap, so the stored order, dp then qp, can be checked after reading.
		LinkedHashMap<BoardPosition, MoveEvaluation> moves = new LinkedHashMap<>();
		moves.put(dp, MoveEvaluation.builder().visits(120).wr(0.4567891f).score(-1.5f)
				.seq(Arrays.asList(new MoveEvaluation.MoveSeq(120, 2, dp, 2))).build());
		moves.put(BoardPosition.getSGFPositionNew("qp"), MoveEvaluation.builder().visits(30).wr(0.0001f).build());
		try (GameEditor editor = game.getGameEditor(node)) {
			ValueMark mark = editor.editCreateMark(node);
			mark.setEvaluation(moves);
			mark.setNodeEval(NodeEvaluation.builder().hash(1234567890123L).komi(6.5f).build());
		}
		// Written as UTF-8 bytes and read back from those bytes, as a saved file would be.
		String sgf = new String(file.write(), "UTF-8");
		assertTrue(sgf, sgf.contains("GWRIEVA[") && sgf.contains("GWRINEV["));

		ValueMark read = new SGFFile(sgf.getBytes("UTF-8")).getGame(0).getRoot().getNodeAt(1).getValueMark();
		assertEquals(Arrays.asList(dp, BoardPosition.getSGFPositionNew("qp")), Arrays.asList(read.getEvaluation().keySet().toArray()));
		MoveEvaluation first = read.getEvaluation().get(dp);
		assertEquals(120, first.getVisits());
		// win rates are stored with four digits, small ones in exponent form
		assertEquals(0.4568f, first.getWinRate(), 1e-6);
		assertEquals(1e-4f, read.getEvaluation().get(BoardPosition.getSGFPositionNew("qp")).getWinRate(), 1e-9);
		assertEquals(dp, first.getSequence().get(0).getPosition());
		assertEquals(1234567890123L, read.getNodeEval().getHash());
	}

	@Test
	public void readsOnWhenStoredAnalysisIsDamaged() throws Exception {
		// "not gzip" in Base64
		SGFFile file = new SGFFile("(;GM[1]SZ[19];B[pd]GWRIEVA[bm90IGd6aXA=]GWRINEV[{\"hash\":5}])");
		ValueMark mark = file.getGame(0).getRoot().getNodeAt(1).getValueMark();
		assertNull(mark.getEvaluation());
		// The node evaluation is read on its own from its JSON, so hash 5 is kept though GWRIEVA
		// could not be read.
		assertEquals(5L, mark.getNodeEval().getHash());
	}
}
