/*
 * Hosts the level grid by itself when the collection list and its levels are not shown side by
 * side. The collection id comes from saved state or from the starting intent's extra. It is pushed
 * into the fragment on every onResumeFragments call, and the rules button opens the collection the
 * fragment has loaded.
 */
package net.alromex.android.navigation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.alromex.android.AlroMex;
import net.alromex.android.util.BaseActivity;
import net.alromex.hactarLite.R;

public class SelectGameLevelAct extends BaseActivity {

    /**
     * SelectGameTypeAct writes the same key string when it starts this activity.
     */
    private static final String KEY_COLLECTION = "net.alromex.android.SelectGameLevel.Collection";

    protected String collectionId = "";
    protected GameLevelFrag levelFragment;

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // Runs on every resume; the fragment stores the id and reloads once its views exist.
        levelFragment.setCollectionId(collectionId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        AlroMex.ignoreActivity(this);
        setContentView(R.layout.select_game_level_root);

        if (savedInstanceState!=null) {
            collectionId = savedInstanceState.getString(
                                             KEY_COLLECTION);
        }
        else {
            Intent intent = getIntent();
            if (intent != null)
                collectionId = intent.getExtras().getString(
                        KEY_COLLECTION);
        }

        levelFragment = (GameLevelFrag) getSupportFragmentManager().findFragmentById(R.id.game_level_fragment);

        // close when this layout hides the level frame
        if (findViewById(R.id.game_level_frame).getVisibility() == View.GONE)
            finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outstate) {

        outstate.putString(KEY_COLLECTION, collectionId);
        super.onSaveInstanceState(outstate);
    }

    public void showRules(View view) {
        // Uses the collection the fragment has loaded, so it depends on the collection loader
        // having returned a row.
        openRulesForCollection(levelFragment.getCollection());
    }
}
