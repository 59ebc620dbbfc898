package scoring;

import java.util.HashSet;
import java.util.LinkedHashMap;

import go.board.GoBoard2;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.GameEditor;
import net.alromex.sgf.property.MoveEvaluation;
import net.alromex.sgf.property.NodeEvaluation;
import net.alromex.sgf.property.ValueMark;

/**
 * Contains board analysis details
 *
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class SearchAnalysis
{

    private NodeEvaluation          root;
    private LinkedHashMap<BoardPosition, MoveEvaluation> moves;
   /**
    * Clears the evaluations of the mark if they don't match the board or its komi.
    * Returns false if they were cleared.
    */
    public static boolean clearStaleEvaluation(GoBoard2 board, ValueMark mark)
    {
        // With no node evaluation, nothing is cleared and true is returned.
        boolean clear = true;
        
        NodeEvaluation eval = mark.getNodeEval();
        if (eval != null)
        {
            // The evaluation is kept only if its hash is a repeated position on this board and its
            // komi is within 0.10 of half the move limit, e.g. a limit of 13 keeps komi 6.5 and
            // clears 7.5.
            clear = board.isRepeated(eval.getHash());
            if (clear && (Math.abs(eval.getKomi() - (board.getMoveLimit() / 2.0)) > 0.10))
            {
                clear = false;
            }

            if (!clear)
            {
                mark.setNodeEval(null);
                mark.setEvaluation(null);
            }
        }

        return clear;
        
    }
    /**
     * Merges the other analysis into this one.
     */
    public void merge(SearchAnalysis other)
    {

        if (other.getRoot() != null)
        {
            if (getRoot() == null)
            {
                // The other root is adopted by reference, not copied, so later merges into this
                // root change that same object.
                setRoot(other.getRoot());

            } else if (other.getRoot().getEvaluation() != null)
            {
                if (getRoot().getEvaluation() == null)
                {
                    getRoot().setEvaluation(other.getRoot().getEvaluation());
                } else
                {
                    getRoot().getEvaluation().merge(other.getRoot().getEvaluation());
                }
            }
        }

        if (other.getMoves() != null)
        {
            if (getMoves() == null)
            {
                // The moves map is shared the same way.
                setMoves(other.getMoves());
            } else
            {
                // This loops over a HashSet snapshot of the keys, so new positions are appended in
                // hash order rather than the other map's insertion order.
                for (BoardPosition p : new HashSet<>(other.getMoves().keySet()))
                {
                    if (!getMoves().containsKey(p))
                    {
                        getMoves().put(p, other.getMoves().get(p));
                    } else
                    {
                        getMoves().get(p).merge(other.getMoves().get(p));
                    }
                }
            }
        }

    }
    /**
     * A function for applyTo takes 3 parameter objects editor,board and mark
     * and merges this analysis into the mark.
     */
    public void applyTo(GameEditor editor, GoBoard2 board, ValueMark mark)
    {
        
        // Stale data is dropped from the mark first, so only evaluations matching this board are
        // merged.
        clearStaleEvaluation(board, mark);
        // By this point, the current current setting will be apporpriate to merge
        SearchAnalysis current = new SearchAnalysis(mark.getNodeEval(), 
                mark.getEvaluation());
        
        current.merge(this);
        
        // This is written back because merging may have replaced a null root or moves map with
        // this analysis's objects.
        mark.setNodeEval(current.getRoot());
        mark.setEvaluation(current.getMoves());
        
    }
}
