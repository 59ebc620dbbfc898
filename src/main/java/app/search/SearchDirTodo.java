/*
 * Pairs a directory URI with the id of the root it belongs to; neither constructor sets the id
 * field.
 */
package app.search;

public class SearchDirTodo {
    public long id;
    public String uri;
    public int root;

    public SearchDirTodo(String uri, int root)
    {
        this.uri=uri;
        this.root=root;
    }

    public SearchDirTodo()
    {
    }

    public String toString()
    {
        return "SearchDirTodo" + "(id=" + this.id + ", uri=" + this.uri + ", root=" + this.root + ")";
    }
}
