package app.print;

import java.util.ArrayList;
import java.util.List;

import net.alromex.sgf.property.GameDate;
import net.alromex.sgf.property.ValueInfo;
import net.alromex.sgf.view.Diagram;

/**
 * Position state for the diagram printer: current cursor, page geometry,
 * and the position stack.
 *
 * <p>Each stack entry holds the x at which text continues and the bottom of
 * the element placed beside it (a diagram or a move). Once the cursor is no
 * longer above an entry's bottom, the entry is popped and text returns to
 * the previous x.</p>
 */
public class PrintLayout {

    // -------------------------------------------------------------------------
    //  Nested types
    // -------------------------------------------------------------------------

    /**
     * A single entry on the position stack.
     */
    static class Position {
        /**
         * Where text continues while this entry is on the stack.
         */
        final double x;
        /**
         * Bottom of the element beside the text; the entry is popped once cursorY reaches it.
         */
        final double y;

        Position(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    // -------------------------------------------------------------------------
    //  Fields
    // -------------------------------------------------------------------------

    // Configuration set by configure()
    private double originX;
    private double originY;
    private double cellWidth;
    private double cellHeight;
    private double rowHeight;
    private int columnCount;
    private double columnGap;

    // Page position state
    private int pageIndex;

    private Page page;

    private double columnX;

    private double pageBottom;

    private double contentTop;

    private double pageLimit;

    private double bottomMargin;

    private double topMargin;

    private double lastTop;

    // Cursor
    private double cursorY;

    // Position stack
    List<Position> positions = new ArrayList<>();

    // State set via setters
    private Diagram diagram;

    private ValueInfo info;

    private int lineCount;

    // Cached reference to the top position (updated on push/pop)
    private Position currentPosition;

    // -------------------------------------------------------------------------
    //  Configuration
    // -------------------------------------------------------------------------

    /**
     * Configures the layout metrics and resets position state.
     *
     * @param originX X origin on the page
     * @param originY Y origin on the page
     * @param cellWidth right edge of the printable area
     * @param cellHeight bottom edge of the printable area
     * @param rowHeight height of one text row
     * @param columnCount number of columns (1 = single-column mode)
     * @param columnGap gap between columns
     */
    public void configure(double originX, double originY,
                          double cellWidth, double cellHeight, double rowHeight,
                          int columnCount, double columnGap) {
        this.originX     = originX;
        this.originY     = originY;
        this.cellWidth   = cellWidth;
        this.cellHeight  = cellHeight;
        this.rowHeight   = rowHeight;
        this.columnCount = columnCount;
        this.columnGap   = columnGap;
        // -1 makes the first newPage start at index 0.
        this.pageIndex   = -1;
        reset();
    }

    /**
     * Resets the position stack to a single entry at the current column start.
     */
    private void reset() {
        positions.clear();
        // The base entry stays while popFinished runs and uses cellHeight as its bottom, so
        // maxStackY skips it.
        pushPositionAt(getColumnX(), cellHeight);
    }

    /**
     * Starts a new page, or a new column when there are several columns.
     *
     * @param pageIndex zero-based index, also selecting the column when there are several
     */
    public void startPage(int pageIndex) {
        this.pageIndex = pageIndex;

        columnX = originX;
        // The cursor starts at pageBottom and grows toward pageLimit; the bands below and above
        // are left for the page labels.
        pageBottom = originY + bottomMargin;
        // contentTop is the right edge of the usable width; ensureSpace measures against it
        // through lastTop.
        contentTop = cellWidth;
        pageLimit = cellHeight - topMargin;

        if (this.columnCount > 1) {
            // Example: avail 500, n 2, gap 20 gives colWidth (500 - 20) / 2 = 240; index 1 starts
            // at originX + 260.
            double avail = getContentTop() - getColumnX();
            int n = columnCount;
            double colWidth  = (avail - (n - 1) * columnGap) / n;
            // Here the page index picks the column, so successive indices walk across one page.
            columnX   = originX + getPageIndex() * (colWidth + columnGap);
            contentTop = getColumnX() + colWidth;
        }

        setCursorY(pageBottom);

        // Must follow the column setup so the new base entry takes this column's x.
        reset();
        lastTop = contentTop;
    }

    /**
     * Associates game information with the current page's frame label.
     *
     * @param info game information
     */
    public void setGameInfo(ValueInfo info) {
        this.info = info;
        // Runs at most once per page: setting finished below blocks later calls, even when no
        // label was filled.
        if (getPage().isFinished()) {
            return;
        }
        Annotation label = getPage().getFrameLabel();
        if (label != null) {
            if (label.getTitle() == null && info != null) {
                // The title is "White - Black" and is only set while the label has none.
                label.setTitle(info.getWhitePlayer() + " - " + info.getBlackPlayer());
                GameDate date = info.getDate();
                label.setDate(date == null ? null : date.toString());
            }
        }
        getPage().setFinished(true);
    }

    // -------------------------------------------------------------------------
    //  Stack
    // -------------------------------------------------------------------------

    /**
     * Removes stack entries whose bottom is not below the current cursor,
     * returning to the x position of the entries beneath them.
     *
     * @return {@code true} if anything was popped
     */
    public boolean popFinished() {
        boolean popped = false;
        // Keeps the base entry and pops every element whose bottom is at or above the cursor.
        while (positions.size() > 1 && !(currentPosition.y > cursorY)) {
            popPosition();
            popped = true;
        }
        return popped;
    }

    /**
     * Starts a new column unless at least {@code needed} width is left
     * beside the stacked elements.
     */
    public void ensureSpace(double needed) {
        // Width left between the current text x and the right edge of the column.
        boolean split = this.getLastTop() - this.getCurrentX() >= needed;

        if (split) {
            return;
        }

        // No room for horizontal split — finish this element's row
        // then continue on the next line.
        newColumn();
    }

    /**
     * Completes the current page: fills in the game info label if still
     * open, records the page height and detaches the page.
     */
    public void finishPage() {
        Page page = this.page;
        if (page == null) {
            return;
        }
        if (!page.isFinished()) {
            // Fills the frame label before the page is detached below.
            setGameInfo(getGameInfo());
        }
        // The page height covers both the cursor and any element still stacked beside it.
        this.page.setHeight(maxBottom());
        setPage(null);
    }

    public void resetLineCount() {
        lineCount = 0;
    }

    public void incrementLineCount() {
        lineCount++;
    }

    public void advanceCursorY(double height) {
        cursorY += height;
    }

    private void popPosition() {

        positions.remove(positions.size() - 1);
        // Requires a remaining entry: popping the last one makes get(-1) throw.
        currentPosition = positions.get(positions.size() - 1);
    }

    private void pushPosition(Position entry) {

        int size = positions.size();
        positions.add(entry);
        currentPosition = entry;
    }

    private void finishLine() {
        // Moves the cursor below the popped element so later text does not overlap it.
        setCursorY(Math.max(currentPosition.y, getCursorY()));
        popPosition();
    }

    /**
     * Moves the cursor below all stacked elements, back to the column's
     * left edge.
     */
    public void newColumn() {
        unwindTo(1);
    }

    private double maxStackY() {
        // Starts from 0 and skips the base entry, so only placed elements count.
        double maxY = 0;
        for (int i = 1; i < positions.size(); i++) {
            maxY = Math.max( maxY, positions.get(i).y );
        }
        return maxY;
    }

    public double maxBottom() {
        return Math.max( maxStackY(), getCursorY() );
    }

    public double positionXAt( double y ) {
        // Searches from the top down for the newest element still reaching below y; otherwise uses
        // the column's x.
        for (int i = positions.size() - 1; i > 0; i--) {

            if ( positions.get(i).y > y )  {

                return  (positions.get(i).x) ;
            }
        }

        return positions.get(0).x;
    }

    // -------------------------------------------------------------------------
    //  Flush
    // -------------------------------------------------------------------------

    /**
     * Pops stack entries until only {@code length} remain, moving the cursor
     * below each popped entry.
     */
    public void unwindTo(int length) {
        // length must be at least 1, or the final pop leaves an empty stack and throws.
        while (positions.size() > length) {
            finishLine();
        }
    }

    // -------------------------------------------------------------------------
    //  Getters
    // -------------------------------------------------------------------------

    public double getPageLimit() {
        return pageLimit;
    }

    public double getPageBottom() {
        return pageBottom;
    }

    public void setDiagram(Diagram p) {
        diagram = p;
    }

    public Diagram getDiagram() {
        return diagram;
    }

    public ValueInfo getGameInfo() {
        return info;
    }

    public int getPositionCount() {
        return positions.size();
    }

    public int getLineCount() {
        return lineCount;
    }

    public double getTopMargin() {
        return topMargin;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public double getLastTop() {
        return lastTop;
    }

    public double getBottomMargin() {
        return bottomMargin;
    }

    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    /**
     * Returns the current cursor y position.
     */
    public double getCursorY() {
        return cursorY;
    }

    public double getCellWidth() {
        return cellWidth;
    }

    public double getOriginX() {
        return originX;
    }

    public double getCellHeight() {
        return cellHeight;
    }

    public double getOriginY() {
        return originY;
    }

    public double getRowHeight() {
        return rowHeight;
    }

    public double getCurrentX() {
        return currentPosition.x;
    }

    public double getContentTop() {
        return contentTop;
    }


    public double getColumnX() {
        return columnX;
    }

    public void pushPositionAt( double x, double y) {
        pushPosition( new Position( x, y ) );
    }

    public void setCursorY(double y) {
        cursorY = y;
    }

}
