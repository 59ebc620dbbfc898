package net.alromex.sgf.view;

import java.util.List;

import net.alromex.sgf.Game;
import net.alromex.sgf.Node;

/**
 * Receives change notifications from a game cursor.
 */
public class GameCursorListener {

	/**
	 * Every method is a no-op, so a subclass overrides only the notifications it needs.
	 */
	public void nextColorChanged(int nextMoveColor) {}

	public void editLabelAutoincChanged(boolean autoIncr) {}

	public void editLabelNextChanged(String label) {}

	/**
	 * Called when a different game is set.
	 */
	public void gameChanged(Game newGame) {}

	/**
	 * Called when the diagram generation configuration changed.
	 */
	public void generationChanged(DiagramGeneration g) {}

	/**
	 * Called when the current node changed.
	 * @param oldNode may be {@code null}
	 * @param newNode
	 */
	public void currentNodeChanged(Node oldNode, Node newNode) {}

	/**
	 * Called when the current path changed.
	 *
	 * @param oldCurrentPath is null in first notification
	 */
	public void currentPathChanged(List<Node> oldCurrentPath, List<Node> newCurrentPath) {}

	/**
	 * Sent after the cursor's stop-edit listeners have been called.
	 */
	public void stopEdit() {}
}
