/*
 * Collects what one game edit changed, so that listeners can refresh only the affected parts. It
 * holds two flags, for board and tree-data changes, and three sets of touched locations, diagram
 * nodes and game-info nodes. Each set is created only on its first add, so a getter returns null,
 * not an empty set, when nothing of that kind changed.
 */
package net.alromex.sgf;

import java.util.EventObject;
import java.util.HashSet;

public class GameChangeEvent extends EventObject
{
    private Game game;    
    private boolean treeDataChanged;
    /**
     * Starts false, like treeDataChanged, until a setter marks the change.
     */
    private boolean boardChanged = false;
    /**
     * Because these are HashSets, adding the same location or node twice records it once.
     */
    private HashSet < Location > modifiedLocations;
    private HashSet < Node > modifiedDiagrams;
    private HashSet < Node > modifiedGameinfos;
    
    public GameChangeEvent(Game game)
    {
        super(game);
        this.game = game;        
    }

    public void addModifiedDiagram(Node n)
    {
        if (modifiedDiagrams == null)
        {
            modifiedDiagrams = new HashSet < Node > ();
        }
        modifiedDiagrams.add(n);
    }

    public void addModifiedGameinfo(Node n)
    {
        if (modifiedGameinfos == null)
        {
            modifiedGameinfos = new HashSet < Node > ();
        }
        modifiedGameinfos.add(n);
    }

    public void addModifiedLocation(Location n)
    {
        if (modifiedLocations == null)
        {
            modifiedLocations = new HashSet < Location > ();
        }
        modifiedLocations.add(n);
    }

    public Game getGame()
    {
        return game;
    }

    /**
     * Returns the live set, so changes made through it show up in the event.
     */
    public HashSet < Node > getModifiedDiagram()
    {
        return modifiedDiagrams;
    }

    public HashSet < Node > getModifiedGameinfo()
    {
        return modifiedGameinfos;
    }

    public HashSet < Location > getModifiedLocation()
    {
        return modifiedLocations;
    }

    public boolean isBoardChanged()
    {
        return boardChanged;
    }

    public boolean isTreeDataChanged()
    {
        return treeDataChanged;
    }

    public void setBoardChanged(boolean boardChanged)
    {
        this.boardChanged = boardChanged;
    }

    public void setTreeDataChanged(boolean treeDataChanged)
    {
        this.treeDataChanged = treeDataChanged;
    }
}
