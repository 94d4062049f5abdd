/*
 * Starts whichever app handles ACTION_VIEW for the parsed address.
 */
package com.talrolio.android.nil.tv.lib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class OpenBroswer {

	/** Opens the address in the device's browser. */
	public static void openUrlByBroswer(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets the call work with a Context that is not an Activity, such as the
		// application context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
