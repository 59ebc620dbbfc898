/*
 * Runs a multiple-choice mode: each continuation of the problem node gets a letter, the letters
 * are shuffled, and the player picks one. setSolutionRoot stores the problem node and calls
 * applyLabels, which writes the labels, the side to move and the visible area into that node.
 * findResponse accepts clicks only while the phase is ONGOING, finds or adds the clicked node, and
 * wraps it in a SelectCorrectState. That branch's isCorrect calls updatePhase: fewer moves below
 * the problem node than correctCount keeps the phase ONGOING; otherwise the phase is SOLVED when
 * the node has the same parent as the problem node, and WRONG when it does not.
 */
package net.alromex.tsumego;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.alromex.sgf.BoardArea;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Game;
import net.alromex.sgf.GameEditor;
import net.alromex.sgf.Node;
import net.alromex.sgf.board.BoardLabel;
import net.alromex.sgf.board.BoardMove;
import net.alromex.sgf.board.BoardSetup;
import net.alromex.sgf.property.ValueFigure;
import net.alromex.sgf.property.ValueMove;
import net.alromex.sgf.property.ValueSetup;
import net.alromex.sgf.util.ParentArray;
import net.alromex.sgf.view.Diagram;
import net.alromex.sgf.view.GameCursor;

/**
 * Selects the correct move to solve a tsumego.
 *
 * The continuation moves of the problem are labeled A, B, etc.
 * in random order.
 */
public class SelectCorrectTsumego extends TsumegoLogicBase {

    private Node rootNode = null;
    /**
     * Number of moves to be played below the problem node before an answer is judged; it stays 1
     * here.
     */
    private int correctCount = 1;
    private int nextColor = 1; // 1: black
    private BoardArea visibleArea;

    private Game game;

    SelectCorrectTsumego(Game game) {
        this.game = game;
    }

    private void applyLabels() {
        GameEditor editor = this.game.getBackgroundEditor();
        try {
            ValueSetup setup = editor.editCreateSetup(rootNode);
            // A label list is created on the node's mark property, even when no labels end up
            // being added.
            ParentArray<BoardLabel> labels = editor.editCreateMark(rootNode).createLabel();
            // Labels are written only when the setup has no side to move set (0).
            if (setup.getNextToPlay() == 0) {
                Set<Node> moves = rootNode.getContinuations();
                List<String> labelChar = new ArrayList<String>(moves.size());
                int i = 0;
                // One letter per continuation, counting up from 'A'. For example, three
                // continuations give A, B and C, and the shuffle uses the shared SecureRandom, so
                // A does not always fall on the first child.
                for (i = 0; i < moves.size(); ++i) {
                    labelChar.add(String.valueOf((char)('A' + i)));
                }
                Collections.shuffle(labelChar, random);
                i = 0;
                // Continuations without a move are skipped but were counted in the letter list, so
                // some letters can go unused. nextColor ends up as the color of the last labeled
                // move.
                for (Node node : moves) {
                    BoardMove pair = node.getBoardMove();
                    if (pair != null) {
                        this.nextColor = pair.getColor();
                        setup.setNextColor(this.nextColor);
                        labels.add(new BoardLabel(pair.getPosition(), labelChar.get(i++)));
                    }
                }
            }

            // A stored visible area is kept; only a missing one is computed from the whole game
            // and stored.
            ValueFigure vf = editor.editCreateFigure(rootNode);
            visibleArea = vf.getVisibleArea();
            if (visibleArea == null) {
                visibleArea = computeUsedArea(game, game.getRoot());
                vf.setVisibleArea(visibleArea);
            }
        } finally {
            editor.commit();
        }
    }

    //-------------------------------------------------


    @Override
    public boolean handleCorrectMove(TsumegoState state, boolean show) {
        if (!super.handleCorrectMove(state, show)) {
            return false;
        }

        if (show) {
            // Show walks along getNext from the problem node, keeps the last node that has a move,
            // and restarts the visit stack there.
            Node last = null, t;
            for (t = getProblemNode(); t != null; t = t.getNext()) {
                if (t.getBoardMove() != null) {
                    last = t;
                }
            }
            if (last != null) {
                state.restartStack(last);
            }
        } else {
            // When not showing, the state returns to the problem node; zero moves lie below it, so
            // the phase becomes ONGOING.
            updatePhase(state, getProblemNode());
            state.restartStack(getProblemNode());
        }

        return true;
    }

    //----------------------------------------------------------------------

    /**
     * Sets the problem node and labels its continuation moves.
     *
     * @param node Starting node.
     */
    @Override
    protected void setSolutionRoot(Node node) {
        this.rootNode = node;
        // applyLabels reads rootNode, so the field is set first.
        applyLabels();
    }

    @Override
    protected void updatePhase(TsumegoState state, Node node) {
        // Example: one move below the problem node gives a count of 1, which is not below
        // correctCount 1, so the answer is judged.
        int moves = countMovesBefore(node);
        if (moves < getCorrectCount()) {
            changePhase(state, TsumegoPhase.ONGOING);
            return;
        }

        if (isCorrectEnd(node)) {
            changePhase(state, TsumegoPhase.SOLVED);
        } else {
            changePhase(state, TsumegoPhase.WRONG);
        }
    }

    //-----------------------------

    protected Node addMoveVariation(GameCursor cursor, Node node, BoardMove mov) {
        Node newNode;
        GameEditor editor = this.game.getBackgroundEditor();
        try {
            newNode = editor.editAddVariation(node, null, false);
            editor.editProperty(newNode, new ValueMove(mov));
        } finally {
            editor.commit();
        }
        return newNode;
    }

