/*
 * Converts a line-based game record into a chain of NodeDataContainer nodes. A fixed run of header
 * lines is read in order and turned into root properties: size, players and ranks, place, event,
 * komi, date, handicap stones and result. After that, each later line starting with "PM" becomes
 * one node linked after the previous one. The inherited boardSize is set from the second header
 * line before any coordinate is converted. The root node is returned, and maximumMove and maxMove
 * are not read here.
 */
package net.alromex.sgf.sgfimport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.parser.NodeDataContainer;
import net.alromex.sgf.parser.SGFTokenizer;

public class NGFImport extends Import {

    /**
     * Reads two case-insensitive letters where 'b' is index 0. The row is counted from the
     * opposite edge, so it is flipped. On a 19 board, "dc" gives x = 2 and y = 18 - 1 = 17. The
     * string must have at least two characters.
     */
    private BoardPosition parsePosition(String pos) {
        char first = Character.toLowerCase(pos.charAt(0));
        char second = Character.toLowerCase(pos.charAt(1));

        int xcoord = first - 'b';
        int ycoord = (boardSize - 1) - (second - 'b');
        return BoardPosition.getPosition(xcoord, ycoord);
    }

    /**
     * Splits a "name rank" line at its last space, so "Jan de Wit 3d" gives ["Jan de Wit", "3d"].
     * Null gives a single empty string, which lets callers always call get(0). A line with no
     * space gives one element, and a trailing space gives an empty rank.
     */
    private ArrayList<String> splitAtLastSpace(String val) {
        ArrayList<String> ret = new ArrayList<String>();
        if (val == null) {
            ret.add("");
            return ret;
        }

        int lastSpace = val.lastIndexOf(' ');
        if (lastSpace < 0) {
            ret.add(val);
            return ret;
        }

        ret.add(val.substring(0, lastSpace));
        ret.add(val.substring(lastSpace + 1));

        return ret;

    }

    public NodeDataContainer readGame(SGFTokenizer tokenizer, String encoding, boolean maximumMove, int maxMove) throws IOException {

        // The header lines sit at fixed offsets, so the bare readLine calls discard lines only to
        // keep the position of the ones that follow.
        String event = tokenizer.readLine();
        String bs = tokenizer.readLine();
        ArrayList<String> wnr = splitAtLastSpace(tokenizer.readLine());
        ArrayList<String> bnr = splitAtLastSpace(tokenizer.readLine());
        String place = tokenizer.readLine();
        String handicapStr = tokenizer.readLine();
        tokenizer.readLine();
        String komi = tokenizer.readLine();
        String date = tokenizer.readLine();
        tokenizer.readLine();
        String winner = tokenizer.readLine();
        tokenizer.readLine();

        NodeDataContainer top = new NodeDataContainer(0);

        // Must run before the handicap and move steps, because both derive coordinates from
        // boardSize.
        boardSize = Integer.parseInt(bs);
        addIntValue(top, "SZ", String.valueOf(boardSize));

        addCharValue(top, "CA", getEncoding(encoding));

        addCharValue(top, "PB", bnr.get(0));
        addCharValue(top, "PW", wnr.get(0));
        if (bnr.size() > 1)
            addCharValue(top, "BR", bnr.get(1));
        if (wnr.size() > 1)
            addCharValue(top, "WR", wnr.get(1));

        addCharValue(top, "PC", place);
        addCharValue(top, "EV", event);
        addCharValue(top, "KM", komi);

        // "20050312" becomes "2005-03-12", and characters after the eighth are dropped. A shorter
        // date is stored unchanged.
        if (date.length() >= 8)
            addCharValue(top, "DT", date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6, 8));
        else
            addCharValue(top, "DT", date);

        // A handicap line that is not a number adds no stones. On a 19 board the arguments passed
        // are 3, 9 and 15.
        try {
            int handicap = Integer.parseInt(handicapStr);
            addHandicapStones(top, handicap, 3, (boardSize - 1) / 2, boardSize - 4);

        } catch (NumberFormatException e) {
            //do nothing
        }
        
        // "White wins by 3.5 points" gives groups "White" and "3.5", and so "W+3.5". "Black wins
        // by resignation" gives "B+R". For a whole number such as "12", the decimal alternative
        // fails for lack of a dot and the integer alternative matches it.
        Pattern pWinner = Pattern.compile("(white|black) win(?:s)?(?: by)? (time|resign(?:ation)?|[0-9]{0,3}\\.[05]|[0-9]{1,3}).*", Pattern.CASE_INSENSITIVE);
        Matcher m = pWinner.matcher(winner);
        if (m.matches()) {
            StringBuilder b = new StringBuilder();
            if (m.group(1).equalsIgnoreCase("White")) {
                b.append("W+");
            } else {
                b.append("B+");
            }
            String w = m.group(2);
            if (w != null) {
                if (w.equalsIgnoreCase("resignation")) {
                    b.append("R");
                } else if (w.equalsIgnoreCase("time")) {
                    b.append("t");
                } else {
                    b.append(m.group(2));
                }
            }

            addCharValue(top, "RE", b.toString());
        } else {
            // When the line names the loser on time, the opponent gets the time win. Any other
            // text is copied into RE verbatim.
            Pattern pLoseOnTime = Pattern.compile("(White|Black) loses on time", Pattern.CASE_INSENSITIVE);
            Matcher m1 = pLoseOnTime.matcher(winner);
            if (m1.matches()) {
                if (m1.group(1).equalsIgnoreCase("white")) {
                    addCharValue(top, "RE", "B+t");
                } else {
                    addCharValue(top, "RE", "W+t");
                }
            } else {
                addCharValue(top, "RE", winner);
            }
        }

        NodeDataContainer lastNode = top;
        String line;
        while((line = tokenizer.readLine()) != null) {
            line = line.trim();
            // A move line needs at least 9 characters after trimming: index 4 holds the colour
            // letter and indexes 5 to 6 hold the coordinate.
            if (line.length() < 9)
                continue;

            if (!line.startsWith("PM"))
                continue;

            char player = line.charAt(4);

            BoardPosition pos = parsePosition(line.substring(5, 7));

            // The node is created and linked even when the colour is neither B nor W, so such a
            // line still adds an empty node to the chain.
            NodeDataContainer ndc = new NodeDataContainer(0);
            lastNode.setNextContainer(ndc);

            if (player == 'B' || player == 'W')
                addBoardValue(ndc, String.valueOf(player), pos);

            lastNode = ndc;
        }

        return top;
        
    }
}
