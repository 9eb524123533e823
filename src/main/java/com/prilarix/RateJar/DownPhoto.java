/*
 * Mirrors a remote set of promoted-app icons into DBService. DownloadPng starts a task that
 * fetches VersionAndCount.txt, whose text reads "version-count". filegetVersionAndCount compares
 * that pair with the VERSIONCount and imgCount kept in the "CountSave" preferences and with what
 * getRes returns. When they differ, or an icon is missing, it saves the new pair and starts one
 * task for each item index from 1 to count. Each item task fetches mypackageName.txt
 * ("Name-enName-PackageName") and icon.png for its index and writes them to that idex row. The
 * static act must be set by DownloadPng or CanDown before any task runs.
 */
package com.prilarix.RateJar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 *@description :下载资源png
 */
@SuppressLint("InflateParams")
public class DownPhoto {

	/**
	 * Base for every download; the "moregames.url" system property replaces the default, and each
	 * item's files sit under /itemN below it.
	 */
	String allurl = System.getProperty("moregames.url", "http://apps.example/android/newapps/CPicon7");
	SQLiteDatabase db;
	
	/**
	 * Static and shared by all instances and tasks; every background method reaches preferences
	 * and the database through it.
	 */
	static Activity act;

	public void setOnDownLoadFinishLitener(OnDownLoadFinishLitener l) {
		mOnDownLoadFinishLitener = l;
	}

	private OnDownLoadFinishLitener mOnDownLoadFinishLitener;

	public DownPhoto() {
	}

	/**
	 * Starts only the version check; item downloads are started later by filegetVersionAndCount on
	 * the background thread.
	 */
	public void DownloadPng(Activity act) {
		DownPhoto.act = act;

		GetCSDNLogoTask gctask = new GetCSDNLogoTask();

		gctask.urls = allurl + "/VersionAndCount.txt";
		gctask.IsDownFile = false;
		gctask.execute();
	}

	/**
	 * One class serves both jobs. IsDownFile false runs the version check on urls. IsDownFile true
	 * runs the item download with btnidx as idex, strFileNameurls as the text file and urls as the
	 * icon.
	 */
	@SuppressLint("NewApi")
	class GetCSDNLogoTask extends AsyncTask<String, Integer, String> {

		public int btnidx;
		public String strFileNameurls;
		public String urls;
		public Boolean IsDownFile = false;

		@Override
		protected void onPreExecute() {
		}

		protected void onProgressUpdate(String... progress) {
		}

		/**
		 * Runs after every task, so one sync can report once for the version check and once more
		 * per item, whatever each task did.
		 */
		@Override
		protected void onPostExecute(String result) {
			if (mOnDownLoadFinishLitener != null) {
				mOnDownLoadFinishLitener.onFinish(true);

			}
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected String doInBackground(String... params) {
			if (IsDownFile) {
				fileDownTxt(btnidx, strFileNameurls, urls);
			} else {
				filegetVersionAndCount(urls);
			}
			return "";
		}

	}

	/**
	 * Returns the stored rows to show, without this app's own package, or null when none match or
	 * the lookup throws. It also sets the static act.
	 */
	public static List<Map<String, Object>> CanDown(Activity a) {
		DownPhoto.act = a;

		SharedPreferences sharedPrefereEncss = DownPhoto.act
				.getApplicationContext().getSharedPreferences("CountSave", Context.MODE_PRIVATE);
		String VERSIONCount = sharedPrefereEncss.getString("VERSIONCount", "8");
		String imgCount = sharedPrefereEncss.getString("imgCount", "0");

		DBService mDBService;
		List<Map<String, Object>> ResPics = null;
		try {
			mDBService = new DBService(DownPhoto.act.getApplicationContext(),
					Integer.valueOf(VERSIONCount));
			ResPics = mDBService.getRes(DownPhoto.act.getApplicationContext(),
					false);
		} catch (Exception e) {

		}
		return ResPics;
	}

