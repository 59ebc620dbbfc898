/*
 * Turns a loaded go problem into a solvable puzzle. It classifies every node of the game tree as
 * correct, wrong, solved, refuted, user-added, forced or forbidden, and the result lives in a
 * status map that all later lookups share. initRoot or setSolutionRoot must run first, because
 * they pick the start node, the colour the solver plays and the visible board area, and they do
 * the classification. During play, findResponse turns a clicked point into a tree node, adding new
 * nodes when no stored variation matches, and returns a NewState branch. That branch advances the
 * cursor, updates the puzzle phase and can answer with a random opponent reply. Hints, markings
 * and the show-solution rules all read the same status map.
 */
package net.alromex.tsumego;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;

import net.alromex.sgf.BoardArea;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Game;
import net.alromex.sgf.GameEditor;
import net.alromex.sgf.Node;
import net.alromex.sgf.SGFUtil;
import net.alromex.sgf.Variation;
import net.alromex.sgf.board.BoardBase;
import net.alromex.sgf.board.BoardMarkup;
import net.alromex.sgf.board.BoardMove;
import net.alromex.sgf.board.BoardSetup;
import net.alromex.sgf.property.ValueComment;
import net.alromex.sgf.property.ValueFigure;
import net.alromex.sgf.property.ValueMark;
import net.alromex.sgf.property.ValueMove;
import net.alromex.sgf.property.ValueSetup;
import net.alromex.sgf.property.ValueTextBase;
import net.alromex.sgf.view.Diagram;
import net.alromex.sgf.view.GameCursor;

/**
 * Every tree edit here goes through the game's background editor and is committed in a finally
 * block, so edits that are already queued are committed even if a step throws.
 */
public class TraditionalTsumego extends TsumegoLogicBase {

    /**
     * Status of a node in the solution tree. CORRECT and SOLVED count as correct,
     * INCORRECT and REFUTED as wrong.
     */
    public enum NodeStatus {
        /**
         * USERADDED is given to nodes whose move carries annotation 5, which includes the
         * opponent-colour moves created by addUserMove; nodes absent from the status map count as
         * neither correct nor wrong.
         */
        USERADDED, CORRECT, SOLVED, INCORRECT, REFUTED,

        ALTERNATE,

        /**
         * Node whose comment carried the FORCE marker.
         */
        FORCED,

        /**
         * Node whose comment carried the NOTTHIS marker.
         */
        FORBIDDEN;
    }

    /**
     * Static, so it applies to every instance; while it is true and a state is showing the correct
     * line, NewState gives no automatic reply and isShowingSolution always returns true.
     */
    private static boolean autoShowCorrect = true;
    private int analysisMode = 0; // 0 = marked moves, 1 = RIGHT/CORRECT markers, 2 = "Correct" comments
    /**
     * Set once from the start node's figure property or computed from the used area; later updates
     * keep an existing value when the figure gives none.
     */
    private BoardArea visibleArea;
    private Game game;

    /**
     * Branch for the point the solver just clicked, already resolved to the node newNode by
     * playMove.
     */
    @Data
    class NewState extends TsumegoBranch {
        private final Node newNode;

        NewState(Game game, Node node, Node newNode) {
            super(game, node);
            this.newNode = newNode;
        }
        
        @Override
        public boolean isCorrect(TsumegoState tstate) {
            // Rejects the branch when the state has moved away from the node this branch was
            // created for.
            if (!isCurrent(tstate)) {
                return false;
            }
            // The phase is taken from newNode's status before the cursor moves onto it, so landing
            // on a SOLVED or REFUTED node ends the attempt at once.
            updatePhase(tstate, newNode);
            tstate.gotoDown(newNode);
            return true;
        }

        @Override
        public TsumegoBranch advance(TsumegoState tstate) {
            // No reply is played while browsing freely or while the correct line is being shown
            // automatically.
            if (tstate.isFreeBrowse() || autoShowCorrect && tstate.isShowingCorrect()) {
                return null;
            }
            // The colour is read after isCorrect has moved the cursor down, so it is the colour
            // that replies to newNode.
            final Node reply = pickRandomMove(tstate.getCursor(), newNode, tstate.nextMoveColor());
            if (reply == null) {
                return null;
            }
            // This one-shot branch plays the chosen reply and then stops, because its own advance
            // returns null.
            return new TsumegoBranch(game, newNode) {
                @Override
                public boolean isCorrect(TsumegoState tstate) {
                    if (!isCurrent(tstate)) {
                        return false;
                    }
                    updatePhase(tstate, reply);
                    tstate.gotoDown(reply);
                    return true;
                }

                @Override
                public BoardSetup getSetup(TsumegoState tstate) {
                    return reply.getBoardMove();
                }

                @Override
                public TsumegoBranch advance(TsumegoState tstate) {
                    return null;
                }
            };
        }

