/*
 * Holds the autoplay session state: a Marker LiveData whose non-null value means a session is
 * active, and the delay in milliseconds. The delay is seeded lazily from AlroMex on first access.
 */
package net.alromex.android.board;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import net.alromex.android.AlroMex;

public class AutoplayViewModel extends ViewModel {

    /**
     * A timestamped token. The boolean constructor stamps the current time; the long constructor
     * takes a given time and sets flag to false.
     */
    public static class Marker {

        final boolean flag;
        final long timestamp;
        /** Read by the editor's speed change; no marker is paused yet. */
        boolean paused;

        Marker(boolean add) {
            flag = add;
            timestamp = System.currentTimeMillis();
        }

        Marker(long timestamp) {
            flag = false;
            this.timestamp = timestamp;
        }
    }

    private MutableLiveData<Marker> autoplayState;
    private MutableLiveData<Integer> autoplayTime;

    /**
     * Uses the field directly, so getMarkerState must already have created it. LiveData.setValue
     * also has to run on the main thread.
     */
    public Marker addMarker() {
        Marker result = new Marker(true);
        autoplayState.setValue(result);
        return result;
    }

    public MutableLiveData<Integer> getAutoplayTime() {
        if (autoplayTime == null) {
            autoplayTime = new MutableLiveData<>();
            autoplayTime.setValue(AlroMex.getAutoplayDelay());
        }
        return autoplayTime;
    }

    public MutableLiveData<Marker> getMarkerState() {
        if (autoplayState == null) {
            autoplayState = new MutableLiveData<>();
        }
        return autoplayState;
    }

    public void clearMarker() {
        getMarkerState().setValue(null);
    }
}
