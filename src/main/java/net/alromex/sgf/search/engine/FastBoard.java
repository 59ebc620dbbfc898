package net.alromex.sgf.search.engine;

import go.board.GoBoard;

/**
 * Fast board implementation intensively utilizing information stored in packed players data.
 * The board supports board dimensions below 31 and up to 3000 moves in a game tree.
 */
public abstract class FastBoard extends GoBoard {

    /**
     * Upper bound (exclusive) of the supported board dimension.
     */
    public static final int MAX_SIZE = 31;

    /**
     * Parallel stacks indexed by stackDepth, each holding the packed move, its byte offset and the
     * result of handleStone. addPacked does no bounds check against the 3000 entries.
     */
    final protected int packedMoves[] = new int[3000];
    final protected int movePositions[] = new int[3000];
    final protected int moveResults[] = new int[3000];

    /**
     * Set in the two-byte form of a move when a third byte follows, carrying bits 16-23.
     */
    public static final int EXT_PRESENT = 0x8000;

    protected int stackDepth;

    /**
     * Sets the packed board.
     *
     * @param packed packed data
     * @param board unpacking bytes of data
     */
    public static void getPacked(int packed, byte board[]) {

        // Layout: bits 0-4 x, 5-9 y, 11-12 color, 14 skip-check flag. Example: packed 0x0843 gives
        // x=3, y=2, color=1.
        board[0] = (byte) (packed & 31);
        board[1] = (byte) (((packed >> 5) & 31));
        board[2] = (byte) (((packed >> 11) & 3));
        if (board.length > 3) {
            board[3] = (byte) (((packed >> 14) & 1));
        }
    }

    /* (non-Javadoc)
     * Adds packed move to the board.
     *
     * @param moveNum offset of the move in the packed sequence
     * @param packed packed move. See PackBoard.java
     *
     * @return true if move has been successfully applied
     */
    public boolean addPacked(int moveNum, int packed) {

        // The move is recorded before the board changes, so undoMove can reverse it even when
        // acceptMove stops the search.
        packedMoves[stackDepth] = packed;
        movePositions[stackDepth] = moveNum;
        int result;
        // Low ten bits all set mark a nop move. The board stays untouched and the result is 0xff.
        if ((packed & 0x3ff) == 0x3ff) {
            result = 0xff;
        } else {
            final int x = packed & 0x1f;
            final int y = (packed >> 5) & 0x1f;
            final int color = (packed >> 11) & 0x3;
            byte oldStone;


            final int index = getIndex(x, y);
            oldStone = cells[index];
            // The cell takes the new color before handleStone runs. The previous color is passed
            // separately.
            cells[index] = (byte) color;

            result = handleStone(x, y, oldStone, color, true, (packed & 0x2000) != 0);

            // Bits 16-20 appear only in three-byte moves. A nonzero value is the color of the
            // adjacent stones this move captures.
            int extColor = (packed >> 16) & 0x1f;
            if (extColor > 0) {
                captureAdjacent(index, extColor);
            }
        }
        // The move stays on the stack whatever acceptMove decides, so every addPacked needs a
        // matching undoMove.
        boolean accept = acceptMove(moveNum, result, packed);
        moveResults[stackDepth++] = result;
        return accept;
    }

    /**
     * Clears the board and the move stack.
     */
    @Override
    public void clearBoard() {
        super.clearBoard();       
        // The stack contents are left in place. A depth of 0 makes them unreachable.
        stackDepth = 0;
    }

    /**
     * Adds a sequence of moves to the board.
     *
     * @param data board data with preloaded move sequence
     */
    public void search(final FastBoardData data) {

        final byte packedSequence[] = data.getPackedSequence();
        // The first four bytes hold the length of the branch records that start at offset 4. The
        // move bytes follow right after them.
        search(packedSequence, 4, readPackedInt(packedSequence, 0) + 4);

    }

