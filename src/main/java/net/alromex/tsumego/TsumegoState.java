/*
 * Tracks one tsumego attempt: its phase, result flags and counters, a stack of visited nodes, and
 * the GameCursor that every navigation call moves. The stack is transient. packStack converts it
 * into int locations for JSON, and unpackStack rebuilds it against a cursor's game, so the two
 * bracket saving and restoring. setPhase keeps the result flags in step with the phase.
 */
package net.alromex.tsumego;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import net.alromex.sgf.Game;
import net.alromex.sgf.Node;
import net.alromex.sgf.view.GameCursor;
import net.alromex.util.NoObfuscation;

@Setter
@Getter
public class TsumegoState implements NoObfuscation {

	int solvedCounter;
	int refutedCounter;
	@Getter(AccessLevel.NONE)
	@Setter(AccessLevel.NONE)
	private List<int[]> serializedStack;

	private TsumegoPhase phase = TsumegoPhase.STARTING;

	/**
	 * Outside code can read these flags but not set them; setPhase turns them on and reset clears
	 * them.
	 */
	@Setter(AccessLevel.PROTECTED)
	private boolean showedCorrect;
	@Setter(AccessLevel.PROTECTED)
	private boolean showingCorrect;
	@Setter(AccessLevel.PROTECTED)
	private boolean tsumegoSolved;
	@Setter(AccessLevel.PROTECTED)
	private boolean tsumegoOver;
	/**
	 * The newest node is at the front, and the node the stack was restarted from is at the end.
	 */
	@Setter(AccessLevel.NONE)
	private transient LinkedList<Node> visitStack;
	private transient GameCursor cursor;

	public TsumegoState(GameCursor cursor) {
		super();
		this.cursor = cursor;
	}

	/**
	 * Returns the end of the stack, which is the restart node, or null before the stack exists.
	 */
	public Node getStackTop() {
		if (visitStack == null) {
			return null;
		}
		return visitStack.getLast();
	}

	public LinkedList<Node> getVisitStack() {
		if (visitStack == null) {
			visitStack = new LinkedList<>();
		}
		return visitStack;
	}

	/**
	 * Pushes at the front and moves the cursor there, so the front is the shown node.
	 */
	public void gotoDown(Node node) {
		if (node == null) {
			throw new IllegalArgumentException("Node cannot be null");
		}
		getVisitStack().addFirst(node);
		moveTo(node);
	}

	/**
	 * Restarts from the end node and drops every other entry; returns false when nothing was
	 * visited.
	 */
	public boolean gotoTop() {
		if (visitStack == null || visitStack.isEmpty()) {
			return false;
		}
		Node node = visitStack.getLast();
		restartStack(node);
		return true;
	}

	/**
	 * Nodes whose location encodes to null are skipped, so the restored stack can be shorter than
	 * the original.
	 */
	protected void packStack() {
		serializedStack = new ArrayList<>();
		if (visitStack != null) {
			for (Node item : visitStack) {
				int[] location = Game.getLocationToInt(item);
				if (location != null) {
					serializedStack.add(location);
				}
			}
		}
	}

	/**
	 * Leaves the stack and cursor as they are.
	 */
	public void reset() {
		phase = TsumegoPhase.STARTING;
		showedCorrect = false;
		showingCorrect = false;
		tsumegoSolved = false;
		tsumegoOver = false;
		solvedCounter = 0;
		refutedCounter = 0;
	}

	public void restartStack(Node node) {
		if (node == null) {
			throw new IllegalArgumentException("Node cannot be null");
		}
		getVisitStack().clear();
		getVisitStack().add(node);
		moveTo(node);
	}

	/**
	 * Switching cursors empties the stack and resets the phase, flags and counters.
	 */
	void setCursor(GameCursor cursor) {
		this.cursor = cursor;
		if (visitStack != null) {
			visitStack.clear();
		}
		reset();
	}

	/**
	 * A flag is only set to true here. SHOWN sets both showingCorrect and showedCorrect, and later
	 * phases do not clear them.
	 */
	protected void setPhase(TsumegoPhase phase) {
		this.phase = phase;
		if (isPhaseOver()) {
			tsumegoOver = true;
		} else if (isShowCorrect()) {
			showingCorrect = true;
			showedCorrect = true;
		} else if (isPhaseSolved()) {
			tsumegoSolved = true;
		}
	}

	/**
	 * Needs at least two entries. It drops the front and returns the new front without moving the
	 * cursor; otherwise it returns null and leaves the stack unchanged.
	 */
	public Node stackPop() {
		LinkedList<Node> stack = getVisitStack();
		if (stack.size() > 1) {
			stack.removeFirst(); // drop current
			return stack.getFirst();
		}
		return null;
	}

	protected void unpackStack(GameCursor cursor) {
		Game game = cursor.getGame();
		visitStack = new LinkedList<>();
		// The cursor is set without setCursor, which would reset the restored phase and counters.
		this.cursor = cursor;
		// Relies on a prior packStack having filled serializedStack.
		for (int[] location : serializedStack) {
			Node node = (Node) game.getIntToLocation(location);
			if (node != null) {
				visitStack.add(node);
			}
		}
		serializedStack = null;
	}

	public Game currentGame() {
		return cursor.getGame();
	}

	public Node currentNode() {
		return cursor.getCurrentNode();
	}

	public boolean isFreeBrowse() {
		return phase == TsumegoPhase.FREE;
	}

	public boolean isOngoing() {
		return phase == TsumegoPhase.ONGOING;
	}

	public boolean isPhaseOver() {
		return phase == TsumegoPhase.OVER;
	}

	public boolean isPhaseSolved() {
		return phase == TsumegoPhase.SOLVED;
	}

	public boolean isShowCorrect() {
		return phase == TsumegoPhase.SHOWN;
	}

	public boolean isStarting() {
		return phase == TsumegoPhase.STARTING;
	}

	public boolean isWrong() {
		return phase == TsumegoPhase.WRONG;
	}

	public void moveTo(Node node) {
		cursor.setCurrentLocation(node);
	}

	public int nextMoveColor() {
		return cursor.getNextMoveColor();
	}

	/**
	 * Puts the cursor back on the stack front; the stack must not be empty.
	 */
	public void refreshLocation() {
		moveTo(getVisitStack().getFirst());
	}

}
