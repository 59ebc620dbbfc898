/*
 * Extends the base board with a per-cell selection flag, an active-cell mask and a cached bounding
 * area of active cells. Boards are usually built by copying another AbstractBoard column by column
 * through its line getters, optionally recording the bounds of active cells on the way. Writes
 * through fill and setCell mark the bounds stale, and the nested CachedSelectionBoard turns those
 * writes into no-ops while memoizing bounds and hash.
 */
package go.board;

import net.alromex.sgf.BoardArea;
import net.alromex.sgf.view.AbstractBoard;

/**
 * board with additional field for selection
 */
public class SelectionBoard extends GoBoard {

    protected boolean[] selected;
    /**
     * Cleared by each mask write so a subclass can recompute activeArea on demand.
     */
    protected boolean boundsValid = false;
    protected BoardArea activeArea;

    public SelectionBoard(int sizeX, int sizeY) {
        super(sizeX, sizeY);
    }

    public void fill(int mask) {
        boundsValid = false;
        // Each row is written as sizeX consecutive indices starting at getIndex(0, y).
        for (int y = 0; y < sizeY; y++) {
            int pos = getIndex(0, y);
            for (int x = 0; x < sizeX; x++) {
                activeMask[pos + x] = (byte)mask;
            }
        }
    }

    public void setCell(int x, int y, int value) {
        boundsValid = false;

        activeMask[getIndex(x, y)] = (byte)value;
    }

    @Override
    public void clearBoard() {
        super.clearBoard();
        // Resets the mask to 0 after the base board is cleared; in CachedSelectionBoard this fill
        // does nothing.
        fill(0);
    }

    @Override
    public void getSelectedLine(boolean[] buffer, boolean horizontal, int first, boolean reverse, int last) {
        if (activeMask == null) {
            for (int i = 0; i < buffer.length; i++) {
                buffer[i] = false;
            }
            return;
        }
        int startPad;
        // A negative last means the line starts before the board, so the first -last buffer
        // entries are padded with false and reading begins at board row or column 0.
        if (last < 0) {
            startPad = -last;
        } else {
            startPad = 0;
        }
        int last2, jump, pos;

        // horizontal walks the column at x = first, stepping sizeX + 1 indices per cell; with last
        // = -2, sizeY = 9 and no reverse, startPad is 2, last2 is 11 capped to the buffer length,
        // buffer[0..1] are false and buffer[2..10] hold rows 0 to 8.
        if (horizontal) {
            last2 = (reverse) ? last + 1 : (sizeY - last);
            jump = (reverse) ? -(sizeX + 1) : (sizeX + 1);
            pos = getIndex(first, last + startPad);
        } else {
            last2 = (reverse) ? last + 1 : (sizeX - last);
            jump = (reverse) ? -1 : 1;
            pos = getIndex(last + startPad, first);
        }
        if (last2 > buffer.length) {
            last2 = buffer.length;
        }
        for (int i = startPad; i < last2; i++) {
            buffer[i] = selected[pos];
            pos += jump;
        }
        for (int i = 0; i < startPad; i++) {
            buffer[i] = false;
        }
        for (int i = last2; i < buffer.length; i++) {
            buffer[i] = false;
        }
    }

    @Override
    protected void allocateArrays(int count) {
        // Runs the base allocation, then sizes the mask and selection arrays to the same count.
        super.allocateArrays(count);
        activeMask = new byte[count];
        selected = new boolean[count];
    }

    protected SelectionBoard(AbstractBoard board, boolean copyAll, boolean cache) {
        this(board, copyAll, cache, -1, -1, -1);
    }

    protected SelectionBoard(AbstractBoard board, boolean copyAll, boolean cache, int sourceX, int sourceY, int value) {
        this(board.getXSize(), board.getYSize());
        // Minimums start above and maximums at or below any coordinate, so minX <= maxX holds
        // later only if an active cell was seen.
        int minX = sizeX, minY = sizeY, maxX = 0, maxY = 0;

        byte[] activeBuffer = new byte[board.getYSize()];
        byte[] valueBuffer = new byte[board.getYSize()];
        boolean[] selectedBuffer = new boolean[board.getYSize()];

        for (int x = 0; x < sizeX; x++) {
            // All three lines are read for column x from row 0 into buffers sized to the source
            // height.
            board.getActiveLine(activeBuffer, true, x, false, 0);
            board.getMoveLine(valueBuffer, true, x, false, 0);
            board.getSelectedLine(selectedBuffer, true, x, false, 0);

            int sourceIndex = getIndex(x, 0);
            int inc = getRowStride();

            for (int y = 0; y < sizeY; y++) {
                int mask = activeBuffer[y];
                activeMask[sourceIndex] = (byte)mask;
                selected[sourceIndex] = selectedBuffer[y];
                // The (sourceX, sourceY) cell takes value instead of the source move, and with the
                // defaults of -1 no cell matches; other cells copy the move when copyAll is set or
                // the cell is active, and otherwise keep their contents.
                if ((x == sourceX) && (y == sourceY)) {
                    cells[sourceIndex] = (byte)value;
                } else if (copyAll || (mask > 0)) {
                    cells[sourceIndex] = valueBuffer[y];
                }
                // Active cells at (2, 3) and (5, 1), for example, give an area from (2, 1) to (5,
                // 3).
                if (cache && (mask > 0)) {
                    if (minX > x) {
                        minX = x;
                    }
                    if (minY > y) {
                        minY = y;
                    }
                    if (maxX < x) {
                        maxX = x;
                    }
                    if (maxY < y) {
                        maxY = y;
                    }
                }
                sourceIndex += inc;
            }
        }
        // activeArea is set only when at least one cell is active. Otherwise it stays
        // as constructed, though boundsValid is still true.
        if (cache) {
            boundsValid = true;
            if (minX <= maxX) {
                activeArea = BoardArea.getArea(minX, minY, maxX, maxY);
            }
        }
    }

    public static SelectionBoard cachedOf(AbstractBoard board, boolean borderStones) {
        // borderStones is passed as copyAll, so false copies moves only into active cells.
        return new CachedSelectionBoard(board, borderStones);
    }

    public static SelectionBoard fromBoard(AbstractBoard board) {
        // Copies every cell and records bounds, but returns a plain SelectionBoard rather than the
        // cached subclass.
        return new SelectionBoard(board, true, true);
    }

    public void setSelected(int x, int y, boolean s) {
        selected[getIndex(x, y)] = s;
    }

    @Override
    public boolean isSelected(int x, int y) {
        return selected[getIndex(x, y)];
    }

    /**
     * Ignores fill and setCell after construction and memoizes its active bounds and hash.
     */
    final static class CachedSelectionBoard extends SelectionBoard {
        private boolean hashComputed = false;
        private int cachedHash;

        public CachedSelectionBoard(AbstractBoard gameBoard, boolean getAll) {
            super(gameBoard, getAll, true);
        }

        @Override
        public BoardArea getActiveBounds() {
            // Construction with caching already sets boundsValid, so the area recorded there is
            // returned; the superclass computation runs only once the flag has been cleared.
            if (!boundsValid) {
                boundsValid = true;
                activeArea = super.getActiveBounds();
            }
            return activeArea;
        }

        @Override
        public void fill(int mask) {}

        @Override
        public void setCell(int x, int y, int value) {}

        @Override
        public int hashCode() {
            // A separate flag marks the cache as filled, since any int, including 0, can be a
            // valid hash.
            if (!hashComputed) {
                cachedHash = activeMoveHash();
                hashComputed = true;
            }
            return cachedHash;
        }
    }

}
