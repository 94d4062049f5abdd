/*
 * Tests SystemPlayer as the main screen starts it: playing, pausing, seeking by touch and by key,
 * display modes, subtitles, A-B loops, moving to the next item, decode errors and the small window
 * after Home. mainWith stores a library and opens the main screen, play taps a row and waits for
 * the player, and surface feeds the player the picture size that mainWith recorded for its data
 * source. later and key then move time on and send keys, and each test checks SystemPlayer.mSysMp,
 * the static MediaPlayer the player holds. setUp clears the app's statics and sets the preferences
 * every test relies on, and close finishes a player still on top.
 */
package com.talrolio.android.nil.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talrolio.android.nil.tv.library.MediaLibrary;
import com.talrolio.android.nil.tv.library.NativeLibrary;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

/**
 * SystemPlayer as the main screen starts it. The test does the device's part: it makes the
 * sample videos, tells Robolectric's MediaPlayer each file's duration and picture size, and
 * creates the player's surface.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemPlayerTest {

	/**
	 * The Robolectric application, set in setUp.
	 */
	Context context;
	/**
	 * One Device per test, shared by all helpers; its stack holds the activities started so far.
	 */
	Device device = new Device();
	/**
	 * Set by mainWith and used by play, so mainWith must run first.
	 */
	MainActivity main;
	/** Each sample's picture size, as the decoder would report it. */
	HashMap<DataSource, String> sizes = new HashMap<DataSource, String>();

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// the app keeps these in statics, which outlive a test's application
		for (String name : new String[] {"sharepDefault", "edit", "context"})
			ReflectionHelpers.setStaticField(Setting.class, name, null);
		// The previous test's player and its MediaPlayer would otherwise still be reachable
		// through these statics.
		Global.mSystemPlayer = null;
		SystemPlayer.mSysMp = null;
		Global.teleplayList.clear();
		// lastStartTime is reset to 0 as a long, so the field's long type matches.
		ReflectionHelpers.setStaticField(CMPlayer.class, "lastStartTime", 0L);
		// The system-player default is set because play casts the activity it waits for to
		// SystemPlayer; the seek interval of "5" is what gives the 5000 ms steps the key tests
		// expect.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(context.getString(R.string.setting_key_set_systemplayer_default), true)
				.putString(context.getString(R.string.setting_key_btn_seek_interval), "5").commit();
		NativeLibrary.loadNativeLibrary();
	}

	@After
	public void close() {
		// the player's own exit, so that its timer and receivers stop with the test
		if (device.top() instanceof SystemPlayer) {
			device.top().finish();
			// One step lets the finish go through before the test ends.
			device.step();
		}
	}

	/**
	 * Creates a sample file under Movies/ of the given length in seconds, always with a 320x240
	 * picture.
	 */
	static File video(String name, int seconds) throws Exception {
		return SampleVideos.make("Movies/" + name, seconds, "320x240");
	}

	/** The main screen listing these videos, as the library scan stores them. */
	MainActivity mainWith(File... videos) {
		// Replaces the map each call, so only the given files are listed.
		MediaLibrary.mediaHashMap = new HashMap<String, MediaLibrary.MediaItem>();
		for (File video : videos) {
			MediaLibrary.MediaItem item = MediaLibrary.getAllInfoToItem(video.getPath());
			MediaLibrary.mediaHashMap.put(item.filefullpath, item);
			// The size is kept under the same DataSource the MediaPlayer reports, so surface can
			// find it from the player alone.
			sizes.put(DataSource.toDataSource(item.filefullpath), item.resolution);
			// Registers the file's duration with the shadow MediaPlayer, cast from videoFullTime
			// to int, with a preparation delay of 0.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.filefullpath),
					new ShadowMediaPlayer.MediaInfo((int) item.videoFullTime, 0));
		}
		MediaLibrary.seliMediaList(context);
		main = (MainActivity) device.start(MainActivity.class);
		device.step();
		return main;
	}

	/** Taps the main screen's row and waits for the player to show its video. */
	SystemPlayer play(int row) {
		// getChildAt counts the grid's child views, so the row must be among those laid out on
		// screen.
		View view = ((GridView) main.findViewById(R.id.main_grid)).getChildAt(row);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		SystemPlayer player = (SystemPlayer) device.runUntil(SystemPlayer.class, 5000);
		surface(player);
		return player;
	}

	/** The device's part: the player's surface appears, and the decoder reports the picture size. */
	void surface(SystemPlayer player) {
		SurfaceView view = player.mSysSufView;
		Device.surfaceAppears(view);
		MediaPlayer mp = SystemPlayer.mSysMp;
		// The lookup fails with a NullPointerException for a source that mainWith did not record.
		// For "320x240" the split gives width 320 and height 240.
		String[] size = sizes.get(shadowOf(mp).getDataSource()).split("x");
		// Setting the shadow's fields makes getVideoWidth and getVideoHeight return the sample's
		// size.
		ReflectionHelpers.setField(shadowOf(mp), "videoWidth", Integer.parseInt(size[0]));
		ReflectionHelpers.setField(shadowOf(mp), "videoHeight", Integer.parseInt(size[1]));
		// taken before the player runs: a player that fails at once is released, and its listeners go
		MediaPlayer.OnVideoSizeChangedListener listener = ReflectionHelpers.getField(mp, "mOnVideoSizeChangedListener");
		device.step();
		// The listener is called directly with the same size, as a decoder would report it once it
		// knows the picture.
		listener.onVideoSizeChanged(mp, Integer.parseInt(size[0]), Integer.parseInt(size[1]));
		device.step();
	}

	/** Lets ms of playing time pass, then one tick of the player's clock. */
	void later(long ms) throws InterruptedException {
		// idleFor moves only the looper's clock; the real sleep of 1100 ms is what lets the
		// player's clock tick before the step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		Thread.sleep(1100);
		device.step();
	}

	void key(Activity activity, int keyCode) {
		// Both down and up are sent, so handlers that act on either one see the key.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		device.step();
	}

	String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void playsAndPauses() throws Exception {
		mainWith(video("a.mp4", 20));
		SystemPlayer player = play(0);
		assertTrue(SystemPlayer.mSysMp.isPlaying());
		later(2000);
		// After later(2000) the position reads 00:02.
		assertEquals("00:02", text(player, R.id.tvCurrTime));
		player.findViewById(R.id.BtnPlay).performClick();
		assertFalse(SystemPlayer.mSysMp.isPlaying());
		// While paused, three more seconds must leave both the position and the time shown
		// unchanged.
		int paused = SystemPlayer.mSysMp.getCurrentPosition();
		later(3000);
		assertEquals(paused, SystemPlayer.mSysMp.getCurrentPosition());
		assertEquals("00:02", text(player, R.id.tvCurrTime));
		// a touch on the seek bar goes there, and a second one at the same spot stays there
		SeekBar bar = (SeekBar) player.findViewById(R.id.seek);
		for (int i = 0; i < 2; i++) {
			long t = SystemClock.uptimeMillis();
			// The touch is at half the bar's width; after each touch the position in ms must equal
			// the bar's progress times 1000, so the bar counts in seconds.
			bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2, 5, 0));
			bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, bar.getWidth() / 2, 5, 0));
			device.step();
			assertEquals(bar.getProgress() * 1000, SystemPlayer.mSysMp.getCurrentPosition());
		}
		player.findViewById(R.id.BtnPlay).performClick();
		assertTrue(SystemPlayer.mSysMp.isPlaying());
	}

	@Test
	public void playsAMusicFile() throws Exception {
		File song = new File(Environment.getExternalStorageDirectory(), "Music/song.mp3");
		song.getParentFile().mkdirs();
		// Needs an ffmpeg executable on the path; exit code 0 from waitFor means the 20-second
		// sine tone was written.
		assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "sine=duration=20",
				song.getPath()).inheritIO().start().waitFor());
		mainWith(song);
		// The row is tapped here rather than through play, because play's surface step would feed
		// a picture size that this file has none of.
		View row = ((GridView) main.findViewById(R.id.main_grid)).getChildAt(0);
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		SystemPlayer player = (SystemPlayer) device.runUntil(SystemPlayer.class, 5000);
		// no picture: the decoder reports no size
		Device.surfaceAppears(player.mSysSufView);
		device.step();
		assertFalse(player.isFinishing());
		assertTrue(SystemPlayer.mSysMp.isPlaying());
		assertTrue(player.findViewById(R.id.music_logo).isShown());
	}

	@Test
	public void rightKeySeeksForward() throws Exception {
		mainWith(video("a.mp4", 20));
		SystemPlayer player = play(0);
		later(1000);
		// Pausing first keeps the position fixed, so at + 5000 and at can be checked exactly.
		player.findViewById(R.id.BtnPlay).performClick();
		int at = SystemPlayer.mSysMp.getCurrentPosition();
		key(player, KeyEvent.KEYCODE_MENU); // the panel away: left and right seek by the settings' 5 s
		key(player, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(at + 5000, SystemPlayer.mSysMp.getCurrentPosition());
		key(player, KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(at, SystemPlayer.mSysMp.getCurrentPosition());
	}

	@Test
	public void theControlsOfALocalFileShowTheCutButton() throws Exception {
		mainWith(video("a.mp4", 20));
		SystemPlayer player = play(0);
		View cut = player.findViewById(R.id.player_video_cut_btn);
		assertTrue(cut.isShown());
		// MENU hides the controls and shows them again
		key(player, KeyEvent.KEYCODE_MENU);
		// 700 ms on the looper clock lets the controls finish hiding before isShown is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		assertFalse(cut.isShown());
		key(player, KeyEvent.KEYCODE_MENU);
		assertTrue(cut.isShown());
	}

	@Test
	public void volumeKeysSeekWhenSetToSeek() throws Exception {
		// With this value the volume keys seek by the same 5-second interval as left and right.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("volume_keys_setting", "volume_key_progress").commit();
		mainWith(video("a.mp4", 20));
		SystemPlayer player = play(0);
		later(1000);
		player.findViewById(R.id.BtnPlay).performClick();
		int at = SystemPlayer.mSysMp.getCurrentPosition();
		key(player, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(at + 5000, SystemPlayer.mSysMp.getCurrentPosition());
		key(player, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(at, SystemPlayer.mSysMp.getCurrentPosition());
	}

	@Test
	public void resumesWhereTheLastPlayStopped() throws Exception {
		mainWith(video("a.mp4", 20));
		SystemPlayer player = play(0);
		later(6000);
		// While playing, exactly one call-state listener is registered.
		assertEquals(1, CMPlayerTest.callListeners());
		key(player, KeyEvent.KEYCODE_BACK);
		assertTrue(device.runUntil(MainActivity.class, 3000) instanceof MainActivity);
		// the closed player's call-state listener goes with it
		assertEquals(0, CMPlayerTest.callListeners());
		play(0);
		// The second play must start near the 6000 ms where the first stopped, within 1100 ms
		// either way, the length of later's real sleep.
		assertEquals(6000, SystemPlayer.mSysMp.getCurrentPosition(), 1100);
	}

	@Test
	public void showsTheSubtitleBesideTheVideo() throws Exception {
		File video = video("film.mp4", 20);
		try (FileWriter srt = new FileWriter(new File(video.getParentFile(), "film.srt"))) {
			// The cue "Hello there" runs from 2 s to 5 s, so the subtitle is empty at about 500 ms
			// and shows the cue at about 2500 ms.
			srt.write("1\n00:00:02,000 --> 00:00:05,000\nHello there\n\n2\n00:00:06,000 --> 00:00:08,000\nBye\n");
		}
		mainWith(video);
		SystemPlayer player = play(0);
		later(500);
		assertEquals("", text(player, R.id.tvSubtitle).trim());
		later(2000);
		assertEquals("Hello there", text(player, R.id.tvSubtitle).trim());
	}

	@Test
	public void ratioButtonCyclesTheDisplayMode() throws Exception {
		mainWith(SampleVideos.make("Movies/small.mp4", 5, "160x120"));
		SystemPlayer player = play(0);
		// For a 160x120 (4:3) picture on a 1920x1080 screen: fit is 1440x1080, stretch is
		// 1920x1080, crop is 1920x1440 and 100% is 160x120. The multiplication is done before the
		// division, so h * 4 / 3 stays exact in integers.
		Global.getRealSize(player);
		int w = Global.realScreenWidth, h = Global.realScreenHeight;
		View surface = player.mSysSufView;
		// fit: the whole 4:3 picture on the screen
		assertEquals(Math.min(w, h * 4 / 3), surface.getLayoutParams().width);
		assertEquals(Math.min(h, w * 3 / 4), surface.getLayoutParams().height);
		View ratio = player.findViewById(R.id.BtnFullScreen);
		ratio.performClick();
		// stretch: the whole screen
		assertEquals(w, surface.getLayoutParams().width);
		assertEquals(h, surface.getLayoutParams().height);
		ratio.performClick();
		// crop: the screen filled at 4:3
		assertEquals(Math.max(w, h * 4 / 3), surface.getLayoutParams().width);
		assertEquals(Math.max(h, w * 3 / 4), surface.getLayoutParams().height);
		ratio.performClick();
		// 100%: the picture's own size
		assertEquals(160, surface.getLayoutParams().width);
		assertEquals(120, surface.getLayoutParams().height);
	}

	/** A second into a video, the play-mode popup's A-B row: it pauses and asks for A and B. */
	Dialog abLoopDialog() throws Exception {
		mainWith(video("a.mp4", 20));
		SystemPlayer player = play(0);
		later(1000);
		player.findViewById(R.id.play_mode).performClick();
		ListView modes = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Row 4 of the play-mode popup is the A-B row.
		modes.performItemClick(null, 4, 4);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void abLoopGoesBackToA() throws Exception {
		Dialog dialog = abLoopDialog();
		int at = SystemPlayer.mSysMp.getCurrentPosition();
		View second = dialog.findViewById(R.id.second_pickerview);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
		second.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, up); // A = 00:00
		dialog.findViewById(R.id.dialog_ok).performClick();
		second.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, up); // B = 00:09, one up from the wheel's middle
		dialog.findViewById(R.id.dialog_ok).performClick();
		// the clock moves in the step only while a view animates (a tip that hides, say)
		long before = SystemClock.uptimeMillis();
		device.step();
		// inside the loop: playing on from where it was
		assertTrue(SystemPlayer.mSysMp.isPlaying());
		int now = SystemPlayer.mSysMp.getCurrentPosition();
		// The position may have moved on only by the clock time the step took.
		assertTrue(now + " from " + at, now >= at && now <= at + SystemClock.uptimeMillis() - before);
		// If at is about 1000, later(8000) carries playing to about 9000 ms, which is B, so the
		// player returns to A at 0 and stays under 1500 ms even after one tick.
		later(9000 - at);
		assertTrue(SystemPlayer.mSysMp.getCurrentPosition() < 1500);
	}

	@Test
	public void abLoopEndsWhereTheUntouchedWheelsShow() throws Exception {
		Dialog dialog = abLoopDialog();
		int at = SystemPlayer.mSysMp.getCurrentPosition();
		dialog.findViewById(R.id.second_pickerview).onKeyDown(KeyEvent.KEYCODE_DPAD_UP,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP)); // A = 00:00
		dialog.findViewById(R.id.dialog_ok).performClick();
		// Pressing OK with the wheel untouched sets B to the 10 s the wheel shows, so later(10000
		// - at) reaches B.
		dialog.findViewById(R.id.dialog_ok).performClick(); // B = 00:10, the wheel's middle as shown
		device.step();
		later(10000 - at);
		assertTrue(SystemPlayer.mSysMp.getCurrentPosition() < 1500);
	}

	@Test
	public void nextItemPlaysAtTheEnd() throws Exception {
		mainWith(video("a.mp4", 3), video("b.mp4", 4));
		SystemPlayer player = play(0);
		// The first video is 3 s long, so 3500 ms on the looper clock passes its end; the same
		// player then opens b, and surface is called again because b's size is looked up by its
		// data source.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		surface(player);
		assertEquals(DataSource.toDataSource(main.items.get(1).filefullpath), shadowOf(SystemPlayer.mSysMp).getDataSource());
		assertTrue(SystemPlayer.mSysMp.isPlaying());
		assertEquals("b.mp4", text(player, R.id.tvfilename));
	}

	@Test
	public void nextKeyHandsTheNextItemToTheMainScreen() throws Exception {
		File a = video("a.mp4", 20);
		mainWith(a, video("b.mp4", 20));
		SystemPlayer player = play(0);
		later(3000);
		key(player, KeyEvent.KEYCODE_MEDIA_NEXT);
		assertTrue(player.isFinishing());
		Intent result = shadowOf(player).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
		assertTrue(result.getBooleanExtra("next", false));
		assertEquals(a.getPath(), result.getStringExtra("video_path"));
		// the main screen plays the list's next item, and the first one's time is kept
		SystemPlayer next = null;
		// Up to 100 steps, until the top of the stack is a SystemPlayer other than the finished
		// one.
		for (int i = 0; i < 100 && (next == null || next == player); i++) {
			device.step();
			if (device.top() instanceof SystemPlayer)
				next = (SystemPlayer) device.top();
		}
		surface(next);
		assertEquals(DataSource.toDataSource(main.items.get(1).filefullpath), shadowOf(SystemPlayer.mSysMp).getDataSource());
		assertTrue(SystemPlayer.mSysMp.isPlaying());
		// a's stored start time must be about where it stopped, 3000 ms, within 1000 ms.
		assertEquals(3000, MediaLibrary.mediaPlayTimeMap.get(a.getPath()).startTime, 1000);
		// past the list's end: the player stays, and so does the index
		key(next, KeyEvent.KEYCODE_MEDIA_NEXT);
		assertFalse(next.isFinishing());
		// On the last item the index stays 1 and the player does not finish.
		assertEquals(1, Global.currentIndex);
	}

	@Test
	public void noFilePathFinishes() {
		// as the mini window's "open" starts it: no extras
		ActivityController<SystemPlayer> controller = Robolectric.buildActivity(SystemPlayer.class,
				new Intent(context, SystemPlayer.class)).create();
		assertTrue(controller.get().isFinishing());
		// an activity that finishes in onCreate goes straight to onDestroy
		controller.destroy();
	}

	@Test
	public void decodeErrorBroadcastsTheFailure() throws Exception {
		File video = video("a.mp4", 20);
		mainWith(video);
		// Replaces the duration entry mainWith registered for the same source with one that
		// reports an error 500 ms into playing; later(1000) passes that point.
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(20000, 0);
		info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), info);
		SystemPlayer player = play(0);
		later(1000);
		assertTrue(player.isFinishing());
		Intent failed = null;
		// Only a "PLAY_NEXT_ACTION" broadcast with hard_decode_failed set counts; the last such
		// one is kept.
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if ("PLAY_NEXT_ACTION".equals(sent.getAction()) && sent.getBooleanExtra("hard_decode_failed", false))
				failed = sent;
		assertNotNull(failed);
		assertEquals(video.getPath(), failed.getStringExtra("video_path"));
		assertEquals(context.getString(R.string.select_cmplayer), ShadowToast.getTextOfLatestToast());
		// the main screen plays it again in the software player
		shadowOf(Looper.getMainLooper()).idle();
		Intent again = shadowOf(main).getNextStartedActivity();
		assertEquals(CMPlayer.class.getName(), again.getComponent().getClassName());
		assertEquals(video.getPath(), again.getStringExtra("EXT_FILE_PATH"));
	}

	@Test
	public void homeKeyPlaysOnInASmallWindowThatGoesOnReturn() throws Exception {
		mainWith(video("a.mp4", 20));
		SystemPlayer player = play(0);
		later(1000);
		// the device's part of the Home key: the system dialogs close and the player goes behind
		context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		device.step();
		ActivityController<? extends Activity> controller = device.stack.peek();
		// The player on top of the stack is paused and stopped, as Home would do on a device.
		controller.pause().stop();
		// The last view in the window manager is the newest one, here the small window.
		View small = windows().get(windows().size() - 1);
		// The small window needs the surface and picture size too, fed to whatever MediaPlayer
		// SystemPlayer.mSysMp now holds.
		surface(player);
		// the window's logo button shrinks it to a floating logo
		assertTrue(small.findViewById(R.id.mobo_logo).isShown());
		small.findViewById(R.id.mobo_logo).performClick();
		View logo = windows().get(windows().size() - 1);
		assertTrue(logo.isShown());
		// back in the app, neither stays on the screen
		controller.restart().start().resume();
		device.step();
		assertFalse(windows().contains(small));
		assertFalse(windows().contains(logo));
	}

	/**
	 * Lists the views added through the application's WindowManager, in the order they were added.
	 */
	static List<View> windows() {
		WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
		return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
	}
}
