/*
 * Drives a board-diagram cursor over an SGF game tree and adds move numbering to GameCursor
 * navigation. The step methods move back or forward by a requested number of nodes. They shrink
 * that count where a comment, setup, non-neutral mark, variation, pass, visited node or
 * conflicting stone is met, and store the result in lastNumbers, which updateGeneration turns into
 * one of two DiagramGeneration objects. visitedNodes carries state between successive steps.
 * Mark-mode changes go to a listener list shared by every instance, and findSetupArea finds an
 * opening problem setup and its board area.
 */
package app.diagram;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.alromex.sgf.BoardArea;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Game;
import net.alromex.sgf.GameChangeEvent;
import net.alromex.sgf.Location;
import net.alromex.sgf.Node;
import net.alromex.sgf.SGFFile;
import net.alromex.sgf.Variation;
import net.alromex.sgf.board.BoardBase;
import net.alromex.sgf.board.BoardSetup;
import net.alromex.sgf.property.ValueSetup;
import net.alromex.sgf.search.engine.PackedGame;
import net.alromex.sgf.view.BoardCharSequence;
import net.alromex.sgf.view.Diagram;
import net.alromex.sgf.view.DiagramGeneration;
import net.alromex.sgf.view.GameCursor;
import net.alromex.util.Tuple2;

public class DiagramCursor extends GameCursor {
    
    /**
     * Process-wide instance; nothing here stops other instances from being created.
     */
    public static DiagramCursor shared = new DiagramCursor();

    /**
     * Static, so a listener added through any instance is notified by setMarkMode on every
     * instance.
     */
    static List<CursorListener> listeners = new ArrayList<>();

    /**
     * Field initializers run before the constructor body, so numberedGeneration already exists
     * here even though it is declared below.
     */
    public DiagramCursor() {
        numberedGeneration.setScaleNumbersDefault(true);
        numberedGeneration.setScaleNumberModulus(1);
    }


    protected DiagramGeneration normalGeneration = new DiagramGeneration(0);
    protected DiagramGeneration numberedGeneration = new DiagramGeneration(0);

    /**
     * Only stored and broadcast; no navigation method reads it.
     */
    private boolean markMode = false;

    public void setMarkMode(boolean markMode) {
        this.markMode = markMode;
        for (CursorListener listener:listeners) {
            listener.onModeChanged(markMode);
        }
    }

    public boolean isMarkMode() {
        return markMode;
    }

    public void addListener(CursorListener listener) {
        listeners.add(listener);
    }

    public void removeListener(CursorListener listener) {
        listeners.remove(listener);
    }



    /**
     * Any positive lastNumbers selects the numbered generation with that many trailing moves
     * numbered, while zero or a negative count falls back to the plain one.
     */
    protected void updateGeneration() {
        int numbers = lastNumbers;
        if (numbers > 0) {
            numberedGeneration.setShowLastNumbers(numbers);
        }
        setGeneration(lastNumbers > 0 ? numberedGeneration : normalGeneration);
    }

    private int lastNumbers = 0;

    public void setLastNumbers(int value) {
        applyLastNumbers(value);
    }

    /**
     * Repeating the current value returns early, so listeners hear about a generation change only
     * when the count really changes.
     */
    public void applyLastNumbers(int value) {
        if (lastNumbers == value) {
            return;
        }
        lastNumbers = value;
        updateGeneration();
        fireGenerationChanged(null);
    }

    public int getLastNumbers() {
        return lastNumbers;
    }


    /**
     * Nodes reached by one continuous run of stepBack and stepForward calls. A step cannot number
     * its way back across them, and the set is reset once the cursor is found outside it, for
     * example after a jump made elsewhere.
     */
    private HashSet<Node> visitedNodes = new HashSet<>();

