package access;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import store.BillingStore;
import store.LicenseServer;

/**
 * Access to the paid parts of the app: the store's licence check and purchases, the signed-in
 * user and the notices for the user. The app is full only while the store reports a purchase.
 */
public class AccessChecker {

    public interface ResultCallback {
        void onResult(boolean success);
    }

    /**
     * Messages for the user, shown by the next screen that resumes.
     */
    public static class Notices {
        private final List<String> pending = new ArrayList<>();

        synchronized void add(String text) {
            pending.add(text);
        }

        public synchronized void showPending(Activity activity) {
            for (String text : pending)
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
            pending.clear();
        }
    }

    static final String PRODUCT_FULL = "full";
    static final String PURCHASE_ACTIVITY = "net.alromex.android.billing3.PurchaseAct";

    private static AccessChecker instance;

    private final Context context;
    private final Notices notices = new Notices();
    private UserSession session;
    private Boolean licenseStatus;       // null until the store was asked
    private Set<String> purchases = java.util.Collections.emptySet();

    private AccessChecker(Context context) {
        this.context = context;
    }

    public static synchronized AccessChecker getInstance(Context context) {
        if (instance == null)
            instance = new AccessChecker(context.getApplicationContext());
        return instance;
    }

    public static AccessChecker from(Context context) {
        return getInstance(context);
    }

    /**
     * Ask the store for the licence and the purchases.
     */
    public void checkFromStore() {
        licenseStatus = LicenseServer.check(context.getPackageName());
        purchases = BillingStore.queryPurchases();
    }

    /**
     * @return the store's licence answer, or null when it was not asked yet.
     */
    public Boolean getLicenseStatus() {
        return licenseStatus;
    }

    public boolean hasAccess() {
        return purchases.contains(PRODUCT_FULL);
    }

    public boolean hasAccess(Context context) {
        return hasAccess();
    }

    public boolean canPurchase() {
        return BillingStore.isAvailable();
    }

    /**
     * Open the purchase screen.
     */
    public void startPurchase(Activity activity) {
        showPurchases(activity);
    }

    public void showPurchases(Context context) {
        Intent intent = new Intent().setClassName(context, PURCHASE_ACTIVITY);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public Notices getNotices() {
        return notices;
    }

    public synchronized UserSession getSession() {
        if (session == null)
            session = new UserSession(context);
        return session;
    }

    /**
     * The stored identity changed: read it again on next use.
     */
    public synchronized void identityChanged() {
        session = null;
    }

    public boolean isSignedIn() {
        return getSession().isLoggedIn();
    }

    /**
     * @return the authority of the app's content provider.
     */
    public String getAuthority() {
        return context.getPackageName() + ".provider";
    }
}
