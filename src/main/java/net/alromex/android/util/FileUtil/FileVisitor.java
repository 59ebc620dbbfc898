/*
 * Callbacks that FileWalker makes for each directory and each non-directory entry.
 */
package net.alromex.android.util.FileUtil;

public interface FileVisitor {
    boolean shouldDescend(AndroidFile dir);
    void onDirectoryDone(AndroidFile dir);
    boolean onFile(AndroidFile parent, AndroidFile file, FileMetadata metadata);
}