    public void stepBack(int nodeCount) {
        if (!visitedNodes.contains(getCurrentNode())) {
            visitedNodes.clear();
            visitedNodes.add(getCurrentNode());

        }

        // Goes back by the count currently numbered (at least one), so repeated back steps move
        // page by page through the shown sequence. jumpTo then clears the numbering, so the
        // diagram read below is the plain one.
        Node startNode = gotoBackCurrentNode(Math.max(1, getLastNumbers()), true);
        if (startNode == null) {
            return;
        }

        jumpTo(startNode);

        visitedNodes.add(startNode);

        Diagram diagram = getCurrentDiagram();
        List<Node> path = getCurrentPath();
        int position = path.indexOf(startNode);
        int mcount;
        // Counts earlier nodes that may join the numbered run. For example, with nodeCount 5 and
        // startNode at path index 2, indices 1 and 0 pass, index -1 breaks, and three moves end up
        // numbered.
        for (mcount = 1; mcount < nodeCount; mcount++) {
            int index = position - mcount;
            if (index < 0) {
                break;
            }
            Node node = path.get(index);
            if (isSkippable(node)) {
                break;
            }
            // From the second earlier node on, the run stops if the stone at that move's point is
            // no longer that move, because it was captured or replaced.
            if (mcount > 1 && hasStoneMismatch(node, diagram)) {
                break;
            }
            if (visitedNodes.contains(node)) {
                break;
            }

        }

        // a count below one is passed on unchanged
        setLastNumbers(Math.min(mcount, nodeCount));

    }


    public void stepForward(int nodeCount) {
        if (!visitedNodes.contains(getCurrentNode())) {
            visitedNodes.clear();
            visitedNodes.add(getCurrentNode());
        }

        // Set before the lookahead so an early return on a null endNode still leaves the requested
        // count shown.
        applyLastNumbers(nodeCount);

        Node endNode = gotoNextCurrentNode(nodeCount, true);

        if (endNode == null) {
            return;
        }

        // Diagram of the farthest target, used to see which points its moves capture.
        Diagram eDiagram = new Diagram();
        getCurrentDiagramFor(eDiagram, endNode);

        List<Node> path = getCurrentPath();

        Node currentNode = getCurrentNode();
        int position = path.indexOf(currentNode);
        HashSet<BoardPosition> positions = new HashSet<>();
        int mcount;
        // A stop at the path end or on a conflicting point steps back one, so that node is left
        // out. A stop on a visited or skippable node keeps it as the final numbered node. For
        // example, at index 10 of a 12-node path with nodeCount 4, index 12 is out of range and
        // the cursor moves one node.
        for (mcount = 1; mcount < nodeCount; mcount++) {
            int index = position + mcount;
            if (index >= path.size()) {
                mcount--;
                break;
            }
            Node node = path.get(index);

            if (mcount > 1 && isCapturedInSet(node, eDiagram, positions)) {
                mcount--;
                break;
            }
            if (visitedNodes.contains(node) || isSkippable(node)) {
                break;
            }
            BoardBase move = node.getBoardMove();
            if (move != null) {
                positions.add(move.getPosition());
            }
        }
        // a count below one is passed on unchanged
        mcount = Math.min(mcount, nodeCount);

        // Moves by the trimmed count. jumpTo clears the numbering, so it is set again right after.
        Node current = gotoNextCurrentNode(mcount, true);
        visitedNodes.add(current);
        jumpTo(current);

        setLastNumbers(mcount);


    }

    /**
     * Any direct jump drops move numbering before the location changes.
     */
    public void jumpTo(Location target) {
        setLastNumbers(0);
        setCurrentLocation(target);
    }

    /**
     * An explicit location path wins over gameNumber. A gameNumber of zero or less, or one
     * PackedGame cannot find, leaves the cursor wherever setGame put it.
     */
    public void loadGame(SGFFile file, int index, int[] location, int gameNumber) {
        Game game = file.getGame(index);
        setGame(game);

        if (location != null) {
            goToLocation(location);
        } else if (gameNumber > 0) {
            Node number = PackedGame.searchGame(game, gameNumber);
            if (number != null) {
                setCurrentLocation(number);
            }
        }
    }

    /**
     * Ignored when either the path or the loaded game is missing; the int path is resolved from
     * the root.
     */
    public void goToLocation(int[] location) {
        if (location != null && getGame() != null) {
            Location nodeFromLocation = Game.getIntToLocation(getGame().getRoot(), location);
            setCurrentLocation(nodeFromLocation);
        }
    }


