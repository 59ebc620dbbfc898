package store;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the app store's billing service, which cannot be had here. It answers unpaid:
 * nothing is owned and a purchase flow never completes. Only a test's own call to
 * {@link #setPurchased} records a product as owned.
 */
public final class BillingStore {

    private static final Set<String> owned = new HashSet<>();

    private BillingStore() {
    }

    /**
     * @return the products the store reports as owned.
     */
    public static synchronized Set<String> queryPurchases() {
        return new HashSet<>(owned);
    }

    /**
     * @return true: the store answers (with nothing owned).
     */
    public static boolean isAvailable() {
        return true;
    }

    /**
     * For tests only: record (or remove) a product as owned.
     */
    public static synchronized void setPurchased(String product, boolean purchased) {
        if (purchased)
            owned.add(product);
        else
            owned.remove(product);
    }
}
