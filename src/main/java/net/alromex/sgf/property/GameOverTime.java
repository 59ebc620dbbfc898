/*
 * Parses overtime text made of a count, a separator, seconds and a named system, such as "5/30
 * Canadian", into a repetition count, period seconds and a type. Any text that follows is kept as
 * the comment. getSgfString rebuilds the canonical form from those fields, so Canadian always
 * prints with "/" and byo-yomi with "x".
 */
package net.alromex.sgf.property;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameOverTime extends SGFValue {

    public static final int TYPE_NONE = 0;
    public static final int TYPE_JAPANESE = 1;
    public static final int TYPE_CANADIAN = 2;
    /**
     * The system name after the space is required and decides the type; the separator does not. So
     * "5/30 byo-yomi" parses as Japanese and prints as "5x30 byo-yomi".
     */
    private static final Pattern timeSystemPattern = Pattern.compile("(?:([0-9]+)(/|x|\\*)([0-9]+)) (J(?:apane?se)|byo(?:-yomi)|C(?:anadian(?: byo(?:-yomi)?)?))", Pattern.CASE_INSENSITIVE);
    private int repetition;
    private int timeSeconds;
    private int type;

    public GameOverTime(String overtimeText) {
        overtimeText = overtimeText.trim();
        // Input that does not match stays whole in the comment, with type TYPE_NONE and zero
        // counts.
        comment = overtimeText;
        Matcher matcher = timeSystemPattern.matcher(comment);
        if (matcher.lookingAt() && matcher.group(1) != null && matcher.group(3) != null) {
            comment = comment.substring(matcher.end());
            repetition = Integer.parseInt(matcher.group(1));
            timeSeconds = Integer.parseInt(matcher.group(3));
            this.type = TYPE_JAPANESE;
            // A suffix starting with "c" gives TYPE_CANADIAN; "Japanese" and "byo-yomi" keep
            // TYPE_JAPANESE.
            if (matcher.group(4) != null) {
                String suffix = matcher.group(4).toLowerCase();
                if (suffix.startsWith("c")) {
                    type = TYPE_CANADIAN;
                }
            } else if (matcher.group(2) != null) {
                String separator = matcher.group(4).toLowerCase();
                if (separator.startsWith("/")) {
                    type = TYPE_CANADIAN;
                }
            }
        }
        if (comment != null) {
            comment = comment.trim();
        } else {
            comment = "";
        }
    }

    public static void main(String[] args) {
        System.err.println(new GameOverTime("1x30 byo-yomi").getSgfString());
        System.err.println(new GameOverTime("5/30 canadian").getSgfString());
        System.err.println(new GameOverTime("5/30 canadian misc").getSgfString());
    }

    @Override
    public String getSgfString() {
        StringBuilder sb = new StringBuilder();
        // TYPE_NONE writes only the comment; "5/30 canadian misc" comes back as "5/30 Canadian
        // misc".
        if (type == TYPE_CANADIAN) {
            sb.append(repetition);
            sb.append("/");
            sb.append(timeSeconds);
            sb.append(" Canadian");
        } else if (type == TYPE_JAPANESE) {
            sb.append(repetition);
            sb.append("x");
            sb.append(timeSeconds);
            sb.append(" byo-yomi");
        }
        if (comment != null && comment.length() > 0) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(comment);
        }
        return sb.toString();
    }

    public int getRepetition() {
        return repetition;
    }

    public int getTime() {
        return timeSeconds;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return getSgfString();
    }
}
