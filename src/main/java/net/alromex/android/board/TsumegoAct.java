/*
 * Runs tsumego solving over a problem collection. On creation it takes a collection URI from saved
 * state, the launching intent or the last stored collection, selects the current problem and asks
 * the board fragment to open it. When a file loads, the collection settings or the default tsumego
 * setup are applied and the game goes to the tsumego fragment. Solve callbacks mark problems
 * solved and refresh a title with index, size and percent solved. The last collection URI is kept
 * in the "tsumego_state" preferences, and the problem name and collection URI survive recreation
 * through the instance state bundle.
 */
package net.alromex.android.board;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import app.diagram.DiagramCursor;
import app.problems.CursorHolder;
import app.problems.TsumegoCollection;

import java.io.IOException;
import java.util.List;

import net.alromex.android.AlroMex;
import net.alromex.android.TsumegoAppWidget;
import net.alromex.android.fileAccess.FileLoadInfo;
import net.alromex.android.fileAccess.TsumegoListAct;
import net.alromex.android.help.FeedbackAct;
import net.alromex.android.navigation.SelectTsumegoCategoryAct;
import net.alromex.android.util.ConfirmDialog;
import net.alromex.hactarLite.R;
import net.alromex.sgf.Game;
import net.alromex.sgf.GameEditor;
import net.alromex.sgf.Node;
import net.alromex.sgf.SGFFile;
import net.alromex.sgf.Variation;
import net.alromex.sgf.property.ValueFigure;
import net.alromex.sgf.property.ValueMove;
import net.alromex.sgf.property.ValueSetup;
import net.alromex.sgf.view.GameCursor;
import net.alromex.tsumego.TsumegoLogic;

/**
 * Activity for solving tsumego problems (lives, death and tesuji).
 * 
 * It keeps track of problem history
 * 
 */
