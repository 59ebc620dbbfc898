/*
 * Keeps Go board cells in a one-dimensional byte array framed by off-board cells (-1), so
 * neighbour checks need no bounds tests: cell (x, y) lives at x + 1 + (y + 1) * (sizeX + 1), and
 * index 1 stands for a pass. resizeBoard allocates the arrays, draws the frame, fetches the shared
 * per-size tables from a cache and sets the neighbour offset tables; setSize or the sized
 * constructor must run before any moves. makeMove places a stone, computeCaptureFlags runs liberty
 * searches marked with visit stamps, and captureAdjacent removes the flagged groups. The line
 * readers fill byte arrays for the overridden AbstractBoard methods.
 */
package go.board;

import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.WeakHashMap;

import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.GameConf;
import net.alromex.sgf.view.AbstractBoard;

public class GoBoard extends AbstractBoard implements BoardMetrics {
    /**
     * Index 1 lies in the top frame row at (0, -1), so it never collides with a playable cell.
     */
    public static final int PASS_POS = 1;
    /**
     * Keyed by ySize * 100 + xSize and held weakly, so size tables that no board refers to can be
     * collected and are rebuilt on the next request.
     */
    private static final WeakHashMap<Integer, WeakReference<BoardSizeInfo>> sizeInfoCache = new WeakHashMap<>();
    /**
     * Cell values: 0 empty, 1 black and 2 white (as getPrecomputed maps them, printed x and o), -1
     * the frame.
     */
    protected byte[] cells;
    /**
     * Per-cell active flags read by getActiveLine and getActiveStatus; when null, every cell
     * counts as active.
     */
    protected byte[] activeMask;
    /**
     * A cell counts as visited in the current search when its stamp equals visitCounter, so
     * bumping the counter clears all marks at once.
     */
    protected transient int[] visitStamps;
    protected BoardSizeInfo sizeInfo;
    protected transient int visitCounter;
    /**
     * Offsets to the left, right, upper and lower cells, then 0 for the cell itself; capture flag
     * bit i refers to entry i.
     */
    protected final int[] neighborOffsets;
    /**
     * The four orthogonal offsets followed by the four diagonals, in the order of diagonalOffsets.
     */
    protected final int[] neighborOffsets8;
    protected final int[] diagonalOffsets;

    /**
     * Leaves cells null; setSize or copyBoard must run before the board is read or played on.
     */
    public GoBoard() {
        this.visitCounter = 0;
        this.neighborOffsets = new int[5];
        this.neighborOffsets8 = new int[8];
        this.diagonalOffsets = new int[4];
    }

    /**
     * Recursive flood fill over connected empty cells: frame cells and stones stop it, and
     * onFillCell runs for each filled cell. Recursion depth can reach the size of the empty
     * region.
     */
    private void fillRegion(int pos, int color) {
        this.cells[pos] = (byte)color;
        this.onFillCell(pos, color);

        for(int i = 0; i < 4; ++i) {
            int p = pos + this.neighborOffsets[i];
            if (this.cells[p] == 0) {
                this.fillRegion(p, color);
            }
        }

    }

