/*
 * A single long test that walks the app from launch through its main features and leaves a
 * numbered PNG and a printed line for each screen. start first fills the StandInServer's folder
 * with files and routes, then drives the welcome screens, and then calls the helpers in order.
 * Each helper starts and ends with MainActivity on top, so the next one can rely on it. Work in
 * the app runs on its own threads, so most steps poll, pairing a real sleep with device.step or a
 * main-looper idle. count is shared by capture and captureView, so the file names sort in the
 * order the screens were seen.
 */
package com.talrolio.android.nil.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talrolio.android.nil.tv.entrance.UserHelpActivity;
import com.talrolio.android.nil.tv.entrance.WelcomeActivity;
import com.talrolio.android.nil.tv.lib.DownloadActivity;
import com.talrolio.android.nil.tv.lib.DownloadService;
import com.talrolio.android.nil.tv.library.MediaLibrary;
import com.talrolio.android.nil.tv.multiplewindow.MultipleWindowActivity;
import com.talrolio.android.nil.tv.multiplewindow.MultipleWindowListActivity;
import com.talrolio.mobo.android.nil.online.Activity.MoboFrame;
import com.talrolio.android.nil.tv.lib.OperationLogTest;
import com.talrolio.standin.DanmakuService;
import com.talrolio.standin.FeedbackService;
import com.talrolio.standin.LogService;
import com.talrolio.standin.PlayReportService;
import com.talrolio.standin.OnlineService;
import com.talrolio.standin.OpenSubtitlesService;
import com.talrolio.standin.ScreenShotService;
import com.talrolio.standin.StandInServer;
import com.talrolio.standin.SubtitleSearchService;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * The app's start, with Robolectric as the device: opens the launcher activity, follows each
 * screen the app opens until the main screen, and writes a picture of each to target/screens/.
 * The app's servers are a StandInServer on target/standin; a link to a video on it is opened,
 * played and downloaded with the player's download button, and the download manager is shown.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/**
	 * A relative path, so the pictures land under the working directory of the test run.
	 */
	static final File SCREENS = new File("target/screens");
	/**
	 * Kept as fields so that later helpers can print what the server received.
	 */
	final DanmakuService danmaku = new DanmakuService();
	final FeedbackService feedback = new FeedbackService();
	final PlayReportService reports = new PlayReportService();
	/**
	 * Raised before each file is named, so the first picture is "01-…".
	 */
	int count = 0;

	@Test
	public void start() throws Exception {
		SCREENS.mkdirs();
		File standin = new File("target/standin");
		standin.mkdirs();
		// useAsProxy sends the app's requests to this server, whose folder is target/standin.
		StandInServer server = new StandInServer(standin).start().useAsProxy();
		// the play log's service: uploads on, in every locale
		LogService logs = new LogService(0, 2);
		server.route("/log/", logs).route("/get_log/", logs);
		// the online subtitle search, on a zip in the server's folder
		for (String name : new String[] {"BigBuck", "Sintel"}) {
			// One zip per name, each holding a single .srt with one cue that lasts 30 seconds.
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(standin, name + ".zip")));
			zip.putNextEntry(new ZipEntry(name + ".srt"));
			zip.write("1\n00:00:00,000 --> 00:00:30,000\nA line from the net\n\n".getBytes("UTF-8"));
			zip.close();
		}
		server.route("/subtitle/", new SubtitleSearchService(standin, "/subtitle/", 10));
		OpenSubtitlesService openSubtitles = new OpenSubtitlesService(standin);
		server.route(OpenSubtitlesService.RPC_PATH, openSubtitles).route(OpenSubtitlesService.DOWNLOAD_PATH, openSubtitles);
		// the players' service: danmaku, feedback and play reports
		// the screenshot exchange, with another user's screenshot on it
		ByteArrayOutputStream other = new ByteArrayOutputStream();
		// A single-colour 160 by 90 PNG, put on the server under "sunset.png" as another user's
		// screenshot.
		BufferedImage sunset = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 160; x++)
			for (int y = 0; y < 90; y++)
				sunset.setRGB(x, y, 0xCC2200);
		ImageIO.write(sunset, "png", other);
		ScreenShotService shots = new ScreenShotService();
		shots.put("sunset.png", other.toByteArray());
		server.route("/screenshot/", shots);
		server.route("/subtitle/get", danmaku).route("/subtitle/post", danmaku)
				.route("/feedback", feedback).route("/media/played", reports);
		Device device = new Device();
		// the device's videos
		SampleVideos.make("Movies/Big Buck.mp4", 30, "1280x720");
		SampleVideos.make("Movies/Sintel.mp4", 3, "640x360");
		Activity shown = device.start(WelcomeActivity.class);
		// An empty suffix names the picture after the activity's class alone.
		capture(shown, "");
		// Follows the app's own screen changes for up to 30 seconds of wall-clock time, and stops
		// early once nothing is on top or MainActivity is reached.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			device.step();
			Activity top = device.top();
			if (top == null)
				break;
			// Each new top activity is captured once; MainActivity is not captured here because
			// mainScreen captures it after its scan.
			if (top != shown) {
				shown = top;
				if (top instanceof MainActivity)
					break;
				capture(top, "");
			}
			if (top instanceof UserHelpActivity) {
				// the user pages through the help with the remote's right key
				top.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
				if (!top.isFinishing())
					capture(top, "-page");
			}
			Thread.sleep(50);
		}
		// If the loop ended before the main screen, none of the features run, but the server is
		// still stopped.
		if (device.top() instanceof MainActivity) {
			mainScreen(device, (MainActivity) device.top());
			play(device, (MainActivity) device.top());
			// Printed after play, since both players' plays report to the server during it.
			System.out.println("play reports on the server: " + reports.reports());
			multipleWindows(device, (MainActivity) device.top());
			download(device, standin);
			online(device, server, standin);
			playLog(device, logs);
		}
		server.stop();
	}

	/** The main screen after its first scan, and a video's details from its file menu. */
	void mainScreen(Device device, MainActivity main) throws Exception {
		// Waits up to 600 times 50 ms, about 30 seconds, for the scan to list both videos.
		for (int i = 0; i < 600 && main.items.size() < 2; i++) {
			Thread.sleep(50);
			device.step();
		}
		// A fixed 40 steps of 50 ms, about two seconds, with no condition to wait on.
		for (int i = 0; i < 40; i++) {
			// the thumbnails come in
			Thread.sleep(50);
			device.step();
		}
		capture(main, "");
		// the remote: down onto the list, and OK held on the first video opens its file menu
		Device.press(main, KeyEvent.KEYCODE_DPAD_DOWN, 50);
		// OK held for 1000 ms acts as a long press and opens the file menu, whose item 0 opens the
		// details.
		Device.press(main, KeyEvent.KEYCODE_DPAD_CENTER, 1000);
		shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		Activity details = device.runUntil(DetailDialogActivity.class, 3000);
		capture(details, "");
		details.finish();
		// Waits for the main screen to be back on top, as the next helper expects.
		device.runUntil(MainActivity.class, 3000);
	}

	/**
	 * Plays the first video in each player: CMPlayer on the native decoder's stand-in (whose
	 * facts don't pass the player's integrity check, so it closes itself after opening), then
	 * SystemPlayer, as the settings choose it, on Robolectric's MediaPlayer.
	 */
	void play(Device device, MainActivity main) throws Exception {
		// Taken before playing; its resolution is used later for the decoder's picture size.
		MediaLibrary.MediaItem item = main.items.get(0);
		// OK on the first video
		Device.press(main, KeyEvent.KEYCODE_DPAD_CENTER, 50);
		device.runUntil(CMPlayer.class, 3000);
		// The last launched activity is taken, since CMPlayer may already have closed; it is
		// captured only if it really is CMPlayer.
		Activity player = device.launched.get(device.launched.size() - 1);
		if (player instanceof CMPlayer)
			capture(player, "");
		device.runUntil(MainActivity.class, 10000);
		Thread.sleep(1600); // the players' start throttle

		// Registers each file's duration with ShadowMediaPlayer, so SystemPlayer's MediaPlayer can
		// prepare it.
		for (MediaLibrary.MediaItem each : main.items)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(each.filefullpath),
					new ShadowMediaPlayer.MediaInfo((int) each.videoFullTime, 0));
		// The static flag makes the next OK open SystemPlayer.
		Setting.bSystemPlayerDefault = true;
		Device.press(main, KeyEvent.KEYCODE_DPAD_CENTER, 50);
		player = device.runUntil(SystemPlayer.class, 3000);
		device.step();
		// the device's part: the surface appears, and the decoder tells the picture's size
		SurfaceView surface = ReflectionHelpers.getField(player, "mSysSufView");
		Device.surfaceAppears(surface);
		MediaPlayer mp = SystemPlayer.mSysMp;
		// The resolution is "WxH"; for example "640x360" sets the width to 640 and the height to
		// 360 on the shadow.
		String[] size = item.resolution.split("x");
		ReflectionHelpers.setField(shadowOf(mp), "videoWidth", Integer.parseInt(size[0]));
		ReflectionHelpers.setField(shadowOf(mp), "videoHeight", Integer.parseInt(size[1]));
		device.step();
		MediaPlayer.OnVideoSizeChangedListener sizeListener = ReflectionHelpers.getField(mp, "mOnVideoSizeChangedListener");
		// The listener is read from the MediaPlayer and called directly with those sizes.
		sizeListener.onVideoSizeChanged(mp, mp.getVideoWidth(), mp.getVideoHeight());
		// Moves the looper clock ahead 1.5 seconds while real time also passes, so both posted and
		// timed work run before the capture.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		Thread.sleep(1100);
		device.step();
		capture(player, "");

		// a long press takes a screenshot, shown in its dialog; Back closes it
		longPress(player.findViewById(R.id.FLMain));
		// Polls up to 200 times, 20 ms apart, until the latest dialog contains the screenshot
		// image.
		for (int i = 0; i < 200 && (ShadowDialog.getLatestDialog() == null
				|| ShadowDialog.getLatestDialog().findViewById(R.id.screen_shot_image) == null); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		android.app.Dialog shot = ShadowDialog.getLatestDialog();
		// Captured and exchanged only if the dialog appeared, so a missing screenshot does not
		// stop the run.
		if (shot != null && shot.findViewById(R.id.screen_shot_image) != null) {
			captureView(shot.getWindow().getDecorView(), "ScreenShotDialog", "ScreenShotDialogLib of " + item.fileName);
			exchange(shot, player);
		}
		// the shared screenshot left the player paused: the play button, or OK with the controls hidden, plays on
		if (!SystemPlayer.mSysMp.isPlaying()) {
			// Uses the play button if it is on screen; otherwise OK resumes playback.
			if (player.findViewById(R.id.BtnPlay).isShown())
				player.findViewById(R.id.BtnPlay).performClick();
			else
				Device.press(player, KeyEvent.KEYCODE_DPAD_CENTER, 50);
		}
		// These three steps need the video playing in SystemPlayer, so they run before it closes.
		onlineSubtitle(player);
		openSubtitles(player);
		danmakuAndFeedback(player);
		player.finish();
		device.runUntil(MainActivity.class, 5000);
		// Reset so that later plays use the default player again.
		Setting.bSystemPlayerDefault = false;
	}

	/**
	 * Settings, then multiple windows: both sample videos ticked and played, each in its own
	 * floating window (the device's part: the media player's facts and the windows' surfaces),
	 * then both windows closed.
	 */
	void multipleWindows(Device device, MainActivity main) throws Exception {
		// Both windows' players prepare through ShadowMediaPlayer, so each file's duration is
		// registered first.
		for (MediaLibrary.MediaItem item : main.items)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.filefullpath),
					new ShadowMediaPlayer.MediaInfo((int) item.videoFullTime, 0));
		String[] menu = main.getResources().getStringArray(R.array.top_menu);
		// The settings entry is the last item of the top menu.
		main.onTopMenu(menu[menu.length - 1]);
		Setting settings = (Setting) device.runUntil(Setting.class, 3000);
		settings.findPreference("setting_key_multiple").performClick(settings.getPreferenceScreen());
		Activity list = device.runUntil(MultipleWindowListActivity.class, 3000);
		ListView rows = (ListView) list.findViewById(R.id.multiple_list);
		// Clicking every row ticks both sample videos.
		for (int row = 0; row < rows.getCount(); row++)
			rows.performItemClick(null, row, row);
		capture(list, "");
		list.findViewById(R.id.multiple_list_play).performClick();
		MultipleWindowActivity windows = (MultipleWindowActivity) device.runUntil(MultipleWindowActivity.class, 3000);
		List<Object> libs = new ArrayList<>();
		// Each slot's window object is read by reflection; its video view is given a surface so
		// that playback can start.
		for (Object slot : windows.viewCreateLibArray) {
			Object window = ReflectionHelpers.getField(slot, "window");
			libs.add(window);
			View video = ReflectionHelpers.getField(window, "mMoboVideoView");
			Device.surfaceAppears(video);
		}
		// About one second of steps, so both windows can start playing before the capture.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			device.step();
		}
		capture(windows, "");
		for (int i = 0; i < libs.size(); i++) {
			View layout = ReflectionHelpers.getField(libs.get(i), "layout");
			// Each window's layout is measured and laid out at exactly 320 by 180, so its own
			// picture has a size to draw into.
			layout.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(180, View.MeasureSpec.EXACTLY));
			layout.layout(0, 0, 320, 180);
			captureView(layout, "window" + (i + 1), "MoboVideoView " + ReflectionHelpers.getField(
					ReflectionHelpers.getField(libs.get(i), "mMoboVideoView"), "videoPath"));
		}
		for (Object window : libs)
			((View) ReflectionHelpers.getField(window, "topClose")).performClick();
		// Closing both windows returns to the settings, which are then finished to get back to the
		// main screen.
		device.runUntil(Setting.class, 3000);
		settings.finish();
		device.runUntil(MainActivity.class, 3000);
	}

	/**
	 * More → Subtitle → online: the search by the video's name on the stand-in, the zip from its
	 * answers downloaded and unpacked beside the video, and its line shown in the player.
	 */
	void onlineSubtitle(Activity player) throws Exception {
		player.findViewById(R.id.BtnOptionPannel).performClick();
		// The subtitle entry sits in the popup that opened last, so it is found through the
		// application's shadow.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.subtitle).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.online_subtitle).performClick();
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		ListView results = ((PullToRefreshListView) dialog.findViewById(R.id.online_subtitles_list)).getRefreshableView();
		int row = -1;
		// Polls up to 100 times, 50 ms apart, until the list holds more rows than its headers and
		// footers.
		for (int i = 0; i < 100 && row < 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			if (results.getAdapter().getCount() > results.getHeaderViewsCount() + results.getFooterViewsCount())
				row = results.getHeaderViewsCount();
		}
		captureView(dialog.getWindow().getDecorView(), "OnlineSubtitleDialog", "OnlineSubtitleDialogCreateLib: the search's answers");
		results.performItemClick(null, row, 0);
		ListView files = (ListView) dialog.findViewById(R.id.download_subtitles_list);
		// Waits while the file list has an adapter that is still empty.
		for (int i = 0; i < 100 && files.getAdapter() != null && files.getAdapter().getCount() == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The first file of the unpacked zip is picked, and OK downloads it.
		files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
		dialog.findViewById(R.id.dialog_ok).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Real time passes too, so the download and the unpacking on other threads can finish
		// before the capture.
		Thread.sleep(1100);
		shadowOf(Looper.getMainLooper()).idle();
		capture(player, "-subtitle");
	}

	/**
	 * The side panel's OpenSubtitles search: the stand-in knows the playing video by its hash and
	 * size, offers its subtitle, which is downloaded beside the video and shown.
	 */
	void openSubtitles(Activity player) throws Exception {
		MediaLibrary.MediaItem item = ReflectionHelpers.getField(player, "currentItem");
		File standin = new File("target/standin");
		// The playing video is copied onto the server as Movie.mp4, so the server can match it by
		// hash and size.
		Files.copy(new File(item.filefullpath).toPath(), new File(standin, "Movie.mp4").toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		// The subtitle's file name carries its language, and its cue names OpenSubtitles, so the
		// check below can find it on screen.
		Files.write(new File(standin, "Movie.en.srt").toPath(),
				"1\n00:00:00,000 --> 00:00:30,000\nA line from OpenSubtitles\n".getBytes("UTF-8"));
		// the side panel, from the remote
		Device.showSidePanel(player);
		player.findViewById(R.id.subtitle_search_online).performClick();
		android.app.AlertDialog choices = null;
		// Waits up to 100 times 50 ms for an AlertDialog with the answers.
		for (int i = 0; i < 100 && choices == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			if (ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog)
				choices = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		}
		// With no answer the helper only prints a line and returns, so the rest of the run goes
		// on.
		if (choices == null) {
			System.out.println("OpenSubtitles: no answer");
			return;
		}
		captureView(choices.getWindow().getDecorView(), "OpenSubtitles", "OpenSubtitles' answers: "
				+ choices.getListView().getAdapter().getItem(0));
		// The first answer is picked.
		shadowOf(choices).clickOnItem(0);
		TextView line = (TextView) player.findViewById(R.id.tvSubtitle);
		// Polls until the subtitle line shows the cue's text.
		for (int i = 0; i < 100 && !line.getText().toString().contains("OpenSubtitles"); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		capture(player, "-opensubtitles");
		// Prints whether the .srt was saved next to the video.
		System.out.println("subtitle lines shown: " + line.getText().toString().trim().replace("\n", " / ") + " (" + new File(new File(item.filefullpath).getParent(),
				"Movie.en.srt").isFile() + ": downloaded beside the video)");
	}

	/** From the player's "more": a danmaku sent and shown, then feedback sent and echoed. */
	void danmakuAndFeedback(Activity player) throws Exception {
		// the file's MD5, then its danmaku from the server
		for (int i = 0; i < 250 && !ReflectionHelpers.<Boolean>getField(player, "isloadedDanmaku"); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Both dialogs open from the same popup and take their text in barrage_input; only the
		// feedback dialog also has a contact field.
		for (String[] row : new String[][] {{"barrage", "Hello from the start"}, {"feedback", "The start works"}}) {
			player.findViewById(R.id.BtnOptionPannel).performClick();
			PopupWindow popup = ReflectionHelpers.getField(player, "morePopupWindow");
			popup.getContentView().findViewById(row[0].equals("barrage") ? R.id.barrage : R.id.feedback).performClick();
			android.app.Dialog dialog = ShadowDialog.getLatestDialog();
			((EditText) dialog.findViewById(R.id.barrage_input)).setText(row[1]);
			if (dialog.findViewById(R.id.contact_input) != null)
				((EditText) dialog.findViewById(R.id.contact_input)).setText("viewer@example.com");
			dialog.findViewById(R.id.dialog_ok).performClick();
			// A fixed 40 idles of 25 ms, about one second, for each send to reach the server.
			for (int i = 0; i < 40; i++) {
				Thread.sleep(25);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		View view = player.findViewById(R.id.sv_danmaku);
		// The danmaku view is drawn once into a spare bitmap; its size is kept at least 1 by 1
		// because createBitmap rejects a zero width or height.
		view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
		capture(player, "-danmaku");
		MediaLibrary.MediaItem item = ReflectionHelpers.getField(player, "currentItem");
		// With no hash for the file, "[]" is printed without asking the danmaku service.
		System.out.println("danmaku on the server for the file: " + (item.hashValue == null ? "[]" : danmaku.sent(item.hashValue))
				+ "; feedback on the server: " + feedback.received());
	}

	/**
	 * The screenshot exchanged on the stand-in for another user's (a long press on it, yes on the
	 * mobile network's question), a vote for that one, then Back until the dialog closes.
	 */
	void exchange(android.app.Dialog shot, Activity player) throws Exception {
		View image = shot.findViewById(R.id.screen_shot_image);
		// The long press raises the mobile network question, and delete_ok answers yes.
		longPress(image);
		ShadowDialog.getLatestDialog().findViewById(R.id.delete_ok).performClick();
		Object lib = ReflectionHelpers.getField(player, "mScreenShotDialogLib");
		// Waits up to 250 times 20 ms for the dialog to report the exchange done.
		for (int i = 0; i < 250 && !ReflectionHelpers.<Boolean>getField(lib, "isExchange"); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		long t = SystemClock.uptimeMillis();
		// A tap made of a down and an up event 50 ms apart at the same point.
		shadowOf(image).getOnTouchListener().onTouch(image, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		shadowOf(image).getOnTouchListener().onTouch(image, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, 20, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Votes for the other user's screenshot, then idles about two seconds for the count to
		// come back.
		shot.findViewById(R.id.screen_shot_comment_up).performClick();
		for (int i = 0; i < 100; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		captureView(shot.getWindow().getDecorView(), "ScreenShotExchanged", "the other user's screenshot, up votes "
				+ ((TextView) shot.findViewById(R.id.screen_shot_comment_up_count)).getText());
		// Back closes each first-run tip that shows, then the dialog
		for (int i = 0; i < 4 && shot.isShowing(); i++) {
			shot.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			shot.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("screenshot dialog closed by Back: " + !shot.isShowing());
	}

	/**
	 * A link to a video on the server opened as the system opens it (a VIEW intent, to the app
	 * that takes it), played in SystemPlayer, whose download button fetches it; then the
	 * download manager from the settings shows the finished download.
	 */
	void download(Device device, File standin) throws Exception {
		MainActivity main = (MainActivity) device.top();
		// The first video is copied onto the server as sample.mp4, so the link below serves real
		// bytes through the proxy.
		Files.copy(new File(main.items.get(0).filefullpath).toPath(), new File(standin, "sample.mp4").toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		String url = "http://media.vendor.example/sample.mp4";
		// Gives the link a 10-second duration, so SystemPlayer can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
		Application app = RuntimeEnvironment.getApplication();
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/mp4");
		// Finds the app's activity that handles a video VIEW intent; it is then launched
		// explicitly through the device.
		ActivityInfo taker = app.getPackageManager().resolveActivity(view, 0).activityInfo;
		// the settings' player: SystemPlayer
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.setting_key_set_systemplayer_default), true).commit();
		Activity stream = device.launch(view.setClassName(taker.packageName, taker.name));
		Activity player = device.runUntil(SystemPlayer.class, 5000);
		Device.surfaceAppears(ReflectionHelpers.getField(player, "mSysSufView"));
		device.step();
		capture(player, "-stream");
		player.findViewById(R.id.mbo_download_img).performClick();
		// the device's part: the system runs the service the button started
		ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		long end = System.currentTimeMillis() + 10000;
		// Steps until the service stops itself or ten seconds pass.
		while (!shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
			device.step();
			Thread.sleep(50);
		}
		// Back closes the player, and Back the screen the link opened
		player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		device.runUntil(MainActivity.class, 3000);
		// The screen the link opened is closed as well, so MainActivity is on top again.
		stream.onBackPressed();
		device.runUntil(MainActivity.class, 3000);
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.setting_key_set_systemplayer_default), false).commit();
		Setting.bSystemPlayerDefault = false;

		String[] menu = main.getResources().getStringArray(R.array.top_menu);
		main.onTopMenu(menu[menu.length - 1]);
		Setting settings = (Setting) device.runUntil(Setting.class, 3000);
		settings.findPreference("setting_key_download_manager").performClick(settings.getPreferenceScreen());
		Activity downloads = device.runUntil(DownloadActivity.class, 3000);
		// The finished tab is shown, so the capture has the downloaded file on it.
		downloads.findViewById(R.id.download_tab_finished).performClick();
		device.step();
		capture(downloads, "");
		downloads.finish();
		device.runUntil(Setting.class, 3000);
		settings.finish();
		device.runUntil(MainActivity.class, 3000);
	}

	/** The online videos, from the main screen's top menu, on the stand-in's catalogue. */
	void online(Device device, StandInServer server, File standin) throws Exception {
		File folder = new File(standin, "online");
		folder.mkdirs();
		int[] colours = {0xC62828, 0x2E7D32, 0x1565C0, 0xF9A825};
		// Four single-colour posters, named p0.png to p3.png.
		for (int i = 0; i < colours.length; i++) {
			BufferedImage poster = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 160; x++)
				for (int y = 0; y < 90; y++)
					poster.setRGB(x, y, colours[i]);
			ImageIO.write(poster, "png", new File(folder, "p" + i + ".png"));
		}
		// A catalogue with two kinds of two movies each, a carousel of three, and each movie's
		// poster named by file, so every poster is shown somewhere.
		Files.write(new File(folder, "catalogue.json").toPath(), ("{\"kinds\":["
				+ "{\"id\":\"1\",\"name\":\"Action\",\"movies\":[\"a\",\"b\"]},"
				+ "{\"id\":\"2\",\"name\":\"Comedy\",\"movies\":[\"c\",\"d\"]}],"
				+ "\"carousel\":[\"b\",\"c\",\"a\"],\"movies\":{"
				+ "\"a\":{\"chs_name\":\"Red Planet\",\"year\":\"2001\",\"poster\":\"p0.png\"},"
				+ "\"b\":{\"chs_name\":\"Green Hills\",\"year\":\"2005\",\"poster\":\"p1.png\"},"
				+ "\"c\":{\"chs_name\":\"Blue Sea\",\"year\":\"2010\",\"poster\":\"p2.png\"},"
				+ "\"d\":{\"chs_name\":\"Yellow Sun\",\"year\":\"2012\",\"poster\":\"p3.png\"}}}").getBytes("UTF-8"));
		server.route("/online/", new OnlineService(new File(folder, "catalogue.json")));
		InnerActivities.enable();
		MainActivity main = (MainActivity) device.runUntil(MainActivity.class, 3000);
		// Entry 2 of the top menu opens the online videos.
		main.onTopMenu(main.getResources().getStringArray(R.array.top_menu)[2]);
		MoboFrame frame = (MoboFrame) device.runUntil(MoboFrame.class, 3000);
		// Waits up to 250 times 20 ms for the frame's local activity named "recommendActivity" to
		// exist.
		for (int i = 0; i < 250 && frame.getLocalActivityManager().getActivity("recommendActivity") == null; i++) {
			Thread.sleep(20);
			device.step();
		}
		for (int i = 0; i < 40; i++) {
			// the posters come in
			Thread.sleep(50);
			device.step();
		}
		capture(frame, "");
		frame.finish();
		device.step();
	}

	/** A play, then the main screen closed and opened again: the log of the play is uploaded. */
	void playLog(Device device, LogService logs) throws Exception {
		MainActivity main = (MainActivity) device.runUntil(MainActivity.class, 3000);
		// Sintel, which has no danmaku on the server to arrive after this quick close
		OperationLogTest.play(main, new File(new File(main.items.get(0).filefullpath).getParent(), "Sintel.mp4"));
		// The main screen is closed, and started again after settling, so the play's log is
		// uploaded on the new start.
		main.finish();
		device.step();
		OperationLogTest.settle();
		device.start(MainActivity.class);
		// Polls up to 200 times 50 ms for an upload, settling each time.
		for (int i = 0; i < 200 && logs.uploads().isEmpty(); i++) {
			Thread.sleep(50);
			device.step();
			OperationLogTest.settle();
		}
		for (LogService.Upload upload : logs.uploads())
			System.out.println("log uploaded: user " + upload.userId + ", " + upload.fileName + ", " + upload.zip.length + " bytes");
	}

	/** A finger held on the view, where none of its children takes it, for a second. */
	static void longPress(View view) {
		long t = SystemClock.uptimeMillis();
		// The touch is at 20,20 inside the view.
		shadowOf(view).getOnTouchListener().onTouch(view, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		// Moves the main looper's clock ahead one second while the finger is down, so the
		// long-press timer fires before the up event.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		shadowOf(view).getOnTouchListener().onTouch(view, MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 20, 20, 0));
	}

	void captureView(View root, String name, String what) throws Exception {
		// Each side is kept at least 1, because a view that was never laid out has a zero size and
		// createBitmap rejects that.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// For example, with count at 4 and the name "window1", this writes "05-window1.png".
		String file = String.format("%02d-%s.png", ++count, name);
		try (FileOutputStream out = new FileOutputStream(new File(SCREENS, file))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen " + file + ": " + what);
	}

	void capture(Activity activity, String suffix) throws Exception {
		View root = activity.getWindow().getDecorView();
		// The same minimum of 1 as in captureView, for a window that has not been laid out yet.
		int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String name = String.format("%02d-%s%s.png", ++count, activity.getClass().getSimpleName(), suffix);
		try (FileOutputStream out = new FileOutputStream(new File(SCREENS, name))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		List<String> texts = new ArrayList<>();
		// The texts are printed with the file name, so a screen's content can be checked in the
		// log without opening the picture.
		collectTexts(root, texts);
		System.out.println("screen " + name + ": " + activity.getClass().getName() + " " + texts);
	}

	static void collectTexts(View view, List<String> texts) {
		// An invisible or gone view is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Non-empty texts are collected depth first, in child order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), texts);
	}
}
