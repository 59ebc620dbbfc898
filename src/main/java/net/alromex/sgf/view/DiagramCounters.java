/*
 * Extends the per-game counters with a file number that advances as successive files are started.
 */
package net.alromex.sgf.view;

import net.alromex.sgf.SGFFile;

public class DiagramCounters extends DiagramFileCounters {
	private int fileNro = 0;
	private SGFFile file;
	private boolean combineCounts;

	public DiagramCounters() {
		super();
	}
	@Override
	public void resetAll() {
		super.resetAll();
		fileNro = 0;
		file = null;
	}
	/**
	 * Copies only the game number and start counts; the file number and current file stay as they
	 * are.
	 */
	public void setCounters(DiagramFileCounters counters) {
		gameNro = counters.getGameNro();
		mainStart = counters.getMainStart();
		varStart = counters.getVarStart();
	}
	/**
	 * Calls the parent reset so the file fields survive; the file number grows only from the
	 * second file on, since the first call finds no file set.
	 */
	public void startFile(SGFFile file0) {
		super.resetAll();
		if (file != null) {
			fileNro++;
		}
		file = file0;
	}
	public int getFileNro() {
		return fileNro;
	}
	public boolean isCombineCounts() {
		return combineCounts;
	}
	public void setCombineCounts(boolean combineCounts) {
		this.combineCounts = combineCounts;
	}
}
