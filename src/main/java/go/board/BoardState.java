/*
 * Holds a reusable snapshot of board state: size, a hash, three capture counters, a pass flag,
 * four flags and two lists of stone lines copied from Chain objects. Each list is a fixed array of
 * StoneLine slots plus a count of live entries, and appending fills the next slot before raising
 * the count. Slots and their buffers are created on first use and kept, so reset, copyFrom and the
 * append methods recycle them.
 */
package go.board;

public class BoardState {
    /**
     * Holds one chain's stone values; length marks how many entries of values are live.
     */
    static class StoneLine {
        short[] values;
        int length;

        void copyFrom(StoneLine copyFrom) {
            length = copyFrom.length;
            // The buffer is replaced only when too small, and then with 10 spare entries: copying
            // a length-5 line into an empty one allocates 15 shorts, and a later copy of length 12
            // keeps them.
            if ((values == null) || (values.length <= length)) {
                values = new short[length + 10];
            }
            System.arraycopy(copyFrom.values, 0, values, 0, length);
        }

        void loadFrom(Chain chain) {
            length = chain.stoneCount;
            if ((values == null) || (values.length <= length)) {
                values = new short[length + 10];
            }
            System.arraycopy(chain.stones, 0, values, 0, length);
        }
    }

    public short xSize, ySize;
    public long hash;
    public int[] captureCounts = new int[3];
    public boolean lastPassed;
    boolean[] flags;
    StoneLine[] primaryLines;
    StoneLine[] secondaryLines;
    int historyCount;
    int secondaryCount;

    public BoardState() {
        flags = new boolean[4];
        primaryLines = new StoneLine[4];
        secondaryLines = new StoneLine[4];
    }

    public void appendLine(Chain chain) {
        // The slot at historyCount is reused if it exists, and the count rises only after the
        // stones are copied.
        StoneLine line = primaryLines[historyCount];
        if (line == null) {
            line = new StoneLine();
            primaryLines[historyCount] = line;
        }
        line.loadFrom(chain);
        historyCount++;
    }

    public void appendLines(int chainCount, Chain[] chains) {
        for (int chainIndex = 0; chainIndex < chainCount; chainIndex++) {
            // Copies the first chainCount chains in order, each into the next secondary slot.
            StoneLine line = secondaryLines[secondaryCount];
            if (line == null) {
                line = new StoneLine();
                secondaryLines[secondaryCount] = line;
            }
            line.loadFrom(chains[chainIndex]);
            secondaryCount++;
        }
    }

    public void copyFrom(BoardState copyFrom) {
        xSize = copyFrom.xSize;
        ySize = copyFrom.ySize;
        hash = copyFrom.hash;
        System.arraycopy(copyFrom.captureCounts, 0, captureCounts, 0, 3);
        lastPassed = copyFrom.lastPassed;
        System.arraycopy(copyFrom.flags, 0, flags, 0, 4);
        historyCount = copyFrom.historyCount;
        // Only the live prefix of each list is overwritten; slots past the copied count keep their
        // objects for later reuse.
        for (int i = 0; i < historyCount; i++) {
            StoneLine line = primaryLines[i];
            if (line == null) {
                line = new StoneLine();
                primaryLines[i] = line;
            }
            line.copyFrom(copyFrom.primaryLines[i]);
        }

        secondaryCount = copyFrom.secondaryCount;
        for (int i = 0; i < secondaryCount; i++) {
            StoneLine line = secondaryLines[i];
            if (line == null) {
                line = new StoneLine();
                secondaryLines[i] = line;
            }
            line.copyFrom(copyFrom.secondaryLines[i]);
        }
    }

    /**
     * Sets a square size; dropping both counts to 0 empties the lists while keeping their slots
     * for reuse.
     */
    public void reset(int size) {
        xSize = (short)size;
        ySize = (short)size;
        hash = 0;
        captureCounts[0] = captureCounts[1] = captureCounts[2] = 0;
        lastPassed = false;
        historyCount = 0;
        secondaryCount = 0;
    }

    public void addLine(Chain chain) {
        StoneLine line = primaryLines[historyCount];
        if (line == null) {
            line = new StoneLine();
            primaryLines[historyCount] = line;
        }
        line.loadFrom(chain);
        historyCount++;
    }
}
