/*
 * Base for the format importers: holds the board size, 19 unless a subclass sets it, and helpers
 * that wrap text or positions in typed SGF values and attach them as properties to a
 * NodeDataContainer. The text helpers skip null or empty text, so callers can pass optional header
 * values directly. addHandicapStones places black setup stones from a low, middle and high
 * coordinate.
 */
package net.alromex.sgf.sgfimport;

import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.PropertyFactory;
import net.alromex.sgf.parser.ElementaryValue;
import net.alromex.sgf.parser.NodeDataContainer;
import net.alromex.sgf.parser.PropertyValue;
import net.alromex.sgf.parser.type.BoardValue;
import net.alromex.sgf.parser.type.CharValue;
import net.alromex.sgf.parser.type.IntValue;
import net.alromex.sgf.parser.type.StringValue;

public class Import {
   protected int boardSize = 19;

   public Import() {
   }

   /**
    * Handicap 1 writes only HA; 2 or more add stones. With 3, 9 and 15 and handicap 5 the stones
    * land on (3,15), (15,3), (15,15), (3,3) and the center (9,9).
    */
   protected void addHandicapStones(NodeDataContainer rootNode,
                                    int handicap, int handicapMin2, int handicapMin3, int handicapMax) {
      if (handicap > 0) {
         addIntValue(rootNode, "HA", Integer.toString(handicap));
      }
      if (handicap >= 2) {
         addBlackStone(rootNode, handicapMin2, handicapMax);
         addBlackStone(rootNode, handicapMax, handicapMin2);
         if (handicap >= 3) {
            addBlackStone(rootNode, handicapMax, handicapMax);
         }
         if (handicap >= 4) {
            addBlackStone(rootNode, handicapMin2, handicapMin2);
         }
         if (handicap >= 6) {
            addBlackStone(rootNode, handicapMin2, handicapMin3);
            addBlackStone(rootNode, handicapMax, handicapMin3);
         }
         if (handicap >= 8) {
            addBlackStone(rootNode, handicapMin3, handicapMin2);
            addBlackStone(rootNode, handicapMin3, handicapMax);
         }
         // Odd counts 5, 7 and 9 add the center; 6 and 8 use side points instead, and 7 gets the
         // 6-stone sides plus the center.
         if (handicap == 5 || handicap == 7 || handicap == 9) {
            addBlackStone(rootNode, handicapMin3, handicapMin3);
         }
      }
   }

   /**
    * The property is looked up by its SGF id through PropertyFactory and added with one value.
    */
   protected void addValue(NodeDataContainer node, String id,
                           ElementaryValue value) {
      node.addProperty(PropertyFactory.getProperty(id),
            PropertyValue.getPropertyValue(value));
   }

   protected void addCompoundValue(NodeDataContainer node, String id,
                                   ElementaryValue value1,
                                   ElementaryValue value2) {
      node.addProperty(PropertyFactory.getProperty(id),
            PropertyValue.getPropertyValue(value1, value2));

   }

   /**
    * The text is passed to IntValue as is; null or empty text adds nothing.
    */
   protected void addIntValue(NodeDataContainer rootNode, String id,
                                     String text) {
      if (text == null || text.length() <= 0) {
         return;
      }
      ElementaryValue value = new IntValue(text);
      addValue(rootNode, id, value);
   }

   protected void addCharValue(NodeDataContainer rootNode, String id,
                                      String text) {
      if (text == null || text.length() <= 0) {
         return;
      }
      ElementaryValue value = new CharValue(text);
      addValue(rootNode, id, value);
   }

   protected void addStringValue(NodeDataContainer rootNode, String id,
                                      String text) {
      if (text == null || text.length() <= 0) {
         return;
      }
      ElementaryValue value = new StringValue(text);
      addValue(rootNode, id, value);
   }

   /**
    * Adds one black setup stone as an AB property.
    */
   protected void addBlackStone(NodeDataContainer rootNode, int x, int y) {
      addBoardValue(rootNode, "AB", BoardPosition.getPosition(x, y));
   }

   /**
    * Pairs a point with text as one compound value, as used for LB labels.
    */
   protected void addLabel(NodeDataContainer rootNode, String id,
                                  BoardPosition position, String mark) {
      ElementaryValue value1 = new BoardValue(position);
      ElementaryValue value2 = new CharValue(mark);
      addCompoundValue(rootNode, id, value1, value2);
   }

   protected void addBoardValue(NodeDataContainer rootNode, String id,
                                       BoardPosition position) {
      ElementaryValue value1 = new BoardValue(position);
      addValue(rootNode, id, value1);
   }
   
   /**
    * Falls back to the JVM's file.encoding system property when no encoding is given.
    */
   protected String getEncoding(String encoding){
     if (encoding == null || encoding.length() <= 0) 
     {
       return System.getProperty("file.encoding");
     }
     return encoding;   
   } 
}
