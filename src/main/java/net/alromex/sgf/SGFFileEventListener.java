package net.alromex.sgf;

import java.io.File;
import java.util.EventListener;

/**
 * Notification interface for SGFFile load/save events.
 */
public interface SGFFileEventListener extends EventListener {

	/**
	 * Notification of game loading or inserting.
	 *
	 * @param games
	 *            new games
	 */
	void gamesChanged(Game[] games);

	/**
	 * Notification of file location change. This may be null, if no file is
	 * currently associated with this <code>SGFFile</code> object.
	 *
	 * @param file
	 *            file name where to save
	 */
	void fileLocationChanged(File file);

	/**
	 * Notification of change of file modified indicator.
	 * @param isModified Flag indicating whether file has unsaved changes.
	 */
	void fileModified(boolean isModified);

}
