/*
 * Decides whether a listed entry is kept, given its kind, name, path and link flag.
 */
package net.alromex.android.util.FileUtil;

public interface FileFilter2 {
    boolean matches(boolean dir, String name, String path, boolean symbolicLink);
}
