/*
 * Represents one search result: a matched board, the move deviation that led to it, how many games
 * reached it, and per-color followup counts held through MatchDiagramSource. Before the row
 * exists, the builder may move the last deviation move into a continuation. mergeRow then folds
 * further matches in by cutting both deviations at their common start. getDiagram renders the
 * board with move numbers and followup counts as labels.
 */
package net.alromex.sgf.search.postproc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.alromex.protocols.json.search.SearchResultGameinfo;
import net.alromex.sgf.BoardItem;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.board.BoardSetup;
import net.alromex.sgf.search.MatchDiagramSource;
import net.alromex.sgf.search.ResultRow;
import net.alromex.sgf.search.SearchDeviation;
import net.alromex.sgf.view.AbstractBoard;
import net.alromex.sgf.view.Diagram;
import net.alromex.sgf.view.GameCursor;
import net.alromex.util.ObjectIntHashMap;

public class ResultRowImpl extends MatchDiagramSource implements ResultRow {
    /**
     * Primary sort key in ResultRowComparator, compared before anything else.
     */
    protected final int diff;
    private final SearchResultGameinfo gameinfo;
    private final String sortKeyValue;
    /**
     * Games merged into this row; size and getTitle report it.
     */
    protected int found = 0;

    static class ResultRowBuilder {
        private AbstractBoard board;
        private int diff;
        private SearchDeviation deviation;
        private int minLength;
        private SearchResultGameinfo gameinfo;
        private String sortKeyValue;
        private int found = 0;

        public ResultRowImpl build() {
            int extraMove = 0;
            BoardPosition extraPosition = null;
            if ( deviation != null ) {
                // Only a deviation with more than minLength moves beyond its setup is trimmed.
                // Example: length 6, setup 1 and minLength 4 give 5 > 4, so the move at index 5
                // becomes a continuation and the deviation is replaced by getPart(5).
                if ( deviation.getLength() - deviation.getSetupLen() > minLength ) {
                    int index = deviation.getLength() - 1;
                    extraMove = deviation.getColor( index );
                    extraPosition = deviation.getPosition( index );
                    deviation = deviation.getPart( index );
                }
            }
            ResultRowImpl ret =
                    new ResultRowImpl(
                            board,
                            gameinfo,
                            diff, deviation, sortKeyValue );
            // Color 0 means no move was trimmed.
            if ( extraMove != 0 ) {
                ret.addContinuations( extraMove, extraPosition, found );
            }
            // found starts at 0, so the row ends up with exactly the builder's count.
            ret.addFound( found );
            return ret;
        }

        public ResultRowBuilder setBoard( AbstractBoard board ) {
            this.board = board;
            return this;
        }

        public ResultRowBuilder setDeviation( SearchDeviation deviation ) {
            this.deviation = deviation;
            return this;
        }

        public ResultRowBuilder setDiff( int diff ) {
            this.diff = diff;
            return this;
        }

        public ResultRowBuilder setFound( int found ) {
            this.found = found;
            return this;
        }

        public ResultRowBuilder setMinLength( int minLength ) {
            this.minLength = minLength;
            return this;
        }
    }

    public ResultRowImpl( AbstractBoard board, int diff ) {
        this( board, null, diff, null,
                null );
    }

    public ResultRowImpl(
            AbstractBoard board,
            int diff,
            SearchDeviation deviation ) {
        this( board, null, diff, deviation, null );
    }

    public ResultRowImpl( AbstractBoard board, SearchResultGameinfo gameinfo, int diff,
                          SearchDeviation deviation, String sortKeyValue ) {
        super( board, deviation );
        this.diff = diff;
        this.gameinfo = gameinfo;
        this.sortKeyValue = sortKeyValue;
    }

    @Override
    public synchronized void mergeRow(
            int found,
            SearchDeviation deviation,
            ObjectIntHashMap<BoardPosition> followups1,
            ObjectIntHashMap<BoardPosition> followups2 ) {
        // Both deviations are compared only up to their common start; eq stays 0 when either one
        // is missing.
        SearchDeviation myDeviation = getSearchDeviation();
        int eq = 0;
        if ( myDeviation != null && deviation != null ) {
            eq = myDeviation.getEqualStartLen( deviation );
        }
        // This row's own branch past the common start goes to addContinuations with the count from
        // before this merge, since addFound runs last, and the stored deviation is cut to
        // getPart(eq). Example: own A B C against incoming A B D gives eq 2, so C is added with
        // the old count and D with the incoming one.
        if ( myDeviation != null && myDeviation.getLength() > eq ) {
            clearFollowups();
            addContinuations(
                    myDeviation.getColor( eq ),
                    myDeviation.getPosition( eq ),
                    this.found );
            setSearchDeviation( myDeviation.getPart( eq ) );
        }
        if ( deviation != null && deviation.getLength() > eq ) {
            addContinuations(
                    deviation.getColor( eq ),
                    deviation.getPosition( eq ),
                    found );
        } else {
            // When the incoming deviation ends at the common start, its followup maps are merged
            // per color instead.
            addFollowups( 1, followups1 );
            addFollowups( 2, followups2 );
        }
        addFound( found );
        // The cached diagram no longer matches the merged followups, so getDiagram must rebuild
        // it.
        invalidateCache();
    }

