package com.talrolio.android.nil.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.talrolio.android.nil.tv.lib.OperationLog;
import com.talrolio.android.nil.tv.library.MediaLibrary;
import com.talrolio.android.nil.tv.library.NativeLibrary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

/**
 * The main screen: the library's videos in a list or a grid. The splash and the boot receiver
 * open it.
 */
public class MainActivity extends BaseActivity {

	/** What the native loader reports, line by line. */
	public static String content = "";
	/** The FFmpeg build's CPU name, e.g. "armv7_neon" or "x86". */
	public static String libName = "";

	public static int requestCode_help = 101;
	public static int requestCode_getLib = 102;

	/** The thumbnails' file suffix. */
	public static String Video_Thumb_Suffixes = ".png";
	/** The video played last (pref "current_playpath"). */
	public static String currentplayPath = "";
	/** The library as a list (true) or a grid. */
	public static boolean isListShow = true;
	public static boolean full_screen_play = true;
	public static OperationLog mOperationLog;
	public static String userId = "";

	GridView gridView;
	TextView emptyView;
	GridAdapter adapter;
	ArrayList<MediaLibrary.MediaItem> items = new ArrayList<MediaLibrary.MediaItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The boot receiver opens this screen without the splash, so the start-up work is done here too.
		Global.initSize(this);
		NativeLibrary.loadNativeLibrary();
		Setting.loadSetting(this);
		loadLibrary();

		gridView = (GridView) findViewById(R.id.main_grid);
		emptyView = (TextView) findViewById(R.id.main_empty);
		gridView.setEmptyView(emptyView);
		adapter = new GridAdapter(this, rowTouchListener, handler, 1);
		gridView.setAdapter(adapter);
		showLibrary();
	}

	/** Reads what MediaLibrary stored: the videos, the folders, the play times and the scan types. */
	void loadLibrary() {
		MediaLibrary.init(this);
		MediaLibrary.mediaHashMap = MediaLibrary.readMediaMapInfo(this);
		if (MediaLibrary.mediaHashMap == null)
			MediaLibrary.mediaHashMap = new HashMap<String, MediaLibrary.MediaItem>();
		MediaLibrary.mediaPath = MediaLibrary.readFilePathList(this);
		if (MediaLibrary.mediaPath == null)
			MediaLibrary.mediaPath = new HashMap<String, Boolean>();
		MediaLibrary.mediaPlayTimeMap = MediaLibrary.readMediaTimeMap(this);
		if (MediaLibrary.mediaPlayTimeMap == null)
			MediaLibrary.mediaPlayTimeMap = new HashMap<String, MediaLibrary.TimeItem>();
		MediaLibrary.readExcludeMap(this);
		MediaLibrary.readEncryptMap(this);
		MediaLibrary.readTypeChecked(this);
		Global.typeList = MediaLibrary.getSelectType(MediaLibrary.readScanTypeList(this));
	}

	/** Lists the library's items by name, in the list or grid form the settings choose. */
	void showLibrary() {
		items = new ArrayList<MediaLibrary.MediaItem>(MediaLibrary.mediaHashMap.values());
		Collections.sort(items, new Comparator<MediaLibrary.MediaItem>() {
			@Override
			public int compare(MediaLibrary.MediaItem a, MediaLibrary.MediaItem b) {
				return a.name.compareToIgnoreCase(b.name);
			}
		});
		gridView.setNumColumns(isListShow ? 1 : 4);
		gridView.setBackgroundColor(Global.backgroundColor);
		adapter.setMode(isListShow, true);
		adapter.setCurrentPath(currentplayPath);
		adapter.setList(items);
		adapter.notifyDataSetChanged();
	}

	/** A tap on a row plays its video: the row's tag is the file's path. */
	View.OnTouchListener rowTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP && v.getTag() != null) {
				String path = v.getTag().toString();
				for (int i = 0; i < items.size(); i++)
					if (items.get(i).filefullpath.equals(path))
						startPlay(items.get(i), MainActivity.this, i, items);
			}
			return true;
		}
	};

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == GridAdapter.msg_more) {
				// the row's "more": the file's details
				Intent intent = new Intent(MainActivity.this, DetailDialogActivity.class);
				intent.putExtra("pathKey", (String) msg.obj);
				startActivity(intent);
			}
		}
	};

	/**
	 * Plays the item: first the details prompt when it has several audio tracks or subtitles
	 * that the user hasn't been told of, then the player that the settings choose.
	 */
	public static void startPlay(MediaLibrary.MediaItem item, Activity activity, int index,
			ArrayList<MediaLibrary.MediaItem> list) {
		if (!item.hasAlert && (item.audioInfoList.size() > 1 || item.hasSubTitle)) {
			Intent intent = new Intent(activity, DetailDialogActivity.class);
			intent.putExtra("pathKey", item.filefullpath);
			intent.putExtra("open_video", true);
			intent.putExtra("playList", list);
			intent.putExtra("playIndex", index);
			activity.startActivity(intent);
			return;
		}
		currentplayPath = item.filefullpath;
		long start = 0;
		MediaLibrary.TimeItem time = MediaLibrary.mediaPlayTimeMap == null ? null
				: MediaLibrary.mediaPlayTimeMap.get(item.filefullpath);
		if (time != null)
			start = time.startTime;
		if (Setting.bSystemPlayerDefault) {
			SystemPlayer.startPlayer(activity, start, item.filefullpath, index, list);
		} else {
			CMPlayer.startPlayer(activity, start, item.filefullpath, "", index, list);
		}
	}

	/** A size in bytes as "12.3MB" (or KB, GB). */
	public static String formatFileSize(long size) {
		if (size >= 1024L * 1024 * 1024)
			return String.format(Locale.US, "%.1fGB", size / (1024f * 1024 * 1024));
		if (size >= 1024L * 1024)
			return String.format(Locale.US, "%.1fMB", size / (1024f * 1024));
		return String.format(Locale.US, "%.1fKB", size / 1024f);
	}

	/** A time in milliseconds as hh:mm:ss. */
	public static String formatTime(long ms) {
		long seconds = ms / 1000;
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	/** A time in milliseconds for a list cell: h:mm:ss, or mm:ss under an hour. */
	public static String formatTime1(long ms) {
		long seconds = ms / 1000;
		if (seconds >= 3600)
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}
}
