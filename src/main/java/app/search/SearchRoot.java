/*
 * A registered search location identified by its URI string; refreshRoots looks roots up by this
 * string and maps each id to its tree.
 */
package app.search;

public class SearchRoot {

    int id;

    public SearchRoot(String rootUri)
    {
        this.rootUri=rootUri;
    }

    public SearchRoot() {
    }

    public String rootUri;

    public long currentVersion;

    public long targetVersion;

    public String toString()
    {
        return "SearchRoot(id=" + this.id + ", rootUri=" + this.rootUri + ", currentVersion=" + this.currentVersion + ", targetVersion=" + this.targetVersion + ")";
    }
}
