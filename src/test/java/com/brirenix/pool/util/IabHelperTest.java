/*
 * Runs IabHelper against BillingService and idles the main looper to deliver its asynchronous
 * answers. setUpHelper and query put callback results into the shared got list and take them out
 * again, so a test's later checks see only its own results. The tests cover an empty inventory, a
 * purchase flow ended through handleActivityResult, a held purchase consumed only once, and
 * dispose dropping a pending setup reply.
 */
package com.brirenix.pool.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.android.vending.billing.BillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Object> got = new ArrayList<>();

    /**
     * Runs everything queued on the main looper, which is when the helper's posted replies reach
     * their listeners.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** A set-up helper; setup answers asynchronously, as createBilling relies on. */
    private IabHelper setUpHelper() {
        IabHelper helper = new IabHelper(app, "key");
        helper.enableDebugLogging(true);
        helper.startSetup(got::add);
        // Nothing arrives before idling, which shows that setup answers later rather than inside
        // startSetup.
        assertTrue(got.isEmpty());
        idle();
        assertTrue(((IabResult) got.remove(0)).isSuccess());
        return helper;
    }

    private Inventory query(IabHelper helper) {
        // The listener asserts success itself, so a failed query fails during idle.
        helper.queryInventoryAsync((result, inv) -> { assertTrue(result.isSuccess()); got.add(inv); });
        idle();
        return (Inventory) got.remove(0);
    }

    @Test
    public void setupThenQueryFindsNoPurchase() {
        Inventory inv = query(setUpHelper());
        assertFalse(inv.hasPurchase("coin_199"));
        assertNull(inv.getPurchase("coin_199"));
    }

    @Test
    public void purchaseFlowEndsUnpurchasedThroughActivityResult() {
        IabHelper helper = setUpHelper();
        Activity activity = Robolectric.setupActivity(Activity.class);
        helper.launchPurchaseFlow(activity, "coin_199", 90001, (result, info) -> {
            // PurchaseHelper treats only a non-null failure as unpaid
            got.add(result != null && result.isFailure() && info == null ? "unpaid" : "paid");
        }, null);
        idle();
        ShadowActivity.IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(90001, buy.requestCode);
        ShadowActivity screen = shadowOf(Robolectric.buildActivity(BillingService.PurchaseScreen.class, buy.intent).setup().get());
        // A result under another request code is not handled; the matching code is handled once
        // and the listener records the failure with no info as "unpaid"; a second delivery of the
        // same result returns false.
        assertFalse(helper.handleActivityResult(1, screen.getResultCode(), screen.getResultIntent()));
        assertTrue(helper.handleActivityResult(90001, screen.getResultCode(), screen.getResultIntent()));
        assertEquals(List.of("unpaid"), got);
        assertFalse(helper.handleActivityResult(90001, screen.getResultCode(), screen.getResultIntent()));
    }

    @Test
    public void heldPurchaseIsFoundAndConsumedOnce() throws Exception {
        // The purchase is held before setup; the query must then report its sku, the returned
        // token and the package.
        String token = BillingService.holdPurchase(app.getPackageName(), "coin_499");
        IabHelper helper = setUpHelper();
        Purchase p = query(helper).getPurchase("coin_499");
        assertEquals(List.of("coin_499", token, app.getPackageName()), List.of(p.getSku(), p.getToken(), p.getPackageName()));
        helper.consumeAsync(p, (purchase, result) -> got.add(result.isSuccess()));
        helper.consumeAsync(p, (purchase, result) -> got.add(result.isSuccess()));
        idle();
        // Both consumes are queued before one idle; the first succeeds and the second, for a token
        // already consumed, fails, in call order.
        assertEquals(List.of(true, false), got);
        got.clear();
        // Once consumed, a fresh query no longer lists the purchase.
        assertFalse(query(helper).hasPurchase("coin_499"));
    }

    @Test
    public void disposeDropsPendingReplies() {
        IabHelper helper = new IabHelper(app, "key");
        helper.startSetup(got::add);
        // dispose comes before the looper runs, so the queued setup reply must never reach the
        // listener.
        helper.dispose();
        idle();
        assertTrue(got.isEmpty());
    }
}
