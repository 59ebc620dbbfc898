/*
 * Runs a pattern search over one game at a time with a PatternSearch, created on the first
 * searchGame and reused for later games. A null board is replaced by a 19x19 pattern with no fixed
 * sides, must-fit off and a match limit of 10. searchGame checks which orientations fit, replays
 * the game, and returns the matches only when the best score is below the current limit; otherwise
 * it returns null. The limit lives on the pattern board, so setIgnoreMatchLimit and
 * lowerIgnoreMatchLimit change it for the searches that follow.
 */
package net.alromex.sgf.search.algo;

import java.util.ArrayList;
import java.util.BitSet;

import go.board.GoBoard;

import net.alromex.protocols.json.search.SearchParams;
import net.alromex.sgf.search.SearchPatternBoard;
import net.alromex.sgf.search.engine.FastBoardData;
import net.alromex.sgf.search.engine.SearchAlgoMatchInfo;
import net.alromex.sgf.search.engine.SearchTask;
import net.alromex.sgf.view.AbstractBoard;

public final class SearchTaskImpl implements Cloneable, SearchTask {
    protected final SearchPatternBoard board;
    protected final SearchParams params;
    protected final String sortKey;
    protected PatternSearch searcher;

    /**
     * Generates new search task
     *
     * @param board  the pattern to search
     * @param params current search parameters
     */
    public SearchTaskImpl(SearchPatternBoard board, SearchParams params) {
        if (board == null) {
            SearchPatternBoard.Builder builder = new SearchPatternBoard.Builder();
            builder.setBoard(new GoBoard(19, 19));
            builder.setPatternMustFit(false).setFixedSides(0);
            board = builder.create();
            board.setCurrentMatchLimit(10);
        }
        this.board = board;
        this.params = params;
        // params must not be null here, even though the board may be.
        sortKey = params.getSorting().getSortKey();
    }

    public void lowerIgnoreMatchLimit(int limit) {
        // Only ever lowers the limit; a higher value is ignored.
        if (board.getCurrentMatchLimit() > limit) {
            board.setCurrentMatchLimit(limit);
        }
    }

    public ArrayList<SearchAlgoMatchInfo> searchGame(FastBoardData game) {
        if (searcher == null) {
            searcher = new PatternSearch(board, params);
        }
        BitSet boolRot = searcher.patternFitRotations(game, board.isPatternMustFit());
        // No fitting orientation means the game is skipped without replay.
        if (!boolRot.isEmpty()) {
            searcher.startSearch(game.getXSize(), game.getYSize(), boolRot);
            searcher.search(game);
            searcher.endReplay();
            // Uses the live limit, while the searchers used the value snapshotted in startSearch,
            // so a limit lowered during this game already filters this result.
            if (searcher.getBestMatch() >= 0 && searcher.getBestMatch() < getIgnoreMatchLimit()) {
                return searcher.getAndClearMatchList();
            }
        }
        return null;
    }

    public int getIgnoreMatchLimit() {
        return board.getCurrentMatchLimit();
    }

    public AbstractBoard getSearchPattern() {
        return board.getPattern();
    }

    public String getSortKey() {
        return sortKey;
    }

    public void setIgnoreMatchLimit(int limit) {
        board.setCurrentMatchLimit(limit);
    }
}
