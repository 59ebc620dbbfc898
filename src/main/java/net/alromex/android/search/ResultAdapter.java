/*
 * A base RecyclerView list adapter for search result rows that subclasses build on through
 * bindRow. bindRow points the board's highlighter at the row's selected area and picks which
 * diagram to draw. Rows with a non-empty search deviation keep their own diagram, and all other
 * rows are drawn filtered by contColor. setSelectedRow finds one selected row by identity and asks
 * the old and new positions to rebind. contColor is pushed in by the owning SearchFragment before
 * each list submission.
 */
package net.alromex.android.search;

import android.app.Activity;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.alromex.android.board.BoardView2;
import net.alromex.android.util.BoardHolder;
import net.alromex.sgf.BoardArea;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Node;
import net.alromex.sgf.search.ResultRow;
import net.alromex.sgf.view.Diagram;

public abstract class ResultAdapter<VH extends RecyclerView.ViewHolder> extends ListAdapter<ResultRow, VH>  {

    /**
     * Marks the points of the selected area on the board.
     */
    static class SelectionHighlighter implements BoardView2.ExtraDisplayProvider {
        /**
         * This is the set returned for every node. bindRow replaces it on each bind, so a recycled
         * board shows only the current row's area.
         */
        Set<BoardPosition> positions;

        @Override
        public Map<BoardPosition, Integer> getNavigationSymbols(Node node) {
            return null;
        }

        @Override
        public Set<BoardPosition> getMarks(Node node) {
            return positions;
        }
    }

    protected final SearchFragment listener;

    /**
     * 0 means no color filter, 1 means black and 2 means white, matching SearchFragment's
     * continuation toggles.
     */
    protected int contColor = 0;
    /**
     * -1 means no row is selected.
     */
    protected int selectedIndex = -1;
    protected ResultRow selectedRow = null;

    protected final Activity activity;

    public ResultAdapter(DiffUtil.ItemCallback<ResultRow> diffCallback, Activity activity, SearchFragment listener) {
        super(diffCallback);
        this.activity = activity;
        this.listener = listener;
    }

    protected void bindRow(BoardHolder holder, ResultRow row) {
        // The cast requires that the board view was given a SelectionHighlighter as its extra
        // display; any other provider throws ClassCastException here.
        SelectionHighlighter highlighter = (SelectionHighlighter) holder.getBoardView().getExtraDisplay();
        BoardArea sel = row.getSelected();
        if (sel != null) {
            highlighter.positions = sel.getPointSet();
        } else {
            // The empty set clears marks that a recycled holder kept from an earlier row.
            highlighter.positions = Collections.emptySet();
        }

        Diagram diagram;
        // A row whose deviation has nonzero length uses its own diagram and ignores the
        // continuation color.
        if (row.getSearchDeviation() != null && row.getSearchDeviation().getLength() != 0) {
            diagram = row.getDiagram();
        } else {
            diagram = row.getDiagram(contColor);
        }
        holder.getBoardView().setDiagram(diagram);
    }

    public void setSelectedRow(ResultRow selectedRow) {
        this.selectedRow = selectedRow;
        List<ResultRow> rows = getCurrentList();
        int index = -1;
        for(int i = 0; i < rows.size(); i++) {
            // This is an identity comparison, so an equal but distinct row object is not found and
            // index stays -1.
            if (rows.get(i) == selectedRow) {
                index = i;
                break;
            }
        }
        int prev = this.selectedIndex;
        this.selectedIndex = index;
        notifyItemChanged(prev);
        notifyItemChanged(index);
    }

    public Activity getActivity() {
        return activity;
    }

    public void setContColor(int value) {
        contColor = value;
    }
}
