/*
 * Holds one game move and its annotation, and replays that move onto a Diagram so the diagram's
 * running state advances: last and previous move, color and number of the next move, the range of
 * shown numbers, pass counts, and the stone placed with captures removed. applyValue works in two
 * modes chosen by the diagram State. On a cache update it records warning types on this value and
 * caches derived data such as the ko position and the color played after a sibling setup.
 * Otherwise it draws and reports BoardException entries. The move keeps a back-reference to its
 * owning value, which setMove and clone keep pointing at the right owner.
 */
package net.alromex.sgf.property;

import java.util.Set;

import net.alromex.sgf.BoardItem;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Constants;
import net.alromex.sgf.FamilyDef;
import net.alromex.sgf.FamilyValue;
import net.alromex.sgf.Game;
import net.alromex.sgf.Node;
import net.alromex.sgf.board.BoardMove;
import net.alromex.sgf.board.BoardSetup;
import net.alromex.sgf.view.BoardException;
import net.alromex.sgf.view.Diagram;
import net.alromex.sgf.view.State;

/**
 * Container for the information on the game move.
 */
public class ValueMove extends FamilyValue {
    /**
     * Move annotated as bad.
     */
    public static final int ANNOTATION_BAD = 1;

    /**
     * Move annotated as very bad.
     */
    public static final int ANNOTATION_BAD_VERY = 2;

    /**
     * Move annotated as good.
     */
    public static final int ANNOTATION_GOOD = 3;

    /**
     * Move annotated as very good.
     */
    public static final int ANNOTATION_GOOD_VERY = 4;

    /**
     * Move annotated as doubtful.
     */
    public static final int ANNOTATION_DOUBTFUL = 5;

    /**
     * Move annotated as interesting.
     */
    public static final int ANNOTATION_INTERESTING = 6;

    /**
     * There is no special annotation for this move.
     */
    public static final int ANNOTATION_NONE = 0;

    /**
     * The owned move, whose family value points back to this object while assigned through
     * setMove.
     */
    private BoardMove move;
    /**
     * One of the ANNOTATION_ codes, narrowed to a byte by setAnnotation.
     */
    private byte annotation;

    public ValueMove() {
    }

    public ValueMove(BoardMove boardObject) {
        setMove(boardObject);
    }

