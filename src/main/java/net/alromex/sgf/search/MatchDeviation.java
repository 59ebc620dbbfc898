/*
 * A search deviation that can also find its node in a game, by handing its position to
 * PackedGame.searchGame.
 */
package net.alromex.sgf.search;

import net.alromex.sgf.Game;
import net.alromex.sgf.Node;
import net.alromex.sgf.search.engine.PackedGame;
import net.alromex.sgf.util.GamePosition;

public abstract class MatchDeviation extends SearchDeviation implements GamePosition {

    public MatchDeviation(SearchDeviation sd)    {
        super(sd);
    }

    @Override
    public Node getNode(Game game) {
        return PackedGame.searchGame(game, getPos());
    }
}
