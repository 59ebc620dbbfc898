package net.alromex.sgf.parser;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.ArrayList;

/**
 * Class to read SGF data a token at a time. Assumes all data is in Unicode already.
 */
public class SGFTokenizer extends LineNumberReader {

    /**
     * Created on the first warning; getWarnings returns null until then.
     */
    private ArrayList<SGFReadError> warnings;

    /**
     * ' ' means the current item is a text token or nothing, not a structural symbol.
     */
    private char currentSymbol;
    private String currentToken;
    /**
     * One-char pushback: the char that ended a token is returned as a symbol by the next call.
     */
    private char pushedChar;
    private int  mandatoryWarningCount = 50;

    private boolean hasPushedChar  = false;
    /**
     * These four modes hold only during one getSGFVariable call.
     */
    private boolean variableMode   = false;
    private boolean colonIsSeparator = true;
    private boolean keepNewlines   = true;
    private boolean replaceWhitespace = true;

    public SGFTokenizer(Reader fileReader) {
        super(fileReader, 2 * 1000);
    }

    /**
     * Control chars other than whitespace are skipped. End of input throws SGF_END_OF_FILE instead
     * of returning -1, so every read ends through that exception.
     */
    private char readChar() throws IOException, SGFReadError {
        char ch;

        while (true) {
            int c = read();

            if (c == -1) {
                throw new SGFReadError(this, SGFReadError.SGF_END_OF_FILE);
            }

            ch = (char) c;

            if ((ch == ' ') || Character.isWhitespace(ch)
                    || !Character.isISOControl(ch) || ch >= 0x80) {
                break;
            }
        }

        return ch;
    }

    /**
     * Add warning to list.
     *
     * @param warning
     */
    public void addWarning(SGFReadError warning) {
        if (warnings == null) {
            warnings = new ArrayList<SGFReadError>();
        }
        warnings.add(warning);
        if (warning.isMandatoryMessage()) {
            mandatoryWarningCount++;
        }

        if (warnings.size() == mandatoryWarningCount) {
            // reading continues
        }
    }

    /**
     * Get next full token from the input stream until end of data.
     * @throws SGFReadError
     *
     */
    public void getSGFNextToken() throws IOException, SGFReadError {
        char ch;
        // Cleared first, so a read that fails leaves no stale symbol that could match.
        currentSymbol = ' '; // no symbol is ' '
        currentToken = null;

        while (true) {
            if (hasPushedChar) {
                ch = pushedChar;
                hasPushedChar = false;
            } else {
                ch = readChar();
            }

            if (!isWhitespaceChar(ch)) {
                break;
            }
        }

        // ']' is always a symbol, even in variable mode, so a value always stops at it.
        if (ch == ']') {
            currentSymbol = ch;
            return;
        }

        // In variable mode '(', ')', '[' and ';' are value text, and ':' is text unless
        // colonIsSeparator.
        if (!variableMode && ((ch == '(') || (ch == ')') || (ch == '[')
                || (ch == ';') || (colonIsSeparator && (ch == ':')))) {
            currentSymbol = ch;
            return;
        }

        StringBuilder buf = new StringBuilder(8);

        while (true) {
            // A whitespace run becomes one space, or nothing without replaceWhitespace. A run
            // holding newlines gives only the newlines: "a \r\n b" becomes "a\nb", and "a  b"
            // becomes "a b".
            if (isWhitespaceChar(ch)) {
                // handle whitespaces
                // check for white spaces like, space, tabs, and other
                // non-printable non-new-line characters. Get rid of
                // these by converting them to ordinary spaces.
                boolean singleSpace = true;
                do {
                    // check for newline
                    if ((ch == '\r') || (ch == '\n')) {
                        if (keepNewlines) {
                            buf.append('\n');
                        } else {
                            if (replaceWhitespace) {
                                buf.append(' ');
                            }
                        }

                        // read next char to make sure \r\n is read as one newline
                        // if it is already the same char then read to make sure to
                        // check for next char. If \r\n then keep reading that one.
                        // If \n\r then keep that one
                        // if \r\r keep the first \r

                        if (ch == '\n') {
                            ch = readChar();

                            if (ch == '\r') {
                                ch = readChar();
                            }
                        } else if (ch == '\r') {
                            ch = readChar();

                            if (ch == '\n') {
                                ch = readChar();
                            }
                        } else {
                            ch = readChar();
                        }

                        singleSpace = false;
                    } else {
                        ch = readChar();
                    }
                } while (isWhitespaceChar(ch));

                if (singleSpace) {
                    // this is a single space (any whitespace char)
                    if (replaceWhitespace) {
                        buf.append(' ');
                    }
                }
            }

            // Backslash plus whitespace drops the break and all whitespace after it. Any other
            // escape is kept as two chars, so "\]" does not end the value.
            if (ch == '\\') {
                // a backslash followed by whitespace joins lines; any other
                // backslash is kept together with the following char.

                ch = readChar();
                if (isWhitespaceChar(ch)) {
                    // handle recursive space skip from above
                    while (isWhitespaceChar(ch)) {
                        ch = readChar();
                    }

                    // ch is now the first char after the skipped whitespace.
                    continue;
                }

                // Ordinary backslash
                buf.append('\\');
                buf.append(ch);
                ch = readChar();
            } else {
                // The terminator is pushed back so the next call returns it as a symbol.
                if (ch == ']') {
                    pushedChar = ch;
                    hasPushedChar = true;
                    break;
                }

                if (colonIsSeparator && (ch == ':')) {
                    pushedChar = ch;
                    hasPushedChar = true;
                    break;
                }

                if (!variableMode
                        && ((ch == '(') || (ch == ')') || (ch == '[')
                        || (ch == ']') || (ch == ';'))) {
                    pushedChar = ch;
                    hasPushedChar = true;
                    break;
                }

                buf.append(ch);
                ch = readChar();
            }
        }

        currentToken = buf.toString();
    }

