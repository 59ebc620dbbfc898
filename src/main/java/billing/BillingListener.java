/*
 * Callback for any change in the billing state that PurchaseManager reports.
 */
package billing;

/**
 * Told when the store's billing status changed (connected, purchases refreshed or bought).
 */
public interface BillingListener {
    void onBillingStatusChanged();
}