    @Override
    public void applyValue(Game game, Node node, Diagram diagram, @SuppressWarnings("unused") boolean ignoreComment) {
        // Set once the comment's exception text is reported, after which the later move exceptions
        // of this node are not reported, so one node yields one such exception.
        boolean repeat = false;
        State state = diagram.getState();

        if (state.isCacheUpdate()) {
            // Cleared at the start of each cache pass so a warning from an earlier pass does not
            // stay; later steps may set 1 for a repeated color or 2 for an occupied point.
            setWarningType(0);
        }

        BoardMove move = getMove();

        // Nothing to apply without a move.
        if (move != null) {
            if (state.isCacheUpdate()) {
                // Recorded by the setup value's applyValue; the parent test uses identity, so the
                // setup counts only when it hangs from the same parent node object.
                Node lastSetupNode = diagram.getLastSetup();

                // The recorded setup applies when it is a sibling of this move's node.
                if (lastSetupNode != null && lastSetupNode.getParent() == getNode().getParent()) {
                    ValueSetup setupValue = lastSetupNode.getValueSetup();

                    // Remember the color played after the setup.
                    if (setupValue != null) {
                        // Lets the setup know which color actually followed it, for example black
                        // when a black move comes next.
                        setupValue.setCachedNextColor(move.getColor());
                    }
                }
            }

            // The last setup no longer applies, and this node becomes the last move.
            diagram.setLastSetup(null);
            // Must run before setLastMove, or the previous move would be lost when the last move
            // is overwritten.
            diagram.setPreviousMove(diagram.getLastMove());
            diagram.setLastMove(node);

            // A comment with exception text is reported instead of the other move exceptions.
            ValueComment comment = node.getValueComment();
            if (comment != null) {
                String exceptionComment = comment.getExceptionText();
                if (exceptionComment != null && exceptionComment.length() > 0) {
                    reportException(node, diagram, new BoardException(8, move,
                            exceptionComment));
                    repeat = true;
                }
            }

            // Check if the move color is the same as played previously, warn if it is.
            if (diagram.getLastColor() != 0 && diagram.getLastColor() == move.getColor()) {
                if (state.isCacheUpdate()) {
                    setWarningType(1);
                } else if (state.isCurrentNode() || state.isVisibleNumbers()) {
                    // Placeholder move showing the color and number the diagram expected, reported
                    // as exception 2 in place of the actual move.
                    BoardMove expectedSetup = new BoardMove();

                    expectedSetup.setColor(diagram.getNextMoveColor());
                    expectedSetup.setCachedNumber(diagram.getNextMoveNumber());
                    expectedSetup.setFamilyValue(this);

                    if (!repeat) {
                        reportException(node, diagram, new BoardException(2,
                                expectedSetup));
                    }
                }
            }

            // Taken before the color state changes; the next move number becomes this number plus
            // one.
            int moveNumber = diagram.getNextMoveNumberForColor(move.getColor());
            diagram.setLastColor(move.getColor());

            if (move.getColor() == Constants.COLOR_BLACK) {
                diagram.setNextMoveColor(Constants.COLOR_WHITE);
            } else {
                // Any color other than black, including white, makes black the next to play.
                diagram.setNextMoveColor(Constants.COLOR_BLACK);
            }
            diagram.setNextMoveNumber(moveNumber + 1);
            // The setup value reads this flag and then skips guessing the next color from the
            // setup stones.
            diagram.setKeepMoveNumberParity(true);

            move.setCachedNumber(moveNumber);
            BoardPosition pos = move.getPosition();

            if (pos != null) {
                // Track the range of move numbers shown on the diagram.
                if (state.isIncludeNumbers()) {
                    // Widens the shown range, so moves 12 to 20 give a first number of 12 and a
                    // last number of 20.
                    int currentNumber = move.getCachedNumber();

                    if (diagram.getFirstMoveNumber() > currentNumber) {
                        diagram.setFirstMoveNumber(currentNumber);
                    }

                    if (diagram.getLastMoveNumber() < currentNumber) {
                        diagram.setLastMoveNumber(currentNumber);
                    }
                }

                // Count passes.
                if (pos.isPass()) {
                    // A pass with a color other than black or white is counted for neither side.
                    if (move.getColor() == Constants.COLOR_BLACK) {
                        diagram.setBlackPass(diagram.getBlackPass() + 1);
                    } else if (move.getColor() == Constants.COLOR_WHITE) {
                        diagram.setWhitePass(diagram.getWhitePass() + 1);
                    }

                    if (state.isCacheUpdate()) {
                        // There is nothing more to do on cache update.
                        return;
                    }

                    // Report the numbered pass as a board exception.
                    if (state.isIncludeNumbers() && !repeat) {
                        diagram.addException(new BoardException(1, move));
                    }
                } else {
                    BoardItem[][] boardItems = diagram.getBoard();
                    BoardSetup oldSetup = null;
                    boolean addStone = false;

                    int posX = pos.getX();
                    int posY = pos.getY();
                    // The board array is indexed as [x][y].
                    BoardItem placeItem = boardItems[posX][posY];

                    // If there is the stone at coordinates already, it is a problem of moves ordering.
                    oldSetup = placeItem.getStone();
                    // With capture removal the new move overwrites the occupant. During a cache
                    // update that gives warning 2, a stone without a visible number sets addStone,
                    // and a numbered stone is reported as exception 4. Without capture removal,
                    // exception 3 is reported and the move is not placed.
                    if (oldSetup != null) {
                        if (state.isRemoveCaptured()) {
                            if (state.isCacheUpdate()) {
                                setWarningType(2);
                            } else if (!placeItem.isViewStoneNumber()) {
                                addStone = true;
                            } else {
                                if (state.isShowErrors() && !repeat) {
                                    reportException(node, diagram, new BoardException(4,
                                            oldSetup));
                                }
                            }
                        } else {
                            if (state.isShowErrors() && !repeat) {
                                reportException(node, diagram, new BoardException(3,
                                        move));
                            }
                        }
                    }

                    if (oldSetup == null || state.isRemoveCaptured()) {
                        diagram.addStone(move.getColor(), move.getPosition());
                        placeItem.setStone(move);
                        // The number's visibility is reset here, so the report choice below
                        // follows the current setting, not the old stone's.
                        placeItem.setViewStoneNumber(state.isVisibleNumbers());

                        if (state.isRemoveCaptured()) {
                            // Remove captured stones, collecting them for the node when requested.
                            Set captured = null;

                            if (state.isCollectCaptured()) {
                                // Captured stones are collected for the node only when requested;
                                // otherwise null is passed.
                                captured = diagram.createCapturedFor(node);
                            }

                            // The returned ko position is kept on the move only during a cache
                            // update.
                            BoardPosition koInPos = diagram.captureMoves(posX, posY, !state.isCurrentNode(), captured);

                            if (state.isCacheUpdate()) {
                                move.setKoInPos(koInPos);
                            }
                        }
                    }

                    // The replaced stone is reported as exception 5 when its number is now
                    // visible, else as exception 4.
                    if (addStone && state.isShowErrors()) {
                        if (state.isCacheUpdate()) {
                            setWarningType(2);
                        } else {
                            if (!repeat) {
                                if (placeItem.isViewStoneNumber()) {
                                    reportException(node, diagram, new BoardException(5,
                                            placeItem.getStone()));
                                } else {
                                    // There is a stone without a visible number.
                                    reportException(node, diagram, new BoardException(4,
                                            placeItem.getStone()));
                                }
                            }
                        }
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
    public Object clone() {
        // Deep-copies the move and points its back-reference at the clone, so the original move
        // still belongs to this value.
        ValueMove clone = (ValueMove) super.clone();
        if (move != null) {
            clone.move = move.clone();
            clone.move.setFamilyValue(clone);
        }

        return clone;
    }

    public int getAnnotation() {
        return annotation;
    }

    @Override
    public FamilyDef getFamily() {
        return FamilyMove.getFamilyMove();
    }

    public BoardMove getMove() {
        return move;
    }

    @Override
    public void merge(FamilyValue from) {
        super.merge(from);

        ValueMove value = (ValueMove) from;

        // Merging only fills what is missing; an existing move or a non-NONE annotation is kept.
        if (move == null) {
            move = value.move;
        }

        if (annotation == ANNOTATION_NONE) {
            annotation = value.annotation;
        }
    }

    /**
     * The node argument is not used; the exception goes straight into the diagram's list.
     */
    private void reportException(Node node, Diagram diagram, BoardException e) {
        diagram.addException(e);
    }

    public void setAnnotation(int annotation) {
        this.annotation = (byte) annotation;
    }

    public void setMove(BoardMove move) {
        // Detach the old move first so it no longer points back to this value once it is replaced.
        if (this.move != null) {
            this.move.setFamilyValue(null);
        }

        this.move = move;

        if (this.move != null) {
            this.move.setFamilyValue(this);
        }
    }

    @Override
    public String toString() {
        return "ValueMove(fieldMove=" + move + ", annotation=" + getAnnotation() + ")";
    }

    /**
     * The move numbers of the following nodes may depend on this move.
     *
     * @return does this property affect the tree data
     */
    public boolean treeDataChanges() {
        // Always true, so any change to this value is treated as one that can alter the move
        // numbers of the nodes that follow.
        return true;
    }
}
