/*
 * Binds the five required children of a path-tree layout rooted at a LinearLayout: a floating
 * action button, a button, two text views and a RecyclerView. bind looks up each child by ID in a
 * fixed nesting order and stops at the first one missing, so the later lookups never run.
 * Instances come only from bind, which takes a root view that has already been inflated.
 */
package app.ui.binding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import androidx.viewbinding.ViewBindings;
import net.alromex.hactarLite.R;

public final class PathTreeBinding {
    private final LinearLayout root;
    public final FloatingActionButton grantPermButton;
    public final Button showMoreButton;
    public final TextView text1;
    public final TextView text2;
    public final RecyclerView valuesList;

    private PathTreeBinding(LinearLayout root, FloatingActionButton grantPermButton,
                            Button showMoreButton, TextView text1, TextView text2,
                            RecyclerView valuesList) {
        this.root = root;
        this.grantPermButton = grantPermButton;
        this.showMoreButton = showMoreButton;
        this.text1 = text1;
        this.text2 = text2;
        this.valuesList = valuesList;
    }

    public static PathTreeBinding bind(View view) {
        int id;
        id = R.id.pathtree_grant_perm;
        // findChildViewById returns null when no child carries the ID. A view that is found but
        // has a different type fails this cast with ClassCastException instead.
        FloatingActionButton grantPermButton = (FloatingActionButton) ViewBindings.findChildViewById(view, id);
        if (grantPermButton != null) {
            id = R.id.pathtree_showmore;
            Button showMoreButton = (Button) ViewBindings.findChildViewById(view, id);
            if (showMoreButton != null) {
                id = R.id.pathtree_text1;
                TextView text1 = (TextView) ViewBindings.findChildViewById(view, id);
                if (text1 != null) {
                    id = R.id.pathtree_text2;
                    TextView text2 = (TextView) ViewBindings.findChildViewById(view, id);
                    if (text2 != null) {
                        id = R.id.pathtree_values;
                        RecyclerView valuesList = (RecyclerView) ViewBindings.findChildViewById(view, id);
                        if (valuesList != null) {
                            return new PathTreeBinding((LinearLayout) view, grantPermButton,
                                    showMoreButton, text1, text2, valuesList);
                        }
                    }
                }
            }
        }
        // Reached only after a null lookup, with id still set to that lookup's ID. getResourceName
        // turns the number into its readable package:type/entry name. For example, if text1 is
        // found but text2 is not, the message names pathtree_text2.
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
