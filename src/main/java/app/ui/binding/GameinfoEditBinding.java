package app.ui.binding;

import androidx.viewbinding.ViewBindings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import net.alromex.hactarLite.R;

/**
 * A view binding for a {@link View} defined in the R.layout.gameinfo_edit layout
 */
public final class GameinfoEditBinding {

    /**
     * The view defined in the gameinfo_edit layout
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * The Barrier with ID barrier
     */
    @NonNull
    public final Barrier barrier;

    /**
     * The FrameLayout with ID gameinfo_base_view (optional)
     */
    @Nullable
    public final FrameLayout gameinfoBaseView;

    /**
     * The FrameLayout with ID gameinfo_ext_view (optional)
     */
    @Nullable
    public final FrameLayout gameinfoExtView;

    /**
     * The ViewPager with ID gameinfo_pager (optional)
     */
    @Nullable
    public final ViewPager gameinfoPager;

    /**
     * The Button with ID infoedit_create_change_name
     */
    @NonNull
    public final Button infoeditCreateChangeName;

    /**
     * The TextView with ID infoedit_create_dir
     */
    @NonNull
    public final TextView infoeditCreateDir;

    /**
     * The TextView with ID infoedit_create_dir_label
     */
    @NonNull
    public final TextView infoeditCreateDirLabel;

    /**
     * The LinearLayout with ID infoedit_create_layout
     */
    @NonNull
    public final LinearLayout infoeditCreateLayout;

    /**
     * The TextView with ID infoedit_create_name
     */
    @NonNull
    public final TextView infoeditCreateName;

    /**
     * The TextView with ID infoedit_create_name_label
     */
    @NonNull
    public final TextView infoeditCreateNameLabel;

    /**
     * The ConstraintLayout with ID infoedit_create_name_layout
     */
    @NonNull
    public final ConstraintLayout infoeditCreateNameLayout;

    /**
     * The Toolbar with ID toolbar
     */
    @NonNull
    public final Toolbar toolbar;

    /**
     * The TabLayout with ID toolbar_tabs (optional)
     */
    @Nullable
    public final TabLayout toolbarTabs;

