package app.ui.binding;

import androidx.viewbinding.ViewBindings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.alromex.hactarLite.R;

/**
 * A view binding for a {@link View} defined in the R.layout.gameinfo_basic layout
 */
public final class GameinfoBasicBinding {

    /**
     * The view defined in the gameinfo_basic layout
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * The ImageView with ID blackMoveImage
     */
    @NonNull
    public final ImageView blackMoveImage;

    /**
     * The EditText with ID infoedit_black_name
     */
    @NonNull
    public final EditText infoeditBlackName;

    /**
     * The EditText with ID infoedit_black_rank
     */
    @NonNull
    public final EditText infoeditBlackRank;

    /**
     * The Spinner with ID infoedit_boardsize
     */
    @NonNull
    public final Spinner infoeditBoardsize;

    /**
     * The LinearLayout with ID infoedit_boardsize_Layout
     */
    @NonNull
    public final LinearLayout infoeditBoardsizeLayout;

    /**
     * The Spinner with ID infoedit_handicap
     */
    @NonNull
    public final Spinner infoeditHandicap;

    /**
     * The EditText with ID infoedit_komi
     */
    @NonNull
    public final EditText infoeditKomi;

    /**
     * The Spinner with ID infoedit_result_type
     */
    @NonNull
    public final Spinner infoeditResultType;

    /**
     * The Spinner with ID infoedit_result_win
     */
    @NonNull
    public final Spinner infoeditResultWin;

    /**
     * The EditText with ID infoedit_result_win_points
     */
    @NonNull
    public final EditText infoeditResultWinPoints;

    /**
     * The EditText with ID infoedit_white_name
     */
    @NonNull
    public final EditText infoeditWhiteName;

    /**
     * The EditText with ID infoedit_white_rank
     */
    @NonNull
    public final EditText infoeditWhiteRank;

    /**
     * The TextView with ID resultLabel
     */
    @NonNull
    public final TextView resultLabel;

    /**
     * The ImageView with ID whiteMoveImage
     */
    @NonNull
    public final ImageView whiteMoveImage;

