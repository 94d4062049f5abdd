/*
 * run fetches the link with 10-second timeouts and streams the body through GZIPInputStream into a
 * file beside the video. It then reports exactly once: onDecompressFinished with the path, or
 * onError with the HTTP code or the exception. A failure after the file is opened deletes it. The
 * listener is called on this thread.
 */
package com.talrolio.android.nil.tv.subtitle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * Downloads one OpenSubtitles subtitle (SubDownloadLink, a gzip file) and unpacks it beside the
 * video under its SubFileName; the listener then gets onDecompressFinished(path), or onError.
 */
public class SubtitleDownloadThread extends Thread {
	String downloadLink;
	String videoPath;
	String subFileName;
	OpenSubtitleListener mOpenSubtitleListener = null;

	public SubtitleDownloadThread(String SubDownloadLink, String videoPath, String SubFileName) {
		this.downloadLink = SubDownloadLink;
		this.videoPath = videoPath;
		this.subFileName = SubFileName;
	}

	public void setOpenSubtitleListener(OpenSubtitleListener listener) {
		mOpenSubtitleListener = listener;
	}

	@Override
	public void run() {
		// The server's name is reduced to its last segment, so the file stays in the video's folder.
		File savedFile = new File(new File(videoPath).getParentFile(), new File(subFileName).getName());
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(downloadLink).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			int code = connection.getResponseCode();
			if (code != 200) {
				// A non-200 answer returns before any file is created.
				connection.disconnect();
				if (mOpenSubtitleListener != null)
					mOpenSubtitleListener.onError("HTTP " + code);
				return;
			}
			// GZIPInputStream reads the gzip header here, so a body that is not gzip throws before
			// the output file exists.
			InputStream in = new GZIPInputStream(connection.getInputStream());
			OutputStream out = new FileOutputStream(savedFile);
			byte[] buffer = new byte[10 * 1024];
			int count;
			// finally closes both streams and disconnects even when a read fails; the exception
			// then reaches the outer catch.
			try {
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
				in.close();
				connection.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Removes partial output so no truncated subtitle stays beside the video; for a file
			// that was never created, delete does nothing.
			savedFile.delete();
			if (mOpenSubtitleListener != null)
				mOpenSubtitleListener.onError(e.toString());
			return;
		}
		if (mOpenSubtitleListener != null)
			mOpenSubtitleListener.onDecompressFinished(savedFile.getPath());
	}
}