public class TsumegoAct extends BoardActivity implements
		TsumegoFrag.SolveListener {

	protected TsumegoFrag tsumegoFragment;
	/**
	 * Name of the current problem in the collection; null when none is selected or a standalone
	 * SGF is open.
	 */
	protected String sgfName;
	protected Uri collectionUri;
	protected TsumegoCollection collection;
	/**
	 * Set after recreation or after a file loads; onStart then hands the board's loaded game back
	 * to the tsumego fragment.
	 */
	protected boolean restored = false;

	/**
	 * Builds a compact SGF of the current line. It makes a new game of the same size whose root
	 * node shows the board's fixed area as the visible figure, then appends one node for each node
	 * of the sequence that has setup or a move, using cloned values.
	 */
	private String exportSgf() {
		BoardView2 board = tsumegoFragment.getBoard();
		GameCursor cur = tsumegoFragment.getCursor();

		Node curNode;
        curNode = cur.getCurrentNode();

		Game game = cur.getGame();
        List<Node> sequence = Game.getLinearSequence(curNode, curNode);

		Game exported = new Game(game.getXSize(), game.getYSize());
		Variation var;
		GameEditor ed = exported.getBackgroundEditor();
		try {
			var = exported.getRoot();
			ValueFigure vf = new ValueFigure(true);
			vf.setVisibleArea(board.getFixedArea());
			ed.editPropertyChange(var.getNodeAt(0), vf);
			for (Node node : sequence) {
				ValueSetup setup = node.getValueSetup();
				ValueMove move = node.getValueMove();
				// Nodes with neither setup nor a move add nothing to the position and are skipped.
				if ((setup == null) && (move == null)) {
					continue;
				}
				Node newNode;
				newNode = new Node();
				// Each new node is appended after the root variation's last node, which keeps the
				// export a single line.
				ed.editAddNode(var.getLastNode(), newNode);
				if (setup != null) {
					ValueSetup nSetup = (ValueSetup) setup.clone();
					ed.editPropertyChange(newNode, nSetup);
				}
				if (move != null) {
					ValueMove nMove = (ValueMove) move.clone();
					ed.editPropertyChange(newNode, nMove);
				}

			}
		} finally {
			// Commit runs in finally, so the edits made so far are committed even when one of them
			// throws.
			ed.commit();
		}
		// Every space and newline is removed, giving a single-line SGF string.
		return exported.getSGF().replace(" ", "").replace("\n", "");
	}

	/**
	 * Last opened collection
	 * 
	 * @param context
	 *            Context to access preferences
	 * @return last open collectin
	 */
	public static Uri readLastCollectionUri(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				"tsumego_state", 0);
		String uri = pref.getString("lastCollectionUri", null);
		if (uri == null) {
			return null;
		}
		return Uri.parse(uri);
	}

	/**
	 * Wraps the game in a fresh cursor holder, passes on the collection's category level when a
	 * collection is open, and then refreshes the stat title.
	 */
	private void openGame(Game game, boolean shared) {
		CursorHolder holder;
		holder = new CursorHolder(game, null);
		if (collection != null) {
			holder.setCategoryLevel(collection.getCategoryLevel());
		}
		tsumegoFragment.loadTsumego(holder, shared);
		updateStatTitle();
	}

	/**
	 * Writes only when the URI differs from the stored one, and returns whether it wrote.
	 */
	private boolean saveLastCollectionUri(Uri uri) {
		SharedPreferences pref = getSharedPreferences(
				"tsumego_state", 0);
		String oldUri = pref.getString("lastCollectionUri", null);
		String newUri = uri.toString();
		if ((oldUri != null) && oldUri.equals(newUri)) {
			return false;
		}
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("lastCollectionUri", newUri);
		editor.commit();
		return true;
	}

	/**
	 * Reads the collection's current problem name and drops the board's SGF file. It also records
	 * this collection as the last opened one and updates all widgets.
	 */
	private void refreshCollection() {
		if (collection == null) {
			return;
		}
		sgfName = collection.getCurrent(this);
		boardFragment.setSgfFile(null);

		if (collectionUri != null) {
			saveLastCollectionUri(collectionUri);
			TsumegoAppWidget.updateAllWidgets(getApplicationContext());
		}
	}

	private void updateStatTitle() {
		if (collection == null) {
			return;
		}
		// Float division: 3 solved of 12 gives 25.0, and a size of zero yields NaN instead of
		// throwing.
		float p = (100.f * collection.countSolved()) / collection.size();
		setTitle(getString(R.string.tsumego_name_stat, boardFragment.getDefaultFileName(),
				collection.getIndex(this), collection.size(), p));
	}

	public void advanceIfSolved() {
		if (collection == null) {
			return;
		}
		// Whether a next problem exists is decided by selectNextProblem; nothing happens when it
		// returns false.
		if (collection.selectNextProblem(this)) {
			openCurrentProblem();
		}
	}

	/**
	 * Open previous tsumego problem from the tsumego collection
	 */
	public void goToPrevious() {
		if (collection == null) {
			return;
		}
		if (collection.selectPreviousProblem()) {
			openCurrentProblem();
		}
	}

	/**
	 * Opens the current problem of the collection
	 */
	public void openCurrentProblem() {
		refreshCollection();
		if (sgfName != null) {
			tsumegoFragment.showStartDialog();
			// loadSgfIntoGame returns early while the board still holds a game, so the new problem
			// loads only when the board has no current game.
			loadSgfIntoGame();
		}
	}

	/**
	 * Loads the current problem's SGF unless a game is already loaded
	 */
	public void loadSgfIntoGame() {
		Game game = boardFragment.getCurrentGame();
		if (game != null) {
			return;
		}
		if (sgfName == null) {
			return;
		}
		// Opens the problem's URI at its index within the collection.
		boardFragment.openUriAtNode(this, collection.getUri(sgfName), collection.indexOf(sgfName), true, false);
	}

	public void showProblemInfo() {
		if (collection == null) {
			return;
		}
		String[] lines = new String[4];
		String name = collection.getCurrent(this);
		int total = collection.size();
		int count_visited = collection.countVisited();
		int count_solved = collection.countSolved();

		// Guards the integer percentages below, so an empty collection shows a total of 1. For
		// example, 5 visited of 8 gives "5(62%)".
		if (total == 0) {
			total = 1;
		}

		lines[0] = name;
		lines[1] = Integer.toString(total);
		lines[2] = count_visited + "(" + ((count_visited * 100) / total) + "%)";
		lines[3] = count_solved + "(" + ((count_solved * 100) / total) + "%)";
		tsumegoFragment.showStatsDialog(lines);
	}

    /**
     * Positive-button handler of the reset confirmation dialog. A failed reset is only logged, and
     * the title is refreshed either way.
     */
    public void dialogResetStat(ConfirmDialog dialog) {
		if (collection == null) {
			return;
		}
		try {
			collection.reset();
		} catch (IOException e) {
			Log.w("AlroMex", "Error resetting statistis", e);
		}
		updateStatTitle();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.tsumego_board_root);
		tsumegoFragment = (TsumegoFrag) getSupportFragmentManager()
				.findFragmentById(R.id.tsumego_board_fragment);
		// On restore, the saved problem name and collection URI are used and the intent is
		// ignored.
		if (savedInstanceState != null) {
			restored = true;
			sgfName = savedInstanceState
					.getString("net.alromex.a.b.tsumego.sgf.name");
			String colUri = savedInstanceState
					.getString("net.alromex.a.b.tsumego.collection.uri");
			if (colUri != null) {
				collectionUri = Uri.parse(colUri);
			}
		} else {
			Uri problemUri;
			Intent intent = getIntent();
			if (intent != null) {
				String action = intent.getAction();
				// OPEN_LAST reopens the last stored collection. When none is stored, the category
				// picker starts and this activity finishes.
				if ("net.alromex.android.tsumego.OPEN_LAST".equals(action)) {
					problemUri = getLastCollectionUri();
					if (problemUri == null) {
						Intent selectA = new Intent(this,
								SelectTsumegoCategoryAct.class);
						selectA.setAction("SELECT_IMMEDIATE");
						startActivity(selectA);
						finish();
						return;
					}
				} else {
					problemUri = intent.getData();
				}
				// OPEN_SGF loads the intent's file without a collection, so onLoaded applies the
				// default tsumego setup.
				if ("net.alromex.android.tsumego.OPEN_SGF".equals(action)) {
					boardFragment
							.loadFromIntent(this, intent, true, false);
					return;
				}
				if (problemUri != null) {
					collectionUri = problemUri;
					// Clearing the name makes the collection pick its current problem below.
					sgfName = null;
				}
			}
		}
		if (collectionUri != null) {
			try {
				if (collectionUri != null) {
					collection = TsumegoCollection.get(this, collectionUri);
				}
				if (collection != null) {
					// A fresh start has no problem name, so the collection's current problem is
					// read; a restored name is kept.
					if (sgfName == null) {
						refreshCollection();
					}
					if (sgfName != null) {
						openCurrentProblem();
						return;
					}

				} else {
					Log.w("AlroMex", "Collection " + collectionUri
							+ " not found");
				}
			} catch (IOException e) {
				AlroMex.logWarningWithMessage(e, "Error loading collection");
			}
		}
		// Reached when there is no collection URI, the collection cannot be loaded or found, or it
		// has no current problem.
		Toast.makeText(this, R.string.tsumego_not_found, Toast.LENGTH_LONG)
				.show();
	}

	@Override
	protected void onSaveInstanceState(Bundle b) {
		// Stored even when null, so the restored name is null as well.
		b.putString("net.alromex.a.b.tsumego.sgf.name", sgfName);
		if (collectionUri != null) {
			b.putString("net.alromex.a.b.tsumego.collection.uri",
					collectionUri.toString());
		}
		super.onSaveInstanceState(b);
	}

	@Override
	protected void onStart() {
		// Registered before super.onStart and removed in onStop, so solve callbacks reach the
		// activity only while it is started.
		tsumegoFragment.setSolveListener(this);
		super.onStart();
		if (restored) {
			SGFFile sgfFile = boardFragment.getSgfFile();
			// Reuses the file the board already holds after recreation and hands its first game to
			// the tsumego fragment without reloading.
			if (sgfFile != null) {
				Game sgfGame = sgfFile.getGame(0);
				if (sgfGame != null) {
					openGame(sgfGame, false);
				}
			}
		}
	}

	@Override
	protected void onStop() {
		tsumegoFragment.setSolveListener(null);
		super.onStop();
	}

	@Override
	public void onLoaded(FileLoadInfo fl) {
		Game game = boardFragment.getCurrentGame();
		// A collection applies its own settings to the loaded game; a standalone file gets the
		// default tsumego setup.
		if (collection != null) {
			collection.applyToGame(game);
		} else {
			TsumegoLogic.setupGame(game, true, true, false);
		}
		super.onLoaded(fl);
		DiagramCursor board = getBoard();
		board.setGame(game);
		// Marks the game as present so a later onStart reopens it in the fragment.
		restored = true;
		openGame(game, true);
		dismissWaitDialog();
	}

	@Override
	public void onSolved() {
		if (collection == null) {
			return;
		}
		// Progress is recorded only for a collection problem with a known name.
		if (sgfName == null) {
			return;
		}
		collection.markSolved(this, sgfName, false);
		updateStatTitle();
	}

	@Override
	protected boolean handleMenuItem(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.tsumego_menu_previous:
			goToPrevious();
			return true;
		case R.id.tsumego_menu_show_info:
			showProblemInfo();
			return true;
		case R.id.tsumego_menu_feedback: {
			String fileName = boardFragment.getDefaultFileName();
			// The feedback screen receives the current line as exported SGF together with the file
			// name.
			String sgf = exportSgf();

			Intent feedback = new Intent(this, FeedbackAct.class);
			feedback.putExtra(Intent.EXTRA_TEXT, "Feedback on problem "
					+ fileName + "\n");
			feedback.putExtra(FeedbackAct.SGF_TEXT_EXTRA, sgf);
			startActivity(feedback);
			return true;
		}
		case R.id.tsumego_menu_reset_stat: {
			ConfirmDialog.DialogBuilder builder = new ConfirmDialog.DialogBuilder();
			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle(R.string.tsumego_stat_reset_title);
			builder.setMessage(R.string.tsumego_stat_reset_message);
			// The positive button refers to dialogResetStat by name, so that method's name and
			// signature must stay as they are.
			builder.setPositiveButton(R.string.dialog_ok,
					"dialogResetStat");
			builder.setNegativeButton(R.string.dialog_cancel, null);
			builder.build().show(getSupportFragmentManager(), "dialog");
			return true;
		}
		case R.id.tsumego_menu_show_list: {
			Intent selectA = new Intent(this, TsumegoListAct.class);
			// Without a collection URI, the list opens with no action or data; this activity
			// finishes in both cases.
			if (collectionUri != null) {
				selectA.setAction("net.alromex.android.tsumego.OPEN_URI");
				selectA.setData(collectionUri);
			}
			startActivity(selectA);
			finish();
			return true;
		}
		}
		return super.handleMenuItem(item);
	}

	private Uri getLastCollectionUri() {
		return readLastCollectionUri(this);
	}

	/**
	 * A refutation needs no action here.
	 */
	@Override
	public void onRefuted() {
	}

	/**
	 * On-click handler for previous problem button in tsumego collection bar
	 * 
	 * @param view
	 *            Button to click on
	 */
	public void previousProblem(View view) {
		goToPrevious();
	}

	/**
	 * On-click handler for next problem button on collection bar
	 * 
	 * @param view
	 *            Button to click on
	 */
	public void nextProblem(View view) {
		// Goes through advanceIfSolved, so the collection decides whether a next problem opens.
		advanceIfSolved();
	}

	@Override
	public void openHelp() {
		openHelpTopic("help_tsumego");
	}
}