        @Override
        public BoardSetup getSetup(TsumegoState tstate) {
            return newNode.getBoardMove();
        }
    }

    /**
     * Stays null until initRoot or setSolutionRoot runs; createState, getDiagram and
     * updateVisibleArea all dereference it.
     */
    private Node startNode = null;

    /**
     * Colour the solver plays, 1 or 2; getHint, localize, isPlayersTurn and the refutation logic
     * all compare move colours with it.
     */
    private int colorToPlay = 1;

    /**
     * Keyed by node object and filled by the marking passes and by every node added during play.
     */
    private HashMap<Node, NodeStatus> nodeStatus = new HashMap<>();
    /**
     * The anchor binds only to the first alternative, so "  Correct!" matches only at the start,
     * while "Also correct" matches anywhere in the comment.
     */
    private final Pattern correctPattern = Pattern.compile("^\\s*(Correct)|(Also\\s+correct)");

    /**
     * Records a player move that has no stored variation as wrong. A new child holding the move is
     * added, and any opponent replies to node carrying annotation 4 that are legal on the current
     * diagram are copied below it as refutations. The new child is returned.
     */
    private Node addRefutations(GameCursor gameCursor, Node node, BoardMove move) {
        GameEditor ge = game.getBackgroundEditor();
        Node rv = null;
        try {
            Node child = addRefutationVariation(gameCursor, ge, node, move);
            rv = child;
            LinkedHashMap<Node, BoardMove> continuations = new LinkedHashMap<>();
            // Fills the map from node's stored continuations, in insertion order.
            node.addContinuationMoves(continuations);
            if (!continuations.isEmpty()) {
                Diagram diagram = gameCursor.getCurrentDiagramFor(node);
                for (Node c : continuations.keySet()) {
                    ValueMove continueMove = c.getValueMove();
                    BoardMove cMove = c.getBoardMove();
                    // only opponent responses
                    if (cMove.getColor() == getPlayerColor()) {
                        continue;
                    }
                    // Only replies carrying annotation 4 are copied, together with their comment,
                    // marks and territory.
                    if (continueMove.getAnnotation() != 4) {
                        continue;
                    }
                    BoardPosition cPos = cMove.getPosition();
                    // Legality is checked on the diagram at node, before the player's new stone,
                    // for the opponent colour.
                    if (diagram.isValid(getOpponentColor(), cPos.getX(), cPos.getY())) {
                        Node child2 = ge.editAddMove(child, new ValueMove(cMove.clone()));
                        ge.editPropertyChange(child2, new ValueComment(c.getComment()));
                        if (c.getValueMark() != null) {
                            ge.editPropertyChange(child2, c.getValueMark().clone());
                        }
                        if (c.getValueTerritory() != null) {
                            ge.editPropertyChange(child2, c.getValueTerritory().clone());
                        }
                        // Once a refutation has been copied, the new player move is downgraded
                        // from REFUTED to INCORRECT, so the phase only turns WRONG after the
                        // copied reply.
                        setStatus(child2, NodeStatus.REFUTED);
                        setStatus(child, NodeStatus.INCORRECT);
                    }
                }
            }
        } finally {
            ge.commit();
        }
        return rv;
    }

    /**
     * New variation holding the move with annotation 1; it starts as REFUTED, so a player move
     * with no copied refutation ends the attempt right away.
     */
    private Node addRefutationVariation(GameCursor gameCursor, GameEditor ge, Node node, BoardMove move) {
        Node child = ge.editAddVariation(node, null, false);
        ValueMove nvm = new ValueMove(move);
        nvm.setAnnotation(1);
        ge.editProperty(child, nvm);
        setStatus(child, NodeStatus.REFUTED);
        return child;
    }

