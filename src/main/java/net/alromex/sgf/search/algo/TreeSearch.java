/*
 * Collects the matches that rotation searchers close into matchList and keeps the lowest diff in
 * bestMatch. initReplay clears both before each game. endReplay undoes every move, so the undo
 * hooks close any matches still open before getAndClearMatchList hands the list over.
 */
package net.alromex.sgf.search.algo;

import java.util.ArrayList;

import net.alromex.protocols.json.search.SearchParams;
import net.alromex.sgf.search.SearchDeviation;
import net.alromex.sgf.search.SearchPatternBoard;
import net.alromex.sgf.search.engine.SearchAlgoMatchInfo;
import net.alromex.sgf.view.BoardTransform;

/**
 * Search operation tree with undo support.
 */
public abstract class TreeSearch extends BaseSearch {
    private final SearchDeviation prefix;
    private ArrayList<SearchMatch> matchList;
    private int bestMatch;

    public TreeSearch(SearchPatternBoard board, SearchParams params) {
        super(board, params);
        matchList = new ArrayList<SearchMatch>();
        prefix = board.getPrefix();
    }

    /**
     * A match whose deviations the prefix filter removes entirely is dropped. Only the last entry
     * is compared: at the same position the lower diff wins, and on a tie the earlier entry stays.
     */
    void recordMatch(SearchMatch search, BoardTransform transform) {
        if (prefix != null && search.filterMismatches(prefix) == 0) {
            return;
        }
        if (matchList.size() > 0) {
            SearchMatch match = matchList.get(matchList.size() - 1);
            if (match.getPos() == search.getPos()) {
                if (match.getDiff() <= search.getDiff())
                    return;
                else
                    matchList.remove(matchList.size() - 1);
            }
        }
        matchList.add(search);

        // The stored position is the board that rotatedMaskedBoard builds from the rotated pattern
        // and this match's transform, interned through cachedBoard.
        search.setMatchingPosition(cachedBoard(rotatedMaskedBoard(getRotatedPattern(), transform)));

        if (search.diff < bestMatch) {
            bestMatch = search.diff;
        }
    }

    public Object clone() {
        try {
            TreeSearch result = (TreeSearch) super.clone();
            // Gives the clone its own empty list, so matches recorded by the clone and the
            // original stay apart.
            result.matchList = new ArrayList<SearchMatch>();
            return result;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public void endReplay() {
        // Undoes until undoMove reports nothing left, driving every undo hook to the root.
        while(undoMove()) {
        }
        super.endReplay();
    }

    public ArrayList<SearchAlgoMatchInfo> getAndClearMatchList() {
        ArrayList<SearchMatch> excessList = matchList;
        matchList = new ArrayList<SearchMatch>();
        // Hands over the collected matches as a copy typed by the interface and starts an empty
        // internal list.
        return new ArrayList<SearchAlgoMatchInfo>(excessList);
    }

    public void initReplay(int xSize, int ySize) {
        super.initReplay(xSize, ySize);
        matchList.clear();
        // Integer.MAX_VALUE means no match yet; SearchTaskImpl's limit test rejects it.
        bestMatch = Integer.MAX_VALUE;
    }

    public int getBestMatch() {
        return bestMatch;
    }
}
