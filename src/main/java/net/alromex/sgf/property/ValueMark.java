package net.alromex.sgf.property;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import go.board.GoBoard2;

import net.alromex.sgf.BoardItem;
import net.alromex.sgf.BoardObject;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.FamilyDef;
import net.alromex.sgf.FamilyValue;
import net.alromex.sgf.Game;
import net.alromex.sgf.Node;
import net.alromex.sgf.SGFUtil;
import net.alromex.sgf.board.BoardDimming;
import net.alromex.sgf.board.BoardLabel;
import net.alromex.sgf.board.BoardMarkup;
import net.alromex.sgf.board.BoardSetup;
import net.alromex.sgf.view.Diagram;
import net.alromex.sgf.view.PositionEvaluation;

/**
 * Container for the list of the game objects and associated attributes at the node. Contains Markup,
 * Label, and Dimming values in separate lists, and the analysis evaluations of the node.
 */
public class ValueMark extends FamilyValue {
    /**
     * List of the markups at the node.
     */
    private BoardObjectArray<BoardMarkup> markups = null;

    /**
     * List of the dimmings at the node.
     */
    private BoardObjectArray<BoardDimming> dimmings = null;

    /**
     * List of the labels at the node.
     */
    private BoardObjectArray<BoardLabel> labels = null;

    /**
     * Map of evaluations attached to the board moves, keyed by the move position.
     */
    private LinkedHashMap<BoardPosition, MoveEvaluation> evaluations = null;

    /**
     * Summary of the node evaluation, if any.
     */
    private NodeEvaluation nodeEval;

    public ValueMark() {
    }

    /**
     * Check if there are any positions already in the set, reporting true if any found, and updating the set. Used
     * during cache update to find objects displayed on the same position.
     *
     * @param positionSet   set accumulating all the positions found so far
     * @param objectList    objects to check
     * @return true if there are any already found positions
     */
    private boolean hasOverlappingPositions(Set<BoardPosition> positionSet,
                                            BoardObjectArray<? extends BoardObject> objectList) {
        boolean foundDuplicates = false;

        if (objectList != null) {
            Iterator<? extends BoardObject> objectIterator = objectList.iterator();

            while (objectIterator.hasNext()) {
                BoardObject object = objectIterator.next();
                BoardPosition objectPosition = object.getPosition();

                if (positionSet.contains(objectPosition)) {
                    foundDuplicates = true;
                }

                // Every position is added even after a duplicate is found, so a later call with
                // the same set also sees the positions of the earlier lists. Two objects of one
                // list on the same point count as a duplicate too. A null list returns false and
                // leaves the set unchanged.
                positionSet.add(objectPosition);
            }
        }

        return foundDuplicates;
    }

    public ValueMark(BoardObjectArray<BoardMarkup> markups,
                     BoardObjectArray<BoardDimming> dimmings,
                     BoardObjectArray<BoardLabel> labels) {
        if (markups != null) {
            setMarkup(markups);
        }

        if (dimmings != null) {
            setDimming(dimmings);
        }

        if (labels != null) {
            setLabel(labels);
        }
    }

