package net.alromex.android.search.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.alromex.android.AlroMex;
import net.alromex.android.search.IndexStatusListener;
import net.alromex.android.search.SearchNode;
import net.alromex.android.util.FileUtil.AndroidFile;
import net.alromex.sgf.search.postproc.SearchListener;

/**
 * Class allowing interaction with the SearchService.
 */
public class SearchServiceClient {

	
	/**
	 * Searching Service used by this app.
	 */
	private volatile SearchService service;
	
	/**
	 * Set to true only while a binding is in progress but
	 * not yet completed. Note, it is possible for this flag
	 * to be false yet service==null if the binding failed.
	 */
	private volatile boolean bound = false;
	
	/**
	 * Number of completed bindings not yet released.
	 * Incremented on connection, decremented by release()
	 * and set to 0 when the service disconnects.
	 */
	private volatile int refCount = 0;
	
	/**
	 * Connection to the service; also used as the lock
	 * for the binding state.
	 */
	private final ServiceConnection connection =
	                                new SearchConnection();
	
	
	/**
	 * The app's context used to create the connection.
	 */
	private Context context;
	
	
	
	/**
	 * Inner class that receives the connection state
	 * of the SearchService.
	 */
	class  SearchConnection implements ServiceConnection {

		/**
		 * Receives the binder of SearchService in this process; the cast holds only for that
		 * binder.
		 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
						
			// The service is assigned before the notifyAll below, so a thread woken in
			// awaitService already finds it set.
			service = ((SearchService.SearchBinder) binder).getService();
			synchronized (connection) {
				bound = false;
				// Each completed connection counts as one reference, and release() must balance
				// it.
				refCount++;
				connection.notifyAll();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			synchronized (connection) {
				// A disconnect drops all references at once without unbinding, so a later
				// release() finds refCount 0 and does nothing.
				service = null;
				refCount = 0;
			}
		}
	}
	
	
	
	
	/**
	 * Constructs the client to use this given context.
	 * No connection is made until {@link #bind()} is called.
	 */
	public SearchServiceClient(Context context) {
		this.context = context;
	}
	
	
	/**
	 * If no connection exists but a binding is in progress,
	 * waits once to be notified of its outcome.
	 * <p>
	 * Returns false if neither connected nor binding, or if
	 * interrupted while waiting.
	 * 
	 * @return  whether the caller may go on using the service
	 */
	private boolean awaitService() {
		
	    try {
	    	synchronized (connection) {
    		    // When already connected, this returns true at once without waiting.
    		    if (refCount == 0) {
    		    	if (!bound) {
    		    		return false;
    		    	}
    		    	// Woken by onServiceConnected, by a failed bind(), or by the last release.
    		    	// After waking, true is returned only if a connection now exists.
    		    	connection.wait();
    		    	return refCount > 0;
    		    }
	    	}
	    } catch (InterruptedException ex) {
	    	// ignore and return it can't be done
	    	return false;
	    }
	    return true;
    }
	
	
	/**
	 * Lowers the reference count by 1 (leaving it at 0 if
	 * it already was) and unbinds the connection if the
	 * reference count went to 0 and then notifying all
	 * waiting threads.  Ignored if already unbound.
	 */
	private void releaseReference() {
    	synchronized (connection) {
    		// do nothing if service isn't bound
            if (refCount > 0)  {
            	// lower the reference count by 1
            	// do nothing more if references remain
            	if (--refCount == 0) {
            		// Unbinding happens only when the last reference goes, so several holders
            		// share one binding.
            		context.unbindService(connection);
            		connection.notifyAll();
            	}
            }
    	}
    }
	
	
	/**
	 * Returns whether the service is currently connected.
	 * 
	 * @return  whether the service was bound
	 */
	private boolean isBound() {
		synchronized (connection) {
			return refCount > 0;
		}
	}
	
	
	/**
	 * Schedules periodic updates of the index files every
	 * {@code AlroMex.getSearchUpdateFreq()} hours, or cancels them if that
	 * value is not positive.
	 * 
	 * @param launched whether to replace an already scheduled update
	 */
	public static void scheduleUpdates(boolean launched) {
		
		int hours = AlroMex.getSearchUpdateFreq();
		
		// Zero or negative hours turn periodic updates off instead of scheduling them.
		if (hours <= 0) {
			cancelUpdates();
			return;
		}
		
		WorkManager wm = WorkManager.getInstance(AlroMex.getContext());
		
		Constraints constr = new Constraints.Builder()
		                   .setRequiresCharging(true)
		                   .setRequiresBatteryNotLow(true)
		                   .build();
				
		PeriodicWorkRequest.Builder builder =
		       new PeriodicWorkRequest.Builder(Updater.class,
		    		            hours, TimeUnit.HOURS)
				       .addTag("search-update")
	                    .setConstraints(constr)
	                    .setInitialDelay(30L, TimeUnit.MINUTES);
				
		PeriodicWorkRequest work = builder.build();
		
	    // The name "search-update" is shared with cancelUpdates(), so both act on the same
	    // scheduled work.
	    wm.enqueueUniquePeriodicWork("search-update",
		    		 launched ? ExistingPeriodicWorkPolicy.REPLACE : ExistingPeriodicWorkPolicy.KEEP,
		    		 work);		
	    return;
	}
	
	
	/**
	 * Stops the periodic updates scheduled by
	 * {@link #scheduleUpdates(boolean)}.
	 */
	public static void cancelUpdates() {
		// This must use the same name as scheduleUpdates() or nothing is cancelled.
		WorkManager
		  .getInstance(AlroMex.getContext())
		  .cancelUniqueWork("search-update");
	}
	
	
	/**
	 * Waits for the service, then for its running index update to end, at most the given time.
	 * 
	 * @param value longest wait in milliseconds
	 */
	public void setDelay(long value) {
		// Unlike the listener methods, this blocks the calling thread while a binding is in
		// progress.
		if (!awaitService()) {
			return;
		}
		service.waitForUpdate(value);
	}
	
	
	/**
	 * Waits for the service on a new thread and adds the
	 * given listener to it.
	 * 
	 * @param listener listener to add
	 */
	public void addIndexStatusListener(IndexStatusListener listener) {
		// Runs on its own thread because awaitService can block until binding ends. The caller
		// returns before the listener is added, and a removal started right after may run first.
		new Thread() {
			@Override
			public void run() {
				if (!awaitService()) {
					return;
				}
				service.addListener(listener);
			}
		}.start();
	}
	
	
	/**
	 * Waits for the service on a new thread and removes the
	 * given listener from it.
	 * 
	 * @param listener listener to remove
	 */
	public void removeIndexStatusListener(IndexStatusListener listener) {
		new Thread() {
			@Override
			public void run() {
				if (!awaitService()) {
					return;
				}
				service.removeListener(listener);
			}
		}.start();
	}
	
	
	/**
	 * Asks the service to update the search index: a rebuild, or with prune only a cleanup pass.
	 * 
	 * @param prune whether to prune the index instead of rebuilding it
	 */
	public void updateIndex(boolean prune) {
		if (!awaitService()) {
			return;
		}
		service.update(prune == false, prune);
	}
	
	
	/**
	 * Makes a request to the service to start a search
	 * on the given search node and to have the search
	 * results sent back to the given search listener.
	 * 
	 * @param search the search to perform
	 * @param listener the object to send results to
	 */
	public void search(SearchNode search,
	                    SearchListener listener)
   {
		
		new Thread() {
			public void run() {
				if(!awaitService()) {
					return;
				}
				// The handle from startSearch goes straight to readResults on the same thread.
				String handle = service.startSearch(search);
				service.readResults(handle, listener);
			}
		}.start();
	}
	
	
	/**
	 * Waits for the service on a new thread, cancels its
	 * searches and then releases this client's reference
	 * if asked to.
	 * 
	 * @param thenRelease whether to release the reference afterwards
	 */
	public void finish(boolean thenRelease) {
		new Thread() {
			@Override
			public void run() {
				if (!awaitService()) {
					return;
				}
				// When the service cannot be reached, the release below is skipped as well and the
				// reference stays held.
				service.cancelAll();
				if (thenRelease) {
					release();
				}
			}
		}.start();
	}
	
	
	/**
	 * Removes the searches of this client from the service,
	 * if it is connected.
	 */
	public synchronized void cancelAll() {
		// Does not wait for a binding in progress. Searches are removed only when already
		// connected.
		if (!isBound()) {
			return;
		}
		service.removeLocalSearches();
	}
	
	
	/**
	 * Cancels the given search if it is still running, when connected.
	 * 
	 * @param search search to cancel
	 */
	public void cancelSearch(SearchNode search) {
		if (!isBound()) {
			return;
		}
		service.cancel(search);
	}
	
	
	/**
	 * Starts binding to the search service.  If the binding
	 * cannot be started, waiting threads are woken and a
	 * warning is logged.
	 */
	public void bind() {
		
		// Set before bindService, so a thread entering awaitService meanwhile waits instead of
		// returning false.
		bound = true;
		if (!context.bindService(new Intent(context,
				                 SearchService.class),
		    		   connection,
		    		   Context.BIND_AUTO_CREATE
		    		     | Context.BIND_IMPORTANT))
		{
			// Wakes waiters in awaitService so they stop waiting for a connection that will not
			// come.
			synchronized (connection) {
			    bound = false;
			    connection.notifyAll();
			}
			Log.w("AlroMex", "Search connection failed.");
		}
	}
	
	
	/**
	 * Asks the service to rebuild its index.
	 */
	public void rebuildIndex() {
		Intent intent = new Intent(context, SearchService.class);
		intent.setAction("net.alromex.android.search.REBUILD_INDEX");
		// Goes through startService rather than the binding, so it does not need bind() to have
		// been called.
		context.startService(intent);
	}
	
	
	/**
	 * Returns the service's information on the given search.
	 * 
	 * @param search search to look up
	 * @return information from the service, or null if not connected
	 */
	public Map<String, Object> getResults(SearchNode search) {
		// Like hasSearch and finish, this lookup never waits for a pending binding.
		if (!isBound()) {
			return null;
		}
		return service.getStatus(search);
	}
	
	
	/**
	 * Passes the given handle to the service and returns
	 * what it reports for it.
	 * 
	 * @param handle handle to look up
	 * @return information from the service, or null if not connected
	 */
	public Map<String, Object> getHandleStatus(SearchListener.SearchHandle handle) {
		if (!isBound()) {
			return null;
		}
		return service.getStatusForHandle(handle);
	}
	
	
	/**
	 * Returns whether the service holds the given search.
	 * 
	 * @param search search to look up
	 * @return the service's answer, or false if not connected
	 */
	public boolean hasSearch(SearchNode search) {
		if (!isBound()) {
			return false;
		}
		return service.getStatus(search) != null;
	}
	
	
	/**
	 * Releases one reference to the service, unbinding
	 * when none remain.
	 */
	public void release() {
		releaseReference();
	}
	
	
	
	public static void onFileOpened(AndroidFile game) {

	}

	
	public static void onFileChanged(AndroidFile game) {

	}
	
	public static void onFileClosed(AndroidFile game) {

	}
	
}
