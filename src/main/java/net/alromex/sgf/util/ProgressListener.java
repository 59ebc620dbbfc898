/*
 * Callback receiving the cancel status, a phase name, and progress out of a maximum.
 */
package net.alromex.sgf.util;

/**
 * Notification of the progress of a long running operation.
 */
public interface ProgressListener {

	void onProgress(CancelStatus status, String phase, int progress, int progressMax);

}
