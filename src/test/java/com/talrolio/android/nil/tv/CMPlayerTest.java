/*
 * Robolectric tests of CMPlayer on real sample files. Each test clears the static state that
 * outlives a test, starts the player from MainActivity's startPlay, and waits for loading to
 * finish. It then checks the player's clock, read through its private nativeGetCurrTime, against
 * real elapsed time while the main looper is idled by hand. Later tests cover keys, dialogs,
 * subtitles, A-B loops, playlists, results and broadcasts, and the close paths for a failed check
 * and an unreadable file.
 */
package com.talrolio.android.nil.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talrolio.android.nil.tv.library.MediaLibrary;
import com.talrolio.android.nil.tv.library.NativeLibrary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * CMPlayer on the native decoder's stand-in. Every open ends in the integrity check, which closes
 * the player on the stand-in's facts; the tests drive the player as it stands behind that check.
 */
@RunWith(RobolectricTestRunner.class)
public class CMPlayerTest {

	ActivityController<CMPlayer> controller;
	MainActivity main;

	@Before
	public void newProcess() {
		// statics outlive a test in the sandbox: Setting's preferences, the library, the player
		for (String name : new String[] {"sharepDefault", "edit", "context"})
			ReflectionHelpers.setStaticField(Setting.class, name, null);
		// New maps, so items scanned or paths seen in an earlier test don't change this one.
		MediaLibrary.mediaHashMap = new HashMap<String, MediaLibrary.MediaItem>();
		MediaLibrary.mediaPath = new HashMap<String, Boolean>();
		Global.mCMPlayer = null;
		// A zero last start time lets the first open pass the player's guard against quick
		// restarts.
		ReflectionHelpers.setStaticField(CMPlayer.class, "lastStartTime", 0L);
		NativeLibrary.loadNativeLibrary();
	}

	@After
	public void close() {
		// The controller is null when the test has already destroyed the player itself.
		if (controller != null)
			controller.pause().stop().destroy();
	}

	static ArrayList<MediaLibrary.MediaItem> items(File... files) {
		ArrayList<MediaLibrary.MediaItem> list = new ArrayList<MediaLibrary.MediaItem>();
		for (File f : files)
			list.add(MediaLibrary.getAllInfoToItem(f.getPath()));
		return list;
	}

	/** Plays the list's item from the main screen as the app does, up to the player's intent. */
	Intent startPlay(ArrayList<MediaLibrary.MediaItem> list, int index) {
		// setup drives MainActivity through create, start and resume, so startPlay runs on a live
		// activity.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainActivity.startPlay(list.get(index), main, index, list);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CMPlayer.class.getName(), started.intent.getComponent().getClassName());
		// The same request code comes back in the next-item broadcast checked in
		// nextKeyReturnsTheResultAndTheNextItemStarts.
		assertEquals(9751, started.requestCode);
		return started.intent;
	}

	/** Starts the player on the intent and runs it until the open is done. */
	CMPlayer open(Intent intent) throws Exception {
		controller = Robolectric.buildActivity(CMPlayer.class, intent).setup();
		CMPlayer player = controller.get();
		View loading = player.findViewById(R.id.LLLoading);
		// Polls for up to 250 × 20 ms, about 5 s, for the loading view to leave VISIBLE.
		for (int i = 0; i < 250 && loading.getVisibility() == View.VISIBLE; i++)
			run(20);
		assertEquals(View.GONE, loading.getVisibility());
		return player;
	}

	CMPlayer open(File... videos) throws Exception {
		return open(startPlay(items(videos), 0));
	}

	/** The player's clock (ms). */
	static long clock(CMPlayer player) {
		return (Long) ReflectionHelpers.callInstanceMethod(player, "nativeGetCurrTime");
	}

