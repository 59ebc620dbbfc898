/*
 * Drives the board's options menu. handleMenuItem maps menu ids to toggle actions and passes
 * unknown ids to BaseFragment. updateMenu sets each item's checked, visible and enabled state from
 * the AlroMex settings and from the Board's zoom state. The graphic-board and coordinate toggles
 * first change the setting in the superclass, then push the new value to the board. The board
 * field must be set before any of these run.
 */
package net.alromex.android.board;

import android.view.Menu;
import android.view.MenuItem;

import net.alromex.android.AlroMex;
import net.alromex.android.util.BaseFragment;
import net.alromex.hactarLite.R;

public class BoardMenuFragment extends BaseFragment {
    protected Board board;
    protected boolean showKeepScreenOption = true;

    @Override
    protected boolean handleMenuItem(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.menu_board_zoom_onof:
                toggleZoom();
                return true;
            case R.id.menu_graphic_board_onoff:
                toggleGraphicBoard();
                return true;
            case R.id.menu_help:
                openHelp();
                return true;
            case R.id.menu_keep_screen_on:
                toggleLabels();
                return true;
            case R.id.menu_play_sound_onoff:
                toggleDebugMode();
                return true;
            case R.id.menu_show_coordinates_onoff:
                toggleMoveNumbers();
                return true;
            default:
                return super.handleMenuItem(item);
        }
    }

    @Override
    public void toggleGraphicBoard() {
        super.toggleGraphicBoard();
        // Called after the superclass toggle, so the board reads the setting that was just
        // changed.
        board.updateSettings(true);
    }

    @Override
    public void toggleMoveNumbers() {
        super.toggleMoveNumbers();
        // The new value is read back from AlroMex rather than inverted locally, so board and
        // setting stay in step.
        board.setShowCoordinates(AlroMex.isShowCoordinates());
    }

    public void toggleZoom() {
        // The zoom state lives in the board itself. Refreshing the menu afterwards lets updateMenu
        // recompute the item's checked and enabled state.
        board.setUseZoom(!board.isZoomed());
        refreshOptionsMenu();
    }

    public void updateMenu(Menu menu) {
        MenuItem keepScreenOn = menu.findItem(R.id.menu_keep_screen_on);
        if (keepScreenOn != null) {
            // When showKeepScreenOption is false, the item is hidden rather than checked.
            if (!showKeepScreenOption) {
                keepScreenOn.setVisible(false);
            } else {
                keepScreenOn.setChecked(AlroMex.isKeepScreenOn());
            }
        }
        MenuItem graphicBoard = menu.findItem(R.id.menu_graphic_board_onoff);
        if (graphicBoard != null) {
            graphicBoard.setChecked(AlroMex.isGraphicBoardEnabled());
        }
        MenuItem moveNumbers = menu.findItem(R.id.menu_show_coordinates_onoff);
        if (moveNumbers != null) {
            moveNumbers.setChecked(AlroMex.isShowCoordinates());
        }
        MenuItem playSoundOn = menu.findItem(R.id.menu_play_sound_onoff);
        if (playSoundOn != null) {
            playSoundOn.setChecked(AlroMex.isSoundOn());
        }
        MenuItem zoom = menu.findItem(R.id.menu_board_zoom_onof);
        if (zoom != null) {
            // The zoom item is hidden outright when the board does not allow zoom.
            if (!board.isZoomEnabled()) {
                zoom.setVisible(false);
            } else {
                boolean isZoomed = board.isZoomed();
                float z = board.getCurrentZoomSize();
                zoom.setChecked(isZoomed);
                // While zoomed, the item stays enabled only for sizes below 8.3; while not zoomed,
                // only for sizes above 3.0. For example, an unzoomed size of 2.5 leaves the item
                // disabled.
                if (isZoomed) {
                    zoom.setEnabled(z < 8.3F);
                } else {
                    zoom.setEnabled(z > 3.0F);
                }
            }
        }
    }

}
