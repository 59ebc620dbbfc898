/*
 * Keeps packed move entries in a growable long array with a live count; push appends, the getters
 * unpack by index, and shuffle reorders a range with nextInt from the inherited random source.
 */
package go.board;

import java.util.Arrays;

import net.alromex.util.LocalRandom;

/**
* Holds moves packed together with a second value (the move in the low 9 bits),
* supporting push, access by index and shuffling.
*/
public class MoveStack extends LocalRandom {
    private long[] entries;
    private int count;

    public MoveStack(int size) {
        entries = new long[size];
    }

    public void push(int first, int second) {
        // Grows to count * 2 + 10 before the array fills; push(300, 2) stores 300 | (2 << 9) =
        // 1324, which getFirst and getSecond split back into 300 and 2.
        if (count + 1 >= entries.length) {
            entries = Arrays.copyOf(entries, count * 2 + 10);
        }
        entries[count++] = (first & 511) | (second << 9);
    }

    public void shuffle(final int startIndex, final int endIndex) {
        if (startIndex + 1 == endIndex) {
            return;
        }
        int rng;
        // Each index, from the end down, is swapped with a random index anywhere in [startIndex,
        // endIndex).
        for (int i = endIndex - 1; i >= startIndex; --i) {
            rng = nextInt(endIndex - startIndex) + startIndex;
            long temp = entries[rng];
            entries[rng] = entries[i];
            entries[i] = temp;
        }
    }

    public MoveStack() {
        this(10);
    }

    public MoveStack(short[] moves) {
        entries = new long[moves.length];

        // Moves are stored unshifted, so a move in 0 to 511 reads back with a second value of 0.
        for (int i = 0; i < moves.length; i++) {
            entries[i] = moves[i];
        }
        count = moves.length;
    }

    public void push(int move) {
        push(move, 0);
    }

    public void clear() {
        count = 0;
    }

    public int getFirst(int index) {
        return (int)(entries[index] & 511L);
    }

    public int getSecond(int index) {
        return (int)(entries[index] >> 9);
    }

    public int size() {
        return count;
    }

    public void shuffleAll() {
        shuffle(0, count);
    }
}
