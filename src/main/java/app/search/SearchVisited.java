/*
 * Plain holder pairing a URI string with an integer root, with an empty constructor and a toString
 * that prints both fields.
 */
package app.search;

public class SearchVisited {
    String uri;
    int root;

    public SearchVisited(String uri, int root) {
        this.uri = uri;
        this.root = root;
    }

    public SearchVisited() {
    }

    @Override
    public String toString() {
        return "SearchVisited(" +
                "uri=" + uri +
                ", root=" + root
                + ")";
    }
}
