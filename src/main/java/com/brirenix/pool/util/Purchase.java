/*
 * Reads one purchase's JSON into immutable fields. Only this package can construct one, and
 * IabHelper builds them from inventory and purchase results.
 */
package com.brirenix.pool.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, read from the purchase data (JSON) the billing service reports.
 */
public class Purchase {
    private final String mOrderId;
    private final String mPackageName;
    private final String mSku;
    private final String mToken;
    private final String mDeveloperPayload;

    Purchase(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // Optional fields become empty strings when absent.
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        // productId and purchaseToken are required: getString throws JSONException when either is
        // absent, and IabHelper reports that as BAD_RESPONSE.
        mSku = o.getString("productId");
        mToken = o.getString("purchaseToken");
        mDeveloperPayload = o.optString("developerPayload");
    }

    public String getOrderId() { return mOrderId; }
    public String getPackageName() { return mPackageName; }
    public String getSku() { return mSku; }
    public String getToken() { return mToken; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
}
