package app.ui.binding;

import androidx.viewbinding.ViewBindings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;

import net.alromex.android.board.Board;
import net.alromex.hactarLite.R;

/**
 * A view binding for a {@link View} defined in the R.layout.feedback layout
 */
public final class FeedbackBinding {

    /**
     * The view defined in the feedback layout
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * The Board with ID feedback_board
     */
    @NonNull
    public final Board feedbackBoard;

    /**
     * The TextInputEditText with ID feedbackEdit
     */
    @NonNull
    public final TextInputEditText feedbackEdit;

    /**
     * The ProgressBar with ID feedbackProgressBar
     */
    @NonNull
    public final ProgressBar feedbackProgressBar;

    /**
     * The Button with ID feedbackSend
     */
    @NonNull
    public final Button feedbackSend;

    /**
     * The RecyclerView with ID message_list
     */
    @NonNull
    public final RecyclerView messageList;

    /**
     * The Spinner with ID message_thread_list
     */
    @NonNull
    public final Spinner messageThreadList;

    /**
     * The LinearLayout with ID message_thread_selection
     */
    @NonNull
    public final LinearLayout messageThreadSelection;

    /**
     * The Toolbar with ID toolbar
     */
    @NonNull
    public final Toolbar toolbar;

    /**
     * bind is the only caller, and it passes only views that were found, in the same order as the
     * lookups.
     */
    private FeedbackBinding(@NonNull LinearLayout rootView, @NonNull Board feedbackBoard,
                            @NonNull TextInputEditText feedbackEdit, @NonNull ProgressBar feedbackProgressBar,
                            @NonNull Button feedbackSend, @NonNull RecyclerView messageList,
                            @NonNull Spinner messageThreadList, @NonNull LinearLayout messageThreadSelection,
                            @NonNull Toolbar toolbar) {
        this.rootView = rootView;
        this.feedbackBoard = feedbackBoard;
        this.feedbackEdit = feedbackEdit;
        this.feedbackProgressBar = feedbackProgressBar;
        this.feedbackSend = feedbackSend;
        this.messageList = messageList;
        this.messageThreadList = messageThreadList;
        this.messageThreadSelection = messageThreadSelection;
        this.toolbar = toolbar;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflate and bind a new instance of {@link FeedbackBinding} from the given inflater.
     *
     * @param inflater The inflater used to inflate the layout resource attached to this binding.
     * @param parent Optional view to be the parent of the generated hierarchy (if attachToRoot is
     * true), or else simply an object that provides a set of LayoutParams values for root of the
     * returned hierarchy (if attachToRoot is false).
     * @param attachToParent Whether the inflated hierarchy should be attached to the parent view.
     * If false, parent is only used to create the correct subclass of LayoutParams for the root
     * view in the XML.
     * @return The new instance of {@link FeedbackBinding} based on the layout and optionally attached to the given view group.
     */
    @NonNull
    public static FeedbackBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                          boolean attachToParent) {
        // attachToRoot is always false, so inflate returns this layout's root for bind. The
        // parent, when given, only shapes the LayoutParams. Attaching happens afterwards through
        // addView, which throws if attachToParent is true and parent is null.
        View view = inflater.inflate(R.layout.feedback, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    /**
     * Inflate and bind a new instance of {@link FeedbackBinding} from the given inflater.
     *
     * @param inflater The inflater used to inflate the layout resource attached to this binding.
     * @return The new instance of {@link FeedbackBinding} based on the layout and optionally attached to the given view group.
     */
    @NonNull
    public static FeedbackBinding inflate(@NonNull LayoutInflater inflater) {
        // Without a parent no LayoutParams are made for the root; whoever adds it later must
        // supply them.
        return inflate(inflater, null, false);
    }

    /**
     * Bind an existing view hierarchy to a new instance of {@link FeedbackBinding}.
     *
     * @param rootView The root view of an existing view hierarchy corresponding to the layout resource.
     * @return The new instance of {@link FeedbackBinding} based on the layout resource.
     */
    @NonNull
    public static FeedbackBinding bind(@NonNull View rootView) {
        // id is reassigned before each lookup, so when a lookup gives null it still holds that
        // view's ID. Only the first missing view in this order is reported, even if several are
        // absent.
        int id;
        missingId: {
            id = R.id.feedback_board;
            // The cast must match the view class declared in the layout, or bind throws
            // ClassCastException here and not the missing-view error.
            Board feedbackBoard = (Board) ViewBindings.findChildViewById(rootView, id);
            if (feedbackBoard != null) {
                id = R.id.feedbackEdit;
                TextInputEditText feedbackEdit = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
                if (feedbackEdit != null) {
                    id = R.id.feedbackProgressBar;
                    ProgressBar feedbackProgressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
                    if (feedbackProgressBar != null) {
                        id = R.id.feedbackSend;
                        Button feedbackSend = (Button) ViewBindings.findChildViewById(rootView, id);
                        if (feedbackSend != null) {
                            id = R.id.message_list;
                            RecyclerView messageList = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
                            if (messageList != null) {
                                id = R.id.message_thread_list;
                                Spinner messageThreadList = (Spinner) ViewBindings.findChildViewById(rootView, id);
                                if (messageThreadList != null) {
                                    id = R.id.message_thread_selection;
                                    LinearLayout messageThreadSelection = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
                                    if (messageThreadSelection != null) {
                                        id = R.id.toolbar;
                                        Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
                                        if (toolbar != null) {
                                            // The root itself must be a LinearLayout, or this cast
                                            // throws.
                                            return new FeedbackBinding((LinearLayout) rootView, feedbackBoard, feedbackEdit,
                                                    feedbackProgressBar, feedbackSend, messageList, messageThreadList,
                                                    messageThreadSelection, toolbar);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Reached only when some lookup gave null.
            break missingId;
        }
        // Yields a name such as "net.alromex.hactarLite:id/feedbackSend". An ID unknown to the
        // resources throws here instead.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
