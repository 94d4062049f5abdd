/*
 * Robolectric tests of the app's main screen, run against real video files under the shadow
 * external storage, made by SampleVideos.make and, in one test, by the ffmpeg tool. Each test
 * clears the static MediaLibrary, starts MainActivity through a Device and repeats device.step
 * with short real sleeps until the scan, thumbnail or activity change it waits for shows. It then
 * checks the library's facts, the grid's adapter, the dialogs and the intents the screen started.
 */
package com.talrolio.android.nil.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talrolio.android.nil.tv.lib.BootReceiver;
import com.talrolio.android.nil.tv.library.MediaLibrary;
import com.talrolio.android.recommend.lib.DataSaveLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * The Movies folder on the shadow external storage, where most tests put their sample videos.
	 */
	File movies;

	@Before
	public void emptyLibrary() {
		// The library lives in static fields, so each test starts with it empty; excludedMap is
		// cleared in place while the other two maps are replaced.
		MediaLibrary.mediaHashMap = new HashMap<String, MediaLibrary.MediaItem>();
		MediaLibrary.mediaPath = new HashMap<String, Boolean>();
		MediaLibrary.excludedMap.clear();
		movies = new File(Environment.getExternalStorageDirectory(), "Movies");
	}

	/** Starts the main screen and runs it until the library holds count videos. */
	MainActivity startAndWait(Device device, int count) throws Exception {
		MainActivity main = (MainActivity) device.start(MainActivity.class);
		// At most 400 rounds of a 25 ms sleep and one step, about 10 s, ending early once the scan
		// holds count videos; the method returns even when the count is never reached, and the
		// asserts that follow catch that.
		for (int i = 0; i < 400 && MediaLibrary.mediaHashMap.size() < count; i++) {
			Thread.sleep(25);
			device.step();
		}
		// A last pause and step lets the screen take up the final scan result before the test
		// looks at it.
		Thread.sleep(100);
		device.step();
		return main;
	}

	@Test
	public void firstStartScansTheStorageWithTheFilesRealFacts() throws Exception {
		SampleVideos.make("Movies/one.mp4", 3, "320x240");
		SampleVideos.make("Movies/two.mp4", 2, "1280x720");

		MainActivity main = startAndWait(new Device(), 2);
		MediaLibrary.MediaItem one = MediaLibrary.mediaHashMap.get(new File(movies, "one.mp4").getPath());
		MediaLibrary.MediaItem two = MediaLibrary.mediaHashMap.get(new File(movies, "two.mp4").getPath());
		assertEquals("320x240", one.resolution);
		// A 3 second video is expected as 3000 ms, give or take 100.
		assertEquals(3000, one.videoFullTime, 100);
		assertEquals("1280x720", two.resolution);
		assertTrue(two.isHD);
		assertEquals(1, one.audioInfoList.size());
		assertEquals(2, ((GridView) main.findViewById(R.id.main_grid)).getAdapter().getCount());
		// saved: a new start reads the same library
		MediaLibrary.mediaHashMap = MediaLibrary.readMediaMapInfo(main);
		assertEquals(3000, MediaLibrary.mediaHashMap.get(one.filefullpath).videoFullTime, 100);
	}

	@Test
	public void refreshFromTheTopMenuFindsNewVideosAndSkipsBrokenOnes() throws Exception {
		File one = SampleVideos.make("Movies/one.mp4", 2, "320x240");
		Device device = new Device();
		MainActivity main = startAndWait(device, 1);
		// in a folder that the first scan didn't know
		File later = SampleVideos.make("Clips/later.mp4", 2, "320x240");
		// named as a video, but not one: it gets no facts, and the library keeps the others
		FileOutputStream junk = new FileOutputStream(new File(movies, "broken.avi"));
		// 2 × 1024 × 1024 = 2,097,152 bytes under a video name, with no video in them.
		junk.write(new byte[2 * 1024 * 1024]);
		junk.close();
		// The refresh goes through ThumbCreateActivity: the first wait sees it on top, and the
		// second waits up to 20 s for the main screen to be top again after it finishes.
		main.onTopMenu(main.getString(R.string.action_title_refrush));
		assertTrue(device.runUntil(ThumbCreateActivity.class, 5000) instanceof ThumbCreateActivity);
		device.runUntil(MainActivity.class, 20000);
		// Three entries: one, later and the broken file, which stays in the library with a
		// duration of 0 and is not excluded.
		assertEquals(3, ((GridView) main.findViewById(R.id.main_grid)).getAdapter().getCount());
		assertEquals("320x240", MediaLibrary.mediaHashMap.get(later.getPath()).resolution);
		assertEquals(2000, MediaLibrary.mediaHashMap.get(one.getPath()).videoFullTime, 100);
		assertEquals(0, MediaLibrary.mediaHashMap.get(new File(movies, "broken.avi").getPath()).videoFullTime);
		assertFalse(MediaLibrary.excludedMap.containsKey(new File(movies, "broken.avi").getPath()));
	}

	@Test
	public void listAndGridShowThumbnails() throws Exception {
		SampleVideos.make("Movies/one.mp4", 2, "320x240");
		Device device = new Device();
		MainActivity main = startAndWait(device, 1);
		GridView grid = (GridView) main.findViewById(R.id.main_grid);
		for (boolean list : new boolean[] {true, false}) {
			// isListShow is static, so it is set before each showLibrary and put back to true at
			// the end for the other tests.
			MainActivity.isListShow = list;
			main.showLibrary();
			// A fresh row with no view to reuse, polled for up to 200 × 25 ms = 5 s until its
			// thumbnail arrives.
			View row = grid.getAdapter().getView(0, null, grid);
			ImageView thumb = (ImageView) row.findViewById(R.id.image_thumb);
			for (int i = 0; i < 200 && thumb.getDrawable() == null; i++) {
				Thread.sleep(25);
				device.step();
			}
			assertNotNull("a thumbnail in the " + (list ? "list" : "grid"), thumb.getDrawable());
			// The thumbnail also exists as a file at the path the library gives for the item.
			assertTrue(new File(MediaLibrary.getThumbPath(MediaLibrary.mediaHashMap.keySet().iterator().next())).exists());
		}
		MainActivity.isListShow = true;
	}

	@Test
	public void aThumbnailFadesInOnceAndGoesOnlyToItsOwnRow() throws Exception {
		SampleVideos.make("Movies/one.mp4", 2, "320x240");
		SampleVideos.make("Movies/two.mp4", 2, "320x240");
		// the settings' thumbnail animation is on
		Setting.initSp(RuntimeEnvironment.getApplication());
		Setting.saveSetting(RuntimeEnvironment.getApplication(), "setting_thumb_animation", true);
		// thumbnails are made only when the test lets them, as on a slow device
		PausedExecutorService maker = new PausedExecutorService();
		// AsyncTasks now queue on this executor and run only at maker.runAll(), so a row can be
		// reused while its thumbnail is still pending.
		ShadowPausedAsyncTask.overrideExecutor(maker);
		Device device = new Device();
		MainActivity main = (MainActivity) device.start(MainActivity.class);
		GridView grid = (GridView) main.findViewById(R.id.main_grid);
		// Waits until the grid has drawn both cells.
		for (int i = 0; i < 400 && grid.getChildCount() < 2; i++) {
			Thread.sleep(25);
			device.step();
		}
		// the first row's cell is scrolled to the second video while its thumbnail is made
		View cell = grid.getChildAt(0);
		// Rebinding the first cell to item 1 before item 0's thumbnail task runs means that
		// thumbnail arrives for a view that now shows something else.
		grid.getAdapter().getView(1, cell, grid);
		String first = MediaLibrary.getThumbPath(main.items.get(0).filefullpath);
		// Ten rounds of running queued tasks and stepping, so tasks and results posted by earlier
		// tasks also finish.
		for (int i = 0; i < 10; i++) {
			maker.runAll();
			device.step();
		}
		// The cell keeps item 1's path as its tag and its image is not item 0's cached bitmap, so
		// the late thumbnail was not put on it.
		assertEquals(main.items.get(1).filefullpath, cell.getTag());
		ImageView image = (ImageView) cell.findViewById(R.id.image_thumb);
		assertNotNull(GridAdapter.getBitmapByPath(first, false));
		assertNotSame(GridAdapter.getBitmapByPath(first, false), ((BitmapDrawable) image.getDrawable()).getBitmap());
		// drawn again, the second row doesn't fade in a second time
		grid.getAdapter().getView(1, null, grid);
		// The earlier call draws item 1 once; only this second view is checked.
		View again = grid.getAdapter().getView(1, null, grid);
		assertNull(again.findViewById(R.id.image_thumb).getAnimation());
	}

	@Test
	public void theRemotesOkPlaysAndItsLongPressOpensTheFileMenu() throws Exception {
		File video = SampleVideos.make("Movies/later.mov", 2, "320x240");
		Device device = new Device();
		MainActivity main = startAndWait(device, 1);
		// down onto the list
		Device.press(main, KeyEvent.KEYCODE_DPAD_DOWN, 50);
		AlertDialog menu = null;
		for (boolean list : new boolean[] {false, true}) {
			MainActivity.isListShow = list;
			main.showLibrary();
			// A 1000 ms hold acts as a long press and opens the file menu titled with the file
			// name, checked first in the grid and then in the list.
			Device.press(main, KeyEvent.KEYCODE_DPAD_CENTER, 1000);
			menu = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("later.mov", shadowOf(menu).getTitle().toString());
			// The grid's menu is closed, while the list's stays open for the rename below.
			if (!list)
				menu.dismiss(); // Back
		}
		// rename, with the name emptied: the file stays as it is
		shadowOf(menu).clickOnItem(1);
		// Item 1 of the file menu opens the rename dialog; a name of only spaces must leave both
		// the file and the library entry as they were.
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(rename).getView()).setText("  ");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(video.exists());
		assertEquals(video.getPath(), main.items.get(0).filefullpath);

		// A 50 ms hold is a short press and starts an activity whose intent carries the file's
		// path.
		Device.press(main, KeyEvent.KEYCODE_DPAD_CENTER, 50);
		assertEquals(video.getPath(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
				.getStringExtra("EXT_FILE_PATH"));
	}

	@Test
	public void detailsShowTheStreamsAndFileMenuDeletes() throws Exception {
		// a video with two subtitle streams
		File plain = SampleVideos.make("Movies/plain.mp4", 3, "320x240");
		File srt = new File(plain.getParentFile(), "plain.srt");
		FileOutputStream out = new FileOutputStream(srt);
		out.write("1\n00:00:00,000 --> 00:00:02,000\nHello\n".getBytes("UTF-8"));
		out.close();
		File video = new File(movies, "one.mp4");
		// ffmpeg must be on the path and exit with 0: all streams of plain.mp4 and the .srt given
		// twice go into one.mp4, stream-copied with the subtitles turned into mov_text, so the
		// result has one audio and two subtitle streams.
		assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-i", plain.getPath(), "-i", srt.getPath(), "-i", srt.getPath(),
				"-map", "0", "-map", "1", "-map", "2", "-c", "copy", "-c:s", "mov_text", video.getPath()).inheritIO().start().waitFor());
		// Deleting the source leaves one video for startAndWait to wait for.
		plain.delete();
		Device device = new Device();
		MainActivity main = startAndWait(device, 1);
		main.showFileMenu(video.getPath());
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 0 of the file menu starts DetailDialogActivity, which runUntil launches through
		// step.
		shadowOf(menu).clickOnItem(0);
		Activity details = device.runUntil(DetailDialogActivity.class, 3000);
		assertTrue(details instanceof DetailDialogActivity);
		RadioGroup audio = (RadioGroup) details.findViewById(R.id.detail_audio_group);
		int tracks = 0;
		// Only RadioButtons count as tracks; other children of the group are skipped.
		for (int i = 0; i < audio.getChildCount(); i++)
			if (audio.getChildAt(i) instanceof RadioButton)
				tracks++;
		assertEquals(1, tracks);
		assertEquals("320x240", ((TextView) details.findViewById(R.id.tvresl)).getText().toString());
		// the second subtitle, picked before playing, is the item's
		RadioGroup subtitles = (RadioGroup) details.findViewById(R.id.detail_subtitle_group);
		ArrayList<RadioButton> streams = new ArrayList<RadioButton>();
		for (int i = 0; i < subtitles.getChildCount(); i++)
			if (subtitles.getChildAt(i) instanceof RadioButton)
				streams.add((RadioButton) subtitles.getChildAt(i));
		assertEquals(2, streams.size());
		// Clicking the second stream stores index 1 on the item, counting from 0.
		streams.get(1).performClick();
		assertEquals(1, MediaLibrary.mediaHashMap.get(video.getPath()).subtitleSelectedIndex);

		main.delete(video.getPath());
		assertFalse(video.exists());
		// After delete the file is gone and the saved library holds nothing.
		assertTrue(MediaLibrary.readMediaMapInfo(main).isEmpty());
	}

	@Test
	public void unhideShowsAHiddenFolderAgain() throws Exception {
		SampleVideos.make("Movies/one.mp4", 2, "320x240");
		Device device = new Device();
		MainActivity main = startAndWait(device, 1);
		GridView grid = (GridView) main.findViewById(R.id.main_grid);
		// false in mediaPath hides the folder, so the grid shows none of its videos.
		MediaLibrary.mediaPath.put(movies.getPath(), false);
		main.showLibrary();
		assertEquals(0, grid.getAdapter().getCount());

		main.onTopMenu(main.getString(R.string.mobo_top_menu_cancel_hide));
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		ListView folders = (ListView) dialog.findViewById(R.id.sort_item_list);
		// populateItems builds the list's rows so the click on row 0 has a view to land on.
		shadowOf(folders).populateItems();
		shadowOf(folders).performItemClick(0);
		dialog.findViewById(R.id.dialog_ok).performClick();
		// Runs the work the OK button posted before the grid is counted again.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, grid.getAdapter().getCount());
		// The saved folder list marks the folder as shown again.
		assertTrue(MediaLibrary.readFilePathList(main).get(movies.getPath()));
	}

	@Test
	public void bootListPlaysTheSavedVideos() throws Exception {
		File one = SampleVideos.make("Movies/one.mp4", 2, "320x240");
		File two = SampleVideos.make("Movies/two.mp4", 2, "320x240");
		Device device = new Device();
		// The first start scans both videos; that screen is then finished.
		startAndWait(device, 2).finish();
		// The boot list is saved under boot_play_list through DataSaveLib, in the order one, two.
		ArrayList<String> boot = new ArrayList<String>(Arrays.asList(one.getPath(), two.getPath()));
		new DataSaveLib(RuntimeEnvironment.getApplication(), "", "boot_play_list").saveData(boot);
		// the device boots: BootReceiver starts the main screen with the saved list
		new BootReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The receiver only queues a start; launching it runs a new main screen, which in turn
		// starts an activity for the first saved video.
		device.launch(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(one.getPath(), started.getStringExtra("EXT_FILE_PATH"));
		// The queue must be empty after that one start, so the boot opens a single activity.
		assertNull("one player only", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// its "next" goes on with the second saved video
		assertEquals(two.getPath(), Global.teleplayList.get(Global.currentIndex + 1).filefullpath);
	}
}
