/*
 * Adds the packed move sequence, as raw bytes, to the board geometry from GameConf.
 */
package net.alromex.sgf.search.engine;

import net.alromex.sgf.GameConf;

/**
 * Game data that {@link FastBoard#search(FastBoardData)} replays: the board geometry
 * together with the packed move sequence (see {@link PackedGame}).
 */
public interface FastBoardData extends GameConf {

	byte[] getPackedSequence();
}
