/*
 * Chains several search game sources. getNextGame drains them in list order, while size, the read
 * counts and stop are passed on to every source.
 */
package app.search;

import java.util.List;

import net.alromex.sgf.search.engine.PackedGame;
import net.alromex.sgf.search.engine.SearchGameSource;
import net.alromex.sgf.util.GameIdentity;

/**
 * Serves the games of several sources, one source after the other.
 */
public class CombinedGameSource implements SearchGameSource<GameIdentity> {

    private final List<SearchGameSource<GameIdentity>> sources;

    /**
     * Index of the source being read; it only grows, so an exhausted source is never asked again.
     */
    private int current;

    public CombinedGameSource(List<SearchGameSource<GameIdentity>> sources) {
        this.sources = sources;
    }

    @Override
    public synchronized PackedGame<GameIdentity> getNextGame() {
        // A null result counts as exhausted. For example, with sources of 2 and 0 games, the third
        // call finds both empty, leaves current at 2 and returns null.
        while (current < sources.size()) {
            PackedGame<GameIdentity> game = sources.get(current).getNextGame();
            if (game != null)
                return game;
            current++;
        }
        return null;
    }

    @Override
    public int size() {
        // Sums over all sources, including those already exhausted.
        int n = 0;
        for (SearchGameSource<GameIdentity> s : sources)
            n += s.size();
        return n;
    }

    @Override
    public int getReadGameCount() {
        int n = 0;
        for (SearchGameSource<GameIdentity> s : sources)
            n += s.getReadGameCount();
        return n;
    }

    @Override
    public void stop() {
        for (SearchGameSource<GameIdentity> s : sources)
            s.stop();
    }
}
