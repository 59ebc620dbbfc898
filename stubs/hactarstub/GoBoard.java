/*
 * Stand-in code, not part of the app: the Go rules of the stand-in server (HactarStubServer).
 * A board that replays moves with captures, refuses suicide and simple ko, picks a reply move,
 * scores by area and writes/reads the few SGF properties the stand-in needs.
 */
package hactarstub;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GoBoard {
    public static final int EMPTY = 0, BLACK = 1, WHITE = 2;

    public final int size;
    public float komi = 6.5f;
    private final int[] cells;
    private int koPoint = -1;
    /** Moves as played: colour and point (-1 = pass). */
    public final List<int[]> moves = new ArrayList<>();
    public final int[] captures = new int[3];

    public GoBoard(int size) {
        this.size = size;
        this.cells = new int[size * size];
    }

    public int get(int x, int y) { return cells[y * size + x]; }

    public int nextColor() {
        return moves.isEmpty() ? BLACK : 3 - moves.get(moves.size() - 1)[0];
    }

    public GoBoard copy() {
        GoBoard b = new GoBoard(size);
        b.komi = komi;
        System.arraycopy(cells, 0, b.cells, 0, cells.length);
        System.arraycopy(captures, 0, b.captures, 0, 3);
        b.koPoint = koPoint;
        b.moves.addAll(moves);
        b.setupStones.addAll(setupStones);
        return b;
    }

    private final List<int[]> setupStones = new ArrayList<>();

    /** Places a setup stone without a move record. */
    public void setup(int color, int point) {
        cells[point] = color;
        setupStones.add(new int[] {color, point});
    }

    /** A board with the setup stones only, before the first move. */
    public GoBoard startPosition() {
        GoBoard b = new GoBoard(size);
        b.komi = komi;
        for (int[] s : setupStones) b.setup(s[0], s[1]);
        return b;
    }

    private List<Integer> neighbours(int p) {
        List<Integer> n = new ArrayList<>(4);
        int x = p % size, y = p / size;
        if (x > 0) n.add(p - 1);
        if (x < size - 1) n.add(p + 1);
        if (y > 0) n.add(p - size);
        if (y < size - 1) n.add(p + size);
        return n;
    }

    /** The group at p and, in libs, its liberties. */
    private List<Integer> group(int p, List<Integer> libs) {
        int color = cells[p];
        List<Integer> stones = new ArrayList<>();
        boolean[] seen = new boolean[cells.length];
        ArrayDeque<Integer> todo = new ArrayDeque<>();
        todo.add(p);
        seen[p] = true;
        while (!todo.isEmpty()) {
            int q = todo.poll();
            stones.add(q);
            for (int n : neighbours(q)) {
                if (seen[n]) continue;
                seen[n] = true;
                if (cells[n] == color) todo.add(n);
                else if (cells[n] == EMPTY && libs != null) libs.add(n);
            }
        }
        return stones;
    }

    public boolean isLegal(int color, int p) {
        if (p < 0) return true;
        if (p >= cells.length || cells[p] != EMPTY || p == koPoint) return false;
        cells[p] = color;
        boolean ok = false;
        for (int n : neighbours(p)) {
            if (cells[n] == EMPTY) ok = true;
            else {
                List<Integer> libs = new ArrayList<>();
                group(n, libs);
                if (cells[n] == color ? !libs.isEmpty() : libs.isEmpty()) ok = true;
            }
        }
        cells[p] = EMPTY;
        return ok;
    }

    /** Plays a move (p = -1 passes); returns false and changes nothing when it is illegal. */
    public boolean play(int color, int p) {
        if (!isLegal(color, p)) return false;
        moves.add(new int[] {color, p});
        koPoint = -1;
        if (p < 0) return true;
        cells[p] = color;
        List<Integer> taken = new ArrayList<>();
        for (int n : neighbours(p)) {
            if (cells[n] != 3 - color) continue;
            List<Integer> libs = new ArrayList<>();
            List<Integer> g = group(n, libs);
            if (libs.isEmpty()) {
                for (int q : g) cells[q] = EMPTY;
                taken.addAll(g);
            }
        }
        captures[color] += taken.size();
        List<Integer> libs = new ArrayList<>();
        if (taken.size() == 1 && group(p, libs).size() == 1 && libs.size() == 1) koPoint = taken.get(0);
        return true;
    }

    /** True when both players passed last. */
    public boolean isOver() {
        int n = moves.size();
        return n >= 2 && moves.get(n - 1)[1] < 0 && moves.get(n - 2)[1] < 0;
    }

    private boolean isOwnEye(int color, int p) {
        for (int n : neighbours(p)) if (cells[n] != color) return false;
        return true;
    }

    /**
     * Rates each legal move for color: stones captured, liberties gained, atari given, with noise
     * that shrinks as the level rises. Returns the ratings, best first.
     */
    public Map<Integer, Double> rateMoves(int color, int level, Random random) {
        List<Map.Entry<Integer, Double>> list = new ArrayList<>();
        for (int p = 0; p < cells.length; p++) {
            if (cells[p] != EMPTY || isOwnEye(color, p) || !isLegal(color, p)) continue;
            GoBoard after = copy();
            int before = after.captures[color];
            after.play(color, p);
            List<Integer> libs = new ArrayList<>();
            after.group(p, libs);
            double value = (after.captures[color] - before) * 10 + Math.min(libs.size(), 4);
            if (libs.size() == 1) value -= 8;
            for (int n : neighbours(p)) {
                if (after.cells[n] == 3 - color) {
                    List<Integer> l = new ArrayList<>();
                    after.group(n, l);
                    if (l.size() == 1) value += 3;
                }
            }
            int x = p % size, y = p / size;
            int edge = Math.min(Math.min(x, y), Math.min(size - 1 - x, size - 1 - y));
            value += Math.min(edge, 3) * 0.5 + random.nextDouble() * 6.0 / Math.max(level, 1);
            list.add(Map.entry(p, value));
        }
        list.sort((a, b) -> Double.compare(b.getValue(), a.getValue()));
        Map<Integer, Double> ret = new LinkedHashMap<>();
        for (Map.Entry<Integer, Double> e : list) ret.put(e.getKey(), e.getValue());
        return ret;
    }

    /** The point the engine plays for color, -1 to pass. */
    public int chooseMove(int color, int level, Random random) {
        if (!moves.isEmpty() && moves.get(moves.size() - 1)[1] < 0 && score(BLACK) * (color == BLACK ? 1 : -1) > 0)
            return -1;
        for (int p : rateMoves(color, level, random).keySet()) return p;
        return -1;
    }

    /**
     * Area owner of each point: stones, and empty regions that touch only one colour; 0 for
     * contested points.
     */
    public int[] area() {
        int[] owner = new int[cells.length];
        boolean[] seen = new boolean[cells.length];
        for (int p = 0; p < cells.length; p++) {
            if (cells[p] != EMPTY) { owner[p] = cells[p]; continue; }
            if (seen[p]) continue;
            List<Integer> region = new ArrayList<>();
            int touches = 0;
            ArrayDeque<Integer> todo = new ArrayDeque<>();
            todo.add(p);
            seen[p] = true;
            while (!todo.isEmpty()) {
                int q = todo.poll();
                region.add(q);
                for (int n : neighbours(q)) {
                    if (cells[n] != EMPTY) touches |= cells[n];
                    else if (!seen[n]) { seen[n] = true; todo.add(n); }
                }
            }
            int o = touches == BLACK || touches == WHITE ? touches : 0;
            for (int q : region) owner[q] = o;
        }
        return owner;
    }

    /** Area score for color: its area minus the other's, komi counted for white. */
    public float score(int color) {
        int b = 0, w = 0;
        for (int o : area()) { if (o == BLACK) b++; else if (o == WHITE) w++; }
        float s = b - w - komi;
        return color == BLACK ? s : -s;
    }

    public String result() {
        float s = score(BLACK);
        return s > 0 ? "B+" + s : s < 0 ? "W+" + (-s) : "0";
    }

    public String toSgf(int p) {
        return p < 0 ? "" : "" + (char) ('a' + p % size) + (char) ('a' + p / size);
    }

    /** Parses "dd" to a point; "", "tt" (on boards up to 19) and "pass" give -1. */
    public int toPoint(String s) {
        if (s == null || s.length() < 2 || s.equals("pass")) return -1;
        int x = s.charAt(0) - 'a', y = s.charAt(1) - 'a';
        if (x < 0 || y < 0 || x >= size || y >= size) return -1;
        return y * size + x;
    }

    public String toSgfGame(Map<String, String> info) {
        StringBuilder sb = new StringBuilder("(;GM[1]FF[4]SZ[" + size + "]KM[" + komi + "]");
        for (Map.Entry<String, String> e : info.entrySet())
            sb.append(e.getKey()).append('[').append(e.getValue().replace("]", "\\]")).append(']');
        for (int[] m : moves) sb.append(';').append(m[0] == BLACK ? 'B' : 'W').append('[').append(toSgf(m[1])).append(']');
        return sb.append(')').toString();
    }

    private static final Pattern PROP = Pattern.compile("([A-Z]+)((?:\\[(?:[^\\]\\\\]|\\\\.)*\\])+)");
    private static final Pattern VALUE = Pattern.compile("\\[((?:[^\\]\\\\]|\\\\.)*)\\]");

    /**
     * Reads the main line of an SGF game: root properties into info (first value each), setup
     * stones (AB/AW) and moves onto a new board.
     */
    public static GoBoard fromSgf(String sgf, Map<String, String> info) {
        Matcher sz = Pattern.compile("SZ\\[(\\d+)").matcher(sgf);
        GoBoard b = new GoBoard(sz.find() ? Integer.parseInt(sz.group(1)) : 19);
        int depth = 0, node = 0;
        StringBuilder main = new StringBuilder();
        for (int i = 0; i < sgf.length(); i++) {
            char c = sgf.charAt(i);
            if (c == '[') {
                int j = i + 1;
                while (j < sgf.length() && sgf.charAt(j) != ']') j += sgf.charAt(j) == '\\' ? 2 : 1;
                if (depth == 1) main.append(sgf, i, Math.min(j + 1, sgf.length()));
                i = j;
            } else if (c == '(') {
                if (++depth == 2 && main.length() > 0) depth = 1;
            } else if (c == ')') {
                if (--depth < 1) break;
            } else if (depth == 1) main.append(c);
        }
        for (String n : main.toString().split(";")) {
            if (n.isBlank()) continue;
            Matcher m = PROP.matcher(n);
            while (m.find()) {
                String key = m.group(1);
                Matcher v = VALUE.matcher(m.group(2));
                List<String> values = new ArrayList<>();
                while (v.find()) values.add(v.group(1));
                if (key.equals("B") || key.equals("W")) b.play(key.equals("B") ? BLACK : WHITE, b.toPoint(values.get(0)));
                else if (key.equals("AB") || key.equals("AW")) {
                    for (String s : values) if (b.toPoint(s) >= 0) b.setup(key.equals("AB") ? BLACK : WHITE, b.toPoint(s));
                } else if (key.equals("KM") && node == 0) {
                    try { b.komi = Float.parseFloat(values.get(0)); } catch (NumberFormatException e) { /* keep */ }
                } else if (node == 0 && info != null) info.put(key, values.get(0));
            }
            node++;
        }
        return b;
    }
}
