/*
 * Bit flags naming the value types a property accepts; the parser ANDs an allowed mask with them
 * to choose which value class to build.
 */
package net.alromex.sgf.parser;

public interface PropertyConstants
{
    /**
     * TYPE_INT shares TYPE_DOUBLE's bit, and TYPE_MOVE sets both the board and pass bits.
     */
    public static final int
            TYPE_DOUBLE = 1,
            TYPE_INT    = TYPE_DOUBLE,
            TYPE_REAL   = 2,
            TYPE_LINE   = 4,
            TYPE_STR    = 8,
            TYPE_BOARD  = 16,
            TYPE_PASS   = 32,
            TYPE_MOVE   = TYPE_BOARD | TYPE_PASS,
            TYPE_COLOR  = 64,
            TYPE_AUTO   = 4096
    ;

}
