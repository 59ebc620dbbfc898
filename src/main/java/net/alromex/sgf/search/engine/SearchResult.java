package net.alromex.sgf.search.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.alromex.sgf.SGFUtil;
import net.alromex.sgf.search.ResultIterator;
import net.alromex.sgf.search.SearchMatchPosition;
import net.alromex.sgf.search.SearchResultListener;
import net.alromex.sgf.util.GameData;

/**
 * Collects the match positions found by the search engine and provides
 * iterators waiting for new matches until the search is done.
 */
public class SearchResult
{	
	/**
	 * Iterator over the matches, waiting for new ones until the search is done.
	 */
	class SearchResultIterator implements ResultIterator {
		/**
		 * The index of the next match to hand out. It is only read and written under lock.
		 */
		int cursor = 0;
		
		private void transferTo(Collection<SearchMatchPosition> c) {
			lock.lock();
			try {
				// subList is a view of matches, so the copy must be done before the lock is
				// released.
				c.addAll(matches.subList(cursor,matches.size()));
				cursor = matches.size();
			} finally {
				lock.unlock();				
			}
		}
		
		@Override
		public SearchMatchPosition next()
		{
			lock.lock();
			try {
				while (true) {
					if (cursor < matches.size()) {
						return matches.get(cursor++);
					}
					if (finished)
						return null;
					// Returns null only after searchDone and after every match has been handed
					// out.
					changed.awaitUninterruptibly();
				} 
			} finally {
				lock.unlock();
			}
		}

		public int getSize() {
			lock.lock();
			try {				
				return matches.size();
			} finally {
				lock.unlock();
			}			
		}
		
		public boolean hasNext()
		{
			lock.lock();
			try {
				while (true) {
					if (cursor < matches.size()) {
						return true;
					}
					if (finished)
						return false;
					changed.awaitUninterruptibly();
				} 
			} finally {
				lock.unlock();
			}

		}
		
		/**
		 * A millis of zero or less only polls. True also means finished, which can come with no
		 * match left.
		 */
		public boolean hasNextReady(long millis) {
			lock.lock();
			try {
				if (millis>0) {
					if (finished || cursor < matches.size())
						return true;
					try {
						// A timeout or interrupt just ends the wait. The state is checked again
						// below.
						changed.await(millis, TimeUnit.MILLISECONDS);
					} catch(InterruptedException e) {
					}
				}
				return finished || cursor < matches.size();
			} finally {
				lock.unlock();
			}			
		}
		
		public boolean isTerminated() {
			lock.lock();
			try {
				return finished && cursor >= matches.size();
			} finally {
				lock.unlock();
			}
		}
		
				
		public void updateResult(SearchResultListener grid) {
			ArrayList<SearchMatchPosition> l = new ArrayList<SearchMatchPosition>();
			// Matches are moved out under lock, and the listener is called without it, so a slow
			// listener cannot block addAndNotify.
			transferTo(l);
			if (l.isEmpty())
				return;
			for (int i=0;i<l.size();i++)	
				try {
					// A failing listener call is logged, and the remaining matches are still
					// delivered.
					grid.add(l.get(i));
				} catch(RuntimeException rex) {
					SGFUtil.logInternal("Search showing",rex);					
				}  
		}
		
		public void remove()
		{
			throw(new UnsupportedOperationException("Remove not supported."));
		}

	}
		
	/**
	 * All matches, guarded by lock.
	 */
	private final ArrayList<SearchMatchPosition> matches = new ArrayList<>();
	
	/**
	 * Count of matches added so far.
	 */
	protected int matchCount;

	/**
	 * Match counts per diff.
	 */
	protected int[] diffCounts;

	/**
	 * End state flag. 
	 */	
	boolean finished;
	
	/**
	 * Lock for result updates.
	 */
	final Lock lock = new ReentrantLock();
	final Condition changed = lock.newCondition();

	/**
	 * A threshold for automatic changing of ignoreMatchLimit.
	 * When the number of found matches with diff less or equal to some diff
	 * reaches this number, ignoreMatchLimit is lowered near this diff.
	 */
	protected int progressStep;

