/*
 * Tests PurchaseManager, reached through AccessChecker, against BillingStore, whose purchased
 * flags each test sets directly. Both listeners append to one StringBuilder, so the order of
 * callbacks can be checked as a single string such as "status;reloaded;". After each test both
 * products are set unpaid and the shared access checker rereads the store, so no owned state
 * carries into the next test.
 */
package billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import access.AccessChecker;
import net.alromex.protocols.payment.ProductRef;
import store.BillingStore;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PurchaseManagerTest {

    private final StringBuilder told = new StringBuilder();
    private final BillingListener billingListener = () -> told.append("status;");
    private final PurchaseListener purchaseListener = () -> told.append("reloaded;");

    @After
    public void unpaid() {
        BillingStore.setPurchased("full", false);
        BillingStore.setPurchased("hints.prod.10", false);
        AccessChecker.getInstance(RuntimeEnvironment.getApplication()).checkFromStore();
    }

    @Test
    public void theStoreOwnsNothingAndABuyIsNotPurchased() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AccessChecker access = AccessChecker.getInstance(activity);
        PurchaseManager manager = access.getPurchaseManager();
        manager.startRefresh(billingListener);
        // startRefresh has already called the listener when it returns, since the status is
        // checked at once with no looper idling.
        assertEquals("status;", told.toString());
        assertTrue(manager.getStatus().isEmpty());

        manager.setListener(purchaseListener);
        manager.purchase(activity, new ProductRef("full", null, "SUBS"), null);
        // With nothing owned in the store, buying "full" shows the toast "Not purchased.", leaves
        // "full" out of the status map, grants no access and still reloads, which appends
        // "reloaded;".
        assertEquals("Not purchased.", ShadowToast.getTextOfLatestToast());
        assertFalse(manager.getStatus().containsKey("full"));
        assertFalse(access.hasAccess());
        assertEquals("status;reloaded;", told.toString());
    }

    @Test
    public void whatTheTestBuysIsOwnedAndOnlySubscriptionsAreEditable() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AccessChecker access = AccessChecker.getInstance(activity);
        PurchaseManager manager = access.getPurchaseManager();
        BillingStore.setPurchased("full", true);
        BillingStore.setPurchased("hints.prod.10", true);
        manager.reloadAll(purchaseListener);
        assertEquals("reloaded;", told.toString());
        assertTrue(access.hasAccess());
        // Both products are owned, yet only "full" is listed as available; "hints.prod.10" is
        // typed INAPP.
        assertEquals(Collections.singletonList("full"), manager.getAvailableProducts());
        assertEquals(ProductType.INAPP, manager.getProductType("hints.prod.10"));

        BillingStore.setPurchased("full", false);
        // loadOwned rereads only the listed ids. "full", now unpaid in the store, drops out of the
        // status, while "hints.prod.10", which is not listed, keeps its earlier true.
        manager.loadOwned(Arrays.asList("full", "netbasic"), purchaseListener);
        assertFalse(manager.getStatus().containsKey("full"));
        assertTrue(manager.getStatus().get("hints.prod.10"));
    }
}
