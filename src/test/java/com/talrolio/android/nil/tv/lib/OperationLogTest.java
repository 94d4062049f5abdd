/*
 * Covers the operation log. Plays in CMPlayer add entries to MainActivity.mOperationLog. Closing
 * the main screen writes them encrypted and zipped, and a later start of MainActivity uploads the
 * zip to a StandInServer's log routes. play opens and closes one player, settle joins the log's
 * worker threads, and earlierLog leaves a written log behind. logBytes turns an uploaded zip back
 * into the encrypted bytes that EncryptLib decrypts. A log is only sent by an OperationLog with
 * the same id it was written under, and only when the service's flags allow it.
 */
package com.talrolio.android.nil.tv.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import com.talrolio.android.nil.net.MoboNetUtil;
import com.talrolio.android.nil.tv.CMPlayer;
import com.talrolio.android.nil.tv.Device;
import com.talrolio.android.nil.tv.Global;
import com.talrolio.android.nil.tv.MainActivity;
import com.talrolio.android.nil.tv.R;
import com.talrolio.android.nil.tv.SampleVideos;
import com.talrolio.android.nil.tv.library.MediaLibrary;
import com.talrolio.standin.LogService;
import com.talrolio.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
public class OperationLogTest {

	StandInServer server;
	// uploads allowed in every country
	LogService logs = new LogService(0, 2);