    /**
     * Get token, and signal to preserve any space within tokens and can return the
     * a full unescaped value
     *
     * @param colonSep
     * @param preserveNewlines
     * @param preserveSpaces
     * @throws IOException
     * @throws SGFReadError
     */
    public void getSGFVariable(boolean colonSep, boolean preserveNewlines, boolean preserveSpaces)
            throws IOException, SGFReadError {

        // The modes are restored right after, so the pushed-back ']' is read in normal mode.
        variableMode = true;
        colonIsSeparator = colonSep;
        keepNewlines = preserveNewlines;
        replaceWhitespace = preserveSpaces;

        getSGFNextToken();

        variableMode = false;
        colonIsSeparator = true;
        keepNewlines = true;
        replaceWhitespace = true;
    }

    public int skipSGFHeader() throws IOException, SGFReadError {
        int count = 0;
        while (true) {
            mark(1000);
            char ch = readChar();
            count++;

            // Only the very first char of input can start "[Header]". A '[' then any prefix of
            // "Header" then ']' counts.
            if (count == 1 && ch == '[') {
                while (true) {
                    ch = readChar();
                    count++;
                    if (ch == ']') {
                        // header found
                        reset();
                        return 1;
                    }

                    if (count - 2 >= "Header".length() || "Header".charAt(count - 2) != ch) {
                        break;
                    }
                }
            }

            // '(' then blanks (chars above 254 count as blank) then ';' or an uppercase letter
            // marks SGF. reset goes back to before that '('.
            if (ch == '(') {
                // check for GO or ; char after an arbitrary amount of white space

                do {
                    ch = readChar();
                    count++;

                    if ((Character.isSpaceChar(ch)) || Character.isISOControl(ch) || (ch == '\n')
                            || (ch == '\r') || (ch > 254)) {
                        // blank space
                    } else {
                        break;
                    }
                } while (true);

                // when starting char is read, quit look here
                if ((ch == ';') || ((ch >= 'A') && (ch <= 'Z'))) {
                    reset();
                    return 0;
                }

                // still nothing, maybe there's another one.
                if (ch == '(') {
                    // check for possible second nesting level.
                    reset();
                    ch = readChar();
                }
            }
        }
    }

    /*
        Indicate if character is a whitespace character.
     */
    private boolean isWhitespaceChar(char ch) {
        // Fast path: printable ASCII is never whitespace.
        if ((ch > ' ') && (ch < 128)) {
            return false;
        }

        if ((ch == ' ') || (ch == '\r')) {
            return true;
        }

        return Character.isWhitespace(ch);
    }

    /**
     * Get current token.
     *
     * @return String representing token
     */
    public String getSGFToken() {
        return currentToken;
    }

    public ArrayList<SGFReadError> getWarnings() {
        return warnings;
    }

    /**
     * Check if current symbol equals character.
     *
     * @param ch
     * @return
     */
    public boolean isSGFSymbol(char ch) {
        return currentSymbol == ch;
    }
}
