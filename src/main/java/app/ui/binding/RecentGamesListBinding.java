/*
 * Binds a layout rooted at a LinearLayout that contains a GridView and a TextView under the
 * platform's list and empty IDs. inflate builds it from recent_games_list, and bind checks both
 * children before returning the holder.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;
import net.alromex.hactarLite.R;

public final class RecentGamesListBinding {
    private final LinearLayout root;
    public final TextView empty;
    public final GridView list;

    private RecentGamesListBinding(LinearLayout root, TextView empty, GridView list) {
        this.root = root;
        this.empty = empty;
        this.list = list;
    }

    public LinearLayout getRoot() {
        return root;
    }

    public static RecentGamesListBinding bind(View view) {
        int id;
        // These IDs come from android.R rather than the app's R. A missing view is therefore
        // reported with the android package prefix in its resource name.
        id = android.R.id.empty;
        TextView empty = (TextView) ViewBindings.findChildViewById(view, id);
        if (empty != null) {
            id = android.R.id.list;
            GridView list = (GridView) ViewBindings.findChildViewById(view, id);
            if (list != null) {
                return new RecentGamesListBinding((LinearLayout) view, empty,
                        list);
            }
        }
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public static RecentGamesListBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                 boolean attachToParent) {
        // Parent is used only for layout params. The view is added below if requested, and parent
        // must then be non-null.
        View view = inflater.inflate(R.layout.recent_games_list, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }
}