    /**
     * Synchronized on the cache, so the tables for a size are looked up and built by one caller at
     * a time.
     */
    public static BoardSizeInfo getBoardSizeInfo(int xSize, int ySize) {
        Integer sizeKey = ySize * 100 + xSize;
        synchronized(sizeInfoCache) {
            WeakReference<BoardSizeInfo> infoRef = sizeInfoCache.get(sizeKey);
            BoardSizeInfo sizeInfo = infoRef != null ? infoRef.get() : null;
            if (sizeInfo == null) {
                sizeInfo = new BoardSizeInfo(xSize, ySize);
                // For 9x9 the key is 909 and the framed array holds 111 cells.
                int arraySize = getArraySize(xSize, ySize);
                sizeInfo.zobristBlack = new long[arraySize];
                sizeInfo.zobristWhite = new long[arraySize];
                sizeInfo.sequenceIndex = new short[xSize * ySize];
                sizeInfo.sequenceLinks = new short[xSize * ySize + 1];
                sizeInfo.indexToSequence = new short[arraySize];
                sizeInfo.positions = new BoardPosition[xSize * ySize];
                int seq = 0;

                int offset;
                // Rows go from y = 0 upward, and within a row x runs from right to left, so
                // sequence 0 is (xSize - 1, 0); for 9x9, row 0 starts at index 11, so sequence 0
                // is index 19. sequenceIndex maps a sequence to a board index and indexToSequence
                // maps it back.
                for(int y = 0; y < ySize; ++y) {
                    offset = computeIndex(0, y, xSize, ySize);

                    for(int x = xSize - 1; x >= 0; --x) {
                        int pos = x + offset;
                        // Keys come from the AbstractBoard tables indexed [x][y], so those tables
                        // must be at least xSize by ySize.
                        sizeInfo.zobristBlack[pos] = AbstractBoard.blackMoveHashes[x][y];
                        sizeInfo.zobristWhite[pos] = AbstractBoard.whiteMoveHashes[x][y];
                        sizeInfo.positions[seq] = BoardPosition.getPosition(x, y);
                        sizeInfo.sequenceIndex[seq] = (short)pos;
                        sizeInfo.sequenceLinks[seq] = (short)pos;
                        sizeInfo.indexToSequence[pos] = (short)seq;
                        ++seq;
                    }
                }

                // the extra last entry stands for the pass position
                offset = xSize * ySize;
                sizeInfo.sequenceLinks[offset] = 1;
                sizeInfoCache.put(sizeKey, new WeakReference<>(sizeInfo));
            }

            return sizeInfo;
        }
    }

    /**
     * The order is left, right, up, down, self; stride is the row stride, so ±stride moves one
     * row.
     */
    protected static void setNeighborOffsets(int[] offsets, int stride) {
        offsets[0] = -1;
        offsets[1] = 1;
        offsets[2] = -stride;
        offsets[3] = stride;
        offsets[4] = 0;
    }

    /**
     * The four orthogonal steps, then (x-1, y+1), (x+1, y-1), (x-1, y-1) and (x+1, y+1).
     */
    protected static void setRingOffsets(int[] offsets, int stride) {
        offsets[0] = -1;
        offsets[1] = 1;
        offsets[2] = -stride;
        offsets[3] = stride;
        offsets[4] = stride - 1;
        offsets[5] = 1 - stride;
        offsets[6] = -1 - stride;
        offsets[7] = stride + 1;
    }

    /**
     * The same diagonals, in the same order as ring entries 4 to 7.
     */
    protected static void setDiagonalOffsets(int[] offsets, int stride) {
        offsets[0] = stride - 1;
        offsets[1] = 1 - stride;
        offsets[2] = -1 - stride;
        offsets[3] = stride + 1;
    }

    /**
     * Each cell is cleared before recursing, so every stone is removed once, and onGroupRemoved
     * runs per stone with its colour. On an empty start cell it would clear the connected empty
     * region instead, which is why captureAdjacent checks for a stone first.
     */
    private void removeGroup(int pos) {
        int color = this.cells[pos];
        this.cells[pos] = 0;
        this.onGroupRemoved(pos, color);

        for(int i = 0; i < 4; ++i) {
            int p = pos + this.neighborOffsets[i];
            if (this.cells[p] == color) {
                this.removeGroup(p);
            }
        }

    }

    /**
     * Clears only the playable cells, row by row, leaving the frame in place.
     */
    public void clearBoard() {
        for(int y = 0; y < this.sizeY; ++y) {
            int yy = this.getIndex(0, y);

            int x;
            for(x = yy + this.sizeX - 1; x >= yy; --x) {
                this.cells[x] = 0;
            }
        }

    }

    /**
     * Matches this board's size to src, then copies the whole framed array, frame included;
     * src.cells must hold at least that many entries.
     */
    public void copyBoard(GoBoard src) {
        int arraySize = this.resizeBoard(src.sizeX, src.sizeY);
        System.arraycopy(src.cells, 0, this.cells, 0, arraySize);
    }

