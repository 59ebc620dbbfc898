/*
 * Reads a game time value into seconds and keeps the unparsed trailing text as the comment. A
 * plain number, an hour/minute/second form, and a fallback minutes-only form are tried in that
 * order.
 */
package net.alromex.sgf.property;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.alromex.sgf.SGFUtil;

public class GameTime extends SGFValue {

	/**
	 * The first alternative matches only when the number is the whole value, e.g. "276" or "2.25".
	 * The second needs an hour count followed by ":", "h", "hour(s)" or the Korean hour sign, with
	 * optional minutes and seconds after it.
	 */
	private static final Pattern timePattern = Pattern.compile("((?:\\d+)(?:\\.(?:\\d*))?)$|(?:"+
			"(\\d+)(?:\\s*)(?:\\:|시간|h(?:our(?:s)?)?)(?:\\s*)(?:(\\d+)(?:\\s*)(?:\\:|\\.|분|m(?:in(?:ute(?:s)?)?)?)?" +
			"(?:\\s*)(?:(\\d+)(?:\\s*)(?:s(?:ec(?:cond(?:s)?)?)?)?)?)?)", Pattern.CASE_INSENSITIVE);

	private static final Pattern minutePattern = Pattern.compile("(?<min>\\d+)(?:m(in)?|분)\\s*(?<com>.*)", Pattern.CASE_INSENSITIVE);
	
	private double gameTimeSeconds;
	
	/**
	 * Parses the time value. Time values can be given as simple float number, as in 276 (this is number of seconds), or time values with decimals 2.25.
	 * 
	 * Can also be given as hours:minutes:seconds.
	 * @param value The time string
	 */
	public GameTime(String value) {
		value = value.trim();
		gameTimeSeconds = 0;
		Matcher matcher;
		matcher = timePattern.matcher(value);
		if (matcher.lookingAt()) {
			comment = value.substring(matcher.end());
			if (matcher.group(1) != null) {
				String timeString = matcher.group(1);
				if (timeString.length() > 0) {
					try {
						gameTimeSeconds = Double.parseDouble(timeString);
					} catch (NumberFormatException e) {
						SGFUtil.printLog("Number error in time", e);
					}
				}
			} else if (matcher.group(2) != null) {
				try {
					String timeString = matcher.group(2);
					if (timeString.length() > 0) {
						// Example: "1:30:15" gives 3600 + 1800 + 15 = 5415 seconds, and "2h 30m"
						// gives 9000.
						gameTimeSeconds = Integer.parseInt(timeString) * 60 * 60d;
					}
					timeString = matcher.group(3);
					if (timeString != null && timeString.length() > 0) {
						gameTimeSeconds += Integer.parseInt(timeString) * 60d;
					}
					timeString = matcher.group(4);
					if (timeString != null && timeString.length() > 0) {
						gameTimeSeconds += Integer.parseInt(timeString);
					}
				} catch (NumberFormatException e) {
					SGFUtil.printLog("Number error in time", e);
				}				
			}
		} else {
			matcher = minutePattern.matcher(value);
			// find() searches anywhere, and the digits must touch the unit. "90min extra" gives
			// 5400 with comment "extra", and any text before the number is dropped. "90 min"
			// matches nothing and stays as the comment.
			if (matcher.find()) {
				gameTimeSeconds = Integer.parseInt(matcher.group("min")) * 60;
				comment = matcher.group("com");
			}
			else {
				comment = value;
			}
		}
		if (comment != null) {
			comment = comment.trim();
		} else {
			comment = "";
		}
	}

	@Override
	public String getSgfString() {
		StringBuilder sb = new StringBuilder();
		// A zero time is omitted. Otherwise a double prints, as in "5415.0", which the first
		// pattern reads back.
		if (gameTimeSeconds > 0) {
			sb.append(gameTimeSeconds);
		}
		if (comment != null && comment.length() > 0) {
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(comment);
		}
		return sb.toString();
	}

	/**
	 * Returns the game time in seconds.
	 */
	public double getGameTime() {
		return gameTimeSeconds;
	}
	
	@Override
	public String toString() {
		return getSgfString();
	}
}
