/*
 * Message form of a search pattern, extending DiagramMsg with the pattern options: color
 * alternation, match limit, prefix moves, must-fit flag and fixed sides. getSearchPattern rebuilds
 * a SearchPatternBoard from the diagram and the options. setSearchPattern goes the other way,
 * copying a board's pattern into the diagram and its options into the fields.
 */
package net.alromex.protocols.json.search;

import go.board.SelectionBoard;

import net.alromex.protocols.json.basic.BoardObjectMsg;
import net.alromex.protocols.json.basic.DiagramMsg;
import net.alromex.sgf.search.SearchDeviation;
import net.alromex.sgf.search.SearchPatternBoard;

public class SearchPattern extends DiagramMsg {
  // JSON

  private boolean altCol;

  private int matchLim;

  private BoardObjectMsg[] prefix;

  private boolean mustFit;

  private int fixed;

  // JSON

  public SearchPatternBoard getSearchPattern() {
    // The diagram is written into a new SelectionBoard of the message's size before the builder
    // takes it.
    SelectionBoard sb = new SelectionBoard(getSizeX(), getSizeY());
    getBoard(sb, true);
    SearchPatternBoard.Builder b = new SearchPatternBoard.Builder();
    b.setBoard(sb).setPrefix(prefix).setAlterColors(altCol)
        .setMatchLimit(matchLim);
    b.setPatternMustFit(mustFit).setFixedSides(fixed);
    return b.create();
  }

  public void setSearchPattern(SearchPatternBoard b) {
    // A null board clears the diagram but leaves the option fields unchanged.
    setBoard(false, b != null ? b.getPattern() : null, true);
    if(b != null) {
      SearchDeviation bprefix = b.getPrefix();
      // A missing prefix is stored as null.
      setPrefix(bprefix != null ? bprefix.getBoardObject() : null);
      setAltCol(b.isAlterColors());
      setMatchLim(b.getMatchLimit());
      setMustFit(b.isPatternMustFit());
      setFixedSides(b.getFixedSides());
    }
  }

  public int getFixedSides() {
    return fixed;
  }

  public int getMatchLim() {
    return matchLim;
  }

  public boolean getMustFit() {
    return mustFit;
  }

  public boolean isAltCol() {
    return altCol;
  }

  public void setAltCol(boolean altCol) {
    this.altCol = altCol;
  }

  public void setFixedSides(int fixed) {
    this.fixed = fixed;
  }

  public void setMatchLim(int matchLim) {
    this.matchLim = matchLim;
  }

  public void setMustFit(boolean mustFit) {
    this.mustFit = mustFit;
  }

  public void setPrefix(BoardObjectMsg[] prefix) {
    this.prefix = prefix;
  }

  @Override
  public String toString() {
    // prefix is printed as the array reference rather than its elements, and mustFit and fixed are
    // not included.
    return "SearchResult[altCol=" + altCol + ",matchLim=" + matchLim +
        ",prefix=" + prefix + "," + super.toString() + "]";
  }
}