    /**
     * Strips every occurrence of the marker from node's comment and returns true when there was at
     * least one. markVariation relies on this both to detect the marker and to hide it from the
     * solver.
     */
    private boolean removeCommentMarker(GameEditor ge, Node node, String demarker) {
        String comment = node.getComment();
        if (comment == null) {
            return false;
        }
        int i = comment.indexOf(demarker);
        if (i < 0) {
            return false;
        }
        int end = demarker.length();
        // Repeats until no occurrence is left; for example "RIGHT, not RIGHT" becomes ", not ".
        do {
            if (i == 0) {
                comment = comment.substring(end);
            } else if (i + end == comment.length()) {
                // "XXDEMARKER" => remove marker => "XX"
                comment = comment.substring(0, i);
            } else {
                comment = comment.substring(0, i) + comment.substring(i + end);
            }
            i = comment.indexOf(demarker);
        } while (i >= 0);
        // The edit is opened on the node before its comment value is changed in place.
        ge.editPropertyEditStart(node);
        ValueComment vc = node.getValueComment();
        if (vc == null) {
            vc = new ValueComment();
        }
        vc.setComment(comment);
        return true;
    }

    /**
     * @return whether this variation or one of its descendants contains a
     * correct node
     */
    private boolean markVariation(GameEditor ge, Variation v, boolean passedCorrect) {
        // Used in analysis modes 1 and 2. A variation is correct up to the index "correct": any
        // marked node makes the whole variation correct, and a child variation that holds a
        // correct node makes every node up to its parent correct. Returns true exactly when some
        // node in this variation or below is correct.
        boolean rv = false;
        int correct = -1;
        for (int i = 0; i < v.getChildCount(); i++) {
            Node node = v.getNodeAt(i);
            boolean currCorrect = false;
            if (analysisMode == 1) {
                // The markers are removed as they are tested; CHOICE is only stripped and has no
                // effect on status.
                currCorrect = removeCommentMarker(ge, node, "RIGHT") || removeCommentMarker(ge, node, "CORRECT");
                removeCommentMarker(ge, node, "CHOICE");
                if (removeCommentMarker(ge, node, "NOTTHIS")) {
                    nodeStatus.put(node, NodeStatus.FORBIDDEN);
                }
                if (removeCommentMarker(ge, node, "FORCE")) {
                    nodeStatus.put(node, NodeStatus.FORCED);
                }
            } else if (analysisMode == 2) {
                String cmd = node.getComment();
                if (cmd != null) {
                    Matcher matcher = correctPattern.matcher(cmd);
                    if (matcher.find()) {
                        currCorrect = true;
                    }
                }
            }
            if (currCorrect) {
                // Uses the last index, not i, so every node in this variation, before and after
                // the marked one, counts as correct.
                correct = v.getChildCount() - 1;
                passedCorrect = true;
            }
            // find correct node among descendants
            for (int j = 0; j < node.getChildCount(); j++) {
                Variation childrenContainer = node.getVariationAt(j);
                boolean nodeChildrenCorrect = markVariation(ge, childrenContainer, passedCorrect);
                if (nodeChildrenCorrect) {
                    // Raises the correct range only; for example, with a marked node already
                    // setting correct to 4, a correct child of node 2 leaves it at 4.
                    if (correct < i) {
                        correct = i;
                    }
                }
            }
        }
        // set node status even if no correct nodes detected
        Node lastMove = null;
        boolean lastMoveCorrect = true;
        for (int i = 0; i < v.getChildCount(); i++) {
            Node c = v.getNodeAt(i);
            // With correct at -1, no node in the variation is correct.
            boolean correctNode = i <= correct;
            if (c.getBoardMove() != null) {

                // lastMoveCorrect starts as true, so annotation 1 goes to the first move node
                // whose correctness differs from the one before, such as the first wrong move
                // after correct ones or a correct move after wrong ones.
                if (lastMoveCorrect != correctNode) {
                    markAnnotated(ge, c);
                }
                lastMove = c;
                lastMoveCorrect = correctNode;
            }
            NodeStatus marked = nodeStatus.get(c);
            // Marker-driven statuses are kept as they are; only the other nodes get CORRECT or
            // INCORRECT.
            if (marked != NodeStatus.FORBIDDEN && marked != NodeStatus.FORCED) {
                nodeStatus.put(c, correctNode ? NodeStatus.CORRECT : NodeStatus.INCORRECT);
            }
        }
        // The last move node in the variation ends it: SOLVED when it is correct, REFUTED
        // otherwise, overriding even a FORCED or FORBIDDEN marker.
        if (lastMove != null) {
            nodeStatus.put(lastMove, lastMoveCorrect ? NodeStatus.SOLVED : NodeStatus.REFUTED);
        }
        return correct >= 0 ? true : rv;
    }

