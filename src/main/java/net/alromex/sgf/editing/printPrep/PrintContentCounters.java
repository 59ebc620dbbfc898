/*
 * Tallies diagrams and comments; add sums another tally into this one, and a null argument changes
 * nothing.
 */
package net.alromex.sgf.editing.printPrep;

public class PrintContentCounters {
	int diagramCount;
	int commentCount;

	public void add(PrintContentCounters counters) {
		if (counters == null) {
			return;
		}
		diagramCount += counters.diagramCount;
		commentCount += counters.commentCount;
	}

	public void reset() {
		diagramCount = 0;
		commentCount = 0;
	}
}
