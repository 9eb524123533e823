/*
 * Wraps in-app billing for twelve coin and chip products through IabHelper. createBilling must be
 * called first: it builds the helper, starts asynchronous setup and creates the three listeners; a
 * successful setup queries inventory, and owned products are forwarded to Main for server
 * verification. callBilling starts a purchase whose result, routed back through
 * handleActivityResult, also goes to Main, and consumeAsync reports the consume outcome with a
 * toast. onDestroy disposes the helper and drops the listeners.
 */
package com.brirenix.pool;

import android.content.Intent;
import android.widget.Toast;

import com.brirenix.pool.util.IabHelper;
import com.brirenix.pool.util.IabHelper.OnConsumeFinishedListener;
import com.brirenix.pool.util.IabHelper.OnIabPurchaseFinishedListener;
import com.brirenix.pool.util.IabHelper.OnIabSetupFinishedListener;
import com.brirenix.pool.util.IabHelper.QueryInventoryFinishedListener;
import com.brirenix.pool.util.IabResult;
import com.brirenix.pool.util.Inventory;
import com.brirenix.pool.util.Purchase;
import com.zentelio.utils.LogUtils;

public class PurchaseHelper {

	private IabHelper mIabHelper;
	private static final int REQUESTCODE = 90001;
	private Main activity;
	private String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAknCCF3op7cEzvGjIQ1NNOZarY/iw5lfBs5HiuqewZI04Hkg3gLyAT8b5iW/kuCdLVnlIJA9nguRN4ye5CtFQM9JL7MF9EgERpRGYnGotcSZzJiYluOF00bbdRDf04t5f/+da5GcC4onLAUF02mZOEHkhxYvnCajkFKr0G2RvmSj6cL4X5wR4ZHZWP0Qa56bFzUogo1KR6QE/DsSdjGX4OAJjsw3Fv+tZVkg9OQ+yKGWMVoV6Wl7YYP7JOyGCnY/WXcUMW9Enk3wZxjZcPFC+Q+VQRLYkSO2grE8+c3Upk6S3PhzTVsISNWOFZxGwd2ogxYXnyRgtCvrDXAFYvSc8wwIDAQAB";

	/**
	 * 商品ID列表
	 */
	public static final String[] sku_ids = new String[] {/* 金币 */"coin_199", "coin_499", "coin_999", "coin_2499",
			"coin_4999", "coin_9999",/* 筹码 */"chip_199", "chip_499", "chip_999", "chip_1999", "chip_4999",
			"chip_9999" };

	/**
	 * 商品价格列表
	 */
	public static final float[] coin_prices = new float[] {/* 金币 */1.99f, 4.99f, 9.99f, 19.99f, 49.99f, 99.99f,/* 筹码 */
			1.99f, 4.99f, 9.99f, 19.99f, 49.99f, 99.99f };

	public PurchaseHelper(Main a_context) {
		activity = a_context;
	}

