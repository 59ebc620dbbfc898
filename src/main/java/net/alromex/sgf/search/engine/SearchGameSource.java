package net.alromex.sgf.search.engine;

import net.alromex.sgf.util.GameIdentity;

/**
 * Source of {@link PackedGame} instances for the search.
 */
public interface SearchGameSource<R extends GameIdentity>
{
	/**
	 * Size of the source.
	 * 
	 * @return size
	 */
	int size();
		
	/**
	 * Next packed game.
	 * 
	 * @return next
	 * 
	 */
	PackedGame<R> getNextGame();

	/**
	 * Get the read game count so far
	 * 
	 * @return read game count
	 */
	public int getReadGameCount();

	/**
	 * Stop the source.
	 */
	void stop();

}
