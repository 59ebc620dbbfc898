/*
 * Bridges search-service status callbacks to LiveData for the lifetime of the view model. The
 * constructor binds a service client and registers as its listener. onCleared unregisters and then
 * releases the client, in the reverse order.
 */
package net.alromex.android.search;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import net.alromex.android.search.service.SearchServiceClient;

/**
 * The local index's status (game count, update pending, update running), as the search service
 * reports it, for the start screen and the statistics dialog.
 */
public class IndexStatusViewModel extends AndroidViewModel implements IndexStatusListener {

    private final MutableLiveData<SearchIndexStatus> status = new MutableLiveData<>();

    private final SearchServiceClient client;

    public IndexStatusViewModel(@NonNull Application application) {
        super(application);
        client = new SearchServiceClient(application);
        client.bind();
        client.addIndexStatusListener(this);
    }

    public LiveData<SearchIndexStatus> getStatus() {
        return status;
    }

    @Override
    public void onStatusChanged(SearchIndexStatus status) {
        // postValue may be called from any thread; when several statuses arrive before the main
        // thread runs, observers see only the last one.
        this.status.postValue(status);
    }

    @Override
    protected void onCleared() {
        client.removeIndexStatusListener(this);
        client.release();
    }
}