    /**
     * Only bind creates instances, after all fourteen child views have passed their null checks,
     * so none of these arguments is null.
     */
    private GameinfoBasicBinding(@NonNull LinearLayout rootView, @NonNull ImageView blackMoveImage,
                                 @NonNull EditText infoeditBlackName, @NonNull EditText infoeditBlackRank,
                                 @NonNull Spinner infoeditBoardsize,
                                 @NonNull LinearLayout infoeditBoardsizeLayout,
                                 @NonNull Spinner infoeditHandicap, @NonNull EditText infoeditKomi,
                                 @NonNull Spinner infoeditResultType, @NonNull Spinner infoeditResultWin,
                                 @NonNull EditText infoeditResultWinPoints,
                                 @NonNull EditText infoeditWhiteName, @NonNull EditText infoeditWhiteRank,
                                 @NonNull TextView resultLabel, @NonNull ImageView whiteMoveImage) {
        this.rootView = rootView;
        this.blackMoveImage = blackMoveImage;
        this.infoeditBlackName = infoeditBlackName;
        this.infoeditBlackRank = infoeditBlackRank;
        this.infoeditBoardsize = infoeditBoardsize;
        this.infoeditBoardsizeLayout = infoeditBoardsizeLayout;
        this.infoeditHandicap = infoeditHandicap;
        this.infoeditKomi = infoeditKomi;
        this.infoeditResultType = infoeditResultType;
        this.infoeditResultWin = infoeditResultWin;
        this.infoeditResultWinPoints = infoeditResultWinPoints;
        this.infoeditWhiteName = infoeditWhiteName;
        this.infoeditWhiteRank = infoeditWhiteRank;
        this.resultLabel = resultLabel;
        this.whiteMoveImage = whiteMoveImage;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflate and bind a new instance of {@link GameinfoBasicBinding} from the given inflater.
     *
     * @param inflater The inflater used to inflate the layout resource attached to this binding.
     * @param parent Optional view to be the parent of the generated hierarchy (if attachToRoot is
     * true), or else simply an object that provides a set of LayoutParams values for root of the
     * returned hierarchy (if attachToRoot is false).
     * @param attachToParent Whether the inflated hierarchy should be attached to the parent view.
     * If false, parent is only used to create the correct subclass of LayoutParams for the root
     * view in the XML.
     * @return The new instance of {@link GameinfoBasicBinding} based on the layout and optionally attached to the given view group.
     */
    @NonNull
    public static GameinfoBasicBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                               boolean attachToParent) {
        // The layout is inflated detached, so bind receives this layout's own root. A non-null
        // parent only supplies matching LayoutParams. The view is then added by hand, so
        // attachToParent true needs a non-null parent or addView throws.
        View view = inflater.inflate(R.layout.gameinfo_basic, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * Bind an existing view hierarchy to a new instance of {@link GameinfoBasicBinding}.
     *
     * @param rootView The root view of an existing view hierarchy corresponding to the layout resource.
     * @return The new instance of {@link GameinfoBasicBinding} based on the layout resource.
     */
    @NonNull
    public static GameinfoBasicBinding bind(@NonNull View rootView) {
        // All fourteen views are required. Each step assigns id before its lookup, so when one
        // gives null, id still names it and the message reports that view. Only the first missing
        // view in this order is named, even if later ones are also absent, so fixing one may
        // reveal the next.
        int id;
        missingId: {
            id = R.id.blackMoveImage;
            // Each cast must match the class declared in the layout; a mismatch throws
            // ClassCastException here, not the missing-view error.
            ImageView blackMoveImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (blackMoveImage != null) {
                id = R.id.infoedit_black_name;
                EditText infoeditBlackName = (EditText) ViewBindings.findChildViewById(rootView, id);
                if (infoeditBlackName != null) {
                    id = R.id.infoedit_black_rank;
                    EditText infoeditBlackRank = (EditText) ViewBindings.findChildViewById(rootView, id);
                    if (infoeditBlackRank != null) {
                        id = R.id.infoedit_boardsize;
                        Spinner infoeditBoardsize = (Spinner) ViewBindings.findChildViewById(rootView, id);
                        if (infoeditBoardsize != null) {
                            // This ID has a capital L, so its resource name differs from
                            // infoedit_boardsize only by the "_Layout" suffix.
                            id = R.id.infoedit_boardsize_Layout;
                            LinearLayout infoeditBoardsizeLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                            if (infoeditBoardsizeLayout != null) {
                                id = R.id.infoedit_handicap;
                                Spinner infoeditHandicap = (Spinner) ViewBindings.findChildViewById(rootView, id);
                                if (infoeditHandicap != null) {
                                    id = R.id.infoedit_komi;
                                    EditText infoeditKomi = (EditText) ViewBindings.findChildViewById(rootView, id);
                                    if (infoeditKomi != null) {
                                        id = R.id.infoedit_result_type;
                                        Spinner infoeditResultType = (Spinner) ViewBindings.findChildViewById(rootView, id);
                                        if (infoeditResultType != null) {
                                            id = R.id.infoedit_result_win;
                                            Spinner infoeditResultWin = (Spinner) ViewBindings.findChildViewById(rootView, id);
                                            if (infoeditResultWin != null) {
                                                id = R.id.infoedit_result_win_points;
                                                EditText infoeditResultWinPoints = (EditText) ViewBindings.findChildViewById(rootView, id);
                                                if (infoeditResultWinPoints != null) {
                                                    id = R.id.infoedit_white_name;
                                                    EditText infoeditWhiteName = (EditText) ViewBindings.findChildViewById(rootView, id);
                                                    if (infoeditWhiteName != null) {
                                                        id = R.id.infoedit_white_rank;
                                                        EditText infoeditWhiteRank = (EditText) ViewBindings.findChildViewById(rootView, id);
                                                        if (infoeditWhiteRank != null) {
                                                            id = R.id.resultLabel;
                                                            TextView resultLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
                                                            if (resultLabel != null) {
                                                                id = R.id.whiteMoveImage;
                                                                ImageView whiteMoveImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
                                                                if (whiteMoveImage != null) {
                                                                    // The root must be a LinearLayout; any other root
                                                                    // type makes this cast throw.
                                                                    return new GameinfoBasicBinding((LinearLayout) rootView,
                                                                            blackMoveImage, infoeditBlackName, infoeditBlackRank,
                                                                            infoeditBoardsize, infoeditBoardsizeLayout,
                                                                            infoeditHandicap, infoeditKomi, infoeditResultType,
                                                                            infoeditResultWin, infoeditResultWinPoints,
                                                                            infoeditWhiteName, infoeditWhiteRank,
                                                                            resultLabel, whiteMoveImage);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Reached only when some lookup gave null, because a full match returns inside the
            // block.
            break missingId;
        }
        // The name has the form "package:id/entry", e.g.
        // "net.alromex.hactarLite:id/infoedit_komi". An ID with no resource name throws here
        // instead.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
