/*
 * Reads a sectioned text game record into a NodeDataContainer tree in two passes. The first pass
 * files each line under the most recent bracketed header line, keeping key=value pairs in a map
 * per section and every line in a list per section, and a repeated header reuses its existing map
 * and list. The [Header] map then supplies the root properties. The [Data] lines become a linked
 * main line, and each move whose third field is not "0" is indexed by that field. When maximumMove
 * is false, the [Figure] lines attach figure branches, comments and board labels to those indexed
 * nodes. boardSize is set from Size before any coordinate is converted.
 */
package net.alromex.sgf.sgfimport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.SGFUtil;
import net.alromex.sgf.parser.NodeDataContainer;
import net.alromex.sgf.parser.SGFTokenizer;

public class UGIImport extends Import {

    /**
     * The fields are coordinate, colour and number, and letters count from 'A' with the row
     * flipped. On a 19 board, "DC" gives x = 3 and y = 18 - 2 = 16. A number of "0" places a setup
     * stone ("AW" or "AB") and returns null. Any other number adds a "W" or "B" move and is
     * returned as the lookup key. Any colour not starting with 'W' counts as black.
     */
    private String parseMove(NodeDataContainer ndc, ArrayList<String> parts) {
        int xcoord = (int) parts.get(0).charAt(0) - 'A';
        int ycoord = boardSize - 1 - (((int) parts.get(0).charAt(1)) - 'A');
        boolean alone = parts.get(2).equals("0");

        String color;
        if (parts.get(1).charAt(0) == 'W')
            color = "W";
        else
            color = "B";

        String colorAlone = alone ? "A" : "";
        addBoardValue(ndc, colorAlone + color, BoardPosition.getPosition(xcoord, ycoord));

        if (!alone)
            return parts.get(2);

        return null;
    }

    /**
     * "a,b,,c" gives ["a", "b", "", "c"], but a trailing empty field is dropped, so "a," gives
     * ["a"]. Null gives an empty list, which is why callers check size() first.
     */
    private ArrayList<String> splitAtCommas(String line) {
        int i;
        ArrayList<String> parts = new ArrayList<String>();
        if (line == null)
            return parts;

        while((i = line.indexOf(",")) >= 0) {
            parts.add(line.substring(0, i));
            line = line.substring(i+1);
        }

        if (line.length() > 0)
            parts.add(line);

        return parts;
    }

