package com.talrolio.android.nil.net;

import android.content.Context;
import android.net.Uri;

import com.talrolio.android.nil.tv.Global;
import com.talrolio.android.nil.tv.Version;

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

	static void get(String path, String query, SimpleNetAsyncTask.SimpleNetListener listener) {
		new SimpleNetAsyncTask(Global.serverAddress + path + "?" + query, null, listener)
				.executeOnExecutor(SimpleNetAsyncTask.THREAD_POOL_EXECUTOR);
	}
}
