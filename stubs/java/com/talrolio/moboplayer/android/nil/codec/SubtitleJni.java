// Stand-in for the native decoder's subtitle bridge (com.talrolio.moboplayer codec classes are not
// served anywhere). It keeps the folder and file of the FFmpeg build that the app loaded, and reads
// subtitles through the `ffprobe`/`ffmpeg` commands: a subtitle file (any format FFmpeg reads) or
// a video's own subtitle stream is given as SRT, whose lines are kept in Java. Each opened
// subtitle is kept under the handle the caller gives (the bean index of SoftDecodeSAManager).
// Picture subtitles (VobSub, PGS) are not decoded.
package com.talrolio.moboplayer.android.nil.codec;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubtitleJni {

	/** getSubtitleType's answer for a text subtitle. */
	public static final int TYPE_TEXT = 2;

	private static SubtitleJni instance;

	String libDir;
	String ffmpegFileName;

	/** One line of a subtitle, shown from start to end (ms). */
	static class Item {
		long start;
		long end;
		String text;
	}

	/** An opened subtitle: its stream number and its lines in time order. */
	static class OpenedSubtitle {
		int streamIndex;
		ArrayList<Item> items;
	}

	private final HashMap<Integer, OpenedSubtitle> opened = new HashMap<Integer, OpenedSubtitle>();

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

	/**
	 * How many subtitle streams the file holds (1 for a subtitle file), 0 when there are none or it
	 * can't be read.
	 */
	public int isSubtitleExits(String path) {
		try {
			String out = run("ffprobe", "-v", "error", "-select_streams", "s", "-show_entries", "stream=index",
					"-of", "csv=p=0", path);
			int count = 0;
			for (String line : out.split("\n")) {
				if (line.trim().length() > 0)
					count++;
			}
			return count;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Opens the file's subtitle stream number streamIndex (0 = its first subtitle stream, a
	 * subtitle file's only one) under handle.
	 */
	public void openSubtitleFile(String path, int streamIndex, int handle) {
		OpenedSubtitle subtitle = new OpenedSubtitle();
		subtitle.streamIndex = streamIndex;
		try {
			String srt = run("ffmpeg", "-nostdin", "-v", "error", "-i", path, "-map", "0:s:" + streamIndex, "-f", "srt", "-");
			subtitle.items = parseSrt(srt);
		} catch (Exception e) {
			e.printStackTrace();
			subtitle.items = new ArrayList<Item>();
		}
		synchronized (opened) {
			opened.put(handle, subtitle);
		}
	}

	public void closeSubtitle(int handle) {
		synchronized (opened) {
			opened.remove(handle);
		}
	}

	/** The native side closes its stream decoder here; closeSubtitle, called next, drops the lines. */
	public void closeSubtitle2(int streamIndex) {
	}

	/** TYPE_TEXT when a subtitle with this stream number is open, otherwise 0. */
	public int getSubtitleType(int streamIndex) {
		synchronized (opened) {
			for (OpenedSubtitle subtitle : opened.values()) {
				if (subtitle.streamIndex == streamIndex)
					return TYPE_TEXT;
			}
		}
		return 0;
	}

	/** The text shown at time ms (lines joined by "\n"), or null when nothing is shown. */
	public String getSubtitleByTime(int ms, int handle) {
		OpenedSubtitle subtitle;
		synchronized (opened) {
			subtitle = opened.get(handle);
		}
		if (subtitle == null)
			return null;
		StringBuilder sb = null;
		for (Item item : subtitle.items) {
			if (item.start > ms)
				break;
			if (ms < item.end) {
				if (sb == null)
					sb = new StringBuilder(item.text);
				else
					sb.append("\n").append(item.text);
			}
		}
		return sb == null ? null : sb.toString();
	}

	/** Picture subtitles are not decoded here, so there is never a picture. */
	public Bitmap getImageSubtitleByTime(int ms, ByteBuffer buffer) {
		return null;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		try {
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}

	/** Runs a command and gives its standard output; a failing command throws. */
	private static String run(String... command) throws IOException, InterruptedException {
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.redirectError(ProcessBuilder.Redirect.to(new File("/dev/null")));
		Process process = builder.start();
		byte[] out = readAll(process.getInputStream());
		if (process.waitFor() != 0)
			throw new IOException(command[0] + " failed on " + command[command.length - 1]);
		return new String(out, "UTF-8");
	}

	private static final Pattern SRT_TIME = Pattern
			.compile("(\\d+):(\\d+):(\\d+),(\\d+) --> (\\d+):(\\d+):(\\d+),(\\d+)");

	/** SRT as ffmpeg writes it: "00:00:01,500 --> 00:00:04,000" then the text lines up to a blank line. */
	static ArrayList<Item> parseSrt(String text) {
		ArrayList<Item> items = new ArrayList<Item>();
		Item item = null;
		for (String line : text.replace("\r", "").split("\n")) {
			Matcher m = SRT_TIME.matcher(line);
			if (m.find()) {
				item = new Item();
				item.start = ms(m.group(1), m.group(2), m.group(3), m.group(4));
				item.end = ms(m.group(5), m.group(6), m.group(7), m.group(8));
				item.text = null;
				items.add(item);
			} else if (line.trim().length() == 0) {
				item = null;
			} else if (item != null) {
				item.text = item.text == null ? line : item.text + "\n" + line;
			}
		}
		for (Item i : items) {
			if (i.text == null)
				i.text = "";
		}
		return items;
	}

	/** h, m, s and ms in ms. */
	private static long ms(String h, String m, String s, String ms) {
		return (Long.parseLong(h) * 3600 + Long.parseLong(m) * 60 + Long.parseLong(s)) * 1000 + Long.parseLong(ms);
	}
}