    public NodeDataContainer readGame(SGFTokenizer tokenizer, String encoding, boolean maximumMove, int maxMove) throws IOException {
        String line;
        HashMap<String, HashMap<String, String>> ugiData = new HashMap<String, HashMap<String, String>>();
        HashMap<String, ArrayList<String>> ugiLines = new HashMap<String, ArrayList<String>>();
        HashMap<String, NodeDataContainer> moves = new HashMap<String, NodeDataContainer>();
        HashMap<String, String> lastSection = null;
        ArrayList<String> lastUgiLines = null;

        while((line = tokenizer.readLine()) != null){
            line = line.trim();
            if (line.length() == 0)
                continue;

            if (line.charAt(0) == '[' && line.charAt(line.length() - 1) == ']') {
                lastSection = ugiData.get(line);
                if (lastSection == null) {
                    lastSection = new HashMap<String, String>();
                    ugiData.put(line, lastSection);
                }

                lastUgiLines = ugiLines.get(line);
                if (lastUgiLines == null) {
                    lastUgiLines = new ArrayList<String>();
                    ugiLines.put(line, lastUgiLines);
                }

                continue;
            }

            // A line whose '=' is at index 0 is not stored as a pair. Every non-header line, pairs
            // included, is also added to the section's line list.
            if (line.indexOf("=") > 0) {
                int eq = line.indexOf("=");
                String key = line.substring(0, eq);
                String value = line.substring(eq + 1);
                lastSection.put(key, value);
            }

            lastUgiLines.add(line);
        }

        // The [Header] section and its Size key are required, because boardSize drives every later
        // coordinate.
        HashMap<String, String> uHeader = ugiData.get("[Header]");
        NodeDataContainer top = new NodeDataContainer(0);

        String tbs = uHeader.get("Size");
        boardSize = Integer.parseInt(tbs);
        addIntValue(top, "SZ", tbs);

        addCharValue(top, "CA", uHeader.get("Lang"));

        // Player fields are "name,rank"; the rank may be missing.
        List<String> pb = splitAtCommas(uHeader.get("PlayerB"));
        if (pb.size() > 0)
            addCharValue(top, "PB", pb.get(0));
        if (pb.size() > 1)
            addCharValue(top, "BR", pb.get(1));

        List<String> pw = splitAtCommas(uHeader.get("PlayerW"));
        if (pw.size() > 0)
            addCharValue(top, "PW", pw.get(0));
        if (pw.size() > 1)
            addCharValue(top, "WR", pw.get(1));
        addCharValue(top, "PC", uHeader.get("Place"));
        addCharValue(top, "EV", uHeader.get("Title"));
        addCharValue(top, "CP", uHeader.get("Copyright"));

        List<String> date = splitAtCommas(uHeader.get("Date"));
        if (date.size() > 0)
            addCharValue(top, "DT", date.get(0).replace("/", "-"));

        // Hdcp holds "count,komi": a count of "0" writes no HC, and a second field becomes KM.
        List<String> handicap = splitAtCommas(uHeader.get("Hdcp"));
        if (handicap.size() > 0) {
            String h = handicap.get(0);
            if (!h.equals("0")) {
                addCharValue(top, "HC", h);
            }

            if (handicap.size() > 1)
                addCharValue(top, "KM", handicap.get(1));
        }


        List<String> winner = splitAtCommas(uHeader.get("Winner"));
        // "W,3.5" becomes "W+3.5"; a lone "W" becomes "W+".
        if (winner.size() > 0)
            addCharValue(top, "RE", winner.get(0) + "+" + (winner.size() > 1 ? winner.get(1) : ""));

        ArrayList<String> dataLines = ugiLines.get("[Data]");

        if (dataLines != null) {
            Iterator<String> dlIter = dataLines.iterator();
            NodeDataContainer lastNode = top;
            // count grows after each node is linked. With maxMove 2, the third node is linked
            // before the loop breaks, so three move nodes follow the root.
            int count = 0;
            while(dlIter.hasNext()) {
                NodeDataContainer newNode = new NodeDataContainer(0);
                lastNode.setNextContainer(newNode);
                // Only nodes that get a key can later be targets of .Fig and .Text lines.
                String key = parseMove(newNode, splitAtCommas(dlIter.next()));
                if (key != null)
                    moves.put(key, newNode);


                if (maximumMove) {
                    if (++count > maxMove)
                        break;
                }
                lastNode = newNode;
            }
        }

        //Only do this if we are to show everything
        if (!maximumMove) {

            StringBuilder figureStringBuilder = new StringBuilder();

            dataLines = ugiLines.get("[Figure]");

            if (dataLines != null) {
                Iterator<String> dlIter = dataLines.iterator();
                // Move node that a figure or text block refers to
                NodeDataContainer lastNode = null;
                // Current node inside the open figure
                NodeDataContainer lastFigRoot = null;
                boolean inText = false;
                while(dlIter.hasNext()) {
                    String line1 = dlIter.next();
                    NodeDataContainer newNode = null;
                    // Commands and text apply to the current node of the open figure if there is
                    // one, otherwise to the move node chosen by the last .Text line.
                    if (lastFigRoot != null)
                        newNode = lastFigRoot;
                    else
                        newNode = lastNode;

                    // ".Fig,key" opens a branch as the first child of the indexed move node, and
                    // that branch's root is marked with an empty FG. The key must exist in moves.
                    if (line1.startsWith(".Fig")) {
                        List<String> parts = splitAtCommas(line1);
                        lastNode = moves.get(parts.get(1));
                        lastFigRoot = new NodeDataContainer(0);
                        lastNode.setFirstChild(lastFigRoot);
                        addCharValue(lastFigRoot, "FG", "");
                    } else if (line1.startsWith(".EndFig")) {
                        lastFigRoot = null;
                    } else if (line1.startsWith(".Text")) {
                        List<String> parts = splitAtCommas(line1);
                        if (parts.size() > 1) {
                            lastNode = moves.get(parts.get(1));
                        }
                        inText = true;

                    } else if (line1.startsWith(".EndText")) {
                        inText = false;
                        // Buffered text lines, joined with newlines, become a C comment on the
                        // target chosen at the top of this iteration. Inside an open figure, that
                        // target is the figure's current node.
                        if (figureStringBuilder.length() > 0) {
                            addStringValue(newNode, "C", figureStringBuilder.toString());
                            figureStringBuilder.setLength(0);
                        }
                        lastNode = null;

                    } else if (line1.startsWith(".#")) {
                        // ".#,x,y,label" uses 1-based numbers with the row flipped. On a 19 board,
                        // ".#,4,3,A" gives x = 3 and y = 16 and adds an LB label. One specific
                        // label string becomes a TR mark instead.
                        List<String> parts = splitAtCommas(line1);
                        int xcoord = Integer.parseInt(parts.get(1)) - 1;
                        int ycoord = boardSize - 1 - (Integer.parseInt(parts.get(2)) - 1);
                        String label = parts.get(3);

                        BoardPosition pos = BoardPosition.getPosition(xcoord, ycoord);

                        if (label.equals("\uff81\uffa2"))
                            addBoardValue(newNode, "TR", pos);
                        else
                            addLabel(newNode, "LB", pos, label);

                    } else if (line1.startsWith(".")) {
                        // Any other dot command is only logged, and the line is otherwise skipped.
                        SGFUtil.logInfo("UGI unknown line in figure: " + line1);
                    } else if (inText) {
                        if (figureStringBuilder.length() > 0)
                            figureStringBuilder.append("\n");

                        figureStringBuilder.append(line1);
                    } else {
                        // A plain line inside a figure uses the same comma fields as a [Data]
                        // move. A third field of "0" adds a setup stone to the current figure
                        // node. Any other value first chains a new node after it, which requires
                        // an open figure.
                        ArrayList<String> m = splitAtCommas(line1);
                        boolean alter = m.get(2).equals("0");
                        if (!alter) {
                            NodeDataContainer ndc = new NodeDataContainer(0);
                            lastFigRoot.setNextContainer(ndc);
                            lastFigRoot = ndc;
                        }
                        parseMove(lastFigRoot, m);

                    }
                }
            }
        }

        return top;

    }

}
