package app.ui.binding;

import androidx.viewbinding.ViewBindings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import net.alromex.hactarLite.R;

/**
 * A view binding for a {@link View} defined in the R.layout.file_browser_root layout
 */
public final class FileBrowserRootBinding {

    /**
     * The view defined in the file_browser_root layout
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * The FrameLayout with ID browser_list_fragment
     */
    @NonNull
    public final FrameLayout browserListFragment;

    /**
     * The EditText with ID scope_browser_filename
     */
    @NonNull
    public final EditText scopeBrowserFilename;

    /**
     * The LinearLayout with ID scope_browser_name_layout
     */
    @NonNull
    public final LinearLayout scopeBrowserNameLayout;

    /**
     * The Button with ID scope_browser_save_button
     */
    @NonNull
    public final Button scopeBrowserSaveButton;

    /**
     * The Toolbar with ID toolbar
     */
    @NonNull
    public final Toolbar toolbar;

    /**
     * bind is the only caller; all five views have passed a null check in lookup order.
     */
    private FileBrowserRootBinding(@NonNull LinearLayout rootView,
                                   @NonNull FrameLayout browserListFragment,
                                   @NonNull EditText scopeBrowserFilename,
                                   @NonNull LinearLayout scopeBrowserNameLayout,
                                   @NonNull Button scopeBrowserSaveButton, @NonNull Toolbar toolbar) {
        this.rootView = rootView;
        this.browserListFragment = browserListFragment;
        this.scopeBrowserFilename = scopeBrowserFilename;
        this.scopeBrowserNameLayout = scopeBrowserNameLayout;
        this.scopeBrowserSaveButton = scopeBrowserSaveButton;
        this.toolbar = toolbar;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflate and bind a new instance of {@link FileBrowserRootBinding} from the given inflater.
     *
     * @param inflater The inflater used to inflate the layout resource attached to this binding.
     * @param parent Optional view to be the parent of the generated hierarchy (if attachToRoot is
     * true), or else simply an object that provides a set of LayoutParams values for root of the
     * returned hierarchy (if attachToRoot is false).
     * @param attachToParent Whether the inflated hierarchy should be attached to the parent view.
     * If false, parent is only used to create the correct subclass of LayoutParams for the root
     * view in the XML.
     * @return The new instance of {@link FileBrowserRootBinding} based on the layout and optionally attached to the given view group.
     */
    @NonNull
    public static FileBrowserRootBinding inflate(@NonNull LayoutInflater inflater,
                                                 @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated with attachToRoot false so the result is this layout's root, not the parent. A
        // given parent still determines the root's LayoutParams. Attaching is done with addView,
        // so attachToParent true with a null parent throws.
        View view = inflater.inflate(R.layout.file_browser_root, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * Inflate and bind a new instance of {@link FileBrowserRootBinding} from the given inflater.
     *
     * @param inflater The inflater used to inflate the layout resource attached to this binding.
     * @return The new instance of {@link FileBrowserRootBinding} based on the layout and optionally attached to the given view group.
     */
    @NonNull
    public static FileBrowserRootBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent means no LayoutParams for the root; the caller must provide them when it adds
        // the view.
        return inflate(inflater, null, false);
    }

    /**
     * Bind an existing view hierarchy to a new instance of {@link FileBrowserRootBinding}.
     *
     * @param rootView The root view of an existing view hierarchy corresponding to the layout resource.
     * @return The new instance of {@link FileBrowserRootBinding} based on the layout resource.
     */
    @NonNull
    public static FileBrowserRootBinding bind(@NonNull View rootView) {
        // Each step sets id before looking up, so when a lookup gives null, id names that view.
        // The message reports only the first missing view in this order.
        int id;
        missingId: {
            id = R.id.browser_list_fragment;
            // A view of another class under this ID makes the cast throw ClassCastException
            // instead of reporting a missing view.
            FrameLayout browserListFragment = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (browserListFragment != null) {
                id = R.id.scope_browser_filename;
                EditText scopeBrowserFilename = (EditText) ViewBindings.findChildViewById(rootView, id);
                if (scopeBrowserFilename != null) {
                    id = R.id.scope_browser_name_layout;
                    LinearLayout scopeBrowserNameLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                    if (scopeBrowserNameLayout != null) {
                        id = R.id.scope_browser_save_button;
                        Button scopeBrowserSaveButton = (Button) ViewBindings.findChildViewById(rootView, id);
                        if (scopeBrowserSaveButton != null) {
                            id = R.id.toolbar;
                            Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
                            if (toolbar != null) {
                                // The root must be a LinearLayout, or this cast throws.
                                return new FileBrowserRootBinding((LinearLayout) rootView, browserListFragment,
                                        scopeBrowserFilename, scopeBrowserNameLayout, scopeBrowserSaveButton,
                                        toolbar);
                            }
                        }
                    }
                }
            }
            // Reached only through a null lookup; a full match returns above.
            break missingId;
        }
        // Gives a name such as "net.alromex.hactarLite:id/scope_browser_save_button". An ID
        // unknown to the resources throws here.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
