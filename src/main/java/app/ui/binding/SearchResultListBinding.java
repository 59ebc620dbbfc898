/*
 * Holds the progress bar, RecyclerView and status text of a search-result list rooted at a
 * LinearLayout. inflate creates the tree from search_result_list, attaches it to the parent only
 * when asked, and calls bind. bind checks the three children in order and throws an exception
 * naming the first one missing.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.viewbinding.ViewBindings;
import net.alromex.hactarLite.R;

public final class SearchResultListBinding {
    private final LinearLayout root;
    public final ProgressBar progress;
    public final RecyclerView recycler;
    public final TextView statusText;

    private SearchResultListBinding(LinearLayout root, ProgressBar progress,
                                    RecyclerView recycler, TextView statusText) {
        this.root = root;
        this.progress = progress;
        this.recycler = recycler;
        this.statusText = statusText;
    }

    public LinearLayout getRoot() {
        return root;
    }

    public static SearchResultListBinding bind(View view) {
        // Keeps the ID being looked up so the exception after the nested checks can name it. With
        // search_progress present and search_result_recycler missing, the status text lookup never
        // runs and search_result_recycler is reported.
        int id;
        id = R.id.search_progress;
        ProgressBar progress = (ProgressBar) ViewBindings.findChildViewById(view, id);
        if (progress != null) {
            id = R.id.search_result_recycler;
            RecyclerView recycler = (RecyclerView) ViewBindings.findChildViewById(view, id);
            if (recycler != null) {
                id = R.id.search_status_text;
                TextView statusText = (TextView) ViewBindings.findChildViewById(view, id);
                if (statusText != null) {
                    return new SearchResultListBinding((LinearLayout) view, progress,
                            recycler, statusText);
                }
            }
        }
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public static SearchResultListBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                  boolean attachToParent) {
        // Inflating against parent without attaching gives the root layout params from parent. The
        // addView below then attaches it if requested.
        View view = inflater.inflate(R.layout.search_result_list, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

}
