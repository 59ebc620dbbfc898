package net.alromex.sgf.search.engine;

import java.util.ArrayList;

import net.alromex.sgf.search.SearchDeviation;
import net.alromex.sgf.view.AbstractBoard;

/*
 * Minimal search match info produced by search algorithms, collected in {@link SearchResult}.
 */
public interface SearchAlgoMatchInfo {

	/**
	 * Returns difference from provided game to search position.
	 * 
	 * @return	 diff value
	 */
	public int getDiff();

	/**
	 * Get the match position.
	 *
	 * @return the matching position.
	 */
	AbstractBoard getMatchingPosition();

	/**
	 * SearchResult.addGame reads getDiff as an array index, so a diff must be zero or more.
	 */
	public ArrayList<SearchDeviation> getMismatch();

	/**
	 * Get the position of the match in the game.
	 * 
	 * @return pos
	 */
	int getPos();

}
