/*
 * Reads one game of an indexed document through the ContentResolver, using a ScopedGameIdentity
 * that resolves its URI from the index when needed. File and folder names are cut from the
 * document id rather than from a file path, and getFile always returns null.
 */
package app.search;

import android.provider.DocumentsContract;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import net.alromex.android.AlroMex;
import net.alromex.sgf.Game;
import net.alromex.sgf.SGFFile;
import net.alromex.sgf.util.GameData;

/**
 * A game of an indexed document, read through the ContentResolver.
 */
public class ScopedGame extends GameData {

    private final ScopedGameIdentity identity;

    public ScopedGame(ScopedGameIdentity identity) {
        this.identity = identity;
    }

    @Override
    public ScopedGameIdentity getGameIdentity() {
        return identity;
    }

    @Override
    public int getGameNro() {
        return identity.getIndex();
    }

    @Override
    public String getUriString() {
        // resolve can leave the URI null when the index has no matching row; null is returned in
        // that case.
        if (identity.uri == null)
            identity.resolve();
        return identity.uri == null ? null : identity.uri.toString();
    }

    @Override
    public InputStream getStream() throws IOException {
        if (identity.uri == null)
            identity.resolve();
        return AlroMex.getContext().getContentResolver().openInputStream(identity.uri);
    }

    @Override
    public Game getSGFGame() {
        // Any failure, from opening the stream to parsing it, gives null instead of an exception,
        // and the stream is closed either way.
        try (InputStream is = getStream()) {
            return new SGFFile(is).getGame(getGameNro());
        } catch (Exception e) {
            return null;
        }
    }

    /** The document id's last path part, e.g. "game.sgf" of "primary:go/game.sgf". */
    @Override
    public String getFileName() {
        String path = documentPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The document id's folder part, with its trailing slash. */
    @Override
    public String getContainerName() {
        String path = documentPath();
        return path.substring(0, path.lastIndexOf('/') + 1);
    }

    private String documentPath() {
        // With no URI there is no document id, so both name methods give empty text.
        if (getUriString() == null)
            return "";
        String id = DocumentsContract.getDocumentId(identity.uri);
        // Drops the part before the first colon; an id without a colon is kept whole, because
        // indexOf returns -1 and the cut starts at 0.
        return id.substring(id.indexOf(':') + 1);
    }

    @Override
    public File getFile() {
        return null;
    }
}
