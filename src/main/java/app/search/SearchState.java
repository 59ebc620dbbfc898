/*
 * The index state record, with id 1 by default. SearchManager treats an update as pending whenever
 * targetVersion differs from currentVersion.
 */
package app.search;

public class SearchState {

    public long id=1;

    public long lastUpdateTime;

    public long currentVersion;

    public long updateStartTime;

    public long targetVersion;

    public String toString()
    {
        return "SearchState(id=" + this.id + ", lastUpdateTime=" + this.lastUpdateTime + ", currentVersion=" + this.currentVersion + ", updateStartTime=" + this.updateStartTime + ", targetVersion=" + this.targetVersion + ")";
    }
}
