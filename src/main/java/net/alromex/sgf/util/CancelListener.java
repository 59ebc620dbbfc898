/*
 * Argument-free callback that is invoked when a long operation was cancelled.
 */
package net.alromex.sgf.util;

/**
 * Notification that a long running operation has been cancelled.
 */
public interface CancelListener {

	void cancelled();

}
