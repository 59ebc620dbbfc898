/*
 * Argument-free callback; listeners query the undo and redo state themselves.
 */
package net.alromex.sgf;

import java.util.EventListener;

/**
 * Notification of a change of the undo / redo state.
 */
public interface GameUndoListener extends EventListener {

	void undoChanged();

}
