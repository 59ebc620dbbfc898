/*
 * Response carrying a last-update time and a map of DatabaseStatus entries keyed by string, in
 * insertion order.
 */
package net.alromex.protocols.json.search;

import java.util.LinkedHashMap;

import net.alromex.protocols.json.session.HactarResponse;

public class DatabaseStatusResponse extends HactarResponse {
  private long lastUpdate;

  private final LinkedHashMap<String,DatabaseStatus> status =
    new LinkedHashMap<String,DatabaseStatus>();

  public long getLastUpdate() {
    return lastUpdate;
  }

  /**
   * Returns the final map itself, so entries are added to it in place, as there is no setter.
   */
  public LinkedHashMap<String, DatabaseStatus> getStatus() {
    return status;
  }

  public void setLastUpdate(long lastUpdate) {
    this.lastUpdate = lastUpdate;
  }
}