    @Override
    public void applyValue(@SuppressWarnings("unused") Game game,
                           Node node,
                           Diagram diagram,
                           @SuppressWarnings("unused") boolean ignoreComment) {
        boolean repeat = false;

        // A cache update only recomputes the warning and draws nothing. The warning is reset first
        // so a warning from an earlier pass does not persist once the overlap is gone.
        if (diagram.getState().isCacheUpdate()) {
            setWarningType(0);

            // Check if labels and markups share the same coordinates.
            HashSet<BoardPosition> positionSet = new HashSet<>();

            // Labels and markups share one set, so a label on a markup's point counts as a
            // duplicate, as do two labels on one point.
            repeat |= hasOverlappingPositions(positionSet, labels);
            repeat |= hasOverlappingPositions(positionSet, markups);

            // Dimmings use their own set, so a dimming may share a point with a label or markup
            // without a warning. The check is skipped once a repeat is already found.
            if (!repeat) {
                // Check if several dimmings share the same coordinates.
                HashSet<BoardPosition> dimmingSet = new HashSet<>();

                repeat |= hasOverlappingPositions(dimmingSet, dimmings);
            }

            if (repeat) {
                // Mark the node as having a duplicate marking.
                setWarningType(4);
            }

            return;
        }

        if (!diagram.getState().isGenerateMarking()) {
            // Nothing to draw when marking generation is off.
            return;
        }

        BoardItem[][] boardItems = diagram.getBoard();

        // Update board elements with the markup data.
        List<BoardMarkup> markups = getMarkup();
        if (markups != null) {
            for (BoardMarkup markup : markups) {
                BoardPosition pos = markup.getPosition();

                boardItems[pos.getX()][pos.getY()].setSymbol(markup);
            }
        }

        // Update board elements with the label data. Labels without text get an automatic one.
        List<BoardLabel> labels = getLabel();
        if (labels != null) {
            for (BoardLabel label : labels) {
                BoardPosition pos = label.getPosition();

                boardItems[pos.getX()][pos.getY()].setLabel(label);

                if (label.getLabel() == null) {
                    diagram.addAutomaticLabel(pos, label);
                }
            }
        }

        // Update board elements with the dimming data.
        if (dimmings != null) {
            for (BoardDimming dimming : dimmings) {
                BoardPosition pos = dimming.getPosition();

                boardItems[pos.getX()][pos.getY()].setDimming(dimming);
                // Sets the lowest attribute bit and keeps the others. The cast is needed because
                // the int result of the OR must fit back into a short.
                boardItems[pos.getX()][pos.getY()].setAttributes(
                        (short) (boardItems[pos.getX()][pos.getY()].getAttributes() | 1));
            }
        }

        // Attach presentation of the node evaluation to the board, only for the current node when move analysis is
        // requested and the node analysis is valid.
        if (diagram.getState().isCurrentNode() && diagram.getGeneration().isMoveAnalysis()
                && hasValidNodeAnalysis(diagram.getGameBoard())) {
            // Calculate the color to play the current position move.
            int nextColor = diagram.getNextMoveColor();
            // When the node has its own move, the color to play next is derived from that move's
            // color and overrides the diagram's next color.
            BoardSetup boardMove = node.getBoardMove();
            if (boardMove != null) {
                nextColor = SGFUtil.swapColor(boardMove.getColor());
            }

            // Show moves analysis, or policy analysis.
            if (evaluations != null && hasValidMoveAnalysis(diagram.getGameBoard()) && !evaluations.isEmpty()) {
                // Example: visits 60, 30 and 10 give a sum of 100 and shares 0.6, 0.3 and 0.1.
                // Non-board positions such as passes are counted in the sum but not drawn, so the
                // drawn shares may add up to less than 1.
                int visitSum = 0;

                // Sum the visits over all evaluated moves, used later to set relative display brightness.
                for (BoardPosition moveEvaluationPosition : evaluations.keySet()) {
                    MoveEvaluation moveEvaluation = evaluations.get(moveEvaluationPosition);

                    if (moveEvaluation != null) {
                        visitSum += moveEvaluation.getVisits();
                    }
                }

                // Avoid the division by zero.
                if (visitSum == 0) {
                    // With all visits at zero, every share becomes 0/1 = 0.0 instead of NaN.
                    visitSum = 1;
                }

                // Set evaluation PositionEvaluation from the raw MoveEvaluation with its share of the visits.
                for (BoardPosition moveEvaluationPosition : evaluations.keySet()) {
                    // Only on-board positions have a cell in the board array.
                    if (moveEvaluationPosition.isBoard()) {
                        MoveEvaluation moveEvaluation = evaluations.get(moveEvaluationPosition);
                        if (moveEvaluation != null) {
                            boardItems[moveEvaluationPosition.getX()][moveEvaluationPosition.getY()]
                                    .setEvaluation(new PositionEvaluation(nextColor,
                                            moveEvaluation.getScore(),
                                            moveEvaluation.getVisits() / ((float) visitSum),
                                            moveEvaluation, null));
                        }
                    }
                }
            } else if (nodeEval != null && nodeEval.getPositions() != null) {
                // Show policy evaluation without any numbers or scores.
                for (BoardPosition policyPosition : nodeEval.getPositions().keySet()) {
                    // Policy entries carry no score and a zero visit share; only the policy itself
                    // is shown.
                    if (policyPosition.isBoard()) {
                        PolicyEvaluation policy = nodeEval.getPositions().get(policyPosition);

                        boardItems[policyPosition.getX()][policyPosition.getY()]
                                .setEvaluation(new PositionEvaluation(nextColor, null, 0f, null, policy));
                    }
                }
            }
        }
    }

