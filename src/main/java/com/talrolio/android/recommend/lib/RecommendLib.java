/*
 * checkUpdate reads the installed versionCode and asks the server through SimpleNetAsyncTask on
 * the thread pool. When the answer is newer, the download addresses go on VersionUpdateLib. The
 * handler gets MSG_NEW_VERSION or MSG_NO_NEW_VERSION, and MSG_CHECK_FINISHED on every path.
 */
package com.talrolio.android.recommend.lib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;

import com.talrolio.android.nil.net.SimpleNetAsyncTask;
import com.talrolio.android.nil.tv.Global;

import org.json.JSONObject;

/**
 * Asks the app's service whether a newer version exists and reports to the given handler.
 */
public class RecommendLib {

	/** A newer version exists; VersionUpdateLib holds its download addresses. */
	public static final int MSG_NEW_VERSION = 2223;
	/** The check has ended, whatever its result (sent last, every time). */
	public static final int MSG_CHECK_FINISHED = 2224;
	/** This is the newest version. */
	public static final int MSG_NO_NEW_VERSION = 2229;

	Handler handler;

	public RecommendLib(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Sends GET &lt;serverAddress&gt;update?package=&lt;pkg&gt;&amp;version=&lt;versionCode&gt;; the answer is JSON
	 * {"versionCode": n, "downloadUrl1": "...", "downloadUrl2": "..."}. A failed request or an
	 * unreadable answer sends only MSG_CHECK_FINISHED.
	 */
	public void checkUpdate(Context context) {
		// final so the anonymous listener can compare against it.
		final int current;
		try {
			current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// If the app's own package can't be looked up, the check ends with only the finished
			// message.
			handler.sendEmptyMessage(MSG_CHECK_FINISHED);
			return;
		}
		// The address is a plain prefix, so it must end with a separator before "update".
		String url = Global.serverAddress + "update?package=" + context.getPackageName() + "&version=" + current;
		new SimpleNetAsyncTask(url, null, new SimpleNetAsyncTask.SimpleNetListener() {
			public void onPre() {
			}

			public void onFinish(String data) {
				try {
					// A null answer skips straight to the finished message.
					if (data != null) {
						JSONObject answer = new JSONObject(data);
						// getInt throws when versionCode is missing. With 40 installed, 41 gives
						// MSG_NEW_VERSION and 40 gives MSG_NO_NEW_VERSION.
						if (answer.getInt("versionCode") > current) {
							// A missing key leaves the address null rather than "".
							VersionUpdateLib.downloadUrl1 = answer.optString("downloadUrl1", null);
							VersionUpdateLib.downloadUrl2 = answer.optString("downloadUrl2", null);
							handler.sendEmptyMessage(MSG_NEW_VERSION);
						} else {
							handler.sendEmptyMessage(MSG_NO_NEW_VERSION);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Placed outside the try, so it is sent on every path, after any result message.
				handler.sendEmptyMessage(MSG_CHECK_FINISHED);
			}

			public void onProgressUpdate(float p) {
			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
