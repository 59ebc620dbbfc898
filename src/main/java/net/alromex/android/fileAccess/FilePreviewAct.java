/*
 * Shows the file preview layout and closes itself when that layout lacks the preview fragment
 * container; runtime errors during creation are logged and rethrown.
 */
package net.alromex.android.fileAccess;

import android.os.Bundle;
import android.util.Log;

import net.alromex.android.util.BaseActivity;
import net.alromex.hactarLite.R;

public class FilePreviewAct extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.file_preview_root);
			if (findViewById(R.id.filebrowser_preview_fragment) == null) {
                finish();
            }
		} catch (RuntimeException e) {
			Log.w("AlroMex", "FilePreviewAct.onCreate", e);
			throw e;
		}
	}
}
