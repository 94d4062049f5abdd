/*
 * Holds fixed version constants. getVersionName formats mainVersion and versionNum with "%s.%d",
 * giving "1.3.314".
 */
package com.talrolio.android.nil.tv;

public final class Version {
	public final static String mainVersion = "1.3";
	public final static int versionNum = 314;
	public final static String platform = "";
	public final static String buildDate = "Wed, 24 June 2016 10:40:30 CST";

	public final static String getVersionName() {
		return String.format("%s.%d", mainVersion, versionNum);
	}
}
