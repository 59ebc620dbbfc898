/*
 * Binds a search-result header whose root is a LinearLayout containing two nested LinearLayouts, a
 * SortSelection view and two status ImageViews. inflate builds the header from
 * search_result_header and passes it to bind, which casts the root first and then resolves the
 * five children in order. The root is exposed both through getRoot and through the public
 * rootLayout field, which hold the same object.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBindings;
import net.alromex.android.search.SortSelection;
import net.alromex.hactarLite.R;

public final class SearchResultHeaderBinding {
    private final LinearLayout root;
    /**
     * Holds the same object as root, so this field and getRoot return one view.
     */
    public final LinearLayout rootLayout;
    public final LinearLayout nextMoveLayout;
    public final LinearLayout sortLayout;
    public final SortSelection sortingSpinner;
    public final ImageView statusLocal;
    public final ImageView statusNet;

    private SearchResultHeaderBinding(LinearLayout root, LinearLayout rootLayout,
                                      LinearLayout nextMoveLayout, LinearLayout sortLayout,
                                      SortSelection sortingSpinner, ImageView statusLocal,
                                      ImageView statusNet) {
        this.root = root;
        this.rootLayout = rootLayout;
        this.nextMoveLayout = nextMoveLayout;
        this.sortLayout = sortLayout;
        this.sortingSpinner = sortingSpinner;
        this.statusLocal = statusLocal;
        this.statusNet = statusNet;
    }

    public LinearLayout getRoot() {
        return root;
    }

    public static SearchResultHeaderBinding bind(View view) {
        int id;
        // Cast before any lookup, unlike the other bindings. A root that is not a LinearLayout
        // therefore throws ClassCastException even when every child is present.
        LinearLayout rootLayout = (LinearLayout) view;
        id = R.id.search_result_nextmove_layout;
        LinearLayout nextMoveLayout = (LinearLayout) ViewBindings.findChildViewById(view, id);
        if (nextMoveLayout != null) {
            id = R.id.search_result_sort_layout;
            LinearLayout sortLayout = (LinearLayout) ViewBindings.findChildViewById(view, id);
            if (sortLayout != null) {
                id = R.id.search_sorting_spinner;
                SortSelection sortingSpinner = (SortSelection) ViewBindings.findChildViewById(view, id);
                if (sortingSpinner != null) {
                    id = R.id.search_status_local;
                    ImageView statusLocal = (ImageView) ViewBindings.findChildViewById(view, id);
                    if (statusLocal != null) {
                        id = R.id.search_status_net;
                        ImageView statusNet = (ImageView) ViewBindings.findChildViewById(view, id);
                        if (statusNet != null) {
                            // rootLayout is passed twice, filling both root and the public
                            // rootLayout field with the one root view.
                            return new SearchResultHeaderBinding(rootLayout, rootLayout,
                                    nextMoveLayout, sortLayout, sortingSpinner, statusLocal,
                                    statusNet);
                        }
                    }
                }
            }
        }
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public static SearchResultHeaderBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                    boolean attachToParent) {
        // Parent only supplies layout params to the inflater. Attaching is done below on request,
        // which then needs a non-null parent.
        View view = inflater.inflate(R.layout.search_result_header, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }
}
