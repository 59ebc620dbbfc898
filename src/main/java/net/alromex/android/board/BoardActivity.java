/*
 * Hosts a BoardFragment with no view and registers itself as that fragment's file-load listener.
 * The fragment is found by a fixed tag, or created and added under that tag, so one instance
 * serves the activity. getBoard hands out the fragment's cursor. Both load callbacks are empty
 * here.
 */
package net.alromex.android.board;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import app.diagram.BoardFragment;
import app.diagram.DiagramCursor;
import net.alromex.android.fileAccess.FileLoadInfo;
import net.alromex.android.util.BaseActivity;

public class BoardActivity extends BaseActivity implements BoardFragment.FileLoadListener {
    protected BoardFragment boardFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looking up by tag first reuses a fragment the fragment manager restored after
        // recreation, so a second copy is not added.
        boardFragment = (BoardFragment) getSupportFragmentManager().findFragmentByTag("net.alromex.android.board.CursorFragment");
        if (boardFragment == null) {
            boardFragment = new BoardFragment();
            FragmentTransaction m = getSupportFragmentManager().beginTransaction();
            m.add(boardFragment, "net.alromex.android.board.CursorFragment");
            m.commit();
        }
        // Runs on both paths, so a reused fragment also reports loads to this activity instance.
        boardFragment.setListener(this);
    }

    /**
     * Reads the cursor on each call, so callers see whatever cursor the fragment holds at that
     * moment.
     */
    public DiagramCursor getBoard() {
        return boardFragment.getCursor();
    }

    @Override
    public void onLoadError(FileLoadInfo loadInfo, Exception exception) {
    }

    @Override
    public void onLoaded(FileLoadInfo loadInfo) {
    }
}
