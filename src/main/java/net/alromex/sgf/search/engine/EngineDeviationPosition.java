/*
 * Pairs a search deviation with the game data it belongs to, so that deviations from many games
 * can be sorted together and each can be turned back into an SGF node. Sorting groups deviations
 * by game first and then orders them by move position. getNode maps the stored position through
 * the game's own SGF tree.
 */
package net.alromex.sgf.search.engine;

import net.alromex.sgf.Node;
import net.alromex.sgf.search.MatchDeviation;
import net.alromex.sgf.search.SearchDeviation;
import net.alromex.sgf.util.GameData;

/**
 * Represents a deviation position for a search engine.
 */
public class EngineDeviationPosition extends MatchDeviation implements
        Comparable<EngineDeviationPosition> {

    protected GameData gameData;

    public EngineDeviationPosition(GameData gameData, SearchDeviation dev) {
        super(dev);
        this.gameData = gameData;
    }

    @Override
    public int compareTo(EngineDeviationPosition o) {
        if (gameData.equals(o.getGameData())) {
            if (getPos() == o.getPos()) {
                return 0;
            } else {
                return getPos() <= o.getPos() ? -1 : 1;
            }
        } else {
            // Deviations from games that are not equal are ordered by the hash code of their game
            // data, and the lower hash sorts first.
            return gameData.hashCode() <= o.gameData.hashCode() ? -1 : 1;
        }
    }

    @Override
    public GameData getGameData() {
        return gameData;
    }

    @Override
    public Node getNode() {
        return gameData.mapNode(gameData.getSGFGame(), getPos());
    }
}
