/*
 * Holds the views of one pattern row in the search results, whose root is a SquareRowItemFrame.
 * inflate builds the row from search_result_pattern_row and hands it to bind. bind looks up a
 * FrameLayout, two Buttons, a Board, a TextView and an ImageButton in a fixed order. A holder is
 * returned only when all six are found; otherwise a NullPointerException names the first missing
 * ID. getRoot returns the root passed to bind.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;
import net.alromex.android.board.Board;
import net.alromex.android.util.SquareRowItemFrame;
import net.alromex.hactarLite.R;

public final class SearchResultPatternRowBinding {
    private final SquareRowItemFrame root;
    public final FrameLayout frame;
    public final Button button3;
    public final Button button5;
    public final Board board;
    public final TextView count;
    public final ImageButton gameButton;

    private SearchResultPatternRowBinding(SquareRowItemFrame root, FrameLayout frame,
                                          Button button3, Button button5, Board board,
                                          TextView count, ImageButton gameButton) {
        this.root = root;
        this.frame = frame;
        this.button3 = button3;
        this.button5 = button5;
        this.board = board;
        this.count = count;
        this.gameButton = gameButton;
    }

    public SquareRowItemFrame getRoot() {
        return root;
    }

    public static SearchResultPatternRowBinding bind(View view) {
        // Set to each ID just before its lookup, so when a lookup returns null the nesting falls
        // through with id naming it. For example, if search_result_3_button is missing, the
        // message names it and the four later lookups are skipped.
        int id;
        id = R.id.search_result_1_frame;
        FrameLayout frame = (FrameLayout) ViewBindings.findChildViewById(view, id);
        if (frame != null) {
            id = R.id.search_result_3_button;
            Button button3 = (Button) ViewBindings.findChildViewById(view, id);
            if (button3 != null) {
                id = R.id.search_result_5_button;
                Button button5 = (Button) ViewBindings.findChildViewById(view, id);
                if (button5 != null) {
                    id = R.id.search_result_board;
                    // Uses the same search_result_board ID as the game row binding.
                    // findChildViewById searches only this row's tree, so the two layouts do not
                    // clash.
                    Board board = (Board) ViewBindings.findChildViewById(view, id);
                    if (board != null) {
                        id = R.id.search_result_count;
                        TextView count = (TextView) ViewBindings.findChildViewById(view, id);
                        if (count != null) {
                            id = R.id.search_result_game_button;
                            ImageButton gameButton = (ImageButton) ViewBindings.findChildViewById(view, id);
                            if (gameButton != null) {
                                // The root must be a SquareRowItemFrame; any other root type fails
                                // this cast after all children are found.
                                return new SearchResultPatternRowBinding((SquareRowItemFrame) view,
                                        frame, button3, button5, board, count, gameButton);
                            }
                        }
                    }
                }
            }
        }
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public static SearchResultPatternRowBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                        boolean attachToParent) {
        View view = inflater.inflate(R.layout.search_result_pattern_row, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }
}
