// Stand-in for the native decoder's subtitle bridge (com.talrolio.moboplayer codec classes are not
// served anywhere). It keeps the folder and file of the FFmpeg build that the app loaded, and does
// the subtitle work in Java: text subtitle files (.srt, .ass/.ssa, .lrc, .smi) are read and parsed
// here; a video's own subtitle streams are read through the `ffprobe`/`ffmpeg` commands, which
// give text streams as SRT. Each opened subtitle is kept under the handle the caller gives (the
// bean index of SoftDecodeSAManager). Picture subtitles (VobSub, PGS) are not decoded.
package com.talrolio.moboplayer.android.nil.codec;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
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

	/** An opened subtitle: where it came from and its lines in time order. */
	static class OpenedSubtitle {
		String path;
		int streamIndex;
		boolean isStream;
		ArrayList<Item> items;
	}

	private static final Comparator<Item> BY_START = new Comparator<Item>() {
		@Override
		public int compare(Item a, Item b) {
			return a.start < b.start ? -1 : (a.start > b.start ? 1 : 0);
		}
	};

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
	 * How many subtitles the file holds: 1 for a text subtitle file with at least one line, the
	 * number of subtitle streams for a media file, 0 when there are none or it can't be read.
	 */
	public int isSubtitleExits(String path) {
		if (isTextSubtitleFile(path)) {
			return parseFile(path).size() > 0 ? 1 : 0;
		}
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
	 * Opens a subtitle under handle: the file itself when it is a text subtitle file, otherwise
	 * the media file's subtitle stream number streamIndex (0 = its first subtitle stream).
	 */
	public void openSubtitleFile(String path, int streamIndex, int handle) {
		OpenedSubtitle subtitle = new OpenedSubtitle();
		subtitle.path = path;
		subtitle.streamIndex = streamIndex;
		subtitle.isStream = !isTextSubtitleFile(path);
		if (subtitle.isStream) {
			try {
				String srt = run("ffmpeg", "-nostdin", "-v", "error", "-i", path, "-map", "0:s:" + streamIndex, "-f", "srt", "-");
				subtitle.items = parseSrt(srt);
			} catch (Exception e) {
				e.printStackTrace();
				subtitle.items = new ArrayList<Item>();
			}
		} else {
			subtitle.items = parseFile(path);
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

	/** Closes the opened subtitle streams (not files) with this stream number. */
	public void closeSubtitle2(int streamIndex) {
		synchronized (opened) {
			for (Integer handle : new ArrayList<Integer>(opened.keySet())) {
				OpenedSubtitle subtitle = opened.get(handle);
				if (subtitle.isStream && subtitle.streamIndex == streamIndex)
					opened.remove(handle);
			}
		}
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

	private static boolean isTextSubtitleFile(String path) {
		String name = path.toLowerCase();
		return name.endsWith(".srt") || name.endsWith(".ass") || name.endsWith(".ssa") || name.endsWith(".lrc")
				|| name.endsWith(".smi");
	}

	private static ArrayList<Item> parseFile(String path) {
		ArrayList<Item> items = new ArrayList<Item>();
		try {
			String text = readText(new File(path));
			String name = path.toLowerCase();
			if (name.endsWith(".srt"))
				items = parseSrt(text);
			else if (name.endsWith(".ass") || name.endsWith(".ssa"))
				items = parseAss(text);
			else if (name.endsWith(".lrc"))
				items = parseLrc(text);
			else if (name.endsWith(".smi"))
				items = parseSmi(text);
		} catch (IOException e) {
			e.printStackTrace();
		}
		Collections.sort(items, BY_START);
		return items;
	}

	/** The file's text: by its byte-order mark, else UTF-8 when it is valid UTF-8, else GBK. */
	private static String readText(File file) throws IOException {
		byte[] bytes = readAll(new FileInputStream(file));
		if (bytes.length >= 3 && (bytes[0] & 0xff) == 0xef && (bytes[1] & 0xff) == 0xbb && (bytes[2] & 0xff) == 0xbf)
			return new String(bytes, 3, bytes.length - 3, "UTF-8");
		if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xfe)
			return new String(bytes, 2, bytes.length - 2, "UTF-16LE");
		if (bytes.length >= 2 && (bytes[0] & 0xff) == 0xfe && (bytes[1] & 0xff) == 0xff)
			return new String(bytes, 2, bytes.length - 2, "UTF-16BE");
		try {
			return Charset.forName("UTF-8").newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			return new String(bytes, "GBK");
		}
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
			.compile("(\\d+):(\\d+):(\\d+)[,.](\\d+)\\s*-->\\s*(\\d+):(\\d+):(\\d+)[,.](\\d+)");

	/** SRT: "00:00:01,500 --> 00:00:04,000" then the text lines up to a blank line. */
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

	/** ASS/SSA: the "Dialogue:" lines of [Events], whose fields "Format:" names. */
	static ArrayList<Item> parseAss(String text) {
		ArrayList<Item> items = new ArrayList<Item>();
		int startField = 1, endField = 2, textField = 9, fieldCount = 10;
		boolean inEvents = false;
		for (String line : text.replace("\r", "").split("\n")) {
			line = line.trim();
			if (line.startsWith("[")) {
				inEvents = line.equalsIgnoreCase("[Events]");
			} else if (inEvents && line.startsWith("Format:")) {
				String[] fields = line.substring(7).split(",");
				fieldCount = fields.length;
				for (int i = 0; i < fields.length; i++) {
					String field = fields[i].trim();
					if (field.equalsIgnoreCase("Start"))
						startField = i;
					else if (field.equalsIgnoreCase("End"))
						endField = i;
					else if (field.equalsIgnoreCase("Text"))
						textField = i;
				}
			} else if (inEvents && line.startsWith("Dialogue:")) {
				String[] fields = line.substring(9).split(",", fieldCount);
				if (fields.length < fieldCount)
					continue;
				Item item = new Item();
				item.start = assTime(fields[startField].trim());
				item.end = assTime(fields[endField].trim());
				item.text = fields[textField].replaceAll("\\{[^}]*\\}", "").replace("\\N", "\n").replace("\\n", "\n")
						.replace("\\h", " ");
				items.add(item);
			}
		}
		return items;
	}

	/** "h:mm:ss.cc" in ms. */
	private static long assTime(String time) {
		String[] parts = time.split("[:.]");
		return ms(parts[0], parts[1], parts[2], parts.length > 3 ? parts[3] : "0");
	}

	private static final Pattern LRC_TAG = Pattern.compile("\\[(\\d+):(\\d+)(?:[.:](\\d+))?\\]");

	/** LRC: "[mm:ss.xx]text"; each line lasts until the next one starts. */
	static ArrayList<Item> parseLrc(String text) {
		ArrayList<Item> items = new ArrayList<Item>();
		for (String line : text.replace("\r", "").split("\n")) {
			Matcher m = LRC_TAG.matcher(line);
			ArrayList<Long> times = new ArrayList<Long>();
			int textStart = 0;
			while (m.find() && m.start() == textStart) {
				times.add(ms("0", m.group(1), m.group(2), m.group(3) == null ? "0" : m.group(3)));
				textStart = m.end();
			}
			for (Long time : times) {
				Item item = new Item();
				item.start = time;
				item.text = line.substring(textStart).trim();
				items.add(item);
			}
		}
		endAtNext(items);
		return items;
	}

	private static final Pattern SMI_SYNC = Pattern.compile("<sync[^>]*start\\s*=\\s*\"?(\\d+)[^>]*>",
			Pattern.CASE_INSENSITIVE);

	/** SAMI: each "<SYNC Start=ms>" block lasts until the next one; a blank block is a gap. */
	static ArrayList<Item> parseSmi(String text) {
		ArrayList<Item> items = new ArrayList<Item>();
		Matcher m = SMI_SYNC.matcher(text);
		Item last = null;
		int lastEnd = 0;
		while (m.find()) {
			if (last != null)
				last.text = smiText(text.substring(lastEnd, m.start()));
			last = new Item();
			last.start = Long.parseLong(m.group(1));
			items.add(last);
			lastEnd = m.end();
		}
		if (last != null)
			last.text = smiText(text.substring(lastEnd));
		endAtNext(items);
		ArrayList<Item> shown = new ArrayList<Item>();
		for (Item item : items) {
			if (item.text.length() > 0)
				shown.add(item);
		}
		return shown;
	}

	private static String smiText(String block) {
		int bodyEnd = block.toLowerCase().indexOf("</body>");
		if (bodyEnd >= 0)
			block = block.substring(0, bodyEnd);
		return block.replaceAll("[\r\n]", "").replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("<[^>]*>", "")
				.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").trim();
	}

	/** Each item ends where the next starts; the last one never ends. */
	private static void endAtNext(ArrayList<Item> items) {
		Collections.sort(items, BY_START);
		for (int i = 0; i < items.size(); i++) {
			items.get(i).end = i + 1 < items.size() ? items.get(i + 1).start : Long.MAX_VALUE;
		}
	}

	/** h, m, s and a fraction of a second ("5" = 500 ms, "50" = 500 ms, "500" = 500 ms). */
	private static long ms(String h, String m, String s, String fraction) {
		long ms = (Long.parseLong(h) * 3600 + Long.parseLong(m) * 60 + Long.parseLong(s)) * 1000;
		String f = (fraction + "00").substring(0, 3);
		return ms + Long.parseLong(f);
	}
}
