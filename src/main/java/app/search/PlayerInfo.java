package app.search;

/**
 * A player of a stored game, embedded in SearchGameRecord as the black* and white* columns.
 */
public class PlayerInfo {
    public String name;
    public String rank;
    public Integer rankInt;
}
