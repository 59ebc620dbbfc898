package net.alromex.sgf.search;

import java.util.List;

import go.board.SelectionBoard;

import net.alromex.sgf.BoardArea;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Constants;
import net.alromex.sgf.SGFUtil;
import net.alromex.sgf.board.BoardSetup;
import net.alromex.sgf.view.AbstractBoard;
import net.alromex.sgf.view.Diagram;
import net.alromex.sgf.view.DiagramSource;
import net.alromex.util.ObjectIntHashMap;

/**
 * Diagram source built from a starting board and a search deviation
 * applied after it, with followup counts collected by color.
 */

public abstract class MatchDiagramSource implements DiagramSource {

    /**
     * boardHash and cachedDiagram stay valid only until the deviation or the followups change.
     * invalidateCache resets both.
     */
    private final AbstractBoard startBoard;
    private SearchDeviation searchDeviation;
    private long boardHash;
    private boolean hashValid;
    protected Diagram cachedDiagram;

    /**
     * One map per color (1 and 2), created lazily. Null means no followups have been recorded for
     * that color.
     */
    private ObjectIntHashMap<BoardPosition> whiteFollowups;
    private ObjectIntHashMap<BoardPosition> blackFollowups;


//---- methods ----

    /**
     * Gets the followup counts for given color, creating them if needed.
     * Returns null for other colors.
     */
    private synchronized ObjectIntHashMap<BoardPosition> followupsByColor(int color) {

        // Colors other than 1 and 2 get null, so callers skip them instead of storing counts.
        ObjectIntHashMap<BoardPosition> followups = null;
        if (color == Constants.COLOR_WHITE) {
            if (whiteFollowups == null) {
                whiteFollowups = new ObjectIntHashMap<>();
            }
            followups = whiteFollowups;
        } else if (color == Constants.COLOR_BLACK) {
            if (blackFollowups == null) {
                blackFollowups = new ObjectIntHashMap<>();
            }
            followups = blackFollowups;
        }
        return followups;
    }

    /**
     * Updates location counts for continuation positions based
     * also on joined root results.
     */
    public synchronized void addContinuations(int color, BoardPosition pos, int cnt)   {
        ObjectIntHashMap<BoardPosition> match = followupsByColor(color);
        if (match != null) {
            match.put(pos, cnt, true);
            // The cached diagram and hash are dropped so the next request reflects the new counts.
            invalidateCache();
        }
    }

    /**
     * Updates location counts for continuation positions based
     * also on joined root results.
     */
    public synchronized void addFollowups(int color, ObjectIntHashMap<BoardPosition> locs)  {
        // Null or empty input returns before any map is created, so that color's map can stay
        // null.
        if (locs == null || locs.size() == 0) return;
        ObjectIntHashMap<BoardPosition> match = followupsByColor(color);
        if (match != null) {
            match.addAll(locs, true);
            invalidateCache();
        }
    }

    /**
     * Clears cached followup nodes locations.
     */
    protected synchronized void clearFollowups()   {
        whiteFollowups = null;
        blackFollowups = null;
        invalidateCache();
    }

    protected synchronized void invalidateCache()   {
        hashValid = false;
        cachedDiagram = null;
    }

    /**
     * With no deviation moves, the answer depends on whether any followups are recorded for the
     * color. Otherwise the first deviation move must be of that color.
     */
    public boolean containsStartColor(int color) {
        if (searchDeviation == null || searchDeviation.getLength() == 0) {
            ObjectIntHashMap<BoardPosition> map = getFollowupCounts(color);
            if (map == null || map.size() <= 0) {
                return false;
            }
        } else {
            if (getSearchDeviation().getColor(0) != color) {
                return false;
            }
        }
        return true;
    }


    /**
     * Apply the moves of a deviation to a copy of a board.
     * @param src Source board to start from 
     * @param sd - deviation to apply
     * @param addOnly true to play every move with captures; false to
     *        play the moves after the first one without captures
     * @return the resulting board
     */
    protected SelectionBoard applyDeviation(AbstractBoard src, SearchDeviation sd, boolean addOnly) {
        SelectionBoard dest = SelectionBoard.fromBoard(src);
        for (int ix = 0; ix < sd.getLength(); ix++) {
            if (addOnly || ix == 0) {
                dest.makeMove(sd.getColor(ix), sd.getX(ix), sd.getY(ix));
            } else {
                dest.makeMoveNocapture(sd.getColor(ix), sd.getX(ix), sd.getY(ix), false);
            }
        }
        return dest;
    }


//---- combined getters/setters ----

    public MatchDiagramSource(AbstractBoard start, SearchDeviation searchres) {
        this(start);
        this.searchDeviation = searchres;
    }

    public MatchDiagramSource(AbstractBoard start) {
        startBoard = start;
    }

    protected void setSearchDeviation(SearchDeviation searchres) {
        this.searchDeviation = searchres;
        invalidateCache();
    }

    /**
     * Hash of the continuation board. Calculates and saves the
     * hash value if not yet done.
     */
    public long getBoardHash() {
        // The hash is a side effect of building the continuation board, so it is only computed
        // here on first use after invalidation.
        if (!hashValid) {
            getContinuationBoard();
        }
        return boardHash;
    }

    /**
     * Creates continuation board on demand and saves its hash value.
     */
    public AbstractBoard getContinuationBoard() {
        AbstractBoard ab = startBoard;
        SearchDeviation sr;
        // The field is read once into a local, so the null check and the use see the same
        // deviation.
        if ((sr = searchDeviation) != null) {
            // The board is rebuilt from startBoard on every call; only its hash is kept.
            ab = applyDeviation(ab, sr, true);
        }
        if (!hashValid) {
            // The hash is computed once and then kept until invalidateCache clears hashValid.
            boardHash = ab.moveHashRotatedMin();
            hashValid = true;
        }
        return ab;
    }

