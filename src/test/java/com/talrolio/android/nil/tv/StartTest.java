/*
 * Drives the app's start-up through Robolectric: the welcome screen leads to the help pages on a
 * first run and straight to the main screen otherwise, and a missing native decoder leads to the
 * plugin screen. Each test starts its first activity on a fresh Device and waits up to 5000 ms for
 * the activity it expects. The only shared state is the "first_open" flag in the "open_manager"
 * preferences and the static fields of MediaLibrary, CPUInfo and NativeLibrary, which the tests
 * set and put back themselves.
 */
package com.talrolio.android.nil.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.talrolio.android.nil.tv.entrance.PluginNotifyActivity;
import com.talrolio.android.nil.tv.entrance.ScrollLayout;
import com.talrolio.android.nil.tv.entrance.UserHelpActivity;
import com.talrolio.android.nil.tv.entrance.WelcomeActivity;
import com.talrolio.android.nil.tv.library.CPUInfo;
import com.talrolio.android.nil.tv.library.MediaLibrary;
import com.talrolio.android.nil.tv.library.NativeLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Uses commit rather than apply, so the flag is written before the next line starts the
	 * welcome screen. Only the later-run test calls this; the other tests leave the flag unset and
	 * so take the first-run path.
	 */
	private static void setFirstOpen(boolean firstOpen) {
		RuntimeEnvironment.getApplication().getSharedPreferences("open_manager", Context.MODE_PRIVATE)
				.edit().putBoolean("first_open", firstOpen).commit();
	}

	@Test
	public void firstRunGoesThroughTheHelpToTheMainScreen() {
		Device device = new Device();
		device.start(WelcomeActivity.class);
		Activity help = device.runUntil(UserHelpActivity.class, 5000);
		assertTrue("help opens on the first run", help instanceof UserHelpActivity);
		// Three clicks on the skip button must reach the main screen; the view is looked up again
		// for each click rather than kept.
		help.findViewById(R.id.guide_skip).performClick();
		help.findViewById(R.id.guide_skip).performClick();
		help.findViewById(R.id.guide_skip).performClick();
		assertTrue(device.runUntil(MainActivity.class, 5000) instanceof MainActivity);
	}

	@Test
	public void backOnTheWelcomeScreenStillGoesThroughTheHelpToTheMainScreen() throws Exception {
		Device device = new Device();
		Activity welcome = device.start(WelcomeActivity.class);
		// the first press leaves touch mode
		Device.press(welcome, KeyEvent.KEYCODE_BACK, 50);
		// The second press is the one the screen handles as back, and the help must still follow
		// rather than the app closing.
		Device.press(welcome, KeyEvent.KEYCODE_BACK, 50);
		Activity help = device.runUntil(UserHelpActivity.class, 5000);
		for (int i = 0; i < 3; i++)
			help.findViewById(R.id.guide_skip).performClick();
		assertTrue(device.runUntil(MainActivity.class, 5000) instanceof MainActivity);
	}

	@Test
	public void laterRunsGoStraightToTheMainScreen() {
		setFirstOpen(false);
		Device device = new Device();
		device.start(WelcomeActivity.class);
		assertTrue(device.runUntil(MainActivity.class, 5000) instanceof MainActivity);
		// Besides reaching the main screen, the welcome screen must have left the stack, so only
		// one activity remains.
		assertEquals(1, device.stack.size());
	}

	@Test
	public void mainScreenListsTheStoredLibrary() {
		Context context = RuntimeEnvironment.getApplication();
		// The items are put in the order "beta", "alpha", so the check that row 0 is alpha shows
		// the list is ordered and not in insertion order.
		MediaLibrary.mediaHashMap = new HashMap<String, MediaLibrary.MediaItem>();
		for (String name : new String[] {"beta", "alpha"}) {
			MediaLibrary.MediaItem item = new MediaLibrary.MediaItem();
			item.name = name;
			item.fileName = name + ".mp4";
			item.filefullpath = "/sdcard/Movies/" + name + ".mp4";
			item.videoFullTime = 61000;
			MediaLibrary.mediaHashMap.put(item.filefullpath, item);
		}
		MediaLibrary.seliMediaList(context);
		// With the in-memory map cleared, the main screen can list only what seliMediaList stored.
		MediaLibrary.mediaHashMap = null;

		Activity main = new Device().start(MainActivity.class);
		GridView grid = (GridView) main.findViewById(R.id.main_grid);
		assertEquals(2, grid.getAdapter().getCount());
		View first = grid.getAdapter().getView(0, null, grid);
		assertEquals("alpha.mp4", ((TextView) first.findViewById(R.id.tv_title)).getText().toString());
		// Each row's tag holds the item's full path, while its title shows the file name.
		assertEquals("/sdcard/Movies/alpha.mp4", first.getTag());
	}

	@Test
	public void helpPagesTurnOnDpadKeys() {
		Device device = new Device();
		Activity help = device.start(UserHelpActivity.class);
		ScrollLayout pages = (ScrollLayout) help.findViewById(R.id.slide_layout);
		// Page i sits at scrollX i * width: two rights go from page 0 to 2 (2 * width), left goes
		// back to 1, right returns to 2, and a further right on that last page finishes the
		// activity.
		int width = pages.getWidth();
		help.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		help.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(2 * width, pages.getScrollX());
		// 0 is View.VISIBLE: the enter button appears on the last page.
		assertEquals(0, help.findViewById(R.id.guide_enter).getVisibility());
		help.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		assertEquals(width, pages.getScrollX());
		help.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		help.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertTrue("right on the last page closes the help", help.isFinishing());
	}

	@Test
	public void absentNativeLibraryTakesThePluginPath() {
		// These are static fields, so the old values are saved here and restored in the finally
		// block; without that, later tests in the same process would see an ARMv5 machine.
		boolean x86 = CPUInfo.isX86;
		int arm = CPUInfo.armVersion;
		boolean inited = NativeLibrary.inited;
		// an ARMv5 build of the decoder, which this machine doesn't have
		CPUInfo.isX86 = false;
		CPUInfo.armVersion = 5;
		NativeLibrary.inited = false;
		try {
			Device device = new Device();
			device.start(WelcomeActivity.class);
			assertTrue(device.runUntil(PluginNotifyActivity.class, 5000) instanceof PluginNotifyActivity);
			// The load failure is also recorded in MainActivity.content, a static string.
			assertTrue(MainActivity.content.contains("load native lib Error"));
		} finally {
			CPUInfo.isX86 = x86;
			CPUInfo.armVersion = arm;
			NativeLibrary.inited = inited;
		}
	}
}
