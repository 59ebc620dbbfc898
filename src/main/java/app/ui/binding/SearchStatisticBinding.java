/*
 * Holds the views of the search database statistic layout rooted at a LinearLayout: a ListView,
 * three text views, a progress bar and two buttons. inflate creates the tree from
 * search_statistic_layout and calls bind, which resolves the seven children one after another
 * inside nested null checks. When all are present, bind returns a holder whose fields are all
 * non-null. Otherwise the first missing ID ends binding with a NullPointerException carrying its
 * resource name.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;
import net.alromex.hactarLite.R;

public final class SearchStatisticBinding {
    private final LinearLayout root;
    public final ListView list;
    public final TextView internetHeader;
    public final TextView localLabel;
    public final ProgressBar progress;
    public final Button statusClose;
    public final Button statusMore;
    public final TextView updated;

    private SearchStatisticBinding(LinearLayout root, ListView list, TextView internetHeader,
                                   TextView localLabel, ProgressBar progress, Button statusClose,
                                   Button statusMore, TextView updated) {
        this.root = root;
        this.list = list;
        this.internetHeader = internetHeader;
        this.localLabel = localLabel;
        this.progress = progress;
        this.statusClose = statusClose;
        this.statusMore = statusMore;
        this.updated = updated;
    }

    public LinearLayout getRoot() {
        return root;
    }

    public static SearchStatisticBinding bind(View view) {
        // Reassigned before each of the seven lookups and read only after the nested checks fail,
        // so it always names the lookup that returned null. With search_database_local missing,
        // for example, the progress, close, more and updated lookups never run and
        // search_database_local is reported.
        int id;
        id = R.id.search_database_content_list;
        ListView list = (ListView) ViewBindings.findChildViewById(view, id);
        if (list != null) {
            id = R.id.search_database_internet_hdr;
            TextView internetHeader = (TextView) ViewBindings.findChildViewById(view, id);
            if (internetHeader != null) {
                id = R.id.search_database_local;
                TextView localLabel = (TextView) ViewBindings.findChildViewById(view, id);
                if (localLabel != null) {
                    id = R.id.search_database_progress;
                    ProgressBar progress = (ProgressBar) ViewBindings.findChildViewById(view, id);
                    if (progress != null) {
                        id = R.id.search_database_status_close;
                        Button statusClose = (Button) ViewBindings.findChildViewById(view, id);
                        if (statusClose != null) {
                            id = R.id.search_database_status_more;
                            Button statusMore = (Button) ViewBindings.findChildViewById(view, id);
                            if (statusMore != null) {
                                id = R.id.search_database_updated;
                                TextView updated = (TextView) ViewBindings.findChildViewById(view, id);
                                if (updated != null) {
                                    return new SearchStatisticBinding((LinearLayout) view, list,
                                            internetHeader, localLabel, progress, statusClose,
                                            statusMore, updated);
                                }
                            }
                        }
                    }
                }
            }
        }
        // getResourceName converts the numeric ID into its package:type/entry form so the message
        // is readable.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public static SearchStatisticBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                 boolean attachToParent) {
        // The layout name differs from the class name. Parent is passed for layout params only,
        // and the view is attached below when attachToParent is true, which requires a non-null
        // parent.
        View view = inflater.inflate(R.layout.search_statistic_layout, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }
}