    /**
     * Sets line[i] to the active flag of coordinate count + i (count - i when up) along a row, or
     * along a column when vertical is true. Here incr is the end bound and lineLength the step.
     * Example: a row on a 19-wide board with count 5, not up, gives end 14, so line[0..13] take x
     * = 5..18 and the rest is 0.
     */
    @Override
    public void getActiveLine(byte[] line, boolean vertical, int constantCoord, boolean up, int count) {
        if (constantCoord >= 0 && constantCoord < (vertical ? this.sizeX : this.sizeY)) {
            // With a negative count, the first -count slots stay 0, so line[-count] lines up with
            // coordinate 0.
            int shift = count < 0 ? -count : 0;
            int incr;
            int lineLength;
            int index;
            if (vertical) {
                incr = up ? count + 1 : this.sizeY - count;
                // Without a mask, the flags are 1 from shift up to the end bound; the loop stops
                // at line.length, so no clamp is needed here.
                if (this.activeMask == null) {
                    for(int i = 0; i < line.length; ++i) {
                        line[i] = (byte)(i >= shift && i < incr ? 1 : 0);
                    }

                    return;
                }

                lineLength = up ? -(this.sizeX + 1) : this.sizeX + 1;
                index = this.getIndex(constantCoord, count + shift);
            } else {
                incr = up ? count + 1 : this.sizeX - count;
                if (this.activeMask == null) {
                    for(lineLength = 0; lineLength < line.length; ++lineLength) {
                        line[lineLength] = (byte)(lineLength >= shift && lineLength < incr ? 1 : 0);
                    }

                    return;
                }

                lineLength = up ? -1 : 1;
                index = this.getIndex(count + shift, constantCoord);
            }

            // The end is clamped so the copy stays inside line; an end below 0 (up with a negative
            // count) copies nothing.
            if (incr > line.length) {
                incr = line.length;
            }

            if (incr < 0) {
                incr = 0;
            }

            int x;
            for(x = shift; x < incr; ++x) {
                line[x] = this.activeMask[index];
                index += lineLength;
            }

            for(x = 0; x < shift; ++x) {
                line[x] = 0;
            }

            for(x = incr; x < line.length; ++x) {
                line[x] = 0;
            }

        } else {
            // A constantCoord outside the board yields an all-zero line.
            Arrays.fill(line, (byte)0);
        }
    }

    /**
     * Every cell reports 1 when there is no mask.
     */
    @Override
    public int getActiveStatus(int x, int y) {
        return this.activeMask == null ? 1 : this.activeMask[this.getIndex(x, y)];
    }

    public int getArraySize() {
        return getArraySize(this.sizeX, this.sizeY);
    }

    /**
     * The frame shifts each coordinate by one; on 19x19, (3, 2) gives 4 + 3 * 20 = 64.
     */
    public int getIndex(int x, int y) {
        return x + 1 + (y + 1) * (this.sizeX + 1);
    }

    /**
     * Index 1 is the pass; any other index is decoded into coordinates.
     */
    public BoardPosition getIndexPos(int index) {
        return index == 1 ? BoardPosition.getPassPosition() : BoardPosition.getPosition(this.getIndexX(index), this.getIndexY(index));
    }

    /**
     * Inverse of getIndex: 64 % 20 - 1 = 3 and 64 / 20 - 1 = 2. Frame cells decode to x = -1, y =
     * -1 or y = sizeY, and the pass index decodes to (0, -1).
     */
    public int getIndexX(int index) {
        return index % (this.sizeX + 1) - 1;
    }

    public int getIndexY(int index) {
        return index / (this.sizeX + 1) - 1;
    }

    @Override
    public int getMoveColor(int x, int y) {
        return this.cells[this.getIndex(x, y)];
    }

