/*
 * Error reply made of a numeric code and a message, with plain accessors and a readable toString.
 * The constants are the codes in use, grouped in the 1100s and the 1200s.
 */
package net.alromex.protocols.json;

import net.alromex.util.NoObfuscation;

public class ErrorMsg implements NoObfuscation {

    private int     nro;
    private String  msg;

    /**
     * The codes are not contiguous; 1105 to 1107 have no constant.
     */
    public static final int ERROR_CANNOT_CREATE_GAME = 1102;
    public static final int ERROR_GAME_NOT_FOUND = 1103;
    public static final int ERROR_INVALID_COMMAND = 1104;
    public static final int ERROR_NOT_ALLOWED = 1108;
    public static final int ERROR_NO_ENGINE = 1109;
    public static final int ERROR_CANNOT_SCORE = 1110;
    public static final int ERROR_CANNOT_START_GAME =1111;
    public static final int ERROR_ENGINE_CONN_CLOSE =1112;
    public static final int ERROR_ENGINE_CONN_EXCEP =1113;

    public static final int ERROR_NO_SEARCH_ENGINE = 1201;
    public static final int ERROR_NO_SEARCH_ENGINE_FAIL = 1202;

    /**
     * Leaves nro at 0 and msg null until the setters fill them.
     */
    public ErrorMsg() { }

    public ErrorMsg(int nro, String msg) {
        this.nro = nro;
        this.msg = msg;
    }
    
    public String getMsg() {
        return msg;
    }
    
    public int getNro() {
        return nro;
    }


    public void setMsg(String message) {
        this.msg = message;
    }

    public void setNro(int nro) {
        this.nro = nro;
    }

    @Override
    public String toString() {
        // Renders, for example, Error[nro=1103,msg=null] when no message is set.
        return "Error[nro=" + nro + ",msg=" + msg + "]";
    }

}
