/*
 * Marks a read problem as a warning collected by the tokenizer rather than thrown; the
 * constructors mirror the parent's, and two of them also set whether the warning counts as
 * mandatory.
 */
package net.alromex.sgf.parser;

public class SGFReadWarning extends SGFReadError {

    public SGFReadWarning(SGFTokenizer tokenizer,
                          int err) {
        super(tokenizer, err);
    }

    public SGFReadWarning(SGFTokenizer tokenizer,
                          int err,
                          boolean required) {
        super(tokenizer, err);
        // Overrides the parent's default of true.
        this.mandatory = required;
    }

    public SGFReadWarning(SGFTokenizer tokenizer,
                          int errorId,
                          Object arg) {
        super(tokenizer, errorId, arg);
    }

    public SGFReadWarning(NodeDataContainer nodeDataContainer,
                          boolean required,
                          int err,
                          Object arg) {
        super(nodeDataContainer, err, arg);
        this.mandatory = required;
    }
}
