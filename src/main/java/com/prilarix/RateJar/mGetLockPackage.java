/*
 * Static entry that hands the activity to a new DownPackagename and starts its DownloadPg.
 */
package com.prilarix.RateJar;

import android.app.Activity;

public class mGetLockPackage {

	public static void LoadLockPackageName(Activity main) {
		DownPackagename pg = new DownPackagename();
		pg.DownloadPg(main);
	}

}
