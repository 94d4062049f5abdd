package com.talrolio.android.nil.tv.subtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talrolio.android.nil.tv.CMPlayer;
import com.talrolio.android.nil.tv.Device;
import com.talrolio.android.nil.tv.Global;
import com.talrolio.android.nil.tv.MainActivity;
import com.talrolio.android.nil.tv.R;
import com.talrolio.android.nil.tv.SampleVideos;
import com.talrolio.android.nil.tv.Setting;
import com.talrolio.android.nil.tv.SystemPlayer;
import com.talrolio.android.nil.tv.library.MediaLibrary;
import com.talrolio.android.nil.tv.library.NativeLibrary;
import com.talrolio.android.view.OnlineSubtitleDialogCreateLib;
import com.talrolio.moboplayer.android.nil.library.SoftDecodeSAManager;
import com.talrolio.standin.OpenSubtitlesService;
import com.talrolio.standin.StandInServer;
import com.talrolio.standin.SubtitleSearchService;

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
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The players' online subtitles against the stand-in services: the search dialog (More →
 * Subtitle → online) and the side panel's OpenSubtitles search.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineSubtitleTest {

	/**
	 * One cue shown from 3 s to 6 s. The first test checks that it is absent at about a second and
	 * present after 3.5 s.
	 */
	static final String SRT = "1\n00:00:03,000 --> 00:00:06,000\nHello from the net\n\n";

	Context context;
	File served;
	StandInServer server;
	Device device = new Device();

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		// Statics outlive a test in the sandbox, so the stored default preferences from an earlier
		// test are dropped here.
		ReflectionHelpers.setStaticField(Setting.class, "sharepDefault", null);
		MediaLibrary.mediaHashMap = new HashMap<String, MediaLibrary.MediaItem>();
		// The player statics are cleared, so playInSystemPlayer reads the MediaPlayer of this
		// test's player.
		Global.mCMPlayer = null;
		Global.mSystemPlayer = null;
		SystemPlayer.mSysMp = null;
		// the subtitles an earlier test's player left open
		SoftDecodeSAManager.getInstanceOf().removeAll();
		NativeLibrary.loadNativeLibrary();
		served = Files.createTempDirectory("subtitles").toFile();
		OpenSubtitlesService openSubtitles = new OpenSubtitlesService(served);
		// The served folder is both the file root and what the services search. Page size 2 on the
		// subtitle search is what the paging test counts on.
		server = new StandInServer(served).start().useAsProxy()
				.route("/subtitle/", new SubtitleSearchService(served, "/subtitle/", 2))
				.route(OpenSubtitlesService.RPC_PATH, openSubtitles)
				.route(OpenSubtitlesService.DOWNLOAD_PATH, openSubtitles);
	}

	@After
	public void tearDown() {
		// @After runs even when the test failed, so the server started in setUp is always stopped.
		server.stop();
	}

	@Test
	public void zipFromTheSearchShowsItsLineInSystemPlayer() throws Exception {
		// a name with accents and spaces, searched word by word
		File video = SampleVideos.make("Movies/Été à la plage.mp4", 8, "160x120");
		// an archive with a folder, and an upper-case name inside
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(served, "Été à la plage.zip")));
		zip.putNextEntry(new ZipEntry("subs/"));
		zip.putNextEntry(new ZipEntry("subs/Film.EN.SRT"));
		// The entry's content is the SRT cue, written as UTF-8.
		zip.write(SRT.getBytes("UTF-8"));
		zip.close();
		// A second, unrelated subtitle, also in the served folder.
		Files.write(new File(served, "other.srt").toPath(), SRT.getBytes("UTF-8"));

		SystemPlayer player = playInSystemPlayer(video);
		player.findViewById(R.id.BtnOptionPannel).performClick();
		// The option panel's popup leads to the subtitle dialog, and its online button opens the
		// search dialog.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.subtitle).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.online_subtitle).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView results = results(dialog);
		waitFor(results, 1);
		// Adapter position 1 is the first result, because a header row comes before it.
		assertEquals("Été à la plage.zip", ((TextView) results.getAdapter().getView(1, null, results).findViewById(R.id.sutitle_name)).getText());
		results.performItemClick(null, 1, 0);
		ListView files = (ListView) dialog.findViewById(R.id.download_subtitles_list);
		waitFor(files, 1);
		// Row 0 is the archive's only file; its view is passed along with the click.
		files.performItemClick(files.getAdapter().getView(0, null, files), 0, 0);
		dialog.findViewById(R.id.dialog_ok).performClick();
		// OK saves the file next to the video under its own name from the archive, without the
		// folder.
		assertTrue(new File(video.getParentFile(), "Film.EN.SRT").isFile());

		// A second in, the cue that starts at 3 s is not due. 2.5 s later (about 3.5 s) it is
		// shown, inside its 3–6 s range.
		later(1000);
		assertEquals("", text(player, R.id.tvSubtitle).trim());
		later(2500);
		assertEquals("Hello from the net", text(player, R.id.tvSubtitle).trim());
	}

	@Test
	public void pagingStopsAtTheEndAndANewSearchStartsOver() throws Exception {
		// Five matching files make pages of 2, 2 and 1, then an empty page.
		for (int i = 1; i <= 5; i++)
			Files.write(new File(served, "film." + i + ".srt").toPath(), SRT.getBytes("UTF-8"));
		OnlineSubtitleDialogCreateLib lib = new OnlineSubtitleDialogCreateLib(
				Robolectric.buildActivity(Activity.class).setup().get(), "film", saves().getPath(), null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView results = results(dialog);
		waitFor(results, 2);
		// the list is scrolled to its end, page by page: 2 + 2 + 1, then an empty page
		lastItemVisible(dialog);
		waitFor(results, 4);
		lastItemVisible(dialog);
		waitFor(results, 5);
		lastItemVisible(dialog);
		// Polls for up to 5 s until the empty page has set pageEnd.
		for (int i = 0; i < 100 && !lib.pageEnd; i++)
			step(50);
		// One more scroll after the end asks for nothing: the count stays 5 and pageNum stays 4.
		lastItemVisible(dialog);
		step(500);
		assertEquals(5, count(results));
		assertEquals(4, lib.pageNum);

		dialog.findViewById(R.id.search_input).performClick();
		((TextView) dialog.findViewById(R.id.search_input)).setText("film");
		// A new search replaces the list. The poll waits for the count to leave 5; it then holds
		// the first page of 2, and a scroll brings 4, so paging starts over.
		dialog.findViewById(R.id.search_button).performClick();
		for (int i = 0; i < 100 && count(results) == 5; i++)
			step(50);
		assertEquals(2, count(results));
		lastItemVisible(dialog);
		waitFor(results, 4);
	}

	@Test
	public void openSubtitlesSearchLoadsTheChosenSubtitleInCMPlayer() throws Exception {
		File video = SampleVideos.make("Movies/clip.mp4", 20, "160x120");
		// the service knows the movie (by its hash and size) and its subtitle
		Files.copy(video.toPath(), new File(served, "clip.mp4").toPath());
		Files.write(new File(served, "clip.en.srt").toPath(), "1\n00:00:01,000 --> 00:00:20,000\nHello from OpenSubtitles\n".getBytes("UTF-8"));
		// This unrelated file is not matched by the movie's hash, so the choice list has one row.
		Files.write(new File(served, "another.srt").toPath(), SRT.getBytes("UTF-8"));

		CMPlayer player = playInCMPlayer(video);
		// the side panel, from the remote
		Device.showSidePanel(player);
		assertTrue(player.findViewById(R.id.subtitle_search_online).isShown());
		player.findViewById(R.id.subtitle_search_online).performClick();
		AlertDialog choices = null;
		// Polls for up to 5 s until the choices come up as an AlertDialog.
		for (int i = 0; i < 100 && choices == null; i++) {
			step(50);
			if (ShadowDialog.getLatestDialog() instanceof AlertDialog)
				choices = (AlertDialog) ShadowDialog.getLatestDialog();
		}
		assertEquals(1, choices.getListView().getCount());
		// Each choice shows the file name and its language, separated by CRLF.
		assertEquals("clip.en.srt\r\nEnglish", choices.getListView().getAdapter().getItem(0));
		shadowOf(choices).clickOnItem(0);
		for (int i = 0; i < 100 && !text(player, R.id.tvSubtitle).contains("Hello"); i++)
			step(50);
		assertTrue(new File(video.getParentFile(), "clip.en.srt").isFile());
		// The player's clock, read by reflection, must be at 1000 ms or later, which lies inside
		// the cue's 1–20 s range.
		long now = (Long) ReflectionHelpers.callInstanceMethod(player, "nativeGetCurrTime");
		assertTrue(now >= 1000);
		assertEquals("Hello from OpenSubtitles", text(player, R.id.tvSubtitle).trim());
	}

	@Test
	public void brokenArchiveShowsTheUnzipFailure() throws Exception {
		// A file named film.zip whose bytes are not a zip. The search still lists it, and picking
		// it makes the unzip fail.
		Files.write(new File(served, "film.zip").toPath(), "no zip at all".getBytes("UTF-8"));
		new OnlineSubtitleDialogCreateLib(Robolectric.buildActivity(Activity.class).setup().get(), "film", saves().getPath(), null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView results = results(dialog);
		waitFor(results, 1);
		results.performItemClick(null, 1, 0);
		TextView tip = (TextView) dialog.findViewById(R.id.result_tip);
		String failed = context.getString(R.string.online_subtitle_unzip_fail_msg);
		for (int i = 0; i < 100 && !failed.equals(tip.getText().toString()); i++)
			step(50);
		assertEquals(failed, tip.getText().toString());
	}

	/** A folder of the device for the downloads. */
	static File saves() throws Exception {
		// A new temporary folder on each call, so downloads from one test never meet another's.
		return Files.createTempDirectory("saves").toFile();
	}

	/** The dialog's search results (a header and a footer row around them). */
	static ListView results(Dialog dialog) {
		// The PullToRefreshListView wraps the real ListView; the rows live in that inner list.
		return ((PullToRefreshListView) dialog.findViewById(R.id.online_subtitles_list)).getRefreshableView();
	}

	/** The user scrolls the results to their last row. */
	static void lastItemVisible(Dialog dialog) {
		PullToRefreshListView list = (PullToRefreshListView) dialog.findViewById(R.id.online_subtitles_list);
		// The listener is read from the list's field and called directly, as a scroll to the end
		// would call it.
		PullToRefreshBase.OnLastItemVisibleListener listener = ReflectionHelpers.getField(list, "mOnLastItemVisibleListener");
		listener.onLastItemVisible();
	}

	/** Runs the app until the list holds at least rows rows of its adapter's own. */
	void waitFor(ListView list, int rows) throws Exception {
		// Up to 100 × 50 ms, about 5 s. The failure message reports the count that was reached.
		for (int i = 0; i < 100 && count(list) < rows; i++)
			step(50);
		assertTrue(count(list) + " rows", count(list) >= rows);
	}

	static int count(ListView list) {
		// Only the adapter's rows are counted; header and footer views are left out.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Lets the app's threads work for millis, then runs the main looper's due work. */
	static void step(long millis) throws Exception {
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets ms of playing time pass, then one tick of the player's clock. */
	void later(long ms) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		step(1100);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Plays the video from the main screen in SystemPlayer; the device gives it its surface. */
	SystemPlayer playInSystemPlayer(File video) throws Exception {
		// With the system-player preference set to true, startPlay opens SystemPlayer.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean(context.getString(R.string.setting_key_set_systemplayer_default), true).commit();
		MediaLibrary.MediaItem item = MediaLibrary.getAllInfoToItem(video.getPath());
		// The duration the library read from the file is registered for the shadow player.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.filefullpath),
				new ShadowMediaPlayer.MediaInfo((int) item.videoFullTime, 0));
		ArrayList<MediaLibrary.MediaItem> list = new ArrayList<MediaLibrary.MediaItem>();
		list.add(item);
		MainActivity.startPlay(item, device.start(MainActivity.class), 0, list);
		SystemPlayer player = (SystemPlayer) device.runUntil(SystemPlayer.class, 5000);
		Device.surfaceAppears(ReflectionHelpers.getField(player, "mSysSufView"));
		MediaPlayer mp = SystemPlayer.mSysMp;
		// The shadow is given the sample's 160x120 size, and the size listener is then called by
		// hand with the same size.
		ReflectionHelpers.setField(shadowOf(mp), "videoWidth", 160);
		ReflectionHelpers.setField(shadowOf(mp), "videoHeight", 120);
		device.step();
		MediaPlayer.OnVideoSizeChangedListener listener = ReflectionHelpers.getField(mp, "mOnVideoSizeChangedListener");
		listener.onVideoSizeChanged(mp, 160, 120);
		device.step();
		return player;
	}

	/**
	 * Plays the video from the main screen in CMPlayer, up to the end of its open. The player
	 * then stays on the screen while it plays: its integrity check has finished it, and nothing
	 * closes it here.
	 */
	CMPlayer playInCMPlayer(File video) throws Exception {
		ArrayList<MediaLibrary.MediaItem> list = new ArrayList<MediaLibrary.MediaItem>();
		list.add(MediaLibrary.getAllInfoToItem(video.getPath()));
		// MainActivity is built directly here. startPlay starts CMPlayer for a result, and that
		// intent is used to build CMPlayer.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainActivity.startPlay(list.get(0), main, 0, list);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		ActivityController<CMPlayer> controller = Robolectric.buildActivity(CMPlayer.class, intent).setup();
		View loading = controller.get().findViewById(R.id.LLLoading);
		// Polls for up to 250 × 20 ms, about 5 s, until the loading view is no longer visible.
		for (int i = 0; i < 250 && loading.getVisibility() == View.VISIBLE; i++)
			step(20);
		return controller.get();
	}
}
