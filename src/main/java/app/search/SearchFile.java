/*
 * One indexed document: its root id, its document id within that root's tree, and its
 * last-modified time.
 */
package app.search;

public class SearchFile {
    public long id;

    public int root;

    public String documentId;

    public long lastModified;

    public String toString()
    {
        return "SearchFile" + "(id=" + this.id + ", root=" + this.root + ", documentId=" + this.documentId + ", lastModified=" + this.lastModified + ")";
    }
}
