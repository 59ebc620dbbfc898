/*
 * Turns an SGF result string into a result type, a winner code and a point margin, keeping
 * unparsed trailing text as a trimmed comment. It writes those fields back in a normalised form.
 * The constructor matches one leading pattern whose capture groups pick the type. Setters let a
 * result be built without parsing, and getSgfString reads whatever the fields hold.
 */
package net.alromex.sgf.property;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.alromex.sgf.Constants;

/**
 * This class is used to parse the game result. The result is encoded as a string with format white or black win indication(+winpoints) 
 * eg. W+3.5
 * 
 * There might also be result type information appended to result, like time, resign or forfeit.
 * Point values can be floating point.
 *
 */
public class GameResult extends SGFValue {

	/**
	 * Groups 1–3 catch "?", "void" and "0"/"draw"/"jigo". Otherwise group 4 or 5 names the winner,
	 * group 6 the "+" or "won by" link, and groups 7–10 resign, forfeit, time or a point number.
	 * Matching is case-insensitive, so "Black won by Resign" is accepted.
	 */
	private static final Pattern resultPattern = Pattern.compile("(\\?)|(void)|(0|draw|jigo)|" +
			"(?:(b(?:lack)?)|(w(?:hite)?))(?:\\s)*(\\+|(?:won(?:(?:\\s)*by)?))(?:\\s)*(?:(R(?:es(?:ign)?)?)|(F(?:orfeit)?)|(T(?:ime)?)|([0-9]*(?:\\.[0-9]*)?)?)?", Pattern.CASE_INSENSITIVE);
	
	public final static int TYPE_NONE = 0;
	public final static int TYPE_UNKNOWN = 1;
	public final static int TYPE_VOID = 2;
	public final static int TYPE_JIGO = 3;
	public final static int TYPE_POINTS = 4;
	public final static int TYPE_TIME = 5;
	public final static int TYPE_RESIGN = 6;
	public final static int TYPE_FORFEIT = 7;
	public final static int TYPE_WIN_OTH = 8;
	/**
	 * Shares the value of TYPE_POINTS; the win types run from 4 to 8.
	 */
	public final static int TYPE_WIN_START = 4;

	private int resultType;
	private float winPoints;
	private int winner;

	public GameResult() {
		comment = "";
	}
	
	@Override
	public String getSgfString() {
		StringBuilder sb = new StringBuilder();
		switch (resultType) {
		case TYPE_NONE:
			break;
		case TYPE_VOID:
			sb.append("Void");
			break;
		case TYPE_JIGO:
			sb.append("Draw");
			break;
		case TYPE_UNKNOWN:
			sb.append("?");
			break;
		default:
			// Any winner code other than Constants.COLOR_BLACK, including 0, prints as "W+".
			// TYPE_WIN_OTH adds nothing after the sign, and points print as a float, so 3 becomes
			// "W+3.0".
			if (winner == Constants.COLOR_BLACK) {
				sb.append("B+");
			} else {
				sb.append("W+");
			}
			switch (resultType) {
			case TYPE_POINTS:
				sb.append(winPoints);
				break;
			case TYPE_FORFEIT:
				sb.append("F");
				break;
			case TYPE_RESIGN:
				sb.append("R");
				break;
			case TYPE_TIME:
				sb.append("T");
				break;
			}
		}		
		if (comment.length() > 0) {
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(comment);
		}
		return sb.toString();
	}

	public boolean hasPoints() {
		int type = getType();
		// Because && binds tighter than ||, this is true for a points win with a winner set, or
		// for any draw.
		return type == TYPE_POINTS && getWinner() != 0 || type == TYPE_JIGO;
	}

	/**
	 * Parses the SGF result value.
	 */
	public GameResult(String value) {
		value = value.trim();
		Matcher matcher = resultPattern.matcher(value);
		if (!matcher.lookingAt()) {
			comment = value;
		} else {
			comment = value.substring(matcher.end());
			if (matcher.group(1) != null) {
				resultType = TYPE_UNKNOWN;
			} else if (matcher.group(2) != null) {
				resultType = TYPE_VOID;
			} else if (matcher.group(3) != null) {
				resultType = TYPE_JIGO;
			} else {
				// Winner 1 is black and 2 is white. "B+" with no recognised descriptor stays
				// TYPE_WIN_OTH, while "W+3.5" gives TYPE_POINTS with 3.5.
				boolean blackWin = matcher.group(4) != null;
				boolean whiteWin = matcher.group(5) != null;
				if (blackWin || whiteWin) {
					winner = blackWin ? 1 : 2;
					resultType = TYPE_WIN_OTH;
					if (matcher.group(6) != null) {
						// Result descriptor available
						if (matcher.group(7) != null) {
							// Resign
							resultType = TYPE_RESIGN;
						} else if (matcher.group(8) != null) {
							// Forfeit
							resultType = TYPE_FORFEIT;
						} else if (matcher.group(9) != null) {
							// Time
							resultType = TYPE_TIME;
						} else if (matcher.group(10) != null && matcher.group(10).length() > 0) {
							resultType = TYPE_POINTS;
							winPoints = Float.parseFloat(matcher.group(10));
						}
					}
				}
			}
			if (comment != null) {
				comment = comment.trim();
			} else {
				comment = "";
			}}
	}

	public int getType() {
		return resultType;
	}

	public float getWinPoints() {
		return winPoints;
	}

	public int getWinner() {
		return winner;
	}

	public boolean hasResult() {
		// Void and unknown results have no winner and therefore report false.
		return getWinner() != 0 || getType() == TYPE_JIGO;
	}

	public void setType(int resultType) {
		this.resultType = resultType;
	}

	public void setWinPoints(float winPoints) {
		this.winPoints = winPoints;
	}

	/**
	 * Set game winner. Black = 1, white = 2.
	 * @param winner
	 */
	public void setWinner(int winner) {
		this.winner = winner;
	}

	@Override
	public String toString() {
		return getSgfString();
	}	
}
