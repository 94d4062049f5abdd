/*
 * Opens a video in SystemPlayer or CMPlayer from MainActivity, long-presses the picture, and
 * checks the screenshot dialog the player keeps in mScreenShotDialogLib. The checks cover the
 * picture it shows, the file it saved, and what save, back, share, the first-run tips and an
 * exchange with the screenshot service do with that file. setUp clears shared statics, marks the
 * tips as seen and slows the choreographer. play brings the chosen player up as the device would.
 * shoot, longPress and tap send touch events straight to a view's touch listener. until and run
 * step the main looper while background threads work.
 */
package com.talrolio.android.nil.tv.lib.screenshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrolio.android.nil.tv.Device;
import com.talrolio.android.nil.tv.CMPlayer;
import com.talrolio.android.nil.tv.Global;
import com.talrolio.android.nil.tv.MainActivity;
import com.talrolio.android.nil.tv.R;
import com.talrolio.android.nil.tv.SampleVideos;
import com.talrolio.android.nil.tv.Setting;
import com.talrolio.android.nil.tv.SystemPlayer;
import com.talrolio.android.nil.tv.library.MediaLibrary;
import com.talrolio.android.nil.tv.library.NativeLibrary;
import com.talrolio.android.recommend.lib.MoboShareTo;
import com.talrolio.standin.ScreenShotService;
import com.talrolio.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * A long press in either player takes a screenshot and shows it in ScreenShotDialogLib; the
 * dialog saves, shares, deletes and exchanges it with the stand-in screenshot service.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenShotTest {

	Context app;
	StandInServer server;
	/**
	 * Hands out the images put into it and takes uploads. The exchange tests read one back by URL.
	 */
	ScreenShotService service = new ScreenShotService();
	/**
	 * The open player, torn down in tearDown before the server stops. It stays null if play was
	 * never called.
	 */
	ActivityController<? extends Activity> controller;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// statics outlive a test in the sandbox
		for (String name : new String[] {"sharepDefault", "edit", "context"})
			ReflectionHelpers.setStaticField(Setting.class, name, null);
		MediaLibrary.mediaHashMap = new HashMap<String, MediaLibrary.MediaItem>();
		MediaLibrary.mediaPath = new HashMap<String, Boolean>();
		Global.mCMPlayer = null;
		Global.mSystemPlayer = null;
		SystemPlayer.mSysMp = null;
		// Reset once here, since each test opens only one player.
		ReflectionHelpers.setStaticField(CMPlayer.class, "lastStartTime", 0L);
		NativeLibrary.loadNativeLibrary();
		// a user who has seen the dialog's first-run tips
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_shot_save_tip", false)
				.putBoolean("show_shot_longpress_tip", false).putBoolean("show_shot_change_tip", false).commit();
		server = new StandInServer(Files.createTempDirectory("standin").toFile()).start().useAsProxy();
		server.route("/screenshot/", service);
		// fewer frames: SystemPlayer lays itself out again on every frame
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(100));
	}

	@After
	public void tearDown() {
		if (controller != null)
			controller.pause().stop().destroy();
		server.stop();
	}

	/** Plays the video from the main screen as the app does, in the player the settings choose. */
	Activity play(File video, boolean systemPlayer) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.setting_key_set_systemplayer_default), systemPlayer).commit();
		MediaLibrary.MediaItem item = MediaLibrary.getAllInfoToItem(video.getPath());
		ArrayList<MediaLibrary.MediaItem> list = new ArrayList<MediaLibrary.MediaItem>();
		list.add(item);
		// Registered before startPlay, with the item's videoFullTime as the duration.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()),
				new ShadowMediaPlayer.MediaInfo((int) item.videoFullTime, 0));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainActivity.startPlay(item, main, 0, list);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		if (systemPlayer) {
			controller = Robolectric.buildActivity(SystemPlayer.class, intent).setup();
			// the device's part: the surface appears and the decoder reports the picture size
			SurfaceView view = ReflectionHelpers.getField(controller.get(), "mSysSufView");
			Device.surfaceAppears(view);
			// The decoder size is set to 320x240 to match the sample video. onVideoSizeChanged is
			// then called by hand after 100 ms of running.
			ReflectionHelpers.setField(shadowOf(SystemPlayer.mSysMp), "videoWidth", 320);
			ReflectionHelpers.setField(shadowOf(SystemPlayer.mSysMp), "videoHeight", 240);
			run(100);
			((SystemPlayer) controller.get()).onVideoSizeChanged(SystemPlayer.mSysMp, 320, 240);
		} else {
			controller = Robolectric.buildActivity(CMPlayer.class, intent).setup();
			View loading = controller.get().findViewById(R.id.LLLoading);
			until(() -> loading.getVisibility() == View.GONE);
			// the integrity check has closed the player (CMPlayerTest); it is kept open here to
			// follow the screenshot
			ReflectionHelpers.setField(Activity.class, controller.get(), "mFinished", false);
		}
		// 300 ms more of real time and main looper runs before the player is returned for a shot.
		run(300);
		return controller.get();
	}

	/** A long press on the player's picture, up to the screenshot dialog. */
	Dialog shoot(Activity player) throws Exception {
		// The press goes to FLMain, the player's picture area. The dialog counts as open once its
		// image view exists.
		longPress(player.findViewById(R.id.FLMain));
		until(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.screen_shot_image) != null);
		return ShadowDialog.getLatestDialog();
	}

	/** A finger held on the view (where none of its children takes it) for a second. */
	static void longPress(View view) throws Exception {
		// Events go to the touch listener directly, not through dispatch, so no child view can
		// take them.
		long t = SystemClock.uptimeMillis();
		shadowOf(view).getOnTouchListener().onTouch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		// The main looper's clock moves 1000 ms between down and up, past the platform's
		// long-press timeout.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		shadowOf(view).getOnTouchListener().onTouch(view, MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 20, 20, 0));
	}

	static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		shadowOf(view).getOnTouchListener().onTouch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		// The up comes 50 ms after the down, too short for a long press. Then 500 ms of clock run
		// what the tap posted.
		shadowOf(view).getOnTouchListener().onTouch(view, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Runs the app (its threads and the main looper's clock) until done, or fails after 8 s. */
	static void until(BooleanSupplier done) throws Exception {
		// Each round sleeps 20 ms of real time and advances the looper's clock 20 ms, so 400
		// rounds are about 8 s of both.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		assertTrue(done.getAsBoolean());
	}

	static void run(long millis) throws Exception {
		// Real time, not looper time: idle runs only what is due, so the clock stays put while
		// threads work. The do-while idles at least once, even for 0 ms.
		long end = System.currentTimeMillis() + millis;
		do {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		} while (System.currentTimeMillis() < end);
	}

	static Bitmap shown(Dialog dialog) {
		// The bitmap the dialog's image view draws. Its size tells our 320x240 shot from an
		// exchanged 160x90 one.
		return ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.screen_shot_image)).getDrawable()).getBitmap();
	}

	/** The file of the screenshot the player's dialog shows. */
	static File shotFile(Activity player) {
		Object dialog = ReflectionHelpers.getField(player, "mScreenShotDialogLib");
		// savedPath is a private field of the dialog object the player keeps.
		return new File((String) ReflectionHelpers.getField(dialog, "savedPath"));
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * Builds a PNG of one solid colour with ImageIO: png(160, 90, 0xCC2200) is a 160 by 90 image.
	 */
	static byte[] png(int width, int height, int rgb) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				image.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	@Test
	public void cmPlayerShotShowsAndSaveKeepsTheFile() throws Exception {
		Activity player = play(SampleVideos.make("Movies/cm.mp4", 10, "320x240"), false);
		Dialog dialog = shoot(player);
		// The shot has the video's size, 320x240.
		assertEquals(320, shown(dialog).getWidth());
		assertEquals(240, shown(dialog).getHeight());
		File shot = shotFile(player);
		// The file is named after the video: cm.mp4 gives a name starting with cm_.
		assertTrue(shot.getName().startsWith("cm_"));
		dialog.findViewById(R.id.screen_shot_save).performClick();
		run(100);
		assertFalse(dialog.isShowing());
		// The toast is the save_path_tip string, a colon, then the file's path.
		assertEquals(app.getString(R.string.save_path_tip) + ":" + shot.getPath(), ShadowToast.getTextOfLatestToast());
		assertTrue(shot.isFile());
	}

	@Test
	public void systemPlayerShotShowsAndDismissDeletesIt() throws Exception {
		Activity player = play(SampleVideos.make("Movies/sys.mp4", 10, "320x240"), true);
		Dialog dialog = shoot(player);
		assertEquals(320, shown(dialog).getWidth());
		assertEquals(240, shown(dialog).getHeight());
		File shot = shotFile(player);
		assertTrue(shot.isFile());
		// Taking the shot paused SystemPlayer.
		assertFalse(SystemPlayer.mSysMp.isPlaying());
		// Back closes the unsaved shot, and its file is deleted.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		run(100);
		assertFalse(dialog.isShowing());
		assertFalse(shot.exists());
		// the dismiss reaches the player, which plays on
		assertTrue(SystemPlayer.mSysMp.isPlaying());
	}

	@Test
	public void firstRunTipsShowInTurnThenTheDialogClosesOnAnOutsideTouch() throws Exception {
		// Only these two tips are turned back on; the change tip stays seen from setUp.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("show_shot_save_tip", true)
				.putBoolean("show_shot_longpress_tip", true).commit();
		Dialog dialog = shoot(play(SampleVideos.make("Movies/tips.mp4", 10, "320x240"), true));
		View tip = dialog.findViewById(R.id.shot_tip);
		assertEquals(View.VISIBLE, tip.getVisibility());
		// a tap closes the save tip, and the long-press tip follows
		tip.performClick();
		run(100);
		assertEquals(View.VISIBLE, tip.getVisibility());
		// While a tip shows, a touch outside the dialog does not close it.
		assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
		tip.performClick();
		run(100);
		assertEquals(View.GONE, tip.getVisibility());
		// Closing the long-press tip stores it as seen.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("show_shot_longpress_tip", true));
		assertTrue(shadowOf(dialog).isCancelableOnTouchOutside());
	}

	@Test
	public void shareSendsTheChooserWithTheFile() throws Exception {
		Activity player = play(SampleVideos.make("Movies/share.mp4", 10, "320x240"), true);
		Dialog dialog = shoot(player);
		File shot = shotFile(player);
		dialog.findViewById(R.id.screen_shot_share).performClick();
		run(100);
		ShadowActivity.IntentForResult sent = shadowOf(player).getNextStartedActivityForResult();
		// Share starts a chooser for a result, using MoboShareTo's request code. The intent
		// wrapped inside carries the file's Uri and a share text.
		assertEquals(MoboShareTo.result_code_share_to, sent.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, sent.intent.getAction());
		Intent share = sent.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(shot), share.getParcelableExtra(Intent.EXTRA_STREAM));
		// The share text is share_content formatted with the video's file name and the app's store
		// page.
		assertEquals(app.getString(R.string.share_content, "share.mp4",
				"https://play.google.com/store/apps/details?id=com.talrolio.android.nil"), share.getStringExtra(Intent.EXTRA_TEXT));
		// the dialog closed for sharing keeps the file for the app it goes to
		assertFalse(dialog.isShowing());
		assertTrue(shot.isFile());
	}

	@Test
	public void exchangeShowsAnotherUsersShotAndAVoteCounts() throws Exception {
		// One image from another user, 160x90, for the service to hand out in exchange.
		service.put("sunset.png", png(160, 90, 0xCC2200));
		Activity player = play(SampleVideos.make("Movies/swap.mp4", 10, "320x240"), true);
		Dialog dialog = shoot(player);
		File ours = shotFile(player);
		byte[] ourBytes = Files.readAllBytes(ours.toPath());
		// A long press on the shot asks to exchange it.
		longPress(dialog.findViewById(R.id.screen_shot_image));
		// on the mobile network the user is asked first
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_ok).performClick();
		// Done when the 160-wide image shows and the dialog's isExchange flag is set.
		until(() -> shown(dialog).getWidth() == 160 && (Boolean) ReflectionHelpers.getField(
				ReflectionHelpers.getField(player, "mScreenShotDialogLib"), "isExchange"));
		assertEquals(90, shown(dialog).getHeight());
		// ours went up in its place
		assertFalse(ours.exists());
		// Our bytes are now on the server as image 2, read back by URL through the proxy.
		try (InputStream in = new URL("http://api.vendor.example/screenshot/image/2").openStream()) {
			assertArrayEquals(ourBytes, in.readAllBytes());
		}
		// A tap on the exchanged image shows its comment bar with a count of 0. Voting up makes
		// the count 1 once the server answers.
		tap(dialog.findViewById(R.id.screen_shot_image));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.screen_shot_comment_layout).getVisibility());
		assertEquals("0", text(dialog, R.id.screen_shot_comment_up_count));
		dialog.findViewById(R.id.screen_shot_comment_up).performClick();
		until(() -> "1".equals(text(dialog, R.id.screen_shot_comment_up_count)));
	}

	@Test
	public void failedUploadKeepsOurShotUnderItsName() throws Exception {
		service.put("sunset.png", png(160, 90, 0xCC2200));
		// the service takes no uploads for now
		AtomicBoolean tried = new AtomicBoolean();
		// Every upload gets a 503 answer, and tried records that one came.
		server.route("/screenshot/upload", request -> {
			tried.set(true);
			return StandInServer.Response.text(503, "text/plain", "busy");
		});
		Activity player = play(SampleVideos.make("Movies/busy.mp4", 10, "320x240"), true);
		Dialog dialog = shoot(player);
		File ours = shotFile(player);
		longPress(dialog.findViewById(R.id.screen_shot_image));
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_ok).performClick();
		// The other user's image still shows on screen, although the upload fails.
		until(() -> shown(dialog).getWidth() == 160);
		// the upload went under the id the service gave (2), and failed
		until(() -> tried.get() && ours.isFile() && !new File(ours.getParentFile(), "2.png").exists());
	}

	@Test
	public void failedExchangeShowsExchangeFail() throws Exception {
		// nobody else has posted a screenshot: the service has none to give
		Activity player = play(SampleVideos.make("Movies/alone.mp4", 10, "320x240"), true);
		Dialog dialog = shoot(player);
		longPress(dialog.findViewById(R.id.screen_shot_image));
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_ok).performClick();
		// With no image to hand out, the exchange_fail toast marks the end of the attempt. The
		// dialog keeps our 320-wide shot and its file.
		until(() -> app.getString(R.string.exchange_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(320, shown(dialog).getWidth());
		assertTrue(shotFile(player).isFile());
	}
}
