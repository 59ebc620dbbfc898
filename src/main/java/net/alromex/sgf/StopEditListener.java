/*
 * Callback receiving the event that asks an ongoing edit to stop.
 */
package net.alromex.sgf;

import java.util.EventListener;

/**
 * Notification that an edit (e.g. of a text property) has to be stopped.
 */
public interface StopEditListener extends EventListener {

	void editingStopped(StopEditEvent e);

}
