/*
 * Callback for a cursor's mark mode turning on or off.
 */
package app.diagram;

/**
 * Told when a DiagramCursor's mark mode (the game is editable) changes.
 */
public interface CursorListener {
    void onModeChanged(boolean enabled);
}
