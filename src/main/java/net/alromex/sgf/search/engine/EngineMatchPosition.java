/*
 * Holds one match that the engine found in one game: the move position, the difference count and
 * the matching board, all taken from the algorithm's match info, plus the game's packed info and a
 * sort key. The constructor wraps each mismatch in an EngineDeviationPosition bound to the same
 * game data, so every deviation can be resolved to a node on its own. Matches compare by
 * difference first, then by position, then by game, and equality uses the same three values.
 */
package net.alromex.sgf.search.engine;

import java.util.ArrayList;

import net.alromex.sgf.Game;
import net.alromex.sgf.Node;
import net.alromex.sgf.search.MatchDeviation;
import net.alromex.sgf.search.SearchDeviation;
import net.alromex.sgf.search.SearchMatchPosition;
import net.alromex.sgf.util.GameData;
import net.alromex.sgf.view.AbstractBoard;

/**
 * Represents a match position for an engine.
 */
public class EngineMatchPosition implements Comparable<EngineMatchPosition>, SearchMatchPosition {

    protected final GameData gameData;
    protected final PackedGameInfo gameInfo;
    protected final int pos;
    protected final int diff;
    protected final AbstractBoard matchingPosition;
    protected final String sortKeyValue;

    protected ArrayList<MatchDeviation> deviations;

    /**
     * Creates an EngineMatchPosition instance based on the provided game data, search algorithm match info,
     * packed game info, and sort key value.
     *
     * @param gameData        The game data associated with the match.
     * @param searchAlgoInfo  The search algorithm match information.
     * @param packedGameInf   The packed game information.
     * @param sortKeyValue    The sort key value for the match.
     */
    public EngineMatchPosition(GameData gameData, SearchAlgoMatchInfo searchAlgoInfo, PackedGameInfo packedGameInf, String sortKeyValue) {
        this.gameData = gameData;
        this.gameInfo = packedGameInf;
        this.pos = searchAlgoInfo.getPos();
        this.diff = searchAlgoInfo.getDiff();
        this.matchingPosition = searchAlgoInfo.getMatchingPosition();
        this.sortKeyValue = sortKeyValue;

        // Each mismatch becomes a deviation that shares this match's game data; a null or empty
        // mismatch list leaves an empty list rather than null.
        ArrayList<SearchDeviation> algoDevs = searchAlgoInfo.getMismatch();
        if (algoDevs != null && !algoDevs.isEmpty()) {
            deviations = new ArrayList<>(algoDevs.size());
            for (SearchDeviation sdev : algoDevs) {
                deviations.add(new EngineDeviationPosition(this.gameData, sdev));
            }
        } else {
            deviations = new ArrayList<>(0);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof EngineMatchPosition)) {
            return false;
        }
        EngineMatchPosition other = (EngineMatchPosition) o;

        if (getDiff() != other.getDiff()) return false;
        if (other.getPos() != getPos()) return false;
        GameData game = getGame();
        GameData otherGame = other.getGame();
        if (game == otherGame) return true;
        if (game == null || otherGame == null) {
            return false;
        }
        return game.equals(otherGame);
    }

    /**
     * The last deviation is the final entry, in the order the algorithm reported its mismatches;
     * the result is null when there are none.
     */
    public MatchDeviation getLastDeviation() {
        if (deviations != null && !deviations.isEmpty()) {
            return deviations.get(deviations.size() - 1);
        }
        return null;
    }

    @Override
    public Node getNode() {
        return gameData.mapNode(gameData.getSGFGame(), getPos());
    }

    @Override
    public int compareTo(EngineMatchPosition o) {
        if (this == o) return 0;

        // A lower difference sorts first; for example, a match with diff 0 comes before one with
        // diff 2 whatever their positions. Ties fall through to the move position.
        if (getDiff() > o.getDiff()) return 1;
        if (getDiff() < o.getDiff()) return -1;

        if (getPos() > o.getPos()) return 1;
        if (getPos() < o.getPos()) return -1;

        GameData game = getGame();
        GameData otherGame = o.getGame();
        // Distinct game objects are ordered by descending hash code; the result is 0 if either
        // game is null or both are the same object.
        if (game != null && otherGame != null && game != otherGame) {
            return game.hashCode() > otherGame.hashCode() ? -1 : 1;
        }
        return 0;
    }

    @Override
    public ArrayList<MatchDeviation> getDeviation() {
        return deviations;
    }

    @Override
    public Node getNode(final Game game) {
        // Unlike getNode(), which maps through the stored game data, this call resolves the
        // position inside the game passed in.
        return PackedGame.searchGame(game, getPos());
    }

    @Override
    public int getDiff() {
        return diff;
    }

    public GameData getGame() {
        return gameData;
    }

    @Override
    public GameData getGameData() {
        return gameData;
    }

    @Override
    public PackedGameInfo getGameinfo() {
        return gameInfo;
    }

    @Override
    public AbstractBoard getMatchingPosition() {
        return matchingPosition;
    }

    @Override
    public int getPos() {
        return pos;
    }

    @Override
    public String getSortKeyValue() {
        return sortKeyValue;
    }

    @Override
    public int hashCode() {
        // Sums the position and the game's hash, so equal matches (same position, equal games)
        // share a hash code; getGame() must be non-null here.
        return getPos() + getGame().hashCode();
    }
}
