/*
 * Names a node within a game and gives that game's data.
 */
package net.alromex.sgf.util;

import net.alromex.sgf.Game;
import net.alromex.sgf.Node;

public interface GamePosition {

    GameData getGameData();

    Node getNode();

    Node getNode(Game g);

}
