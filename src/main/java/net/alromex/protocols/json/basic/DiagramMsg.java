/*
 * Turns a board diagram into packed per-cell longs and restores them onto a SelectionBoard.
 * setBoard scans cells row by row and emits only cells whose packed value differs from a previous
 * board, or from zero when there is none. It groups consecutive differing cells on one row into
 * runs that start at an SGF position. Compact mode stores runs as Row objects holding lists of
 * longs, and the other mode stores them as strings. getBoard reads both forms and unpacks each
 * value into consecutive x positions from the run start.
 */
package net.alromex.protocols.json.basic;

import java.util.ArrayList;
import java.util.List;

import go.board.SelectionBoard;

import lombok.NoArgsConstructor;

import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.view.AbstractBoard;
import net.alromex.util.NoObfuscation;

@NoArgsConstructor
public class DiagramMsg implements NoObfuscation {

    /**
     * Board width and height, set by setBoard.
     */
    private int sX, sY;

    /**
     * Text runs: two-character SGF start position, then the packed values separated by spaces.
     */
    private List<String> n;
    /**
     * Compact runs, each a start position with its list of packed values.
     */
    private List<Row> m;

    public static class Row {
        private String p;
        private List<Long> m = new ArrayList<>();

        public List<Long> getValues() {
            return m;
        }

        public String getPosition() {
            return p;
        }

        public void setPosition(String p) {
            this.p = p;
        }
    }

    // Bits 0-1: move color, bit 2: selection, bits 3 and up: active status
    private long pack(AbstractBoard board, int x, int y, boolean activeStates) {
        // Cells outside this board pack to 0, so diffing against a smaller lastBoard treats those
        // cells as empty.
        if (x >= board.getXSize() || y >= board.getYSize())
            return 0;
        int active = activeStates ? board.getActiveStatus(x, y) : 0;
        int move = board.getMoveColor(x, y);
        boolean selected = board.isSelected(x, y);
        // Example: color 2, selected, active status 5 gives 4 | 2 | 40 = 46.
        return ((selected ? 1 : 0) << 2) |
                move |
                (((long)active) << 3);
    }

    private void unpack(SelectionBoard board, int x, int y, long val, boolean activeStates) {
        // Reverses pack: 46 gives move 46 & 3 = 2, bit 4 set so selected, and 46 >> 3 = 5 active.
        int move = (int) (val & 3);
        boolean selected = (val & 4) != 0;
        int active = (int) (val>>3);
        board.makeMoveNocapture(move, x, y, true);
        if (activeStates)
            board.setCell(x,y,active);
        if (selected)
            board.setSelected(x,y,selected);
    }

    public void getBoard(SelectionBoard board, boolean activeStates) {
        if (n != null)
        for (String line : n) {
            // The first value follows the position with no space, so "aa46 3" yields tokens "46"
            // and "3" for x and x+1.
            BoardPosition pos = BoardPosition.getSGFPositionNew(line.substring(0,2));
            int x = pos.getX(), y= pos.getY();
            String[] vec = line.substring(2).split(" ");
            for (String val: vec)
                if (Character.isDigit(val.charAt(0))) {
                    long data = Long.parseLong(val);
                    // The x++ places each value of the run in the next cell along row y.
                    unpack(board,x++, y, data, activeStates);
                }
        }
        // Text runs are applied first, then compact runs, when both are present.
        if (m == null)
            return;
        for (Row row : m) {
            if (row == null)
                continue;
            BoardPosition pos = BoardPosition.getSGFPositionNew(row.getPosition());
            int x = pos.getX(), y= pos.getY();
            List<Long> vals = row.getValues();
            for (int i = 0; i < vals.size(); i++, x++) {
                unpack(board,x,y,vals.get(i), activeStates);
            }
        }
    }

    public void setBoard(boolean compact, AbstractBoard board, AbstractBoard lastBoard, boolean exactActiveStates) {
        setSizeX(board.getXSize());
        setSizeY(board.getYSize());
        long val;
        boolean changed;
        if (compact) {
            List<Row> rows = new ArrayList<>();
            Row cur = null;
            for (int y = 0 ; y < board.getYSize(); y++) {
                for (int x = 0; x < board.getXSize(); x++) {
                    val = pack(board, x, y, exactActiveStates);
                    // Without lastBoard only non-empty cells differ from 0, so the result is a
                    // full snapshot of occupied cells.
                    changed = val != (lastBoard != null ? pack(lastBoard, x, y, exactActiveStates) : 0);
                    if (changed) {
                        if (cur == null) {
                            cur = new Row();
                            cur.setPosition(BoardPosition.getPosition(x, y).toSGFPos());
                        }
                        cur.getValues().add(val);
                    }
                    // A run closes at the first unchanged cell or at the row's last column, so
                    // runs never wrap onto the next row. For example, on a 3-wide row where only
                    // x=0 and x=1 changed, the two-value run is added when x=2 is checked.
                    if (cur != null && (!changed || x == (board.getXSize()-1))) {
                        rows.add(cur);
                        cur = null;
                    }
                }

            }
            this.m = rows;
        } else {
            List<String> rows = new ArrayList<>();
            StringBuilder rb = new StringBuilder();
            for (int y = 0; y < board.getYSize(); y++) {
                for (int x = 0; x < board.getXSize(); x++) {
                    val = pack(board, x, y, exactActiveStates);
                    changed = val != (lastBoard != null ? pack(lastBoard, x, y, exactActiveStates) : 0);
                    if (changed) {
                        if (rb.length() == 0)
                            rb.append(BoardPosition.getPosition(x, y).toSGFPos());
                        else
                            rb.append(" ");
                        rb.append(Long.toString(val));
                    }
                    // Same closing rule as the compact branch; clearing the builder lets the next
                    // changed cell start a new run with its position.
                    if (rb.length() > 0 && (!changed || x == (board.getXSize()-1))) {
                        rows.add(rb.toString());
                        rb.setLength(0);
                    }
                }
            }
            this.n = rows;
        }
    }

    /**
     * Passing no previous board makes every non-empty cell appear in the output.
     */
    public void setBoard(boolean compact, AbstractBoard board, boolean exactActiveStates) {
        setBoard(compact, board, null, exactActiveStates);
    }

    public int getSizeX() {
        return sX;
    }

    public int getSizeY() {
        return sY;
    }

    public void setSizeX(int sX) {
        this.sX = sX;
    }

    public void setSizeY(int sY) {
        this.sY = sY;
    }

}
