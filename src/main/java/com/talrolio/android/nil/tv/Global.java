package com.talrolio.android.nil.tv;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The app's shared state: screen sizes, the server it talks to, and the settings mirrors that
 * the screens and players read.
 */
public class Global {

	/** 1 skips the splash's picture and wait. */
	public static int internal_type = 0;

	/** The app's online service; every net call is made against it. */
	public static String serverAddress = "http://api.vendor.example/";

	public static int screenWidth, screenHeight;
	public static int thumbnailWidth, thumbnailHeight;
	public static int dialogWidth;

	/**
	 * Takes the service's address that the preferences hold ("server_address" in
	 * "open_manager"), or keeps the built-in one.
	 */
	public static void getServerAddress(Context context) {
		serverAddress = context.getSharedPreferences("open_manager", Context.MODE_PRIVATE)
				.getString("server_address", serverAddress);
	}

	/**
	 * Fills the screen's size and the sizes derived from it: a thumbnail is a fifth of the
	 * longer side at 16:9, a dialog two thirds of the shorter side.
	 */
	public static void initSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screenWidth = Math.max(dm.widthPixels, dm.heightPixels);
		screenHeight = Math.min(dm.widthPixels, dm.heightPixels);
		thumbnailWidth = screenWidth / 5;
		thumbnailHeight = thumbnailWidth * 9 / 16;
		dialogWidth = screenHeight * 2 / 3;
	}
}