    /**
     * Used in analysis mode 0 and by setSolutionRoot. It walks the tree with passedCorrect carried
     * down from parent to children and across siblings. Once passedCorrect turns false it stays
     * false for the rest of the variation and all of its children.
     */
    private void markCorrectness(GameEditor ge, Variation v, boolean passedCorrect) {
        Node lastMove = null;
        for (int i = 0; i < v.getChildCount(); i++) {
            Node child = v.getNodeAt(i);
            boolean currCorrect;

            if (isUserAdded(child)) {
                // added branch 
                passedCorrect = false;
                nodeStatus.put(child, NodeStatus.USERADDED);
            } else {
                currCorrect = markCorrectMove(ge, child);
                currCorrect = !currCorrect;
                passedCorrect &= currCorrect;
                nodeStatus.put(child, passedCorrect ? NodeStatus.CORRECT : NodeStatus.INCORRECT);
                if (child.getBoardMove() != null) {
                    lastMove = child;
                }
            }
            for (int j = 0; j < child.getChildCount(); j++) {
                Variation childrenContainer = child.getVariationAt(j);
                markCorrectness(ge, childrenContainer, passedCorrect);
            }
        }
        // A last move whose comment has position flag bit 1 set keeps its CORRECT or INCORRECT
        // status instead of becoming SOLVED or REFUTED.
        if (lastMove != null && !hasCommentFlag(lastMove) && !isUserAdded(lastMove)) {
            nodeStatus.put(lastMove, passedCorrect ? NodeStatus.SOLVED : NodeStatus.REFUTED);
        }
    }

    /**
     * Picks the marking scheme from counts gathered over the whole tree. For example, counts
     * {0,3,1} give mode 1, {0,2,2} give mode 2 because ties favour "Correct" comments, and {0,0,0}
     * keeps mode 0.
     */
    private void detectMode(Game game, GameEditor ge) {
        int[] counts = new int[3];
        // 0=marked moves, 1=RIGHT/CORRECT comments, 2="Correct" comments
        countMarks(game.getRoot(), counts);
        analysisMode = 0;
        // Any marked move at all forces mode 0, whatever the comment counts are.
        if (counts[0] == 0) {
            if (counts[1] > counts[2]) {
                if (counts[1] > 0) {
                    analysisMode = 1;
                }
            } else if (counts[2] > 0) {
                analysisMode = 2;
            }
        }
        switch (analysisMode) {
            case 0:
                markCorrectness(ge, game.getRoot(), true);
                break;
            case 1:
                markVariation(ge, game.getRoot(), false);
                break;
            case 2:
                markVariation(ge, game.getRoot(), false);
                break;
        }
    }

    /**
     * Must run after startNode is set.
     */
    private void updateVisibleArea() {
        ValueFigure vf = startNode.getValueFigure();
        if (vf != null) {
            visibleArea = vf.getVisibleArea();
        }
        if (visibleArea == null) {
            // Falls back to the area used by the start node's variation when neither the figure
            // property nor an earlier call gave an area.
            visibleArea = computeUsedArea(game, startNode.getParentVariation());
        }
    }

    public TraditionalTsumego(Game game) {
        this.game = game;
    }

    /**
     * Tests bit 1 of the comment's position flags.
     */
    private boolean hasCommentFlag(Node node) {
        ValueComment vc = node.getValueComment();
        return vc != null && (vc.getPositionFlags() & 1) != 0;
    }

    /**
     * A move counts as marked when it has annotation 1, carries a "WV" text value, or has a
     * symbol-3 mark on its own point. Matching marks are deleted only when an editor is given. An
     * unannotated move that counts as marked gets annotation 1 in every case, including the
     * editor-less call from countMarks.
     */
    private boolean markCorrectMove(GameEditor ge, Node node) {
        boolean rv = false;
        ValueMove vm = node.getValueMove();
        if (vm != null && vm.getAnnotation() == 1) {
            rv = true;
        }
        rv |= hasTextValue(node, "WV");

        // marks placed on the move itself
        BoardBase boardMove = node.getBoardMove();
        ValueMark vmark = node.getValueMark();
        final ArrayList<BoardMarkup> circles = new ArrayList<>();
        // Only marks on the same point as the move count; symbol-3 marks elsewhere on the board
        // are left alone.
        if (boardMove != null && vmark != null && vmark.getMarkup() != null) {
            for (BoardMarkup markup : vmark.getMarkup()) {
                if (markup.getSymbol() == 3 && boardMove.getPosition().equals(markup.getPosition())) {
                    circles.add(markup);
                    rv = true;
                }
            }
        }
        if (ge != null && !circles.isEmpty()) {
            ge.editDeleteBoardObject(circles);
        }
        if (rv) {
            ValueMove valueMove = node.getValueMove();
            if (valueMove != null && valueMove.getAnnotation() == 0) {
                valueMove.setAnnotation(1);
            }
        }
        return rv;
    }

