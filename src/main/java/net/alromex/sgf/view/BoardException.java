package net.alromex.sgf.view;

import net.alromex.sgf.BoardObject;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.board.BoardMove;

/**
 * A problem found on a diagram, tied to one or more board objects. Exceptions of matching kind can
 * be merged into one with more targets.
 */
public class BoardException {

	private final int type;
	private final BoardObject[] target;
	private String[] usertext;

	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_PASS = 1;
	public static final int TYPE_MISSING_MOVE = 2;
	public static final int TYPE_NON_VISIBLE = 3;
	public static final int TYPE_ON_TOP_OF = 4;
	public static final int TYPE_ON_TOP_OF_WARNING = 5;
	public static final int TYPE_SGF_ERROR = 6;
	public static final int TYPE_KO = 7;
	public static final int TYPE_USER = 8;

	public static final int TYPE_COUNT = TYPE_KO;

	public BoardException(int _type, BoardObject _target, String _usertext) {

		this.type = _type;
		this.target = new BoardObject[] { _target };
		// The user text goes into the second slot; the first slot is left empty.
		this.usertext = new String[] { "", _usertext };
	}

	private BoardException(int _type, BoardObject[] _targets) {

		this.type = _type;
		this.target = _targets;
	}

	public BoardException(int _type, BoardObject _target) {

		this.type = _type;
		this.target = new BoardObject[] { _target };
	}

	/**
	 * Returns a new exception with this one's targets plus the first target of additional; this
	 * instance is not changed.
	 */
	public BoardException merge(BoardException additional, int type) {

		BoardObject[] newTargets = new BoardObject[this.getTargets().length + 1];

		System.arraycopy(getTargets(), 0, newTargets, 0, newTargets.length - 1);

		newTargets[newTargets.length - 1] = additional.getTarget();

		return new BoardException(type, newTargets);
	}

	/**
	 * Tell us if this exception would like to merge with another
	 *
	 * @param other
	 *            The new exception
	 * @param koMatching
	 *            Matching of exceptions that have a position must consider the
	 *            KO position
	 */
	public int mergeType(BoardException other, boolean koMatching) {

		// Returns -1 when no merge applies, otherwise the type for the merged exception. Only an
		// other with a single target is considered.
		int ret = -1;

		BoardObject[] otherTargets = other.getTargets();
		if (otherTargets.length == 1) {

			BoardObject otherTarget = otherTargets[0];

			BoardPosition myPos = this.target[0].getPosition();
			BoardPosition otherPos = otherTarget.getPosition();

			// This and other exception are of the same type
			if (other.getType() == this.getType()) {

				// Messages cannot be merged
				if (this.getType() == TYPE_USER) {
					return -1;
				}

				// This and other exception target the same position
				if (myPos == otherPos) {
					return this.getType();
				}
			}

			// A non-visible field is considered a sub-type of the KO
			// exception
			if (koMatching && other.getType() == BoardException.TYPE_NON_VISIBLE) {

				if ((this.type == BoardException.TYPE_NON_VISIBLE) || (this.type == BoardException.TYPE_KO)) {

					BoardPosition myKoPos = this.koPosition(this.target[0]);
					BoardPosition otherKoPos = this.koPosition(otherTarget);

					// Matches when both share position and ko position, or crosswise when each
					// one's position is the other's ko position. Targets that are not moves have a
					// null ko position.
					if (((myPos == otherPos) && (myKoPos == otherKoPos))
							|| ((myPos == otherKoPos) && (myKoPos == otherPos))) {
						ret = BoardException.TYPE_KO;
					}
				}
			}
		}

		return ret;
	}

	private BoardPosition koPosition(BoardObject target2) {
		if (!(target2 instanceof BoardMove)) {
			return null;
		}

		return ((BoardMove) target2).getKoInPos();
	}

	public BoardObject getTarget() {
		return target[0];
	}

	public BoardObject[] getTargets() {
		return this.target;
	}

	public int getType() {
		return this.type;
	}

	public String[] getUserText() {
		return this.usertext;
	}

}
