/*
 * Reads a line-based game record into a chain of NodeDataContainer nodes. Backslash lines hold
 * bracketed KEY=value header entries, which are copied into SGF root properties when a line
 * starting with \HE appears; STO lines append one move node each, and INI lines put handicap
 * stones on the root. The root also gets a CA property from the encoding argument. A line with a
 * number that fails to parse is logged and skipped.
 */
package net.alromex.sgf.sgfimport;

import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.SGFUtil;
import net.alromex.sgf.parser.NodeDataContainer;
import net.alromex.sgf.parser.SGFTokenizer;

public class GIBImport extends Import {
   public GIBImport() {
   }

   public NodeDataContainer readGame(SGFTokenizer tokenizer, String encoding, boolean addEmptyRootNode, int clickedMove) throws IOException {
      HashMap<String, String> headerValues = new HashMap<String, String>();
      NodeDataContainer rootNode = new NodeDataContainer(0);
      NodeDataContainer node = rootNode;
      addCharValue(node, "CA", encoding);

      // Matches a backslash, "[", an upper-case key, "=", the value, a backslash and "]"; group 1
      // is the key, group 2 the value.
      Pattern headerPattern = Pattern.compile("^\\\\\\[([A-Z]+)=(.*)\\\\\\]$");
      Pattern iniPattern = Pattern.compile("^INI (-?\\d+) (-?\\d+) (-?\\d+).*");
      // Of the five numbers only the third (player id) and the fourth and fifth (x and y) are
      // used.
      Pattern stoPattern = Pattern.compile("^STO (-?\\d+) (-?\\d+) (-?\\d+) (-?\\d+) (-?\\d+).*");
      while (true) {
         String input = tokenizer.readLine();
         if (input == null) {
            break;
         }
         input = input.trim();
         if (input.length() == 0) {
            continue;
         }
         char first = input.charAt(0);
         if (first == '\\') {
            Matcher matcher = headerPattern.matcher(input);
            if (matcher.matches()) {
               headerValues.put(matcher.group(1), matcher.group(2));
            } else if (input.startsWith("\\HE")) {
               addPlayer(rootNode, "WHITE", headerValues);
               addPlayer(rootNode, "BLACK", headerValues);
               addCharValue(rootNode, "DT", headerValues.get("GAMEDATE"));
               addCharValue(rootNode, "RE", headerValues.get("GAMERESULT"));
               addCharValue(rootNode, "GN", headerValues.get("GAMENAME"));
               addCharValue(rootNode, "PC", headerValues.get("GAMEPLACE"));
               addCharValue(rootNode, "GC", headerValues.get("GAMECOMMENT"));
               addCharValue(rootNode, "AN", headerValues.get("GAMECONDITION"));
            }
         } else {
            try {
               if (input.startsWith("STO ")) {
                  Matcher matcher = stoPattern.matcher(input);
                  if (matcher.matches()) {
                     // Player id 1 is black; any other id is taken as white.
                     int id = Integer.parseInt(matcher.group(3));
                     int x = Integer.parseInt(matcher.group(4));
                     int y = Integer.parseInt(matcher.group(5));
                     // Each move becomes a new node chained after the previous one, so the result
                     // is a single line with no variations.
                     NodeDataContainer nextNode = new NodeDataContainer(0);
                     node.setNextContainer(nextNode);
                     node = nextNode;
                     String color = id == 1 ? "B" : "W";
                     addBoardValue(node, color, BoardPosition.getPosition(x, y));
                  }
               } else if (input.startsWith("INI ")) {
                  Matcher matcher = iniPattern.matcher(input);
                  if (matcher.matches()) {
                     int handicap = Integer.parseInt(matcher.group(3));
                     // GIBImport never assigns boardSize, so with the default of 19 the handicap
                     // points are at 3, 9 and 15.
                     addHandicapStones(rootNode, handicap, 3, (boardSize - 1) / 2, boardSize - 4);
                  }
               }
            } catch (NumberFormatException e) {
               SGFUtil.logInfo("GIB number parse error", e);
            }
         }
      }
      return rootNode;
   }

   /**
    * A name ending in parentheses is split into player name and rank: "Name(3d)" for BLACK gives
    * PB "Name" and BR "3d". Without a name the nick is used as player name; with neither nothing
    * is added.
    */
   public void addPlayer(NodeDataContainer rootNode, String colorName, HashMap<String, String> headerValues) {
      // First letter of WHITE or BLACK, used to build PW/WR or PB/BR.
      String c = colorName.substring(0, 1);
      String name = headerValues.get("GAME" + colorName + "NAME");
      String nick = headerValues.get("GAME" + colorName + "NICK");
      if (name != null) {
         name = name.trim();
         Pattern pattern = Pattern.compile("^(.*)\\((.*)\\)$");
         Matcher matcher = pattern.matcher(name);
         if (matcher.matches()) {
            addCharValue(rootNode, "P" + c, matcher.group(1));
            addCharValue(rootNode, c + "R", matcher.group(2));
         } else {
            addCharValue(rootNode, "P" + c, name);
         }
      } else if (nick != null) {
         addCharValue(rootNode, "P" + c, nick);
      }
   }
}
