/*
 * Runs a tsumego mode where the player replays the solution's moves in order, with move numbers
 * shown. setSolutionRoot stores the problem node and then calls applyFigures, which edits that
 * node in four ways: it fills in the side to move when none is set, fixes the visible area, turns
 * on numbering and removal of captured stones, and marks every stone of the final figure as
 * territory of its color. findResponse turns a clicked point into an existing or newly added child
 * node and wraps it in a GuessOrderState. That branch's isCorrect runs updatePhase, which accepts
 * only nodes directly under the game root, and then moves the state down to the node.
 */
package net.alromex.tsumego;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.alromex.sgf.BoardArea;
import net.alromex.sgf.BoardItem;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Game;
import net.alromex.sgf.GameEditor;
import net.alromex.sgf.Location;
import net.alromex.sgf.Node;
import net.alromex.sgf.Variation;
import net.alromex.sgf.board.BoardMove;
import net.alromex.sgf.board.BoardSetup;
import net.alromex.sgf.board.BoardTerritory;
import net.alromex.sgf.property.BoardObjectArray;
import net.alromex.sgf.property.ValueFigure;
import net.alromex.sgf.property.ValueMove;
import net.alromex.sgf.property.ValueSetup;
import net.alromex.sgf.property.ValueTerritory;
import net.alromex.sgf.view.Diagram;
import net.alromex.sgf.view.DiagramGeneration;
import net.alromex.sgf.view.GameCursor;

/**
 * Awaits a sequence of moves.
 */
public class GuessOrderTsumego extends TsumegoLogicBase {
 
    /**
     * Problem node. It is null until initRoot or setSolutionRoot runs, and createState,
     * getPlayState and getProblemNode all read it.
     */
    private Node rootNode = null;
    /**
     * Side to move at the problem node. When the setup leaves next-to-play unset, it is taken from
     * the first collected continuation.
     */
    private int nextColor = 1; // 1: black
    /**
     * Board region shown for the problem: the figure's stored area, or one computed from the
     * stones in use.
     */
    private BoardArea visibleArea;

    private Game game;

    GuessOrderTsumego(Game game) {
        this.game = game;
    }

    private void applyFigures() {
        GameCursor cursor = new GameCursor();
        cursor.setGame(this.game);
        GameEditor editor = this.game.getBackgroundEditor();
        try {
            ValueSetup setup = editor.editCreateSetup(rootNode);
            // A value of 0 means no side is set. Only then is the color copied from the first
            // entry of the LinkedHashMap, which is the first continuation in insertion order.
            if (setup.getNextToPlay() == 0) {
                LinkedHashMap<Node, BoardMove> moves = collectContinuations(cursor, rootNode);
                if (!moves.isEmpty()) {
                    this.nextColor = moves.values().iterator().next().getColor();
                    setup.setNextColor(this.nextColor);
                }
            }

            // The figure property is created if missing. A stored visible area is kept; only an
            // absent one is computed and written back.
            ValueFigure vf = editor.editCreateFigure(rootNode);
            visibleArea = vf.getVisibleArea();
            if (visibleArea == null) {
                visibleArea = computeUsedArea(this.game, this.game.getRoot());
                vf.setVisibleArea(visibleArea);
            }

            // Numbering lets the move order be seen, and captured stones are removed so the
            // numbered diagram shows the real position.
            vf.setShowNumbers(true);
            vf.setRemoveCaptured(true);

            // An empty territory list is attached when none exists, so that the loop below always
            // has a list to append to.
            ValueTerritory terr = editor.editCreateTerritory(rootNode);
            BoardObjectArray<BoardTerritory> territory = terr.getTerritory();
            if (territory == null) {
                territory = new BoardObjectArray<BoardTerritory>();
                terr.setTerritory(territory);
            }
            // The diagram is generated at the end of the figure, so the territory marks record the
            // stones left after the last move shown.
            Node end = this.game.findFigureEnd(rootNode);
            
            Diagram endDiagram = cursor.createEmptyDiagram();
            cursor.generateCurrentDiagram(endDiagram, end, visibleArea);
            BoardItem[][] items = endDiagram.getBoard();
            // Each stone on the end diagram becomes a territory mark of the same color at the same
            // point; for example, a white stone on a point gives white territory there.
            for (int x = 0; x < items.length; ++x) {
                for (int y = 0; y < items.length; ++y) {
                    BoardSetup setup2 = items[x][y].getStone();
                    if (setup2 != null) {
                        
                        BoardTerritory terr2 = new BoardTerritory(setup2.getColor(),
                            setup2.getPosition());
                        territory.add(terr2);
                    }
                }
            }

        } finally {
            // Runs in finally, so edits made before an exception are still committed, and the
            // temporary cursor is detached from the game.
            editor.commit();
            cursor.setGame(null);
        }

    }