    @Override
    public void clearValue(@SuppressWarnings("unused") Game game,
                           @SuppressWarnings("unused") Node node,
                           @SuppressWarnings("unused") Diagram diagram) {
    }

    @Override
    public FamilyDef getFamily() {
        return FamilyMark.getFamilyMark();
    }

    public BoardObjectArray<BoardMarkup> getMarkup() {
        return markups;
    }

    public BoardObjectArray<BoardDimming> getDimming() {
        return dimmings;
    }

    public BoardObjectArray<BoardLabel> getLabel() {
        return labels;
    }

    public LinkedHashMap<BoardPosition, MoveEvaluation> getEvaluation() {
        return evaluations;
    }

    public NodeEvaluation getNodeEval() {
        return nodeEval;
    }

    public void setMarkup(BoardObjectArray<BoardMarkup> markups) {
        this.markups = replaceArray(this.markups, markups);
    }

    public void setDimming(BoardObjectArray<BoardDimming> dimmings) {
        this.dimmings = replaceArray(this.dimmings, dimmings);
    }

    public void setLabel(BoardObjectArray<BoardLabel> labels) {
        this.labels = replaceArray(this.labels, labels);
    }

    public void setEvaluation(LinkedHashMap<BoardPosition, MoveEvaluation> evaluations) {
        this.evaluations = evaluations;
    }

    public void setNodeEval(NodeEvaluation nodeEval) {
        this.nodeEval = nodeEval;
    }

    /**
     * Get or create if it is null, the list of the board label data, used as a collector.
     *
     * @return the label list
     */
    public BoardObjectArray<BoardLabel> createLabel() {
        if (this.labels == null) {
            // Created through setLabel, so the new list is stored like any other assigned list,
            // and the returned instance is the one held by this value.
            setLabel(new BoardObjectArray<>());
        }

        return this.labels;
    }

    /**
     * Get or create if it is null, the list of the board markup data, used as a collector.
     *
     * @return the markup list
     */
    public BoardObjectArray<BoardMarkup> createMarkup() {
        if (this.markups == null) {
            setMarkup(new BoardObjectArray<>());
        }

        return this.markups;
    }

    /**
     * Get or create if it is null, the map of the evaluations data for the moves in the position at the node.
     *
     * @return the evaluation map
     */
    public LinkedHashMap<BoardPosition, MoveEvaluation> createEvaluation() {
        if (this.evaluations == null) {
            // The map is stored directly, without going through replaceArray.
            this.evaluations = new LinkedHashMap<>();
        }

        return this.evaluations;
    }


    /**
     * Tell if analysis data is present and valid. It is valid only if move analysis is present, and node evaluation
     * is present and matches the board position.
     *
     * @param board the board of the current position
     * @return true if this node contains a valid cached analysis
     */
    public boolean hasValidMoveAnalysis(GoBoard2 board) {
        // An empty map still counts as present; only a null map makes the move analysis invalid.
        if (evaluations == null) {
            return false;
        }

        return hasValidNodeAnalysis(board);
    }

    /**
     * Tell if node evaluation data is present and valid. It is valid only if node evaluation is present and its hash
     * matches the board position.
     *
     * @param board the board of the current position
     * @return true if this node contains a valid cached analysis
     */
    public boolean hasValidNodeAnalysis(GoBoard2 board) {
        if (nodeEval == null) {
            return false;
        }

        // The analysis is tied to the hash of the position it was made for, so it is invalid
        // whenever the board does not match that hash.
        return board.isRepeated(nodeEval.getHash());
    }

