/*
 * getFileMD5 streams a file through MD5 and formats the digest as hex. GetMd5HashAsyncTask runs it
 * in the background and hands the result to an optional listener, with onPre before the work and
 * onFinish after it.
 */
package com.talrolio.android.nil.tv.lib;

import android.os.AsyncTask;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 of a media file's content: the file's hash with the online service (danmaku, play reports).
 */
public class MD5CheckLib {

	/**
	 * The MD5 of the whole file as 32 lower-case hex digits, or null if it can't be read.
	 */
	public static String getFileMD5(String path) {
		InputStream in = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			in = new FileInputStream(path);
			// Reads in 64 KiB chunks, so memory use stays the same whatever the file's size.
			byte[] buffer = new byte[64 * 1024];
			int count;
			while ((count = in.read(buffer)) > 0) {
				md.update(buffer, 0, count);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest()) {
				// The & 0xff keeps negative bytes to two digits: -1 gives "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, a missing file included, gives null rather than an exception.
			return null;
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Hashes the file given to execute off the UI thread; listener.onFinish gets the hash (null
	 * if the file can't be read) on the UI thread.
	 */
	public static class GetMd5HashAsyncTask extends AsyncTask<String, Void, String> {

		public interface GetMd5HashListener {
			void onPre();

			void onFinish(String md5);
		}

		public GetMd5HashListener listener;

		@Override
		protected void onPreExecute() {
			// The listener is read when the task runs, so it must be set before execute().
			if (listener != null)
				listener.onPre();
		}

		@Override
		protected String doInBackground(String... params) {
			// Only the first path is hashed; further arguments are ignored.
			return getFileMD5(params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			if (listener != null)
				listener.onFinish(result);
		}
	}
}
