/*
 * Shows a cursor of recent games as list rows using the default file-browser layout. Each row
 * shows a formatted timestamp from column 2, or the column-1 value when there is no timestamp.
 * Each row also gets a thumbnail loaded from the game content URI built from column 1. getUriAt
 * rebuilds the same URI for a position so a game can be opened.
 */
package net.alromex.android.fileAccess;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.View;

import java.util.TimeZone;

import androidx.cursoradapter.widget.ResourceCursorAdapter;

import app.sgf.GameDatabase;
import net.alromex.android.content.SgfContract;
import net.alromex.android.util.SgfLoader;

public class RecentGamesAdapter extends ResourceCursorAdapter {

    public RecentGamesAdapter(Context context, Cursor cursor) {
        // false turns off automatic requery, so the caller must supply new cursors itself.
        super(context, FileBrowserHolder.defaultLayout(), cursor, false);
        this.context = context;
        thumbnailLoader = new SgfLoader(context, 50);
    }

    protected SgfLoader thumbnailLoader;
    final Context context;

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        FileBrowserHolder holder = (FileBrowserHolder) view.getTag();
        // A view without a holder gets one here, with the details area hidden and its click
        // forwarded to the row's long click.
        if (holder == null) {
            holder = new FileBrowserHolder(view);
            holder.rowDetails.setClickable(true);
            holder.rowDetails.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view1) {
                            view.performLongClick();
                        }
                    }
            );
            holder.rowDetails.setVisibility(View.GONE);
        }
        // Resets the holder with a null result before binding, so a reused view does not keep the
        // previous row's state.
        holder.onLoaded(null, 0);

        String text;
        if (!cursor.isNull(2)) {
            long value = GameDatabase.parseDate(cursor.getString(2));
            // Adds the default zone's offset at that instant before formatting; for example, a
            // zone one hour ahead adds 3,600,000 ms.
            value += TimeZone.getDefault().getOffset(value);
            // Equal start and end give a single moment, shown with date, year, time and an
            // abbreviated month.
            text = DateUtils.formatDateRange(context, value, value, DateUtils.FORMAT_SHOW_TIME |
                    DateUtils.FORMAT_SHOW_YEAR
                    | DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_ABBREV_MONTH
            );
        } else if (!cursor.isNull(1)) {
            text = cursor.getString(1);
        } else {
            text = "";
        }
        holder.rowText.setText(text);

        holder.rowImage.setImageResource(0);

        // Column 1 becomes the last path segment of the game content URI; getUriAt uses the same
        // rule.
        String path = SgfContract.GameSgfContract.CONTENT_URI + "/" + cursor.getString(1);
        Uri uri = Uri.parse(path);

        thumbnailLoader.load(uri, holder);
    }

    public Uri getUriAt(int pos) {
        Cursor cursor = (Cursor) getItem(pos);
        String path = cursor.getString(1);
        return Uri.parse(SgfContract.GameSgfContract.CONTENT_URI + "/" + path);
    }
}
