/*
 * Runs one HTTP request off the main thread and reports to the listener on the main thread. The
 * listener gets onPre first, then onProgressUpdate while the body arrives (only when its length is
 * known), then onFinish with the whole body as UTF-8 text. A non-null body makes the request a
 * POST; a null body leaves it as a GET. A failure or a status outside 2xx ends in onFinish(null).
 */
package com.talrolio.android.nil.net;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One request to the app's service: a GET, or a POST of a JSON body; the listener gets the
 * answer's text, or null when the request failed.
 */
public class SimpleNetAsyncTask extends AsyncTask<Void, Float, String> {

	public interface SimpleNetListener {
		void onPre();

		void onFinish(String data);

		void onProgressUpdate(float p);
	}

	private final String url;
	private final String body;
	private final SimpleNetListener listener;

	public SimpleNetAsyncTask(String url, String body, SimpleNetListener listener) {
		this.url = url;
		this.body = body;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		if (listener != null)
			listener.onPre();
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			// POST is chosen because body is non-null, not because it has any length, so an empty
			// body still posts.
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			// Any status outside 200 to 299, such as 404 or 500, gives null, and the answer's body
			// is not read.
			if (conn.getResponseCode() / 100 != 2)
				return null;
			// This is -1 when the server sends no length, and then no progress is published.
			int length = conn.getContentLength();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) > 0) {
				data.write(buffer, 0, count);
				// Progress is the share received so far: 8192 of 16384 bytes gives 0.5.
				if (length > 0)
					publishProgress(data.size() / (float) length);
			}
			in.close();
			return data.toString("UTF-8");
		} catch (Exception e) {
			// A bad URL, a timeout (10 s to connect, 10 s for each read) or a broken stream all
			// end here as null.
			return null;
		}
	}

	@Override
	protected void onProgressUpdate(Float... values) {
		if (listener != null)
			listener.onProgressUpdate(values[0]);
	}

	@Override
	protected void onPostExecute(String result) {
		if (listener != null)
			listener.onFinish(result);
	}
}
