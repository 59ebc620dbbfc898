/*
 * Packs an SGF variation tree into a compact byte sequence of 2- or 3-byte move records that
 * FastBoard can replay. It walks the tree depth first. Each move or setup stone is played on the
 * board so captures can be worked out and encoded, and each record goes into an in-memory byte
 * store. The store offset of each node is kept in an optional node map, and comments and node
 * names go into a list. After a variation's main line is written, its span is recorded, the board
 * is rewound with undoMove to each branch point, and the child variations are packed in turn.
 * setSize must be called first, because it allocates the move index and resets the store.
 */
package net.alromex.sgf.search.engine;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Node;
import net.alromex.sgf.Variation;
import net.alromex.sgf.board.BoardMove;
import net.alromex.sgf.board.BoardSetup;
import net.alromex.sgf.property.BoardObjectArray;
import net.alromex.sgf.property.ValueComment;
import net.alromex.sgf.property.ValueMove;
import net.alromex.sgf.property.ValueSetup;

/**
 * Packs game tree to a packed sequence of moves.
 */
public class PackBoard extends FastBoard {

    /**
     * Exposes the stream's internal buffer, so records already written can be patched in place and
     * copied out directly.
     */
    protected static class ByteStore extends ByteArrayOutputStream {

        void copyTo(byte out[], int offset){
            System.arraycopy(buf, 0, out, offset, size());
        }

        byte byteAt(int offset){
            return buf[offset];
        }

        void setByte(int offset, byte value) {
            buf[offset] = value;
        }
    }

    /**
     * Holds every record written so far; its current size serves as the offset of the next record
     * and as the node-map key.
     */
    protected ByteStore packed = new ByteStore();

    /**
     * For each board cell, the store offset of the record that placed the stone there, or -1 when
     * there is none.
     */
    protected int moveIndex[];

    protected HashMap<Integer, Node> nodeMap;
    /**
     * One entry per packed variation: the stack depth when packing began and the number of bytes
     * its own nodes added, not counting child variations.
     */
    protected ArrayList<int[]> variationSpans = new ArrayList<>();

    /**
     * Counts nodes with a comment or mark, and nodes with children; only resetStore clears them.
     */
    protected int annotatedCount;
    protected int branchCount;

    // writes the value as 2 bytes, or 3 bytes when bits above 16 are set
    private boolean writePacked(int value) {

        // Negative values, such as the -1 returned when the move stack is full, write nothing.
        if (value < 0) {
            return false;
        }
        // Any bits from 16 to 23 add the 0x8000 flag and a third byte; for example, 0x1A2345
        // becomes 0x1AA345 and is written as the bytes 45 A3 1A.
        if ((0xff0000 & value) != 0) {
            value |= 0x8000;
        }
        packed.write(value & 0xff);
        packed.write((value >> 8) & 0xff);
        if ((value & 0x8000) != 0){
            packed.write((value >> 16) & 0xff);
        }
        return true;
    }

    private void resetStore() {

        packed.reset();
        variationSpans.clear();

        Arrays.fill(moveIndex, -1);

        annotatedCount = 0;
        branchCount = 0;

    }

    /**
     * Adds packed move record
     *
     * @param moveNum move position
     * @param checked true if move must be successfully checked
     * @return packed marker move, or -1 if the move stack is full
     */
    protected int addMarkerMove(int moveNum, boolean checked) {

        // Leaves one slot free: with 3000 slots, pushes are refused once the depth reaches 2999.
        if (stackDepth <= 0 || stackDepth < packedMoves.length - 1) {

            int move_cmp;
            if (checked) {
                // A marker is the no-op value 0x3ff; bit 0x4000 marks it as one that needs no
                // match check (see isMatchCheck).
                move_cmp = 0x3ff;
            } else {
                move_cmp = 0x4000 | 0x3ff;
            }

            packedMoves[stackDepth] = move_cmp;
            movePositions[stackDepth] = moveNum;
            stackDepth++;
            return move_cmp;
        }
        return -1;
    }

    /**
     * Reset move index for the board coordinate. The move index keeps the packed position of the move
     * which places a stone on this coordinate; flag 0x2000 of that stored move is cleared.
     *
     * @param index board coordinate
     */
    protected void clearMoveIndex(int index) {

        final int pos = moveIndex[index];
        if (pos >= 0) {
            // Bit 0x2000 of a record sits in bit 0x20 of its second byte, so clearing it there
            // patches the record that was already written.
            packed.setByte(pos + 1, (byte)(packed.byteAt(pos + 1) & (~0x20)));
            moveIndex[index] = -1;
        }
    }

