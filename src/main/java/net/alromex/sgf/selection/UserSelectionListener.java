/*
 * Callback receiving the event that describes a changed user selection.
 */
package net.alromex.sgf.selection;

import java.util.EventListener;

/**
 * Notification of a change of the user selection.
 */
public interface UserSelectionListener extends EventListener {

	void selectionModified(UserSelectionEvent event);

}
