package net.alromex.sgf.search;

public abstract class SearchException extends Exception {
	/**
	 * Subclasses set this to report a locked database; it is false unless they do.
	 */
	protected boolean dbLocked = false;
	
	public SearchException() {};
	
	public SearchException(String message) {
		super(message);
	}
	
	/**
	 * Whether this error was flagged as a locked database.
	 */
	public boolean isDbLockedError() {
		return dbLocked;
	}

}