    /**
     * Undoes one move on the board.
     * @return true if the move undone.
     */
    public boolean undoMove() {
        // With an empty stack the board is left unchanged.
        if (stackDepth == 0) {
            // for safe purpose, if there's no move on the stack
            return false;
        }

        --stackDepth;
        final int packed = packedMoves[stackDepth];
        final int moveNum = movePositions[stackDepth];
        boolean result;
        final int prevCheck = moveResults[stackDepth];
        // Any nonzero handleStone result, including 0xff for nop moves, reaches the undoCapture
        // hook.
        if (prevCheck != 0) {
            undoCapture(moveNum, prevCheck, packed);
        }
        if ((packed & 0x3ff) == 0x3ff) {
            // skip
        } else {
            final int x = packed & 0x1f;
            final int y = (packed >> 5) & 0x1f;
            final int color = (packed >> 11) & 0x3;
            final int extColor = (packed >> 16) & 0x1f;
            byte oldStone;

            // Bits 21-22 hold the cell's color before the move. The packer must set them for the
            // undo to restore the cell.
            final byte oldColor = (byte)((packed >> 21) & 0x3);
            final int index = getIndex(x, y);
            oldStone = cells[index];
            // Captured stones are put back before the cell is restored, reversing the order used
            // in addPacked.
            if (extColor > 0) {
                fillAdjacentEmpty(index, color, extColor);
            }
            cells[index] = oldColor;
            handleStone(x, y, oldStone, oldColor, false, (packed & 0x2000) != 0);
        }
        // Returns false once the stack is empty, so a loop that undoes until false stops at the
        // root.
        if (prevCheck != 0) {
            result = acceptUndo(moveNum) && stackDepth > 0;
        } else {
            result = stackDepth > 0;
        }
        return result;
    }

    /**
     * Searcher engine worker. Walks through the packed player data and fills in the initial move sequence.
     * 
     * @param arr array with packed player data
     * @param seqStart start position of sequence
     * @param subTreeStart start position of variations data
     */
    public void search(final byte arr[], final int seqStart, final int subTreeStart) {

        // Each 4-byte record holds the stack depth where a branch starts and the byte count of its
        // moves. Moves are laid out one branch after another from subTreeStart.
        int offset = seqStart;
        final int END = subTreeStart;
        int depthOffset = END;
        while (offset < END) {
            int moveNum = readPackedShort(arr, offset);
            offset += 2;
            int movesCount = readPackedShort(arr, offset);
            offset += 2;
            // Rewind to the branch's start depth. If the stack is shallower because acceptMove
            // stopped an earlier branch, this branch is skipped, but depthOffset still advances.
            while (getStackDept() > moveNum) {
                undoMove();
            }

            if (getStackDept() == moveNum) {
                for (int i = 0; i < movesCount; i += 2) {

                    int movePos = depthOffset + i;
                    // A little-endian 16-bit move. With EXT_PRESENT set, a third byte supplies
                    // bits 16-23, and i++ plus the loop's step consumes 3 bytes.
                    int packed = arr[movePos] & 0xff | ((arr[movePos + 1] & 0xff) << 8);
                    if ((EXT_PRESENT & packed) != 0) {
                        packed |= (arr[movePos + 2] & 0xff) << 16;
                        i++;
                    }
                    // The offset passed is relative to the start of the move data.
                    if (!addPacked(movePos - END, packed)) {
                        // Only the rest of this branch is dropped. Later records are still read.
                        break;
                    }
                }
            }
            depthOffset += movesCount;
        }
    }

    /**
     * Assembles four bytes to an integer. 
     *
     * @param arr bytes collection
     * @param ofs start position in collection
     * @return assembled integer
     */
    private int readPackedInt(byte[] arr, int ofs) {
        // Little-endian. Example: bytes 0x10, 0x02, 0, 0 give 528.
        return (arr[ofs] & 0xff) + ((arr[ofs+1] & 0xff) << 8) + ((arr[ofs+2] & 0xff) << 16) + ((arr[ofs+3] & 0xff) << 24);
    }