    //-------------------------------------------------


    @Override
    public boolean handleCorrectMove(TsumegoState state, boolean show) {
        // The base method sets the showed-correct and showing-correct flags; if it refuses,
        // nothing else is done.
        if (!super.handleCorrectMove(state, show)) {
            return false;
        }

        if (show) {
            changePhase(state, TsumegoPhase.SHOWN);
            // Find the last root child having a move.
            Node last = null, t;
            Variation p = this.game.getRoot();
            // All root children are scanned and a later match replaces an earlier one, so the last
            // child that carries a move wins.
            for (int i = 0; i < p.getChildCount(); ++i) {
                if ((t = p.getNodeAt(i)).getBoardMove() != null) {
                    last = p.getNodeAt(i);
                }
            }
            if (last != null) {
                // The phase is recomputed before gotoDown. Because this node is a root child it
                // becomes ONGOING, and then SOLVED or SHOWN if it has no continuations.
                updatePhase(state, last);
                state.gotoDown(last);
            }
        }

        return true;
    }

    //----------------------------------------------------------------------

    @Override
    protected void setSolutionRoot(Node node) {
        this.rootNode = node;
        // applyFigures reads rootNode, so the field must be assigned first.
        applyFigures();
    }

    @Override
    protected void updatePhase(TsumegoState state, Node node) {
        // In free browse the phase is left as it is.
        if (state.isFreeBrowse()) {
            return;
        }

        // Any node whose parent is not the game root counts as a wrong answer.
        if (state.currentGame().getRoot() != node.getParent()) {
            state.setPhase(TsumegoPhase.WRONG);
            return;
        }
        state.setPhase(TsumegoPhase.ONGOING);

        Map<Node, BoardMove> moves = collectContinuations(state.getCursor(), node);
        // A node with no further continuations ends the problem: SOLVED if the phase is ongoing
        // and the solution was never shown, otherwise SHOWN.
        if (moves.isEmpty() && state.currentGame().getRoot() == node.getParent()) {
            if (state.isOngoing() && !state.isShowedCorrect()) {
                state.setPhase(TsumegoPhase.SOLVED);
            } else {
                state.setPhase(TsumegoPhase.SHOWN);
            }
        }
    }

    //-----------------------------

    protected Node addMoveVariation(GameCursor cursor, Node node, BoardMove mov) {
        Node newNode;
        GameEditor editor = this.game.getBackgroundEditor();
        try {
            // Adds a new variation under node that holds only the given move; the commit in
            // finally applies it even if setting the property throws.
            newNode = editor.editAddVariation(node, null, false);
            editor.editProperty(newNode, new ValueMove(mov));
        } finally {
            editor.commit();
        }
        return newNode;
    }

    protected Node findOrAddMove(GameCursor cursor, Node node, BoardPosition pos) {
        // The color comes from the cursor's side to move. An existing matching continuation is
        // reused, so clicking the same point twice adds no second branch.
        Node sv = findContinuation(cursor, node, cursor.getNextMoveColor(), pos);
        if (sv == null) {
            BoardMove mov = new BoardMove(cursor.getNextMoveColor(), pos);
            sv = addMoveVariation(cursor, node, mov);
        }
        return sv;
    }
    
    @Override
    public TsumegoBranch findResponse(TsumegoState state, BoardPosition pos) {
        // Clicks are accepted only in the ONGOING, FREE, SHOWN and SOLVED phases; any other phase,
        // such as WRONG, returns null.
        if (state.getPhase() != TsumegoPhase.ONGOING && state.getPhase() != TsumegoPhase.FREE
            && state.getPhase() != TsumegoPhase.SHOWN
            && state.getPhase() != TsumegoPhase.SOLVED) {
            return null;
        }
        if (!isShowingSolution(state)) {
            return null;
        }

        Game game = state.getCursor().getGame();
        
        // This may add a new variation to the game when the point is not an existing continuation.
        Node sv = findOrAddMove(state.getCursor(), state.currentNode(), pos);

        return new GuessOrderState(game, state.currentNode(), sv);
    }

    @Override
    public TsumegoState createState(GameCursor cursor) {
        // Move numbers are kept for up to the last 1000 moves, so every number in a normal problem
        // stays visible. Markings are collected for the board view.
        DiagramGeneration gen = new DiagramGeneration(0);
        gen.setShowLastNumbers(1000);
        gen.setCollectMarking(true);
        cursor.setGeneration(gen);

        TsumegoState state = new TsumegoState(cursor);
        // Each new state starts at the problem node.
        state.gotoDown(rootNode);
        return state;
    }

