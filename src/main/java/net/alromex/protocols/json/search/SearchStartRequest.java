/*
 * Request to start a search, bundling a search id, parameters, pattern, text conditions and sort
 * order; Lombok generates the accessors.
 */
package net.alromex.protocols.json.search;

import lombok.Data;
import net.alromex.sgf.search.SearchPatternBoard;
import net.alromex.util.NoObfuscation;

@Data
public class SearchStartRequest implements NoObfuscation {
  private String searchId;
  private SearchParams params;
  private SearchPattern pattern;
  private TextSearchCondition textConditions;
  private SearchGameSortOrder sorting;

  /**
   * Returns null when no pattern is set; otherwise returns a board built from the pattern message.
   */
  public SearchPatternBoard getSearchPatternBoard() {
    return pattern == null ? null : pattern.getSearchPattern();
  }
}
