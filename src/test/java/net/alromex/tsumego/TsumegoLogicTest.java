/*
 * Drives each problem type through TsumegoLogic as the board screen would. create picks the logic
 * from the game, start builds a state on a fresh cursor, and play submits one point, checks the
 * answer and advances to the reply. Classical problems come from the bundled problem files;
 * guess-order and select-correct problems come from inline SGF whose root comment names the type.
 * The tests then read the state's solved, wrong and shown-solution flags, restart through
 * isOngoing, and check saved state, message keys and markings.
 */
package net.alromex.tsumego;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Game;
import net.alromex.sgf.SGFFile;
import net.alromex.sgf.view.GameCursor;

/**
 * Solving problems through the logic as the board screen drives it: pick the logic, make the
 * state, then for each chosen point findResponse, isCorrect and the advanced reply.
 */
public class TsumegoLogicTest {

	/**
	 * Resolves every key to null, so no message text is ever found.
	 */
	private static final TsumegoLogic.TextResolver NO_TEXT = key -> null;

	private static Game bundled(String name) throws Exception {
		// Reads a bundled problem file from the assets folder, relative to the working directory
		// the tests run in.
		return new SGFFile(Files.readAllBytes(Paths.get("src/main/assets/problems/020-0001", name)))
				.getGame(0);
	}

	private static TsumegoState start(TsumegoLogic logic) {
		GameCursor cursor = new GameCursor();
		cursor.setGame(logic.getGame());
		// createState ties the state to this cursor, and resetState then readies it before the
		// first move.
		TsumegoState state = logic.createState(cursor);
		logic.resetState(state);
		return state;
	}

	/** Plays the point and returns the reply the logic offers (or null). */
	private static TsumegoLogic.TsumegoBranch play(TsumegoLogic logic, TsumegoState state, int x, int y) {
		// findResponse places the move. The checks require a branch for it, that branch to accept
		// the state, and the current node to be the played point.
		TsumegoLogic.TsumegoBranch branch = logic.findResponse(state, BoardPosition.getPosition(x, y));
		assertNotNull(branch);
		assertTrue(branch.isCorrect(state));
		assertEquals(BoardPosition.getPosition(x, y), state.currentNode().getBoardMove().getPosition());
		return branch.advance(state);
	}

	@Test
	public void classicalRightMovesGetTheReplyAndSolve() throws Exception {
		TsumegoLogic logic = TsumegoLogic.create(NO_TEXT, bundled("kill-straight-three.sgf"), null);
		assertTrue(logic instanceof TraditionalTsumego);
		TsumegoState state = start(logic);

		TsumegoLogic.TsumegoBranch reply = play(logic, state, 1, 0); // the vital point
		assertNotNull(reply);
		assertTrue(reply.isCorrect(state));
		BoardPosition answer = state.currentNode().getBoardMove().getPosition();
		assertEquals(2, state.currentNode().getBoardMove().getColor());
		// White answers on one of the two points beside the vital point: (0,0) or (2,0).
		assertTrue(answer.getX() == 0 || answer.getX() == 2);
		assertFalse(state.isPhaseSolved());

		// 2 - x gives the other point: if white answered at (0,0), black plays (2,0), and the
		// other way round.
		assertNull(play(logic, state, 2 - answer.getX(), 0)); // takes the white group
		assertTrue(state.isPhaseSolved());
		assertTrue(state.isTsumegoSolved());
		assertTrue(logic.isSolved(state));
	}

	@Test
	public void classicalWrongMovesAreRefuted() throws Exception {
		TsumegoLogic logic = TsumegoLogic.create(NO_TEXT, bundled("kill-straight-three.sgf"), null);
		TsumegoState state = start(logic);

		// a move the problem marks wrong: the refutation comes and the problem is lost
		TsumegoLogic.TsumegoBranch reply = play(logic, state, 0, 0);
		assertNotNull(reply);
		assertTrue(reply.isCorrect(state));
		assertTrue(state.isWrong());
		// Once the problem is lost, no point gets a response.
		assertNull(logic.findResponse(state, BoardPosition.getPosition(2, 0)));

		// restart, then a move the problem does not know is wrong at once
		assertTrue(logic.isOngoing(state));
		assertFalse(state.isWrong());
		// (6,6) is in no branch of the problem, so no reply comes and the state is wrong at once.
		assertNull(play(logic, state, 6, 6));
		assertTrue(state.isWrong());
		assertFalse(state.isTsumegoSolved());
	}

	@Test
	public void aRestoredStateKeepsItsPhase() throws Exception {
		TsumegoLogic logic = TsumegoLogic.create(NO_TEXT, bundled("kill-straight-three.sgf"), null);
		TsumegoState state = start(logic);
		// The problem is lost first, so the saved state has a wrong phase to keep.
		play(logic, state, 0, 0).isCorrect(state);
		GameCursor cursor = new GameCursor();
		cursor.setGame(logic.getGame());
		// saveState's result, restored on a new cursor, must still be wrong.
		assertTrue(logic.restoreState(cursor, logic.saveState(state)).isWrong());
	}

