/*
 * Hosts the basic and extended game info fragments and returns the edited ValueInfo to the caller.
 * The fragments sit either in a tabbed ViewPager or, when the layout has no pager, in two fixed
 * containers. Without an incoming ValueInfo it runs in creating mode, which also tracks a target
 * location (basename) and a file name (dirOverride or a name derived from the info) that the
 * FileBrowser activity can change. The fragments share the gameinfo object through
 * GameinfoListener: they read it with getGameinfo and report edits with onInfoChanged, which
 * writes both fragments back into it. buildFileFromIntent turns such a result intent into a new
 * SGF file.
 */
package net.alromex.android.gameinfo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.ui.binding.GameinfoEditBinding;

import net.alromex.android.datastore.StorageLocationsViewModel;
import net.alromex.android.fileAccess.FileBrowser;
import net.alromex.android.util.FileUtil.AndroidFile;
import net.alromex.android.util.BaseActivity;
import net.alromex.android.util.BundleUtil;
import net.alromex.android.util.FragmentPagerBase;
import net.alromex.hactarLite.R;
import net.alromex.sgf.Game;
import net.alromex.sgf.GameEditor;
import net.alromex.sgf.SGFFile;
import net.alromex.sgf.board.BoardSetup;
import net.alromex.sgf.property.BoardObjectArray;
import net.alromex.sgf.property.ValueInfo;
import net.alromex.sgf.property.ValueSetup;

import extinfo.ExtInfoFragment;
import extinfo.GameinfoListener;

import app.sgf.SgfFiles;

public class GameinfoEditAct extends BaseActivity implements GameinfoListener {

	/**
	 * Set when no ValueInfo arrived; passed to the fragments, and it decides whether back returns
	 * a result and whether the file name widgets are shown.
	 */
	protected boolean creating = false;
    /**
     * False only when the launching intent's action is ACTION_VIEW; passed to both fragments as
     * their editable flag.
     */
    protected boolean editing = false;
	protected ValueInfo gameinfo;
	protected String location;

    ExtInfoFragment extFragment;
    BasicInfoFragment basicFragment;
    /**
     * File name chosen by the user; null means the name is derived from gameinfo each time it is
     * shown.
     */
    String dirOverride;
    /**
     * Target location given to and returned from FileBrowser; assigned only in creating mode.
     */
    AndroidFile basename;

    private StorageLocationsViewModel storageViewModel;
    private GameinfoEditBinding binding;
    private ActivityResultLauncher<Intent> fileLauncher;

	/**
	 * Pulls the current widget contents of both fragments into gameinfo, then refreshes the shown
	 * file name, which can be derived from the updated info.
	 */
	private void refreshFragments() {
        if (basicFragment != null) {
		    basicFragment.writeToInfo(gameinfo);
        }
        if (extFragment != null) {
		    extFragment.writeToInfo(gameinfo);
        }
        binding.infoeditCreateName.setText(getDirectoryText());
	}

	/**
	 * Both sizes default to 19. A present ValueInfo is written to the root node, and a handicap
	 * above 1 adds a setup property with handicap stones. commit runs in finally, so the editor is
	 * committed even if editing throws. Example: an intent built by returnResult with board size
	 * 13 and handicap 3 yields a 13×13 game whose root holds the info and a handicap setup.
	 */
	public static SGFFile buildFileFromIntent(Intent intent) {

        Bundle params = intent.getExtras();
        int szx = params.getInt("net.alromex.android.Gameinfo.boardsize.x", 19);
        int szy = params.getInt("net.alromex.android.Gameinfo.boardsize.y", 19);

        ValueInfo info = (ValueInfo) params.getSerializable("net.alromex.android.Gameinfo.value");

        SGFFile f = new SGFFile(new Game(szx, szy));
        if (info != null) {
            int handicap = info.getHandicap();
            Game g = f.getGame(0);
            GameEditor ed = g.getBackgroundEditor();
            try {
                ed.editProperty(g.getRootNode(), info);
                if (handicap > 1) {
                    ValueSetup setup = new ValueSetup();
                    BoardObjectArray<BoardSetup> c = Game.handicapStones(g, 13, handicap);
                    setup.setMove(c);
                    ed.editProperty(g.getRootNode(), setup);
                }
            } finally {
                ed.commit();
            }
        }
        return f;
    }