    /**
     * Annotation 5 is the value that addUserMove writes, so this picks out nodes added for the
     * opponent during play.
     */
    private boolean isUserAdded(Node child) {
        ValueMove vm = child.getValueMove();
        return vm != null && 5 == vm.getAnnotation();
    }

    /**
     * Looks the name up among the text values of the node's unrecognised-property value and
     * returns false when either is missing.
     */
    private boolean hasTextValue(Node node, String cardName) {
        ValueTextBase vt = node.getValueUnknown();
        if (vt != null) {
            SortedMap<String, String> textValues = vt.getTextValues();
            if (textValues != null) {
                return textValues.containsKey(cardName);
            }
        }
        return false;
    }

    /**
     * Opens the edit before changing the annotation in place; nodes without a move are skipped.
     */
    private void markAnnotated(GameEditor ge, Node node) {
        ValueMove vm = node.getValueMove();
        if (vm != null) {
            ge.editPropertyEditStart(node);
            vm.setAnnotation(1);
        }
    }

    /**
     * Counts once per node, in these slots: [0] marked moves, [1] comments containing RIGHT or
     * CORRECT, [2] comments matching correctPattern. A comment adds to at most one of slots 1 and
     * 2.
     */
    private void countMarks(Variation v, int[] counts) {
        for (int i = 0; i < v.getChildCount(); i++) {
            Node child = v.getNodeAt(i);
            if (markCorrectMove(null, child)) {
                ++counts[0];
            }
            String note = child.getComment();
            if (note != null) {
                // The test is case-sensitive, so "Correct" does not count here and goes on to the
                // pattern test.
                if (note.contains("RIGHT")) {
                    ++counts[1];
                } else if (note.contains("CORRECT")) {
                    ++counts[1];
                } else {
                    Matcher matcher = correctPattern.matcher(note);
                    if (matcher.find()) {
                        ++counts[2];
                    }
                }
            }
            for (int j = 0; j < child.getChildCount(); j++) {
                Variation childrenContainer = child.getVariationAt(j);
                countMarks(childrenContainer, counts);
            }
        }
    }

    @Override
    public boolean handleCorrectMove(TsumegoState tstate, boolean opt_response) {
        if (!super.handleCorrectMove(tstate, opt_response)) {
            return false;
        }
        // The loop has no body, so it ends only when the current node is correct or when
        // isAwaitingMove returns false, through whatever isAwaitingMove does to the state.
        if (opt_response) {
            // advance while the current node is not correct
            while (!isCorrect(tstate.currentNode()) && isAwaitingMove(tstate)) {
            }
        }
        return true;
    }

    @Override
    protected void initRoot() {
        GameEditor ge = game.getBackgroundEditor();
        try {
            // Classification must finish before the start node is chosen, because
            // determineNextColor may write the next colour into the setup node through the same
            // editor.
            detectMode(game, ge);
            // the first setup node that determines the next color is the start
            Variation root = game.getRoot();
            // Stops at the first root-level setup node that yields a colour; if none does,
            // startNode is left at the last setup node tried.
            for (int i = 0; i < root.getChildCount(); i++) {
                Node child = root.getNodeAt(i);
                ValueSetup vs = child.getValueSetup();
                if (vs != null) {
                    startNode = child;
                    colorToPlay = determineNextColor(ge, startNode);
                    if (colorToPlay != 0) {
                        break;
                    }
                }
            }
            // With no colour found, Black (1) is assumed.
            if (colorToPlay == 0) {
                colorToPlay = 1;
            }
        } finally {
            ge.commit();
        }
        // Without any setup node on the root variation, the game's root node becomes the start.
        if (startNode == null) {
            startNode = game.getRootNode();
        }
        updateVisibleArea();
    }

    @Override
    protected void setSolutionRoot(Node startNode) {
        // A solution root set from outside always uses mode 0 marking.
        analysisMode = 0;
        this.startNode = startNode;
        GameEditor ge = game.getBackgroundEditor();
        try {
            // Only the start node's variation and the variations below it are classified again;
            // statuses stored earlier for other nodes stay in the map.
            markCorrectness(ge, startNode.getParentVariation(), true);
            colorToPlay = determineNextColor(ge, startNode);
        } finally {
            ge.commit();
        }
        updateVisibleArea();
    }

