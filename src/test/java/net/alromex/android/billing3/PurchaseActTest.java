/*
 * Tests PurchaseAct's product list against the HactarStubServer, which runs for the whole class.
 * Before each test the AccessChecker singleton is cleared, so the activity gets a checker for its
 * own application. After each test "netbasic" is set unpaid in BillingStore. openList waits for
 * the list to be filled in the background; each test then inspects the first row and the edit
 * button.
 */
package net.alromex.android.billing3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import access.AccessChecker;
import hactarstub.HactarStubServer;
import net.alromex.android.StubServerHelper;
import net.alromex.hactarLite.R;
import store.BillingStore;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActTest {

    private static HactarStubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServerHelper.start();
    }

    @AfterClass
    public static void stopServer() {
        StubServerHelper.stop(server);
    }

    @Before
    public void newApp() throws Exception {
        StubServerHelper.resetAccess();
    }

    @After
    public void unpaid() {
        BillingStore.setPurchased("netbasic", false);
    }

    private static ListView openList(PurchaseAct act) throws InterruptedException {
        ListView list = act.findViewById(R.id.purchase_list);
        // Polls up to 200 times, 50 ms apart (about 10 s), idling the main looper each time so the
        // adapter's update can run; exactly two products are expected.
        for (int i = 0; i < 200 && list.getAdapter().getCount() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        if (list.getAdapter().getCount() != 2)
            fail("products not listed");
        // One more idle lets any work posted by the last update run before rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    @Test
    public void listsTheProductsAndABuyIsNotPurchased() throws Exception {
        PurchaseAct act = Robolectric.buildActivity(PurchaseAct.class).setup().get();
        ListView list = openList(act);
        // A null convertView makes the adapter build a new row, so after the click the row is
        // fetched again to see its updated state.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Game search", ((TextView) row.findViewById(R.id.purchase_rowtext)).getText().toString());
        View buy = row.findViewById(R.id.purchase_buy_button);
        assertEquals(true, buy.isEnabled());

        // With nothing owned in BillingStore, the buy shows the purchase_not_purchased toast,
        // keeps the OK mark gone and grants no access.
        buy.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(act.getString(R.string.purchase_not_purchased), ShadowToast.getTextOfLatestToast());
        row = list.getAdapter().getView(0, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.purchase_status_ok).getVisibility());
        assertFalse(AccessChecker.getInstance(act).hasAccess());
    }

    @Test
    public void anOwnedSubscriptionIsMarkedAndOffersToRenew() throws Exception {
        // Set owned before the activity is built, so the first load already sees it: the first row
        // shows the OK mark and a renew label, and the edit button is enabled.
        BillingStore.setPurchased("netbasic", true);
        PurchaseAct act = Robolectric.buildActivity(PurchaseAct.class).setup().get();
        ListView list = openList(act);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.purchase_status_ok).getVisibility());
        Button buy = row.findViewById(R.id.purchase_buy_button);
        assertTrue(buy.getText().toString().startsWith(act.getString(R.string.purchase_this_resubsciption)));
        assertTrue(act.findViewById(R.id.purchase_edit_button).isEnabled());
    }
}
