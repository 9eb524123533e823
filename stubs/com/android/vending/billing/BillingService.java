// Stand-in for the Play Store's in-app billing service (com.android.vending), which cannot be had here.
// It answers unpaid: billing is supported, nothing is owned, and every purchase ends unpurchased on its
// purchase screen. It replies asynchronously on the main thread. Only a test's own call to holdPurchase
// makes it hold a purchase, which it then reports and lets be consumed once.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingService {
    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_USER_CANCELED = 1;
    public static final int RESPONSE_ITEM_NOT_OWNED = 8;
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String BUY_INTENT = "BUY_INTENT";
    public static final String PURCHASE_DATA = "PURCHASE_DATA";
    public static final String PURCHASE_DATA_LIST = "PURCHASE_DATA_LIST";

    public interface Reply {
        void onReply(int response, Bundle data);
    }

    /** Unconsumed purchases (their JSON) by token; only holdPurchase adds any. */
    private static final Map<String, String> sHeld = new LinkedHashMap<>();
    private static int sOrders;

    private final Context mContext;
    private final Handler mMain = new Handler(Looper.getMainLooper());

    public BillingService(Context context) {
        mContext = context;
    }

    public void isBillingSupported(int apiVersion, String packageName, String type, Reply reply) {
        post(reply, RESPONSE_OK, new Bundle());
    }

    public void getPurchases(String packageName, String type, Reply reply) {
        Bundle data = new Bundle();
        data.putStringArrayList(PURCHASE_DATA_LIST, new ArrayList<>(sHeld.values()));
        post(reply, RESPONSE_OK, data);
    }

    /** The intent opens the store's purchase screen, which ends unpurchased. */
    public void getBuyIntent(String packageName, String sku, String type, String developerPayload, Reply reply) {
        Bundle data = new Bundle();
        data.putParcelable(BUY_INTENT, new Intent(mContext, PurchaseScreen.class));
        post(reply, RESPONSE_OK, data);
    }

    public void consumePurchase(String packageName, String token, Reply reply) {
        post(reply, sHeld.remove(token) != null ? RESPONSE_OK : RESPONSE_ITEM_NOT_OWNED, new Bundle());
    }

    /** For tests only: the store holds an unconsumed purchase of sku; returns its token. */
    public static String holdPurchase(String packageName, String sku) throws JSONException {
        int order = ++sOrders;
        String token = "token-" + order;
        sHeld.put(token, new JSONObject().put("orderId", "order-" + order).put("packageName", packageName)
                .put("productId", sku).put("purchaseToken", token).put("developerPayload", "").toString());
        return token;
    }

    private void post(Reply reply, int response, Bundle data) {
        mMain.post(() -> reply.onReply(response, data));
    }

    /** The store's purchase screen: it closes at once, unpurchased. */
    public static class PurchaseScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(RESULT_CANCELED, new Intent().putExtra(RESPONSE_CODE, RESPONSE_USER_CANCELED));
            finish();
        }
    }
}
