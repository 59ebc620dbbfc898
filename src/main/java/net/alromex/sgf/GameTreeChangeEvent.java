/*
 * Describes a structural change under one parent: which child locations were affected and at which
 * child positions. A flag tells listeners whether the targets were newly added. The arrays are
 * kept as passed in, and the getters hand back those same arrays.
 */
package net.alromex.sgf;

import java.util.EventObject;

public class GameTreeChangeEvent extends EventObject
{
    private Game game;    
    /**
     * Taken from isNodes; true when the targets are newly inserted children.
     */
    private boolean newNodes;
    private Location parent;
    private Location [] targets;
    private int[] positions;
    
    public GameTreeChangeEvent(Game game, boolean isNodes,Location parent,Location [] targets,int [] positions)
    {
        super(game);
        this.game = game;
        this.newNodes = isNodes;        
        this.parent = parent;
        this.targets = targets;
        this.positions = positions;
    }

    public Game getGame()
    {
        return game;
    }

    /**
     * @return the parent
     */
    public Location getParent()
    {
        return parent;
    }

    /**
     * @return the positions
     */
    public int[] getPositions()
    {
        return positions;
    }

    /**
     * @return the targets
     */
    public Location [] getTargets()
    {
        return targets;
    }

    /**
     * @return the newNodes
     */
    public boolean isNewNodes()
    {
        return newNodes;
    }
}