    /*
     * Places a stone on the board and pushes its packed form on the move stack.
     * Returns the packed move, or -1 if the move stack is full.
     */
    protected int addPlacement(int nodePos, int placedColor, int x, int y, boolean addAdjColor, boolean sequence) {

        if (stackDepth <= 0 || stackDepth < packedMoves.length - 1) {

            final int index = getIndex(x, y);
            byte oldColor = cells[index];
            cells[index] = (byte) placedColor;

            // Any earlier record that placed a stone on this cell loses its 0x2000 flag before the
            // new record takes over the cell.
            clearMoveIndex(index);
            moveIndex[index] = nodePos;

            int adjColor = 0;
            // Captures are computed only for played moves; setup stones (sequence false) never
            // capture.
            if (sequence) {
                adjColor = computeCaptureFlags(placedColor, index);
                if (adjColor > 0) {
                    captureAdjacent(index, adjColor);
                }
            }

            // Record layout: x in bits 0-4, y in bits 5-9, colour in bits 11-12, 0x2000 set,
            // captured colour in bits 16-20 and the previous cell colour in bits 21-22. For
            // example, colour 1 at (3,4) with no capture and previous colour 0 gives
            // 0x800|0x2000|3|0x80 = 0x2883.
            int move_cmp = (placedColor << 11) | 0x2000 | x | (y << 5);
            move_cmp |= adjColor << 16;
            move_cmp |= oldColor << 21;
            if (!addAdjColor) {
                move_cmp |= 0x4000;
            }

            // Only played moves go through the acceptMove hook; setup stones skip it.
            if (addAdjColor) {
                acceptMove(nodePos, 0xff, move_cmp);
            }

            packedMoves[stackDepth] = move_cmp;
            movePositions[stackDepth] = nodePos;
            stackDepth++;
            return move_cmp;
        }
        return -1;
    }

