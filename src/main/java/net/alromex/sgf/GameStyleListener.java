/*
 * Callback without arguments; the listener must read the new style itself.
 */
package net.alromex.sgf;

import java.util.EventListener;

/**
 * Notification of a change of the variation style.
 */
public interface GameStyleListener extends EventListener {

	void gameStyleChange();

}
