/*
 * Drives SystemPlayer and CMPlayer under Robolectric against a StandInServer used as the app's
 * proxy. It checks that a danmaku sent from the player's dialog shows at once, reaches the danmaku
 * service, and comes back at its time on a later open, and that feedback and play reports arrive.
 * start resets shared statics and routes the services. open goes through MainActivity.startPlay to
 * the chosen player and waits until it is playing or loaded. The helpers step the main looper and
 * read private fields by reflection. Each test must leave controller set, so stop can tear the
 * player down before the server stops.
 */
package com.talrolio.android.nil.tv.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.talrolio.android.nil.net.MoboNetUtil;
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
import com.talrolio.standin.DanmakuService;
import com.talrolio.standin.FeedbackService;
import com.talrolio.standin.PlayReportService;
import com.talrolio.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

/**
 * Danmaku, feedback and play reports of both players against the stand-in server. The test does
 * the device's part for SystemPlayer (Robolectric's MediaPlayer is told the file's length and
 * picture size, and the surface appears); CMPlayer closes itself after opening (its integrity
 * check), so its dialogs are opened as its "more" menu does.
 */
@RunWith(RobolectricTestRunner.class)
public class DanmakuTest {

	/**
	 * A new server is built in start for every test and stopped in stop. JUnit makes a new
	 * instance per test, so the services below also start empty each time.
	 */
	StandInServer server;
	/**
	 * Both subtitle routes go to this one service, so what a player posts is what a later open
	 * gets back. sent(hash) lists the posts for a file, keyed by its MD5.
	 */
	DanmakuService danmaku = new DanmakuService();
	FeedbackService feedback = new FeedbackService();
	PlayReportService reports = new PlayReportService();
	/**
	 * The player the current test opened, or null. close clears it, so the second open in a test
	 * never leaves two players running.
	 */
	ActivityController<? extends Activity> controller;

	@Before
	public void start() throws Exception {
		// statics outlive a test in the sandbox
		for (String name : new String[] {"sharepDefault", "edit", "context"})
			ReflectionHelpers.setStaticField(Setting.class, name, null);
		// A fresh map, so no media item filled in by an earlier test in the same sandbox is found
		// by getAllInfoToItem.
		MediaLibrary.mediaHashMap = new HashMap<String, MediaLibrary.MediaItem>();
		// Player references left by an earlier test are cleared before any player is built.
		Global.mCMPlayer = null;
		Global.mSystemPlayer = null;
		SystemPlayer.mSysMp = null;
		NativeLibrary.loadNativeLibrary();
		// Routes are added before start, and useAsProxy is called on the started server.
		server = new StandInServer(Files.createTempDirectory("standin").toFile()).route("/subtitle/get", danmaku)
				.route("/subtitle/post", danmaku).route("/feedback", feedback).route("/media/played", reports).start()
				.useAsProxy();
	}

	@After
	public void stop() {
		// The player is closed first, so its teardown runs while the server still answers.
		close();
		server.stop();
	}

	/**
	 * Pauses, stops and destroys the player in the order Android uses. Calling it again does
	 * nothing, because controller is set to null.
	 */
	void close() {
		if (controller != null)
			controller.pause().stop().destroy();
		controller = null;
	}

