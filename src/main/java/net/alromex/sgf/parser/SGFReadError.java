/*
 * Carries an error code, optional message arguments and a zero-based line number for a problem
 * found while reading SGF input, and builds the readable text only when it is asked for.
 * Constructors take the line from the tokenizer's current position or from a node container's
 * start line. getMessage formats the code through the platform callbacks when they exist, then
 * wraps that text with the line number, shown one-based, and with the cause's message and class.
 */
package net.alromex.sgf.parser;

import java.util.Arrays;

import net.alromex.sgf.PlatformInterfaces;
import net.alromex.sgf.SGFUtil;

/**
 * This is the exception thrown when errors or warnings occur during the parsing
 * of an SGF file.
 */
public class SGFReadError extends Exception {

    protected int errorCode;
    protected Object[]  messageArgs;

    /**
     * -1 means no line is known, and getMessage then leaves out the line wrapper.
     */
    protected int lineNumber = -1;
    protected boolean endOfFile = false;
    protected boolean interrupted = false;
    /**
     * Defaults to true; subclasses may clear it, and the tokenizer counts only mandatory entries
     * when warnings are added.
     */
    protected boolean mandatory = true;

    public static final int SGF_ERROR_LINE = 1, // formats error and line number
                            SGF_ERROR_DUE = 2,  // formats error and exception
                            SGF_ERR_INTERNAL_GENERAL = 3,
                            SGF_END_OF_FILE = 4,
                            SGF_READ_INTERRUPTED = 5,

                            SGF_WARN_MISSING = 6,
                            SGF_WARN_MISSING_NAME    = 7,
                            SGF_WARN_ROOT_MISSING    = 8,
                            SGF_WARN_ROOT_NOT_ALLOWED = 9,
                            SGF_WARN_NOT_ALLOWED = 10,
                            SGF_WARN_PROPERTY_REPEATED = 11,
                            SGF_WARN_VALUE_NOT_MULTIPLE = 12,
                            SGF_WARN_VALUE_2_NOT_ALLOWED = 13,
                            SGF_WARN_VALUE_NOT_ACCEPTED = 14,
                            SGF_WARN_VALUE_MUST_HAVE = 15,
                            SGF_ERR_UNKNOWN_CHARSET = 16;



    public SGFReadError(Throwable cause, String message) {
        super(message);
        if (cause != null) {
            initCause(cause);
        }
        // Errors built around a cause keep the given message text and are reported as the general
        // internal code.
        errorCode = SGF_ERR_INTERNAL_GENERAL;
    }

    protected SGFReadError(NodeDataContainer nodeDataContainer,
                           int errorId,
                           Object arg) {
        super();
        errorCode = errorId;
        this.messageArgs = new Object[] { arg } ;
        lineNumber = nodeDataContainer.getStartLine();
    }

    public SGFReadError(SGFTokenizer tokenizer,
                        int errorId) {
        this(errorId);
        lineNumber = tokenizer.getLineNumber();
    }

    protected SGFReadError(SGFTokenizer tokenizer,
                           int errorId,
                           Object arg) {
        super();
        errorCode = errorId;
        messageArgs = new Object[] { arg };
        lineNumber = tokenizer.getLineNumber();
    }

    /**
     * Sets the end-of-file or interrupted flag only for those two codes; any other code leaves
     * both flags false and the line at -1.
     */
    protected SGFReadError(int errorId) {
        super();
        errorCode = errorId;

        switch (errorId) {
            case SGF_END_OF_FILE:
                endOfFile = true;
                break;
            case SGF_READ_INTERRUPTED:
                interrupted = true;
                break;
        }
    }

    /**
     * Without platform callbacks the text falls back to the code and arguments, for example code 6
     * with arguments ["]"] gives "Error 6: []]".
     */
    protected static String formatMessage(int code, Object[] args) {
        PlatformInterfaces platform = SGFUtil.getUiCallbacks();

        if (platform != null) {
            return platform.getErrorMessageText(code, args);
        } else if (args == null) {
            return "Error " + code;
        } else {
            return "Error " + code + ": " + Arrays.toString(args);
        }
    }

    @Override
    public String getMessage() {
        // With no stored arguments the plain message passed to the superclass becomes the single
        // argument, which is null for codes built without one.
        String retval = formatMessage(errorCode, messageArgs == null
                                                 ? new String[] { super.getMessage() }
                                                 : messageArgs);
        int line = getLineNumber();

        if (line >= 0) {
            retval = formatMessage(SGF_ERROR_LINE, new Object[] {retval, line + 1});
        }

        if (getCause() != null) {
            retval = formatMessage(SGF_ERROR_DUE, new Object[] { retval,
                                                                 getCause().getMessage(),
                                                                 getCause().getClass().toString()
            });
        }

        return retval;
    }

    // ------------------------------------------------------- getters

    public int getLineNumber() {
        return lineNumber;
    }

    public boolean isEOF() {
        return endOfFile;
    }

    public boolean isMandatoryMessage() {
        return mandatory;
    }

    @Override
    public String toString() {
        return getMessage();
    }
}
