/*
 * Encodes one board object as an SGF position string plus a color and a move number, and converts
 * it back to a BoardMove. The setters store a zero color or number as null, and the getters turn
 * null back into zero. Equality and hashing go through the getters, so a null field and a zero
 * compare the same.
 */
package net.alromex.protocols.json.basic;

import lombok.NoArgsConstructor;

import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.board.BoardMove;
import net.alromex.util.NoObfuscation;

@NoArgsConstructor
public class BoardObjectMsg implements NoObfuscation {

    private String p;
    private Integer c, n;

    /**
     * The position must be non-null, since toSGFPos is called on it at once.
     */
    public BoardObjectMsg(BoardPosition position, int color, int number) {
        this.p = position.toSGFPos();
        setC(color);
        setN(number);
    }

    public BoardObjectMsg(BoardMove cur) {
        this(cur.getPosition(), cur.getColor(), cur.getCachedNumber());
    }

    public BoardObjectMsg(int x, int y, int color, int number) {
        this(BoardPosition.getPosition(x, y), color, number);
    }

    protected boolean canEqual(Object o) {
        return o instanceof BoardObjectMsg;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof BoardObjectMsg))
            return false;
        BoardObjectMsg other = (BoardObjectMsg) o;
        // Asking the other object's canEqual keeps equals symmetric when a subclass overrides
        // canEqual to refuse plain instances.
        if (!other.canEqual(this))
            return false;
        // Comparing getter values rather than the boxed fields makes a null color equal to a 0
        // color.
        if (getC() != other.getC())
            return false;
        if (getN() != other.getN())
            return false;
        return p == null ? other.p == null : p.equals(other.p);
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Uses the getters, as equals does, so objects that are equal also hash alike; a null
        // position contributes 43.
        result = result * 59 + getC();
        result = result * 59 + getN();
        result = result * 59 + (p == null ? 43 : p.hashCode());
        return result;
    }

    public BoardMove getBoardMove() {
        // The position is parsed again from p on every call.
        return new BoardMove(getC(), getPosition(), getN());
    }

    public BoardPosition getPosition() {
        return BoardPosition.getSGFPositionNew(p);
    }

    public int getC() {
        return c != null ? c : 0;
    }

    public int getN() {
        return n != null ? n : 0;
    }

    public void setC(int color) {
        // Zero becomes null, so setC(0) followed by getC() still yields 0.
        this.c = color != 0 ? color : null;
    }

    public void setN(int number) {
        this.n = number != 0 ? number : null;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("BoardObject[p=").append(p)
                .append(",color=").append(c).append(",nro=").append(n).append("]");
        return sb.toString();
    }

}
