package net.alromex.engine.atarigo;

import java.util.HashSet;
import java.util.Set;

import go.board.RuleSet;

import net.alromex.sgf.BoardPosition;

/**
 * Board for playing Atari Go; the rule set is chosen from the capture limit.
 */
public final class AtariGoBoard extends AtariGoBoardBase {

	public AtariGoBoard(int w, int h, int n) {
		// n above 4 selects ATARIGO_5, 2 to 4 selects ATARIGO_3, else ATARIGO_1; n is also the
		// capture allowance.
		super(n > 4 ? RuleSet.ATARIGO_5 : n > 1 ? RuleSet.ATARIGO_3 : RuleSet.ATARIGO_1, w, h, n);
	}


	/**
	 * Empty points that are not valid moves. */
	public Set<BoardPosition> getSafeEmptyPositions() {
		int ptr;
		Set<BoardPosition> safe = new HashSet<BoardPosition>();
		for(int x = 0; x < sizeX; ++x) {
			for(int y = 0; y < sizeY; ++y) {
				ptr = getIndex(x, y);
				// Occupied points are excluded; only empty points that fail isValidMove are
				// collected.
				if(cells[ptr] == 0 && !isValidMove(ptr) )
					safe.add(BoardPosition.getPosition(x, y));
			}
		}
		return safe;
	}

	public AtariGoBoard(AtariGoBoard parentBoard) {
		super(parentBoard);
	}


}
