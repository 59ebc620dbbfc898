/*
 * Presents the games of an SGF file one at a time as a comment flow, with previous and next
 * buttons, a toolbar spinner and an optional comment list for moving between games. The inherited
 * board fragment holds the file and the current game. selectGame checks the index, tells that
 * fragment to switch, updates the navigation controls and calls refreshGameView. That method puts
 * in a new CommentFlowFragment and hands it the board fragment's cursor and current node.
 * refreshGameList rebuilds the titles and selects the current game again; it runs on resume once a
 * game exists and each time a file finishes loading.
 */
package net.alromex.android.sgfflow;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Properties;

import net.alromex.android.AlroMex;
import net.alromex.android.board.BoardActivity;
import net.alromex.android.fileAccess.FileLoadInfo;
import net.alromex.android.net.EventManagement;
import net.alromex.hactarLite.R;
import net.alromex.protocols.json.StatisticsData;
import net.alromex.sgf.Game;
import net.alromex.sgf.SGFFile;
import net.alromex.sgf.editing.BulkEditSelectionState;
import net.alromex.sgf.editing.ImportLocalization;
import net.alromex.sgf.editing.printPrep.PrintPreparation;
import net.alromex.sgf.property.ValueTextBase;
import net.alromex.sgf.view.DiagramCounters;

import app.ui.binding.CommentFlowRootBinding;
import app.diagram.DiagramCursor;
import ui.PrintSettings;

public class FlowAct extends BoardActivity implements CommentedContentListFrag.OnCommentClickListener {

    CommentFlowRootBinding binding;
    /**
     * Titles from the last refreshGameList; the comment list and the spinner are filled from them.
     */
    protected String[] gameTitles;
    protected CommentedContentListFrag commentListFrag;
    /**
     * Index of the game whose flow fragment was last added.
     */
    int currentIndex = 0;

    private CommentFlowFragment addCommentFlowFragment(int index) {
        // Replaces any earlier flow fragment in the layout; commitAllowingStateLoss lets this run
        // even after state is saved, but then the change can be lost on restore.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        CommentFlowFragment fragment = new CommentFlowFragment();
        transaction.replace(R.id.comment_flow_fragment_layout, fragment);
        transaction.commitAllowingStateLoss();
        currentIndex = index;
        return fragment;
    }

    protected void prepareGame(Game game) {
        // games with fewer than two diagram nodes get the print preparation applied
        if (game.getDiagramNodes().size() < 2) {
            PrintSettings settings = new PrintSettings();
            PrintPreparation pp = new PrintPreparation(settings);
            pp.doBatchEdit(game, new DiagramCounters());
        }
    }

    /**
     * Uses GN, the SGF game name, from the first game-info node, trimmed; a missing or blank name
     * becomes 'Game N' counting from 1, so an untitled third game is 'Game 3'.
     */
    protected String[] getGameTitles() {
        SGFFile file = boardFragment.getSgfFile();
        int n = file.getGameCount();
        String[] result = new String[n];
        for (int gameIndex = 0; gameIndex < n; gameIndex++) {
            String title;
            Game game;
            game = file.getGame(gameIndex);
            ValueTextBase firstGameinfo;
            firstGameinfo = game.getFirstGameinfo();
            title = null;
            if (firstGameinfo != null) {
                title = firstGameinfo.getTextValues().get("GN");
            }
            if (title == null || title.trim().length() == 0) {
                title = "Game " + (gameIndex + 1);
            }
            result[gameIndex] = title.trim();
        }
        return result;
    }

    /**
     * Copies the properties resource into a map, keeping the order in which Properties returns its
     * keys, and imports those values into the game through ImportLocalization.
     */
    protected void applyLocalizedProperties(Game game, int resource) {
        Properties properties;
        properties = loadPropertiesResource(resource);
        LinkedHashMap<String,String> values;
        values = new LinkedHashMap<>();
        for (Object key : properties.keySet()) {
            String propName = (String) key;
            String value = properties.getProperty(propName);
            values.put(propName, value);
        }
        BulkEditSelectionState importer;
        importer = new BulkEditSelectionState();
        importer.setState(false, true, true, true, false, null);
        importer.processSelected(game, null, new ImportLocalization(values));
    }