    /**
     * Tell if this markings value does not have any meaningful data.
     *
     * @return true if this value is empty and not required to be saved into the file
     */
    @Override
    public boolean isEmpty() {
        // A node evaluation alone keeps the value non-empty. Empty lists and an empty map count as
        // absent.
        return !((markups != null && !markups.isEmpty()) || (dimmings != null && !dimmings.isEmpty())
                || (labels != null && !labels.isEmpty()) || nodeEval != null
                || (evaluations != null && !evaluations.isEmpty()));
    }

    @Override
    public void merge(FamilyValue from) {
        super.merge(from);

        ValueMark value = (ValueMark) from;

        // Only the three position lists are merged; evaluations and the node evaluation of this
        // value are kept as they are. The cast throws ClassCastException when from is not a
        // ValueMark.
        mergeByPosition(getMarkup(), value.getMarkup());
        mergeByPosition(getDimming(), value.getDimming());
        mergeByPosition(getLabel(), value.getLabel());
    }

    /**
     * Check if the property contains any non-neutral markings.
     *
     * @return true if this property is neutral, false otherwise
     */
    @Override
    public boolean neutralContent() {
        // Evaluations and the node evaluation are ignored here, so a value holding only analysis
        // is neutral but not empty.
        return (markups == null || markups.isEmpty()) && (dimmings == null || dimmings.isEmpty())
                && (labels == null || labels.isEmpty());
    }

    /**
     * Tells if the analysis must be run again. Thresholds allow a 20% shortfall: requiredVisits
     * 1000 triggers a redo only below 800 visits, and requiredExtra 50 only below 40 extra visits.
     * A zero or negative requirement disables that check.
     */
    public boolean redoAnalysis(GoBoard2 board, int requiredVisits,
                                Collection<BoardPosition> mandatoryMoves, int requiredExtra) {
        // Repeat if there was no analysis at all.
        if (!hasValidMoveAnalysis(board)) {
            return true;
        }

        // Repeat if the minimum overall visits is requested, and the analysis quality is lower.
        if (requiredVisits > 0 && (getNodeEval().getEvaluation() == null
                || getNodeEval().getEvaluation().getVisits() < requiredVisits * 0.8)) {
            // getNodeEval() is non-null here because hasValidMoveAnalysis passed above.
            return true;
        }

        // Repeat if the minimum extra visits must be present for the mandatory moves, but these visits are not
        // present in the analysis. Some or all moves may be absent.
        if (requiredExtra > 0 && mandatoryMoves != null) {
            // getEvaluation() is non-null here for the same reason. Mandatory moves missing from
            // the map add 0, so missing moves count against the requirement.
            int foundExtraVisits = 0;
            for (BoardPosition pos : mandatoryMoves) {
                if (getEvaluation().get(pos) != null) {
                    foundExtraVisits += getEvaluation().get(pos).getExtraVisit();
                }
            }

            if (foundExtraVisits < requiredExtra * 0.8) {
                return true;
            }
        }

        // All analysis parameters fit the specified requirements.
        return false;
    }

    @Override
    public ValueMark clone() {
        ValueMark clone = (ValueMark) super.clone();

        // The three lists are copied so that edits on the clone do not change the original's
        // lists.
        clone.markups = clone.copyArray(markups);
        clone.dimmings = clone.copyArray(dimmings);
        clone.labels = clone.copyArray(labels);

        if (evaluations != null) {
            // Only the map is copied; the MoveEvaluation objects are shared between the original
            // and the clone.
            clone.evaluations = new LinkedHashMap<>(evaluations);
        }

        if (nodeEval != null) {
            // The node evaluation is rebuilt through its builder, so the clone holds its own
            // NodeEvaluation instance.
            clone.nodeEval = nodeEval.toBuilder().build();
        }

        return clone;
    }

    @Override
    public String toString() {
        return "ValueMark(markup=" + getMarkup() + ", dimming=" + getDimming() + ", label=" + getLabel()
                + ", evaluation=" + getEvaluation() + ", nodeEval=" + getNodeEval() + ")";
    }
}
