package app.ui.binding;

import androidx.viewbinding.ViewBindings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.alromex.hactarLite.R;

/**
 * A view binding for a {@link View} defined in the R.layout.file_browser_list layout
 */
public final class FileBrowserListBinding {

    /**
     * The view defined in the file_browser_list layout
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * The TextView with ID empty
     */
    @NonNull
    public final TextView empty;

    /**
     * The TextView with ID filebrowser_path
     */
    @NonNull
    public final TextView filebrowserPath;

    /**
     * The GridView with ID list
     */
    @NonNull
    public final GridView list;

    /**
     * Only bind constructs this, with the three views already checked non-null.
     */
    private FileBrowserListBinding(@NonNull LinearLayout rootView, @NonNull TextView empty,
                                   @NonNull TextView filebrowserPath, @NonNull GridView list) {
        this.rootView = rootView;
        this.empty = empty;
        this.filebrowserPath = filebrowserPath;
        this.list = list;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflate and bind a new instance of {@link FileBrowserListBinding} from the given inflater.
     *
     * @param inflater The inflater used to inflate the layout resource attached to this binding.
     * @param parent Optional view to be the parent of the generated hierarchy (if attachToRoot is
     * true), or else simply an object that provides a set of LayoutParams values for root of the
     * returned hierarchy (if attachToRoot is false).
     * @param attachToParent Whether the inflated hierarchy should be attached to the parent view.
     * If false, parent is only used to create the correct subclass of LayoutParams for the root
     * view in the XML.
     * @return The new instance of {@link FileBrowserListBinding} based on the layout and optionally attached to the given view group.
     */
    @NonNull
    public static FileBrowserListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                 boolean attachToParent) {
        // Inflated detached so the returned view is the list's own root. The parent is used only
        // for LayoutParams, then attached explicitly; attachToParent true needs a non-null parent.
        View view = inflater.inflate(R.layout.file_browser_list, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * Bind an existing view hierarchy to a new instance of {@link FileBrowserListBinding}.
     *
     * @param rootView The root view of an existing view hierarchy corresponding to the layout resource.
     * @return The new instance of {@link FileBrowserListBinding} based on the layout resource.
     */
    @NonNull
    public static FileBrowserListBinding bind(@NonNull View rootView) {
        // Each lookup assigns id first, so a null result leaves id naming the missing view. Only
        // the first missing view in this order is reported.
        int id;
        missingId: {
            // This and the list use platform IDs from android.R, so an error for them reads
            // "android:id/empty" or "android:id/list" rather than the app package.
            id = android.R.id.empty;
            TextView empty = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (empty != null) {
                id = R.id.filebrowser_path;
                TextView filebrowserPath = (TextView) ViewBindings.findChildViewById(rootView, id);
                if (filebrowserPath != null) {
                    id = android.R.id.list;
                    GridView list = (GridView) ViewBindings.findChildViewById(rootView, id);
                    if (list != null) {
                        // The root must be a LinearLayout, or this cast throws.
                        return new FileBrowserListBinding((LinearLayout) rootView, empty, filebrowserPath, list);
                    }
                }
            }
            break missingId;
        }
        // Only reached after a lookup gave null, since success returns inside the block.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
