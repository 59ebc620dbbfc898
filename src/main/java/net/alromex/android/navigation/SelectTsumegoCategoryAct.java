/*
 * Lets the user pick a tsumego collection from the embedded category list fragment and opens it in
 * the problem board. The activity makes itself the fragment's selection listener each time it
 * starts. A selection launches TsumegoAct with the collection URI, and this screen closes
 * afterwards when its action was SELECT_IMMEDIATE. Two buttons either ask the fragment to add a
 * custom folder or open the download screen, whose returned URI is passed back to the fragment to
 * be highlighted.
 */
package net.alromex.android.navigation;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.ui.binding.SelectTsumegoCollectionBinding;

import net.alromex.android.AlroMex;
import net.alromex.android.board.TsumegoAct;
import net.alromex.android.tsumego.DownloadTsumegoCollectionAct;
import net.alromex.android.util.BaseActivity;
import net.alromex.hactarLite.R;

public class SelectTsumegoCategoryAct extends BaseActivity implements TsumegoCategoryListFrag.CategorySelectListener {
    /**
     * Intent action that decides whether this screen closes after a selection; kept across
     * recreation through the saved state bundle.
     */
    private String action;
    private SelectTsumegoCollectionBinding binding;
    private GameLevelFrag levelFragment;
    private TsumegoCategoryListFrag categoryFragment;
    private boolean levelsPending = false;

    /**
     * Registered as a field initializer so registration happens before the activity is created, as
     * the result API requires. The callback uses categoryFragment, which is only looked up in
     * onStart.
     */
    ActivityResultLauncher<Intent> importLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // The download screen may return no intent or an intent without data, so both
                    // are checked before highlighting.
                    Intent data = result != null ? result.getData() : null;
                    Uri uri = data != null ? data.getData() : null;
                    if (uri != null) {
                        categoryFragment.highlightUri(uri);
                    }
                }
            });

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.tsumego_add_custom_button:
                    addTsumegoFolder(null);
                    break;

                case R.id.tsumego_get_more_button:
                    importLauncher.launch(new Intent(SelectTsumegoCategoryAct.this,
                            DownloadTsumegoCollectionAct.class));
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle state)  {
        super.onCreate(state);
        try {
            AlroMex.initActivity(this);
            binding = SelectTsumegoCollectionBinding.inflate(getLayoutInflater());
            setContentView(binding.getRoot());
            levelsPending = false;

            // The saved action is read first, but the intent's action replaces it whenever
            // getIntent returns an intent, even if that action is null.
            if (state != null) {
                action = state.getString("action");
            }
            Intent intent = getIntent();
            if (intent != null) {
                action = intent.getAction();
            }

            binding.addCustomButton.setOnClickListener(clickListener);
            binding.getMoreButton.setOnClickListener(clickListener);

        }
        catch (RuntimeException e) {
            Log.w("AlroMex", "SelectGameType.onCreate", e);
            throw e;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        b.putString("action", action);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The fragment is looked up and bound again on every start, since it may have been
        // recreated along with the activity; a null lookup leaves no listener set.
        categoryFragment
                = (TsumegoCategoryListFrag) getSupportFragmentManager().findFragmentById(R.id.tsumego_category_fragment);
        if (categoryFragment != null) {
            categoryFragment.setSelectListener(this);
        }

        if (levelsPending) {
            levelFragment = (GameLevelFrag) getSupportFragmentManager().findFragmentByTag("collections");
            if (levelFragment != null) {
                if (levelFragment.isAdded()) {
                    levelFragment.loadLevels();
                }
            }
        }
    }

    public void addTsumegoFolder(View v) {
        // Delegates to the fragment, which starts the folder browser and handles its result; the
        // add button calls this with a null view.
        categoryFragment.startAddFolder();
    }

    @Override
    public void onTsumegoUriSelected(Uri uri) {
        Intent open = new Intent(this, TsumegoAct.class);
        open.setAction("net.alromex.android.tsumego.OPEN_URI");
        open.setData(uri);
        startActivity(open);
        // With SELECT_IMMEDIATE the activity finishes right after starting the board, so going
        // back from the board skips this list.
        if (action != null) {
            if (action.equals("SELECT_IMMEDIATE")) {
                finish();
            }
        }
    }
}
