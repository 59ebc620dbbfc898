/*
 * Wraps the file-to-metadata map from one listing together with its recursive flag. getFiles first
 * checks for cancellation when a cancel status is present, then returns a new list of the map's
 * keys in the map's iteration order. getFileMetadata returns the map itself, not a copy.
 */
package net.alromex.android.util.FileUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.alromex.sgf.util.CancelStatus;

public class FileListing {
    private final Map<AndroidFile, FileMetadata> fileMetadata;
    private final boolean recursive;
    private CancelStatus cancelStatus;

    public FileListing(Map<AndroidFile, FileMetadata> fileMetadata, boolean recursive) {
        this.fileMetadata = fileMetadata;
        this.recursive = recursive;
    }

    public List<AndroidFile> getFiles() {
        if (cancelStatus != null) {
            cancelStatus.checkCancel();
        }

        var result = new ArrayList<AndroidFile>();
        for (var file : fileMetadata.keySet()) {
            result.add(file);
        }

        return result;
    }

    public Map<AndroidFile, FileMetadata> getFileMetadata() {
        return fileMetadata;
    }
}
