/*
 * Message form of one search result row: a diagram, match count, diff, follow-up moves with
 * counts, deviation objects, game info and a sort key string. setResultRow fills these fields from
 * a ResultRow. getResultRow reverses it, building a ResultRowImpl on a board made from the
 * diagram, optionally laid over an environment board.
 */
package net.alromex.protocols.json.search;

import java.util.ArrayList;

import go.board.SelectionBoard;

import net.alromex.protocols.json.basic.BoardObjectMsg;
import net.alromex.protocols.json.basic.DiagramMsg;
import net.alromex.sgf.BoardPosition;
import net.alromex.sgf.search.ResultRow;
import net.alromex.sgf.search.SearchDeviation;
import net.alromex.sgf.search.postproc.ResultRowImpl;
import net.alromex.sgf.view.AbstractBoard;
import net.alromex.util.NoObfuscation;
import net.alromex.util.ObjectIntHashMap;

public class SearchResultRowMsg implements NoObfuscation {

  public SearchResultRowMsg() {
  }

  /**
   * Adds one BoardObjectMsg for each position, carrying its follow-up count for the given color; a
   * null count map adds nothing.
   */
  private void addFollow(ArrayList<BoardObjectMsg> fl, int color,
                         ResultRow rr) {
    ObjectIntHashMap<BoardPosition> fc = rr.getFollowupCounts(color);
    if(fc == null) return;
    for(BoardPosition bp: fc.keySet()) {
      fl.add(new BoardObjectMsg(bp, color, fc.get(bp)));
    }
  }

  /**
   * Get deserialized row.
   * 
   * @param localEnvBoard local environment board if any, or null.
   * @return deserialized row.
   */
  public ResultRow getResultRow(AbstractBoard localEnvBoard) {
    // The diagram b must be set, or these calls throw a NullPointerException.
    int sizeX = this.b.getSizeX();
    int sizeY = this.b.getSizeY();
    SelectionBoard localBoard = new SelectionBoard(sizeX, sizeY);
    // With an environment board, the local board is cleared and then takes stones, placed without
    // capture, and active status from the overlapping area only. For example, a 19x19 environment
    // board and a 9x9 diagram copy just the cells with x and y below 9.
    if(localEnvBoard != null) {
      localBoard.fill(0);
      for(int x = 0; x < Math.min(sizeX, localEnvBoard.getXSize()); ++x) {
        for(int y = 0; y < Math.min(sizeY, localEnvBoard.getYSize()); ++y) {
          int mc = localEnvBoard.getMoveColor(x, y);
          if(mc != 0) localBoard.makeMoveNocapture(mc, x, y, false);
          localBoard.setCell(x, y, localEnvBoard.getActiveStatus(x, y));
        }
      }
    }
    // The diagram is written on top of the copied environment.
    this.b.getBoard(localBoard, true);
    SearchDeviation localDeviation = null;
    if(c != null) {
      // This local b shadows the diagram field, so the field is reached as this.b around it.
      SearchDeviation.SearchDeviationBuilder b = SearchDeviation.getBuilder();
      b.setBoardObject(c, sizeX, sizeY);
      if(this.g != null) {
        int dp = this.g.getGameDeviationPosition();
        // Only a positive deviation position from the game info is applied.
        if(dp > 0) b.setPos(dp);
      }
      localDeviation = b.create();
    }
    ResultRowImpl r =
        new ResultRowImpl(localBoard, g, getDiff(), localDeviation,
                          k);
    // m is the match count that setResultRow takes from rr.size().
    r.addFound(m);
    if(f != null) {
      for(BoardObjectMsg bom: f) {
        BoardPosition bp = bom.getPosition();
        // Follow-ups lying outside the diagram size are skipped.
        if(bp.getX() >= sizeX || bp.getY() >= sizeY) continue;
        r.addContinuations(bom.getC(), bp, bom.getN());
      }
    }
    return r;
  }

  /**
   * Set result row.
   * 
   * @param inputIsSameSize passed on when setting the diagram board.
   * @param rr ResultRow.
   * @param envBoard board, possibly null, passed on when setting the diagram
   *          board.
   */
  public void setResultRow(boolean inputIsSameSize, ResultRow rr,
                           AbstractBoard envBoard) {
    // Follow-ups and deviation are reset first because they are set again only when present.
    this.f = null;
    this.c = null;
    this.k = rr.getSortKeyValue();
    this.b = new DiagramMsg();
    this.b.setBoard(inputIsSameSize, rr.getStartBoard(), envBoard, true);
    setDiff(rr.getDiff());
    setMatchCount(rr.size());
    ArrayList<BoardObjectMsg> fl = new ArrayList<BoardObjectMsg>();
    // Color 1 is collected before color 2, so every follow-up of color 1 comes first in f.
    addFollow(fl, 1, rr);
    addFollow(fl, 2, rr);
    // With no follow-ups, f stays null rather than an empty array.
    if(fl.size() > 0) this.f =
        fl.toArray(new BoardObjectMsg[fl.size()]);
    SearchDeviation sd = rr.getSearchDeviation();
    if(sd != null) c = sd.getBoardObject();
    this.g = rr.getGameinfo();
  }

  // JSON
  private DiagramMsg b;

  // JSON
  private int m;

  // JSON
  private BoardObjectMsg[] f;

  // JSON
  private int d;

  // JSON
  private BoardObjectMsg[] c;

  // JSON
  private SearchResultGameinfo g;

  // JSON
  private String k;

  public DiagramMsg getDiagram() {
    return b;
  }

  public int getDiff() {
    return d;
  }

  public BoardObjectMsg[] getFollowups() {
    return f;
  }

  public SearchResultGameinfo getGameinfo() {
    return g;
  }

  public int getMatchCount() {
    return m;
  }

  public void setDiagram(DiagramMsg diagram) {
    this.b = diagram;
  }

  public void setDiff(int diff) {
    this.d = diff;
  }

  public void setFollowups(BoardObjectMsg[] followups) {
    this.f = followups;
  }

  public void setMatchCount(int matchCount) {
    this.m = matchCount;
  }
}
