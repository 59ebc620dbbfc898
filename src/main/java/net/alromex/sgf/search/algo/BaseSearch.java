/*
 * Holds the state that every pattern search shares on top of FastBoard: the pattern, a
 * PatternTable built from it, limits taken from the search params, and caches of transformed
 * boards. Before a game, patternFitRotations decides which of the eight orientations can fit, and
 * initReplay then resizes the board and clears the lazily built transform and rotated pattern so
 * they are rebuilt for the new size. During replay, stones added by onFillCell and groups removed
 * by onGroupRemoved are passed to handleStone, which subclasses override.
 */
package net.alromex.sgf.search.algo;

import java.util.BitSet;
import java.util.HashMap;

import go.board.SelectionBoard;

import net.alromex.protocols.json.search.SearchParams;
import net.alromex.sgf.BoardArea;
import net.alromex.sgf.GameConf;
import net.alromex.sgf.search.SearchPatternBoard;
import net.alromex.sgf.search.engine.FastBoard;
import net.alromex.sgf.view.AbstractBoard;
import net.alromex.sgf.view.BoardTransform;

/**
 * Proxy class for searching games. Creates selection boards and their
 * variations (rotations, mask, etc).
 */
abstract class BaseSearch extends FastBoard {

    private final HashMap<AbstractBoard, AbstractBoard> transformedCache;
    private final SelectionBoard pattern;
    protected final int maxContinuationDepth;
    protected final boolean alterColors;
    protected final int tableWidth;
    protected final int tableHeight;
    final PatternTable table;
    private final HashMap<BoardTransform, AbstractBoard> rotatedCache;
    BoardTransform transform;
    SearchPatternBoard searchBoard;
    protected int matchLimit;
    private AbstractBoard rotatedPattern;

    /**
     * Generic pattern-based search implementation.
     *
     * @param board  search pattern and settings
     * @param params current search params
     */
    public BaseSearch(SearchPatternBoard board, SearchParams params) {
        transformedCache = new HashMap<AbstractBoard, AbstractBoard>();
        rotatedCache = new HashMap<BoardTransform, AbstractBoard>();
        searchBoard = board;
        pattern = board.getPattern();
        maxContinuationDepth = params.getContinuationDepthMax();
        alterColors = board.isAlterColors();
        table = new PatternTable(board);

        tableWidth = table.getXSize();
        tableHeight = table.getYSize();
    }

    /**
     * Tests one orientation, with x and y swapped when sideways: each fixed axis must equal the
     * pattern size exactly, and both fixed is enough. Otherwise, with ignoreXY set, the active
     * area must fit into the game board; with ignoreXY false any size passes.
     */
    private boolean fitsConf(GameConf search, boolean ignoreXY, boolean fixX, boolean fixY, BoardArea fixArea,
                             boolean sideways) {
        if (fixX) {
            if (search.getXSize() != (sideways ? pattern.getYSize() : pattern.getXSize()))
                return false;
        }
        if (fixY) {
            if (search.getYSize() != (sideways ? pattern.getXSize() : pattern.getYSize()))
                return false;
        }
        if (fixX && fixY)
            return true;
        if (ignoreXY) {
            if (sideways)
                fixArea = fixArea.transformNolimit(BoardTransform.TRANS_ROTATEXY);
            return fixArea.fitsInto(search);
        } else
            return true;
    }

    /**
     * Interns boards. An equal board seen earlier is returned; otherwise the cachedOf result is
     * stored as both key and value so later equal lookups return that instance.
     */
    protected AbstractBoard cachedBoard(AbstractBoard match) {
        AbstractBoard result = transformedCache.get(match);
        if (result == null) {
            result = SelectionBoard.cachedOf(match, false);
            transformedCache.put(result, result);
        }
        return result;
    }

    /**
     * Built lazily from the table's fixed flags and this board's current size; initReplay clears
     * it so a resized board gets a fresh one.
     */
    BoardTransform getTransform() {
        if (transform == null) {
            transform = table.getTransformFor(this);
        }
        return transform;
    }

    protected AbstractBoard getRotatedPattern() {
        if (rotatedPattern == null) {
            BoardTransform trans = getTransform();
            // Combines the table's base transform with the inverse of the current transform, so
            // the pattern is turned into the orientation of the game board.
            trans = new BoardTransform(table.getBaseTransform(), trans.inverse());
            // Looked up in rotatedCache by that transform, and stored there after rotating, so the
            // cache outlives initReplay, which only clears the field.
            rotatedPattern = rotatedCache.get(trans);
            if (rotatedPattern == null) {
                rotatedPattern = pattern.rotatedBoard(trans);
                rotatedPattern = SelectionBoard.cachedOf(rotatedPattern, true);
                rotatedCache.put(trans, rotatedPattern);
            }
        }
        return rotatedPattern;
    }

    /**
     * Must run before each replay. It snapshots the board's current match limit, so a limit
     * changed during a game only takes effect from the next initReplay.
     */
    public void initReplay(int xSize, int ySize) {
        setSize(xSize, ySize);
        rotatedPattern = null;
        transform = null;
        matchLimit = searchBoard.getCurrentMatchLimit();
    }

    /**
     * Bits 0 to 3 stand for the four mirrorings in normal orientation and bits 4 to 7 for the
     * sideways ones; each group of four is set or left clear as a whole. The active bounds are
     * first mapped by the base transform. Example: fixedSides 4 gives fixX true and fixY false, so
     * only the game's x size must equal the pattern width.
     */
    public BitSet patternFitRotations(GameConf search, boolean ignoreXY) {
        BitSet result = new BitSet();
        BoardArea fixArea = table.getActiveBounds().transformNolimit(table.getBaseTransform());
        final int fixedSides = searchBoard.getFixedSides();
        // side bits 1 and 4 fix the x size, bits 2 and 8 the y size
        final boolean fixX = (fixedSides & 5) != 0;
        final boolean fixY = (fixedSides & 0xa) != 0;
        if (fitsConf(search, ignoreXY, fixX, fixY, fixArea, false)) {
            result.set(0, 4);
        }
        if (fitsConf(search, ignoreXY, fixX, fixY, fixArea, true)) {
            result.set(4, 8);
        }
        return result;
    }

    @Override
    protected void onFillCell(int pos, int add) {
        // A filled cell goes from empty (0) to the added color, with no count update and no diff
        // comparison.
        handleStone(getIndexX(pos), getIndexY(pos), 0, add, false, false);
    }

    protected BoardTransform composeWith(BoardTransform other) {
        return new BoardTransform(getTransform(), other.inverse());
    }

    public void endReplay() {
    }

    /**
     * Returns the snapshot taken in initReplay, not the live board value.
     */
    public int getIgnoreMatchLimit() {
        return matchLimit;
    }

    @Override
    protected void onGroupRemoved(int pos, int remove) {
        // A removed stone goes from its color to empty with updateCount set; compareDiff is false,
        // so the searchers take the plain addDelta path.
        handleStone(getIndexX(pos), getIndexY(pos), remove, 0, true, false);
    }
}
