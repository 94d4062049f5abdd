/*
 * Checks DownloadService and DownloadActivity against a StandInServer that serves files from a
 * temp folder. A video URL opened with a VIEW intent plays in SystemPlayer, and its download
 * button saves the exact bytes. A transfer held back half-way shows its percent in the list. A URL
 * the server has no file for ends unfinished. Downloads are started by intent, and each service is
 * built with a Robolectric ServiceController. runToEnd then steps the main looper until the
 * service stops itself. rows reads the list through its adapter, so the tests compare plain
 * strings.
 */
package com.talrolio.android.nil.tv.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talrolio.android.nil.tv.Global;
import com.talrolio.android.nil.tv.Device;
import com.talrolio.android.nil.tv.R;
import com.talrolio.android.nil.tv.SystemPlayer;
import com.talrolio.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	Application app;
	File folder;
	StandInServer server;

	@Before
	public void startServer() throws Exception {
		app = RuntimeEnvironment.getApplication();
		folder = Files.createTempDirectory("standin").toFile();
		// Files written into folder are what the server hands out for a URL with the same path, as
		// the first test relies on.
		server = new StandInServer(folder).start().useAsProxy();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void aStreamHandedToTheAppPlaysAndItsDownloadButtonSavesIt() throws Exception {
		// 100 KB of seeded random bytes, so the saved file can be compared byte for byte and its
		// size shows as 100.0KB.
		byte[] bytes = new byte[100 * 1024];
		new Random(5).nextBytes(bytes);
		Files.write(new File(folder, "clip.mp4").toPath(), bytes);
		String url = "http://media.vendor.example/clip.mp4";
		// A duration of 20000 ms is registered for the URL itself, since the player is given the
		// stream and not a file.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(20000, 0));
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.setting_key_set_systemplayer_default), true).commit();

		// a link opened as the system opens it: a VIEW intent, to the activity that takes it
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/mp4");
		// The package manager picks the activity that takes this intent, and the intent is then
		// aimed at it by class name.
		ActivityInfo taker = app.getPackageManager().resolveActivity(view, 0).activityInfo;
		Device device = new Device();
		device.launch(view.setClassName(taker.packageName, taker.name));
		// Waits up to 5000 for the SystemPlayer that the launch leads to.
		SystemPlayer player = (SystemPlayer) device.runUntil(SystemPlayer.class, 5000);
		Device.surfaceAppears(ReflectionHelpers.getField(player, "mSysSufView"));
		// The player was handed the URL itself.
		assertEquals(DataSource.toDataSource(url), shadowOf(SystemPlayer.mSysMp).getDataSource());
		player.findViewById(R.id.mbo_download_img).performClick();
		// The click only records a started service. The service is built from that intent and
		// started with id 1, then run until it stops itself.
		runToEnd(Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1));
		player.finish();
		device.step();

		// The file is saved under Global.rootPath in download, named by the URL's last segment.
		assertArrayEquals(bytes, Files.readAllBytes(new File(Global.rootPath, "download/clip.mp4").toPath()));
		Activity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		activity.findViewById(R.id.download_tab_finished).performClick();
		// The finished tab lists the saved file, with 102400 bytes shown as 100.0KB.
		assertTrue(rows(activity).contains("clip.mp4 100.0KB  mp4"));
	}

	@Test
	public void downloadInProgressShowsItsPercent() throws Exception {
		// Holds back the second half of the response until the test counts it down.
		final CountDownLatch rest = new CountDownLatch(1);
		// half of the file comes at once, the other half when the test lets it
		server.route("/live/", request -> new StandInServer.Response(200, "video/mp4", new SequenceInputStream(
				new ByteArrayInputStream(new byte[32 * 1024]), new ByteArrayInputStream(new byte[32 * 1024]) {
					// Every read of the second half waits on the latch, so the download stalls at
					// exactly 32 KB of 64 KB. An interrupt ends the stream early.
					@Override
					public synchronized int read(byte[] b, int off, int len) {
						try {
							rest.await();
						} catch (InterruptedException e) {
							return -1;
						}
						return super.read(b, off, len);
					}
				}), 64 * 1024));
		Activity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		ServiceController<DownloadService> service = download("http://media.vendor.example/live/show.mp4");

		List<String> shown = new ArrayList<String>();
		// Up to 50 rounds, each a real 100 ms sleep and a 1 s advance of the main looper's clock,
		// so delayed updates get to run. The loop ends as soon as the half-way row appears.
		for (int i = 0; i < 50 && !shown.contains("show.mp4 32.0KB/64.0KB 50%"); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			shown = rows(activity);
		}
		// Released before the assert, so a failure does not leave the server's thread blocked on
		// the latch.
		rest.countDown();
		assertTrue(String.valueOf(shown), shown.contains("show.mp4 32.0KB/64.0KB 50%"));
		// The second half then arrives and the service runs to its end, so no download outlives
		// the test.
		runToEnd(service);
	}

	@Test
	public void missingFileEndsAsFailedNotFinished() throws Exception {
		runToEnd(download("http://media.vendor.example/missing.mp4"));

		// The stored entry has nothing finished.
		assertEquals(0, item("http://media.vendor.example/missing.mp4").finished_size);
		Activity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		// The tab shown first keeps the entry at 0.0KB/0.0KB 0%, and the finished tab never lists
		// it.
		assertTrue(rows(activity).contains("missing.mp4 0.0KB/0.0KB 0%"));
		activity.findViewById(R.id.download_tab_finished).performClick();
		assertTrue(!rows(activity).toString().contains("missing.mp4"));
	}

	/** Starts DownloadService as the players' download button does. */
	ServiceController<DownloadService> download(String url) {
		DownloadData data = new DownloadData();
		// The name is the URL's last segment: .../live/show.mp4 gives show.mp4.
		data.fileName = url.substring(url.lastIndexOf("/") + 1);
		data.format = "mp4";
		data.downloadUrl = url;
		Intent intent = new Intent(app, DownloadService.class);
		// Sent with the extras the players' download button uses. The started intent is then taken
		// back from the application's shadow to build the service.
		intent.putExtra("msg_download_data", data);
		intent.putExtra("msg_download_key", 1);
		app.startService(intent);
		return Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}

	/** Runs the main looper until the service has stopped itself (its downloads ended). */
	static void runToEnd(ServiceController<DownloadService> service) throws InterruptedException {
		// Up to 100 rounds of 50 ms, about 5 s, while the download thread works and the main
		// looper runs what it posts. isStoppedBySelf turns true once the service calls stopSelf.
		for (int i = 0; i < 100 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("the service stops when its download ends", shadowOf(service.get()).isStoppedBySelf());
	}

	/**
	 * Finds the stored entry by URL, or returns null when the list holds none.
	 */
	DownloadData item(String url) {
		for (DownloadData data : DownloadService.getDownloadList(app))
			if (url.equals(data.downloadUrl))
				return data;
		return null;
	}

	/** The rows the download manager shows: title, info and (when shown) percent. */
	static List<String> rows(Activity activity) {
		ListView list = (ListView) activity.findViewById(R.id.download_list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh from the adapter with no view to reuse, so rows that are off
			// screen are read too.
			View row = list.getAdapter().getView(i, null, list);
			TextView percent = (TextView) row.findViewById(R.id.download_percent);
			rows.add(((TextView) row.findViewById(R.id.download_title)).getText() + " "
					+ ((TextView) row.findViewById(R.id.download_info)).getText()
					+ (percent.getVisibility() == View.VISIBLE ? " " + percent.getText() : ""));
		}
		return rows;
	}
}
