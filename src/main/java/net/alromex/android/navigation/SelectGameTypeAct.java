/*
 * Hosts the collection list and decides from the layout whether it runs in one pane or two. In two
 * panes, collection taps and the recent-games button swap a GameLevelFrag or RecentGamesFrag into
 * the details container. In one pane they start SelectGameLevelAct or RecentGamesAct instead. On
 * each resume the continue button is disabled, then enabled by a background check for an
 * unfinished game.
 */
package net.alromex.android.navigation;

import android.app.ActivityOptions;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import access.AccessChecker;

import java.util.UUID;

import app.sgf.GameDatabase;
import net.alromex.android.AlroMex;
import net.alromex.android.board.EditorAct;
import net.alromex.android.datastore.GameCollection;
import net.alromex.android.fileAccess.FileActionListener;
import net.alromex.android.fileAccess.RecentGamesAct;
import net.alromex.android.fileAccess.lists.RecentGamesFrag;
import net.alromex.android.util.BackgroundTask;
import net.alromex.android.util.BaseActivity;
import net.alromex.android.util.FileUtil.AndroidFile;
import net.alromex.android.util.TaskRunner;
import net.alromex.hactarLite.R;
import net.alromex.sgf.SGFFile;

/**
 * An activity where the player selects a game to play,
 * in a one- or two-pane layout.
 */
public class SelectGameTypeAct extends BaseActivity implements
		GameTypeFrag.OnCollectionClickListener {

	private boolean twoPane = false;
	private GameTypeFrag typeFragment;
	private GameLevelFrag levelFragment;
    private RecentGamesFrag recentFragment;


	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();

		// Fragments are looked up again on resume because the fragment manager may have restored
		// them, leaving these fields unset.
		typeFragment = (GameTypeFrag) getSupportFragmentManager()
				.findFragmentById(R.id.game_type_fragment);
        if (typeFragment!=null)
            typeFragment.setListener(this);
        if (twoPane) {
			levelFragment = (GameLevelFrag) getSupportFragmentManager().findFragmentByTag(
					"levels");
			if (levelFragment!=null && levelFragment.isAdded())
				levelFragment.loadLevels();
            recentFragment = (RecentGamesFrag) getSupportFragmentManager().findFragmentByTag(
                    "recent");
            if (recentFragment!=null && recentFragment.isAdded()) {
                recentFragment.reloadList();
                attachRecentFileListener();
            }
		}
        final View continueButton = findViewById(R.id.select_game_continue);
		// Stays disabled until the background query returns; the result is ignored if the activity
		// is finishing.
		continueButton.setEnabled(false);
        TaskRunner.execute(
                new BackgroundTask<Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void param) {
                        if (GameDatabase.getInstance().findUnfinishedGameId() != null)
                	        return true;
                        return false;
                    }

                    @Override
                    protected void onPostExecute(Boolean isEnabled) {
                        if (!isFinishing())
                            continueButton.setEnabled(isEnabled);
                    }
                }
        );
	}
	
	/**
	 * Queries the database again on the calling thread and does nothing when no unfinished game is
	 * found.
	 */
	public void continueLast(View view) {
        UUID gameId = GameDatabase.getInstance().findUnfinishedGameId();
        if (gameId!=null)
		    GameCollection.startPlay(this, gameId);
	}

	@Override
	public void onCollectionClicked(GameCollection kyolevel, boolean move, View itemView) {

        // A null collection comes from the purchase row.
        if (kyolevel == null) {
	        purchaseLevels(null);
            return;
        }
        // Collections whose id is not lower case open only when their first level is unlocked;
        // otherwise the tap is ignored without feedback.
        if (!kyolevel.isLowerCaseId() && !AlroMex.isLevelUnlocked(this,
                kyolevel.getLevel(0)))
            return;
		if (twoPane) {
			showLevelsFragment();
			// The fragment may not have views yet; setCollectionId then only stores the id, and
			// the fragment loads it when its views are created.
			levelFragment.setCollectionId(kyolevel.getCollectionId());
		} else {
			// Only user taps pass move as true, so the automatic selection of the last collection
			// does not start a new activity in one pane.
			if (move) {
				Intent i = new Intent(this, SelectGameLevelAct.class);
				i.setAction("net.alromex.android.intent.LEVELS");
				i.putExtra("net.alromex.android.SelectGameLevel.Collection",
						kyolevel.getCollectionId());
				startActivity(i, 
						ActivityOptions.makeScaleUpAnimation(itemView, 0, 0, itemView.getWidth(), itemView.getHeight()).toBundle());
			}
		}
	}

	private void showLevelsFragment() {
		
		if (levelFragment==null) 
			levelFragment = new GameLevelFrag();
		if (!levelFragment
				.isAdded()) {
			FragmentTransaction ft = getSupportFragmentManager()
					.beginTransaction();
			// The "levels" tag is how onResumeFragments finds this fragment again.
			ft.replace(R.id.game_type_details,
					levelFragment, "levels");
			// fade transition
			ft.setTransition(4099);
			ft.commit();
		}
	}

    private void showRecentFragment() {

        if (recentFragment==null)
            recentFragment = new RecentGamesFrag();
        if (!recentFragment
                .isAdded()) {
            FragmentTransaction ft = getSupportFragmentManager()
                    .beginTransaction();
            // The "recent" tag is how onResumeFragments finds this fragment and attaches the
            // listener again.
            ft.replace(R.id.game_type_details,
                    recentFragment, "recent");
            // fade transition
            ft.setTransition(4099);
            ft.commit();
            attachRecentFileListener();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

        AlroMex.ignoreActivity(this);
		setContentView(R.layout.select_game_type_root);

		// Two-pane mode is chosen only by whether the loaded layout contains the details
		// container.
		twoPane = (findViewById(R.id.game_type_details) != null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		if (AccessChecker.getInstance(this).canPurchase()) {
			getMenuInflater().inflate(R.menu.gametype_options, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item != null) {
			int itemId = item.getItemId();
            if (itemId == R.id.menu_edit_purchased) {
				// Opens the store page for this app's own package name.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id="
								+ getPackageName())));
                return true;
            }
            if (itemId == R.id.menu_purchase) {
				purchaseLevels(null);
                return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

    public void showRecentGames(View view) {

        if (twoPane)
            showRecentFragment();
        else
            startActivity(new Intent(this, RecentGamesAct.class));
    }

    /**
     * Needs recentFragment to be set first; each call replaces the previous listener.
     */
    private void attachRecentFileListener() {
        // opens a recent game in the editor
        recentFragment.setListener(new FileActionListener() {
            @Override
            public void onFileOpen(AndroidFile file, boolean longClick) {
                Intent i = new Intent(SelectGameTypeAct.this, EditorAct.class);
                i.setAction(Intent.ACTION_VIEW);
                i.setDataAndType(file.getUri(), SGFFile.getMimetypeFromType(0));
                startActivity(i);
            }
            @Override
            public void onFileSelected(AndroidFile file) {}
            @Override
            public void onFileLongClick(AndroidFile file) {}
        });

    }

    public void purchaseLevels(View view) {

        AccessChecker.getInstance(this).startPurchase(this);
    }

    public void showRules(View view) {

        openRulesForCollection(levelFragment.getCollection());
    }
}
