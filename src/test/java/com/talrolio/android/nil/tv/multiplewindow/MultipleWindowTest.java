/*
 * Robolectric tests that drive the multiple-window player from the settings screen. library()
 * makes 3 s sample videos and registers them with ShadowMediaPlayer. It then starts the main
 * screen, steps the device until the scan has found them, opens settings and clicks the
 * multiple-window preference. play() ticks rows in the list activity, presses play and gives each
 * window its surface. After that, windows() shows which views the window manager holds and touch()
 * sends touches to them. newProcess has to run before each test because Setting's and
 * MediaLibrary's statics carry over between tests.
 */
package com.talrolio.android.nil.tv.multiplewindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SeekBar;

import com.talrolio.android.nil.tv.Device;
import com.talrolio.android.nil.tv.MainActivity;
import com.talrolio.android.nil.tv.R;
import com.talrolio.android.nil.tv.SampleVideos;
import com.talrolio.android.nil.tv.Setting;
import com.talrolio.android.nil.tv.library.MediaLibrary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

/**
 * Settings → multiple windows, from the main screen's first scan of sample videos. Robolectric's
 * MediaPlayer plays each video for the 3 s it is told; the test makes the windows' surfaces, as
 * the device does when a window is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class MultipleWindowTest {

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Each test gets its own Device, because JUnit makes a new instance of the class for every
	 * test method.
	 */
	final Device device = new Device();

	@Before
	public void newProcess() {
		// statics outlive a test in the sandbox: Setting's preferences and the library
		for (String name : new String[] {"sharepDefault", "edit", "context"})
			ReflectionHelpers.setStaticField(Setting.class, name, null);
		// Fresh maps, because library() waits on the size of mediaHashMap; a leftover entry would
		// end that wait early.
		MediaLibrary.mediaHashMap = new HashMap<String, MediaLibrary.MediaItem>();
		MediaLibrary.mediaPath = new HashMap<String, Boolean>();
		MediaLibrary.excludedMap.clear();
	}

	/** Sample videos of 3 s, scanned by the main screen's first start; then the settings. */
	void library(String... names) throws Exception {
		for (String name : names) {
			File video = SampleVideos.make("Movies/" + name, 3, "320x240");
			// The MediaInfo gives each file a 3000 ms duration and no preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		}
		MainActivity main = (MainActivity) device.start(MainActivity.class);
		// Waits up to 400 × 25 ms, about 10 s of real time, for the scan to find every name. With
		// no names the loop never runs, since 0 < 0 is false.
		for (int i = 0; i < 400 && MediaLibrary.mediaHashMap.size() < names.length; i++) {
			Thread.sleep(25);
			device.step();
		}
		String[] menu = main.getResources().getStringArray(R.array.top_menu);
		// The last label of top_menu is the one that opens settings; onTopMenu is called by
		// reflection with that label.
		ReflectionHelpers.callInstanceMethod(main, "onTopMenu", ClassParameter.from(String.class, menu[menu.length - 1]));
		Setting settings = (Setting) device.runUntil(Setting.class, 2000);
		settings.findPreference("setting_key_multiple").performClick(settings.getPreferenceScreen());
		device.step();
	}

	/** Ticks the list's rows (by name) and presses play; the windows' surfaces appear. */
	MultipleWindowActivity play(int... rows) {
		Activity list = device.runUntil(MultipleWindowListActivity.class, 2000);
		ListView listView = (ListView) list.findViewById(R.id.multiple_list);
		// Passing the row as both position and id ticks that row.
		for (int row : rows)
			listView.performItemClick(null, row, row);
		list.findViewById(R.id.multiple_list_play).performClick();
		MultipleWindowActivity activity = (MultipleWindowActivity) device.runUntil(MultipleWindowActivity.class, 2000);
		for (MultipleWindowActivity.ViewCreateLib slot : activity.viewCreateLibArray) {
			Device.surfaceAppears(slot.window.mMoboVideoView);
		}
		device.step();
		return activity;
	}

	/**
	 * The views now added through the WindowManager; contains() on this list tells whether a
	 * window is shown or has been removed.
	 */
	static List<View> windows() {
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
	}

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// One event, with its down time and event time both now and no meta state, recycled once
		// it has been dispatched.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void twoChosenVideosPlayInTheirOwnWindowsUntilBothAreClosed() throws Exception {
		library("one.mp4", "two.mp4");
		MultipleWindowActivity activity = play(0, 1);
		assertEquals(2, activity.viewCreateLibArray.length);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// The leading slash makes the check match whole file names.
		String[] names = {"/one.mp4", "/two.mp4"};
		for (int i = 0; i < 2; i++) {
			WindowCreateLib window = activity.viewCreateLibArray[i].window;
			assertTrue(window.mMoboVideoView.videoPath.endsWith(names[i]));
			assertTrue(windows().contains(window.layout));
			assertTrue(window.mMoboVideoView.isPlaying());
			// a second of 3 s on the window's bar
			assertEquals(33, window.playProgress.getProgress());
		}

		WindowCreateLib first = activity.viewCreateLibArray[0].window, second = activity.viewCreateLibArray[1].window;
		// Closing one of two windows leaves the activity running and the other video playing; only
		// closing the last window finishes the activity.
		first.topClose.performClick();
		assertFalse(windows().contains(first.layout));
		assertFalse(activity.isFinishing());
		assertTrue(second.mMoboVideoView.isPlaying());
		second.topClose.performClick();
		assertTrue(activity.isFinishing());
		// The step lets the finish take effect, so the last window is removed and Setting is back
		// on top.
		device.step();
		assertFalse(windows().contains(second.layout));
		assertTrue(device.top() instanceof Setting);
	}

	@Test
	public void theSeekBarMovesPlaybackAndMinimiseThenRestoreKeepsTheSize() throws Exception {
		library("one.mp4");
		WindowCreateLib window = play(0).viewCreateLibArray[0].window;
		SeekBar bar = window.playProgress;
		// A point at 75 % of the track inside the padding: 0.75 × 3000 ms = 2250 ms, checked
		// within 50 ms.
		float x = bar.getPaddingLeft() + 0.75f * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
		touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2);
		touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2);
		device.step();
		assertEquals(2250, window.mMoboVideoView.mMediaPlayer.getCurrentPosition(), 50);

		int width = window.layout.getWidth(), height = window.layout.getHeight();
		assertEquals(320, width);
		// twice: the second minimise finds the logo window gone again
		for (int i = 0; i < 2; i++) {
			// The top logo minimises: the logo window is added and playback pauses. Clicking the
			// logo restores the window and removes the logo window.
			window.topLogo.performClick();
			device.step();
			assertTrue(windows().contains(window.mutipleLogo));
			assertFalse(window.mMoboVideoView.isPlaying());
			window.mutipleLogo.performClick();
			device.step();
			assertFalse(windows().contains(window.mutipleLogo));
		}
		// a drag after the restore moves the window at its own size
		touch(window.layout, MotionEvent.ACTION_DOWN, 160, 90);
		touch(window.layout, MotionEvent.ACTION_MOVE, 210, 120);
		touch(window.layout, MotionEvent.ACTION_UP, 210, 120);
		device.step();
		assertEquals(50, window.wmParams.x);
		assertEquals(width, window.layout.getWidth());
		assertEquals(height, window.layout.getHeight());
	}

	@Test
	public void theControlBarsHideThemselvesAfterAWhile() throws Exception {
		library("one.mp4");
		WindowCreateLib window = play(0).viewCreateLibArray[0].window;
		assertEquals(View.VISIBLE, window.topLayout.getVisibility());
		// the timer ticks once a second and hides them on its ninth tick
		for (int i = 0; i < 600 && window.topLayout.getVisibility() == View.VISIBLE; i++) {
			// Real time is slept so the timer can tick, and the step then runs the hide it posts.
			// The loop gives up after 600 × 25 ms, about 15 s.
			Thread.sleep(25);
			device.step();
		}
		assertEquals(View.GONE, window.topLayout.getVisibility());
		assertEquals(View.GONE, window.bottomLayout.getVisibility());
	}

	@Test
	public void withNoVideosSettingsSaysSo() throws Exception {
		// With no videos the scan wait is skipped; the preference click shows the no_sdcard toast
		// and starts no list activity.
		library();
		assertEquals(app.getString(R.string.no_sdcard), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(device.top() instanceof Setting);
	}
}