    @Override
    protected void updatePhase(TsumegoState tstate, Node node2) {
        // Free browsing never changes the phase.
        if (tstate.isFreeBrowse()) {
            return;
        }
        // A SOLVED node gives SHOWN when the correct line was shown earlier, so a revealed answer
        // is not counted as solved.
        if (isSolved(node2)) {
            if (tstate.isShowedCorrect()) {
                changePhase(tstate, TsumegoPhase.SHOWN);
            } else {
                changePhase(tstate, TsumegoPhase.SOLVED);
            }
        } else if (isRefuted(node2)) {
            changePhase(tstate, TsumegoPhase.WRONG);
        } else if (!tstate.isShowCorrect()) {
            changePhase(tstate, TsumegoPhase.ONGOING);
        }
    }

    /**
     * Adds an opponent-coloured move as a child variation with annotation 5, so isUserAdded
     * recognises it later.
     */
    protected Node addUserMove(GameCursor gameCursor, Node node, BoardMove move2) {
        GameEditor ge = game.getBackgroundEditor();
        Node rv = null;
        try {
            Node child = ge.editAddVariation(node, null, false);
            rv = child;
            ValueMove nvm = new ValueMove(move2);
            nvm.setAnnotation(5);
            ge.editProperty(child, nvm);
            setStatus(child, NodeStatus.USERADDED);
        } finally {
            ge.commit();
        }
        return rv;
    }

    /**
     * start must carry a setup property, since it is dereferenced without a check. An explicit
     * next-to-play value is returned as it is. Otherwise the colour of the first later move in the
     * same variation is stored into the setup and returned. Reaching another setup node or the end
     * of the variation gives 0.
     */
    protected int determineNextColor(GameEditor ge, Node start) {
        ValueSetup vs = start.getValueSetup();
        if (vs.getNextToPlay() != 0) {
            return vs.getNextToPlay();
        }
        Variation parent = start.getParentVariation();
        int i = parent.getIndex(start);
        Node nextNode;
        do {
            ++i;
            if (i >= parent.getChildCount()) {
                return 0;
            }
            nextNode = parent.getNodeAt(i);
            BoardSetup bmove = nextNode.getBoardMove();
            if (bmove != null) {
                int color = bmove.getColor();
                if (color != vs.getNextToPlay()) {
                    vs.setNextColor(color);
                    ge.editPropertyChange(start, vs);
                }
                return color;
            } else if (nextNode.getValueSetup() != null) {
                return 0;
            }
        } while (true);
    }

    /**
     * Returns the continuations of node with the given colour whose status is correct or wrong, as
     * isCorrect asks; nodes with any other status are never returned.
     */
    protected ArrayList<Node> findMovesWithStatus(GameCursor gameCursor, Node node, int color, boolean isCorrect) {
        LinkedHashMap<Node, BoardMove> continuations = collectContinuations(gameCursor, node);
        ArrayList<Node> list = new ArrayList<>();
        for (Node continuation : continuations.keySet()) {
            BoardMove cmove = continuation.getBoardMove();
            if (cmove.getColor() == color) {
                if (isCorrect) {
                    if (isCorrect(continuation)) {
                        list.add(continuation);
                    }
                } else if (isWrong(continuation)) {
                    list.add(continuation);
                }
            }
        }
        return list;
    }

    /**
     * Correct replies are preferred. For example, with two correct and three wrong continuations,
     * each correct one is picked with chance 1/2 and no wrong one is picked. Wrong replies are
     * used only when there is no correct one.
     */
    protected Node pickRandomMove(GameCursor gameCursor, Node node, int color) {
        ArrayList<Node> list = findMovesWithStatus(gameCursor, node, color, true);
        if (!list.isEmpty()) {
            int rand = random.nextInt(list.size());
            return list.get(rand);
        }
        list = findMovesWithStatus(gameCursor, node, color, false);
        if (!list.isEmpty()) {
            int rand = random.nextInt(list.size());
            return list.get(rand);
        } else {
            return null;
        }
    }

    protected Node playMove(GameCursor gameCursor, Node node, BoardPosition p) {
        // An existing continuation is reused; otherwise a new node is added, as a refutation for
        // the solver's colour or as a user move for the opponent.
        Node child = findContinuation(gameCursor, node, gameCursor.getNextMoveColor(), p);
        if (child == null) {
            // no existing continuation
            if (isPlayersTurn(gameCursor)) {
                child = addRefutations(gameCursor, node, new BoardMove(gameCursor.getNextMoveColor(), p));
            } else {
                child = addUserMove(gameCursor, node, new BoardMove(gameCursor.getNextMoveColor(), p));
            }
        }
        return child;
    }

