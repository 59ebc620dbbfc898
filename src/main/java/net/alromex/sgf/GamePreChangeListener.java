/*
 * Callback that receives an event before the game tree is changed.
 */
package net.alromex.sgf;

import java.util.EventListener;

/**
 * Notification before the game tree is modified.
 */
public interface GamePreChangeListener extends EventListener {

	void gamePreModification(GamePreChangeEvent e);

}
