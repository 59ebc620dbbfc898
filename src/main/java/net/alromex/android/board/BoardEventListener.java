/*
 * Callback contract for board input: a point is pressed, dragged and released at integer x, y
 * positions, and the zoom state and visible area change.
 */
package net.alromex.android.board;

import java.util.EventListener;

import net.alromex.sgf.BoardArea;

/**
 * Interface for board events.
 */
public interface BoardEventListener extends EventListener {
    void onPointClicked(int x, int y);

    void onPointMoved(int x, int y);

    void onPointReleased(int x, int y);

    void onZoomChanged(boolean isZoomed);

    void onAreaChanged(BoardArea area);

}