    @Override
    public synchronized void mergeRow( ResultRow row ) {
        // size() is the other row's found count, so that row's games add to this one.
        mergeRow(
                row.size(),
                row.getSearchDeviation(),
                row.getFollowupCounts( 1 ),
                row.getFollowupCounts( 2 ) );
    }

    @Override
    public synchronized Diagram getDiagram() {
        // Only the diagram for color 0 is cached.
        if ( cachedDiagram == null ) {
            cachedDiagram = getDiagram( 0 );
        }
        return cachedDiagram;
    }

    @Override
    public synchronized Diagram getDiagram( int continuationColor ) {
        // A fresh diagram is built on each call.
        Diagram diagram = GameCursor.neutral.createEmptyDiagram();
        getScreenBoard().getAsDiagram( diagram );
        List<BoardSetup> deviation = getMoveList();
        BoardItem[][] points = diagram.getBoard();
        if ( deviation != null ) {
            for ( int i = 0; i < deviation.size(); ++i ) {
                BoardSetup ss = deviation.get( i );
                // Only moves with a positive cached number get a label.
                if ( ss.getCachedNumber() > 0 ) {
                    BoardPosition pos = ss.getPosition();
                    BoardItem p = points[pos.getX()][pos.getY()];
                    // Move numbers are written first and are never overwritten, so a followup
                    // count never replaces a move number at the same point.
                    if ( p.getAutoLabel() == null ) {
                        p.setAutoLabel( Integer.toString( ss.getCachedNumber() ) );
                    }
                }
            }
        }
        ObjectIntHashMap<BoardPosition> followups = getFollowupCounts( continuationColor );
        if ( followups != null ) {
            Set<BoardPosition> ps = followups.keySet();
            ArrayList<Integer> sortedValues =
                    new ArrayList<>( followups.valueSet() );
            Collections.sort( sortedValues );
            for ( BoardPosition pos : ps ) {
                BoardItem p = points[pos.getX()][pos.getY()];
                if ( p.getAutoLabel() == null ) {
                    // The label is the count stored for that point.
                    p.setAutoLabel( Integer.toString( followups.get( pos ) ) );
                }
            }
        }
        return diagram;
    }

    /**
     * Lets a subclass refuse equality with plain rows; equals checks this on the other side.
     */
    @Override
    protected boolean canEqual( Object other ) {
        return other instanceof ResultRowImpl;
    }

    @Override
    public void addFound( int found ) {
        this.found += found;
    }

    @Override
    public boolean equals( Object o ) {
        if ( o == this ) return true;
        if ( ! ( o instanceof ResultRowImpl ) ) return false;
        final ResultRowImpl other = (ResultRowImpl) o;
        if ( ! other.canEqual( (Object) this ) ) return false;
        if ( ! super.equals( o ) ) return false;
        if ( this.getDiff() != other.getDiff() ) return false;
        if ( this.found != other.found ) return false;
        final Object this$gameinfo = this.getGameinfo();
        final Object other$gameinfo = other.getGameinfo();
        if ( this$gameinfo == null ? other$gameinfo != null :
                !this$gameinfo.equals( other$gameinfo ) ) return false;
        final Object this$sortKeyValue = this.getSortKeyValue();
        final Object other$sortKeyValue = other.getSortKeyValue();
        if ( this$sortKeyValue == null ?
                other$sortKeyValue != null :
                !this$sortKeyValue.equals( other$sortKeyValue ) ) return false;
        return true;
    }

    @Override
    public int getDiff() {
        return this.diff;
    }

    @Override
    public SearchResultGameinfo getGameinfo() {
        return this.gameinfo;
    }

    @Override
    public String getSortKeyValue() {
        return this.sortKeyValue;
    }

    @Override
    public String getTitle() {
        // Example: a row with 12 games has the title found 12:.
        return "found " + found + ":";
    }

    @Override
    public int hashCode() {
        // Mixes the same fields that equals compares, with 43 for a null field. found is among
        // them and grows in addFound and mergeRow, so the hash changes after a merge.
        int PRIME = 59;
        int result = super.hashCode();
        result = result * PRIME + this.getDiff();
        result = result * PRIME + this.found;
        final Object $gameinfo = this.getGameinfo();
        result = result * PRIME + ( $gameinfo == null ? 43 : $gameinfo.hashCode() );
        final Object $sortKeyValue = this.getSortKeyValue();
        result = result * PRIME + ( $sortKeyValue == null ? 43 : $sortKeyValue.hashCode() );
        return result;
    }

    @Override
    public int size() {
        return found;
    }

}
