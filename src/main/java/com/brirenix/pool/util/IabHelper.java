/*
 * Turns BillingService callbacks into the four listener interfaces. startSetup must succeed before
 * any other call, because checkSetup throws while no service is kept. A purchase takes two steps:
 * launchPurchaseFlow stores the request code and listener once the store screen opens, and
 * handleActivityResult consumes them. Every reply passes through result, which builds the
 * IabResult and logs it when debug logging is on. dispose sets a flag that each callback checks
 * first.
 */
package com.brirenix.pool.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.vending.billing.BillingService;

import org.json.JSONException;

/**
 * Talks to the store's in-app billing service: setup, inventory query, purchase flow and consume.
 * The service replies on the main thread, and every listener is called there. Purchases are verified
 * by the game server, not here, so the public key is not used. After dispose() no listener is called.
 */
public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private static final String TAG = "IabHelper";
    private static final String ITEM_TYPE_INAPP = "inapp";
    /** A reply the helper could not read. */
    private static final int BAD_RESPONSE = -1;

    private final Context mContext;
    private BillingService mService;
    private boolean mDisposed;
    private boolean mDebugLog;
    /**
     * Pending purchase state, set only once the store activity has started and cleared by
     * handleActivityResult or dispose.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        // Only the application context is kept, so the helper holds no Activity.
        mContext = context.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        BillingService service = new BillingService(mContext);
        service.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP, (response, data) -> {
            if (mDisposed) return;
            // The service is kept only on an OK reply. On any other reply mService stays null, and
            // later calls throw in checkSetup.
            if (response == BillingService.RESPONSE_OK) mService = service;
            IabResult result = result(response, "Billing setup");
            if (listener != null) listener.onIabSetupFinished(result);
        });
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        // Throws IllegalStateException right away if setup has not succeeded.
        checkSetup().getPurchases(mContext.getPackageName(), ITEM_TYPE_INAPP, (response, data) -> {
            if (mDisposed) return;
            Inventory inv = new Inventory();
            if (response == BillingService.RESPONSE_OK) {
                try {
                    // A missing list or one bad entry turns the whole result into BAD_RESPONSE.
                    // inv still holds any purchases added before the failure and is passed on as
                    // it is.
                    for (String json : data.getStringArrayList(BillingService.PURCHASE_DATA_LIST))
                        inv.addPurchase(new Purchase(json));
                } catch (JSONException | NullPointerException e) {
                    response = BAD_RESPONSE;
                }
            }
            IabResult result = result(response, "Inventory query");
            if (listener != null) listener.onQueryInventoryFinished(result, inv);
        });
    }

    /**
     * Opens the store's purchase screen on act; its result must be passed to handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
            String extraData) {
        checkSetup().getBuyIntent(mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData, (response, data) -> {
            if (mDisposed) return;
            // An OK reply without a buy intent falls through to the failure path.
            Intent buy = response == BillingService.RESPONSE_OK ? data.getParcelable(BillingService.BUY_INTENT) : null;
            if (buy != null) {
                try {
                    act.startActivityForResult(buy, requestCode);
                    // The pending state is stored only after startActivityForResult returns, so a
                    // failed launch leaves no pending flow.
                    mRequestCode = requestCode;
                    mPurchaseListener = listener;
                    return;
                } catch (ActivityNotFoundException e) {
                    response = BAD_RESPONSE;
                }
            }
            // An OK response that reaches this line had no buy intent, so it is reported as
            // BAD_RESPONSE rather than as success.
            IabResult result = result(response == BillingService.RESPONSE_OK ? BAD_RESPONSE : response, "Purchase of " + sku);
            if (listener != null) listener.onIabPurchaseFinished(result, null);
        });
    }

    /**
     * Returns false for results that are not the pending purchase flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        if (mDisposed || listener == null || requestCode != mRequestCode) return false;
        // Cleared before the listener runs, so a second result with the same code returns false.
        mPurchaseListener = null;
        // Missing data or a missing response code counts as BAD_RESPONSE.
        int response = data == null ? BAD_RESPONSE : data.getIntExtra(BillingService.RESPONSE_CODE, BAD_RESPONSE);
        Purchase purchase = null;
        if (response == BillingService.RESPONSE_OK && resultCode == Activity.RESULT_OK) {
            try {
                purchase = new Purchase(data.getStringExtra(BillingService.PURCHASE_DATA));
            } catch (JSONException | NullPointerException e) {
                response = BAD_RESPONSE;
            }
        } else if (response == BillingService.RESPONSE_OK) {
            // The service reported OK, but the activity did not return RESULT_OK, so the result is
            // treated as a user cancel.
            response = BillingService.RESPONSE_USER_CANCELED;
        }
        listener.onIabPurchaseFinished(result(response, "Purchase"), purchase);
        return true;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        checkSetup().consumePurchase(mContext.getPackageName(), purchase.getToken(), (response, data) -> {
            if (mDisposed) return;
            IabResult result = result(response, "Consume of " + purchase.getSku());
            if (listener != null) listener.onConsumeFinished(purchase, result);
        });
    }

    public void dispose() {
        // Replies still in flight arrive later but return at their mDisposed check.
        mDisposed = true;
        mService = null;
        mPurchaseListener = null;
    }

    private BillingService checkSetup() {
        if (mService == null) throw new IllegalStateException("IabHelper is not set up.");
        return mService;
    }

    private IabResult result(int response, String what) {
        // Example: a failed consume gives "Consume of <sku> failed (response -1)."
        String message = what + (response == BillingService.RESPONSE_OK ? " succeeded." : " failed (response " + response + ").");
        if (mDebugLog) Log.d(TAG, message);
        return new IabResult(response, message);
    }
}
