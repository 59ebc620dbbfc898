/*
 * Wraps another game source and hands on only the games that pass a TextGameFilter. Counts, size
 * and stop go straight to the wrapped source, so the read count includes rejected games.
 */
package net.alromex.sgf.search.engine;

import net.alromex.sgf.util.GameIdentity;

public class TextSearchFilter<R extends GameIdentity> implements SearchGameSource<R> {
    private final SearchGameSource<R> source;
    private final TextGameFilter<R> filter;

    public TextSearchFilter( SearchGameSource<R> source, TextGameFilter<R> filter ) {
        this.source = source;
        this.filter = filter;
    }

    @Override
    public PackedGame<R> getNextGame() {
        // Skips rejected games; a null from the source ends the stream.
        while ( true ) {
            PackedGame<R> game = source.getNextGame();
            if ( game == null ) return null;
            if ( filter.match( game ) ) return game;
        }
    }

    @Override
    public int getReadGameCount() {
        return source.getReadGameCount();
    }

    @Override
    public int size() {
        return source.size();
    }

    @Override
    public void stop() {
        source.stop();
    }
}
