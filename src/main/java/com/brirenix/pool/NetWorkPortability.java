/*
 * Reports whether the device has a usable connection; the ConnectivityManager is fetched once from
 * Main.app and cached, and the answer is true only if an active network exists, is available and
 * is connected.
 */
package com.brirenix.pool;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkPortability {

	private static ConnectivityManager connMgr = null;

	public static boolean isNetWorkAvailable() {
		Activity activity = Main.app;
		if (connMgr == null) {
			connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		NetworkInfo nwInfo = connMgr.getActiveNetworkInfo();
		return (nwInfo != null)&&(nwInfo.isAvailable())&&(nwInfo.isConnected());
	}


}