	/** Opens the video from the main screen in the chosen player, as far as it opens. */
	Activity open(File video, boolean systemPlayer) throws Exception {
		// This setting picks the player that startPlay launches: true gives SystemPlayer and false
		// gives CMPlayer, as the casts in the tests show.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(
				RuntimeEnvironment.getApplication().getString(R.string.setting_key_set_systemplayer_default), systemPlayer)
				.commit();
		// Reset to 0 before every open, so a start time from the first open in the same test is
		// not carried into the second.
		ReflectionHelpers.setStaticField(CMPlayer.class, "lastStartTime", 0L);
		MediaLibrary.MediaItem item = MediaLibrary.getAllInfoToItem(video.getPath());
		ArrayList<MediaLibrary.MediaItem> list = new ArrayList<MediaLibrary.MediaItem>();
		list.add(item);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainActivity.startPlay(item, main, 0, list);
		// startPlay starts the player for a result. The intent it built is taken from
		// MainActivity's shadow and handed to a controller by hand.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		if (!systemPlayer) {
			controller = Robolectric.buildActivity(CMPlayer.class, intent).setup();
			// CMPlayer counts as ready once its loading layout is gone; it is not waited on to
			// play.
			until(() -> controller.get().findViewById(R.id.LLLoading).getVisibility() == View.GONE);
			return controller.get();
		}
		// ShadowMediaPlayer needs info registered for this exact path. The duration comes from the
		// item's videoFullTime, and the preparation delay is 0.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()),
				new ShadowMediaPlayer.MediaInfo((int) item.videoFullTime, 0));
		controller = Robolectric.buildActivity(SystemPlayer.class, intent).setup();
		// the surface appears; the decoder knows the picture's size when it is prepared
		SurfaceView view = ReflectionHelpers.getField(controller.get(), "mSysSufView");
		Device.surfaceAppears(view);
		MediaPlayer mp = SystemPlayer.mSysMp;
		// The resolution string is split at "x": "160x120" gives width 160 and height 120. Both
		// values are written straight into the shadow's fields.
		ReflectionHelpers.setField(shadowOf(mp), "videoWidth", Integer.parseInt(item.resolution.split("x")[0]));
		ReflectionHelpers.setField(shadowOf(mp), "videoHeight", Integer.parseInt(item.resolution.split("x")[1]));
		// The test waits on isPlaying rather than on a fixed time, so a slow prepare only costs
		// rounds.
		until(() -> mp.isPlaying());
		return controller.get();
	}

	/** Runs the app (the clock stands still) until the condition holds. */
	static void until(Callable<Boolean> condition) throws Exception {
		// Each round sleeps 10 ms of real time, which lets background threads reach the server,
		// then runs what is due on the main looper. At most 500 rounds, about 5 s. Messages posted
		// with a delay never run here.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked once more after the loop, so a timeout fails the test instead of passing
		// silently.
		assertTrue(condition.call());
	}

	/** Waits until the player has fetched the file's danmaku from the server. */
	static void loaded(Activity player) throws Exception {
		// isloadedDanmaku is a private flag that both player classes have. It is read by name.
		until(() -> ReflectionHelpers.<Boolean>getField(player, "isloadedDanmaku"));
	}

	/** The texts the danmaku view shows now: it draws a frame; these are the danmakus it placed. */
	static List<String> shown(Activity player) {
		View view = player.findViewById(R.id.sv_danmaku);
		List<String> texts = new ArrayList<String>();
		// A danmaku view that is not visible counts as showing nothing. This is how turning
		// danmaku off is seen.
		if (view.getVisibility() != View.VISIBLE)
			return texts;
		// The view may not be laid out yet (width or height 0), so the bitmap is at least 1x1.
		// Drawing is what fills the view's lines map.
		view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
				Bitmap.Config.ARGB_8888)));
		// lines is keyed by identity, so two danmakus with the same text both appear in the list.
		IdentityHashMap<BaseDanmaku, Integer> lines = ReflectionHelpers.getField(view, "lines");
		for (BaseDanmaku item : lines.keySet())
			texts.add(item.text);
		return texts;
	}

	/** The row of SystemPlayer's "more" menu (its options button) with this id. */
	static void more(Activity player, int row) {
		// The popup is opened by the options button, then read from the private morePopupWindow
		// field, and the row is clicked inside its content view.
		player.findViewById(R.id.BtnOptionPannel).performClick();
		PopupWindow popup = ReflectionHelpers.getField(player, "morePopupWindow");
		popup.getContentView().findViewById(row).performClick();
	}

	/** Types into the open dialog's text field (and contact field) and presses its OK button. */
	static void send(String text, String contact) {
		// The latest dialog must be the one that a menu row or a show*Dialog call has just opened.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.barrage_input)).setText(text);
		// null leaves the contact field alone; the danmaku dialog is used without a contact.
		if (contact != null)
			((EditText) dialog.findViewById(R.id.contact_input)).setText(contact);
		dialog.findViewById(R.id.dialog_ok).performClick();
		// Runs what the OK click posted, so shown sees a sent danmaku right away.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Seeks, then idles the looper, so the danmaku view has the new position before shown reads
	 * it.
	 */
	static void seek(SystemPlayer player, long ms) {
		player.playerSeek(ms);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sentDanmakuShowsIsStoredAndComesBackAtItsTimeOnTheNextOpen() throws Exception {
		File video = SampleVideos.make("Movies/talk.mp4", 10, "160x120");
		SystemPlayer player = (SystemPlayer) open(video, true);
		loaded(player);
		// The danmaku is sent at 2500 ms of playback.
		seek(player, 2500);
		more(player, R.id.barrage);
		send("hello there", null);
		assertTrue(shown(player).contains("hello there"));
		String hash = MD5CheckLib.getFileMD5(video.getPath());
		until(() -> danmaku.sent(hash).size() == 1);
		// The content is the position in whole seconds, zero-padded to six digits, then a colon
		// and the text. 2500 ms gives "000002:hello there".
		assertEquals("000002:hello there", danmaku.sent(hash).get(0).get("subtitle_content"));
		assertEquals("talk.mp4", danmaku.sent(hash).get(0).get("video_name"));
		close();

		// Cleared so the second open builds the media item anew instead of finding the first one.
		MediaLibrary.mediaHashMap.clear();
		player = (SystemPlayer) open(video, true);
		loaded(player);
		// Right after the open, at position 0, the danmaku stored for second 2 is not on screen
		// yet.
		assertFalse(shown(player).contains("hello there"));
		seek(player, 3000);
		// At 3000 ms it is the only danmaku shown; by 7000 ms it has passed.
		assertEquals("[hello there]", shown(player).toString());
		seek(player, 7000);
		assertFalse(shown(player).contains("hello there"));
	}

	@Test
	public void turningDanmakuOffHidesThemAndStaysOff() throws Exception {
		SystemPlayer player = (SystemPlayer) open(SampleVideos.make("Movies/quiet.mp4", 6, "160x120"), true);
		loaded(player);
		more(player, R.id.barrage);
		send("first", null);
		assertTrue(shown(player).contains("first"));
		more(player, R.id.barrage);
		// check_layout toggles the open_check box. The view empties at once, while the dialog is
		// still open.
		ShadowDialog.getLatestDialog().findViewById(R.id.check_layout).performClick();
		assertTrue(shown(player).isEmpty());
		// The dialog is left with cancel rather than OK. The next open shows that the choice was
		// still kept.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_cancel).performClick();
		// the dialog again shows the choice, and keeps it
		more(player, R.id.barrage);
		assertFalse(((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.open_check)).isChecked());
		assertTrue(shown(player).isEmpty());
	}

	@Test
	public void feedbackReachesTheServerAndIsEchoedButAnEmptyOneIsNotSent() throws Exception {
		SystemPlayer player = (SystemPlayer) open(SampleVideos.make("Movies/feedback.mp4", 6, "160x120"), true);
		loaded(player);
		more(player, R.id.feedback);
		// Text of spaces only. The count of one received below shows it was never sent.
		send("   ", "me@example.com");
		more(player, R.id.feedback);
		send("The sound lags", "me@example.com");
		// Sent feedback is shown as a danmaku. Once it appears, exactly one feedback must have
		// been received.
		until(() -> shown(player).contains("The sound lags"));
		assertEquals(1, feedback.received().size());
		assertEquals("The sound lags", feedback.received().get(0).get("feedback_content"));
		assertEquals("me@example.com", feedback.received().get(0).get("contact"));
	}

	@Test
	public void playReportReachesTheServerWithTheFilesFacts() throws Exception {
		File video = SampleVideos.make("Movies/report.mp4", 3, "160x120");
		open(video, true);
		// The report is sent on open with no user action; the test only waits for it.
		until(() -> reports.reports().size() == 1);
		Map<String, String> report = reports.reports().get(0);
		assertEquals(MoboNetUtil.getUUID(RuntimeEnvironment.getApplication()), report.get("user_id"));
		// The fields are joined into one string, so a single assert covers the name without
		// extension, the extension, the size in bytes, duration 3 and 160x120.
		assertEquals("report mp4 " + video.length() + " 3 160x120", report.get("file_name") + " "
				+ report.get("file_ext") + " " + report.get("file_size") + " " + report.get("file_duration") + " "
				+ report.get("file_width") + "x" + report.get("file_height"));
		assertEquals(TimeZone.getDefault().getID(), report.get("time_zone"));
		// open_time is in seconds since the epoch. Any value within 60 s of now passes.
		assertEquals(System.currentTimeMillis() / 1000, Long.parseLong(report.get("open_time")), 60);
	}

	@Test
	public void cmPlayerReportsThePlayAndItsSentDanmakuComeBackAtTheirTime() throws Exception {
		File video = SampleVideos.make("Movies/native.mp4", 8, "160x120");
		CMPlayer player = (CMPlayer) open(video, false);
		// CMPlayer also sends a report, with name and extension split the same way as
		// SystemPlayer's.
		until(() -> reports.reports().size() == 1);
		assertEquals("native mp4", reports.reports().get(0).get("file_name") + " " + reports.reports().get(0).get("file_ext"));
		loaded(player);
		// The dialog is opened through its private method, as CMPlayer's menu does. The seek comes
		// before send, so the danmaku is stamped at 1200 ms, which gives 000001.
		ReflectionHelpers.callInstanceMethod(player, "showBarrageDialog");
		player.playerSeek(1200);
		send("from the native player", null);
		assertTrue(shown(player).contains("from the native player"));
		String hash = MD5CheckLib.getFileMD5(video.getPath());
		until(() -> danmaku.sent(hash).size() == 1);
		assertEquals("000001:from the native player", danmaku.sent(hash).get(0).get("subtitle_content"));
		close();

		MediaLibrary.mediaHashMap.clear();
		player = (CMPlayer) open(video, false);
		loaded(player);
		// At 5500 ms the danmaku at second 1 is gone; seeking back to 2000 ms shows it again.
		player.playerSeek(5500);
		assertFalse(shown(player).contains("from the native player"));
		player.playerSeek(2000);
		assertTrue(shown(player).contains("from the native player"));
	}

	@Test
	public void cmPlayerFeedbackReachesTheServerAndIsEchoed() throws Exception {
		CMPlayer player = (CMPlayer) open(SampleVideos.make("Movies/native-feedback.mp4", 4, "160x120"), false);
		loaded(player);
		ReflectionHelpers.callInstanceMethod(player, "showFeedbackDialog");
		// An empty text is sent first. The count of one below shows it was dropped.
		send("", null);
		ReflectionHelpers.callInstanceMethod(player, "showFeedbackDialog");
		send("Subtitles are late", "tv@example.com");
		until(() -> shown(player).contains("Subtitles are late"));
		assertEquals(1, feedback.received().size());
		assertEquals("tv@example.com", feedback.received().get(0).get("contact"));
	}
}
