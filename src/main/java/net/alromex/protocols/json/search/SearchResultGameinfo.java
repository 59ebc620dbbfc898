/*
 * Game info for one search hit: the game's uri, game number and mimetype, the matched position and
 * first deviation position, plus player, rank, result and date tags. The constructor fills it from
 * a SearchMatchPosition. The string tags live in a map keyed by SGF property names and pass
 * through setGi.
 */
package net.alromex.protocols.json.search;

import java.util.HashMap;
import java.util.List;

import net.alromex.sgf.search.MatchDeviation;
import net.alromex.sgf.search.RemoteGameIdentity;
import net.alromex.sgf.search.SearchMatchPosition;
import net.alromex.sgf.search.engine.PackedGameInfo;
import net.alromex.sgf.util.GameData;
import net.alromex.util.NoObfuscation;

public class SearchResultGameinfo implements NoObfuscation {

  public SearchResultGameinfo() {
  }

  public SearchResultGameinfo(SearchMatchPosition smp) {
    GameData gameData = smp.getGameData();
    setUri(gameData.getUriString());
    setGameNro(gameData.getGameNro());
    setGamePosition(smp.getPos());
    List<MatchDeviation> md = smp.getDeviation();
    // Only the first deviation's position is kept, and with no deviations dp stays 0.
    if(md != null && md.size() > 0) {
      setGameDeviationPosition(md.get(0).getPos());
    }
    PackedGameInfo pgi = smp.getGameinfo();
    // Without packed game info the tag map stays empty, so the tag getters return null.
    if(pgi != null) {
      setBlack(pgi.getBlack());
      setBlackRank(pgi.getBlackRank());
      setWhite(pgi.getWhite());
      setWhiteRank(pgi.getWhiteRank());
      // A null result becomes the empty string, which setGi then drops.
      setResult(pgi.getResult() != null ? pgi.getResult().getSgfString() : "");
      setDate(pgi.getStartDate());
    }
  }

  /**
   * A null or empty value removes the tag instead of storing it, so a tag getter returns null for
   * it and never an empty string.
   */
  private void setGi(String n, String v) {
    if(v == null || v.length() == 0) {
      gi.remove(n);
    } else {
      gi.put(n, v);
    }
  }

  public String getBlack() {
    return gi.get("PB");
  }

  public String getBlackRank() {
    return gi.get("BR");
  }

  public String getDate() {
    return gi.get("DT");
  }

  public int getGameDeviationPosition() {
    return dp;
  }

  public RemoteGameIdentity getGameIdentity() {
    // The identity is built from the uri and the game number.
    return new RemoteGameIdentity(h, n);
  }

  public int getGameNro() {
    return n;
  }

  public int getGamePosition() {
    return p;
  }

  public String getMimetype() {
    return m;
  }

  public String getResult() {
    return gi.get("RE");
  }

  public String getUri() {
    return h;
  }

  public String getWhite() {
    return gi.get("PW");
  }

  public String getWhiteRank() {
    return gi.get("WR");
  }

  // JSON
  private HashMap<String, String> gi = new HashMap<String, String>(4);

  // JSON
  private int dp;
  // JSON
  private String h;
  // JSON
  private int n;

  // JSON
  private String m;
  // JSON
  private int p;

  public void setBlack(String black) {
    setGi("PB", black);
  }

  public void setBlackRank(String blackRank) {
    setGi("BR", blackRank);
  }

  public void setDate(String date) {
    setGi("DT", date);
  }

  public void setGameDeviationPosition(int deviationPosition) {
    this.dp = deviationPosition;
  }

  public void setGameNro(int gameNro) {
    this.n = gameNro;
  }

  public void setGamePosition(int gamePosition) {
    this.p = gamePosition;
  }

  public void setMimetype(String mimetype) {
    this.m = mimetype;
  }

  public void setResult(String result) {
    setGi("RE", result);
  }

  public void setUri(String uri) {
    this.h = uri;
  }

  public void setWhite(String white) {
    setGi("PW", white);
  }

  public void setWhiteRank(String whiteRank) {
    setGi("WR", whiteRank);
  }
}
