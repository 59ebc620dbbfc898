/*
 * Orders result rows by diff, then by sort key in the chosen direction, then by board shape, then
 * by found count with larger first, and last by hash code. Only the sort-key step uses the
 * direction.
 */
package net.alromex.sgf.search.postproc;

import java.util.Comparator;

import net.alromex.protocols.json.search.SearchGameSortOrder;
import net.alromex.sgf.search.ResultRow;
import net.alromex.sgf.search.engine.PackedGameInfo;
import net.alromex.sgf.view.AbstractBoard;

public class ResultRowComparator implements Comparator<ResultRow> {
    private final int direction;

    public ResultRowComparator( boolean ascending ) {
        direction = ascending ? 1 : -1;
    }

    @Override
    public int compare( ResultRow row, ResultRow row2 ) {
        int c = 0;
        // Each step runs only while all the earlier ones tie.
        if ( c == 0 ) {
            c = row.getDiff() > row2.getDiff() ? 1 :
                    row.getDiff() < row2.getDiff() ? -1 : 0;
        }
        if ( c == 0 ) {
            c = PackedGameInfo.compare(
                    direction, row.getSortKeyValue(), row2.getSortKeyValue() );
        }
        if ( c == 0 ) {
            AbstractBoard start = row.getStartBoard();
            AbstractBoard start2 = row2.getStartBoard();
            // A square board counts its x size times 100, so a 19x19 board (1900) sorts after a
            // 19x13 one (19).
            int startSize = start.getXSize() * ( start.getXSize() == start.getYSize() ? 100 : 1 );
            int startSize2 = start2.getXSize() * ( start2.getXSize() == start2.getYSize() ? 100 : 1 );
            if ( startSize > startSize2 ) {
                return 1;
            } else if ( startSize < startSize2 ) {
                return -1;
            }
        }
        if ( c == 0 ) {
            if ( row.size() < row2.size() ) return 1;
            if ( row.size() > row2.size() ) return -1;
        }
        if ( c == 0 ) {
            // Rows with equal hash codes compare equal here.
            return row.hashCode() > row2.hashCode() ? 1 :
                    ( row.hashCode() < row2.hashCode() ? -1 : 0 );
        }
        return c;
    }

    public ResultRowComparator( SearchGameSortOrder sort ) {
        this( sort.isAscending() );
    }
}