    /**
     * gameinfoBaseView, gameinfoExtView, gameinfoPager and toolbarTabs may be null; callers must
     * check them before use. All other arguments have passed a null check in bind.
     */
    private GameinfoEditBinding(@NonNull LinearLayout rootView, @NonNull Barrier barrier,
                                @Nullable FrameLayout gameinfoBaseView,
                                @Nullable FrameLayout gameinfoExtView, @Nullable ViewPager gameinfoPager,
                                @NonNull Button infoeditCreateChangeName,
                                @NonNull TextView infoeditCreateDir,
                                @NonNull TextView infoeditCreateDirLabel,
                                @NonNull LinearLayout infoeditCreateLayout,
                                @NonNull TextView infoeditCreateName,
                                @NonNull TextView infoeditCreateNameLabel,
                                @NonNull ConstraintLayout infoeditCreateNameLayout,
                                @NonNull Toolbar toolbar, @Nullable TabLayout toolbarTabs) {
        this.rootView = rootView;
        this.barrier = barrier;
        this.gameinfoBaseView = gameinfoBaseView;
        this.gameinfoExtView = gameinfoExtView;
        this.gameinfoPager = gameinfoPager;
        this.infoeditCreateChangeName = infoeditCreateChangeName;
        this.infoeditCreateDir = infoeditCreateDir;
        this.infoeditCreateDirLabel = infoeditCreateDirLabel;
        this.infoeditCreateLayout = infoeditCreateLayout;
        this.infoeditCreateName = infoeditCreateName;
        this.infoeditCreateNameLabel = infoeditCreateNameLabel;
        this.infoeditCreateNameLayout = infoeditCreateNameLayout;
        this.toolbar = toolbar;
        this.toolbarTabs = toolbarTabs;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflate and bind a new instance of {@link GameinfoEditBinding} from the given inflater.
     *
     * @param inflater The inflater used to inflate the layout resource attached to this binding.
     * @param parent Optional view to be the parent of the generated hierarchy (if attachToRoot is
     * true), or else simply an object that provides a set of LayoutParams values for root of the
     * returned hierarchy (if attachToRoot is false).
     * @param attachToParent Whether the inflated hierarchy should be attached to the parent view.
     * If false, parent is only used to create the correct subclass of LayoutParams for the root
     * view in the XML.
     * @return The new instance of {@link GameinfoEditBinding} based on the layout and optionally attached to the given view group.
     */
    @NonNull
    public static GameinfoEditBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                              boolean attachToParent) {
        // Inflated with attachToRoot false, so bind receives this layout's root and not the
        // parent. The parent only supplies LayoutParams, and attaching happens through addView,
        // which throws when attachToParent is true and parent is null.
        View view = inflater.inflate(R.layout.gameinfo_edit, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * Inflate and bind a new instance of {@link GameinfoEditBinding} from the given inflater.
     *
     * @param inflater The inflater used to inflate the layout resource attached to this binding.
     * @return The new instance of {@link GameinfoEditBinding} based on the layout and optionally attached to the given view group.
     */
    @NonNull
    public static GameinfoEditBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent the root gets no LayoutParams from the inflater, so the caller must
        // supply them when it adds the view.
        return inflate(inflater, null, false);
    }

    /**
     * Bind an existing view hierarchy to a new instance of {@link GameinfoEditBinding}.
     *
     * @param rootView The root view of an existing view hierarchy corresponding to the layout resource.
     * @return The new instance of {@link GameinfoEditBinding} based on the layout resource.
     */
    @NonNull
    public static GameinfoEditBinding bind(@NonNull View rootView) {
        // Required lookups assign id before running, so a null result leaves id naming that view.
        // Only the first missing required view in this order is reported.
        int id;
        missingId: {
            id = R.id.barrier;
            Barrier barrier = (Barrier) ViewBindings.findChildViewById(rootView, id);
            // The optional lookups run only after barrier is found. They never assign id, so a
            // missing optional view can never appear in the error message.
            if (barrier != null) {
                // Optional views: not present in every layout variant, so null is allowed.
                FrameLayout gameinfoBaseView = (FrameLayout) ViewBindings.findChildViewById(rootView, R.id.gameinfo_base_view);
                FrameLayout gameinfoExtView = (FrameLayout) ViewBindings.findChildViewById(rootView, R.id.gameinfo_ext_view);
                ViewPager gameinfoPager = (ViewPager) ViewBindings.findChildViewById(rootView, R.id.gameinfo_pager);
                // id is reassigned here, so a missing button is reported by its own name and not
                // by barrier's.
                id = R.id.infoedit_create_change_name;
                Button infoeditCreateChangeName = (Button) ViewBindings.findChildViewById(rootView, id);
                if (infoeditCreateChangeName != null) {
                    id = R.id.infoedit_create_dir;
                    TextView infoeditCreateDir = (TextView) ViewBindings.findChildViewById(rootView, id);
                    if (infoeditCreateDir != null) {
                        id = R.id.infoedit_create_dir_label;
                        TextView infoeditCreateDirLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
                        if (infoeditCreateDirLabel != null) {
                            id = R.id.infoedit_create_layout;
                            LinearLayout infoeditCreateLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                            if (infoeditCreateLayout != null) {
                                id = R.id.infoedit_create_name;
                                TextView infoeditCreateName = (TextView) ViewBindings.findChildViewById(rootView, id);
                                if (infoeditCreateName != null) {
                                    id = R.id.infoedit_create_name_label;
                                    TextView infoeditCreateNameLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
                                    if (infoeditCreateNameLabel != null) {
                                        id = R.id.infoedit_create_name_layout;
                                        ConstraintLayout infoeditCreateNameLayout = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
                                        if (infoeditCreateNameLayout != null) {
                                            id = R.id.toolbar;
                                            Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
                                            if (toolbar != null) {
                                                // Optional view: null is allowed.
                                                TabLayout toolbarTabs = (TabLayout) ViewBindings.findChildViewById(rootView, R.id.toolbar_tabs);
                                                // The root must be a LinearLayout, or this cast
                                                // throws ClassCastException.
                                                return new GameinfoEditBinding((LinearLayout) rootView, barrier,
                                                        gameinfoBaseView, gameinfoExtView, gameinfoPager,
                                                        infoeditCreateChangeName, infoeditCreateDir,
                                                        infoeditCreateDirLabel, infoeditCreateLayout,
                                                        infoeditCreateName, infoeditCreateNameLabel,
                                                        infoeditCreateNameLayout, toolbar, toolbarTabs);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Only a null required lookup reaches this break; null optional views never do.
            break missingId;
        }
        // The name has the form "package:id/entry", e.g. "net.alromex.hactarLite:id/toolbar". An
        // ID with no resource name makes this call throw instead.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
