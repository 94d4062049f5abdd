// Stand-in for the native decoder's subtitle bridge (com.talrolio.moboplayer codec classes are not
// served anywhere): it keeps the folder and file of the FFmpeg build that the app loaded.
package com.talrolio.moboplayer.android.nil.codec;

public class SubtitleJni {

	private static SubtitleJni instance;

	String libDir;
	String ffmpegFileName;

	public SubtitleJni() {
		instance = this;
	}

	public static SubtitleJni getInstance() {
		return instance;
	}

	public void loadFFmpegLibs(String libDir, String ffmpegFileName) {
		this.libDir = libDir;
		this.ffmpegFileName = ffmpegFileName;
	}
}