    /**
     * The same walk as getActiveLine but over cells, with incr as the step and lineLength as the
     * end bound; the end bound stops at the last board coordinate, so frame cells are never read.
     */
    @Override
    public void getMoveLine(byte[] line, boolean vertical, int constantCoord, boolean up, int count) {
        if (constantCoord >= 0 && constantCoord < (vertical ? this.sizeX : this.sizeY)) {
            int shift = count < 0 ? -count : 0;
            int incr;
            int index;
            int lineLength;
            if (vertical) {
                incr = this.sizeX + 1;
                if (up) {
                    incr = -incr;
                }

                index = this.getIndex(constantCoord, count + shift);
                lineLength = !up ? this.sizeY - count : count + 1;
            } else {
                incr = up ? -1 : 1;
                index = this.getIndex(count + shift, constantCoord);
                lineLength = !up ? this.sizeX - count : count + 1;
            }

            if (lineLength > line.length) {
                lineLength = line.length;
            }

            if (lineLength < 0) {
                lineLength = 0;
            }

            int x;
            for(x = shift; x < lineLength; ++x) {
                line[x] = this.cells[index];
                index += incr;
            }

            for(x = 0; x < shift; ++x) {
                line[x] = 0;
            }

            for(x = lineLength; x < line.length; ++x) {
                line[x] = 0;
            }

        } else {
            Arrays.fill(line, (byte)0);
        }
    }

    /**
     * Called by resizeBoard only when the arrays are missing or too small; cells and visitStamps
     * share the framed array size.
     */
    protected void allocateArrays(int arraySize) {
        this.cells = new byte[arraySize];
        this.visitStamps = new int[arraySize];
    }

    /**
     * Frame cells and the pass index decode outside the board and give false.
     */
    public boolean inBoard(int pos) {
        int x = this.getIndexX(pos);
        int y = this.getIndexY(pos);
        return x >= 0 && y >= 0 && x < this.sizeX && y < this.sizeY;
    }

    /**
     * An empty orthogonal neighbour is a liberty, so the search is skipped; frame cells (-1) never
     * count as empty. Otherwise the stone is placed for a moment, the flags are computed and the
     * old value is restored. Bit 4 is set only when no enemy group is captured, so a capturing
     * move is never reported as suicide.
     */
    public boolean isSuicideMove(int color, int pos) {
        if (this.cells[pos + this.neighborOffsets[0]] == 0) {
            return false;
        } else if (this.cells[pos + this.neighborOffsets[1]] == 0) {
            return false;
        } else if (this.cells[pos + this.neighborOffsets[2]] == 0) {
            return false;
        } else if (this.cells[pos + this.neighborOffsets[3]] == 0) {
            return false;
        } else {
            int oldv = this.cells[pos];
            this.cells[pos] = (byte)color;
            int suicideFlags = this.computeCaptureFlags(color, pos);
            this.cells[pos] = (byte)oldv;
            return (suicideFlags & 16) != 0;
        }
    }

    /**
     * Distance to the nearest edge, 0 on the first line; on 19x19, (3, 2) gives min(3, 15, 2, 16)
     * = 2.
     */
    public int lineHeight(int pos) {
        int x = this.getIndexX(pos);
        int y = this.getIndexY(pos);
        return Math.min(Math.min(x, this.sizeX - x - 1), Math.min(y, this.sizeY - y - 1));
    }

    // Bits 0-3: neighbouring enemy groups without liberties; bit 4: own group without liberties
    protected final int computeCaptureFlags(int color, int pos) {
        // The counter is reset only near overflow, before up to five increments below.
        this.resetVisitStamps();
        int captureFlags = 0;
        int op = AbstractBoard.getAlterColor(color);

        int i;
        for(i = 0; i < 4; ++i) {
            // A fresh stamp for each neighbour lets each search revisit cells, so two neighbours
            // in one enemy group both get their bits.
            ++this.visitCounter;
            int p = pos + this.neighborOffsets[i];
            if (this.cells[p] == op && !this.hasLiberty(op, p)) {
                captureFlags |= 1 << i;
            }
        }

        // The own group is checked only when nothing is captured, since a capture gives the placed
        // stone a liberty; the stone must already be on pos, as makeMove and isSuicideMove ensure.
        if (captureFlags == 0) {
            ++this.visitCounter;
            if (this.cells[pos] == color && !this.hasLiberty(color, pos)) {
                captureFlags |= 16;
            }
        }

        return captureFlags;
    }