	/**
	 * Only sets the result and leaves finishing to the caller. Writing the fragments back first
	 * makes the returned ValueInfo include widget text not yet reported.
	 */
	private void returnResult() {

		refreshFragments();

		Intent resultIntent = new Intent();
		resultIntent.putExtra("net.alromex.android.Gameinfo.value", gameinfo);
		resultIntent.putExtra("net.alromex.android.Gameinfo.dir", binding.infoeditCreateName.getText().toString());
		resultIntent.putExtra("net.alromex.android.Gameinfo.basename", basename);
        // The board is square, and 19 is used when the basic fragment is absent.
        int sz = 19;
        if (basicFragment != null) {
            sz = basicFragment.getBoardSize();
        }
        resultIntent.putExtra("net.alromex.android.Gameinfo.boardsize.x", sz);
        resultIntent.putExtra("net.alromex.android.Gameinfo.boardsize.y", sz);
		setResult(Activity.RESULT_OK, resultIntent);
	}

    /**
     * Wired up only in creating mode, where fileLauncher is registered. The current basename is
     * the starting location and an existing override is passed as the default name.
     */
    private void openFileBrowser(View v){
        Intent intent = new Intent("net.alromex.android.fileAccess.FileBrowser.SAVEAS");
        intent.setClass(this, FileBrowser.class);
        intent.setData(basename.getUri());
        if (dirOverride != null) {
            intent.putExtra("net.alromex.android.fileAccess.FileBrowser.EXTRA_DEFAULT_NAME", dirOverride);
        }
        fileLauncher.launch(intent);
    }

    String getDirectoryText() {
        if (dirOverride != null) {
            return dirOverride;
        }
        return SgfFiles.defaultFileName(gameinfo, "");
    }

    void setBasename(AndroidFile file) {
        this.basename = file;
        binding.infoeditCreateDir.setText(SgfFiles.getUiName(this, file));
    }

    void setDirectory(String name) {
        // Blank or whitespace-only names clear the override, so the shown name falls back to the
        // one derived from gameinfo.
        if (name != null && name.trim().isEmpty()) name = null;
        dirOverride = name;
        binding.infoeditCreateName.setText(name != null ? name : SgfFiles.defaultFileName(gameinfo, ""));
    }

	public void infoOk(View v) {
		returnResult();
		finish();		
	}

	public void infoCancel(View v) {
		finish();		
	}

