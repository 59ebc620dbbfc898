package app.print;

/**
 * A positioned rectangle on the print page.
 */
public class Rect2 {

    // -------------------------------------------------------------------------
    //  Fields
    // -------------------------------------------------------------------------

    /** Left edge. */
    public final double left;

    /** Top edge. */
    public final double top;

    /** Width. */
    public final double width;

    /** Height. */
    public final double height;

    // -------------------------------------------------------------------------
    //  Construction
    // -------------------------------------------------------------------------

    /**
     * Creates a rectangle at the given position and size.
     *
     * @param left left edge
     * @param top  top edge
     * @param width width
     * @param height height
     */
    public Rect2(double left, double top, double width, double height) {
        this.left   = left;
        this.top    = top;
        this.width  = width;
        this.height = height;
    }


    // -------------------------------------------------------------------------
    //  Accessors
    // -------------------------------------------------------------------------

    /**
     * Returns the ceiling of the right edge.
     *
     * @return the ceiling of the right edge
     */
    public int getRightCeil() {
        return (int) Math.ceil(left + width);
    }

    /**
     * Returns the ceiling of the bottom edge.
     *
     * @return the ceiling of the bottom edge
     */
    public int getBottomCeil() {
        return (int) Math.ceil(top + height);
    }

    /**
     * Returns the horizontal span in whole units.
     *
     * @return the column span
     */
    public int getColumnSpan() {
        // Truncated left edge to ceiling of right edge, e.g. left 2.5, width 3 gives ceil(5.5) - 2
        // = 4 columns.
        return (int) Math.ceil(left + width) - (int) left;
    }

    /**
     * Returns the vertical span in whole units.
     *
     * @return the row span
     */
    public int getRowSpan() {
        // Same rule vertically: top 1.2, height 2 gives ceil(3.2) - 1 = 3 rows.
        return (int) Math.ceil(top + height) - (int) top;
    }

    /**
     * Returns the column index.
     *
     * @return the column index
     */
    public int getColumn() {
        // The cast truncates toward zero, so this equals the floor only for non-negative left;
        // -1.5 gives -1.
        return (int) left;
    }

    /**
     * Returns the row index.
     *
     * @return the row index
     */
    public int getRow() {
        return (int) top;
    }

    public double getLeft()   { return left; }
    public double getTop()    { return top; }
    /**
     * Right and bottom are unrounded; the span getters use their ceilings.
     */
    public double getRight()  { return left + width; }
    public double getBottom() { return top + height; }

}
