/*
 * Holds the territory marks of a node and copies them onto the cells of a diagram board when the
 * value is applied, except for temporary diagrams. Territory is cumulative: clearValue leaves the
 * board untouched, and merge folds another value's marks into this one by board position. The
 * marks live in one nullable BoardObjectArray, which the constructor, setter, clone and merge all
 * work on.
 */
package net.alromex.sgf.property;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.alromex.sgf.BoardItem;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.FamilyDef;
import net.alromex.sgf.FamilyValue;
import net.alromex.sgf.Game;
import net.alromex.sgf.Node;
import net.alromex.sgf.board.BoardTerritory;
import net.alromex.sgf.view.Diagram;

/** 
 * Contains territory.
 */

public class ValueTerritory extends FamilyValue  {

    /**
     * Null means this value carries no marks; applyValue and getTerritoryMap both treat that as
     * empty.
     */
    private BoardObjectArray<BoardTerritory> territory = null;


//---- methods ----

    /**
     * Copies the territory marks onto the diagram board,
     * unless the diagram is temporary.
     */
    @Override
    public void applyValue(Game game, Node node, Diagram diagram, boolean temporary)    {
        // Temporary diagrams get no territory marks at all, not even partial ones.
        if (temporary) return;
        List<BoardTerritory> bt = getTerritory();
        if (bt == null) return;
        BoardItem[][] b = diagram.getBoard();
        for (BoardTerritory t : bt)   {
            BoardPosition pos = t.getPosition();
            // The board is indexed [x][y], so each mark lands on the cell at its own position.
            b[pos.getX()][pos.getY()].setTerritory(t);
        }            
    }

    /**
     * Builds a new HashMap on each call; if two marks share a position, the later one in the list
     * wins.
     */
    public Map<BoardPosition, BoardTerritory> getTerritoryMap() {
        if (territory == null) {
            // Shared empty map, so callers must not add to it.
            return Collections.emptyMap();
        }
        Map<BoardPosition, BoardTerritory> map = new HashMap<>();
        for (BoardTerritory t : territory) {
            map.put(t.getPosition(), t);
        }
        return map;
    }

    /**
     * Marks stay on the diagram after this node is cleared, so later nodes still show them.
     */
    @Override
    public void clearValue(Game game, Node node, Diagram diagram) {
        /* Do not clear territory, it's cumulative */
    }

    /**
     * Merge territory from given valueobject to this valueobject 
     * to construct accumulative diagram and territory positions
     * up to and including this valueobject.
     */
    @Override
    public void merge(FamilyValue fv)   {
        super.merge(fv);
        ValueTerritory vt = (ValueTerritory)fv;
        // The other value must be a ValueTerritory, or the cast above throws ClassCastException.
        mergeByPosition(territory, vt.territory);
    }

    /**
     * Clones the value object.
     */
    @Override
    public ValueTerritory clone()    {        
        ValueTerritory vt = (ValueTerritory)super.clone();
        vt.territory = vt.copyArray(territory);
        return vt;
    }


//---- combined getters/setters ----

    public ValueTerritory(List<BoardTerritory> t)   {
        if (t != null)  {
            // A null list leaves the field null, the same as the no-argument constructor.
            setTerritory(new BoardObjectArray<>(t));
        }
    }

    public ValueTerritory() {
        super();
    }

    @Override
    public FamilyDef getFamily() {
        return FamilyTerritory.getFamilyTerritory();
    }

    public BoardObjectArray<BoardTerritory> getTerritory() {
        return this.territory;
    }

    public void setTerritory(BoardObjectArray<BoardTerritory> territory) {
        this.territory = replaceArray(this.territory, territory);
    }

    @Override
    public String toString() {
        return "ValueTerritory(territory=" + getTerritory() + ")";
    }
}