	@Before
	public void start() throws Exception {
		server = new StandInServer(Files.createTempDirectory("standin").toFile()).start().useAsProxy();
		// Both paths reach logs, whose configRequests and uploads the tests read.
		// closedGateSendsNothing changes its flags before anything starts.
		server.route("/log/", logs).route("/get_log/", logs);
		MediaLibrary.mediaHashMap = new HashMap<String, MediaLibrary.MediaItem>();
		// Both library maps are replaced, so no item or path from an earlier test is found.
		MediaLibrary.mediaPath = new HashMap<String, Boolean>();
		Global.mCMPlayer = null;
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Plays the video from the main screen in CMPlayer until it is open, then closes the player.
	 * The player is driven here, not by Device: the integrity check finishes it on the stand-in's
	 * facts before the open makes its log entry, and Device would close it at once.
	 */
	public static void play(MainActivity main, File video) throws Exception {
		ReflectionHelpers.setStaticField(CMPlayer.class, "lastStartTime", 0L);
		ArrayList<MediaLibrary.MediaItem> list = new ArrayList<MediaLibrary.MediaItem>();
		list.add(MediaLibrary.getAllInfoToItem(video.getPath()));
		MainActivity.startPlay(list.get(0), main, 0, list);
		// The started intent is read from the application's shadow and built into a controller by
		// hand.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityController<CMPlayer> player = Robolectric.buildActivity(CMPlayer.class, intent).setup();
		View loading = player.get().findViewById(R.id.LLLoading);
		// Up to 250 rounds of 20 ms, about 5 s, while the loading layout shows. No assert follows:
		// the player is torn down however far it got.
		for (int i = 0; i < 250 && loading.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		player.pause().stop().destroy();
	}

	/** Waits for the log's zip, unzip and upload threads to end. */
	public static void settle() throws InterruptedException {
		// The scan repeats until one full pass finds none of these threads, since a thread may
		// start after the scan has begun.
		boolean found = true;
		while (found) {
			found = false;
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t instanceof LogFileLib || t instanceof LogUploadThread) {
					// A thread that outlives its 10 s join is found again on the next pass. The
					// loop ends only when none is alive.
					t.join(10000);
					found = true;
				}
		}
	}

	/** A log of one play, written and zipped earlier under the given id. */
	static void earlierLog(String id, boolean isWifiEnabled) throws Exception {
		// isWifiEnabled is passed to the log as given. writeLog works on threads, so settle waits
		// until the file is written.
		OperationLog earlier = new OperationLog(id, isWifiEnabled);
		LogData data = new LogData();
		data.setMoviePath("/sdcard/Movies/a.mp4");
		earlier.addLog(data);
		earlier.writeLog();
		settle();
	}

	static byte[] logBytes(byte[] zip) throws Exception {
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
		ZipEntry entry = in.getNextEntry();
		assertEquals("operation_info.tmp", entry.getName());
		// The entry holds the encrypted bytes as signed decimal numbers joined by commas: "12,-3"
		// gives bytes 12 and -3.
		String[] values = new String(in.readAllBytes(), "UTF-8").split(",");
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			bytes[i] = Byte.parseByte(values[i]);
		return bytes;
	}

	@Test
	public void twoPlaysAreWrittenAtCloseAndUploadedAtTheNextStart() throws Exception {
		Device device = new Device();
		File one = SampleVideos.make("Movies/one.mp4", 2, "160x120");
		File two = SampleVideos.make("Movies/two.mp4", 2, "160x120");
		MainActivity main = (MainActivity) device.start(MainActivity.class);
		play(main, one);
		play(main, two);
		// Both plays are in memory before the main screen closes.
		ArrayList<LogData> entries = MainActivity.mOperationLog.logList;
		assertEquals(2, entries.size());
		assertTrue(entries.get(0).getInfo().contains("moviePath:" + one.getPath() + "\t"));
		assertTrue(entries.get(1).getInfo().contains("moviePath:" + two.getPath() + "\t"));
		// The entries are joined in order. The decrypted upload must equal this string, so the
		// write keeps the order and adds nothing.
		String written = entries.get(0).getInfo() + entries.get(1).getInfo();
		main.finish();
		device.step();
		settle();

		// The next start reads the written log and sends it exactly once.
		device.start(MainActivity.class);
		uploads(device, 1);
		LogService.Upload upload = logs.uploads().get(0);
		assertEquals(MainActivity.userId, upload.userId);
		// The password is LogCipherPassword.encrypt of the user id. The zip's content decrypts
		// with EncryptLib under that same id.
		assertEquals(LogCipherPassword.encrypt(MainActivity.userId), upload.password);
		assertEquals("operation_info.zip", upload.fileName);
		assertEquals(written, new EncryptLib(MainActivity.userId).decrypt(logBytes(upload.zip)));
	}

	@Test
	public void withoutWifiTwoMainScreensClosingInTurnLeaveALogThatIsSent() throws Exception {
		((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		// With Wi-Fi off, the earlier log is written under the device's own id, so each start can
		// send it.
		String id = MoboNetUtil.getUUID(RuntimeEnvironment.getApplication());
		earlierLog(id, false);
		// a second main screen (as a link opens it) over the first; each start sends the log
		Device device = new Device();
		MainActivity first = (MainActivity) device.start(MainActivity.class);
		uploads(device, 1);
		MainActivity second = (MainActivity) device.start(MainActivity.class);
		uploads(device, 2);
		play(second, SampleVideos.make("Movies/one.mp4", 2, "160x120"));
		String played = MainActivity.mOperationLog.logList.get(0).getInfo();
		// The screens close newest first, with settle after each, so one write ends before the
		// next begins. The third start must send exactly the entry of this play.
		second.finish();
		device.step();
		settle();
		first.finish();
		device.step();
		settle();
		device.start(MainActivity.class);
		uploads(device, 3);
		assertEquals(played, new EncryptLib(id).decrypt(logBytes(logs.uploads().get(2).zip)));
	}

	/** Runs the app until the service has the given number of logs. */
	void uploads(Device device, int count) throws Exception {
		// About 5 s of 20 ms rounds, each stepping the device. settle lets the upload thread end,
		// and the count must match exactly, so an extra upload fails the test too.
		for (int i = 0; i < 250 && logs.uploads().size() < count; i++) {
			Thread.sleep(20);
			device.step();
		}
		settle();
		assertEquals(count, logs.uploads().size());
	}

	@Test
	public void logWrittenUnderAnotherPasswordIsNotSent() throws Exception {
		earlierLog("first id", true);
		// A log written under "first id" and read with "second id" sends nothing. The same file
		// read under "first id" is sent once.
		new OperationLog("second id", true).readLog();
		settle();
		assertEquals(0, logs.uploads().size());
		new OperationLog("first id", true).readLog();
		settle();
		assertEquals(1, logs.uploads().size());
	}

	@Test
	public void closedGateSendsNothing() throws Exception {
		// The flags are set before the log exists and before MainActivity starts.
		logs.setFlags(1, 2);
		earlierLog(MoboNetUtil.getUUID(RuntimeEnvironment.getApplication()), true);
		Device device = new Device();
		device.start(MainActivity.class);
		// Waits for the one config request. The 25 rounds after it give an upload time to happen
		// before the test counts none.
		for (int i = 0; i < 250 && logs.configRequests() == 0; i++) {
			Thread.sleep(20);
			device.step();
		}
		assertEquals(1, logs.configRequests());
		for (int i = 0; i < 25; i++) {
			Thread.sleep(20);
			device.step();
		}
		settle();
		assertEquals(0, logs.uploads().size());
	}
}
