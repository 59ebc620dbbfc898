/*
 * Traverses a directory tree through a pluggable queue. walk pushes the start, then repeatedly
 * pops a directory, processes it with walkDirectory and marks it done until pop returns null, and
 * finally clears the queue. walkDirectory lets the visitor refuse descent, lists the directory
 * with the filter and cancel status, skips entries the queue rejects by URI string, pushes
 * subdirectories back onto the queue and passes other entries with their metadata to onFile.
 * onDirectoryDone follows unless descent was refused.
 */
package net.alromex.android.util.FileUtil;

import android.content.Context;

import lombok.AllArgsConstructor;

import net.alromex.sgf.util.CancelStatus;

@AllArgsConstructor
public class FileWalker {
    private final Context context;
    private final FileQueue queue;
    private final CancelStatus cancelStatus;
    private final FileFilter2 filter;

    public void walk(AndroidFile startingPoint, FileVisitor visitor) {
        queue.push(startingPoint);

        while (true) {
            var dir = queue.pop();
            if (dir == null) {
                break;
            }

            walkDirectory(dir, visitor);
            queue.markDone(dir);
        }

        queue.clear();
    }

    public void walkDirectory(AndroidFile dir, FileVisitor visitor) {
        if (!visitor.shouldDescend(dir)) {
            return;
        }

        FileListing listing = dir.listFiles(context, filter, cancelStatus);
        if (listing != null) {
            for (var entry : listing.getFileMetadata().entrySet()) {
                var file = entry.getKey();

                if (cancelStatus != null) {
                    cancelStatus.checkCancel();
                }

                if (!queue.accepts(file.getUri().toString())) {
                    continue;
                }

                if (file.isDirectory()) {
                    queue.push(file);
                    continue;
                }

                visitor.onFile(dir, file, entry.getValue());
            }
        }

        visitor.onDirectoryDone(dir);
    }
}
