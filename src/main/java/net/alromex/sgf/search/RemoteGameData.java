/*
 * Game data for a game known only by a remote identity. The container and file names are cut out
 * of the URI text, and nothing is loaded: the file, stream and parsed game all come back null.
 */
package net.alromex.sgf.search;

import java.io.File;
import java.io.InputStream;

import net.alromex.sgf.Game;
import net.alromex.sgf.util.GameData;
import net.alromex.sgf.util.GameIdentity;

/**
 * Game data for a game identified only by a remote URI.
 */
public class RemoteGameData extends GameData {

    protected final RemoteGameIdentity gameIdentity;


    public RemoteGameData(RemoteGameIdentity gameIdentity) {
        this.gameIdentity = gameIdentity;
    }

    // part of the URI after the second slash, or empty if there is none
    private String getUriPath()   {
        String uri = gameIdentity.getUri();
        int n, c=0;
        for (n=0; n<uri.length(); n++)    {
            if (uri.charAt(n) == '/')   {
                if (++c == 2) {
                    break;
                }
            }
        }
        // With fewer than two slashes the loop ran to the end, and an empty path is returned.
        return c < 2 ? "" : uri.substring(n + 1);
    }

    // directory part of the path, including the trailing slash
    @Override
    public String getContainerName() {
        String filespec = getUriPath();
        String dir = "";
        int n;
        // A slash at index 0 is ignored here, so "/a.sgf" has an empty container.
        if ((n = filespec.lastIndexOf("/")) > 0)    {
            dir = filespec.substring(0, n + 1);
        }
        return dir;
    }

    @Override
    public String getFileName() {
        String filespec = getUriPath();
        String filename = filespec;
        int n;
        // Unlike the container check, a leading slash counts here, so "/a.sgf" gives "a.sgf".
        if ((n = filespec.lastIndexOf("/")) >= 0)    {
            filename = filespec.substring(n + 1);
        }
        return filename;
    }

    @Override
    public File getFile() {
        return null;
    }

    @Override
    public GameIdentity getGameIdentity() {
        return gameIdentity;
    }

    @Override
    public int getGameNro() {
        return gameIdentity.getGameNro();
    }

    @Override
    public Game getSGFGame() {
        return null;
    }

    @Override
    public InputStream getStream() {
        return null;
    }

    @Override
    public String getUriString() {
        return gameIdentity.getUri();
    }
}
