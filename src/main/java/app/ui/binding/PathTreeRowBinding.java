/*
 * Holds the seven required views of one path-tree row whose root is a RelativeLayout: three image
 * views, an image button and three text views. inflate creates the row from pathtree_row,
 * optionally attaches it to the parent, and then bind resolves every child by ID. Callers keep the
 * holder to fill the row later without repeating lookups. Any missing child stops binding with a
 * NullPointerException that names that child.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;
import net.alromex.hactarLite.R;

public final class PathTreeRowBinding {
    /**
     * Private, and read through getRoot, which returns the same RelativeLayout that was passed to
     * bind.
     */
    private final RelativeLayout root;
    public final ImageView defaultDownload;
    public final ImageView defaultLocation;
    public final TextView fullName;
    public final ImageView includeSearch;
    public final ImageButton itemActions;
    public final TextView name;
    public final TextView status;

    private PathTreeRowBinding(RelativeLayout root, ImageView defaultDownload,
                               ImageView defaultLocation,
                               TextView fullName, ImageView includeSearch,
                               ImageButton itemActions, TextView name, TextView status) {
        this.root = root;
        this.defaultDownload = defaultDownload;
        this.defaultLocation = defaultLocation;
        this.fullName = fullName;
        this.includeSearch = includeSearch;
        this.itemActions = itemActions;
        this.name = name;
        this.status = status;
    }

    public RelativeLayout getRoot() {
        return root;
    }

    public static PathTreeRowBinding bind(View view) {
        // Reassigned before each lookup so that, when the nested checks fall through, it names the
        // lookup that returned null. The order of lookups decides which ID is reported when
        // several are missing: with both treepath_name and treepath_status absent, only
        // treepath_name is reported.
        int id;
        id = R.id.treepath_default_download;
        ImageView defaultDownload = (ImageView) ViewBindings.findChildViewById(view, id);
        if (defaultDownload != null) {
            id = R.id.treepath_default_location;
            ImageView defaultLocation = (ImageView) ViewBindings.findChildViewById(view, id);
            if (defaultLocation != null) {
                id = R.id.treepath_fullname;
                TextView fullName = (TextView) ViewBindings.findChildViewById(view, id);
                if (fullName != null) {
                    id = R.id.treepath_include_search;
                    ImageView includeSearch = (ImageView) ViewBindings.findChildViewById(view, id);
                    if (includeSearch != null) {
                        id = R.id.treepath_item_actions;
                        ImageButton itemActions = (ImageButton) ViewBindings.findChildViewById(view, id);
                        if (itemActions != null) {
                            id = R.id.treepath_name;
                            TextView name = (TextView) ViewBindings.findChildViewById(view, id);
                            if (name != null) {
                                id = R.id.treepath_status;
                                TextView status = (TextView) ViewBindings.findChildViewById(view, id);
                                if (status != null) {
                                    // Seven nested non-null checks guard this call, so every
                                    // public field of a returned holder is non-null.
                                    return new PathTreeRowBinding((RelativeLayout) view, defaultDownload,
                                            defaultLocation, fullName, includeSearch, itemActions, name,
                                            status);
                                }
                            }
                        }
                    }
                }
            }
        }
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public static PathTreeRowBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                             boolean attachToParent) {
        // Parent is passed only so the inflater can build layout params. Attaching happens in the
        // next step, before bind runs, so when attachToParent is true a failure in bind leaves the
        // view already added to parent.
        View view = inflater.inflate(R.layout.pathtree_row, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }
}
