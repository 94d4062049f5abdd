/*
 * Drives the app's activities under Robolectric for the tests. start and launch build an activity
 * from an explicit intent, run it to resumed and visible, and push its controller onto a stack
 * whose head is the top screen. step is one turn of the device: it idles the main looper, launches
 * an activity the app started, tears down finishing activities and hands a finished top's result
 * to the new top. runUntil repeats step against a real-time deadline, and press and showSidePanel
 * feed remote keys to a given activity.
 */
package com.talrolio.android.nil.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Does the device's part under Robolectric: runs the main looper while the app's threads work,
 * starts each activity an activity asks for, and hands a finished activity's result back to the
 * one that asked for it.
 */
public class Device {

	/**
	 * Controllers of live activities, newest at the head: launch pushes, top peeks, and step
	 * removes a controller once its activity is finishing.
	 */
	final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
	/** Every activity started, in order, closed ones too. */
	final List<Activity> launched = new ArrayList<>();

	public Device() {
		// a device with its storage in place
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	public Activity start(Class<? extends Activity> type) {
		// Always an explicit intent for the app's package, so launch can load the class its
		// component names.
		return launch(new Intent(Intent.ACTION_MAIN).setClassName("com.talrolio.android.nil.tv", type.getName()));
	}

	public Activity launch(Intent intent) {
		try {
			// The intent must name a component whose class is an Activity on the test classpath;
			// step passes only intents that have a component, and a null component here ends in a
			// NullPointerException.
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// setup() takes the activity through create, start and resume to visible before it is
			// pushed, so the caller gets a running screen.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			stack.push(controller);
			launched.add(controller.get());
			return controller.get();
		} catch (ClassNotFoundException e) {
			// A component naming no loadable class is a setup error in the test, so it is rethrown
			// unchecked.
			throw new IllegalStateException(e);
		}
	}

	/** The device's part for a SurfaceView: its surface appears, and its callbacks are told. */
	public static void surfaceAppears(View surfaceView) {
		// Robolectric's fake holder keeps the callbacks the view registered; only surfaceCreated
		// is called here, never surfaceChanged.
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surfaceView)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
	}

	/**
	 * A key of the remote, held for the given time, once the screen is drawn with what the
	 * app's threads brought. As on the device, a key first leaves touch mode (and goes no
	 * further), and an arrow that no view takes moves the focus.
	 */
	public static void press(Activity activity, int keyCode, long millis) throws InterruptedException {
		// Ten rounds of a 30 ms real sleep and 30 ms of looper time, about 300 ms of each, let
		// background threads post their results and the main thread draw them before the key goes
		// in.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(30);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
		}
		View root = activity.getWindow().getDecorView();
		// Leaving touch mode uses up this press and the key is never sent, so the first press on a
		// fresh screen only leaves touch mode and a second press is needed for the key itself.
		if (root.isInTouchMode()) {
			root.getViewRootImpl().touchModeChanged(false);
			shadowOf(Looper.getMainLooper()).idle();
			return;
		}
		long t = SystemClock.uptimeMillis();
		// Down and up share the down time t, and the looper runs millis ms between them, so the
		// hold length decides whether work delayed from the down, such as a long press, runs
		// before the up.
		boolean taken = activity.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, keyCode, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		activity.dispatchKeyEvent(new KeyEvent(t, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0));
		// Only the four arrows map to a focus direction; any other key gives 0 and never moves
		// focus.
		int direction = keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : keyCode == KeyEvent.KEYCODE_DPAD_UP
				? View.FOCUS_UP : keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
				: keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
		View focused = activity.getCurrentFocus();
		// Focus moves only when no view took the down: with nothing focused the window's default
		// focus is restored, otherwise the next view in that direction takes it, and if the search
		// finds none focus stays put.
		if (!taken && direction != 0 && focused == null)
			root.restoreDefaultFocus();
		else if (!taken && direction != 0 && focused.focusSearch(direction) != null)
			focused.focusSearch(direction).requestFocus(direction);
		// Runs the work posted by the key handlers and the focus change before the caller checks
		// the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** In a player: MENU hides the controls where they are shown, then the down key shows the side panel. */
	public static void showSidePanel(Activity player) throws InterruptedException {
		// At most three presses, each chosen after checking the screen: with the controls shown
		// the first is MENU and the second DOWN, two in all; if the panel never shows, the loop
		// just ends and the caller must check it.
		for (int i = 0; i < 3 && !player.findViewById(R.id.LLSider).isShown(); i++)
			press(player, player.findViewById(R.id.LLControllerPanel).isShown() ? KeyEvent.KEYCODE_MENU
					: KeyEvent.KEYCODE_DPAD_DOWN, 50);
	}

	public Activity top() {
		// null once every activity has finished and been removed by step.
		return stack.isEmpty() ? null : stack.peek().get();
	}

	/** Runs the app until the top activity is of the given type, or the time is up. */
	public Activity runUntil(Class<? extends Activity> type, long millis) {
		// A wall-clock deadline, because the app's threads run in real time; each pass steps once
		// and then sleeps 20 ms.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			step();
			if (top() != null && type.isInstance(top()))
				return top();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early with the current top, whatever its type.
				return top();
			}
		}
		// On timeout the top is returned whatever its type, so callers check it with instanceof.
		return top();
	}

	/** One turn: the looper's due work, then the starts and finishes it brought. */
	public void step() {
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity removes the intent from the queue, so a start with no component,
		// such as an implicit intent, is dropped here; only one start is taken per call.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next != null && next.getComponent() != null)
			launch(next);
		// A copy is walked because finishing controllers are removed from the stack inside the
		// loop.
		for (ActivityController<? extends Activity> done : new ArrayList<>(stack)) {
			if (!done.get().isFinishing())
				continue;
			// Only a finish of the top activity hands back a result, and it goes to whatever is
			// top after the removal.
			boolean wasTop = done == stack.peek();
			stack.remove(done);
			ShadowActivity shadow = shadowOf(done.get());
			done.pause().stop().destroy();
			if (wasTop && top() != null) {
				try {
					// receiveResult matches the finished activity's intent against the request the
					// new top made and can run its onActivityResult, which may itself start an
					// activity.
					shadowOf(top()).receiveResult(done.get().getIntent(), shadow.getResultCode(), shadow.getResultIntent());
				} catch (RuntimeException notForResult) {
					// started without asking for a result
				}
			}
		}
		// Asked again so a start made while activities finished or results were handed back
		// launches in this same turn.
		next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (next != null && next.getComponent() != null)
			launch(next);
	}
}
