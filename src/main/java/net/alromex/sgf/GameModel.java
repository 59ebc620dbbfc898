package net.alromex.sgf;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Iterator;

import net.alromex.util.EventMulticaster;

/**
 * Reference data holding game configuration and state.
 */
class GameModel implements GameConf, Serializable {
 
  /**
   * Indicator of the game file being modified in memory.
   */
  private boolean modified = false;

  /**
   * Game version counter, incremented by {@link #nextVersion()}.
   */
  private transient int version = 0;

  /**
   * This bean size: columns and rows on the board.
   */
  private final int xSize, ySize;
  
  /** Configuration used for reading the game file. */
  private SGFConfig readConfig;

  /**
   * Game event listeners, recreated after deserialization.
   */
  private transient EventMulticaster listeners = new EventMulticaster();
 
  /**
   * Game model holding board size and notification facility.
   * 
   * @param xSize number of board columns.
   * @param ySize number of board rows.
   */
  public GameModel(final int xSize, final int ySize) {
    // Sizes are not validated. A zero or negative size makes inBoard false for every point.
    this.xSize = xSize;
    this.ySize = ySize;
  }
  
  // Serialization support 

  private void readObject(final ObjectInputStream in) throws IOException,
          ClassNotFoundException {
      // Restores the non-transient fields, which include modified, the board sizes and readConfig.
      // The version counter is transient, so it restarts at 0.
      in.defaultReadObject();
      // The listener registry is transient and is null after deserialization. It must be recreated
      // here, otherwise every add, remove and fire call would throw NullPointerException.
      // Listeners registered before serialization are not restored.
      listeners = new EventMulticaster();
  }
      
  // Event notification

  protected void fireGameChanged(final GameChangeEvent e) {
    // Listeners are called synchronously on the calling thread. An exception thrown by one
    // listener stops delivery to the rest, because no fire method catches it.
    for (Iterator i = listeners.iterator(GameChangeListener.class).iterator(); i.hasNext();) {
       final GameChangeListener l = (GameChangeListener) i.next();
       l.gameModified(e);
    }
  }

  /**
   * Receives the new modified flag, boxed from setModified.
   */
  protected void fireGameModified(final Boolean e) {
    for (Iterator i = listeners.iterator(GameModifiedListener.class).iterator(); i.hasNext();) {
       final GameModifiedListener l = (GameModifiedListener) i.next();
       l.gameModified(e);
    }
  }

  /**
   * Sent before a change is applied, so listeners can see the old state.
   */
  protected void firePreChange(final GamePreChangeEvent e) {
    for (Iterator i = listeners.iterator(GamePreChangeListener.class).iterator(); i.hasNext();) {
       final GamePreChangeListener l = (GamePreChangeListener) i.next();
       l.gamePreModification(e);
    }
  }

  protected void fireStyleChange() {
    for (Iterator i = listeners.iterator(GameStyleListener.class).iterator(); i.hasNext();) {
      final GameStyleListener l = (GameStyleListener) i.next();
      l.gameStyleChange();
    }
  }

  protected void fireTreeChange(final GameTreeChangeEvent e) {
    for (Iterator i = listeners.iterator(GameTreeChangeListener.class).iterator(); i.hasNext();) {
      final GameTreeChangeListener l = (GameTreeChangeListener) i.next();
      l.gameTreeModified(e);
    }
  }

  protected void fireUndoChanged() {
    for (Iterator i = listeners.iterator(GameUndoListener.class).iterator(); i.hasNext();) {
       final GameUndoListener l = (GameUndoListener) i.next();
       l.undoChanged();
    }
  }

  protected void fireStopEdit(final StopEditEvent e) {
    for (Iterator i = listeners.iterator(StopEditListener.class).iterator(); i.hasNext();) {
       final StopEditListener  l = (StopEditListener) i.next();
       l.editingStopped(e);
    }
  }

  // Mutators

