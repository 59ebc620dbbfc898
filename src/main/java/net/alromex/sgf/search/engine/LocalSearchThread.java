/*
 * A worker that keeps pulling packed games from a shared game source, runs the search task on each
 * one, and adds every game with at least one match to the shared search result. It ends when the
 * source returns null. Every checkGameMod games it polls the cancel status, stops the source if
 * the search was cancelled, and reports progress.
 */
package net.alromex.sgf.search.engine;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import net.alromex.sgf.SGFUtil;
import net.alromex.sgf.util.CancelStatus;
import net.alromex.sgf.util.GameIdentity;

/**
 * Single search thread implementation.
 */
public class LocalSearchThread<R extends GameIdentity> implements Callable<Object> {

    private final SearchGameSource<R> gameSource;
    private final CancelStatus cancelStatus;
    private final SearchTask searchTask;
    private final SearchResult searchResult;

    protected int checkGameMod = 100;

    public LocalSearchThread(CancelStatus cancelStatus, SearchGameSource<R> gameSource, SearchTask searchTask, SearchResult searchResult) {
        this.gameSource = gameSource;
        this.cancelStatus = cancelStatus;
        this.searchTask = searchTask;
        this.searchResult = searchResult;
    }

    @Override
    public Object call() {

        try {
            for (int checkGame = 1; ; ++checkGame) {
                // Cancellation and progress are checked only on every checkGameMod-th game, for
                // example games 100, 200 and so on with the default value.
                if ((checkGame % checkGameMod) == 0  && cancelStatus != null) {
                    if (cancelStatus.isCancelled()) {
                        gameSource.stop();
                    }
                    cancelStatus.checkCancel();
                    // Progress is on a 0 to 999 scale: 250 games read out of 1000 gives
                    // 250*999/1000 = 249. A source of size 0 reports 0, which avoids a division by
                    // zero.
                    cancelStatus.setProgress(gameSource.size() > 0 ? gameSource.getReadGameCount()* 999 / gameSource.size() : 0);
                }
                try {
                    PackedGame<R> packedGame = gameSource.getNextGame();
                    if (packedGame == null) {
                        break;
                    }
                    ArrayList<SearchAlgoMatchInfo> matchInfo = searchTask.searchGame(packedGame);
                    if (matchInfo != null && !matchInfo.isEmpty()) {
                        searchResult.addGame(searchTask, packedGame.getGameData(), packedGame.getInfo(), matchInfo);
                    }
                } catch (RuntimeException | AssertionError e) {
                    // A failure in one game is logged and the loop moves on to the next game, so
                    // the worker keeps running.
                    SGFUtil.logInternal("Search processing", e);
                }
            }
        } catch (ThreadDeath e) {
            // A ThreadDeath that escapes the loop ends this worker with a log entry instead of
            // being passed on.
            SGFUtil.logInternal("Search cancelled");
        }
        return null;
    }

    public int getCheckGameMod() {
        return checkGameMod;
    }

    public void setCheckGameMod(int checkGameMod) {
        this.checkGameMod = checkGameMod;
    }
}
