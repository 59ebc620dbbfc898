/*
 * Base for a cancellable task's status: subclasses store phase, progress and the cancelled flag,
 * then call notifyProgress or notifyCancelled to reach registered listeners. Because it is itself
 * a ProgressListener and CancelListener, one status can listen to another so that progress and
 * cancellation pass along a chain. Work code polls checkCancel to stop.
 */
package net.alromex.sgf.util;

import com.google.common.collect.MapMaker;

import java.util.Collections;
import java.util.Set;

public abstract class CancelStatus implements ProgressListener, CancelListener {

    /**
     * Both sets hold listeners through Guava MapMaker weak keys, so a listener referenced nowhere
     * else can be collected and then stops being called; weak keys also compare by identity.
     */
    private Set<ProgressListener> progressListeners = Collections.newSetFromMap(new MapMaker()
            .weakKeys().makeMap());
    private Set<CancelListener> cancelListeners = Collections.newSetFromMap(new MapMaker().weakKeys()
            .makeMap());

    protected void notifyCancelled() {
        if (isCancelled()) {
            for (CancelListener l : getCancelListeners()) {
                l.cancelled();
            }
        }
    }

    public void addCancelListener(CancelListener l) {
        cancelListeners.add(l);
        // A listener added after cancellation is told at once, so it cannot miss the event.
        if (l != null && isCancelled()) {
            l.cancelled();
        }
    }

    public void addProgressListener(ProgressListener l) {
        progressListeners.add(l);
        // The new listener receives the current state immediately.
        l.onProgress(this, getPhase(), getProgress(), getProgressMax());
    }

    protected void notifyProgress() {
        // Values are read once, so every listener sees the same snapshot even if a setter runs
        // during the loop.
        String phase = getPhase();
        int progress = getProgress();
        int progressMax = getProgressMax();
        for (ProgressListener l : getProgressListeners()) {
            l.onProgress(this, phase, progress, progressMax);
        }
    }

    public void checkCancel() {
        if (isCancelled()) {
            // ThreadDeath is an Error, so it passes through ordinary catch (Exception) blocks on
            // its way up the stack.
            throw new ThreadDeath();
        }
    }

    protected Set<CancelListener> getCancelListeners() {
        return cancelListeners;
    }

    public abstract void cancel();

    protected Set<ProgressListener> getProgressListeners() {
        return progressListeners;
    }

    public abstract String getPhase();

    public abstract int getProgress();

    public abstract int getProgressMax();

    public abstract boolean isCancelled();

    public void removeCancelListener(CancelListener l) {
        cancelListeners.remove(l);
    }

    public void removeProgressListener(ProgressListener l) {
        progressListeners.remove(l);
    }

    public abstract void setPhase(String p);

    public abstract void setProgress(int progress);

    public abstract void setProgressMax(int progressMax);
}