    @Override
    public String getHint(TsumegoState tstate) {
        // Joins comments from the current line, oldest first, each in parentheses on its own line,
        // with the current node's comment last. For example, a player move commented "a" just
        // above a current node commented "b" gives "(a)\nb".
        StringBuilder available = new StringBuilder();
        Node node = tstate.currentNode();
        if (tstate.getPhase() != TsumegoPhase.FREE) {
            Node node2 = (Node) node.getPreviousInPath();
            while (node2 != null) {
                BoardSetup move = node2.getBoardMove();
                // The backward walk stops at the first opponent move or setup node; that setup
                // node's own comment is not included.
                if (move == null || move.getColor() == getPlayerColor()) {
                    if (node2.getValueSetup() == null) {

                        String prevComment = node2.getComment();

                        if (prevComment != null) {
                            prevComment = localize(prevComment);
                            if (prevComment.length() > 0) {
                                available.insert(0, "(" + prevComment + ")\n");
                            }
                        }
                    } else {
                        break;
                    }
                    node2 = (Node) node2.getPreviousInPath();
                } else {
                    break;
                }
            }
        }
        String comment = node.getComment();
        if (comment != null) {
            comment = localize(comment);
            available.append(comment);
        }
        return available.toString();
    }
    /**
     * Prefix for keys passed to the handler.
     */
    private final static String LOCALE_KEY = "tsumego_msg_";

    /**
     * Resolves an "@key" comment to a localized message. A key ending in _h
     * refers to the player, one ending in _o to the opponent; the key with a
     * color suffix (_b or _w) is tried first, then the plain key. The text is
     * returned unchanged when no message is found.
     *
     * @param target comment text
     * @return localized text or target
     */
    @Override
    public String localize(String target) {
        if (!target.startsWith("@")) {
            return target;
        }
        // The key runs from after "@" over lowercase letters and underscores.
        int i = 1;
        for (; i < target.length(); i++) {
            char c = target.charAt(i);
            if (c >= 'a' && c <= 'z' || c == '_') {
                continue;
            }
            break;
        }
        // For example, with player colour 1 the comment "@hint_o" looks up "tsumego_msg_hint_w"
        // first, then "tsumego_msg_hint".
        String key = LOCALE_KEY + target.substring(1, i);
        String subkey;
        if (key.endsWith("_h")) {
            key = key.substring(0, key.length() - 2);
            subkey = getPlayerColor() != 2 ? "_b" : "_w";
        } else if (key.endsWith("_o")) {
            key = key.substring(0, key.length() - 2);
            subkey = getPlayerColor() != 2 ? "_w" : "_b";
        } else {
            subkey = getPlayerColor() != 2 ? "_b" : "_w";
        }
        key += subkey;
        // When a message is found, it replaces the whole comment, including any text after the
        // key.
        String localized = handler.resolve(key);
        if (localized != null) {
            target = localized;
        } else {
            localized = handler.resolve(key.substring(0, key.length() - 2));
            if (localized != null) {
                target = localized;
            }
        }
        return target;
    }

    @Override
    public TsumegoBranch findResponse(TsumegoState tstate, BoardPosition selectedPos) {
        // Clicks are ignored before the puzzle starts, after it ends and after a wrong answer.
        if (tstate.getPhase() == TsumegoPhase.OVER || tstate.getPhase() == TsumegoPhase.STARTING || tstate.getPhase() == TsumegoPhase.WRONG) {
            return null;
        }
        if (!isShowingSolution(tstate)) {
            return null;
        }
        Game game2 = tstate.getCursor().getGame();

        // The move is played into the tree here, possibly adding nodes, before the returned branch
        // is accepted.
        Node node2 = playMove(tstate.getCursor(), tstate.currentNode(), selectedPos);
        return new NewState(game2, tstate.currentNode(), node2);
    }

    @Override
    public TsumegoState createState(GameCursor gameCursor) {
        // New states start at startNode, so initRoot or setSolutionRoot must have run first.
        TsumegoState rv = new TsumegoState(gameCursor);
        rv.gotoDown(startNode);
        return rv;
    }

    /**
     * Package-level status checks read the shared map; a node with no entry is neither correct,
     * wrong, refuted nor solved.
     */
    boolean isCorrect(Node node) {
        NodeStatus status = nodeStatus.get(node);
        return status == NodeStatus.CORRECT || status == NodeStatus.SOLVED;
    }

