/*
 * Immutable set of three switches that a move check reads: forbid suicide, run the two-liberty
 * capture check, limit that check to the edge.
 */
package go.board;

/**
 * The checks that {@link GoBoard2#checkMove(int, int, RuleFlags, MoveStack)} makes for a group.
 */
public final class RuleFlags {

	/** A single stone is not checked (it may not be played as suicide). */
	public final boolean forbidSuicide;

	/** A group with two liberties is checked for a capturing point. */
	public final boolean checkCapture;

	/** The capture check is made only when both liberties are on the first line. */
	public final boolean edgeOnly;

	/**
	 * The arguments come in field order, and all fields are final.
	 */
	public RuleFlags(boolean forbidSuicide, boolean checkCapture, boolean edgeOnly) {
		this.forbidSuicide = forbidSuicide;
		this.checkCapture = checkCapture;
		this.edgeOnly = edgeOnly;
	}
}
