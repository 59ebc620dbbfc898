/*
 * Directory work list for FileWalker; a null from pop ends the walk.
 */
package net.alromex.android.util.FileUtil;

public abstract class FileQueue {
    public abstract void push(AndroidFile dir);
    public abstract void clear();
    public abstract AndroidFile pop();
    public abstract boolean accepts(String key);
    public abstract void markDone(AndroidFile dir);
}
