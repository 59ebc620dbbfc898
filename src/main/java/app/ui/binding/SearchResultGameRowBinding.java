/*
 * Holds the views of one search-result game row rooted at a FrameLayout: a Board, two
 * LinearLayouts and four text views. inflate turns search_result_game_row into a view tree,
 * optionally adds it to the parent, and calls bind, which resolves the seven children in a fixed
 * nested order. A returned holder has every field set. A missing child stops binding with a
 * NullPointerException naming its ID, and a root that is not a FrameLayout fails the final cast.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;
import net.alromex.android.board.Board;
import net.alromex.hactarLite.R;

public final class SearchResultGameRowBinding {
    private final FrameLayout root;
    public final Board board;
    public final TextView date;
    public final LinearLayout gameFrame;
    public final LinearLayout infoRow;
    public final TextView location;
    public final TextView name;
    public final TextView result;

    private SearchResultGameRowBinding(FrameLayout root,
                                       Board board, TextView date, LinearLayout gameFrame,
                                       LinearLayout infoRow, TextView location, TextView name,
                                       TextView result) {
        this.root = root;
        this.board = board;
        this.date = date;
        this.gameFrame = gameFrame;
        this.infoRow = infoRow;
        this.location = location;
        this.name = name;
        this.result = result;
    }

    public FrameLayout getRoot() {
        return root;
    }

    public static SearchResultGameRowBinding bind(View view) {
        // Tracks the ID of the lookup in progress, and the nesting exits at the first null, so id
        // then names that view. For example, with the board, date and game frame present but
        // search_result_inforow absent, the location, name and result lookups are skipped and the
        // message reports search_result_inforow.
        int id;
        id = R.id.search_result_board;
        Board board = (Board) ViewBindings.findChildViewById(view, id);
        if (board != null) {
            id = R.id.search_result_date;
            TextView date = (TextView) ViewBindings.findChildViewById(view, id);
            if (date != null) {
                id = R.id.search_result_game_frame;
                LinearLayout gameFrame = (LinearLayout) ViewBindings.findChildViewById(view, id);
                if (gameFrame != null) {
                    id = R.id.search_result_inforow;
                    LinearLayout infoRow = (LinearLayout) ViewBindings.findChildViewById(view, id);
                    if (infoRow != null) {
                        id = R.id.search_result_location;
                        TextView location = (TextView) ViewBindings.findChildViewById(view, id);
                        if (location != null) {
                            id = R.id.search_result_name;
                            TextView name = (TextView) ViewBindings.findChildViewById(view, id);
                            if (name != null) {
                                id = R.id.search_result_result;
                                TextView result = (TextView) ViewBindings.findChildViewById(view, id);
                                if (result != null) {
                                    return new SearchResultGameRowBinding((FrameLayout) view, board,
                                            date, gameFrame, infoRow, location, name, result);
                                }
                            }
                        }
                    }
                }
            }
        }
        String missingId = view.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    public static SearchResultGameRowBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                     boolean attachToParent) {
        // Parent serves only as the source of layout params here. The later addView attaches the
        // row, so when attachToParent is true parent must be non-null.
        View view = inflater.inflate(R.layout.search_result_game_row, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }
}