    @Override
    public Diagram getDiagram() {
        GameCursor cursor = new GameCursor();
        cursor.setGame(this.game);
        // A temporary cursor is used, so the diagram shows the cursor's starting position, and the
        // cursor is detached afterwards.
        Diagram d = cursor.getCurrentDiagram();
        cursor.setGame(null);
        return d;
    }

    @Override
    public Map<BoardPosition, Integer> getMarkings(TsumegoState state) {
        // Markings exist only while the correct answer is being shown; otherwise the result is
        // null, not an empty map.
        if (!state.isShowingCorrect()) {
            return null;
        }

        GameCursor cursor = state.getCursor();
        Location loc = cursor.getCurrentNode();
        int curC = cursor.getNextMoveColor();
        Node curNode = state.currentNode();
        Map<Node, BoardMove> nodeMove = new HashMap<Node, BoardMove>();
        curNode.addContinuationMoves(nodeMove);
        Map<BoardPosition, Integer> res = new HashMap<BoardPosition, Integer>(3);
        for (Node n : nodeMove.keySet()) {
            BoardMove pair = n.getBoardMove();
            // A continuation is marked with value 2 only if it is for the side to move, shares its
            // parent with the cursor's current location, and lies on the board. For example, a
            // black move with a different parent is not marked.
            if (pair.getColor() == curC && n.getParent() == loc.getParent() && pair.getPosition().isBoard()) {
                res.put(pair.getPosition(), 2);
            }
        }
        return res;
    }

    //----------------------------------------------------------------------

    @Override
    public PlayState getPlayState(TsumegoState state) {
        // At the problem node the player is asked to show the move order; below it, the ordinary
        // to-play states are used.
        if (state.getCursor().getCurrentNode() == rootNode) {
            if (state.getCursor().getNextMoveColor() == 1) {
                return PlayState.SHOW_MOVE_ORDER_BLACK;
            } else {
                return PlayState.SHOW_MOVE_ORDER_WHITE;
            }

        } else {
            if (state.getCursor().getNextMoveColor() == 1) {
                return PlayState.BLACK_TO_PLAY;
            } else {
                return PlayState.WHITE_TO_PLAY;
            }
        }
    }

    @Override
    public boolean isBrowseAllowed(TsumegoLogic.BrowseMode mode) {
        // Only SHOW_SOLUTION browsing is permitted.
        switch (mode) {
            case SHOW_SOLUTION: return true;
            default:
                return false;
        }
    }

    @Override
    protected void initRoot() {
        // The game's root node is used as the problem node.
        setSolutionRoot(this.game.getRootNode());
    }

    @Override
    public String getHint(TsumegoState state) {
        return "";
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
    public Node getProblemNode() {
        return this.rootNode;
    }

    @Override
    public BoardArea getBoardArea() {
        return visibleArea;
    }

    @Override
    public boolean isShowingSolution(TsumegoState state) {
        // The solution stays visible unless the state is wrong.
        return !state.isWrong();
    }

    //-------------------------------------------

    class GuessOrderState extends TsumegoBranch {
        /**
         * Node reached by the clicked point.
         */
        private Node target;

        GuessOrderState(Game game, Node node, Node target) {
            super(game, node);
            this.target = target;
        }

        @Override
        public boolean isCorrect(TsumegoState state) {
            // A branch made for an earlier node does nothing once the state has moved on.
            if (!isCurrent(state)) {
                return false;
            }
            GuessOrderTsumego prob = GuessOrderTsumego.this;
            // The phase is updated from the target before moving down, so a target below a
            // non-root parent sets WRONG.
            prob.updatePhase(state, target);
            state.gotoDown(target);
            return true;
        }

        @Override
        public BoardSetup getSetup(TsumegoState state) {
            return target.getBoardMove();
        }

        @Override
        public TsumegoBranch advance(TsumegoState state) {
            // No automatic reply follows a guess.
            return null;
        }

        /**
         * Used by equals in both directions, so an instance of a subclass that overrides this is
         * never equal to a plain GuessOrderState.
         */
        protected boolean canEqual(Object other) {
            return other instanceof GuessOrderState;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof GuessOrderState)) {
                return false;
            }
            GuessOrderState other = (GuessOrderState) o;
            if (!other.canEqual(this)) {
                return false;
            }
            Node node = getTarget();
            Node otherNode = other.getTarget();
            // Equality depends only on the target; the node the branch started from is not
            // compared.
            if (node == null ? otherNode != null : !node.equals(otherNode)) {
                return false;
            }
            return true;
        }

        public Node getTarget() {
            return target;
        }

        @Override
        public int hashCode() {
            Node node = getTarget();
            // Matches equals by hashing only the target; a null target gives 59 + 43 = 102.
            return 59 + (node == null ? 43 : node.hashCode());
        }

        @Override
        public String toString() {
            return "GuessOrderTsumego.NewState(newNode=" + getTarget() + ")";
        }

    }


}
