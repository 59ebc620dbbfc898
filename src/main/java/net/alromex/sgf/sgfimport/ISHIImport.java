package net.alromex.sgf.sgfimport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.SGFUtil;
import net.alromex.sgf.parser.NodeDataContainer;
import net.alromex.sgf.parser.SGFTokenizer;

public class ISHIImport extends Import {
   public ISHIImport() {
   }

   public NodeDataContainer readGame(SGFTokenizer tokenizer, boolean addEmptyRoot, int clickedMove) throws IOException {
      HashMap<String, HashMap<String, String>> headerMap =
            new HashMap<String, HashMap<String, String>>();
      HashMap<String, ArrayList<String>> contentMap =
            new HashMap<String, ArrayList<String>>();
      HashMap<String, NodeDataContainer> moveContainerMap =
            new HashMap<String, NodeDataContainer>();
      HashMap<String, String> headerValues = null;
      ArrayList<String> lineList = null;
      while (true) {
         String input = tokenizer.readLine();
         if (input == null) {
            break;
         }

         input = input.trim();
         if (input.length() == 0) {
            continue;
         }

         // A line is a section heading only if it starts with "[" and ends with "]"; a heading
         // seen again reuses its maps, so repeated sections merge.
         if (input.charAt(0) == '[') {
            if (input.charAt(input.length() - 1) == ']') {
               headerValues = headerMap.get(input);
               if (headerValues == null) {
                  headerValues = new HashMap<String, String>();
                  headerMap.put(input, headerValues);
               }

               lineList = contentMap.get(input);
               if (lineList == null) {
                  lineList = new ArrayList<String>();
                  contentMap.put(input, lineList);
               }
               continue;
            }
         }

         // A line counts as key=value only when "=" is past the first character; such a line is
         // stored both as a header entry and as a content line.
         int pos = input.indexOf("=");
         if (pos > 0) {
            String key = input.substring(0, pos);
            String value = input.substring(pos + 1);
            headerValues.put(key, value);

         }
         lineList.add(input);
      }

      // Section keys include the brackets exactly as written, so the heading must be "[Header]".
      HashMap<String, String> header = headerMap.get("[Header]");
      NodeDataContainer rootNode = new NodeDataContainer(0);
      NodeDataContainer node = rootNode;

      //setSize
      String size = header.get("Size");
      // boardSize is set before any move is read because addMove and the figure marks flip the y
      // axis with it.
      this.boardSize = Integer.parseInt(size);
      addIntValue(rootNode, "SZ", size);
      addCharValue(rootNode, "CA", header.get("Lang"));

      //Player
      List<String> res = splitFields(header.get("PlayerB"));
      if (res.size() > 0) {
         addCharValue(rootNode, "PB", res.get(0));
      }
      if (res.size() > 1) {
         addCharValue(rootNode, "BR", res.get(1));
      }

      res = splitFields(header.get("PlayerW"));
      if (res.size() > 0) {
         addCharValue(rootNode, "PW", res.get(0));
      }
      if (res.size() > 1) {
         addCharValue(rootNode, "WR", res.get(1));
      }

      addCharValue(rootNode, "PC", header.get("Place"));
      addCharValue(rootNode, "EV", header.get("Title"));
      addCharValue(rootNode, "CP", header.get("Copyright"));

      res = splitFields(header.get("Date"));
      if (res.size() > 0) {
         // Slashes become hyphens, so a/b/c is stored as a-b-c.
         addCharValue(rootNode, "DT", res.get(0).replace("/", "-"));
      }

      // The first field is the handicap, written only when not "0"; the second, if present, is
      // komi.
      res = splitFields(header.get("Hdcp"));
      if (res.size() > 0) {
         String s = res.get(0);
         if (!s.equals("0")) {
            addCharValue(rootNode, "HC", s);
         }
         if (res.size() > 1) {
            addCharValue(rootNode, "KM", res.get(1));
         }
      }

      res = splitFields(header.get("Winner"));
      if (res.size() > 0) {
         // "B 5.5" gives "B+5.5"; a lone "B" gives "B+".
         addCharValue(rootNode, "RE", res.get(0) + "+" + (res.size() > 1 ? res.get(1) : ""));
      }
      lineList = contentMap.get("[Data]");
      int count = 0;
      if (lineList != null) {
         for (String line : lineList) {
            NodeDataContainer nodeData = new NodeDataContainer(0);
            node.setNextContainer(nodeData);
            node = nodeData;
            // Moves with a nonzero move number are recorded under that number so figure lines can
            // find their node.
            String moveID = addMove(node, splitFields(line));
            if (moveID != null) {
               moveContainerMap.put(moveID, node);
            }

            count++;
            // The count is checked after the node is added, so clickedMove 0 keeps one move and
            // clickedMove 4 keeps five.
            if (addEmptyRoot && count > clickedMove) {
               break;
            }
         }
      }

      if (addEmptyRoot) {
         return rootNode;
      }

      StringBuilder comment = new StringBuilder();
      NodeDataContainer figureRoot = null;
      // move node named by the last .Fig or .Text line
      NodeDataContainer moveNode = null;
      boolean comments = false;
      lineList = contentMap.get("[Figure]");
      if (lineList != null) {
         for (String line : lineList) {
            // Marks and comments go to the current figure node while inside a figure, else to the
            // move node named by the last .Fig or .Text line; it is chosen before the line is
            // handled, so a .Fig line affects only the lines after it.
            NodeDataContainer nodeData = moveNode;
            if (figureRoot != null) {
               nodeData = figureRoot;
            }
            if (line.startsWith(".Fig")) {
               // The second field is the move number; the figure branch is attached as the first
               // child of that move's node.
               String moveID = splitFields(line).get(1);
               moveNode = moveContainerMap.get(moveID);
               figureRoot = new NodeDataContainer(0);
               moveNode.setFirstChild(figureRoot);
               addCharValue(figureRoot, "FG", "");
            } else if (line.startsWith(".EndFig")) {
               figureRoot = null;
            } else if (line.startsWith(".Text")) {
               List<String> info = splitFields(line);
               if (info.size() > 1) {
                  String moveID = info.get(1);
                  moveNode = moveContainerMap.get(moveID);
               }
               comments = true;
            } else if (line.startsWith(".EndText")) {
               if (comment.length() > 0) {
                  addStringValue(nodeData, "C", comment.toString());
                  comment.setLength(0);
               }
               comments = false;
               moveNode = null;
            } else if (line.startsWith(".#")) {
               List<String> info = splitFields(line);
               int x = Integer.parseInt(info.get(1)) - 1;
               int y = Integer.parseInt(info.get(2)) - 1;
               y = boardSize - 1 - y;
               String mark = info.get(3);
               BoardPosition position = BoardPosition.getPosition(x, y);
               // One specific mark string becomes a triangle (TR); any other mark becomes a label
               // (LB) with that text.
               if (mark.equals("\uff81\uffa2")) {
                  addBoardValue(nodeData, "TR", position);
               } else {
                  addLabel(nodeData, "LB", position, mark);
               }
            } else if (!line.startsWith(".")) {
               if (comments) {
                  if (comment.length() > 0) {
                     comment.append("\n");
                  }
                  comment.append(line);
               } else {
                  // A stone with move number "0" is added to the current figure node; any other
                  // number starts a new node chained after it.
                  ArrayList<String> info = splitFields(line);
                  String moveNum = info.get(2);
                  if (!moveNum.equals("0")) {
                     NodeDataContainer nodeData1 = new NodeDataContainer(0);
                     figureRoot.setNextContainer(nodeData1);
                     figureRoot = nodeData1;
                  }
                  addMove(figureRoot, info);
               }

            } else {
               SGFUtil.logInfo("UGI unknown line in figure: " + line);
            }
         }
      }
      return rootNode;
   }


   /**
    * The first field holds two letters counted from 'A', column then row, with the row flipped:
    * "DC" on a 19 board gives x 3, y 18 - 2 = 16. The second field gives colour ('W' white,
    * anything else black). Move number "0" makes a setup stone (AW or AB) and returns null;
    * otherwise a move (W or B) is added and its number returned.
    */
   private String addMove(NodeDataContainer node, ArrayList<String> info) {
      int x = info.get(0).charAt(0) - 'A';
      int y = boardSize - 1 - (info.get(0).charAt(1) - 'A');
      boolean isNoGo = info.get(2).equals("0");
      String color = isNoGo ? "A" : "";
      char c = info.get(1).charAt(0);
      color = color + (c == 'W' ? "W" : "B");
      addBoardValue(node, color, BoardPosition.getPosition(x, y));
      if (!isNoGo) {
         return info.get(2);
      }
      return null;
   }

   private ArrayList<String> splitFields(String line) {
      //tab or spaces
      ArrayList<String> info = new ArrayList<String>();
      if (line == null) {
         return info;
      }
      // Runs of tabs and spaces count as one separator; a null line yields an empty list.
      String[] matches = line.split("[\t\\ ]+");
      info.addAll(Arrays.asList(matches));
      return info;
   }

}
