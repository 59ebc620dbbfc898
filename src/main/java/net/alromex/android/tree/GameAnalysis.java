/*
 * Keeps a text view in sync with the evaluation stored on the cursor's current node. setCursor
 * moves the cursor listener to the new cursor and, through setGame, moves the game listener to
 * that cursor's game. A game change reported by the cursor re-attaches the game listener. Every
 * callback ends in refresh, which walks from node to value mark to node evaluation to move
 * evaluation and stops at the first null.
 */
package net.alromex.android.tree;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Locale;

import app.diagram.DiagramCursor;
import net.alromex.sgf.Game;
import net.alromex.sgf.GameChangeListener;
import net.alromex.sgf.Node;
import net.alromex.sgf.property.MoveEvaluation;
import net.alromex.sgf.property.NodeEvaluation;
import net.alromex.sgf.property.ValueMark;
import net.alromex.sgf.view.GameCursorListener;

/**
 * Shows the analysis stored on the cursor's current node: win rate, score and visits of its node
 * evaluation; empty without one. Edits of the game (an analysis arriving) refresh it too.
 */
public class GameAnalysis extends AppCompatTextView {
    private DiagramCursor cursor;
    private Game game;
    /**
     * Any edit of the game, not only one of the current node, triggers a refresh.
     */
    private final GameChangeListener gameListener = e -> refresh();
    private final GameCursorListener cursorListener = new GameCursorListener() {
        @Override
        public void gameChanged(Game newGame) {
            setGame(newGame);
            refresh();
        }

        @Override
        public void currentNodeChanged(Node oldNode, Node newNode) {
            refresh();
        }
    };

    public GameAnalysis(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCursor(DiagramCursor newCursor) {
        if (cursor != null) {
            cursor.removeChangeListener(cursorListener);
        }
        cursor = newCursor;
        if (cursor != null) {
            cursor.addChangeListener(cursorListener);
        }
        setGame(cursor != null ? cursor.getGame() : null);
        refresh();
    }

    private void setGame(Game newGame) {
        if (game != null) {
            game.removeGameChangeListener(gameListener);
        }
        game = newGame;
        if (game != null) {
            game.addGameChangeListener(gameListener);
        }
    }

    void refresh() {
        // Without a cursor or a game there is no node, which clears the text.
        Node node = cursor != null && cursor.getGame() != null ? cursor.getCurrentNode() : null;
        ValueMark mark = node != null ? node.getValueMark() : null;
        NodeEvaluation eval = mark != null ? mark.getNodeEval() : null;
        MoveEvaluation move = eval != null ? eval.getEvaluation() : null;
        if (move == null) {
            setText("");
            return;
        }
        // Shows the win rate as a percentage, the signed score (0 when absent) and the visit
        // count; for example, 0.563, 2.5 and 1200 give "56.3%  +2.5  (1200)".
        setText(String.format(Locale.ENGLISH, "%.1f%%  %+.1f  (%d)", move.getWinRate() * 100,
                move.getScore() != null ? move.getScore() : 0f, move.getVisits()));
    }
}
