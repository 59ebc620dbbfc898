package app.print;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Layout data for one printed page.
 *
 * <p>Holds the positioned items (diagrams, stones and label annotations)
 * placed on this page during the layout pass.</p>
 *
 */
public class Page {

    // -------------------------------------------------------------------------
    //  Fields
    // -------------------------------------------------------------------------

    /** All positioned items on this page (diagrams, labels, etc.). */
    private final ArrayList<Object> items = new ArrayList<>();

    /** Top frame label on this page. */
    private Annotation frameLabel;

    /** Bottom number label on this page. */
    private Annotation numberLabel;

    /**
     * Set by setGameInfo so the frame label is filled at most once per page.
     */
    private boolean finished = false;

    // -------------------------------------------------------------------------
    //  Construction
    // -------------------------------------------------------------------------

    public Page() {
    }

    // -------------------------------------------------------------------------
    //  Item management
    // -------------------------------------------------------------------------

    /** Stores the allocated rectangle for each item, keyed by item object. */
    private final HashMap<Object, Rect2> rects = new HashMap<>();

    /** Height consumed by this page's vertical extent. */
    private double height;

    /**
     * Adds an item together with its allocated rectangle.
     *
     * @param item diagram, label, or other printable object
     * @param rect the rectangle allocated to the item
     */
    public void add(Object item, Rect2 rect) {
        items.add(item);
        // An item added twice appears twice in items but keeps only its last rectangle.
        rects.put(item, rect);
    }

    /**
     * Returns all items on this page.
     *
     */
    public ArrayList<Object> getItems() {
        // The returned list is the live one; changes to it change this page.
        return items;
    }

    /**
     * Returns the top frame label, or {@code null}.
     *
     */
    public Annotation getFrameLabel() {
        return frameLabel;
    }

    // -------------------------------------------------------------------------
    //  Accessors
    // -------------------------------------------------------------------------

    /**
     * Returns the logical height of this page.
     *
     */
    public double getHeight() {
        return height;
    }

    /**
     * true once setGameInfo has run for this page, whether or not a label was filled.
     */
    public boolean isFinished() {
        return finished;
    }

    public void setNumberLabel(Annotation annotation) {
        this.numberLabel = annotation;
    }

    public void setFinished(boolean b) {
        this.finished = b;
    }

    public void setFrameLabel(Annotation fl) {
        frameLabel = fl;
    }


    /**
     * Returns the allocated {@link Rect2} for {@code item}, or {@code null}
     * if the item was not added via {@link #add}.
     *
     * @param item the item whose rectangle to retrieve
     * @return the allocated rectangle, or {@code null}.
     */
    public Rect2 getRect(Object item) {
        return rects.get(item);
    }

    public void setHeight(double height) {
        // finishPage sets this to the lowest point reached: the cursor or any element still
        // stacked.
        this.height = height;
    }
}