	public void onDestroy() {
		try {
			if (mIabHelper != null) {
				mIabHelper.dispose();
			}
			// After this, handleActivityResult returns false until createBilling runs again.
			mIabHelper = null;
			mGotInventoryListener = null;
			mPurchaseFinishedListener = null;
			mConsumeFinishedListener = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false when billing was never created or was destroyed, which leaves the caller
		// to handle the result itself.
		if (mIabHelper == null)
			return false;
		return mIabHelper.handleActivityResult(requestCode, resultCode, data);
	}

	public void callBilling(String commadityid) {
		try {
			// If mIabHelper is null or the launch throws, the exception is caught and a short
			// toast is shown instead.
			mIabHelper.launchPurchaseFlow(activity, commadityid, REQUESTCODE, mPurchaseFinishedListener, null);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(activity, "Purchase interrupted. If money charged, reopen the game.", Toast.LENGTH_SHORT)
					.show();
		}
	}

	public void createBilling() {
		try {
			// A failing constructor leaves mIabHelper null; setup is then skipped, but the
			// listeners below are still created.
			mIabHelper = new IabHelper(activity, base64EncodedPublicKey);
		} catch (Exception e) {
		}

		if (null != mIabHelper) {

			mIabHelper.enableDebugLogging(true);
			mIabHelper.startSetup(new OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						return;
					}

					// mGotInventoryListener is read when this callback runs, not when startSetup
					// is called; it is assigned further down in this method.
					mIabHelper.queryInventoryAsync(mGotInventoryListener);
				}
			});
		}

		mPurchaseFinishedListener = new OnIabPurchaseFinishedListener() {

			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase info) {

				LogUtils.out("=== on purchase finished!");

				// Only an explicit failure shows the toast; a null result counts as success, and
				// info goes to Main for verification.
				if (result != null && result.isFailure()) {
					Toast.makeText(activity, "Purchase interrupted. If money charged, reopen the game.",
							Toast.LENGTH_LONG).show();
				} else {
					activity.sendPurchaseInfoToServerToVerifyAndConsume(info);
				}
			}
		};

		mConsumeFinishedListener = new OnConsumeFinishedListener() {

			@Override
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				LogUtils.out("=== on consume finished!");
				// A null or failed result falls through to the error toast.
				if (result != null && result.isSuccess()) {
					if (result.isSuccess()) {
						Toast.makeText(activity, "Purchase successful. Good Luck!", Toast.LENGTH_LONG).show();
					}
					return;
				}
				Toast.makeText(activity, "Error Purchasing. If money charged, reopen the game.", Toast.LENGTH_LONG)
						.show();
			}
		};

		mGotInventoryListener = new QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				LogUtils.out("=== on query inventory finished!");

				// inventory is read only after a non-null, successful result.
				if (result == null || result.isFailure()) {
					return;
				}

				// The first pass only logs the order details of each owned product.
				for (int i = 0; i < sku_ids.length; i++) {
					if (inventory.hasPurchase(sku_ids[i])) {
						Purchase info = inventory.getPurchase(sku_ids[i]);
						// 输出order_id package_name token sku
						// developerpayload
						String order_id = info.getOrderId();
						String package_name = info.getPackageName();
						String token = info.getToken();
						String dev_payload = info.getDeveloperPayload();
						String sku = info.getSku();

                        LogUtils.out("<<<<<purchase detail:>>>>>\norder_id: " + order_id + "\npackage_name: " + package_name + "\ntoken: " + token + "\nsku: " + sku + "\ndeveloper payload: " + dev_payload);
					}
				}

				// The second pass forwards owned products in sku_ids order and stops at the first
				// one for which Main's method returns true; for example, if coin_199 and chip_499
				// are owned and the first call returns true, chip_499 is not sent in this query.
				for (int i = 0; i < sku_ids.length; i++) {
					if (inventory.hasPurchase(sku_ids[i])) {
						Purchase info = inventory.getPurchase(sku_ids[i]);
						if (activity.sendPurchaseInfoToServerToVerifyAndConsume(info)) {
							return;
						}
					}
				}
			}
		};
	}

	public void consumeAsync(Purchase paramPurchase) {
		// This needs createBilling first; the outcome reaches mConsumeFinishedListener.
		mIabHelper.consumeAsync(paramPurchase, mConsumeFinishedListener);
	}

	private OnIabPurchaseFinishedListener mPurchaseFinishedListener = null;
	private OnConsumeFinishedListener mConsumeFinishedListener = null;
	private QueryInventoryFinishedListener mGotInventoryListener = null;
	public static final int MSG_COIN_199 = 100001;
	public static final int MSG_COIN_499 = 100002;
	public static final int MSG_COIN_999 = 100003;
	public static final int MSG_COIN_1999 = 100004;
	public static final int MSG_COIN_4999 = 100005;
	public static final int MSG_COIN_9999 = 100006;
	public static final int MSG_CHIP_199 = 100007;
	public static final int MSG_CHIP_499 = 100008;
	public static final int MSG_CHIP_999 = 100009;
	public static final int MSG_CHIP_1999 = 100010;
	public static final int MSG_CHIP_4999 = 100011;
	public static final int MSG_CHIP_9999 = 100012;
	public static final int[] COUNT = new int[] {5, 14, 30, 65, 170, 350, 2000, 5200, 12000, 26000, 68000, 140000};
}
