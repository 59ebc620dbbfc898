package go.board;

import net.alromex.sgf.GameConf;

/**
 * Declares no members; it is GameConf under a go.board name.
 */
public interface GameSetup extends GameConf {
    // alias for GameConf
}
