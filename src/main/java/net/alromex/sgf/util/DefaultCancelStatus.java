/*
 * Stores phase, progress and the cancelled flag in fields, and notifies listeners only when a
 * setter actually changes a value. When registered as a listener of another status, onProgress
 * copies that status's values and rebroadcasts them, and cancelled cancels this status too.
 */
package net.alromex.sgf.util;

import java.util.Objects;

public class DefaultCancelStatus extends CancelStatus {
    protected volatile String phase;
    private volatile boolean cancelled = false;
    /**
     * Defaults to 1000 steps until a setter or onProgress replaces it.
     */
    protected int progressMax = 1000;
    protected volatile int progress = 0;

    public void cancel() {
        // Only the first call flips the flag and notifies, so repeated or chained cancels notify
        // just once.
        if (!cancelled) {
            cancelled = true;
            notifyCancelled();
        }
    }

    /**
     * The status argument is not read; a call repeating all three current values does nothing.
     */
    public void onProgress(CancelStatus status, String p, int progress, int progressMax) {
        if (this.progress != progress || this.progressMax != progressMax || !Objects.equals(phase, p)) {
            // update properties before notifyProgress
            phase = p;
            this.progress = progress;
            this.progressMax = progressMax;
            notifyProgress();
        }
    }

    public void setPhase(String p) {
        if (!Objects.equals(phase, p)) {
            phase = p;
            notifyProgress();
        }
    }

    public void setProgress(int progress) {
        if (progress != this.progress) {
            this.progress = progress;
            notifyProgress();
        }
    }

    public void setProgressMax(int progressMax) {
        if (this.progressMax != progressMax) {
            this.progressMax = progressMax;
            notifyProgress();
        }
    }

    /**
     * Sets both numbers with a single notification instead of two.
     */
    public void setProgress(int progress, int progressMax) {
        if (this.progress != progress || this.progressMax != progressMax) {
            this.progress = progress;
            this.progressMax = progressMax;
            notifyProgress();
        }
    }

    @Override
    public void cancelled() {
        cancel();
    }

    @Override
    public String getPhase() {
        return phase;
    }

    @Override
    public int getProgress() {
        return progress;
    }

    @Override
    public int getProgressMax() {
        return progressMax;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

}
