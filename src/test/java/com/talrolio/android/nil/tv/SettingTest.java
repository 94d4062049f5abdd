/*
 * Robolectric tests of the settings screen. Each test builds a library state in MediaLibrary's
 * statics, opens Setting, taps preferences by key, and then checks the stored preferences,
 * Setting's static flags, and what other screens or receivers read back. Device drives the
 * activities and the main looper, and the helpers here wrap its calls for opening, going back and
 * polling. The update test sends the app's requests to a StandInServer used as its proxy. The
 * scan-type test needs ffmpeg on the path to make real files.
 */
package com.talrolio.android.nil.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrolio.android.nil.tv.entrance.ActivityPicker;
import com.talrolio.android.nil.tv.entrance.FileTypeListActivity;
import com.talrolio.android.nil.tv.lib.BootReceiver;
import com.talrolio.android.nil.tv.library.MediaLibrary;
import com.talrolio.android.recommend.lib.VersionUpdateLib;
import com.talrolio.standin.StandInServer;
import com.talrolio.standin.UpdateService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	/**
	 * These two folder paths are the keys of mediaPath, and they prefix the paths of the two
	 * sample items.
	 */
	static final String MOVIES = "/sdcard/Movies", CLIPS = "/sdcard/Clips";

	/**
	 * Gives the update test's server a fresh root folder, which JUnit removes after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	final Application app = RuntimeEnvironment.getApplication();
	final Device device = new Device();
	/**
	 * Set by openSettings and read by shownOnMain and the grid checks; a test that starts Setting
	 * directly leaves it null, so it must not call those.
	 */
	MainActivity main;

	@Before
	public void newProcess() throws Exception {
		// Setting keeps the preferences it loaded in statics, which outlive a test in the sandbox.
		for (String name : new String[] {"sharepDefault", "edit", "context"}) {
			// The fields are static, so they are read and set with a null instance; if one of them
			// is renamed, getDeclaredField throws and every test fails in this setup step.
			Field field = Setting.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/** What a scan leaves: the two folders (Clips shown or hidden) and a video in each. */
	void storeLibrary(boolean clipsShown) {
		// New maps replace whatever an earlier test left behind, since these statics also outlive
		// a test; mediaPath maps each folder to whether it is shown.
		MediaLibrary.mediaPath = new HashMap<String, Boolean>();
		MediaLibrary.mediaPath.put(MOVIES, true);
		MediaLibrary.mediaPath.put(CLIPS, clipsShown);
		MediaLibrary.mediaHashMap = new HashMap<String, MediaLibrary.MediaItem>();
		for (String path : new String[] {MOVIES + "/alpha.mp4", CLIPS + "/beta.mp4"}) {
			MediaLibrary.MediaItem item = new MediaLibrary.MediaItem();
			item.filefullpath = path;
			item.fileName = new File(path).getName();
			// For example, "/sdcard/Movies/alpha.mp4" gives the fileName "alpha.mp4" and the name
			// "alpha", which is the title the extension test expects to see in the grid.
			item.name = item.fileName.replace(".mp4", "");
			MediaLibrary.mediaHashMap.put(path, item);
		}
		// Both maps are written to the app's storage, so screens and readers such as
		// readFilePathList find the same state a scan would have left there.
		MediaLibrary.seliFilelist(app);
		MediaLibrary.seliMediaList(app);
	}

	/** Opens the main screen and, from its menu, the settings. */
	Setting openSettings() {
		main = (MainActivity) device.start(MainActivity.class);
		String[] menu = main.getResources().getStringArray(R.array.top_menu);
		// The settings entry is the last string of the top menu array.
		main.onTopMenu(menu[menu.length - 1]);
		// Waits up to 2000 ms for Setting to be the activity on top.
		return (Setting) device.runUntil(Setting.class, 2000);
	}

	/** A tap on the preference's row. */
	static void click(Setting settings, String key) {
		// performClick with the screen goes through the same path as a tap, so the preference
		// changes or stores its value and its listeners run.
		settings.findPreference(key).performClick(settings.getPreferenceScreen());
	}

	void back(Activity activity) {
		// Only the key-down event is sent; the step then lets the finish and the return to the
		// screen underneath run.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		device.step();
	}

	int shownOnMain() {
		// The adapter count is the number of videos the main screen lists, so 1 means the video in
		// a hidden folder is left out.
		return ((GridView) main.findViewById(R.id.main_grid)).getAdapter().getCount();
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	void await(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 500 times, 20 ms apart (about ten seconds), and advances the device each
		// time, so work posted to the looper can finish.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			device.step();
			Thread.sleep(20);
		}
		// Fails the test if the condition never held within the polling budget.
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void aToggleIsSavedAndReadBackByLoadSetting() {
		storeLibrary(false);
		Setting settings = openSettings();
		// With Clips hidden and hidden files not shown, only alpha is listed.
		assertEquals(1, shownOnMain());
		// Both toggles start off, so one click turns each of them on.
		click(settings, "setting_key_show_hidefile");
		click(settings, "setting_key_show_file_ext_name");
		assertTrue(prefs().getBoolean("setting_key_show_hidefile", false));
		assertTrue(Setting.bShowHideFile);
		// cleared, so that what the main screen shows on return comes from loadSetting
		Setting.bShowHideFile = false;
		back(settings);
		// Both videos now count, including the one in the hidden folder.
		assertEquals(2, shownOnMain());
		// the titles without their extensions
		GridView grid = (GridView) main.findViewById(R.id.main_grid);
		// getView(0) builds the first cell; either title may come first, which is why the check
		// accepts either name.
		TextView title = (TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.tv_title);
		assertTrue(Arrays.asList("alpha", "beta").contains(title.getText().toString()));
	}

	@Test
	public void settingsReopenedInANewProcessFollowTheStoredValues() {
		// Android brings the settings back alone after it ended the process: nothing ran loadSetting
		prefs().edit().putBoolean("setting_key_show_media_file_only", true).commit();
		// The statics are set opposite to where the stored value and the click should leave them,
		// so the asserts can only pass if the settings screen itself reads and writes them.
		Setting.bOnlyShowMediaFile = false;
		MainActivity.isListShow = true;
		Setting settings = (Setting) device.start(Setting.class);
		click(settings, "setting_key_show_media_file_only");
		// The stored value was true, so one click turns it false both in the preferences and in
		// the static.
		assertFalse(prefs().getBoolean("setting_key_show_media_file_only", true));
		assertFalse(Setting.bOnlyShowMediaFile);
		// the file layout's list: Grid
		click(settings, "setting_lpreference_key_filelayout");
		// the list is drawn, and closes on a pick, with the next frames
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("2", prefs().getString("setting_lpreference_key_filelayout", null));
		assertFalse(MainActivity.isListShow);
	}

	@Test
	public void eachClearEmptiesWhatItNames() throws Exception {
		storeLibrary(true);
		Setting settings = openSettings();
		// Gives Movies' video a history entry, an exclusion, the last played path and a thumbnail
		// file, so each clear can be told apart by what it leaves behind.
		File thumb = playedAndThumbnailed(MOVIES + "/alpha.mp4");

		// Clearing the media empties the media info, the exclude map, the thumbnail folder and the
		// last played path, but it leaves the single history entry and both folder paths.
		click(settings, "setting_preference_key_clearmedia");
		assertTrue(MediaLibrary.readMediaMapInfo(app).isEmpty());
		MediaLibrary.readExcludeMap(app);
		assertTrue(MediaLibrary.excludedMap.isEmpty());
		assertFalse(thumb.getParentFile().exists());
		assertNull(prefs().getString("current_playpath", null));
		assertEquals(1, MediaLibrary.readMediaTimeMap(app).size());
		assertEquals(2, MediaLibrary.readFilePathList(app).size());

		// Clearing the history empties the time map only; the two folder paths stay.
		click(settings, "setting_key_clear_history");
		assertTrue(MediaLibrary.readMediaTimeMap(app).isEmpty());
		assertEquals(2, MediaLibrary.readFilePathList(app).size());

		click(settings, "setting_preference_key_clearmediapath");
		assertTrue(MediaLibrary.readFilePathList(app).isEmpty());

		// The library and the played state are built again, because the earlier clears removed
		// them, so clearall is checked against a full set.
		storeLibrary(true);
		thumb = playedAndThumbnailed(MOVIES + "/alpha.mp4");
		click(settings, "setting_preference_key_clearall");
		assertTrue(MediaLibrary.readMediaMapInfo(app).isEmpty());
		assertTrue(MediaLibrary.readMediaTimeMap(app).isEmpty());
		assertTrue(MediaLibrary.readFilePathList(app).isEmpty());
		MediaLibrary.readExcludeMap(app);
		assertTrue(MediaLibrary.excludedMap.isEmpty());
		assertFalse(thumb.getParentFile().exists());
		// Of the clears, only clearall's toast is checked.
		assertEquals(app.getString(R.string.setting_toast_string), ShadowToast.getTextOfLatestToast());
	}

	/** The video was played (history, last played), excluded once by a scan, and has a thumbnail. */
	File playedAndThumbnailed(String path) throws Exception {
		MediaLibrary.TimeItem time = new MediaLibrary.TimeItem();
		// One entry with a start time is enough to make a non-empty history; seliMediaTimeList
		// writes it to storage.
		time.startTime = 5000;
		MediaLibrary.mediaPlayTimeMap.put(path, time);
		MediaLibrary.seliMediaTimeList(app);
		MediaLibrary.excludedMap.put(path, path);
		MediaLibrary.writeExcludeMap(app);
		Setting.saveSetting(app, "current_playpath", path);
		MediaLibrary.thumb_path = null;
		File thumb = new File(MediaLibrary.getThumbPath(path));
		// createNewFile returns false if the file already exists, so the assert makes sure the
		// thumbnail was made here and that its folder exists for the clears to remove.
		assertTrue(thumb.createNewFile());
		return thumb;
	}

	@Test
	public void hidingAndRestoringAFolder() {
		storeLibrary(true);
		Setting settings = openSettings();
		assertEquals(2, shownOnMain());
		click(settings, "setting_key_mediafile_select");
		// Waits up to 2000 ms for the folder list opened by the preference.
		Activity folders = device.runUntil(ScanFileFragmentctivity.class, 2000);
		ListView list = (ListView) folders.findViewById(R.id.ListView01);

		select(list, CLIPS);
		folders.findViewById(R.id.hide).performClick();
		// Hide and restore act on the selected folder's flag in mediaPath straight away, before
		// anything is saved.
		assertFalse(MediaLibrary.mediaPath.get(CLIPS));
		folders.findViewById(R.id.restore).performClick();
		assertTrue(MediaLibrary.mediaPath.get(CLIPS));

		select(list, CLIPS);
		folders.findViewById(R.id.hide).performClick();
		// The second hide is left in place and the screen is closed with Back.
		folders.onBackPressed();
		device.step();
		// The stored list read back has Clips set to false, so the change is saved when the folder
		// screen closes.
		assertFalse(MediaLibrary.readFilePathList(app).get(CLIPS));
		// the change closes the settings too, and the main screen leaves the hidden video out
		assertTrue(settings.isFinishing());
		assertEquals(1, shownOnMain());
	}

	static void select(ListView list, String folder) {
		// Builds each row and clicks every row whose name text matches the folder exactly.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			TextView name = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.playlist_name);
			if (folder.equals(name.getText().toString()))
				list.performItemClick(name, i, i);
		}
	}

	@Test
	public void aChangedScanTypeOffersTheRescanWhichUsesIt() throws Exception {
		// Two real three-second files in Movies, one avi and one mp4, so the rescan has both types
		// on disk to choose between.
		File avi = SampleVideos.make("Movies/clip.avi", 3, "320x240");
		File mp4 = SampleVideos.make("Movies/clip.mp4", 3, "320x240");
		storeLibrary(true);
		Setting settings = openSettings();
		click(settings, "setting_key_scan_type");
		// Opened and closed with no change.
		device.runUntil(FileTypeListActivity.class, 2000).finish();
		device.step();
		assertNull("nothing changed, nothing offered", ShadowDialog.getLatestDialog());

		click(settings, "setting_key_scan_type");
		Activity types = device.runUntil(FileTypeListActivity.class, 2000);
		// "avi" is no longer scanned
		((ListView) types.findViewById(R.id.check_list)).performItemClick(null, 0, 0);
		types.finish();
		device.step();
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.scan_type_changed), shadowOf(offer).getMessage().toString());
		// Yes on the offer starts the rescan screen.
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(device.runUntil(ThumbCreateActivity.class, 2000) instanceof ThumbCreateActivity);
		// the scan's screen closes by itself when done, and takes the settings with it
		assertTrue(device.runUntil(MainActivity.class, 10000) instanceof MainActivity);
		assertTrue(settings.isFinishing());
		// The mp4 is in the map and the avi is not, so the rescan used the changed set of types.
		assertTrue(MediaLibrary.mediaHashMap.containsKey(mp4.getPath()));
		assertFalse(MediaLibrary.mediaHashMap.containsKey(avi.getPath()));
	}

	@Test
	public void theBackgroundChoiceReachesTheMainScreen() {
		storeLibrary(true);
		Setting settings = openSettings();
		click(settings, "setting_key_background");
		Activity picker = device.runUntil(ActivityPicker.class, 2000);
		((GridView) picker.findViewById(R.id.picker_colors)).performItemClick(null, 2, 2);
		picker.finish();
		device.step();
		back(settings);
		// The expected colour is the third entry of background_colors, parsed, so after Back the
		// main grid's background has to match that choice.
		assertEquals(Color.parseColor(app.getResources().getStringArray(R.array.background_colors)[2]),
				((ColorDrawable) main.findViewById(R.id.main_grid).getBackground()).getColor());
	}

	@Test
	public void theBootListIsSavedAndReadByBootReceiver() {
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		// With no boot list stored yet, the receiver starts nothing.
		new BootReceiver().onReceive(app, boot);
		assertNull("no list, no start", shadowOf(app).getNextStartedActivity());

		storeLibrary(true);
		Setting settings = openSettings();
		click(settings, "setting_key_select_boot_list");
		Activity picker = device.runUntil(PlayAfterBootActivity.class, 2000);
		// the rows go by name: alpha, beta
		((ListView) picker.findViewById(R.id.check_list)).performItemClick(null, 1, 1);
		// The ticked list is saved when the picker closes.
		picker.onBackPressed();
		device.step();

		new BootReceiver().onReceive(app, boot);
		Intent start = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
		// The receiver starts MainActivity with a list holding only beta's path, passed as a
		// serializable extra.
		assertEquals(Arrays.asList(CLIPS + "/beta.mp4"), start.getSerializableExtra("boot_list"));
	}

	@Test
	public void theUpdateCheckAsksTheServer() throws Exception {
		storeLibrary(true);
		// the manifest's versionCode is 314
		UpdateService updates = new UpdateService(315, "http://www.home.example/apk", "http://dl.home.example/app.apk");
		// useAsProxy sends the app's requests to this server.
		StandInServer server = new StandInServer(tmp.getRoot()).route("/update", updates).start().useAsProxy();
		try {
			Setting settings = openSettings();
			click(settings, "setting_key_update_manul_preference");
			// The first dialog shown after the click is the waiting one.
			final Dialog waiting = ShadowDialog.getLatestDialog();
			// Waits until a different dialog is the latest and the waiting one has closed.
			await(() -> ShadowDialog.getLatestDialog() != waiting && !waiting.isShowing());
			Dialog offer = ShadowDialog.getLatestDialog();
			assertEquals(app.getString(R.string.versiondialog_title),
					((TextView) offer.findViewById(R.id.dialog_del_tip)).getText().toString());
			// The download link from the server's answer is kept in VersionUpdateLib's static
			// field.
			assertEquals("http://dl.home.example/app.apk", VersionUpdateLib.downloadUrl2);
			offer.findViewById(R.id.delete_ok).performClick();
			// Confirming opens the store page for the package, not the server's download link.
			assertEquals("https://play.google.com/store/apps/details?id=com.talrolio.android.nil.tv",
					shadowOf(app).getNextStartedActivity().getDataString());

			// With the newest version equal to the installed one, the check only shows a toast.
			updates.setNewest(314, null, null);
			click(settings, "setting_key_update_manul_preference");
			await(() -> app.getString(R.string.already_lastversion).equals(ShadowToast.getTextOfLatestToast()));

			ConnectivityManager net = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
			// No active network, and the mobile network is disconnected.
			shadowOf(net).setActiveNetworkInfo(null);
			shadowOf(net).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
					NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
					NetworkInfo.State.DISCONNECTED));
			click(settings, "setting_key_update_manul_preference");
			// Checked straight away, without await, so the toast has to come before any request is
			// made.
			assertEquals(app.getString(R.string.network_unavailable), ShadowToast.getTextOfLatestToast());
		} finally {
			// Stopped in finally, so the server stops even when an assert fails.
			server.stop();
		}
	}
}
