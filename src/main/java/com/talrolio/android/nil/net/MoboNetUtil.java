/*
 * Sends each of the app's service calls as one SimpleNetAsyncTask. Reports and queries go through
 * get, which puts a path and a query string after Global.serverAddress. Uploads go through post,
 * which sends a bean turned into JSON by Gson to a full URL. Every request starts at once on
 * AsyncTask's thread pool, so requests may overlap and finish in any order. Each answer reaches
 * the listener passed in, and a null listener drops it. Only getUUID works synchronously, on the
 * default preferences.
 */
package com.talrolio.android.nil.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.talrolio.android.nil.net.bean.FeedbackBean;
import com.talrolio.android.nil.net.bean.MediaInfoBean;
import com.talrolio.android.nil.net.bean.PostSubtitleBean;
import com.talrolio.android.nil.net.bean.ScreenShotBean;
import com.talrolio.android.nil.tv.Global;
import com.talrolio.android.nil.tv.Version;

import java.util.UUID;

/**
 * The app's calls to its online service (Global.serverAddress).
 */
public class MoboNetUtil {

	/** Reports a user action, such as "start_mobo". */
	public static void actionStart(Context context, String action) {
		get("action", "name=" + Uri.encode(action), null);
	}

	/** Reports a start of the app. */
	public static void appStart(Context context, SimpleNetAsyncTask.SimpleNetListener listener) {
		get("start", "version=" + Version.getVersionName(), listener);
	}

	/** Reports an install or upgrade of the app. */
	public static void appInstall(Context context, SimpleNetAsyncTask.SimpleNetListener listener) {
		get("install", "version=" + Version.getVersionName(), listener);
	}

	/**
	 * This install's id: a random UUID made on the first call and kept in the default preferences
	 * ("uuid").
	 */
	public static String getUUID(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String uuid = preferences.getString("uuid", null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			// commit writes the new id before it returns, so every later call finds it under
			// "uuid" and returns the same id.
			preferences.edit().putString("uuid", uuid).commit();
		}
		return uuid;
	}

	/** Reports a file that started playing. */
	public static void mediaFilePlayed(Context context, MediaInfoBean bean,
			SimpleNetAsyncTask.SimpleNetListener listener) {
		// Gson leaves out any field that is null, so the service gets only the facts that were
		// filled in.
		post(Global.serverAddress + "media/played", new Gson().toJson(bean), listener);
	}

	/** Lists the danmaku of the file with this hash: a JSON array of GetSubtitleBean. */
	public static void getSubtitle(Context context, String hash, SimpleNetAsyncTask.SimpleNetListener listener) {
		get("subtitle/get", "hash=" + Uri.encode(hash), listener);
	}

	/** Sends a danmaku. */
	public static void postSubtitle(Context context, PostSubtitleBean bean,
			SimpleNetAsyncTask.SimpleNetListener listener) {
		post(Global.serverAddress + "subtitle/post", new Gson().toJson(bean), listener);
	}

	/** Sends feedback; the answer is {"result":"success"} when it was taken. */
	public static void postFeedback(Context context, FeedbackBean bean,
			SimpleNetAsyncTask.SimpleNetListener listener) {
		post(Global.serverAddress + "feedback", new Gson().toJson(bean), listener);
	}

	/**
	 * Sends a screenshot's facts to url; the answer is the ScreenShotBean exchanged for it.
	 */
	public static void postScreenShot(Context context, String url, ScreenShotBean bean,
			SimpleNetAsyncTask.SimpleNetListener listener) {
		post(url, new Gson().toJson(bean), listener);
	}

	/**
	 * A vote for or against an exchanged screenshot: url names the vote and the screenshot. The
	 * answer is a ServerReturnInfoBean ({"status":"OK"}).
	 */
	public static void postUpOrDownVote(Context context, String url, SimpleNetAsyncTask.SimpleNetListener listener) {
		post(url, "", listener);
	}

	static void get(String path, String query, SimpleNetAsyncTask.SimpleNetListener listener) {
		// The address is read at each call, so a change made by Global.getServerAddress applies to
		// every later request. The null body makes the task a GET. The query is added as given, so
		// callers encode their values: actionStart with "start mobo" asks for
		// <server>action?name=start%20mobo.
		new SimpleNetAsyncTask(Global.serverAddress + path + "?" + query, null, listener)
				.executeOnExecutor(SimpleNetAsyncTask.THREAD_POOL_EXECUTOR);
	}

	static void post(String url, String body, SimpleNetAsyncTask.SimpleNetListener listener) {
		// Any non-null body makes the task a POST, even the empty one a vote sends.
		// THREAD_POOL_EXECUTOR runs tasks side by side rather than one after another.
		new SimpleNetAsyncTask(url, body, listener).executeOnExecutor(SimpleNetAsyncTask.THREAD_POOL_EXECUTOR);
	}
}
