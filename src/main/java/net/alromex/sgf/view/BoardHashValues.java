/*
 * Fills three tables of random longs when the class loads: one for black, one for white and one
 * neutral.
 */
package net.alromex.sgf.view;

import java.util.Random;

import net.alromex.sgf.Constants;

/**
 * Zobrist hash values per board point and color, indexed [x][y]. The values come from a fixed
 * seed, so position hashes stay the same from one run to the next.
 */
public final class BoardHashValues {

	public static final long[][] BLACK = new long[Constants.BOARD_SIZE_MAX][Constants.BOARD_SIZE_MAX];
	public static final long[][] WHITE = new long[Constants.BOARD_SIZE_MAX][Constants.BOARD_SIZE_MAX];
	public static final long[][] NEUTRAL = new long[Constants.BOARD_SIZE_MAX][Constants.BOARD_SIZE_MAX];

	static {
		// A fixed seed makes every run produce the same values, so hashes built from them can be
		// compared across runs.
		final Random random = new Random(0x5a6f6272697374L);
		// Tables are filled in the order black, white, neutral; changing that order changes every
		// value.
		for (long[][] table : new long[][][] { BLACK, WHITE, NEUTRAL }) {
			for (long[] column : table) {
				for (int y = 0; y < column.length; y++) {
					column[y] = random.nextLong();
				}
			}
		}
	}

	private BoardHashValues() {
	}
}
