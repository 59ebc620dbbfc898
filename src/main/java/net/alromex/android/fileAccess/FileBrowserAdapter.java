/*
 * Binds FileEntry rows into an inflated row layout for a directory list. Folders get a folder icon
 * and no board or status view. Other entries show their name without the SGF extension and get a
 * board thumbnail loaded through an SgfLoader. Each row's views sit in a FileBrowserHolder that is
 * read back from the view's tag. Subclasses can supply their own holder and bind extra row content
 * before the thumbnail load is queued.
 */
package net.alromex.android.fileAccess;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import app.sgf.SgfFiles;
import net.alromex.android.util.SgfLoader;
import net.alromex.hactarLite.R;

public class FileBrowserAdapter extends ArrayAdapter<FileEntry> {
    public FileBrowserAdapter(Activity context, List<FileEntry> files, int layoutId) {
        super(context, layoutId, R.id.filebrowser_rowtext, files);
        this.layoutId = layoutId;
        this.activity = context;
        thumbnailLoader = new SgfLoader(context, 50);
    }

    protected final Activity activity;
    protected SgfLoader thumbnailLoader;
    protected int layoutId;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Only freshly inflated rows get a holder and a click handler; recycled views reuse the
        // holder found in their tag.
        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(layoutId, parent, false);

            FileBrowserHolder holder = createViewHolder(convertView);
            holder.rowDetails.setClickable(true);

            final View row = convertView;
            // Tapping the details area forwards to the row's long-click handling, so it acts like
            // a long press on the whole row.
            holder.rowDetails.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        row.performLongClick();
                    }
                }
            );
        }
        FileBrowserHolder holder = (FileBrowserHolder) convertView.getTag();
        // Resets the holder with a null result before binding, because a recycled view still
        // carries the previous item's state.
        holder.onLoaded(null, 0);

        FileEntry item = getItem(position);
        boolean isDir = item.getFile().isDirectory();

        String itemName = item.getName();

        holder.rowText.setText(isDir ? itemName : SgfFiles.stripSgfExtension(itemName));

        if (isDir) {
            // Cancels any pending thumbnail load for this recycled holder, so a late result cannot
            // replace the folder icon.
            thumbnailLoader.cancel(holder);
            holder.rowImage.setImageResource(R.drawable.icon_folder);
            holder.rowImage.setVisibility(View.VISIBLE);
            holder.getBoardView().setVisibility(View.GONE);
            holder.rowStatus.setVisibility(View.GONE);
        } else {
            holder.rowImage.setImageResource(0);
            holder.rowImage.setVisibility(View.GONE);
            Uri uri = item.getFile().getUri();

            bindExtras(position, convertView, holder);
            thumbnailLoader.load(uri, holder);
        }

        return convertView;
    }

    /**
     * Hook for subclasses that is empty here; it runs after the name is set and before the
     * thumbnail load starts.
     */
    protected void bindExtras(int pos, View view, FileBrowserHolder holder) {
    }

    /**
     * Subclasses override this for other layouts; the holder must be the object that getTag later
     * returns, because getView casts it to FileBrowserHolder.
     */
    protected FileBrowserHolder createViewHolder(View convertView) {
        return new FileBrowserHolder(convertView);
    }
}