    /**
     * Color to continue the board where result should be applied.
     * @return the alternate color of the last deviation move, or 0
     */
    public int getContinuationColor() {
        SearchDeviation sr;
        // An absent or empty deviation gives 0, meaning no color.
        if ((sr = searchDeviation) != null && sr.getLength() != 0) {
            // need to return alternating color
            return SGFUtil.getAlternateColor(searchDeviation.getColor(searchDeviation.getLength() - 1));
        }
        return 0;
    }

    /**
     * Colors 1 and 2 return the stored map itself, which may be null. Any other color returns
     * combined counts.
     */
    public synchronized ObjectIntHashMap<BoardPosition> getFollowupCounts(int color) {
        if (color == Constants.COLOR_WHITE) {
            return whiteFollowups;
        }
        if (color == Constants.COLOR_BLACK) {
            return blackFollowups;
        }
        if (whiteFollowups != null) {
            if (blackFollowups != null) {
                // Only when both maps exist is a new map built: a clone of the white counts with
                // the black counts added. Otherwise the stored map is returned as is, and changes
                // to it change the stored counts.
                ObjectIntHashMap<BoardPosition> f2 = whiteFollowups.clone();
                f2.addAll(blackFollowups, true);
                return f2;
            } else {
                return whiteFollowups;
            }
        } else {
            return blackFollowups;
        }
    }

    /**
     * Gets the moves that need to be applied after starting
     * board to get the board for result set. The moves are
     * specified as a list of board setups that can be used to
     * apply search result or build correct sgf continuation
     * nodes.
     */
    public synchronized List<BoardSetup> getMoveList() {
        // Returns null, not an empty list, when there is no deviation.
        if (this.searchDeviation == null) {
            return null;
        }
        return this.searchDeviation.getMoveList();
    }

    /**
     * Creates the continuation board for screen display.
     * Does not calculate hash code!
     */
    public AbstractBoard getScreenBoard() {
        // Moves after the first are placed without captures, so this board can differ from
        // getContinuationBoard. Nothing here is cached.
        AbstractBoard ab = startBoard;
        SearchDeviation sr;
        if ((sr = searchDeviation) != null) {
            ab = applyDeviation(ab, sr, false);
        }
        return ab;
    }

    /**
     * Lets a subclass refuse equality with a plain instance. equals checks it from the other
     * object's side.
     */
    protected boolean canEqual(Object other) {
        return other instanceof MatchDiagramSource;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof MatchDiagramSource)) return false;
        MatchDiagramSource other = (MatchDiagramSource) o;
        if (!other.canEqual((Object) this)) return false;
        // Equality also compares hash state, followups and the cached diagram. The same board can
        // compare unequal before and after its hash is computed.
        if (boardHash != other.boardHash) return false;
        if (hashValid != other.hashValid) return false;
        Object this$startBoard = this.startBoard;
        Object other$startBoard = other.startBoard;
        if (this$startBoard == null ? other$startBoard != null : !this$startBoard.equals(other$startBoard)) return false;
        Object this$searchDeviation = this.searchDeviation;
        Object other$searchDeviation = other.searchDeviation;
        if (this$searchDeviation == null ? other$searchDeviation != null : !this$searchDeviation.equals(other$searchDeviation)) return false;
        Object this$whiteFollowups = this.whiteFollowups;
        Object other$whiteFollowups = other.whiteFollowups;
        if (this$whiteFollowups == null ? other$whiteFollowups != null : !this$whiteFollowups.equals(other$whiteFollowups)) return false;
        Object this$blackFollowups = this.blackFollowups;
        Object other$blackFollowups = other.blackFollowups;
        if (this$blackFollowups == null ? other$blackFollowups != null : !this$blackFollowups.equals(other$blackFollowups)) return false;
        Object this$cachedDiagram = this.cachedDiagram;
        Object other$cachedDiagram = other.cachedDiagram;
        if (this$cachedDiagram == null ? other$cachedDiagram != null : !this$cachedDiagram.equals(other$cachedDiagram)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the same fields that equals compares, so equal objects get equal hash codes.
        final int PRIME = 59;
        int result = 1;
        final long $boardHash = this.boardHash;
        result = result * PRIME + (int) ($boardHash >>> 32 ^ $boardHash);
        result = result * PRIME + (this.hashValid ? 79 : 97);
        Object $startBoard = this.startBoard;
        result = result * PRIME + ($startBoard == null ? 43 : $startBoard.hashCode());
        Object $searchDeviation = this.searchDeviation;
        result = result * PRIME + ($searchDeviation == null ? 43 : $searchDeviation.hashCode());
        Object $whiteFollowups = this.whiteFollowups;
        result = result * PRIME + ($whiteFollowups == null ? 43 : $whiteFollowups.hashCode());
        Object $blackFollowups = this.blackFollowups;
        result = result * PRIME + ($blackFollowups == null ? 43 : $blackFollowups.hashCode());
        Object $cachedDiagram = this.cachedDiagram;
        result = result * PRIME + ($cachedDiagram == null ? 43 : $cachedDiagram.hashCode());
        return result;
    }

    public SearchDeviation getSearchDeviation() {
        return this.searchDeviation;
    }

    @Override
    public synchronized BoardArea getSelected() {
        // startBoard must not be null here.
        return startBoard.getSelectedArea();
    }

    public AbstractBoard getStartBoard() {
        return this.startBoard;
    }

}
