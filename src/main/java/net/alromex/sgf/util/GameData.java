/*
 * Describes where one game comes from (file, stream, URI, container, number) and gives its parsed
 * game, leaving each source to subclasses.
 */
package net.alromex.sgf.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import net.alromex.sgf.Game;
import net.alromex.sgf.Node;
import net.alromex.sgf.search.engine.PackedGame;

public abstract class GameData {
    public static final String SCHEME_HACTARDB = "hactardb";

    public abstract String getContainerName();

    public abstract File getFile();

    public abstract String getFileName();

    public abstract GameIdentity getGameIdentity();

    public abstract int getGameNro();

    public abstract Game getSGFGame();

    public abstract InputStream getStream() throws IOException;

    public abstract String getUriString();

    public boolean isValid() {
        return true;
    }

    /**
     * Built lazily by mapNode.
     */
    private HashMap<Integer, Node> nodeMap;

    public Node mapNode(Game game, int nr) {
        // The map is fetched from PackedGame until a call returns one that is not null; after that
        // it is reused whatever game is passed.
        if (nodeMap == null && (nodeMap = PackedGame.getGameNodemap(game)) == null) {
            return null;
        }
        return nodeMap.get(nr);
    }
}
