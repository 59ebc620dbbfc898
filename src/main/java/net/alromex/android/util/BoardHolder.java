/*
 * A row view type that exposes the board view it draws.
 */
package net.alromex.android.util;

import net.alromex.android.board.BoardView2;

/**
 * A list row that shows a board.
 */
public interface BoardHolder {
    BoardView2 getBoardView();
}