    /**
     * Assembles two bytes to an short number.
     *
     * @param arr bytes collection
     * @param ofs start position in collection
     * @return assembled short number
     */
    private int readPackedShort(byte[] arr, int ofs) {
        return (arr[ofs] & 0xff) + ((arr[ofs+1] & 0xff) << 8);
    }

    /**
     * Gets the color from the packed data
     *
     * @param packed packed data
     * @return color
     */
    public static int getPackedColor(int packed) {

        return ((packed >> 11) & 0x3);
    }

    /**
     * Gets the x coordinate from the packet data
     *
     * @param packed packed data
     * @return x coordinate
     */
    public static int getPackedX(int packed) {

        return (packed & 31);
    }

    /**
     * Gets the y coordinate from the packet data
     *
     * @param packed packed data
     * @return y coordinate
     */
    public static int getPackedY(int packed) {

        return (((packed >> 5) & 31));
    }

    /**
     * Whenever move should be checked found or skipped
     *
     * @param packed packed data
     * @return true if the move must be checked by full search routine
     */
    public static boolean isMatchCheck(int packed) {

        // Bit 14 clear means the move must pass the full check.
        return (((packed >> 14) & 1)) == 0;
    }

    /**
     * Whenever move contains no actual action (skips it by the engine)
     *
     * @param packed packed data
     * @return true if the move must be treated as "skip"
     */
    public static boolean isNopMove(int packed) {

        return ((packed & 0x3ff) == 0x3ff);
    }
    /**
     * Final decision on move search result.
     *
     * @param moveNum move number
     * @param result result returned by handleStone
     * @param packedMove packed move
     * @return true if the move must be accepted, false to stop search
     */
    protected boolean acceptMove(int moveNum, int result, int packedMove) {

        return true;
    }

    /**
     * Final decision on undoing move.
     *
     * @param moveNum move to undo
     * @return true if the move undone
     */
    protected boolean acceptUndo(int moveNum) {

        return true;
    }

    /**
     * Sets the board size if both dimensions are below the supported maximum.
     */
    @Override
    public boolean setSize(int x_size, int y_size) {

        // Coordinates take five bits each, so dimensions of 31 or more are refused.
        if (x_size >= MAX_SIZE || y_size >= MAX_SIZE) {
            return false;
        }
        return super.setSize(x_size, y_size);
    }

    /**
     * Engine hook for undoing capture data.
     *
     * @param moveNum move number
     * @param capturedBits extra flags about this move and its impact
     * @param packed packed form of the move
     */
    protected void undoCapture(int moveNum, int capturedBits, int packed) {
        // nothing here
    }

    /**
     * Engine hook for adding or removing stones.
     *
     *
     * @param x x coordinate
     * @param y y coordinate
     * @param oldStone old color of this stone
     * @param newStone new color of this stone
     * @param addStone flag whenever stone added (true) or removed
     * @param fromProvider flag 0x2000 of the packed move
     *
     * @return extra flags about this move and its impact
     */
    protected int handleStone(int x, int y, int oldStone, int newStone, boolean addStone, boolean fromProvider) {

        return 0xff;
    }

    /**
     * Gets the packed move stored at the current stack position.
     * @return packed move
     */
     public int getLastPacked() {

        return packedMoves[stackDepth];
    }

    /**
     * Gets current stack size for the board.
     * @return stack size
     */
     public int getStackDept() {

        return stackDepth;
    }

    /**
     * Not suitable for the FastBoard type - this is a placeholder.
     *
     * @param xstone x coordinate
     * @param ystone y coordinate
     * @param stone stone color
     */
    @Override
    public void makeMove(int xstone, int ystone, int stone) {
        // Always throws. Moves enter this board only through addPacked.
        throw new UnsupportedOperationException("addMove in FastBoard cannot be used.");
    }
}
