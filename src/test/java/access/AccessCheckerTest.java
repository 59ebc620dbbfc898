/*
 * Checks how AccessChecker combines a store purchase, a licence status and server-sent features,
 * under Robolectric with a plain Application. Each test takes the checker from getInstance and
 * re-runs checkFromStore after changing the purchase in BillingStore, before it asserts anything.
 * The @After method sets the purchase back to false and clears the features, so values set in one
 * test do not reach the next.
 */
package access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import net.alromex.protocols.json.basic.FeatureSettings;
import net.alromex.protocols.json.basic.FeatureStatus;
import store.BillingStore;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccessCheckerTest {

    /**
     * JUnit runs this even after a failed test, so a purchase left at true cannot leak into the
     * following test.
     */
    @After
    public void unpaid() {
        BillingStore.setPurchased(AccessChecker.PRODUCT_FULL, false);
        AccessChecker.getInstance(RuntimeEnvironment.getApplication()).setFeatures(null);
    }

    @Test
    public void licenceIsRefusedAndAccessFollowsThePurchase() {
        AccessChecker access = AccessChecker.getInstance(RuntimeEnvironment.getApplication());
        access.checkFromStore();
        // The licence stays false both before and after the purchase, while hasAccess flips from
        // false to true, so here access follows the purchase alone.
        assertFalse(access.getLicenseStatus());
        assertFalse(access.hasAccess());

        BillingStore.setPurchased(AccessChecker.PRODUCT_FULL, true);
        access.checkFromStore();
        assertTrue(access.hasAccess());
        assertFalse(access.getLicenseStatus());
    }

    @Test
    public void aFeatureNeedsThePurchaseAndTheServer() {
        AccessChecker access = AccessChecker.getInstance(RuntimeEnvironment.getApplication());
        FeatureStatus features = new FeatureStatus();
        // NetBasic is the only feature in the server's list, so any other name, such as "Ai",
        // counts as not enabled.
        features.addFeature("NetBasic", new FeatureSettings(true));
        access.setFeatures(features);
        access.checkFromStore();
        assertFalse(access.hasAccess("NetBasic"));       // enabled by the server, not paid

        BillingStore.setPurchased(AccessChecker.PRODUCT_FULL, true);
        access.checkFromStore();
        assertTrue(access.hasAccess("NetBasic"));
        assertFalse(access.hasAccess("Ai"));             // paid, not enabled
    }

    @Test
    public void startPurchaseOpensThePurchaseScreen() {
        // setup() takes the activity through create, start and resume so it can start another one;
        // the shadow records the Intent instead of launching it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AccessChecker.getInstance(activity).startPurchase(activity);
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The target is compared by class name, so PURCHASE_ACTIVITY must hold the purchase
        // screen's fully qualified class name.
        assertEquals(AccessChecker.PURCHASE_ACTIVITY, started.getComponent().getClassName());
    }
}
