/*
 * Parses a player rank text such as "5k", "3 dan", "7p" or "p7" into a number and a unit (kyu, dan
 * or pro), keeping any trailing text as a comment. Comparison orders units first and numbers
 * second, and writing back gives the rank, unit name and comment. Equality and hashing use only
 * the number and unit.
 */
package net.alromex.sgf.property;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlayerRank extends SGFValue implements Comparable<PlayerRank> {
    public static final int RANK_KYU = 0;
    public static final int RANK_DAN = 1;
    public static final int RANK_PRO = 2;
    /**
     * Three alternatives with named groups: number then kyu mark (kv, k), number then dan mark
     * (dv, d), and pro written as number then p or pro (pv, p) or as p then number (p2, pv2).
     * Spaces may sit between number and mark, and CASE_INSENSITIVE lets "5K" match.
     */
    private static final Pattern pattern = Pattern.compile(
            "((?<kv>[0-9]+) *(?<k>k(yu)?|\u7ea7|\u7d1a|\u7d1a|\uae09|\u7d1a)" +
                    "|(?<dv>[0-9]+) *(?<d>d(an)?|\u6bb5|\u6bb5|\ub2e8)" +
                    "|((?<pv>[0-9]+) *(?<p>p(ro)?)|(?<p2>p)(?<pv2>[0-9]+)))", Pattern.CASE_INSENSITIVE);
    private final int rank;
    private final int unit;

    public PlayerRank(String rank) {
        this(rank, false);
    }

    private String commentSuffix() {
        if (comment.length() == 0) return "";
        return " " + comment;
    }

    public PlayerRank max(PlayerRank other) {
        // Writes both ranks to standard error on each call; on equal ranks this object is
        // returned.
        System.err.println(this + " " + other);
        return compareTo(other) >= 0 ? this : other;
    }

    // with parseForBlacklist set, a number followed by a dan mark is read as a pro rank
    public PlayerRank(String rank, boolean parseForBlacklist) {
        rank = rank.trim();

        Matcher matcher = pattern.matcher(rank);

        int myRank, myUnit;
        // lookingAt anchors only at the start, so text after the rank is allowed and kept; "5k
        // (online)" gives 5, kyu, comment "(online)".
        if (matcher.lookingAt()) {
            comment = rank.substring(matcher.end());
            String u = matcher.group("k");
            if (u != null) {
                if (matcher.group("kv") != null) {
                    myRank = Integer.parseInt(matcher.group("kv"));
                }
                else {
                    myRank = 0;
                }
                myUnit = RANK_KYU;
            } else if ((u = matcher.group("p")) != null) {
                if (matcher.group("pv") != null) {
                    myRank = Integer.parseInt(matcher.group("pv"));
                } else {
                    myRank = 0;
                }
                myUnit = RANK_PRO;
            }
            else if ((u = matcher.group("p2")) != null) {
                if (matcher.group("pv2") != null) {
                    myRank = Integer.parseInt(matcher.group("pv2"));
                } else {
                    myRank = 0;
                }
                myUnit = RANK_PRO;
            }
            else {
                if (matcher.group("dv") != null) {
                    myRank = Integer.parseInt(matcher.group("dv"));
                    // With the blacklist flag, "9d" becomes 9 pro instead of 9 dan.
                    if (parseForBlacklist) {
                        myUnit = RANK_PRO;
                    } else {
                        myUnit = RANK_DAN;
                    }
                } else {
                    myRank = 0;
                    myUnit = RANK_DAN;
                }
            }
            comment = rank.substring(matcher.end());
        } else {
            myRank = 0;
            myUnit = RANK_KYU;
            comment = rank;
        }
        // Trimmed so that commentSuffix adds exactly one separating space.
        if (comment != null)
            comment = comment.trim();
        else
            comment = "";
        this.rank = myRank;
        this.unit = myUnit;
    }

    @Override
    public int compareTo(PlayerRank rank) {
        int u1, u2;
        int r;
        u1 = getUnit();
        u2 = rank.getUnit();
        // Units compare first, so any pro outranks any dan and any dan outranks any kyu.
        r = Integer.compare(u1, u2);
        if (r != 0)
            return r;
        r = Integer.compare(getRank(), rank.getRank());
        // Kyu numbers run backwards: for 2k against 5k, Integer.compare gives -1, negated to 1, so
        // 2k ranks higher.
        if (u1 == RANK_KYU)
            r = -r;
        return r;
    }

    private static String unitName(int unit) {
        switch (unit) {
            case 0:
                return "kyu";
            case 1:
                return "dan";
            case 2:
                return "pro";
            default:
                return "";
        }
    }

    @Override
    public String toString() {
        // No space between number and unit here ("5kyu"), unlike getSgfString ("5 kyu").
        return rank + unitName(unit) + commentSuffix();
    }

    @Override
    public String getSgfString() { return rank + " " + unitName(unit) + commentSuffix(); }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof PlayerRank)) return false;
        final PlayerRank other = (PlayerRank) o;
        if (!other.canEqual((Object) this)) return false;
        // The comment is not compared, so "5k" equals "5k foo"; hashCode uses the same two fields
        // to stay consistent.
        if (this.getRank() != other.getRank()) return false;
        if (this.getUnit() != other.getUnit()) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof PlayerRank;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getRank();
        result = result * PRIME + this.getUnit();
        return result;
    }

    public int getRank() {
        return this.rank;
    }

    public int getUnit() {
        return this.unit;
    }
}