    protected Node findOrAddMove(GameCursor cursor, Node node, BoardPosition pos) {
        Node sv = findContinuation(cursor, node, cursor.getNextMoveColor(), pos);
        if (sv == null) {
            BoardMove mov = new BoardMove(cursor.getNextMoveColor(), pos);
            sv = addMoveVariation(cursor, node, mov);
        }
        return sv;
    }

    protected int countMovesBefore(Node node) {
        Node start = getProblemNode();
        int count = 0;
        // Walks back through getPreviousInPath, counting nodes that carry a move, from node itself
        // up to but not including the problem node.
        while (node != start) {
            if (node.getBoardMove() != null) {
                count++;
            }
            node = (Node)node.getPreviousInPath();
        }
        return count;
    }

    @Override
    public TsumegoBranch findResponse(TsumegoState state, BoardPosition pos) {
        // Only the ONGOING phase takes clicks, so once the phase is SOLVED or WRONG, further picks
        // are ignored.
        if (state.getPhase() != TsumegoPhase.ONGOING) {
            return null;
        }
        if (!isShowingSolution(state)) {
            return null;
        }

        Game game = state.getCursor().getGame();
        
        // May add a new variation when the picked point is not an existing continuation.
        Node sv = findOrAddMove(state.getCursor(), state.currentNode(), pos);

        return new SelectCorrectState(game, state.currentNode(), sv);
    }

    @Override
    public TsumegoState createState(GameCursor cursor) {
        TsumegoState state = new TsumegoState(cursor);
        state.gotoDown(rootNode);
        return state;
    }

    @Override
    public Diagram getDiagram() {
        GameCursor cursor = new GameCursor();
        cursor.setGame(this.game);
        // A snapshot taken at the problem node, so the labels appear over the position the player
        // must choose from.
        Diagram diagram = new Diagram();
        cursor.getSnapshotDiagramFor(diagram, rootNode);
        cursor.setGame(null);
        return diagram;
    }

    @Override
    public PlayState getPlayState(TsumegoState server) {
        if (server.getCursor().getNextMoveColor() == 1) {
            return PlayState.SELECT_CONTINUATION_BLACK;
        } else {
            return PlayState.SELECT_CONTINUATION_WHITE;
        }
    }

    @Override
    public boolean isBrowseAllowed(TsumegoLogic.BrowseMode mode) {
        switch (mode)  {
            case SHOW_SOLUTION: return true;
            default:
                return false;
        }
    }

    @Override
    public String localize(String text) {
        return this.handler.resolve(text);
    }

    @Override
    public Game getGame() {
        return game;
    }

    @Override
    public int getMoveCount() {
        return nextColor;
    }

    @Override
    protected void initRoot() {
        setSolutionRoot(this.game.getRootNode());
    }

    //-------------------------------------------

    public int getCorrectCount() {
        return correctCount;
    }

    protected boolean isCorrectEnd(Node node) {
        // The pick counts as correct when the chosen node has the same parent as the problem node.
        return node.getParent() == getProblemNode().getParent();
    }

    //---------------------------------------------------------------

    @Override
    public boolean isSolved(TsumegoState server) {
        // Unlike the base versions, these ignore the phase: any visit stack deeper than one
        // counts.
        return server.getVisitStack().size() > 1;
    }

    @Override
    public boolean isFinished(TsumegoState server) {
        return server.getVisitStack().size() > 1;
    }

    @Override
    public String getHint(TsumegoState server) {
        return "";
    }

    @Override
    public Map<BoardPosition, Integer> getMarkings(TsumegoState server) {
        // No extra markings are given; the letters come from the labels stored in the game.
        return Collections.emptyMap();
    }

    @Override
    public Node getProblemNode() {
        return this.rootNode;
    }

    @Override
    public BoardArea getBoardArea() {
        return visibleArea;
    }

    @Override
    public boolean isShowingSolution(TsumegoState server) {
        // The choices stay visible unless the state is wrong.
        return !server.isWrong();
    }

    //-------------------------------------------

    class SelectCorrectState extends TsumegoBranch {
        /**
         * Node reached by the picked point.
         */
        private Node nextNode;
        
        SelectCorrectState(Game game, Node node, Node next) {
            super(game, node);
            this.nextNode = next;
        }

        @Override
        public boolean isCorrect(TsumegoState state) {
            // A branch made for an earlier node does nothing once the state has moved on.
            if (!isCurrent(state)) {
                return false;
            }
            SelectCorrectTsumego prob = SelectCorrectTsumego.this;
            // The phase is judged from the picked node before the state moves down to it.
            prob.updatePhase(state, nextNode);
            state.gotoDown(nextNode);
            return true;
        }

        @Override
        public BoardSetup getSetup(TsumegoState state) {
            return nextNode.getBoardMove();
        }

        @Override
        public TsumegoBranch advance(TsumegoState state) {
            // No automatic reply follows a pick.
            return null;
        }

        protected boolean canEqual(Object other) {
            return other instanceof SelectCorrectState;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof SelectCorrectState)) {
                return false;
            }
            SelectCorrectState other = (SelectCorrectState) o;
            if (!other.canEqual(this)) {
                return false;
            }
            Node node = getNextNode();
            Node otherNode = other.getNextNode();
            // Equality depends only on the next node; the starting node is not compared.
            if (node == null ? otherNode != null : !node.equals(otherNode)) {
                return false;
            }
            return true;
        }

        public Node getNextNode() {
            return nextNode;
        }

        @Override
        public int hashCode() {
            Node node = getNextNode();
            // Consistent with equals; a null next node gives 102.
            return 59 + (node == null ? 43 : node.hashCode());
        }

        @Override
        public String toString() {
            return "SelectCorrectTsumego.NewState(newNode=" + getNextNode() + ")";
        }

    }


}
