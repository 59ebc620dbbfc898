package app.session;

/**
 * Invoked when a new game is loaded and when the game state changes.
 */

public interface GameListener {
    /**
     * Called after the session's level is replaced.
     */
    void onGameLoaded();

    /**
     * Not called for an unchanged state.
     */
    void onStateChanged(int newState);
}
