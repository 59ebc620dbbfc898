package net.alromex.sgf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Magazyn dzieci (lokacji) z zapamiętywaniem ich indeksów.
 */
public class ChildStore implements Serializable {
	/**
	 * Each Location caches its own index. validCount is the length of the prefix whose cached
	 * indices are known to be correct.
	 */
	private ArrayList<Location> locations = new ArrayList<Location>();
	/**
	 * Liczba indeksów, które są poprawne (reindexAll zrobione).
	 */
	private int validCount = 0;

	/** 
	 * Pusty magazyn.
	 */
	ChildStore() {
		locations = new ArrayList<Location>(8);
	}

	/** 
	 * Oznaczać, od którego momentu mamy problemy
	 * @param start
	 */
	private void markDirtyFrom(int start) {
		// Only lowers validCount, because an insert or remove shifts every later element.
		if (start >= validCount) {
			return;
		}
		validCount = start;
	}

	/**
	 * Zrobić, żeby wszystkie pozycje stały się prawdziwe.
	 */
	private void reindexAll() {
		// Refreshes only the suffix from validCount, since the prefix is already correct.
		for (int i = validCount; i < locations.size(); i++) {
			locations.get(i).setCachedIndex(i);
		}
		validCount = locations.size();
	}

	/**
	 * Podaje indeks lokacji
	 * 
	 * @param l
	 */
	int indexOf(Location l) {
		int locIndex = l.getCachedIndex();
		// The fast path needs the cached index inside the valid prefix and the same object (==)
		// stored there.
		if (locIndex<validCount && locIndex >= 0 && locations.size() > locIndex && locations.get(locIndex) == l) {
			return locIndex;
		}
		reindexAll();
		locIndex = l.getCachedIndex();
		// A location not in this store, such as one already removed, keeps a stale index and fails
		// here.
		if (locIndex < 0 || locations.size() <= locIndex
				|| locations.get(locIndex) != l) {
			throw (new ArrayIndexOutOfBoundsException("Found in pos "
					+ locIndex + " (" + locations.size() + ")"));
		}
		return locIndex;
	}

	void insertAt(int atPos, Location l) {
		// A position below 0, or at or past the end, appends.
		if ((atPos < 0) || (atPos >= locations.size())) {
			locations.add(l);
			markDirtyFrom(locations.size()-1);
		} else {
			locations.add(atPos, l);
			markDirtyFrom(atPos);
		}
	}

	void removeAt(int atPos) {
		// A location that still has children cannot be removed.
		if (locations.get(atPos).getChildCount() > 0) {
			throw (new ArrayIndexOutOfBoundsException());
		}
		markDirtyFrom(atPos);
		locations.remove(atPos);
	}

	void replaceAll(Location[] newLocs) {
		// Indices are not rebuilt here. indexOf rebuilds them lazily.
		markDirtyFrom(0);
		if (locations.size() > 0) {
			locations.clear();
		}
		locations.addAll(Arrays.asList(newLocs));
	}

	/**
	 * Magazyn wypełniony podanymi lokacjami (kopia płytka).
	 * 
	 * @param newLoc
	 */
	ChildStore(Location[] newLoc) {
		locations = new ArrayList<Location>(newLoc.length + 1);
		replaceAll(newLoc);
	}

	Location getAt(int atPos) {
		return (locations.get(atPos));
	}

	int count() {
		return (locations.size());
	}
}
