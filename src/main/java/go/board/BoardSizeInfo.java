/*
 * Per-size lookup tables, filled and cached by GoBoard.getBoardSizeInfo: Zobrist keys per cell,
 * maps between board index and scan sequence, and position objects, plus primeSize computed by
 * nextPrime from the cell count.
 */
package go.board;

import net.alromex.sgf.BoardPosition;

public final class BoardSizeInfo extends BoardSize {
    public long[] zobristBlack;
    public long[] zobristWhite;
    public short[] sequenceIndex;
    public short[] sequenceLinks;
    public short[] indexToSequence;
    public BoardPosition[] positions;
    public final int primeSize;

    public BoardSizeInfo(int xSize, int ySize) {
        super(xSize, ySize);
        this.primeSize = this.nextPrime(xSize * ySize);
    }

    /**
     * Equality rests on hashCode alone, so two instances match when xSize * 97 + ySize + 7 agrees;
     * 19x19 gives 1869.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BoardSizeInfo)) {
            return false;
        } else {
            int hash1 = this.hashCode();
            int hash2 = obj.hashCode();
            return hash1 == hash2;
        }
    }

    /**
     * Starts at size, or size + 1 when even, and steps by 2, trial-dividing by odd i until i * i
     * exceeds the candidate; for 361 (19 * 19), 363 and 365 fall to 3 and 5, so 367 is returned.
     */
    private int nextPrime(int size) {
        for(size = (size & 1) == 0 ? size + 1 : size; true; size += 2) {
            int i = 3;

            do {
                if (i * i > size) {
                    return size;
                }

                if (size % i == 0) {
                    break;
                }

                i += 2;
            } while(true);
        }
    }

    @Override
    public int hashCode() {
        return this.xSize * 97 + this.ySize + 7;
    }
}
