/*
 * Tallies Go score components for both colours from a diagram's board, a territory marking and the
 * game info, then totals them under the scoring rule in use. The constructor fills wPoints and
 * bPoints, indexed by the PNT_ constants, and picks which indices count. blackPoints and
 * whitePoints add those entries through sumPoints, and komi goes to white only. Board-based
 * entries stay zero when no territory value is given.
 */
package net.alromex.sgf.util;

import java.util.HashMap;

import net.alromex.sgf.BoardItem;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.Constants;
import net.alromex.sgf.board.BoardSetup;
import net.alromex.sgf.board.BoardTerritory;
import net.alromex.sgf.property.BoardObjectArray;
import net.alromex.sgf.property.GameRule;
import net.alromex.sgf.property.ValueInfo;
import net.alromex.sgf.property.ValueTerritory;
import net.alromex.sgf.view.Diagram;

public class ScoreStatistics {
    public static final int PNT_TERRITORY = 0;
    public static final int PNT_CAPTURED = 1;
    public static final int PNT_MOVES = 2;
    public static final int PNT_DEAD = 3;
    public static final int PNT_PASS = 4;
    public static final int PNT_HANDICAP = 5;
    public static final int PNT_COUNT = 6;
    /**
     * Index sets summed per rule: Japanese counts territory, captures and dead stones; AGA adds
     * pass penalties; New Zealand counts territory and stones on board; area scoring also
     * subtracts handicap.
     */
    public static final int[] SUM_JAPANESE = { PNT_TERRITORY, PNT_CAPTURED, PNT_DEAD };
    public static final int[] SUM_AGA = { PNT_TERRITORY, PNT_CAPTURED, PNT_DEAD, PNT_PASS };
    public static final int[] SUM_NZ = { PNT_TERRITORY, PNT_MOVES };
    public static final int[] SUM_AREA = { PNT_TERRITORY, PNT_MOVES, PNT_HANDICAP };

    /**
     * One count per PNT_ index, PNT_COUNT entries long.
     */
    public int[] wPoints = new int[ScoreStatistics.PNT_COUNT];

    public int[] bPoints = new int[ScoreStatistics.PNT_COUNT];
    public float komi = 0;
    public final GameRule rules;

    private final int[] summedFields;

    public ScoreStatistics(Diagram d, ValueTerritory vt) {
        ValueInfo gi = d.getGameInfo();

        GameRule rules = null;
        if (gi != null) {
            rules = gi.getRules();
            this.komi = (float) gi.getKomi();
        }

        // Missing game info or rule falls back to GameRule.RULE_DEFAULT with komi 0.
        this.rules = rules == null ? GameRule.RULE_DEFAULT : rules;

        // Any rule number not listed uses the Japanese set.
        switch (this.rules.getRuleNro()) {
        case GameRule.R_AGA:
            summedFields = SUM_AGA;
            break;
        case GameRule.R_GOE:
        case GameRule.R_CHINESE:
            summedFields = SUM_AREA;
            break;
        case GameRule.R_NEWZEALAND:
            summedFields = SUM_NZ;
            break;
        default:
            summedFields = SUM_JAPANESE;
        }

        BoardItem[][] board = d.getBoard();

        if (vt != null) {
            BoardObjectArray<BoardTerritory> bt = vt.getTerritory();
            // Maps each marked point to its territory colour; unmarked points are absent and read
            // as 0.
            HashMap<BoardPosition, Integer> terMap = new HashMap<BoardPosition, Integer>();
            if (bt != null && bt.size() > 0) {
                for (BoardTerritory bo : bt) {
                    terMap.put(bo.getPosition(), bo.getColor());
                }
            }

            for (int i = 0; i < board.length; i++) {
                for (int j = 0; j < board[i].length; j++) {
                    BoardPosition pos = BoardPosition.getPosition(i, j);

                    BoardSetup stone = board[i][j].getStone();
                    // A stone of colour 0 is treated as an empty point.
                    if (stone != null && stone.getColor() == 0) {
                        stone = null;
                    }

                    // 0 = no territory, 1 = black, 2 = white
                    int fillColor = terMap.containsKey(pos) ? terMap.get(pos) : 0;

                    // A stone on its own colour's territory or on unmarked ground counts as a
                    // stone on board for its colour, not as territory.
                    if (stone != null && (fillColor == 0 || fillColor == stone.getColor())) {
                        if (stone.getColor() == Constants.COLOR_BLACK) {
                            bPoints[PNT_MOVES]++;
                        }

                        if (stone.getColor() == Constants.COLOR_WHITE) {
                            wPoints[PNT_MOVES]++;
                        }
                        continue;
                    }
                    // A marked point counts as territory for the marking colour; if it holds the
                    // other colour's stone, it also counts as dead, so under Japanese rules that
                    // point is worth 2.
                    if (fillColor == Constants.COLOR_BLACK) {
                        bPoints[PNT_TERRITORY]++;
                        if (stone != null) {
                            bPoints[PNT_DEAD]++;
                        }
                    } else if (fillColor == Constants.COLOR_WHITE) {
                        wPoints[PNT_TERRITORY]++;
                        if (stone != null) {
                            wPoints[PNT_DEAD]++;
                        }
                    }
                }
            }
        }

        int handicap = 0;
        if (d.getGameInfo() != null) {
            handicap = gi.getHandicap();
        }
        // Each side's capture entry is filled from the opposite colour's prisoner getter.
        bPoints[PNT_CAPTURED] = d.getWhitePrisoners();
        wPoints[PNT_CAPTURED] = d.getBlackPrisoners();
        bPoints[PNT_PASS] = -d.getBlackPass();
        // Each pass costs one point; white loses one more when black played last, e.g. 2 white
        // passes after a final black move give -3.
        wPoints[PNT_PASS] = -d.getWhitePass() - (d.getLastColor() == Constants.COLOR_BLACK ? 1 : 0);
        // A handicap of 0 or 1 costs nothing; 3 stones give black -3, which only area scoring
        // sums.
        bPoints[PNT_HANDICAP] = handicap > 1 ? -handicap : 0;
    }

    /**
     * Adds only the listed indices, in float so that the result can carry a fractional komi.
     */
    public static float sumPoints(int[] points, int[] summedFields) {
        float sum = 0;
        for (int i : summedFields) {
            sum += points[i];
        }
        return sum;
    }

    public float blackPoints() {
        return sumPoints(bPoints, summedFields);
    }

    public int[] getSummedFields() {
        return summedFields;
    }

    /**
     * Komi goes to white only, e.g. 60 summed points plus 6.5 komi gives 66.5.
     */
    public float whitePoints() {
        return sumPoints(wPoints, summedFields) + komi;
    }
}