    protected void packSubtree(Variation variation, ArrayList<PackedSGFValue> commentList) {

        // The stack depth and store size on entry are kept so the variation's span can be recorded
        // once its main line is written.
        final int saveStackDept = getStackDept();
        final int saveStoreSize = packed.size();

        // Stack depth after each node, so that branches can be packed from the board state just
        // after their parent node.
        final int[] lastStackDepth = new int[variation.getChildCount()];

        // Only the first call, made on an empty store, writes the leading marker at offset 0.
        addInitialMarker(variation);

        for (int childIndex = 0; childIndex < variation.getChildCount(); childIndex++) {

            final Node node = variation.getNodeAt(childIndex);

            if (node.getChildCount() > 0) {
                ++branchCount;
            }

            ValueMove valueMove = node.getValueMove();
            int moveSettings = -1;
            int moveMarkerNodePos = -1;
            if (valueMove != null) {

                BoardMove boardMove = valueMove.getMove();
                if (boardMove != null) {
                    if (!boardMove.getPosition().isPass()) {

                        // The node maps to the offset of its move record; a pass writes no record
                        // here.
                        moveMarkerNodePos = packed.size();
                        BoardPosition position = boardMove.getPosition();
                        moveSettings = addPlacement(packed.size(), boardMove.getColor(), position.getX(), position.getY(), true, true);
                        writePacked(moveSettings);
                    }
                }

            } else {
                ValueSetup setup = node.getValueSetup();
                if (setup != null) {
                    // place setup stones ordered by their packed position

                    BoardObjectArray stones = setup.getMove();
                    ArrayList cmpArray = new ArrayList<>(stones);

                    // Sorting by packed position makes the order of setup records independent of
                    // the order in which stones appear in the node.
                    Collections.sort(cmpArray, new Comparator<BoardSetup>(){

                        @Override
                        public int compare(BoardSetup o1, BoardSetup o2) {
                            return Integer.compare(o1.getPosition().getPackedPosition(o1.getColor()), o2.getPosition().getPackedPosition(o2.getColor()));
                        }
                    });

                    for (int j = 0; j < cmpArray.size(); ++j) {
                        BoardSetup stone = (BoardSetup) cmpArray.get(j);
                        BoardPosition position = stone.getPosition();
                        writePacked(addPlacement(packed.size(), stone.getColor(), position.getX(), position.getY(), false, false));
                    }
                    // After the setup stones, a checked marker follows, and the node maps to that
                    // marker's offset.
                    moveMarkerNodePos = packed.size();
                    moveSettings = addMarkerMove(packed.size(), true);
                    writePacked(moveSettings);
                }
            }

            ValueComment valueComment = node.getValueComment();
            if (valueComment != null || node.getValueMark() != null) {
                ++annotatedCount;
            }

            // add comment for the move - if any
            if (valueComment != null) {
                String comment = valueComment.getComment();
                if (comment != null && comment.length() > 0) {
                    // A node with a comment or name but no record of its own maps to the current
                    // store offset.
                    if (moveMarkerNodePos < 0) {
                        moveMarkerNodePos = packed.size();
                    }
                    commentList.add(new PackedSGFValue("C", comment));
                }
                String nodeName = valueComment.getNodeName();
                if (nodeName != null && nodeName.length() > 0) {
                    if (moveMarkerNodePos < 0) {
                        moveMarkerNodePos = packed.size();
                    }
                    commentList.add(new PackedSGFValue("N", nodeName));
                }
            }
            if (moveMarkerNodePos >= 0) {
                // Equal offsets mean nothing was written for this node, so an unchecked marker
                // gives the node a record to point at.
                if (moveMarkerNodePos  == packed.size()) {
                    writePacked(addMarkerMove(packed.size(), false));
                }
                if (nodeMap != null) {
                    nodeMap.put(moveMarkerNodePos, node);
                }
            }

            lastStackDepth[childIndex] = getStackDept();
        }

        // The span length covers only this variation's own records, because its child variations
        // are packed after this entry is added.
        variationSpans.add( new int[] { saveStackDept, packed.size() - saveStoreSize });

        // Branches are packed from the last node backwards. For each one, undoMove rewinds the
        // board to the depth recorded after that node, and each of its variations is packed
        // recursively from there.
        if (branchCount > 0) {
            for(int childIndex = variation.getChildCount() - 1; childIndex >= 0; --childIndex) {
                final Node node = variation.getNodeAt(childIndex);
                if (node.getChildCount() > 0) {
                    int lastMoveNum = lastStackDepth[childIndex];

                    for (int variationIndex = 0; variationIndex < node.getChildCount(); ++variationIndex){
                        while(getStackDept() > lastMoveNum) {
                            undoMove();
                        }
                        packSubtree(node.getVariationAt(variationIndex), commentList);
                    }
                }
            }
        }
    }

    public void addInitialMarker(Variation variation) {
        // The leading marker maps store offset 0 to the variation's first node.
        if (packed.size() == 0){
            writePacked(addMarkerMove(0, true));
            if (nodeMap != null) {
                nodeMap.put(0, variation.getNodeAt(0));
            }
        }
    }

    /**
     * Packs the variation specified.
     *
     * @param variation variation to pack
     * @param nodeMap storage for the variation moves
     * @param commentList storage for the move comments
     */
    public void packVariation(Variation variation, HashMap<Integer, Node> nodeMap, ArrayList<PackedSGFValue> commentList) {
        this.nodeMap = nodeMap;
        packSubtree(variation, commentList);
    }

    /**
     * Sets the board size and resets the packed store.
     *
     * @param x_size board horizontal size
     * @param y_size board vertical size
     * @return true if size allowed
     */
    @Override
    public boolean setSize(int x_size, int y_size) {

        if (!super.setSize(x_size, y_size)) {
            return false;
        }
        // The index array is sized to cover getIndex(x_size, y_size) and is reused when it is
        // already large enough.
        final int last_pos = getIndex(x_size, y_size) + 1;
        if (moveIndex == null || moveIndex.length < last_pos) {
            moveIndex = new int[last_pos];
        }
        resetStore();
        return true;
    }

    @Override
    protected void onFillCell(int index, int errLoc) {

        // A filled cell forgets its placing record without the written record being patched.
        moveIndex[index] = -1;
    }


    @Override
    protected void onGroupRemoved(int index, int len){

        // When a group is removed, the record that placed the stone at the reported index loses
        // its 0x2000 flag.
        clearMoveIndex(index);
    }

    @Override
    protected int handleStone(int x, int y, int oldStone, int newStone, boolean addStone, boolean fromProvider) {

        // A stone changed through handleStone, as in addPacked and undoMove, forgets its placing
        // record; 0xff is returned as the move result.
        moveIndex[getIndex(x, y)] = -1;
        return 0xff;
    }
}
