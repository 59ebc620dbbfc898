/*
 * Holds fixed board dimensions behind the GameConf accessors, and computes how many cells
 * GoBoard's framed array needs for a board of that size.
 */
package go.board;

import net.alromex.sgf.BoardBounds;

public class BoardSize implements BoardMetrics {
    public final int xSize;
    public final int ySize;

    public BoardSize(int xSize, int ySize) {
        this.xSize = xSize;
        this.ySize = ySize;
    }

    /**
     * The row stride is xSize + 1, so one frame column separates rows, and the extra rows cover
     * the top and bottom frame; 19x19 gives 20 + 20 * 20 + 1 = 421 cells, the last index being
     * 420.
     */
    public static int computeArraySize(int xSize, int ySize) {
        int rowStride = xSize + 1;
        return rowStride + (ySize + 1) * rowStride + 1;
    }

    @Override
    public int getBoardAreaSize() {
        return this.xSize * this.ySize;
    }

    @Override
    public int getXSize() {
        return this.xSize;
    }

    @Override
    public int getYSize() {
        return this.ySize;
    }

    @Override
    public boolean inBoard(int x, int y) {
        return BoardBounds.isOnBoard(this, x, y);
    }
}
