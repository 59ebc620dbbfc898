/*
 * Describes what to open: a URI or a name to create, which game, and which node path and number.
 * Lombok generates accessors, a builder and constructors.
 */
package net.alromex.android.fileAccess;

import android.net.Uri;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FileLoadInfo {
    private Uri uri;
    private String createWithName;
    private boolean autoMode;
    private int gameNro;
    private int[] path;
    @Builder.Default
    private int nodeNro = -1;
    private int maxNodes;
    private boolean readOnly;

    /**
     * A positive maxNodes also makes the load read-only, whatever readOnly holds.
     */
    public boolean isReadOnly() {
        return readOnly || maxNodes > 0;
    }

    /**
     * Drops the create name and node limit so a stale limit cannot keep the new file read-only.
     */
    public void resetWithUri(Uri uri) {
        this.setUri(uri);
        this.setCreateWithName(null);
        this.setReadOnly(false);
        this.setMaxNodes(0);
    }
}
