package net.alromex.protocols.json.search;

import java.util.ArrayList;
import java.util.List;

import net.alromex.protocols.json.session.HactarResponse;
import net.alromex.sgf.search.ResultRow;
import net.alromex.sgf.view.AbstractBoard;

public class SearchResultResponse extends HactarResponse {
  // JSON
  private SearchResultRowMsg[] results;

  /**
   * Get deserialized result list.
   * 
   * @return ResultRow list, or null if results was null.
   */
  public List<ResultRow> getResultList(AbstractBoard localEnvBoard) {
    if(results == null) return null;
    List<ResultRow> rl = new ArrayList<ResultRow>(results.length);
    for(SearchResultRowMsg srrm: results) {
      rl.add(srrm.getResultRow(localEnvBoard));
    }
    return rl;
  }

  /** Convenience. */
  public int getResultCount() {
    // -1 separates a null list from an empty one, which gives 0.
    return results != null ? results.length : -1;
  }

  /**
   * Set result list.
   * 
   * @param inputIsSameSize passed on to each result row.
   * @param rl ResultRow list, possibly null.
   * @param envBoard board, possibly null, passed on to each result row.
   */
  public void setResultList(boolean inputIsSameSize, List<ResultRow> rl,
                            AbstractBoard envBoard) {
    // A null list stays null, so getResultList also returns null.
    if(rl == null) results = null;
    else {
      // Rows are converted in list order, and each gets the same size flag and environment board.
      results = new SearchResultRowMsg[rl.size()];
      for(int i = 0; i < rl.size(); ++i) {
        SearchResultRowMsg srm = new SearchResultRowMsg();
        srm.setResultRow(inputIsSameSize, rl.get(i), envBoard);
        results[i] = srm;
      }
    }
  }

  @Override
  public String toString() {
    return "SearchResult[size=" + getResultCount() + "]";
  }
}
