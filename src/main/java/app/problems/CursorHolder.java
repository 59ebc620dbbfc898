/*
 * Wraps a TsumegoLogic built from a game and a start node, with message keys looked up as string
 * resources. applyMove takes the stone selected on the board and goes on only when the logic finds
 * a correct branch for it. It then schedules the answering stone on the board after REPLY_DELAY.
 */
package app.problems;

import android.content.Context;

import net.alromex.android.AlroMex;
import net.alromex.android.board.Board;
import net.alromex.android.board.TsumegoBoardFragment;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Game;
import net.alromex.sgf.Node;
import net.alromex.tsumego.TsumegoLogic;
import net.alromex.tsumego.TsumegoState;

/**
 * Holds the logic of one problem and plays the moves chosen on the board through it: the chosen
 * move goes down the solution tree, then the reply of the problem follows after a short delay.
 */
public class CursorHolder {

	/** Delay before the reply is played, in ms. */
	private static final long REPLY_DELAY = 400;

	/**
	 * Resolves a message key ("tsumego_msg_...") to the string resource of that name, or null
	 * when there is none.
	 */
	public static final TsumegoLogic.TextResolver defaultCursor = new TsumegoLogic.TextResolver() {
		@Override
		public String resolve(String key) {
			// getIdentifier returns 0 when no string resource of that name exists, which gives the
			// null result.
			Context context = AlroMex.getContext();
			int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
			return id != 0 ? context.getString(id) : null;
		}
	};

	private final TsumegoLogic logic;
	private int categoryLevel = 1;

	/**
	 * @param game Problem game
	 * @param startNode Problem node, or null to find it in the game
	 */
	public CursorHolder(Game game, Node startNode) {
		logic = TsumegoLogic.create(defaultCursor, game, startNode);
	}

	public TsumegoLogic getLogic() {
		return logic;
	}

	/**
	 * @param level 1 to 3, from the collection's category (3 for beginners)
	 */
	public void setCategoryLevel(int level) {
		categoryLevel = level;
	}

	/**
	 * Plays the move selected on the board for the colour to move. Nothing happens when no move
	 * is selected or the logic takes no move now.
	 */
	public void applyMove(final TsumegoBoardFragment frag, final TsumegoState state, final Board board) {
		// Reads the selected position for the colour whose turn it is; null means nothing is
		// selected.
		BoardPosition pos = board.getMovePosition(state.nextMoveColor(), false);
		if (pos == null) {
			return;
		}
		TsumegoLogic.TsumegoBranch branch = logic.findResponse(state, pos);
		// A move with no branch, or with a wrong branch, is ignored and the board is not redrawn.
		if (branch == null || !branch.isCorrect(state)) {
			return;
		}
		board.refresh();
		// Advancing along the branch gives the answering branch; when it is null, no reply is
		// scheduled.
		final TsumegoLogic.TsumegoBranch reply = branch.advance(state);
		if (reply != null) {
			// The runnable shares state with later moves, so state may have changed by the time it
			// runs.
			board.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The reply is dropped when the screen or the position changed meanwhile.
					if (frag.isAdded() && reply.isCorrect(state)) {
						// Plays the reply's setup stone with the flag true, then redraws the
						// board.
						board.playStone(reply.getSetup(state), true);
						board.refresh();
					}
				}
			}, REPLY_DELAY);
		}
	}
}
