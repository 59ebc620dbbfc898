/*
 * Immutable list row that pairs a display name with its file. The parent flag marks the synthetic
 * row leading to the enclosing directory, and toString returns the name for list display.
 */
package net.alromex.android.fileAccess;

import net.alromex.android.util.FileUtil.AndroidFile;

public class FileEntry {
    private final String name;
    private final AndroidFile file;
    private final boolean parent;

    public FileEntry(String name, AndroidFile file, boolean parent) {
        this.name = name;
        this.file = file;
        this.parent = parent;
    }

    public FileEntry(String name, AndroidFile file) {
        this(name, file, false);
    }

    public AndroidFile getFile() {
        return file;
    }

    public String getName() {
        return name;
    }

    public boolean isParent() {
        return parent;
    }

    @Override
    public String toString() {
        return name;
    }
}
