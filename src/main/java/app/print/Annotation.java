package app.print;

/**
 * Holds the label text for a printed page: the frame label at the top or
 * the page number label at the bottom.
 */
public class Annotation {

    // -------------------------------------------------------------------------
    //  Fields
    // -------------------------------------------------------------------------

    /**
     * {@code true} = top frame label;
     * {@code false} = bottom number label.
     */
    private final boolean boxed;

    /** Game title or {@code null}. */
    private String title;

    /** Game date or page number text, or {@code null}. */

    private String date;

    // -------------------------------------------------------------------------
    //  Construction
    // -------------------------------------------------------------------------

    /**
     * Creates a label.
     *
     * @param boxed {@code true} for the top frame label, {@code false} for
     *              the bottom number label
     */
    public Annotation(boolean boxed) {
        // newPage passes true for the frame label and false for the number label.
        this.boxed = boxed;
    }

    // -------------------------------------------------------------------------
    //  Accessors
    // -------------------------------------------------------------------------

    /**
     * Returns the game title, or {@code null}.
     *
     * @return the game title
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // setGameInfo writes a title only while it is null, so an existing title is kept.
        this.title = title;
    }

    public void setDate(String date) {
        // Takes the game date for the frame label or the page number for the number label.
        this.date = date;
    }
}
