/*
 * Gives subclasses value equality from the game data they return: same concrete class, same game
 * number and same URI string.
 */
package net.alromex.sgf.util;

import java.util.Objects;

/**
 * Identifies one game of a file or database, so that it can be found again. Two identities of
 * the same kind are equal when they name the same game (URI and game number); they serve as map
 * keys.
 */
public abstract class GameIdentity {

    public abstract GameData getGameData();

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing exact classes keeps identities of different kinds apart even when their data
        // match.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        GameData a = getGameData();
        GameData b = ((GameIdentity) o).getGameData();
        return a.getGameNro() == b.getGameNro() && Objects.equals(a.getUriString(), b.getUriString());
    }

    @Override
    public int hashCode() {
        GameData data = getGameData();
        // Combines the same two fields that equals compares, e.g. a null URI hashes as 0, so game
        // 5 gives 5.
        return Objects.hashCode(data.getUriString()) * 31 + data.getGameNro();
    }
}
