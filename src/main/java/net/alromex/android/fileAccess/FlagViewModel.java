/*
 * Lifecycle-scoped boolean flag that screens can observe; set raises it and reset lowers it again.
 */
package net.alromex.android.fileAccess;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class FlagViewModel extends AndroidViewModel {
    private MutableLiveData<Boolean> flag = new MutableLiveData<>();

    public FlagViewModel(Application application) {
        super(application);
        // Set here so observers never see a null value before the first set or reset.
        flag.setValue(false);
    }

    public void reset() {
        flag.setValue(false);
    }

    public void set() {
        flag.setValue(true);
    }

    public LiveData<Boolean> getFlag() {
        return flag;
    }
}
