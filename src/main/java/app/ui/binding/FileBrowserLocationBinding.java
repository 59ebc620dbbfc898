package app.ui.binding;

import androidx.viewbinding.ViewBindings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.alromex.hactarLite.R;

/**
 * A view binding for a {@link View} defined in the R.layout.file_browser_location layout
 */
public final class FileBrowserLocationBinding {

    /**
     * The view defined in the file_browser_location layout
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * The TextView with ID error
     */
    @NonNull
    public final TextView error;

    /**
     * The TextView with ID row1
     */
    @NonNull
    public final TextView row1;

    /**
     * The TextView with ID row2
     */
    @NonNull
    public final TextView row2;

    /**
     * Only bind calls this, passing error, row1 and row2 after each passed its null check.
     */
    private FileBrowserLocationBinding(@NonNull LinearLayout rootView, @NonNull TextView error,
                                       @NonNull TextView row1, @NonNull TextView row2) {
        this.rootView = rootView;
        this.error = error;
        this.row1 = row1;
        this.row2 = row2;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflate and bind a new instance of {@link FileBrowserLocationBinding} from the given inflater.
     *
     * @param inflater The inflater used to inflate the layout resource attached to this binding.
     * @param parent Optional view to be the parent of the generated hierarchy (if attachToRoot is
     * true), or else simply an object that provides a set of LayoutParams values for root of the
     * returned hierarchy (if attachToRoot is false).
     * @param attachToParent Whether the inflated hierarchy should be attached to the parent view.
     * If false, parent is only used to create the correct subclass of LayoutParams for the root
     * view in the XML.
     * @return The new instance of {@link FileBrowserLocationBinding} based on the layout and optionally attached to the given view group.
     */
    @NonNull
    public static FileBrowserLocationBinding inflate(@NonNull LayoutInflater inflater,
                                                     @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater never attaches, so bind gets this layout's root. The parent only supplies
        // LayoutParams and is attached to by hand, which requires a non-null parent when
        // attachToParent is true.
        View view = inflater.inflate(R.layout.file_browser_location, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * Bind an existing view hierarchy to a new instance of {@link FileBrowserLocationBinding}.
     *
     * @param rootView The root view of an existing view hierarchy corresponding to the layout resource.
     * @return The new instance of {@link FileBrowserLocationBinding} based on the layout resource.
     */
    @NonNull
    public static FileBrowserLocationBinding bind(@NonNull View rootView) {
        // id follows each lookup in turn, so the thrown message names the first missing view, e.g.
        // row1 when error was found but row1 was not.
        int id;
        missingId: {
            id = R.id.error;
            TextView error = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (error != null) {
                id = R.id.row1;
                TextView row1 = (TextView) ViewBindings.findChildViewById(rootView, id);
                if (row1 != null) {
                    id = R.id.row2;
                    TextView row2 = (TextView) ViewBindings.findChildViewById(rootView, id);
                    if (row2 != null) {
                        // The root must be a LinearLayout; any other root makes this cast throw
                        // ClassCastException.
                        return new FileBrowserLocationBinding((LinearLayout) rootView, error, row1, row2);
                    }
                }
            }
            break missingId;
        }
        // Runs only after a null lookup. The name comes back as "package:id/entry", and an ID
        // without a resource name throws here instead.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
