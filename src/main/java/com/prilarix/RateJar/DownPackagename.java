/*
 * Downloads a package-name list, one name per line, on a background AsyncTask. If any line equals
 * the running app's package name, it stores true under untill.BoledOpen in the preferences named
 * by untill.SharePackageName. DownloadPg sets the static act before starting the task, because the
 * background code reads the package name and the preferences through it.
 */
package com.prilarix.RateJar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 *@description :下载包名列表txt
 */
@SuppressLint("InflateParams")
public class DownPackagename {

	String allurl = "http://apps.example/android/LockpackageName.txt";

	/**
	 * Static, so it is shared by every instance; the latest DownloadPg call decides which activity
	 * a running task reads from.
	 */
	static Activity act;

	public void setOnDownLoadFinishLitener(
			OnDownLoadFinishLitener l) {
		mOnDownLoadFinishLitener = l;
	}

	private OnDownLoadFinishLitener mOnDownLoadFinishLitener;

	public DownPackagename() {
	}

	public void DownloadPg(Activity act) {
		DownPackagename.act = act;

		GetCSDNLogoTask gctask = new GetCSDNLogoTask();
		gctask.urls = allurl;
		gctask.execute();
	}

	@SuppressLint("NewApi")
	class GetCSDNLogoTask extends AsyncTask<String, Integer, String> {

		public String urls;

		@Override
		protected void onPreExecute() {
		}

		protected void onProgressUpdate(String... progress) {
		}

		@Override
		protected String doInBackground(String... params) {

			fileDownTxt(urls);

			return "";
		}

		@Override
		protected void onPostExecute(String result) {
		}

		@Override
		protected void onCancelled() {
		}

	}

	/**
	 * Reads every line, decoded as GBK, then looks for the app's own package name. Only a match
	 * writes, and it writes true, so a list without the name leaves any earlier stored value as it
	 * was. Network and I/O failures are printed and change nothing.
	 */
	private void fileDownTxt(String urls) {
		try {

			HttpURLConnection conn = (HttpURLConnection) new URL(urls)
					.openConnection();
			conn.setConnectTimeout(1000 * 60);
			conn.setReadTimeout(1000 * 60);
			InputStream inStream = conn.getInputStream();

			BufferedReader in = new BufferedReader(new InputStreamReader(
					inStream, "GBK"));
			String temp = "";
			ArrayList<String> arPackagename = new ArrayList<String>();

			int i = arPackagename.size();
			while ((temp = in.readLine()) != null) {
				arPackagename.add(String.valueOf(temp));
			}

			for (i = 0; i < arPackagename.size(); i++) {

				SharedPreferences sharedPrefereEncss = DownPackagename.act
						.getApplicationContext().getSharedPreferences(
								untill.SharePackageName, Context.MODE_PRIVATE);
				Boolean BoledOpen = sharedPrefereEncss.getBoolean(
						untill.BoledOpen, false);
				// Lines are compared verbatim, so a line with extra spaces does not match.
				if (arPackagename.get(i).equals(
						act.getPackageName().toString())) {
					SharedPreferences.Editor editor = sharedPrefereEncss
							.edit();
					editor.putBoolean(untill.BoledOpen, true);
				
					editor.commit();
					// Stops at the first match; later lines cannot change the outcome.
					break;
				}

			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public interface OnDownLoadFinishLitener {
		public void onFinish(boolean issuccess);
	}

}
