package net.alromex.sgf.parser;

import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Game;

/**
 * An instance of this class stores the value of the "elementary value"
 * in an SGF tree. Elementary values can be an integer, a point,
 * a string, etc.
 */
public class ElementaryValue implements PropertyConstants {

    /**
     * Called after an SGF file is read, to convert the data contained in
     * this object into the way the data is represented internally.
     *
     * @param game The game for which the data are to be converted.
     */
    public void doInputConversion(Game game) {
    }


    /**
     * Return data if value is of type external character string.
     *
     * @return data or null if not external character string.
     */
    public String getChar() {
        // The base class holds no data, so every accessor here returns a neutral default: null, 0
        // or false.
        return null;
    }

    /**
     * Return data if this value is of type color.
     *
     * @return data or 0 if not of type color.
     */
    public int getColor() {
        return 0;
    }

    /**
     * Return data if value is of type external real number.
     *
     * @return data or zero if not external real number.
     */
    public double getFloat() {
        return 0;
    }

    /**
     * Return data if this value is of type external integer.
     *
     * @return data or 0 if not of type external integer.
     */
    public int getInt() {
        return 0;
    }

    /**
     * Return data if value is of type point.
     *
     * @return data or 0 if not a point.
     */
    public int getLocationX() {
        return 0;
    }

    /**
     * Return data if value is of type point.
     *
     * @return data or 0 if not a point.
     */
    public int getLocationY() {
        return 0;
    }


    /**
     * Return data if this value is of type point.
     *
     * @return data or null if not of type point.
     */
    public BoardPosition getPosition() {
        return null;
    }

    /**
     * Get the SGF version of the value.
     *
     * @param config the parser configuration to use for conversion.
     * @return the string representation of the value.
     */
    public String getSGFString(GameIOConfig config) {
        return null;
    }

    public String getString() {
        return null;
    }

    public boolean isBoard(Game game) {
        return false;
    }

    public boolean isPass() {
        return false;
    }

    /**
     * Is this node of the type indicated?
     *
     * @param type the bitwise encoding of the allowed type.
     * @return true if this node is of the type indicated, false otherwise.
     */
    public boolean isType(int type) {
        // type is a mask of the TYPE_ bits from PropertyConstants.
        return false;
    }

    /**
     * Is this value parseable and sensible? A failed input
     * conversion indicates invalid data after converting from text format to
     * internal data structure.
     *
     * @param config the parser configuration to use for conversion.
     * @return a message indicating a problem or an empty string if no problem.
     */
    public String testInputConversion(GameIOConfig config) {
        // The "no problem" result is an empty string, not null.
        return "";
    }


    /**
     * Prefixes each of [ ] ; \ : with a backslash, so "a]b:c" becomes "a\]b\:c". Null or empty
     * input gives "". Text without these characters is returned as the same instance.
     */
    protected static String escape(String text) {
        if (text == null || text.length() == 0)
            return "";
        boolean doit = false;
        for (int i = 0; i < text.length(); i++) {
            if ("[];\\:".indexOf(text.charAt(i)) >= 0) {
                doit = true;
                break;
            }
        }
        if (!doit)
            return text;      // Nothing to do
        StringBuilder b = new StringBuilder(text.length() + 10);
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if ("[];\\:".indexOf(ch) >= 0)
                b.append('\\');
            b.append(ch);
        }
        return b.toString();
    }


    /**
     * Reverses escape. A backslash is removed and the character after it is kept literally, so
     * "a\]b" gives "a]b" and a doubled backslash gives one. A lone trailing backslash is dropped.
     * Input with no backslash is returned as the same instance.
     */
    public static String unquoteString(String s) {
        StringBuilder result = null;
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (quoted) {
                result.append(ch);
                quoted = false;
            }
            else if (ch == '\\') {
                quoted = true;
                // The builder is created only at the first backslash, and the text before it is
                // copied in. Later characters are appended as they are scanned.
                if (result == null) {
                    result = new StringBuilder(s.length());
                    if (i > 0) {
                        result.append(s.substring(0, i));
                    }
                }
            }
            else if (result != null) {
                result.append(ch);
            }
        }
        return result == null ? s : result.toString();
    }


}
