/*
 * Gives the tsumego modes their shared behavior. It provides a static SecureRandom, board
 * transforms that can rotate the board or swap colors and, when asked, swap color words in
 * comments to match, and default handling of correct and wrong moves. It also handles stepping
 * back and restarting, and offers helpers that compute the visible area and gather continuations.
 * Continuations can also be gathered from other nodes that reach the same moves when comment flag
 * 1 is set. Subclasses supply updatePhase, initRoot and setSolutionRoot, and isAwaitingMove and
 * isOngoing call updatePhase after changing the visit stack.
 */
package net.alromex.tsumego;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.alromex.sgf.BoardArea;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Game;
import net.alromex.sgf.GameEditor;
import net.alromex.sgf.Location;
import net.alromex.sgf.Node;
import net.alromex.sgf.Variation;
import net.alromex.sgf.board.BoardMove;
import net.alromex.sgf.property.ValueComment;
import net.alromex.sgf.view.BoardTransform;
import net.alromex.sgf.view.Diagram;
import net.alromex.sgf.view.GameCursor;

public abstract class TsumegoLogicBase extends TsumegoLogic {

    /**
     * Shared by all instances and subclasses; it draws transform codes and shuffles choice labels.
     */
    protected static SecureRandom random = new SecureRandom();
    protected TextResolver handler;

    /**
     * Maps each color word to the opposite color in the same script; a repeated key replaces the
     * earlier entry.
     */
    private static final Map<String, String> colorSwapMap = new HashMap<String, String>();

    static {
        colorSwapMap.put("white", "black");
        colorSwapMap.put("White", "Black");
        colorSwapMap.put("black", "white");
        colorSwapMap.put("Black", "White");

        colorSwapMap.put("黑", "白");
        colorSwapMap.put("白", "黑");

        colorSwapMap.put("黑", "白");
        colorSwapMap.put("白", "黑");

        colorSwapMap.put("흑", "백");
        colorSwapMap.put("백", "흑");
    }

    //----------------------------------------------------------

    private static void swapColorNames(Game game, GameEditor editor) {
        // Builds one alternation such as ((white)|(Black)|...) from the keys. Group 1 is the whole
        // match and serves as the lookup key, and the keys hold no regex metacharacters.
        StringBuilder builder = new StringBuilder("(");
        for (String color : colorSwapMap.keySet()) {
            if (builder.length() > 1) {
                builder.append("|");
            }
            builder.append("(").append(color).append(")");
        }
        builder.append(")");
        Pattern pattern = Pattern.compile(builder.toString());

        // Every node's comment is visited in reading order.
        Iterator<Location> iterator = game.getReadingOrderIterator();
        while (iterator.hasNext()) {
            Location loc = iterator.next();
            if (loc instanceof Node) {
                Node node = (Node) loc;
                String comment = node.getComment();
                if (comment != null && comment.length() > 0) {
                    Matcher matcher = pattern.matcher(comment);
                    boolean found = false;
                    StringBuffer buffer = new StringBuffer();
                    while (matcher.find()) {
                        found = true;
                        matcher.appendReplacement(buffer,
                            colorSwapMap.get(matcher.group(1)));
                    }
                    matcher.appendTail(buffer);

                    // Only comments that actually contained a color word are written back through
                    // the editor.
                    if (found) {
                        ValueComment valueComment = node.getValueComment();
                        editor.editProperty(node, valueComment);
                        valueComment.setComment(buffer.toString());
                    }
                }
            }
        }

    }

    //----------------------------------------------------------