  public void setModified(boolean modified) {
    // The flag is stored before listeners are notified, so isModified already returns the new
    // value inside the callback.
    this.modified = modified;
    // Fires even when the value did not change, so listeners may receive repeated identical
    // notifications.
    fireGameModified(modified);
  }

  // Listeners and notification

  /**
   * Add game change notification listener.
   */
  public void addGameChangeListener(final GameChangeListener l) {
    listeners.add(GameChangeListener.class, l);
  }

  /**
   * Add game modification notification listener.
   */
  public void addGameModifiedListener(final GameModifiedListener l) {
    listeners.add(GameModifiedListener.class, l);
  }

  /**
   * Add pre-change game notification listener.
   */
  public void addGamePreChangeListener(final GamePreChangeListener l) {
    listeners.add(GamePreChangeListener.class, l);
  }

  /**
   * Add style notification listener.
   */
  public void addGameStyleListener(final GameStyleListener l) {
    listeners.add(GameStyleListener.class, l);
  }

  /**
   * Add game tree structure notification listener.
   */
  public void addGameTreeChangeListener(final GameTreeChangeListener l) {
    listeners.add(GameTreeChangeListener.class, l);
  }

  /**
   * Add editing stop notification listener.
   */
  public void addStopEditListener(final StopEditListener l) {
    listeners.add(StopEditListener.class, l);
  }

  /**
   * Add undo change notification listener.
   */
  public void addUndoListener(final GameUndoListener l) {
    this.listeners.add(GameUndoListener.class, l);
  }
  
  /**
   * Number of points on the board, for example 19 x 19 = 361. The product is not checked for
   * overflow.
   */
  public int getBoardAreaSize() {
    return xSize * ySize;
  }

  public SGFConfig getReadConfig() {
    return readConfig;
  }

  /**
   * Counts nextVersion calls since construction or deserialization. The value is not saved.
   */
  public int getVersion() {
    return version;
  }
  
  public int getXSize() {
    return xSize;
  }

  public int getYSize() {
    return ySize;
  }

  /**
   * The read configuration is serialized together with the model.
   */
  protected void setReadConfig(final SGFConfig readConfig) {
    this.readConfig = readConfig;
  }

  /**
   * Coordinates are 0-based, see BoardBounds.
   */
  public boolean inBoard(final int x, final int y) {
    return BoardBounds.isOnBoard(this, x, y);
  }
  
  /**
   * Checks if current game file is modified.
   * @return true if modified, else false.
   */
  public boolean isModified() {
    return modified;
  }
  
  /**
   * Only changes the counter. It notifies no listener.
   */
  public void nextVersion() {
     version++;
  }
  
  /**
   * Removes game change notification listener.
   */
  public void removeGameChangeListener(final GameChangeListener  l) {
    listeners.remove(GameChangeListener.class, l);
  }

  /**
   * Removes game modification notification listener.
   */
  public void removeGameModifiedListener(final GameModifiedListener  l) {
    listeners.remove(GameModifiedListener.class, l);
  }

  /**
   * Removes pre-change game notification listener.
   */
  public void removeGamePreChangeListener(final GamePreChangeListener  l) {
    listeners.remove(GamePreChangeListener.class, l);
  }

  /**
   * Removes style notification listener.
   */
  public void removeGameStyleListener(final GameStyleListener l) {
    listeners.remove(GameStyleListener.class, l);
  }

  /**
   * Removes game tree structure notification listener.
   */
  public void removeGameTreeChangeListener(final GameTreeChangeListener  l) {
    listeners.remove(GameTreeChangeListener.class, l);
  }

  /**
   * Removes editing stop notification listener.
   */
  public void removeStopEditListener(final StopEditListener l) {
    listeners.remove(StopEditListener.class, l);
  }

  /**
   * Removes undo change notification listener.
   */
  public void removeUndoListener(final GameUndoListener  l) {
    this.listeners.remove(GameUndoListener.class, l);
  }
}
