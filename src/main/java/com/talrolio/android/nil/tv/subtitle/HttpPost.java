/*
 * Opens the connection with 10-second timeouts, reads the whole body into memory and decodes it as
 * UTF-8. finally disconnects on every path.
 */
package com.talrolio.android.nil.tv.subtitle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GETs that give the answer's body as text (UTF-8).
 */
public class HttpPost {

	/**
	 * GETs url: the body on HTTP 200, otherwise null. A failed connection throws.
	 */
	public String httpGet(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// getResponseCode sends the request. On any code other than 200, null is returned
			// without reading the body.
			if (connection.getResponseCode() != 200)
				return null;
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			// read gives -1 at the end of the stream. The > 0 test also stops on 0, which read
			// returns only for an empty buffer.
			while ((count = in.read(buffer)) > 0) {
				data.write(buffer, 0, count);
			}
			in.close();
			return data.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
