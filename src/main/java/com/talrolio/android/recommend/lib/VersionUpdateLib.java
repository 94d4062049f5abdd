package com.talrolio.android.recommend.lib;

/**
 * Where the newest version of the app is downloaded, as the service's update answer gives it
 * (filled by RecommendLib.checkUpdate).
 */
public class VersionUpdateLib {
	/** The download page for Chinese-language users. */
	public static String downloadUrl1 = null;
	/** The direct download, used when the first way can't be opened. */
	public static String downloadUrl2 = null;
}
