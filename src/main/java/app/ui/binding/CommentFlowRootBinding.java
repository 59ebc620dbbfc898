package app.ui.binding;

import androidx.viewbinding.ViewBindings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.slidingpanelayout.widget.SlidingPaneLayout;

import net.alromex.hactarLite.R;

/**
 * A view binding for a {@link View} defined in the R.layout.comment_flow_root layout
 */
public final class CommentFlowRootBinding {

    /**
     * The view defined in the comment_flow_root layout
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * The FragmentContainerView with ID comment_content_fragment
     */
    @NonNull
    public final FragmentContainerView contentFragment;

    /**
     * The ConstraintLayout with ID comment_flow_buttons
     */
    @NonNull
    public final ConstraintLayout flowButtons;

    /**
     * The FragmentContainerView with ID comment_flow_fragment_layout
     */
    @NonNull
    public final FragmentContainerView flowFragmentLayout;

    /**
     * The Button with ID comment_flow_next
     */
    @NonNull
    public final Button flowNext;

    /**
     * The Button with ID comment_flow_prev
     */
    @NonNull
    public final Button flowPrev;

    /**
     * The SlidingPaneLayout with ID comment_flow_sliding
     */
    @NonNull
    public final SlidingPaneLayout flowSliding;

    /**
     * The Toolbar with ID toolbar
     */
    @NonNull
    public final Toolbar toolbar;

    /**
     * The Spinner with ID toolbar_spinner_nav
     */
    @NonNull
    public final Spinner toolbarSpinnerNav;

    /**
     * Called only from bind, after every required view has passed its null check, so no argument
     * here is null.
     */
    private CommentFlowRootBinding(@NonNull LinearLayout rootView,
                                   @NonNull FragmentContainerView contentFragment, @NonNull ConstraintLayout flowButtons,
                                   @NonNull FragmentContainerView flowFragmentLayout, @NonNull Button flowNext,
                                   @NonNull Button flowPrev, @NonNull SlidingPaneLayout flowSliding, @NonNull Toolbar toolbar,
                                   @NonNull Spinner toolbarSpinnerNav) {
        this.rootView = rootView;
        this.contentFragment = contentFragment;
        this.flowButtons = flowButtons;
        this.flowFragmentLayout = flowFragmentLayout;
        this.flowNext = flowNext;
        this.flowPrev = flowPrev;
        this.flowSliding = flowSliding;
        this.toolbar = toolbar;
        this.toolbarSpinnerNav = toolbarSpinnerNav;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflate and bind a new instance of {@link CommentFlowRootBinding} from the given inflater.
     *
     * @param inflater The inflater used to inflate the layout resource attached to this binding.
     * @param parent Optional view to be the parent of the generated hierarchy (if attachToRoot is
     * true), or else simply an object that provides a set of LayoutParams values for root of the
     * returned hierarchy (if attachToRoot is false).
     * @param attachToParent Whether the inflated hierarchy should be attached to the parent view.
     * If false, parent is only used to create the correct subclass of LayoutParams for the root
     * view in the XML.
     * @return The new instance of {@link CommentFlowRootBinding} based on the layout and optionally attached to the given view group.
     */
    @NonNull
    public static CommentFlowRootBinding inflate(@NonNull LayoutInflater inflater,
                                                 @Nullable ViewGroup parent, boolean attachToParent) {
        // The layout is always inflated detached, so the returned view is this layout's own root
        // and not the parent. With a non-null parent the root still gets matching LayoutParams.
        // With attachToParent true, parent must be non-null or addView throws.
        View view = inflater.inflate(R.layout.comment_flow_root, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * Inflate and bind a new instance of {@link CommentFlowRootBinding} from the given inflater.
     *
     * @param inflater The inflater used to inflate the layout resource attached to this binding.
     * @return The new instance of {@link CommentFlowRootBinding} based on the layout and optionally attached to the given view group.
     */
    @NonNull
    public static CommentFlowRootBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the inflater makes no LayoutParams for the root, so the caller must set
        // them when it adds the view.
        return inflate(inflater, null, false);
    }

    /**
     * Bind an existing view hierarchy to a new instance of {@link CommentFlowRootBinding}.
     *
     * @param rootView The root view of an existing view hierarchy corresponding to the layout resource.
     * @return The new instance of {@link CommentFlowRootBinding} based on the layout resource.
     */
    @NonNull
    public static CommentFlowRootBinding bind(@NonNull View rootView) {
        // The lookups run in the order below, and each one assigns id first. When one gives null,
        // id names that view, so the error reports the first missing view and not every missing
        // one.
        int id;
        missingId: {
            id = R.id.comment_content_fragment;
            FragmentContainerView contentFragment = (FragmentContainerView) ViewBindings.findChildViewById(rootView, id);
            if (contentFragment != null) {
                id = R.id.comment_flow_buttons;
                ConstraintLayout flowButtons = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
                if (flowButtons != null) {
                    id = R.id.comment_flow_fragment_layout;
                    FragmentContainerView flowFragmentLayout = (FragmentContainerView) ViewBindings.findChildViewById(rootView, id);
                    if (flowFragmentLayout != null) {
                        id = R.id.comment_flow_next;
                        Button flowNext = (Button) ViewBindings.findChildViewById(rootView, id);
                        if (flowNext != null) {
                            id = R.id.comment_flow_prev;
                            Button flowPrev = (Button) ViewBindings.findChildViewById(rootView, id);
                            if (flowPrev != null) {
                                id = R.id.comment_flow_sliding;
                                SlidingPaneLayout flowSliding = (SlidingPaneLayout) ViewBindings.findChildViewById(rootView, id);
                                if (flowSliding != null) {
                                    id = R.id.toolbar;
                                    Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
                                    if (toolbar != null) {
                                        id = R.id.toolbar_spinner_nav;
                                        Spinner toolbarSpinnerNav = (Spinner) ViewBindings.findChildViewById(rootView, id);
                                        if (toolbarSpinnerNav != null) {
                                            // The root must be a LinearLayout; any other root type
                                            // makes this cast throw.
                                            return new CommentFlowRootBinding((LinearLayout) rootView, contentFragment,
                                                    flowButtons, flowFragmentLayout, flowNext, flowPrev, flowSliding,
                                                    toolbar, toolbarSpinnerNav);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Only a null lookup reaches this break, because success returns from inside the
            // block.
            break missingId;
        }
        // The message carries the full resource name, e.g. "net.alromex.hactarLite:id/toolbar"
        // when only the toolbar is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
