package net.alromex.android.search.service;

import android.content.Context;

import androidx.work.WorkerParameters;

/**
 * Updater that runs the index update with pruning enabled.
 */
public class Pruner extends Updater {

    public Pruner(Context context, WorkerParameters params) {
        super(context, params);
        // Set after the super call; the base constructor leaves prune false.
        this.prune = true;
    }

}
