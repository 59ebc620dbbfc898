/*
 * Hosts the board editor. On first creation it loads the file named by the launching intent into
 * the board fragment, read-only unless the action is ACTION_EDIT, and links the editor fragment to
 * the board fragment. Load results are forwarded to the editor fragment and refresh the window
 * title. A back press first tries to stop editor autoplay, and pausing saves the game when it has
 * unsaved changes.
 */
package net.alromex.android.board;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import net.alromex.android.fileAccess.FileLoadInfo;
import net.alromex.hactarLite.R;

/**
 * 
 * Activity to view/edit SGF file.
 * 
 */
public class EditorAct extends BoardActivity {
    protected EditorFrag editorFragment;

    /**
     * Falls back to the editor name string when the board has no default file name, whether null
     * or empty.
     */
    private void updateTitle() {
        String title = boardFragment.getDefaultFileName();
        if (title == null || title.length() <= 0) {
            title = getString(R.string.editor_name);
        }
        setTitle(title);
    }

    @Override
    protected boolean handleBackPress() {
        // A back press that stops a running autoplay is consumed here, so the activity stays open;
        // otherwise the base handling applies.
        if (editorFragment != null) {
            if (editorFragment.stopAutoplay()) {
                return true;
            }
        }
        return super.handleBackPress();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back key events go through handleBackPress before the default dispatch, so autoplay can
        // be stopped first.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && handleBackPress()) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onLoadError(FileLoadInfo fileInfo, Exception error) {
        editorFragment.onFileError(fileInfo, error);
        updateTitle();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_board_root);
        editorFragment = (EditorFrag) getSupportFragmentManager().findFragmentById(R.id.edit_board_fragment);
        // The intent is read only on a fresh start, not when saved state is being restored.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null) {
                String action = intent.getAction();
                // Any action other than ACTION_EDIT, including no action, opens the file
                // read-only.
                boolean readOnly = action == null || !action.equals(Intent.ACTION_EDIT);
                System.err.println("readonly " + readOnly);
                // Cleared before loading so the new file starts unmodified and onPause does not
                // save it without an edit.
                boardFragment.getFileState().setModified(false);
                boardFragment.loadFromIntent(this, intent, true, readOnly);
            }
        }
        // Runs on every creation, including after restore, so the editor fragment always gets the
        // board fragment.
        editorFragment.setBoardFragment(boardFragment);
    }

    @Override
    public void onPause() {
        if (boardFragment.getFileState().isModified()) {
            boardFragment.saveGame(this);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateTitle();
    }

    @Override
    public void onLoaded(FileLoadInfo fl) {
        super.onLoaded(fl);
        editorFragment.onGameLoaded(fl);
        updateTitle();
    }

	@Override
	public void openHelp() {
		// Runs the same back handling as a back press, which stops autoplay if it is active,
		// before the editor help opens.
		handleBackPress();
		openHelpTopic("help_editor");
	}

}