    static void applyTransform(Game game, boolean allowRotation, boolean allowContrast, boolean swapColorComment, int transform) {
        // Keeps the low four bits of any code, so a negative code also gives 0..15.
        transform = transform & 0xF;
        // The low three bits are cleared when rotation is not allowed, and bit 8 when contrast is
        // not allowed. For example, code 13 (1101b) becomes 8 without rotation and 5 without
        // contrast.
        if (!allowRotation) {
            transform = transform & (~0x7); // 111b.
        }
        if (!allowContrast) {
            transform = transform & (~8); // 1000b.
        }

        final BoardTransform bt = new BoardTransform(transform, game);
        final GameEditor editor = game.getBackgroundEditor();
        try {
            // Comments are swapped only if bit 8 survived the masks, so the comment text always
            // follows the stone colors.
            if (swapColorComment && (transform & 8) != 0) {
                swapColorNames(game, editor);
            }
            // The transform runs after the comment edits in the same editor, which is committed in
            // finally.
            editor.editMoveGame(bt);
        } finally {
            editor.commit();
        }
    }

    //------------------------------------------------------------------

    @Override
    public boolean handleCorrectMove(TsumegoState state, boolean show) {
        // showedCorrect stays true once set, while showingCorrect follows each call.
        if (show) {
            state.setShowedCorrect(true);
        }
        state.setShowingCorrect(show);
        return true;
    }

    //------------------------------------------------------------------

    @Override
    public boolean handleWrongMove(TsumegoState state, boolean solved) {
        // allowsFreeBrowse is false by default, so the base returns false before touching the
        // phase.
        if (!allowsFreeBrowse(state)) {
            return false;
        }
        // The phase changes only when the free-browse flag differs from the requested mode.
        if (state.isFreeBrowse() != solved) {
            changePhase(state, solved ? TsumegoPhase.FREE : TsumegoPhase.ONGOING);
        }
        return solved;
    }

    //------------------------------------------------------------------

    @Override
    public void resetState(TsumegoState state) {
        if (state.isStarting()) {
            changePhase(state, TsumegoPhase.ONGOING);
        }
    }

    //------------------------------------------------------------------

    public boolean allowsFreeBrowse(TsumegoState server) {
        return false;
    }

    //------------------------------------------------------------------

    /**
     * Finds the area containing stones and margin space.
     *
     * @param game Game with stones
     * @param node Current node or null.
     * @return Area to display on the board.
     */
    protected BoardArea computeUsedArea(Game game, Variation node) {
        // Passes a margin of 3 and an inner margin of 1 to adjustArea; when the game has no used
        // area, null is returned unchanged.
        final int minMargin = 3;
        final int innerMargin = 1;
        BoardArea used = game.findUsedArea(node, true);
        if (used != null) {
            used = game.adjustArea(used, minMargin, innerMargin, 1, 0.135f);
        }
        return used;
    }

    //------------------------------------------------------------------

    /**
     * Gathers continuation moves of the node.
     *
     * If position flag 1 is set in the node's comment, continuations of all
     * move nodes having the same position are gathered too.
     *
     * @param cursor Cursor to use as a reference.
     * @param node Current or null if no current exist.
     * @return Map of continuation nodes to their moves.
     */
    protected LinkedHashMap<Node, BoardMove> collectContinuations(GameCursor cursor, Node node) {
        LinkedHashMap<Node, BoardMove> moves = new LinkedHashMap<Node, BoardMove>();

        // A null node gives an empty map.
        if (node == null) {
            return moves;
        }

        Diagram currentDiag = new Diagram();
        Diagram snapshotDiag = new Diagram();

        // The node's own continuations come first, kept in insertion order by the LinkedHashMap.
        node.addContinuationMoves(moves);
        ValueComment comment = node.getValueComment();
        // With flag bit 1, every move node whose snapshot has the same moves as this node adds its
        // continuations too; because the map is keyed by node, duplicates collapse.
        if (comment != null && (comment.getPositionFlags() & 1) != 0) {
            cursor.getSnapshotDiagramFor(currentDiag, node);
            Game game = cursor.getGame();

            Iterator<Location> iterator = game.getReadingOrderIterator();
            while (iterator.hasNext()) {
                Location l = iterator.next();
                if (l instanceof Node) {
                    Node n = (Node)l;
                    if (n.getBoardMove() != null) {
                        cursor.getSnapshotDiagramFor(snapshotDiag, n);
                        if (currentDiag.movesEqual(snapshotDiag)) {
                            n.addContinuationMoves(moves);
                        }
                    }
                }
            }
        }

        return moves;
    }

