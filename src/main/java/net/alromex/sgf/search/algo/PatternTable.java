/*
 * Copies the pattern into per-cell arrays of active status and move color. An axis is mirrored
 * when the fixed-side value has bit 4 (or 8) without bit 1 (or 2), and baseTransform records that
 * mirroring. colorCounts sums the weights of cells with status above 1 by move color, and
 * PatternSearch starts its scores from that sum. getTransformFor applies the same mirror flags to
 * another board's size.
 */
package net.alromex.sgf.search.algo;

import go.board.SelectionBoard;

import net.alromex.sgf.GameConf;
import net.alromex.sgf.search.SearchPatternBoard;
import net.alromex.sgf.view.AbstractBoard;
import net.alromex.sgf.view.BoardTransform;

/**
 * Internal board for selection. Keeps the base transform and the pattern tables.
 */
class PatternTable extends AbstractBoard {
    final private int fixedFlags;
    private final BoardTransform baseTransform;
    int[][] moveColors;
    int[][] activeStatuses;
    int[] colorCounts;

    PatternTable(SearchPatternBoard board) {
        SelectionBoard pattern = board.getPattern();
        sizeX = pattern.getXSize();
        sizeY = pattern.getYSize();
        moveColors = new int[sizeX][sizeY];
        activeStatuses = new int[sizeX][sizeY];
        colorCounts = new int[3];
        // Example: toFix 4 sets inverseX and gives fixedFlags 1, while toFix 5 has bit 1 as well,
        // so nothing is mirrored.
        int toFix = SearchPatternBoard.initFixed(pattern, board.getFixedSides());
        final boolean inverseX = (toFix & 1) == 0
                && (toFix & 4) != 0;
        final boolean inverseY = (toFix & 2) == 0
                && (toFix & 8) != 0;
        fixedFlags = (inverseX ? 1 : 0) | (inverseY ? 2 : 0);
        baseTransform = new BoardTransform(fixedFlags, this);
        for (int x = 0; x < sizeX; x++) {
            for (int y = 0; y < sizeY; y++) {
                int moveX = inverseX ? sizeX - 1 - x : x;
                int moveY = inverseY ? sizeY - 1 - y : y;

                int status = pattern.getActiveStatus(x, y);
                activeStatuses[moveX][moveY] = status;
                // Cells with status 0 or below keep move color 0 and add no weight.
                if (status <= 0)
                    continue;
                int moveColor = pattern.getMoveColor(x, y);
                moveColors[moveX][moveY] = moveColor;
                // Example: two cells of status 2 with move color 1 give colorCounts[1] = 4; color
                // 0 cells add to index 0, which the start score ignores.
                if (status > 1)
                    colorCounts[moveColor] += status;
            }
        }
    }

    public int getActiveStatus(int x, int y) {
        return activeStatuses[x][y];
    }

    public int getMoveColor(int x, int y) {
        return moveColors[x][y];
    }

    public BoardTransform getBaseTransform() {
        return baseTransform;
    }

    public BoardTransform getTransformFor(GameConf conf) {
        return new BoardTransform(fixedFlags, conf);
    }
}
