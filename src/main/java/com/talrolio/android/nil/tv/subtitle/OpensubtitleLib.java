/*
 * run executes on its own thread: LogIn gives a token, one criteria struct is built, and
 * SearchSubtitles' answers are copied into OpenSubtitleData. Every request goes through call,
 * which builds a fresh client and rejects any status not starting with "200". computeHash reads at
 * most two 64 KiB chunks. The listener is called on this thread, so UI work in it must be posted
 * to the main thread.
 */
package com.talrolio.android.nil.tv.subtitle;

import android.content.Context;

import com.talrolio.android.nil.tv.R;
import com.talrolio.android.nil.tv.Version;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Searches OpenSubtitles (its XML-RPC API) for subtitles of a video: LogIn, then SearchSubtitles
 * by the file's OpenSubtitles hash and size (SEARCH_BY_HASH) or by its name (SEARCH_BY_NAME).
 * The listener gets onSearchFinished with one OpenSubtitleData per answer (an empty list when
 * nothing was found), or onError.
 */
public class OpensubtitleLib extends Thread {
	public static final int SEARCH_BY_HASH = 1;
	public static final int SEARCH_BY_NAME = 2;

	/**
	 * call reads this field on each request, so changing it affects the later searches of every
	 * instance.
	 */
	public static String serverUrl = "http://api.opensubtitles.org/xml-rpc";

	Context mContext;
	String videoPath;
	int searchType;
	OpenSubtitleListener mOpenSubtitleListener = null;

	public OpensubtitleLib(Context context, String videoPath, int searchType) {
		this.mContext = context;
		this.videoPath = videoPath;
		this.searchType = searchType;
	}

	public void setOpenSubtitleListener(OpenSubtitleListener listener) {
		mOpenSubtitleListener = listener;
	}

	@Override
	public void run() {
		ArrayList<OpenSubtitleData> list = new ArrayList<OpenSubtitleData>();
		try {
			// The locale's language code, such as "en", is sent with LogIn.
			String language = mContext.getResources().getConfiguration().locale.getLanguage();
			String userAgent = mContext.getString(R.string.app_name) + " v" + Version.getVersionName();
			Map<String, Object> login = call("LogIn", "", "", language, userAgent);
			// The search below authorizes itself with this token.
			String token = (String) login.get("token");

			File file = new File(videoPath);
			HashMap<String, Object> criteria = new HashMap<String, Object>();
			criteria.put("sublanguageid", "all");
			if (searchType == SEARCH_BY_HASH) {
				criteria.put("moviehash", computeHash(file));
				// Sent as a double because XML-RPC integers are 32-bit, and sizes over 2 GiB would
				// not fit.
				criteria.put("moviebytesize", (double) file.length());
			} else {
				String name = file.getName();
				// The > 0 test keeps a name like ".mkv" whole, and only the last extension is
				// dropped: "movie.part1.avi" gives "movie.part1".
				if (name.lastIndexOf('.') > 0)
					name = name.substring(0, name.lastIndexOf('.'));
				criteria.put("query", name);
			}
			ArrayList<Object> criteriaList = new ArrayList<Object>();
			// SearchSubtitles takes an array of criteria structs; here it holds one.
			criteriaList.add(criteria);
			Map<String, Object> result = call("SearchSubtitles", token, criteriaList);

			// "data" is an array of answers, or false when nothing was found.
			Object data = result.get("data");
			// false, or any other non-array value, leaves the list empty, which is still reported
			// as success.
			if (data instanceof Object[]) {
				for (Object item : (Object[]) data) {
					// Each field is cast to String, so a value of another type throws, and the
					// whole search ends in onError.
					Map<?, ?> answer = (Map<?, ?>) item;
					OpenSubtitleData subtitle = new OpenSubtitleData();
					subtitle.SubDownloadLink = (String) answer.get("SubDownloadLink");
					subtitle.ZipDownloadLink = (String) answer.get("ZipDownloadLink");
					subtitle.MovieYear = (String) answer.get("MovieYear");
					subtitle.SubFileName = (String) answer.get("SubFileName");
					subtitle.SubFormat = (String) answer.get("SubFormat");
					subtitle.LanguageName = (String) answer.get("LanguageName");
					subtitle.MovieImdbRating = (String) answer.get("MovieImdbRating");
					subtitle.SubRating = (String) answer.get("SubRating");
					subtitle.SubDownloadsCnt = (String) answer.get("SubDownloadsCnt");
					list.add(subtitle);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Returning here means a run gives exactly one callback: onError or onSearchFinished.
			if (mOpenSubtitleListener != null)
				mOpenSubtitleListener.onError(e.toString());
			return;
		}
		if (mOpenSubtitleListener != null)
			mOpenSubtitleListener.onSearchFinished(list);
	}

	/**
	 * One XML-RPC call; gives the answer's struct, whose "status" must be "200 OK".
	 */
	@SuppressWarnings("unchecked")
	Map<String, Object> call(String method, Object... params) throws Exception {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL(serverUrl));
		XmlRpcClient client = new XmlRpcClient();
		client.setConfig(config);
		// A non-struct answer makes this cast throw, and the caller sees the exception.
		Map<String, Object> result = (Map<String, Object>) client.execute(method, params);
		String status = (String) result.get("status");
		// Only the prefix is checked: "200 OK" passes, while "401 Unauthorized" throws an
		// IOException naming the method.
		if (status == null || !status.startsWith("200"))
			throw new IOException(method + ": " + status);
		return result;
	}

	/**
	 * OpenSubtitles' file hash: the size plus the 64-bit little-endian words of the first and the
	 * last 64 KiB, as 16 hex digits.
	 */
	static String computeHash(File file) throws IOException {
		long size = file.length();
		// A file under 64 KiB reads its whole length as both chunks.
		int chunk = (int) Math.min(65536, size);
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try {
			// For a 100 000-byte file, the chunks start at 0 and at 34 464 and overlap, but each
			// is summed on its own. The long additions wrap on overflow.
			long hash = size + sumOf(raf, 0, chunk) + sumOf(raf, Math.max(size - 65536, 0), chunk);
			// The zero padding always gives 16 digits. A negative sum prints as its unsigned
			// 64-bit value.
			return String.format("%016x", hash);
		} finally {
			raf.close();
		}
	}

	private static long sumOf(RandomAccessFile raf, long offset, int length) throws IOException {
		byte[] bytes = new byte[length];
		raf.seek(offset);
		raf.readFully(bytes);
		ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		long sum = 0;
		// Fewer than 8 trailing bytes are left out of the sum.
		while (buffer.remaining() >= 8) {
			sum += buffer.getLong();
		}
		return sum;
	}
}
