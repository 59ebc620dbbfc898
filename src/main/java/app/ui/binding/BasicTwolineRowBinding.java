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
 * A view binding for a {@link View} defined in the R.layout.basic_twoline_row layout
 */
public final class BasicTwolineRowBinding {

    /**
     * The view defined in the basic_twoline_row layout
     */
    @NonNull
    private final LinearLayout rootView;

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
     * Only bind creates instances, so each view has passed a null check before it gets here.
     */
    private BasicTwolineRowBinding(@NonNull LinearLayout rootView, @NonNull TextView row1, @NonNull TextView row2) {
        this.rootView = rootView;
        this.row1 = row1;
        this.row2 = row2;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflate and bind a new instance of {@link BasicTwolineRowBinding} from the given inflater.
     *
     * @param inflater The inflater used to inflate the layout resource attached to this binding.
     * @param parent Optional view to be the parent of the generated hierarchy (if attachToRoot is
     * true), or else simply an object that provides a set of LayoutParams values for root of the
     * returned hierarchy (if attachToRoot is false).
     * @param attachToParent Whether the inflated hierarchy should be attached to the parent view.
     * If false, parent is only used to create the correct subclass of LayoutParams for the root
     * view in the XML.
     * @return The new instance of {@link BasicTwolineRowBinding} based on the layout and optionally attached to the given view group.
     */
    @NonNull
    public static BasicTwolineRowBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                 boolean attachToParent) {
        // Inflating with attachToRoot false returns the row's own root rather than the parent,
        // while parent still supplies the LayoutParams. Attaching is then done by hand, and with
        // attachToParent true a null parent throws.
        View view = inflater.inflate(R.layout.basic_twoline_row, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * Bind an existing view hierarchy to a new instance of {@link BasicTwolineRowBinding}.
     *
     * @param rootView The root view of an existing view hierarchy corresponding to the layout resource.
     * @return The new instance of {@link BasicTwolineRowBinding} based on the layout resource.
     */
    @NonNull
    public static BasicTwolineRowBinding bind(@NonNull View rootView) {
        // id always holds the ID last looked up, so the message names the first missing view, e.g.
        // row2's name when row1 was found.
        int id;
        missingId: {
            id = R.id.row1;
            TextView row1 = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (row1 != null) {
                id = R.id.row2;
                TextView row2 = (TextView) ViewBindings.findChildViewById(rootView, id);
                if (row2 != null) {
                    // The root must be a LinearLayout; any other root makes this cast throw
                    // ClassCastException.
                    return new BasicTwolineRowBinding((LinearLayout) rootView, row1, row2);
                }
            }
            break missingId;
        }
        // Reached only through the break, after a lookup gave null. An ID with no resource name
        // makes this call throw instead.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