    //------------------------------------------------------------------

    protected Node findContinuation(GameCursor cursor, Node parent, int color, BoardPosition pos) {
        // Returns the first continuation, in collection order, that matches both color and
        // position; null if none does.
        Map<Node, BoardMove> moveMap = collectContinuations(cursor, parent);
        Set<Node> keys = moveMap.keySet();
        for (Node node : keys) {
            BoardMove pair = node.getBoardMove();
            if (pair.getColor() == color && pair.getPosition() == pos) {
                return node;
            }
        }
        return null;
    }

    //----------------------------------------------------------------------

    @Override
    public boolean isSolved(TsumegoState state) {
        // Requires at least one step beyond the start, and excludes the STARTING phase.
        return state.getVisitStack().size() > 1 && state.getPhase() != TsumegoPhase.STARTING;
    }

    //----------------------------------------------------------------------

    @Override
    public boolean isFinished(TsumegoState state) {
        return state.getVisitStack().size() > 1 && state.getPhase() != TsumegoPhase.STARTING;
    }

    //----------------------------------------------

    /**
     * Steps back by popping the last visited node and updating the phase.
     *
     * @param state Reference to retrieve state data
     * @return True on success, false if there is nothing to pop.
     */
    @Override
    public boolean isAwaitingMove(TsumegoState state) {
        // Nothing is popped unless isSolved holds, that is, the stack is deeper than one and the
        // phase is not STARTING.
        if (!isSolved(state)) {
            return false;
        }
        Node removed = state.stackPop();
        if (removed == null) {
            return false;
        }
        // Leaving the shown answer returns the phase to ONGOING before updatePhase recomputes it.
        if (!state.isFreeBrowse()) {
            if (state.isShowCorrect()) {
                state.setShowingCorrect(false);
                changePhase(state, TsumegoPhase.ONGOING);
            }
        }

        // The phase is recomputed from the node just popped, and the cursor location is then
        // refreshed.
        updatePhase(state, removed);
        state.refreshLocation();

        return true;
    }

    //----------------------------------------------

    @Override
    public boolean isOngoing(TsumegoState state) {
        // Restart clears showing, sets ONGOING, recomputes the phase from the problem node and
        // resets the stack to it.
        if (!isFinished(state)) {
            return false;
        }
        if (state.isShowCorrect()) {
            state.setShowingCorrect(false);
        }
        changePhase(state, TsumegoPhase.ONGOING);

        updatePhase(state, getProblemNode());
        state.restartStack(getProblemNode());
        return true;
    }

    //-----------------------------

    protected void changePhase(TsumegoState state, TsumegoPhase phase) {
        // All phase changes made here pass through this method, which subclasses may override.
        state.setPhase(phase);
    }

    //--------------------

    /**
     * Updates the phase of the state for the given node.
     *
     * @param state State to update.
     * @param node Node reached.
     */
    protected abstract void updatePhase(TsumegoState state, Node node);

    //------------------------------------------------------------------

    protected abstract void initRoot();
    protected abstract void setSolutionRoot(Node node);

    //------------------------------------------------------------------

    /**
     * Applies random board transformation.
     */
    static void applyRandomTransform(Game game, boolean allowRotation, boolean allowContrast, boolean swapColorComment) {
        // nextInt can be negative; applyTransform keeps only the low four bits, so all 16 codes
        // can occur.
        int transformCode = random.nextInt();
        applyTransform(game, allowRotation, allowContrast, swapColorComment, transformCode);
    }

    @Override
    public boolean isRefuted(TsumegoState state) {
        // Always reports the state as refuted.
        return true;
    }
}
