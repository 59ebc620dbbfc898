/*
 * Holds typed references to the views of a message layout whose root is a LinearLayout, so callers
 * need no further lookups. The static bind method checks each required child in a fixed order. It
 * then either builds the holder through the private constructor or throws an exception naming the
 * first missing ID. Instances come only from bind.
 */
package app.ui.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;
import net.alromex.android.board.Board;
import net.alromex.hactarLite.R;

public final class MessageBinding {
    private final LinearLayout root;
    public final Board messageBoard;
    public final View padLeft;
    public final View padRight;
    public final TextView messageText;
    public final FrameLayout messageTextBackground;

    private MessageBinding(LinearLayout root,
                           Board messageBoard, View padLeft, View padRight,
                           TextView messageText, FrameLayout messageTextBackground) {
        this.root = root;
        this.messageBoard = messageBoard;
        this.padLeft = padLeft;
        this.padRight = padRight;
        this.messageText = messageText;
        this.messageTextBackground = messageTextBackground;
    }

    public static MessageBinding bind(View view) {
        // Declared outside the nested checks so that when a lookup returns null, id still holds
        // the ID that failed. For example, if the board is found but the left pad is not, id is
        // message_pad_left and the thrown message names that ID.
        int id;
        id = R.id.message_board;
        Board messageBoard = (Board) ViewBindings.findChildViewById(view, id);
        if (messageBoard != null) {
            id = R.id.message_pad_left;
            View padLeft = ViewBindings.findChildViewById(view, id);
            if (padLeft != null) {
                id = R.id.message_pad_right;
                View padRight = ViewBindings.findChildViewById(view, id);
                if (padRight != null) {
                    id = R.id.message_text;
                    TextView messageText = (TextView) ViewBindings.findChildViewById(view, id);
                    if (messageText != null) {
                        id = R.id.message_text_background;
                        FrameLayout messageTextBackground = (FrameLayout) ViewBindings.findChildViewById(view, id);
                        if (messageTextBackground != null) {
                            // The root cast happens only after every child is found. A root that
                            // is not a LinearLayout therefore throws ClassCastException rather
                            // than the missing-view error.
                            return new MessageBinding((LinearLayout) view, messageBoard,
                                    padLeft, padRight, messageText, messageTextBackground);
                        }
                    }
                }
            }
        }
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
