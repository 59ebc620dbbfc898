/*
 * Base for parsed SGF property values: keeps a free-text comment beside the value and requires
 * subclasses to render themselves as SGF text.
 */
package net.alromex.sgf.property;

public abstract class SGFValue {
    protected String comment;

    protected SGFValue() {
        
    }

    protected int parseIntOrZero(String intNumber) {
        try {
            // Non-numeric or null text gives 0, e.g. "12a" becomes 0, since parseInt throws
            // NumberFormatException for both.
            return Integer.parseInt(intNumber);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getComment() {
        return comment;
    }

    public abstract String getSgfString();

    public void setComment(String comment) {
        this.comment = comment;
    }
}