	/** The clock's rate over about millis of running: 1 is normal speed. */
	static double rate(CMPlayer player, long millis) throws Exception {
		// For example, a clock that moves 2200 ms over 2200 ms of running gives 1.0; a pause gives
		// 0.
		long c0 = clock(player), t0 = System.currentTimeMillis();
		run(millis);
		return (clock(player) - c0) / (double) (System.currentTimeMillis() - t0);
	}

	static void run(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// Each pass sleeps and then runs the main looper's pending work, so posted UI updates and
		// timers are handled. The do-while makes at least one pass even for 0 ms.
		do {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		} while (System.currentTimeMillis() < end);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The call-state listeners registered with the device's telephony. */
	static int callListeners() {
		Object shadow = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
		int n = 0;
		// The listener lookup is called by reflection on the telephony shadow, and only the
		// entries for call state are counted.
		for (Object listener : (Iterable<?>) ReflectionHelpers.callInstanceMethod(shadow, "getListenersForFlags",
				ReflectionHelpers.ClassParameter.from(int.class, PhoneStateListener.LISTEN_CALL_STATE)))
			n++;
		return n;
	}

	@Test
	public void sampleVideoOpensAndTheClockAdvances() throws Exception {
		CMPlayer player = open(SampleVideos.make("Movies/clock.mp4", 4, "320x240"));
		assertEquals(320, NativeSurfaceView.getVideoWidth());
		assertEquals(240, NativeSurfaceView.getVideoHeight());
		// Allows 10%, because the real time is measured around sleeps and looper work.
		assertEquals(1, rate(player, 2200), 0.1);
		// the timer's ticks show the time
		String shown = text(player, R.id.tvCurrTime);
		// The shown time is "mm:ss", so substring(3) gives the seconds: "00:02" gives 2, and 2000
		// must not be ahead of the clock.
		int seconds = Integer.parseInt(shown.substring(3));
		assertTrue(shown, seconds >= 1 && seconds * 1000 <= clock(player));
		assertEquals("00:04", text(player, R.id.tvDTime));
	}

	@Test
	public void pauseStopsTheClock() throws Exception {
		CMPlayer player = open(SampleVideos.make("Movies/pause.mp4", 4, "160x120"));
		// The player is already playing after open, so this first click pauses it.
		player.findViewById(R.id.BtnPlay).performClick();
		long paused = clock(player);
		run(400);
		assertEquals(paused, clock(player));
		player.findViewById(R.id.BtnPlay).performClick();
		run(300);
		assertTrue(clock(player) > paused + 200);
	}

	@Test
	public void fastForwardKeySeeks() throws Exception {
		// the settings' seek step, in seconds
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(RuntimeEnvironment.getApplication().getString(R.string.setting_key_btn_seek_interval), "5").commit();
		CMPlayer player = open(SampleVideos.make("Movies/seek.mp4", 10, "160x120"));
		player.findViewById(R.id.BtnPlay).performClick();
		long before = clock(player);
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
		// The 5-second step is applied at once, so the clock moves by exactly 5000 ms with no
		// running in between.
		assertEquals(before + 5000, clock(player));
	}

	@Test
	public void volumeUpSeeksForwardWhenTheVolumeKeysSeek() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("volume_keys_setting", "volume_key_progress")
				.putString(RuntimeEnvironment.getApplication().getString(R.string.setting_key_btn_seek_interval), "2").commit();
		CMPlayer player = open(SampleVideos.make("Movies/volseek.mp4", 10, "160x120"));
		player.findViewById(R.id.BtnPlay).performClick();
		long before = clock(player);
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		// With the volume keys set to seek, up adds the 2-second step and down takes it away
		// again.
		assertEquals(before + 2000, clock(player));
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(before, clock(player));
	}