    protected void selectGame(int index) {
        SGFFile file = boardFragment.getSgfFile();
        int n = file.getGameCount();
        // Out-of-range indices and calls made while finishing are ignored, so goPrevious on the
        // first game or goNext on the last does nothing.
        if (index >= 0 && index < n && !isFinishing()) {
            boardFragment.selectGame(index);
            // Each button shows its neighbouring game's title; at index 0 of 3, prev is disabled
            // with empty text and next shows the second title.
            binding.flowNext.setEnabled(index < n - 1 ? true : false);
            binding.flowPrev.setEnabled(index > 0 ? true : false);
            String[] titles = getGameTitles();
            if (index > 0) {
                binding.flowPrev.setText(titles[index - 1]);
            } else {
                binding.flowPrev.setText("");
            }
            if (index < n - 1) {
                binding.flowNext.setText(titles[index + 1]);
            } else {
                binding.flowNext.setText("");
            }
            refreshGameView(index);
        }
    }

    protected void refreshGameView(int index) {
        if (isFinishing()) {
            return;
        }
        binding.flowSliding.open();
        DiagramCursor cursor;
        cursor = boardFragment.getCursor();
        CommentFlowFragment fragment;
        // A new fragment is made on every refresh; it holds the cursor and node it is given until
        // it is resumed.
        fragment = addCommentFlowFragment(index);
        Game game;
        game = getCurrentGame();
        // onGameReady is a hook for subclasses, and it runs before prepareGame edits the game and
        // before the fragment gets the cursor.
        onGameReady(game);
        prepareGame(game);
        fragment.setGameCursor(cursor);
        fragment.setCurrentNode(cursor.getCurrentNode());
        int pos = getCurrentIndex();
        binding.toolbarSpinnerNav.setSelection(pos);
        if (commentListFrag != null && gameTitles != null)
            commentListFrag.setCheckedItem(pos);
    }

    protected void refreshGameList() {
        int position = getCurrentIndex();
        gameTitles = getGameTitles();

        if (commentListFrag != null && gameTitles != null)
            commentListFrag.setCommentContents(gameTitles);

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, Arrays.asList(gameTitles));

        binding.toolbarSpinnerNav.setAdapter(spinnerArrayAdapter);
        // Selecting the same index again rebuilds the flow fragment with the new titles.
        selectGame(position);

        // With only one game the previous and next buttons are hidden.
        if (gameTitles.length == 1) {
            binding.flowButtons.setVisibility(View.GONE);
        } else {
            binding.flowButtons.setVisibility(View.VISIBLE);
        }

    }



    @Override
    protected void onResume() {
        super.onResume();
        // Before a file has loaded there is no current game; onLoaded refreshes the list then.
        if (getCurrentGame() != null) {
            refreshGameList();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AlroMex.initActivity(this);

        binding = CommentFlowRootBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        binding.toolbarSpinnerNav.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The spinner also reports the position that refreshGameView sets for the shown game.
                if (i == getCurrentIndex()) {
                    return;
                }
                selectGame(i);
                // Each page change from the spinner is reported as a statistics event that carries
                // the new index.
                StatisticsData statisticsData = StatisticsData.builder().category("help").action("showhelp").param("changepage", i).build();
                EventManagement.submitStat(statisticsData);

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        FragmentManager fragmentManager = getSupportFragmentManager();
        commentListFrag = (CommentedContentListFrag) fragmentManager.findFragmentById(R.id.comment_content_fragment);
        // The list fragment is looked up by ID and may be null, and every use of it checks for
        // that.
        if (commentListFrag != null)
            commentListFrag.setClickListener(this);

        // The file is loaded from the intent only on first creation; after the activity is
        // recreated it is not loaded again.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null) {
                loadFromIntent(intent);
            }

            boardFragment.getCursor().setMarkMode(false);
        }

        binding.flowSliding.open();

        binding.flowPrev.setOnClickListener(this::goPrevious);
        binding.flowNext.setOnClickListener(this::goNext);

    }

    /**
     * Leaves the bounds check to selectGame.
     */
    private void goPrevious(View v) {
        int index = boardFragment.currentGameIndex();
        selectGame(index - 1);
    }

    private void goNext(View v) {
        int index = boardFragment.currentGameIndex();
        selectGame(index + 1);
    }


    protected Game getCurrentGame() {
        return boardFragment.getCurrentGame();
    }

    protected int getCurrentIndex() {
        return boardFragment.currentGameIndex();
    }

    protected void onGameReady(Game game) {

    }


    protected void loadFromIntent(Intent intent) {
        boardFragment.loadFromIntent(this, intent, false, true);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLoaded(FileLoadInfo info) {
        refreshGameList();
    }

    //OnCommentClickListener
    @Override
    public void onCommentClick(int index) {
        // A click in the comment list selects that game's index, with the same bounds check as the
        // buttons.
        selectGame(index);
    }

}
