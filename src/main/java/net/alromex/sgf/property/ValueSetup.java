package net.alromex.sgf.property;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.alromex.sgf.BoardItem;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Constants;
import net.alromex.sgf.FamilyDef;
import net.alromex.sgf.FamilyValue;
import net.alromex.sgf.Game;
import net.alromex.sgf.Node;
import net.alromex.sgf.SGFUtil;
import net.alromex.sgf.board.BoardSetup;
import net.alromex.sgf.view.Diagram;

/**
 * Container for the information shared by all setup properties: List of the setup stones, and the expected color to
 * play next.
 */
public class ValueSetup extends FamilyValue {
    private BoardObjectArray<BoardSetup> setups = null;
    /**
     * 0 means no color to play is set.
     */
    private byte nextToPlay = 0;

    // Cached color of the move played after this setup, not part of the setup data itself.
    private byte cachedNextColor = 0;

    public ValueSetup() {
    }

    public ValueSetup(BoardObjectArray<BoardSetup> boardObject) {
        setMove(boardObject);
    }

    @Override
    public void applyValue(@SuppressWarnings("unused") Game game,
                           Node node,
                           Diagram diagram,
                           @SuppressWarnings("unused") boolean ignoreComment) {
        List<BoardSetup> boardSetups = getMove();
        BoardItem[][] boardItems = diagram.getBoard();
        int nextMoveColor = 0;
        boolean blackAdded = false;
        boolean whiteAdded = false;
        boolean emptyAdded = false;

        // Recorded so that a following sibling move can report its color back into this setup.
        diagram.setLastSetup(getNode());

        if (boardSetups != null) {
            int setupSize = boardSetups.size();

            for (int i = 0; i < setupSize; i++) {
                BoardSetup setupPosition = boardSetups.get(i);

                if (setupPosition != null) {
                    BoardPosition pos = setupPosition.getPosition();

                    // Null or pass positions are skipped. Color 0 clears the point, color 1 counts
                    // as black, and any other color counts as white.
                    if (pos != null && !pos.isPass()) {
                        if (setupPosition.getColor() == 0) {
                            boardItems[pos.getX()][pos.getY()].setStone(null);
                            boardItems[pos.getX()][pos.getY()].setViewStoneNumber(false);

                            emptyAdded = true;
                        } else {
                            if (setupPosition.getColor() == Constants.COLOR_BLACK) {
                                blackAdded = true;
                            } else {
                                whiteAdded = true;
                            }

                            boardItems[pos.getX()][pos.getY()].setStone(setupPosition);
                            boardItems[pos.getX()][pos.getY()].setViewStoneNumber(false);
                        }
                    }

                    // Called for each non-null entry, including skipped positions.
                    diagram.stonesModified();
                }
            }
        }

        nextMoveColor = getNextToPlay();

        // Choose the move color.
        // Without a set color, when only one color is added, the other color plays next.
        if (nextMoveColor == 0
                && !diagram.isKeepMoveNumberParity()
                && diagram.getState().isCurrentNode()
                && !emptyAdded) {
            // The color is guessed only when none is set, the move number parity is not kept, this
            // is the current node, and no point was cleared. Adding both colors or neither leaves
            // the next color unchanged.
            if (whiteAdded && !blackAdded) {
                nextMoveColor = Constants.COLOR_BLACK;
            } else if (!whiteAdded && blackAdded) {
                nextMoveColor = Constants.COLOR_WHITE;
            }
        }

        if (nextMoveColor != 0) {
            diagram.setNextMoveColor(nextMoveColor);
        }

        // A last color of 0 keeps the next move from being flagged as the same color played twice.
        diagram.setLastColor(0);
    }

    @Override
    public void clearValue(@SuppressWarnings("unused") Game game,
                           @SuppressWarnings("unused") Node node,
                           @SuppressWarnings("unused") Diagram diagram) {
    }

    @Override
    public Object clone() {
        ValueSetup clone = (ValueSetup) super.clone();

        clone.setups = clone.copyArray(setups);
        return clone;
    }

    public BoardObjectArray<BoardSetup> createSetup() {
        if (this.setups == null) {
            setMove(new BoardObjectArray<>());
        }

        return this.setups;
    }

    /**
     * Get the cached color of the move played after this setup, checking the cache first.
     *
     * @return the cached color
     */
    public int getCachedNextColor() {
        // The cache is checked first, because the value is filled in by a cache update of the
        // following move.
        checkCache();

        return cachedNextColor;
    }

    /**
     * Get number of stones of a specified color in the node setup.
     *
     * @param color    the color of stones to count
     * @return the number of stones
     */
    public int getColorCount(int color) {
        if (setups == null) {
            return 0;
        }

        int colorCount = 0;
        // Color 0 counts the entries that clear points.
        for (BoardSetup setup : setups) {
            if (setup.getColor() == color) {
                colorCount++;
            }
        }

        return colorCount;
    }

    @Override
    public FamilyDef getFamily() {
        return FamilySetup.getFamilySetup();
    }

    public BoardObjectArray<BoardSetup> getMove() {
        return setups;
    }

    /**
     * Create the map of move positions and move values.
     *
     * @return the move map for this node
     */
    public Map<BoardPosition, BoardSetup> getMoveMap() {
        if (setups == null) {
            // The empty map returned here is immutable.
            return Collections.emptyMap();
        }

        Map<BoardPosition, BoardSetup> moveMap = new HashMap<>();

        for (BoardSetup boardSetup : setups) {
            // A later entry with the same position replaces an earlier one.
            moveMap.put(boardSetup.getPosition(), boardSetup);
        }

        return moveMap;
    }

    public int getNextToPlay() {
        return nextToPlay;
    }

    @Override
    public boolean isEmpty() {
        // A set color to play alone keeps the value non-empty; the cached color is ignored.
        return (setups == null || setups.isEmpty()) && nextToPlay == 0;
    }

    @Override
    public boolean isTransformExtra() {
        return true;
    }

    @Override
    public void merge(FamilyValue from) {
        super.merge(from);

        ValueSetup value = (ValueSetup) from;

        // Join the setups of both values by position.
        mergeByPosition(getMove(), value.getMove());
    }

    public void setCachedNextColor(int color) {
        this.cachedNextColor = (byte) color;
    }

    public void setMove(BoardObjectArray<BoardSetup> boardObject) {
        this.setups = replaceArray(this.setups, boardObject);
    }

    public void setNextColor(int color) {
        this.nextToPlay = (byte) color;
    }

    @Override
    public void swapColors() {
        this.nextToPlay = (byte) SGFUtil.getAlternateColor(this.nextToPlay);
        // The cached color is swapped too, so it stays consistent with the swapped setup.
        this.cachedNextColor = (byte) SGFUtil.getAlternateColor(this.cachedNextColor);
    }

    @Override
    public String toString() {
        return "ValueSetup(move=" + getMove() + ", nextColor=" + (int) nextToPlay + ", cachedColor="
                + (int) cachedNextColor + ")";
    }
}