    @Override
    public Diagram getDiagram() {
        // Uses its own cursor, so callers' cursors are not moved.
        Game game2 = getGame();
        GameCursor gameCursor = new GameCursor();
        gameCursor.setGame(game2);
        gameCursor.setCurrentLocation(startNode);
        Diagram diagram2 = new Diagram();
        gameCursor.getSnapshotDiagramFor(diagram2, startNode);
        return diagram2;
    }

    boolean isWrong(Node continuation) {
        NodeStatus status = nodeStatus.get(continuation);
        return status == NodeStatus.INCORRECT || status == NodeStatus.REFUTED;
    }

    boolean isRefuted(Node node) {
        NodeStatus status = nodeStatus.get(node);
        return status == NodeStatus.REFUTED;
    }

    @Override
    public Map<BoardPosition, Integer> getMarkings(TsumegoState tstate) {
        // Returns null unless the correct line is being shown; otherwise each correct next move on
        // a board point maps to the value 2.
        if (!tstate.isShowingCorrect()) {
            return null;
        }
        GameCursor gameCursor = tstate.getCursor();
        int nextColor = gameCursor.getNextMoveColor();
        ArrayList<Node> findMovesWithStatus = findMovesWithStatus(gameCursor, tstate.currentNode(), nextColor, true);
        Map<BoardPosition, Integer> markings = new HashMap<>(3);
        for (Node child : findMovesWithStatus) {
            BoardBase bmove = child.getBoardMove();
            if (bmove.getPosition().isBoard()) {
                markings.put(bmove.getPosition(), 2);
            }
        }
        return markings;
    }

    boolean isSolved(Node node) {
        NodeStatus status = nodeStatus.get(node);
        return status == NodeStatus.SOLVED;
    }

    @Override
    public PlayState getPlayState(TsumegoState tstate) {
        // Colour 1 is treated as Black and any other colour as White.
        if (getPlayerColor() == 1) {
            return PlayState.BLACK_TO_PLAY;
        } else {
            return PlayState.WHITE_TO_PLAY;
        }
    }

    @Override
    public boolean isAwaitingMove(TsumegoState state) {
        if (!super.isAwaitingMove(state)) {
            return false;
        }
        // after the player's own move, advance once more
        BoardSetup ml = state.currentNode().getBoardMove();
        if (state.getPhase() != TsumegoPhase.FREE) {
            if (ml != null && ml.getColor() == getPlayerColor()) {
                // The result of this second call is ignored; once the first call succeeds, true is
                // returned.
                super.isAwaitingMove(state);

            }

        }
        return true;
    }

    @Override
    public boolean isShowingSolution(TsumegoState state) {

        // In free browsing or while the correct line is auto-shown, clicks are always accepted.
        if (state.isFreeBrowse()) {
            return true;
        } else if (TraditionalTsumego.autoShowCorrect && state.isShowingCorrect()) {
            return true;
        }
        GameCursor gameCursor = state.getCursor();
        // Otherwise only the solver's turn counts, and only until a SOLVED or REFUTED node is
        // reached.
        if (!isPlayersTurn(gameCursor)) {
            return false;
        }
        Node currentNode = gameCursor.getCurrentNode();
        return !isSolved(currentNode) && !isRefuted(currentNode);
    }

    @Override
    public boolean isBrowseAllowed(BrowseMode mode) {
        // Only SHOW_SOLUTION and FREE_BROWSE are allowed; every other mode is refused.
        switch (mode) {
            case SHOW_SOLUTION:
            case FREE_BROWSE:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean allowsFreeBrowse(TsumegoState tstate) {
        return true;
    }

    void setStatus(Node node, NodeStatus status) {
        nodeStatus.put(node, status);
    }

    /**
     * The opponent's colour is derived from colorToPlay each time, so it follows changes made by
     * initRoot or setSolutionRoot.
     */
    int getOpponentColor() {
        return SGFUtil.getAlternateColor(colorToPlay);
    }

    int getPlayerColor() {
        return colorToPlay;
    }

    /**
     * Compares the cursor's next colour with the solver's colour.
     */
    boolean isPlayersTurn(GameCursor gameCursor) {
        return gameCursor.getNextMoveColor() == colorToPlay;
    }

    @Override
    public Game getGame() {
        return game;
    }

    @Override
    public int getMoveCount() {
        return getPlayerColor();
    }

    @Override
    public Node getProblemNode() {
        return startNode;
    }

    @Override
    public BoardArea getBoardArea() {
        return visibleArea;
    }
}