	/**
	 * Match count above which ignoreMatchLimit is lowered to the reached diff.
	 */
	protected int strictLimit;

	/**
	 * Match count above which ignoreMatchLimit is lowered to the reached diff
	 * also for diff 0.
	 */
	protected int relaxedLimit;

	
	/**
	 * Constructs result with parameters of engine.
	 * 
	 * @param progressStep
	 * @param strictLimit
	 * @param relaxedLimit
	 */
	public SearchResult(int progressStep, int strictLimit, int relaxedLimit)
	{
		this.progressStep = progressStep;
		this.strictLimit = strictLimit;
		this.relaxedLimit = relaxedLimit;
	}

	/**
	 * Add the matches and notify waiting iterators. 
	 * 
	 */
	protected void addAndNotify(Collection<? extends SearchMatchPosition> toAdd) {
		lock.lock();
		try {
			matches.addAll(toAdd);
			changed.signalAll();
		} finally {
			lock.unlock();
		}	
	}
	
	/**
	 * Add the search result matches of a single game.
	 * 
	 * @param task	Search task providing ignoreMatchLimit and sort key.
	 * @param gref	game data of the matched game 	 
	 * @param pi	game info of the matched game, may be null
	 * @param akp	Search algorithm match positions.
	 */
	public synchronized void addGame(SearchTask task, GameData gref, PackedGameInfo pi,
			List<SearchAlgoMatchInfo> akp){
		// This is guarded by the object monitor, while matches use lock. diffCounts and matchCount
		// are only touched here.
		int lf = task.getIgnoreMatchLimit(), resultPresize;
		String sortKey = task.getSortKey(); 
		// The array grows to the current limit but never shrinks. Matches with a diff at or beyond
		// its length are dropped.
		if (diffCounts==null)
			diffCounts = new int[lf];
		else if (diffCounts.length<lf) {
			diffCounts = Arrays.copyOf(diffCounts, lf);
		}
		int resultCount = akp.size();
		// only matches with diff inside diffCounts are taken
		List<SearchMatchPosition> resultCopy = new ArrayList<>(resultCount);
		Iterator<SearchAlgoMatchInfo> ait = akp.iterator();
		while (ait.hasNext()) {
			SearchAlgoMatchInfo smi = ait.next();
			int df = smi.getDiff();
			if(diffCounts.length > df) {
				String key = null;
				if (pi!=null)
					key = pi.getKey(sortKey);
				resultCopy.add(new EngineMatchPosition(gref,smi,pi,key));
				diffCounts[df]++;
			}
		}
		addAndNotify(resultCopy);
		resultPresize = matchCount;
		// check the ignore limit when the next progress step is passed
		if(((resultPresize / progressStep) != ((resultPresize + resultCount) / progressStep)))
		{//if reached next progress-step	...
			int diff = 0, total = 0;
			while(diff < lf) {
				// Any found diff caps the limit at that diff plus 20.
				if (diffCounts[diff] > 0) // keep limit at most 20 above a found diff
				{	lf = Math.min(lf, diff + 20);
					task.lowerIgnoreMatchLimit(lf);
				}
				//if total reaches progressStep then terminate
				total += diffCounts[diff];
				// The count is cumulative from diff 0. Once it reaches progressStep, a total
				// within the limits keeps this diff (limit diff+1), otherwise the limit drops to
				// diff.
				if(total >= progressStep)
				{	if (total <= strictLimit || (diff <=0 && total <= relaxedLimit)) {
						// relaxedLimit only applies when the step is reached at diff 0.
						task.lowerIgnoreMatchLimit(diff+1);
					} else {	
						task.lowerIgnoreMatchLimit(diff);
					}   
					break;
				}
				diff++;
			}
		}
		// Increment number of found matches
		matchCount += resultCopy.size();
	}

	/*
	 * Called when no more result will be added.
	 */
	public void searchDone() {
		lock.lock();
		try {
			// Waiting iterators wake and return false or null once the remaining matches are
			// drained.
			finished = true;
			changed.signalAll();
		} finally {
			lock.unlock();
		}
	}
		
	public ResultIterator getIterator() {
		return new SearchResultIterator();
	}
}
