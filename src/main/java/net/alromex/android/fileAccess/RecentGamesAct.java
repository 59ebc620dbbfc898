/*
 * Activity that hosts the recent-games list fragment and acts as its file listener. Opening an
 * entry starts the editor with a view intent carrying the entry's URI and the SGF MIME type.
 * Selection and long presses are ignored. The listener is registered in onCreate, after the layout
 * holding the fragment is set.
 */
package net.alromex.android.fileAccess;

import android.content.Intent;
import android.os.Bundle;

import net.alromex.android.board.EditorAct;
import net.alromex.android.fileAccess.lists.RecentGamesFrag;
import net.alromex.android.util.BaseActivity;
import net.alromex.android.util.FileUtil.AndroidFile;
import net.alromex.hactarLite.R;

public class RecentGamesAct extends BaseActivity implements FileActionListener {

    private RecentGamesFrag gamesFragment;

    @Override
    public void onFileOpen(AndroidFile file, boolean writeWanted) {
        Intent intent = new Intent(this, EditorAct.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(file.getUri(), "application/x-go-sgf");
        startActivity(intent);
    }

    @Override
    public void onFileSelected(AndroidFile file) {
    }

    @Override
    public void onFileLongClick(AndroidFile file) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recent_games_root);
        // Must follow setContentView, which creates the layout the fragment is looked up in.
        gamesFragment = (RecentGamesFrag) getSupportFragmentManager().findFragmentById(R.id.recent_games_fragment);
        gamesFragment.setListener(this);
    }
}
