/*
 * Tracks which products the store reports as owned and runs the refresh and purchase flows for
 * screens. queryStore replaces the status map with the store's purchase set, while loadOwned
 * updates only the listed products. reloadAll and purchase also make AccessChecker ask the store
 * again, so access checks agree with this status. BillingListeners are held weakly and told of
 * changes by startRefresh; the single PurchaseListener is told by purchase.
 */
package billing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import access.AccessChecker;

import net.alromex.android.billing3.ProductPurchaseData;
import net.alromex.hactarLite.R;
import net.alromex.protocols.payment.ProductDurations;
import net.alromex.protocols.payment.ProductRef;

import store.BillingStore;

/**
 * The app's side of the store's billing: which products are owned, the store's offers for a
 * product, and the purchase flow. The store is the stand-in of stubs/store, which owns nothing
 * and completes no purchase.
 */
public class PurchaseManager {

    /**
     * The application context, taken in the constructor so no activity is retained.
     */
    private final Context context;
    /** Screens told about status changes; weak, so a closed screen is not kept. */
    private final Set<BillingListener> listeners =
            Collections.newSetFromMap(new WeakHashMap<BillingListener, Boolean>());
    /**
     * Holds a single listener strongly; setListener replaces any previous one.
     */
    private PurchaseListener listener;
    /** Owned products (value true), null until the store was asked. */
    private Map<String, Boolean> status;

    public PurchaseManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isAvailable() {
        return BillingStore.isAvailable();
    }

    /**
     * @return true when the store is connected and can take orders.
     */
    public boolean isReady() {
        return BillingStore.isAvailable();
    }

    public boolean isUpgradesEnabled() {
        return true;
    }

    public synchronized Map<String, Boolean> getStatus() {
        return status;
    }

    /**
     * @return the owned subscriptions, which the store's subscription page can change.
     */
    public synchronized List<String> getAvailableProducts() {
        // An empty list when the store was never asked.
        List<String> res = new ArrayList<>();
        if (status != null)
            for (String prod : status.keySet())
                if (getProductType(prod) == ProductType.SUBS)
                    res.add(prod);
        return res;
    }

    public ProductType getProductType(String prod) {
        // Ids for which ProductDurations.isOther is true count as subscriptions; all others are
        // one-time purchases.
        return ProductDurations.isOther(prod) ? ProductType.SUBS : ProductType.INAPP;
    }

    /**
     * The store's offers for a product: one, as the stand-in store has no prices or trials.
     */
    public List<ProductPurchaseData.VariantInfo> getVariants(String prod) {
        ProductType type = getProductType(prod);
        List<ProductPurchaseData.VariantInfo> res = new ArrayList<>();
        // The ref carries the product id, null as its second value and the type's name, for
        // example "SUBS"; period and price are empty, and prepaid is false.
        res.add(ProductPurchaseData.VariantInfo.builder()
                .ref(new ProductRef(prod, null, type.name()))
                .period("")
                .price("")
                .prepaid(false)
                .build());
        return res;
    }

    public synchronized void addListener(BillingListener listener) {
        listeners.add(listener);
    }

    public synchronized void setListener(PurchaseListener listener) {
        this.listener = listener;
    }

    /**
     * Ask the store for the owned products; the listeners are told when done.
     */
    public void startRefresh(BillingListener listener) {
        // The listener is registered first, so it is among those told below; the whole refresh
        // runs on the caller's thread.
        addListener(listener);
        queryStore();
        notifyStatusChanged();
    }

    /**
     * Load the ownership of the given products; the listener is told when done.
     */
    public void loadOwned(List<String> products, PurchaseListener listener) {
        // The store is queried outside the lock; only the map update is synchronized.
        Set<String> owned = BillingStore.queryPurchases();
        synchronized (this) {
            if (status == null)
                status = new HashMap<>();
            // Only the listed products change. For example, with products [a, b], owned {a, c} and
            // status {b}, status becomes {a}: a is added, b is removed and c is left out.
            for (String prod : products) {
                if (owned.contains(prod))
                    status.put(prod, true);
                else
                    status.remove(prod);
            }
        }
        // The listener passed in is told, not the one set by setListener.
        if (listener != null)
            listener.onBillingReloaded();
    }

    /**
     * Load all purchases from the store again, also for the access checks.
     */
    public void reloadAll(PurchaseListener listener) {
        queryStore();
        // Keeps AccessChecker's purchase set in step with this status.
        AccessChecker.getInstance(context).checkFromStore();
        if (listener != null)
            listener.onBillingReloaded();
    }

    /**
     * Start the store's purchase flow for one offer, replacing oldSku when it is not null.
     */
    public void purchase(Activity activity, ProductRef ref, String oldSku) {
        Log.i("AlroMex", "purchase " + ref + " replacing " + oldSku);
        // Both are asked again before the check below, so status is non-null and current there.
        queryStore();
        AccessChecker.getInstance(context).checkFromStore();
        boolean owned;
        synchronized (this) {
            // The offer counts as bought only if the store now lists its product id; oldSku plays
            // no part in this check.
            owned = status.containsKey(ref.getProductId());
        }
        // The toast is shown whenever the store does not list the product after the flow.
        if (!owned)
            Toast.makeText(activity, R.string.purchase_not_purchased, Toast.LENGTH_LONG).show();
        // Copied to a local so a concurrent setListener cannot swap the field between the null
        // check and the call.
        PurchaseListener current = listener;
        if (current != null)
            current.onBillingReloaded();
    }

    /**
     * Open the store's page for changing or cancelling subscriptions.
     */
    public void openSubscriptions(Activity activity) {
        // Opens the store's subscription page for this package in any app that handles the view
        // intent.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://play.google.com/store/account/subscriptions?package=" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app can handle the intent, the failure is only logged.
            Log.w("AlroMex", "no store", e);
        }
    }

    private void queryStore() {
        // Built outside the lock and then swapped in whole, so readers never see a half-filled
        // map; all earlier entries, including those from loadOwned, are replaced.
        Map<String, Boolean> map = new HashMap<>();
        for (String prod : BillingStore.queryPurchases())
            map.put(prod, true);
        synchronized (this) {
            status = map;
        }
    }

    private void notifyStatusChanged() {
        List<BillingListener> current;
        synchronized (this) {
            // A snapshot taken under the lock keeps the listeners strongly reachable while they
            // are called; the callbacks run outside the lock.
            current = new ArrayList<>(listeners);
        }
        for (BillingListener l : current)
            l.onBillingStatusChanged();
    }
}
