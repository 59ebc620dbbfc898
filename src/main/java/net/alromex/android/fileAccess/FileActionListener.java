/*
 * Callbacks a file list uses to tell its host that an entry was opened, selected or long-pressed.
 */
package net.alromex.android.fileAccess;

import net.alromex.android.util.FileUtil.AndroidFile;

public interface FileActionListener {
    void onFileOpen(AndroidFile file, boolean writeWanted);
    void onFileSelected(AndroidFile file);
    void onFileLongClick(AndroidFile file);
}
