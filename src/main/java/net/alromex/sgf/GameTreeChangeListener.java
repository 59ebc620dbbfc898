/*
 * Callback receiving an event that describes a change in the tree's structure.
 */
package net.alromex.sgf;

import java.util.EventListener;

/**
 * Notification of a change of the game tree structure.
 */
public interface GameTreeChangeListener extends EventListener {

	void gameTreeModified(GameTreeChangeEvent e);

}
