/*
 * Declares the read-only view of one search hit: the game info, position, matching board, a
 * difference value, a sort key and a list of deviations that extends a plain game position.
 */
package net.alromex.sgf.search;

import java.util.List;

import net.alromex.sgf.search.engine.PackedGameInfo;
import net.alromex.sgf.util.GamePosition;
import net.alromex.sgf.view.AbstractBoard;

public interface SearchMatchPosition extends GamePosition {
   public List<MatchDeviation> getDeviation();

   public int getDiff();

   public PackedGameInfo getGameinfo();

   public AbstractBoard getMatchingPosition();

   public int getPos();

   /**
    * Sort key value as a string.
    */
   public String getSortKeyValue();

}
