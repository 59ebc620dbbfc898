package net.alromex.sgf.search;

import java.util.Iterator;

/**
 * Iterator over search match positions.
 */

public interface ResultIterator extends Iterator<SearchMatchPosition> {

    public abstract int getSize();

    public abstract boolean isTerminated();

    /**
     * Checks if has next and ready to display quickly if given
     * timeout time passes first.
     * @param timeout
     */
    public abstract boolean hasNextReady(long timeout);

    public void updateResult(SearchResultListener results);
    
}
