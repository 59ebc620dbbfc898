/*
 * Holds one analysis result for a candidate move: a visit count, win rate, score, the move
 * sequence that follows it, and a second visit count. Lombok generates the accessors, builder and
 * constructors, and the hand-written getters add longer names. merge folds another result into
 * this one: win rate, score and sequence come from whichever side has more visits, and both counts
 * keep their maxima. MoveSeq is one step of the sequence and can be turned into a BoardMove.
 */
package net.alromex.sgf.property;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.board.BoardMove;
import net.alromex.util.NoObfuscation;

@Data
@Builder(toBuilder = true)
@AllArgsConstructor
@NoArgsConstructor
public class MoveEvaluation implements NoObfuscation  {
    private int visits;
    private Float wr;
    private Float score;
    private List<MoveSeq> seq;
    private int extVisit;

    @Getter
    @Setter
    @AllArgsConstructor
    @NoArgsConstructor
    @ToString
    @EqualsAndHashCode
    public static class MoveSeq implements NoObfuscation {
        private int v, c;
        private BoardPosition p;
        private int n;

        public int getVisits() {
            return v;
        }

        public int getColor() {
            return c;
        }

        public int getNro() {
            return n;
        }

        public BoardPosition getPosition() {
            return p;
        }
        /**
         * Builds a new BoardMove from color, position and number on every call, so callers get no
         * shared instance.
         */
        public BoardMove getBoardMove() {
            return new BoardMove(c, p, n);
        }
    }

    public float getWinRate() {
        return wr;
    }
    public int getExtraVisit() {
        return extVisit;
    }
    public List<MoveSeq> getSequence() {
        return seq;
    }
    public int maxVisits() {
        return Math.max(visits, extVisit);
    }
    public void merge(MoveEvaluation other) {
        // The test is strict, so on a tie this result keeps its own win rate, score and sequence;
        // e.g. 100 visits here against 100 there changes nothing.
        if( other.maxVisits() > maxVisits() ) {
            wr = other.wr;
            score = other.score;
            // A null sequence on the other side keeps the current one, and a non-null one is
            // copied so later edits to either list stay separate.
            if( other.seq != null )
                seq = new ArrayList<>(other.seq);
        }
        // Counts are raised only after the comparison above, which must see this object's old
        // counts.
        visits = Math.max(visits, other.visits);
        extVisit = Math.max(extVisit, other.extVisit);
    }
}
