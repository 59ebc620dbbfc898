/*
 * Records, before a change is applied, which locations are about to be deleted and what should
 * take each one's place. Listeners use getReplacement for one step, or getReplacementRecursive to
 * follow replacements that were themselves deleted. The map is created on the first add, and every
 * query treats a missing map as "nothing deleted".
 */
package net.alromex.sgf;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Set;

public class GamePreChangeEvent extends EventObject
{
    private Game game;    
    /**
     * Keys are deleted locations and values are their replacements; a value may be null.
     */
    private HashMap < Location, Location > replacements;
    
    public GamePreChangeEvent(Game game)
    {
        super(game);
        this.game = game;
    }

    public void addDeletedLocation(Location deleted, Location replacement)
    {
        if (replacements == null)
        {
            replacements = new HashMap < Location, Location > ();
        }
        replacements.put(deleted, replacement);
    }

    public Location getReplacement(Location deleted)
    {
        if (replacements == null)
        {
            return null;
        }
        return replacements.get(deleted);
    }

    /**
     * Follows the chain until a location has no mapped replacement. With A->B and B->C, a call for
     * A returns C. The chain must not lead back to an earlier entry, or the loop never ends.
     */
    public Location getReplacementRecursive(Location deleted)
    {
        if (replacements == null)
        {
            return null;
        }

        // A location that was never recorded gives null. A location recorded with a null
        // replacement gives itself back, because the first lookup already yields null.
        if (!replacements.containsKey(deleted))
        {
            return null;
        }
        while (true)
        {
            Location autoRepl = replacements.get(deleted);
            
            if (autoRepl == null)
            {
                return deleted;
            }
            deleted = autoRepl;
        }
    }

    /**
     * Maps every old location to the same replacement. A later put for the same key overwrites the
     * earlier one.
     */
    public void addDeletedLocation(Location [] oldLocation, Location replacement)
    {
        if (replacements == null)
        {
            replacements = new HashMap < Location, Location > ();
        }
        for (Location old : oldLocation)
        {
            replacements.put(old, replacement);
        }
    }

    /**
     * The key set is a live view of the map; an empty set is returned only when nothing was
     * recorded.
     */
    public Set < Location > getDeletedLocations()
    {
        if (replacements == null)
        {
            return Collections.<Location> emptySet();
        }
        return replacements.keySet();
    }

    public Game getGame()
    {
        return game;
    }
}
