package net.alromex.sgf.search;

import net.alromex.sgf.util.GameIdentity;

/**
 * Identity of a remotely accessible game, given by its URI and game number.
 */
public class RemoteGameIdentity extends GameIdentity {

    private final String uri;
    /**
     * Both fields are fixed at construction.
     */
    protected final int gameNro;


    public RemoteGameIdentity(String uri, int gameNro)  {
        this.uri = uri;
        this.gameNro = gameNro;
    }


    @Override
    public RemoteGameData getGameData() {
        // Each call creates a new RemoteGameData bound to this identity.
        return new RemoteGameData(this);
    }

    public int getGameNro() {
        return gameNro;
    }

    public String getUri() {
        return uri;
    }
}
