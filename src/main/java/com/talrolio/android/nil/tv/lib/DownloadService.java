/*
 * A started service that keeps one static download list for the whole process and one worker
 * thread per running URL. onStartCommand hands the request to startDownload. startDownload finds
 * or adds the item under the class lock, marks its URL as running and starts a DownloadThread. The
 * thread writes bytes and progress into the shared item, then removes its URL and asks the main
 * thread to stop the service if nothing is left. Every access to downloadList and runningUrls
 * takes the DownloadService.class lock, through synchronized static methods or synchronized
 * blocks.
 */
package com.talrolio.android.nil.tv.lib;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.talrolio.android.nil.tv.Global;
import com.talrolio.android.nil.tv.R;
import com.talrolio.android.recommend.lib.DataSaveLib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Downloads streams into Global.rootPath/download. Started with the extras "msg_download_data"
 * (a DownloadData with fileName, format and downloadUrl) and "msg_download_key" = 1 (start).
 * One thread per download, from the file's start into the download folder under its fileName; a
 * URL already in the list downloads again unless it is running or finished.
 * The list is kept with DataSaveLib (filesDir/download_list), saved about once a second while
 * bytes come in, so DownloadActivity shows it after a restart too. The service stops itself
 * once no download runs.
 */
public class DownloadService extends Service {
	public static final int key_start = 1;
	private static final String list_name = "download_list";

	/**
	 * Stays null until loadList first runs. It is static, so the service and DownloadActivity see
	 * the same list.
	 */
	private static ArrayList<DownloadData> downloadList = null;
	/** The URLs being downloaded now. */
	private static HashSet<String> runningUrls = new HashSet<String>();

	Handler mHandler = new Handler();

	/**
	 * A copy of the download list (the items themselves are shared and keep changing while they
	 * download). Reads the saved list the first time.
	 */
	public static synchronized ArrayList<DownloadData> getDownloadList(Context con) {
		// The method is synchronized on the class, so it holds the same lock as the blocks that
		// add to the list.
		loadList(con);
		return new ArrayList<DownloadData>(downloadList);
	}

	@SuppressWarnings("unchecked")
	private static void loadList(Context con) {
		// Not synchronized itself; both of its callers hold the class lock when they call it.
		if (downloadList == null) {
			Object data = new DataSaveLib(con, "", list_name).getData();
			// Anything else, such as nothing saved yet, starts an empty list.
			if (data instanceof ArrayList) {
				downloadList = (ArrayList<DownloadData>) data;
			} else {
				downloadList = new ArrayList<DownloadData>();
			}
		}
	}

	private static synchronized void saveList(Context con) {
		// The list is copied under the lock, so the saved list isn't changed by adds made while it
		// is written.
		new DataSaveLib(con, "", list_name).saveData(new ArrayList<DownloadData>(downloadList));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, or any key other than key_start, starts nothing but still reaches the
		// idle check.
		if (intent != null && intent.getIntExtra("msg_download_key", 0) == key_start) {
			DownloadData data = (DownloadData) intent.getSerializableExtra("msg_download_data");
			if (data != null && data.downloadUrl != null) {
				startDownload(data);
			}
		}
		// Checked after every command, so a request that starts nothing, such as one for a
		// finished URL, ends an idle service.
		stopIfIdle();
		return START_NOT_STICKY;
	}

	/**
	 * Adds a new URL to the list, or takes the listed item of that URL, and downloads it unless it
	 * is running or finished already.
	 */
	private void startDownload(DownloadData data) {
		DownloadData item = null;
		synchronized (DownloadService.class) {
			loadList(this);
			for (int i = 0; i < downloadList.size(); i++) {
				// Items are matched by URL only; the fileName of a later request for a listed URL
				// is ignored.
				if (data.downloadUrl.equals(downloadList.get(i).downloadUrl)) {
					item = downloadList.get(i);
					break;
				}
			}
			if (item == null) {
				item = data;
				item.size = 0;
				item.finished_size = 0;
				// For fileName "a.mp4" the path is Global.rootPath/download/a.mp4. Two URLs with
				// the same fileName share a path.
				item.savePath = Global.rootPath + File.separator + "download" + File.separator + item.fileName;
				downloadList.add(item);
			} else if (item.size > 0 && item.finished_size >= item.size) {
				return;
			}
			// add returns false when a thread for this URL is still running, so a second tap
			// starts nothing.
			if (!runningUrls.add(item.downloadUrl)) {
				return;
			}
		}
		// Called outside the block, since saveList takes the class lock itself.
		saveList(this);
		Toast.makeText(this, getString(R.string.download_started, item.fileName), Toast.LENGTH_SHORT).show();
		// The thread holds the application context rather than the service, which may stop before
		// the thread ends.
		new DownloadThread(item, getApplicationContext()).start();
	}

	private void stopIfIdle() {
		synchronized (DownloadService.class) {
			if (!runningUrls.isEmpty())
				return;
		}
		stopSelf();
	}

	/**
	 * Downloads one item into its savePath over HTTP.
	 */
	class DownloadThread extends Thread {
		DownloadData item;
		Context context;

		DownloadThread(DownloadData item, Context context) {
			this.item = item;
			this.context = context;
		}

		@Override
		public void run() {
			HttpURLConnection con = null;
			InputStream in = null;
			OutputStream out = null;
			try {
				File file = new File(item.savePath);
				file.getParentFile().mkdirs();
				con = (HttpURLConnection) new URL(item.downloadUrl).openConnection();
				con.setConnectTimeout(10000);
				con.setReadTimeout(10000);
				int code = con.getResponseCode();
				// Any code other than 200 goes to the catch, which leaves the item unfinished.
				if (code != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + code + " for " + item.downloadUrl);
				}
				// The file is written again from its first byte, so progress restarts at 0.
				item.finished_size = 0;
				// getContentLengthLong gives -1 when the length is unknown, which becomes 0 here.
				item.size = Math.max(con.getContentLengthLong(), 0);
				in = con.getInputStream();
				// FileOutputStream empties any older file at this path first.
				out = new FileOutputStream(file);
				byte[] buffer = new byte[16384];
				int n;
				long lastSave = System.currentTimeMillis();
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					item.finished_size += n;
					long now = System.currentTimeMillis();
					// Saves at most once per 1000 ms. With a read every 100 ms, that is about one
					// save per ten reads.
					if (now - lastSave >= 1000) {
						saveList(context);
						lastSave = now;
					}
				}
				out.flush();
				if (item.size <= 0) {
					// no length was given: the end of the stream is the end of the file
					item.size = item.finished_size;
				}
			} catch (Exception e) {
				// the item stays unfinished; starting it again downloads it again
				e.printStackTrace();
			} finally {
				try {
					if (in != null)
						in.close();
				} catch (IOException e) {
				}
				try {
					if (out != null)
						out.close();
				} catch (IOException e) {
				}
				if (con != null)
					con.disconnect();
				// The URL is freed before the final save and the idle check, so that check can see
				// nothing is running.
				synchronized (DownloadService.class) {
					runningUrls.remove(item.downloadUrl);
				}
				saveList(context);
				// mHandler was made on the thread that created the service, so stopIfIdle runs
				// there rather than on this worker.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						stopIfIdle();
					}
				});
			}
		}
	}
}
