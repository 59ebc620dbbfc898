package net.alromex.android.util;

import android.os.Bundle;
import android.os.Parcelable;

/**
 * Wraps a Parcelable of the app in a Bundle, so that it can be kept in saved state and read
 * back with the app's class loader.
 */
public class BundleUtil2 {

    public static Bundle toBundle(Parcelable value) {
        if (value == null)
            return null;
        Bundle bundle = new Bundle();
        bundle.putParcelable("value", value);
        return bundle;
    }

    public static Parcelable fromBundle(Bundle bundle) {
        if (bundle == null)
            return null;
        bundle.setClassLoader(BundleUtil2.class.getClassLoader());
        return bundle.getParcelable("value");
    }
}
