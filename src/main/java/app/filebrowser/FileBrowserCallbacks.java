/*
 * Lets a host read the shown directory, open another one and set the listener for file actions.
 */
package app.filebrowser;

import net.alromex.android.fileAccess.FileActionListener;
import net.alromex.android.util.FileUtil.AndroidFile;

public interface FileBrowserCallbacks {

    public AndroidFile getCurrentPath();

    public void openDirectory(AndroidFile file);

    void setListener(FileActionListener listener);
}
