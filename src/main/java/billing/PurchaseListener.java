/*
 * Callback run after PurchaseManager reloads ownership from the store.
 */
package billing;

/**
 * Told when the owned products were loaded again from the store.
 */
public interface PurchaseListener {
    void onBillingReloaded();
}
