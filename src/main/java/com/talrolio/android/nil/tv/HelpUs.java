/*
 * Builds the text block added to a feedback mail from Version, MainActivity.libName and
 * android.os.Build. It opens with two blank lines and a rule so that it stands apart from what the
 * user wrote.
 */
package com.talrolio.android.nil.tv;

import android.os.Build;

/**
 * The facts about the device and the app that a feedback mail carries.
 */
public class HelpUs {

	/**
	 * One fact a line, for example "Android: 14 (API 34)".
	 */
	public static String getBaseInfo() {
		return "\n\n----\n"
				+ "Version: " + Version.getVersionName() + "\n"
				+ "Decoder: " + MainActivity.libName + "\n"
				+ "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\n"
				+ "Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
				+ "CPU: " + Build.SUPPORTED_ABIS[0] + "\n";
	}
}
