/*
 * Follows sixteen variants of the pattern while a game is replayed: four mirrorings, each either
 * upright or sideways (x and y swapped), each with normal or swapped colors. Each stone change
 * reaches handleStone. It maps the point into every mirroring, looks up the shared PatternTable
 * arrays and feeds per-cell deltas to the RotationSearcher for that variant. The move and undo
 * hooks pass tree steps to the same searchers. startSearch must run before each game: it resets
 * the replay state and every searcher, and rebuilds their transforms only when the board size
 * changed.
 */
package net.alromex.sgf.search.algo;

import java.util.BitSet;

import net.alromex.protocols.json.search.SearchParams;
import net.alromex.sgf.search.SearchPatternBoard;
import net.alromex.sgf.view.BoardTransform;

/**
 * Search for a pattern.
 */
final class PatternSearch extends TreeSearch {
    /**
     * LOW_BITS[i] is 1 << i, marking mirroring i upright; HIGH_BITS[i] is 1 << (4 + i), marking it
     * sideways. This matches the bit layout of patternFitRotations.
     */
    private static final int[] LOW_BITS = new int[4];
    private static final int[] HIGH_BITS = new int[4];

    static {
        for (int i = 0; i < 4; i++) {
            LOW_BITS[i] = 1 << i;
            HIGH_BITS[i] = 1 << (4 + i);
        }
    }

    private final int[][] activeStatuses;
    private final int[][] moveColors;
    private final int[] colorCounts;
    /**
     * Indexes 0 to 3 are the upright mirrorings and 4 to 7 the sideways ones; index k + 8 is the
     * same geometry as k but compares against swapped colors.
     */
    protected final RotationSearcher[] rotationSearchers = new RotationSearcher[16];


    public PatternSearch(SearchPatternBoard board, SearchParams params) {
        super(board, params);
        PatternTable table = this.table;
        // These arrays are the table's own, held by reference, so the searchers read exactly what
        // PatternTable built.
        activeStatuses = table.activeStatuses;
        moveColors = table.moveColors;
        colorCounts = table.colorCounts;
        for (int i = 0; i < rotationSearchers.length; i++)
            rotationSearchers[i] = new RotationSearcher(this);
    }

    /**
     * For each of the eight orientation bits that is set, both color variants see the move, and
     * the result is true if either wants it. For clear bits, the result still turns true while
     * either searcher of that orientation is unblocked, so replay continues as long as some
     * variant may match.
     */
    @Override
    protected boolean acceptMove(int diff, int rotateBitSet, int code) {
        boolean result = false;
        int limit = getIgnoreMatchLimit();
        for (int i = 0; i < 8; i++, rotateBitSet >>= 1) {
            if ((rotateBitSet & 1) != 0) {
                result |= rotationSearchers[i].onMove(diff, limit, code);
                result |= rotationSearchers[i + 8].onMove(diff, limit, code);
            } else if (!result)
                result |= rotationSearchers[i].isOpen() || rotationSearchers[i + 8].isOpen();
        } // for rotate flags
        return result;
    }

    /**
     * Every searcher must be called, because hasActiveMatch also records lastPos; the
     * non-short-circuit |= keeps the loop from skipping any.
     */
    @Override
    protected boolean acceptUndo(int diff) {
        boolean result = false;
        for (RotationSearcher rotationSearcher : rotationSearchers) {
            result |= rotationSearcher.hasActiveMatch(diff);
        }
        return result;
    }

    /**
     * Stops as soon as no set bits remain, so only orientations flagged by the caller receive the
     * commit.
     */
    @Override
    protected void undoCapture(int diff, int rotateBitSet, int aList) {
        for (int i = 0; rotateBitSet != 0; i++, rotateBitSet >>= 1) {
            if ((rotateBitSet & 1) != 0) {
                rotationSearchers[i].onCommit(diff, aList);
                rotationSearchers[i + 8].onCommit(diff, aList);
            }
        } // for rotate flags
    }

