/*
 * Builds a real video file under external storage by running an external ffmpeg process on a
 * generated test pattern and a sine tone, and returns the file only once that process has exited
 * successfully.
 */
package com.talrolio.android.nil.tv;

import android.os.Environment;

import java.io.File;

/** Small real videos for the tests, made with Debian's ffmpeg under the device's storage. */
public class SampleVideos {

	/** A video of the given length and size with a sine tone, over 1 MB so that scans keep it. */
	public static File make(String relativePath, int seconds, String size) throws Exception {
		// The parent folders are made first, so that a relative path such as "Movies/clip.mp4" has
		// a folder to be written into.
		File file = new File(Environment.getExternalStorageDirectory(), relativePath);
		file.getParentFile().mkdirs();
		Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y",
				"-f", "lavfi", "-i", "testsrc=duration=" + seconds + ":size=" + size + ":rate=25",
				"-f", "lavfi", "-i", "sine=duration=" + seconds, "-shortest",
				"-vf", "noise=alls=40:allf=t", "-c:v", "mpeg4", "-b:v", "4M", "-c:a", "aac", file.getPath()).inheritIO().start();
		// A non-zero exit code means there is no usable file, so the test stops here instead of
		// going on with a missing or partial video.
		if (p.waitFor() != 0)
			throw new IllegalStateException("ffmpeg failed for " + file);
		return file;
	}
}
