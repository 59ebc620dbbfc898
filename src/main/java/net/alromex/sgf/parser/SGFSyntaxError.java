/*
 * Reports malformed SGF structure, with one argument such as the missing symbol.
 */
package net.alromex.sgf.parser;

public class SGFSyntaxError extends SGFReadError {

    public SGFSyntaxError(SGFTokenizer tokenizer,
                          int err,
                          Object arg) {
        super(tokenizer, err, arg);
    }
}
