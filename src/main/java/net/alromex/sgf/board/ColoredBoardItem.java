/*
 * Gives a board item a settable integer color and a read-only board position.
 */
package net.alromex.sgf.board;

import net.alromex.sgf.BoardPosition;

/**
 * A board item with a position and a color (black / white).
 */
public interface ColoredBoardItem {

	int getColor();

	void setColor(int color);

	BoardPosition getPosition();

}
