/*
 * A worker that binds a SearchServiceClient, asks it to update the index, pruning when prune is
 * set, then sets a delay of one hour, 3600 times 1000 ms. The client is released in finally, even
 * when a call throws.
 */
package net.alromex.android.search.service;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * Worker which updates the search index.
 */
public class Updater extends Worker {

    protected boolean prune = false;

    public Updater(Context context, WorkerParameters params) {
        super(context, params);
    }
    
    @Override
    public Result doWork() {
        SearchServiceClient client = new SearchServiceClient(getApplicationContext());
        try {
            client.bind();
            client.updateIndex(prune);
            client.setDelay(3600L * 1000L);
            return Result.success();
        } finally {
            client.release();
        }
    }
}
