/*
 * Loads the stored media library into MediaLibrary's static maps, filters and sorts it into items,
 * and shows it through GridAdapter. Every play, whether from a tap, the remote, a boot list, a
 * stream handed in or a player's broadcast, goes through startPlay. startPlay records the play
 * list in Global.teleplayList and Global.currentIndex before it starts SystemPlayer or CMPlayer.
 * onCreate must load the settings and the library before showLibrary, because showLibrary reads
 * MediaLibrary.mediaHashMap, mediaPath and the Setting flags. Rename and delete change the disk,
 * update mediaHashMap, save it with seliMediaList and redraw.
 */
package com.talrolio.android.nil.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.talrolio.android.nil.net.MoboNetUtil;
import com.talrolio.android.nil.net.SimpleNetAsyncTask;
import com.talrolio.android.nil.tv.lib.LocalVideoScanLib;
import com.talrolio.android.nil.tv.lib.LogConfigurationData;
import com.talrolio.android.nil.tv.lib.OperationLog;
import com.talrolio.android.nil.tv.library.MediaLibrary;
import com.talrolio.android.nil.tv.library.NativeLibrary;
import com.talrolio.android.nil.tv.multiplewindow.MultipleWindowListActivity;
import com.talrolio.android.view.BackgroundAdapter;
import com.talrolio.android.view.CancelHideDialogCreateLib;
import com.talrolio.android.view.TopMenuViewLib;
import com.talrolio.mobo.android.nil.online.Activity.MoboFrame;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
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

	/**
	 * Request codes for startActivityForResult; this class starts activities with requestCode_scan
	 * and requestCode_setting, and onActivityResult treats requestCode_setting specially.
	 */
	public static int requestCode_help = 101;
	public static int requestCode_getLib = 102;
	public static int requestCode_scan = 103;
	public static int requestCode_setting = 104;

	/** The thumbnails' file suffix. */
	public static String Video_Thumb_Suffixes = ".png";
	/** The video played last (pref "current_playpath"). */
	public static String currentplayPath = "";
	/** The library as a list (true) or a grid. */
	public static boolean isListShow = true;
	public static boolean full_screen_play = true;
	/**
	 * Null until startOperationLog runs in onCreate; onDestroy writes it, so that order must hold.
	 */
	public static OperationLog mOperationLog;
	/**
	 * Set from MoboNetUtil.getUUID in startOperationLog.
	 */
	public static String userId = "";

	GridView gridView;
	TextView emptyView;
	View menuButton;
	GridAdapter adapter;
	TopMenuViewLib topMenu;
	/**
	 * The rows in display order; the grid's listeners index it by position, so it must stay the
	 * same list the adapter was last given; showLibrary replaces both together.
	 */
	ArrayList<MediaLibrary.MediaItem> items = new ArrayList<MediaLibrary.MediaItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The boot receiver opens this screen without the splash, so the start-up work is done here too.
		Global.initSize(this);
		// These steps come before showLibrary, which reads the library maps, the settings and
		// Global's values.
		NativeLibrary.loadNativeLibrary();
		Setting.loadSetting(this);
		loadLibrary();
		startOperationLog();

		gridView = (GridView) findViewById(R.id.main_grid);
		emptyView = (TextView) findViewById(R.id.main_empty);
		gridView.setEmptyView(emptyView);
		// The adapter reports a row's "more" press to handler as GridAdapter.msg_more, with the
		// file path in obj.
		adapter = new GridAdapter(this, rowTouchListener, handler, 1);
		gridView.setAdapter(adapter);
		gridView.setOnItemSelectedListener(previewListener);
		// the remote: OK plays the selected item, a long press of OK opens its file menu
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startPlay(items.get(position), MainActivity.this, position, items);
			}
		});
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showFileMenu(items.get(position).filefullpath);
				return true;
			}
		});
		menuButton = findViewById(R.id.main_menu);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTopMenu();
			}
		});
		// Stays registered while the activity exists, also in the background, until onDestroy
		// unregisters it.
		registerReceiver(playNextReceiver, new IntentFilter("PLAY_NEXT_ACTION"));
		showLibrary();

		// Null when this is not a boot start; the cast is unchecked.
		ArrayList<String> bootList = (ArrayList<String>) getIntent().getSerializableExtra("boot_list");
		if (bootList != null && !bootList.isEmpty()) {
			playBootList(bootList);
		} else if (MediaLibrary.mediaHashMap.isEmpty() && MediaLibrary.mediaPath.isEmpty()) {
			// a first start: a quick look for videos on the storage
			new LocalVideoScanLib(this, handler, LocalVideoScanLib.scan_type_quick).start();
		}
		// a stream handed over by another app or a link plays in the player that the settings choose;
		// a boot start's data only marks it as one
		if (bootList == null && getIntent().getData() != null) {
			// A bare item carrying only the path; the null list makes startPlay build a one-item
			// play list.
			MediaLibrary.MediaItem stream = new MediaLibrary.MediaItem();
			stream.filefullpath = getIntent().getDataString();
			startPlay(stream, this, 0, null);
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy so the receiver can't fire on a destroyed activity.
		unregisterReceiver(playNextReceiver);
		// this run's plays, for the upload at a later start
		mOperationLog.writeLog();
		super.onDestroy();
	}

	/**
	 * The play log: this install's id, the log that the players add to, and the upload of the
	 * log that earlier runs wrote, when the service's log settings allow it.
	 */
	void startOperationLog() {
		userId = MoboNetUtil.getUUID(this);
		WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// A missing WifiManager counts as Wi-Fi off; the same flag goes to OperationLog and to
		// checkUpload.
		final boolean isWifiEnabled = wifi != null && wifi.isWifiEnabled();
		mOperationLog = new OperationLog(userId, isWifiEnabled);
		new SimpleNetAsyncTask(Global.serverAddress + "log/config", null, new SimpleNetAsyncTask.SimpleNetListener() {
			@Override
			public void onPre() {
			}

			@Override
			public void onFinish(String data) {
				// Gson returns null for null input, which config != null covers; malformed JSON is
				// swallowed, so that run uploads nothing.
				try {
					LogConfigurationData config = new Gson().fromJson(data, LogConfigurationData.class);
					if (config != null && config.checkUpload(isWifiEnabled))
						mOperationLog.readLog();
				} catch (JsonSyntaxException e) {
				}
			}

			@Override
			public void onProgressUpdate(float p) {
			}
		}).executeOnExecutor(SimpleNetAsyncTask.THREAD_POOL_EXECUTOR);
	}

	/** Reads what MediaLibrary stored: the videos, the folders, the play times and the scan types. */
	void loadLibrary() {
		// init must come before the reads below.
		MediaLibrary.init(this);
		// Each read returns null when nothing is stored, so each result is replaced with an empty
		// map and later code needs no null checks.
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

	/**
	 * Lists the library's items in the order MyComparator's count picks, in the list or grid form
	 * the settings choose; the videos of hidden folders only when the settings show them.
	 */
	void showLibrary() {
		// A fresh list, so the list the adapter holds is never changed under it.
		items = new ArrayList<MediaLibrary.MediaItem>();
		for (MediaLibrary.MediaItem item : MediaLibrary.mediaHashMap.values()) {
			// The key is the file's folder, e.g. "/sdcard/Movies/a.mp4" gives "/sdcard/Movies".
			// null means the folder is not listed and is shown; false means hidden unless
			// bShowHideFile. The null test comes first so the unboxing can't fail.
			Boolean shown = MediaLibrary.mediaPath.get(new File(item.filefullpath).getParent());
			if (shown == null || shown || Setting.bShowHideFile)
				items.add(item);
		}
		// MyComparator takes the count modulo 3, so a count that keeps growing is fine; e.g. 4
		// sorts newest first.
		Collections.sort(items, new MyComparator(MyComparator.sort_count));
		// Grid and adapter must agree on the column count: 1 for the list, 4 for the grid.
		gridView.setNumColumns(isListShow ? 1 : 4);
		adapter.setColumns(isListShow ? 1 : 4);
		// the settings' background: a picture, or the colour (picture 0)
		if (Global.bgImgIndex > 0)
			gridView.setBackgroundResource(BackgroundAdapter.resourceId[Global.bgImgIndex]);
		else
			gridView.setBackgroundColor(Global.backgroundColor);
		adapter.setMode(isListShow, true);
		// Lets the adapter mark the item played last.
		adapter.setCurrentPath(currentplayPath);
		adapter.setList(items);
		adapter.notifyDataSetChanged();
	}

	/** A tap on a row plays its video: the row's tag is the file's path. */
	View.OnTouchListener rowTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Only ACTION_UP starts a play, so one tap gives one start; returning true consumes
			// every touch event on the row.
			if (event.getAction() == MotionEvent.ACTION_UP && v.getTag() != null) {
				String path = v.getTag().toString();
				for (int i = 0; i < items.size(); i++)
					if (items.get(i).filefullpath.equals(path))
						startPlay(items.get(i), MainActivity.this, i, items);
			}
			return true;
		}
	};

	/** The focused cell shows its moving preview once its thumbnail is there. */
	AdapterView.OnItemSelectedListener previewListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The bound check keeps a selection event from indexing past items.
			if (position < items.size() && adapter.isCanPreview(position)) {
				MediaLibrary.MediaItem item = items.get(position);
				adapter.setPreview(position, item.filefullpath, (int) item.videoFullTime);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == GridAdapter.msg_more) {
				showFileMenu((String) msg.obj);
			} else if (msg.what == 31 || msg.what == LocalVideoScanLib.msg_scan_finished) {
				// folders shown again, or a scan done
				showLibrary();
			}
		}
	};

	/** The per-file menu of a row's "more": details, rename, delete. */
	void showFileMenu(final String path) {
		// null when the path is not in the library; then Rename does nothing, while Details and
		// Delete still work.
		final MediaLibrary.MediaItem item = MediaLibrary.mediaHashMap.get(path);
		String[] actions = {getString(R.string.main_file_details), getString(R.string.main_file_rename),
				getString(R.string.main_file_delete)};
		new AlertDialog.Builder(this).setTitle(new File(path).getName())
				.setItems(actions, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the index into actions, so the branches must follow the array's
						// order: details, rename, delete.
						if (which == 0) {
							Intent intent = new Intent(MainActivity.this, DetailDialogActivity.class);
							intent.putExtra("pathKey", path);
							startActivity(intent);
						} else if (which == 1 && item != null) {
							askRename(item);
						} else if (which == 2) {
							askDelete(path);
						}
					}
				}).show();
	}

	void askRename(final MediaLibrary.MediaItem item) {
		final File file = new File(item.filefullpath);
		final String name = file.getName();
		// dot > 0 keeps a name that starts with a dot whole. For "clip.mp4", the edit shows "clip"
		// and ".mp4" is appended back on OK.
		final int dot = name.lastIndexOf('.');
		final EditText edit = new EditText(this);
		edit.setText(dot > 0 ? name.substring(0, dot) : name);
		new AlertDialog.Builder(this).setTitle(R.string.main_file_rename).setView(edit)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String newName = edit.getText().toString().trim();
						// an empty name leaves the file as it is
						if (newName.length() > 0)
							rename(item, new File(file.getParentFile(), newName + (dot > 0 ? name.substring(dot) : "")));
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/** Renames the file, its thumbnail and its place in the library, and saves the library. */
	boolean rename(MediaLibrary.MediaItem item, File to) {
		String from = item.filefullpath;
		// Nothing in the library changes unless the file on disk was actually renamed.
		if (to.getName().length() == 0 || to.exists() || !new File(from).renameTo(to))
			return false;
		MediaLibrary.renameThumbName(to.getPath(), from);
		// mediaHashMap is keyed by path, so the old key is removed before filefullpath changes;
		// the reverse order would leave the stale key behind.
		MediaLibrary.mediaHashMap.remove(from);
		item.filefullpath = to.getPath();
		item.fileName = to.getName();
		int dot = to.getName().lastIndexOf('.');
		// e.g. "new.mkv" gives the display name "new".
		item.name = dot > 0 ? to.getName().substring(0, dot) : to.getName();
		MediaLibrary.mediaHashMap.put(item.filefullpath, item);
		// Saves mediaHashMap so the rename survives a restart.
		MediaLibrary.seliMediaList(this);
		showLibrary();
		return true;
	}

	void askDelete(final String path) {
		new AlertDialog.Builder(this).setTitle(R.string.main_file_delete).setMessage(new File(path).getName())
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						delete(path);
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}

	/** Deletes the file and its thumbnail, takes it out of the library and saves the library. */
	void delete(String path) {
		new File(path).delete();
		// The thumbnail's path comes from the video's path through MediaLibrary.getThumbPath.
		new File(MediaLibrary.getThumbPath(path)).delete();
		MediaLibrary.mediaHashMap.remove(path);
		MediaLibrary.seliMediaList(this);
		showLibrary();
	}

	void showTopMenu() {
		// A new menu on every open; the field lets the listener dismiss it.
		topMenu = new TopMenuViewLib(this);
		topMenu.showDialog(menuButton, new TopMenuViewLib.OnPopwindowSelectedListener() {
			@Override
			public void selectItem(String s, PopupWindow pop) {
				topMenu.dismiss();
				onTopMenu(s);
			}
		});
	}

	/** The top menu's entries: top_menu's, refresh, un-hide, and the recommended title. */
	void onTopMenu(String s) {
		// Entries are matched by their shown text. Refresh and un-hide are tested first, then
		// top_menu by position: [0] cycles the sort, [1] opens the multi-window list, and the last
		// entry opens the settings. Anything else opens MoboFrame.
		String[] menu = getResources().getStringArray(R.array.top_menu);
		if (s.equals(getString(R.string.action_title_refrush))) {
			startActivityForResult(new Intent(this, ThumbCreateActivity.class), requestCode_scan);
		} else if (s.equals(getString(R.string.mobo_top_menu_cancel_hide))) {
			new CancelHideDialogCreateLib(this, handler).showDialog();
		} else if (s.equals(menu[0])) {
			// The stored count only grows; e.g. 2 then 3 goes from largest-first back to by name.
			MyComparator.sort_count++;
			Setting.saveSetting(this, "sort_count", MyComparator.sort_count);
			showLibrary();
		} else if (s.equals(menu[1])) {
			if (Global.checkHasData(this))
				startActivity(new Intent(this, MultipleWindowListActivity.class));
		} else if (s.equals(menu[menu.length - 1])) {
			startActivityForResult(new Intent(this, Setting.class), requestCode_setting);
		} else {
			// the online videos, under their own or the service's title
			startActivity(new Intent(this, MoboFrame.class));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The remote's menu key opens the same menu as the on-screen button.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showTopMenu();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result from the settings reloads them.
		if (requestCode == requestCode_setting && resultCode == RESULT_OK) {
			// the settings' list/grid and background colour
			Setting.loadSetting(this);
		}
		// Any returned result carrying "video_path" becomes the last played path and is stored as
		// "current_playpath".
		if (data != null && data.getStringExtra("video_path") != null) {
			currentplayPath = data.getStringExtra("video_path");
			Setting.saveSetting(this, "current_playpath", currentplayPath);
		}
		// Redraws after every result, so a refresh's new items show.
		showLibrary();
	}

	/**
	 * A player that closes tells what comes next: the next item of the list when it asks for one,
	 * or the same item again in CMPlayer when the system player couldn't decode it.
	 */
	BroadcastReceiver playNextReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// the closed player saved its position: the resume bars show it
			showLibrary();
			// Retries the intent's path in CMPlayer from position 0, with the list and index the
			// intent carries.
			if (intent.getBooleanExtra("hard_decode_failed", false)) {
				@SuppressWarnings("unchecked")
				ArrayList<MediaLibrary.MediaItem> list = (ArrayList<MediaLibrary.MediaItem>) intent
						.getSerializableExtra("video_list");
				CMPlayer.startPlayer(MainActivity.this, 0, intent.getStringExtra("video_path"), "",
						intent.getIntExtra("video_index", 0), list);
			} else if (intent.getBooleanExtra("next", false)
					&& Global.currentIndex >= 0 && Global.currentIndex < Global.teleplayList.size()) {
				// startPlay stores this copy as the new Global.teleplayList.
				ArrayList<MediaLibrary.MediaItem> list = new ArrayList<MediaLibrary.MediaItem>(Global.teleplayList);
				startPlay(list.get(Global.currentIndex), MainActivity.this, Global.currentIndex, list);
			}
		}
	};

	/** After a boot: plays the saved list's videos, one after another. */
	void playBootList(ArrayList<String> paths) {
		// Paths no longer in the library are skipped and the order is kept; e.g. three paths with
		// one missing play as a two-item list from index 0.
		ArrayList<MediaLibrary.MediaItem> list = new ArrayList<MediaLibrary.MediaItem>();
		for (String path : paths) {
			MediaLibrary.MediaItem item = MediaLibrary.mediaHashMap.get(path);
			if (item != null)
				list.add(item);
		}
		if (!list.isEmpty())
			startPlay(list.get(0), this, 0, list);
	}

	/**
	 * Plays the item: first the details prompt when it has several audio tracks or subtitles
	 * that the user hasn't been told of, then the player that the settings choose.
	 */
	public static void startPlay(MediaLibrary.MediaItem item, Activity activity, int index,
			ArrayList<MediaLibrary.MediaItem> list) {
		// When the prompt is shown, nothing plays here; DetailDialogActivity gets the path, the
		// list and the index with open_video set.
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
		// the list the players step through with their "next"
		Global.teleplayList = list != null ? list : new ArrayList<MediaLibrary.MediaItem>(Collections.singletonList(item));
		Global.currentIndex = list != null ? index : 0;
		long start = 0;
		// Resumes at the stored startTime, or at 0 when none is stored.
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
		// Locale.US keeps the dot as the decimal sign; e.g. 1,572,864 bytes gives "1.5MB", and 512
		// gives "0.5KB".
		if (size >= 1024L * 1024 * 1024)
			return String.format(Locale.US, "%.1fGB", size / (1024f * 1024 * 1024));
		if (size >= 1024L * 1024)
			return String.format(Locale.US, "%.1fMB", size / (1024f * 1024));
		return String.format(Locale.US, "%.1fKB", size / 1024f);
	}

	/** A time in milliseconds as hh:mm:ss. */
	public static String formatTime(long ms) {
		// e.g. 3,725,000 ms is 3725 s, giving "01:02:05"; hours are not wrapped.
		long seconds = ms / 1000;
		return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	/** A time in milliseconds for a list cell: h:mm:ss, or mm:ss under an hour. */
	public static String formatTime1(long ms) {
		long seconds = ms / 1000;
		// e.g. 3,725,000 ms gives "1:02:05", and 125,000 ms gives "02:05".
		if (seconds >= 3600)
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}
}
