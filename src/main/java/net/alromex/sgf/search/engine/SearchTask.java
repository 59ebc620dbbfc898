package net.alromex.sgf.search.engine;

import java.util.ArrayList;

/**
 * The search task: searches single games and holds the ignoreMatchLimit,
 * which may be lowered while the search goes on.
 */
public interface SearchTask {

	/**
	 * Returns the diff limit of matches to take.
	 * May change during the search.
	 * 
	 * @return the ignoreMatchLimit
	 */
	int getIgnoreMatchLimit();

	/**
	 * Provides the property key used for sorting.
	 * 
	 * @return sort key
	 */
	public String getSortKey();
	
	/**
	 * SearchResult.addGame may call this several times per game, with values derived from found
	 * diffs.
	 */
	public void lowerIgnoreMatchLimit(int mustBeLess);

	/**
	 * Search this game for match positions.
	 * 
	 * @param fd
	 * @return search results filtered
	 */
	public ArrayList<SearchAlgoMatchInfo> searchGame(FastBoardData fd);
	
	/**
	 * Set the ignoreMatchLimit.
	 * 
	 * @param mistakeLimit the ignoreMatchLimit to set
	 */
	public void setIgnoreMatchLimit(int mistakeLimit);
	
}
