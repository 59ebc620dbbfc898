/*
 * Collects three ToggleImageButton children, found by their search_continue IDs, from a given root
 * view of any type. bind looks up all three and returns a holder without checking them. Any field
 * is therefore null when its ID is absent from the tree, and callers must allow for that.
 */
package app.ui.binding;

import android.view.View;

import androidx.viewbinding.ViewBindings;
import net.alromex.android.util.ToggleImageButton;
import net.alromex.hactarLite.R;

public final class SearchContinueBinding {
    private final View root;
    public final ToggleImageButton continueAny;
    public final ToggleImageButton continueBlack;
    public final ToggleImageButton continueWhite;

    private SearchContinueBinding(View root, ToggleImageButton continueAny,
                                  ToggleImageButton continueBlack, ToggleImageButton continueWhite) {
        this.root = root;
        this.continueAny = continueAny;
        this.continueBlack = continueBlack;
        this.continueWhite = continueWhite;
    }

    public static SearchContinueBinding bind(View view) {
        ToggleImageButton continueAny = (ToggleImageButton) ViewBindings.findChildViewById(view, R.id.search_continue_any);
        ToggleImageButton continueBlack = (ToggleImageButton) ViewBindings.findChildViewById(view, R.id.search_continue_black);
        ToggleImageButton continueWhite = (ToggleImageButton) ViewBindings.findChildViewById(view, R.id.search_continue_white);
        // The root is kept as a plain View, so unlike the other bindings no cast is applied and no
        // root type is required.
        return new SearchContinueBinding(view, continueAny, continueBlack, continueWhite);
    }

}
