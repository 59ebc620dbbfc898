/*
 * Callback interface with one method, which receives the event describing a game change.
 */
package net.alromex.sgf;

import java.util.EventListener;

/**
 * Notification of a modification of the game tree or its content.
 */
public interface GameChangeListener extends EventListener {

	void gameModified(GameChangeEvent e);

}
