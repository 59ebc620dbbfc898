/*
 * A search result row that is also a diagram source. It gathers follow-up counts by color and
 * found counts, gives a board hash and the continuation and screen boards built from its start
 * board and deviation, and can absorb another row or raw match data through mergeRow.
 */
package net.alromex.sgf.search;

import net.alromex.protocols.json.search.SearchResultGameinfo;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.view.AbstractBoard;
import net.alromex.sgf.view.Diagram;
import net.alromex.sgf.view.DiagramSource;
import net.alromex.util.ObjectIntHashMap;

/**
 * A row of search results that can be shown as a diagram.
 */
public interface ResultRow extends DiagramSource {

    public abstract void addContinuations(int color, BoardPosition pos, int cnt);

    public abstract void addFound(int cnt);

    public abstract boolean containsStartColor(int color);

    public abstract long getBoardHash();

    public abstract AbstractBoard getContinuationBoard();

    public abstract int getContinuationColor();

    public abstract Diagram getDiagram(int moveLimit);

    public abstract int getDiff();

    public abstract ObjectIntHashMap<BoardPosition> getFollowupCounts(int color);

    public abstract SearchResultGameinfo getGameinfo();

    public abstract AbstractBoard getScreenBoard();

    public abstract SearchDeviation getSearchDeviation();

    public abstract String getSortKeyValue();

    public abstract AbstractBoard getStartBoard();

    /**
     * Folds a match count, a deviation and per-color follow-up counts into this row.
     */
    public abstract void mergeRow(int matches, SearchDeviation result, ObjectIntHashMap<BoardPosition> whiteFollowups, ObjectIntHashMap<BoardPosition> blackFollowups);

    public abstract void mergeRow(ResultRow row);

    public abstract int size();

}