	@Test
	public void speedDialogChangesTheClockRate() throws Exception {
		CMPlayer player = open(SampleVideos.make("Movies/speed.mp4", 6, "160x120"));
		player.showSpeedDialog();
		ListView speeds = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.play_speed_list);
		// Item 9 of the speed list is the double speed, so the clock should run near 2.
		assertEquals("x2.0", speeds.getAdapter().getItem(9));
		speeds.performItemClick(null, 9, 9);
		assertEquals(2, rate(player, 1000), 0.15);
	}

	@Test
	public void theControlsOfALocalFileShowTheCutButton() throws Exception {
		CMPlayer player = open(SampleVideos.make("Movies/cut.mp4", 4, "160x120"));
		View cut = player.findViewById(R.id.player_video_cut_btn);
		assertEquals(View.VISIBLE, cut.getVisibility());
		// MENU hides the controls and shows them again
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		run(700);
		assertEquals(View.GONE, cut.getVisibility());
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertEquals(View.VISIBLE, cut.getVisibility());
	}

	@Test
	public void subtitleBesideTheVideoShowsItsLine() throws Exception {
		File video = SampleVideos.make("Movies/subbed.mp4", 4, "160x120");
		FileOutputStream srt = new FileOutputStream(new File(video.getParentFile(), "subbed.srt"));
		// One cue covering 0 to 10 s, so it is showing at whatever moment the view is read.
		srt.write("1\n00:00:00,000 --> 00:00:10,000\nHello from the side file\n\n".getBytes("UTF-8"));
		srt.close();
		CMPlayer player = open(video);
		run(1200);
		assertTrue(text(player, R.id.tvSubtitle).contains("Hello from the side file"));
	}

	@Test
	public void abLoopReturnsToAAfterB() throws Exception {
		CMPlayer player = open(SampleVideos.make("Movies/loop.mp4", 8, "160x120"));
		player.findViewById(R.id.BtnPlay).performClick();
		// Paused at 1500 ms. The A-B answer 1, 3 sets A at 1000 ms and B at 3000 ms.
		player.playerSeek(1500);
		// the play-mode popup's A-B row asks for the loop; its answer is in seconds
		player.mOnPopwindowSelectedListener.selectItem(4, null, player.findViewById(R.id.play_mode));
		player.mDialogClickListener.onOk(1, 3);
		player.mDialogClickListener.onCancel();
		assertEquals("inside the loop the position stays", 1500, clock(player));
		player.findViewById(R.id.BtnPlay).performClick();
		long last = clock(player), afterB = -1;
		// Waits up to 100 × 50 ms for the clock to go backwards, which marks the jump from B back
		// to A.
		for (int i = 0; i < 100 && afterB < 0; i++) {
			run(50);
			long now = clock(player);
			if (now < last)
				afterB = now;
			last = now;
		}
		// The jump must land at or after A, and before the 1500 ms where playback began.
		assertTrue("back to A after B: " + afterB, afterB >= 1000 && afterB < 1500);
	}

	@Test
	public void endOfAnItemPlaysTheNextOne() throws Exception {
		File first = SampleVideos.make("Movies/first.mp4", 1, "160x120");
		File second = SampleVideos.make("Movies/second.mp4", 3, "160x120");
		CMPlayer player = open(first, second);
		// The 1-second first item ends quickly. This waits up to 5 s for the file name to switch
		// to the second item.
		for (int i = 0; i < 250 && !"second.mp4".equals(text(player, R.id.tvfilename)); i++)
			run(20);
		assertEquals("second.mp4", text(player, R.id.tvfilename));
		run(1100);
		assertEquals("00:03", text(player, R.id.tvDTime));
		assertTrue(clock(player) > 0);
		// one call-state listener for the player, whatever it opens, and none once it is gone
		assertEquals(1, callListeners());
		controller.pause().stop().destroy();
		controller = null;
		assertEquals(0, callListeners());
	}

	@Test
	public void aMusicItemTheLibraryHasNotScannedPlaysNext() throws Exception {
		File first = SampleVideos.make("Movies/before.mp4", 1, "160x120");
		// a tune under the scan's 1 MB: the library leaves it out
		File tune = new File(first.getParentFile(), "tune.m4a");
		// ffmpeg writes a 2-second AAC sine tone; a non-zero exit fails the test, and inheritIO
		// shows its errors.
		assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=duration=2",
				"-c:a", "aac", tune.getPath()).inheritIO().start().waitFor());
		CMPlayer player = open(first, tune);
		View logo = player.findViewById(R.id.music_logo);
		// Waits up to 8 s for the second item to open with the music logo showing.
		for (int i = 0; i < 400 && logo.getVisibility() != View.VISIBLE; i++)
			run(20);
		assertEquals("tune.m4a", text(player, R.id.tvfilename));
		assertEquals(View.VISIBLE, logo.getVisibility());
	}

	@Test
	public void nextKeyReturnsTheResultAndTheNextItemStarts() throws Exception {
		File first = SampleVideos.make("Movies/one.mp4", 6, "160x120");
		File second = SampleVideos.make("Movies/two.mp4", 2, "160x120");
		CMPlayer player = open(first, second);
		// the player ignores a start within 1.5 s of the last one
		run(1600);
		player.findViewById(R.id.BtnPlay).performClick();
		long position = clock(player);
		// The next key finishes the player with its result rather than opening the next item
		// itself.
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
		assertTrue(player.isFinishing());
		// the device closes the player and hands its result back
		ShadowActivity shadow = shadowOf(player);
		// Destroying the player is what delivers its result and sends the broadcast checked below.
		controller.pause().stop().destroy();
		controller = null;
		Intent result = shadow.getResultIntent();
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertTrue(result.getBooleanExtra("next", false));
		assertEquals(first.getPath(), result.getStringExtra("video_path"));
		// The total time is about the first file's 6 seconds, within 100 ms.
		assertEquals(6000, result.getLongExtra("EXT_TOTAL_TIME", 0), 100);
		assertEquals(position, result.getLongExtra("EXT_START_TIME", -1));
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent broadcast = sent.get(sent.size() - 1);
		assertEquals("PLAY_NEXT_ACTION", broadcast.getAction());
		assertEquals(9751, broadcast.getIntExtra("requestCode", 0));
		assertTrue(broadcast.getBooleanExtra("next", false));
		// the resume point is saved
		assertEquals(position, MediaLibrary.readMediaTimeMap(main).get(first.getPath()).startTime);
		// Handing the result to MainActivity makes it start the list's next item.
		shadowOf(main).receiveResult(player.getIntent(), shadow.getResultCode(), result);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(second.getPath(), next.intent.getStringExtra("EXT_FILE_PATH"));
	}

	@Test
	public void integrityCheckClosesThePlayerOnTheStandInsFacts() throws Exception {
		CMPlayer player = open(SampleVideos.make("Movies/check.mp4", 2, "160x120"));
		// the facts of the file don't hash to the player's key: it closes, without a toast
		assertNotEquals(323234312, player.nativeGetFileInfo().hashCode() / 4);
		assertTrue(player.isFinishing());
		// No toast is what sets this close apart from the unreadable-file case, which shows one.
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void unreadableFileShowsTheInvalidToastAndCloses() throws Exception {
		File bad = new File(Environment.getExternalStorageDirectory(), "Movies/broken.mp4");
		bad.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(bad);
		out.write("this is no video".getBytes("UTF-8"));
		out.close();
		// open is not used here: the loading view may never leave VISIBLE, so this polls for up to
		// 2 s for the player to finish.
		controller = Robolectric.buildActivity(CMPlayer.class, startPlay(items(bad), 0)).setup();
		CMPlayer player = controller.get();
		for (int i = 0; i < 100 && !player.isFinishing(); i++)
			run(20);
		assertTrue(player.isFinishing());
		assertEquals(player.getString(R.string.play_failed_for_invalid), ShadowToast.getTextOfLatestToast());
	}
}