    /**
     * Returns a mask of the orientations in which this point lies on an active cell; equal colors
     * mean no change and return 0. Example on 19x19 with x 2 and y 3: i 1 gives offX 16 and offY
     * 3, and i 3 gives offX 16 and offY 15.
     */
    @Override
    protected int handleStone(int x, int y, int color1, int color2, boolean updateCount, boolean compareDiff) {
        if (color1 == color2)
            return 0;

        int upperX = this.getXSize();
        int upperY = this.getYSize();
        int result = 0;
        for (int i = 0; i < 4; i++) {
            int offX = (i & 1) == 0 ? x : upperX - x - 1;
            int offY = (i & 2) == 0 ? y : upperY - y - 1;
            RotationSearcher first = rotationSearchers[i];
            RotationSearcher second = rotationSearchers[i + 8];
            RotationSearcher third = rotationSearchers[i + 4];
            RotationSearcher fourth = rotationSearchers[i + 12];

            // Points outside the table lie outside the pattern in this mirroring and are skipped.
            if (offX < tableWidth && offY < tableHeight) {
                int activeStatus = activeStatuses[offX][offY];
                if (activeStatus > 0) {
                    result |= LOW_BITS[i];
                }
                // Status 1 only marks the active area; a status above 1 is also a weight that
                // moves the searcher's score.
                if (activeStatus > 1) {
                    int moveColor = moveColors[offX][offY];
                    // Swaps colors 1 and 2 (1 ^ 3 = 2, 2 ^ 3 = 1) and leaves 0 unchanged, feeding
                    // the color-inverted searcher.
                    int moveColorInv = moveColor == 0 ? 0 : (moveColor ^ 3);
                    // With compareDiff, the searchers also adjust their diff: addDeltaAndCount
                    // when updateCount is set, addDeltaAndDiff otherwise.
                    if (compareDiff)
                        if (updateCount) {
                            first.addDeltaAndCount(activeStatus, moveColor, color1, color2);
                            second.addDeltaAndCount(activeStatus, moveColorInv, color1, color2);
                        } else {
                            first.addDeltaAndDiff(activeStatus, moveColor, color1, color2);
                            second.addDeltaAndDiff(activeStatus, moveColorInv, color1, color2);
                        }
                    else {
                        first.addDelta(activeStatus, moveColor, color1, color2);
                        second.addDelta(activeStatus, moveColorInv, color1, color2);
                    }
                }
            }
            // Sideways, the table is read as [offY][offX], so offX is bounded by the table height
            // and offY by its width.
            if (offX < tableHeight && offY < tableWidth) {
                int activeStatus = activeStatuses[offY][offX];
                if (activeStatus > 0) {
                    result |= HIGH_BITS[i];
                }
                if (activeStatus > 1) {
                    int moveColor = moveColors[offY][offX];
                    int moveColorInv = moveColor == 0 ? 0 : (moveColor ^ 3);
                    if (compareDiff)
                        if (updateCount) {
                            third.addDeltaAndCount(activeStatus, moveColor, color1, color2);
                            fourth.addDeltaAndCount(activeStatus, moveColorInv, color1, color2);
                        } else {
                            third.addDeltaAndDiff(activeStatus, moveColor, color1, color2);
                            fourth.addDeltaAndDiff(activeStatus, moveColorInv, color1, color2);
                        }
                    else {
                        third.addDelta(activeStatus, moveColor, color1, color2);
                        fourth.addDelta(activeStatus, moveColorInv, color1, color2);
                    }
                }
            }
        }
        return result;
    }

    public void startSearch(int xSize, int ySize, BitSet boolRot) {

        // Must be computed before initReplay, because initReplay calls setSize.
        boolean resize = xSize != getXSize() || ySize != getYSize();
        initReplay(xSize, ySize);
        // The total weight of colored pattern cells, used as each searcher's starting score:
        // nothing is matched yet.
        int diff = colorCounts[1] + colorCounts[2];
        if (resize) {
            for (int i = 0; i < rotationSearchers.length; i++) {
                BoardTransform rotation = new BoardTransform(i, this);
                // Orientation k and its color-inverted twin k + 8 share one fit flag from boolRot.
                // Both the flags and the transforms are set only on a resize.
                rotationSearchers[i].setTransform(composeWith(rotation), boolRot.get(i % 8));
            }
        }
        for (RotationSearcher rotationSearcher : rotationSearchers) {
            rotationSearcher.reset(diff);
        }
    }
}
