/*
 * Holds the views of one file-browser row or grid cell and renders a loaded SGF into them. The
 * views are found once by ID and the holder is stored as the view's tag. The view mode is read
 * from AlroMex.getListType() when the holder is built. That mode picks the layout through
 * layoutForMode and decides in onLoaded whether the board, the summary text and the player names
 * are shown. onLoaded is the SgfLoader callback: it puts the file's first game on the board cursor
 * and then fills or hides the detail and name views.
 */
package net.alromex.android.fileAccess;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import net.alromex.android.AlroMex;
import net.alromex.android.board.Board;
import net.alromex.android.util.BaseFragment;
import net.alromex.android.util.BoardHolder;
import net.alromex.android.util.SgfLoader;
import net.alromex.hactarLite.R;
import net.alromex.sgf.BoardArea;
import net.alromex.sgf.Game;
import net.alromex.sgf.SGFFile;
import net.alromex.sgf.property.ValueInfo;
import net.alromex.sgf.text.SgfTextUtil;

/**
 * View holder used for board views in file browsers.
 */
public class FileBrowserHolder implements BoardHolder, SgfLoader.LoadCallback {

    public TextView rowText;
    public TextView detailText;
    public ImageView rowImage;
    public ImageView rowDetails;
    public ImageView rowStatus;
    public TextView blackPlayerName;
    public TextView whitePlayerName;
    public ViewGroup playerNameLayout;
    protected Board board;

    public int viewMode; // 1: text list, 2: image grid, other: rows with board

    /**
     * Leaves every view field null and viewMode 0, so onLoaded cannot be used on a holder built
     * this way.
     */
    FileBrowserHolder() {}

    FileBrowserHolder(View view) {
        rowText =  view.findViewById(R.id.filebrowser_rowtext);
        detailText =  view.findViewById(R.id.filebrowser_detailtext);
        blackPlayerName = view.findViewById(R.id.black_player_name);
        whitePlayerName =  view.findViewById(R.id.white_player_name);
        playerNameLayout = view.findViewById(R.id.player_name_layout);
        rowImage =  view.findViewById(R.id.filebrowser_rowimage);
        rowDetails =  view.findViewById(R.id.filebrowser_rowdetails);
        board =  view.findViewById(R.id.filebrowser_board);
        rowStatus = (ImageView) view.findViewById(R.id.filebrowser_rowstatus);
        // Storing the holder as the tag lets a recycled row view hand back its holder without new
        // findViewById lookups.
        view.setTag(this);

        // The mode is captured once, so a holder keeps its original mode even if the list type
        // changes later.
        viewMode = AlroMex.getListType();
    }

    public static int layoutForMode(int mode) {
        switch (mode) {
    case 1:
                return R.layout.file_browser_row_text;
    case 2:
                return R.layout.file_browser_grid;
    default:
                return R.layout.file_browser_row;
        }
    }

    public static int defaultLayout() {
        return layoutForMode(AlroMex.getListType());
    }

    /**
     * Only text mode 1 has no board; grid mode 2 and the row mode both show one.
     */
    private boolean isBoardMode () {
        return viewMode != 1;
    }

    /**
     * Player names and details are hidden only in grid mode 2, where cells are small.
     */
    private boolean showPlayerNames () {
        return viewMode != 2;
    }

    private boolean showDetails() {
        return viewMode != 2;
    }

    @Override
    public Board getBoardView() {
        return board;
    }

    @Override
    public Activity getActivity() {
        // Requires the board to have been inflated with an Activity context, or the cast throws.
        return (Activity) board.getContext();
    }

    /**
     * The view must be a GridView, or the cast throws. Mode 2 fits as many columns as the screen
     * allows, each as wide as the measured grid cell layout; every other mode uses one full-width
     * column.
     */
    public static void configureColumns(Activity activity, AbsListView view, int mode) {
        GridView grid = (GridView) view;
        if (mode == 2) {
            grid.setNumColumns(GridView.AUTO_FIT);
            grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            int width = BaseFragment.measureViewWidth(activity, activity.getLayoutInflater(), R.layout.file_browser_grid);
            grid.setColumnWidth(width);
        } else {
            grid.setNumColumns(1);
            grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        }
    }

    @Override
    public void onLoaded(SGFFile sgf, int flags) {
        // Only the first game of the file (index 0) is previewed; a null file leaves game null.
        Game game = null;
        if (sgf != null) {
            game = sgf.getGame(0);
        }
        // In text mode the board is GONE so it takes no space; when the game is missing in a board
        // mode it is INVISIBLE, so the row keeps its height.
        if (!isBoardMode() || game == null) {
            if (!isBoardMode())
                board.setVisibility(View.GONE);
            else
                board.setVisibility(View.INVISIBLE);
            detailText.setVisibility(View.GONE);
            detailText.setText("");
        }  else {
            board.getCursor().setGame(game);
            // A positive flags value fixes the board to the cursor's initial area and shows
            // variations only when that area is null. With flags 0, the area and variation
            // settings already on the board are left as they are.
            if (flags > 0) {
                BoardArea area = board.getCursor().initialArea();
                board.setFixedArea(area);
                board.setShowVariations(area == null);
            }
            board.setVisibility(View.VISIBLE);
            if (showDetails()) {
                String text = SgfTextUtil.getGameSummary(board.getGame(), true, false);
                detailText.setText(text);
                detailText.setVisibility(View.VISIBLE);
            } else {
                detailText.setVisibility(View.GONE);
            }
        }
        // Some layouts have no name container, hence the null check; names are also hidden when
        // there is no game.
        if (showPlayerNames() && game != null) {
            if (playerNameLayout != null) {
                ValueInfo info = game.getFirstGameinfo();
                if (info != null) {
                    blackPlayerName.setText(SgfTextUtil.getPlayerInfo(info.getBlackPlayer(), info.getBlackRank()));
                    whitePlayerName.setText(SgfTextUtil.getPlayerInfo(info.getWhitePlayer(), info.getWhiteRank()));
                } else {
                    blackPlayerName.setText("");
                    whitePlayerName.setText("");
                }
                // The name row is hidden when both formatted names are empty, e.g. when the file
                // has no game info.
                if ((blackPlayerName.getText().length() > 0 || whitePlayerName.getText().length() > 0))
                    playerNameLayout.setVisibility(View.VISIBLE);
                else
                    playerNameLayout.setVisibility(View.GONE);
            }
        } else if (playerNameLayout != null) {
            playerNameLayout.setVisibility(View.GONE);
        }
    }
}
