/*
 * Wraps the pathtree_edit_dialog layout, whose RelativeLayout root holds one required close
 * button. inflate builds the view tree and hands it to bind, which checks for the button and
 * returns the holder. getRoot exposes the root so callers can attach or show it.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.viewbinding.ViewBindings;
import net.alromex.hactarLite.R;

public final class PathTreeEditDialogBinding {
    private final RelativeLayout root;
    public final Button closeButton;

    private PathTreeEditDialogBinding(RelativeLayout root, Button closeButton) {
        this.root = root;
        this.closeButton = closeButton;
    }

    public static PathTreeEditDialogBinding bind(View view) {
        // With only one required child, a single null check replaces the nested chain used by the
        // other bindings. The root cast comes after that check.
        var id = R.id.pathtree_edit_close;
        Button closeButton = (Button) ViewBindings.findChildViewById(view, id);
        if (closeButton == null) {
            String missingId = view.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingId));
        }
        return new PathTreeEditDialogBinding((RelativeLayout) view, closeButton);
    }

    public static PathTreeEditDialogBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                    boolean attachToParent) {
        // Passing parent with attachToParent set to false lets the inflater build layout params
        // from parent without adding the view. The view is added below only on request, and then
        // parent must be non-null or addView throws.
        View view = inflater.inflate(R.layout.pathtree_edit_dialog, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public RelativeLayout getRoot() {
        return root;
    }
}
