/*
 * One stored game. version holds the id of its file and index holds its 0-based position there, as
 * insertGames assigns them.
 */
package app.search;

public class SearchGameRecord {

    public long id;
    public int root;
    public long version;

    public int index;

    byte[] sequence;

    public int xSize;

    public int ySize;

    public PlayerInfo black;
    public PlayerInfo white;

    public String startDate;

    public Integer handicap;

    public Float komi;

    public String result;

    public String event;
}
