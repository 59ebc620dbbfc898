/*
 * Plain mutable holder for one level's fields and progress.
 */
package app.sgf;

public class LevelRecord {
  public long rowId;
  public String spec;
  public String name;
  public Long collectionId;
  public String state;
  public long lastVisit;
  public boolean solved;

}
