/*
 * Wraps the inflated tsumego_list view tree and exposes its root and its optional title text.
 * inflate builds the tree detached and adds it to the parent only on request. It then hands the
 * tree to bind, which looks up the title child and casts the root.
 */
package binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import net.alromex.hactarLite.R;

/**
 * A view binding for the R.layout.tsumego_list layout: the problem list of one collection, with
 * an optional title.
 */
public final class TsumegoListBinding {

    @NonNull
    private final LinearLayout rootView;

    /**
     * Null when the root has no child with id title_text; bind accepts that instead of failing.
     */
    @Nullable
    public final TextView titleText;

    private TsumegoListBinding(@NonNull LinearLayout rootView, @Nullable TextView titleText) {
        this.rootView = rootView;
        this.titleText = titleText;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static TsumegoListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                             boolean attachToParent) {
        // Passing the parent with attachToRoot false gives the root the parent's layout params,
        // while the adding stays under this method's control.
        View view = inflater.inflate(R.layout.tsumego_list, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    @NonNull
    public static TsumegoListBinding bind(@NonNull View rootView) {
        TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, R.id.title_text);
        return new TsumegoListBinding((LinearLayout) rootView, titleText);
    }
}
