/*
 * Keeps one process-wide access state. checkFromStore asks LicenseServer for the licence and
 * BillingStore for the purchase set, and every hasAccess variant comes down to whether that set
 * contains the "full" product. Feature checks also need the server's FeatureStatus given to
 * setFeatures, and callers without access are sent to the purchase activity by class name. The
 * signed-in user comes from a lazily built UserSession; identityChanged drops it and flags a sync,
 * and a completed background sync clears the flag. Until checkFromStore or refresh runs, the
 * purchase set is empty, so hasAccess is false.
 */
package access;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.alromex.android.SyncTask;
import net.alromex.android.net.NoAuthApi;
import net.alromex.android.util.BackgroundTask;
import net.alromex.android.util.TaskRunner;

import net.alromex.protocols.json.basic.FeatureSettings;
import net.alromex.protocols.json.basic.FeatureStatus;
import net.alromex.protocols.json.session.LoginResponse;

import billing.PurchaseManager;

import store.BillingStore;
import store.LicenseServer;

/**
 * Access to the paid parts of the app: the store's licence check and purchases, the signed-in
 * user and the notices for the user. The app is full only while the store reports a purchase.
 */
public class AccessChecker {

    /**
     * Outcome of refresh or sync; sync reports false when its background work threw.
     */
    public interface ResultCallback {
        void onResult(boolean success);
    }

    /**
     * Messages for the user, shown by the next screen that resumes.
     */
    public static class Notices {
        /**
         * Guarded by the Notices monitor, as add and showPending may be called from different
         * threads.
         */
        private final List<String> pending = new ArrayList<>();

        synchronized void add(String text) {
            pending.add(text);
        }

        /**
         * Shows each text as a long toast in insertion order, then empties the list so each text
         * is shown once; with nothing pending it does nothing.
         */
        public synchronized void showPending(Activity activity) {
            for (String text : pending)
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
            pending.clear();
        }
    }

    /**
     * Product id whose presence in the store's purchase set grants access.
     */
    static final String PRODUCT_FULL = "full";
    /**
     * Class name of the purchase screen; showPurchases starts it through setClassName, so no class
     * reference is needed.
     */
    static final String PURCHASE_ACTIVITY = "net.alromex.android.billing3.PurchaseAct";

    /**
     * Created once by getInstance and kept for the life of the process.
     */
    private static AccessChecker instance;

    /**
     * The application context, so the singleton never holds a screen.
     */
    private final Context context;
    private final Notices notices = new Notices();
    private UserSession session;
    private Boolean licenseStatus;       // null until the store was asked
    /**
     * Empty rather than null before the first check, so hasAccess returns false instead of
     * throwing.
     */
    private Set<String> purchases = java.util.Collections.emptySet();
    private FeatureStatus features;      // as the server last sent them
    /**
     * Set by identityChanged and cleared when a sync task completes without error; it is read and
     * written under this object's lock.
     */
    private boolean syncDue;
    private PurchaseManager purchaseManager;

    private AccessChecker(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so two threads cannot each build an instance; any context passed after the
     * first call is ignored.
     */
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
        // Both store calls run on the caller's thread; once licenseStatus is no longer null,
        // isRefreshNeeded returns false.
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
        // Only the purchase set counts; licenseStatus plays no part here.
        return purchases.contains(PRODUCT_FULL);
    }

    public boolean hasAccess(Context context) {
        return hasAccess();
    }

    /**
     * @return true if the app is paid for and the server enables the feature.
     */
    public boolean hasAccess(String feature) {
        // Both conditions must hold: for example, a feature the server enables still gives false
        // while "full" is not purchased.
        return hasAccess() && isEnabled(feature);
    }

    public boolean isAllowed() {
        return hasAccess();
    }

    /**
     * @return true if the app is paid for; otherwise the purchase screen opens.
     */
    public boolean checkAccess(Activity activity) {
        if (hasAccess())
            return true;
        // Opens the purchase screen from the given activity, so no new-task flag is added.
        showPurchases(activity);
        return false;
    }

    public void showGetMore(Activity activity) {
        showPurchases(activity);
    }

    /**
     * @return true if the server enables the feature.
     */
    public synchronized boolean isEnabled(String feature) {
        // A missing FeatureStatus and an unknown feature both count as disabled.
        FeatureSettings settings = features != null ? features.getFeature(feature) : null;
        return settings != null && settings.isEnabled();
    }

    public synchronized void setFeatures(FeatureStatus features) {
        this.features = features;
    }

    /**
     * @return the store account's access token; null, as no store account is signed in here.
     */
    public String getAccessToken() {
        return null;
    }

    /**
     * Log this device in to the server session (no store account: the device login).
     * @param clientId device id
     * @param authHash the device's login hash for this session
     */
    public LoginResponse login(NoAuthApi api, String sessionId, String clientId, String authHash) throws IOException {
        // Runs the request synchronously on the caller's thread, with null as the last argument,
        // and returns the response body as is.
        return api.loginWithHsid(sessionId, clientId, authHash, null).execute().body();
    }

    /**
     * @return true while the store was not asked for the licence and purchases.
     */
    public boolean isRefreshNeeded() {
        return licenseStatus == null;
    }

    /**
     * Ask the store again; the callback gets true when done.
     */
    public void refresh(ResultCallback callback) {
        // The callback only ever gets true; if a store call throws, the callback is never reached.
        checkFromStore();
        callback.onResult(true);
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
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, for
        // example when called with the application context.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public synchronized PurchaseManager getPurchaseManager() {
        // Built on first use under this object's lock, so every caller shares one PurchaseManager.
        if (purchaseManager == null)
            purchaseManager = new PurchaseManager(context);
        return purchaseManager;
    }

    public Notices getNotices() {
        return notices;
    }

    public synchronized UserSession getSession() {
        // Reads the stored identity once; later calls return the same object until identityChanged
        // drops it.
        if (session == null)
            session = new UserSession(context);
        return session;
    }

    /**
     * The stored identity changed: read it again on next use.
     */
    public synchronized void identityChanged() {
        // Dropping the session makes the next getSession read the preferences again.
        session = null;
        syncDue = true;
    }

    /**
     * @return true when the identity changed since the last sync.
     */
    public synchronized boolean isSyncDue() {
        return syncDue;
    }

    /**
     * Fetch the server's level updates in the background; the callback, if given, gets the outcome.
     */
    public void sync(final ResultCallback callback) {
        // The work runs off the caller's thread; the callback gets the result through
        // onPostExecute or onError.
        TaskRunner.execute(new BackgroundTask<Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void param) throws Exception {
                SyncTask.fetchLevelUpdates();
                // Uses the outer object's lock, the same one that identityChanged and isSyncDue
                // use for syncDue.
                synchronized (AccessChecker.this) {
                    // Cleared only after the fetch has returned, so a failed fetch leaves the sync
                    // due.
                    syncDue = false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (callback != null)
                    callback.onResult(result);
            }

            @Override
            protected void onError(Exception e) {
                // Any exception from the fetch gives the callback false, and syncDue stays set.
                super.onError(e);
                if (callback != null)
                    callback.onResult(false);
            }
        });
    }

    public boolean needsSync() {
        // A sync counts as needed whenever an account is signed in, whatever syncDue says.
        return isSignedIn();
    }

    public boolean isSignedIn() {
        // Signed in means the stored account id is above zero.
        return getSession().isLoggedIn();
    }

    /**
     * @return the authority of the app's content provider.
     */
    public String getAuthority() {
        // For example, a package named a.b gives the authority a.b.provider.
        return context.getPackageName() + ".provider";
    }
}
