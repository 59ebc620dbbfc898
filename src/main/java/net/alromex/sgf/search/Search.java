/*
 * Base for a search run. It keeps a pattern board and search parameters through plain setters,
 * while subclasses supply doSearch, which takes a cancel status, and an iterator over match
 * positions.
 */
package net.alromex.sgf.search;

import net.alromex.protocols.json.search.SearchParams;
import net.alromex.sgf.util.CancelStatus;

public abstract class Search {

    private SearchPatternBoard searchPattern;
    private SearchParams params;

    public abstract void doSearch(CancelStatus cs);
    public abstract ResultIterator getIterator();

    public SearchParams getParams() {
        return params;
    }
    public SearchPatternBoard getSearchPattern() {
        return searchPattern;
    }
    public void setParams(SearchParams params) {
        this.params = params;
    }
    public void setSearchPattern(SearchPatternBoard pb) {
        this.searchPattern = pb;
    }
}
