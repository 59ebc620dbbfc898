/*
 * An IOException that carries one int code for a server or connection error: the server's own code
 * when there is one, otherwise a string resource id, so callers can show or compare it through
 * getCode.
 */
package net.alromex.android.util;

import java.io.IOException;

/**
 * Error from the server or the connection to it, with its error code (a server code such as
 * 1001, or the id of a string resource that describes it).
 */
public class ApiException extends IOException {

    /**
     * The server code when it is not 0, otherwise the resource id.
     */
    private final int code;

    public ApiException(int code) {
        this(0, code);
    }

    public ApiException(int resId, int code) {
        this(resId, code, null);
    }

    /**
     * @param resId string resource describing the error, or 0
     * @param code  server error code, or 0 to use resId as the code
     */
    public ApiException(int resId, int code, String message) {
        // With no message, the text names the code that getCode returns; for example resId 5 and
        // code 0 give "error 5".
        super(message != null ? message : "error " + (code != 0 ? code : resId));
        this.code = code != 0 ? code : resId;
    }

    public int getCode() {
        return code;
    }
}