	/**
	 * Streams the icon at url into savePhoto for idex; savePhoto reads to end of stream before the
	 * stream is closed here.
	 */
	private void fileDownPng(int idex, String url) {
		InputStream is;

		try {
			URL imageUrl = new URL(url);

			is = imageUrl.openConnection().getInputStream();

			SharedPreferences sharedPrefereEncss = act
					.getApplicationContext().getSharedPreferences("CountSave",
							Context.MODE_PRIVATE);
			String VERSIONCount = sharedPrefereEncss.getString("VERSIONCount",
					"8");
			DBService mDBService = new DBService(act
					.getApplicationContext(), Integer.valueOf(VERSIONCount));
			mDBService.savePhoto(is, act.getApplicationContext(), idex);
			mDBService.close();
			is.close();

			
		} catch (Exception e) {

			e.printStackTrace();

		}

	}

	/**
	 * The text at strFileName is joined without line breaks and split on "-". Fewer than three
	 * parts returns the raw text without touching the database. Example: "A-B-c.d" gives Name "A",
	 * enName "B" and PackageName "c.d"; any fourth part is ignored.
	 */
	private String fileDownTxt(int idex, String strFileName, String urlfile) {
		try {

			HttpURLConnection conn = (HttpURLConnection) new URL(strFileName)
					.openConnection();
			conn.setConnectTimeout(1000 * 60);
			conn.setReadTimeout(1000 * 60);
			InputStream inStream = conn.getInputStream();

			BufferedReader in = new BufferedReader(new InputStreamReader(
					inStream, "GBK"));
			String temp = "";
			StringBuffer buffer = new StringBuffer();
			while ((temp = in.readLine()) != null) {
				buffer.append(temp);

			}
			in.close();
			if (!buffer.toString().equals("")) {
				String sp[] = buffer.toString().split("-");
				if (sp.length < 3)
					return buffer.toString();

				SharedPreferences sharedPrefereEncss = act
						.getApplicationContext().getSharedPreferences(
								"CountSave", Context.MODE_PRIVATE);
				String VERSIONCount = sharedPrefereEncss.getString(
						"VERSIONCount", "8");
				DBService mDBService = new DBService(act
						.getApplicationContext(), Integer
						.valueOf(VERSIONCount));
				// If no row pairs this idex with sp[2], the slot counts as a new app: its old rows
				// are deleted, the names saved and the icon fetched. If the pair exists but has no
				// photo, only the icon is fetched.
				if (!mDBService.isExitsPackageName(
						act.getApplicationContext(), sp[2], idex, VERSIONCount)) {
					mDBService.DelData(act.getApplicationContext(), idex,
							VERSIONCount);
					mDBService.saveAppnameTxt(sp[0], sp[1], sp[2],
							act.getApplicationContext(), idex);
					fileDownPng(idex, urlfile);
				} else if (!mDBService.isExitsIcon(act.getApplicationContext(),
						idex, VERSIONCount)) {
					fileDownPng(idex, urlfile);

				}

				mDBService.close();

			}
			return buffer.toString();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * All lines are joined before splitting, so "9-" on one line and "4" on the next read as
	 * "9-4". sp[0] is the version and sp[1] the item count. sp[1] must be a decimal integer, since
	 * a NumberFormatException from Integer.valueOf below is not caught here.
	 */
	private void filegetVersionAndCount(String urls) {
		try {

			HttpURLConnection conn = (HttpURLConnection) new URL(urls)
					.openConnection();
			conn.setConnectTimeout(1000 * 60);
			conn.setReadTimeout(1000 * 60);
			InputStream inStream = conn.getInputStream();

			BufferedReader in = new BufferedReader(new InputStreamReader(
					inStream, "GBK"));
			String temp = "";
			StringBuffer buffer = new StringBuffer();
			while ((temp = in.readLine()) != null) {
				buffer.append(temp);

			}
			in.close();
			if (!buffer.toString().equals("")) {
				String sp[] = buffer.toString().split("-");
				if (sp.length < 2)
					return;
				SharedPreferences sharedPrefereEncss = DownPhoto.act
						.getApplicationContext().getSharedPreferences(
								"CountSave", Context.MODE_PRIVATE);
				String VERSIONCount = sharedPrefereEncss.getString(
						"VERSIONCount", "8");

				String imgCount = sharedPrefereEncss.getString("imgCount", "0");

				DBService mDBService;
				List<Map<String, Object>> ResPics = null;
				List<Map<String, Object>> ResPics_my = null;
				try {
					mDBService = new DBService(DownPhoto.act
							.getApplicationContext(), Integer
							.valueOf(VERSIONCount));
					// ResPics leaves out this app's own package and ResPics_my keeps it. Either is
					// null when empty or when the stored version string cannot build the helper.
					ResPics = mDBService.getRes(DownPhoto.act
							.getApplicationContext(), false);
					ResPics_my = mDBService.getRes(DownPhoto.act
							.getApplicationContext(), true);
				} catch (Exception e) {

				}

				// Every branch that decides to download does the same thing: store sp[1] as
				// imgCount and sp[0] as VERSIONCount, then start one item task per index.
				// ResPics_my is the list checked when non-null, ResPics otherwise.
				if (ResPics != null) {
					if (ResPics_my != null) {
						// Downloads are skipped only when the version matches, the stored count
						// equals the list size, and no item is missing. Example: stored "8" and
						// "3", server "8-3", three rows with icons, so nothing is fetched. Server
						// "9-3" fails the version test, and all three items are fetched again.
						if ((VERSIONCount.equals(sp[0]))
								&& (imgCount.equals(String
										.valueOf(ResPics_my.size())))) {
							boolean IsDownfile = false;

							for (int i = 1; i <= Integer.valueOf(sp[1]); i++) {
								// Item i is checked at list position i-1, so a server count above
								// the list size, or a row without an icon, marks the set for
								// download.
								if (i > ResPics_my.size()
										|| ResPics_my.get(i - 1).get("img") == null)
									IsDownfile = true;
							}

							if (IsDownfile) {
								SharedPreferences.Editor editor = sharedPrefereEncss
										.edit();
								// Stored before any task starts, so the next check compares
								// against the new pair even if some items fail.
								editor.putString("imgCount", sp[1]);
								editor.putString("VERSIONCount", sp[0]);
								editor.commit();

								// download png
								for (int i = 1; i <= Integer.valueOf(sp[1]); i++) {
									// execute() queues each item task on AsyncTask's default
									// executor; each task writes only its own idex.
									GetCSDNLogoTask gctask = new GetCSDNLogoTask();

									gctask.urls = allurl + "/item"
											+ String.valueOf(i) + "/icon.png";
									gctask.IsDownFile = true;
									gctask.btnidx = i;
									gctask.strFileNameurls = allurl + "/item"
											+ String.valueOf(i)
											+ "/mypackageName.txt";
									gctask.execute();

								}
							}

						} else {
							// Version or count differs from what is stored, so every item is
							// fetched without checking icons.
							SharedPreferences.Editor editor = sharedPrefereEncss
									.edit();
							editor.putString("imgCount", sp[1]);
							editor.putString("VERSIONCount", sp[0]);
							editor.commit();

							// download png
							for (int i = 1; i <= Integer.valueOf(sp[1]); i++) {
								GetCSDNLogoTask gctask = new GetCSDNLogoTask();

								gctask.urls = allurl + "/item" + String.valueOf(i)
										+ "/icon.png";
								gctask.IsDownFile = true;
								gctask.btnidx = i;
								gctask.strFileNameurls = allurl + "/item"
										+ String.valueOf(i)
										+ "/mypackageName.txt";
								gctask.execute();

							}
						}
						
						
					} else {
						if ((VERSIONCount.equals(sp[0]))
								&& (imgCount.equals(String.valueOf(ResPics
										.size())))) {
							boolean IsDownfile = false;

							for (int i = 1; i <= Integer.valueOf(sp[1]); i++) {
								if (i > ResPics.size()
										|| ResPics.get(i - 1).get("img") == null)
									IsDownfile = true;

							
							}

							if (IsDownfile) {
								SharedPreferences.Editor editor = sharedPrefereEncss
										.edit();
								editor.putString("imgCount", sp[1]);
								editor.putString("VERSIONCount", sp[0]);
								editor.commit();

								// download png
								for (int i = 1; i <= Integer.valueOf(sp[1]); i++) {
									GetCSDNLogoTask gctask = new GetCSDNLogoTask();

									gctask.urls = allurl + "/item"
											+ String.valueOf(i) + "/icon.png";
									gctask.IsDownFile = true;
									gctask.btnidx = i;
									gctask.strFileNameurls = allurl + "/item"
											+ String.valueOf(i)
											+ "/mypackageName.txt";
									gctask.execute();

								}
							}

						} else {
							SharedPreferences.Editor editor = sharedPrefereEncss
									.edit();
							editor.putString("imgCount", sp[1]);
							editor.putString("VERSIONCount", sp[0]);
							editor.commit();

							// download png
							for (int i = 1; i <= Integer.valueOf(sp[1]); i++) {
								GetCSDNLogoTask gctask = new GetCSDNLogoTask();

								gctask.urls = allurl + "/item" + String.valueOf(i)
										+ "/icon.png";
								gctask.IsDownFile = true;
								gctask.btnidx = i;
								gctask.strFileNameurls = allurl + "/item"
										+ String.valueOf(i)
										+ "/mypackageName.txt";
								gctask.execute();

							}
						}
					
						
					}
				} else {

					if (ResPics_my != null) {
						if ((VERSIONCount.equals(sp[0]))
								&& (imgCount.equals(String
										.valueOf(ResPics_my.size())))) {
							boolean IsDownfile = false;

							for (int i = 1; i <= Integer.valueOf(sp[1]); i++) {
								if (i > ResPics_my.size()
										|| ResPics_my.get(i - 1).get("img") == null)
									IsDownfile = true;
							}

							if (IsDownfile) {
								SharedPreferences.Editor editor = sharedPrefereEncss
										.edit();
								editor.putString("imgCount", sp[1]);
								editor.putString("VERSIONCount", sp[0]);
								editor.commit();

								// download png
								for (int i = 1; i <= Integer.valueOf(sp[1]); i++) {
									GetCSDNLogoTask gctask = new GetCSDNLogoTask();

									gctask.urls = allurl + "/item"
											+ String.valueOf(i) + "/icon.png";
									gctask.IsDownFile = true;
									gctask.btnidx = i;
									gctask.strFileNameurls = allurl + "/item"
											+ String.valueOf(i)
											+ "/mypackageName.txt";
									gctask.execute();

								}
							}

						} else {
							SharedPreferences.Editor editor = sharedPrefereEncss
									.edit();
							editor.putString("imgCount", sp[1]);
							editor.putString("VERSIONCount", sp[0]);
							editor.commit();

							// download png
							for (int i = 1; i <= Integer.valueOf(sp[1]); i++) {
								GetCSDNLogoTask gctask = new GetCSDNLogoTask();

								gctask.urls = allurl + "/item" + String.valueOf(i)
										+ "/icon.png";
								gctask.IsDownFile = true;
								gctask.btnidx = i;
								gctask.strFileNameurls = allurl + "/item"
										+ String.valueOf(i)
										+ "/mypackageName.txt";
								gctask.execute();

							}
						}
					} else {
						// No rows match the stored imgCount, so every item is fetched.
						SharedPreferences.Editor editor = sharedPrefereEncss
								.edit();
						editor.putString("imgCount", sp[1]);
						editor.putString("VERSIONCount", sp[0]);
						editor.commit();

						// download png
						for (int i = 1; i <= Integer.valueOf(sp[1]); i++) {
							GetCSDNLogoTask gctask = new GetCSDNLogoTask();

							gctask.urls = allurl + "/item" + String.valueOf(i)
									+ "/icon.png";
							gctask.IsDownFile = true;
							gctask.btnidx = i;
							gctask.strFileNameurls = allurl + "/item"
									+ String.valueOf(i) + "/mypackageName.txt";
							gctask.execute();

						}
					}
					
				}
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		
	}

	/**
	 * onPostExecute calls onFinish with true after each task; no path here passes false.
	 */
	public interface OnDownLoadFinishLitener {
		public void onFinish(boolean issuccess);
	}

}
