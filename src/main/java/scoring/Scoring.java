package scoring;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import go.board.GoBoard2;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.GameEditor;
import net.alromex.sgf.Location;
import net.alromex.sgf.Node;
import net.alromex.sgf.board.BoardTerritory;
import net.alromex.sgf.property.BoardObjectArray;
import net.alromex.sgf.property.FamilyTerritory;
import net.alromex.sgf.property.ValueTerritory;

/**
 * Contains functions for scoring logic.
 *
 */
@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
@NoArgsConstructor
public class Scoring
{
    /**
     * Area value per position, compared with board move colours; 0 means no area.
     */
    private Map<BoardPosition, Integer> area;
    /***
     * Function that returns existing value from area map if it containsKey, else 0.
     */
    private static int valueAt(Map<BoardPosition, Integer> a, BoardPosition p)
    {
        // Positions absent from the map count as 0.
        if (a.containsKey(p))
        {
            return a.get(p);
        } else
        {
            return 0;
        }

    }
    
    /**
     * Function for scoreFrom takes a GoBoard2 parameter board
     * and a Map of BoardPosition parameter area.
     */
    public static Scoring scoreFrom(GoBoard2 board, Map<BoardPosition, Integer> area)
    {
        Map<BoardPosition, Integer> scoring = new HashMap<>();
        
        int xSize = board.getXSize();
        int ySize = board.getYSize();
        
        int[][] areaMap = new int[xSize][ySize];
        // Only positions the iterator yields are copied; every other areaMap cell stays 0, and map
        // keys it does not yield are never read.
        Iterator<BoardPosition> iter = BoardPosition.iterateBoard(board, false);

        /*
        iterate through board positions
        iterate over each x and y
        */
            while (iter.hasNext())
            {
                BoardPosition pos = iter.next();  
                areaMap[pos.getX()][pos.getY()] = valueAt(area, pos);
            }
        
        // set of contested cells (unoccupied, with an area value, and next to a cell
        // with another non-zero area value)
        HashSet<BoardPosition> contested = new HashSet<>();
        
        // Contested cells are all found before any value is zeroed, so two neighbouring contested
        // cells both stay contested whatever the loop order.
        for (int x = 0; x < board.getXSize(); x++)
        {
            for (int y = 0; y < board.getYSize(); y++)
            {
                int occupant = board.getMoveColor(x, y);
                int terr = areaMap[x][y];

                if (terr != 0 && occupant == 0) // occupant is empty point
                {
                    // The bounds checks keep edge cells from reading outside areaMap. A neighbour
                    // counts whether or not it holds a stone.
                    if ((x > 0       && isEnemyColor(terr, areaMap[x - 1][y]))
                     || (y > 0       && isEnemyColor(terr, areaMap[x][y - 1]))
                     || (x < board.getXSize() - 1 && isEnemyColor(terr, areaMap[x + 1][y]))
                     || (y < board.getYSize() - 1 && isEnemyColor(terr, areaMap[x][y + 1])))
                    {
                        contested.add(BoardPosition.getPosition(x, y));
                    }

                }
            }
        }
        
        // Contested cells and cells holding a stone of the same value count as 0
        for (int x = 0; x < board.getXSize(); x++)
        {
            for (int y = 0; y < board.getYSize(); y++)
            {
                BoardPosition pos = BoardPosition.getPosition(x, y);
                int terr = contested.contains(pos) ? 0 : areaMap[x][y];
                int occupant = board.getMoveColor(pos);
                // Values other than 1 and 2 become 0. A stone of the other colour inside an area
                // still scores for it, e.g. terr 1 with occupant 2 gives 1.
                if (terr == 2 && occupant != 2)
                {
                    scoring.put(pos, 2);
                } else if (terr == 1 && occupant != 1)
                {
                    scoring.put(pos, 1);
                } else
                {
                    scoring.put(pos, 0);
                }
            }
        }

        // The result has an entry for every board cell, zeros included.
        return new Scoring(scoring);

    }
    /**
     * isEnemyColor is a function that takes 2 integer params and returns boolean of value and enemy colors
     * where enemy color is not equal to the value or the empty color.
     */
    private static boolean isEnemyColor(int value, int enemyColor)
    {
        // Only a nonzero, different value is an enemy, e.g. (1,2) is true, while (1,0) and (1,1)
        // are false.
        return enemyColor != value && enemyColor != 0;
    }
    /**
     * Function for removeEmptyNode takes a GameEditor parameter 
     * editor and Node parameter. Removes the territory from the node and
     * deletes the node if it became empty, returning the node to continue from.
     */
     public static Node removeEmptyNode(GameEditor editor, Node node) {
        // Territory is cleared first, so the emptiness test below sees the node without it.
        editor.editProperty(node, FamilyTerritory.getFamilyTerritory(), null);
        Node prevNode = node;
        // The root node is never deleted, even when empty.
        if (node.isEmpty()
         && node != editor.getGame().getRootNode())
        {
            // This is read before deletion so the caller has a node to continue from.
            prevNode = (Node) node.getPreviousInPath();
            Location parent = node.getParentVariation();
            // If the node is its parent's only child, the whole parent location is deleted;
            // otherwise only the node is.
            if (parent.getChildCount() == 1)
            {
                editor.editDeleteLocation(parent);
            } else
            {
                editor.editDeleteLocation(node);
            }
        }
        return prevNode;
    }
    /**
     * Function for writeTerritory takes a GameEditor parameter
     * editor, and Node parameter node and a boolean parameter force.
     */
    public Node writeTerritory(GameEditor editor, Node node, boolean force) {
        editor.editPropertyEditStart(node);
        ValueTerritory vt = node.getValueTerritory();
        // With force, existing marks are not carried over; only positive area values are written.
        if (force)
            vt = null;
        BoardObjectArray<BoardTerritory> boa = null;
        if (vt != null)
            boa = vt.getTerritory();

        Map<BoardPosition, BoardTerritory> btm = null;

        if (vt != null)
            btm = vt.getTerritoryMap();
        // area must not be null. Without force, positions absent from area keep their marks, and a
        // value of 0 or less only removes the mark there.
        for (BoardPosition p : area.keySet()) {
            int c = area.get(p);

            // drop any existing territory object at this position before adding the new one
            if (btm != null) {
                BoardTerritory bt = btm.get(p);
                if (bt != null && boa != null) {
                    boa.remove(bt);
                }
            }
            if (c > 0) {
                if (boa == null) {
                    boa = new BoardObjectArray<BoardTerritory>();
                }
                boa.add(new BoardTerritory(c, p));
            }
        }
        // With no marks left the territory is removed and the node may be deleted, so the returned
        // node can differ from the argument.
        if (boa == null || boa.size() == 0) {
            node = removeEmptyNode(editor, node);
        } else {
            
            if (vt == null) {
                // New territory goes on this node only if the family is allowed and the node has
                // no move and no setup. Otherwise a child node is added and returned.
                boolean append = node.isAddFamilyAllowed(FamilyTerritory.getFamilyTerritory());
                append = append && node.getBoardMove() == null && node.getValueSetup() == null;
                // territory can't go on this node, so add a new one
                if (!append) {
                    Node newNode = new Node();
                    editor.editAddNode(node, newNode, true);
                    node = newNode;
                }
                vt = new ValueTerritory();
            }
            vt.setTerritory(boa);
            editor.editProperty(node, vt);
        }
        return node;
    }

    /**
     * Recomputes the scoring for the given board from this area.
     */
    public Scoring rescore(GoBoard2 board)
    {
        // Feeds this object's own map back in as the area for the given board.
        return scoreFrom(board, area);
    }

}
