/*
 * Plain mutable holder for one stored game's fields; its boxed Long fields can be null, and
 * hasName tests name.
 */
package app.sgf;

public class GameRecord {
    public long rowId;
    public String guid;
    public Long collectionId;
    public byte[] sgf;
    public String collectionIcon;
    public String collectionDesc;
    public String state;
    public String name;
    public long updated;
    public Long levelsMax;
    public boolean visible;
    public Long sgfSize;

    public boolean hasName()
    {
        return name != null;
    }
}