    @Override
    public void gameModified(GameChangeEvent event) {
        // Numbering is cleared before the superclass handles the edit.
        setLastNumbers(0);
        super.gameModified(event);
    }


    @Override
    public void setGame(Game game) {
        // The same Game instance is ignored, so reselecting it keeps the current position.
        if (game == getGame()) {
            return;
        }
        super.setGame(game);
    }


    /**
     * True when the move lands on a point already played in this forward run, or captures a stone
     * standing on one, either of which would hide a number.
     */
    private boolean isCapturedInSet(Node node, Diagram diagram, HashSet<BoardPosition> positions) {
        BoardBase move = node.getBoardMove();
        if (move == null) {
            return false;
        }
        if (positions.contains(move.getPosition())) {
            return true;
        }
        Set<BoardSetup> allCaptured = diagram.getAllCaptured().get(node);
        if (allCaptured != null) {
            for (BoardSetup capture:allCaptured) {
                if (positions.contains(capture.getPosition())) {
                    return true;
                }
            }
        }
        return false;
    }


    private boolean isSkippable(Node node) {
        if (node.getValueComment() != null ||
            node.getValueSetup() != null ||
            (node.getValueMark() != null && !node.getValueMark().neutralContent())) {
            return true;
        }
        if (getGame().hasVariationPositions(node)) {
            return true;
        }
        BoardBase move = node.getBoardMove();
        if (move != null && move.getPosition().isPass()) {
            return true;
        }
        return false;
    }


    /**
     * Compares by identity: the board point must still hold this exact move object.
     */
    private boolean hasStoneMismatch(Node node, Diagram diagram) {
        BoardBase move = node.getBoardMove();
        if (move != null) {
            BoardPosition position = move.getPosition();
            if (diagram.getBoard()[position.getX()][position.getY()].getStone() != move) {
                return true;
            }
        }
        return false;
    }





    /**
     * Scans at most the first 20 root nodes. It stops at a figure node only once a setup or move
     * has been seen, because nodeSeen is updated after that check. With no two-colour setup,
     * setupNode ends as the last node examined and area stays null.
     */
    public static Tuple2<BoardArea, Node> findSetupArea(Game game) {
        int blackCount;
        int whiteCount;
        BoardArea area = null;
        Variation variation = game.getRoot();
        int count = Math.min(20, variation.getChildCount());
        Node setupNode = null;
        boolean nodeSeen = false;
        for (int i=0; i<count; i++) {
            Node node = variation.getNodeAt(i);

            if (node.getValueFigure() != null && nodeSeen) {
                break;
            }

            ValueSetup setup = node.getValueSetup();

            nodeSeen |= node.getValueSetup() != null || node.getValueMove() != null;

            if (setup != null) {
                List<BoardSetup> move = setup.getMove();
                if (move != null) {
                    blackCount = 0;
                    whiteCount = 0;
                    for (BoardSetup setValue:move) {
                        // Colour 1 is counted as black and 2 as white; other values are ignored.
                        if (setValue.getColor() == 1) {
                            blackCount++;
                        } else if (setValue.getColor() == 2) {
                            whiteCount++;
                        }
                    }
                    // setup with stones of both colours marks the problem position
                    if (blackCount > 0 && whiteCount > 0) {

                        area = game.findUsedArea(game.getRoot(), 0, i + 1, false);
                        if (area != null) {
                            area = game.adjustArea(area, 3, 1, 1, 0.135f);
                        }
                        setupNode = node;
                        break;
                    }
                }
            }
            setupNode = node;
        }

        return new Tuple2<>(area, setupNode);
    }


    /**
     * Moves the cursor to the node findSetupArea picked and returns its area, which may be null.
     */
    public BoardArea initialArea() {
        Tuple2<BoardArea, Node> tuple = findSetupArea(getGame());
        setCurrentNode(tuple.getB());
        return tuple.getA();

    }

    /**
     * Uses whichever generation lastNumbers last selected, so numbered and plain diagrams follow
     * the cursor state.
     */
    @Override
    public void configureDiagram(Diagram diagram) {
        diagram.setGeneration(getGeneration());
        diagram.setElements(elements);
        diagram.setLabelSequence(BoardCharSequence.characterSequenceFactory(1));
    }



}
