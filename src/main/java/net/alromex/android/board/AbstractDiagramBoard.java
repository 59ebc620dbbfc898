/*
 * Maps BoardFrag's callbacks onto simpler hooks that subclasses override. A point release reaches
 * onBoardCursor with the selected point, and a point click reaches onBoardClick. A node change
 * reaches updateViews and onPositionChanged, and a path change reaches onTreeChanged. A game edit
 * reaches onGameChanged, an undo change refreshEditMode, and a generation change
 * updateEditAllowed. The hooks are empty or minimal here, so a subclass overrides only those it
 * needs.
 */
package net.alromex.android.board;

import android.view.View;

import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.GameChangeEvent;

/**
 * A BoardFrag whose subclasses handle the board through a few hooks: the selected point
 * (onBoardCursor), a confirmed point (onBoardClick), node and tree changes and the edit state.
 */
public class AbstractDiagramBoard extends BoardFrag {

    /**
     * Binds the board and the player and capture views of the fragment's layout.
     */
    protected void initViews(View view) {
        bindViews(view);
    }

    /**
     * Closes an open panel; returns true if one was open. The base has none.
     */
    protected boolean closePanel(int how) {
        return false;
    }

    protected void updateEditAllowed() {
        refreshOptionsMenu();
    }

    protected void refreshEditMode() {
    }

    protected void updateViews() {
        updateCaptureCounts();
    }

    public void onGameChanged(GameChangeEvent event) {
    }

    protected void onTreeChanged() {
    }

    protected void onPositionChanged() {
    }

    /**
     * The selected point changed; (-1, -1) when the selection was cleared.
     */
    public void onBoardCursor(int x, int y) {
    }

    /**
     * A point was confirmed on the board.
     */
    public void onBoardClick(int x, int y) {
    }

    /**
     * Reports the board's selected point to onBoardCursor.
     */
    protected void handlePointReleased() {
        BoardPosition position = board.getSelectedPosition();
        if (position != null) {
            onBoardCursor(position.getX(), position.getY());
        } else {
            onBoardCursor(-1, -1);
        }
    }

    @Override
    public void onGameModified(GameChangeEvent event) {
        onGameChanged(event);
    }

    @Override
    protected void onNodeChanged() {
        // updateViews touches views, so it is skipped without a view; onPositionChanged still
        // runs.
        if (getView() != null) {
            updateViews();
        }
        onPositionChanged();
    }

    @Override
    protected void onPathChanged() {
        onTreeChanged();
    }

    /**
     * The cursor's mark mode (the game is editable) is reported as a generation change.
     */
    @Override
    protected void onGenerationChanged() {
        // The base handling runs first, then the options menu is refreshed for the new edit state.
        super.onGenerationChanged();
        updateEditAllowed();
    }

    @Override
    protected void onUndoChanged() {
        refreshEditMode();
    }

    @Override
    public void onPointReleased(int x, int y) {
        // The released coordinates are ignored; the board's selected position is reported instead.
        handlePointReleased();
    }

    @Override
    public void onPointClicked(int x, int y) {
        onBoardClick(x, y);
    }
}
