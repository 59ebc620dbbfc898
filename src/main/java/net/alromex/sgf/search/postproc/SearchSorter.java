package net.alromex.sgf.search.postproc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.alromex.sgf.search.ResultRow;
import net.alromex.sgf.search.SearchMatchPosition;

public abstract class SearchSorter {
	/**
	 * Synchronized list; getResult hands out this same instance.
	 */
	protected final List<ResultRow> results = Collections.synchronizedList(new ArrayList<ResultRow>());
	public final Comparator<ResultRow> comparator;
	public SearchSorter(Comparator<ResultRow> comparator) {
		this.comparator = comparator;
	}
	/**
	 * Adds results into sorter
	 * @param positions positions to add
	 */
	public void addResults(ArrayList<SearchMatchPosition> positions) {
		// Sorts only when the subclass asks. A subclass with a null comparator must return false,
		// since Collections.sort would then need Comparable rows.
		if (this.addPositions(positions)) {
			Collections.sort(this.results,this.comparator);
		}
	}
	/**
	 * Merge result rows into sorter
	 * @param rows list of result rows to merge
	 */
	public void mergeResults(List<ResultRow> rows) {
		if (this.mergeRows(rows)) {
			Collections.sort(this.results,this.comparator);
		}
	}
	/**
	 * Merge result rows. Does not sort results.
	 * @param rows list of result rows to merge
	 * @return true if sorting needed
	 */
	protected abstract boolean mergeRows(List<ResultRow> rows);
	/**
	 * Add positions given in parameter. Does not sort results.
	 * @param positions Positions to merge
	 * @return true if sorting needed
	 */
	protected abstract boolean addPositions(List<SearchMatchPosition> positions);

	/**
	 * Returns the live list, not a copy. Iterating it needs a synchronized block on the list, as
	 * Collections.synchronizedList requires.
	 */
	public List<ResultRow> getResult() {
		return this.results;
	}

}
