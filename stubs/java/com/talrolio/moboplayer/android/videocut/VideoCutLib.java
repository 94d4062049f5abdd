// Stand-in for the video cutter (com.talrolio.moboplayer classes are not served anywhere; the
// real one runs an FFmpeg command line inside the native libraries loadNativeLibs names). This
// one runs the same cut with the `ffmpeg` command: from `start` for `duration` ("[h:]mm:ss"),
// at the resolution "W*H" ("" = the input's) and audio sample rate (0 = the input's), into
// outPath. The listener hears on the main thread.
package com.talrolio.moboplayer.android.videocut;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoCutLib {
	private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+)");

	String inPath;
	String outPath;
	String resolution;
	String start;
	String duration;
	int sampleRate;
	String ffmpegLib;
	String commandLib;

	public VideoCutLib(String inPath, String outPath, String resolution, String start, String duration,
			int sampleRate) {
		this.inPath = inPath;
		this.outPath = outPath;
		this.resolution = resolution;
		this.start = start;
		this.duration = duration;
		this.sampleRate = sampleRate;
	}

	/** Names the FFmpeg and command libraries the cut runs in; here the `ffmpeg` command runs it. */
	public void loadNativeLibs(String ffmpegLib, String commandLib) {
		this.ffmpegLib = ffmpegLib;
		this.commandLib = commandLib;
	}

	public void cutAsynchronous(final CutListener listener) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				ArrayList<String> command = new ArrayList<String>();
				command.add("ffmpeg");
				command.add("-nostdin");
				command.add("-y");
				command.add("-ss");
				command.add(start);
				command.add("-i");
				command.add(inPath);
				command.add("-t");
				command.add(duration);
				if (resolution != null && resolution.length() > 0) {
					command.add("-s");
					command.add(resolution.replace("*", "x"));
				}
				if (sampleRate > 0) {
					command.add("-ar");
					command.add(String.valueOf(sampleRate));
				}
				command.add(outPath);
				int result;
				try {
					final int total = seconds(duration);
					Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
					BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
					// ffmpeg ends its progress lines with '\r'.
					StringBuilder line = new StringBuilder();
					int c;
					while ((c = reader.read()) != -1) {
						if (c != '\r' && c != '\n') {
							line.append((char) c);
							continue;
						}
						Matcher m = TIME.matcher(line);
						if (m.find()) {
							final int current = Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60
									+ Integer.parseInt(m.group(3));
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onProgressChanged(current, total);
								}
							});
						}
						line.setLength(0);
					}
					reader.close();
					result = process.waitFor();
				} catch (Exception e) {
					e.printStackTrace();
					result = -1;
				}
				final int finalResult = result;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onFinished(finalResult);
					}
				});
			}
		}.start();
	}

	/** "[h:]mm:ss" in seconds. */
	private static int seconds(String time) {
		int seconds = 0;
		for (String part : time.split(":")) {
			seconds = seconds * 60 + Integer.parseInt(part.trim());
		}
		return seconds;
	}
}
