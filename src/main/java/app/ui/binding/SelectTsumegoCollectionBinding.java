/*
 * Binds the select_tsumego_collection_root layout, a LinearLayout holding a Toolbar and two
 * Buttons. Either inflate overload builds the view tree and passes it to bind. bind checks the
 * toolbar and both buttons in order and throws an exception naming the first one missing.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import androidx.viewbinding.ViewBindings;
import net.alromex.hactarLite.R;

public final class SelectTsumegoCollectionBinding {
    private final LinearLayout root;
    public final Toolbar toolbar;
    public final Button addCustomButton;
    public final Button getMoreButton;

    private SelectTsumegoCollectionBinding(LinearLayout root, Toolbar toolbar,
                                           Button addCustomButton, Button getMoreButton) {
        this.root = root;
        this.toolbar = toolbar;
        this.addCustomButton = addCustomButton;
        this.getMoreButton = getMoreButton;
    }

    public LinearLayout getRoot() {
        return root;
    }

    public static SelectTsumegoCollectionBinding bind(View view) {
        int id;
        // Only children of this root are searched for R.id.toolbar, so toolbars elsewhere in the
        // window are not matched.
        id = R.id.toolbar;
        Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(view, id);
        if (toolbar != null) {
            id = R.id.tsumego_add_custom_button;
            Button addCustomButton = (Button) ViewBindings.findChildViewById(view, id);
            if (addCustomButton != null) {
                id = R.id.tsumego_get_more_button;
                Button getMoreButton = (Button) ViewBindings.findChildViewById(view, id);
                if (getMoreButton != null) {
                    return new SelectTsumegoCollectionBinding((LinearLayout) view,
                            toolbar, addCustomButton, getMoreButton);
                }
            }
        }
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public static SelectTsumegoCollectionBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                         boolean attachToParent) {
        // Parent supplies layout params only. Attachment happens below on request and then needs a
        // non-null parent.
        View view = inflater.inflate(R.layout.select_tsumego_collection_root, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    public static SelectTsumegoCollectionBinding inflate(LayoutInflater inflater) {
        // With a null parent the inflater has nothing to build layout params from, so the root's
        // layout_ attributes from the XML are not applied. Passing false keeps addView from being
        // called on null.
        return inflate(inflater, null, false);
    }
}
