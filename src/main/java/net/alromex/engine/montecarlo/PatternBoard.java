/*
 * Go board that looks up a shared 64K-entry byte table by the pattern value around a point, to
 * screen candidate moves and judge liberties. The table is read once from the class resource
 * pmatch.bin, on the first board built. Color 2 reads the same table after swapping the two bits
 * in every pair of the pattern value. The eight surrounding-point offsets are rebuilt whenever the
 * board is resized, because they depend on the row stride.
 */
package net.alromex.engine.montecarlo;

import java.io.IOException;
import java.io.InputStream;

import go.board.GoBoard2;
import go.board.RuleSet;

public class PatternBoard extends GoBoard2 {

    /**
     * Shared by every board; volatile so the unsynchronized null check in ensurePatternLoaded sees
     * a fully filled array.
     */
    private static volatile byte[] patternTable;

    private int[] neighborOffsets2;

    public PatternBoard(RuleSet ruleSet, int sizeX, int sizeY) {
        super(ruleSet, sizeX, sizeY);
        ensurePatternLoaded();
    }

    /**
     * Writes the eight surrounding offsets for row stride offset; a stride of 21 gives 22, 21, 20,
     * 1, -1, -20, -21, -22.
     */
    public static void fillNeighborOffsets(int[] offsets, int offset) {
        offsets[0] = offset + 1; offsets[1] = offset; offsets[2] = offset - 1;
        offsets[3] = 1; offsets[4] = -1;
        offsets[5] = 1 - offset; offsets[6] = -offset; offsets[7] = -1 - offset;
    }

    private static synchronized void loadPatternTable() {
        // Second check under the class lock, so threads that passed the first check together read
        // the resource only once.
        if (patternTable!= null){ return; }
        final InputStream str = PatternBoard.class.getResourceAsStream("pmatch.bin");
        try {
            final byte[] table = new byte[1 << 16];
            // A single read may return fewer bytes than requested, so this loops until all 65536
            // bytes are in.
            for (int offset=0;offset< table.length;) {
                offset += str.read(table,offset,table.length-offset);
            }
            // Assigned only after the array is full, so readers never see a partial table.
            patternTable = table;
        }
        catch (IOException ex) {
            throw new RuntimeException("No pattern data", ex);
        }
        finally {
            if (str != null) {
                try {
                    str.close();
                }
                catch (IOException ex) {

                }
            }
        }
    }


    /**
     * Writes each empty surrounding point whose table entry has bit 0x10 set into dests from index
     * 0 and returns how many; dests needs room for eight.
     */
    protected int collectFreeNeighbors(int num, int col, int[] dests) {
        int count = 0;
        for (int i = 0; i < neighborOffsets2.length; i++) {
            int posi = num + neighborOffsets2[i];
            if (cells[posi] != 0) { continue; }
            int vals = patternAt(posi);
            // Swapping the bits within each pair lets color 2 use the same table as color 1.
            if (col == 2) {  vals = (vals & 0x55555555) << 1 | (vals & 0xaaaaaaaa) >> 1; }
            byte info = patternTable[vals];
            if ((info & 0x10)>0) { dests[count++] = posi; }
        }
        return count;
    }

    /**
     * The entry is a signed byte widened to int, so entries with the high bit set come back
     * negative.
     */
    public int patternValue(int posi, int col) {
        int vals = patternAt(posi);
        if (col == 2) { vals = (vals & 0x55555555) << 1 | (vals & 0xaaaaaaaa) >> 1; }
        return patternTable[vals];
    }

    protected void ensurePatternLoaded() {
        if (patternTable == null ) {
            loadPatternTable();
        }

    }

    // counts the sides not open to the player to move; the edge counts once
    public boolean hasAtMostOneLiberty(final int num) {
        int enemy = 0; boolean wall = false;
        for (int i = 3; i >= 0; --i) {
            int testPoint = num + diagonalOffsets[i];
            if (cells[testPoint] == 0) {
                byte info = (byte)patternValue(testPoint, colorToPlay);
                // An empty neighbor counts against the mover when the low three bits of its table
                // entry are all zero.
                if ((info & 7) == 0) { ++enemy; }
            }
            else if (cells[testPoint] < 0) { wall = true; }
            else if (cells[testPoint] != colorToPlay) { ++enemy; }
        }
        // Any number of off-board sides adds just one. A corner point with one enemy neighbor
        // gives 1 + 1 = 2, so the result is false.
        if (wall) { ++enemy; }
        return enemy <= 1;
    }

    @Override
    protected int resizeBoard(final int _sizeX, final int _sizeY) {
        final int wall = super.resizeBoard(_sizeX, _sizeY);
        // The array is allocated once and refilled from the new stride after the base class has
        // resized.
        if (neighborOffsets2 == null) { neighborOffsets2 = new int[8]; }
        fillNeighborOffsets(neighborOffsets2, getStride());
        return wall;
    }
}
