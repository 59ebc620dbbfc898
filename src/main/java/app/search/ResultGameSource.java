package app.search;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.alromex.sgf.parser.SGFReadError;
import net.alromex.sgf.search.ResultIterator;
import net.alromex.sgf.search.engine.EngineMatchPosition;
import net.alromex.sgf.search.engine.PackBoard;
import net.alromex.sgf.search.engine.PackedGame;
import net.alromex.sgf.search.engine.SearchGameSource;
import net.alromex.sgf.util.GameIdentity;

/**
 * Adapts an engine match iterator to packed games for display.
 *
 * <p>Engine matches are per position. Games of files with stored records are
 * read from the database, other matches are parsed from their file. Identities
 * already seen are skipped so the same file is not expanded repeatedly.
 */
public class ResultGameSource implements SearchGameSource<GameIdentity> {

    private PackBoard board;

    private final SearchDao db;

    private final ResultIterator resultIterator;

    /**
     * Identities already expanded. stop clears this set.
     */
    private Set<ScopedGameIdentity> seenIdentities;

    private List<SearchGameRecord> pendingGames;

    private final AtomicInteger readCount=new AtomicInteger(0);

    private AtomicBoolean stopped=new AtomicBoolean();


    /**
     * @param db          database with the stored games
     * @param resultIterator engine matches for the active query
     */
    ResultGameSource(SearchDao db, ResultIterator resultIterator) {
        this.db = db;
        this.resultIterator = resultIterator;
        this.seenIdentities = new HashSet<>();
    }

    /**
     * Returns the next game of an unseen match, expanding files with stored
     * records into their stored games.
     */
    @Override
    public synchronized PackedGame<GameIdentity> getNextGame() {
        while(!stopped.get()) {

            if(pendingGames==null || pendingGames.isEmpty()) {
                // The iterator must yield EngineMatchPosition entries holding ScopedGame,
                // otherwise the casts throw. A null entry ends the source.
                EngineMatchPosition je = (EngineMatchPosition) resultIterator.next();
                if (je == null) {
                    stop();
                    return null;
                }
                ScopedGame ji = (ScopedGame) je.getGame();
                ScopedGameIdentity gi = ji.getGameIdentity();
                // Each identity is expanded once, so several matching positions in the same game
                // or file yield its games only once.
                if (!seenIdentities.contains(gi)) {
                    seenIdentities.add(gi);
                    // The identity is resolved before its file id is read.
                    gi.resolve();
                    if (ji.getGameIdentity().getFileId() != 0L) {//get the stored games of the file
                        // All stored games of the file are queued and returned one per call by the
                        // block below.
                        pendingGames = db.getGamesForFile(ji.getGameIdentity().getFileId());
                    }
                    else{ //no stored games: parse the file
                        if (board == null)
                            board = new PackBoard();
                        try {
                            // An IOException or an SGFReadError skips this match, and the loop
                            // moves on to the next one.
                            PackedGame<GameIdentity> game= SearchManager.loadGame(ji.getGameIdentity(), board);
                            if(game!=null) {
                                this.readCount.incrementAndGet();
                                return game;
                            }
                        } catch (IOException | SGFReadError ignored) {
                        }
                    }
                }
            }
            if(pendingGames!=null && pendingGames.size() > 0) {
                // Games built from stored records carry no URI in their identity.
                PackedGame<GameIdentity> game = SearchManager.toPackedGame(pendingGames.remove(0));
                if(game!=null) {
                    this.readCount.incrementAndGet();
                    return game;
                }
            }
        }
        return null;
    }

    @Override
    public synchronized void stop() {
        stopped.set(true);
        seenIdentities.clear();
        if(pendingGames!=null)
            pendingGames.clear();
    }

    @Override
    public int getReadGameCount() {
        return readCount.intValue();
    }

    @Override
    public int size() {
        // The size reported by the iterator, not the number of games returned.
        return resultIterator.getSize();
    }
}