	/**
	 * When creating, back leaves without a result; otherwise edits are returned as with infoOk.
	 */
	@Override
	public void onBackPressed() {
		if (!creating) {
			returnResult();
		}
		super.onBackPressed();
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

        binding = GameinfoEditBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

		// Restored state takes precedence over the intent, which would otherwise recompute
		// creating and editing.
		if (savedInstanceState != null) {
			gameinfo = (ValueInfo) savedInstanceState.getSerializable("net.alromex.android.Gameinfo.value");
			creating = savedInstanceState.getBoolean("creating"); 
			// Defaults to true when the key is absent.
			editing = savedInstanceState.getBoolean("editing", true);
			location = savedInstanceState.getString("location");
			if (creating) {
                storageViewModel = StorageLocationsViewModel.getInstance();
                setBasename(BundleUtil.getParcelable(savedInstanceState, "net.alromex.android.Gameinfo.basename", AndroidFile.class));
                setDirectory(savedInstanceState.getString("net.alromex.android.Gameinfo.dir"));

                // Falls back to the storage default when no basename was saved.
                if (basename == null) {
                    setBasename(storageViewModel.getDefaultFile());
                }
			}
		} else {
			Intent intent = getIntent();
			Bundle b = intent.getExtras();
			if (b != null) {
				gameinfo = (ValueInfo) b.getSerializable("net.alromex.android.Gameinfo.value");
				location = b.getString("net.alromex.android.Gameinfo.location");
			}
			// No incoming ValueInfo means a new game is being created.
			creating = gameinfo == null;
			// A missing action also counts as editing.
			editing = intent.getAction() == null || !intent.getAction().equals(Intent.ACTION_VIEW);  
			if (creating) {
                storageViewModel = StorageLocationsViewModel.getInstance();
 			    setDirectory(intent.getStringExtra("net.alromex.android.Gameinfo.dir"));
               setBasename(storageViewModel.getDefaultFile());
			}
		}
		// Ensures the fragments and getGameinfo never see a null info.
		if (gameinfo == null) {
			gameinfo = new ValueInfo();
		}
		
		if (!creating) {
            binding.infoeditCreateLayout.setVisibility(View.GONE);
            binding.infoeditCreateNameLayout.setVisibility(View.GONE);
        } else {
            binding.infoeditCreateDir.setText(SgfFiles.getUiName(this, basename));
            binding.infoeditCreateChangeName.setOnClickListener(v -> openFileBrowser(v));

            // Registered only in creating mode and during onCreate, before the activity starts, as
            // registerForActivityResult requires.
            fileLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            Intent data = result.getData();
                            // A cancelled browse changes nothing. On success a returned URI
                            // replaces basename and a non-empty name replaces the file name.
                            if (result.getResultCode() != Activity.RESULT_OK) return;

                            Uri uri = data.getData();
                            String name = data.getStringExtra("name");
                            if (uri != null) {
                                setBasename(AndroidFile.fromUri(GameinfoEditAct.this, uri));
                            }
                            if (name != null && name.length() > 0) {
                                setDirectory(name);
                            }
                        }
                    });
        }

        // Drop fragments restored by the system; they are re-added below
        basicFragment = (BasicInfoFragment) getSupportFragmentManager().findFragmentByTag(pagerAdapter.getItemTag(0));
        extFragment = (ExtInfoFragment) getSupportFragmentManager().findFragmentByTag(pagerAdapter.getItemTag(1));
        if ( basicFragment != null || extFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            try {
                if (basicFragment != null) transaction.remove(basicFragment);
                if (extFragment != null) transaction.remove(extFragment);
            } finally {
                transaction.commit();
                // Runs the removal at once, so the adds below, which reuse the same instances and
                // tags, start on a clean manager.
                getSupportFragmentManager().executePendingTransactions();
            }
        }

        ViewPager pager = (ViewPager) findViewById(R.id.gameinfo_pager);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        try {
            // Instances found by tag are reused; new ones are created only when none was restored.
            if (basicFragment == null)     basicFragment = new BasicInfoFragment();
            if (extFragment == null)     extFragment = new ExtInfoFragment();
            // Without a pager both fragments go into their own containers; with a pager the
            // adapter supplies them instead.
            if (pager == null)     transaction.add(R.id.gameinfo_base_view,    basicFragment, pagerAdapter.getItemTag(0));
            if (pager == null)    transaction.add(R.id.gameinfo_ext_view,    extFragment, pagerAdapter.getItemTag(1));
        } finally {
            transaction.commit();
        }

        // Listener and flags are set before the fragments create their views, because onCreateView
        // reads creating and onViewStateRestored calls the listener.
        basicFragment.setListener(this);
        basicFragment.setEditable(editing);
        basicFragment.setCreating(creating);

        extFragment.setListener(this);
        extFragment.setEditable(editing);
        extFragment.setCreating(creating);

        if (pager != null) {
            pager.setAdapter(pagerAdapter);
            TabLayout tabs = (TabLayout) findViewById(R.id.toolbar_tabs);
            tabs.setupWithViewPager(pager);
        };
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("net.alromex.android.Gameinfo.value", gameinfo);
        outState.putBoolean("creating", creating);
        outState.putBoolean("editing", editing);
        outState.putString("location", location);
        // The shown name is saved, so after a restore setDirectory treats even a derived default
        // name as an override.
        outState.putString("net.alromex.android.Gameinfo.dir", binding.infoeditCreateName.getText().toString());
        outState.putParcelable("net.alromex.android.Gameinfo.basename", basename);
    }

    @Override
	public ValueInfo getGameinfo() {
		return gameinfo;
	}

	@Override
	public void onInfoChanged() {
		refreshFragments();
	}	

	@Override
	public String getLocation() {
		return location;
	}

    /**
     * onCreate uses these tags to find restored fragments. createFragment hands out the activity's
     * existing instances, so the listener and flags set in onCreate apply to the pages.
     */
    private FragmentPagerBase pagerAdapter = new FragmentPagerBase(getSupportFragmentManager()) {

        @Override
        public String getItemTag(int pos) {
            switch(pos) {
                case 0:
                    return "BaseTag";
                case 1:
                    return "ExtTag";
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment createFragment(int pos) {
            switch(pos) {
                case 0:
                    return basicFragment;
                case 1:
                    return extFragment;
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.gameinfo_basic_title);
                case 1:
                    return getString(R.string.gameinfo_ext_title);
                default:
                    return null;
            }
        }
    };
}
