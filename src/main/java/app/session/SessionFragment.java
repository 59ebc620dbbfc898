/*
 * Keeps one GameSession across configuration changes and relays its load and state events to a UI
 * listener. The session's GUID is saved in the instance state, and onCreate restores the session
 * from it only when the fragment holds none. onPause saves the game to the database, and onDestroy
 * detaches the session.
 */
package app.session;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.UUID;

import app.sgf.GameDatabase;

public class SessionFragment extends Fragment implements GameListener {

    private GameListener listener;
    private GameSession session;

    public SessionFragment() {
        // Retained, so the session field survives a configuration change and onCreate skips the
        // restore.
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
            return;
        String guid = savedInstanceState.getString("guid");
        if (guid != null && session == null)
            restoreSession(UUID.fromString(guid));
    }

    @Override
    public void onDestroy() {
        listener = null;
        if (session != null) {
            // Detaches first; setSession(null) then also clears the session's listener.
            session.detachListener();
            setSession(null);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (session != null) {
            // Only sessions with a GUID are saved; others are not persisted.
            UUID guid = session.getGuid();
            if (guid != null)
                GameDatabase.getInstance().saveGame(guid, session.getGame());
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (session != null) {
            UUID guid = session.getGuid();
            if (guid != null)
                outState.putString("guid", guid.toString());
        }
    }

    @Override
    public void onGameLoaded() {
        // With no listener attached, events are dropped.
        if (listener != null)
            listener.onGameLoaded();
    }

    @Override
    public void onStateChanged(int newState) {
        if (listener != null)
            listener.onStateChanged(newState);
    }

    /**
     * Unhooks the old session before attaching this fragment, so a replaced session no longer
     * calls back here.
     */
    public void setSession(GameSession session) {
        if (this.session != null)
            this.session.setListener(null);
        this.session = session;
        if (this.session != null)
            this.session.setListener(this);
    }

    public void startSession(net.alromex.engine.levels.GameSession level) {
        setSession(GameSession.createSession(level));
    }

    public GameSession getSession() {
        return session;
    }

    public void restoreSession(UUID gameId) {
        setSession(GameSession.openGame(gameId));
    }

    public void setListener(GameListener listener) {
        this.listener = listener;
    }

}