    /**
     * Places the stone without checking that pos is empty. A suicide (flags 16) makes
     * captureAdjacent use the self offset, removing the group just played.
     */
    public void makeMove(int color, int x, int y) {
        int pos = this.getIndex(x, y);
        this.cells[pos] = (byte)color;
        int captureFlags = this.computeCaptureFlags(color, pos);
        if (captureFlags > 0) {
            this.captureAdjacent(pos, captureFlags);
        }

    }

    /**
     * Sets the cell with no capture logic; an occupied cell is overwritten only when force is
     * true, and otherwise false is returned.
     */
    public boolean makeMoveNocapture(int color, int x, int y, boolean force) {
        int pos = this.getIndex(x, y);
        if (this.cells[pos] != 0 && !force) {
            return false;
        } else {
            this.cells[pos] = (byte)color;
            return true;
        }
    }

    /**
     * Depth-first search through same-coloured stones, stamping each visited cell with
     * visitCounter; checking the four neighbours for empty first allows an early exit before
     * recursing. The caller must bump visitCounter beforehand so that old stamps compare lower.
     */
    protected final boolean hasLiberty(int originalColor, int pos) {
        this.visitStamps[pos] = this.visitCounter;
        if (this.cells[pos + this.neighborOffsets[0]] == 0) {
            return true;
        } else if (this.cells[pos + this.neighborOffsets[1]] == 0) {
            return true;
        } else if (this.cells[pos + this.neighborOffsets[2]] == 0) {
            return true;
        } else if (this.cells[pos + this.neighborOffsets[3]] == 0) {
            return true;
        } else {
            for(int i = 0; i < 4; ++i) {
                int p = pos + this.neighborOffsets[i];
                if (this.cells[p] == originalColor && this.visitStamps[p] < this.visitCounter && this.hasLiberty(originalColor, p)) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Prints each cell's symbol followed by a digit for cellValues at its framed index, so
     * cellValues needs the framed array size; values at or below threshold print a blank. With
     * threshold 0 and valueMax 1, 0.55 gives 5 and prints '5', while 1.0 gives 10, capped at '9'.
     */
    public void printBoard(PrintStream out, float[] cellValues, float threshold, float valueMax) {
        out.println("board:" + this.sizeX + " " + this.sizeY + " " + this.getClass().getName());

        for(int x = 0; x < this.sizeX; ++x) {
            out.print("-|-");
        }

        out.println();

        int y;
        int x;
        for(y = 0; y < this.sizeY; ++y) {
            for(x = 0; x < this.sizeX; ++x) {
                int color = this.getMoveColor(x, y);
                switch(color) {
                    case 0:
                        out.print(" .");
                        break;
                    case 1:
                        out.print(" x");
                        break;
                    case 2:
                        out.print(" o");
                        break;
                    default:
                        out.print(" ?");
                }

                float value = cellValues[this.getIndex(x, y)];
                char chValue = ' ';
                if (value > threshold) {
                    int v = (int)((value - threshold) * 10.0F / (valueMax - threshold));
                    chValue = (char)(48 + Math.min(9, v));
                }

                out.print(chValue);
            }

            out.println();
        }

        for(x = 0; x < this.sizeX; ++x) {
            out.print("-|-");
        }

        out.println();
    }

    /**
     * Zobrist key for a stone of color on pos; 0 for any other cell value.
     */
    protected final long getPrecomputed(int pos, int color) {
        if (color == 1) {
            return this.sizeInfo.zobristBlack[pos];
        } else {
            return color == 2 ? this.sizeInfo.zobristWhite[pos] : 0L;
        }
    }

    /**
     * Always returns true; a board reused at the same size is still cleared.
     */
    public boolean setSize(int x, int y) {
        this.resizeBoard(x, y);
        this.clearBoard();
        return true;
    }

    /**
     * Past 2^30 - 1 the stamps and the counter drop to 0, keeping counter increments far from int
     * overflow.
     */
    protected final void resetVisitStamps() {
        if (this.visitCounter > 1073741823) {
            Arrays.fill(this.visitStamps, 0);
            this.visitCounter = 0;
        }

    }

    /**
     * The size tables come from the cache only when the dimensions change, and the arrays are
     * reallocated only when too small, so a smaller board reuses larger arrays. The frame and
     * offsets are rebuilt when the dimensions change or the arrays are new; otherwise the existing
     * frame is kept. Returns the framed array size.
     */
    protected int resizeBoard(int newX, int newY) {
        boolean dimensionsChanged = this.sizeX != newX || this.sizeY != newY;
        this.sizeX = newX;
        this.sizeY = newY;
        int size = this.getArraySize();
        if (dimensionsChanged) {
            this.sizeInfo = getBoardSizeInfo(this.sizeX, this.sizeY);
        }

        if (this.cells == null || this.cells.length < size) {
            dimensionsChanged = true;
            this.allocateArrays(size);
            this.visitCounter = 0;
        }

        int stride = this.getStride();
        int offset;
        int p;
        int k;
        if (dimensionsChanged) {
            // mark the frame around the board as off-board (-1)
            offset = this.getIndex(-1, -1);
            p = this.getIndex(-1, newY);

            // Top (y = -1) and bottom (y = newY) frame rows run from x = -1 to newX; for 9x9 these
            // are indices 0..10 and 100..110.
            for(k = -1; k <= newX; ++k) {
                this.cells[offset] = -1;
                this.cells[p] = -1;
                ++p;
                ++offset;
            }

            offset = this.getIndex(-1, -1);
            p = this.getIndex(newX, -1);

            // Left and right frame columns; a right-column cell at x = newX is the same cell as
            // the next row's x = -1, so for 9x9 that column is indices 10, 20 ... 110.
            for(k = -1; k <= newY; ++k) {
                this.cells[offset] = -1;
                this.cells[p] = -1;
                offset += stride;
                p += stride;
            }

            // The offsets depend on the stride, so they are rebuilt with it.
            setNeighborOffsets(this.neighborOffsets, stride);
            setRingOffsets(this.neighborOffsets8, stride);
            setDiagonalOffsets(this.diagonalOffsets, stride);
        }

        return size;
    }

    /**
     * Bit i removes the group at neighbour i, and bit 4 removes the group on pos itself. The stone
     * check skips empty and frame cells, as well as a group already removed through another bit.
     */
    protected void captureAdjacent(int pos, int captureFlags) {
        for(int i = 0; i < 5; ++i) {
            if ((captureFlags & 1 << i) != 0) {
                int p = pos + this.neighborOffsets[i];
                if (this.cells[p] > 0) {
                    this.removeGroup(p);
                }
            }
        }

    }

    /**
     * For each flagged direction holding an empty cell, floods the connected empty region:
     * neighbour regions get the colour getAlterColor returns for emptyFillColor, and pos itself
     * (bit 4) gets emptyFillColor.
     */
    protected void fillAdjacentEmpty(int pos, int emptyFillColor, int captureFlags) {
        int otherColor = AbstractBoard.getAlterColor(emptyFillColor);

        for(int i = 0; i < 5; ++i) {
            if ((captureFlags & 1 << i) != 0) {
                int p = pos + this.neighborOffsets[i];
                if (this.cells[p] == 0) {
                    this.fillRegion(p, i < 4 ? otherColor : emptyFillColor);
                }
            }
        }

    }

    /**
     * Per-cell hook called by fillRegion after the cell is set; it does nothing here.
     */
    protected void onFillCell(int pos, int color) {
    }

    /**
     * Per-stone hook called by removeGroup after the cell is cleared, with the colour the cell
     * held.
     */
    protected void onGroupRemoved(int pos, int removedColor) {
    }

    /**
     * The static helpers below mirror the instance ones, taking the width from conf.getXSize().
     */
    public static int getArraySize(GameConf conf) {
        return getArraySize(conf.getXSize(), conf.getYSize());
    }

    public static int getIndex(GameConf conf, int x, int y) {
        return x + 1 + (y + 1) * (conf.getXSize() + 1);
    }

    public static int getIndexX(GameConf conf, int index) {
        return index % (conf.getXSize() + 1) - 1;
    }

    public static int getIndexY(GameConf conf, int index) {
        return index / (conf.getXSize() + 1) - 1;
    }

    /**
     * Raw cell value, which is -1 on the frame.
     */
    public int getMoveColor(int pos) {
        return this.cells[pos];
    }

    public static int getArraySize(int xSize, int ySize) {
        return BoardSize.computeArraySize(xSize, ySize);
    }

    /**
     * A pass maps to index 1, matching PASS_POS and getPassIndex.
     */
    public int getIndex(BoardPosition pos) {
        return pos.isPass() ? 1 : this.getIndex(pos.getX(), pos.getY());
    }

    public static int getIndex(GameConf conf, BoardPosition pos) {
        return pos.isPass() ? 1 : getIndex(conf, pos.getX(), pos.getY());
    }

    /**
     * The offset arrays are created first because setSize fills them through resizeBoard.
     */
    public GoBoard(int xSize, int ySize) {
        this.visitCounter = 0;
        this.neighborOffsets = new int[5];
        this.neighborOffsets8 = new int[8];
        this.diagonalOffsets = new int[4];
        this.setSize(xSize, ySize);
    }

    /**
     * The border is "------" cut to fieldWidth, so fieldWidth must be 0 to 6; the renderer's text
     * follows each cell symbol.
     */
    public void printBoard(PrintStream out, CellRenderer renderer, int fieldWidth) {
        out.println("board:" + this.sizeX + " " + this.sizeY + " " + this.getClass().getName());
        String border = "------".substring(0, fieldWidth);

        for(int x = 0; x < this.sizeX; ++x) {
            out.print("-|");
            out.printf(border);
        }

        out.println();

        for(int y = 0; y < this.sizeY; ++y) {
            for(int x = 0; x < this.sizeX; ++x) {
                int color = this.getMoveColor(x, y);
                switch(color) {
                    case 0:
                        out.print(" .");
                        break;
                    case 1:
                        out.print(" x");
                        break;
                    case 2:
                        out.print(" o");
                        break;
                    default:
                        out.print(" ?");
                }

                out.print(renderer.render(this, x, y));
            }

            out.println();
        }

        for(int x = 0; x < this.sizeX; ++x) {
            out.print("-|");
            out.printf(border);
        }

        out.println();
    }

    /**
     * Returns the cached BoardSizeInfo as its BoardMetrics.
     */
    public static BoardMetrics getBasicBoardMetrics(int xSize, int ySize) {
        return getBoardSizeInfo(xSize, ySize);
    }

    protected static int computeIndex(int x, int y, int xSize, int ySize) {
        return x + 1 + (y + 1) * (xSize + 1);
    }

    @Override
    public boolean equals(Object obj) {
        return this.activeMovesEqual(obj);
    }

    /**
     * neighbor 0 to 3 selects left, right, up or down, and 4 returns pos itself.
     */
    public int getNeigborhoodIndex(int pos, int neighbor) {
        return pos + this.neighborOffsets[neighbor];
    }

    public BoardSizeInfo getSizeInfo() {
        return this.sizeInfo;
    }

    @Override
    public int hashCode() {
        return this.activeMoveHash();
    }

    protected int getPassIndex() {
        return 1;
    }

    /**
     * Both strides equal sizeX + 1; resizeBoard draws the frame using getStride.
     */
    protected int getRowStride() {
        return this.sizeX + 1;
    }

    protected int getStride() {
        return this.sizeX + 1;
    }

    /**
     * Supplies the text printed after each cell's symbol in printBoard.
     */
    public interface CellRenderer {
        String render(GoBoard board, int x, int y);
    }
}
