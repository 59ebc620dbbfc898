/*
 * Callback receiving the new modified flag, which is passed boxed as a Boolean.
 */
package net.alromex.sgf;

import java.util.EventListener;

/**
 * Notification of a change of the game modified indicator.
 */
public interface GameModifiedListener extends EventListener {

	void gameModified(Boolean isModified);

}
