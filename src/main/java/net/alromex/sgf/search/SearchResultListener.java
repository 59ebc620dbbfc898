/*
 * Callback that receives one search match position per call.
 */
package net.alromex.sgf.search;

/**
 * Receives the match positions that {@link ResultIterator#updateResult} hands on.
 */
public interface SearchResultListener {

    public void add(SearchMatchPosition position);
}