	@Test
	public void backStepsOverTheReplyToThePlayersTurn() throws Exception {
		TsumegoLogic logic = TsumegoLogic.create(NO_TEXT, bundled("kill-straight-three.sgf"), null);
		TsumegoState state = start(logic);
		assertFalse(logic.isAwaitingMove(state)); // nothing to take back yet
		play(logic, state, 1, 0).isCorrect(state);
		// After black's vital point and white's reply, the state must stand at the problem node
		// again with black, colour 1, to move.
		assertTrue(logic.isAwaitingMove(state));
		assertEquals(logic.getProblemNode(), state.currentNode());
		assertEquals(1, state.nextMoveColor());
	}

	@Test
	public void messageKeysResolveForThePlayersColour() throws Exception {
		java.util.Map<String, String> texts = new java.util.HashMap<>();
		texts.put("tsumego_msg_atari_w", "White is in atari");
		texts.put("tsumego_msg_dead", "Dead");
		TsumegoLogic logic = TsumegoLogic.create(texts::get, bundled("kill-straight-three.sgf"), null);
		// Black plays the problem: "_o" is the other side, a key without a colour falls back
		assertEquals("White is in atari", logic.localize("@atari_o"));
		// No text answers this key, so it comes back unchanged.
		assertEquals("@atari_h", logic.localize("@atari_h"));
		// The trailing "!" is not part of the looked-up key; "dead" alone finds the text.
		assertEquals("Dead", logic.localize("@dead!"));
		// Text that doesn't start with @ is returned as it is.
		assertEquals("plain text", logic.localize("plain text"));
	}

	@Test
	public void showSolutionMarksTheRightMove() throws Exception {
		TsumegoLogic logic = TsumegoLogic.create(NO_TEXT, bundled("live-straight-three.sgf"), null);
		TsumegoState state = start(logic);
		// Passing true shows the solution. The markings then hold one entry, the value 2 at (1,0).
		assertTrue(logic.handleCorrectMove(state, true));
		assertEquals(Integer.valueOf(2), logic.getMarkings(state).get(BoardPosition.getPosition(1, 0)));
		assertEquals(1, logic.getMarkings(state).size());
		// solved while the solution is shown does not count as solved
		play(logic, state, 1, 0);
		assertTrue(state.isShowCorrect());
		assertFalse(state.isTsumegoSolved());
	}

	@Test
	public void guessOrderTakesTheMovesInOrder() throws Exception {
		// The root comment GUESS_ORDER makes create choose the guess-order logic. The moves cd, dc
		// and de are (2,3), (3,2) and (3,4).
		Game game = new SGFFile("(;GM[1]FF[4]SZ[9]C[GUESS_ORDER]AB[cc]AW[dd];B[cd];W[dc];B[de])").getGame(0);
		TsumegoLogic logic = TsumegoLogic.create(NO_TEXT, game, null);
		assertTrue(logic instanceof GuessOrderTsumego);
		TsumegoState state = start(logic);
		assertEquals(TsumegoLogic.PlayState.SHOW_MOVE_ORDER_BLACK, logic.getPlayState(state));
		play(logic, state, 2, 3);
		play(logic, state, 3, 2);
		// Two of the three moves are given, so the problem is not yet solved.
		assertFalse(state.isPhaseSolved());
		play(logic, state, 3, 4);
		assertTrue(state.isPhaseSolved());

		// isOngoing starts the problem again, so the first move is expected once more.
		assertTrue(logic.isOngoing(state));
		play(logic, state, 2, 3);
		play(logic, state, 4, 4); // not the next move
		assertTrue(state.isWrong());
	}

	@Test
	public void selectCorrectJudgesTheOneChoice() throws Exception {
		// The root comment SELECT_CORRECT picks the select-correct logic. The three branches are
		// ba (1,0), aa (0,0) and ca (2,0).
		String sgf = "(;GM[1]FF[4]SZ[9]C[SELECT_CORRECT]AB[ab][bb][cb][db][da]AW[ac][bc][cc][dc][ec][eb][ea]"
				+ "(;B[ba])(;B[aa])(;B[ca]))";
		TsumegoLogic logic = TsumegoLogic.create(NO_TEXT, new SGFFile(sgf).getGame(0), null);
		assertTrue(logic instanceof SelectCorrectTsumego);
		TsumegoState state = start(logic);
		play(logic, state, 1, 0);
		// Choosing ba solves the problem with that single choice.
		assertTrue(state.isPhaseSolved());

		// Restarts the problem; the returned value isn't needed.
		logic.isOngoing(state);
		play(logic, state, 0, 0);
		assertTrue(state.isWrong());
		// After a wrong choice, no further point gets an answer.
		assertNull(logic.findResponse(state, BoardPosition.getPosition(2, 0)));
	}

	@Test
	public void selectCorrectHidingTheSolutionRestartsTheProblem() throws Exception {
		String sgf = "(;GM[1]FF[4]SZ[9]C[SELECT_CORRECT]AB[ab][bb][cb][db][da]AW[ac][bc][cc][dc][ec][eb][ea]"
				+ "(;B[ba])(;B[aa])(;B[ca]))";
		TsumegoLogic logic = TsumegoLogic.create(NO_TEXT, new SGFFile(sgf).getGame(0), null);
		TsumegoState state = start(logic);
		play(logic, state, 0, 0);
		assertTrue(state.isWrong());
		// Showing and then hiding the solution must put the state back at the problem node, where
		// ba still solves.
		logic.handleCorrectMove(state, true);
		logic.handleCorrectMove(state, false);
		assertEquals(logic.getProblemNode(), state.currentNode());
		play(logic, state, 1, 0);
		assertTrue(state.isPhaseSolved());
	}
}
